/*
 * Checks the bookkeeping behind contact edits. contact() builds a committed contact with two rows
 * per list and every single field set. Each test then changes it through InternalData and inspects
 * the flag set, the dirty mark, the fields CommonMethods.buildActions reports, or what
 * restoreContacts puts back. KINDS, FLAGS and lists(c) are read by the same index, so the three
 * must keep one order.
 */
package app.contacts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.BitSet;
import java.util.List;
import java.util.TreeSet;

import app.contact.Contact;
import app.contactdata.ChangeFlag;
import app.contactdata.ContactEmailItem;
import app.contactdata.ContactEventItem;
import app.contactdata.ContactValueItem;
import app.contactdata.ContactWebsiteItem;
import app.contactdata.DataField;
import app.contactdata.GroupRecord;
import app.contactdata.Organization;
import app.contactdata.PostalAddress;
import app.contactdata.Website;
import app.contactedit.ContactItem.ContactField;

/**
 * The change flags that InternalData sets and that Contact.commitChanges, CommonMethods and
 * ContactSaver read, and restoring a contact from its original.
 */
@RunWith(RobolectricTestRunner.class)
public class ChangeRulesTest {
	/**
	 * The list kinds of InternalData in the order of lists(c), with the flag each sets.
	 */
	private static final int[] KINDS = { 0, 1, 2, 4, 5, 6, 7, 8 };
	/**
	 * FLAGS[k] is the ChangeFlag that marking a row of KINDS[k] should set. Index 3 of FLAGS,
	 * ORGANIZATION, goes with kind 4.
	 */
	private static final int[] FLAGS = { ChangeFlag.PHONE, ChangeFlag.EMAIL, ChangeFlag.ADDRESS, ChangeFlag.ORGANIZATION,
		ChangeFlag.RELATION, ChangeFlag.WEBSITE, ChangeFlag.IM, ChangeFlag.GROUP };

	/**
	 * A loaded contact: two rows in every list and every single field set.
	 */
	private static Contact contact() {
		// initLists must come before the add calls, which append to those lists.
		Contact c = new Contact();
		c.initLists();
		for (int i = 0; i < 2; i++) {
			ContactValueItem phone = new ContactValueItem();
			phone.value = "+1 555 010" + i;
			c.addPhone(phone);
			ContactEmailItem email = new ContactEmailItem();
			email.address = i + "@example.com";
			c.addEmail(email);
			PostalAddress postal = new PostalAddress();
			postal.setCity("City" + i);
			c.addAddress(postal);
			Organization org = new Organization();
			org.setCompany("Firm" + i);
			c.addOrganization(org);
			ContactWebsiteItem relation = new ContactWebsiteItem();
			relation.value = "Kin" + i;
			c.addRelation(relation);
			Website site = new Website();
			site.value = "https://" + i + ".example";
			c.addWebsite(site);
			ContactEventItem im = new ContactEventItem();
			im.value = "im" + i;
			c.addInstantMessage(im);
			GroupRecord group = new GroupRecord();
			group.groupId = i + 1;
			c.addGroup(group);
		}
		// Index -1 addresses a single field rather than a list row; kinds 9 to 17 cover the single
		// fields.
		for (int kind = 9; kind <= 17; kind++)
			InternalData.setValue(c, kind, -1, "s" + kind);
		// Committing clears dirty and the flags left by the setup, so each test sees only its own
		// changes.
		c.commitChanges();
		return c;
	}

	private static List<List<? extends DataField>> lists(Contact c) {
		return Arrays.asList(c.getPhones(), c.getEmails(), c.getAddresses(), c.getOrganizations(), c.getRelations(), c.getWebsites(),
			c.getInstantMessages(), c.getGroups());
	}

	@Test
	public void markRemovedFlagsItsKindAndCommitPrunesOnlyThatList() {
		// Each kind gets a fresh contact, so the flag set checked below holds only that kind's
		// flag.
		for (int k = 0; k < KINDS.length; k++) {
			Contact c = contact();
			// Row 1 is kept to show that commit keeps the surviving object and shifts it to index
			// 0.
			DataField kept = lists(c).get(k).get(1);
			// Only marks the row: it stays in the list with deleted set until commitChanges
			// removes it.
			InternalData.markRemoved(c, KINDS[k], 0);

			assertTrue(lists(c).get(k).get(0).deleted);
			assertTrue(c.data.dirty);
			BitSet expected = new BitSet();
			expected.set(FLAGS[k]);
			assertEquals(expected, c.data.flags);

			c.commitChanges();
			// The marked list drops from 2 rows to 1, and every other list keeps 2.
			for (int other = 0; other < KINDS.length; other++)
				assertEquals("kind " + KINDS[k] + ", list " + KINDS[other], other == k ? 1 : 2, lists(c).get(other).size());
			assertSame(kept, lists(c).get(k).get(0));
			assertFalse(c.data.dirty);
			assertTrue(c.data.flags.isEmpty());
		}
	}

	@Test
	public void changedFieldsReachBuildActionsUnderTheirKind() {
		Contact c = contact();
		// 20 is a postal part, 40 an organization part.
		for (int kind : new int[] { 0, 1, 5, 6, 7, 20, 40 })
			InternalData.setValue(c, kind, 1, "new");
		for (int kind = 9; kind <= 17; kind++)
			InternalData.markRemoved(c, kind, -1);

		TreeSet<String> fields = new TreeSet<>();
		for (ContactField field : CommonMethods.buildActions(c).getFields())
			fields.add(field.type + ":" + field.index);
		assertEquals(new TreeSet<>(Arrays.asList("0:1", "1:1", "2:1", "4:1", "5:1", "6:1", "7:1", "9:-1", "10:-1", "11:-1", "12:-1",
			"13:-1", "14:-1", "15:-1", "16:-1", "17:-1")), fields);
		assertEquals("new", c.getPhones().get(1).value);
		assertEquals("new", c.getAddresses().get(1).getStreet());
		assertNull(c.getNickname());
		assertNull(c.getFirstNameAlt());
	}

	@Test
	public void restoreContactsPutsBackTheOriginal() {
		InternalData data = new InternalData();
		Contact changed = contact();
		Contact untouched = contact();
		data.contacts.add(changed);
		data.contacts.add(untouched);

		// as a step keeps the original before it changes a contact
		changed.original = changed.copy();
		InternalData.markRemoved(changed, 1, 0);
		InternalData.setValue(changed, 16, -1, "Other");
		CommonMethods.restoreContacts(data);

		Contact restored = data.contacts.get(0);
		assertFalse(restored.getEmails().get(0).deleted);
		// Kind 16 was overwritten with "Other" above; restoring brings back the "s16" from setup,
		// and the email row's deleted mark is gone.
		assertEquals("s16", restored.getFirstName());
		assertFalse(restored.data.dirty);
		assertTrue(restored.data.flags.isEmpty());
		// The contact that was never changed stays the same object at its place in the list.
		assertSame(untouched, data.contacts.get(1));
	}
}
