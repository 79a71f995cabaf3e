/*
 * Drives Optimizer from its start through the duplicate search, the duplicates screen, deleting
 * duplicates and the optimization wizard, then checks screens, dialogs, toasts and the contacts
 * provider. Most tests reach the menu through menu(), which starts the app unless a test already
 * did, loads an account and leaves the app in the not-yet-searched menu state. After each click,
 * settle() runs the main looper through App.waitFor until worker threads have ended and no
 * progress dialog shows. A dialog that blocks in a nested loop needs its answer queued before the
 * click that opens it; other dialogs are clicked through latestAlert() once shown.
 */
package host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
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
import java.util.List;

import app.billing.PurchaseFlow;
import app.contactedit.ContactItem;
import app.steps.DuplicatesLikelyStep;
import app.steps.FinalOverwriteStep;

/**
 * From the start: the exact-duplicates search and screen (and the likely-duplicates
 * step when there are none), deleting the duplicates, and the optimization wizard behind the
 * purchase check.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.LEGACY)
@Config(shadows = DialogLooper.class)
public class DuplicatesWizardTest {
	/**
	 * Starts null in every test because JUnit makes a new instance per test; set either by menu()
	 * or by a test that changes contacts before reaching the menu.
	 */
	private Optimizer app;

	@After
	public void unpay() {
		// Clears purchases added by a test, as wizardRunsTheChosenStepsAndWrites does, so that
		// later tests run unpaid; App.start resets PurchaseFlow.purchased but not this list.
		a_2.purchases.clear();
	}

	@Test
	public void exactDuplicatesFromMenu() throws Exception {
		// Row 0 is the first account, whose contacts hold the exact duplicate pair that the
		// assertions below expect.
		menu(0);
		// The first press runs the search; progress(false) also counts dialogs already closed,
		// which matters because settle() has waited for the progress dialog to close.
		app.duplicatesButton.performClick();
		settle();
		assertTrue(progress(false).contains(app.getString(R.string.opt_screentext__searchingabsoluteduplicities)));
		assertEquals(Screen.IntroScreenDuplicatesProcessed, app.screenState.getCurrentState());
		assertTrue(app.deduplicateButton.isShown());

		// With search results present, the same button now opens the duplicates screen instead of
		// searching again.
		app.duplicatesButton.performClick();
		settle();
		assertEquals(Screen.DuplicatesScreen, app.screenState.getCurrentState());
		View screen = app.absoluteDuplicatesView;
		// The header's count of 1 matches the single checked row found below.
		assertEquals(app.getString(R.string.opt_header_selected_duplicates, 1), text(screen, R.id.opt__header_found));
		assertEquals(View.INVISIBLE, screen.findViewById(R.id.opt_abs_back).getVisibility());
		List<ContactItem> rows = rows(screen);
		assertEquals(2, rows.size());
		// The first row of the pair is expanded and unchecked, and only the second is checked.
		assertTrue(rows.get(0).isExpanded() && !rows.get(0).isChecked());
		assertTrue(rows.get(1).isChecked());
		assertEquals("John Smith", rows.get(1).getType().getFullName());

		// The select-all button unchecks everything once all is checked; Next (a single page)
		// returns to the menu with nothing left to delete.
		screen.findViewById(R.id.opt_header_butselectall).performClick();
		// The header drops from 1 to 0 once select-all has unchecked everything.
		assertEquals(app.getString(R.string.opt_header_selected_duplicates, 0), text(screen, R.id.opt__header_found));
		screen.findViewById(R.id.opt_abs_next).performClick();
		settle();
		assertEquals(Screen.IntroScreenDuplicatesProcessedViewed, app.screenState.getCurrentState());
		assertEquals(0, app.session.noteCount);
	}

	@Test
	public void withoutExactDuplicatesTheLikelyStepStartsAndUnpaidWriteOnlyBuys() throws Exception {
		// Started here instead of in menu() so the name can be changed before accounts load;
		// menu() then skips its own start because app is already set.
		app = App.start();
		// The copy of John Smith under another name is no exact duplicate, only a likely one.
		ContentValues name = new ContentValues();
		// In a StructuredName row data1 is the display name and data2 the given name; raw contact
		// 2 is the copy, the same _id that deduplicateDeletesTheCopy finds deleted.
		name.put("data1", "J. Smith");
		name.put("data2", "J.");
		app.getContentResolver().update(ContactsContract.Data.CONTENT_URI, name, "raw_contact_id=? AND mimetype=?",
			new String[] { "2", ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE });
		menu(0);
		app.duplicatesButton.performClick();
		settle();
		// With the names now different, the exact search finds nothing and the deduplicate button
		// stays hidden.
		assertEquals(Screen.IntroScreenDuplicatesNotFound, app.screenState.getCurrentState());
		assertFalse(app.deduplicateButton.isShown());

		// Unpaid, the tool is offered to try (Ok).
		App.answer(AlertDialog.BUTTON_POSITIVE);
		// This press opens a blocking dialog whose nested loop consumes the answer queued above;
		// without that answer DialogLooper throws an AssertionError.
		app.duplicatesButton.performClick();
		settle();
		assertEquals(Screen.ToolboxStepScreenOther, app.screenState.getCurrentState());
		assertTrue(app.steps.get(0) instanceof DuplicatesLikelyStep);
		List<ContactItem> rows = rows(app.optMainView);
		assertEquals(2, rows.size());
		// The group lists the changed copy before the original.
		assertEquals("J. Smith|John Smith", rows.get(0).getType().getFullName() + "|" + rows.get(1).getType().getFullName());

		// Checked as belonging together, the group leaves something to write.
		app.findViewById(R.id.opt_header_butselectall).performClick();
		app.findViewById(R.id.opt_main_next).performClick();
		settle();
		Button write = (Button) app.findViewById(R.id.opt_finaloverwrite_write);
		// Unpaid, the final step's button carries the pay text instead of the write text.
		assertEquals(app.getString(R.string.opt_button_pay), write.getText().toString());
		write.performClick();
		settle();
		// The press ends with the purchase failure toast.
		assertEquals(app.getString(R.string.opt_screentext_inappfailure), ShadowToast.getTextOfLatestToast());
		// A direct call to writeChanges returns 0, and the names below still include both members
		// of the group.
		assertEquals(0, ((FinalOverwriteStep) app.steps.get(app.stepIndex)).writeChanges());
		// names() sorts in natural String order, where upper case comes before lower case, so the
		// all-lower-case name is last.
		assertEquals(List.of("J. Smith", "John Smith", "Lisa Wong", "Maria Garcia", "Maria Garcia", "Tom Becker", "peter miller"), names("anna@example.com"));
	}

	@Test
	public void deduplicateDeletesTheCopy() throws Exception {
		menu(0);
		app.duplicatesButton.performClick();
		settle();

		// The negative answer to the confirmation leaves the app in the searched menu state with
		// nothing deleted.
		App.answer(AlertDialog.BUTTON_NEGATIVE);
		app.deduplicateButton.performClick();
		settle();
		assertEquals(Screen.IntroScreenDuplicatesProcessed, app.screenState.getCurrentState());

		// The positive answer deletes, and the app moves on to the deduplication screen.
		App.answer(AlertDialog.BUTTON_POSITIVE);
		app.deduplicateButton.performClick();
		settle();
		assertEquals(Screen.DeduplicatesScreen, app.screenState.getCurrentState());
		// The success texts, rate and share; nothing of the progress.
		assertEquals(List.of("Delete duplicates", "The duplicates were deleted successfully.\n\nThank you for using Optimizer.\n"
			+ "If you like it, please rate it or share it with your friends.", "Rate the app", "Share", "Finish"), App.texts((View) app.findViewById(R.id.opt_ded_layoutStepname).getParent()));
		// Six names remain where the tests without deletion count seven; the copy's name is the
		// one missing.
		assertEquals(List.of("John Smith", "Lisa Wong", "Maria Garcia", "Maria Garcia", "Tom Becker", "peter miller"), names("anna@example.com"));
		// The copy, raw contact 2, is gone from the raw contacts table.
		try (Cursor c = query(ContactsContract.RawContacts.CONTENT_URI, "_id=?", "2")) {
			assertEquals(0, c.getCount());
		}
		// The kept raw contact 1 still has all 6 of its data rows.
		try (Cursor c = query(ContactsContract.Data.CONTENT_URI, "raw_contact_id=?", "1")) {
			assertEquals(6, c.getCount());
		}
		// The other account's 4 named contacts are untouched.
		assertEquals(4, names("anna@work.example").size());

		app.findViewById(R.id.opt_main_next).performClick();
		settle();
		// After Next the menu goes back to its not-yet-searched state.
		assertEquals(Screen.IntroScreenDuplicatesNotProcessed, app.screenState.getCurrentState());
	}

	@Test
	public void unpaidWizardOnlyOffersToBuy() throws Exception {
		menu(0);
		// Queued for the first blocking dialog that the wizard's path opens; the failure toast
		// asserted below follows its click.
		App.answer(AlertDialog.BUTTON_POSITIVE);
		app.findViewById(R.id.opt___menu_advanced_wizard).performClick();
		// Without a duplicate search the wizard asks first.
		latestAlert().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		settle();
		AlertDialog offer = latestAlert();
		assertEquals(Html.fromHtml(app.getString(R.string.opt_screentext_inappquestion), 0).toString(), shadowOf(offer).getMessage().toString());
		assertEquals(app.getString(R.string.opt_button_pay), offer.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
		// The offer has no negative button, so paying is its only choice.
		assertEquals(View.GONE, offer.getButton(AlertDialog.BUTTON_NEGATIVE).getVisibility());
		assertEquals(app.getString(R.string.opt_screentext_inappfailure), ShadowToast.getTextOfLatestToast());
		assertEquals(Screen.IntroScreenDuplicatesNotProcessed, app.screenState.getCurrentState());
		assertTrue(app.steps.isEmpty());
		// The account still has its 7 named contacts.
		assertEquals(7, names("anna@example.com").size());
	}

	@Test
	public void wizardRunsTheChosenStepsAndWrites() throws Exception {
		// Registered before the app starts, so that PurchaseFlow.purchased is already true once
		// the menu is reached.
		a_2.purchases.add(new Purchase("token", List.of("optimizer_pro")));
		menu(0);
		assertTrue(PurchaseFlow.purchased);

		// No step chosen: the wizard does not start.
		chooseSteps(new int[0]);
		assertEquals(Screen.IntroScreenDuplicatesNotProcessed, app.screenState.getCurrentState());
		assertTrue(app.steps.isEmpty());

		// Simplify numbers and capitalization, of the eight steps offered.
		chooseSteps(new int[] { 0, 7 });
		settle();
		assertEquals(Screen.OptimizationScreen, app.screenState.getCurrentState());
		// Header reads step 1 of 2, for the two steps kept.
		assertEquals(app.getString(R.string.opt_screentext__stepsof, 1, 2), text(app.optMainView, R.id.opt__header_steps));
		assertEquals(app.getString(R.string.opt_steps_simplifynumbers), text(app.optMainView, R.id.opt_main_layoutStepname));
		app.findViewById(R.id.opt_main_next).performClick();
		settle();
		assertEquals(app.getString(R.string.opt_screentext__stepsof, 2, 2), text(app.optMainView, R.id.opt__header_steps));
		// The second step, capitalization, lists the all-lower-case name first.
		assertEquals("peter miller", rows(app.optMainView).get(0).getType().getFullName());
		app.findViewById(R.id.opt_header_butselectall).performClick();
		app.findViewById(R.id.opt_main_next).performClick();
		settle();

		// After the last chosen step the wizard shows its final write step.
		assertTrue(app.steps.get(app.stepIndex) instanceof FinalOverwriteStep);
		Button write = (Button) app.findViewById(R.id.opt_finaloverwrite_write);
		// Paid, the button carries the write text instead of the pay text.
		assertEquals(app.getString(R.string.opt_button_write), write.getText().toString());
		write.performClick();
		// The write confirmation is not answered through DialogLooper, so its positive button is
		// clicked directly once shown.
		latestAlert().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		settle();
		assertTrue(text(app.optMainView, R.id.opt_finaloverwrite_header).startsWith(app.getString(R.string.opt_screentext__datasavedsuccessfully)));
		// The lower-case name now appears capitalized; the duplicate pair is still there because
		// no duplicate step ran.
		assertEquals(List.of("John Smith", "John Smith", "Lisa Wong", "Maria Garcia", "Maria Garcia", "Peter Miller", "Tom Becker"), names("anna@example.com"));
		try (Cursor c = query(ContactsContract.Data.CONTENT_URI, "raw_contact_id=? AND mimetype=?", "5", ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)) {
			c.moveToFirst();
			// Raw contact 5 holds that name; data2 (given) and data3 (family) are both
			// capitalized.
			assertEquals("Peter|Miller", c.getString(c.getColumnIndex("data2")) + "|" + c.getString(c.getColumnIndex("data3")));
		}
	}

	@Test
	public void menuJobsNeedAnAccount() throws Exception {
		app = App.start();
		// Stops at the loaded-accounts menu without choosing an account.
		app.findViewById(R.id.opt_welcome_next).performClick();
		settle();
		for (View button : new View[] { app.duplicatesButton, app.findViewById(R.id.opt___menu_advanced_wizard) }) {
			// Reset on each pass so that the toast asserted comes from this button's click and not
			// from the one before.
			ShadowToast.reset();
			button.performClick();
			settle();
			assertEquals(app.getString(R.string.opt_screentext_menu_noaccountselected), ShadowToast.getTextOfLatestToast());
			assertEquals(Screen.IntroScreenLoadedAccounts, app.screenState.getCurrentState());
		}
	}

	/**
	 * Opens the wizard from the menu, keeps the steps at the given rows of the step chooser and
	 * confirms it.
	 */
	private void chooseSteps(int[] kept) throws Exception {
		// Queued before the clicks, because the step chooser blocks in a nested loop and takes
		// this answer.
		DialogLooper.answers.add(() -> {
			Dialog chooser = ShadowDialog.getLatestDialog();
			ListView list = (ListView) chooser.findViewById(R.id.opt_stepschoosing_list);
			// kept must be ascending: k advances only when kept[k] equals i, so for an unsorted
			// array later entries never match and their rows get clicked. With {0, 7} over 8 rows,
			// rows 1 to 6 are clicked; with an empty array every row is.
			for (int i = 0, k = 0; i < list.getCount(); i++) {
				if (k < kept.length && kept[k] == i) {
					k++;
				} else {
					// Views come from the adapter so rows below the visible part of the list get
					// clicked as well.
					list.getAdapter().getView(i, null, list).performClick();
				}
			}
			chooser.findViewById(R.id.opt_stepschoosing_but).performClick();
		});
		app.findViewById(R.id.opt___menu_advanced_wizard).performClick();
		// The wizard first asks a question that is clicked directly; its click then opens the
		// chooser that takes the queued answer.
		latestAlert().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		settle();
	}

	/**
	 * From the start to the menu with the given account (0 Google, 1 Exchange) loaded.
	 */
	private void menu(int account) throws Exception {
		// Reuses an app that a test has already started and changed.
		if (app == null) {
			app = App.start();
		}
		App.toMenu(app);
		App.chooseAccount(app, account);
		settle();
		assertEquals(Screen.IntroScreenDuplicatesNotProcessed, app.screenState.getCurrentState());
	}

	/**
	 * Runs the main looper until the app's worker threads have ended, their messages have run and
	 * no progress dialog is left.
	 */
	private static void settle() throws Exception {
		// An empty list means no progress dialog is still showing; App.waitFor also requires the
		// worker threads to have ended.
		App.waitFor(() -> progress(true).isEmpty());
	}

	/**
	 * The texts of the progress dialogs shown so far, or of those still showing.
	 */
	private static List<String> progress(boolean showing) {
		List<String> texts = new ArrayList<>();
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			// With showing false, dismissed progress dialogs count too.
			if (dialog instanceof ProgressDialog && (dialog.isShowing() || !showing)) {
				texts.addAll(App.texts(dialog.getWindow().getDecorView()));
			}
		}
		return texts;
	}

	private static AlertDialog latestAlert() {
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	private static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	private static List<ContactItem> rows(View screen) {
		// Rows are read from the list's items, so rows outside the visible area are included.
		ListView list = (ListView) screen.findViewById(R.id.opt_advancedstep_list);
		List<ContactItem> rows = new ArrayList<>();
		for (int i = 0; i < list.getCount(); i++) {
			rows.add((ContactItem) list.getItemAtPosition(i));
		}
		return rows;
	}

	private Cursor query(android.net.Uri uri, String selection, String... args) {
		return app.getContentResolver().query(uri, null, selection, args, null);
	}

	/**
	 * Display names of the account's named raw contacts in the stand-in, sorted.
	 */
	private List<String> names(String account) {
		List<String> names = new ArrayList<>();
		// Rows marked deleted are left out.
		try (Cursor c = query(ContactsContract.RawContacts.CONTENT_URI, "account_name=? AND deleted=?", account, "0")) {
			while (c.moveToNext()) {
				// Raw contacts without a display name are skipped.
				if (c.getString(c.getColumnIndex("display_name")) != null) {
					names.add(c.getString(c.getColumnIndex("display_name")));
				}
			}
		}
		// A null comparator sorts by natural String order.
		names.sort(null);
		return names;
	}
}
