/*
 * Reads contacts from the Android contacts provider one raw contact at a time, and builds lists of
 * the accounts that hold or can take contacts. The constructor opens a cursor over non-deleted raw
 * contacts and leaves it on the first row. loadNext turns the current row into a Contact and then
 * advances; with full loading it also queries the Data table and sends each row, by MIME type, to
 * a matching read method. rewind returns to the first row and close releases the cursor.
 * getAccountsWithContacts counts contacts per account by walking that same cursor, while
 * getWritableAccounts merges the provider's settings accounts with AccountManager accounts.
 */
package app.contacts;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AuthenticatorDescription;
import android.content.ContentResolver;
import android.content.Context;
import android.content.SyncAdapterType;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.util.SparseArray;

import app.contact.Contact;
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
import app.logging.DebugLog;

import com.privino.optimizer.R;

import java.util.Locale;

/**
 * loadNext, rewind and getAccountsWithContacts all move the one cursor, so calling them in between
 * changes which row the next loadNext returns.
 */
public class ContactLoader {
	/**
	 * Maps a group row _ID to its title. It is static, so every loader shares it. The first
	 * constructor creates it and loadGroups fills it, so it stays null until a loader has been
	 * constructed.
	 */
	private static SparseArray<String> groupNames;
	
	/**
	 * Raw contacts ordered by display name, positioned on the row that the next loadNext will
	 * read.
	 */
	private Cursor cursor = null;
	private Context context;
	/**
	 * True once the cursor has no current row; loadNext then returns null until rewind finds a
	 * first row again.
	 */
	private boolean exhausted;
	/**
	 * Column positions in the raw-contacts cursor, set once by the constructor; getColumnIndex
	 * gives -1 for a column the provider did not return.
	 */
	private int idIndex;
	private int contactIdIndex;
	private int accountNameIndex;
	private int accountTypeIndex;
	private int displayNameIndex;
	private int customRingtoneIndex;
	private int timesContactedIndex;
	private int lastTimeContactedIndex;
	/**
	 * When set, loadNext skips raw contacts whose account name and type this entry does not match;
	 * null keeps every row.
	 */
	private AccountInfo filter;
	/**
	 * -1 means the Data column positions below are not yet known. The first data cursor in
	 * loadNext resolves them, and later cursors reuse them, which relies on every data query
	 * returning the same column layout.
	 */
	private int mimetypeIndex = -1;
	private int data1Index;
	private int data2Index;
	private int data3Index;
	private int data4Index;
	private int data5Index;
	private int data6Index;
	private int data7Index;
	private int data8Index;
	private int data9Index;
	private int data10Index;
	private int data14Index;
	private int data15Index;
	/**
	 * Positions of the four SYNC columns; each read method copies them into the item's dataSync
	 * array in SYNC1 to SYNC4 order.
	 */
	private int dataSync1Index;
	private int dataSync2Index;
	private int dataSync3Index;
	private int dataSync4Index;
	
	/**
	 * Collects readable account and sync-adapter text while getWritableAccounts runs; it is
	 * appended to and never cleared.
	 */
	public StringBuilder debugLog = new StringBuilder();
	
	/**
	 * An account can be offered for selection only if its type is not a SIM type and it is not
	 * already selected.
	 */
	public static boolean isSelectable(AccountInfo account) {
		return !isSimAccount(account.accountType) && !account.selected;
	}
	
	/**
	 * Returns null both before any loader exists and for an id that loadGroups has not seen.
	 */
	public static String getGroupTitle(int id) {
		return groupNames == null ? null : groupNames.get(id);
	}
	
	/**
	 * Builds accounts from the contacts Settings table. Rows are filtered, labelled and kept only
	 * if their account type's contacts sync adapter can upload, or if the type has no such
	 * adapter. Keys are "name:type", so a repeated row adds nothing.
	 */
	private AccountList readSettingsAccounts(AuthenticatorDescription[] descs, PackageManager pm, SyncAdapterType[] syncAdapters) {
		AccountList accountList = new AccountList();
		Cursor accountCursor = context.getContentResolver().query(
			ContactsContract.Settings.CONTENT_URI,
			new String[] { },
			"", 
			null,
			""
		);
		
		// A null cursor gives an empty list rather than an error.
		if (accountCursor == null)
			return accountList;
		
		// data_set may be missing on some providers; its index is then -1 and the row is treated
		// as having no data set.
		int accountNameIndex2 = accountCursor.getColumnIndex("account_name");
		int accountTypeIndex2 = accountCursor.getColumnIndex("account_type");
		int dataSetIndex = accountCursor.getColumnIndex("data_set");
		
		// A continue inside this do-while jumps to the moveToNext condition, so every skipped row
		// still advances the cursor.
		if (accountCursor.moveToFirst())
			do {
			try {
			String accountName = accountCursor.getString(accountNameIndex2);
			String accountType = accountCursor.getString(accountTypeIndex2);
			
			try {
				debugLog.append("(" + accountName + "|" + accountType + ")\n");
			} 
			catch (Exception ex) {
				
			}
			
			// Profile rows are not offered as accounts.
			if (accountType != null) {
				if (accountType.endsWith(".my_profile"))
					continue;
			}
			
			String data_set = dataSetIndex == -1 ? "" : accountCursor.getString(dataSetIndex);
			
			// Only rows without a data set are kept, so an account type split into data sets
			// yields none of those entries.
			if (data_set != null && data_set.length() > 0)
				continue;
			
			// The label falls back to the account name. Phone-memory and SIM types get fixed
			// labels, which an authenticator label found below can still replace.
			String displayName = accountName;
			
			if (accountType != null) {
				if (accountType.endsWith(".phone") || accountType.equals("com.htc.android.pcsc") || accountType.endsWith(".localphone"))
					displayName = context.getString(R.string.opt_text_phonememory);
				else if (isSimAccount(accountType))
					displayName = "SIM";
			}
			
			// SIM accounts are only offered when the SIM card is ready
			if (accountType != null && isSimAccount(accountType)) {
				try {
					// Any failure while reading the SIM state drops the SIM row, just like a SIM
					// that is not ready.
					TelephonyManager telmgr = ((TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE));
					
					if (telmgr.getSimState() != TelephonyManager.SIM_STATE_READY)
						continue;
				}
				catch (Exception ex) {
					Log.e("CL", "getWritableAccounts1", ex);
					continue;
				}
			}
			
			// The first authenticator whose type equals the account type gives the label. For
			// example, a label "Mail" and the account "a@b" give "Mail (a@b)".
			for (AuthenticatorDescription desc : descs) {
				try {
				if (desc.labelId != 0) {
					if (desc.type.equals(accountType)) {
						displayName = pm.getText(desc.packageName, desc.labelId, null).toString() + (data_set != null && data_set.length() > 0 ? " - " + data_set : "") + " (" + accountName + ")";
						break;
					}
				}
				}
				catch (Exception ex) { }
			}
			
			try {
			// accounts without a contacts sync adapter count as syncable
			boolean syncable = true;
			
			// Only the first adapter for this type with the contacts authority decides the result.
			// Unlike getWritableAccounts, visibility is not checked here.
			for (SyncAdapterType adapter : syncAdapters) {
				try {
				if (adapter.accountType.equals(accountType) && adapter.authority.equals("com.android.contacts")) {
					syncable = adapter.supportsUploading();
					break;
				}
				}
				catch (Exception ex) {
					
				}
			}
			
			if (DebugLog.enabled)
				DebugLog.logMessage("ContactLoaderV2", "gwa_30", String.valueOf(syncable));
			
			if (syncable) {
				// Duplicates are detected by the "name:type" key, so the first row seen for an
				// account keeps its label.
				if (accountList.findByKey(accountName + ":" + accountType) == null) {
					AccountInfo info = new AccountInfo();
					info.accountName = accountName;
					info.accountType = accountType;
					info.label = displayName;
					
					accountList.add(info);
				}
			}
			}
			catch (Exception ex) {
				if (DebugLog.enabled)
					DebugLog.logMessage("CommonMethods", "gwa_40", DebugLog.formatException(ex));
			}
			}
			catch (Exception ex) {
				// A failure anywhere in a row is logged, and only that row is dropped; the loop
				// still moves on.
				if (DebugLog.enabled)
					DebugLog.logMessage("CommonMethods", "gwa_40", DebugLog.formatException(ex));
			}
			} while (accountCursor.moveToNext());
		
		accountCursor.close();
		
		return accountList;
	}
	
	/**
	 * Matches SIM-style account types by suffix, prefix, substring or exact name. A null type is
	 * never a SIM type.
	 */
	public static boolean isSimAccount(String accountType) {
		if (accountType == null)
			return false;
		
		// Lower-casing with a fixed locale makes every test below case-insensitive. For example,
		// "Sim Card" becomes "sim card" and matches the "sim " prefix.
		String accountType2 = accountType.toLowerCase(Locale.US);
		
		return (
			accountType2.endsWith(".sim") ||
			accountType2.endsWith(".sim2") ||
			accountType2.contains(".sim.") ||
			accountType2.startsWith("com.android.sim") ||
			accountType2.startsWith("sim ") ||
			accountType2.equalsIgnoreCase("sim0") ||
			accountType2.equalsIgnoreCase("sim1") ||
			accountType2.equalsIgnoreCase("sim2") ||
			accountType2.endsWith(".secondsim") ||
			accountType2.equalsIgnoreCase("com.sonyericsson.adncontacts") ||
			accountType2.equalsIgnoreCase("ztespecial_usim.com") ||
			accountType2.contains("sim account") ||
			accountType2.contains("sim0 account") ||
			accountType2.contains("sim1 account") ||
			accountType2.contains("sim2 account") ||
			accountType2.contains("ztespecial_usim.com") ||
			accountType2.contains("ztespecial_sim.com")
		);
	}
	
	public static boolean isExcluded(AccountInfo ac) {
		return false;
	}
	
	/**
	 * True for an account with a contacts sync adapter whose contacts are not synced
	 * automatically, so that the phone may not hold its current contacts.
	 */
	public static boolean isSyncRequired(AccountInfo info) {
		if (info.accountName == null || info.accountType == null)
			return false;
		
		// Without both name and type no Account can be built, so such entries (such as the empty
		// local account) never need a sync.
		Account account = new Account(info.accountName, info.accountType);
		
		// Example: a syncable state of 1 with master auto-sync on but the account's auto-sync off
		// gives true; with both switches on it gives false.
		return ContentResolver.getIsSyncable(account, ContactsContract.AUTHORITY) > 0
			&& !(ContentResolver.getMasterSyncAutomatically() && ContentResolver.getSyncAutomatically(account, ContactsContract.AUTHORITY));
	}
	
	/**
	 * Fills the static groupNames map from every group row; a later call adds titles on top of
	 * what earlier calls stored.
	 */
	private void loadGroups() {
		Cursor cur = context.getContentResolver().query(
			ContactsContract.Groups.CONTENT_URI,
			new String[] { ContactsContract.Groups._ID, ContactsContract.Groups.TITLE },
			null, 
			null, 
			null
		);
		
		// A null cursor fails at moveToFirst, so the inner catch logs it and the finally's null
		// check skips close.
		try {
			try {
				if (cur.moveToFirst())
					do {
						// SparseArray.append falls back to put for a key that is not larger than
						// the last one, so reloading replaces titles instead of duplicating keys.
						groupNames.append(cur.getInt(0), cur.getString(1));
					} while (cur.moveToNext());
			}
			catch (Exception ex) {
				Log.e("CL", "loadGroups", ex);
			}
		}
		finally {
			if (cur != null)
				cur.close();
		}
	}
	
	/**
	 * Reads a StructuredPostal row: DATA4 street, DATA5 PO box, DATA6 neighborhood, DATA7 city,
	 * DATA8 region, DATA9 postcode, DATA10 country.
	 */
	private void readPostalAddress(Cursor c, Contact person) {
		PostalAddress address = new PostalAddress();
    	address.setStreet(c.getString(data4Index));
    	address.setPoBox(c.getString(data5Index));
    	address.setCity(c.getString(data7Index));
    	address.setState(c.getString(data8Index));
    	address.setZipCode(c.getString(data9Index));
    	address.setCountry(c.getString(data10Index));
    	address.setNeighborhood(c.getString(data6Index));
    	
    	// All parts are set first so the check can see the whole formatted address; an address
    	// with no content is dropped.
    	if (CommonMethods.isEmpty2(address.formatAddress()))
    		return;

    	// 0 is a custom type with its label in DATA3, and 1 to 3 are kept as they are. Any other
    	// value becomes 3, so an unknown type 7 is stored as 3.
    	switch (c.getInt(data2Index)) {
	        case 0:
	        {
	        	address.type = 0;
	        	address.label = c.getString(data3Index);
	        	break;
	        }
	        case 1:
	        case 2:
	        case 3:
	        {
	        	address.type = c.getInt(data2Index);
	        	break;
	        }
	        default:
	        	address.type = 3;
    	}
    	
    	address.dataSync = new String[] { 
			c.getString(dataSync1Index), 
			c.getString(dataSync2Index), 
			c.getString(dataSync3Index), 
			c.getString(dataSync4Index)
		};
    	
        person.addAddress(address);
	}
	
    /**
     * Reads an Email row; a row with an empty address adds nothing.
     */
    private void readEmail(Cursor c, Contact person) {
    	ContactEmailItem email = new ContactEmailItem();
    	
    	email.address = c.getString(data1Index);
    	
    	if (CommonMethods.isEmpty2(email.address))
    		return;
    	
    	// Email types 1 to 4 are kept, 0 takes the custom label, and anything else becomes 3.
    	switch (c.getInt(data2Index)) {
    		case 0: 
    		{
    			email.type = 0;
    			email.label = c.getString(data3Index);
    			break;
    		}
    		case 1: 
    		case 2: 
    		case 3: 
    		case 4: 
    		{
    			email.type = c.getInt(data2Index);
    			break;
    		}
    		default:
    			email.type = 3;
    	}
    	
    	email.dataSync = new String[] { 
			c.getString(dataSync1Index), 
			c.getString(dataSync2Index), 
			c.getString(dataSync3Index), 
			c.getString(dataSync4Index)
		};
    	
    	person.addEmail(email);
    }
    
    /**
     * Only birthday and anniversary are kept. Other event types, and rows with an empty date, are
     * dropped without a trace.
     */
    private void readEvent(Cursor c, Contact person) {
    	String event = c.getString(data1Index);
    	
    	if (CommonMethods.isEmpty2(event))
    		return;
    	
    	switch (c.getInt(data2Index)) {
    		case ContactsContract.CommonDataKinds.Event.TYPE_BIRTHDAY: 
    		{
    			person.setBirthday(event);
    			break;
    		}
    		case ContactsContract.CommonDataKinds.Event.TYPE_ANNIVERSARY: 
    		{
    			person.setAnniversary(event);
    			break;
    		}
    	}
    }
    
    /**
     * DATA1 is the group's row _ID, which is the key getGroupTitle uses to find its title.
     */
    private void readGroupMembership(Cursor c, Contact person) {
    	int groupId = c.getInt(data1Index);
    	GroupRecord record = new GroupRecord();
    	record.groupId = groupId;
    	record.dataSync = new String[] { 
			c.getString(dataSync1Index), 
			c.getString(dataSync2Index), 
			c.getString(dataSync3Index), 
			c.getString(dataSync4Index) 
		};
    	person.addGroup(record);
    }
    
    /**
     * Reads an Im row into an event item: DATA1 is the handle, DATA5 the protocol and DATA6 a
     * custom protocol name.
     */
    private void readIm(Cursor c, Contact person) {
    	ContactEventItem event = new ContactEventItem();
    	
    	event.value = c.getString(data1Index);
    	
    	if (CommonMethods.isEmpty2(event.value))
    		return;
    	
    	try {
    		// A null or non-numeric protocol throws here and is stored as 100.
    		event.protocol = Integer.parseInt(c.getString(data5Index));
    	}
    	catch (Exception ex) {
    		event.protocol = 100;
    	}
    	
    	// A custom protocol keeps its DATA6 name. Protocol numbers above 8 fold into 100, so 9
    	// becomes 100 while 0 to 8 stay.
    	if (event.protocol == ContactsContract.CommonDataKinds.Im.PROTOCOL_CUSTOM)
    		event.customProtocol = c.getString(data6Index);
    	else if (event.protocol > 8)
    		event.protocol = 100;
    	
    	// Im type 0 takes the DATA3 label, types 1 and 2 are kept, and anything else becomes 3.
    	switch (c.getInt(data2Index)) {
	    	case ContactsContract.CommonDataKinds.Im.TYPE_CUSTOM: 
	    	{
	    		event.type = 0;
	    		event.label = c.getString(data3Index);
	    		break;
	    	}
	    	case 1: 
	    	case 2: 
	    	{
	    		event.type = c.getInt(data2Index);
	    		break;
	    	}
	    	default:
	    		event.type = 3;
    	}
    	
    	event.dataSync = new String[] { 
			c.getString(dataSync1Index), 
			c.getString(dataSync2Index), 
			c.getString(dataSync3Index), 
			c.getString(dataSync4Index) 
		};
    	person.addInstantMessage(event);
    }
	
	/**
	 * Copies the entry with null name and type from srcList into dstList unless dstList already
	 * has one. Only the first such entry in srcList is used.
	 */
	public static void appendEmptyAccount(AccountList srcList, AccountList dstList) {
		AccountInfo emptyAcc = null;
		
		for (AccountInfo item : srcList)
			if (item.accountName == null && item.accountType == null) {
				emptyAcc = item;
				break;
			}
		
		if (emptyAcc != null) {
			boolean found = false;
			
			for (AccountInfo ac : dstList)
				if (ac.accountName == null && ac.accountType == null) {
					found = true;
					break;
				}
			
			if (!found) {
				if (DebugLog.enabled)
					DebugLog.logMessage("ContactLoaderV2", "pima_20", "null added");
				
				// The same AccountInfo instance is added, so later changes to it show in both
				// lists.
				dstList.add(emptyAcc);
			}
		}
	}
    
    /**
     * Reads a StructuredName row: DATA1 display, DATA2 given, DATA3 family, DATA4 prefix, DATA5
     * middle, DATA6 suffix.
     */
    private void readName(Cursor c, Contact person) {
    	person.setDisplayName(c.getString(data1Index));
    	
    	// Each Alt field is the normalized form of its name, or null when the name is null, so
    	// Helper.normalizeName never sees null.
    	if (person.getDisplayName() != null)
    		person.setDisplayNameAlt(Helper.normalizeName(person.getDisplayName()));
    	else
    		person.setDisplayNameAlt(null);
    	
    	person.setFirstName(c.getString(data2Index));
    	
    	if (person.getFirstName() != null)
    		person.setFirstNameAlt(Helper.normalizeName(person.getFirstName()));
    	else
    		person.setFirstNameAlt(null);
    	
    	person.setLastName(c.getString(data3Index));
    	
    	if (person.getLastName() != null)
    		person.setLastNameAlt(Helper.normalizeName(person.getLastName()));
    	else
    		person.setLastNameAlt(null);
    	
    	person.setMiddleName(c.getString(data5Index));
    	
    	if (person.getMiddleName() != null)
    		person.setMiddleNameAlt(Helper.normalizeName(person.getMiddleName()));
    	else
    		person.setMiddleNameAlt(null);
    	
    	person.setNamePrefix(c.getString(data4Index));
    	person.setNameSuffix(c.getString(data6Index));
    	// For the name row, the sync columns are kept on the contact's data rather than on an
    	// item.
    	person.data.customFields = new String[] { 
			c.getString(dataSync1Index), 
			c.getString(dataSync2Index), 
			c.getString(dataSync3Index), 
			c.getString(dataSync4Index)
		};
    }
    
    /**
     * DATA2 carries the nickname type, passed along with the nickname text.
     */
    private void readNickname(Cursor c, Contact person) {
    	person.setNicknameWithType(c.getString(data1Index), c.getInt(data2Index));
    }
    
    private void readNote(Cursor c, Contact person) {
    	person.setNote(c.getString(data1Index));
    }
    
    /**
     * Reads an Organization row: DATA1 company, DATA4 title, DATA5 department, DATA6 position,
     * DATA9 office location.
     */
    private void readOrganization(Cursor c, final Contact person) {
    	Organization organization = new Organization();
    	organization.setCompany(c.getString(data1Index));
    	organization.setTitle(c.getString(data4Index));
    	organization.setDepartment(c.getString(data5Index));
    	organization.setPosition(c.getString(data6Index));
    	organization.setAddress(c.getString(data9Index));
    	
    	// An organization without a company name is dropped, even when title or department are
    	// set.
    	if (CommonMethods.isEmpty2(organization.getCompany()))
    		return;
    	
    	// 0 takes the custom label from DATA3, 1 stays 1, and every other value becomes 2.
    	switch (c.getInt(data2Index)) {
	    	case 0: 
	    	{
	    		organization.type = 0;
	    		organization.label = c.getString(data3Index);
	    		break;
	    	}
	    	case 1:
	    	{
	    		organization.type = 1;
	    		break;
	    	}
	    	default: 
	    	{
	    		organization.type = 2;
	    		break;
	    	}
    	}
    	
    	organization.dataSync = new String[] { 
			c.getString(dataSync1Index), 
			c.getString(dataSync2Index), 
			c.getString(dataSync3Index), 
			c.getString(dataSync4Index)
		};
    	person.addOrganization(organization);
    }
    
    private void readPhone(Cursor c, Contact person) {
    	ContactValueItem phone = new ContactValueItem();
    	
    	phone.value = c.getString(data1Index);
    	// The dial-number form is derived before the emptiness check, so Helper.extractDialNumber
    	// can receive null or an empty value.
    	phone.normalized = Helper.extractDialNumber(phone.value);
    	
    	if (CommonMethods.isEmpty2(phone.value))
    		return;
    	
    	// Phone types 1 to 20 are kept and 0 takes the DATA3 label. Anything else becomes 100, so
    	// an unknown 21 is stored as 100.
    	switch (c.getInt(data2Index)) {
	        case 0:
	        {
	        	phone.type = 0;
	        	phone.label = c.getString(data3Index);
	        	break;
	        }
	        case 1:
	        case 2:
	        case 3:
	        case 4:
	        case 5:
	        case 6:
	        case 7:
	        case 8:
	        case 9:
	        case 10:
	        case 11:
	        case 12:
	        case 13:
	        case 14:
	        case 15:
	        case 16:
	        case 17:
	        case 18:
	        case 19:
	        case 20:
	        {
	        	phone.type = c.getInt(data2Index);
	        	break;
	        }
	        default:
	        {
	        	phone.type = 100;
	        	break;
	        }
    	}
    	
    	phone.dataSync = new String[] { 
			c.getString(dataSync1Index), 
			c.getString(dataSync2Index), 
			c.getString(dataSync3Index), 
			c.getString(dataSync4Index)
		};
    	person.addPhone(phone);
    }
    
    /**
     * DATA15 holds the photo bytes and DATA14 the photo file id; a null DATA14 reads as 0 here.
     */
    private void readPhoto(Cursor c, Contact person) {
    	byte[] data = c.getBlob(data15Index);
    	long id = c.getLong(data14Index);
    	
    	if (DebugLog.enabled)
    		DebugLog.logAtLevel("ContactLoaderV2", "pp_30", String.valueOf(id), 2);
    	
    	if (DebugLog.enabled)
    		DebugLog.logAtLevel("ContactLoaderV2", "pp_31", String.valueOf(data), 2);
		
		// A photo is kept when either the bytes or a non-zero file id is present.
		if (data != null || id != 0) {
			ContactPhoto photo = new ContactPhoto();
			photo.data = data;
			photo.id = id;
			
			person.setPhoto(photo);
		}
    }
    
    /**
     * Reads a Relation row: DATA1 is the related name, DATA2 its type.
     */
    private void readRelation(Cursor c, Contact person) {
    	ContactWebsiteItem relation = new ContactWebsiteItem();
    	
    	relation.value = c.getString(data1Index);
    	
    	if (CommonMethods.isEmpty2(relation.value))
    		return;
    	
    	switch (c.getInt(data2Index)) {
	        case 0:
	        {
	        	relation.type = 0;
	        	relation.label = c.getString(data3Index);
	        	break;
	        }
	        case 1:
	        case 2:
	        case 3:
	        case 4:
	        case 5:
	        case 6:
	        case 7:
	        case 8:
	        case 9:
	        case 10:
	        case 11:
	        case 12:
	        case 13:
	        case 14:
	        {
	        	// Only 1 to 14 reach this cast, so they fit a byte unchanged; every other
	        	// non-custom value becomes 30.
	        	relation.type = (byte) c.getInt(data2Index);
	        	break;
	        }
	        default:
	        {
	        	relation.type = 30;
	        	break;
	        }
    	}
    	
    	relation.dataSync = new String[] { 
			c.getString(dataSync1Index), 
			c.getString(dataSync2Index), 
			c.getString(dataSync3Index), 
			c.getString(dataSync4Index)
		};
    	person.addRelation(relation);
	}
    
    /**
     * Reads a SIP address row; an empty DATA1 handle adds nothing.
     */
    private void readSipAddress(Cursor c, Contact person) {
    	IdentityEntry identity = new IdentityEntry();
    	
    	identity.handle = c.getString(data1Index);
    	
		if (CommonMethods.isEmpty2(identity.handle))
			return;
		
		// Types 1 to 3 are kept, the custom type takes DATA3, and anything else becomes 3.
		switch (c.getInt(data2Index)) {
			case 1: 
			case 2:
			case 3:
			{
				identity.type = c.getInt(data2Index);
				break;
			}
			case ContactsContract.CommonDataKinds.SipAddress.TYPE_CUSTOM: 
			{
				identity.type = 0;
				identity.label = c.getString(data3Index);
				break;
			}
			default: 
				identity.type = 3;
		}
		
		identity.dataSync = new String[] { 
			c.getString(dataSync1Index), 
			c.getString(dataSync2Index), 
			c.getString(dataSync3Index), 
			c.getString(dataSync4Index)
		};
	
		person.addSipAddress(identity);
    }
    
    private void readWebsite(Cursor c, Contact person) {
    	Website site = new Website();
    	
    	site.value = c.getString(data1Index);
    	
    	if (CommonMethods.isEmpty2(site.value))
    		return;
    	
    	// Website types 1 to 6 are kept, 0 takes the DATA3 label, and anything else becomes 7.
    	switch (c.getInt(data2Index)) {
	    	case 1:
	    	case 2:
	    	case 3:
	    	case 4:
	    	case 5: 
	    	case 6:
	    	{
	    		site.type = (byte) c.getInt(data2Index);
	    		break;
	    	}
	    	case 0:
	    	{
	    		site.type = 0;
	    		site.label = c.getString(data3Index);
	    		break;
	    	}
	    	default:
	    		site.type = 7;
    	}
    	
    	site.dataSync = new String[] { 
			c.getString(dataSync1Index), 
			c.getString(dataSync2Index), 
			c.getString(dataSync3Index), 
			c.getString(dataSync4Index)
		};
	
		person.addWebsite(site);
    }
    
	/**
	 * Adds to result the stored accounts missing from it whose type looks like phone memory, SIM,
	 * Google or CardDAV, and relabels each one it adds. Each account is handled in its own try, so
	 * one failure skips only that account.
	 */
	public static void processWildcardAccounts(Context context, 
			AccountList storedAccounts, AccountList result) {
		for (AccountInfo acc : storedAccounts)
			try {
				// only stored accounts that are missing from the result are considered
				
				if (acc.accountType == null)
					continue;
				
				// Accounts already present, matched by name and type, are left untouched, along
				// with their labels.
				if (result.findByNameAndType(acc.accountName, acc.accountType) != null)
					continue;
				
				String accountType2 = acc.accountType.toLowerCase(Locale.US);
				
				// keep phone, SIM, Google and CardDAV style account types
				
				if (
					accountType2.endsWith(".phone") ||
					accountType2.endsWith(".localphone") ||
					accountType2.endsWith(".localcontacts") ||
					accountType2.equalsIgnoreCase("com.htc.android.pcsc") ||
					accountType2.equalsIgnoreCase("com.htc.android.myphonebook") ||
					isSimAccount(accountType2) || 
					accountType2.startsWith("phone") || 
					accountType2.contains("phone-local") || 
					accountType2.startsWith("com.android.contacts") || 
					accountType2.startsWith("com.amdroid.contacts") ||
					accountType2.contains("com.android.localphone") || 
					accountType2.contains("special_local.com") || 
					accountType2.contains("hisense.contacts.card") || 
					accountType2.endsWith("com.yulong.local") || 
					accountType2.endsWith("@gmail.com") || 
					accountType2.endsWith("com.google") || 
					accountType2.equalsIgnoreCase("default") || 
					accountType2.equalsIgnoreCase("com.lge.sync") || 
					accountType2.contains("carddav") || 
					accountType2.equalsIgnoreCase("com.motorola.android.buacontactadapter")
				)
				{
					// The SIM test comes first, so a SIM type that also contains "carddav" is
					// labelled "SIM".
					if (isSimAccount(acc.accountType))
						acc.label = "SIM";
					else if (accountType2.contains("carddav"))
						acc.label = "CardDAV";
					else if (accountType2.endsWith("@gmail.com") || accountType2.endsWith("com.google"))
						acc.label = "Google";
					else
						acc.label = context.getString(R.string.opt_text_phonememory);
					
					// The stored AccountInfo itself is added, and its label has been overwritten
					// in place.
					result.add(acc);
				}
			}
			catch (Exception ex) {
				Log.e("CL", "processWildcardAccounts", ex);
			}
	}
	
	/**
	 * Applies to every later loadNext call, including those made by getAccountsWithContacts; null
	 * clears the filter.
	 */
	public void setFilter(AccountInfo filter) {
		this.filter = filter;
	}
	
	/**
	 * Closes the raw-contacts cursor, which stays open for reset until the loader is replaced.
	 */
	public void close() {
		if (cursor != null)
			cursor.close();
	}
	
	@SuppressWarnings("deprecation")
	public ContactLoader(Context context) {
		this.context = context;
		
		if (groupNames == null)
			groupNames = new SparseArray<String>();
		
		ContentResolver resolver = Helper.getContentResolver();
		
		try {
			// The first attempt asks for all columns. If it throws or returns null, a narrower
			// projection is tried next.
			cursor = resolver.query(
			            ContactsContract.RawContacts.CONTENT_URI,
						null,
			            "deleted=?",
			            new String[] { "0" },
			            "display_name ASC"
			        );
		}
		catch (Exception ex) {
			Log.e("CL", "query", ex);
		}
		
        if (cursor == null) {
        	try {
        		String[] fields = new String[] { 
		    			ContactsContract.RawContacts._ID, 
		    			ContactsContract.RawContacts.CONTACT_ID,
			            ContactsContract.RawContacts.ACCOUNT_NAME,
			            ContactsContract.RawContacts.ACCOUNT_TYPE, 
			            ContactsContract.RawContacts.DISPLAY_NAME_PRIMARY, 
	            		ContactsContract.RawContacts.CUSTOM_RINGTONE,
	            		ContactsContract.RawContacts.TIMES_CONTACTED,
	            		ContactsContract.RawContacts.LAST_TIME_CONTACTED
		    		};
					
        		cursor = resolver.query(
		            ContactsContract.RawContacts.CONTENT_URI,
					fields,
		            "deleted=?",
		            new String[] { "0" },
		            "display_name ASC"
		        );
        	}
        	catch (Exception ex) {
        		Log.e("CL", "query2", ex);
            }
        }
        
        // The last attempt drops the deleted filter and the sort order, and it is not wrapped in a
        // try, so an exception here reaches the caller.
        if (cursor == null) {
        	// fallback: query all raw contacts without selection
        	cursor = resolver.query(
	            ContactsContract.RawContacts.CONTENT_URI,
				null,
	            null,
	            null,
	            null
	        );
        	
        	if (cursor == null) {
        		Log.e("CL", "fallback failure");
        		
        		exhausted = true;
            	return;
        	}
        }
        
        // An empty result marks the loader exhausted before any column index is read.
        if (!cursor.moveToFirst()) {
			exhausted = true;
        	return;
        }
        
        idIndex = cursor.getColumnIndex(ContactsContract.RawContacts._ID);
        contactIdIndex = cursor.getColumnIndex(ContactsContract.RawContacts.CONTACT_ID);
        accountNameIndex = cursor.getColumnIndex(ContactsContract.RawContacts.ACCOUNT_NAME);
        accountTypeIndex = cursor.getColumnIndex(ContactsContract.RawContacts.ACCOUNT_TYPE);
        displayNameIndex = cursor.getColumnIndex(ContactsContract.RawContacts.DISPLAY_NAME_PRIMARY);
        customRingtoneIndex = cursor.getColumnIndex(ContactsContract.RawContacts.CUSTOM_RINGTONE);
        timesContactedIndex = cursor.getColumnIndex(ContactsContract.RawContacts.TIMES_CONTACTED);
        lastTimeContactedIndex = cursor.getColumnIndex(ContactsContract.RawContacts.LAST_TIME_CONTACTED);
    }
	
	/**
	 * Counts non-deleted raw contacts per account, honouring any filter, and labels each account
	 * from its authenticator. The walk leaves the cursor exhausted, so rewind is needed before
	 * loadNext is used again.
	 */
	public AccountList getAccountsWithContacts() {
		// Refreshes group titles on every call, as a side effect shared by all loaders.
		loadGroups();
		AccountList list = new AccountList();
		
		rewind();
		
		do {
			// A null ends the count. Besides the end of the cursor, this also happens when reading
			// a row fails before its Contact is created.
			Contact man = loadNext(false);
			if (man == null)
				break;
			
			boolean found = false;
			
			for (AccountInfo item : list)
				if (item.matches(man.getAccountName(), man.getAccountType())) {
					found = true;
					item.count++;
					break;
				}
			
			if (!found) {
				list.addAccount(man.getAccountName(), man.getAccountType(), 1);
			}
		} while (true);
		
		AuthenticatorDescription[] descs = AccountManager.get(context).getAuthenticatorTypes();
		PackageManager pm = context.getPackageManager();
		
		for (AccountInfo account : list) {
			// There is no break, so when several authenticators share a type, the last one with a
			// label wins.
			for (AuthenticatorDescription desc : descs) {
				try {
				if (desc.labelId != 0) {
					if (desc.type.equals(account.accountType)) {
						String title = pm.getText(desc.packageName, desc.labelId, null).toString();
						account.label = title;
					}
				}
				}
				catch (Exception ex) { }
			}
		}
		
		return list;
	}
	
	/**
	 * Lists accounts that can receive contacts: those from the Settings table first, then
	 * AccountManager accounts whose contacts sync is enabled and whose first contacts adapter
	 * uploads and is user-visible.
	 */
	public AccountList getWritableAccounts() {
		AccountManager am = AccountManager.get(context);
		AuthenticatorDescription[] descs = am.getAuthenticatorTypes();
		PackageManager pm = context.getPackageManager();
		SyncAdapterType[] syncAdapters = ContentResolver.getSyncAdapterTypes();
		
		// Dumps authenticators and sync adapters into debugLog; any failure here is ignored so the
		// listing still runs.
		try {
			debugLog.append("AccountTypes:\n");
			
			for (int i = 0; i < descs.length; i++) {
				AuthenticatorDescription desc = descs[i];
				debugLog.append("(" + desc.packageName + "|" + desc.type + ")\n");
			}
			
			debugLog.append("\n\n\nSyncAdapters:\n");
			
			for (int i = 0; i < syncAdapters.length; i++) {
				SyncAdapterType type = syncAdapters[i];
				debugLog.append("(" + type.accountType + "|" + type.authority + "|" + type.isUserVisible() + "|" + type.supportsUploading() + ")\n");
			}
			
			debugLog.append("\n\n\nAccounts:\n");
		}
		catch (Exception ex) { }
		
		// Settings accounts are added first, so on a duplicate "name:type" key their label is the
		// one kept.
		AccountList list = readSettingsAccounts(descs, pm, syncAdapters);
		
		Account[] accounts = am.getAccounts();
		
		for (Account account : accounts) {
			try {
			String title = null;
			
			for (AuthenticatorDescription desc : descs) {
				if (desc.labelId != 0) {
					if (desc.type.equals(account.type)) {
						title = pm.getText(desc.packageName, desc.labelId, null).toString();
						break;
					}
				}
			}
			
			// A syncable state of 0 (off) or below 0 (unknown) drops the account.
			if (ContentResolver.getIsSyncable(account, ContactsContract.AUTHORITY) <= 0) 
				continue;
			
			// the first contacts sync adapter of the account type decides
			boolean syncable = false;
			
			for (SyncAdapterType adapter : syncAdapters) {
				if (adapter.accountType.equals(account.type) && adapter.authority.equals("com.android.contacts")) {
					// Both upload support and user visibility are required here, whereas
					// readSettingsAccounts checks upload support only.
					syncable = adapter.supportsUploading() && adapter.isUserVisible();
					break;
				}
			}
			
			if (!syncable)
				continue;
			
			if (list.findByKey(account.name + ":" + account.type) == null) {
				AccountInfo info = new AccountInfo();
				info.accountName = account.name;
				info.accountType = account.type;
				info.label = title;
				
				list.add(info);
			}
			}
			catch (Exception ex) {
				Log.e("CL", "getWritableAccounts", ex);
			}
		}
		
		return list;
	}
	
	/**
	 * Returns the Contact for the current raw-contact row and moves the cursor on, or null once
	 * exhausted. With the flag set, it also loads ringtone, contact statistics and every Data row
	 * for the contact.
	 */
	public Contact loadNext(boolean lastTimeContacted) {
		if (exhausted)
			return null;
		
		while (true) {
			Contact contact = null;
			
			// a row skipped by the filter has already been advanced
			boolean advance = true;
			
			try {
				String accountName, accountType;
				
				accountName = cursor.getString(accountNameIndex);
				accountType = cursor.getString(accountTypeIndex);
				
				// A non-matching row is skipped by advancing here. Returning null when that move
				// fails makes the end of the cursor look the same as an exhausted loader.
				if (filter != null && !filter.matches(accountName, accountType)) {
					exhausted = !cursor.moveToNext();
					
					if (exhausted)
						return null;
					
					// The finally below also runs on this continue, so clearing advance stops it
					// from moving past the next row unread.
					advance = false;
					continue;
				}
				
				contact = new Contact();
				contact.rawContactId = cursor.getLong(idIndex);
				contact.contactId = cursor.getLong(contactIdIndex);
				// The account name and type are carried in the account fields.
				// getAccountsWithContacts reads them back from there to group contacts by account.
				contact.setAccountName(accountName);
				contact.setAccountType(accountType);
				contact.setDisplayName(cursor.getString(displayNameIndex));
				
				// Without the flag, only ids, account and display name are filled, and no Data
				// query is made.
				if (lastTimeContacted) {
					contact.initLists();
					contact.setRingtone(cursor.getString(customRingtoneIndex));
					contact.data.lastContacted = cursor.getLong(lastTimeContactedIndex);
					contact.data.timesContacted = cursor.getInt(timesContactedIndex);
		    		
					// rawContactId holds the raw contact's _ID, which is matched against
					// RAW_CONTACT_ID.
					Cursor entries = Helper.getContentResolver().query(
						ContactsContract.Data.CONTENT_URI, 
						new String[] { },
						ContactsContract.Data.RAW_CONTACT_ID + "=?",
						new String[] { Long.toString(contact.rawContactId) },
						""
					);
					
					try {
						// The column positions are looked up once, from the first contact's data
						// cursor, and then reused for every later contact.
						if (mimetypeIndex == -1) {
							mimetypeIndex = entries.getColumnIndex(ContactsContract.Data.MIMETYPE);
					    	data1Index = entries.getColumnIndex(ContactsContract.Data.DATA1);
					    	data2Index = entries.getColumnIndex(ContactsContract.Data.DATA2);
					        data3Index = entries.getColumnIndex(ContactsContract.Data.DATA3);
					        data4Index = entries.getColumnIndex(ContactsContract.Data.DATA4);
					        data5Index = entries.getColumnIndex(ContactsContract.Data.DATA5);
					        data6Index = entries.getColumnIndex(ContactsContract.Data.DATA6);
					        data7Index = entries.getColumnIndex(ContactsContract.Data.DATA7);
					        data8Index = entries.getColumnIndex(ContactsContract.Data.DATA8);
					        data9Index = entries.getColumnIndex(ContactsContract.Data.DATA9);
					        data10Index = entries.getColumnIndex(ContactsContract.Data.DATA10);
					        data14Index = entries.getColumnIndex(ContactsContract.Data.DATA14);
					     	data15Index = entries.getColumnIndex(ContactsContract.Data.DATA15);
					     	dataSync1Index = entries.getColumnIndex(ContactsContract.Data.SYNC1);
					     	dataSync2Index = entries.getColumnIndex(ContactsContract.Data.SYNC2);
					     	dataSync3Index = entries.getColumnIndex(ContactsContract.Data.SYNC3);
					     	dataSync4Index = entries.getColumnIndex(ContactsContract.Data.SYNC4);
						}
						
						if (entries.moveToFirst())
							do {
								// Rows whose MIME type matches no branch below are ignored.
								String mimeType = entries.getString(mimetypeIndex);
								
								if (mimeType.equals(ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)) {
									readName(entries, contact);
								}
								else if (mimeType.equals(ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)) {
									readPhone(entries, contact);
								}
								else if (mimeType.equals(ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE)) {
									readEmail(entries, contact);
								}
								else if (mimeType.equals(ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE)) {
									readPostalAddress(entries, contact);
								}
								else if (mimeType.equals(ContactsContract.CommonDataKinds.Note.CONTENT_ITEM_TYPE)) {
									readNote(entries, contact);
								}
								else if (mimeType.equals(ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE)) {
									readOrganization(entries, contact);
								}
								else if (mimeType.equals(ContactsContract.CommonDataKinds.Nickname.CONTENT_ITEM_TYPE)) {
									readNickname(entries, contact);
								}
								else if (mimeType.equals(ContactsContract.CommonDataKinds.Website.CONTENT_ITEM_TYPE)) {
									readWebsite(entries, contact);
								}
								else if (mimeType.equals(ContactsContract.CommonDataKinds.Relation.CONTENT_ITEM_TYPE)) {
									readRelation(entries, contact);
								}
								else if (mimeType.equals(ContactsContract.CommonDataKinds.Event.CONTENT_ITEM_TYPE)) {
									readEvent(entries, contact);
								}
								else if (mimeType.equals(ContactsContract.CommonDataKinds.Im.CONTENT_ITEM_TYPE)) {
									readIm(entries, contact);
								}
								else if (mimeType.equals(ContactsContract.CommonDataKinds.GroupMembership.CONTENT_ITEM_TYPE)) {
									readGroupMembership(entries, contact);
								}
								else if (mimeType.equals(ContactsContract.CommonDataKinds.SipAddress.CONTENT_ITEM_TYPE)) {
									readSipAddress(entries, contact);
								}
								else if (mimeType.equals(ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE)) {
									readPhoto(entries, contact);
								}
							} while (entries.moveToNext());
					}
					catch (Exception ex) {
						// A failure while reading data rows keeps whatever was already added to
						// the contact, and it is still returned.
						Log.e("CL", "loadNext", ex);
					}
					finally {
						if (entries != null)
							entries.close();
					}
				}
			}
			catch (Exception ex) {
				Log.e("CL", "loadNext", ex);
			}
			finally {
				// The cursor is advanced even when the row failed, so one bad row cannot stall the
				// loop. A failed move marks the loader exhausted.
				if (advance) {
					try {
						exhausted = !cursor.moveToNext();
					}
					catch (Exception ex) {
						Log.e("CL", "loadNext", ex);
						exhausted = true;
					}
				}
			}
			
			// contact is null only when reading failed before it was created.
			return contact;
		}
    }
    
    /**
     * With no cursor, or an empty one, the loader stays exhausted.
     */
    public void rewind() {
    	if (cursor != null)
    		exhausted = !cursor.moveToFirst();
    	else
    		exhausted = true;
    }
}
