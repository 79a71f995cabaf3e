/*
 * Implements a step that removes values of one chosen field type from contacts. init sets dataType
 * to -1, so the first execute opens a mandatory FieldTypeDialog instead of building a list. When
 * the dialog's OK is pressed, applyDataType stores the type and filter flag, reloads the contacts
 * and asks the optimizer to show the current step again. Once a type is set, execute calls
 * deleteFields, which uses buildItemList to add one checkable item per contact that has values of
 * that type, with one ContactField per value index. onExit runs cleanup in DeleteReds mode.
 */
package app.steps;

import android.app.Dialog;
import android.content.Context;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.contact.Contact;
import app.contacts.CommonMethods;
import app.contacts.Helper;
import app.contacts.InternalData;
import app.contactedit.ContactItem;
import app.contactedit.ContactItem.ContactField;
import app.contactedit.ContactListAdapter;
import app.contactedit.HeaderManager;
import app.logging.DebugLog;

import com.privino.optimizer.DialogHelper;
import com.privino.optimizer.R;

import java.util.ArrayList;

public class DeleteFieldStep extends BaseStep {
	/**
	 * -1 means no type has been chosen, and execute then shows the dialog.
	 */
	byte dataType = -1;
	/**
	 * When true, only indexes that pass hasValue are listed. The OK listener always passes false,
	 * so once a choice is confirmed every index is listed.
	 */
	boolean filterEnabled = true;
	InternalData session;
	LinearLayout listContainer;

	/**
	 * The dialog is started through runOnUiThread because it creates and shows views.
	 */
	public void showFieldDialog(boolean isMandatory) {
	if (DebugLog.enabled) DebugLog.logMessage("DeleteFieldStep", "sdtd_10", "");
		Helper.getOptimizer().runOnUiThread(new FieldTypeDialog(this, isMandatory));
	}

	final void applyDataType(byte specifiedType, Dialog dialog, boolean mandatory, boolean applyFilters) {
		// A changed choice reloads the contacts; unless mandatory, the user confirms first
		if (dataType != specifiedType || filterEnabled != applyFilters) {
			// The confirmation defaults to No, and only Yes goes on. After No, the state stays as
			// it was and the dialog stays open.
			if (mandatory || DialogHelper.showChoiceDialog("", Helper.getString(R.string.opt_screentext__internationalization_reload), DialogHelper.DialogResult.No, true) == DialogHelper.DialogResult.Yes) {
				// The new type is stored before the reload, so the next list is built from it.
				dataType = specifiedType;
				filterEnabled = applyFilters;
				dialog.dismiss();
				CommonMethods.restoreContacts(session);
				session.clearCache(true);
				Helper.getOptimizer().showCurrentStep();
			}
		} else
			dialog.dismiss();
	}

	private ContactItem buildItemList(Contact person) {
		// A count of zero returns null, and deleteFields then skips the contact.
		int dataCount = InternalData.countValues(person, dataType);
		if (DebugLog.enabled) DebugLog.logAtLevel("DeleteFieldStep", "pid_10", person.contactId + ";" + dataType + ";" + dataCount, 2);
		if (dataCount == 0)
			return null;
		ArrayList<ContactField> fields1 = new ArrayList<ContactField>();
		// For example, with a count of 3 and filtering on, if hasValue is false at index 1, only
		// indexes 0 and 2 become fields.
		for (int i = 0; i < dataCount; ++i) {
			if (filterEnabled) {
				if (InternalData.hasValue(person, dataType, i))
					fields1.add(new ContactField(dataType, i));
			} else
				fields1.add(new ContactField(dataType, i));
		}
		// If filtering rejects every index, the contact is skipped just as if it had no values.
		if (fields1.isEmpty())
			return null;
		return new ContactItem(person, fields1, false);
	}

	public void deleteFields() {
		for (int i = 0; i < session.contacts.size(); ++i) {
			// An exception for one contact is logged and that contact is skipped, while the loop
			// goes on.
			try {
				ContactItem cnt1 = buildItemList(session.contacts.get(i));
				if (cnt1 != null)
					session.changeTracker.addItem(cnt1);
			} catch (Exception ex) {
		if (DebugLog.enabled) DebugLog.logMessage("DeleteFieldStep", "li_10", DebugLog.formatException(ex));
			}
			// Progress is reported even after a failure, so it counts every contact.
			reportProgress(i);
		}
	}

	@Override
	public boolean isNextEnabled() {
		return true;
	}

	@Override
	public void updateHeader() {
		int i1 = session.changeTracker.countChecked();
		int i2 = session.changeTracker.getCount();
		((TextView) listContainer.findViewById(R.id.opt__header_found)).setText(Helper.getFormattedString(R.string.opt_header_selected_of_contacts, i1, i2));
	}

	@Override
	public void onEnter() {
		CommonMethods.restoreContacts(session);
		session.clearCache(true);
	}

	@Override
	public StepCategory getCategory() {
		return StepCategory.Others;
	}

	@Override
	public int getStatisticsLayoutId() {
		return -1;
	}

	@Override
	public StepKind getStepKind() {
		return StepKind.Step;
	}

	@Override
	public boolean hasChanges() {
		return session.hasContactChanges();
	}

	@Override
	public boolean isSelectable() {
		return true;
	}

	/**
	 * This hook, onSaved, applyItem and reset are all empty, so the step takes no per-item action.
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
		// Resetting here means each init requires a fresh choice. filterEnabled keeps its last
		// value.
		dataType = -1;
		loadStrings(ctx, R.string.opt_steps_deletefield, R.string.opt_screentext_deletefield, R.string.opt_screentext_deletefield_short);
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
		// Asks the visitor for the header with sort and choose-field controls.
		visitor.addSortChooseFieldHeader(this, session);
	}

	@Override
	public StepGroup getGroup() {
		return StepGroup.Other;
	}

	@Override
	public void execute() {
	if (DebugLog.enabled) DebugLog.logMessage("DeleteFieldStep", "pd_10", String.valueOf(dataType));
		// With no type chosen, this run adds no items and only opens the dialog in mandatory mode.
		if (dataType == -1)
			showFieldDialog(true);
		else
			deleteFields();
	}

	@Override
	public ContactListAdapter.DisplayMode getItemType() {
		return ContactListAdapter.DisplayMode.Checkable;
	}

	@Override
	public String getProgressText() {
		return Helper.getString(R.string.opt_screentext__searchingdeleteunwanted);
	}

	@Override
	public int getFixedCount() {
		return 0;
	}

	@Override
	public void onExit() {
		// Cleanup runs on leaving the step and acts on the session's current state.
		CommonMethods.applyCleanup(session, CommonMethods.CleanupMode.DeleteReds);
	}

}
