package app.contacts;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.ContactsContract;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import app.contact.Contact;
import app.contactedit.ContactItem;
import app.contactedit.ContactItem.ContactField;
import app.contactedit.ContactListAdapter;
import app.contactedit.ContactListManager;
import app.contactedit.ListItem;
import app.contactedit.MergePreviewAdapter;
import app.contact.ContactData;
import app.contactdata.DataField;
import app.contactdata.ContactEmailItem;
import app.contactdata.ContactWebsiteItem;
import app.contactdata.ContactEventItem;
import app.contactdata.Organization;
import app.contactdata.PostalAddress;
import app.contactdata.ContactValueItem;
import app.contactdata.Website;
import app.logging.DebugLog;
import app.steps.OptimizationStep;

import com.privino.optimizer.MenuDesigner;
import com.privino.optimizer.Optimizer;
import com.privino.optimizer.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * This class helds all static shared methods across different class files.
 */
public abstract class CommonMethods {
	/**
	 * Defines the cleanup mode.
	 * @see #applyCleanup(InternalData, CleanupMode) 
	 */
	public static enum CleanupMode { 
		/** Marks the listed fields of selected (checked) contacts as removed.*/ 
		DeleteReds,
		/** Do nothing special.*/
		NoChange, 
		/** Remove all selected (checked) contacts.*/
		DeleteContacts, 
		/** Create a backup of selected contacts and remove them afterwards.*/
		DeleteContactsCreateBackup,
		/** Apply suggested changes.*/
		SuggestedChanges
	};
	
	public static int retryCount = 5;
	
	/**
	 * Checks if the passed string only contains whitespace characters, if passed  <br>
	 * string is <code>null</code> then is is also seen as an empty string.
	 * @param value		The string to check
	 * @return	<b>True</b> if string is null or only contains whitespace characters, otherwise <b>false</b>
	 */
	public static boolean isBlank(final String value) {
	    // Unlike isEmpty2, a string made only of whitespace also counts as blank.
	    int strLen;
	    if (value == null || (strLen = value.length()) == 0) {
	        return true;
	    }
	    for (int i = 0; i < strLen; i++) {
	        if (!Character.isWhitespace(value.charAt(i))) {
	            return false;
	        }
	    }
	    return true;
	}
	
	/**
	 * Returns the maximum display photo dimension of the contacts provider, or 96 if it cannot be queried.
	 */
	public static int getMaxPhotoDimension(Context context) {
    	// The cursor is closed in the finally block on both paths. The fallback of 96 is used only
    	// when the query returns no cursor.
    	final Uri url = ContactsContract.DisplayPhoto.CONTENT_MAX_DIMENSIONS_URI;
    	final String[] fields = new String[] { ContactsContract.DisplayPhoto.DISPLAY_MAX_DIM };
    	final ContentResolver cr = context.getContentResolver();
        Cursor dimDisplayPhoto = cr.query(url, fields, null, null, null);
        try {
        	if (dimDisplayPhoto != null) {
	            dimDisplayPhoto.moveToFirst();
	            final int maxPhotoDim = dimDisplayPhoto.getInt(0);
	            return maxPhotoDim;
        	}
        	else
        		return 96;
        } finally {
            if (dimDisplayPhoto != null) {
            	dimDisplayPhoto.close();
            }
        }
	}
	
	public static String concatWithSeparator(String first, String second, String sep) {
		// If second is empty, first is returned as it is, even when it is null. No separator is
		// added unless both values are present.
		if (isEmpty2(second)) { return first; }
		if (isEmpty2(first)) { return second; }
		return first + sep + second;
	}
	
	/** Checks if target contact needs a merge with a other contact record. */
	public static boolean needsMerge(final Contact target, final Contact other, final boolean deepfilter) {
		// --- Check advanced informations.
		if (deepfilter) {
			// tests if both phone lists commons each other.
			if (!containsAllMatches(target.getPhones(), other.getPhones(), new Matcher() {
				// The Matcher casts each element to the entry type, so each list passed with it
				// must hold only that type.
				public boolean sameValue(ContactValueItem a, ContactValueItem b) {
					return CommonMethods.matches(a.value, b.value, 4);
				}
				@Override
				public boolean compare(Object a, Object b) {
					return sameValue((ContactValueItem)a, (ContactValueItem)b);
				}
			})) {
				return false;
			}
			// tests if both e-mail lists commons each other.
			if (!containsAllMatches(target.getEmails(), other.getEmails(), new Matcher() {
				public boolean sameEmail(ContactEmailItem a, ContactEmailItem b) {
					return CommonMethods.matches(a.address, b.address, 2);
				}
				@Override
				public boolean compare(Object a, Object b) {
					return sameEmail((ContactEmailItem)a, (ContactEmailItem)b);
				}
			})) {
				return false;
			}
		}
		// tests if both phone lists commons each other.
		if (!containsAllMatches(target.getAddresses(), other.getAddresses(), new Matcher() {
			public boolean samePhone(PostalAddress a, PostalAddress b) {
				return CommonMethods.matches(a.formatAddress(), b.formatAddress(), 1);
			}
			@Override
			public boolean compare(Object a, Object b) {
				return samePhone((PostalAddress)a, (PostalAddress)b);
			}
		})) {
			return false;
		}
		// --- Check advanced informations.
		if (deepfilter) {
			// tests if both organization lists commons each other.
			if (!containsAllMatches(target.getOrganizations(), other.getOrganizations(), new Matcher() {
				public boolean sameOrganization(Organization a, Organization b) {
					return CommonMethods.matches(a.getName(), b.getName(), 1);
				}
				@Override
				public boolean compare(Object a, Object b) {
					return sameOrganization((Organization)a, (Organization)b);
				}
			})) {
				return false;
			}
			// tests if both relation lists commons each other.
			if (!containsAllMatches(target.getRelations(), other.getRelations(), new Matcher() {
				public boolean sameValue(ContactWebsiteItem a, ContactWebsiteItem b) {
					return CommonMethods.matches(a.value, b.value, 1);
				}
				@Override
				public boolean compare(Object a, Object b) {
					return sameValue((ContactWebsiteItem)a, (ContactWebsiteItem)b);
				}
			})) {
				return false;
			}
		}
		// tests if both web sites lists commons each other.
		if (!containsAllMatches(target.getWebsites(), other.getWebsites(), new Matcher() {
			public boolean sameWebsite(Website a, Website b) {
				return CommonMethods.matches(a.value, b.value, 2);
			}
			@Override
			public boolean compare(Object a, Object b) {
				return sameWebsite((Website)a, (Website)b);
			}
		})) {
			return false;
		}
		// --- Check advanced informations.
		if (deepfilter) {
			// tests if both instant message lists commons each other.
			if (!containsAllMatches(target.getInstantMessages(), other.getInstantMessages(), new Matcher() {
				public boolean sameEvent(ContactEventItem a, ContactEventItem b) {
					if (a.type != b.type) return false;
					if (!matches(a.value, b.value, 2)) return false;
					if (!matches(a.label, b.label, 2)) return false;
					return true;
				}
				@Override
				public boolean compare(Object a, Object b) {
					return sameEvent((ContactEventItem)a, (ContactEventItem)b);
				}
			})) {
				return false;
			}
			// compare name prefix, name suffix, birthday, anniversary and note.
			if (matchStrength(target.getNamePrefix(), other.getNamePrefix(), 1) <= 0) { return false; }
			if (matchStrength(target.getNameSuffix(), other.getNameSuffix(), 1) <= 0) { return false; }
			if (matchStrength(target.getBirthday(), other.getBirthday(), 1) <= 0) { return false; }
			if (matchStrength(target.getAnniversary(), other.getAnniversary(), 1) <= 0) { return false; }
			if (matchStrength(target.getNote(), other.getNote(), 1) <= 0) { return false; }
		}
		// --- Exit only if deep filtering is enabled.
		if (deepfilter) { return true; }
		// --- Check if other contact holds a new phone number.
		for (PostalAddress number : (List<PostalAddress>) other.getAddresses()) {
			if (number.changed) { return true; }
		}
		// --- Test if other has embedded basic data.
		if (other.getPhones().isEmpty() == false) { return true; }
		if (other.getEmails().isEmpty() == false) { return true; }
		if (other.getWebsites().isEmpty() == false) { return true; }
		return false;
	}

	/** Checks if candidate holds no more entries than target. */
	public static boolean isSubsetOf(final Contact target, final Contact candidate) {
		// === Check if candidate holds a photo but this contact not.
		if (candidate.hasPhoto() && !target.hasPhoto()) { return false; }
		// === Number of group lists entries are less in this record.
		if (candidate.getGroups().size() > target.getGroups().size()) { return false; }
		// === Number of e-mail lists entries are less in this record.
		if (candidate.getEmails().size() > target.getEmails().size()) { return false; }
		// === Number of phone lists entries are less in this record.
		if (candidate.getPhones().size() > target.getPhones().size()) { return false; }
		// === Number of address lists entries are less in this record.
		if (candidate.getAddresses().size() > target.getAddresses().size()) { return false; }
		// === Number of organization lists entries are less in this record.
		if (candidate.getOrganizations().size() > target.getOrganizations().size()) { return false; }
		// === Number of relation lists entries are less in this record.
		if (candidate.getRelations().size() > target.getRelations().size()) { return false; }
		// === Number of web site lists entries are less in this record.
		if (candidate.getWebsites().size() > target.getWebsites().size()) { return false; }
		// === Number of instant messages entries are less in this record.
		if (candidate.getInstantMessages().size() > target.getInstantMessages().size()) { return false; }
		// === This contact is a superset of candidate.
		return true;
	}
	
	/**
	 * Gets true as soon as an unmarked item in listB matches an unmarked item in listA,
	 * or if listB holds no unmarked items.
	 * @param listA		The source list.
	 * @param listB		The list with all items.
	 * @param matcher	The compare method to use.
	 * @return <b>bool</b> If a match has been found or all items in listB are marked.
	 */
	private static boolean containsAllMatches(List listA, List listB, Matcher matcher) {
		// Returns true as soon as any unmarked item of listB matches any unmarked item of listA.
		// An item without a match does not stop the search, so the result is false only when listB
		// has at least one unmarked item and none of them match. An empty or fully marked listB
		// gives true, even when listA is empty.
		boolean multipleMarked = true;
		for (DataField item : (List<DataField>) listB) {
			if (item.deleted) { continue; }
			for (DataField target : (List<DataField>) listA) {
				// --- Do not compare already marked items.
				if (target.deleted) { continue; }
				// --- Exit as soon as a match is found.
				if (matcher.compare(target, item)) { return true; }
			}
			// --- Set multiple marked to false if compare does not found.
			multipleMarked = false;
		}
		// --- Return marked status.
		return multipleMarked;
	}
	// Returns the match level of both values, method is 1 (name), 2 (e-mail) or 4 (phone number):
	// 1 both empty, 2 only b empty, 3 equal, 0 different, -1 only a empty or unknown method.
	public static int matchStrength(String a, String b, int method) {
		// The result is not symmetric: ("", "x") gives -1 but ("x", "") gives 2. Because matches()
		// accepts any value above zero, an empty second value counts as a match and an empty first
		// value does not.
		if (method != 4 && method != 2 && method != 1) { return -1; }
		boolean aEmpty = isEmpty2(a);
		boolean bEmpty = isEmpty2(b);
		// Two empty values are fully matching.
		if (aEmpty && bEmpty) { return 1; }
		// Only the first value is empty.
		if (aEmpty && !bEmpty) { return -1; }
		// Only the second value is empty.
		if (!aEmpty && bEmpty) { return 2; }
		if (a == null || b == null) { return -1; }
		if (method == 2) {
			if (a.equalsIgnoreCase(b)) { return 3; }
		}
		else if (method == 1) {
			// Compare the normalized strings.
			if (Helper.normalizeName(a).equalsIgnoreCase(Helper.normalizeName(b))) { return 3; }
		}
	    else if (method == 4) {
		    if (a.equals(b)) { return 3; }
		    // The second value needs more than four characters and has to end the first one.
			if (b.length() > 4 && a.endsWith(b)) {
				// The first value has to start with 0, +, * or #.
				if (a.charAt(0) == '0' || a.charAt(0) == '+' || a.charAt(0) == '*' || a.charAt(0) == '#') {
		       		return 3;
				}
			}
	    }
		return 0;
	}

	// Returns true if both strings are matching using deep search.
	public static boolean matches(String a, String b, int method) {
		return matchStrength(a, b, method) > 0;
	}

	/**
	 * Checks if the passed string text contains the searchterm as substring.
	 * @param text		The text to check.
	 * @param searchterm	The text or substring value to check for.
	 * @return	true if the text contains the substring searchterm, otherwise false.
	 */
	public static boolean containsText(String text, String searchterm) {
		if (text == null || searchterm == null) { return false; }
		if (text.contains(searchterm)) { return true; }
		return false;
	}

	/**
	 * Will remove all contacts from contact list items with the current filter value
	 * which are marked as delete in the same list.
	 * @param _data			Internal date to update contacts and invalidate contacts cache. 
	 * @param cleanupMode	Specifies the cleanup mode for operation.
	 * @return		Returns the count of applied changes or deletions.
	 */
    public static int applyCleanup(final InternalData _data, CleanupMode cleanupMode) {
    	if (DebugLog.enabled) DebugLog.logMessage("CommonMethods", "fssc_10", "init");
    	// Init counter and get list items.
    	int changeCount = 0;
    	final ContactListManager filteredItems = _data.changeTracker;
    	// The filter is reset first, so the loop walks the list in its reset state rather than the
    	// view the user last filtered.
    	filteredItems.resetFilter(false);
    	// Walk along all filtered items.
    	for(int itemIndex = 0; itemIndex < filteredItems.getCount(); itemIndex++) {
        	// Get the source contact, which have commited all changes.
        	final Contact contact = filteredItems.getItem(itemIndex).getType();
        	// changeCount counts checked contacts, not the fields changed in them.
        	if (cleanupMode == CleanupMode.DeleteReds) {
	        	// Verify if contact is selected (checked).
	        	if (filteredItems.getItem(itemIndex).isChecked() != true) { continue; }
        		changeCount++;
    	        // Mark all contact entries as removed which are defined in list.
    	        final ArrayList<ContactField> data = filteredItems.getItem(itemIndex).getFields();
    	        for(ContactField field : data) {
    	            InternalData.markRemoved(contact, field.type, field.index);
    	        }
    		}
        	else if (cleanupMode == CleanupMode.DeleteContacts || cleanupMode == CleanupMode.DeleteContactsCreateBackup) {
	        	// Verify if contact is selected (checked).
	        	if (filteredItems.getItem(itemIndex).isChecked() == true) {
	        		// Copy original if backup is required.
	        		if (cleanupMode == CleanupMode.DeleteContactsCreateBackup) { contact.original = contact.copy(); }
	        		// Clear entire contact.
	        		changeCount++; 
		    		Contact.clear(contact);
	        	}
    	        // The delete modes skip the isRemovable check below. Every other mode, NoChange
    	        // included, clears any contact that has nothing left.
    	        continue;
    		}
        	else if (cleanupMode == CleanupMode.SuggestedChanges && filteredItems.getItem(itemIndex).isChecked() == true) {
        		changeCount++;
    	        // Apply all suggested values which are defined in list.
    	        final ArrayList<ContactField> data = filteredItems.getItem(itemIndex).getFields();
    	        for(ContactField field : data) {
    	            InternalData.setValue(filteredItems.getItem(itemIndex).getType(), field.type, field.index, field.value);
    	        }
    		}

    		// Check if each element in this object is removed.
        	if (CommonMethods.isRemovable(contact)) {
        		if (DebugLog.enabled) {
        			DebugLog.logMessage("CommonMethods", "fssc_20", "del;" + String.valueOf(contact.contactId));
        		}
        		Contact.clear(contact);
        	}
    	}
    	// === Invalidate the contacts cache.
    	_data.clearCache(false);
		if (DebugLog.enabled) DebugLog.logMessage("CommonMethods", "fssc_50", String.valueOf(changeCount));
		return changeCount;
    }

	/**
	 * Builds a detailed action list view of all changes for each contact.
	 * @param contact 	Contact to read change state from.
	 * @return Returns the new list item which holds all changes of the contact.
	 */
    public static ContactItem buildActions(Contact contact) {
		ArrayList<ContactField> fields = new ArrayList<ContactField>();
		if (contact.data.nameChanged || contact.data.titleChanged) {
			// Type 18 carries a name or title change, and getTitleName returns the value of this
			// field as the user-set title. An index of -1 marks a field that belongs to the whole
			// contact rather than to one list entry.
			fields.add(new ContactField((byte) 18, -1));
		}
		if (contact.data.flags.get(ContactData.FIRST_NAME)) {
			fields.add(new ContactField((byte) 16, -1));
		}
		if (contact.data.flags.get(ContactData.LAST_NAME)) {
			fields.add(new ContactField((byte) 17, -1));
		}
		if (contact.data.flags.get(ContactData.MIDDLE_NAME)) {
			fields.add(new ContactField((byte) 15, -1));
		}
		if (contact.data.flags.get(ContactData.NAME_PREFIX)) {
			fields.add(new ContactField((byte) 13, -1));
		}
		if (contact.data.flags.get(ContactData.NAME_SUFFIX)) {
			fields.add(new ContactField((byte) 14, -1));
		}
		// List entries are added with their index in the contact's list, so the index stays valid
		// only while that list is not reordered.
		for (int index = 0; index < contact.getOrganizations().size(); index++) {
			if (contact.getOrganizations().get(index).changed == true) {
				fields.add(new ContactField((byte) 4, index));
			}
		}
		if (contact.data.flags.get(ContactData.NOTE)) {
			fields.add(new ContactField((byte) 12, -1));
		}
		for (int index = 0; index < contact.getPhones().size(); index++) {
			if (contact.getPhones().get(index).changed == true) {
				fields.add(new ContactField((byte) 0, index));
			}
		}
		for (int index = 0; index < contact.getEmails().size(); index++) {
			if (contact.getEmails().get(index).changed == true) {
				fields.add(new ContactField((byte) 1, index));
			}
		}
		for (int index = 0; index < contact.getAddresses().size(); index++) {
			if (contact.getAddresses().get(index).changed == true) {
				fields.add(new ContactField((byte) 2, index));
			}
		}
		for (int index = 0; index < contact.getRelations().size(); index++) {
			if (contact.getRelations().get(index).changed == true) {
				fields.add(new ContactField((byte) 5, index));
			}
		}
		for (int index = 0; index < contact.getWebsites().size(); index++) {
			if (contact.getWebsites().get(index).changed == true) {
				fields.add(new ContactField((byte) 6, index));
			}
		}
		for (int index = 0; index < contact.getInstantMessages().size(); index++) {
			if (contact.getInstantMessages().get(index).changed == true) {
				fields.add(new ContactField((byte) 7, index));
			}
		}
		if (contact.data.flags.get(ContactData.ANNIVERSARY)) {
			fields.add(new ContactField((byte) 9, -1));
		}
		if (contact.data.flags.get(ContactData.BIRTHDAY)) {
			fields.add(new ContactField((byte) 10, -1));
		}
		if (contact.data.flags.get(ContactData.NICKNAME)) {
			fields.add(new ContactField((byte) 11, -1));
		}
		return new ContactItem(contact, fields, false);
	}

	/**
	 * Returns the display name of a contact, or if contact have no name, it will return an empty name tag.
	 * @param contact	The contact to get the display name for.
	 * @return	Returns the display name of a contact, or if contact have no name, it will return an empty name tag.
	 */
	public static String getDisplayName(Contact contact) {
        // A contact is treated as nameless, and gets the empty placeholder, when its alternate
        // display name is empty or when contact is null.
        if (contact != null && !isEmpty2(contact.getDisplayNameAlt())) {
    		return contact.getDisplayName();
        }
        else { return getEmptyText(); }
	}
	
	/**
	 * Returns the list item display name if set by user, else or if contact have no name, it will return an empty name tag. 
	 * @param item	The list item to get the display name for.
	 * @return	Returns the list item display name if set by user, or if no result an empty or display name tag.
	 */
	public static String getTitleName(ContactItem item) {
		for (ContactField field : (ArrayList<ContactField>) item.getFields()) {
			// The first type-18 field wins. Without one, the contact's display name or the empty
			// placeholder is used.
			if (field.type == 18) { return field.value; }
		}
		return CommonMethods.getDisplayName(item.getType());
	}
	
    public static String getEmptyText() {
		return "<" + Helper.getString(R.string.opt_text_empty) + ">";
    }
    
    /**
     * Returns all selectable user accounts, excluding the current selection. 
     */
    public static ArrayList filterVisible(final InternalData data) {
		// --- Get account list, excluding current selection.
    	AccountInfo filter = data.getSelection();
		ArrayList filtered = new ArrayList();
		// The currently selected account and accounts that are not selectable are both left out.
		for(AccountInfo item : (Iterable<AccountInfo>) data.getAccounts()) {
			if (item.matches(filter.accountName, filter.accountType) == true) { continue; }
	        // --- Not selectable account informations does not have any visible contacts.
			if (!ContactLoader.isSelectable(item)) { continue; }
			filtered.add(item);
		}
		return filtered;
    }
    
    public static ArrayList buildHeaderRows(Context context, ArrayList source) {
		ArrayList items = new ArrayList();
		for (int index = 0; index < source.size(); index++) {
			String[] textPair = ((AccountInfo)source.get(index)).getDisplayPair(context);
			HashMap<String, String> item = new HashMap<String, String>();

			// --- Header name line.
			item.put("line1", textPair[0]);

			// --- Header info line.
			if (CommonMethods.isEmpty2(textPair[1])) {
				int cc = ((AccountInfo)source.get(index)).count;
			    item.put("line2", cc + " " + Helper.getString(R.string.opt_header_items_plural) );
			}
			else {
				int cc = ((AccountInfo)source.get(index)).count;
				item.put("line2", textPair[1] + "\n" + cc + " " + Helper.getString(R.string.opt_header_items_plural));
			}

			items.add(item);
		}
		return items;
    }
    
	/** 
	 * Checks if the passed string contains a select set of special characters.
	 * @param text The string to check for.
	 * @return <b>True</b> if a blocked character has been found, otherwise (also for null or empty strings) <b>false</b>.
	 */
	public static boolean hasSpecialChar(String text) {
		// Null and empty strings hold no special characters.
		if (isEmpty2(text)) { return false; }
		// Only the listed characters count. Other punctuation such as '@', '.' or '-' is allowed.
		for (char c : text.toCharArray()) {
			switch (c) {
				case '!': case '?':
				case '_': case '#': case '$': case '%': case '*': case '<': case '>':
					return true;
			}
		}
		return false;
	}
	
	/**
	 * Will create a dialog which uses the header text style.
	 * @param viewId The id of of the view to use.
	 */
	public static Dialog createHeaderDialog(int viewId) {
		// The dialog is built on the Optimizer activity, so that activity must exist when this is
		// called.
		Dialog dialog = new Dialog(Helper.getOptimizer(), android.R.style.Theme_Holo_Dialog_NoActionBar);
		dialog.setContentView(viewId);
		dialog.setCancelable(true);
    	dialog.getWindow().setLayout(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    	dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		
		final TextView title = (TextView)dialog.findViewById(R.id.opt_dialog_header);
		title.setText(Helper.getString(R.string.opt_longclick_headertext));
		MenuDesigner.applyStyle((TextView)dialog.findViewById(R.id.opt_dialog_header), 0.85F);
		return dialog;
	}
    
	/**
	 * A separator is one of these characters: , - . <space>
	 */
    public static boolean isSeparator(char c) {
    	return (c == ',' || c == '-' || c == '.' || c == ' ');
    }
	
	/**
	 * Test if a string object has no value.
	 * @param	value
	 * @return <b>True</b> if string is null or empty otherwise <b>false</b>.
	 */
    public static boolean isEmpty2(String value) {
    	if (value == null) { return true; }
    	return value.length() == 0;
    }
    
	/**
	 * Checks if the contact have any unresolved items. 
	 * @param contact The contact structure to be checked.
	 * @return True if the contact hasn't any unresolved items otherwise false.
	 */
	public static boolean isRemovable(Contact contact) {
	    // Check each element in this object.
    	for (int index = 0; index < contact.getOrganizations().size(); index++) {
    		if (contact.getOrganizations().get(index).deleted == false) { return false; }
		}
    	for (int index = 0; index < contact.getEmails().size(); index++) {
    		if (contact.getEmails().get(index).deleted == false) { return false; }
		}
    	// If contact have photo then contact is not removable.
    	if (contact.hasPhoto()) { return false; }
    	// Test for any basic values.
    	if (!isEmpty2(contact.getDisplayNameAlt()) && getEmptyText().equalsIgnoreCase(contact.getDisplayNameAlt()) != true) { return false; }
    	if (!isEmpty2(contact.getFirstNameAlt())) { return false; }
    	if (!isEmpty2(contact.getLastNameAlt())) { return false; }
    	if (!isEmpty2(contact.getMiddleNameAlt())) { return false; }
    	if (!isEmpty2(contact.getNamePrefix())) { return false; }
    	if (!isEmpty2(contact.getNameSuffix())) { return false; }
    	for (int index = 0; index < contact.getPhones().size(); index++) {
    		if (contact.getPhones().get(index).deleted == false) { return false; }
		}
    	for (int index = 0; index < contact.getAddresses().size(); index++) {
    		if (contact.getAddresses().get(index).deleted == false) { return false; }
		}
    	for (int index = 0; index < contact.getRelations().size(); index++) {
    		if (contact.getRelations().get(index).deleted == false) { return false; }
		}
    	for (int index = 0; index < contact.getWebsites().size(); index++) {
    		if (contact.getWebsites().get(index).deleted == false) { return false; }
		}
    	for (int index = 0; index < contact.getInstantMessages().size(); index++) {
    		if (contact.getInstantMessages().get(index).deleted == false) { return false; }
		}
    	if (contact.getSipAddresses().size() > 0) { return false; }
    	if (!isEmpty2(contact.getAnniversary())) { return false; }
    	if (!isEmpty2(contact.getBirthday())) { return false; }
    	if (!isEmpty2(contact.getNote())) { return false; }
    	if (!isEmpty2(contact.getNickname())) { return false; }
    	return true;
	}
	
    /**
     * Validates with the help of a simple method a given e-mail address.
     * @param email The string which contains the e-mail address.
     * @return <code>true</code> if email is valid or <code>false</code> if has syntax problems.
     */
    public static boolean isValidEmail(String email) {
    	if (isEmpty2(email)) { return false; }
    	final int length = email.length();
    	// Test if passed value is shorter than 6 characters.
    	if (length < 6) { return false; }
    	// Test if passed value has a @ character at the wrong left position.
    	final int indexAt = email.indexOf("@");
    	final int indexDot = email.lastIndexOf(".");
    	// Check if a dot directly follows the @ character.
    	final boolean hasLoginAdv = email.contains("@.");
    	// Test if passed value has a @ character at the wrong right position.
    	// Test if passed value has multiple @ character(s).
    	// Test if passed value has a . character at the wrong left position.
    	// Test if passed value has a . character at the wrong right position.
    	return indexAt != -1 && indexAt < length - 4 && indexAt == email.lastIndexOf("@") &&
    		indexDot > 2 && indexDot < length - 2 && !hasLoginAdv;
    }
    
	/**
	 * Checks if the passed string looks like a dialable phone number,
	 * an emergency number or a star code.
	 */
	public static boolean isDialablePhoneNumber(String value) {
		// --- Filter empty string values.
		if (isEmpty2(value)) { return false; }
		// --- Emergency numbers are always dialable.
		if (value.equals("112")) { return true; }
		if (value.equals("911")) { return true; }
		// Any value of 5 to 15 characters is accepted, whatever characters it holds. The star-code
		// check below is reached only for values of up to four or more than fifteen characters.
		if (value.length() > 4 && value.length() <= 15) { return value.length() != 0; }
		// --- String can start with a star character (starcodes).
		if (value.length() > 0 && value.charAt(0) == '*') { return true; }
		return false;
	}
	
    /**
     * Loads the available country codes.
     */
    public static void loadCountries() {
		if (DebugLog.enabled) DebugLog.logMessage("CommonMethods", "lc_10", "ok");
		CountryCodeLoader ccl = new CountryCodeLoader();
		try 
		{
			InternalData.countryCodes = ccl.loadCountryCodes(Helper.getOptimizer());
		}
		catch (Exception e)
		{
			if (DebugLog.enabled) DebugLog.logMessage("CommonMethods", "lc_20", DebugLog.formatException(e));
			Optimizer.dismissProgress();
			// The error dialog is posted to the UI thread so it can be shown when loading runs on
			// a worker thread. It cannot be cancelled, so OK is the only way on, and OK clears the
			// busy state and moves to the next step. On failure countryCodes keeps its previous
			// value.
			Helper.getOptimizer().runOnUiThread(new Runnable() { 
			    public void run()
			    { 
					new AlertDialog.Builder(Helper.getOptimizer()).setMessage(Helper.getString(R.string.opt_exception_loadcountries))
					.setCancelable(false).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialogInterface, int i) { 
							dialogInterface.dismiss();
							Optimizer.clearBusy();
							Helper.getOptimizer().nextStep();
						}
					}).show();
			    }
			});
			return;
		}
    }
    
	/**
	 * Removes deleted contacts and contacts outside the selected account from the contacts list,
	 * counts the removed ones at their own account and commits the remaining contacts.
	 */
	public static void refreshContacts(final InternalData data) {
		if (DebugLog.enabled) DebugLog.logMessage("ContactLoaderV2", "rc_10", "init");
		if (data.contacts == null) { return; }
		AccountInfo selection = data.getSelection();
		for (int index = 0; index < data.contacts.size(); index++) {
			String account = data.contacts.get(index).getAccountName();
			String accountType = data.contacts.get(index).getAccountType();
			// --- Verify if contact is not available, ignore them.
		    if (data.contacts.get(index).data.deleted) { data.contacts.remove(index); index--; continue; }
			// --- Remove contacts which do not belong to the selected account.
			if (selection != null && !selection.matches(account, accountType)) {
				data.contacts.remove(index);
				index--; 
				// --- Count the removed contact at its own account.
				AccountInfo info = data.getAccounts().findByNameAndType(account, accountType);
				if (info != null) { info.count++; }
				continue;
			}
			// --- Commit the remaining contact.
			data.contacts.get(index).commitChanges();
		}
		// Only contacts that pass both checks are committed, and the selected account's count
		// becomes the number left.
		if (selection != null) { selection.count = data.contacts.size(); }
	}
	
	public static void restoreContacts(final InternalData data) {
		if (DebugLog.enabled) DebugLog.logMessage("CommonMethods", "rcs_10", String.valueOf(data.contacts.size()));
		try {
			for (int index = 0; index < data.contacts.size(); index++) {
				// Replace changed contacts by their original copy.
				if (data.contacts.get(index).original != null) { data.contacts.set(index, data.contacts.get(index).original); }
			}
		} 
		catch (Exception e) {
			if (DebugLog.enabled) DebugLog.logMessage("CommonMethods", "rcs_20", DebugLog.formatException(e));
			Helper.getOptimizer().showToast(R.string.opt_exception_restoringcontacts);
		}
	}
	
	/**
	 * Applies a better scroll style for a list view, and enables or disables this functionality
	 * @param list the listview to apply the scroll style.
	 * @param enable passing true activates and passing false deactivates the fast scroll style.
	 */
	public static void setFastScroll(ListView list, boolean enable) {
		// --- Alter list and enable fast scrolling.
		if (enable) {
			list.setFastScrollEnabled(true);
			list.setFastScrollAlwaysVisible(true);
			list.setScrollBarStyle(ListView.SCROLLBARS_OUTSIDE_INSET);
			list.setBackgroundColor(list.getResources().getColor(R.color.opt_col_itemslist));
		}
		else {
			list.setFastScrollEnabled(false);
			list.setFastScrollAlwaysVisible(false);
			list.setScrollBarStyle(ListView.SCROLLBARS_INSIDE_OVERLAY);
			list.setBackgroundColor(list.getResources().getColor(R.color.opt_col_background));
		}
	}

	/**
	 * Shows a custom popup window with easy to use formatted data.
	 * @param origin States which list mode is selected, to display the correct contact.
	 */
    public static void showMergePreview(ContactItem item, OptimizationStep.ActionType origin) { 
    	try {
    		Contact contact = null;
    		// The secondary contact, when set, is shown instead of the primary one.
    		if (item.getSecondaryType() != null) {
    			contact = item.getSecondaryType(); 
    		}
    		else {
    			contact = item.getType();
    		}
    		if (contact == null) { return; }
	    	if (DebugLog.enabled) DebugLog.logMessage("CommonMethods", "sod_10", "init");
	    	
	    	// --- Create dialog.
	    	Context context = Helper.getOptimizer();
			Dialog dialog = new Dialog(context, android.R.style.Theme_Holo_Dialog_NoActionBar);
			dialog.setContentView(R.layout.opt_mergepreview);
	    	Window wnd = dialog.getWindow(); 
	    	// --- Apply the window layout and flags.
	    	if (wnd != null) {
	        	wnd.setLayout(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
	        	wnd.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
	    	}

	    	dialog.setCancelable(true);
	    	// --- Work on a copy when showing suggested informations.
	    	if (origin == OptimizationStep.ActionType.Suggested) { contact = contact.copy(); }

	    	// --- Apply the suggested informations to the copy.
	    	if (origin == OptimizationStep.ActionType.Suggested) {
	    		for (ContactField field : (ArrayList<ContactField>) item.getFields()) {
	    			InternalData.setValue(contact, field.type, field.index, field.value);
	    		}
	    	}
	    	// --- Create list of contact informations.
	    	List preview = ContactListAdapter.rowsFor(new ContactItem(contact, new ArrayList<ContactField>(), false), ContactListAdapter.DisplayMode.None);
	    	// The group-names row is added at the top, and only when the contact has groups and
	    	// the joined result is not empty.
	    	if (contact.getGroups().size() > 0) {
		    	String result = InternalData.joinGroupNames(new ContactItem(contact, null, false), false);
		    	if (!isEmpty2(result)) {
		    		preview.add(0, new ListItem(InternalData.getDisplayLabel(contact, 8, -1), result, false));
		    	}
	    	}
	    	// With no rows at all, a single "no data" row is shown so the list is never empty.
	    	if (preview.size() == 0) { preview.add(new ListItem(Helper.getString(R.string.opt_text_nodata), "", false)); }
	    	ListView infoList = (ListView)dialog.findViewById(R.id.opt_mergepreview_datalist);
	    	MergePreviewAdapter adapter = new MergePreviewAdapter(Helper.getOptimizer(), preview);
	    	infoList.setAdapter(adapter);
	    	// --- Show name and account, then load and apply icon picture.
	    	TextView name = (TextView)dialog.findViewById(R.id.opt_mergepreview_titlename);
	    	name.setText(getDisplayName(contact));
	    	String account = contact.getAccountName();
	    	if (isEmpty2(account)) { account = context.getString(R.string.opt_text_phonememory); }
	    	TextView owner = (TextView)dialog.findViewById(R.id.opt_mergepreview_titleaccount);
	    	owner.setText(account);
        	if (contact.hasPhoto()) {
        		Bitmap bitmap = Contact.loadThumbnail(contact.getPhoto());
            	if (bitmap != null) {
		        	ImageView picture = (ImageView)dialog.findViewById(R.id.opt_mergepreview_picture);
		        	picture.setImageBitmap(bitmap);
            	}
	    	}

	    	// --- Finally show dialog.
            dialog.show();
    	}
    	catch (Exception e) {
    		if (DebugLog.enabled) DebugLog.logMessage("CommonMethods", "sod_20", DebugLog.formatException(e));
    		Helper.getOptimizer().showToast(R.string.opt_exception_loaddialog);
    	}
    }
    
    /** Simple interface to enable strategy pattern for different compare method operations (e.g. list compare). */
    interface Matcher {
        boolean compare(Object a, Object b);
    }

}
