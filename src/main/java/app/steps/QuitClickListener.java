/*
 * Handles the quit button of a forced pattern dialog: it closes the dialog, then cancels the
 * current step through the optimizer.
 */
package app.steps;

import android.app.Dialog;
import android.view.View;

import app.contacts.Helper;

class QuitClickListener implements View.OnClickListener {
	final PatternDialogTask task;
	final Dialog dialog;
	
	QuitClickListener(PatternDialogTask task, Dialog dialog) {
		this.task = task;
		this.dialog = dialog;
	}

	@Override
	public void onClick(View v) {
		dialog.dismiss();
		Helper.getOptimizer().cancelStep();
	}
	
}
