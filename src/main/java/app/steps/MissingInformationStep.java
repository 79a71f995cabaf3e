/*
 * Finds contacts missing a display name, both name parts, or every kind of data, and lists them so
 * the user can delete them or edit them. execute() runs createEntry() in tracking mode over each
 * contact that isn't deleted, adds the entries it returns to state.changeTracker and counts them
 * in state.phoneCount. After an edit, onSaved() rebuilds the entry without tracking. onExit()
 * stores how many entries were dealt with in state.addressCount, then runs the cleanup. All steps
 * share the InternalData passed to init().
 */
package app.steps;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.contact.Contact;
import app.contacts.CommonMethods;
import app.contacts.Helper;
import app.contacts.InternalData;
import app.contactedit.ContactEditDialog;
import app.contactedit.ContactItem;
import app.contactedit.ContactItem.ContactField;
import app.contactedit.ContactListAdapter;
import app.contactedit.HeaderManager;
import app.logging.DebugLog;

import com.privino.optimizer.Optimizer;
import com.privino.optimizer.R;

import app.steps.OptimizationStep.ActionType;
import app.steps.OptimizationStep.StepCategory;
import app.steps.OptimizationStep.StepGroup;
import app.steps.OptimizationStep.StepKind;

import java.util.ArrayList;

public class MissingInformationStep extends BaseStep implements SelectionListener {
	// Builds the list entry for a contact with missing information; null when a tracked contact needs no entry
	private ContactItem createEntry(Contact contact, boolean addChangeTracker) {
		ArrayList<ContactField> contactFields = new ArrayList<ContactField>();
		ArrayList<Byte> flags = new ArrayList<Byte>();
		boolean shouldAdd = false;
		if (CommonMethods.isEmpty2(contact.getDisplayNameAlt())) {
			shouldAdd = true;
			contactFields.add(new ContactField((byte) 18, -1));
		}
		if (CommonMethods.isEmpty2(contact.getFirstNameAlt())
				&& CommonMethods.isEmpty2(contact.getLastNameAlt())) {
			// These flags are attached to the entry only in tracking mode; the fields are added
			// either way.
			flags.add((byte) 16);
			flags.add((byte) 17);
			shouldAdd = true;
			contactFields.add(new ContactField((byte) 16, -1));
			contactFields.add(new ContactField((byte) 17, -1));
		}
		// A contact with no list entries, no anniversary, no birthday and no note qualifies
		// even though no field is added for it.
		if ((contact.getAddresses().size() +
						contact.getEmails().size() +
						contact.getInstantMessages().size() +
						contact.getOrganizations().size() +
						contact.getPhones().size() +
						contact.getRelations().size() +
						contact.getWebsites().size() +
						contact.getSipAddresses().size() == 0) &&
						(CommonMethods.isEmpty2(contact.getAnniversary())) &&
						(CommonMethods.isEmpty2(contact.getBirthday())) &&
						(CommonMethods.isEmpty2(contact.getNote())))
			shouldAdd = true;
		// When tracking, a contact whose only list data is emails is dropped, even if its names
		// are missing. SIP addresses are not counted here, so they don't stop the drop.
		if (shouldAdd && addChangeTracker &&
				(contact.getAddresses().size() +
						contact.getInstantMessages().size() +
						contact.getOrganizations().size() +
						contact.getPhones().size() +
						contact.getRelations().size() +
						contact.getWebsites().size()
						) == 0 && contact.getEmails().size() != 0) {
			shouldAdd = false;
		}

		// When tracking, any contact with an organization is dropped, even if its names are empty.
		if (shouldAdd && addChangeTracker &&
				contact.getOrganizations().size() > 0)
			shouldAdd = false;
		// Without tracking an item is always returned, possibly with no fields, so onSaved() never
		// gets null here.
		if (shouldAdd ||
				!addChangeTracker) {
			ContactItem result = new ContactItem(contact, contactFields, false);
			// Example: a tracked contact with an empty display name, both names set, one phone and
			// no organization gets one field, 18; phoneCount rises by one and the contact is
			// copied into original.
			if (addChangeTracker) {
				state.phoneCount++;
				contact.original = contact.copy();
				for (int i = 0; i < flags.size(); i++)
					result.addFlag(flags.get(i));
			}
			return result;
		}
		return null;
	}

	@Override
	public StepCategory getCategory() {
		return StepCategory.Optimisation;
	}

	@Override
	public int getStatisticsTextId() {
		return R.id.opt_statistics_missing;
	}

	@Override
	public StepKind getStepKind() {
		return StepKind.Step;
	}

	LinearLayout layout;
	@Override
	public void setContainer(LinearLayout layout) {
		this.layout = layout;
	}

	@Override
	public void applyItem(ContactItem item) {
	}

	@Override
	public void onItemAction(final ContactItem item) {
		// All three ways out of the dialog (yes, no, cancel) clear the busy flag.
		if (Optimizer.isBusyBlocked())
			return;
		new AlertDialog.Builder(Helper.getOptimizer()).setMessage(Helper.getString(R.string.opt_screentext__mergeconfirmdelete)).setCancelable(true).setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Confirming clears the contact, drops its entry from the tracker and redraws the
				// list before the header count is refreshed.
				Contact.clear(item.getType());
				state.changeTracker.removeItem(item);
				state.changeTracker.refreshAdapter();
				// updateHeader() dereferences layout, so it is skipped until setContainer() has run.
				if (layout != null)
					updateHeader();
				Optimizer.clearBusy();
			}
		}).setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				Optimizer.clearBusy();
			}
		}).setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface arg0) {
				Optimizer.clearBusy();
			}
		}).show();
	}

	@Override
	public int getLayoutId() {
		return R.layout.opt_advancedstep;
	}

	@Override
	public String getProgressText() {
		return Helper.getString(R.string.opt_screentext__searchingmissinginformation);
	}

	@Override
	public ContactListAdapter.DisplayMode getItemType() {
		return ContactListAdapter.DisplayMode.Deletable;
	}

	@Override
	public StepGroup getGroup() {
		return StepGroup.Other;
	}

	@Override
	public void updateHeader() {
		TextView headerText = (TextView) layout.findViewById(R.id.opt__header_found);
		// Shows how many entries the tracker holds now, so it drops after each deletion.
		headerText.setText(Helper.getFormattedString(R.string.opt_header_showing_contacts,state.changeTracker.getCount()));
	}

	@Override
	public boolean isOptional() {
		return true;
	}

	@Override
	public boolean goBack() {
		return false;
	}

	@Override
	public boolean hasChanges() {
		return state.hasContactChanges();
	}

	@Override
	public boolean isCancelEnabled() {
		return true;
	}

	@Override
	public boolean isBackEnabled() {
		return false;
	}

	@Override
	public int getErrorResId() {
		return 0;
	}

	/**
	 * Skipping is offered only while the tracker still holds entries.
	 */
	@Override
	public boolean isSkipEnabled() {
		return state.changeTracker.getCount() > 0;
	}

	@Override
	public void reset() {
	}

	@Override
	public int getStatisticsLayoutId() {
		return R.id.opt_statisticsholder_missinginformation;
	}

	@Override
	public int getListId() {
		return R.id.opt_advancedstep_list;
	}

	@Override
	public boolean isSelectable() {
		return true;
	}

	@Override
	public void accept(HeaderManager hm) {
		hm.addSortSearchHeader(this, state);
	}

	/**
	 * state.phoneCount is raised once for each entry created in tracking mode during execute().
	 */
	@Override
	public int getFoundCount() {
		return state.phoneCount;
	}

	/**
	 * state.addressCount is set by onExit().
	 */
	@Override
	public int getFixedCount() {
		return state.addressCount;
	}

	@Override
	public boolean isNextEnabled() {
		return true;
	}

	@Override
	public void execute() {
		// reportProgress() is called for every index, deleted contacts included, so progress moves
		// one step per contact; an exception for one contact is logged and the loop goes on.
		for (int i = 0; i < state.contacts.size(); i++) {
			if (!state.contacts.get(i).data.deleted)
				try {
					ContactItem tmpItem = createEntry(state.contacts.get(i), true);
					if (tmpItem != null)
						state.changeTracker.addItem(tmpItem);
				}
				catch (Exception e) {
					if (DebugLog.enabled)
						DebugLog.logMessage("MissingInformationStep", "pc_10", DebugLog.formatException(e));
				}
			reportProgress(i);
		}
	}


	/**
	 * Example: 10 entries found and 3 left in the tracker gives addressCount 7. This is computed
	 * before the cleanup runs.
	 */
	@Override
	public void onExit() {
		state.addressCount = state.phoneCount - state.changeTracker.getCount();
		CommonMethods.applyCleanup(state, CommonMethods.CleanupMode.DeleteReds);
	}

	/**
	 * Contacts are restored and the cache is cleared before the step works on them.
	 */
	@Override
	public void onEnter() {
		CommonMethods.restoreContacts(state);
		state.clearCache(true);
	}

	@Override
	public void executeAction(ContactItem item,
						 ActionType accountId) {
		// The dialog gets this step as its listener; a save comes back through onSaved().
		new ContactEditDialog(item, 1, this, accountId).show(true);
	}

	/**
	 * The rebuilt entry is made without tracking, so phoneCount is not raised again and the
	 * contact's original copy stays as it was. On failure the error is logged if enabled and a
	 * toast is shown.
	 */
	@Override
	public void onSaved(ContactItem item) {
		try {
			state.changeTracker.replaceItem(item, createEntry(item.getType(), false));
		}
		catch (Exception e) {
			if (DebugLog.enabled)
				DebugLog.logMessage("MissingInformationStep", "rci_10", DebugLog.formatException(e));
			Helper.getOptimizer().showToast(R.string.opt_exception_contacteditsavedata);
		}
	}

	InternalData state;

	/**
	 * Must run before execute(), since every other method reads state.
	 */
	@Override
	public void init(InternalData data, Context context) {
		state = data;
		loadStrings(context, R.string.opt_steps_missinginformation, R.string.opt_screentext_missinginformation, R.string.opt_screentext_missinginformation_short);
	}


}
