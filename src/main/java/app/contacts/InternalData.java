/*
 * Maps integer kind codes onto the fields of a Contact so that any field can be read, written,
 * matched, counted, labelled and removed through one set of static calls. It also holds per-run
 * state for a list of contacts. Each static helper dispatches on sourceType: kinds 0, 1, 2, 4, 5,
 * 6 and 7 name lists read at an index, and kinds 9 to 18 name single strings. Kinds 20 to 26 and
 * 40 to 44 name parts of one address or organization entry, and 50 names the photo. Every branch
 * of setValue and markRemoved sets the matching ChangeFlag and marks the contact data dirty, which
 * hasContactChanges then reports. Removal only flags list entries as deleted, so countValues still
 * counts them while the matching and group helpers skip them.
 */
package app.contacts;

import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds;
import android.view.LayoutInflater;

import com.privino.optimizer.R;

import app.contact.Contact;
import app.contactedit.ContactItem;
import app.contactedit.ContactListManager;
import app.logging.DebugLog;
import app.steps.OptimizationStep;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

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

public class InternalData
{
	/**
	 * Null until setAccounts is called; getAccounts returns it exactly as stored.
	 */
	private AccountList	accounts;
	/**
	 * The chosen account, or null when nothing is chosen; it starts null and setAccounts puts it
	 * back to null.
	 */
	private AccountInfo selection							= null;

	/**
	 * These static fields are shared by every instance of the class, and neither clearCache nor
	 * resetCounters touches them.
	 */
	public static ContactLoader	contactCache;

	public static List countryCodes;

	public static ContactSaver	contactSaver						= null;

	public static LayoutInflater inflater;

	/**
	 * Per-run tallies that start at zero; resetCounters sets every one of them, including the
	 * name-part counters below, back to zero.
	 */
	public int addedCount								= 0;
	public int updatedCount							= 0;
	public int removedCount							= 0;

	public int emailCount								= 0;
	public int phoneCount								= 0;
	public int addressCount							= 0;
	public int imCount									= 0;
	public int websiteCount							= 0;
	public int nameCount								= 0;
	public int noteCount								= 0;
	public int orgCount									= 0;
	public int relationCount							= 0;
	public int dateCount								= 0;
	public int birthdayCount							= 0;
	public int groupCount								= 0;

	public int nicknameCount							= 0;
	public int titleCount								= 0;
	public int prefixCount								= 0;
	public int suffixCount								= 0;
	public int firstNameCount							= 0;
	public int lastNameCount							= 0;
	public int middleCount								= 0;
	public int displayCount								= 0;

	/**
	 * The working contact list. hasContactChanges, clearPending, clearCache and collectGroups all
	 * walk it by index. hasContactChanges and clearPending tolerate null entries, while clearCache
	 * and collectGroups dereference each entry and so expect none.
	 */
	public List<Contact> contacts								= new ArrayList<Contact>();
	
	/**
	 * Tracks which items are checked; hasCheckedItems queries it and clearCache empties it on
	 * every call, forced or not.
	 */
	public ContactListManager	changeTracker							= new ContactListManager();

	/**
	 * A group id paired with its title; collectGroups builds exactly one of these per distinct id
	 * it finds.
	 */
	public static class GroupEntry
	{
		public int groupId;

		public String name;

		/**
		 * The title is looked up once, here, from ContactLoader by id, so name keeps that value
		 * unless a caller assigns the public field.
		 */
		GroupEntry(int groupId)
		{
			this.groupId = groupId;
			name = ContactLoader.getGroupTitle (groupId) ;			
		}
		
		/**
		 * Returns the stored title so the entry prints as its group name; if the lookup gave null,
		 * this returns null.
		 */
		@Override
		public String toString()
		{
			return (name) ;
		}
	}

	/**
	 * Reports whether any live value of the given kind matches pattern. List kinds return true at
	 * the first entry not flagged deleted that matches. Single-value kinds need
	 * CommonMethods.matchStrength above 1. The photo kind 50 ignores pattern and only reports
	 * whether a photo exists. A kind with no branch, such as 8 or 18, returns false.
	 */
	public static boolean hasMatchingField(Contact pContact, int sourceType, String pattern)
	{
		boolean result = false ;

		if (sourceType == 2)
		{
			for (int i = 0; i < pContact.getAddresses ().size (); i++)
			{
				// Entries flagged by markRemoved stay in their list, so every loop here skips them
				// and only values that would be kept can match.
				if (pContact.getAddresses ().get (i).deleted == true)
					continue;

				// Kind 2 compares the formatted whole address, not its separate parts.
				if (CommonMethods.matches (pContact.getAddresses ().get (i).formatAddress (), pattern, 1) == true)
					return (true) ;
			}
		}
		else if (sourceType == 1)
		{
			for (int i = 0; i < pContact.getEmails ().size (); i++)
			{
				if (pContact.getEmails ().get (i).deleted == true)
					continue;

				// Emails pass match mode 2, where the other list kinds pass 1 or 4; the mode goes
				// straight through to CommonMethods.matches.
				if (CommonMethods.matches (pContact.getEmails ().get (i).address, pattern, 2) == true)
					return (true) ;
			}
		}
		else if (sourceType == 7)
		{
			// IM values, organization names, relations and websites all use mode 1 on their text.
			for (int i = 0; i < pContact.getInstantMessages ().size (); i++)
			{
				if (pContact.getInstantMessages ().get (i).deleted == true)
					continue;

				if (CommonMethods.matches (pContact.getInstantMessages ().get (i).value, pattern, 1) == true)
					return (true) ;
			}
		}
		else if (sourceType == 4)
		{
			for (int i = 0; i < pContact.getOrganizations ().size (); i++)
			{
				if (pContact.getOrganizations ().get (i).deleted == true)
					continue;

				if (CommonMethods.matches (pContact.getOrganizations ().get (i).getName (), pattern, 1) == true)
					return (true) ;
			}
		}
		else if (sourceType == 0)
		{
			for (int i = 0; i < pContact.getPhones ().size (); i++)
			{
				if (pContact.getPhones ().get (i).deleted == true)
					continue;

				// Phones compare the normalized number, first against pattern and then with the
				// two arguments swapped, so a match in either direction counts. setValue
				// recomputes normalized whenever the phone text changes, which keeps this test in
				// step.
				if (CommonMethods.matches (pContact.getPhones ().get (i).normalized, pattern, 4) == true)
					return (true) ;

				if (CommonMethods.matches (pattern, pContact.getPhones ().get (i).normalized, 4) == true)
					return (true) ;
			}
		}
		else if (sourceType == 50)
		{
			// Returns at once, since the pattern plays no part for the photo.
			return (pContact.hasPhoto ()) ;
		}
		else if (sourceType == 5)
		{
			for (int i = 0; i < pContact.getRelations ().size (); i++)
			{
				if (pContact.getRelations ().get (i).deleted == true)
					continue;

				if (CommonMethods.matches (pContact.getRelations ().get (i).value, pattern, 1) == true)
					return (true) ;
			}
		}
		else if (sourceType == 6)
		{
			for (int i = 0; i < pContact.getWebsites ().size (); i++)
			{
				if (pContact.getWebsites ().get (i).deleted == true)
					continue;

				if (CommonMethods.matches (pContact.getWebsites ().get (i).value, pattern, 1) == true)
					return (true) ;
			}
		}
		else if (sourceType == 9)
		{
			// A strength of exactly 1 is not enough; only values strictly above 1 count as a
			// match.
			result = CommonMethods.matchStrength (pContact.getAnniversary (), pattern, 1) > 1 ;
		}
		else if (sourceType == 10)
		{
			result = CommonMethods.matchStrength (pContact.getBirthday (), pattern, 1) > 1 ;
		}
		else if (sourceType == 16)
		{
			result = CommonMethods.matchStrength (pContact.getFirstName (), pattern, 1) > 1 ;
		}
		else if (sourceType == 17)
		{
			result = CommonMethods.matchStrength (pContact.getLastName (), pattern, 1) > 1 ;
		}
		else if (sourceType == 15)
		{
			result = CommonMethods.matchStrength (pContact.getMiddleName (), pattern, 1) > 1 ;
		}
		else if (sourceType == 13)
		{
			result = CommonMethods.matchStrength (pContact.getNamePrefix (), pattern, 1) > 1 ;
		}
		else if (sourceType == 14)
		{
			result = CommonMethods.matchStrength (pContact.getNameSuffix (), pattern, 1) > 1 ;
		}
		else if (sourceType == 11)
		{
			result = CommonMethods.matchStrength (pContact.getNickname (), pattern, 1) > 1 ;
		}
		else if (sourceType == 12)
		{
			result = CommonMethods.matchStrength (pContact.getNote (), pattern, 1) > 1 ;
		}

		// Stays false for kinds with no branch, and for list kinds when no live entry matched.
		return (result) ;
	}

	/**
	 * Counts how many values a contact has of one kind. List kinds return the list size, which
	 * includes entries flagged deleted. The photo and single-value kinds give 1 or 0, a blank
	 * string counting as 0. A kind that is neither, such as 8 or 18, makes getStringValue throw
	 * and the method returns -1. Example: three phones, one flagged deleted, give 3 for kind 0.
	 */
	public static int countValues(Contact pContact, int sourceType)
	{
		int resultValue = -1 ;
		
		// A non-null list marks a list kind; null sends the method down the single-value branches.
		List list = getValueList (pContact, sourceType) ;
		
		if (list != null)
		{
			resultValue = list.size () ;
		}
		else
		if (sourceType == 50)
		{
			// The photo counts as one value when present and zero otherwise.
			resultValue = pContact.hasPhoto ()?(1):(0) ;
		}
		else
		if (sourceType == 12)
		{
			// Kind 12 counts as present only when the value is not blank.
			// hasValue uses isBlank for the same kind.
			resultValue = (CommonMethods.isBlank (pContact.getNote ()))?(0):(1) ;
		}
		else
		{
			try
			{
				// For kinds 9 to 17 other than the note this gives 0 when the string is blank and
				// 1 otherwise.
				resultValue = (CommonMethods.isBlank (getStringValue (pContact, sourceType)))?(0):(1) ;
			}
			catch (Exception e)
			{
				// The exception for unmapped kinds becomes -1, so a caller can tell an unknown
				// kind from a real count of 0.
				resultValue = -1 ;
			}
		}
		
		return (resultValue) ;
	}

	/**
	 * Removes one value of the given kind. List kinds, including the group list for kind 8, keep
	 * the entry and only set its deleted flag, so the other entries keep their indexes and later
	 * passes skip it. Single-value kinds and the photo are set to null. Each handled kind also
	 * sets its ChangeFlag and the dirty flag. An unhandled kind, such as 18 or any part kind,
	 * changes nothing.
	 */
	public static void markRemoved(Contact pContact, int sourceType, int index)
	{
		if (DebugLog.enabled == true)
		{
			DebugLog.logAtLevel ("InternalData", "ddv_10", String.valueOf (sourceType)+';'+String.valueOf (index), 2);
		}

		// For list kinds index must be in range; List.get throws before any flag is set otherwise.
		if (sourceType == 0)
		{
			pContact.getPhones ().get (index).deleted = true;
			pContact.data.flags.set (ChangeFlag.PHONE) ;
			pContact.data.dirty = true;
		}

		if (sourceType == 50)
		{
			pContact.setPhoto(null);
			pContact.data.flags.set (ChangeFlag.PHOTO) ;
			pContact.data.dirty = true;
		}
		else
		if (sourceType == 1)
		{
			pContact.getEmails ().get (index).deleted = true;
			pContact.data.flags.set (ChangeFlag.EMAIL) ;
			pContact.data.dirty = true;
		}
		else
		if (sourceType == 2)
		{
			pContact.getAddresses ().get (index).deleted = true;
			pContact.data.flags.set (ChangeFlag.ADDRESS) ;
			pContact.data.dirty = true;
		}
		else
		if (sourceType == 4)
		{
			pContact.getOrganizations ().get (index).deleted = true;
			pContact.data.flags.set (ChangeFlag.ORGANIZATION) ;
			pContact.data.dirty = true;
		}
		else
		if (sourceType == 5)
		{
			pContact.getRelations ().get (index).deleted = true;
			pContact.data.flags.set (ChangeFlag.RELATION) ;
			pContact.data.dirty = true;
		}
		else
		if (sourceType == 6)
		{
			pContact.getWebsites ().get (index).deleted = true;
			pContact.data.flags.set (ChangeFlag.WEBSITE) ;
			pContact.data.dirty = true;
		}
		else
		if (sourceType == 7)
		{
			pContact.getInstantMessages ().get (index).deleted = true;
			pContact.data.flags.set (ChangeFlag.IM) ;
			pContact.data.dirty = true;
		}
		else
		if (sourceType == 8)
		{
			// Kind 8 is removable here even though getValueList has no list for it, so countValues
			// and hasValue treat groups as a non-list kind.
			pContact.getGroups ().get (index).deleted = true;
			pContact.data.flags.set (ChangeFlag.GROUP) ;
			pContact.data.dirty = true;
		}
		else
		if (sourceType == 9)
		{
			// Dates and other single values are cleared by setting null rather than by a flag.
			pContact.setAnniversary (null) ;
			pContact.data.flags.set (ChangeFlag.ANNIVERSARY) ;
			pContact.data.dirty = true;
		}
		else
		if (sourceType == 10)
		{
			pContact.setBirthday (null) ;
			pContact.data.flags.set (ChangeFlag.BIRTHDAY) ;
			pContact.data.dirty = true;
		}
		else
		if (sourceType == 11)
		{
			pContact.setNickname (null) ;
			pContact.data.flags.set (ChangeFlag.NICKNAME) ;
			pContact.data.dirty = true;
		}
		else
		if (sourceType == 12)
		{
			pContact.setNote (null) ;
			pContact.data.flags.set (ChangeFlag.NOTE) ;
			pContact.data.dirty = true;
		}
		else
		if (sourceType == 13)
		{
			pContact.setNamePrefix (null) ;
			pContact.data.flags.set (ChangeFlag.NAME_PREFIX) ;
			pContact.data.dirty = true;
		}
		else
		if (sourceType == 14)
		{
			pContact.setNameSuffix (null) ;
			pContact.data.flags.set (ChangeFlag.NAME_SUFFIX) ;
			pContact.data.dirty = true;
		}
		else
		if (sourceType == 15)
		{
			// Name parts clear both the value and its Alt copy, mirroring setValue, which writes
			// both.
			pContact.setMiddleName (null) ;
			pContact.setMiddleNameAlt (null) ;
			pContact.data.flags.set (ChangeFlag.MIDDLE_NAME) ;
			pContact.data.dirty = true;
		}
		else
		if (sourceType == 16)
		{
			pContact.setFirstName (null)  ;
			pContact.setFirstNameAlt (null)  ;
			pContact.data.flags.set (ChangeFlag.FIRST_NAME) ;
			pContact.data.dirty = true;
		}
		else
		if (sourceType == 17)
		{
			pContact.setLastName (null) ;
			pContact.setLastNameAlt (null) ;
			pContact.data.flags.set (ChangeFlag.LAST_NAME) ;
			pContact.data.dirty = true;
		}
	}
	
	/**
	 * Builds the text label shown for one value. Typed list kinds map their type to a string
	 * resource, and a custom type appends its own label in parentheses when that label is not
	 * empty. Other kinds return a fixed resource string, and a kind with no branch returns the
	 * unknown label.
	 */
	public static String getDisplayLabel(Contact pContact, int sourceType, int index)
	{
		if (DebugLog.enabled == true)
		{
			DebugLog.logAtLevel ("InternalData", "gdt_10", String.valueOf (sourceType)+';'+String.valueOf (index), 2);
		}

		String result = null ;

		// Any exception inside, such as an index out of range, is logged and answered with the
		// unknown label instead of being thrown.
		try
		{
			if (sourceType == 0)
			{
				// Phones delegate to getPhoneLabel so the same mapping also serves callers that
				// hold only a type and a label.
				return (getPhoneLabel (pContact.getPhones ().get (index).type, pContact.getPhones ().get (index).label)) ;
			}
	
			if (sourceType == 1)
			{
				int subType = pContact.getEmails ().get (index).type ;
				// Example: a custom email whose label is "Club" yields the custom email string
				// followed by " (Club)"; an empty label yields the custom string alone.
				if (subType == ContactsContract.CommonDataKinds.Email.TYPE_CUSTOM)
				{
					if (CommonMethods.isEmpty2 (pContact.getEmails ().get (index).label) == false)
						result = Helper.getString(R.string.opt_data_email_custom) + " (" + pContact.getEmails ().get (index).label + ')';
					else
						result = Helper.getString(R.string.opt_data_email_custom);
				}
				else
				{
					switch (subType)
					{
						case ContactsContract.CommonDataKinds.Email.TYPE_WORK:
							result = Helper.getString (R.string.opt_data_email_work) ;
							break ;
										
						case ContactsContract.CommonDataKinds.Email.TYPE_HOME:
							result = Helper.getString (R.string.opt_data_email_home) ;
							break ;
										
						case ContactsContract.CommonDataKinds.Email.TYPE_OTHER:
							result = Helper.getString (R.string.opt_data_email_other) ;
							break ;
										
						case ContactsContract.CommonDataKinds.Email.TYPE_MOBILE:
							result = Helper.getString (R.string.opt_data_email_mobile) ;
							break ;
									
						// Email types not listed share the text used for TYPE_OTHER.
						default:
							result = Helper.getString (R.string.opt_data_email_other) ;
					
						}
				}
				return (result) ;
			}
	
			if (sourceType == 2)
			{
				int subType = pContact.getAddresses ().get (index).type ;
				// Addresses follow the same custom-label rule as emails, with the custom address
				// string in front.
				if (subType == ContactsContract.CommonDataKinds.StructuredPostal.TYPE_CUSTOM)
				{
					if (CommonMethods.isEmpty2 (pContact.getAddresses ().get (index).label) == false)
						result = Helper.getString(R.string.opt_data_address_custom) + " (" + pContact.getAddresses ().get (index).label + ')';
					else
						result = Helper.getString(R.string.opt_data_address_custom);
				}
				else
				{
					switch (subType)
					{
						case ContactsContract.CommonDataKinds.StructuredPostal.TYPE_WORK:
							result = Helper.getString (R.string.opt_data_address_work) ;
							break ;
										
						case ContactsContract.CommonDataKinds.StructuredPostal.TYPE_HOME:
							result = Helper.getString (R.string.opt_data_address_home) ;
							break ;
										
						case ContactsContract.CommonDataKinds.StructuredPostal.TYPE_OTHER:
							// TYPE_OTHER and any unlisted address type both give the general
							// address string.
							result = Helper.getString (R.string.opt_data_address_general) ;
							break ;
										
						default:
							result = Helper.getString (R.string.opt_data_address_general) ;
					
						}
				}
				return (result) ;
			}
	
			if (sourceType == 4)
			{
				// Organizations follow the same rule; anything other than custom or work gives the
				// other string.
				int subType = pContact.getOrganizations ().get (index).type ;
				if (subType == ContactsContract.CommonDataKinds.Organization.TYPE_CUSTOM)
				{
					if (CommonMethods.isEmpty2 (pContact.getOrganizations ().get (index).label) == false)
						result = Helper.getString(R.string.opt_data_organization_custom) + " (" + pContact.getOrganizations ().get (index).label + ')';
					else
						result = Helper.getString(R.string.opt_data_organization_custom);
				}
				else
				{
					switch (subType)
					{
						case ContactsContract.CommonDataKinds.Organization.TYPE_WORK:
							result = Helper.getString (R.string.opt_data_organization_work) ;
							break ;
										
						case ContactsContract.CommonDataKinds.Organization.TYPE_OTHER:
							result = Helper.getString (R.string.opt_data_organization_other) ;
							break ;
									
						default:
							result = Helper.getString (R.string.opt_data_organization_other) ;
					
						}
				}
				return (result) ;
			}
	
			if (sourceType == 5)
			{
				int subType = pContact.getRelations ().get (index).type ;
				// Relations test TYPE_CUSTOM inside the switch rather than before it, with the
				// same effect as the email and address branches.
				switch (subType)
				{
					case ContactsContract.CommonDataKinds.Relation.TYPE_CUSTOM:
						if (CommonMethods.isEmpty2 (pContact.getRelations ().get (index).label) == false)
							result = Helper.getString(R.string.opt_data_relative_custom) + " (" + pContact.getRelations ().get (index).label + ')';
						else
							result = Helper.getString(R.string.opt_data_relative_custom);
						break ;

					case ContactsContract.CommonDataKinds.Relation.TYPE_ASSISTANT:
						result = Helper.getString (R.string.opt_data_relative_assistant) ;
						break ;
										
					case ContactsContract.CommonDataKinds.Relation.TYPE_BROTHER:
						result = Helper.getString (R.string.opt_data_relative_brother) ;
						break ;
									
					case ContactsContract.CommonDataKinds.Relation.TYPE_CHILD:
						result = Helper.getString (R.string.opt_data_relative_child) ;
						break ;
									
					case ContactsContract.CommonDataKinds.Relation.TYPE_DOMESTIC_PARTNER:
						result = Helper.getString (R.string.opt_data_relative_domesticpartner) ;
						break ;
									
					case ContactsContract.CommonDataKinds.Relation.TYPE_FATHER:
						result = Helper.getString (R.string.opt_data_relative_father) ;
						break ;
									
					case ContactsContract.CommonDataKinds.Relation.TYPE_FRIEND:
						result = Helper.getString (R.string.opt_data_relative_friend) ;
						break ;
									
					case ContactsContract.CommonDataKinds.Relation.TYPE_MANAGER:
						result = Helper.getString (R.string.opt_data_relative_manager) ;
						break ;
									
					case ContactsContract.CommonDataKinds.Relation.TYPE_MOTHER:
						result = Helper.getString (R.string.opt_data_relative_mother) ;
						break ;
									
					case ContactsContract.CommonDataKinds.Relation.TYPE_PARENT:
						result = Helper.getString (R.string.opt_data_relative_parent) ;
						break ;
									
					case ContactsContract.CommonDataKinds.Relation.TYPE_PARTNER:
						result = Helper.getString (R.string.opt_data_relative_partner) ;
						break ;
									
					case ContactsContract.CommonDataKinds.Relation.TYPE_REFERRED_BY:
						result = Helper.getString (R.string.opt_data_relative_referredby) ;
						break ;
						
					case ContactsContract.CommonDataKinds.Relation.TYPE_RELATIVE:
						result = Helper.getString (R.string.opt_data_relative_relative) ;
						break ;
						
					case ContactsContract.CommonDataKinds.Relation.TYPE_SISTER:
						result = Helper.getString (R.string.opt_data_relative_sister) ;
						break ;
						
					case ContactsContract.CommonDataKinds.Relation.TYPE_SPOUSE:
						result = Helper.getString (R.string.opt_data_relative_spouse) ;
						break ;
					
					// Case 30 and the default both give the same string.
					case 30:
						result = Helper.getString (R.string.opt_data_relative_other) ;
						break ;
					
						default:
						result = Helper.getString (R.string.opt_data_relative_other) ;
					
					}
	
				return (result) ;
			}
	
			if (sourceType == 6)
			{
				int subType = pContact.getWebsites ().get (index).type;
				// Websites also test TYPE_CUSTOM inside the switch; unlisted types share the
				// TYPE_OTHER string.
				switch (subType)
				{
					case ContactsContract.CommonDataKinds.Website.TYPE_CUSTOM:
						if (CommonMethods.isEmpty2 (pContact.getWebsites ().get (index).label) == false)
							result = Helper.getString(R.string.opt_data_website_custom) + " (" + pContact.getWebsites ().get (index).label + ')';
						else
							result = Helper.getString(R.string.opt_data_website_custom);
						break ;
						
					case ContactsContract.CommonDataKinds.Website.TYPE_BLOG:
						result = Helper.getString (R.string.opt_data_website_blog) ;
						break ;
					
					case ContactsContract.CommonDataKinds.Website.TYPE_FTP:
						result = Helper.getString (R.string.opt_data_website_ftp) ;
						break ;
					
					case ContactsContract.CommonDataKinds.Website.TYPE_HOME:
						result = Helper.getString (R.string.opt_data_website_home) ;
						break ;
					
					case ContactsContract.CommonDataKinds.Website.TYPE_HOMEPAGE:
						result = Helper.getString (R.string.opt_data_website_homepage) ;
						break ;
					
					case ContactsContract.CommonDataKinds.Website.TYPE_PROFILE:
						result = Helper.getString (R.string.opt_data_website_profile) ;
						break ;
					
					case ContactsContract.CommonDataKinds.Website.TYPE_WORK:
						result = Helper.getString (R.string.opt_data_website_work) ;
						break ;
					
					case ContactsContract.CommonDataKinds.Website.TYPE_OTHER:
						result = Helper.getString (R.string.opt_data_website_other) ;
						break ;
						
					default:
						result = Helper.getString (R.string.opt_data_website_other) ;
					
					}

				return (result) ;
			}
	
			if (sourceType == 7)
			{
				// IM labels have two parts: the protocol name first, then the type label.
				int subProtocol = pContact.getInstantMessages ().get (index).protocol;
				String protocol = "" ;
				switch (subProtocol)
				{
					case CommonDataKinds.Im.PROTOCOL_CUSTOM:
						// A custom protocol shows the entry's own customProtocol text instead of a
						// resource string.
						protocol = pContact.getInstantMessages ().get (index).customProtocol;
						break ;
						
					case CommonDataKinds.Im.PROTOCOL_AIM:
						protocol = Helper.getString(R.string.opt_data_im_protocol_aim);
						break ;
						
					case CommonDataKinds.Im.PROTOCOL_GOOGLE_TALK:
						protocol = Helper.getString(R.string.opt_data_im_protocol_googletalk);
						break ;
						
					case CommonDataKinds.Im.PROTOCOL_ICQ:
						protocol = Helper.getString(R.string.opt_data_im_protocol_icq);
						break ;
						
					case CommonDataKinds.Im.PROTOCOL_JABBER:
						protocol = Helper.getString(R.string.opt_data_im_protocol_jabber);
						break ;
						
					case CommonDataKinds.Im.PROTOCOL_MSN:
						protocol = Helper.getString(R.string.opt_data_im_protocol_msn);
						break ;
						
					case CommonDataKinds.Im.PROTOCOL_NETMEETING:
						protocol = Helper.getString(R.string.opt_data_im_protocol_netmeeting);
						break ;
						
					case CommonDataKinds.Im.PROTOCOL_QQ:
						protocol = Helper.getString(R.string.opt_data_im_protocol_qq);
						break ;
						
					case CommonDataKinds.Im.PROTOCOL_SKYPE:
						protocol = Helper.getString(R.string.opt_data_im_protocol_skype);
						break ;
						
					case CommonDataKinds.Im.PROTOCOL_YAHOO:
						protocol = Helper.getString(R.string.opt_data_im_protocol_yahoo);
						break ;
						
						default:
						protocol = Helper.getString(R.string.opt_data_im_protocol_other);
					
					}

				int subType = pContact.getInstantMessages ().get (index).type;
				String label = "" ;
				switch (subType)
				{
					case CommonDataKinds.Im.TYPE_CUSTOM:
						// A custom type with an empty label leaves label empty, which drops the
						// parenthesised part below.
						if (CommonMethods.isEmpty2(pContact.getInstantMessages ().get (index).label) == true)
							label = "" ;
						else
							label = pContact.getInstantMessages ().get (index).label;
						break ;
						
					case CommonDataKinds.Im.TYPE_HOME:
						label = Helper.getString(R.string.opt_data_im_home);
						break ;
						
					case CommonDataKinds.Im.TYPE_WORK:
						label = Helper.getString(R.string.opt_data_im_work);
						break ;
						
					case CommonDataKinds.Im.TYPE_OTHER:
						label = Helper.getString(R.string.opt_data_im_other);
						break ;
						
						default:
						label = Helper.getString(R.string.opt_data_im_other);
					
					}
				
				// Example: a protocol resolved to text P with TYPE_HOME and home string H gives "P
				// (H)"; a custom type with no label gives "P" alone.
				return (protocol + ((label.length() == 0)?(""):(" (" + label + ')'))) ;
			}
		
			// Single-value kinds ignore index and return a fixed name for the kind.
			if (sourceType == 9)
			{
				return (Helper.getString (R.string.opt_data_anniversary)) ;
			}
		
			if (sourceType == 10)
			{
				return (Helper.getString (R.string.opt_data_birthday)) ;
			}
		
			if (sourceType == 11)
			{
				return (Helper.getString (R.string.opt_data_nickname)) ;
			}
		
			if (sourceType == 12)
			{
				return (Helper.getString (R.string.opt_data_note)) ;
			}
		
			if (sourceType == 8)
			{
				return (Helper.getString (R.string.opt_data_group)) ;
			}
		
			if (sourceType == 13)
			{
				return (Helper.getString (R.string.opt_data_nameprefix)) ;
			}
		
			if (sourceType == 14)
			{
				return (Helper.getString (R.string.opt_data_namesuffix)) ;
			}
		
			if (sourceType == 15)
			{
				return (Helper.getString (R.string.opt_data_middlename)) ;
			}
		
			if (sourceType == 16)
			{
				return (Helper.getString (R.string.opt_data_firstname)) ;
			}
		
			if (sourceType == 17)
			{
				return (Helper.getString (R.string.opt_data_lastname)) ;
			}
		
			if (sourceType == 18)
			{
				return (Helper.getString (R.string.opt_data_displayname)) ;
			}
		
			// Kinds 20 to 26 name parts of an address and 40 to 44 parts of an organization, the
			// same codes getValue and setValue use for those parts.
			if (sourceType == 20)
			{
				return (Helper.getString (R.string.opt_contactedit_address_street)) ;
			}
		
			if (sourceType == 21)
			{
				return (Helper.getString (R.string.opt_contactedit_address_pobox)) ;
			}
		
			if (sourceType == 22)
			{
				return (Helper.getString (R.string.opt_contactedit_address_city)) ;
			}
		
			if (sourceType == 23)
			{
				return (Helper.getString (R.string.opt_contactedit_address_zipcode)) ;
			}
		
			if (sourceType == 25)
			{
				return (Helper.getString (R.string.opt_contactedit_address_state)) ;
			}
		
			if (sourceType == 24)
			{
				return (Helper.getString (R.string.opt_contactedit_address_country)) ;
			}
		
			if (sourceType == 26)
			{
				return (Helper.getString (R.string.opt_contactedit_address_neighborhood)) ;
			}

			if (sourceType == 40)
			{
				return (Helper.getString (R.string.opt_contactedit_organization_company)) ;
			}
		
			if (sourceType == 44)
			{
				return (Helper.getString (R.string.opt_contactedit_organization_department)) ;
			}

			if (sourceType == 43)
			{
				return (Helper.getString (R.string.opt_contactedit_organization_address)) ;
			}

			if (sourceType == 41)
			{
				return (Helper.getString (R.string.opt_contactedit_organization_position)) ;
			}

			if (sourceType == 42)
			{
				return (Helper.getString (R.string.opt_contactedit_organization_title)) ;
			}
			
			// Reached for every kind without a branch, including the photo kind 50.
			return (Helper.getString (R.string.opt_data__unknown)) ;
		} // try
		catch (Exception e)
		{
			if (DebugLog.enabled)
				DebugLog.logMessage ("InternalData", "gdt_20", DebugLog.formatException (e)) ;
			return (Helper.getString (R.string.opt_data__unknown)) ;
		}
	}
	
	/**
	 * Maps a ContactsContract phone type to a resource string. TYPE_CUSTOM appends label in
	 * parentheses when label is not empty. Any type not listed, and any exception, gives the
	 * unspecified string.
	 */
	public static String getPhoneLabel(int subType, String label)
	{
		if (DebugLog.enabled == true)
		{
			DebugLog.logAtLevel ("InternalData", "gdtp_10", String.valueOf (subType)+';'+label, 2);
		}

		try
		{
			// Example: TYPE_CUSTOM with label "Cabin" yields the custom phone string followed by "
			// (Cabin)".
			if (subType == ContactsContract.CommonDataKinds.Phone.TYPE_CUSTOM)
			{
				if (CommonMethods.isEmpty2 (label) == false)
					return Helper.getString(R.string.opt_data_phone_custom) + " (" + label + ')';
				else
					return Helper.getString(R.string.opt_data_phone_custom);
			}
			else
			{
				switch (subType)
				{
					case ContactsContract.CommonDataKinds.Phone.TYPE_WORK:
						return (Helper.getString(R.string.opt_data_phone_work)) ;
									
					case ContactsContract.CommonDataKinds.Phone.TYPE_HOME:
						return (Helper.getString(R.string.opt_data_phone_home)) ;
									
					case ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE:
						return (Helper.getString(R.string.opt_data_phone_mobile)) ;
									
					case ContactsContract.CommonDataKinds.Phone.TYPE_CAR:
						return (Helper.getString(R.string.opt_data_phone_carnumber)) ;
									
					case ContactsContract.CommonDataKinds.Phone.TYPE_CALLBACK:
						return (Helper.getString(R.string.opt_data_phone_callback)) ;
									
					case ContactsContract.CommonDataKinds.Phone.TYPE_ISDN:
						return (Helper.getString(R.string.opt_data_phone_isdn)) ;
									
					case ContactsContract.CommonDataKinds.Phone.TYPE_PAGER:
						return (Helper.getString(R.string.opt_data_phone_pager)) ;
									
					case ContactsContract.CommonDataKinds.Phone.TYPE_FAX_HOME:
						return (Helper.getString (R.string.opt_data_phone_homefax)) ;
									
					case ContactsContract.CommonDataKinds.Phone.TYPE_FAX_WORK:
						return (Helper.getString(R.string.opt_data_phone_workfax)) ;
									
					case ContactsContract.CommonDataKinds.Phone.TYPE_OTHER_FAX:
						return (Helper.getString(R.string.opt_data_phone_otherfax)) ;
									
					case ContactsContract.CommonDataKinds.Phone.TYPE_OTHER:
						return (Helper.getString(R.string.opt_data_phone_general)) ;
									
					case ContactsContract.CommonDataKinds.Phone.TYPE_RADIO:
						return (Helper.getString(R.string.opt_data_phone_radio)) ;
				
					case ContactsContract.CommonDataKinds.Phone.TYPE_TELEX:
						return (Helper.getString(R.string.opt_data_phone_telex)) ;
				
					case ContactsContract.CommonDataKinds.Phone.TYPE_TTY_TDD:
						return (Helper.getString(R.string.opt_data_phone_ttytdd)) ;
				
					case ContactsContract.CommonDataKinds.Phone.TYPE_WORK_PAGER:
						return (Helper.getString(R.string.opt_data_phone_workpager)) ;
				
					case ContactsContract.CommonDataKinds.Phone.TYPE_MMS:
						return (Helper.getString(R.string.opt_data_phone_mms)) ;
				
					case ContactsContract.CommonDataKinds.Phone.TYPE_COMPANY_MAIN:
						return (Helper.getString(R.string.opt_data_phone_companymain)) ;
				
					case ContactsContract.CommonDataKinds.Phone.TYPE_MAIN:
						return (Helper.getString(R.string.opt_data_phone_main)) ;
				
					case ContactsContract.CommonDataKinds.Phone.TYPE_WORK_MOBILE:
						return (Helper.getString(R.string.opt_data_phone_workmobile)) ;
				
					case ContactsContract.CommonDataKinds.Phone.TYPE_ASSISTANT:
						return (Helper.getString(R.string.opt_data_phone_assistant)) ;
				
							// Unlisted types fall to the unspecified string, which is also the
							// answer on error below.
							default:
						return (Helper.getString(R.string.opt_data_phone_unspecified)) ;
					}
			}
		} // try
		catch (Exception e)
		{
			if (DebugLog.enabled)
				DebugLog.logMessage ("InternalData", "gdtp_20", DebugLog.formatException (e)) ;
			return (Helper.getString(R.string.opt_data_phone_unspecified)) ;
		}
	}
	
	/**
	 * Returns the raw text of one value. List kinds read the entry at index, and single-value
	 * kinds ignore index. The sub-field kinds 20 to 26 read from the entries of getAddresses,
	 * and 40 to 44 read from getOrganizations. An unhandled kind returns an empty string, not
	 * null.
	 */
	public static String getValue(Contact pContact, int sourceType, int index)
	{
		if (sourceType == 2)
			return (pContact.getAddresses ().get (index).formatAddress()) ;

		if (sourceType == 22)
			return (pContact.getAddresses ().get (index).getCity()) ;

		if (sourceType == 24)
			return (pContact.getAddresses ().get (index).getCountry()) ;

		if (sourceType == 26)
			return (pContact.getAddresses ().get (index).getNeighborhood()) ;

		if (sourceType == 21)
			return (pContact.getAddresses ().get (index).getPoBox()) ;

		if (sourceType == 25)
			return (pContact.getAddresses ().get (index).getState()) ;

		if (sourceType == 20)
			return (pContact.getAddresses ().get (index).getStreet()) ;

		if (sourceType == 23)
			return (pContact.getAddresses ().get (index).getZipCode()) ;

		if (sourceType == 9)
			return (pContact.getAnniversary()) ;

		if (sourceType == 10)
			return (pContact.getBirthday()) ;

		if (sourceType == 18)
			return (pContact.getDisplayName()) ;

		if (sourceType == 1)
			return (pContact.getEmails ().get (index).address);

		if (sourceType == 16)
			return (pContact.getFirstName()) ;

		if (sourceType == 7)
			return (pContact.getInstantMessages ().get (index).value) ;

		if (sourceType == 17)
			return (pContact.getLastName()) ;

		if (sourceType == 15)
			return (pContact.getMiddleName()) ;

		if (sourceType == 13)
			return (pContact.getNamePrefix()) ;

		if (sourceType == 14)
			return (pContact.getNameSuffix()) ;

		if (sourceType == 11)
			return (pContact.getNickname()) ;
			
		if (sourceType == 12)
			return (pContact.getNote()) ;
		
		// Kind 4 returns the organization name from getName, while 40 to 44 each return a single
		// part.
		if (sourceType == 4)
			return (pContact.getOrganizations ().get (index).getName()) ;
		if (sourceType == 40)
			return (pContact.getOrganizations ().get (index).getCompany()) ;
		if (sourceType == 44)
			return (pContact.getOrganizations ().get (index).getDepartment()) ;
		if (sourceType == 43)
			return (pContact.getOrganizations ().get (index).getAddress()) ;
		if (sourceType == 41)
			return (pContact.getOrganizations ().get (index).getPosition()) ;
		if (sourceType == 42)
			return (pContact.getOrganizations ().get (index).getTitle()) ;

		// Returns the phone text as entered, not the normalized form that hasMatchingField
		// compares.
		if (sourceType == 0)
			return (pContact.getPhones ().get (index).value) ;
		
		if (sourceType == 5)
			return (pContact.getRelations ().get (index).value) ;
			
		if (sourceType == 6)
			return (pContact.getWebsites ().get (index).value) ;
			
		return ("") ;
	}
	
	/**
	 * Joins the titles of a contact's groups through CommonMethods.concatWithSeparator with ", ".
	 * Groups flagged deleted and groups whose title is empty are skipped. When highlight is true,
	 * each group for which hasField reports field kind 8 at that position is wrapped in a font tag
	 * carrying a colour.
	 */
	public static String joinGroupNames(ContactItem pContactType, boolean highlight)
	{
		String result = "" ;
		
		for (int i=0 ; i<pContactType.getType ().getGroups ().size () ; i++)
		{
			// The position i passed to hasField counts deleted groups too, because the loop skips
			// them without renumbering.
			if (pContactType.getType ().getGroups ().get (i).deleted == true)
				continue;
			// Titles come from ContactLoader by group id, not from the group record itself.
			String groupName = ContactLoader.getGroupTitle (pContactType.getType ().getGroups ().get (i).groupId) ;
			// Without braces the else pairs with the highlight test, so a non-empty title is
			// always added, highlighted or not.
			if (CommonMethods.isEmpty2 (groupName) == false)
				if ((highlight == true) && pContactType.hasField ((byte) 8, i))
					result = CommonMethods.concatWithSeparator (result, "<font color='#fb605e'>" + groupName + "</font>", ", ") ;
				else
					result = CommonMethods.concatWithSeparator (result, groupName, ", ") ;
		}
		
		if (DebugLog.enabled == true)
		{
			DebugLog.logMessage ("InternalData", "ggs_10", result) ;	
		}
		
		return (result) ;
	}
	
	/**
	 * Writes one value of the given kind and marks it changed. List kinds update the entry at
	 * index and set its changed flag. Name kinds also store an Alt copy made by
	 * Helper.normalizeName. Each handled kind sets its ChangeFlag and the dirty flag. Kinds with
	 * no branch, such as 8 or 50, change nothing.
	 */
	public static void setValue(Contact pContact, int sourceType, int index, String value)
	{
		if (DebugLog.enabled == true)
		{
			DebugLog.logAtLevel ("InternalData", "sdv_10", String.valueOf (sourceType)+';'+String.valueOf (index)+';'+value, 2);
		}

		if (sourceType == 0)
		{
			pContact.getPhones ().get (index).value = value;
			// The normalized form is recomputed from the new text so that hasMatchingField sees
			// the change.
			pContact.getPhones ().get (index).normalized = Helper.extractDialNumber (value) ;
			pContact.getPhones ().get (index).changed = true;
			pContact.data.flags.set (ChangeFlag.PHONE) ;
			pContact.data.dirty = true;
		}
		else
		if (sourceType == 1)
		{
			pContact.getEmails ().get (index).address = value;
			pContact.getEmails ().get (index).changed = true;
			pContact.data.flags.set (ChangeFlag.EMAIL) ;
			pContact.data.dirty = true;
		}
		else
		if (sourceType == 2)
		{
			// Kinds 2 and 4 flag the whole entry as changed without storing value; their text is
			// written through the part kinds 20 to 26 and 40 to 44.
			pContact.getAddresses ().get (index).changed = true;
			pContact.data.flags.set (ChangeFlag.ADDRESS) ;
			pContact.data.dirty = true;
		}
		else
		if (sourceType == 4)
		{
			pContact.getOrganizations ().get (index).changed = true;
			pContact.data.flags.set (ChangeFlag.ORGANIZATION) ;
			pContact.data.dirty = true;
		}
		else
		if (sourceType == 5)
		{
			pContact.getRelations ().get (index).value = value;
			pContact.getRelations ().get (index).changed = true;
			pContact.data.flags.set (ChangeFlag.RELATION) ;
			pContact.data.dirty = true;
		}
		else
		if (sourceType == 6)
		{
			pContact.getWebsites ().get (index).value = value;
			pContact.getWebsites ().get (index).changed = true;
			pContact.data.flags.set (ChangeFlag.WEBSITE) ;
			pContact.data.dirty = true;
		}
		else
		if (sourceType == 7)
		{
			pContact.getInstantMessages ().get (index).value = value;
			pContact.getInstantMessages ().get (index).changed = true;
			pContact.data.flags.set (ChangeFlag.IM) ;
			pContact.data.dirty = true;
		}
		else
		if (sourceType == 9)
		{
			// Single-value kinds store the given string through the contact's setter and set only
			// their own flag.
			pContact.setAnniversary (value) ;
			pContact.data.flags.set (ChangeFlag.ANNIVERSARY) ;
			pContact.data.dirty = true;
		}
		else
		if (sourceType == 10)
		{
			pContact.setBirthday (value) ;
			pContact.data.flags.set (ChangeFlag.BIRTHDAY) ;
			pContact.data.dirty = true;
		}
		else
		if (sourceType == 11)
		{
			pContact.setNickname (value) ;
			pContact.data.flags.set (ChangeFlag.NICKNAME) ;
			pContact.data.dirty = true;
		}
		else
		if (sourceType == 12)
		{
			pContact.setNote (value) ;
			pContact.data.flags.set (ChangeFlag.NOTE) ;
			pContact.data.dirty = true;
		}
		else
		if (sourceType == 13)
		{
			pContact.setNamePrefix (value) ;
			pContact.data.flags.set (ChangeFlag.NAME_PREFIX) ;
			pContact.data.dirty = true;
		}
		else
		if (sourceType == 14)
		{
			pContact.setNameSuffix (value) ;
			pContact.data.flags.set (ChangeFlag.NAME_SUFFIX) ;
			pContact.data.dirty = true;
		}
		else
		if (sourceType == 15)
		{
			pContact.setMiddleName (value) ;
			// Name kinds keep their Alt copy in step with the value, and markRemoved clears both.
			pContact.setMiddleNameAlt(Helper.normalizeName (value)) ;
			pContact.data.flags.set (ChangeFlag.MIDDLE_NAME) ;
			pContact.data.dirty = true;
		}
		else
		if (sourceType == 18)
		{
			// The display name 18 is writable here but has no branch in markRemoved.
			pContact.setDisplayName (value)  ;
			pContact.setDisplayNameAlt (Helper.normalizeName (value)) ;
			pContact.data.flags.set (ChangeFlag.DISPLAY_NAME) ;
			pContact.data.dirty = true;
		}
		else
		if (sourceType == 16)
		{
			pContact.setFirstName (value)  ;
			pContact.setFirstNameAlt (Helper.normalizeName (value))  ;
			pContact.data.flags.set (ChangeFlag.FIRST_NAME) ;
			pContact.data.dirty = true;
		}
		else
		if (sourceType == 17)
		{
			pContact.setLastName (value) ;
			pContact.setLastNameAlt (Helper.normalizeName (value)) ;
			pContact.data.flags.set (ChangeFlag.LAST_NAME) ;
			pContact.data.dirty = true;
		}
		else
		if (sourceType == 20)
		{
			// Each address part writes only its own field and flags both the entry and the
			// contact, so several parts can be set one after another on the same entry.
			pContact.getAddresses ().get (index).setStreet(value) ;
			pContact.getAddresses ().get (index).changed = true;
			pContact.data.flags.set (ChangeFlag.ADDRESS) ;
			pContact.data.dirty = true;
		}
		else
		if (sourceType == 21)
		{
			pContact.getAddresses ().get (index).setPoBox(value) ;
			pContact.getAddresses ().get (index).changed = true;
			pContact.data.flags.set (ChangeFlag.ADDRESS) ;
			pContact.data.dirty = true;
		}
		else
		if (sourceType == 22)
		{
			pContact.getAddresses ().get (index).setCity(value) ;
			pContact.getAddresses ().get (index).changed = true;
			pContact.data.flags.set (ChangeFlag.ADDRESS) ;
			pContact.data.dirty = true;
		}
		else
		if (sourceType == 23)
		{
			pContact.getAddresses ().get (index).setZipCode(value) ;
			pContact.getAddresses ().get (index).changed = true;
			pContact.data.flags.set (ChangeFlag.ADDRESS) ;
			pContact.data.dirty = true;
		}
		else
		if (sourceType == 25)
		{
			pContact.getAddresses ().get (index).setState(value) ;
			pContact.getAddresses ().get (index).changed = true;
			pContact.data.flags.set (ChangeFlag.ADDRESS) ;
			pContact.data.dirty = true;
		}
		else
		if (sourceType == 24)
		{
			pContact.getAddresses ().get (index).setCountry(value) ;
			pContact.getAddresses ().get (index).changed = true;
			pContact.data.flags.set (ChangeFlag.ADDRESS) ;
			pContact.data.dirty = true;
		}
		else
		if (sourceType == 26)
		{
			pContact.getAddresses ().get (index).setNeighborhood(value) ;
			pContact.getAddresses ().get (index).changed = true;
			pContact.data.flags.set (ChangeFlag.ADDRESS) ;
			pContact.data.dirty = true;
		}
		else
		if (sourceType == 40)
		{
			// Organization parts follow the same pattern under ChangeFlag.ORGANIZATION.
			pContact.getOrganizations ().get (index).setCompany(value) ;
			pContact.getOrganizations ().get (index).changed = true;
			pContact.data.flags.set (ChangeFlag.ORGANIZATION) ;
			pContact.data.dirty = true;
		}
		else
		if (sourceType == 44)
		{
			pContact.getOrganizations ().get (index).setDepartment(value) ;
			pContact.getOrganizations ().get (index).changed = true;
			pContact.data.flags.set (ChangeFlag.ORGANIZATION) ;
			pContact.data.dirty = true;
		}
		else
		if (sourceType == 43)
		{
			pContact.getOrganizations ().get (index).setAddress(value) ;
			pContact.getOrganizations ().get (index).changed = true;
			pContact.data.flags.set (ChangeFlag.ORGANIZATION) ;
			pContact.data.dirty = true;
		}
		else
		if (sourceType == 41)
		{
			pContact.getOrganizations ().get (index).setPosition(value) ;
			pContact.getOrganizations ().get (index).changed = true;
			pContact.data.flags.set (ChangeFlag.ORGANIZATION) ;
			pContact.data.dirty = true;
		}
		else
		if (sourceType == 42)
		{
			pContact.getOrganizations ().get (index).setTitle(value) ;
			pContact.getOrganizations ().get (index).changed = true;
			pContact.data.flags.set (ChangeFlag.ORGANIZATION) ;
			pContact.data.dirty = true;
		}
	}
	
	/**
	 * Returns the contact's list for kinds 0, 1, 2, 4, 5, 6 and 7, and null for every other kind,
	 * the group kind 8 included. countValues and hasValue use that null to tell list kinds from
	 * the rest.
	 */
	public static List getValueList(Contact pContact, int sourceType)
	{
		if (sourceType == 2)
			return (pContact.getAddresses ()) ;
		if (sourceType == 1)
			return (pContact.getEmails ()) ;
		if (sourceType == 7)
			return (pContact.getInstantMessages ()) ;
		if (sourceType == 4)
			return (pContact.getOrganizations ()) ;
		if (sourceType == 0)
			return (pContact.getPhones ()) ;
		if (sourceType == 5)
			return (pContact.getRelations ()) ;
		if (sourceType == 6)
			return (pContact.getWebsites ()) ;
		return (null) ;
	}
	
	/**
	 * Returns the string for kinds 9 to 17 and throws for any other kind, including 18 and the
	 * list kinds. countValues turns the exception into -1 and hasValue into false.
	 */
	public static String getStringValue(Contact pContact, int sourceType) throws Exception
	{
		if (sourceType == 9)
			return (pContact.getAnniversary()) ;

		if (sourceType == 10)
			return (pContact.getBirthday()) ;

		if (sourceType == 16)
			return (pContact.getFirstName()) ;

 		if (sourceType == 17)
			return (pContact.getLastName()) ;

		if (sourceType == 15)
			return (pContact.getMiddleName()) ;

		if (sourceType == 13)
			return (pContact.getNamePrefix()) ;

		if (sourceType == 14)
			return (pContact.getNameSuffix()) ;

		if (sourceType == 11)
			return (pContact.getNickname()) ;
			
		if (sourceType == 12)
			return (pContact.getNote()) ;

		throw (new Exception ("not found")) ;
	}
	
	/**
	 * Returns true when the value is empty. For a list kind it asks the entry's DataField.isEmpty.
	 * For the photo it returns true when there is no photo. For single strings it returns true
	 * when the string is blank. A kind with no mapping returns false.
	 */
	public static boolean hasValue(Contact pContact, int sourceType, int index)
	{
		List list = getValueList (pContact, sourceType) ;
		
		// For list kinds index must be in range, since get runs outside the try. An entry that is
		// not a DataField falls through to the checks below, where getStringValue throws and the
		// result is false.
		if ((list != null) && (list.get (index) instanceof DataField))
		{
			return (((DataField) list.get(index)).isEmpty ()) ;
		}

		// Reached for kind 50 because getValueList returns null for it.
		if (sourceType == 50)
		{
			return (!pContact.hasPhoto());
		}

		if (sourceType == 12)
		{
			return (CommonMethods.isBlank(pContact.getNote ())) ;
		}

		try
		{
			return (CommonMethods.isBlank(getStringValue(pContact, sourceType))) ;
		}
		catch (Exception e)
		{
			return (false) ;
		}
	}
	
	/**
	 * Clear the local memory caches.
	 * 
	 * @param forceFlag	The flag is true if the caches should be cleared regardless of the state of optimizer (running/paused).
	 */
	public void clearCache(boolean forceFlag)
	{
		if (DebugLog.enabled == true)
		{
			DebugLog.logMessage ("InternalData", "cl_10", "init");
		}

		// Each contact's original is dropped only when forced or when the optimizer is paused;
		// otherwise the originals are kept.
		if ((forceFlag == true) || (Helper.getOptimizer().paused))
		{
			for (int i = 0 ; i < contacts.size(); i++)
			{
				contacts.get(i).original = null;
			}
		}
		
		// The change tracker is cleared in both cases, unlike the originals.
		changeTracker.clear() ;
	}
	
	/**
	 * Reset the counters.
	 */
	public void resetCounters()
	{
		if (DebugLog.enabled == true)
		{
			DebugLog.logMessage ("InternalData", "cs_10", "init");
		}

		addedCount = 0;
		updatedCount = 0;
		removedCount = 0;

		emailCount = 0;
		phoneCount = 0;
		addressCount = 0;
		imCount = 0;
		websiteCount = 0;
		relationCount = 0;
		dateCount = 0;
		birthdayCount = 0;
		groupCount = 0 ;

		nicknameCount = 0;
		titleCount = 0;
		prefixCount = 0;
		suffixCount = 0;
		nameCount = 0;
		noteCount = 0;
		orgCount = 0;
		firstNameCount = 0;
		lastNameCount = 0;
		middleCount = 0;
		displayCount = 0;
	}
	
	/**
	 * Check if the edit callback reports any changes.
	 * 
	 * @return	Returns <code>true</code> if the data has been changed, otherwise returns <code>false</code>.
	 */
	public boolean hasChangedData(OptimizationStep editCallback)
	{
		if (DebugLog.enabled == true)
		{
			DebugLog.logMessage ("InternalData", "hc_10", editCallback.toString ());
		}

		// The answer comes only from the callback; this instance's own contacts are not consulted.
		return (editCallback.hasChanges()) ;
	}
	
	/**
	 * Check if any of the contacts is missing or marked as deleted/modified/pending/invalid. 
	 * 
	 * @return	Returns the modified flag.
	 */
	public boolean hasContactChanges()
	{
		// It only reports whether the list needs attention. It returns true at the first contact
		// that is null, deleted, dirty, pending or invalid. A null list returns false.
		if (contacts == null)
		{
			return (false);
		}
		
		for (int i = 0 ; i < contacts.size(); i++)
		{
			if (contacts.get(i) == null)
				return (true);
					
			if (contacts.get(i).data.deleted == true)
				return (true);
		
			if (contacts.get(i).data.dirty == true)
				return (true);
			
			if (contacts.get(i).data.pending == true)
				return (true);

			if (contacts.get(i).data.invalid == true)
				return (true);
		}
		
		if (DebugLog.enabled == true)
		{
			DebugLog.logMessage ("InternalData", "hc_20", "false");
		}

		return (false);
	}
	
	/**
	 * Delegates to the change tracker, which clearCache empties.
	 */
	public boolean hasCheckedItems()
	{
		return (changeTracker.hasChecked()) ; 
	}
	
	/**
	 * Clear the pending flag of all contacts.
	 */
	public void clearPending()
	{
		if (contacts == null)
		{
			if (DebugLog.enabled == true)
			{
				DebugLog.logMessage ("InternalData", "uc_10", "null");
			}

			return;
		}

		if (DebugLog.enabled == true)
		{
			DebugLog.logMessage ("InternalData", "uc_11", "init");
		}

		for (int i = 0 ; i < contacts.size(); i++)
		{
			// Null entries are skipped here, although hasContactChanges reports them as changes.
			if (contacts.get(i) == null)
				continue;
			
			if (contacts.get(i).data.pending == true)
				contacts.get(i).data.pending = false;
		}	
	}
	
	public AccountList getAccounts()
	{
		return (accounts) ;
	}

	/**
	 * Gathers the distinct groups used by the live group records of all contacts, in the order
	 * first met. Contacts with a null group list and records flagged deleted are skipped.
	 * Duplicates are found by a linear scan of the result, so the cost grows with contacts times
	 * groups times distinct groups.
	 */
	public List collectGroups()
	{
		Vector result = new Vector () ;
		Contact contact ;
		GroupRecord groupRecord ;
		boolean found ;
		
		// Each contact must be non-null, since getGroups is called on it directly.
		for (int position=0 ; position<contacts.size () ; position++)
		{
			contact = contacts.get(position) ;
			if (contact.getGroups () == null)
				continue ;
			for (int i=0 ; i<contact.getGroups ().size () ; i++)
			{
				// The cast expects every group list to hold GroupRecord objects.
				groupRecord = (GroupRecord) contact.getGroups ().get (i) ;
				if (groupRecord.deleted == true)
					continue ;
				
				found = false ;
				for (int j=0 ; j<result.size () ; j++)
				{
					if (((GroupEntry) result.get (j)).groupId == groupRecord.groupId)
					{
						found = true ;
						break ;
					}
				}
				
				// Example: one contact with group ids 3 and 5 and another with 3 and 7 give
				// entries for 3, 5 and 7, in that order.
				if (found == false)
					result.add (new GroupEntry (groupRecord.groupId)) ;
			}
		}

		// The result is a Vector returned as a raw List, so callers cast its elements to
		// GroupEntry.
		return (result) ;
	}

	public AccountInfo getSelection()
	{
		return (selection) ;
	}

	public void setAccounts(AccountList pAccounts)
	{
		accounts = pAccounts ;
		// New accounts always clear the current selection, so a selection never outlives the
		// accounts it was made under.
		selection = null ;
	}

	/**
	 * Stores the selection as given; a later setAccounts clears it again.
	 */
	public void setSelection(AccountInfo pSelection)
	{
		selection = pSelection ;
	}
}
