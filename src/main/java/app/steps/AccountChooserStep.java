/*
 * Lets the user check one or more contact accounts from a list of rows, one row for each account
 * that has contacts and isn't already marked selected. execute() builds the rows and hands each
 * one to the UI thread; each row's checkbox listener adds its account to or removes it from
 * selectedAccounts. refresh() and getVisibleAccounts() read that set, so the step must be given
 * state through init() before execute() runs, and a container through setContainer() before
 * updateHeader() runs.
 */
package app.steps;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.contacts.AccountInfo;
import app.contacts.CommonMethods;
import app.contacts.ContactLoader;
import app.contacts.Helper;
import app.contacts.InternalData;
import app.contactedit.ContactItem;
import app.contactedit.ContactListAdapter;
import app.contactedit.HeaderManager;
import app.logging.DebugLog;

import com.privino.optimizer.Optimizer;
import com.privino.optimizer.R;

import app.steps.OptimizationStep.ActionType;
import app.steps.OptimizationStep.StepAvailability;
import app.steps.OptimizationStep.StepCategory;
import app.steps.OptimizationStep.StepGroup;
import app.steps.OptimizationStep.StepKind;

import java.util.ArrayList;
import java.util.HashSet;

public class AccountChooserStep extends BaseStep implements ContactListSource, Refreshable {
	@Override
	public StepAvailability getNavAvailability() {
		return StepAvailability.ACCOUNT_SELECT;
	}

	@Override
	public StepCategory getCategory() {
		return StepCategory.Accounts;
	}

	@Override
	public int getStatisticsTextId() {
		return -1;
	}

	@Override
	public StepKind getStepKind() {
		return StepKind.None;
	}

	LinearLayout layout;

	@Override
	public void setContainer(LinearLayout layout) {
		this.layout = layout;
	}

	@Override
	public ArrayList loadContacts(Context context) {
		// The header rows are built from getVisibleAccounts(), so they change with what is checked
		// when this is called.
		return CommonMethods.buildHeaderRows(context, getVisibleAccounts());
	}

	@Override
	public int getLayoutId() {
		return R.layout.opt_accountchooser;
	}

	@Override
	public String getProgressText() {
		return Helper.getString(R.string.opt_screentext__loadingcontacts);
	}

	@Override
	public ContactListAdapter.DisplayMode getItemType() {
		return ContactListAdapter.DisplayMode.Checkable;
	}

	@Override
	public StepGroup getGroup() {
		return StepGroup.AccountMerge;
	}

	@Override
	public void removeAt(int pos) {
		// pos is an index into the list getVisibleAccounts() returns at this moment, so its
		// meaning depends on how many accounts are checked right now.
		selectedAccount = (AccountInfo) getVisibleAccounts().get(pos);
	}

	/**
	 * Counts the rows added by execute(). It is reset only in init().
	 */
	private int accountCount = 0;

	@Override
	public void updateHeader() {
		// Dereferences layout, so setContainer() must have run first.
		TextView headerText = (TextView) layout.findViewById(R.id.opt__header_found);
		headerText.setText(Helper.getString(R.string.opt_screentext_accountmerge_headersource));
	}

	InternalData state;

	@Override
	public void init(InternalData state, Context context) {
		this.state = state;
		accountCount = 0;
		loadStrings(context, R.string.opt_steps_accountmerging, R.string.opt_screentext_accountmerge, R.string.opt_screentext_accountmerge_short);
	}

	@Override
	public boolean isSelectable() {
		return false;
	}

	@Override
	public boolean isCancelEnabled() {
		return true;
	}

	@Override
	public boolean isNextEnabled() {
		return true;
	}

	@Override
	public void reset() {

	}


	/**
	 * Walks every row of the list and unchecks it; each change fires the row's listener, which
	 * takes that account out of selectedAccounts. Any exception stops the loop and is ignored.
	 */
	private void clearChecks() {
		try {
			LinearLayout target = (LinearLayout) Helper.getOptimizer().stepContainer.findViewById(getListId());
			for (int i = 0; i < target.getChildCount(); i++) {
				CheckBox cb = (CheckBox) target.getChildAt(i).findViewById(R.id.opt_accountchooser_item_checkbox);
				cb.setChecked(false);
			}
		}
		catch (Exception ex) {
		}
	}

	/**
	 * Checks every row, and each row's listener adds its account to selectedAccounts; exceptions
	 * are ignored as in clearChecks().
	 */
	private void checkAll() {
		try {
			LinearLayout target = (LinearLayout) Helper.getOptimizer().stepContainer.findViewById(getListId());
			for (int i = 0; i < target.getChildCount(); i++) {
				CheckBox cb = (CheckBox) target.getChildAt(i).findViewById(R.id.opt_accountchooser_item_checkbox);
				cb.setChecked(true);
			}
		}
		catch (Exception ex) {
		}
	}

	/**
	 * Filled and emptied only by the row checkbox listeners and by resetState(); its size drives
	 * isOptional(), refresh() and getVisibleAccounts().
	 */
	public HashSet selectedAccounts = new HashSet();
	/**
	 * Set only by removeAt() and cleared by resetState().
	 */
	public AccountInfo selectedAccount;

	@Override
	public void accept(HeaderManager hs) {
		hs.addSelectHeader(this, state);
	}


	/**
	 * Keeps each account that ContactLoader accepts as selectable, but when exactly one account is
	 * checked it leaves that one out. Example: with A, B and C selectable, checking only A gives
	 * [B, C], while checking A and B gives all three.
	 */
	public ArrayList getVisibleAccounts() {
		ArrayList visibleAccounts = new ArrayList();
		for (AccountInfo info : (Iterable<AccountInfo>) state.getAccounts()) {
			if (!ContactLoader.isSelectable(info))
				continue;
			if (selectedAccounts.size() == 1 && selectedAccounts.contains(info))
				continue;
			visibleAccounts.add(info);
		}
		return visibleAccounts;
	}

	@Override
	public boolean hasChanges() {
		return false;
	}

	@Override
	public void applyItem(ContactItem item) {
	}

	@Override
	public int getFoundCount() {
		return 0;
	}

	@Override
	public int getFixedCount() {
		return 0;
	}

	@Override
	public boolean isOptional() {
		// The step counts as optional once at least one account is checked.
		return selectedAccounts.size() > 0;
	}

	@Override
	public int getListId() {
		return R.id.opt_accountchooser_list;
	}

	@Override
	public boolean isBackEnabled() {
		return false;
	}

	@Override
	public int getErrorResId() {
		return R.string.opt_screentext_accountmerge_noselected;
	}

	@Override
	public void refresh() {
		// Works as a select-all toggle: with 4 rows all checked, every row is unchecked; with 2 of
		// 4 checked, every row is checked.
		if (selectedAccounts.size() == accountCount) {
			clearChecks();
		}
		else {
			checkAll();
		}
	}

	@Override
	public void executeAction(ContactItem contactItem,
						 ActionType accountId) {
	}

	@Override
	public boolean isSkipEnabled() {
		return false;
	}

	@Override
	public void onSaved(ContactItem contactItem) {
	}

	@Override
	public StepAvailability getAvailability() {
		return getNavAvailability();
	}

	@Override
	public void resetState() {
		selectedAccounts.clear();
		selectedAccount = null;
	}

	@Override
	public int getStatisticsLayoutId() {
		return -1;
	}


	/**
	 * When busy-blocked, the click is ignored and the dialog stays open; otherwise the dialog
	 * closes, the busy flag is cleared and the account's contacts are shown. Failures are logged
	 * only when DebugLog is enabled.
	 */
	public void showViewContactsDialog(final AccountInfo acct) {
		try {
			final Dialog dialog = CommonMethods.createHeaderDialog(R.layout.opt_dialog_longclick_edit);
			((TextView) dialog.findViewById(R.id.opt_dialog_longclick_edit)).setText(R.string.opt_longclick_viewcontacts);
			((TextView) dialog.findViewById(R.id.opt_dialog_longclick_edit)).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (Optimizer.isBusyBlocked())
						return;
					dialog.dismiss();
					Optimizer.clearBusy();
					Helper.getOptimizer().showAccountContacts(acct);
				}
			});
			dialog.show();
		}
		catch (Exception ex) {
			if (DebugLog.enabled)
				DebugLog.logMessage("MoveAllContacts", "pc_10", DebugLog.formatException(ex));
		}
	}

	@Override
	public void execute() {
		// Rows are added to the list through runOnUiThread, since Android only lets the UI thread
		// change the view hierarchy; accountCount goes up before the row actually appears.
		final LinearLayout list = (LinearLayout) Helper.getOptimizer().stepContainer.findViewById(getListId());

		Context context = list.getContext();
		for (final AccountInfo acct : (Iterable<AccountInfo>) state.getAccounts()) {
			// Accounts with no contacts, or already flagged selected, get no row.
			if (acct.count == 0)
				continue;
			if (acct.selected)
				continue;
			accountCount++;

			final LinearLayout item = (LinearLayout) InternalData.inflater.inflate(R.layout.opt_accountchooser_item, null);
			String acctLabel = acct.label;
			String acctAccount = "";
			if ((acctLabel != null) && (acct.accountName != null)) {
				String text = acct.getShortLabel(context);
				if (!acct.matchesName(text)) {
					acctAccount = acct.accountName;
				}
			}
			((TextView) item.findViewById(R.id.opt_accountchooser_item_title)).setText(acct.getShortLabel(context));
			TextView descr = (TextView) item.findViewById(R.id.opt_accountchooser_item_data);
			// The name line also requires a valid email address; otherwise only the count line is
			// shown.
			descr.setText((acctAccount.length() > 0 && CommonMethods.isValidEmail(acctAccount) ? acctAccount + "\n" : "") + acct.count + " " + Helper.getString(R.string.opt_screentext__contacts));

			((CheckBox) item.findViewById(R.id.opt_accountchooser_item_checkbox)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					// Set membership relies on AccountInfo equality, so checking the same account
					// twice adds it once.
					if (isChecked)
						selectedAccounts.add(acct);
					else
						selectedAccounts.remove(acct);
				}
			});
			// A tap anywhere on the row toggles the checkbox, which in turn fires the listener
			// above.
			item.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					((CheckBox) item.findViewById(R.id.opt_accountchooser_item_checkbox)).toggle();
				}
			});
			item.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View arg0) {
					// Both branches return true so the long press is consumed and the row's click
					// toggle does not also fire.
					if (!Optimizer.canInteract()) {
						return true;
					}
					showViewContactsDialog(acct);
					return true;
				}
			});
			Helper.getOptimizer().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					list.addView(item);
				}
			});
		}
	}
}
