/*
 * Holds the shared state of a multi-step contact optimizer and a set of helpers that read and edit
 * one contact field at a time. Static fields carry process-wide objects: the contact loader and
 * saver, a layout inflater, the parsed country list and two application flags. Instance fields
 * carry one run's data: the contacts array and account choices, the found/processed counters for
 * each step, and integer-keyed tables of items, backups and duplicate groups. GetDataTitle,
 * SetDataValue and DeleteDataValue share one integer type code scheme: 0 phone, 1 email, 2
 * address, 4 organization, 5 relative, 6 website, 7 IM, 9–17 single contact fields, and 20–25
 * address parts. Edits set dirty flags on the entry and on the contact, and HasChanged reads those
 * flags later.
 */
package com.privino.optimizer;

import android.view.LayoutInflater;

import com.privino.optimizer.common.baseitem.Contact;
import com.privino.optimizer.common.baseitem.ContactItem;
import com.privino.optimizer.steps.AccountMergeStep;
import com.privino.optimizer.steps.CapitalizationStep;
import com.privino.optimizer.steps.IStep;
import com.privino.optimizer.steps.InternationalizationStep;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

/**
 * Static members act as process-wide globals and are not reset by any method here, while instance
 * members hold one optimization run and are reset piecewise by ClearLists and ClearStatistics.
 */
public class InternalData {

	/**
	 * Plain public mutable flags with no synchronization, so any class can read or flip them at
	 * any time.
	 */
	public static boolean APPLICATION_RATED = false;
	public static boolean APPLICATION_PAID = true;
	
	/**
	 * Shared loader, saver, inflater and country list stay null until something outside this class
	 * assigns them.
	 */
	public static ContactLoaderV2 contactLoader;
	public static ContactSaverV2 contactSaver;
	public static LayoutInflater layoutInflater;
	public static List<XMLParser.Country> countries;
	
	
	
	//AccountMergeStep
	public MigAccounts mAccountsUsed;
	/**
	 * Together with mAccountsUsed, this is the account information that the account merge step
	 * works from.
	 */
	public MigAccounts mAccountsWritable;
	/**
	 * Entries may be null, so every loop over this array must check each slot; HasChanged counts a
	 * null slot as a change, and UnDeleteContacts skips it.
	 */
	public Contact[] mContacts;
	public int mAccountTarget = -1;                         //user selected target account
	public int mAccountDialogPosition = -1;                 //remembered position for showing contacts in dialog
	/**
	 * Account currently being handled by the merge step, or null before one is chosen.
	 */
	public MigAccount mAccountProcessed = null;
	
	//Optimization
	public int contactsBeginning = 0;
	/**
	 * contactsBeginning is kept apart from these counters because ClearStatistics resets
	 * contactsEnding but leaves contactsBeginning as it is.
	 */
	public int contactsEnding = 0;
	public int accountsMerged = 0;
	public int unwantedBefore = 0; //prechecked type
	public int unwantedProcessed = 0;
	public int simplifyFound = 0;  //prechecked type
	public int simplifyProcessed = 0;
	public int crippledFound = 0;
	public int crippledProcessed = 0;
	public int missingFound = 0;
	public int missingDeleted = 0;
	public int likelyFound = 0;
	public int likelyProcessed = 0;
	public int absoluteFound = 0;
	/**
	 * The absolute* counters are not reset by ClearStatistics, so they keep their values across
	 * statistic resets until they are assigned directly.
	 */
	public int absolutePrepared = 0;
	public int absoluteProcessed = 0;
	public int mergeFound = 0;
	public int mergeProcessed = 0;
	public int unresolvedFound = 0;
	public int unresolvedAdded = 0;
	public int internFound = 0;
	public int internProcessed = 0;
	public int capitalFound = 0;
	public int capitalProcessed = 0;
	/**
	 * HasSelected scans the values of this table for a checked item.
	 */
	public Hashtable<Integer, ContactItem> contactItems = new Hashtable<Integer, ContactItem>();
	public Hashtable<Integer, Contact> backupContacts = new Hashtable<Integer, Contact>();
	public Hashtable<Integer, ContactItem> backupContactItems = new Hashtable<Integer, ContactItem>();
	/**
	 * Keys map to arrays of integers; the contents are built by other code, and here they are only
	 * cleared.
	 */
	public Hashtable<Integer, Integer[]> duplicityLeadersReds = new Hashtable<Integer, Integer[]>();
	public List<Integer[]> duplicityGroups = new ArrayList<Integer[]>();
	/**
	 * Maps one integer contact id to another; ClearLists empties it along with the other tables.
	 */
	public Hashtable<Integer, Integer> contactIdLocalGlobal = new Hashtable<Integer, Integer>();

	
	/**
	 * Empties each table in place instead of replacing it, so any code still holding a reference
	 * sees the cleared table; the null checks are there because the fields are public and can be
	 * set to null from outside.
	 */
	public void ClearLists() {
		if (contactItems != null) {
			contactItems.clear();
		}
		if (backupContacts != null) {
			backupContacts.clear();
		}
		if (backupContactItems != null) {
			backupContactItems.clear();
		}
		if (duplicityLeadersReds != null) {
			duplicityLeadersReds.clear();
		}
		if (duplicityGroups != null) {
			duplicityGroups.clear();
		}
		if (contactIdLocalGlobal != null) {
			contactIdLocalGlobal.clear();
		}
	}
	
	/**
	 * Resets only the contact-level deleted flag; entries inside a contact that DeleteDataValue
	 * marked deleted stay marked. mContacts must not be null here, because the loop reads its
	 * length without checking.
	 */
	public void UnDeleteContacts() {
		for (int i = 0; i < mContacts.length; i++) {
			if (mContacts[i] != null && mContacts[i].deleted) {
				mContacts[i].deleted = false;
			}
		}
	}
	
	/**
	 * Resets most step counters, but contactsBeginning and the three absolute* counters keep their
	 * values.
	 */
	public void ClearStatistics() {
		contactsEnding = 0;
		accountsMerged = 0;
		unwantedBefore = 0;
		unwantedProcessed = 0;
		simplifyFound = 0;
		simplifyProcessed = 0;
		crippledFound = 0;
		crippledProcessed = 0;
		missingFound = 0;
		missingDeleted = 0;
		likelyFound = 0;
		likelyProcessed = 0;
		mergeFound = 0;
		mergeProcessed = 0;
		unresolvedFound = 0;
		unresolvedAdded = 0;
		internFound = 0;
		internProcessed = 0;
		capitalFound = 0;
		capitalProcessed = 0;
	}
	
	/**
	 * Chooses how to detect changes from what the last step is; the first branch that matches
	 * wins. The account chooser, internationalization and capitalization steps each report through
	 * their own HasChanged. A final overwrite step always counts as changed. Any other step, or a
	 * null step, falls back to scanning the contacts.
	 */
	public boolean HasChanged(IStep laststep) {
		boolean hasDiff = true;
		// The casts in these branches depend on each check matching only that step's class; a step
		// with the same layout, header type or title but of another class would throw
		// ClassCastException.
		if (laststep != null && laststep.GetLayoutId() == R.layout.opt_accountchooser) {
			AccountMergeStep ams = (AccountMergeStep)laststep;
			hasDiff = ams.HasChanged();
		} else if (laststep != null && laststep.GetHeaderType() == IStep.HeaderType.Internationalization) {
			InternationalizationStep is = (InternationalizationStep)laststep;
			hasDiff = is.HasChanged();
		} else if (laststep != null && laststep.GetHeaderTitle().compareTo(Resources.getString(R.string.opt_steps_capitalization)) == 0) {
			CapitalizationStep cs = (CapitalizationStep)laststep;
			hasDiff = cs.HasChanged();
		} else if (laststep != null && laststep.GetHeaderType() == IStep.HeaderType.FinalOverwrite) {
			hasDiff = true;
		} else {
			// With no contacts loaded there is nothing to compare, so the result is false.
			if (mContacts != null) {
				hasDiff = false;
				// Stops at the first contact that is added, dirty or deleted. For example, if slot
				// 0 is clean and slot 1 is null, the loop returns true at slot 1.
				for (int i = 0; i < mContacts.length; i++) {
					// a missing contact also counts as a change
					if (mContacts[i] == null || mContacts[i].added || mContacts[i].dirtyOverall || mContacts[i].deleted) {
						hasDiff = true;
						break;
					}
				}
			} else {
				hasDiff = false;
			}
		}
		return hasDiff;
	}
	
	/**
	 * Copies the keys first and then looks up each value; an empty table returns false. A
	 * Hashtable holds no null values, so each get on a copied key returns an item unless the table
	 * changes during the loop.
	 */
	public boolean HasSelected() {
		Integer[] keyArray = contactItems.keySet().toArray(new Integer[0]);
		boolean selection = false;
		for (int i = 0; i < keyArray.length; i++) {
			if (contactItems.get(keyArray[i]).checked) {
				selection = true;
				break;
			}
		}
		return selection;
	}
	
	/**
	 * Joins the company names of organizations that are not deleted, with ", " between them, and
	 * returns an empty string when there are none. For example, a deleted "A" followed by "B" and
	 * "C" gives "B, C".
	 */
	public static String GetContactData(Contact cont) {
		StringBuilder data = new StringBuilder();
		if (cont.mOrganizations != null) {
			for (int i = 0; i < cont.mOrganizations.size(); i++) {
				if (!cont.mOrganizations.get(i).deleted) {
					// The separator depends on whether the builder is still empty, so an empty
					// first company name drops the comma: "" followed by "B" gives "B".
					if (data.length() == 0) {
						data.append(cont.mOrganizations.get(i).company);
					} else {
						data.append(", " + cont.mOrganizations.get(i).company);
					}
				}
			}
		}
		return data.toString();
	}
	
	/**
	 * Turns a type code and an index into a sub-list into a localized label. Any exception, such
	 * as a null list or an index out of range, gives the unknown label instead of reaching the
	 * caller. Codes 3, 8 and 18–19 have no branch and also give unknown.
	 */
	public static String GetDataTitle(Contact cont, int type, int index) {
		String title = "";
		try {
			if (type == 0) {
				// Phones use the same labels as GetDataTitlePhone, so both ways of labelling a
				// phone agree.
				title = GetDataTitlePhone(cont.mPhones.get(index).type, cont.mPhones.get(index).label);
			} else if (type == 1) {
				switch (cont.mEmails.get(index).type) {
				case 0:
					// Custom type 0 adds the user's label in parentheses only when it is
					// non-empty; for example, label "Gym" gives the custom text followed by "
					// (Gym)".
					title = CommonMethods.IsEmpty(cont.mEmails.get(index).label)  
							? Resources.getString(R.string.opt_data_email_custom) 
							: Resources.getString(R.string.opt_data_email_custom) + " (" + cont.mEmails.get(index).label + ")";
					break;
				case 1:
					title = Resources.getString(R.string.opt_data_email_home);
					break;
				case 2:
					title = Resources.getString(R.string.opt_data_email_work);
					break;
				case 3:
					title = Resources.getString(R.string.opt_data_email_other);
					break;
				case 4:
					title = Resources.getString(R.string.opt_data_email_mobile);
					break;
				default:
					title = Resources.getString(R.string.opt_data_email_other);
					break;
				}
			} else if (type == 2) {
				// Address type 3 and any type not listed share the general label.
				switch (cont.mAddresses.get(index).mType) {
				case 0:
					title = CommonMethods.IsEmpty(cont.mAddresses.get(index).mLabel) 
							? Resources.getString(R.string.opt_data_address_custom) 
							: Resources.getString(R.string.opt_data_address_custom) + " (" + cont.mAddresses.get(index).mLabel + ")";
					break;
				case 1:
					title = Resources.getString(R.string.opt_data_address_home);
					break;
				case 2:
					title = Resources.getString(R.string.opt_data_address_work);
					break;
				case 3:
					title = Resources.getString(R.string.opt_data_address_general);
					break;
				default:
					title = Resources.getString(R.string.opt_data_address_general);
					break;
				}
			} else if (type == 4) {
				switch (cont.mOrganizations.get(index).type) {
				case 0:
					title = CommonMethods.IsEmpty(cont.mOrganizations.get(index).label) 
							? Resources.getString(R.string.opt_data_organization_custom)
							: Resources.getString(R.string.opt_data_organization_custom) + " (" + cont.mOrganizations.get(index).label + ")";
					break;
				case 1:
					title = Resources.getString(R.string.opt_data_organization_work);
					break;
				case 2:
					title = Resources.getString(R.string.opt_data_organization_other);
					break;
				default:
					title = Resources.getString(R.string.opt_data_organization_other);
					break;
				}
			} else if (type == 5) {
				// Relative type 30 is listed explicitly but gives the same "other" label as the
				// default branch.
				switch (cont.mRelatives.get(index).mType) {
				case 0:
					title = CommonMethods.IsEmpty(cont.mRelatives.get(index).mLabel)
							? Resources.getString(R.string.opt_data_relative_custom)
							: Resources.getString(R.string.opt_data_relative_custom) + " (" + cont.mRelatives.get(index).mLabel + ")";
					break;
				case 1:
					title = Resources.getString(R.string.opt_data_relative_assistant);
					break;
				case 2:
					title = Resources.getString(R.string.opt_data_relative_brother);
					break;
				case 3:
					title = Resources.getString(R.string.opt_data_relative_child);
					break;
				case 4:
					title = Resources.getString(R.string.opt_data_relative_domesticpartner);
					break;
				case 5:
					title = Resources.getString(R.string.opt_data_relative_father);
					break;
				case 6:
					title = Resources.getString(R.string.opt_data_relative_friend);
					break;
				case 7:
					title = Resources.getString(R.string.opt_data_relative_manager);
					break;
				case 8:
					title = Resources.getString(R.string.opt_data_relative_mother);
					break;
				case 9:
					title = Resources.getString(R.string.opt_data_relative_parent);
					break;
				case 10:
					title = Resources.getString(R.string.opt_data_relative_partner);
					break;
				case 11:
					title = Resources.getString(R.string.opt_data_relative_referredby);
					break;
				case 12:
					title = Resources.getString(R.string.opt_data_relative_relative);
					break;
				case 13:
					title = Resources.getString(R.string.opt_data_relative_sister);
					break;
				case 14:
					title = Resources.getString(R.string.opt_data_relative_spouse);
					break;
				case 30:
					title = Resources.getString(R.string.opt_data_relative_other);
					break;
				default:
					title = Resources.getString(R.string.opt_data_relative_other);
					break;
				}
			} else if (type == 6) {
				switch (cont.mWebsites.get(index).mType) {
				case 0:
					title = CommonMethods.IsEmpty(cont.mWebsites.get(index).mLabel)
							? Resources.getString(R.string.opt_data_website_custom)
							: Resources.getString(R.string.opt_data_website_custom) + " (" + cont.mWebsites.get(index).mLabel + ")";
					break;
				case 1:
					title = Resources.getString(R.string.opt_data_website_homepage);
					break;
				case 2:
					title = Resources.getString(R.string.opt_data_website_blog);
					break;
				case 3:
					title = Resources.getString(R.string.opt_data_website_profile);
					break;
				case 4:
					title = Resources.getString(R.string.opt_data_website_home);
					break;
				case 5:
					title = Resources.getString(R.string.opt_data_website_work);
					break;
				case 6:
					title = Resources.getString(R.string.opt_data_website_ftp);
					break;
				case 7:
					title = Resources.getString(R.string.opt_data_website_other);
					break;
				default:
					title = Resources.getString(R.string.opt_data_website_other);
					break;
				}
			} else if (type == 7) {
				String protocol = "";
				String type2 = "";
				// Protocol -1 takes the contact's own protocol text; unlisted protocols get the
				// "other" label.
				switch (cont.mIMs.get(index).protocol) {
				case -1:
					protocol = cont.mIMs.get(index).customProtocol;
					break;
				case 0:
					protocol = Resources.getString(R.string.opt_data_im_protocol_aim);
					break;
				case 1:
					protocol = Resources.getString(R.string.opt_data_im_protocol_msn);
					break;
				case 2:
					protocol = Resources.getString(R.string.opt_data_im_protocol_yahoo);
					break;
				case 3:
					protocol = Resources.getString(R.string.opt_data_im_protocol_skype);
					break;
				case 4:
					protocol = Resources.getString(R.string.opt_data_im_protocol_qq);
					break;
				case 5:
					protocol = Resources.getString(R.string.opt_data_im_protocol_googletalk);
					break;
				case 6:
					protocol = Resources.getString(R.string.opt_data_im_protocol_icq);
					break;
				case 7:
					protocol = Resources.getString(R.string.opt_data_im_protocol_jabber);
					break;
				case 8:
					protocol = Resources.getString(R.string.opt_data_im_protocol_netmeeting);
					break;
				default:
					protocol = Resources.getString(R.string.opt_data_im_protocol_other);
					break;
				}
				// IM type 0 uses the entry's own label, which may be empty; in that case the
				// parentheses are left out below.
				switch (cont.mIMs.get(index).type) {
				case 0:
					type2 = cont.mIMs.get(index).label;
					break;
				case 1:
					type2 = Resources.getString(R.string.opt_data_im_home);
					break;
				case 2:
					type2 = Resources.getString(R.string.opt_data_im_work);
					break;
				default:
					type2 = Resources.getString(R.string.opt_data_im_other);
					break;
				}
				// For example, protocol 3 with type 1 gives the Skype label followed by " (home)".
				// If a type 0 label is null, length() throws, and the catch turns the whole title
				// into the unknown label.
				title = protocol + (type2.length() != 0 ? (" (" + type2 + ")") : "");
			} else if (type == 9) {
				title = Resources.getString(R.string.opt_data_anniversary);
			} else if (type == 10) { 
				title = Resources.getString(R.string.opt_data_birthday);
			} else if (type == 11) {
				title = Resources.getString(R.string.opt_data_nickname);
			} else if (type == 12) {
				title = Resources.getString(R.string.opt_data_note);
			} else if (type == 13) {
				title = Resources.getString(R.string.opt_data_nameprefix);
			} else if (type == 14) {
				title = Resources.getString(R.string.opt_data_namesuffix);
			} else if (type == 15) {
				title = Resources.getString(R.string.opt_data_middlename);
			} else if (type == 16) {
				title = Resources.getString(R.string.opt_data_firstname);
			} else if (type == 17) {
				title = Resources.getString(R.string.opt_data_lastname);
			} else if (type == 20) {
				title = Resources.getString(R.string.opt_contactedit_address_street);
			} else if (type == 21) {
				title = Resources.getString(R.string.opt_contactedit_address_pobox);
			} else if (type == 22) {
				title = Resources.getString(R.string.opt_contactedit_address_city);
			} else if (type == 23) {
				title = Resources.getString(R.string.opt_contactedit_address_zipcode);
			} else if (type == 25) {
				title = Resources.getString(R.string.opt_contactedit_address_state);
			} else if (type == 24) {
				title = Resources.getString(R.string.opt_contactedit_address_country);
			} else {
				title = Resources.getString(R.string.opt_data__unknown);
			}
		} catch (Exception ex) {
			title = Resources.getString(R.string.opt_data__unknown);
		}
		return title;
	}
	
	/**
	 * Maps a phone type code to a localized label. Code 0 adds a non-empty custom label in
	 * parentheses, and code 100 and any unlisted code both give "unspecified". The catch returns
	 * "unspecified" if a lookup fails.
	 */
	public static String GetDataTitlePhone(int type, String label) {
		String title = "";
		try {
			switch (type) {
			case 0:
				title = CommonMethods.IsEmpty(label) 
						? Resources.getString(R.string.opt_data_phone_custom) 
						: Resources.getString(R.string.opt_data_phone_custom) + " (" + label + ")";
				break;
			case 1:
				title = Resources.getString(R.string.opt_data_phone_home);
				break;
			case 2:
				title = Resources.getString(R.string.opt_data_phone_mobile);
				break;
			case 3:
				title = Resources.getString(R.string.opt_data_phone_work);
				break;
			case 4:
				title = Resources.getString(R.string.opt_data_phone_workfax);
				break;
			case 5:
				title = Resources.getString(R.string.opt_data_phone_homefax);
				break;
			case 6:
				title = Resources.getString(R.string.opt_data_phone_pager);
				break;
			case 7:
				title = Resources.getString(R.string.opt_data_phone_general);
				break;
			case 8:
				title = Resources.getString(R.string.opt_data_phone_callback);
				break;
			case 9:
				title = Resources.getString(R.string.opt_data_phone_carnumber);
				break;
			case 10:
				title = Resources.getString(R.string.opt_data_phone_companymain);
				break;
			case 11:
				title = Resources.getString(R.string.opt_data_phone_isdn);
				break;
			case 12:
				title = Resources.getString(R.string.opt_data_phone_main);
				break;
			case 13:
				title = Resources.getString(R.string.opt_data_phone_otherfax);
				break;
			case 14:
				title = Resources.getString(R.string.opt_data_phone_radio);
				break;
			case 15:
				title = Resources.getString(R.string.opt_data_phone_telex);
				break;
			case 16:
				title = Resources.getString(R.string.opt_data_phone_ttytdd);
				break;
			case 17:
				title = Resources.getString(R.string.opt_data_phone_workmobile);
				break;
			case 18:
				title = Resources.getString(R.string.opt_data_phone_workpager);
				break;
			case 19:
				title = Resources.getString(R.string.opt_data_phone_assistant);
				break;
			case 20:
				title = Resources.getString(R.string.opt_data_phone_mms);
				break;
			case 100:
				title = Resources.getString(R.string.opt_data_phone_unspecified);
				break;
			default:
				title = Resources.getString(R.string.opt_data_phone_unspecified);
				break;
			}
		} catch (Exception ex) {
			title = Resources.getString(R.string.opt_data_phone_unspecified);
		}
		return title;
	}
	
	/**
	 * Writes a new value into the field chosen by type code and index, sets the entry's dirty flag
	 * where there is an entry, sets the contact's category bit, and sets dirtyOverall, which
	 * HasChanged checks. There is no try/catch here, unlike GetDataTitle, so a bad index or null
	 * list throws to the caller. An unknown code does nothing.
	 */
	public static void SetDataValue(Contact cont, int type, int index, String value) {
		if (type == 0) {
			cont.mPhones.get(index).number = value;
			// The normalized and simplified forms are recomputed on each edit, so they always come
			// from the current raw number.
			cont.mPhones.get(index).numberNorm = Resources.RemoveNonDigit(value);
			cont.mPhones.get(index).numberSimpl = Resources.RemoveNonDigitExtended(value);
			cont.mPhones.get(index).dirty = true;
			cont.dirty.set(Contact.DIRTY_PHONES);
			cont.dirtyOverall = true;
		} else if (type == 1) {
			cont.mEmails.get(index).data = value;
			cont.mEmails.get(index).dirty = true;
			cont.dirty.set(Contact.DIRTY_EMAILS);
			cont.dirtyOverall = true;
		} else if (type == 2) {
			cont.mAddresses.get(index).dirty = true;
			cont.dirty.set(Contact.DIRTY_ADDRESSES);
			cont.dirtyOverall = true;
		} else if (type == 4) {
			cont.mOrganizations.get(index).dirty = true;
			cont.dirty.set(Contact.DIRTY_ORGANIZATIONS);
			cont.dirtyOverall = true;
		} else if (type == 5) {
			cont.mRelatives.get(index).mName = value;
			cont.mRelatives.get(index).dirty = true;
			cont.dirty.set(Contact.DIRTY_RELATIVES);
			cont.dirtyOverall = true;			
		} else if (type == 6) {
			cont.mWebsites.get(index).mURL = value;
			cont.mWebsites.get(index).dirty = true;
			cont.dirty.set(Contact.DIRTY_WEBSITES);
			cont.dirtyOverall = true;
		} else if (type == 7) {
			cont.mIMs.get(index).data = value;
			cont.mIMs.get(index).dirty = true;
			cont.dirty.set(Contact.DIRTY_IMS);
			cont.dirtyOverall = true;
		} else if (type == 9) {
			cont.mAnniversary = value;
			cont.dirty.set(Contact.DIRTY_ANNIVERSARY);
			cont.dirtyOverall = true;
		} else if (type == 10) { 
			cont.mBirthday = value;
			cont.dirty.set(Contact.DIRTY_BIRTHDAY);
			cont.dirtyOverall = true;
		} else if (type == 11) {
			cont.mNickname = value;
			cont.dirty.set(Contact.DIRTY_NICKNAME);
			cont.dirtyOverall = true;
		} else if (type == 12) {
			cont.notes = value;
			cont.dirty.set(Contact.DIRTY_NOTES);
			cont.dirtyOverall = true;
		} else if (type == 13) {
			cont.mNamePrefix = value;
			cont.dirty.set(Contact.DIRTY_NAME_PREFIX);
			cont.dirtyOverall = true;
		} else if (type == 14) {
			cont.mNameSuffix = value;
			cont.dirty.set(Contact.DIRTY_NAME_SUFFIX);
			cont.dirtyOverall = true;
		} else if (type == 15) {
			cont.mMiddleName = value;
			// Name edits also store a CorrectString form in the matching X field, keeping it in
			// step with the visible name; the middle, first and last name branches all do this.
			cont.mMiddleNameX = Resources.CorrectString(value);
			cont.dirty.set(Contact.DIRTY_MIDDLE_NAME);
			cont.dirtyOverall = true;
		} else if (type == 16) {
			cont.mFirstName = value;
			cont.mFirstNameX = Resources.CorrectString(value);
			cont.dirty.set(Contact.DIRTY_FIRST_NAME);
			cont.dirtyOverall = true;
		} else if (type == 17) {
			cont.mLastName = value;
			cont.mLastNameX = Resources.CorrectString(value);
			cont.dirty.set(Contact.DIRTY_LAST_NAME);
			cont.dirtyOverall = true;
		} else if (type == 20) {
			// Address part codes 20–25 each set one field of the indexed address, but all of them
			// raise the same DIRTY_ADDRESSES bit.
			cont.mAddresses.get(index).mStreet = value;
			cont.mAddresses.get(index).dirty = true;
			cont.dirty.set(Contact.DIRTY_ADDRESSES);
			cont.dirtyOverall = true;
		} else if (type == 21) {
			cont.mAddresses.get(index).mPOBox = value;
			cont.mAddresses.get(index).dirty = true;
			cont.dirty.set(Contact.DIRTY_ADDRESSES);
			cont.dirtyOverall = true;
		} else if (type == 22) {
			cont.mAddresses.get(index).mCity = value;
			cont.mAddresses.get(index).dirty = true;
			cont.dirty.set(Contact.DIRTY_ADDRESSES);
			cont.dirtyOverall = true;
		} else if (type == 23) {
			cont.mAddresses.get(index).mZip = value;
			cont.mAddresses.get(index).dirty = true;
			cont.dirty.set(Contact.DIRTY_ADDRESSES);
			cont.dirtyOverall = true;
		} else if (type == 25) {
			cont.mAddresses.get(index).mState = value;
			cont.mAddresses.get(index).dirty = true;
			cont.dirty.set(Contact.DIRTY_ADDRESSES);
			cont.dirtyOverall = true;
		} else if (type == 24) {
			cont.mAddresses.get(index).mCountry = value;
			cont.mAddresses.get(index).dirty = true;
			cont.dirty.set(Contact.DIRTY_ADDRESSES);
			cont.dirtyOverall = true;
		}
	}
	
	/**
	 * Entries in the lists are only flagged as deleted, not removed, so the indexes of other
	 * entries stay valid for later calls; single fields are set to null instead. Address part
	 * codes 20–25 and unknown codes change nothing.
	 */
	public static void DeleteDataValue(Contact cont, int type, int index) {
		if (type == 0) {
			cont.mPhones.get(index).deleted = true;
			cont.dirty.set(Contact.DIRTY_PHONES);
			cont.dirtyOverall = true;
		} else if (type == 1) {
			cont.mEmails.get(index).deleted = true;
			cont.dirty.set(Contact.DIRTY_EMAILS);
			cont.dirtyOverall = true;
		} else if (type == 2) {
			cont.mAddresses.get(index).deleted = true;
			cont.dirty.set(Contact.DIRTY_ADDRESSES);
			cont.dirtyOverall = true;
		} else if (type == 4) {
			cont.mOrganizations.get(index).deleted = true;
			cont.dirty.set(Contact.DIRTY_ORGANIZATIONS);
			cont.dirtyOverall = true;
		} else if (type == 5) {
			cont.mRelatives.get(index).deleted = true;
			cont.dirty.set(Contact.DIRTY_RELATIVES);
			cont.dirtyOverall = true;			
		} else if (type == 6) {
			cont.mWebsites.get(index).deleted = true;
			cont.dirty.set(Contact.DIRTY_WEBSITES);
			cont.dirtyOverall = true;
		} else if (type == 7) {
			cont.mIMs.get(index).deleted = true;
			cont.dirty.set(Contact.DIRTY_IMS);
			cont.dirtyOverall = true;
		} else if (type == 9) {
			// Single-value fields have no deleted flag, so null marks them as gone; the name
			// branches also clear the matching X field.
			cont.mAnniversary = null;
			cont.dirty.set(Contact.DIRTY_ANNIVERSARY);
			cont.dirtyOverall = true;
		} else if (type == 10) { 
			cont.mBirthday = null;
			cont.dirty.set(Contact.DIRTY_BIRTHDAY);
			cont.dirtyOverall = true;
		} else if (type == 11) {
			cont.mNickname = null;
			cont.dirty.set(Contact.DIRTY_NICKNAME);
			cont.dirtyOverall = true;
		} else if (type == 12) {
			cont.notes = null;
			cont.dirty.set(Contact.DIRTY_NOTES);
			cont.dirtyOverall = true;
		} else if (type == 13) {
			cont.mNamePrefix = null;
			cont.dirty.set(Contact.DIRTY_NAME_PREFIX);
			cont.dirtyOverall = true;
		} else if (type == 14) {
			cont.mNameSuffix = null;
			cont.dirty.set(Contact.DIRTY_NAME_SUFFIX);
			cont.dirtyOverall = true;
		} else if (type == 15) {
			cont.mMiddleName = null;
			cont.mMiddleNameX = null;
			cont.dirty.set(Contact.DIRTY_MIDDLE_NAME);
			cont.dirtyOverall = true;
		} else if (type == 16) {
			cont.mFirstName = null;
			cont.mFirstNameX = null;
			cont.dirty.set(Contact.DIRTY_FIRST_NAME);
			cont.dirtyOverall = true;
		} else if (type == 17) {
			cont.mLastName = null;
			cont.mLastNameX = null;
			cont.dirty.set(Contact.DIRTY_LAST_NAME);
			cont.dirtyOverall = true;
		}
	}
}
