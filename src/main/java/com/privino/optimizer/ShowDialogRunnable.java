/*
 * Runnable that shows a prepared AlertDialog.Builder when run. It is posted through runOnUiThread,
 * so the show happens on the UI thread.
 */
package com.privino.optimizer;

import android.app.AlertDialog;

class ShowDialogRunnable implements Runnable {

	LoadContactsThread loadThread;
	AlertDialog.Builder dialogBuilder;
	
	ShowDialogRunnable(LoadContactsThread loadThread, AlertDialog.Builder dialogBuilder) {
		this.loadThread = loadThread;
		this.dialogBuilder = dialogBuilder;
	}
	
	@Override
	public void run() {
		dialogBuilder.show();
	}

}
