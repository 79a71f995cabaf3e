/*
 * Robolectric tests that drive the app's toolbox tools on the sample contacts and read back what
 * the contacts provider then holds. The open helper optionally records a paid purchase in the
 * static a_2.purchases list and starts the app. It then adds any extra fixture rows, walks through
 * the menu and the toolbox, and clicks the named tool. After that, check, click and write act on
 * the step screen now shown, settle lays that screen out after each action, and stored queries the
 * provider. The last tests instead call step classes directly: SearchPattern,
 * InternationalizationStep through reflection, and MergingStep.copyMissingFields. The app field
 * and a_2.purchases are shared, so open must come before any screen helper, and tearDown must
 * empty the purchases.
 */
package jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentResolver;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.a_2;
import com.privino.optimizer.Optimizer;
import com.privino.optimizer.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import app.contact.Contact;
import app.contactdata.ContactEmailItem;
import app.contactdata.ContactValueItem;
import app.contacts.CountryCodeLoader.CountryCode;
import app.contacts.Helper;
import app.steps.InternationalizationStep;
import app.steps.MergingStep;
import app.steps.SearchReplaceStep.SearchPattern;
import host.App;
import host.ContactsFixture;
import host.DialogLooper;

/**
 * The toolbox's cleanup and merge tools, each run on the sample through its own screen from the
 * toolbox and then written by the final overwrite.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.LEGACY)
@Config(shadows = DialogLooper.class)
public class ToolboxToolsTest {
	/**
	 * Set by open and read by every screen helper; a second open in the same test replaces it with
	 * a freshly started app.
	 */
	private Optimizer app;

	@After
	public void tearDown() {
		// The purchases list is static, so without this a paid test would leave the pro purchase
		// in place and the next test, such as the unpaid one, would start as paid.
		a_2.purchases.clear();
	}

	/**
	 * Starts the app, picks the first account, opens the toolbox and runs the tool with the given
	 * title there, answering that duplicates were not searched with Yes (and, unpaid, the note
	 * with Ok). The rows given, in the sample's format, make one more contact in that account, and
	 * one more after each "contact" row among them.
	 */
	private void open(String tool, boolean paid, String... contact) throws Exception {
		if (paid) {
			// Added before App.start, so the purchase is already listed when the app starts.
			a_2.purchases.add(new Purchase("token", List.of("optimizer_pro")));
		}
		app = App.start();
		// With no rows given, only the sample's own contacts are present.
		if (contact.length > 0) {
			ContactsFixture.addContact(contact);
		}
		App.toMenu(app);
		App.chooseAccount(app, 0);
		app.findViewById(R.id.opt___menu_advanced_toolbox).performClick();
		settle();
		// Answers the question about duplicates not having been searched; an unpaid run then shows
		// one more note, answered next.
		App.answer(AlertDialog.BUTTON_POSITIVE);
		if (!paid) {
			App.answer(AlertDialog.BUTTON_POSITIVE);
		}
		((View) find(app.findViewById(R.id.opt___menu_flipper), tool).getParent()).performClick();
		settle();
	}

	/**
	 * Lets the app finish what it started, then lays the screen out tall enough for every list
	 * row to exist.
	 */
	private void settle() throws Exception {
		App.waitFor(() -> true);
		View screen = app.getWindow().getDecorView();
		// The exact 480 by 4000 pixel layout matters because a ListView only creates child views
		// for rows that fit its height, and check walks those children.
		screen.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
		screen.layout(0, 0, 480, 4000);
	}

	/**
	 * Depth-first search for the first TextView (Buttons included) whose whole text equals the
	 * given text, or null when none matches.
	 */
	private static TextView find(View view, String text) {
		if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) {
			return (TextView) view;
		}
		// The instanceof test in the condition ends the loop at once for leaf views.
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			TextView found = find(((ViewGroup) view).getChildAt(i), text);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	/**
	 * Joins every text of the step screen with "|", so assertions can require neighbouring texts
	 * in order, such as a name followed by "Original".
	 */
	private String screen() {
		return String.join("|", App.texts(app.optMainView));
	}

	/** Clicks the first row of the step's list that shows the text (a row click toggles its box). */
	private void check(String text) throws Exception {
		// Only rows that settle laid out exist as children here; a row beyond the measured height
		// would not be found.
		ListView list = app.optMainView.findViewById(R.id.opt_advancedstep_list);
		for (int i = 0; i < list.getChildCount(); i++) {
			if (find(list.getChildAt(i), text) != null) {
				list.getChildAt(i).performClick();
				// Stops at the first match, so a text shown in several rows toggles only the
				// topmost of them.
				break;
			}
		}
		settle();
	}

	private void click(int id) throws Exception {
		app.optMainView.findViewById(id).performClick();
		settle();
	}

	/** Next to the final overwrite, Write, Yes; waits for the written result. */
	private void write() throws Exception {
		click(R.id.opt_main_next);
		Button write = app.findViewById(R.id.opt_finaloverwrite_write);
		// A paid run shows this label; the unpaid test expects "Buy full version" on the same
		// button.
		assertEquals("Write changes", write.getText().toString());
		write.performClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// The label changing to "Rate the app" is what marks the write as done.
		App.waitFor(() -> write.getText().toString().equals("Rate the app"));
	}

	/** A column of the stand-in's data rows of one kind (mimetype), over raw contacts not deleted. */
	private static List<String> stored(String kind, String column) {
		// Values come in raw contact order, then in data row order within each raw contact. Rows
		// of deleted raw contacts are skipped, so after a merge or delete the counts reflect only
		// what survives.
		ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
		List<String> values = new ArrayList<>();
		try (Cursor raw = resolver.query(ContactsContract.RawContacts.CONTENT_URI, new String[] { "_id" }, "deleted=?", new String[] { "0" }, null)) {
			while (raw.moveToNext()) {
				try (Cursor data = resolver.query(ContactsContract.Data.CONTENT_URI, new String[] { column }, "raw_contact_id=? AND mimetype=?",
						new String[] { raw.getString(0), kind }, null)) {
					while (data.moveToNext()) {
						values.add(data.getString(0));
					}
				}
			}
		}
		return values;
	}

	@Test
	public void capitalizationWritesProperCase() throws Exception {
		// The list row shows the original lowercase name beside its proper-case suggestion;
		// checking that row and writing must replace the stored name.
		open("Capitalization", true);
		assertTrue(screen(), screen().contains("peter miller|Original") && screen().contains("Peter Miller"));
		check("peter miller");
		write();
		List<String> names = stored(ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE, "data1");
		assertTrue(names.toString(), names.contains("Peter Miller") && !names.contains("peter miller"));
	}

	@Test
	public void internationalizationPrefixesChosenCountry() throws Exception {
		// Opening this tool first shows a country dialog; the loop has no break, so the last entry
		// starting with "Germany" is the one selected.
		open("International numbers", true);
		Dialog dialog = ShadowDialog.getLatestDialog();
		Spinner countries = dialog.findViewById(R.id.opt_dialog_countryselect_countries);
		for (int i = 0; i < countries.getCount(); i++) {
			if (countries.getItemAtPosition(i).toString().startsWith("Germany")) {
				countries.setSelection(i);
			}
		}
		settle();
		dialog.findViewById(R.id.opt_dialog_countryselect_ok).performClick();
		settle();
		// A row reads original, "Suggested", type and suggestion in that order, so 030 9876543
		// becomes +4930 9876543.
		assertTrue(screen(), screen().contains("030 9876543|Suggested|Phone (home)|+4930 9876543"));
		check("Tom Becker");
		write();
		List<String> phones = stored(ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE, "data1");
		assertTrue(phones.toString(), phones.contains("+4930 9876543") && !phones.contains("030 9876543"));
	}

	/** Enters the pattern and its replacement in the tool's dialog, checks the row and writes. */
	private void replace(String pattern, String replacement, String row) throws Exception {
		Dialog dialog = ShadowDialog.getLatestDialog();
		((TextView) dialog.findViewById(R.id.opt_dialog_searchpattern_pattern)).setText(pattern);
		((TextView) dialog.findViewById(R.id.opt_dialog_searchpattern_replace)).setText(replacement);
		dialog.findViewById(R.id.opt_dialog_searchpattern_ok).performClick();
		settle();
		check(row);
		write();
	}

	@Test
	public void searchReplaceWritesReplacement() throws Exception {
		open("Search and replace", true);
		// "smith" matches "Smith" in either case. Only the checked row is rewritten: one John
		// Smith becomes John Smyth and the other stays, while the email address of the checked
		// contact changes as well.
		replace("smith", "Smyth", "John Smith");
		assertTrue(stored(ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE, "data1").containsAll(List.of("John Smyth", "John Smith")));
		assertTrue(stored(ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE, "data1").contains("john.Smyth@example.com"));

		// A date is written back into its own field: the birthday (type 3) and the anniversary (1).
		open("Search and replace", true, "name Rita Moreno | Rita | Moreno", "contact_event 1979-05-20 | 3", "contact_event 1979-06-11 | 1");
		replace("1979", "1980", "Rita Moreno");
		List<String> dates = stored(ContactsContract.CommonDataKinds.Event.CONTENT_ITEM_TYPE, "data1");
		List<String> types = stored(ContactsContract.CommonDataKinds.Event.CONTENT_ITEM_TYPE, "data2");
		// Looks up each rewritten date's type, so a swapped birthday and anniversary would fail.
		assertEquals(List.of("3", "1"), List.of(types.get(dates.indexOf("1980-05-20")), types.get(dates.indexOf("1980-06-11"))));
	}

	@Test
	public void searchReplaceKeepsItsPlaceAfterALetterThatGrowsInLowerCase() {
		SearchPattern pattern = new SearchPattern();
		pattern.set("ali", "Veli");
		assertTrue(pattern.highlight("\u0130pek Ali"));
		assertEquals("\u0130pek Veli", pattern.replacedText);
	}

	/**
	 * The fixture's shared numbers link Ann with Cid (0100), Ann with Dan (0300) and Bob with Cid
	 * (0200). Bob shares no number with Ann or Dan, so all four land in one group only when
	 * matches are followed along the chain.
	 */
	@Test
	public void mergingGroupsEveryContactOfAChainOfMatches() throws Exception {
		open("Merge duplicates", true, "name Ann Able | Ann | Able", "phone +1 212 555 0100 | 2", "phone +1 212 555 0300 | 1",
				"contact 0", "name Bob Burns | Bob | Burns", "phone +1 212 555 0200 | 2",
				"contact 0", "name Cid Cole | Cid | Cole", "phone +1 212 555 0100 | 2", "phone +1 212 555 0200 | 1",
				"contact 0", "name Dan Dorn | Dan | Dorn", "phone +1 212 555 0300 | 2");
		// Ann matches Cid and Dan, and Bob then matches Cid: all four are one group.
		assertTrue(screen(), screen().contains("Page 1 of 3|Ann Able") && screen().contains("|Bob Burns|") && screen().contains("|Cid Cole|") && screen().contains("|Dan Dorn|"));
	}

	@Test
	public void mergingJoinsCheckedGroupOnSecondPage() throws Exception {
		// The sample's first group is John Smith and its second is Maria Garcia. Checking both of
		// Maria's numbers and writing joins her into one contact, while the unchecked John Smith
		// group keeps both copies.
		open("Merge duplicates", true);
		assertTrue(screen(), screen().contains("Page 1 of 2|John Smith"));
		click(R.id.opt_main_next);
		assertTrue(screen(), screen().contains("Page 2 of 2|Maria Garcia"));
		check("+34 91 555 0101");
		check("+34 91 555 0109");
		write();
		List<String> names = stored(ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE, "data1");
		assertEquals(names.toString(), 1, names.stream().filter("Maria Garcia"::equals).count());
		assertEquals(2, names.stream().filter("John Smith"::equals).count());
		assertTrue(stored(ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE, "data1").containsAll(List.of("+34 91 555 0101", "+34 91 555 0109")));
	}

	@Test
	public void crippledContactsListsUndialableNumber() throws Exception {
		// "0 of 1" means exactly one contact is listed and none is preselected.
		open("Broken contacts", true);
		assertTrue(screen(), screen().contains("0 of 1 contacts selected|Lisa Wong|") && screen().contains("+49 (30) 555-12-34"));
	}

	@Test
	public void missingInformationListsPhoneOnlyContact() throws Exception {
		// A contact with no name is shown as "<empty>", followed by its only phone number.
		open("Missing information", true);
		assertTrue(screen(), screen().contains("Showing 1 contacts|<empty>|") && screen().contains("+1 212 555 0147"));
	}

	@Test
	public void likelyDuplicatesDeletesCheckedCopy() throws Exception {
		// Checking the listed copy and writing deletes it, leaving one John Smith.
		open("Likely duplicates", true);
		assertTrue(screen(), screen().contains("Page 1 of 1|John Smith"));
		check("John Smith");
		write();
		List<String> names = stored(ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE, "data1");
		assertEquals(names.toString(), 1, names.stream().filter("John Smith"::equals).count());
	}

	@Test
	public void manualMergingJoinsCheckedContacts() throws Exception {
		// Checks the two Maria Garcia rows by their phone numbers; writing must leave one Maria
		// Garcia carrying both numbers.
		open("Merge contacts manually", true);
		check("+34 91 555 0109");
		check("+34 91 555 0101");
		write();
		List<String> names = stored(ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE, "data1");
		assertEquals(names.toString(), 1, names.stream().filter("Maria Garcia"::equals).count());
		assertTrue(stored(ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE, "data1").containsAll(List.of("+34 91 555 0101", "+34 91 555 0109")));
	}

	@Test
	public void unpaidToolOffersBuyInsteadOfWrite() throws Exception {
		// Unpaid, the final button offers a purchase instead of writing; the purchase does not
		// complete in this run, so the lowercase name stays stored.
		open("Capitalization", false);
		check("peter miller");
		click(R.id.opt_main_next);
		Button write = app.findViewById(R.id.opt_finaloverwrite_write);
		assertEquals("Buy full version", write.getText().toString());
		write.performClick();
		settle();
		assertEquals("The purchase was not completed.", ShadowToast.getTextOfLatestToast());
		assertTrue(stored(ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE, "data1").contains("peter miller"));
	}

	@Test
	public void searchReplaceRefusesEmptyPattern() throws Exception {
		// Pressing Ok with the pattern left empty shows a toast and keeps the dialog open for
		// input.
		open("Search and replace", true);
		Dialog dialog = ShadowDialog.getLatestDialog();
		dialog.findViewById(R.id.opt_dialog_searchpattern_ok).performClick();
		settle();
		assertEquals("Enter the text to search for.", ShadowToast.getTextOfLatestToast());
		assertTrue(dialog.isShowing());
	}

	@Test
	public void countryRulesMakeNumbersInternational() throws Exception {
		InternationalizationStep step = new InternationalizationStep();
		// Reflection sets the private country and calls the private toInternationalNumber with a
		// null second argument. A null result means no suggestion.
		Field country = InternationalizationStep.class.getDeclaredField("country");
		country.setAccessible(true);
		country.set(step, new CountryCode("Germany", "+49", "00", "0", "262"));
		Method convert = InternationalizationStep.class.getDeclaredMethod("toInternationalNumber", String.class, String.class);
		convert.setAccessible(true);
		// Traced cases: "030" drops the leading 0 and gains +49, "0049" becomes "+49", the
		// brackets in "(030)" are kept, and "555 1234", which has no leading 0, simply gains +49.
		assertEquals("+4930 9876543", convert.invoke(step, "030 9876543", null));
		assertEquals("+49 30 1234567", convert.invoke(step, "0049 30 1234567", null));
		assertEquals("(+4930) 9876543", convert.invoke(step, "(030) 9876543", null));
		assertEquals("+49555 1234", convert.invoke(step, "555 1234", null));
		assertNull(convert.invoke(step, "+49 30 9876543", null));
		assertNull(convert.invoke(step, "0301", null));
		country.set(step, new CountryCode("Australia", "+61", "0011", "0", "505"));
		assertNull(convert.invoke(step, "1300 655 506", null));
	}

	@Test
	public void mergeCopiesOnlyMissingFields() {
		// The source's first phone number differs from the destination's only in its dash, and its
		// first email only in case, so neither is copied. Only 0109 and m.garcia are added, each
		// list growing from one to two entries.
		Contact dst = contact("+34 91 555 0101", "maria.garcia@example.com");
		Contact src = contact("+34 91 555-0101", "+34 91 555 0109", "MARIA.GARCIA@example.com", "m.garcia@example.com");
		MergingStep.copyMissingFields(dst, src);
		assertEquals(2, dst.getPhones().size());
		assertEquals("+34 91 555 0109", dst.getPhones().get(1).value);
		assertEquals(2, dst.getEmails().size());
		assertEquals("m.garcia@example.com", dst.getEmails().get(1).address);
	}

	/** A contact holding the given phone numbers and e-mail addresses (those with an @). */
	private static Contact contact(String... values) {
		Contact contact = new Contact();
		contact.initLists();
		for (String value : values) {
			// Any value containing an @ becomes an email item; every other value becomes a phone
			// item.
			if (value.contains("@")) {
				ContactEmailItem email = new ContactEmailItem();
				email.address = value;
				contact.addEmail(email);
			} else {
				ContactValueItem phone = new ContactValueItem();
				phone.value = value;
				// Gives each phone its dial digits, which copyMissingFields can compare; in
				// mergeCopiesOnlyMissingFields, "555-0101" and "555 0101" count as the same
				// number.
				phone.normalized = Helper.extractDialNumber(value);
				contact.addPhone(phone);
			}
		}
		return contact;
	}
}
