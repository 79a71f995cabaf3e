/*
 * Releases the busy state when the delete confirmation dialog is cancelled, so nothing is deleted.
 */
package app.steps;

import android.content.DialogInterface;

import com.privino.optimizer.Optimizer;

class CancelListener implements DialogInterface.OnCancelListener {
	final DeleteClickListener owner;

	CancelListener(DeleteClickListener owner) {
		this.owner = owner;
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		Optimizer.clearBusy();
	}
}
