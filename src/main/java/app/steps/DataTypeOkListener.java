/*
 * Handles the OK button of the field-type dialog. It maps the spinner position to an entry of
 * FilterSettings.fieldOrder and hands that type to the owning step, always with filtering off.
 */
package app.steps;

import android.app.Dialog;
import android.view.View;
import android.widget.Spinner;

import app.filter.FilterSettings;

class DataTypeOkListener implements View.OnClickListener {
	final FieldTypeDialog owner;
	final Spinner spinner;
	final Dialog dialog;

	DataTypeOkListener(FieldTypeDialog owner, Spinner spinner, Dialog dialog) {
		this.owner = owner;
		this.spinner = spinner;
		this.dialog = dialog;
	}

	@Override
	public void onClick(View view) {

		// A position outside the array, such as -1 when nothing is selected, leaves the dialog
		// open and changes nothing.
		int i = spinner.getSelectedItemPosition();
		if (i >= 0 && i < FilterSettings.fieldOrder.length)
			owner.step.applyDataType(FilterSettings.fieldOrder[i], dialog, owner.mandatory, false);
	}
}
