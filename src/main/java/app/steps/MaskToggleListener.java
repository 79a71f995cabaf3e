/*
 * Reveals the custom prefix fields in the country dialog. A click hides the clickable mask text
 * and makes the two mask views visible. Because that text is then gone, the change is one-way for
 * that dialog; CountryDialogTask also triggers it through performClick.
 */
package app.steps;

import android.app.Dialog;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.privino.optimizer.R;

class MaskToggleListener implements View.OnClickListener {
	final CountryDialogTask task;
	final TextView maskShow;
	final Dialog dialog;

	MaskToggleListener(CountryDialogTask task, TextView maskShow, Dialog dialog) {
		this.task = task;
		this.maskShow = maskShow;
		this.dialog = dialog;
	}

	@Override
	public void onClick(View v) {
		maskShow.setVisibility(View.GONE);
		((LinearLayout) dialog.findViewById(R.id.opt_dialog_countryselect_mask1))
				.setVisibility(View.VISIBLE);
		((TextView) dialog.findViewById(R.id.opt_dialog_countryselect_mask2))
				.setVisibility(View.VISIBLE);
	}
}
