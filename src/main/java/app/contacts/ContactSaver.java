package app.contacts;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.BaseTypes;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Event;
import android.provider.ContactsContract.CommonDataKinds.GroupMembership;
import android.provider.ContactsContract.CommonDataKinds.Im;
import android.provider.ContactsContract.CommonDataKinds.Nickname;
import android.provider.ContactsContract.CommonDataKinds.Note;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.CommonDataKinds.Relation;
import android.provider.ContactsContract.CommonDataKinds.SipAddress;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;

import java.util.BitSet;

import app.contact.Contact;
import app.contactdata.ChangeFlag;
import app.contactdata.ContactEmailItem;
import app.contactdata.ContactEventItem;
import app.contactdata.ContactValueItem;
import app.contactdata.ContactWebsiteItem;
import app.contactdata.DataField;
import app.contactdata.GroupRecord;
import app.contactdata.IdentityEntry;
import app.contactdata.Organization;
import app.contactdata.PostalAddress;
import app.contactdata.Website;
import app.logging.DebugLog;

/**
 * Writes contacts to the contacts provider as ContactLoader reads them back: a new contact as one
 * raw contact with a data row per field, an account change as a new raw contact in place of the
 * old one, and an edit by replacing the data rows of each changed field kind.
 */
public class ContactSaver {
	/**
	 * The field kinds in the order a whole contact is written; DISPLAY_NAME stands for the name
	 * row.
	 */
	private static final int[] KINDS = {
		ChangeFlag.DISPLAY_NAME, ChangeFlag.NOTE, ChangeFlag.NICKNAME, ChangeFlag.ANNIVERSARY, ChangeFlag.BIRTHDAY,
		ChangeFlag.PHONE, ChangeFlag.IM, ChangeFlag.EMAIL, ChangeFlag.ADDRESS, ChangeFlag.ORGANIZATION, ChangeFlag.WEBSITE,
		ChangeFlag.RELATION, ChangeFlag.GROUP, ChangeFlag.SIP_ADDRESS, ChangeFlag.PHOTO
	};
	
	private ContentResolver resolver;
	
	/**
	 * Fails when the contacts provider cannot be reached, rather than on the first save.
	 */
	public ContactSaver() throws Exception {
		resolver = Helper.getContentResolver();
		
		Cursor cursor = resolver.query(RawContacts.CONTENT_URI, new String[] { }, "", null, "");
		
		if (cursor == null)
			throw new Exception("Cannot resolve content");
		
		cursor.close();
	}
	
	/**
	 * Writes a dirty contact: a new one whole, an account change as a new raw contact that
	 * replaces the old one, otherwise the rows of each changed field kind. A contact marked with
	 * hasAccount is then also copied whole into that account. Deleted contacts go to
	 * deleteContact instead.
	 */
	public void save(Contact contact) throws Exception {
		BitSet flags = contact.data.flags;
		
		if (DebugLog.enabled)
			DebugLog.logMessage("ContactSaver", "s_10", contact.rawContactId + ";" + contact.data.dirty + ";" + contact.data.inserted + ";" + flags);
		
		if (contact.data.dirty) {
			if (contact.data.inserted) {
				insertContact(contact);
				// It has its raw contact now, so a later save replaces rows instead of inserting again.
				contact.data.inserted = false;
			}
			else if (flags.get(ChangeFlag.ACCOUNT_NAME) || flags.get(ChangeFlag.ACCOUNT_TYPE)) {
				long oldId = contact.rawContactId;
				
				insertContact(contact);
				deleteContact(oldId);
			}
			else {
				// Each changed kind is replaced whole; the name row stands for all six name parts.
				for (int kind : KINDS) {
					boolean changed = flags.get(kind);
					
					if (kind == ChangeFlag.DISPLAY_NAME)
						changed = changed || flags.get(ChangeFlag.FIRST_NAME) || flags.get(ChangeFlag.LAST_NAME) || flags.get(ChangeFlag.NAME_PREFIX)
							|| flags.get(ChangeFlag.MIDDLE_NAME) || flags.get(ChangeFlag.NAME_SUFFIX);
					
					if (changed) {
						deleteRows(contact, kind);
						insertRows(contact, kind);
					}
				}
			}
		}
		
		if (contact.data.hasAccount) {
			Contact copy = contact.copy();
			
			copy.setAccountName(contact.data.account.accountName);
			copy.setAccountType(contact.data.account.accountType);
			insertContact(copy);
			// Copied once; a later save does not insert the copy again.
			contact.data.hasAccount = false;
		}
	}
	
	/**
	 * Deletes the raw contact (rawContactId holds its _id) with its data rows.
	 */
	public void deleteContact(Contact contact) {
		deleteContact(contact.rawContactId);
	}
	
	private void deleteContact(long id) {
		if (DebugLog.enabled)
			DebugLog.logMessage("ContactSaver", "dc_10", String.valueOf(id));
		
		resolver.delete(RawContacts.CONTENT_URI, RawContacts._ID + "=?", new String[] { String.valueOf(id) });
	}
	
	/**
	 * Inserts a raw contact in the account held by the account fields, points rawContactId at
	 * it, and writes every field kind.
	 */
	private void insertContact(Contact contact) {
		ContentValues values = new ContentValues();
		
		values.put(RawContacts.ACCOUNT_NAME, contact.getAccountName());
		values.put(RawContacts.ACCOUNT_TYPE, contact.getAccountType());
		values.put(RawContacts.CUSTOM_RINGTONE, contact.getRingtone());
		values.put(RawContacts.TIMES_CONTACTED, contact.data.timesContacted);
		values.put(RawContacts.LAST_TIME_CONTACTED, contact.data.lastContacted);
		
		contact.rawContactId = ContentUris.parseId(resolver.insert(RawContacts.CONTENT_URI, values));
		
		for (int kind : KINDS)
			insertRows(contact, kind);
	}
	
	private static String mimeType(int kind) {
		switch (kind) {
			case ChangeFlag.DISPLAY_NAME: return StructuredName.CONTENT_ITEM_TYPE;
			case ChangeFlag.NOTE: return Note.CONTENT_ITEM_TYPE;
			case ChangeFlag.NICKNAME: return Nickname.CONTENT_ITEM_TYPE;
			case ChangeFlag.ANNIVERSARY:
			case ChangeFlag.BIRTHDAY: return Event.CONTENT_ITEM_TYPE;
			case ChangeFlag.PHONE: return Phone.CONTENT_ITEM_TYPE;
			case ChangeFlag.IM: return Im.CONTENT_ITEM_TYPE;
			case ChangeFlag.EMAIL: return Email.CONTENT_ITEM_TYPE;
			case ChangeFlag.ADDRESS: return StructuredPostal.CONTENT_ITEM_TYPE;
			case ChangeFlag.ORGANIZATION: return ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE;
			case ChangeFlag.WEBSITE: return ContactsContract.CommonDataKinds.Website.CONTENT_ITEM_TYPE;
			case ChangeFlag.RELATION: return Relation.CONTENT_ITEM_TYPE;
			case ChangeFlag.GROUP: return GroupMembership.CONTENT_ITEM_TYPE;
			case ChangeFlag.SIP_ADDRESS: return SipAddress.CONTENT_ITEM_TYPE;
			default: return Photo.CONTENT_ITEM_TYPE; // ChangeFlag.PHOTO
		}
	}
	
	private static int eventType(int kind) {
		return kind == ChangeFlag.BIRTHDAY ? Event.TYPE_BIRTHDAY : Event.TYPE_ANNIVERSARY;
	}
	
	/**
	 * Deletes the kind's rows of the raw contact; birthday and anniversary share a mimetype, so
	 * their rows are told apart by the event type.
	 */
	private void deleteRows(Contact contact, int kind) {
		String where = Data.RAW_CONTACT_ID + "=? AND " + Data.MIMETYPE + "=?";
		String[] args = { String.valueOf(contact.rawContactId), mimeType(kind) };
		
		if (kind == ChangeFlag.BIRTHDAY || kind == ChangeFlag.ANNIVERSARY) {
			where += " AND " + Event.TYPE + "=?";
			args = new String[] { args[0], args[1], String.valueOf(eventType(kind)) };
		}
		
		resolver.delete(Data.CONTENT_URI, where, args);
	}
	
	/**
	 * A data row of the raw contact with its mimetype and, when given, the data_sync1..4 values.
	 */
	private static ContentValues row(Contact contact, int kind, String[] sync) {
		ContentValues values = new ContentValues();
		
		values.put(Data.RAW_CONTACT_ID, contact.rawContactId);
		values.put(Data.MIMETYPE, mimeType(kind));
		
		if (sync != null) {
			values.put(Data.SYNC1, sync[0]);
			values.put(Data.SYNC2, sync[1]);
			values.put(Data.SYNC3, sync[2]);
			values.put(Data.SYNC4, sync[3]);
		}
		
		return values;
	}
	
	/**
	 * A row for a list item: every typed kind keeps its type in data2 and, for the custom type,
	 * its label in data3.
	 */
	private static ContentValues typedRow(Contact contact, int kind, DataField item) {
		ContentValues values = row(contact, kind, item.dataSync);
		
		values.put(Data.DATA2, item.type);
		
		if (item.type == BaseTypes.TYPE_CUSTOM)
			values.put(Data.DATA3, item.label);
		
		return values;
	}
	
	private void insert(ContentValues values) {
		resolver.insert(Data.CONTENT_URI, values);
	}
	
	/**
	 * Inserts the kind's rows: the name row always, the note, nickname and dates when not empty,
	 * the list items not marked deleted, and the photo when there is one.
	 */
	private void insertRows(Contact contact, int kind) {
		ContentValues values;
		
		switch (kind) {
			case ChangeFlag.DISPLAY_NAME: {
				values = row(contact, kind, contact.data.customFields);
				// The "<empty>" placeholder is stored as an empty display name.
				String name = contact.getDisplayName();
				values.put(StructuredName.DISPLAY_NAME, CommonMethods.getEmptyText().equalsIgnoreCase(name) ? "" : name);
				values.put(StructuredName.GIVEN_NAME, contact.getFirstName());
				values.put(StructuredName.FAMILY_NAME, contact.getLastName());
				values.put(StructuredName.PREFIX, contact.getNamePrefix());
				values.put(StructuredName.MIDDLE_NAME, contact.getMiddleName());
				values.put(StructuredName.SUFFIX, contact.getNameSuffix());
				insert(values);
				break;
			}
			case ChangeFlag.NOTE:
				if (!CommonMethods.isEmpty2(contact.getNote())) {
					values = row(contact, kind, null);
					values.put(Note.NOTE, contact.getNote());
					insert(values);
				}
				break;
			case ChangeFlag.NICKNAME:
				if (!CommonMethods.isEmpty2(contact.getNickname())) {
					values = row(contact, kind, null);
					values.put(Nickname.NAME, contact.getNickname());
					values.put(Nickname.TYPE, contact.getNicknameType());
					insert(values);
				}
				break;
			case ChangeFlag.ANNIVERSARY:
			case ChangeFlag.BIRTHDAY: {
				String date = kind == ChangeFlag.BIRTHDAY ? contact.getBirthday() : contact.getAnniversary();
				
				if (!CommonMethods.isEmpty2(date)) {
					values = row(contact, kind, null);
					values.put(Event.START_DATE, date);
					values.put(Event.TYPE, eventType(kind));
					insert(values);
				}
				break;
			}
			case ChangeFlag.PHONE:
				for (ContactValueItem item : contact.getPhones())
					if (!item.deleted) {
						values = typedRow(contact, kind, item);
						values.put(Phone.NUMBER, item.value);
						insert(values);
					}
				break;
			case ChangeFlag.IM:
				for (ContactEventItem item : contact.getInstantMessages())
					if (!item.deleted) {
						values = typedRow(contact, kind, item);
						values.put(Im.DATA, item.value);
						values.put(Im.PROTOCOL, String.valueOf(item.protocol));
						
						if (item.protocol == Im.PROTOCOL_CUSTOM)
							values.put(Im.CUSTOM_PROTOCOL, item.customProtocol);
						
						insert(values);
					}
				break;
			case ChangeFlag.EMAIL:
				for (ContactEmailItem item : contact.getEmails())
					if (!item.deleted) {
						values = typedRow(contact, kind, item);
						values.put(Email.ADDRESS, item.address);
						insert(values);
					}
				break;
			case ChangeFlag.ADDRESS:
				for (PostalAddress item : contact.getAddresses())
					if (!item.deleted) {
						values = typedRow(contact, kind, item);
						values.put(StructuredPostal.FORMATTED_ADDRESS, item.formatAddress());
						values.put(StructuredPostal.STREET, item.getStreet());
						values.put(StructuredPostal.POBOX, item.getPoBox());
						values.put(StructuredPostal.NEIGHBORHOOD, item.getNeighborhood());
						values.put(StructuredPostal.CITY, item.getCity());
						values.put(StructuredPostal.REGION, item.getState());
						values.put(StructuredPostal.POSTCODE, item.getZipCode());
						values.put(StructuredPostal.COUNTRY, item.getCountry());
						insert(values);
					}
				break;
			case ChangeFlag.ORGANIZATION:
				for (Organization item : contact.getOrganizations())
					if (!item.deleted) {
						values = typedRow(contact, kind, item);
						values.put(ContactsContract.CommonDataKinds.Organization.COMPANY, item.getCompany());
						values.put(ContactsContract.CommonDataKinds.Organization.TITLE, item.getTitle());
						values.put(ContactsContract.CommonDataKinds.Organization.DEPARTMENT, item.getDepartment());
						values.put(ContactsContract.CommonDataKinds.Organization.JOB_DESCRIPTION, item.getPosition());
						values.put(ContactsContract.CommonDataKinds.Organization.OFFICE_LOCATION, item.getAddress());
						insert(values);
					}
				break;
			case ChangeFlag.WEBSITE:
				for (Website item : contact.getWebsites())
					if (!item.deleted) {
						values = typedRow(contact, kind, item);
						values.put(ContactsContract.CommonDataKinds.Website.URL, item.value);
						insert(values);
					}
				break;
			case ChangeFlag.RELATION:
				for (ContactWebsiteItem item : contact.getRelations())
					if (!item.deleted) {
						values = typedRow(contact, kind, item);
						values.put(Relation.NAME, item.value);
						insert(values);
					}
				break;
			case ChangeFlag.GROUP:
				for (GroupRecord item : contact.getGroups())
					if (!item.deleted) {
						values = row(contact, kind, item.dataSync);
						values.put(GroupMembership.GROUP_ROW_ID, item.groupId);
						insert(values);
					}
				break;
			case ChangeFlag.SIP_ADDRESS:
				for (IdentityEntry item : contact.getSipAddresses())
					if (!item.deleted) {
						values = typedRow(contact, kind, item);
						values.put(SipAddress.SIP_ADDRESS, item.handle);
						insert(values);
					}
				break;
			case ChangeFlag.PHOTO:
				if (contact.getPhoto() != null) {
					values = row(contact, kind, null);
					values.put(Photo.PHOTO, contact.getPhoto().data);
					values.put(Photo.PHOTO_FILE_ID, contact.getPhoto().id);
					insert(values);
				}
				break;
		}
	}
}
