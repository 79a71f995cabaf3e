/*
 * A wizard step that moves checked contacts into one chosen account. execute turns each
 * non-deleted contact into a ContactItem in the shared change tracker and reports progress for
 * every index. The list shows rows built from the visible accounts that init collects, and
 * selecting a row through removeAt records that account as selectedTarget. onExit then switches
 * each checked item to that account and flags the change. init must run with non-null data before
 * the other methods, because they read internalData or targets.
 */
package app.steps;

import android.content.Context;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.privino.optimizer.R;

import app.contactdata.ChangeFlag;
import app.contact.Contact;
import app.contactedit.ContactItem;
import app.contactedit.ContactListAdapter.DisplayMode;
import app.contactedit.HeaderManager;
import app.contacts.AccountInfo;
import app.contacts.CommonMethods;
import app.contacts.Helper;
import app.contacts.InternalData;
import app.logging.DebugLog;

import java.util.ArrayList;

public class MassMoveBetweenAccountsStep extends BaseStep implements ContactListSource
{
	/**
	 * Set only by removeAt; while it stays null, onExit changes nothing.
	 */
	public AccountInfo selectedTarget;
	InternalData internalData;

	LinearLayout layout;

	@Override
	public String getProgressText()
	{
		return Helper.getString(R.string.opt_screentext__searchingdeleteunwanted);
	}

	@Override
	public int getStatisticsLayoutId()
	{
		return -1;
	}

	@Override
	public void updateHeader()
	{
		((TextView)layout.findViewById(R.id.opt__header_found)).setText(Helper.getFormattedString(
				R.string.opt_header_selected_of_contacts, internalData.changeTracker.countChecked(),
				internalData.changeTracker.getCount()));
	}

	@Override
	public int getStatisticsTextId()
	{
		return -1;
	}

	@Override
	public OptimizationStep.StepGroup getGroup()
	{
		return OptimizationStep.StepGroup.MassMove;
	}

	@Override
	public OptimizationStep.StepAvailability getAvailability()
	{
		return OptimizationStep.StepAvailability.ACCOUNT_SELECT;
	}

	/**
	 * Raw list of AccountInfo objects from CommonMethods.filterVisible; removeAt casts the element
	 * at the index it receives.
	 */
	ArrayList targets;

	@Override
	public void execute()
	{
		for (int i = 0; i < internalData.contacts.size(); i++)
		{
			// Deleted contacts are skipped but still counted by the loop.
			if (!internalData.contacts.get(i).data.deleted)
			{
				try
				{
					ContactItem itm = CommonMethods.buildActions(internalData.contacts.get(i));
					internalData.changeTracker.addItem(itm);
				}
				catch (Exception e)
				{
					// A contact whose actions fail to build is only logged and never enters the
					// tracker, so it can't be checked or moved; the loop goes on with the next
					// one.
					if (DebugLog.enabled)
						DebugLog.logMessage("MassMoveBetweenAccounts", "pd_10", DebugLog.formatException(e));
				}
			}
			// Called outside the deleted check, so progress advances for every index from 0 to
			// size-1.
			reportProgress(i);
		}

	}

	@Override
	public boolean isCancelEnabled()
	{
		return true;
	}

	@Override
	public void init(InternalData internalData, Context context)
	{
		// With null data, the earlier internalData and targets stay in place, and the strings are
		// still loaded.
		if (internalData != null)
		{
			this.internalData = internalData;
			this.targets = CommonMethods.filterVisible(internalData);
		}
		loadStrings(context, R.string.opt_steps_massmovebetweenaccounts, R.string.opt_screentext_massmove,
				R.string.opt_screentext_massmove_short);
	}

	@Override
	public boolean isBackEnabled()
	{
		return false;
	}

	@Override
	public boolean isNextEnabled()
	{
		return true;
	}

	@Override
	public OptimizationStep.StepKind getStepKind()
	{
		return OptimizationStep.StepKind.Step;
	}

	@Override
	public void onExit()
	{
		if (selectedTarget != null)
		{
			// Move every checked contact to the selected account and mark it as changed
			for (ContactItem item : (ArrayList<ContactItem>) internalData.changeTracker.getItems())
			{
				if (item.isChecked())
				{
					// The snapshot is taken before the setters run, so original keeps the old
					// account; copying afterwards would store the new one.
					item.getType().original = item.getType().copy();

					item.getType().setAccountName(selectedTarget.accountName);
					item.getType().setAccountType(selectedTarget.accountType);

					// dirty marks the contact for saving, and the two flags record that only the
					// account name and type changed.
					item.getType().data.dirty = true;
					item.getType().data.flags.set(ChangeFlag.ACCOUNT_NAME);
					item.getType().data.flags.set(ChangeFlag.ACCOUNT_TYPE);
				}
			}
		}

	}

	@Override
	public void reset()
	{
	}

	@Override
	public int getLayoutId()
	{
		return R.layout.opt_advancedstep;
	}

	@Override
	public int getListId()
	{
		return R.id.opt_advancedstep_list;
	}

	@Override
	public boolean hasChanges()
	{
		return false;
	}

	@Override
	public DisplayMode getItemType()
	{
		return DisplayMode.Checkable;
	}

	@Override
	public ArrayList loadContacts(Context context)
	{

		return CommonMethods.buildHeaderRows(context, this.targets);

	}

	@Override
	public void removeAt(int i)
	{
		// Selecting a row removes nothing and only records the target; a later selection
		// overwrites it.
		this.selectedTarget = (AccountInfo) targets.get(i);
	}

	@Override
	public void executeAction(ContactItem itm, OptimizationStep.ActionType type)
	{

	}

	@Override
	public void setContainer(LinearLayout layout)
	{
		this.layout = layout;
	}

	@Override
	public void applyItem(ContactItem group)
	{

	}

	@Override
	public void onSaved(ContactItem selectedItem)
	{

	}

	@Override
	public boolean isSkipEnabled()
	{
		return false;
	}

	@Override
	public boolean isSelectable()
	{
		return true;

	}

	@Override
	public boolean isOptional()
	{
		// Becomes true once at least one contact is checked.
		return internalData.changeTracker.countChecked() > 0;
	}

	@Override
	public int getFoundCount()
	{
		return 0;
	}

	@Override
	public int getFixedCount()
	{
		return 0;
	}

	@Override
	public int getErrorResId()
	{
		return R.string.opt_screentext__accountcopymove;
	}

	@Override
	public OptimizationStep.StepCategory getCategory()
	{
		return OptimizationStep.StepCategory.Accounts;
	}

	@Override
	public void accept(HeaderManager headerManager)
	{
		// The header gets this step and the shared data, so sorting and searching work on the same
		// tracker items.
		headerManager.addSortSearchHeader(this, internalData);
	}
}
