/*
 * Stores one contact's name, account, date, note, photo and list data in a ContactData, behind
 * getters, setters and add methods that log each write when DebugLog is enabled. Display names
 * come from composeName, which tries the stored display name, then first and last name, then the
 * first organization and, if asked, the first e-mail. Editing relies on the change state kept in
 * ContactData: commitChanges removes items marked deleted from each kind whose change flag is set,
 * clears the changed mark on kept items, and then returns the data to a clean, unlocked state. The
 * lists start null, so initLists must run before any add method or count, and it must run again
 * after clear.
 */
package app.contact;

import android.content.ContentUris;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.MediaStore;

import java.util.ArrayList;
import java.util.List;

import app.contacts.CommonMethods;
import app.contacts.Helper;
import app.logging.DebugLog;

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
 * Implements the raw Comparable, so compareTo accepts any object; a non-Contact argument throws a
 * ClassCastException that is caught, and the result is 0.
 */
public class Contact implements Comparable {

	/**
	 * -1 means unset; the constructor uses it, and copy carries the value over unchanged.
	 */
	public long rawContactId;
	public long contactId;
	public ContactData data;
	/**
	 * The constructor and commitChanges set it to null, and copy does not carry it over.
	 */
	public Contact original;

	public Contact() {
		this.rawContactId = -1;
		this.contactId = -1;
		this.data = new ContactData();
		original = null;
	}

	// Falls back to the first organization, then (optionally) the first e-mail, when no name is set
	private String composeName(String name, String first, String last, boolean withEmptyText, boolean withEmail) {
		// A non-null display name wins even when it is empty. Otherwise first and last are joined
		// with one space: "Ann" and "Lee" give "Ann Lee", "Lee" alone gives "Lee", and "Ann" alone
		// gives "Ann".
		if (name != null) {
			return name;
		}
		if (first == null && last == null) {
			List list = getOrganizations();
			if (list != null && list.size() > 0 && ((Organization) list.get(0)).getName() != null
					&& ((Organization) list.get(0)).getName().length() > 0) {
				return ((Organization) list.get(0)).getName();
			}
			if (withEmail) {
				List emailList = getEmails();
				if (emailList != null && emailList.size() > 0 && ((ContactEmailItem) emailList.get(0)).address != null
						&& ((ContactEmailItem) emailList.get(0)).address.length() > 0) {
					return ((ContactEmailItem) emailList.get(0)).address;
				}
			}
			// With no organization name and no usable e-mail, withEmptyText chooses between the
			// CommonMethods placeholder and null.
			return withEmptyText ? CommonMethods.getEmptyText() : null;
		}
		if (last != null) {
			if (first != null) {
				first = first + " ";
			} else {
				first = "";
			}
			first = first + last;
		}
		return first;
	}

	/**
	 * Only data is reset; rawContactId, contactId and original keep their values, and reset leaves
	 * the data marked deleted and dirty.
	 */
	public static void clear(Contact contact) {
		if (DebugLog.enabled) {
			DebugLog.logMessage("MContact", "d_10", String.valueOf(contact.rawContactId) + ";" + String.valueOf(contact.contactId));
		}
		ContactData.reset(contact.data);
	}

	// Fits the bitmap into a 48-pixel square, keeping the aspect ratio
	private static Integer[] thumbSize(int width, int height) {
		Integer maxSize = 48;
		Integer size[] = new Integer[2];
		// The longer side becomes 48 and the other side is scaled and truncated: 96x64 gives
		// 48x32, and 30x100 gives 14x48 (0.3*48 = 14.4). Smaller images are enlarged, so 24x24
		// becomes 48x48.
		if (width > height) {
			size[0] = maxSize;
			size[1] = (int) ((double) height / width * 48.0);
			return size;
		}
		if (height > width) {
			size[0] = (int) ((double) width / height * 48.0);
			size[1] = maxSize;
			return size;
		} else {
			size[0] = maxSize;
			size[1] = maxSize;
			return size;
		}
	}

	/**
	 * Inline bytes take priority, and the display-photo URI is tried only when photo.data is null.
	 * Both paths scale with thumbSize and call createScaledBitmap without filtering. Any exception
	 * is logged and yields null. This includes undecodable bytes: decodeByteArray then returns
	 * null, and the size lookup throws.
	 */
	private static Bitmap decodeThumbnail(ContactPhoto photo) {
		Uri uri = photoUri(photo);
		byte thumbData[] = thumbBytes(photo);
		if (thumbData != null) {
			if (DebugLog.enabled) {
				DebugLog.logMessage("MContact", "gpp_10", "thumb");
			}
			try {
				Bitmap bitmap = BitmapFactory.decodeByteArray(thumbData, 0, thumbData.length);
				Integer[] size = thumbSize(bitmap.getWidth(), bitmap.getHeight());
				return Bitmap.createScaledBitmap(bitmap, size[0], size[1], false);
			} catch (Exception e) {
				if (DebugLog.enabled) {
					DebugLog.logMessage("MContact", "gpp_20", DebugLog.formatException(e));
				}
				return null;
			}
		}
		if (uri != null) {
			if (DebugLog.enabled) {
				DebugLog.logMessage("MContact", "gpp_11", uri.toString());
			}
			try {
				Bitmap bitmap = MediaStore.Images.Media.getBitmap(Helper.getContentResolver(), uri);
				Integer[] size = thumbSize(bitmap.getWidth(), bitmap.getHeight());
				return Bitmap.createScaledBitmap(bitmap, size[0], size[1], false);
			} catch (Exception e) {
				if (DebugLog.enabled) {
					DebugLog.logMessage("MContact", "gpp_21", DebugLog.formatException(e));
				}
				return null;
			}
		} else {
			return null;
		}
	}

	private static byte[] thumbBytes(ContactPhoto photo) {
		if (!hasPhotoData(photo)) {
			return null;
		} else {
			return photo.data;
		}
	}

	private static Uri photoUri(ContactPhoto photo) {
		if (!hasPhotoData(photo)) {
			return null;
		}
		long photoId = photo.id;
		// An id of 0 gives no URI, so a photo with null data and id 0 yields no bitmap.
		if (photoId == 0L) {
			return null;
		}
		return ContentUris.withAppendedId(ContactsContract.DisplayPhoto.CONTENT_URI, photoId);
	}

	/**
	 * Walks the list in place and clears changed on every item it keeps. For [A deleted, B], A is
	 * removed at index 0 and B, now at index 0, is checked next.
	 */
	private void pruneAddresses() {
		int i = 0;
		while (i < getAddresses().size()) {
			int j;
			if (getAddresses().get(i).deleted) {
				getAddresses().remove(i);
				// Setting j to i - 1 and then i to j + 1 leaves i where it was, because the next
				// item has shifted into that slot.
				j = i - 1;
			} else {
				getAddresses().get(i).changed = false;
				j = i;
			}
			i = j + 1;
		}
	}

	/**
	 * A null photo returns null here; otherwise decodeThumbnail picks between the bytes and the
	 * URI.
	 */
	public static Bitmap loadThumbnail(ContactPhoto photo) {
		if (!hasPhotoData(photo)) {
			return null;
		} else {
			return decodeThumbnail(photo);
		}
	}

	/**
	 * Same in-place walk as pruneAddresses, applied to the e-mail list.
	 */
	private void pruneEmails() {
		int i = 0;
		while (i < getEmails().size()) {
			int j;
			if (getEmails().get(i).deleted) {
				getEmails().remove(i);
				j = i - 1;
			} else {
				getEmails().get(i).changed = false;
				j = i;
			}
			i = j + 1;
		}
	}

	/**
	 * Unlike the other prune methods, this one leaves the dirty flag set on the groups it
	 * keeps.
	 */
	private void pruneGroups() {
		// Removes only groups marked deleted, using the same index walk as the other prune
		// methods.
		int i = 0;
		while (i < getGroups().size()) {
			int j = i;
			if (getGroups().get(i).deleted) {
				getGroups().remove(i);
				j = i - 1;
			}
			i = j + 1;
		}
	}

	/**
	 * Same in-place walk as pruneAddresses, applied to instant messages.
	 */
	private void pruneInstantMessages() {
		int i = 0;
		while (i < getInstantMessages().size()) {
			int j;
			if (getInstantMessages().get(i).deleted) {
				getInstantMessages().remove(i);
				j = i - 1;
			} else {
				getInstantMessages().get(i).changed = false;
				j = i;
			}
			i = j + 1;
		}
	}

	/**
	 * Same in-place walk as pruneAddresses, applied to organizations.
	 */
	private void pruneOrganizations() {
		int i = 0;
		while (i < getOrganizations().size()) {
			int j;
			if (getOrganizations().get(i).deleted) {
				getOrganizations().remove(i);
				j = i - 1;
			} else {
				getOrganizations().get(i).changed = false;
				j = i;
			}
			i = j + 1;
		}
	}

	/**
	 * Same in-place walk as pruneAddresses, applied to phones.
	 */
	private void prunePhones() {
		int i = 0;
		while (i < getPhones().size()) {
			int j;
			if (getPhones().get(i).deleted) {
				getPhones().remove(i);
				j = i - 1;
			} else {
				getPhones().get(i).changed = false;
				j = i;
			}
			i = j + 1;
		}
	}

	/**
	 * Same in-place walk as pruneAddresses, applied to relations.
	 */
	private void pruneRelations() {
		int i = 0;
		while (i < getRelations().size()) {
			int j;
			if (getRelations().get(i).deleted) {
				getRelations().remove(i);
				j = i - 1;
			} else {
				getRelations().get(i).changed = false;
				j = i;
			}
			i = j + 1;
		}
	}

	/**
	 * Checks only that the photo object exists; its data and id may still be null or 0.
	 */
	public static Boolean hasPhotoData(ContactPhoto photo) {
		return photo != null;
	}

	/**
	 * Runs for SIP_ADDRESS, so deleted SIP addresses stay in their list after commitChanges.
	 */
	private void pruneNothing() {
	}

	/**
	 * Same in-place walk as pruneAddresses, applied to websites.
	 */
	private void pruneWebsites() {
		int i = 0;
		while (i < getWebsites().size()) {
			int j;
			if (getWebsites().get(i).deleted) {
				getWebsites().remove(i);
				j = i - 1;
			} else {
				getWebsites().get(i).changed = false;
				j = i;
			}
			i = j + 1;
		}
	}

	public String getAccountName() {
		return data.accountName;
	}

	public void setMiddleName(String str) {
		data.middleName = str;
		if (DebugLog.enabled) {
			DebugLog.logAtLevel("MContact", "smn_10", str, 2);
		}
	}

	public String getAccountType() {
		return data.accountType;
	}

	public void setMiddleNameAlt(String str) {
		data.middleNameAlt = str;
		if (DebugLog.enabled) {
			DebugLog.logAtLevel("MContact", "smnx_10", str, 2);
		}
	}

	public List<PostalAddress> getAddresses() {
		return data.addresses;
	}

	public void setNamePrefix(String str) {
		data.namePrefix = str;
		if (DebugLog.enabled) {
			DebugLog.logAtLevel("MContact", "snp_10", str, 2);
		}
	}

	public String getAnniversary() {
		return data.anniversary;
	}

	public void setNameSuffix(String str) {
		data.nameSuffix = str;
		if (DebugLog.enabled) {
			DebugLog.logAtLevel("MContact", "sns_10", str, 2);
		}
	}

	public String getBirthday() {
		return data.birthday;
	}

	/**
	 * Stores the text with the default nickname type; setNicknameWithType stores another type.
	 */
	public void setNickname(String str) {
		setNicknameWithType(str, ContactsContract.CommonDataKinds.Nickname.TYPE_DEFAULT);
	}

	/**
	 * Counts phones whose normalized text equals value exactly, which is a case-sensitive match.
	 * The phone list must exist, and each phone needs a non-null normalized field.
	 */
	public int countDefaultPhoneNumbers() {
		int i = 0;
		for (int j = 0; j < getPhones().size(); j++) {
			if (getPhones().get(j).normalized.equals(getPhones().get(j).value)) {
				i++;
			}
		}

		return i;
	}

	public void setNicknameWithType(String str, int i) {
		data.nickname = str;
		data.nicknameType = i;
		if (DebugLog.enabled) {
			DebugLog.logAtLevel("MContact", "snn_10", str, 2);
		}
	}

	/**
	 * Scans the addresses, not the phones, and returns the country of the first address whose
	 * country is non-null. It returns null when the list is empty or no address has a country.
	 */
	public String getFirstPhoneNumber() {
		for (PostalAddress item : (List<PostalAddress>) getAddresses()) {
			if (item.getCountry() != null) {
				return item.getCountry();
			}
		}
		return null;
	}

	public void setNote(String str) {
		data.note = str;
		if (DebugLog.enabled) {
			DebugLog.logAtLevel("MContact", "snts_10", str, 2);
		}
	}

	public String getDisplayName() {
		return data.displayName;
	}

	/**
	 * Passing null removes the photo, which makes hasPhoto false. compareTo then places this
	 * contact after a same-named contact that has a photo.
	 */
	public void setPhoto(ContactPhoto photo) {
		data.photo = photo;
		if (DebugLog.enabled) {
			if (photo == null) {
				DebugLog.logAtLevel("MContact", "sph_10", "null", 2);
			} else {
				DebugLog.logAtLevel("MContact", "sph_10", photo.getDescription(), 2);
			}
		}
	}

	public String getDisplayNameAlt() {
		return data.displayNameAlt;
	}

	public void setRingtone(String str) {
		data.ringtone = str;
		if (DebugLog.enabled) {
			DebugLog.logAtLevel("MContact", "srt_10", str, 2);
		}
	}

	public List<ContactEmailItem> getEmails() {
		return data.emails;
	}

	public String getFirstName() {
		return data.firstName;
	}

	public String getFirstNameAlt() {
		return data.firstNameAlt;
	}

	public List<GroupRecord> getGroups() {
		return data.groups;
	}

	public List<ContactEventItem> getInstantMessages() {
		return data.instantMessages;
	}

	/**
	 * Each list entry counts as one field, but groups and SIP addresses are not counted. Each
	 * name or date field counts once when isEmpty2 reports it non-empty.
	 */
	public int countFilledFields() {
		// All seven counted lists must be non-null, as after initLists. For example, two phones,
		// one e-mail, a first name and a birthday give 5.
		int i = getAddresses().size() + getEmails().size() + getInstantMessages().size() + getOrganizations().size() + getPhones().size() + getRelations().size() + getWebsites().size();
		if (!CommonMethods.isEmpty2(getFirstName())) {
			i++;
		}
		if (!CommonMethods.isEmpty2(getMiddleName())) {
			i++;
		}
		if (!CommonMethods.isEmpty2(getLastName())) {
			i++;
		}
		if (!CommonMethods.isEmpty2(getNamePrefix())) {
			i++;
		}
		if (!CommonMethods.isEmpty2(getNameSuffix())) {
			i++;
		}
		if (!CommonMethods.isEmpty2(getNickname())) {
			i++;
		}
		if (!CommonMethods.isEmpty2(getAnniversary())) {
			i++;
		}
		if (!CommonMethods.isEmpty2(getBirthday())) {
			i++;
		}
		if (!CommonMethods.isEmpty2(getNote())) {
			i++;
		}
		return i;
	}

	/**
	 * Never falls back to an e-mail, and returns the CommonMethods empty text instead of null when
	 * nothing is set.
	 */
	public String getFullName() {
		return composeName(getDisplayName(), getFirstName(), getLastName(), true, false);
	}

	/**
	 * Uses the alt name fields and may fall back to the first e-mail address; flag chooses between
	 * the empty text and null.
	 */
	public String getFullNameAlt(boolean flag) {
		return composeName(getDisplayNameAlt(), getFirstNameAlt(), getLastNameAlt(), flag, true);
	}

	public String getLastName() {
		return data.lastName;
	}

	public String getLastNameAlt() {
		return data.lastNameAlt;
	}

	public String getMiddleName() {
		return data.middleName;
	}

	public String getMiddleNameAlt() {
		return data.middleNameAlt;
	}

	public String getNamePrefix() {
		return data.namePrefix;
	}

	public String getNameSuffix() {
		return data.nameSuffix;
	}

	public String getNickname() {
		return data.nickname;
	}

	public int getNicknameType() {
		return data.nicknameType;
	}

	/**
	 * Like countFilledFields but skips first, middle and last name, so the same two phones, one
	 * e-mail, first name and birthday give 4.
	 */
	public int countFilledFieldsBasic() {
		int i = getAddresses().size() + getEmails().size() + getInstantMessages().size() + getOrganizations().size() + getPhones().size() + getRelations().size() + getWebsites().size();
		if (!CommonMethods.isEmpty2(getNamePrefix())) {
			i++;
		}
		if (!CommonMethods.isEmpty2(getNameSuffix())) {
			i++;
		}
		if (!CommonMethods.isEmpty2(getNickname())) {
			i++;
		}
		if (!CommonMethods.isEmpty2(getAnniversary())) {
			i++;
		}
		if (!CommonMethods.isEmpty2(getBirthday())) {
			i++;
		}
		if (!CommonMethods.isEmpty2(getNote())) {
			i++;
		}
		return i;
	}

	public String getNote() {
		return data.note;
	}

	public List<Organization> getOrganizations() {
		return data.organizations;
	}

	/**
	 * Live contacts come before deleted ones, and two deleted contacts compare equal. Next comes
	 * full name ignoring case, then contacts with a photo first, then the contact with more groups
	 * first. For example, a live "bob" without a photo sorts after a live "Bob" with one. Any
	 * exception is logged and yields 0.
	 */
	@Override
	public int compareTo(Object obj) {
		try {
			if (this.data.deleted && !((Contact) obj).data.deleted) {
				return 1;
			}
			if (!this.data.deleted && ((Contact) obj).data.deleted) {
				return -1;
			}
			if (this.data.deleted && ((Contact) obj).data.deleted) {
				return 0;
			}
			int j = getFullName().compareToIgnoreCase(((Contact) obj).getFullName());
			if (j < 0) {
				return -1;
			}
			if (j > 0) {
				return 1;
			}
			if (!((Contact) obj).hasPhoto() && hasPhoto()) {
				return -1;
			}
			if (((Contact) obj).hasPhoto() && !hasPhoto()) {
				return 1;
			}
			if (((Contact) obj).getGroups().size() < getGroups().size()) {
				return -1;
			}
			if (((Contact) obj).getGroups().size() > getGroups().size()) {
				return 1;
			}
		} catch (Exception exception) {
			if (DebugLog.enabled) {
				DebugLog.logMessage("MContact", "ct_10", DebugLog.formatException(exception));
			}
		}
		return 0;
	}

	/**
	 * Deep-copies data through ContactData.copy and keeps both ids, but leaves original null in
	 * the copy.
	 */
	public Contact copy() {
		if (DebugLog.enabled) {
			DebugLog.logMessage("MContact", "c_10", String.valueOf(rawContactId) + ";" + String.valueOf(contactId));
		}
		Contact contact = new Contact();
		contact.contactId = this.contactId;
		contact.rawContactId = this.rawContactId;
		contact.data = this.data.copy();
		return contact;
	}

	public List<ContactValueItem> getPhones() {
		return data.phones;
	}

	public ContactPhoto getPhoto() {
		return data.photo;
	}

	/**
	 * Pruning runs only when data is dirty and flags is non-null, and only for kinds whose flag is
	 * set; other kinds keep their deleted items. The reset that follows runs either way: it clears
	 * the deleted and dirty marks, clears the changes, unlocks the data, and drops the snapshot
	 * and original.
	 */
	public void commitChanges() {
		if (DebugLog.enabled) {
			DebugLog.logMessage("MContact", "d_10", String.valueOf(rawContactId) + ";" + String.valueOf(contactId) + ";" + String.valueOf(data.dirty));
		}
		if (data.dirty && data.flags != null) {
			if (data.flags.get(ChangeFlag.ADDRESS)) {
				pruneAddresses();
			}
			if (data.flags.get(ChangeFlag.EMAIL)) {
				pruneEmails();
			}
			if (data.flags.get(ChangeFlag.GROUP)) {
				pruneGroups();
			}
			if (data.flags.get(ChangeFlag.IM)) {
				pruneInstantMessages();
			}
			if (data.flags.get(ChangeFlag.ORGANIZATION)) {
				pruneOrganizations();
			}
			if (data.flags.get(ChangeFlag.PHONE)) {
				prunePhones();
			}
			if (data.flags.get(ChangeFlag.RELATION)) {
				pruneRelations();
			}
			if (data.flags.get(ChangeFlag.WEBSITE)) {
				pruneWebsites();
			}
			if (data.flags.get(ChangeFlag.SIP_ADDRESS)) {
				pruneNothing();
			}
		}
		data.deleted = false;
		data.deleted = false;
		data.dirty = false;
		data.clearChanges();
		data.locked = false;
		data.snapshot = null;
		original = null;
	}

	public List<ContactWebsiteItem> getRelations() {
		return data.relations;
	}

	public String getRingtone() {
		return data.ringtone;
	}

	public List<IdentityEntry> getSipAddresses() {
		return data.sipAddresses;
	}

	public List<Website> getWebsites() {
		return data.websites;
	}

	public Boolean hasPhoto() {
		return data.photo != null;
	}

	/**
	 * Replaces every list, groups and SIP addresses included, with a new empty list and discards
	 * any existing items.
	 */
	public void initLists() {
		if (DebugLog.enabled) {
			DebugLog.logMessage("MContact", "ie_10", String.valueOf(rawContactId) + ";" + String.valueOf(contactId));
		}
		data.addresses = new ArrayList();
		data.emails = new ArrayList();
		data.groups = new ArrayList();
		data.instantMessages = new ArrayList();
		data.organizations = new ArrayList();
		data.phones = new ArrayList();
		data.relations = new ArrayList();
		data.websites = new ArrayList();
		data.sipAddresses = new ArrayList();
	}

	public void setAccountName(String str) {
		data.accountName = str;
	}

	public void setAccountType(String str) {
		data.accountType = str;
	}

	/**
	 * Appends without checking for duplicates; the list must already exist, as after initLists.
	 */
	public void addAddress(PostalAddress item) {
		data.addresses.add(item);
		if (DebugLog.enabled) {
			DebugLog.logAtLevel("MContact", "aa_10", item.label + ";" + item.type + ";" + item.getStreet() + ";" + item.getCity() + ";" + item.getZipCode() + ";" + item.getPoBox() + ";" + item.getCountry() + ";" + String.valueOf(item.type) + ";" + item.label, 2);
		}
	}

	public void addEmail(ContactEmailItem email) {
		data.emails.add(email);
		if (DebugLog.enabled) {
			DebugLog.logAtLevel("MContact", "ae_10", email.address + ";" + String.valueOf(email.type) + ";" + email.label, 2);
		}
	}

	public void setAnniversary(String str) {
		data.anniversary = str;
		if (DebugLog.enabled) {
			DebugLog.logAtLevel("MContact", "san_10", str, 2);
		}
	}

	public void addGroup(GroupRecord gr) {
		data.groups.add(gr);
		if (DebugLog.enabled) {
			DebugLog.logAtLevel("MContact", "ag_10", gr.groupId + ";" + gr.label, 2);
		}
	}

	public void setBirthday(String str) {
		data.birthday = str;
		if (DebugLog.enabled) {
			DebugLog.logAtLevel("MContact", "sbd_10", str, 2);
		}
	}

	public void addInstantMessage(ContactEventItem message) {
		data.instantMessages.add(message);
		if (DebugLog.enabled) {
			DebugLog.logAtLevel("MContact", "ai_10", message.label + ";" + message.protocol + ";" + message.value + ";" + String.valueOf(message.type) + ";" + message.customProtocol, 2);
		}
	}

	public void setDisplayName(String str) {
		data.displayName = str;
		if (DebugLog.enabled) {
			DebugLog.logAtLevel("MContact", "sdn_10", str, 2);
		}
	}

	public void addOrganization(Organization organization) {
		data.organizations.add(organization);
		if (DebugLog.enabled) {
			DebugLog.logAtLevel("MContact", "ao_10", organization.getName() + ";" + organization.getTitle() + ";" + organization.getDepartment() + ";" + organization.getPosition() + ";" + organization.getAddress() + ";" + String.valueOf(organization.type) + ";" + organization.label, 2);
		}
	}

	public void setDisplayNameAlt(String str) {
		data.displayNameAlt = str;
		if (DebugLog.enabled) {
			DebugLog.logAtLevel("MContact", "sdnx_10", str, 2);
		}
	}

	public void addPhone(ContactValueItem phone) {
		data.phones.add(phone);
		if (DebugLog.enabled) {
			DebugLog.logAtLevel("MContact", "ap_10", phone.label + "|||" + phone.label + "|||" + String.valueOf(phone.type) + ";" + phone.value, 2);
		}
	}

	public void setFirstName(String str) {
		data.firstName = str;
		if (DebugLog.enabled) {
			DebugLog.logAtLevel("MContact", "sfn_10", str, 2);
		}
	}

	public void addRelation(ContactWebsiteItem relation) {
		data.relations.add(relation);
		if (DebugLog.enabled) {
			DebugLog.logAtLevel("MContact", "ar_10", relation.value + ";" + String.valueOf(relation.type) + ";" + relation.label, 2);
		}
	}

	public void setFirstNameAlt(String str) {
		data.firstNameAlt = str;
		if (DebugLog.enabled) {
			DebugLog.logAtLevel("MContact", "sfnx_10", str, 2);
		}
	}

	/**
	 * SIP addresses are not counted by countFilledFields or countFilledFieldsBasic.
	 */
	public void addSipAddress(IdentityEntry entry) {
		data.sipAddresses.add(entry);
		if (DebugLog.enabled) {
			DebugLog.logAtLevel("MContact", "as_10", entry.handle + ";" + String.valueOf(entry.type) + ";" + entry.label, 2);
		}
	}

	public void setLastName(String str) {
		data.lastName = str;
		if (DebugLog.enabled) {
			DebugLog.logAtLevel("MContact", "sln_10", str, 2);
		}
	}

	public void addWebsite(Website website) {
		data.websites.add(website);
		if (DebugLog.enabled) {
			DebugLog.logAtLevel("MContact", "aw_10", website.value + ";" + String.valueOf(website.type) + ";" + website.label, 2);
		}
	}

	public void setLastNameAlt(String str) {
		data.lastNameAlt = str;
		if (DebugLog.enabled) {
			DebugLog.logAtLevel("MContact", "slnx_10", str, 2);
		}
	}
}
