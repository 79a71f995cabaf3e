/*
 * Confirms the delete: it closes the long-click menu, clears the busy state, then has the step
 * empty the item's contact and park it for the current page.
 */
package app.steps;

import android.content.DialogInterface;

import com.privino.optimizer.Optimizer;

class YesClickListener implements DialogInterface.OnClickListener {
	final DeleteClickListener owner;

	YesClickListener(DeleteClickListener owner) {
		this.owner = owner;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		owner.dialog.dismiss();
		Optimizer.clearBusy();
		owner.step.addItem(owner.item);
	}
}
