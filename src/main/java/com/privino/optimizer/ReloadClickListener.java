/*
 * Handles the button of the "limited contacts" warning. It clears the busy state on the UI thread,
 * then starts a ReloadContactsThread so the load itself runs off the UI thread.
 */
package com.privino.optimizer;

import android.content.DialogInterface;

class ReloadClickListener implements DialogInterface.OnClickListener {

	LoadContactsThread loadThread;
	
	ReloadClickListener(LoadContactsThread loadThread) {
		this.loadThread = loadThread;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		Optimizer.clearBusy();
		new ReloadContactsThread(this).start();
	}

}
