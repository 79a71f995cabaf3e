/*
 * Writes Contact objects into the Android contacts provider as one raw contact row plus data rows,
 * and deletes raw contacts in bulk or one by one. save inserts the raw contact under the contact's
 * account and stores the new row id back into the contact. It then calls one add method per kind
 * of detail; each fills the shared ContentValues and inserts a row into the data table.
 * processContact chooses between a full save, saving a replacement raw contact and then deleting
 * the old one, or replacing single kinds by deleting and re-adding their data rows. The
 * constructor fails early when the provider query returns no cursor.
 */
package com.privino.optimizer;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Event;
import android.provider.ContactsContract.CommonDataKinds.Im;
import android.provider.ContactsContract.CommonDataKinds.Nickname;
import android.provider.ContactsContract.CommonDataKinds.Organization;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.Relation;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;
import android.provider.ContactsContract.CommonDataKinds.Website;

import com.privino.optimizer.common.baseitem.BaseAddress;
import com.privino.optimizer.common.baseitem.BaseEmail;
import com.privino.optimizer.common.baseitem.BaseIM;
import com.privino.optimizer.common.baseitem.BaseOrganization;
import com.privino.optimizer.common.baseitem.BasePhone;
import com.privino.optimizer.common.baseitem.BaseRelative;
import com.privino.optimizer.common.baseitem.BaseWebsite;
import com.privino.optimizer.common.baseitem.Contact;

public class ContactSaverV2 implements ContactSaver
{
	/**
	 * Raw contacts own the data rows; data rows point to them through RAW_CONTACT_ID and are told
	 * apart by MIMETYPE.
	 */
	private static final Uri URI_DATA         = Uri.parse("content://com.android.contacts/data");
	private static final Uri URI_RAWCONTACTS  = Uri.parse("content://com.android.contacts/raw_contacts");
	
	/**
	 * Each data row is stored under one of these MIME types, and the remove methods match on the
	 * same values, so a row is only removed by the remove method that uses its type.
	 */
	private static final String MIME_NAME         = "vnd.android.cursor.item/name";
	private static final String MIME_OTHER_NAME   = "vnd.android.cursor.item/nickname";
	private static final String MIME_PHONE_V2     = "vnd.android.cursor.item/phone_v2";
	private static final String MIME_ADDRESS_V2   = "vnd.android.cursor.item/postal-address_v2";
	private static final String MIME_EMAIL_V2     = "vnd.android.cursor.item/email_v2";
	private static final String MIME_RELATIVE     = "vnd.android.cursor.item/relation";
	private static final String MIME_ORGANIZATION = "vnd.android.cursor.item/organization";
	private static final String MIME_IM           = "vnd.android.cursor.item/im";
	private static final String MIME_EVENT        = "vnd.android.cursor.item/contact_event";
	private static final String MIME_NOTE         = "vnd.android.cursor.item/note";
	private static final String MIME_WEBSITE      = "vnd.android.cursor.item/website";
	
	/**
	 * Scratch row reused by every insert; each builder clears it first so no column from an
	 * earlier row carries into the next one.
	 */
	private ContentValues cv;
	/**
	 * Taken from Resources once; every query, insert and delete in this class goes through it.
	 */
	private ContentResolver cr;
	
	/**
	 * Throws when the provider yields no cursor, so callers learn before any write that contacts
	 * cannot be reached.
	 */
	public ContactSaverV2() throws Exception{
		cv  = new ContentValues();
		cr  = Resources.getContentResolver();
		
		// Only probes the raw contacts URI: an empty projection, selection and sort order are
		// passed and the cursor is closed unread.
		Cursor c = cr.query(URI_RAWCONTACTS, new String[]{}, "", null, "");
		if (c == null){
			throw new Exception("Cannot resolve content");
		}
		
		c.close();
		
	}
	
	/**
	 * With aAll every raw contact is deleted whatever its account. Otherwise both account values
	 * must be set to match that account, or both be null to match rows with no account; when only
	 * one of them is null nothing is deleted.
	 */
	@Override
	public void delete(boolean aAll, String aAccountName, String aAccountType)
	{
		String where = null;
		String[] args = null;
		
		if(aAll){			
			cr.delete(URI_RAWCONTACTS, where, args);
		}else{
			if(aAccountName != null && aAccountType != null){
				where = "account_type = ? AND account_name = ?";
				args = new String[]{aAccountType, aAccountName};
				cr.delete(URI_RAWCONTACTS, where, args);
			}else if(aAccountName == null && aAccountType == null){
				where = "account_type IS NULL AND account_name IS NULL";
				args = null;
				cr.delete(URI_RAWCONTACTS, where, args);
			}
		}
	}

	/**
	 * Always creates a new raw contact, even for a contact that already has an id, and overwrites
	 * iContact.id with the new row id. The add methods below link their rows through that id, so
	 * it must be set before they run.
	 */
	@Override
	public void save(Contact iContact) throws Exception
	{
		// Drops columns left from the last data row before the account columns are put.
		cv.clear();
	
		cv.put(ContactsContract.RawContacts.ACCOUNT_TYPE, iContact.mAccountType );
		cv.put(ContactsContract.RawContacts.ACCOUNT_NAME, iContact.mAccountName );
		
		Uri uri = cr.insert(URI_RAWCONTACTS, cv);
		iContact.id = ContentUris.parseId(uri);
		
		addName(iContact);
		addNotes(iContact);
		addNickname(iContact);
		addAnniversary(iContact);
		addBirthday(iContact);
		addPhones(iContact);
		addIMs(iContact);
		addEmails(iContact);
		addAddresses(iContact);
		addOrganizations(iContact);
		addWebsites(iContact);
		addRelatives(iContact);
		
	}

	public void deleteContact(Contact iContact){
		deleteContact(iContact.id);
	}
	
	/**
	 * Deletes only the raw contact whose _ID equals id; the id goes in as a selection argument
	 * rather than into the selection text.
	 */
	public void deleteContact(long id){
		String where = ContactsContract.RawContacts._ID + "=?";
		String[] args = new String[]{String.valueOf(id)};
		
		cr.delete(URI_RAWCONTACTS, where, args);
	}
	
	/**
	 * Leaves the column out of the row when val is null instead of writing a null value.
	 */
	private void cndPut(String key, String val) 
	{     
		if (val != null) 
		{
			cv.put(key, val); 
		}
	}
	
	// The "<empty>" placeholder name is stored as an empty display name
	private void cndPutDisplayName(String key, String val) 
	{     
		if (val != null)
		{
			// The placeholder is the localized empty text wrapped in angle brackets, compared
			// ignoring case; any other value, including an empty string, is stored as given.
			if(val.equalsIgnoreCase("<" + Resources.getString(R.string.opt_text_empty) + ">"))
			{
				cv.put(key, "");
			}
			else
			{
				cv.put(key, val);
			}
		}
	}
	
	
	/**
	 * True for null or zero-length text; text made only of spaces counts as not empty.
	 */
	public boolean isEmpty(String data)
	{
		return data == null || data.length() == 0;
	}
	
	
	/**
	 * Inserts the name row even when every name field is null; the row then holds only the raw
	 * contact id and MIME type.
	 */
	private void addName(Contact iContact){
		cv.clear();
		
		cv.put(ContactsContract.Data.RAW_CONTACT_ID, iContact.id);
		cv.put(ContactsContract.Data.MIMETYPE, MIME_NAME);
		
		cndPutDisplayName(StructuredName.DISPLAY_NAME, iContact.displayName);
		cndPut(StructuredName.GIVEN_NAME, iContact.mFirstName);
		cndPut(StructuredName.FAMILY_NAME, iContact.mLastName);
		cndPut(StructuredName.PREFIX, iContact.mNamePrefix);
		cndPut(StructuredName.MIDDLE_NAME, iContact.mMiddleName);
		cndPut(StructuredName.SUFFIX, iContact.mNameSuffix);
		
		cr.insert(URI_DATA, cv);
	}
	
	private void removeName(Contact iContact){
		String where = ContactsContract.Data.RAW_CONTACT_ID + "=? AND "
				+ ContactsContract.Data.MIMETYPE + "=?";
		String[] args = new String[]{String.valueOf(iContact.id), MIME_NAME};
		
		cr.delete(URI_DATA, where, args);
	}
	
	/**
	 * Deletes every name row of this raw contact and inserts a fresh one; updateNotes and
	 * updateNickname follow the same delete-then-add order.
	 */
	private void updateName(Contact iContact){
		removeName(iContact);
		addName(iContact);
	}
	
	private void addNotes(Contact iContact)
	{
		// Null or empty notes insert nothing, so an update that clears the notes leaves no note
		// row at all.
		if(iContact.notes != null && iContact.notes.length() > 0)
		{
			cv.clear();
			cv.put(ContactsContract.Data.RAW_CONTACT_ID, iContact.id);
			cv.put(ContactsContract.Data.MIMETYPE, MIME_NOTE);
			cv.put(ContactsContract.CommonDataKinds.Note.NOTE, iContact.notes);
			cr.insert(URI_DATA, cv);
		}
	}
	private void removeNotes(Contact iContact)
	{
		String where = ContactsContract.Data.RAW_CONTACT_ID + "=? AND "
				+ ContactsContract.Data.MIMETYPE + "=?";

		String[] args = new String[]{String.valueOf(iContact.id), MIME_NOTE};

		cr.delete(URI_DATA, where, args);
	}
	private void updateNotes(Contact iContact)
	{
		removeNotes(iContact);
		addNotes(iContact);
	}
	
	private void addNickname(Contact iContact)
	{
		// Same rule as the notes: a null or empty nickname adds no row, and after removeNickname
		// none remains.
		if(iContact.mNickname != null && iContact.mNickname.length() > 0)
		{
			cv.clear();
			cv.put(ContactsContract.Data.RAW_CONTACT_ID, iContact.id);
			cv.put(ContactsContract.Data.MIMETYPE, MIME_OTHER_NAME);
			
			cv.put(Nickname.NAME, iContact.mNickname);
			
			cr.insert(URI_DATA, cv);
		}
	}
	private void removeNickname(Contact iContact)
	{
		String where = ContactsContract.Data.RAW_CONTACT_ID + "=? AND "
				+ ContactsContract.Data.MIMETYPE + "=?";
		
		String[] args = new String[]{String.valueOf(iContact.id), MIME_OTHER_NAME};
		
		cr.delete(URI_DATA, where, args);
	}
	private void updateNickname(Contact iContact)
	{
		removeNickname(iContact);
		addNickname(iContact);
	}

	
	/**
	 * Anniversary and birthday share the event MIME type and differ only in Event.TYPE; the date
	 * text is stored as given, without parsing.
	 */
	private void addAnniversary(Contact iContact)
	{
		if(iContact.mAnniversary != null && iContact.mAnniversary.length() > 0)
		{
			cv.clear();
			
			cv.put(ContactsContract.Data.RAW_CONTACT_ID, iContact.id);
			cv.put(ContactsContract.Data.MIMETYPE, MIME_EVENT);
			
			cv.put(Event.START_DATE, iContact.mAnniversary);
			cv.put(Event.TYPE, Event.TYPE_ANNIVERSARY);
			
			cr.insert(URI_DATA, cv);
		}
	}
	private void removeAnniversary(Contact iContact)
	{
		// The extra Event.TYPE test keeps the birthday row when only the anniversary is replaced;
		// removeBirthday does the same the other way round.
		String where = ContactsContract.Data.RAW_CONTACT_ID + "=? AND "
					+ ContactsContract.Data.MIMETYPE      + "=? AND "
					+ Event.TYPE + "=?";
		
		String[] args = new String[]
		{
			String.valueOf(iContact.id), MIME_EVENT, String.valueOf(Event.TYPE_ANNIVERSARY)
		};
	
		cr.delete(URI_DATA, where, args);
	}
	private void updateAnniversary(Contact iContact)
	{
		removeAnniversary(iContact);
		addAnniversary(iContact);
	}
	
	
	private void addBirthday(Contact iContact)
	{
		if(iContact.mBirthday != null && iContact.mBirthday.length() > 0)
		{
			cv.clear();
			
			cv.put(ContactsContract.Data.RAW_CONTACT_ID, iContact.id);
			cv.put(ContactsContract.Data.MIMETYPE, MIME_EVENT);
			cv.put(Event.START_DATE, iContact.mBirthday);
			cv.put(Event.TYPE, Event.TYPE_BIRTHDAY);
			
			cr.insert(URI_DATA, cv);
		}
	}
	private void removeBirthday(Contact iContact)
	{
		String where = ContactsContract.Data.RAW_CONTACT_ID + "=? AND "
					+ ContactsContract.Data.MIMETYPE      + "=? AND "
					+ Event.TYPE + "=?";
		
		String[] args = new String[]
		{
			String.valueOf(iContact.id), MIME_EVENT, String.valueOf(Event.TYPE_BIRTHDAY)
		};
					
		cr.delete(URI_DATA, where, args);
	}
	private void updateBirthday(Contact iContact)
	{
		removeBirthday(iContact);
		addBirthday(iContact);
	}
	
	
	/**
	 * Each phone not flagged deleted becomes its own data row; flagged items are skipped, and
	 * after removePhones that drops them from the provider too.
	 */
	private void addPhones(Contact iContact)
	{
		for (BasePhone ph : iContact.mPhones)
		{
			if (!ph.deleted)
				addPhone(iContact, ph);
		}
	}

	private void addPhone(Contact iContact, BasePhone iPhone)
	{
		cv.clear();
		
		cv.put(ContactsContract.Data.RAW_CONTACT_ID, iContact.id);
		cv.put(ContactsContract.Data.MIMETYPE, MIME_PHONE_V2);
		cv.put(Phone.NUMBER, iPhone.number);
		cv.put(Phone.TYPE, iPhone.type);
		// The label is written only for the custom type; for other types any label on the item is
		// not stored.
		if (iPhone.type == Phone.TYPE_CUSTOM)
		{
			cv.put(Phone.LABEL, iPhone.label);
		}

		cr.insert(URI_DATA, cv);
	}
	
	private void removePhones(Contact iContact)
	{
		String where = ContactsContract.Data.RAW_CONTACT_ID + "=? AND "
				+ ContactsContract.Data.MIMETYPE + "=?";

		String[] args = new String[]
		{
			String.valueOf(iContact.id), MIME_PHONE_V2
		};

		cr.delete(URI_DATA, where, args);
	}
	
	private void addIMs(Contact iContact) throws Exception
	{
		for (BaseIM im : iContact.mIMs)
		{
			if (!im.deleted)
				addIM(iContact, im);
		}
	}

	private void addIM(Contact iContact, BaseIM iIM)
	{
		cv.clear();
		
		cv.put(ContactsContract.Data.RAW_CONTACT_ID, iContact.id);
		cv.put(ContactsContract.Data.MIMETYPE, MIME_IM);
		cv.put(Im.DATA, iIM.data);
		cv.put(Im.TYPE, iIM.type);
		
		// Type and protocol are checked apart: a custom type adds LABEL, a custom protocol adds
		// CUSTOM_PROTOCOL, and one row can carry both.
		if (iIM.type == Im.TYPE_CUSTOM)
			cv.put(Im.LABEL, iIM.label);
		
		
		cv.put(Im.PROTOCOL, iIM.protocol);
		
		if (iIM.protocol == Im.PROTOCOL_CUSTOM)
			cv.put(Im.CUSTOM_PROTOCOL, iIM.customProtocol);
		
		cr.insert(URI_DATA, cv);
	}
	
	private void removeIMs(Contact iContact)
	{
		String where = ContactsContract.Data.RAW_CONTACT_ID + "=? AND "
				+ ContactsContract.Data.MIMETYPE + "=?";

		String[] args = new String[]{String.valueOf(iContact.id), MIME_IM};

		cr.delete(URI_DATA, where, args);	
	}
	
	
	private void addEmails(Contact iContact)
	{
		for (BaseEmail cm : iContact.mEmails)
		{
			if (!cm.deleted)
				addEmail(iContact, cm);
		}
	}

	private void addEmail(Contact iContact, BaseEmail iEmail)
	{
		cv.clear();
		
		cv.put(ContactsContract.Data.RAW_CONTACT_ID, iContact.id);
		cv.put(ContactsContract.Data.MIMETYPE, MIME_EMAIL_V2);
		cv.put(Email.DATA, iEmail.data);
		cv.put(Email.TYPE, iEmail.type);
		if (iEmail.type == Email.TYPE_CUSTOM)
			cv.put(Email.LABEL, iEmail.label);

		cr.insert(URI_DATA, cv);
	}
	
	private void removeEmails(Contact iContact)
	{
		String where = ContactsContract.Data.RAW_CONTACT_ID + "=? AND "
				+ ContactsContract.Data.MIMETYPE + "=?";

		String[] args = new String[]{String.valueOf(iContact.id), MIME_EMAIL_V2};

		cr.delete(URI_DATA, where, args);
	}
	
	private void addAddresses(Contact iContact)
	{
		for (BaseAddress addr : iContact.mAddresses)
		{
			if (!addr.deleted)
				addAddress(iContact, addr);
		}
	}
	
	private void addAddress(Contact iContact, BaseAddress iAddr)
	{
		cv.clear();
		
		cv.put(ContactsContract.Data.RAW_CONTACT_ID, iContact.id);
		cv.put(ContactsContract.Data.MIMETYPE, MIME_ADDRESS_V2);
		cv.put(StructuredPostal.TYPE, iAddr.mType);
		
		if (iAddr.mType == StructuredPostal.TYPE_CUSTOM)
			cv.put(StructuredPostal.LABEL, iAddr.mLabel);
		
		// The formatted address is always put, built by the item itself, while the single parts go
		// through cndPut so null parts are left out.
		cv.put(StructuredPostal.FORMATTED_ADDRESS, iAddr.toFormatted());
		cndPut(StructuredPostal.STREET, iAddr.mStreet);
		cndPut(StructuredPostal.POBOX, iAddr.mPOBox);
		// The address extension is stored in the neighborhood column and the state in the region
		// column.
		cndPut(StructuredPostal.NEIGHBORHOOD, iAddr.mAddressExtension);
		cndPut(StructuredPostal.CITY, iAddr.mCity);
		cndPut(StructuredPostal.REGION, iAddr.mState);
		cndPut(StructuredPostal.POSTCODE, iAddr.mZip);
		cndPut(StructuredPostal.COUNTRY, iAddr.mCountry);
		cr.insert(URI_DATA, cv);
	}
	
	private void removeAddresses(Contact iContact)
	{
		String where = ContactsContract.Data.RAW_CONTACT_ID + "=? AND "
				+ ContactsContract.Data.MIMETYPE + "=?";

		String[] args = new String[]{String.valueOf(iContact.id), MIME_ADDRESS_V2};

		cr.delete(URI_DATA, where, args);
	}
	
	private void addOrganizations(Contact iContact)
	{
		for(BaseOrganization org : iContact.mOrganizations)
		{
			if (!org.deleted)
				addOrganization(iContact, org);
		}
	}
	
	private void addOrganization(Contact iContact, BaseOrganization iOrg)
	{
		cv.clear();
		
		cv.put(ContactsContract.Data.RAW_CONTACT_ID, iContact.id);
		cv.put(ContactsContract.Data.MIMETYPE, MIME_ORGANIZATION);
		cv.put(Organization.TYPE, iOrg.type);
		
		if (iOrg.type == Organization.TYPE_CUSTOM)
			cv.put(Organization.LABEL, iOrg.label);
		
		cndPut(Organization.COMPANY, iOrg.company);
		cndPut(Organization.TITLE, iOrg.title);
		cndPut(Organization.DEPARTMENT, iOrg.mDepartment);
		// The person field of the item is stored in the job description column.
		cndPut(Organization.JOB_DESCRIPTION, iOrg.person);
		cndPut(Organization.OFFICE_LOCATION, iOrg.mOfficeLocation);
		
		cr.insert(URI_DATA, cv);
	}
	
	private void removeOrganizations(Contact iContact)
	{
		String where = ContactsContract.Data.RAW_CONTACT_ID + "=? AND "
				+ ContactsContract.Data.MIMETYPE + "=?";

		String[] args = new String[]{String.valueOf(iContact.id), MIME_ORGANIZATION};

		cr.delete(URI_DATA, where, args);
	}
	
	private void addRelatives(Contact iContact)
	{
		for (BaseRelative rel : iContact.mRelatives)
		{
			if (!rel.deleted)
				addRelative(iContact, rel);
		}
	}
	
	private void addRelative(Contact iContact, BaseRelative iRelative)
	{
		cv.clear();
		
		cv.put(ContactsContract.Data.RAW_CONTACT_ID, iContact.id);
		cv.put(ContactsContract.Data.MIMETYPE, MIME_RELATIVE);
		
		cv.put(Relation.TYPE, iRelative.mType);
		
		if (iRelative.mType == Relation.TYPE_CUSTOM)
			cv.put(Relation.LABEL, iRelative.mLabel);	
		// Type and label are written even when the relative's name is null.
		cndPut(Relation.NAME, iRelative.mName);
		
		cr.insert(URI_DATA, cv);
	}
	
	private void removeRelatives(Contact iContact)
	{
		String where = ContactsContract.Data.RAW_CONTACT_ID + "=? AND "
				+ ContactsContract.Data.MIMETYPE + "=?";

		String[] args = new String[]{String.valueOf(iContact.id), MIME_RELATIVE};

		cr.delete(URI_DATA, where, args);
	}
	
	
	private void addWebsites(Contact iContact)
	{
		for (BaseWebsite web : iContact.mWebsites)
		{
			if (!web.deleted)
				addWebsite(iContact, web);
		}
	}
	
	private void addWebsite(Contact iContact, BaseWebsite iWeb)
	{
		cv.clear();
		
		cv.put(ContactsContract.Data.RAW_CONTACT_ID, iContact.id);
		cv.put(ContactsContract.Data.MIMETYPE, MIME_WEBSITE);
		
		cv.put(Website.TYPE, iWeb.mType);
		
		if (iWeb.mType == Website.TYPE_CUSTOM)
			cv.put(Website.LABEL, iWeb.mLabel);
		
		// A website with a null URL still gets a row holding only its type and, for the custom
		// type, its label.
		cndPut(Website.URL, iWeb.mURL);
		
		cr.insert(URI_DATA, cv);
	}
	
	private void removeWebsites(Contact iContact)
	{
		String where = ContactsContract.Data.RAW_CONTACT_ID + "=? AND "
				+ ContactsContract.Data.MIMETYPE + "=?";

		String[] args = new String[]{String.valueOf(iContact.id), MIME_WEBSITE};

		cr.delete(URI_DATA, where, args);
	}
	
	
	/**
	 * Does nothing unless dirtyOverall is set; this method reads the dirty flags but never resets
	 * them.
	 */
	public void processContact(Contact iContact) throws Exception{
		if(!iContact.dirtyOverall){
			return;
		}else if(iContact.added){
			// A new contact gets a full save, which assigns its raw contact id.
			save(iContact);
		}else if(iContact.dirty.get(Contact.DIRTY_ACC_NAME) || iContact.dirty.get(Contact.DIRTY_ACC_TYPE)){			
			// account changed: re-create the raw contact and drop the old one
			long oldId = iContact.id;
			// The old id is taken before save because save overwrites iContact.id; the old row
			// goes only after the new one exists. Example: id 12 is saved anew as row 57, then row
			// 12 is deleted with all its data rows.
			save(iContact);
			deleteContact(oldId);
			
		}else{
			if(iContact.dirty.get(Contact.DIRTY_ANNIVERSARY)){
				updateAnniversary(iContact);
			}
			if(iContact.dirty.get(Contact.DIRTY_BIRTHDAY)){
				updateBirthday(iContact);
			}
			// Any of the six name flags rewrites the whole name row, since every name part lives
			// in that one row.
			if(iContact.dirty.get(Contact.DIRTY_DISPLAY_NAME) 
					|| iContact.dirty.get(Contact.DIRTY_FIRST_NAME)
					|| iContact.dirty.get(Contact.DIRTY_LAST_NAME)
					|| iContact.dirty.get(Contact.DIRTY_MIDDLE_NAME)
					|| iContact.dirty.get(Contact.DIRTY_NAME_PREFIX)
					|| iContact.dirty.get(Contact.DIRTY_NAME_SUFFIX)
			){
				updateName(iContact);
			}
			if(iContact.dirty.get(Contact.DIRTY_NICKNAME)){
				updateNickname(iContact);
			}
			if(iContact.dirty.get(Contact.DIRTY_NOTES)){
				updateNotes(iContact);
			}
			
			// List kinds are replaced as a whole: all rows of that MIME type for the raw contact
			// are deleted and only items not flagged deleted are inserted again, so their provider
			// row ids change.
			if(iContact.dirty.get(Contact.DIRTY_ADDRESSES)){
				removeAddresses(iContact);
				addAddresses(iContact);
			}
			if(iContact.dirty.get(Contact.DIRTY_EMAILS)){
				removeEmails(iContact);
				addEmails(iContact);
			}
			if(iContact.dirty.get(Contact.DIRTY_IMS)){
				removeIMs(iContact);
				addIMs(iContact);
			}
			if(iContact.dirty.get(Contact.DIRTY_ORGANIZATIONS)){
				removeOrganizations(iContact);
				addOrganizations(iContact);
			} 
			if(iContact.dirty.get(Contact.DIRTY_PHONES)){
				removePhones(iContact);
				addPhones(iContact);
			}
			if(iContact.dirty.get(Contact.DIRTY_RELATIVES)){
				removeRelatives(iContact);
				addRelatives(iContact);
			}
			if(iContact.dirty.get(Contact.DIRTY_WEBSITES)){
				removeWebsites(iContact);
				addWebsites(iContact);
			}
		}
		
	}
		
}
