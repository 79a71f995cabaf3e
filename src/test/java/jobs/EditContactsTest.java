/*
 * Tests the edit-contacts step: the contact list of the first account, the contact editor dialog,
 * adding, deleting, copying and moving contacts. Before each test the app is started and walked
 * through the menu to that list. Each test clicks views, lets the main looper run with
 * App.waitFor(() -> true), and then reads the contacts provider directly through the application's
 * ContentResolver. row() builds row views from the list's adapter, so rows outside the visible
 * area are found too. Dialogs here are clicked directly once shown, and none is answered through
 * the DialogLooper queue.
 */
package jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.ViewFlipper;

import app.contactedit.ContactEditDialog;
import com.privino.optimizer.Optimizer;
import com.privino.optimizer.R;

import host.App;
import host.DialogLooper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPopupMenu;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Edit contacts: the list of the chosen account, the contact editor (fields, rows, photo),
 * adding, deleting, copying and moving a contact, each checked in the contacts stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.LEGACY)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = DialogLooper.class)
public class EditContactsTest {
	/**
	 * A fresh app for every test, set by openEditContacts.
	 */
	private Optimizer opt;

	@Before
	public void openEditContacts() throws Exception {
		opt = openEditContactsStep();
	}

	/**
	 * Starts the app and walks from the welcome page to the menu with the first account
	 * (anna@example.com, 8 contacts) loaded.
	 */
	static Optimizer openMenuWithAccount() throws Exception {
		// ContactEditDialog.showing is static, so it keeps its value from an earlier test in the
		// same JVM unless reset before the app starts.
		ContactEditDialog.showing = false;
		Optimizer opt = App.start();
		App.toMenu(opt);
		// Row 0 is the first account, whose 8 contacts the counts in these tests start from.
		App.chooseAccount(opt, 0);
		return opt;
	}

	/**
	 * From the start to the edit contacts list of the first account.
	 */
	static Optimizer openEditContactsStep() throws Exception {
		Optimizer opt = openMenuWithAccount();
		opt.findViewById(R.id.opt___menu_advanced_editcontacts).performClick();
		// Runs posted messages and any menu slide first; waitForStep then waits for the step's
		// list.
		App.waitFor(() -> true);
		waitForStep(opt);
		return opt;
	}

	/**
	 * Waits until the step's worker has filled the list and closed its progress dialog.
	 */
	static void waitForStep(Optimizer opt) throws InterruptedException {
		// Needs the list to exist with an adapter and the latest dialog closed; reading the latest
		// dialog means this assumes a dialog has been shown.
		App.waitFor(() -> list(opt) != null && list(opt).getAdapter() != null && !ShadowDialog.getLatestDialog().isShowing());
	}

	static ListView list(Optimizer opt) {
		return opt.findViewById(R.id.opt_advancedstep_list);
	}

	/**
	 * The list row that shows the text, as the list's adapter makes it (with its listeners), so
	 * that rows below the screen are found too.
	 */
	static View row(ListView list, String text) {
		// getView with a null view makes a new row each time, with the adapter's listeners, so a
		// click on it acts as a click on that list row.
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			// The first row whose texts contain the string is returned.
			if (App.texts(row).contains(text)) {
				return row;
			}
		}
		throw new AssertionError("no row " + text);
	}

	static String header(Optimizer opt) {
		return ((TextView) opt.findViewById(R.id.opt__header_found)).getText().toString();
	}

	private Dialog openEditor(String name) throws Exception {
		row(list(opt), name).performClick();
		App.waitFor(() -> true);
		return ShadowDialog.getLatestDialog();
	}

	private static void type(Dialog dialog, int id, String text) {
		((EditText) dialog.findViewById(id)).setText(text);
	}

	private static void typeInRow(ViewGroup table, int row, int id, String text) {
		((EditText) table.getChildAt(row).findViewById(id)).setText(text);
	}

	/**
	 * The raw contacts (_id) of an account whose display name is the given one.
	 */
	static List<Long> rawContacts(String displayName, String accountName) {
		List<Long> ids = new ArrayList<>();
		// Both display name and account must match, so the list can hold several ids or none.
		try (Cursor c = resolver().query(RawContacts.CONTENT_URI, new String[] { "_id" }, "display_name=? AND account_name=?",
				new String[] { displayName, accountName }, null)) {
			while (c.moveToNext()) {
				ids.add(c.getLong(0));
			}
		}
		return ids;
	}

	/**
	 * The values of one column of a raw contact's data rows of one kind.
	 */
	static List<String> data(long rawContactId, String mimetype, String column) {
		List<String> values = new ArrayList<>();
		// Values come in the order the provider returns the data rows.
		try (Cursor c = resolver().query(Data.CONTENT_URI, new String[] { column }, "raw_contact_id=? AND mimetype=?",
				new String[] { Long.toString(rawContactId), mimetype }, null)) {
			while (c.moveToNext()) {
				values.add(c.getString(0));
			}
		}
		return values;
	}

	static int count(String accountName) {
		// Counts every raw contact row of the account, with no filter on deleted or on having a
		// name.
		try (Cursor c = resolver().query(RawContacts.CONTENT_URI, null, "account_name=?", new String[] { accountName }, null)) {
			return c.getCount();
		}
	}

	static ContentResolver resolver() {
		return RuntimeEnvironment.getApplication().getContentResolver();
	}

	@Test
	public void editorSavesChangedFieldsAndRowsOnlyOnOk() throws Exception {
		// The id is read before the edit, because the display name changes.
		long lisa = rawContacts("Lisa Wong", "anna@example.com").get(0);

		Dialog editor = openEditor("Lisa Wong");
		editor.findViewById(R.id.opt_cediticon_name).performClick();
		App.waitFor(() -> true);
		type(editor, R.id.opt_contedit_namelast, "Wong-Li");
		// Cancel discards the typed family name, so the name row still shows the old display name.
		editor.findViewById(R.id.opt_dialog_contactedit_cancel).performClick();
		App.waitFor(() -> true);
		assertEquals(List.of("Lisa Wong"), data(lisa, "vnd.android.cursor.item/name", "data1"));

		editor = openEditor("Lisa Wong");
		editor.findViewById(R.id.opt_cediticon_name).performClick();
		App.waitFor(() -> true);
		type(editor, R.id.opt_contedit_namelast, "Wong-Li");
		ViewGroup phones = editor.findViewById(R.id.opt_contedit_phonestable);
		// In each table the first data row is at index 1: the website table gets its first row at
		// 1 after one add, and here the added phone lands at 2 after the existing one.
		typeInRow(phones, 1, R.id.opt_contedit_phone_value, "+49 30 5551234");
		editor.findViewById(R.id.opt_style_conteditaddphone).performClick();
		App.waitFor(() -> true);
		typeInRow(phones, 2, R.id.opt_contedit_phone_value, "+49 170 1112223");
		((ViewGroup) editor.findViewById(R.id.opt_contedit_emailstable)).getChildAt(1).findViewById(R.id.opt_contedit_email_delete).performClick();
		App.waitFor(() -> true);
		editor.findViewById(R.id.opt_style_conteditaddwebsite).performClick();
		App.waitFor(() -> true);
		typeInRow(editor.findViewById(R.id.opt_contedit_websitestable), 1, R.id.opt_contedit_website_value, "https://lisa.example.com");
		editor.findViewById(R.id.opt_dialog_contactedit_ok).performClick();
		App.waitFor(() -> true);

		// data1 holds the rebuilt display name and data3 the family name.
		assertEquals(List.of("Lisa Wong-Li"), data(lisa, "vnd.android.cursor.item/name", "data1"));
		assertEquals(List.of("Wong-Li"), data(lisa, "vnd.android.cursor.item/name", "data3"));
		// The existing phone, now changed, comes before the added one.
		assertEquals(List.of("+49 30 5551234", "+49 170 1112223"), data(lisa, "vnd.android.cursor.item/phone_v2", "data1"));
		assertEquals(List.of(), data(lisa, "vnd.android.cursor.item/email_v2", "data1"));
		assertEquals(List.of("https://lisa.example.com"), data(lisa, "vnd.android.cursor.item/website", "data1"));
		// The list shows the new name after OK.
		assertNotNull(row(list(opt), "Lisa Wong-Li"));
	}

	@Test
	public void photoPickedThroughTheActivityResultIsSavedAndCanBeRemoved() throws Exception {
		long lisa = rawContacts("Lisa Wong", "anna@example.com").get(0);
		// A 40x30 PNG in a temporary file serves as the picked image.
		File file = File.createTempFile("photo", ".png");
		try (FileOutputStream out = new FileOutputStream(file)) {
			Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}

		Dialog editor = openEditor("Lisa Wong");
		editor.findViewById(R.id.opt_contedit_picture).performClick();
		App.waitFor(() -> true);
		PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
		// The menu offers a single item here.
		assertEquals(1, menu.getMenu().size());
		// The item click goes straight to the listener the shadow recorded.
		shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(R.id.opt_menu_contdialog_photo_add));
		App.waitFor(() -> true);
		IntentForResult picker = shadowOf(opt).getNextStartedActivityForResult();
		// The started intent wraps the ACTION_GET_CONTENT intent under EXTRA_INTENT.
		assertEquals(Intent.ACTION_GET_CONTENT, ((Intent) picker.intent.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
		// The result goes back under the same request, with the file's URI as its data.
		shadowOf(opt).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
		App.waitFor(() -> true);
		editor.findViewById(R.id.opt_dialog_contactedit_ok).performClick();
		App.waitFor(() -> true);

		// The stand-in's photo_dimensions gives 720: the picked image is scaled to it.
		try (Cursor c = resolver().query(Data.CONTENT_URI, new String[] { "data15" }, "raw_contact_id=? AND mimetype=?",
				new String[] { Long.toString(lisa), "vnd.android.cursor.item/photo" }, null)) {
			assertTrue(c.moveToFirst());
			byte[] jpeg = c.getBlob(0);
			// The 40 pixel wide image comes back 720 wide, and the photo row's data15 holds the
			// encoded bytes.
			assertEquals(720, BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length).getWidth());
		}

		editor = openEditor("Lisa Wong");
		editor.findViewById(R.id.opt_contedit_picture).performClick();
		App.waitFor(() -> true);
		menu = ShadowPopupMenu.getLatestPopupMenu();
		// Removing the photo and pressing OK deletes the photo row entirely.
		shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(R.id.opt_menu_contdialog_photo_remove));
		App.waitFor(() -> true);
		editor.findViewById(R.id.opt_dialog_contactedit_ok).performClick();
		App.waitFor(() -> true);
		assertEquals(List.of(), data(lisa, "vnd.android.cursor.item/photo", "_id"));
	}

	@Test
	public void addedContactIsSavedInTheAccount() throws Exception {
		opt.findViewById(R.id.opt_header_butaddcontact).performClick();
		App.waitFor(() -> true);
		Dialog editor = ShadowDialog.getLatestDialog();
		// First and last name typed into the editor of a new contact.
		type(editor, R.id.opt_contedit_namefirst, "Nina");
		type(editor, R.id.opt_contedit_namelast, "Berg");
		editor.findViewById(R.id.opt_style_conteditaddphone).performClick();
		App.waitFor(() -> true);
		typeInRow(editor.findViewById(R.id.opt_contedit_phonestable), 1, R.id.opt_contedit_phone_value, "+49 40 123456");
		editor.findViewById(R.id.opt_dialog_contactedit_ok).performClick();
		App.waitFor(() -> true);

		List<Long> nina = rawContacts("Nina Berg", "anna@example.com");
		assertEquals(1, nina.size());
		assertEquals(List.of("+49 40 123456"), data(nina.get(0), "vnd.android.cursor.item/phone_v2", "data1"));
		// The header counts 9, the first account's 8 plus the new one.
		assertEquals("Showing 9 contacts", header(opt));
	}

	@Test
	public void emptyNewContactIsNotSaved() throws Exception {
		opt.findViewById(R.id.opt_header_butaddcontact).performClick();
		App.waitFor(() -> true);
		Dialog editor = ShadowDialog.getLatestDialog();
		// An added but empty phone row is not enough for the contact to be saved.
		editor.findViewById(R.id.opt_style_conteditaddphone).performClick();
		App.waitFor(() -> true);
		editor.findViewById(R.id.opt_dialog_contactedit_ok).performClick();
		App.waitFor(() -> true);

		// Count and header both stay at 8.
		assertEquals(8, count("anna@example.com"));
		assertEquals("Showing 8 contacts", header(opt));
	}

	@Test
	public void deleteAsksAndDeletesOnYes() throws Exception {
		// The same delete view is clicked twice; NEGATIVE on the first question keeps the contact.
		View delete = row(list(opt), "Tom Becker").findViewById(R.id.opt_contactsrow_delete);
		delete.performClick();
		App.waitFor(() -> true);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		App.waitFor(() -> true);
		assertEquals(1, rawContacts("Tom Becker", "anna@example.com").size());

		delete.performClick();
		App.waitFor(() -> true);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		App.waitFor(() -> true);
		assertEquals(0, rawContacts("Tom Becker", "anna@example.com").size());
		// After YES the account holds 7 raw contacts and the header shows the same count.
		assertEquals(7, count("anna@example.com"));
		assertEquals("Showing 7 contacts", header(opt));
	}

	@Test
	public void copyToAnotherAccountKeepsTheOriginal() throws Exception {
		// A long press opens the menu with the copy and move actions.
		row(list(opt), "Tom Becker").performLongClick();
		App.waitFor(() -> true);
		Dialog menu = ShadowDialog.getLatestDialog();
		menu.findViewById(R.id.opt_dialog_longclick_copytoaccount).performClick();
		App.waitFor(() -> true);
		ListView accounts = ShadowDialog.getLatestDialog().findViewById(R.id.opt_selectaccount_list);
		// The first row of the account chooser is the other account with its 4 contacts.
		assertEquals(List.of("anna@work.example", "4 contacts"), App.texts(accounts.getChildAt(0)));
		shadowOf(accounts).performItemClick(0);
		App.waitFor(() -> true);

		// The copy in the other account keeps the phone number of the original.
		long copy = rawContacts("Tom Becker", "anna@work.example").get(0);
		assertEquals(List.of("030 9876543"), data(copy, "vnd.android.cursor.item/phone_v2", "data1"));
		assertEquals(1, rawContacts("Tom Becker", "anna@example.com").size());
		// The original stays in the list, so the header still shows 8.
		assertEquals("Showing 8 contacts", header(opt));
	}

	@Test
	public void moveToAnotherAccountTakesTheContactOutOfTheList() throws Exception {
		row(list(opt), "Tom Becker").performLongClick();
		App.waitFor(() -> true);
		ShadowDialog.getLatestDialog().findViewById(R.id.opt_dialog_longclick_movetoaccount).performClick();
		App.waitFor(() -> true);
		shadowOf((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.opt_selectaccount_list)).performItemClick(0);
		App.waitFor(() -> true);

		// The moved contact keeps its phone number in the other account.
		long moved = rawContacts("Tom Becker", "anna@work.example").get(0);
		assertEquals(List.of("030 9876543"), data(moved, "vnd.android.cursor.item/phone_v2", "data1"));
		assertEquals(List.of(), rawContacts("Tom Becker", "anna@example.com"));
		assertEquals(7, count("anna@example.com"));
		// The source account and the header both drop to 7.
		assertEquals("Showing 7 contacts", header(opt));
	}
}
