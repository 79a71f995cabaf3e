/*
 * Builds and shows the country selection dialog for InternationalizationStep, and runs on the UI
 * thread. It lists every loaded country code in a spinner and preselects the entry whose name
 * matches the step's current country. It then fills the three editable fields from that country.
 * MaskToggleListener reveals the custom prefix fields, CountrySpinnerSetup later attaches
 * CountrySelectedListener to copy a picked entry into the fields, and CountryConfirmListener reads
 * the fields back on OK.
 */
package app.steps;

import android.app.Dialog;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.privino.optimizer.MenuDesigner;
import com.privino.optimizer.R;

import app.contacts.CommonMethods;
import app.contacts.CountryCodeLoader.CountryCode;
import app.contacts.Helper;
import app.contacts.InternalData;

class CountryDialogTask implements Runnable {
	final InternationalizationStep step;
	final boolean forced;

	CountryDialogTask(InternationalizationStep step, boolean forced) {
		this.step = step;
		this.forced = forced;
	}

	@Override
	public void run() {
		final Dialog dialog = new Dialog(Helper.getOptimizer(),
				android.R.style.Theme_Holo_Dialog_NoActionBar);
		dialog.setContentView(R.layout.opt_dialog_countryselect);
		dialog.getWindow().setLayout(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
		dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		// A forced dialog cannot be cancelled, so the user has to confirm a country before the
		// step can continue.
		dialog.setCancelable(!forced);

		MenuDesigner.applyStyle((TextView) dialog.findViewById(
				R.id.opt_countryselect_header), 0.85F);

		final EditText editCountryCode = (EditText) dialog.findViewById(
				R.id.opt_dialog_countryselect_mask_countrycode);
		final EditText editTrunkPrefix = (EditText) dialog.findViewById(
				R.id.opt_dialog_countryselect_mask_trunkprefix);
		final EditText editIntPrefix = (EditText) dialog.findViewById(
				R.id.opt_dialog_countryselect_mask_intprefix);
		final TextView maskShow = (TextView) dialog.findViewById(
				R.id.opt_dialog_countryselect_maskshow);
		maskShow.setOnClickListener(new MaskToggleListener(this, maskShow, dialog));

		String[] countries = new String[InternalData.countryCodes.size()];
		int countryIndex = -1;
		for (int i = 0; i < countries.length; i++) {
			CountryCode r = ((CountryCode) InternalData.countryCodes.get(i));
			// Labels read "name (countryCode/prefix/trunk)". The "/trunk" part is dropped when the
			// trunk is empty, so such an entry ends in "(countryCode/prefix)".
			String trunk = CommonMethods.isEmpty2(r.trunk)
					? ""
					: ("/" + r.trunk);
			countries[i] = (r.name + " (" + r.countryCode + "/" + r.prefix + trunk + ")");
			// Only the first entry with the same name is used. countryIndex stays -1 when no entry
			// matches.
			if ((countryIndex == -1) && (r.name.equals(step.country.name))) {
				countryIndex = i;
			}
		}
		ArrayAdapter adapter = new ArrayAdapter(Helper.getOptimizer(),
				R.layout.opt_dialog_countryselect_item,
				R.id.opt_dialog_countryselect_item_textview, countries);
		final Spinner spinner = (Spinner) dialog.findViewById(
				R.id.opt_dialog_countryselect_countries);
		spinner.setAdapter(adapter);
		spinner.setSelection(countryIndex);
		// The selection listener is attached only from this posted Runnable. So setSelection above
		// is called while no item-selected listener is set, and the field values set below come
		// from step.country, not from the list entry.
		spinner.post(new CountrySpinnerSetup(this, spinner, editCountryCode,
				editIntPrefix, editTrunkPrefix));

		editCountryCode.setText(step.country.countryCode);
		editIntPrefix.setText(step.country.prefix);
		editTrunkPrefix.setText(step.country.trunk);

		// Expand the custom prefix fields when the current values differ from the list entry
		if ((countryIndex != -1) && (!step.country.matches(
				((CountryCode) InternalData.countryCodes.get(countryIndex))))) {
			maskShow.performClick();
		}
		((Button) dialog.findViewById(R.id.opt_dialog_countryselect_ok))
				.setOnClickListener(new CountryConfirmListener(this,
						spinner, editCountryCode,
						editIntPrefix, editTrunkPrefix, dialog));

		dialog.show();
	}
}
