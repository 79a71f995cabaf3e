/*
 * Keeps the field values for one contact and offers three ways to change their state as a whole:
 * the constructor starts live and clean, reset empties the fields and marks the data deleted and
 * dirty, and copy builds an independent duplicate. copy duplicates the photo and each list item
 * through that item's own copy method, so edits to the copy's items leave this object's items
 * unchanged. Most fields are package-private, so code outside the package reaches them only
 * through Contact.
 */
package app.contact;

import android.provider.ContactsContract;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import app.contactdata.ChangeFlag;
import app.contactdata.ContactEmailItem;
import app.contactdata.ContactEventItem;
import app.contactdata.ContactPhoto;
import app.contactdata.ContactValueItem;
import app.contactdata.ContactWebsiteItem;
import app.contactdata.GroupRecord;
import app.contactdata.IdentityEntry;
import app.contactdata.Organization;
import app.contactdata.PostalAddress;
import app.contactdata.Website;

/**
 * Field holder for one contact. Contact reads and writes it, and ChangeFlag supplies the
 * change-tracking state. Lists stay null until filled, and each holds a single item type.
 */
public class ContactData extends ChangeFlag {
	String displayName;
	String displayNameAlt;
	String firstName;
	String firstNameAlt;
	String lastName;
	String lastNameAlt;
	String namePrefix;
	String middleName;
	String middleNameAlt;
	String nameSuffix;
	String nickname;
	/**
	 * Set to Nickname.TYPE_DEFAULT by both the constructor and reset.
	 */
	int nicknameType;
	String anniversary;
	String birthday;
	String accountName;
	String accountType;
	String note;
	ContactPhoto photo;
	String ringtone;
	List<PostalAddress> addresses;
	List<ContactEmailItem> emails;
	List<GroupRecord> groups;
	List<ContactEventItem> instantMessages;
	List<Organization> organizations;
	List<ContactValueItem> phones;
	List<ContactWebsiteItem> relations;
	List<Website> websites;
	List<IdentityEntry> sipAddresses;
	/**
	 * Stays 0 until set; reset keeps it, and copy does not carry it over, so a copy starts at 0.
	 */
	public long createdTime = 0;
	public long modifiedTime = 0;
	/**
	 * The constructor gives it four empty slots; reset sets it to null, and copy always rebuilds
	 * four slots.
	 */
	public String[] customFields;
	/**
	 * Carried over by copy, together with timesContacted, and left untouched by reset.
	 */
	public long lastContacted;
	public int timesContacted;

	/**
	 * Starts live and clean: not deleted, not dirty, no recorded changes and unlocked, with every
	 * list still null.
	 */
	public ContactData() {
		nicknameType = ContactsContract.CommonDataKinds.Nickname.TYPE_DEFAULT;
		customFields = new String[4];
		deleted = false;
		dirty = false;
		deleted = false;
		clearChanges();
		locked = false;
	}

	/**
	 * Sets every list to null, so Contact.initLists must run again before any add method. The account
	 * fields, removed, createdTime and modifiedTime keep their values.
	 */
	public static void reset(ContactData data) {
		data.clearChanges();
		data.displayName = null;
		data.displayNameAlt = null;
		data.addresses = null;
		data.anniversary = null;
		data.birthday = null;
		data.emails = null;
		data.firstName = null;
		data.firstNameAlt = null;
		data.groups = null;
		data.instantMessages = null;
		data.lastName = null;
		data.lastNameAlt = null;
		data.middleName = null;
		data.middleNameAlt = null;
		data.namePrefix = null;
		data.nameSuffix = null;
		data.nickname = null;
		data.nicknameType = ContactsContract.CommonDataKinds.Nickname.TYPE_DEFAULT;
		data.note = null;
		data.organizations = null;
		data.phones = null;
		data.photo = null;
		data.relations = null;
		data.ringtone = null;
		data.websites = null;
		data.customFields = null;
		data.sipAddresses = null;
		// Marks the data deleted and dirty, so compareTo sorts the owning Contact last until
		// commitChanges clears both marks.
		data.deleted = true;
		data.dirty = true;
		data.locked = false;
		data.snapshot = null;
	}

	/**
	 * The copy shares snapshot by reference and carries over deleted, dirty and locked, but its
	 * recorded changes are cleared rather than copied.
	 */
	public ContactData copy() {
		ContactData result = new ContactData();

		// поля класса ChangeFlag
		result.deleted = deleted;
		result.deleted = deleted;
		result.clearChanges();
		result.dirty = dirty;
		result.snapshot = snapshot;
		result.locked = locked;

		// поля класса ContactData
		result.accountType = accountType;
		result.accountName = accountName;
		result.anniversary = anniversary;
		result.birthday = birthday;
		result.displayName = displayName;
		result.displayNameAlt = displayNameAlt;
		result.firstName = firstName;
		result.firstNameAlt = firstNameAlt;
		result.lastName = lastName;
		result.lastNameAlt = lastNameAlt;
		result.middleName = middleName;
		result.middleNameAlt = middleNameAlt;
		result.namePrefix = namePrefix;
		result.nameSuffix = nameSuffix;
		result.nickname = nickname;
		result.nicknameType = nicknameType;
		result.note = note;
		result.photo = (photo == null) ? null : photo.copy();
		result.ringtone = ringtone;
		result.lastContacted = lastContacted;
		result.timesContacted = timesContacted;

		result.customFields = new String[4];
		// A null customFields leaves the four slots empty; otherwise it must hold at least four
		// slots. A longer array is cut to four.
		if (customFields != null) {
			System.arraycopy(customFields, 0, result.customFields, 0, 4);
		}

		// A null list stays null in the result instead of becoming empty, so the copy needs the
		// same initLists precondition as this object.
		if (addresses != null) {
			// копируем номера телефонов
			result.addresses = new ArrayList<PostalAddress>();
			for (int i = 0; i < addresses.size(); i++) {
				PostalAddress item = addresses.get(i).copy();
				result.addresses.add(item);
			}
		}

		if (emails != null) {
			// копируем EmailItem'ы
			result.emails = new ArrayList<ContactEmailItem>();
			for (int i = 0; i < emails.size(); i++) {
				ContactEmailItem item = emails.get(i).copy();
				result.emails.add(item);
			}
		}

		if (groups != null) {
			// копируем Address'ы
			result.groups = new ArrayList<GroupRecord>();
			Iterator it = groups.iterator();
			while (it.hasNext()) {
				GroupRecord item = (GroupRecord) ((GroupRecord) it.next()).copy();
				result.groups.add(item);
			}
		}

		if (instantMessages != null) {
			// копируем InstantMessage'и
			result.instantMessages = new ArrayList<ContactEventItem>();
			for (int i = 0; i < instantMessages.size(); i++) {
				ContactEventItem item = instantMessages.get(i).copy();
				result.instantMessages.add(item);
			}
		}

		if (organizations != null) {
			// копируем Organization'ы
			result.organizations = new ArrayList<Organization>();
			for (int i = 0; i < organizations.size(); i++) {
				Organization item = organizations.get(i).copy();
				result.organizations.add(item);
			}
		}

		if (phones != null) {
			// копируем отношения
			result.phones = new ArrayList<ContactValueItem>();
			for (int i = 0; i < phones.size(); i++) {
				ContactValueItem item = phones.get(i).copy();
				result.phones.add(item);
			}
		}

		if (relations != null) {
			// копируем События
			result.relations = new ArrayList<ContactWebsiteItem>();
			for (int i = 0; i < relations.size(); i++) {
				ContactWebsiteItem item = relations.get(i).copy();
				result.relations.add(item);
			}
		}

		if (websites != null) {
			// копируем Website'ы
			result.websites = new ArrayList<Website>();
			for (int i = 0; i < websites.size(); i++) {
				Website item = websites.get(i).copy();
				result.websites.add(item);
			}
		}

		if (sipAddresses != null) {
			// копируем специальные даты
			result.sipAddresses = new ArrayList<IdentityEntry>();
			for (int i = 0; i < sipAddresses.size(); i++) {
				IdentityEntry item = sipAddresses.get(i).copy();
				result.sipAddresses.add(item);
			}
		}

		return result;
	}

}
