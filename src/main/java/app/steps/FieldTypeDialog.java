/*
 * Builds and shows the field-type chooser as a Runnable that DeleteFieldStep posts to the UI
 * thread. The spinner starts on the step's current type, and OK is wired to DataTypeOkListener. In
 * mandatory mode the dialog cannot be cancelled and a visible Quit button is wired to
 * DialogQuitListener.
 */
package app.steps;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Spinner;
import android.widget.TextView;

import app.contacts.Helper;
import app.filter.FilterSettings;

import com.privino.optimizer.MenuDesigner;
import com.privino.optimizer.R;

class FieldTypeDialog implements Runnable {
	final DeleteFieldStep step;
	final boolean mandatory;
	
	FieldTypeDialog(DeleteFieldStep step, boolean mandatory) {
		this.step = step;
		this.mandatory = mandatory;
	}
	
	@Override
	public void run() {
		Dialog dialog1 = new Dialog(Helper.getOptimizer(), android.R.style.Theme_Holo_Dialog_NoActionBar);
		dialog1.setContentView(R.layout.opt_dialog_deletefieldchoose);
		// In mandatory mode the back key cannot dismiss the dialog, so the user must press OK or
		// Quit.
		dialog1.setCancelable(!mandatory);
		dialog1.getWindow().setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		dialog1.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		MenuDesigner.applyStyle((TextView) dialog1.findViewById(R.id.opt_deletefieldchoose_header), 0.85f);

		Spinner spinner1 = (Spinner) dialog1.findViewById(R.id.opt_dialog_deletefieldchoose_datatype);

		// A linear search maps dataType to a spinner position. If the type is -1 or not in
		// fieldOrder, no selection is set.
		int typeIndex = -1;
		for (int i = 0; i < FilterSettings.fieldOrder.length; ++i)
			if (step.dataType == FilterSettings.fieldOrder[i]) {
				typeIndex = i;
				break;
			}
		if (typeIndex != -1)
			spinner1.setSelection(typeIndex);

		dialog1.findViewById(R.id.opt_dialog_deletefieldchoose_ok).setOnClickListener(new DataTypeOkListener(this, spinner1, dialog1));
		if (mandatory) {
			dialog1.findViewById(R.id.opt_dialog_deletefieldchoose_quit).setVisibility(View.VISIBLE);
			dialog1.findViewById(R.id.opt_dialog_deletefieldchoose_quit).setOnClickListener(new DialogQuitListener(this, dialog1));
		}

		dialog1.show();
	}
}
