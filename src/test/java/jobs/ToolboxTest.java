/*
 * Checks the toolbox: the tools shown in each category group, and the account, delete, number and
 * name tools each run on the sample contacts through their own screens and the final overwrite.
 * Each test starts the app paid or unpaid with start, optionally picks an account with select, and
 * opens a tool with tool or click. The rows are checked and next and pick lead to the final
 * overwrite, where write confirms the change. The outcome is then read straight from the contacts
 * provider through column, accounts and values, not from the screens. Answers for dialogs are
 * queued with App.answer before the click that opens them.
 */
package jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentResolver;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.a_2;
import com.privino.optimizer.Optimizer;
import com.privino.optimizer.R;
import com.privino.optimizer.ScreenStateMachine.Screen;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import host.App;
import host.ContactsFixture;
import host.DialogLooper;

/**
 * The toolbox: the tools listed by category, and the account,
 * delete, number and name tools run on the sample through their own screens and the final
 * overwrite.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.LEGACY)
@Config(shadows = DialogLooper.class)
public class ToolboxTest {
	/**
	 * The sample's two accounts: the home one holds 8 contacts and the work one holds 4, which
	 * makes 12 raw contacts before any tool runs.
	 */
	private static final String HOME = "anna@example.com";
	private static final String WORK = "anna@work.example";
	private Optimizer app;
	/**
	 * Read after the start, so the queries run against the app's own contacts provider.
	 */
	private ContentResolver resolver;

	@After
	public void tearDown() {
		// The purchases are static; a paid test would otherwise leave the next test paid.
		a_2.purchases.clear();
	}

	/** Starts the app, paid or not, and goes on from the welcome page to the menu. */
	private void start(boolean paid) throws Exception {
		// The purchase has to be queued before the start, which is when the app asks for
		// purchases.
		if (paid) {
			a_2.purchases.add(new Purchase("token", List.of("optimizer_pro")));
		}
		app = App.start();
		resolver = app.getContentResolver();
		App.toMenu(app);
	}

	/** Chooses the account (0 home, 1 work) on the accounts screen and waits for its contacts. */
	private void select(int account) throws Exception {
		App.chooseAccount(app, account);
	}

	/** Opens the toolbox from the menu and clicks the tool's item. */
	private void click(String title) {
		// The toolbox's items are searched in the menu flipper by title; a title that is not shown
		// gives null and the click fails.
		app.findViewById(R.id.opt___menu_advanced_toolbox).performClick();
		find(app.findViewById(R.id.opt___menu_flipper), title).performClick();
	}

	/** Clicks the tool and waits for its screen. */
	private void tool(String title) throws Exception {
		click(title);
		shown();
	}

	/** Waits for the tool's screen that the item click started. */
	private void shown() throws Exception {
		// Tool screens without a list (such as the account chooser) count as shown once Next is
		// enabled; the other screens also need their list's adapter, which is set after the search
		// finishes.
		App.waitFor(() -> app.findViewById(R.id.opt_main_next).isEnabled() && (list() == null || list().getAdapter() != null));
	}

	/** The clickable toolbox item whose title is the given text. */
	private static View find(View view, String title) {
		// Depth first: the first view that has a click listener and a title view with exactly this
		// text, which can be the view itself, since findViewById also checks the view it is called
		// on.
		TextView header = view.findViewById(R.id.opt___account_item_title);
		if (view.hasOnClickListeners() && header != null && header.getText().toString().equals(title)) {
			return view;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				View found = find(((ViewGroup) view).getChildAt(i), title);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	private ListView list() {
		return app.findViewById(R.id.opt_advancedstep_list);
	}

	/** Clicks the row of the tool's list, which checks or unchecks it. */
	private void check(int position) {
		// A fresh row view is made for the position, so the row does not need to be on screen; its
		// click changes the row's check.
		list().getAdapter().getView(position, null, list()).performClick();
	}

	private void next() {
		app.findViewById(R.id.opt_main_next).performClick();
	}

	/** Picks a row of the account-select dialog (the target account). */
	private void pick(int position) {
		ListView accounts = ShadowDialog.getLatestDialog().findViewById(R.id.opt_selectaccount_list);
		// The row's view, position and id 0 are passed to the account-select dialog's click
		// handler.
		accounts.performItemClick(accounts.getAdapter().getView(position, null, accounts), position, 0);
	}

	/** Waits for the final overwrite's write button and returns it. */
	private Button writeButton() throws Exception {
		// The final overwrite screen is built later, so the button can be missing before it turns
		// visible.
		App.waitFor(() -> app.findViewById(R.id.opt_finaloverwrite_write) != null && app.findViewById(R.id.opt_finaloverwrite_write).getVisibility() == View.VISIBLE);
		return app.findViewById(R.id.opt_finaloverwrite_write);
	}

	/** Presses the final overwrite's write button, confirms, and waits for the written screen. */
	private void write() throws Exception {
		writeButton().performClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// The share button is visible only on the screen shown after the write, so waiting for it
		// means the write has finished.
		App.waitFor(() -> app.findViewById(R.id.opt_finaloverwrite_share).getVisibility() == View.VISIBLE);
	}

	/** The mimetype of a kind named as in the sample (name, phone, email, note, ...). */
	private static String mimetype(String kind) {
		// Phones and emails carry the suffix in their item types: "phone" gives
		// "vnd.android.cursor.item/phone_v2", while "note" gives "vnd.android.cursor.item/note".
		return "vnd.android.cursor.item/" + kind + (kind.equals("phone") || kind.equals("email") ? "_v2" : "");
	}

	/** The data1 values of one kind in the stand-in. */
	private List<String> values(String kind) {
		return column(ContactsContract.Data.CONTENT_URI, ContactsContract.Data.DATA1, ContactsContract.Data.MIMETYPE + "=?", mimetype(kind));
	}

	/** The account names of the raw contacts in the stand-in. */
	private List<String> accounts() {
		// Only rows with deleted 0 are counted, so contacts that the delete tool flags drop out;
		// there is one entry per raw contact, with its account name.
		return column(ContactsContract.RawContacts.CONTENT_URI, ContactsContract.RawContacts.ACCOUNT_NAME, "deleted=?", "0");
	}

	private List<String> column(android.net.Uri uri, String column, String selection, String arg) {
		List<String> values = new ArrayList<>();
		// The cursor is closed by the try block even when a read fails.
		try (Cursor c = resolver.query(uri, new String[] { column }, selection, new String[] { arg }, null)) {
			while (c.moveToNext()) {
				values.add(c.getString(0));
			}
		}
		return values;
	}

	/** The titles of the toolbox items in one category group. */
	private List<String> titles(int group) {
		List<String> titles = new ArrayList<>();
		ViewGroup items = app.findViewById(group);
		for (int i = 0; i < items.getChildCount(); i++) {
			// Every child of a group must hold a title view; a child without one throws here.
			titles.add(((TextView) items.getChildAt(i).findViewById(R.id.opt___account_item_title)).getText().toString());
		}
		return titles;
	}

	@Test
	public void listsToolsByCategory() throws Exception {
		start(false);
		app.findViewById(R.id.opt___menu_advanced_toolbox).performClick();
		assertTrue(app.screenState.isState(Screen.ToolboxScreen));
		assertEquals(List.of("Merge accounts", "Move contacts to an account", "Copy contacts to an account"), titles(R.id.opt_toolbox_accounts));
		assertEquals(List.of("Likely duplicates", "Merge duplicates", "Merge contacts manually"), titles(R.id.opt_toolbox_duplicates));
		assertEquals(List.of("Simplify numbers", "Fill in missing names", "Broken contacts", "Missing information", "International numbers", "Capitalization"),
			titles(R.id.opt_toolbox_optimisations));
		assertEquals(List.of("Delete contacts", "Delete fields", "Search and replace", "Website"), titles(R.id.opt_toolbox_others));
		assertEquals(List.of("Backup and migration"), titles(R.id.opt_toolbox_backuprestore));
		assertTrue(App.texts(app.findViewById(R.id.opt_toolbox_others)).contains("Delete many contacts at once."));
	}

	@Test
	public void mergesAccounts() throws Exception {
		start(true);
		tool("Merge accounts");
		LinearLayout rows = app.findViewById(R.id.opt_accountchooser_list);
		assertEquals(List.of(HOME, "8 contacts", WORK, "4 contacts"), App.texts(rows));
		rows.getChildAt(0).performClick();
		rows.getChildAt(1).performClick();
		next();
		pick(0);
		write();
		// After the merge into the home account, all 12 raw contacts (8 home and 4 work) are in
		// it.
		assertEquals(Collections.nCopies(12, HOME), accounts());
	}

	@Test
	public void movesBetweenAccounts() throws Exception {
		start(true);
		select(1);
		tool("Move contacts to an account");
		// Two of the work account's four rows are moved to home: the total stays 12, and 2 remain
		// in work.
		check(0);
		check(1);
		next();
		pick(0);
		write();
		List<String> accounts = accounts();
		assertEquals(12, accounts.size());
		assertEquals(2, Collections.frequency(accounts, WORK));
	}

	@Test
	public void copiesToAccount() throws Exception {
		start(true);
		select(1);
		tool("Copy contacts to an account");
		// One work contact is copied to home: home goes from 8 to 9 while work keeps its 4, and
		// the copy's email rows come along with it, which brings that address to 3 rows.
		check(0);
		next();
		pick(0);
		write();
		List<String> accounts = accounts();
		assertEquals(9, Collections.frequency(accounts, HOME));
		assertEquals(4, Collections.frequency(accounts, WORK));
		assertEquals(3, Collections.frequency(values("email"), "carla.rossi@work.example"));
	}

	@Test
	public void deletesContacts() throws Exception {
		start(true);
		select(0);
		// The positive answer lets the tool go on after the prompt about not having searched
		// duplicates.
		App.answer(AlertDialog.BUTTON_POSITIVE);
		tool("Delete contacts");
		assertEquals(8, list().getAdapter().getCount());
		check(0);
		next();
		write();
		// One of the 12 raw contacts is deleted, and its phone number leaves the data table with
		// it.
		assertEquals(11, accounts().size());
		assertFalse(values("phone").contains("+1 212 555 0147"));
	}

	@Test
	public void deletesFieldsOfChosenType() throws Exception {
		start(true);
		select(1);
		App.answer(AlertDialog.BUTTON_POSITIVE);
		tool("Delete fields");
		Dialog types = ShadowDialog.getLatestDialog();
		((Spinner) types.findViewById(R.id.opt_dialog_deletefieldchoose_datatype)).setSelection(11);
		// The chosen type leaves one row in the list; writing it removes all notes while the
		// nickname stays.
		types.findViewById(R.id.opt_dialog_deletefieldchoose_ok).performClick();
		App.waitFor(() -> list().getAdapter() != null && list().getAdapter().getCount() == 1);
		check(0);
		next();
		write();
		assertEquals(List.of(), values("note"));
		assertEquals(List.of("Dave"), values("nickname"));
	}

	@Test
	public void simplifiesNumbers() throws Exception {
		start(true);
		// A contact added before the account is chosen is loaded with it; its letter number is
		// listed with its digit form.
		ContactsFixture.addContact("name Flower Shop", "phone 1-800-FLOWERS");
		select(0);
		App.answer(AlertDialog.BUTTON_POSITIVE);
		tool("Simplify numbers");
		assertTrue(App.texts(list()).containsAll(List.of("Flower Shop", "1-800-FLOWERS", "1-800-3569377")));
		check(0);
		next();
		write();
		List<String> phones = values("phone");
		assertTrue(phones.contains("1-800-3569377"));
		assertFalse(phones.contains("1-800-FLOWERS"));
		// Numbers that the checked row does not cover keep their own format.
		assertTrue(phones.contains("+49 (30) 555-12-34"));
	}

	@Test
	public void fillsInEmptyNames() throws Exception {
		start(true);
		// A contact with an organization but no name is the only one that the tool lists, and the
		// write fills in its name from the organization.
		ContactsFixture.addContact("organization Acme Plumbing", "phone 555 1234");
		select(0);
		App.answer(AlertDialog.BUTTON_POSITIVE);
		tool("Fill in missing names");
		assertEquals(1, list().getAdapter().getCount());
		next();
		write();
		assertTrue(values("name").contains("Acme Plumbing"));
	}

	@Test
	public void unpaidOnlyTriesAndTheWriteButtonBuys() throws Exception {
		start(false);
		select(0);
		App.answer(AlertDialog.BUTTON_POSITIVE);
		// The negative answer makes the click refuse the tool, and the toolbox stays.
		App.answer(AlertDialog.BUTTON_NEGATIVE);
		click("Delete contacts");
		assertTrue(app.screenState.isState(Screen.ToolboxScreen));

		// Two positive answers (going on without duplicates, then the note about the full version)
		// let the same item open the tool.
		App.answer(AlertDialog.BUTTON_POSITIVE);
		App.answer(AlertDialog.BUTTON_POSITIVE);
		find(app.findViewById(R.id.opt___menu_flipper), "Delete contacts").performClick();
		shown();
		check(0);
		next();
		Button buy = writeButton();
		// Unpaid, the write button is the buy button; with no billing it shows the failure toast
		// and writes nothing, so 12 raw contacts remain.
		assertEquals(app.getString(R.string.opt_button_pay), buy.getText().toString());
		buy.performClick();
		App.waitFor(() -> app.getString(R.string.opt_screentext_inappfailure).equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(12, accounts().size());
	}

	@Test
	public void refusesWithoutAccountOrDuplicatesSearch() throws Exception {
		start(true);
		// With no account chosen, the tool is refused with a toast and the toolbox stays.
		click("Simplify numbers");
		App.waitFor(() -> true);
		assertEquals(app.getString(R.string.opt_screentext_menu_noaccountselected), ShadowToast.getTextOfLatestToast());
		assertTrue(app.screenState.isState(Screen.ToolboxScreen));

		app.onBackPressed();
		select(0);
		App.answer(AlertDialog.BUTTON_NEGATIVE);
		click("Simplify numbers");
		// The queued negative answer has been used by a dialog before the toolbox stays, so the
		// refusal came from that dialog.
		assertTrue(DialogLooper.answers.isEmpty());
		assertTrue(app.screenState.isState(Screen.ToolboxScreen));
	}

	@Test
	public void nextWithNothingCheckedAsksForContacts() throws Exception {
		start(true);
		select(1);
		tool("Move contacts to an account");
		// Next with no checked row shows a toast, keeps the move screen and leaves the step index
		// at 0.
		next();
		App.waitFor(() -> true);
		assertEquals(app.getString(R.string.opt_screentext__accountcopymove), ShadowToast.getTextOfLatestToast());
		assertTrue(app.screenState.isState(Screen.ToolboxStepScreenMassMoveCopy));
		assertEquals(0, app.stepIndex);
	}

	@Test
	public void quittingTheFieldTypeDialogReturnsToTheToolbox() throws Exception {
		start(true);
		select(1);
		App.answer(AlertDialog.BUTTON_POSITIVE);
		tool("Delete fields");
		// Quitting the type dialog goes back to the toolbox, and the note is not changed.
		ShadowDialog.getLatestDialog().findViewById(R.id.opt_dialog_deletefieldchoose_quit).performClick();
		assertTrue(app.screenState.isState(Screen.ToolboxScreen));
		assertEquals(List.of("Met at the trade fair"), values("note"));
	}
}
