/*
 * Builds and shows the search-and-replace pattern dialog, which
 * SearchReplaceStep.showPatternDialog runs on the UI thread. The two fields are prefilled from the
 * step's current pattern, and OK goes through OkClickListener to savePattern. In forced mode the
 * dialog cannot be cancelled and shows a quit button that is wired to QuitClickListener.
 */
package app.steps;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import com.privino.optimizer.MenuDesigner;
import com.privino.optimizer.R;

import app.contacts.Helper;

class PatternDialogTask implements Runnable {
	final SearchReplaceStep step;
	/**
	 * True when the step has no pattern yet; it blocks cancelling and is passed on to savePattern
	 * by the OK listener.
	 */
	final boolean forced;
	
	PatternDialogTask(SearchReplaceStep step, boolean forced) {
		this.step = step;
		this.forced = forced;
	}
	
	@Override
	public void run() {
		Dialog dialog = new Dialog(Helper.getOptimizer(), android.R.style.Theme_Holo_Dialog_NoActionBar);
		dialog.setContentView(R.layout.opt_dialog_searchpattern);
		dialog.setCancelable(!forced);
		// Sizes the window to its content instead of the theme's default size.
		dialog.getWindow().setLayout(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		dialog.getWindow().setFlags(
				WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN );

		TextView tv = (TextView)dialog.findViewById(R.id.opt_searchpattern_header);
		MenuDesigner.applyStyle(tv, 0.85f);
		EditText findET = (EditText)dialog.findViewById(R.id.opt_dialog_searchpattern_pattern);
		findET.setText(step.pattern.find);
		final EditText replaceET = (EditText)dialog.findViewById(R.id.opt_dialog_searchpattern_replace);
		replaceET.setText(step.pattern.replace);
		

		dialog.findViewById(R.id.opt_dialog_searchpattern_ok).setOnClickListener(new OkClickListener(this, findET, replaceET, dialog));
		
		// A forced dialog cannot be cancelled, so it offers a quit button instead
		if (forced) {
			dialog.findViewById(R.id.opt_dialog_searchpattern_quit).setVisibility(View.VISIBLE);
			dialog.findViewById(R.id.opt_dialog_searchpattern_quit).setOnClickListener(new QuitClickListener(this, dialog));
		}
		dialog.show();    
	}
}
