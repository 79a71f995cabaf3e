/*
 * Forwards a click on the pattern dialog's OK button to SearchReplaceStep.savePattern, passing
 * both text fields, the dialog and the task's forced flag, so that checking the input and closing
 * the dialog happen there.
 */
package app.steps;

import android.app.Dialog;
import android.view.View;
import android.widget.EditText;

class OkClickListener implements View.OnClickListener {
	final PatternDialogTask task;
	final EditText patternView;
	final EditText replaceView;
	final Dialog dialog;
	
	OkClickListener(PatternDialogTask task, EditText patternView, EditText replaceView, Dialog dialog) {
		this.task = task;
		this.patternView = patternView;
		this.replaceView = replaceView;
		this.dialog = dialog;
	}

	@Override
	public void onClick(View v) {
		task.step.savePattern(patternView, replaceView, dialog, task.forced);
	}
}
