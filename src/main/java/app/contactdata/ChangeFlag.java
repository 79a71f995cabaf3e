package app.contactdata;

import java.util.BitSet;

import app.contacts.AccountInfo;

/**
 * Change tracking of a contact's data: the set of changed field kinds, the dirty, deleted and
 * inserted flags, and the marks that steps put on a contact. A field kind's constant is the kind
 * number that InternalData and CommonMethods.buildActions use for it; the constants known under
 * several names hold one value.
 */
public class ChangeFlag {
	public static final int PHONE = 0, s = PHONE, RELATIONS = PHONE;
	public static final int EMAIL = 1, t = EMAIL, EMAILS = EMAIL;
	public static final int ADDRESS = 2, w = ADDRESS, PHONE_NUMBERS = ADDRESS;
	public static final int SPECIAL_DATES = 3, A = SPECIAL_DATES;
	public static final int ORGANIZATION = 4, u = ORGANIZATION, ORGANIZATIONS = ORGANIZATION;
	public static final int RELATION = 5, z = RELATION, EVENTS = RELATION;
	public static final int WEBSITE = 6, x = WEBSITE, WEBSITES = WEBSITE;
	public static final int IM = 7, y = IM, INSTANT_MESSAGES = IM;
	public static final int GROUP = 8, v = GROUP, ADDRESSES = GROUP;
	public static final int ANNIVERSARY = 9, o = ANNIVERSARY, FLAG_9 = ANNIVERSARY;
	public static final int BIRTHDAY = 10, p = BIRTHDAY, FLAG_10 = BIRTHDAY;
	public static final int NICKNAME = 11, n = NICKNAME, FLAG_11 = NICKNAME;
	public static final int JOB_TITLE = 12, h = JOB_TITLE, FLAG_12 = JOB_TITLE;
	public static final int NAME_PREFIX = 13, PREFIX = NAME_PREFIX, k = NAME_PREFIX, FLAG_13 = NAME_PREFIX;
	public static final int NAME_SUFFIX = 14, SUFFIX = NAME_SUFFIX, m = NAME_SUFFIX, FLAG_14 = NAME_SUFFIX;
	public static final int MIDDLE_NAME = 15, l = MIDDLE_NAME, FLAG_15 = MIDDLE_NAME;
	public static final int FAMILY_NAME = 16, i = FAMILY_NAME, FLAG_16 = FAMILY_NAME;
	public static final int LAST_NAME = 17, j = LAST_NAME, FLAG_17 = LAST_NAME;
	public static final int DISPLAY_NAME = 18, g = DISPLAY_NAME;
	public static final int PHOTO = 50;
	public static final int ACCOUNT_NAME = 51, NAME_FLAG = ACCOUNT_NAME;
	public static final int ACCOUNT_TYPE = 52, PHONETIC_FLAG = ACCOUNT_TYPE;

	/**
	 * The field kinds changed since the last commit.
	 */
	public BitSet flags;
	/**
	 * Something changed that the next write must save.
	 */
	public boolean dirty;
	/**
	 * The contact is to be deleted (Contact.clear sets it).
	 */
	public boolean deleted;
	/**
	 * The contact is new and has no raw contact on the phone yet.
	 */
	public boolean inserted;
	public boolean locked;
	public Object snapshot;
	public boolean pending;
	public boolean invalid;
	public boolean nameChanged;
	public boolean titleChanged;
	/**
	 * Set with account when the contact is to be copied to that account.
	 */
	public boolean hasAccount;
	public AccountInfo account;

	public void clearChanges() {
		flags = new BitSet();
	}
}
