/*
 * Handles a tap on delete in the long-click menu by asking for confirmation in an alert dialog,
 * unless the busy check blocks the tap. Yes, No and cancel each get their own listener built from
 * this object, which holds the step, menu dialog and item that the yes action needs.
 */
package app.steps;

import android.app.AlertDialog;
import android.app.Dialog;
import android.view.View;

import app.contactedit.ContactItem;
import app.contacts.Helper;

import com.privino.optimizer.Optimizer;
import com.privino.optimizer.R;

class DeleteClickListener implements View.OnClickListener {
	final MergingStep step;
	final Dialog dialog;
	final ContactItem item;

	DeleteClickListener(MergingStep step, Dialog dialog, ContactItem item) {
		this.step = step;
		this.dialog = dialog;
		this.item = item;
	}

	@Override
	public void onClick(View v) {
		if (Optimizer.isBusyBlocked())
			return;

		new AlertDialog.Builder(Helper.getOptimizer())
				.setMessage(Helper.getString(R.string.opt_screentext__mergeconfirmdelete))
				.setCancelable(true)
				.setPositiveButton(android.R.string.yes, new YesClickListener(this))
				.setNegativeButton(android.R.string.no, new NoClickListener(this))
				.setOnCancelListener(new CancelListener(this))
				.show();
	}
}
