/*
 * Answers No in the delete confirmation by only clearing the busy state, so the item and the menu
 * stay as they are.
 */
package app.steps;

import android.content.DialogInterface;

import com.privino.optimizer.Optimizer;

class NoClickListener implements DialogInterface.OnClickListener {
	final DeleteClickListener owner;

	NoClickListener(DeleteClickListener owner) {
		this.owner = owner;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		Optimizer.clearBusy();
	}
}
