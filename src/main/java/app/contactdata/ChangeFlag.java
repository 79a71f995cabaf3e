package app.contactdata;

import java.util.BitSet;

import app.contacts.AccountInfo;

/**
 * Change tracking of a contact's data: the set of changed field kinds, the dirty, deleted and
 * inserted flags, and the marks that steps put on a contact. A field kind's constant is the kind
 * number that InternalData and CommonMethods.buildActions use for it.
 */
public class ChangeFlag {
	public static final int PHONE = 0;
	public static final int EMAIL = 1;
	public static final int ADDRESS = 2;
	public static final int SIP_ADDRESS = 3;
	public static final int ORGANIZATION = 4;
	public static final int RELATION = 5;
	public static final int WEBSITE = 6;
	public static final int IM = 7;
	public static final int GROUP = 8;
	public static final int ANNIVERSARY = 9;
	public static final int BIRTHDAY = 10;
	public static final int NICKNAME = 11;
	public static final int NOTE = 12;
	public static final int NAME_PREFIX = 13;
	public static final int NAME_SUFFIX = 14;
	public static final int MIDDLE_NAME = 15;
	public static final int FIRST_NAME = 16;
	public static final int LAST_NAME = 17;
	public static final int DISPLAY_NAME = 18;
	public static final int PHOTO = 50;
	public static final int ACCOUNT_NAME = 51;
	public static final int ACCOUNT_TYPE = 52;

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
