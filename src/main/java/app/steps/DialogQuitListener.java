/*
 * Handles the Quit button of the mandatory field-type dialog by closing the dialog and cancelling
 * the current step through the optimizer.
 */
package app.steps;

import android.app.Dialog;
import android.view.View;

import app.contacts.Helper;

class DialogQuitListener implements View.OnClickListener {
	final FieldTypeDialog owner;
	final Dialog dialog;
	
	DialogQuitListener(FieldTypeDialog owner, Dialog dialog) {
		this.owner = owner;
		this.dialog = dialog;
	}
	
	@Override
	public void onClick(View view) {
		dialog.dismiss();
		Helper.getOptimizer().cancelStep();
	}
}
