/*
 * Defines a wizard step that offers every contact of the session as a checkable deletion
 * candidate. init must run first because it stores the session that nearly every other method
 * reads; without it those calls fail with a NullPointerException. onEnter restores the contacts
 * and clears the session cache. execute then fills the change tracker with one item per contact,
 * and updateHeader reports how many of them are checked. onExit hands the session to
 * CommonMethods.applyCleanup in DeleteContactsCreateBackup mode.
 */
package app.steps;

import android.content.Context;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.contacts.CommonMethods;
import app.contacts.Helper;
import app.contacts.InternalData;
import app.contactedit.ContactItem;
import app.contactedit.ContactItem.ContactField;
import app.contactedit.ContactListAdapter;
import app.contactedit.HeaderManager;

import com.privino.optimizer.R;

import java.util.ArrayList;

public class DeleteContactsStep extends BaseStep {
	InternalData session;
	LinearLayout listContainer;

	@Override
	public void updateHeader() {
		// Counts come from the shared change tracker, so a list of 40 items with 3 ticked shows 3
		// of 40.
		int i1 = session.changeTracker.countChecked();
		int i2 = session.changeTracker.getCount();
		((TextView) listContainer.findViewById(R.id.opt__header_found)).setText(Helper.getFormattedString(R.string.opt_header_selected_of_contacts, i1, i2));
	}

	@Override
	public void onEnter() {
		// The contacts are restored and the cache cleared before execute builds the candidate list
		// from session.contacts.
		CommonMethods.restoreContacts(session);
		session.clearCache(true);
	}

	@Override
	public StepCategory getCategory() {
		return StepCategory.Others;
	}

	@Override
	public int getStatisticsLayoutId() {
		// Returns -1 here, as getStatisticsTextId does, instead of a resource id.
		return -1;
	}

	@Override
	public StepKind getStepKind() {
		return StepKind.Step;
	}

	@Override
	public boolean hasChanges() {
		// Reads pending changes from the session rather than from any state of this step.
		return session.hasContactChanges();
	}

	@Override
	public boolean isSelectable() {
		return true;
	}

	/**
	 * This hook, onSaved, applyItem and reset are all empty. The step's work happens only in
	 * execute and onExit.
	 */
	@Override
	public void executeAction(ContactItem changeInfo, ActionType actionType) {
	}

	@Override
	public void onSaved(ContactItem changeInfo) {
	}

	@Override
	public void applyItem(ContactItem cnt) {
	}

	@Override
	public void reset() {
	}

	@Override
	public void setContainer(LinearLayout owner) {
		listContainer = owner;
	}

	@Override
	public void init(InternalData model, Context ctx) {
		session = model;
		loadStrings(ctx, R.string.opt_steps_deleteunwanted, R.string.opt_screentext_deleteunwanted, R.string.opt_screentext_deleteunwanted_short);
	}

	@Override
	public int getListId() {
		return R.id.opt_advancedstep_list;
	}

	@Override
	public int getStatisticsTextId() {
		return -1;
	}

	@Override
	public int getLayoutId() {
		return R.layout.opt_advancedstep;
	}

	@Override
	public int getErrorResId() {
		return 0;
	}

	@Override
	public boolean isBackEnabled() {
		return false;
	}

	@Override
	public boolean isOptional() {
		return true;
	}

	@Override
	public int getFoundCount() {
		return 0;
	}

	@Override
	public boolean isSkipEnabled() {
		return false;
	}

	@Override
	public boolean isCancelEnabled() {
		return true;
	}

	@Override
	public void accept(HeaderManager visitor) {
		// Asks the visitor for the header with sort and search controls.
		visitor.addSortSearchHeader(this, session);
	}

	@Override
	public StepGroup getGroup() {
		return StepGroup.Other;
	}

	@Override
	public ContactListAdapter.DisplayMode getItemType() {
		return ContactListAdapter.DisplayMode.Checkable;
	}

	@Override
	public void execute() {
		// every contact becomes a candidate for deletion
		for (int i = 0; i < session.contacts.size(); ++i) {
			// Each item gets an empty field list, unlike DeleteFieldStep, which fills it with the
			// fields found.
			session.changeTracker.addItem(new ContactItem(session.contacts.get(i), new ArrayList<ContactField>(), false));
			// Progress uses the zero-based index, so 40 contacts report 0 through 39.
			reportProgress(i);
		}
	}

	@Override
	public String getProgressText() {
		return Helper.getString(R.string.opt_screentext__searchingdeleteunwanted);
	}

	@Override
	public boolean isNextEnabled() {
		return true;
	}

	@Override
	public int getFixedCount() {
		return 0;
	}

	@Override
	public void onExit() {
		// Cleanup runs on leaving the step and acts on whatever state the session holds at that
		// point.
		CommonMethods.applyCleanup(session, CommonMethods.CleanupMode.DeleteContactsCreateBackup);
	}
}
