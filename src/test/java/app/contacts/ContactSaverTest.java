/*
 * Round-trips contacts through the host app's contacts data. setUp starts the app and finds its
 * two writable accounts. Each test writes with ContactSaver and reloads the account with a new
 * ContactLoader. It then compares dump strings of the in-memory and reloaded contacts, so any
 * field the saver drops or the loader misreads shows up as a string difference. The tests cover
 * insert, a change to every field kind, delete, and a move between accounts.
 */
package app.contacts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.privino.optimizer.Optimizer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.LooperMode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Function;

import app.contact.Contact;
import app.contactdata.ChangeFlag;
import app.contactdata.ContactEmailItem;
import app.contactdata.ContactEventItem;
import app.contactdata.ContactPhoto;
import app.contactdata.ContactValueItem;
import app.contactdata.ContactWebsiteItem;
import app.contactdata.DataField;
import app.contactdata.GroupRecord;
import app.contactdata.IdentityEntry;
import app.contactdata.Organization;
import app.contactdata.PostalAddress;
import app.contactdata.Website;
import host.App;
import host.DialogLooper;

/**
 * Writes contacts through ContactSaver into the contacts stand-in and reads them back with
 * ContactLoader, as Optimizer loads an account's contacts.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.LEGACY)
@Config(shadows = DialogLooper.class)
public class ContactSaverTest {
	/**
	 * Set again by the Before method for each test, so no state carries over between tests.
	 */
	private Optimizer app;
	private AccountInfo google;
	private AccountInfo work;
	private ContactSaver saver;

	@Before
	public void setUp() throws Exception {
		app = App.start();
		AccountList accounts = new ContactLoader(app).getWritableAccounts();
		google = accounts.findByNameAndType("anna@example.com", "com.google");
		work = accounts.findByNameAndType("anna@work.example", "com.android.exchange");
		saver = new ContactSaver();
	}

	/**
	 * The account's contacts as LoadContactsThread and Optimizer.loadContactsLoop read them.
	 */
	private List<Contact> load(AccountInfo account) {
		// A new loader per call, filtered to one account and drained with loadNext(true) until it
		// returns null, so every read sees the current stored state.
		ContactLoader loader = new ContactLoader(app);
		loader.setFilter(account);
		List<Contact> contacts = new ArrayList<>();
		for (Contact c = loader.loadNext(true); c != null; c = loader.loadNext(true))
			contacts.add(c);
		return contacts;
	}

	/**
	 * Reloads the whole account for each lookup. A null result is how the delete and move checks
	 * show that a raw id is gone from that account.
	 */
	private Contact find(AccountInfo account, long id) {
		for (Contact c : load(account))
			if (c.rawContactId == id)
				return c;
		return null;
	}

	/**
	 * Finds a contact by exact display name; returns null when the account has no such contact.
	 */
	private Contact named(List<Contact> contacts, String name) {
		for (Contact c : contacts)
			if (name.equals(c.getDisplayName()))
				return c;
		return null;
	}

	/**
	 * Rows with deleted set are skipped: markRemoved only flags them in memory, while the reloaded
	 * contact lacks them, so both dumps agree only if the saver removed the row.
	 */
	private static <T extends DataField> String items(List<T> list, Function<T, String> value) {
		StringBuilder text = new StringBuilder();
		for (T item : list)
			if (!item.deleted)
				text.append(value.apply(item)).append('/').append(item.type).append('/').append(item.label).append('/').append(Arrays.toString(item.dataSync)).append(';');
		return text.toString();
	}

	/**
	 * Every field the loader reads, list items not marked deleted.
	 */
	private static String dump(Contact c) {
		ContactPhoto photo = c.getPhoto();
		return String.join("|", Arrays.asList(c.getAccountName(), c.getAccountType(), c.getDisplayName(), c.getFirstName(),
			c.getLastName(), c.getNamePrefix(), c.getMiddleName(), c.getNameSuffix(), Arrays.toString(c.data.customFields), c.getNote(),
			c.getNickname() + "/" + c.getNicknameType(), c.getBirthday(), c.getAnniversary(), c.getRingtone(),
			c.data.timesContacted + "/" + c.data.lastContacted, photo == null ? null : photo.id + Arrays.toString(photo.data),
			items(c.getPhones(), i -> i.value), items(c.getEmails(), i -> i.address),
			items(c.getAddresses(), i -> i.getStreet() + "," + i.getPoBox() + "," + i.getNeighborhood() + "," + i.getCity() + "," + i.getState() + "," + i.getZipCode() + "," + i.getCountry()),
			items(c.getOrganizations(), i -> i.getCompany() + "," + i.getTitle() + "," + i.getDepartment() + "," + i.getPosition() + "," + i.getAddress()),
			items(c.getRelations(), i -> i.value), items(c.getWebsites(), i -> i.value),
			items(c.getInstantMessages(), i -> i.value + "," + i.protocol + "," + i.customProtocol),
			items(c.getGroups(), i -> String.valueOf(i.groupId)), items(c.getSipAddresses(), i -> i.handle)));
	}

	/**
	 * Nulls sit at positions 1 and 3 of dataSync, so null sync columns must survive the round trip
	 * as well.
	 */
	private static <T extends DataField> T item(T item, int type, String label, String sync) {
		item.type = type;
		item.label = label;
		item.dataSync = new String[] { sync, null, sync + "3", null };
		return item;
	}

	/**
	 * A new contact with one custom-typed row of every list kind, the single fields and a photo,
	 * as EditContactStep prepares one (inserted and dirty, the account in its account fields).
	 */
	private Contact newContact() {
		// Every row uses type 0 with a label, and customFields has a null in second place, so
		// custom labels and gaps are both checked.
		Contact c = new Contact();
		c.initLists();
		c.data.inserted = true;
		c.data.dirty = true;
		c.setAccountName(google.accountName);
		c.setAccountType(google.accountType);
		c.setDisplayName("Dr. Zoe Anne Young Jr.");
		c.setFirstName("Zoe");
		c.setLastName("Young");
		c.setNamePrefix("Dr.");
		c.setMiddleName("Anne");
		c.setNameSuffix("Jr.");
		c.data.customFields = new String[] { "n1", null, "n3", "n4" };
		c.setNote("a note");
		c.setNicknameWithType("Zo", 2);
		c.setBirthday("1990-01-02");
		c.setAnniversary("2015-06-07");
		c.setRingtone("content://ring/1");
		c.data.timesContacted = 3;
		c.data.lastContacted = 1700000000000L;
		ContactPhoto photo = new ContactPhoto();
		photo.data = new byte[] { 1, 2, 3 };
		photo.id = 42;
		c.setPhoto(photo);
		ContactValueItem phone = item(new ContactValueItem(), 0, "Boat", "p");
		phone.value = "+49 30 111";
		c.addPhone(phone);
		ContactEmailItem email = item(new ContactEmailItem(), 0, "Club", "e");
		email.address = "zoe@example.com";
		c.addEmail(email);
		PostalAddress postal = item(new PostalAddress(), 0, "Cabin", "a");
		postal.setStreet("Main St 1");
		postal.setPoBox("PO 9");
		postal.setNeighborhood("Old Town");
		postal.setCity("Bonn");
		postal.setState("NRW");
		postal.setZipCode("53111");
		postal.setCountry("Germany");
		c.addAddress(postal);
		Organization org = item(new Organization(), 0, "Side job", "o");
		org.setCompany("Acme");
		org.setTitle("Engineer");
		org.setDepartment("R&D");
		org.setPosition("Builds things");
		org.setAddress("Room 4");
		c.addOrganization(org);
		ContactWebsiteItem relation = item(new ContactWebsiteItem(), 0, "Mentor", "r");
		relation.value = "Max Young";
		c.addRelation(relation);
		Website site = item(new Website(), 0, "Blog", "w");
		site.value = "https://zoe.example";
		c.addWebsite(site);
		ContactEventItem im = item(new ContactEventItem(), 0, "Chat", "i");
		im.value = "zoe42";
		// Protocol -1 goes with a custom protocol name; the later change adds an IM with protocol
		// 100 and no custom name.
		im.protocol = -1;
		im.customProtocol = "Matrix";
		c.addInstantMessage(im);
		GroupRecord group = item(new GroupRecord(), 0, null, "g");
		group.groupId = 2;
		c.addGroup(group);
		IdentityEntry sip = item(new IdentityEntry(), 0, "Desk", "s");
		sip.handle = "zoe@sip.example";
		c.addSipAddress(sip);
		return c;
	}

	@Test
	public void writesAndReadsBackEveryFieldKind() throws Exception {
		List<Contact> before = load(google);
		assertEquals(8, before.size());

		// add
		Contact c = newContact();
		// After save, c.rawContactId holds the id that find uses to reload the new contact.
		saver.save(c);
		Contact read = find(google, c.rawContactId);
		assertEquals(dump(c), dump(read));

		// change every kind: the values through InternalData.setValue, rows removed through
		// markRemoved, new rows and the other kinds as the editor and the steps flag them
		int[] kinds = { 0, 1, 5, 6, 7, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 20, 21, 22, 23, 24, 25, 26, 40, 41, 42, 43, 44 };
		for (int kind : kinds)
			InternalData.setValue(read, kind, 0, "v" + kind);
		InternalData.markRemoved(read, 8, 0);
		ContactValueItem phone = item(new ContactValueItem(), 2, null, "q");
		phone.value = "+1 555 0100";
		read.addPhone(phone);
		ContactEventItem im = item(new ContactEventItem(), 1, null, "j");
		im.value = "zoe43";
		im.protocol = 100;
		read.addInstantMessage(im);
		// These edits bypass InternalData, so the SIP_ADDRESS and PHOTO flags are set by hand
		// below, as the editor would set them.
		read.getSipAddresses().get(0).handle = "zoe@sip2.example";
		read.getPhoto().data = new byte[] { 9 };
		read.data.flags.set(ChangeFlag.SIP_ADDRESS);
		read.data.flags.set(ChangeFlag.PHOTO);
		saver.save(read);
		// The reloaded contact must equal the in-memory one after all the changes, including the
		// new rows and the removed group.
		assertEquals(dump(read), dump(find(google, c.rawContactId)));

		// delete one of the sample's contacts
		Contact peter = named(before, "peter miller");
		saver.deleteContact(peter);
		assertNull(find(google, peter.rawContactId));
		// The count is still 8: the account had 8, the first step added one and this step removed
		// one.
		assertEquals(8, load(google).size());
	}

	@Test
	public void movesToAnotherAccount() throws Exception {
		Contact lisa = named(load(google), "Lisa Wong");
		long oldId = lisa.rawContactId;

		// as AccountSelectListener moves a contact
		lisa.setAccountName(work.accountName);
		// A move changes only the account fields and marks them in the flags along with dirty.
		lisa.setAccountType(work.accountType);
		lisa.data.dirty = true;
		lisa.data.flags.set(ChangeFlag.ACCOUNT_NAME, true);
		lisa.data.flags.set(ChangeFlag.ACCOUNT_TYPE, true);
		saver.save(lisa);

		assertNull(named(load(google), "Lisa Wong"));
		// The old raw id no longer exists in the target account, yet the contact is found there
		// under lisa.rawContactId. So the move saves it under a new id, and save updates the
		// object.
		assertNull(find(work, oldId));
		assertEquals(dump(lisa), dump(find(work, lisa.rawContactId)));
		// The target account held 4 contacts in the sample, so the move brings it to 5.
		assertEquals(5, load(work).size());
	}
}
