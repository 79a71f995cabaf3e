/*
 * Drives the app's activity from a fresh start through the welcome page and the contacts
 * permission request to the main menu, then checks the accounts screen, the stored crash report
 * offer, the popup menu's items and the logging folder. Each test starts its own activity with
 * App.start, and most reach the menu through toMenu before working the accounts list with
 * accounts, row and choose. Answers for dialogs are queued with App.answer before the click that
 * opens them. App.waitFor runs pending work until its condition holds. Static state that a test
 * changes is reset in tearDown so that later tests start clean.
 */
package jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Environment;
import android.provider.Settings;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.Spinner;

import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.a_2;
import com.privino.optimizer.Optimizer;
import com.privino.optimizer.R;
import com.privino.optimizer.ScreenStateMachine.Screen;
import com.privino.optimizer.Variables;
import com.privino.optimizer.logging.DirectoryPicker;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.List;

import app.billing.PurchaseFlow;
import app.contacts.ContactLoader;
import app.contacts.InternalData;
import app.logging.DebugLog;
import host.App;
import host.DialogLooper;

/**
 * The start through the welcome page and the permission request to the
 * menu, the stored crash report, the accounts screen, and the menu's items.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.LEGACY)
@Config(shadows = DialogLooper.class)
public class StartAccountsMenuTest {
	/**
	 * Read and write contacts, in this order; the welcome test denies and then grants exactly
	 * these, and checks that the request names them in the same order.
	 */
	private static final String[] CONTACTS = { Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS };

	/**
	 * The activity under test, set anew by each test before any helper reads it.
	 */
	private Optimizer app;

	/**
	 * DebugLog.enabled and the purchases list are static, so a value left by one test would carry
	 * into the next.
	 */
	@After
	public void tearDown() {
		DebugLog.enabled = false;
		a_2.purchases.clear();
	}

	/**
	 * Starts and presses Next; the accounts are loaded once their list is filled and the loading
	 * dialog is gone.
	 */
	private void toMenu() throws Exception {
		// The loading dialog shown while the accounts load is the latest dialog, so waiting until
		// it is hidden means the accounts have arrived.
		app = App.start();
		App.toMenu(app);
		App.waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
	}

	private SharedPreferences prefs() {
		// The preferences file where the app keeps the crash text ("lastException"), the log
		// folder ("logDirectory") and the log level ("logLevel"); mode 0 is private.
		return app.getSharedPreferences("steps", 0);
	}

	private String text(int res) {
		return app.getString(res);
	}

	/**
	 * The accounts list, with the accounts screen shown.
	 */
	private ListView accounts() throws Exception {
		// The list fills in the background after the click, so the wait for a first child is
		// needed before rows can be searched or clicked.
		app.accountsButton.performClick();
		ListView list = app.findViewById(R.id.opt_accountcontacts_list);
		App.waitFor(() -> list.getChildCount() > 0);
		return list;
	}

	/**
	 * Returns the index of the first visible row whose texts include the account name; fails the
	 * test with that name if no row has it.
	 */
	private static int row(ListView list, String account) {
		for (int i = 0; i < list.getChildCount(); i++) {
			if (App.texts(list.getChildAt(i)).contains(account)) {
				return i;
			}
		}
		throw new AssertionError(account);
	}

	private static void choose(ListView list, String account) {
		int i = row(list, account);
		// Position and id are both the row index, as the accounts list's click handler receives
		// them.
		list.performItemClick(list.getChildAt(i), i, i);
	}

	/**
	 * Waits until the menu shows the loaded account, and checks it and the loaded contacts.
	 */
	private void waitForContacts(String account, int count) throws Exception {
		App.waitFor(() -> app.screenState.isState(Screen.IntroScreenDuplicatesNotProcessed)
			&& app.accountsButton.getText().toString().startsWith("Account:"));
		assertEquals("Account: " + account + "\n(" + count + " contacts)", app.accountsButton.getText().toString());
		assertEquals(count, app.session.contacts.size());
	}

	/**
	 * Opens the popup from the menu icon and calls its click listener with the item looked up by
	 * id; findItem returns null for an item that the popup no longer holds.
	 */
	private void menu(int item) {
		app.findViewById(R.id.opt___menu_menuicon).performClick();
		PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
		shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(item));
	}

	@Test
	public void welcomeThenPermissionThenMenu() throws Exception {
		// The first start, with no stored box, shows the welcome page, whose first text begins
		// with the name, version and description.
		app = App.start();
		String page = App.texts(app.getWindow().getDecorView()).get(0);
		assertTrue(page, page.startsWith("Optimizer\n\nVersion 1.0\n\nOptimizer cleans up the contacts"));

		// The permissions are denied and a positive answer is queued before Next, so the
		// explanation dialog that Next opens is answered and the framework request follows it.
		app.findViewById(R.id.opt_welcome_checkbox).performClick();
		shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(CONTACTS);
		App.answer(AlertDialog.BUTTON_POSITIVE);
		app.findViewById(R.id.opt_welcome_next).performClick();
		assertEquals(text(R.string.opt_permissions_askmessage), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		ShadowActivity.PermissionsRequest request = shadowOf(app).getLastRequestedPermission();
		assertEquals(101, request.requestCode);
		assertEquals(List.of(CONTACTS), List.of(request.requestedPermissions));
		// The denied request leaves the app on the welcome page.
		assertTrue(app.screenState.isState(Screen.WelcomeScreen));

		// Granted in the framework's request; the user presses Next again.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(CONTACTS);
		app.findViewById(R.id.opt_welcome_next).performClick();
		App.waitFor(() -> app.screenState.isState(Screen.IntroScreenLoadedAccounts));
		// With the permissions granted, the same Next reaches the menu and its five buttons, in
		// this order.
		assertEquals(List.of("Select account", "Find duplicates", "Optimization wizard", "Toolbox", "Edit contacts"),
			App.texts(app.findViewById(R.id.opt___menu_buttonsholder)));

		// The box is kept: the next start goes past the welcome page to the menu.
		Optimizer second = Robolectric.buildActivity(Optimizer.class).setup().get();
		// A condition that is already true runs the work the new activity posted once, so its
		// start-up has gone past the welcome check.
		App.waitFor(() -> true);
		App.waitFor(() -> second.screenState.isState(Screen.IntroScreenLoadedAccounts));
		// A start that has passed the welcome page does not build the welcome text view.
		assertNull(second.findViewById(R.id.opt_welcome_html));
	}

	@Test
	public void paidStartWaitingOnTheWelcomePageReachesThePaidMenu() throws Exception {
		// A purchase of the pro product queued before the start is what the app finds when it asks
		// for purchases.
		a_2.purchases.add(new Purchase("token", List.of("optimizer_pro")));
		app = App.start();
		// The billing answer runs while the welcome page shows.
		App.waitFor(() -> PurchaseFlow.purchased);
		assertTrue(app.screenState.isState(Screen.WelcomeScreen));

		app.findViewById(R.id.opt_welcome_next).performClick();
		App.waitFor(() -> app.screenState.isState(Screen.IntroScreenLoadedAccounts));
		// The paid menu shows the pro logo drawable, and the purchase item is gone from the popup.
		assertEquals(R.drawable.co4_pro, shadowOf(app.logoView.getDrawable()).getCreatedFromResId());
		app.findViewById(R.id.opt___menu_menuicon).performClick();
		assertNull(ShadowPopupMenu.getLatestPopupMenu().getMenu().findItem(R.id.opt_menu_main_purchasepro));
	}

	@Test
	public void storedCrashOfferedAtNextStart() throws Exception {
		app = App.start();
		// An uncaught exception on another thread is stored by the app in the preferences as its
		// message, a blank line and the stack trace.
		Thread crashing = new Thread(() -> {
			throw new IllegalStateException("boom");
		});
		crashing.start();
		crashing.join();
		assertTrue(prefs().getString("lastException", "").startsWith("boom\n\njava.lang.IllegalStateException: boom"));

		// The stored crash is offered on the second start, and the positive button sends a chooser
		// whose inner mail intent starts with the version and then the message.
		Optimizer second = Robolectric.buildActivity(Optimizer.class).setup().get();
		App.waitFor(() -> true);
		AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(text(R.string.opt_errorreport_text), shadowOf(offer).getMessage());
		offer.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		App.waitFor(() -> true);
		Intent mail = shadowOf(second).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).startsWith("1.0\n\nboom"));
		// Offered once.
		assertFalse(prefs().contains("lastException"));
	}

	@Test
	public void accountsWithCountsLongPressAndChoose() throws Exception {
		toMenu();
		// The loader in the cache right after the start; later loaders replace it, and its cursor
		// is checked at the end.
		ContactLoader started = InternalData.contactCache;
		ListView list = accounts();
		// Two accounts, each followed by its count: 8 and 4 contacts.
		assertEquals(List.of("anna@example.com", "8 contacts", "anna@work.example", "4 contacts"), App.texts(list));

		int work = row(list, "anna@work.example");
		// A long press on a row opens a dialog that lists that account's contacts under a header
		// with its count.
		list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(work), work, work);
		// The activity's accounts list uses the same id, so the dialog is found among the shown
		// dialogs as the one whose own view holds that list.
		Dialog shown = ShadowDialog.getShownDialogs().stream().filter(d -> d.findViewById(R.id.opt_accountcontacts_list) != null).findFirst().get();
		ListView contacts = shown.findViewById(R.id.opt_accountcontacts_list);
		App.waitFor(() -> contacts.getAdapter() != null);
		assertEquals(List.of("anna@work.example (4 contacts)", "Carla Rossi", "Carla Rossi", "David Lee", "David Lee"),
			App.texts(shown.getWindow().getDecorView()));
		shown.dismiss();
		// The loader created for the long-press list; choosing the home account replaces it.
		ContactLoader listed = InternalData.contactCache;

		choose(list, "anna@example.com");
		waitForContacts("anna@example.com", 8);
		// Each loader that a newer one replaces has closed its raw-contacts cursor.
		Field cursor = ContactLoader.class.getDeclaredField("cursor");
		cursor.setAccessible(true);
		assertTrue(((Cursor) cursor.get(started)).isClosed());
		assertTrue(((Cursor) cursor.get(listed)).isClosed());
		assertFalse(((Cursor) cursor.get(InternalData.contactCache)).isClosed());
	}

	@Test
	public void overTheLoadLimitWarnsAndLoadsTheLimit() throws Exception {
		toMenu();
		// The limit is lowered below the home account's 8 contacts, so choosing it goes over the
		// limit.
		Variables.CONTACTS_LOADMAX = 5;
		choose(accounts(), "anna@example.com");
		// The loading progress dialog is replaced by the warning once the count is known.
		App.waitFor(() -> !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
		AlertDialog warning = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(text(R.string.opt_screentext__loadingcontactslimited_warning), shadowOf(warning).getTitle());
		assertTrue(shadowOf(warning).getMessage().toString().endsWith(" 5 contacts will be loaded."));
		// The neutral button accepts the limit, and exactly 5 contacts are loaded.
		warning.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		waitForContacts("anna@example.com", 5);
	}

	@Test
	public void accountWithSyncOffSendsToSyncSettingsOrSkips() throws Exception {
		toMenu();
		// Sync turned off for the work account's contacts makes choosing it raise the sync
		// warning.
		ContentResolver.setSyncAutomatically(new Account("anna@work.example", "com.android.exchange"), "com.android.contacts", false);
		ListView list = accounts();

		// With a positive answer the warning opens the sync settings, and no account is selected.
		App.answer(AlertDialog.BUTTON_POSITIVE);
		choose(list, "anna@work.example");
		assertEquals(text(R.string.opt_screentext_syncwarning), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		assertEquals(Settings.ACTION_SYNC_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());
		assertNull(app.session.getSelection());

		// With a negative answer the account is loaded anyway and no activity is started.
		App.answer(AlertDialog.BUTTON_NEGATIVE);
		choose(list, "anna@work.example");
		waitForContacts("anna@work.example", 4);
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	@Test
	public void menuSyncSettingsBuyAbout() throws Exception {
		toMenu();
		menu(R.id.opt_menu_main_syncsettings);
		assertEquals(Settings.ACTION_SYNC_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());

		menu(R.id.opt_menu_main_purchasepro);
		// The purchase attempt fails without a billing connection, and its toast is posted to the
		// main looper, which has to run before the toast can be read.
		ShadowLooper.idleMainLooper();
		assertEquals(text(R.string.opt_screentext_inappfailure), ShadowToast.getTextOfLatestToast());

		menu(R.id.opt_menu_main_about);
		App.waitFor(() -> true);
		Dialog about = ShadowDialog.getLatestDialog();
		List<String> texts = App.texts(about.getWindow().getDecorView());
		assertTrue(texts.get(0).startsWith("Optimizer\n\nVersion 1.0"));
		assertEquals("Close", texts.get(1));
		// The about dialog reuses the welcome layout, so its Close is the welcome Next button.
		about.findViewById(R.id.opt_welcome_next).performClick();
		assertFalse(about.isShowing());
	}

	@Test
	public void loggingWritesToTheChosenFolder() throws Exception {
		toMenu();
		// The log folder is created under the public downloads folder, so the directory picker
		// lists it as its only entry.
		File folder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "logs");
		folder.mkdirs();
		menu(R.id.opt_menu_main_settings);
		Dialog logging = ShadowDialog.getLatestDialog();
		logging.findViewById(R.id.opt_logging_butpath).performClick();

		ShadowActivity.IntentForResult pick = shadowOf(app).getNextStartedActivityForResult();
		// The directory picker is started for a result with request code 11111, and the test
		// builds it from the same intent.
		assertEquals(11111, pick.requestCode);
		DirectoryPicker picker = Robolectric.buildActivity(DirectoryPicker.class, pick.intent).setup().get();
		ListView folders = picker.findViewById(R.id.dc_list);
		App.waitFor(() -> folders.getChildCount() > 0);
		assertEquals(List.of("logs"), App.texts(folders));
		folders.performItemClick(folders.getChildAt(0), 0, 0);
		picker.findViewById(R.id.dc_btnChoose).performClick();
		assertTrue(picker.isFinishing());
		// The result goes back cancelled and with no data, yet the folder is found in the
		// preferences below, so the picker's choice reaches the app through the preferences, not
		// through the result.
		shadowOf(app).receiveResult(pick.intent, Activity.RESULT_CANCELED, null);

		assertEquals(folder.getPath(), prefs().getString("logDirectory", null));
		assertEquals(text(R.string.opt_logging_pathpretext) + folder.getPath(), App.texts(logging.findViewById(R.id.opt_logging_path)).get(0));
		// Off until a level is chosen: nothing is written.
		assertEquals(0, folder.list().length);

		((Spinner) logging.findViewById(R.id.opt_logging_type)).setSelection(1);
		// Position 1 of the type spinner is stored as log level 1 once OK is pressed.
		App.waitFor(() -> true);
		logging.findViewById(R.id.opt_logging_butok).performClick();
		App.waitFor(() -> true);
		assertEquals(1, prefs().getInt("logLevel", 0));
		// Opening the accounts screen writes log lines, which creates one file whose name starts
		// with the app name and version.
		accounts();
		File[] logs = folder.listFiles();
		assertEquals(1, logs.length);
		assertTrue(logs[0].getName().startsWith("optimizer_1.0_"));
		assertTrue(new String(Files.readAllBytes(logs[0].toPath())).contains("Optimizer:cui_10"));
	}
}
