/*
 * Runs a multi-screen contact-cleanup activity that loads a device's accounts and contacts into
 * one shared InternalData session and walks the user through ordered cleanup steps. A welcome
 * screen gates the contact permissions, then a ViewFlipper menu is built and account and contact
 * loading runs on worker threads that report back through runOnUiThread. Each screen change first
 * sets a ScreenStateMachine state and then calls flipToNext or flipToPrevious; flipToNext picks
 * the view for that state, and its animation-end callback starts the screen's work. Step runs keep
 * an ordered steps list plus stepIndex: showCurrentStep executes a step off the UI thread,
 * showStepUi binds its results, and handleButtonPress and onBackPressed route the navigation
 * buttons by state. A static busy flag, checked through canInteract, isBusyBlocked and clearBusy,
 * serializes user input, while the progress helpers share the progressDialog field and a partial
 * wake lock.
 */
package com.privino.optimizer;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.DialogInterface.OnDismissListener;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.provider.Settings;
import android.text.Html;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.SimpleAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.privino.optimizer.logging.DirectoryPicker;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Vector;

import app.billing.PurchaseFlow;
import app.contact.Contact;
import app.contacts.AccountInfo;
import app.contacts.AccountList;
import app.contacts.ActivityResultListener;
import app.contacts.CommonMethods;
import app.contacts.ContactLoader;
import app.contacts.ContactSaver;
import app.contacts.Helper;
import app.contacts.InternalData;
import app.contacts.PrefsStore;
import app.contactedit.AccountItem;
import app.contactedit.AccountItemAdapter;
import app.contactedit.ButtonType;
import app.contactedit.ButtonsHandler;
import app.contactedit.ContactItem;
import app.contactedit.ContactItem2;
import app.contactedit.ContactItemAdapter;
import app.contactedit.ContactListAdapter;
import app.contactedit.HeaderManager;
import app.logging.DebugLog;
import app.logging.RequestCodeListener;
import app.steps.AccountChooserStep;
import app.steps.CapitalizationStep;
import app.steps.ContactListSource;
import app.steps.CrippledContactsStep;
import app.steps.DeleteContactsStep;
import app.steps.DeleteFieldStep;
import app.steps.DuplicatesAbsoluteStep;
import app.steps.DuplicatesLikelyStep;
import app.steps.EditContactStep;
import app.steps.FillinEmptyStep;
import app.steps.FinalOverwriteStep;
import app.steps.InternationalizationStep;
import app.steps.ManualMergingStep;
import app.steps.MassCopyStep;
import app.steps.MassMoveBetweenAccountsStep;
import app.steps.MergingStep;
import app.steps.MissingInformationStep;
import app.steps.OptimizationStep;
import app.steps.SearchReplaceStep;
import app.steps.SelectionListener;
import app.steps.SimplifyNumbersStep;

public class Optimizer extends Activity
{
	public ImageView logoView;
	public Button accountsButton;
	public Button duplicatesButton;
	/**
	 * Removed from menuButtonsHolder as soon as the menu is bound; addDeduplicateButton puts it
	 * back at child index 2 and removeDeduplicateButton takes it out again, each checking by view
	 * id first so it is never added or removed twice.
	 */
	public Button deduplicateButton;
	public Button editContactsButton;

	public LinearLayout absoluteDuplicatesView;
	public LinearLayout optMainView;

	/**
	 * Parent of the main menu buttons, looked up inside the flipper; only the deduplicate button
	 * is inserted into or removed from it at run time.
	 */
	public LinearLayout menuButtonsHolder;

	/**
	 * Created by inflateMainStep for each freshly inflated step screen and wraps its back, cancel,
	 * skip and next buttons in that order, matching the argument order of setButtonsEnabled used
	 * by showStepUi and showCurrentStep.
	 */
	public ButtonsHandler navButtons;

	private LinearLayout accountsView;
	private LinearLayout toolboxView;
	/**
	 * Set when the duplicates button runs the likely-duplicates tool directly because no exact
	 * duplicates were found. cancelStep and goToNextState read it so the flow returns to the menu
	 * instead of re-entering the Toolbox screen, and both reset it to false afterwards.
	 */
	private boolean skipToolbox = false;
	private LinearLayout deduplicateView;
	private Button absBackButton;
	/**
	 * Created once in initMenuViews and reused by restartStepFlow, which resets its state every
	 * time the edit screen finishes flipping in.
	 */
	private EditContactStep dataStep;

	/**
	 * FrameLayout inside optMainView that receives the current step's inflated layout;
	 * showCurrentStep empties it before adding the next one, so at most one step layout is
	 * present.
	 */
	public FrameLayout stepContainer;
	/**
	 * Replaced by every showProgress or showLoading call; the static helpers reach it through
	 * Helper.getOptimizer(), so they act on whichever dialog was created last.
	 */
	private ProgressDialog progressDialog;
	/**
	 * Owns the header holder of the current optMainView (set in inflateMainStep); showCurrentStep
	 * asks it to bind a step header and showStepUi hands its container to the step.
	 */
	private HeaderManager stepRenderer;

	/**
	 * Filled once in onCreate from the index.htm asset with the version placeholder replaced;
	 * showAboutDialog reuses it. It stays empty if reading the asset fails.
	 */
	static String indexHtml = "";
	/**
	 * Child 1 is a LinearLayout slot that flipToNext empties and refills for the target state;
	 * child 0 is the view flipToPrevious returns to.
	 */
	private ViewFlipper screenFlipper;

	/**
	 * Preference-backed store used here for two values: the welcome-shown flag and the last
	 * recorded exception text.
	 */
	public PrefsStore errorReporter;

	/**
	 * Shared state passed to every step via init: contacts, accounts and selection, change tracker
	 * and counters. Worker threads and UI callbacks in this class all read and write it.
	 */
	public InternalData session;
	public MenuDesigner layoutHelper;
	public ScreenStateMachine screenState;
	/**
	 * One-shot hook: onActivityResult clears it before calling it, so a listener set before
	 * startActivityForResult receives exactly the next result.
	 */
	public ActivityResultListener activityResultHandler;

	private boolean listScrolled;
	/**
	 * When true, the wizard button in IntroScreenDuplicatesNotProcessed starts optimization
	 * without the confirmation dialog.
	 */
	public boolean optimizationReady = false;

	/**
	 * Index into steps for the step on screen. Every navigation method casts steps.get(stepIndex),
	 * so it must stay below steps.size() whenever one is called; cancelStep, goToNextState and
	 * restartStepFlow reset it to 0.
	 */
	public int stepIndex = 0;
	/**
	 * Raw list holding OptimizationStep objects; the initSteps, prepareAllSteps and setSteps calls
	 * replace or refill it, and initMenuViews leaves it empty after building the toolbox.
	 */
	public List steps = new ArrayList();

	/**
	 * When set and the last step is showing, back skips the cancel confirmations and calls
	 * goToNextState directly.
	 */
	public static boolean finishOnLastStep;
	/**
	 * Static input lock. Flip animations set it at start and clear it at end; isBusyBlocked sets
	 * it and clearBusy clears it around dialogs, so any dialog path that takes it must release it
	 * on every exit.
	 */
	public static boolean busy;
	public static boolean paused;

	/**
	 * Partial wake lock created in onCreate; showProgress, showLoading and changeProgress acquire
	 * it if not held and dismissProgress releases it, so the CPU stays awake while a progress
	 * dialog is up.
	 */
	static PowerManager.WakeLock wakeLock;
	/**
	 * The exact-duplicates step, created and initialised with the session in initMenuViews and
	 * kept for the activity's life instead of living in steps.
	 */
	private DuplicatesAbsoluteStep duplicatesTool;
	/**
	 * Non-null only while the logging dialog is open; refreshLoggingPath updates its path text and
	 * the dismiss listener sets it back to null.
	 */
	private static Dialog loggingDialog;
	/**
	 * Time in milliseconds of the last progress value forwarded to the UI; starts at 0, so the
	 * first updateProgress call always passes.
	 */
	static long lastProgressUpdate;

	// ##############################################################################
	// ACTIVITY METHODS
	// ##############################################################################

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// The welcome layout is set before any findViewById below, since the checkbox, button and
		// web view all come from it. Helper.init then registers this instance so the static
		// helpers can reach it.
		setContentView(R.layout.opt_welcome);

		Helper.init(this);

		String errorText;

		// Session first, because the menu designer and state machine are both built around the
		// same InternalData instance.
		this.session = new InternalData();
		this.layoutHelper = new MenuDesigner(this, this.session);
		this.screenState = new ScreenStateMachine(this, this.layoutHelper, this.session);
		this.errorReporter = new PrefsStore();
		this.stepRenderer = new HeaderManager();

		// Must precede every DebugLog.logMessage call in this class, including the ones further
		// down in onCreate.
		DebugLog.init();

		if (PurchaseFlow.billingLoaded)
		{
			try
			{
				Thread.sleep(10 * 1000L);
			}
			catch (Exception ex)
			{
			}
		}

		PurchaseFlow.connectBilling();

		CheckBox chk = (CheckBox) findViewById(R.id.opt_welcome_checkbox);
		// Stores the inverse of the checkbox: ticking it saves welcome-shown as false, which on
		// the next launch makes onCreate press Next by itself. Storage errors are ignored so the
		// checkbox still toggles.
		chk.setOnCheckedChangeListener(new OnCheckedChangeListener()
		{
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
			{
				try
				{
					errorReporter.setWelcomeShown(!isChecked);
				}
				catch (Exception ex)
				{
				}
			}
		});

		Button btn = (Button) findViewById(R.id.opt_welcome_next);
		// Next on the welcome screen goes through handleButtonPress, which checks permissions and
		// starts account loading.
		btn.setOnClickListener(new OnClickListener()
		{
			public void onClick(View view)
			{
				handleButtonPress(ButtonType.next);
			}
		});

		try
		{
			AssetManager assets = this.getResources().getAssets();
			// The buffer is sized from available() and filled with a single read, then decoded
			// with the platform default charset.
			InputStream is = assets.open("index.htm");
			int size = is.available();
			byte[] buffer = new byte[size];
			is.read(buffer);
			is.close();

			indexHtml = new String(buffer);

			// Inserts the app version into the page before it is shown here and in the about
			// dialog.
			indexHtml = indexHtml.replace("##APPVERSION##", Helper.getVersionName());

			if (DebugLog.enabled)
			{
				DebugLog.logMessage("Optimizer", "oc_20", "ok");
			}
		}
		catch (IOException ex)
		{
			// indexHtml keeps its previous value, empty on a first start; assertFail only toasts
			// when billing is disabled.
			assertFail("www parsing failed");

			if (DebugLog.enabled)
			{
				DebugLog.logMessage("Optimizer", "oc_20", DebugLog.formatException(ex));
			}
		}

		WebView html = (WebView) findViewById(R.id.opt_welcome_html);
		// The asset base URL lets relative images and styles inside index.htm resolve from the
		// app's asset folder.
		html.loadDataWithBaseURL("file:///android_asset/", indexHtml, null, null, "");
		html.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);

		PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
		// Created once here; every progress helper uses this static reference.
		wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "optimizer:WakeLock");

		try
		{
			// The stored exception is cleared before the dialog is built, so a report is offered
			// at most once per stored failure. Yes opens a send-intent chooser prefilled with the
			// report address, subject and version plus the exception text; No only dismisses.
			errorText = errorReporter.getLastException();

			if (errorText != null)
			{
				errorReporter.clearLastException();

				final String errorText2 = Helper.getVersionName() + "\n\n" + errorText;

				runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						new AlertDialog.Builder(Helper.getOptimizer()).setMessage(Helper.getString(R.string.opt_errorreport_text))
							.setCancelable(true).setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener()
							{
								public void onClick(DialogInterface di, int whichButton)
								{
									String[] emails = new String[]
									{
										Helper.getString(R.string.opt_error_nofullaccount_email)
									};

									final Intent i = new Intent(Intent.ACTION_SEND);
									i.setType("plain/text");
									i.putExtra(Intent.EXTRA_EMAIL, emails);
									i.putExtra(Intent.EXTRA_SUBJECT, Helper.getString(R.string.opt_error_nofullaccount_subject));
									i.putExtra(Intent.EXTRA_TEXT, errorText2);

									startActivity(Intent.createChooser(i, ""));
								}
							}).setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener()
							{
								public void onClick(DialogInterface di, int whichButton)
								{
									di.dismiss();
								}
							}).show();
					}
				});
			}
		}
		catch (Exception ex)
		{
		}

		// A false welcome-shown flag, saved by ticking the checkbox, skips the welcome text by
		// pressing Next immediately, which still runs the permission check.
		if (!this.errorReporter.isWelcomeShown())
		{
			if (DebugLog.enabled)
			{
				DebugLog.logMessage("Optimizer", "oc_30", "ok");
			}

			handleButtonPress(ButtonType.next);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent)
	{
		// The handler is cleared before dispatch so it fires once; a listener returning false, or
		// no listener, lets the base class handle the result.
		ActivityResultListener target = activityResultHandler;
		activityResultHandler = null;

		if ((target != null) && (target.onActivityResult(requestCode, resultCode, intent)))
		{
			return;
		}

		super.onActivityResult(requestCode, resultCode, intent);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);

		// Forces portrait again after every configuration change, so rotation never leaves the
		// activity in landscape.
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// Routes the hardware back key into onBackPressed so both paths share one state machine;
		// returning true consumes the event.
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			onBackPressed();
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onBackPressed()
	{
		if (DebugLog.enabled)
		{
			DebugLog.logMessage("Optimizer", "obp_10", "back");
		}

		// Back does nothing while input is locked, loading is in progress, or a progress dialog is
		// showing.
		if (canInteract() == false)
		{
			return;
		}

		if ((this.progressDialog != null) && (this.progressDialog.isShowing()))
		{
			return;
		}

		try
		{
			// Each state has its own back action: the welcome screen closes the activity, menu
			// states ask to exit, the accounts and toolbox screens revert state and slide back,
			// the duplicates screen exits its tool, and the deduplicate screen returns to the
			// menu.
			if (this.screenState.isState(ScreenStateMachine.Screen.WelcomeScreen))
			{
				finish();
			}
			else if (this.screenState.isDuplicatesState())
			{
				confirmExit();
			}
			else if (this.screenState.isState(ScreenStateMachine.Screen.AccountsScreen))
			{
				this.screenState.revertState();

				flipToPrevious();
			}
			else if (this.screenState.isState(ScreenStateMachine.Screen.DuplicatesScreen))
			{
				leaveDuplicatesScreen();
			}
			else if (this.screenState.isState(ScreenStateMachine.Screen.DeduplicatesScreen))
			{
				startDeduplicate();
			}
			else if ((this.screenState.isToolboxStepState()) || (this.screenState.isOptimizationScreen()))
			{
				// With finishOnLastStep set and the last step on screen, back completes the flow
				// instead of cancelling it.
				if ((finishOnLastStep) && (this.stepIndex == this.steps.size() - 1))
				{
					goToNextState();
				}
				else
				{
					// Changed data asks whether to keep it. hasCheckedItems returning true
					// means a selection would be lost, so that is confirmed. Otherwise the step is
					// cancelled at once.
					if (this.session.hasChangedData((OptimizationStep) this.steps.get(this.stepIndex)))
					{
						confirmCancelStep();
					}
					else
					{
						if (this.session.hasCheckedItems())
						{
							confirmSelectionLost();
						}
						else
						{
							cancelStep();
						}

					}
				}
			}
			else if (this.screenState.isState(ScreenStateMachine.Screen.ToolboxScreen))
			{
				this.screenState.revertState();

				flipToPrevious();
			}
			else if (this.screenState.isState(ScreenStateMachine.Screen.EditScreen))
			{
				// Back from the edit screen returns to the menu state without any confirmation.
				backToDuplicatesState();
			}
			else
			{
				assertFail("back button state mismatch");
			}
		}
		catch (Exception ex)
		{
			// Any exception in the back handling is logged and swallowed, so a bad state never
			// closes the activity.
			if (DebugLog.enabled)
			{
				DebugLog.logMessage("Optimizer", "obp_20", DebugLog.formatException(ex));
			}
		}
	}

	@Override
	public void onResume()
	{
		super.onResume();

		// If another Optimizer instance registered itself meanwhile, this one re-registers on
		// resume so the static helpers reach the visible activity.
		if (Helper.getOptimizer() != this)
		{
			if (DebugLog.enabled)
			{
				DebugLog.logMessage("Optimizer", "or_10", "context changed");
			}

			Helper.init(this);
		}
	}

	// ##############################################################################
	// UI METHODS
	// ##############################################################################

	private boolean requestPermissions(String[] permissions)
	{
		// Returns true only when every listed permission is already granted. Otherwise only the
		// missing ones are requested, e.g. READ granted and WRITE denied asks for WRITE alone; an
		// explanation is shown, the input lock is cleared, and false tells the caller to stop.
		int flag;
		Vector askvector = new Vector();

		for (int index = 0; index < permissions.length; index++)
		{
			flag = checkSelfPermission(permissions[index]);

			if (flag != PackageManager.PERMISSION_GRANTED)
			{
				askvector.add(permissions[index]);
			}

			if (DebugLog.enabled)
			{
				DebugLog.logMessage("Optimizer", "chp_10", permissions[index] + ": " + String.valueOf(flag));
			}
		}

		if (askvector.size() == 0)
		{
			return true;
		}

		DialogHelper.showMessage(Helper.getString(R.string.app_name) + " " + Helper.getString(R.string.opt_permissions_asktitle),
			Helper.getString(R.string.opt_permissions_askmessage));

		clearBusy();

		// Request code 101 is passed with the missing permissions only.
		requestPermissions((String[]) askvector.toArray(new String[askvector.size()]), 101);

		return false;
	}

	private void confirmExit()
	{
		if (DebugLog.enabled)
		{
			DebugLog.logMessage("Optimizer", "tad_10", "init");
		}

		// No dialog is built once the activity is finishing; No has no listener, so it just closes
		// the dialog.
		if (isFinishing())
		{
			return;
		}

		new AlertDialog.Builder(this).setMessage(Helper.getString(R.string.opt_screentext_exitconfirm)).setCancelable(true)
			.setPositiveButton(R.string.opt_button_yes, new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int id)
				{
					finish();
				}
			}).setNegativeButton(R.string.opt_button_no, null).show();
	}

	public void cancelStep()
	{
		// The flip back starts first and the state is chosen afterwards. flipToPrevious only
		// animates, and the state decides what later screens do.
		flipToPrevious();

		if (this.screenState.isToolboxStepState())
		{
			// If the toolbox was entered before contacts were loaded, the state goes back to that
			// loaded-accounts state and nothing is restored.
			if (this.screenState.getStateBeforePrevious() == ScreenStateMachine.Screen.IntroScreenLoadedAccounts)
			{
				this.screenState.setState(ScreenStateMachine.Screen.IntroScreenLoadedAccounts);
			}
			else
			{
				// Otherwise the contacts are restored into the session; when the cancelled step
				// was the last in the list, commitChanges is also called on every contact.
				CommonMethods.restoreContacts(this.session);

				if (this.steps.size() - 1 == this.stepIndex)
				{
					for (int i = 0; i < this.session.contacts.size(); i++)
					{
						this.session.contacts.get(i).commitChanges();
					}
				}

				this.screenState.setState(ScreenStateMachine.Screen.IntroScreenDuplicatesNotProcessed);
			}

			// Toolbox runs return to the Toolbox screen by flipping forward again, unless the run
			// was started directly from the menu.
			if (this.skipToolbox == false)
			{
				this.screenState.setState(ScreenStateMachine.Screen.ToolboxScreen);

				flipToNext();
			}

			this.skipToolbox = false;
		}
		else if (this.screenState.isOptimizationScreen())
		{
			// A full optimization with changes reloads the selected account's contacts, which
			// moves the state to loading and then to not processed; with no changes only the state
			// is reset.
			if (this.session.hasChangedData((OptimizationStep) this.steps.get(this.stepIndex)))
			{
				loadContactsForAccount();
			}
			else
			{
				this.screenState.setState(ScreenStateMachine.Screen.IntroScreenDuplicatesNotProcessed);
			}
		}
		else
		{
			assertFail("advanced step cancel step mismatch");
		}

		this.stepIndex = 0;
	}

	private void skipToLastStep()
	{
		((OptimizationStep) this.steps.get(this.stepIndex)).onExit();

		this.stepIndex = (this.steps.size() - 1);

		showCurrentStep();
	}

	public void skipStepFinish()
	{
		// Availability decides what Finish does: ACCOUNT_SELECT asks for an account, NONE leaves
		// the step and moves on or finishes the flow, and any other value leaves the step on
		// screen.
		OptimizationStep.StepAvailability avail = ((OptimizationStep) this.steps.get(this.stepIndex))
			.getNavAvailability();

		if (DebugLog.enabled)
		{
			DebugLog.logMessage("Optimizer", "fas_10",
				((OptimizationStep) this.steps.get(this.stepIndex)).toString() + ";" + avail.toString());
		}

		if (avail == OptimizationStep.StepAvailability.ACCOUNT_SELECT)
		{
			showAccountSelectDialog(avail);
		}
		else
		{
			if (avail == OptimizationStep.StepAvailability.NONE)
			{
				((OptimizationStep) this.steps.get(this.stepIndex)).onExit();

				this.stepIndex += 1;
				if (this.stepIndex < this.steps.size())
				{
					showCurrentStep();
				}
				else
				{
					goToNextState();
				}
			}
		}
	}

	private void skipPageStep()
	{
		// skipPage returns the step's availability after the skip. EXISTS redraws the same step,
		// NONE exits it and moves on (or finishes past the last index), and anything else opens
		// the account chooser.
		OptimizationStep.StepAvailability avail = ((OptimizationStep) this.steps.get(this.stepIndex)).skipPage();

		if (DebugLog.enabled)
		{
			DebugLog.logMessage("Optimizer", "skipap_10",
				((OptimizationStep) this.steps.get(this.stepIndex)).toString() + ";" + avail.toString());
		}

		if (avail == OptimizationStep.StepAvailability.EXISTS)
		{
			showStepUi();
		}
		else if (avail == OptimizationStep.StepAvailability.NONE)
		{
			((OptimizationStep) this.steps.get(this.stepIndex)).onExit();

			this.stepIndex += 1;

			if (this.stepIndex < this.steps.size())
			{
				showCurrentStep();
			}
			else
			{
				goToNextState();
			}
		}
		else
		{
			showAccountSelectDialog(avail);
		}
	}

	private void handleButtonPress(ButtonType button)
	{
		// Presses are dropped while a progress dialog is showing; an error while checking it is
		// also treated as busy.
		try
		{
			if ((this.progressDialog != null) && (this.progressDialog.isShowing()))
			{
				return;
			}
		}
		catch (Exception ex)
		{
			return;
		}

		if (canInteract() == false)
		{
			return;
		}

		if (DebugLog.enabled)
		{
			DebugLog.logMessage("Optimizer", "pbp_10", button.toString() + ";" + this.screenState.getCurrentState().toString());
		}

		// Welcome Next checks the permissions first. Setting IntroScreenLoadingAccounts before
		// loading makes canInteract refuse input until loading ends.
		if (this.screenState.isState(ScreenStateMachine.Screen.WelcomeScreen))
		{
			if (button == ButtonType.next)
			{
				if (requestPermissions(new String[] { Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS }) == false)
				{
					return;
				}

				this.screenState.setState(ScreenStateMachine.Screen.IntroScreenLoadingAccounts);

				startLoadAccounts();
			}
			else
			{
				assertFail("welcome screen button mismatch");
			}
		}
		else if (this.screenState.isState(ScreenStateMachine.Screen.DeduplicatesScreen))
		{
			// On the deduplicate screen every button, including the Finish set after writing,
			// returns to the menu through startDeduplicate.
			startDeduplicate();
		}
		else if (this.screenState.isState(ScreenStateMachine.Screen.DuplicatesScreen))
		{
			// The duplicates screen pages through the exact-duplicates tool: back steps it back
			// and redraws, and next redraws while more pages exist, otherwise exits to the menu
			// marked as viewed.
			if (button == ButtonType.back)
			{
				this.duplicatesTool.goBack();

				showDuplicatesScreen();
			}
			else
			{
				if (button == ButtonType.next)
				{
					if (this.duplicatesTool.getAvailability() == OptimizationStep.StepAvailability.EXISTS)
					{
						showDuplicatesScreen();
					}
					else
					{
						this.duplicatesTool.onExit();

						this.screenState.setState(ScreenStateMachine.Screen.IntroScreenDuplicatesProcessedViewed);

						flipToPrevious();
					}
				}
				else
				{
					assertFail("duplicates screen button mismatch");
				}
			}
		}
		else if ((this.screenState.isOptimizationScreen()) || (this.screenState.isToolboxStepState()))
		{
			if (DebugLog.enabled)
			{
				DebugLog.logMessage("Optimizer", "pbp_20", ((OptimizationStep) this.steps.get(this.stepIndex)).toString());
			}

			// Cancel follows the same order as back: changed data asks whether to save, a
			// selection asks to confirm the loss, and otherwise the step is cancelled at once.
			if (button == ButtonType.cancel)
			{
				if (this.session.hasChangedData((OptimizationStep) this.steps.get(this.stepIndex)))
				{
					confirmCancelStep();
				}
				else
				{
					if (this.session.hasCheckedItems())
					{
						confirmSelectionLost();
					}
					else
					{
						cancelStep();
					}

				}
			}
			else if (button == ButtonType.next)
			{
				advanceStep();
			}
			else
			{
				// Skip behaves by step kind: PageStep offers skip page or skip step,
				// PageStepFinish adds Finish, Step asks for confirmation, and NoConfirm skips the
				// page with no dialog.
				if (button == ButtonType.skip)
				{
					try
					{
						if (((OptimizationStep) this.steps.get(this.stepIndex)).getStepKind() == OptimizationStep.StepKind.PageStep)
						{
							final Dialog dialog1 = new Dialog(this, android.R.style.Theme_Holo_Dialog_NoActionBar);
							dialog1.setContentView(R.layout.opt_skipdialog);
							dialog1.setCancelable(true);
							dialog1.getWindow().setLayout(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
							dialog1.getWindow().setFlags(1024, 1024);

							((TextView) dialog1.findViewById(R.id.opt_dialog_header)).setText(Helper.getString(R.string.opt_skipdialog_header));
							MenuDesigner.applyStyle((TextView) dialog1.findViewById(R.id.opt_dialog_header), 0.85f);

							((TextView) dialog1.findViewById(R.id.opt_skipdialog_item)).setText(Helper.getString(R.string.opt_skipdialog_page));
							((TextView) dialog1.findViewById(R.id.opt_skipdialog_item)).setOnClickListener(new OnClickListener()
							{
								public void onClick(View view)
								{
									// Each dialog choice takes the input lock with isBusyBlocked
									// so a double tap cannot run the action twice, then clears it
									// after the action.
									if (isBusyBlocked())
									{
										return;
									}

									if (DebugLog.enabled)
									{
										DebugLog.logMessage("Optimizer", "pbp_21", "page");
									}

									dialog1.dismiss();

									skipPageStep();

									clearBusy();
								}
							});

							((TextView) dialog1.findViewById(R.id.opt_skipdialog_step)).setOnClickListener(new OnClickListener()
							{
								public void onClick(View view)
								{
									if (isBusyBlocked())
									{
										return;
									}

									if (DebugLog.enabled)
									{
										DebugLog.logMessage("Optimizer", "pbp_21", "step");
									}

									dialog1.dismiss();

									nextStep();

									clearBusy();
								}
							});

							dialog1.show();
						}
						else
						{
							if (((OptimizationStep) this.steps.get(this.stepIndex)).getStepKind() == OptimizationStep.StepKind.PageStepFinish)
							{
								final Dialog dialog1 = new Dialog(this, android.R.style.Theme_Holo_Dialog_NoActionBar);
								dialog1.setContentView(R.layout.opt_skipdialog_extended);
								dialog1.setCancelable(true);
								dialog1.getWindow().setLayout(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
								dialog1.getWindow().setFlags(1024, 1024);

								((TextView) dialog1.findViewById(R.id.opt_dialog_header)).setText(Helper.getString(R.string.opt_skipdialog_header));
								MenuDesigner.applyStyle((TextView) dialog1.findViewById(R.id.opt_dialog_header), 0.85f);

								((TextView) dialog1.findViewById(R.id.opt_skipdialog_item)).setText(Helper.getString(R.string.opt_skipdialog_page));
								((TextView) dialog1.findViewById(R.id.opt_skipdialog_item)).setOnClickListener(new OnClickListener()
								{
									public void onClick(View view)
									{
										if (isBusyBlocked())
										{
											return;
										}

										if (DebugLog.enabled)
										{
											DebugLog.logMessage("Optimizer", "pbp_22", "page");
										}

										dialog1.dismiss();

										skipPageStep();

										clearBusy();
									}
								});

								((TextView) dialog1.findViewById(R.id.opt_skipdialog_step)).setOnClickListener(new OnClickListener()
								{
									public void onClick(View view)
									{
										if (isBusyBlocked())
										{
											return;
										}

										if (DebugLog.enabled)
										{
											DebugLog.logMessage("Optimizer", "pbp_22", "step");
										}

										dialog1.dismiss();

										nextStep();

										clearBusy();
									}
								});

								((TextView) dialog1.findViewById(R.id.opt_skipdialog_finish)).setOnClickListener(new OnClickListener()
								{
									public void onClick(View view)
									{
										if (isBusyBlocked())
										{
											return;
										}

										if (DebugLog.enabled)
										{
											DebugLog.logMessage("Optimizer", "pbp_23", "finish");
										}

										dialog1.dismiss();

										skipStepFinish();

										clearBusy();
									}
								});

								dialog1.show();
							}
							else
							{
								if (((OptimizationStep) this.steps.get(this.stepIndex)).getStepKind() == OptimizationStep.StepKind.Step)
								{
									// The lock is taken before the dialog opens and released by
									// its yes, no and cancel handlers, so every way out of the
									// dialog frees input.
									if (isBusyBlocked())
									{
										return;
									}

									new AlertDialog.Builder(this).setMessage(Helper.getString(R.string.opt_screentext__skipstep)).setCancelable(true)
										.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener()
										{
											public void onClick(DialogInterface dialog, int id)
											{
												if (DebugLog.enabled)
												{
													DebugLog.logMessage("Optimizer", "pbp_24", "step");
												}

												dialog.dismiss();

												nextStep();

												clearBusy();
											}
										}).setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener()
										{
											public void onClick(DialogInterface dialog, int id)
											{
												dialog.dismiss();

												clearBusy();
											}
										}).setOnCancelListener(new OnCancelListener()
										{
											public void onCancel(DialogInterface dialog)
											{
												clearBusy();
											}
										}).show();
								}
								else
								{
									if (((OptimizationStep) this.steps.get(this.stepIndex)).getStepKind() == OptimizationStep.StepKind.NoConfirm)
									{
										if (DebugLog.enabled)
										{
											DebugLog.logMessage("Optimizer", "pbp_25", "noconfirm");
										}

										// No dialog here; showStepUi labels the skip button Finish
										// for this kind.
										skipPageStep();
									}
								}
							}
						}
					}
					catch (Exception ex)
					{
					}
				}
				else
				{
					if (button == ButtonType.back)
					{
						((OptimizationStep) this.steps.get(this.stepIndex)).goBack();

						showStepUi();
					}
					else
					{
						assertFail("optimization screen button mismatch");
					}
				}
			}
		}
		else
		{
			if (this.screenState.isState(ScreenStateMachine.Screen.EditScreen))
			{
				// The edit screen only handles next, which returns to the menu state.
				if (button == ButtonType.next)
				{
					backToDuplicatesState();
				}
				else
				{
					assertFail("edit screen button mismatch");
				}
			}
			else
			{
				assertFail("button press not caught");
			}

		}
	}

	public void showCurrentStep()
	{
		try
		{
			// Runs the current step. A progress dialog sized to the contact count is shown for
			// steps other than FinalOverwriteStep and AccountChooserStep, and all nav buttons are
			// disabled until showStepUi enables them again.
			if (DebugLog.enabled)
			{
				DebugLog.logMessage("Optimizer", "ias_10", ((OptimizationStep) this.steps.get(this.stepIndex)).toString());
			}

			if ((((OptimizationStep) this.steps.get(this.stepIndex)) instanceof FinalOverwriteStep) == false)
			{
				if ((((OptimizationStep) this.steps.get(this.stepIndex)) instanceof AccountChooserStep) == false)
				{
					showProgress(((OptimizationStep) this.steps.get(this.stepIndex)).getProgressText(), this.session.contacts.size(), false);
				}
			}

			navButtons.setButtonText(Helper.getString(R.string.opt_button_next), ButtonType.next);
			navButtons.setButtonsEnabled(false, false, false, false);

			runOnUiThread(new Runnable()
			{
				public void run()
				{
					// On the UI thread the previous step layout is removed, the step header is
					// bound and the step's layout is inflated into stepContainer.
					stepContainer.removeAllViews();

					OptimizationStep step = (OptimizationStep) Optimizer.this.steps.get(stepIndex);

					if (stepRenderer.bindStepHeader(step, optMainView))
					{
						TextView header = (TextView) optMainView.findViewById(R.id.opt__header_steps);

						if (screenState.isOptimizationScreen())
						{
							// Full optimization shows position out of steps.size() - 1, leaving
							// out the final overwrite. With the nine steps from initSteps(false),
							// the first step passes 1 and 8.
							header.setText(header.getResources().getString(R.string.opt_screentext__stepsof, (stepIndex + 1), (steps.size() - 1)));
						}
						else
						{
							if ((screenState.isToolboxStepState()) || (screenState.isState(ScreenStateMachine.Screen.EditScreen)))
							{
								header.setText("");
							}
							else
							{
								assertFail("advanced step mismatch");
							}
						}
					}

					View inner = InternalData.inflater.inflate(((OptimizationStep) steps.get(stepIndex)).getLayoutId(), stepContainer, false);
					stepContainer.addView(inner);

					// A ListView root becomes the change tracker's list, so tracker updates reach
					// the visible list.
					if (inner instanceof ListView)
					{
						session.changeTracker.setListView((ListView) inner);
					}
				}
			});

			// Sorting, clearing the tracker and executing the step run on a worker thread;
			// showStepUi then binds the results unless the step is the final overwrite.
			Thread procWaitThread = new Thread()
			{
				public void run()
				{
					try
					{
						sortContacts();

						session.changeTracker.clearAll();

						((OptimizationStep) steps.get(stepIndex)).execute();

						dismissProgress();

						if (((OptimizationStep) Optimizer.this.steps.get(Optimizer.this.stepIndex)) instanceof FinalOverwriteStep == false)
						{
							showStepUi();
						}
					}
					catch (Exception ex)
					{
						// On failure the progress dialog is closed and a non-cancelable dialog
						// names the step; its OK moves on through nextStep.
						Log.e("Optimizer", "Step", ex);

						if ((progressDialog != null) && (progressDialog.isShowing()))
						{
							dismissProgress();
						}

						runOnUiThread(new Runnable()
						{
							@Override
							public void run()
							{
								new AlertDialog.Builder(Helper.getOptimizer())
									.setMessage(Helper.getString(R.string.opt_exception_stepprocess_1)
										+ ((OptimizationStep) steps.get(stepIndex)).getTitle()
										+ Helper.getString(R.string.opt_exception_stepprocess_2))
									.setCancelable(false)
									.setNeutralButton(android.R.string.ok, new DialogInterface.OnClickListener()
									{
										public void onClick(DialogInterface dialog, int id)
										{
											dialog.dismiss();

											nextStep();
										}
									}).show();
							}
						});
					}
				}
			};
			procWaitThread.start();
		}
		catch (Exception ex)
		{
			// Covers failures while preparing the step on the calling thread and reports them with
			// the same dialog.
			Log.e("Optimizer", "Step", ex);

			if ((this.progressDialog != null) && (this.progressDialog.isShowing()))
			{
				dismissProgress();
			}

			runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					new AlertDialog.Builder(Helper.getOptimizer())
						.setMessage(Helper.getString(R.string.opt_exception_stepprocess_1)
							+ ((OptimizationStep) steps.get(stepIndex)).getTitle() + Helper.getString(R.string.opt_exception_stepprocess_2))
						.setCancelable(false).setNeutralButton(android.R.string.ok, new DialogInterface.OnClickListener()
						{
							public void onClick(DialogInterface dialog, int id)
							{
								dialog.dismiss();

								nextStep();
							}
						}).show();
				}
			});
		}
	}

	public static void updateProgress(final int val)
	{
		long cTime = System.currentTimeMillis();

		// throttle progress updates to at most one per 500 ms
		if (cTime - lastProgressUpdate < 500L)
		{
			return;
		}

		// Updates that arrive inside the window are dropped, not queued: with calls at 0, 200 and
		// 600 ms after the last forwarded one, only the 600 ms value reaches the dialog.
		lastProgressUpdate = cTime;

		Helper.getOptimizer().runOnUiThread(new Runnable()
		{
			public void run()
			{
				try
				{
					// A missing dialog is skipped and any dialog error is ignored, so progress
					// reporting never interrupts the work that calls it.
					if (Helper.getOptimizer().progressDialog != null)
					{
						Helper.getOptimizer().progressDialog.setProgress(val);
					}
				}
				catch (Exception ignored)
				{
				}
			}
		});
	}

	public static void changeProgress(final String text, final int max)
	{
		if (DebugLog.enabled)
		{
			DebugLog.logMessage("Optimizer", "chpd_10", text + ";" + String.valueOf(max));
		}

		Helper.getOptimizer().runOnUiThread(new Runnable()
		{
			public void run()
			{
				// Reuses the current dialog with a new message, progress 0 and a new maximum. If
				// that fails, for example with no dialog yet, showProgress builds a new one that
				// acquires the wake lock itself.
				try
				{
					Helper.getOptimizer().progressDialog.setMessage(text);
					Helper.getOptimizer().progressDialog.setProgress(0);
					Helper.getOptimizer().progressDialog.setMax(max);
				}
				catch (Exception localException)
				{
					Helper.getOptimizer().showProgress(text, max, false);

					return;
				}

				try
				{
					// The wake lock is held while a changed progress is shown, matching
					// showProgress and showLoading.
					if (wakeLock.isHeld() == false)
					{
						wakeLock.acquire();
					}
				}
				catch (Exception localException1)
				{
				}
			}
		});
	}

	public static void dismissProgress()
	{
		if (DebugLog.enabled)
		{
			DebugLog.logMessage("Optimizer", "dpb_10", "ok");
		}

		Helper.getOptimizer().runOnUiThread(new Runnable()
		{
			public void run()
			{
				// Closes the current dialog and releases the wake lock if held; errors, such as no
				// dialog ever shown, are ignored.
				try
				{
					Helper.getOptimizer().progressDialog.dismiss();

					if (wakeLock.isHeld())
					{
						wakeLock.release();
					}
				}
				catch (Exception localException)
				{
				}
			}
		});
	}

	public static void showAboutDialog()
	{
		try
		{
			// Reuses the welcome layout in a full-screen dialog with the cached indexHtml. The
			// checkbox and its text are hidden, and the Next button becomes Close.
			final Dialog dialog = new Dialog(Helper.getOptimizer(), android.R.style.Theme_NoTitleBar_Fullscreen);
			dialog.setContentView(R.layout.opt_welcome);

			WebView html = (WebView) dialog.findViewById(R.id.opt_welcome_html);
			html.loadDataWithBaseURL("file:///android_asset/", indexHtml, null, null, "");
			// Single-column layout makes the page text fit the dialog width.
			html.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
			html.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);

			((CheckBox) dialog.findViewById(R.id.opt_welcome_checkbox)).setVisibility(View.INVISIBLE);
			((TextView) dialog.findViewById(R.id.opt_welcome_checkboxtext)).setVisibility(View.INVISIBLE);

			((Button) dialog.findViewById(R.id.opt_welcome_next)).setText(Helper.getString(R.string.opt_button_close));
			((Button) dialog.findViewById(R.id.opt_welcome_next)).setOnClickListener(new OnClickListener()
			{
				public void onClick(View view)
				{
					dialog.dismiss();
				}
			});

			dialog.show();
		}
		catch (Exception ex)
		{
			if (DebugLog.enabled)
			{
				DebugLog.logMessage("Optimizer", "sab_10", DebugLog.formatException(ex));
			}
		}
	}

	public void addDeduplicateButton()
	{
		// Posted to the UI thread so it may be called from workers. The id lookup prevents a
		// second copy, and index 2 fixes its position among the menu buttons.
		runOnUiThread(new Runnable()
		{
			public void run()
			{
				if (menuButtonsHolder.findViewById(R.id.opt___menu_deduplicate) == null)
				{
					menuButtonsHolder.addView(deduplicateButton, 2);
				}
			}
		});
	}

	public void removeDeduplicateButton()
	{
		runOnUiThread(new Runnable()
		{
			public void run()
			{
				if (menuButtonsHolder.findViewById(R.id.opt___menu_deduplicate) != null)
				{
					menuButtonsHolder.removeView(deduplicateButton);
				}
			}
		});
	}

	/**
	 * Hides the screen title once the list has scrolled to item 2 or beyond and shows it again
	 * only at item 0; at item 1 nothing changes, so the title does not flicker. Example: 0 → 3
	 * hides it, 3 → 1 keeps it hidden, 1 → 0 shows it.
	 */
	private void attachScrollHeaderHide(ListView list)
	{
		if (list == null)
		{
			return;
		}

		// Each newly attached list starts with the title visible and the flag reset.
		this.listScrolled = false;

		final TextView header = (TextView) findViewById(R.id.opt_main_layoutTitle);

		header.setVisibility(View.VISIBLE);

		list.setOnScrollListener(new OnScrollListener()
		{
			public void onScrollStateChanged(AbsListView view, int scrollState)
			{
			}

			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
			{
				try
				{
					if ((firstVisibleItem >= 2) && (listScrolled == false))
					{
						header.setVisibility(View.GONE);

						listScrolled = true;
					}
					else if ((firstVisibleItem == 0) && (listScrolled))
					{
						header.setVisibility(View.VISIBLE);

						listScrolled = false;
					}
				}
				catch (Exception ex)
				{
					// After an error the flag stays set, so the title is only touched again when
					// the list returns to the top.
					listScrolled = true;
				}
			}
		});
	}

	/**
	 * Forwards to the current step, which must implement SelectionListener or the cast throws
	 * ClassCastException.
	 */
	public void applyMergeContact(ContactItem item)
	{
		((SelectionListener) this.steps.get(this.stepIndex)).onItemAction(item);
	}

	/**
	 * Tells the current step to apply the Original action to the item.
	 */
	public void applyOriginalContact(ContactItem item)
	{
		((OptimizationStep) this.steps.get(this.stepIndex)).executeAction(item, OptimizationStep.ActionType.Original);
	}

	public void applyContact(ContactItem item)
	{
		((OptimizationStep) this.steps.get(this.stepIndex)).applyItem(item);
	}

	private void initSteps(boolean fromToolbox)
	{
		// fromToolbox builds 15 entries: account chooser, move, copy, delete contacts, delete
		// field, the shared cleanup steps, manual merging and search and replace. false builds 9
		// entries ending with FinalOverwriteStep. Every step is first initialised without a
		// session.
		if (DebugLog.enabled)
		{
			DebugLog.logMessage("Optimizer", "gs_10", String.valueOf(fromToolbox));
		}

		this.steps = new ArrayList();

		if (fromToolbox)
		{
			this.steps.add(new AccountChooserStep());
			this.steps.add(new MassMoveBetweenAccountsStep());
			this.steps.add(new MassCopyStep());
			this.steps.add(new DeleteContactsStep());
			this.steps.add(new DeleteFieldStep());
		}

		this.steps.add(new SimplifyNumbersStep());
		this.steps.add(new FillinEmptyStep());
		this.steps.add(new CrippledContactsStep());
		this.steps.add(new MissingInformationStep());
		this.steps.add(new DuplicatesLikelyStep());
		this.steps.add(new MergingStep());
		if (fromToolbox)
		{
			this.steps.add(new ManualMergingStep());
		}
		this.steps.add(new InternationalizationStep());
		this.steps.add(new CapitalizationStep());

		if (fromToolbox)
		{
			this.steps.add(new SearchReplaceStep());
		}

		if (fromToolbox == false)
		{
			this.steps.add(new FinalOverwriteStep());
		}

		for (OptimizationStep s : (Iterable<OptimizationStep>) this.steps)
		{
			s.init(null, this);
		}
	}

	private boolean prepareAllSteps()
	{
		// Builds the 9-entry list and lets the user choose in the steps dialog; Cancel empties the
		// list and returns false. Otherwise every step is initialised again, now with the session.
		if (DebugLog.enabled)
		{
			DebugLog.logMessage("Optimizer", "as_10", "all");
		}

		initSteps(false);

		if (DialogHelper.showStepsDialog(this.steps) == DialogHelper.DialogResult.Cancel)
		{
			this.steps.clear();

			return false;
		}

		for (int i = 0; i < this.steps.size(); i++)
		{
			((OptimizationStep) this.steps.get(i)).init(this.session, this);
		}

		return true;
	}

	public void nextStep()
	{
		// Moves to the next step. Going past the end returns to the menu, resets the index and
		// reloads the account's contacts; otherwise the next step runs.
		if (DebugLog.enabled)
		{
			DebugLog.logMessage("Optimizer", "sas_10", ((OptimizationStep) this.steps.get(this.stepIndex)).toString());
		}

		((OptimizationStep) this.steps.get(this.stepIndex)).onEnter();
		this.stepIndex += 1;

		if (this.stepIndex >= this.steps.size())
		{
			assertFail("stepCurrent index out of bounds");

			this.screenState.setState(ScreenStateMachine.Screen.IntroScreenDuplicatesNotProcessed);

			flipToPrevious();

			this.stepIndex = 0;

			loadContactsForAccount();
		}
		else
		{
			showCurrentStep();
		}
	}

	public void setSteps(OptimizationStep steps, boolean addFinal)
	{
		if (DebugLog.enabled)
		{
			DebugLog.logMessage("Optimizer", "as_20", Helper.getString(R.string.opt_steps_editcontacts) + ";" + String.valueOf(addFinal));
		}

		// The list is rebuilt around the given step, plus a FinalOverwriteStep when addFinal is
		// set, and every entry is initialised with the session. stepIndex is left unchanged.
		this.steps.clear();
		this.steps.add(steps);

		if (addFinal)
		{
			this.steps.add(new FinalOverwriteStep());
		}

		for (int i = 0; i < this.steps.size(); i++)
		{
			((OptimizationStep) this.steps.get(i)).init(this.session, this);
		}
	}

	private void goToNextState()
	{
		// Ending the account-merging toolbox step reloads everything: contacts and the three
		// counters are cleared, account data is rebuilt on a worker thread, and the menu and
		// account list are refreshed on the UI thread.
		if (this.screenState.isState(ScreenStateMachine.Screen.ToolboxStepScreenAccMerging))
		{
			this.screenState.setState(ScreenStateMachine.Screen.IntroScreenLoadingAccounts);

			flipToPrevious();

			this.session.contacts.clear();
			this.session.orgCount = (this.session.noteCount = this.session.nameCount = 0);
			showLoading(Helper.getString(R.string.opt_screentext__loadingaccounts));

			new Thread()
			{
				public void run()
				{
					try
					{
						loadAccountsData();

						runOnUiThread(new Runnable()
						{
							@Override
							public void run()
							{
								Optimizer.dismissProgress();

								layoutHelper.layoutMenu();

								loadAccountList(Optimizer.this);
							}
						});
					}
					catch (Exception ex)
					{
						Log.e("Optimizer", "LoadAccounts", ex);

						showExceptionDialog(R.string.opt_exception_loadaccounts, ex);
					}
				}
			}.start();
		}
		else if (this.screenState.isToolboxStepState())
		{
			// Other toolbox steps slide back to the menu and then forward into the Toolbox screen,
			// unless the step was started straight from the menu.
			this.screenState.setState(ScreenStateMachine.Screen.IntroScreenDuplicatesNotProcessed);

			flipToPrevious();

			if (this.skipToolbox == false)
			{
				this.screenState.setState(ScreenStateMachine.Screen.ToolboxScreen);

				flipToNext();
			}

			this.skipToolbox = false;
		}
		else
		{
			this.screenState.setState(ScreenStateMachine.Screen.IntroScreenDuplicatesNotProcessed);

			flipToPrevious();
		}

		// Every path leaves the next run starting at the first step.
		this.stepIndex = 0;
	}

	private void advanceStep()
	{
		// When isOptional returns false the step stays and only its error text is shown. EXISTS
		// redraws, NONE moves on, and ACCOUNT_SELECT asks for an account.
		if (((OptimizationStep) this.steps.get(this.stepIndex)).isOptional() == false)
		{
			showToast(((OptimizationStep) this.steps.get(this.stepIndex)).getErrorResId());
		}
		else
		{
			OptimizationStep.StepAvailability avail = ((OptimizationStep) this.steps.get(this.stepIndex)).getAvailability();

			if (DebugLog.enabled)
			{
				DebugLog.logMessage("Optimizer", "nap_10",
					((OptimizationStep) this.steps.get(this.stepIndex)).toString() + ";" + avail.toString());
			}

			if (avail == OptimizationStep.StepAvailability.EXISTS)
			{
				showStepUi();
			}
			else
			{
				if (avail == OptimizationStep.StepAvailability.NONE)
				{
					((OptimizationStep) this.steps.get(this.stepIndex)).onExit();

					this.stepIndex += 1;
					// On the edit screen the single edit step ends by returning to the menu,
					// whatever the new index is.
					if (this.screenState.isState(ScreenStateMachine.Screen.EditScreen))
					{
						backToDuplicatesState();
					}
					else
					{
						if (this.stepIndex < this.steps.size())
						{
							showCurrentStep();
						}
						else
						{
							goToNextState();
						}
					}
				}
				else
				{
					if (avail == OptimizationStep.StepAvailability.ACCOUNT_SELECT)
					{
						showAccountSelectDialog(avail);
					}
				}
			}
		}
	}

	private void showAccountSelectDialog(OptimizationStep.StepAvailability avail)
	{
		// The current step must implement ContactListSource. Its loadContacts result is a list of
		// maps whose line1 and line2 values fill the two text views of each row.
		final Dialog dialog = new Dialog(this, android.R.style.Theme_Holo_Dialog_NoActionBar);
		dialog.setContentView(R.layout.opt_dialog_selectaccount);
		dialog.getWindow().setLayout(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		dialog.getWindow().setFlags(1024, 1024);

		dialog.setCancelable(true);

		MenuDesigner.applyStyle((TextView) dialog.findViewById(R.id.opt_selectaccount_header), 0.85f);

		Context ctx = this;

		ArrayList list = ((ContactListSource) this.steps.get(this.stepIndex)).loadContacts(ctx);

		SimpleAdapter adapter = new SimpleAdapter(ctx, list, R.layout.opt_dialog_selectaccount_item, new String[]
		{
			"line1", "line2"
		}, new int[]
		{
			R.id.opt_dialog_select_item_line1, R.id.opt_dialog_select_item_line2
		});

		final ListView listView = (ListView) dialog.findViewById(R.id.opt_selectaccount_list);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new OnItemClickListener()
		{
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				// The list is disabled on the first tap so a fast second tap cannot remove a
				// second entry or advance twice.
				listView.setEnabled(false);

				((ContactListSource) steps.get(stepIndex)).removeAt(position);

				dialog.dismiss();

				((OptimizationStep) steps.get(stepIndex)).onExit();

				stepIndex += 1;

				showCurrentStep();
			}
		});
		// Every dismissal, whether by tap, back or outside touch, clears the input lock.
		dialog.setOnDismissListener(new OnDismissListener()
		{
			public void onDismiss(DialogInterface dialog)
			{
				clearBusy();
			}
		});
		dialog.show();
	}

	public void showStepUi()
	{
		OptimizationStep current = (OptimizationStep) this.steps.get(this.stepIndex);

		// Enables back, cancel, next and skip as the step reports; a NoConfirm step relabels skip
		// as Finish.
		navButtons.setButtonsEnabled(current.isBackEnabled(), current.isCancelEnabled(), current.isNextEnabled(), current.isSkipEnabled());

		if (((OptimizationStep) this.steps.get(this.stepIndex)).getStepKind() == OptimizationStep.StepKind.NoConfirm)
		{
			navButtons.setButtonText(Helper.getString(R.string.opt_button_finish), ButtonType.skip);
		}
		else
		{
			navButtons.setButtonText(Helper.getString(R.string.opt_button_skip), ButtonType.skip);
		}

		new Thread()
		{
			public void run()
			{
				// setContainer and reset run on a worker thread; only the view binding is posted
				// to the UI thread.
				try
				{
					((OptimizationStep) steps.get(stepIndex)).setContainer(stepRenderer.getContainer());
					((OptimizationStep) steps.get(stepIndex)).reset();

					runOnUiThread(new Runnable()
					{
						public void run()
						{
							OptimizationStep thisStep = (OptimizationStep) steps.get(stepIndex);
							thisStep.updateHeader();

							if (thisStep instanceof AccountChooserStep == false)
							{
								ListView list = (ListView) optMainView.findViewById(thisStep.getListId());

								// An empty tracker shows the nothing-found header, except for a
								// MergingStep whose session still has relations.
								if (session.changeTracker.getCount() == 0)
								{
									if ((thisStep instanceof MergingStep == false) || (session.relationCount <= 0))
									{
										((TextView) optMainView.findViewById(R.id.opt__header_found))
											.setText(Helper.getString(R.string.opt_text_nothingfound));
									}
								}

								if (list != null)
								{
									attachScrollHeaderHide(list);

									ArrayList items = session.changeTracker.getItems();

									// The list adapter reads the tracker's items with the step's
									// item type, so rows match the step's data.
									list.setAdapter(new ContactListAdapter(Helper.getOptimizer(), items, ((OptimizationStep) (steps.get(stepIndex))).getItemType()));
								}

								// Every step except DuplicatesLikelyStep has its tracker items
								// resorted after binding.
								if ((thisStep instanceof DuplicatesLikelyStep) == false)
								{
									session.changeTracker.resort();
								}
							}
						}
					});

					if (DebugLog.enabled)
					{
						DebugLog.logMessage("Optimizer", "sap_11", "ok");
					}
				}
				catch (Exception ex)
				{
					if (DebugLog.enabled)
					{
						DebugLog.logMessage("Optimizer", "sap_20", DebugLog.formatException(ex));
					}

					// A failure while preparing the step only shows a toast; the step stays on
					// screen with the buttons as enabled above.
					showToast(R.string.opt_exception_fetchingdata);
				}
			}
		}.start();
	}

	private void showDuplicatesScreen()
	{
		// The back button is visible only when the tool can go back. The tool becomes the only
		// entry in steps so step-based handlers reach it, and its tracker items fill the list.
		showLoading(Helper.getString(R.string.opt_screentext___fetchingdata));

		this.absBackButton.setVisibility(this.duplicatesTool.isBackEnabled() ? View.VISIBLE : View.INVISIBLE);

		try
		{
			setSteps(this.duplicatesTool, false);

			this.duplicatesTool.setContainer(this.absoluteDuplicatesView);

			ArrayList items = this.session.changeTracker.getItems();

			ListView list = (ListView) this.absoluteDuplicatesView.findViewById(R.id.opt_advancedstep_list);

			if (list != null)
			{
				attachScrollHeaderHide(list);

				this.session.changeTracker.setListView(list);

				list.setAdapter(new ContactListAdapter(this, items, this.duplicatesTool.getItemType()));
			}

			// The loading dialog is closed on both success and failure.
			dismissProgress();
		}
		catch (Exception ex)
		{
			if (DebugLog.enabled)
			{
				DebugLog.logMessage("Optimizer", "sdp_20", DebugLog.formatException(ex));
			}

			dismissProgress();

			showToast(R.string.opt_exception_fetchingdata);
		}
	}

	private void leaveDuplicatesScreen()
	{
		// Exits the tool and marks the duplicates as viewed before sliding back to the menu.
		this.duplicatesTool.onExit();

		this.screenState.setState(ScreenStateMachine.Screen.IntroScreenDuplicatesProcessedViewed);

		flipToPrevious();
	}

	private void startLoadAccounts()
	{
		try
		{
			// The menu layout replaces the welcome screen. initMenuViews must run before the
			// button binding and styling, which look up views in the screens it inflates.
			setContentView(R.layout.opt___menu);

			initMenuViews();

			bindMenuButtons();
			bindAbsoluteButtons();

			this.layoutHelper.layoutMenu();
			this.layoutHelper.applyFontsToButtons();

			MenuDesigner.applyDefaultStyle((TextView) this.accountsView.findViewById(R.id.opt_main_layoutStepname));
			MenuDesigner.applyDefaultStyle((TextView) this.absoluteDuplicatesView.findViewById(R.id.opt_abs_layoutStepname));
			MenuDesigner.applyDefaultStyle((TextView) this.toolboxView.findViewById(R.id.opt_main_layoutStepname));

			showLoading(Helper.getString(R.string.opt_screentext__loadingaccounts));

			// Account loading runs on a worker thread; loadAccountList closes the loading dialog
			// when the list is set.
			new Thread()
			{
				public void run()
				{
					String debugText;
					try
					{
						loadAccountsData();

						bindAccountListeners();

						loadAccountList(Helper.getOptimizer());
					}
					catch (Exception ex)
					{
						// Failures report the loader's debug log with a 0a prefix here and 0b for
						// setup failures below. The error dialog is built with finish set, so its
						// buttons close the activity.
						Log.e("Optimizer", "LoadAccounts", ex);

						if (InternalData.contactCache != null)
						{
							debugText = InternalData.contactCache.debugLog.toString();
						}
						else
						{
							debugText = "";
						}

						showErrorDialog(R.string.opt_exception_loadaccounts, ex, new AccountList(), "0a;" + debugText, true);
					}
				}
			}.start();
		}
		catch (Exception ex)
		{
			Log.e("Optimizer", "LoadAccounts", ex);

			String debugText;

			if (InternalData.contactCache != null)
			{
				debugText = InternalData.contactCache.debugLog.toString();
			}
			else
			{
				debugText = "";
			}

			showErrorDialog(R.string.opt_exception_loadaccounts, ex, new AccountList(), "0b;" + debugText, true);
		}
	}

	private void bindAccountListeners()
	{
		ListView accountList = (ListView) this.accountsView.findViewById(R.id.opt_accountcontacts_list);

		accountList.setOnItemClickListener(new OnItemClickListener()
		{
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				// Rows whose tag is not an AccountInfo are ignored.
				if (canInteract() == false)
				{
					return;
				}

				Object tag = view.getTag(R.string.opt_tagid_accountindex);

				if ((tag instanceof AccountInfo) == false)
				{
					return;
				}

				AccountInfo info = (AccountInfo) tag;

				// An account that needs syncing first can open the system sync settings; the
				// selection is then left unchanged.
				if ((ContactLoader.isSyncRequired(info)) && (DialogHelper.showSyncWarning() == DialogHelper.DialogResult.Action))
				{
					startActivity(new Intent(Settings.ACTION_SYNC_SETTINGS));

					return;
				}

				// Re-tapping the selected account only reverts to the previous menu state without
				// reloading; a different account loads its contacts.
				boolean sameAccount = (session.getSelection() == info);

				session.setSelection(info);

				flipToPrevious();

				if (sameAccount)
				{
					screenState.revertState();
				}

				if (sameAccount == false)
				{
					loadContactsForAccount();
				}
			}
		});

		accountList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener()
		{
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id)
			{
				if (canInteract() == false)
				{
					return true;
				}

				Object tag = view.getTag(R.string.opt_tagid_accountindex);

				if ((tag instanceof AccountInfo) == false)
				{
					return true;
				}

				// A long tap opens the account's contact list and always consumes the event.
				showAccountContacts((AccountInfo) tag);

				return true;
			}
		});
	}

	private void loadAccountsData()
	{
		// Runs on a worker thread and replaces the shared contact loader. It then merges the
		// device's accounts into session.getAccounts(): known entries take the current counts, and
		// new ones are appended with selected set. loadAccountList and the menu buttons treat
		// selected as read-only.
		if (InternalData.contactCache != null)
			InternalData.contactCache.close();
		InternalData.contactCache = new ContactLoader(this);

		// Accounts with contacts give the counts; the writable accounts become the session list.
		AccountList allAccounts = InternalData.contactCache.getAccountsWithContacts();

		this.session.setAccounts(InternalData.contactCache.getWritableAccounts());

		try
		{
			// Failures here are only logged, and the merge below continues with whatever lists
			// exist.
			ContactLoader.appendEmptyAccount(allAccounts, this.session.getAccounts());
			ContactLoader.processWildcardAccounts(this, allAccounts, this.session.getAccounts());
		}
		catch (Exception ex)
		{
			if (DebugLog.enabled)
			{
				DebugLog.logMessage("Optimizer", "la_10", DebugLog.formatException(ex));
			}
		}

		for (AccountInfo info : (Iterable<AccountInfo>) this.session.getAccounts())
		{
			for (AccountInfo ai : (Iterable<AccountInfo>) allAccounts)
			{
				// Every pair is compared, so with several matches the last one in allAccounts sets
				// the count.
				if (ai.matches(info.accountName, info.accountType))
				{
					info.count = ai.count;
				}
			}
		}

		for (AccountInfo info : (Iterable<AccountInfo>) allAccounts)
		{
			if (this.session.getAccounts().findByNameAndType(info.accountName, info.accountType) == null)
			{
				info.selected = true;

				this.session.getAccounts().add(info);
			}
		}

		this.session.getAccounts().sort();

		// An empty merged list means no account was found at all and shows the error dialog
		// without closing the activity.
		if (this.session.getAccounts().size() == 0)
		{
			showErrorDialog(R.string.opt_error_nofullaccount, null, allAccounts, "1;" + InternalData.contactCache.debugLog.toString(),
				false);
		}

		// The loaded state is set even after that dialog, which unlocks input through canInteract.
		this.screenState.setState(ScreenStateMachine.Screen.IntroScreenLoadedAccounts);
	}

	private void loadContactsForAccount()
	{
		// Without a selected account nothing happens and the state is left as it was.
		if (this.session.getSelection() == null)
		{
			return;
		}

		// The loading state keeps canInteract false until the load finishes and sets another
		// state.
		this.screenState.setState(ScreenStateMachine.Screen.IntroScreenLoadingContacts);

		// Caps the load at the memory-based limit. An account reporting 50,000 contacts with
		// Variables.CONTACTS_LOADMAX at 40,000 loads 40,000.
		int count = Math.min(this.session.getSelection().count, Variables.CONTACTS_LOADMAX);

		if (DebugLog.enabled)
		{
			DebugLog.logMessage("Optimizer", "lcfa_10", this.session.getSelection().accountName + ";"
				+ this.session.getSelection().accountType + ";" + String.valueOf(this.session.getSelection().count));
		}

		showLoading(Helper.getString(R.string.opt_screentext__loadingcontacts));

		new LoadContactsThread(this, count).start();
	}

	final void loadContactsLoop(int count, boolean limit)
	{
		// Loads contacts one by one into session.contacts with a numbered progress bar. It stops
		// when loadNext returns null or, with limit set, once count contacts are loaded. Example:
		// count 3 with limit stops right after the third contact.
		showProgress(Helper.getString(R.string.opt_screentext__loadingcontacts), count, true);

		int cNum = 0;
		try
		{
			while (true)
			{
				Contact contact = InternalData.contactCache.loadNext(true);

				// cNum counts every call, including the final null one.
				cNum++;

				// Progress is forwarded every retryCount calls and is then subject to the 500 ms
				// throttle.
				if (cNum % CommonMethods.retryCount == 0)
				{
					updateProgress(cNum);
				}

				if (contact == null)
				{
					if (DebugLog.enabled)
					{
						DebugLog.logMessage("Optimizer", "lcfaf_10", "null");
					}

					break;
				}

				this.session.contacts.add(contact);

				if ((limit) && (count == cNum))
				{
					break;
				}
			}

			dismissProgress();

			// Sorting runs under a spinner; the state then moves to not processed, which also
			// unlocks input.
			showLoading(Helper.getString(R.string.opt_screentext__processingcontacts));

			sortContacts();

			dismissProgress();

			this.screenState.setState(ScreenStateMachine.Screen.IntroScreenDuplicatesNotProcessed);
		}
		catch (Exception ex)
		{
			if (DebugLog.enabled)
			{
				DebugLog.logMessage("Optimizer", "lcfaf_20", DebugLog.formatException(ex));
			}

			// Load failures show the exception dialog, whose OK closes the activity.
			showExceptionDialog(R.string.opt_exception_loadcontacts, ex);
		}
	}

	private void sortContacts()
	{
		try
		{
			// Sorts with the contacts' natural order, skipping null or empty lists. Failures show
			// the exception dialog, which closes the activity on OK.
			List contacts = this.session.contacts;

			if ((contacts != null) && (contacts.size() > 0))
			{
				Collections.sort(this.session.contacts);
			}
		}
		catch (Exception ex)
		{
			if (DebugLog.enabled)
			{
				DebugLog.logMessage("Optimizer", "pad_10", "found=" + String.valueOf(this.session.nameCount));
			}

			showExceptionDialog(R.string.opt_exception_initializing, ex);
		}
	}

	private void loadDuplicates()
	{
		if (this.session.getSelection() != null)
		{
			try
			{
				// Runs on the duplicates-button worker thread: contacts are refreshed, the
				// exact-duplicates tool runs, and nameCount chooses between the processed and
				// not-found states.
				CommonMethods.refreshContacts(session);

				this.duplicatesTool.execute();

				if (DebugLog.enabled)
				{
					DebugLog.logMessage("Optimizer", "pad_10", "found=" + String.valueOf(this.session.nameCount));
				}

				if (this.session.nameCount > 0)
				{
					this.screenState.setState(ScreenStateMachine.Screen.IntroScreenDuplicatesProcessed);
				}
				else
				{
					this.screenState.setState(ScreenStateMachine.Screen.IntroScreenDuplicatesNotFound);
				}
			}
			catch (Exception ex)
			{
				Log.e("Optimizer", "load duplicates", ex);

				if (DebugLog.enabled)
				{
					DebugLog.logMessage("Optimizer", "pad_10", DebugLog.formatException(ex));
				}

				// Failure only shows a toast and leaves the state as it was.
				showToast(R.string.opt_exception_duplicitiesfailed);
			}
		}
		else
		{
			assertFail("duplicates called, no account selected");
		}
	}

	private void loadAccountList(Context ctx)
	{
		// Builds one row per session account: the title is the short label, and the detail is the
		// contact count, marked read-only when selected is set.
		final List<AccountItem> list = new ArrayList();

		for (AccountInfo info : (Iterable<AccountInfo>) this.session.getAccounts())
		{
			String line1 = info.accountType;
			String line2 = "";

			if (line1 == null)
			{
				line1 = "";
			}

			// The account name goes into line2 when the label or name is missing and the type
			// contains one of two listed substrings, or when matchesName rejects the short label.
			if ((info.label == null) || (info.accountName == null))
			{
				if ((line1.contains("carddav")) || (line1.contains("net.mycontactid.accountsync")))
				{
					line2 = info.accountName;
				}
			}
			else if (!info.matchesName(info.getShortLabel(ctx)))
			{
				line2 = info.accountName;
			}

			String line3 = info.count + " " + Helper.getString(R.string.opt_screentext__contacts);

			if (info.selected)
			{
				line3 = line3 + ", " + Helper.getString(R.string.opt_screentext__readonly);
			}

			// line2 is shown above the count only if it is a valid email or the type matches one
			// of the listed prefixes or substrings. Example: a name accepted as an email with 12
			// contacts gives the name, a newline, then 12 and the contacts text.
			if ((CommonMethods.isEmpty2(line2) == false)
				&& ((CommonMethods.isValidEmail(line2)) || (line1.startsWith("com.yahoo")) || (line1.contains("carddav"))
					|| (line1.contains("net.mycontactid.accountsync")) || (line1.contains("org.telegram.messenger"))
					|| (line1.contains("com.twitter.android.auth.login"))))
			{
				line3 = line2 + "\n" + line3;
			}

			list.add(new AccountItem(info.getShortLabel(ctx), line3, info));
		}

		if (DebugLog.enabled)
		{
			DebugLog.logMessage("Optimizer", "da_10", String.valueOf(list.size()));
		}

		runOnUiThread(new Runnable()
		{
			public void run()
			{
				try
				{
					// The adapter is set on the UI thread; the progress dialog is closed only on
					// success, and on failure by the exception dialog.
					ListView list1 = (ListView) accountsView.findViewById(R.id.opt_accountcontacts_list);
					list1.setAdapter(new AccountItemAdapter(Helper.getOptimizer(), list));
				}
				catch (Exception ex)
				{
					Log.e("Optimizer", "LoadAccounts", ex);

					showExceptionDialog(R.string.opt_exception_loadaccounts, ex);

					return;
				}

				dismissProgress();
			}
		});
	}

	public void showErrorDialog(final int msgRes, final Exception ex, final AccountList accounts, final String debugInfo,
		final boolean finish)
	{
		if (DebugLog.enabled)
		{
			DebugLog.logMessage("Optimizer", "deemat_10", Helper.getString(msgRes) + ";" + DebugLog.formatException(ex));
		}

		try
		{
			// A finishing activity gets no dialog. A visible progress dialog is closed first so
			// the error is not hidden behind it.
			if (isFinishing())
			{
				return;
			}

			if (this.progressDialog != null)
			{
				if (this.progressDialog.isShowing())
				{
					dismissProgress();
				}
			}

			runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					// Non-cancelable: OK closes the activity when finish is set. The neutral
					// button builds a report with each account's label, name and type, the device
					// manufacturer, model and product, the debug info and the exception text, then
					// opens a send chooser.
					new AlertDialog.Builder(Helper.getOptimizer()).setMessage(Helper.getString(msgRes)).setCancelable(false)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
						{
							public void onClick(DialogInterface dialog, int id)
							{
								if (finish)
								{
									Helper.getOptimizer().finish();
								}
							}
						}).setNeutralButton(Helper.getString(R.string.opt_error_opengmail), new DialogInterface.OnClickListener()
						{
							public void onClick(DialogInterface dialog, int id)
							{
								String subject = Helper.getString(R.string.opt_error_nofullaccount_subject);

								StringBuilder text = new StringBuilder(Helper.getString(R.string.opt_error_nofullaccount_body));
								text.append("\n\n");

								for (AccountInfo info : (Iterable<AccountInfo>) accounts)
								{
									text.append(info.label);
									text.append("/");
									text.append(info.accountName);
									text.append("/");
									text.append(info.accountType);
									text.append("\n");
								}

								text.append("\n\n\n");
								text.append(Helper.getString(R.string.opt_error_nofullaccount_body2));
								text.append("\n");
								text.append(Build.MANUFACTURER);
								text.append(" / ");
								text.append(Build.MODEL);
								text.append(" / ");
								text.append(Build.PRODUCT);

								text.append("\n\n\n");
								text.append(debugInfo);
								text.append("\n\n\n");
								text.append(DebugLog.formatException(ex));

								String body = text.toString();
								String[] emails = new String[]
								{
									Helper.getString(R.string.opt_error_nofullaccount_email)
								};

								Intent i = new Intent(Intent.ACTION_SEND);
								i.setType("plain/text");
								i.putExtra(Intent.EXTRA_EMAIL, emails);
								i.putExtra(Intent.EXTRA_SUBJECT, subject);
								i.putExtra(Intent.EXTRA_TEXT, body);

								startActivity(Intent.createChooser(i, ""));

								if (finish)
								{
									Helper.getOptimizer().finish();
								}
							}
						}).show();
				}
			});
		}
		catch (Exception ex2)
		{
			if (DebugLog.enabled)
			{
				DebugLog.logMessage("Optimizer", "deemat_10", DebugLog.formatException(ex2));
			}

			// If even the dialog cannot be built, the activity is closed directly when requested.
			if (finish)
			{
				finish();
			}
		}
	}

	private void startDeduplicate()
	{
		// Returns to the not-processed menu state and resets the session counters.
		this.screenState.setState(ScreenStateMachine.Screen.IntroScreenDuplicatesNotProcessed);

		flipToPrevious();

		this.session.resetCounters();
	}

	private void startOptimization()
	{
		// Without a purchase only the purchase question is shown and no steps run. Otherwise the
		// chosen steps are prepared, and the flip's animation end starts the first one.
		if (PurchaseFlow.purchased == false)
		{
			DialogHelper.DialogResult res = DialogHelper.showHtmlDialog(Helper.getString(R.string.opt_screentext_inappquestion), true);

			if (res == DialogHelper.DialogResult.Action)
			{
				PurchaseFlow.requestPurchase();
			}
		}
		else
		{
			if (prepareAllSteps() == false)
			{
				return;
			}

			this.screenState.setState(ScreenStateMachine.Screen.OptimizationScreen);

			flipToNext();
		}
	}

	private void confirmSelectionLost()
	{
		// The lock is taken before the dialog; yes, no and cancel all release it, and only yes
		// cancels the step.
		if (isBusyBlocked())
		{
			return;
		}

		new AlertDialog.Builder(this).setMessage(Helper.getString(R.string.opt_screentext_selectionlost)).setCancelable(true)
			.setPositiveButton(R.string.opt_button_yes, new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int id)
				{
					clearBusy();

					dialog.dismiss();

					cancelStep();
				}
			}).setNegativeButton(R.string.opt_button_no, new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int id)
				{
					clearBusy();

					dialog.dismiss();
				}
			}).setOnCancelListener(new OnCancelListener()
			{
				public void onCancel(DialogInterface dialog)
				{
					clearBusy();
				}
			}).show();
	}

	private void confirmCancelStep()
	{
		if (isBusyBlocked())
		{
			return;
		}

		// Before the last step, yes jumps to the last step and no cancels the run. On the last
		// step, yes cancels and no keeps the step on screen.
		if (this.stepIndex < this.steps.size() - 1)
		{
			new AlertDialog.Builder(this).setMessage(Helper.getString(R.string.opt_screentext_cancelsave)).setCancelable(true)
				.setPositiveButton(R.string.opt_button_yes, new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int id)
					{
						clearBusy();

						dialog.dismiss();

						skipToLastStep();
					}
				}).setNegativeButton(R.string.opt_button_no, new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int id)
					{
						clearBusy();

						dialog.dismiss();

						cancelStep();
					}
				}).setOnCancelListener(new OnCancelListener()
				{
					public void onCancel(DialogInterface dialog)
					{
						clearBusy();
					}
				}).show();
		}
		else
		{
			new AlertDialog.Builder(this).setMessage(Helper.getString(R.string.opt_screentext_exitsavechangesconfirm)).setCancelable(true)
				.setPositiveButton(R.string.opt_button_yes, new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int id)
					{
						clearBusy();

						dialog.dismiss();

						cancelStep();
					}
				}).setNegativeButton(R.string.opt_button_no, new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int id)
					{
						clearBusy();

						dialog.dismiss();
					}
				}).setOnCancelListener(new OnCancelListener()
				{
					public void onCancel(DialogInterface dialog)
					{
						clearBusy();
					}
				}).show();
		}
	}

	public void showProgress(String text, int p, boolean showNumber)
	{
		final int p2 = p;
		final String text2 = text;
		final boolean showNumber2 = showNumber;

		// Copies into finals for the runnable. Nothing is shown once the activity is finishing.
		if (isFinishing())
		{
			return;
		}

		if (DebugLog.enabled)
		{
			DebugLog.logMessage("Optimizer", "spd_10", text + ";" + String.valueOf(p));
		}

		runOnUiThread(new Runnable()
		{
			public void run()
			{
				// Each call builds a new dialog and overwrites the field, so later progress calls
				// act on the newest one.
				progressDialog = new ProgressDialog(Helper.getOptimizer());
				progressDialog.setCancelable(false);
				progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
				progressDialog.setMessage(text2);
				progressDialog.setMax(p2);

				try
				{
					// Without showNumber the number format is set to null, which hides the
					// current/max numbers.
					progressDialog.setProgress(0);

					if (showNumber2 == false)
					{
						progressDialog.setProgressNumberFormat(null);
					}
				}
				catch (Exception localException)
				{
				}

				progressDialog.show();
				try
				{
					if (wakeLock.isHeld() == false)
					{
						wakeLock.acquire();
					}
				}
				catch (Exception localException1)
				{
				}
			}
		});
	}

	public void showLoading(String text)
	{
		if (isFinishing())
		{
			return;
		}

		final String text2 = text;

		if (DebugLog.enabled)
		{
			DebugLog.logMessage("Optimizer", "spds_10", text);
		}

		runOnUiThread(new Runnable()
		{
			public void run()
			{
				// Spinner-only dialog with an empty title; it also takes the wake lock.
				progressDialog = ProgressDialog.show(Helper.getOptimizer(), "", text2);
				try
				{
					if (wakeLock.isHeld() == false)
					{
						wakeLock.acquire();
					}
				}
				catch (Exception localException1)
				{
				}
			}
		});
	}

	private void initMenuViews()
	{
		// Stores the inflater shared with showCurrentStep. The screens are inflated with the
		// flipper as parent for layout params but not attached; flipToNext adds them.
		InternalData.inflater = ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE));

		this.screenFlipper = ((ViewFlipper) findViewById(R.id.opt___menu_flipper));

		// The duplicates tool gets the session here, before any menu button can use it.
		this.duplicatesTool = new DuplicatesAbsoluteStep();
		this.duplicatesTool.init(this.session, this);

		this.accountsView = ((LinearLayout) InternalData.inflater.inflate(R.layout.opt___account, (ViewGroup) findViewById(R.id.opt___menu_flipper), false));

		this.absoluteDuplicatesView = ((LinearLayout) InternalData.inflater
			.inflate(R.layout.opt_duplicitiesabsolute, (ViewGroup) findViewById(R.id.opt___menu_flipper), false));

		this.toolboxView = ((LinearLayout) InternalData.inflater.inflate(R.layout.opt_toolbox, (ViewGroup) findViewById(R.id.opt___menu_flipper), false));

		this.menuButtonsHolder = ((LinearLayout) this.screenFlipper.findViewById(R.id.opt___menu_buttonsholder));

		// The toolbox list is built only to fill the toolbox screen, then cleared, so steps stays
		// empty until a run starts.
		initSteps(true);

		ToolboxHelper.populateToolbox(this.steps, this.toolboxView, this.session);

		this.dataStep = new EditContactStep();

		this.steps.clear();

		// Must run before any contacts load, because loadContactsForAccount caps by
		// Variables.CONTACTS_LOADMAX.
		configureMemoryLimits();
	}

	/**
	 * Picks the contact cap from the VM heap limit, taking the first matching threshold from the
	 * top. A 200 MiB heap (209,715,200 bytes) is below 256 MiB but at least 192 MiB, so the cap is
	 * 20,000. Below 16 MiB, Variables.CONTACTS_LOADMAX is left as it was and the exception dialog is shown;
	 * its OK closes the activity.
	 */
	private void configureMemoryLimits()
	{
		long maxMemory = Runtime.getRuntime().maxMemory();

		if (DebugLog.enabled)
		{
			DebugLog.logMessage("Optimizer", "rclm_10", String.valueOf(maxMemory));
		}

		if (maxMemory >= (320L * 1024L * 1024L))
		{
			Variables.CONTACTS_LOADMAX = 40000;
		}
		else if (maxMemory >= (256L * 1024L * 1024L))
		{
			Variables.CONTACTS_LOADMAX = 30000;
		}
		else if (maxMemory >= (192L * 1024L * 1024L))
		{
			Variables.CONTACTS_LOADMAX = 20000;
		}
		else if (maxMemory >= (128L * 1024L * 1024L))
		{
			Variables.CONTACTS_LOADMAX = 15000;
		}
		else if (maxMemory >= (64L * 1024L * 1024L))
		{
			Variables.CONTACTS_LOADMAX = 7000;
		}
		else if (maxMemory >= (48L * 1024L * 1024L))
		{
			Variables.CONTACTS_LOADMAX = 5000;
		}
		else if (maxMemory >= (40L * 1024L * 1024L))
		{
			Variables.CONTACTS_LOADMAX = 4000;
		}
		else if (maxMemory >= (32L * 1024L * 1024L))
		{
			Variables.CONTACTS_LOADMAX = 3000;
		}
		else if (maxMemory >= (24L * 1024L * 1024L))
		{
			Variables.CONTACTS_LOADMAX = 2000;
		}
		else if (maxMemory >= (16L * 1024L * 1024L))
		{
			Variables.CONTACTS_LOADMAX = 1000;
		}
		else
		{
			showExceptionDialog(R.string.opt_error_notenoughmemory, null);
		}
	}

	private void restartStepFlow()
	{
		// Resets the reused edit step and makes it the only entry, without a final overwrite,
		// starting at index 0.
		this.dataStep.resetState();
		this.stepIndex = 0;
		setSteps(this.dataStep, false);
		showCurrentStep();
	}

	private void inflateMainStep()
	{
		// A fresh step screen is inflated on every entry, so stepContainer, the header holder and
		// navButtons always belong to the view being shown.
		this.optMainView = ((LinearLayout) InternalData.inflater.inflate(R.layout.opt_main, (ViewGroup) findViewById(R.id.opt___menu_flipper),
			false));

		MenuDesigner.applyDefaultStyle((TextView) this.optMainView.findViewById(R.id.opt_main_layoutStepname));

		this.stepRenderer.setContainer(this.optMainView.findViewById(R.id.opt__header_holder));
		this.stepContainer = ((FrameLayout) this.optMainView.findViewById(R.id.opt_main_layoutRoot));

		Button back = (Button) this.optMainView.findViewById(R.id.opt_main_back);
		back.setOnClickListener(new OnClickListener()
		{
			public void onClick(View view)
			{
				handleButtonPress(ButtonType.back);
			}
		});

		Button cancel = (Button) this.optMainView.findViewById(R.id.opt_main_cancel);
		cancel.setOnClickListener(new OnClickListener()
		{
			public void onClick(View view)
			{
				handleButtonPress(ButtonType.cancel);
			}
		});

		Button skip = (Button) this.optMainView.findViewById(R.id.opt_main_skip);
		skip.setOnClickListener(new OnClickListener()
		{
			public void onClick(View view)
			{
				handleButtonPress(ButtonType.skip);
			}
		});

		Button next = (Button) this.optMainView.findViewById(R.id.opt_main_next);
		next.setOnClickListener(new OnClickListener()
		{
			public void onClick(View view)
			{
				handleButtonPress(ButtonType.next);
			}
		});

		// Button order here must match setButtonsEnabled's back, cancel, next, skip argument
		// mapping inside ButtonsHandler.
		this.navButtons = new ButtonsHandler(back, cancel, skip, next);
	}

	private void showFinalOverwrite()
	{
		// Shows progress sized to the contact count and hides cancel and next during the write.
		// The header and description are looked up on the activity, which works because this runs
		// after the deduplicate view is in the flipper.
		showProgress(Helper.getString(R.string.opt_screentext_finaldeletingduplicates), this.session.contacts.size(), false);

		((Button) this.deduplicateView.findViewById(R.id.opt_main_cancel)).setVisibility(View.INVISIBLE);

		((Button) this.deduplicateView.findViewById(R.id.opt_main_next)).setVisibility(View.INVISIBLE);

		final TextView header = (TextView) findViewById(R.id.opt_finaloverwrite_header);
		final TextView text = (TextView) findViewById(R.id.opt_finaloverwrite_descr);
		final Button write = (Button) this.deduplicateView.findViewById(R.id.opt_finaloverwrite_write);

		new Thread()
		{
			public void run()
			{
				try
				{
					// writeChanges returns a Boolean success flag at index 0 and the collected
					// error text at index 1.
					Object[] res = writeChanges();

					final String errText = (String) res[1];
					final boolean allOk = ((Boolean) res[0]).booleanValue();

					dismissProgress();

					runOnUiThread(new Runnable()
					{
						public void run()
						{
							try
							{
								((Button) deduplicateView.findViewById(R.id.opt_main_next)).setText(Helper.getString(R.string.opt_button_finish));
								((Button) deduplicateView.findViewById(R.id.opt_main_next)).setVisibility(View.VISIBLE);

								// On success, rate and share buttons and a formatted success
								// header appear; on failure the header lists the failed contacts.
								if (allOk)
								{
									write.setVisibility(View.VISIBLE);
									write.setText(R.string.opt_button_rateapp);
									write.setOnClickListener(new OnClickListener()
									{
										public void onClick(View v)
										{
											FinalOverwriteStep.openMarketPage();
										}
									});

									Button share = (Button) deduplicateView.findViewById(R.id.opt_finaloverwrite_share);
									share.setVisibility(View.VISIBLE);
									share.setOnClickListener(new OnClickListener()
									{
										public void onClick(View v)
										{
											Intent share = new Intent(Intent.ACTION_SEND);
											share.setType("text/plain");
											share.putExtra(Intent.EXTRA_SUBJECT, Helper.getString(R.string.app_name));
											share.putExtra(Intent.EXTRA_TEXT, Helper.getString(R.string.app_link));

											Helper.getOptimizer().startActivity(Intent.createChooser(share, Helper.getString(R.string.opt_button_share_via)));
										}
									});

									header.setVisibility(View.VISIBLE);
									header.setText(
										Html.fromHtml(
											"<b><big><font color='#fb605e'>" + Helper.getString(R.string.opt_screentext__duplicatesdeletedsuccessfully) + "</font></big></b><br /><br />"
												+ Helper.getString(R.string.opt_screentext__datasavedsuccessfully2) + " " + Helper.getString(R.string.app_name)
												+ ".<br />"
												+ Helper.getString(R.string.opt_screentext__datasavedsuccessfully3)),
											TextView.BufferType.SPANNABLE);
								}
								else
								{
									write.setVisibility(View.GONE);
									text.setVisibility(View.GONE);
									header.setVisibility(View.VISIBLE);
									header.setText(Helper.getString(R.string.opt_screentext__errorsoccured) + ":\n\n" + errText);
								}
							}
							catch (Exception ex)
							{
								if (DebugLog.enabled)
								{
									DebugLog.logMessage("Optimizer", "id_10", DebugLog.formatException(ex));
								}
							}
						}
					});
				}
				catch (Exception ex)
				{
					if (DebugLog.enabled)
					{
						DebugLog.logMessage("Optimizer", "id_20", DebugLog.formatException(ex));
					}

					// An exception from writing hides the action views and shows a generic failure
					// text.
					runOnUiThread(new Runnable()
					{
						public void run()
						{
							write.setVisibility(View.GONE);
							text.setVisibility(View.GONE);
							header.setVisibility(View.VISIBLE);
							header.setText(Helper.getString(R.string.opt_exception_finaloverwrite));
						}
					});
				}
			}
		}.start();
	}

	private Object[] writeChanges() throws Exception
	{
		StringBuilder errorText = new StringBuilder();

		boolean res = true;

		// A new saver is created for every write.
		InternalData.contactSaver = new ContactSaver();

		// Marking runs only when the menu state before this screen was duplicates processed or
		// viewed.
		if ((this.screenState.getPreviousState() == ScreenStateMachine.Screen.IntroScreenDuplicatesProcessed)
			|| (this.screenState.getPreviousState() == ScreenStateMachine.Screen.IntroScreenDuplicatesProcessedViewed))
		{
			if (DebugLog.enabled)
			{
				DebugLog.logMessage("Optimizer", "wdatp_10", String.valueOf(this.session.changeTracker.getCount()));
			}

			for (int i = 0; i < this.session.changeTracker.getCount(); i++)
			{
				ContactItem checked = this.session.changeTracker.getItem(i);
				// Only checked tracker items count. A checked, collapsed depth-1 item clears its
				// whole type group; a depth -1 item marks each of its fields removed; other depths
				// are skipped.
				if (!checked.isChecked())
				{
					continue;
				}

				if ((checked.getDepth() == 1) && (checked.isExpanded() == false))
				{
					Contact.clear(checked.getType());

					continue;
				}

				if (checked.getDepth() != -1)
				{
					continue;
				}

				for (ContactItem.ContactField field : (ArrayList<ContactItem.ContactField>) checked.getFields())
				{
					InternalData.markRemoved(checked.getType(), field.type, field.index);
				}
			}
		}
		else
		{
			assertFail("absolute write call mismatch");
		}

		this.session.orgCount = this.session.noteCount;

		// Every contact is written even after a failure: deleted ones are removed and the rest
		// saved. Example: three contacts where the second fails gives false plus one line with
		// that contact's name.
		for (int i = 0; i < this.session.contacts.size(); i++)
		{
			updateProgress(i);

			try
			{
				if (this.session.contacts.get(i).data.deleted)
				{
					InternalData.contactSaver.deleteContact(this.session.contacts.get(i));
				}
				else
				{
					InternalData.contactSaver.save(this.session.contacts.get(i));
				}
			}
			catch (Exception ex)
			{
				if (DebugLog.enabled)
				{
					DebugLog.logMessage("Optimizer", "wdatp_20", DebugLog.formatException(ex));
				}

				errorText.append(this.session.contacts.get(i).getFullName() + ": "
					+ Helper.getString(R.string.opt_screentext__processingfailed) + "\n");

				res = false;
			}
		}

		Object[] resp =
		{
			Boolean.valueOf(res), errorText.toString()
		};

		if (DebugLog.enabled)
		{
			DebugLog.logMessage("Optimizer", "wdatp_20", String.valueOf(res));
		}

		return resp;
	}

	private void inflateDeduplicate()
	{
		this.deduplicateView = ((LinearLayout) InternalData.inflater.inflate(R.layout.opt_deduplicate,
			(ViewGroup) findViewById(R.id.opt___menu_flipper), false));

		// The Finish button sends back; on the deduplicate screen every button type calls
		// startDeduplicate.
		Button next = (Button) this.deduplicateView.findViewById(R.id.opt_main_next);
		next.setOnClickListener(new OnClickListener()
		{
			public void onClick(View view)
			{
				handleButtonPress(ButtonType.back);
			}
		});

		MenuDesigner.applyDefaultStyle((TextView) this.deduplicateView.findViewById(R.id.opt_ded_layoutStepname));
	}

	private void bindAbsoluteButtons()
	{
		// Back and next on the duplicates screen feed handleButtonPress, which pages the
		// exact-duplicates tool.
		this.absBackButton = ((Button) this.absoluteDuplicatesView.findViewById(R.id.opt_abs_back));
		this.absBackButton.setOnClickListener(new OnClickListener()
		{
			public void onClick(View view)
			{
				handleButtonPress(ButtonType.back);
			}
		});

		Button next = (Button) this.absoluteDuplicatesView.findViewById(R.id.opt_abs_next);
		next.setOnClickListener(new OnClickListener()
		{
			public void onClick(View view)
			{
				handleButtonPress(ButtonType.next);
			}
		});
	}

	private void bindMenuButtons()
	{
		this.logoView = ((ImageView) findViewById(R.id.opt___menu_logo));

		final ImageView showMenu = (ImageView) findViewById(R.id.opt___menu_menuicon);
		showMenu.setOnClickListener(new OnClickListener()
		{
			public void onClick(View view)
			{
				showMainMenu(showMenu);
			}
		});

		// Opens the accounts screen; the state is set first because flipToNext picks the view by
		// state.
		this.accountsButton = ((Button) findViewById(R.id.opt___menu_accounts));
		this.accountsButton.setOnClickListener(new OnClickListener()
		{
			public void onClick(View view)
			{
				if (canInteract() == false)
				{
					return;
				}

				screenState.setState(ScreenStateMachine.Screen.AccountsScreen);
				flipToNext();
			}
		});

		this.duplicatesButton = ((Button) findViewById(R.id.opt___menu_duplicates));
		this.duplicatesButton.setOnClickListener(new OnClickListener()
		{
			public void onClick(View view)
			{
				if (canInteract() == false)
				{
					return;
				}

				// No selection or a read-only selection only shows a toast; the lock is held
				// briefly so repeated taps do not stack toasts.
				if (session.getSelection() == null)
				{
					if (isBusyBlocked() == false)
					{
						showToast(R.string.opt_screentext_menu_noaccountselected);
						clearBusy();
					}

					return;
				}

				if (session.getSelection().selected)
				{
					if (isBusyBlocked() == false)
					{
						showToast(R.string.opt_screentext_menu_readonlyaccountselected);
						clearBusy();
					}

					return;
				}

				// Not processed: the search runs on a worker thread with a progress bar of max
				// 100. Not found: the likely-duplicates tool runs directly and skipToolbox is set.
				// Processed: the tool is reset and the duplicates screen opens.
				if (screenState.isState(ScreenStateMachine.Screen.IntroScreenDuplicatesNotProcessed))
				{
					showProgress(Helper.getString(R.string.opt_screentext__searchingabsoluteduplicities), 100, false);

					new Thread()
					{
						public void run()
						{
							loadDuplicates();

							dismissProgress();
						}
					}.start();
				}
				else
				{
					if (screenState.isState(ScreenStateMachine.Screen.IntroScreenDuplicatesNotFound))
					{
						ToolboxHelper.runToolboxItem(session, new DuplicatesLikelyStep(), false);
						skipToolbox = true;
					}
					else
					{
						if ((screenState.isState(ScreenStateMachine.Screen.IntroScreenDuplicatesProcessed))
							|| (screenState.isState(ScreenStateMachine.Screen.IntroScreenDuplicatesProcessedViewed)))
						{
							duplicatesTool.resetState();

							screenState.setState(ScreenStateMachine.Screen.DuplicatesScreen);

							flipToNext();
						}
						else
						{
							assertFail("duplicates pressed");
						}
					}
				}
			}
		});

		this.deduplicateButton = ((Button) findViewById(R.id.opt___menu_deduplicate));
		// The deduplicate button starts outside the holder.
		removeDeduplicateButton();
		this.deduplicateButton.setOnClickListener(new OnClickListener()
		{
			public void onClick(View view)
			{
				if (canInteract() == false)
				{
					return;
				}

				if (session.getSelection() == null)
				{
					if (isBusyBlocked() == false)
					{
						showToast(R.string.opt_screentext_menu_noaccountselected);
						clearBusy();
					}

					return;
				}

				if (session.getSelection().selected)
				{
					if (isBusyBlocked() == false)
					{
						showToast(R.string.opt_screentext_menu_readonlyaccountselected);
						clearBusy();
					}

					return;
				}

				// Deleting duplicates requires a processed state. isBusyBlocked in the condition
				// takes the lock, the choice dialog returns the user's answer, and the lock is
				// then released before acting on Yes.
				if (screenState.isState(ScreenStateMachine.Screen.IntroScreenDuplicatesNotFound))
				{
					if (isBusyBlocked() == false)
					{
						showToast(R.string.opt_screentext__nocontactsfound);
						clearBusy();
					}

					return;
				}

				if ((isBusyBlocked()) || ((screenState.isState(ScreenStateMachine.Screen.IntroScreenDuplicatesProcessed) == false)
					&& (screenState.isState(ScreenStateMachine.Screen.IntroScreenDuplicatesProcessedViewed) == false)))
				{
					assertFail("deduplicates processed");

					return;
				}

				DialogHelper.DialogResult res = DialogHelper.showChoiceDialog(null, Helper.getString(R.string.opt_screentext_deleteduplicatesconfirm),
					DialogHelper.DialogResult.No, true);

				clearBusy();

				if (res == DialogHelper.DialogResult.Yes)
				{
					screenState.setState(ScreenStateMachine.Screen.DeduplicatesScreen);
					flipToNext();
				}
			}
		});

		Button bstartWizard = (Button) findViewById(R.id.opt___menu_advanced_wizard);
		bstartWizard.setOnClickListener(new OnClickListener()
		{
			public void onClick(View view)
			{
				if (canInteract() == false)
				{
					return;
				}

				if (session.getSelection() == null)
				{
					if (isBusyBlocked() == false)
					{
						showToast(R.string.opt_screentext_menu_noaccountselected);
						clearBusy();
					}

					return;
				}

				if (session.getSelection().selected)
				{
					if (isBusyBlocked() == false)
					{
						showToast(R.string.opt_screentext_menu_readonlyaccountselected);
						clearBusy();
					}

					return;
				}

				// With duplicates found, the user confirms before the wizard starts.
				if ((screenState.isState(ScreenStateMachine.Screen.IntroScreenDuplicatesProcessed))
					|| (screenState.isState(ScreenStateMachine.Screen.IntroScreenDuplicatesProcessedViewed)))
				{
					if (isBusyBlocked() == false)
					{
						DialogHelper.DialogResult res = DialogHelper.showChoiceDialog(null,
							Helper.getString(R.string.opt_screentext_menu_duplicatesfound), DialogHelper.DialogResult.No, true);

						clearBusy();

						if (res == DialogHelper.DialogResult.Yes)
						{
							startOptimization();
						}
					}

					return;
				}

				// Not processed starts at once when optimizationReady is set, otherwise after a
				// yes; not found starts directly.
				if (screenState.isState(ScreenStateMachine.Screen.IntroScreenDuplicatesNotProcessed))
				{
					if (optimizationReady)
					{
						startOptimization();
					}
					else
					{
						if (isBusyBlocked() == false)
						{
							new AlertDialog.Builder(Helper.getOptimizer()).setMessage(Helper.getString(R.string.opt_screentext_menu_duplicatesnotprocessed))
								.setCancelable(true).setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener()
								{
									public void onClick(DialogInterface dialog, int id)
									{
										clearBusy();
										startOptimization();
									}
								}).setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener()
								{
									public void onClick(DialogInterface dialog, int id)
									{
										clearBusy();
									}
								}).setOnCancelListener(new OnCancelListener()
								{
									public void onCancel(DialogInterface dialog)
									{
										clearBusy();
									}
								}).show();
						}
					}
				}
				else
				{
					if (screenState.isState(ScreenStateMachine.Screen.IntroScreenDuplicatesNotFound))
					{
						startOptimization();
					}
					else
					{
						assertFail("complete optimization pressed");
					}
				}
			}
		});

		// advanced menu
		Button btoolbox = (Button) findViewById(R.id.opt___menu_advanced_toolbox);
		btoolbox.setOnClickListener(new OnClickListener()
		{
			public void onClick(View view)
			{
				if (canInteract() == false)
				{
					return;
				}
				// The toolbox needs no selected account.
				screenState.setState(ScreenStateMachine.Screen.ToolboxScreen);
				flipToNext();
			}
		});

		this.editContactsButton = ((Button) findViewById(R.id.opt___menu_advanced_editcontacts));
		this.editContactsButton.setOnClickListener(new OnClickListener()
		{
			public void onClick(View view)
			{
				if (canInteract() == false)
				{
					return;
				}
				// Editing needs only a selected account; read-only accounts are not rejected here.
				if (session.getSelection() == null)
				{
					if (isBusyBlocked() == false)
					{
						showToast(R.string.opt_screentext_menu_noaccountselected);
						clearBusy();
					}

					return;
				}

				screenState.setState(ScreenStateMachine.Screen.EditScreen);
				flipToNext();
			}
		});
	}

	public void flipToPrevious()
	{
		if (DebugLog.enabled)
		{
			DebugLog.logMessage("Optimizer", "sfl_10", "");
		}

		// Busy is set while the animation runs: child 1 is disabled at start and child 0 is
		// re-enabled at the end.
		this.screenFlipper.setInAnimation(this, R.anim.in_from_left);
		this.screenFlipper.setOutAnimation(this, R.anim.out_to_right);
		this.screenFlipper.getInAnimation().setAnimationListener(new AnimationListener()
		{
			public void onAnimationEnd(Animation animation)
			{
				screenFlipper.getChildAt(0).setEnabled(true);

				busy = false;
			}

			public void onAnimationRepeat(Animation animation)
			{
			}

			public void onAnimationStart(Animation animation)
			{
				busy = true;

				screenFlipper.getChildAt(1).setEnabled(false);
			}
		});
		this.screenFlipper.showPrevious();
	}

	public void flipToNext()
	{
		if (DebugLog.enabled)
		{
			DebugLog.logMessage("Optimizer", "stl_10", "");
		}

		((LinearLayout) this.screenFlipper.getChildAt(1)).removeAllViews();

		// Fills child 1 for the state set before this call. Deduplicate and step screens are
		// inflated anew, while accounts, duplicates and toolbox views are reused.
		if (this.screenState.isState(ScreenStateMachine.Screen.AccountsScreen))
		{
			((LinearLayout) this.screenFlipper.getChildAt(1)).addView(this.accountsView);
		}
		else
		{
			if (this.screenState.isState(ScreenStateMachine.Screen.DuplicatesScreen))
			{
				((LinearLayout) this.screenFlipper.getChildAt(1)).addView(this.absoluteDuplicatesView);
			}
			else
			{
				if (this.screenState.isState(ScreenStateMachine.Screen.DeduplicatesScreen))
				{
					inflateDeduplicate();

					((LinearLayout) this.screenFlipper.getChildAt(1)).addView(this.deduplicateView);
				}
				else
				{
					if ((this.screenState.isOptimizationScreen()) || (this.screenState.isToolboxStepState()))
					{
						inflateMainStep();

						((LinearLayout) this.screenFlipper.getChildAt(1)).addView(this.optMainView);
					}
					else
					{
						if (this.screenState.isState(ScreenStateMachine.Screen.ToolboxScreen))
						{
							((LinearLayout) this.screenFlipper.getChildAt(1)).addView(this.toolboxView);
						}
						else
						{
							if (this.screenState.isState(ScreenStateMachine.Screen.EditScreen))
							{
								inflateMainStep();

								((LinearLayout) this.screenFlipper.getChildAt(1)).addView(this.optMainView);
							}
						}
					}
				}
			}
		}

		this.screenFlipper.setInAnimation(this, R.anim.in_from_right);
		this.screenFlipper.setOutAnimation(this, R.anim.out_to_left);
		this.screenFlipper.getInAnimation().setAnimationListener(new AnimationListener()
		{
			// When the slide ends, the screen's work starts: final write, duplicates list, current
			// step or edit flow. Starting earlier would race the animation's busy lock.
			public void onAnimationEnd(Animation animation)
			{
				screenFlipper.getChildAt(1).setEnabled(true);

				busy = false;

				if (screenState.isState(ScreenStateMachine.Screen.DeduplicatesScreen))
				{
					showFinalOverwrite();
				}
				else if (screenState.isState(ScreenStateMachine.Screen.DuplicatesScreen))
				{
					showDuplicatesScreen();
				}
				else if ((screenState.isOptimizationScreen()) || (screenState.isToolboxStepState()))
				{
					showCurrentStep();
				}
				else if (screenState.isState(ScreenStateMachine.Screen.EditScreen))
				{
					restartStepFlow();
				}
			}

			public void onAnimationRepeat(Animation animation)
			{
			}

			public void onAnimationStart(Animation animation)
			{
				busy = true;

				screenFlipper.getChildAt(0).setEnabled(false);
				screenFlipper.getChildAt(1).setEnabled(false);
			}
		});
		this.screenFlipper.showNext();
	}

	public void startStep(OptimizationStep step)
	{
		// One step plus a final overwrite; stepIndex is not reset here.
		setSteps(step, true);
	}

	public void backToDuplicatesState()
	{
		// Returns to the not-processed menu state and slides back.
		this.screenState.setState(ScreenStateMachine.Screen.IntroScreenDuplicatesNotProcessed);
		flipToPrevious();
	}

	private void showMainMenu(ImageView imageView)
	{
		if (canInteract() == false)
		{
			return;
		}

		// The popup opens only on menu, toolbox and accounts states. Its menu resource depends on
		// purchase status, and every handled item returns true.
		if ((this.screenState.isDuplicatesState()) || (this.screenState.isState(ScreenStateMachine.Screen.ToolboxScreen))
			|| (this.screenState.isState(ScreenStateMachine.Screen.AccountsScreen)))
		{
			PopupMenu popup = new PopupMenu(this, imageView);
			popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener()
			{
				public boolean onMenuItemClick(MenuItem item)
				{
					if (canInteract() == false)
					{
						return true;
					}

					switch (item.getItemId())
					{
						case R.id.opt_menu_main_syncsettings:
							startActivity(new Intent(Settings.ACTION_SYNC_SETTINGS));
							return true;

						case R.id.opt_menu_main_settings:
							showLoggingDialog();
							return true;

						case R.id.opt_menu_main_purchasepro:
							PurchaseFlow.requestPurchase();
							return true;

						case R.id.opt_menu_main_about:
							Optimizer.showAboutDialog();
							return true;
					}

					return false;
				}
			});
			if (PurchaseFlow.purchased)
			{
				popup.getMenuInflater().inflate(R.menu.opt_main_pro, popup.getMenu());
			}
			else
			{
				popup.getMenuInflater().inflate(R.menu.opt_main, popup.getMenu());
			}

			popup.show();
		}
	}

	// ##############################################################################
	// HELPER METHODS
	// ##############################################################################

	public void showExceptionDialog(final int msgRes, final Exception ex)
	{
		if (DebugLog.enabled)
		{
			DebugLog.logMessage("Optimizer", "demat_10", Helper.getString(msgRes) + ";" + DebugLog.formatException(ex));
		}

		try
		{
			// Non-cancelable dialog whose only button closes the activity; if the dialog cannot be
			// built, the activity is closed directly.
			if (isFinishing())
			{
				return;
			}

			if (this.progressDialog != null)
			{
				if (this.progressDialog.isShowing())
				{
					dismissProgress();
				}
			}

			runOnUiThread(new Runnable()
			{
				public void run()
				{
					new AlertDialog.Builder(Helper.getOptimizer()).setMessage(Helper.getString(msgRes)).setCancelable(false)
						.setNeutralButton(android.R.string.ok, new DialogInterface.OnClickListener()
						{
							public void onClick(DialogInterface dialog, int id)
							{
								Helper.getOptimizer().finish();
							}
						}).show();
				}
			});
		}
		catch (Exception ex2)
		{
			if (DebugLog.enabled)
			{
				DebugLog.logMessage("Optimizer", "demat_20", DebugLog.formatException(ex2));
			}

			finish();
		}
	}

	public void showToast(int msg)
	{
		// Toasts are skipped once finishing and are always posted to the UI thread.
		final int msg2 = msg;

		if (DebugLog.enabled)
		{
			DebugLog.logMessage("Optimizer", "dm_10", Helper.getString(msg));
		}

		if (isFinishing())
		{
			return;
		}

		runOnUiThread(new Runnable()
		{
			public void run()
			{
				Toast.makeText(Helper.getOptimizer(), Helper.getString(msg2), Toast.LENGTH_SHORT).show();
			}
		});
	}

	public static void assertFail(String text)
	{
		// Has an effect only while billingDisabled is set: it logs and shows a long toast.
		// Otherwise it does nothing.
		if (PurchaseFlow.billingDisabled)
		{
			if (DebugLog.enabled)
			{
				DebugLog.logMessage("Optimizer", "_assert_", text);
			}

			debugToast(text);
		}
	}

	public static void debugToast(final String text)
	{
		if (PurchaseFlow.billingDisabled)
		{
			if (DebugLog.enabled)
			{
				DebugLog.logMessage("Optimizer", "_ddt_", text);
			}

			Helper.getOptimizer().runOnUiThread(new Runnable()
			{
				public void run()
				{
					Toast.makeText(Helper.getOptimizer(), text, Toast.LENGTH_LONG).show();
				}
			});
		}
	}

	public static boolean canInteract()
	{
		// A finishing activity refuses all input; otherwise input is allowed only when not busy
		// and not loading accounts or contacts.
		if (Helper.getOptimizer().isFinishing())
		{
			if (DebugLog.enabled)
			{
				DebugLog.logMessage("Optimizer", "cui_0", "true");
			}

			return false;
		}

		// blocked while an animation/dialog is active or accounts/contacts are loading
		if ((busy == false) && (Helper.getOptimizer().screenState.isState(ScreenStateMachine.Screen.IntroScreenLoadingAccounts) == false)
			&& (Helper.getOptimizer().screenState.isState(ScreenStateMachine.Screen.IntroScreenLoadingContacts) == false))
		{
			if (DebugLog.enabled)
			{
				DebugLog.logMessage("Optimizer", "cui_10", "false");
			}

			return true;
		}

		if (DebugLog.enabled)
		{
			DebugLog.logMessage("Optimizer", "cui_10", "true");
		}

		return false;
	}

	public static boolean isBusyBlocked()
	{
		// Test-and-set: it returns true when input is blocked; otherwise it sets busy and returns
		// false, so the caller must later call clearBusy.
		if (canInteract() == false)
		{
			return true;
		}

		busy = true;

		return false;
	}

	public static void clearBusy()
	{
		busy = false;
	}

	public void showAccountContacts(final AccountInfo account)
	{
		try
		{
			// The dialog opens first with a loading header. The worker replaces the shared contact
			// loader with one filtered to this account, so the previous loader is closed.
			final Dialog dialog = new Dialog(this, android.R.style.Theme_Holo_Dialog_NoActionBar);
			dialog.setContentView(R.layout.opt___account_contacts);
			dialog.setCancelable(true);
			dialog.getWindow().setLayout(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			dialog.getWindow().setFlags(1024, 1024);

			((TextView) dialog.findViewById(R.id.opt_dialog_header)).setText(Helper.getString(R.string.opt_screentext__loadingcontacts));
			MenuDesigner.applyStyle((TextView) dialog.findViewById(R.id.opt_dialog_header), 0.85f);

			dialog.show();

			if (DebugLog.enabled)
			{
				DebugLog.logMessage("Optimizer", "sdc_10",
					account.accountName + ";" + account.accountType + ";" + String.valueOf(account.count));
			}

			showLoading(Helper.getString(R.string.opt_screentext__loadingcontacts));

			new Thread()
			{
				public void run()
				{
					try
					{
						final List list = new ArrayList();

						final Context ctx = Helper.getOptimizer();

						if (InternalData.contactCache != null)
							InternalData.contactCache.close();
						InternalData.contactCache = new ContactLoader(ctx);

						InternalData.contactCache.setFilter(account);

						// Contacts without a display name use the empty-name text; names are
						// sorted before display.
						String emptyText = CommonMethods.getEmptyText();

						while (true)
						{
							Contact contact = InternalData.contactCache.loadNext(false);
							if (contact == null)
							{
								break;
							}

							list.add(new ContactItem2(contact.getDisplayName() == null ? emptyText : contact.getDisplayName(), ""));
						}

						if (list.size() > 0)
						{
							Collections.sort(list);
						}

						dismissProgress();

						runOnUiThread(new Runnable()
						{
							@Override
							public void run()
							{
								((ListView) dialog.findViewById(R.id.opt_accountcontacts_list)).setAdapter(new ContactItemAdapter(Helper.getOptimizer(), list));

								((TextView) dialog.findViewById(R.id.opt_dialog_header)).setText(
									account.getShortLabel(ctx) + " (" + account.count + " " + Helper.getString(R.string.opt_header_items_plural) + ")");
								MenuDesigner.applyStyle((TextView) dialog.findViewById(R.id.opt_dialog_header), 0.85f);
							}
						});
					}
					catch (Exception ex)
					{
						if (DebugLog.enabled)
						{
							DebugLog.logMessage("Optimizer", "sdc_20", DebugLog.formatException(ex));
						}

						dismissProgress();

						// On failure the toast is shown and the dialog closed.
						showToast(R.string.opt_exception_loadcontacts);

						if (dialog != null)
						{
							dialog.dismiss();
						}
					}
				}
			}.start();
		}
		catch (Exception ex)
		{
			if (DebugLog.enabled)
			{
				DebugLog.logMessage("Optimizer", "sdc_30", DebugLog.formatException(ex));
			}

			showToast(R.string.opt_exception_loadcontacts);
		}
	}

	public void reloadAccounts()
	{
		if (this.session.getSelection() != null)
		{
			AccountInfo ai = this.session.getSelection();

			if (DebugLog.enabled)
			{
				DebugLog.logMessage("Optimizer", "ra_10", ai.accountName + ";" + ai.accountType + ";" + String.valueOf(ai.count)
					+ ";" + String.valueOf(this.session.contacts.size()));
			}

			// The selected account's count becomes the number of contacts in memory before the
			// list is rebuilt.
			ai.count = this.session.contacts.size();
		}

		loadAccountList(this);
	}

	public static void refreshLoggingPath()
	{
		// Updates the path text only while the logging dialog is open.
		if (loggingDialog != null)
		{
			((TextView) loggingDialog.findViewById(R.id.opt_logging_path)).setText(Helper.getString(R.string.opt_logging_pathpretext) 
				+ DebugLog.logDirectory);
		}
	}

	public static void showLoggingDialog()
	{
		loggingDialog = new Dialog(Helper.getOptimizer(), android.R.style.Theme_Holo_Dialog_NoActionBar);
		loggingDialog.setContentView(R.layout.opt_dialog_logging);
		loggingDialog.getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		loggingDialog.getWindow().setFlags(1024, 1024);
		loggingDialog.setCancelable(true);

		((TextView) loggingDialog.findViewById(R.id.opt_logging_path))
			.setText(Helper.getString(R.string.opt_logging_pathpretext) + DebugLog.logDirectory);

		Button button = (Button) loggingDialog.findViewById(R.id.opt_logging_butpath);
		button.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				// Sets the one-shot result listener before starting the directory picker with
				// request code 11111, so onActivityResult hands the result to it.
				Helper.getOptimizer().activityResultHandler = new RequestCodeListener();

				Intent intent = new Intent(Helper.getOptimizer(), DirectoryPicker.class);

				Helper.getOptimizer().startActivityForResult(intent, 11111);
			}
		});

		MenuDesigner.applyStyle((TextView) loggingDialog.findViewById(R.id.opt_settings_header), 0.85f);

		// spinner positions: 0 = level 10, 1 = level 1, 2 = level 2
		int selection;
		if (DebugLog.logLevel == 1)
		{
			selection = 1;
		}
		else if (DebugLog.logLevel == 2)
		{
			selection = 2;
		}
		else
		{
			selection = 0;
		}

		((Spinner) loggingDialog.findViewById(R.id.opt_logging_type)).setSelection(selection);

		((Button) loggingDialog.findViewById(R.id.opt_logging_butok)).setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				loggingDialog.dismiss();
			}
		});

		loggingDialog.setOnDismissListener(new DialogInterface.OnDismissListener()
		{
			public void onDismiss(DialogInterface dialog)
			{
				// The level is applied on every dismissal (OK, back or outside touch), then the
				// static reference is cleared.
				int position = ((Spinner) loggingDialog.findViewById(R.id.opt_logging_type)).getSelectedItemPosition();

				if (position == 0)
				{
					DebugLog.setLogLevel(10);
				}
				else if (position == 1)
				{
					DebugLog.setLogLevel(1);
				}
				else if (position == 2)
				{
					DebugLog.setLogLevel(2);
				}

				loggingDialog = null;
			}
		});

		loggingDialog.show();
	}
}
