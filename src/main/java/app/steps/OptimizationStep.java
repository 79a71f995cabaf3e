package app.steps;

import android.content.Context;
import android.widget.LinearLayout;

import app.contactedit.ContactItem;
import app.contactedit.ContactListAdapter;
import app.contactedit.HeaderManager;
import app.contacts.InternalData;

/**
 * One step of a flow (wizard, toolbox, duplicates, contact editing) as Optimizer drives it.
 */
public interface OptimizationStep {

	/**
	 * What a navigation call leaves: another page of this step, none, or an account to pick.
	 */
	enum StepAvailability {
		NONE, EXISTS, ACCOUNT_SELECT
	}

	/**
	 * How the skip button treats the step.
	 */
	enum StepKind {
		Step, None, NoConfirm, PageStep, PageStepFinish
	}

	/**
	 * Toolbox group the step is listed in.
	 */
	enum StepCategory {
		Accounts, Duplicates, Optimisation, Others, None
	}

	/**
	 * Screen state the toolbox starts the step in.
	 */
	enum StepGroup {
		Other, MassMove, MassCopy, AccountMerge
	}

	/**
	 * Which version of a contact an action opens.
	 */
	enum ActionType {
		Original, Suggested
	}

	void init(InternalData session, Context context);

	/**
	 * Builds the step's items in the change tracker; runs on a worker thread.
	 */
	void execute();

	/**
	 * Called on the step being skipped; reverts what it suggested.
	 */
	void onEnter();

	/**
	 * Called when the step is left forward; applies its result.
	 */
	void onExit();

	/**
	 * Called before the step's list is shown, after execute and after each page change.
	 */
	void reset();

	/**
	 * Called before a step object is started again.
	 */
	void resetState();

	void updateHeader();

	/**
	 * Next.
	 */
	StepAvailability getAvailability();

	/**
	 * Skips the current page.
	 */
	StepAvailability skipPage();

	/**
	 * Skips the rest of the step.
	 */
	StepAvailability getNavAvailability();

	/**
	 * Back; true while an earlier page remains.
	 */
	boolean goBack();

	StepKind getStepKind();

	StepCategory getCategory();

	StepGroup getGroup();

	/**
	 * False keeps the step on Next and shows getErrorResId.
	 */
	boolean isOptional();

	int getErrorResId();

	boolean isBackEnabled();

	boolean isCancelEnabled();

	boolean isSkipEnabled();

	boolean isNextEnabled();

	boolean isSelectable();

	boolean hasChanges();

	String getTitle();

	String getSummary();

	String getDescription();

	String getProgressText();

	int getLayoutId();

	int getListId();

	/**
	 * Ids of the step's block and text in the statistics dialog, -1 for none.
	 */
	int getStatisticsLayoutId();

	int getStatisticsTextId();

	int getFoundCount();

	int getFixedCount();

	void setContainer(LinearLayout container);

	ContactListAdapter.DisplayMode getItemType();

	/**
	 * Adds the step's header through one of the manager's add methods.
	 */
	void accept(HeaderManager headers);

	void executeAction(ContactItem item, ActionType type);

	/**
	 * Long click on an item.
	 */
	void applyItem(ContactItem item);

	/**
	 * The editor saved the item.
	 */
	void onSaved(ContactItem item);
}
