/*
 * Controls four buttons (back, cancel, skip, next): their enabled state, their visibility and
 * their labels. Each call logs its arguments when DebugLog is enabled. It then hands the widget
 * changes to runOnUiThread on Helper.getOptimizer() instead of touching the buttons directly.
 * Exceptions thrown while updating the widgets are caught and logged, never passed back to the
 * caller.
 */
package app.contactedit;

import android.view.View;
import android.widget.Button;

import app.contacts.Helper;
import app.logging.DebugLog;

public class ButtonsHandler {
	
	private Button backButton;
	private Button cancelButton;
	private Button skipButton;
	private Button nextButton;
	
	public ButtonsHandler(Button backButton, Button cancelButton, Button skipButton, Button nextButton) {
		this.backButton = backButton;
		this.cancelButton = cancelButton;
		this.skipButton = skipButton;
		this.nextButton = nextButton;
	}
	
	/**
	 * The argument order is back, cancel, next, skip, which differs from the constructor's back,
	 * cancel, skip, next. Each true flag enables the button and makes it VISIBLE. Each false flag
	 * disables it and makes it INVISIBLE, so it still takes its layout space rather than
	 * collapsing as GONE would.
	 */
	public void setButtonsEnabled(final boolean back, final boolean cancel, final boolean next, final boolean skip) {
		if (DebugLog.enabled) DebugLog.logMessage("ButtonsHandler", "sa_10", String.valueOf(back) + ";"
				+ String.valueOf(cancel) + ";"
				+ String.valueOf(next) + ";"
				+ String.valueOf(skip)
		);

		Helper.getOptimizer().runOnUiThread(new Runnable() {
			public void run() {
				try {
					backButton.setEnabled(back);
					cancelButton.setEnabled(cancel);
					skipButton.setEnabled(skip);
					nextButton.setEnabled(next);
					
					if (back)
						backButton.setVisibility(View.VISIBLE);
					else
						backButton.setVisibility(View.INVISIBLE);
					
					if (cancel)
						cancelButton.setVisibility(View.VISIBLE);
					else
						cancelButton.setVisibility(View.INVISIBLE);
					
					if (skip)
						skipButton.setVisibility(View.VISIBLE);
					else
						skipButton.setVisibility(View.INVISIBLE);
					
					if (next)
						nextButton.setVisibility(View.VISIBLE);
					else
						nextButton.setVisibility(View.INVISIBLE);
					
				} catch (Exception e) {
        			if (DebugLog.enabled) DebugLog.logMessage("ButtonsHandler", "sa_20", DebugLog.formatException(e));					
				}
			}
		});		
	}

	/**
	 * Only the button that matches type gets the new text. type must not be null when logging is
	 * enabled, because the log line calls type.toString() before the change is posted.
	 */
	public void setButtonText(final String text, final ButtonType type) {
		if (DebugLog.enabled) DebugLog.logMessage("ButtonsHandler", "st_10", text + ";" + type.toString());
		Helper.getOptimizer().runOnUiThread(new Runnable() {
			public void run() {
				try {
					if (type == ButtonType.back)
						backButton.setText(text);
					else if (type == ButtonType.cancel)
						cancelButton.setText(text);
					else if (type == ButtonType.skip)
						skipButton.setText(text);
					else if (type == ButtonType.next)
						nextButton.setText(text);
				} catch (Exception e) {
					if (DebugLog.enabled) DebugLog.logMessage("ButtonsHandler", "st_20", DebugLog.formatException(e));					
				}
			}
		});		
	}
	
}
