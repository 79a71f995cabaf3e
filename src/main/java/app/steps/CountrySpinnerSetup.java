/*
 * A Runnable posted to the country spinner that attaches CountrySelectedListener when it runs. It
 * carries the spinner and the three edit fields, and the listener reads the fields back through
 * this object to fill them on each selection.
 */
package app.steps;

import android.widget.EditText;
import android.widget.Spinner;

class CountrySpinnerSetup implements Runnable {
	final CountryDialogTask task;
	final Spinner spinner;
	final EditText countryCodeField;
	final EditText prefixField;
	final EditText trunkField;

	CountrySpinnerSetup(CountryDialogTask task, Spinner spinner,
	                    EditText countryCodeField, EditText prefixField,
	                    EditText trunkField) {
		this.task = task;
		this.spinner = spinner;
		this.countryCodeField = countryCodeField;
		this.prefixField = prefixField;
		this.trunkField = trunkField;
	}

	@Override
	public void run() {
		spinner.setOnItemSelectedListener(new CountrySelectedListener(this));
	}
}
