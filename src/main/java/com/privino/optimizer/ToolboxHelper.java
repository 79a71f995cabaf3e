/*
 * Builds the toolbox menu and runs its entries. populateToolbox inflates one clickable row per
 * step into one of four category groups. It also adds two fixed link rows: a companion-app row in
 * the backup/restore group and a website row in the others group. Clicking a step row calls
 * runToolboxItem with reselect true, which first runs checkPreconditions, then a purchase gate,
 * then resets and starts the step. It then picks the target screen from the step's group and flips
 * forward. The shared state lives in Helper.getOptimizer(): its session, screenState and
 * optimizationReady flag, together with PurchaseFlow.purchased.
 */
package com.privino.optimizer;

import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;
import java.util.Locale;

import com.privino.optimizer.DialogHelper.DialogResult;
import com.privino.optimizer.ScreenStateMachine.Screen;

import app.billing.PurchaseFlow;
import app.contacts.CommonMethods;
import app.contacts.Helper;
import app.contacts.InternalData;
import app.logging.DebugLog;
import app.steps.OptimizationStep;

public abstract class ToolboxHelper
{
	/**
	 * main must contain all five group layouts. Nothing here removes existing children, so each
	 * call appends a full new set of rows.
	 */
	public static void populateToolbox(List<OptimizationStep> steps, LinearLayout main, InternalData data)
	{
		LinearLayout accountsGroup = (LinearLayout)main.findViewById(R.id.opt_toolbox_accounts);
		LinearLayout duplicatesGroup = (LinearLayout)main.findViewById(R.id.opt_toolbox_duplicates);
		LinearLayout optimisationsGroup = (LinearLayout)main.findViewById(R.id.opt_toolbox_optimisations);
		LinearLayout othersGroup = (LinearLayout)main.findViewById(R.id.opt_toolbox_others);
		LinearLayout backupRestoreGroup = (LinearLayout)main.findViewById(R.id.opt_toolbox_backuprestore);

		for (int k = 0; k < steps.size(); k++)			
		{
			LinearLayout item = (LinearLayout)InternalData.inflater.inflate(R.layout.opt___toolbox_item, null);
			final OptimizationStep step = steps.get(k);

			String title = step.getTitle();
			// Requires a non-empty title, because substring(0, 1) throws on an empty string. For
			// example, "MERGE Accounts" becomes "Merge accounts"; the US locale keeps case mapping
			// independent of the device language.
			title = title.substring(0, 1).toUpperCase(Locale.US) + title.substring(1).toLowerCase(Locale.US);
			TextView header = (TextView)item.findViewById(R.id.opt___account_item_title);
			header.setText(title);
			MenuDesigner.applyDefaultStyle(header);

			TextView info = (TextView)item.findViewById(R.id.opt___account_item_data);
			info.setText(step.getSummary());

			// Toolbox clicks always pass reselect true, so the precondition checks and the flip
			// back to the previous screen apply.
			item.setOnClickListener(new OnClickListener() { @Override public void onClick(View v) { runToolboxItem(data, step, true); } });

			// A step whose category matches none of these cases is never attached to a group, so
			// it does not appear. No step row goes into the backup/restore group.
			switch (step.getCategory())
			{
			case Accounts:
				accountsGroup.addView(item);
				break;
			case Duplicates:
				duplicatesGroup.addView(item);
				break;
			case Optimisation:
				optimisationsGroup.addView(item);
				break;
			case Others:
				othersGroup.addView(item);
				break;
			}
		}

		// add migrator link
		LinearLayout migratorItem = (LinearLayout)InternalData.inflater.inflate(R.layout.opt___toolbox_item, null);

		TextView header = (TextView)migratorItem.findViewById(R.id.opt___account_item_title);
		header.setText(Helper.getString(R.string.opt_toolbox_link1_header));
		MenuDesigner.applyDefaultStyle(header);

		TextView info = (TextView)migratorItem.findViewById(R.id.opt___account_item_data);
		info.setText(Helper.getString(R.string.opt_toolbox_link1_text));

		// The right padding is read before the background is set, because setting a background
		// drawable can replace the view's padding. Only the right padding is then restored, and
		// the other sides are zeroed.
		int buttonPadding = migratorItem.getPaddingRight();
		migratorItem.setBackgroundResource(R.drawable.menubut_inactive_free_switcher_gplay);
		migratorItem.setPadding(0, 0, buttonPadding, 0);

		migratorItem.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				try
				{
					// If the companion app is installed, its activity is launched explicitly by
					// component. REORDER_TO_FRONT brings an existing instance of it forward
					// instead of stacking a new one.
					if (Helper.isPackageInstalled("com.privino.migrator"))
					{
						Intent migrator = new Intent(Intent.ACTION_MAIN);
						migrator.setComponent(new ComponentName("com.privino.migrator", "com.privino.migrator.AndroidConnectorNewActivity"));
						migrator.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						migrator.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
						Helper.getOptimizer().startActivity(migrator);
					}
					else
					{
						//open the migrator on Play
						try
						{
							//market	
							Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.privino.migrator"));
							// If no app handles the market scheme, ActivityNotFoundException
							// switches to the equivalent web address.
							Helper.getOptimizer().startActivity(intent);
						}
						catch (ActivityNotFoundException anfe)
						{
							//browser
							Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=com.privino.migrator"));
							Helper.getOptimizer().startActivity(intent);
						}
					}
				}
				catch (Exception e)
				{
					if (DebugLog.enabled)
						DebugLog.logMessage("Toolbox", "oic_11", DebugLog.formatException(e));
				}
			}
		});			
		backupRestoreGroup.addView(migratorItem);
		
		// product website link
		LinearLayout webItem = (LinearLayout)InternalData.inflater.inflate(R.layout.opt___toolbox_item, null);
	    TextView webHeader = (TextView)webItem.findViewById(R.id.opt___account_item_title);
	    webHeader.setText(Helper.getString(R.string.opt_toolbox_link2_header));
		MenuDesigner.applyDefaultStyle(webHeader);
		
		TextView webInfo = (TextView)webItem.findViewById(R.id.opt___account_item_data);
		webInfo.setText(Helper.getString(R.string.opt_toolbox_link2_text));
		
		int webButtonPadding = webItem.getPaddingRight();
		webItem.setBackgroundResource(R.drawable.menubut_inactive_free_switcher_gplay);
		webItem.setPadding(0, 0, webButtonPadding, 0);
		
		webItem.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				try
				{
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.vendor.example/product.htm"));
					Helper. getOptimizer().startActivity(intent);
				}
				catch (Exception ex)
				{
					if (DebugLog.enabled)
						DebugLog.logMessage("Toolbox", "oic_20", DebugLog.formatException(ex));
				}
			}
		});
		othersGroup.addView(webItem);
	}

	/**
	 * With reselect true, the preconditions are checked and the view flips back before moving on.
	 * With reselect false, the checks are skipped and the state is first set to ToolboxScreen.
	 */
	public static void runToolboxItem(InternalData data, OptimizationStep step, boolean reselect)
	{
		Optimizer optimizer = Helper.getOptimizer();

		if (DebugLog.enabled)
			DebugLog.logMessage("Toolbox", "rs_10", step.toString());

		if (reselect && !checkPreconditions(optimizer, data, step))
			return;

		// ensure we have full version enabled - start purchase process
		if (!PurchaseFlow.purchased)
		{
			// The purchase gate runs before resetState and startStep, so a refused item never
			// starts. Only Ok continues. Action requests a purchase but still returns, because
			// Action is not Ok.
			DialogResult res =  DialogHelper.showHtmlDialog(Helper.getString(R.string.opt_screentext_inapp_notpro), false);

			if (res == DialogResult.Action)
				PurchaseFlow.requestPurchase();

			if (res != DialogResult.Ok)
				return; 
		}

		step.resetState();
		optimizer.startStep(step);

		if (reselect)
			optimizer.flipToPrevious();
		else
			optimizer.screenState.setState(Screen.ToolboxScreen);

		// MassMove and MassCopy share one screen, AccountMerge has its own, and every other group
		// uses the generic step screen. flipToNext then shows whichever screen was set.
		if (step.getGroup() == OptimizationStep.StepGroup.MassMove || step.getGroup() == OptimizationStep.StepGroup.MassCopy)
			optimizer.screenState.setState(Screen.ToolboxStepScreenMassMoveCopy);
		else if (step.getGroup() == OptimizationStep.StepGroup.AccountMerge)
			optimizer.screenState.setState(Screen.ToolboxStepScreenAccMerging);
		else
			optimizer.screenState.setState(Screen.ToolboxStepScreenOther);
		optimizer.flipToNext();
	}

	/**
	 * Checks run in order, and the first failing one returns false. The duplicates-found dialog
	 * can return true early, which skips the final check. Each refusal toast is shown and the busy
	 * state cleared only when not busy-blocked, but false is returned either way.
	 */
	private static boolean checkPreconditions(Optimizer optimizer, InternalData data, OptimizationStep step)
	{
		// Every group except AccountMerge needs a session selection.
		if (optimizer.session.getSelection() == null && step.getGroup() != OptimizationStep.StepGroup.AccountMerge)
		{
			if (!Optimizer.isBusyBlocked())
			{
				optimizer.showToast(R.string.opt_screentext_menu_noaccountselected);
				Optimizer.clearBusy();
			}
			return false;
		}

		// With a selection, groups other than AccountMerge and MassCopy are refused when
		// data.getSelection().selected is true. The toast shown in that case is the
		// read-only-account message.
		if (optimizer.session.getSelection() != null && step.getGroup() != OptimizationStep.StepGroup.AccountMerge && step.getGroup() != OptimizationStep.StepGroup.MassCopy && data.getSelection().selected)
		{
			if (!Optimizer.isBusyBlocked())
			{
				optimizer.showToast(R.string.opt_screentext_menu_readonlyaccountselected);
				Optimizer.clearBusy();
			}
			return false;
		}

		// Merge and mass move/copy are refused when getAccounts yields exactly one entry.
		if ((step.getGroup() == OptimizationStep.StepGroup.AccountMerge || step.getGroup() == OptimizationStep.StepGroup.MassCopy || step.getGroup() == OptimizationStep.StepGroup.MassMove) && optimizer.session.getAccounts().size() == 1)
		{
			if (!Optimizer.isBusyBlocked())
			{
				optimizer.showToast(R.string.opt_screentext_menu_accountmergingnotpossible);
				Optimizer.clearBusy();
			}
			return false;
		}

		// This applies when a step outside merge and mass move/copy follows one of the two
		// duplicates-processed intro screens. Answering Yes restores contacts and proceeds; No,
		// the default, or any other answer refuses.
		if (!(step.getGroup() == OptimizationStep.StepGroup.AccountMerge || step.getGroup() == OptimizationStep.StepGroup.MassCopy || step.getGroup() == OptimizationStep.StepGroup.MassMove) && 
				(optimizer.screenState.getPreviousState() == Screen.IntroScreenDuplicatesProcessed || optimizer.screenState.getPreviousState() == Screen.IntroScreenDuplicatesProcessedViewed))
		{
			DialogResult choice = DialogHelper.showChoiceDialog(null, Helper.getString(R.string.opt_screentext_menu_duplicatesfound), DialogResult.No, true);
			if (choice == DialogResult.Yes)
			{
				CommonMethods.restoreContacts(data);
				return true;
			}
			else
			{
				return false;
			}
		}

		// This applies when optimization is not ready and the previous screen was the
		// duplicates-not-processed intro. The step proceeds only if the user answers Yes.
		if (!(step.getGroup() == OptimizationStep.StepGroup.AccountMerge || step.getGroup() == OptimizationStep.StepGroup.MassCopy || step.getGroup() == OptimizationStep.StepGroup.MassMove) && !optimizer.optimizationReady && optimizer.screenState.getPreviousState() == Screen.IntroScreenDuplicatesNotProcessed)
			return (DialogHelper.showChoiceDialog(null, Helper.getString(R.string.opt_screentext_menu_duplicatesnotprocessed), DialogResult.No, true) == DialogResult.Yes);

		return true;
	}
}
