/*
 * Copies the country code, prefix and trunk of the picked spinner entry into the dialog's three
 * fields, replacing any custom values typed there. The position indexes InternalData.countryCodes
 * in the same order as the spinner labels.
 */
package app.steps;

import android.view.View;
import android.widget.AdapterView;

import app.contacts.CountryCodeLoader.CountryCode;
import app.contacts.InternalData;

class CountrySelectedListener implements AdapterView.OnItemSelectedListener {
	final CountrySpinnerSetup setup;

	CountrySelectedListener(CountrySpinnerSetup setup1) {
		this.setup = setup1;
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view,
	                           int position, long id) {
		CountryCode r = ((CountryCode) InternalData.countryCodes.get(position));
		setup.countryCodeField.setText(r.countryCode);
		setup.prefixField.setText(r.prefix);
		setup.trunkField.setText(r.trunk);
	}

	/**
	 * When nothing is selected, the fields keep their current text.
	 */
	@Override
	public void onNothingSelected(AdapterView<?> parent) {
	}
}
