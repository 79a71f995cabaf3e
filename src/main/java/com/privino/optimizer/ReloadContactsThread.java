/*
 * Worker thread that resumes loading for the warned LoadContactsThread. It reuses that thread's
 * optimizer and count and passes true as the second argument of loadContactsLoop.
 */
package com.privino.optimizer;

class ReloadContactsThread extends Thread {

	ReloadClickListener listener;
	
	ReloadContactsThread(ReloadClickListener listener) {
		super();
		this.listener = listener;
	}
	
	@Override
	public void run() {
		LoadContactsThread loadThread = listener.loadThread;
		loadThread.optimizer.loadContactsLoop(loadThread.count, true);
	}

}
