/*
 * Worker thread that prepares a contact load for the current account selection. It replaces the
 * shared ContactLoader and resets the session's contact list. When count is below the selection's
 * contact count, it shows a warning dialog whose button restarts loading through
 * ReloadClickListener. Otherwise it calls loadContactsLoop directly. Failures are logged and shown
 * through showExceptionDialog.
 */
package com.privino.optimizer;

import android.app.AlertDialog;

import java.util.ArrayList;

import app.contacts.ContactLoader;
import app.contacts.Helper;
import app.contacts.InternalData;
import app.logging.DebugLog;

class LoadContactsThread extends Thread {

	int count;
	Optimizer optimizer;
	
	LoadContactsThread(Optimizer optimizer, int count) {
		super();
		this.optimizer = optimizer;
		this.count = count;
	}
	
	@Override
	public void run() {
		try {
			// Any earlier loader is closed before a new one, filtered by the current selection,
			// takes its place in the shared InternalData.contactCache.
			if (InternalData.contactCache != null)
				InternalData.contactCache.close();
			(InternalData.contactCache = new ContactLoader(Helper.getOptimizer())).setFilter(optimizer.session.getSelection());
			// count is used only as the initial capacity; the list starts empty.
			optimizer.session.contacts = new ArrayList(count);
			Optimizer.dismissProgress();
			// Example: with count 500 and a selection of 800 contacts, the warning dialog is
			// shown. With count 800 or more, loading starts at once with false as the second
			// argument, while the dialog's reload path passes true.
			if (count<optimizer.session.getSelection().count) {
				Optimizer.isBusyBlocked();
				AlertDialog.Builder dialog = new AlertDialog.Builder(Helper.getOptimizer())
					.setTitle(Helper.getString(R.string.opt_screentext__loadingcontactslimited_warning))
					.setMessage(Helper.getString(R.string.opt_screentext__loadingcontactslimited_1)+" "+Variables.CONTACTS_LOADMAX+" "+Helper.getString(R.string.opt_screentext__loadingcontactslimited_2))
					.setCancelable(false)
					.setNeutralButton(android.R.string.yes, new ReloadClickListener(this));
				
				// The dialog is built on this worker thread but shown through runOnUiThread,
				// because dialogs must be shown on the UI thread.
				optimizer.runOnUiThread(new ShowDialogRunnable(this, dialog));
			} else {
				optimizer.loadContactsLoop(count, false);
			}			
		} catch (Exception exception) {
			// Any failure is logged and reported through showExceptionDialog instead of ending silently.
			if (DebugLog.enabled) DebugLog.logMessage("Optimizer", "lcfa_20", DebugLog.formatException(exception));
			optimizer.showExceptionDialog(R.string.opt_exception_loadcontacts, exception);
		}				
	}

}
