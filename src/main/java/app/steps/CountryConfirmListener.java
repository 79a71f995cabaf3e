/*
 * Applies the country chosen in the selection dialog when its OK button is pressed. It takes the
 * spinner's list entry and replaces its code, prefix and trunk with the three edited fields. A
 * forced dialog commits at once; otherwise the result is compared with the step's current country
 * and a reload is confirmed first. Committing stores the country on the step, saves its index,
 * closes the dialog, restores contacts, clears the session cache and redisplays the current step.
 */
package app.steps;

import android.app.Dialog;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import com.privino.optimizer.DialogHelper;
import com.privino.optimizer.DialogHelper.DialogResult;
import com.privino.optimizer.R;

import app.contacts.CountryCodeLoader.CountryCode;
import app.contacts.CommonMethods;
import app.contacts.Helper;
import app.contacts.InternalData;

class CountryConfirmListener implements View.OnClickListener {
	final CountryDialogTask task;
	final Spinner spinner;
	final EditText countryCodeField;
	final EditText prefixField;
	final EditText trunkField;
	final Dialog dialog;

	CountryConfirmListener(CountryDialogTask task, Spinner spinner,
	                       EditText countryCodeField, EditText prefixField,
	                       EditText trunkField, Dialog dialog) {
		this.task = task;
		this.spinner = spinner;
		this.countryCodeField = countryCodeField;
		this.prefixField = prefixField;
		this.trunkField = trunkField;
		this.dialog = dialog;
	}

	@Override
	public void onClick(View v) {
		int index = spinner.getSelectedItemPosition();
		// The spinner position indexes InternalData.countryCodes directly because
		// CountryDialogTask builds the spinner labels in that same order. The edits below are
		// written to the clone() result, not to the entry read from the list.
		CountryCode newCountry = ((CountryCode) InternalData.countryCodes.get(index)).clone();

		newCountry.countryCode = countryCodeField.getEditableText().toString();
		newCountry.prefix = prefixField.getEditableText().toString();
		newCountry.trunk = trunkField.getEditableText().toString();

		// A forced dialog has no current choice to compare against, so the new country is applied
		// without asking.
		if (task.forced) {
			task.step.country = newCountry;
			task.step.persistCountryIndex(index);
			dialog.dismiss();
			CommonMethods.restoreContacts(task.step.session);
			task.step.session.clearCache(true);
			Helper.getOptimizer().showCurrentStep();
		} else {
			// An unchanged country only closes the dialog, so contacts are not reloaded.
			if (newCountry.matches(task.step.country)) {
				dialog.dismiss();
			} else {
				DialogResult result = DialogHelper.showChoiceDialog(
						"", Helper.getString(R.string.opt_screentext__internationalization_reload),
						DialogResult.No, true);
				// Any answer other than Yes leaves the dialog open and the step's country as it
				// was.
				if (result == DialogResult.Yes) {
					task.step.country = newCountry;
					task.step.persistCountryIndex(index);
					dialog.dismiss();
					CommonMethods.restoreContacts(task.step.session);
					task.step.session.clearCache(true);
					Helper.getOptimizer().showCurrentStep();
				}
			}
		}
	}
}
