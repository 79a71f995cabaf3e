/*
 * Shared static helpers for the contact optimizer steps: input checks (characters, phone numbers,
 * e-mails, upper case), string comparison codes, and the per-step flow from contacts to display
 * items to finalization. PrepareSimpleContactItem and PrepareBasicContactItemObject flatten a
 * Contact into a ContactItem of typed rows. The Inflate and Update methods turn those rows into
 * table views whose checkboxes write back to ContactItem.checked. The Finalize methods later read
 * those checked and red flags to delete values or whole contacts. All of them work on the arrays
 * and maps held in InternalData, keyed by the contact's global index in mContacts.
 */
package com.privino.optimizer;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.privino.optimizer.common.baseitem.Contact;
import com.privino.optimizer.common.baseitem.ContactItem;
import com.privino.optimizer.common.baseitem.ContactItemRow;
import com.privino.optimizer.steps.IStep;
import com.privino.optimizer.view.MergeContactData;
import com.privino.optimizer.view.MergeContactDataAdapter;

import java.util.ArrayList;
import java.util.List;

public class CommonMethods {
	
	// Minimal length of name in contact
	public static final byte NAME_SHORTLENGTH = 1;
	// Minimal length of phone number in contact
	public static final byte NUMBER_SHORTLENGTH = 4;
	// Maximal length of phone number in contact
	public static final byte NUMBER_MAXLENGTH = 15;
	
	// To update percentage of loading lists (default 10)
	public static int progressUpdateItems = 10;
	
	// Counters of which side had data in CompareStringsSimple
	public static int points1 = 0;
	/**
	 * Only CompareStringsSimple increments these two counters and nothing in this class resets
	 * them, so their totals accumulate across every call until something else sets them back.
	 */
	public static int points2 = 0;

	/**
	 * Checks if string contains unwanted character (e.g. "!", "?", "_", "#", "$", "%", "*", "<", ">")
	 */
	public static boolean HasWrongCharacters(String str) {
		// Scans every character and returns on the first match; an empty string returns false, and
		// a null string throws a NullPointerException from toCharArray.
		for(char c : str.toCharArray()) {
			if(c == '!' || c == '?' || c == '_' || c == '#' || c == '$' || c == '%' || c == '*' || c == '<' || c == '>')
				return true;
		}
		return false;
	}
	
	/**
	 * Checks if number is good ("112", "911", not too short and not too long, or beginning with "*")
	 */
	public static boolean IsGoodNumber(String number) {
		// The length test is strict at the bottom and inclusive at the top: "1234" (4 chars) fails
		// unless it starts with '*', "12345" passes, and a 16-character number fails. Any
		// non-empty string starting with '*' passes whatever its length.
		return (number.equals("112") || number.equals("911") || (number.length() > NUMBER_SHORTLENGTH && number.length() <= NUMBER_MAXLENGTH) || (number.length() > 0 && number.charAt(0) == '*'));
	}
	
	/**
	 * Checks if e-mail address is good (not too short, no "@." part, only one "@" sign, ".something" not immediately after "@")
	 */
	public static boolean IsGoodEmail(String email) {
		boolean result = false;
		int len = email.length();
		
		if(len >= 6) {
			int posAt = email.indexOf("@");
			int posDot = email.lastIndexOf(".");
			boolean posAtDot = email.contains("@.");
			if(posAt != -1 && posAt < len-4 && posAt == email.lastIndexOf("@") && posDot > 2 && posDot < len - 2 && !posAtDot)
				result = true;
		}
		
		return result;
	}
	
	/**
	 * Checks if data are empty or not
	 */
	public static boolean IsEmpty(String data) {
		if(data == null || data.length() == 0) return true;
		return false;
	}
	
	/**
	 * Checks if data are empty or not and according to this state adds it to original data
	 */
	public static String AddCheckEmpty(String original, String append, String delimiter) {
		// Examples: ("a", "b", ", ") gives "a, b"; (null, "b", ", ") gives "b"; an empty or null
		// append returns original unchanged, which may itself be null.
		if(!IsEmpty(append))
			original = (IsEmpty(original)) ? append : (original + delimiter + append);
		return original;
	}
	
	/**
	 * Checks if character is a letter
	 */
	public static boolean IsAlphabet(char c) {
		return (Character.isLetter(c));
	}
	
	/**
	 * Checks if character is delimiter (',','-','.',' ')
	 */
	public static boolean IsDelimiter(char c) {
		return (c == ',' || c == '-' || c == '.' || c == ' ');
	}
	
	/**
	 * Checks if string is up cased
	 */
	public static boolean IsTextUpCased(String text) {
		// Non-letters are ignored, but at least one letter is required, so "ABC 1" is true while
		// "123" and "" are false. Any lower-case letter returns false immediately.
		boolean foundAlpha = false;
		for(char tmp : text.toCharArray()) {
			if(IsAlphabet(tmp)) {
				if(!Character.isUpperCase(tmp)) return false;
				foundAlpha = true;
			}
		}
		return foundAlpha;
	}
	
	/**
	 * Parses the country list into the static InternalData.countries. On any parse failure it
	 * closes the progress bar and, on the UI thread, shows a non-cancelable alert whose only
	 * button skips the advanced step.
	 */
	public static void LoadCountries() {
		// Get countries from xml
		XMLParser parser = new XMLParser();
		try {
			InternalData.countries = parser.parse(Resources.getActivity());
		} 
		catch (Exception e) {
			Optimizer.DismissProgressBar();
			Resources.getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					new AlertDialog.Builder(Resources.getActivity())
					.setMessage(Resources.getString(R.string.opt_exception_loadcountries))
					.setCancelable(false)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				               // The dialog is dismissed and the alert state released before
				               // SkipAdvancedStep runs, so the skip starts with no alert marked as
				               // open.
				               public void onClick(DialogInterface dialog, int id) {
								dialog.dismiss();
								Optimizer.StopAlertDialog();
								Resources.getActivity().SkipAdvancedStep();
							}
					})
					.show();
				}
			});
		}
	}
	
	/**
	 * Compares 2 strings only for characters, if they are the same (lower and uppercase)
	 */
	public static int CompareStringsSimple(String s1, String s2) {
		return CompareStringsSimple(s1, s2, true);
	}
	
	/**
	 * Compares 2 strings only for characters, if they are the same (lower and uppercase) and get result
	 */
	public static int CompareStringsSimple(String s1, String s2, boolean special) {
		// Result codes: 1 when s1 is null or empty, 2 when only s2 is null or empty or when both
		// have data that differs, and 3 when both have data and match. As a side effect points2
		// counts cases where only s2 had data and points1 cases where only s1 had data; a plain
		// mismatch touches neither counter.
		int result = 1;
		if(s1 == null) {
			result = 1;
			if(s2 != null && s2.length() > 0) points2++;
		}
		else if(s1 != null && s1.length() == 0) {
			result = 1;
			if(s2 != null && s2.length() > 0) points2++;
		}
		else if(s2 == null) {
			result = 2;
			points1++;
		}
		else if(s2 != null && s2.length() == 0) {
			result = 2;
			points1++;
		}
		else {
			// Both strings are non-empty here. A match gives 3; any mismatch gives 2, the same
			// code as "only s1 has data".
			if(CompareStringsSpecial(s1, s2, special)) result = 3;
			else result = 2;
		}
		return result;
	}
	
	/**
	 * Compares 2 strings only for special characters, if they are the same (lower and uppercase)
	 */
	public static int CompareStrings(String s1, String s2) {
		return CompareStrings(s1, s2, true);
	}
	
	/**
	 * Compares 2 strings only for special characters, if they are the same (lower and uppercase) and get result
	 */
	public static int CompareStrings(String s1, String s2, boolean special) {
		// Result codes: 1 when both are null or both empty (and when s1 is empty and s2 null), 2
		// when s1 has data and s2 is null or empty, 3 for a match, 0 for a mismatch, and -1 when
		// s1 is null but s2 is not. An empty s1 against a non-empty s2 falls through to the
		// content comparison.
		int result = 1;
		if(s1 == null && s2 == null) result = 1;
		else if(s1 != null && s2 == null) {
			if(s1.length() != 0) result = 2;
		}
		else if(s1 != null && s2 != null) {
			if(s1.length() == 0 && s2.length() == 0) result = 1;
			else if(s1.length() > 0 && s2.length() == 0) result = 2;
			else {
				if(CompareStringsSpecial(s1, s2, special)) result = 3;
				else result = 0;
			}
		} else result = -1;
		return result;
	}
	
	/**
	 * Compares 2 strings only for special characters, if they are the same (lower and uppercase), result as boolean
	 */
	public static boolean CompareStringsBool(String s1, String s2) {
		return CompareStringsBool(s1, s2, true);
	}
	
	/**
	 * Compares 2 strings only for special characters, if they are the same (lower and uppercase)
	 */
	public static boolean CompareStringsBool(String s1, String s2, boolean special) {
		// Every positive code counts as true, so two nulls or two empty strings compare as equal.
		// A mismatch (0) or a null s1 against a non-null s2 (-1) gives false.
		int result = CompareStrings(s1, s2, special);
		if(result > 0) return true;
		else return false;
	}
	
	/**
	 * Compares 2 strings only for special characters, if they are the same (lower and uppercase)
	 */
	public static boolean CompareStringsSpecial(String s1, String s2, boolean special) {
		// With special set, both strings are first normalized through Resources.CorrectString;
		// without it only case is ignored.
		if(!special) return(s1.equalsIgnoreCase(s2));
		else return Resources.CorrectString(s1).equalsIgnoreCase(Resources.CorrectString(s2));
	}
	
	/**
	 * Basic function for skip dialog
	 */
	public static void DisplaySkipDialog(final IStep step) {
		// Builds a cancelable dialog with two clickable choices: skip the current page or skip the
		// whole step. Any exception while building the dialog is dropped and no dialog state is
		// kept.
		final Dialog dialog;
		try {
			dialog = new Dialog(Resources.getActivity());
			dialog.setContentView(R.layout.opt_skipdialog);
			dialog.setCancelable(true);
			dialog.setTitle(Resources.getString(R.string.opt_skipdialog_header));
			// -1 and -2 are the Android MATCH_PARENT and WRAP_CONTENT values: full width, height
			// fitted to the content.
			dialog.getWindow().setLayout(-1, -2);
			dialog.show();
			
			((TextView)dialog.findViewById(R.id.opt_skipdialog_item)).setText(Resources.getString(R.string.opt_skipdialog_page));
			((TextView)dialog.findViewById(R.id.opt_skipdialog_item)).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// StartAlertDialog returning true means another alert is already active, and
					// then the click is ignored. Otherwise the action runs between the start and
					// stop calls.
					if(!Resources.getActivity().StartAlertDialog()) {
						dialog.dismiss();
						// When SkipPage reports false, the step is finalized instead.
						if(!step.SkipPage()) step.FinalizeStep();
						Resources.getActivity().StopAlertDialog();
					}
				}
			});
			((TextView)dialog.findViewById(R.id.opt_skipdialog_step)).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if(!Resources.getActivity().StartAlertDialog()) {
						dialog.dismiss();
						step.SkipStep();
						Resources.getActivity().StopAlertDialog();
					}
				}
			});
		}
		catch(Exception e) {}
	}
	
	/**
	 * Only contacts that have a display item (a key in contactItems) and are marked dirtyOverall
	 * are swapped back to their entry in backupContacts at the same index. A failure stops the
	 * loop part way and shows an error message, so earlier restores stay applied.
	 */
	public static void RestoreContactsAll(InternalData iData) {
		try {
			for(int a = 0; a < iData.mContacts.length; a++) {
				if(iData.contactItems.containsKey(a)) {
					if(iData.mContacts[a].dirtyOverall) { // if contact was modified
						iData.mContacts[a] = iData.backupContacts.get(a); // recover backup contact
					}
				}
			}
		} catch(Exception e) {
			// Contacts restored before the failure are not rolled back.
			Resources.getActivity().DisplayMessage(R.string.opt_exception_restoringcontacts);
		}
	}
	
	/**
	 * Finalize step - for steps showing individually each contact (no groups of contacts)
	 */
	public static int FinalizeStepSingleContacts(InternalData iData, int cntContacts) {
		// Walks the first cntContacts local positions, maps each to its global index in mContacts,
		// and applies the user's choices. It returns how many checked, finalizable contacts were
		// processed, whether or not they ended up deleted.
		ContactItem cItem;
		int cntFinalized = 0;
		
		for(int cont = 0; cont < cntContacts; cont++) {
			// contactIdLocalGlobal must hold every local key from 0 to cntContacts-1; a missing
			// key gives null and unboxing it throws.
			int imc = iData.contactIdLocalGlobal.get(cont);
			
			// Process only finalizable contacts
			if(iData.mContacts[imc].finalizable) {
				cItem = iData.contactItems.get(imc);
				
				// Process only checked contacts, those without rows are deleted
				if(cItem.checked) {
					cntFinalized++;
					// A checked item with no rows at all is deleted as a whole contact in the
					// final else branch.
					if(cItem.rows.size() != 0) {
						
						// Cycle for all rows
						int validIndices = 0;
						// validIndices counts the rows flagged red, and each red row's value is
						// removed from the contact through its dataId and arrayId. If every row is
						// red, for example 3 red rows out of 3, the contact is deleted instead of
						// being kept half empty.
						for(int i1 = 0; i1 < cItem.rows.size(); i1++) {
							
							// Delete only red values from every category
							if(cItem.rows.get(i1).red) {
								InternalData.DeleteDataValue(iData.mContacts[imc], cItem.rows.get(i1).dataId, cItem.rows.get(i1).arrayId);
								validIndices++;
							}
						}
						
						// If there is no more data to store, just delete contact
						if(validIndices == cItem.rows.size()) Contact.Delete(iData.mContacts[imc]);
						else {
							// Count if there still is something to save in contact
							int totalIndices = 0;
							// When only some rows were red, every remaining non-deleted entry in
							// the seven data lists is counted. Together with the scalar and name
							// fields checked next, this decides whether anything is left worth
							// keeping.
							for(int i1 = 0; i1 < iData.mContacts[imc].mAddresses.size(); i1++) { if(!iData.mContacts[imc].mAddresses.get(i1).deleted) totalIndices++; }
							for(int i1 = 0; i1 < iData.mContacts[imc].mEmails.size(); i1++) { if(!iData.mContacts[imc].mEmails.get(i1).deleted) totalIndices++; }
							for(int i1 = 0; i1 < iData.mContacts[imc].mOrganizations.size(); i1++) { if(!iData.mContacts[imc].mOrganizations.get(i1).deleted) totalIndices++; }
							for(int i1 = 0; i1 < iData.mContacts[imc].mPhones.size(); i1++) { if(!iData.mContacts[imc].mPhones.get(i1).deleted) totalIndices++; }
							for(int i1 = 0; i1 < iData.mContacts[imc].mRelatives.size(); i1++) { if(!iData.mContacts[imc].mRelatives.get(i1).deleted) totalIndices++; }
							for(int i1 = 0; i1 < iData.mContacts[imc].mWebsites.size(); i1++) { if(!iData.mContacts[imc].mWebsites.get(i1).deleted) totalIndices++; }
							for(int i1 = 0; i1 < iData.mContacts[imc].mIMs.size(); i1++) { if(!iData.mContacts[imc].mIMs.get(i1).deleted) totalIndices++; }
							
							// Delete contact if no data remains
							if(totalIndices == 0 && IsEmpty(iData.mContacts[imc].mAnniversary) && IsEmpty(iData.mContacts[imc].mBirthday) && IsEmpty(iData.mContacts[imc].notes) && IsEmpty(iData.mContacts[imc].mNickname) && IsEmpty(iData.mContacts[imc].displayNameX) && IsEmpty(iData.mContacts[imc].mFirstNameX) && IsEmpty(iData.mContacts[imc].mLastNameX)) {
								Contact.Delete(iData.mContacts[imc]);
							}
						}
					} 
					else Contact.Delete(iData.mContacts[imc]);
				}
			}
		}
		// The display lists are cleared only after all contacts have been processed, since the
		// loop above reads contactItems and contactIdLocalGlobal.
		iData.ClearLists();
		return cntFinalized;
	}
	
	/**
	 * Finalize step - for steps showing duplicities (groups of contacts)
	 */
	public static int FinalizeStepGroups(InternalData iData) {
		return FinalizeStepGroups(iData, true);
	}
	
	/**
	 * Finalize step - for steps showing duplicities (groups of contacts)
	 */
	public static int FinalizeStepGroups(InternalData iData, boolean ClearLists) {
		// Counts the checked items of finalizable contacts that have a display item; a checked
		// item here means the whole contact is deleted.
		ContactItem cItem;
		int cntFinalized = 0;
		
		// Cycle for all contacts
		for(int i1 = 0; i1 < iData.mContacts.length; i1++) {

			if(iData.mContacts[i1].finalizable) {
				if(iData.contactItems.containsKey(i1)) {
					cItem = iData.contactItems.get(i1);
					
					// Write finalized contacts
					if(cItem.checked) {
						cntFinalized++;
						// With ClearLists false, the method only counts: nothing is deleted and
						// the lists stay, so a caller can preview the count.
						if(ClearLists)
							Contact.Delete(iData.mContacts[i1]);
					}
				}
			}
		}
		if(ClearLists)
			iData.ClearLists();
		return cntFinalized;
	}
	
	/**
	 * Creates basic ContactItem with all data
	 */
	public static ContactItem PrepareSimpleContactItem(int imc, boolean add, InternalData iData, int loadFrom) {
		// Flattens contact imc into a ContactItem with id -1 and stores it in contactItems under
		// imc, replacing any earlier item. Each row carries a type code, an index into its source
		// list (-1 for single fields) and a red flag taken from the contact's dirty state.
		Contact cont = iData.mContacts[imc];
		// The empty check uses displayNameX, while the shown title is displayName; when
		// displayNameX is empty the title is the opt_text_empty string wrapped in angle brackets.
		ContactItem cItem = new ContactItem(-1, IsEmpty(cont.displayNameX) ? "<" + Resources.getString(R.string.opt_text_empty) + ">" : cont.displayName, cont.dirty.get(Contact.DIRTY_DISPLAY_NAME));
		
		// Name parts use codes 13 to 17, list entries 0, 1, 2, 4, 5, 6 and 7, single fields 9 to
		// 12, and address parts 20 to 25. Display code elsewhere shows only codes below 20 as data
		// rows.
		if(!CommonMethods.IsEmpty(cont.mFirstName))
			cItem.rows.add(new ContactItemRow(16, -1, cont.mFirstName, cont.dirty.get(Contact.DIRTY_FIRST_NAME)));
		if(!CommonMethods.IsEmpty(cont.mLastName))
			cItem.rows.add(new ContactItemRow(17, -1, cont.mLastName, cont.dirty.get(Contact.DIRTY_LAST_NAME)));
		if(!CommonMethods.IsEmpty(cont.mMiddleName))
			cItem.rows.add(new ContactItemRow(15, -1, cont.mMiddleName, cont.dirty.get(Contact.DIRTY_MIDDLE_NAME)));
		if(!CommonMethods.IsEmpty(cont.mNamePrefix))
			cItem.rows.add(new ContactItemRow(13, -1, cont.mNamePrefix, cont.dirty.get(Contact.DIRTY_NAME_PREFIX)));
		if(!CommonMethods.IsEmpty(cont.mNameSuffix))
			cItem.rows.add(new ContactItemRow(14, -1, cont.mNameSuffix, cont.dirty.get(Contact.DIRTY_NAME_SUFFIX)));
		// arrayId is the position in the full source list, deleted entries included, so it still
		// addresses the right entry when DeleteDataValue uses it later. For example, phones
		// [deleted, "555123"] give one row with arrayId 1.
		for(int a = 0; a < cont.mPhones.size(); a++) {
			if(!cont.mPhones.get(a).deleted) {
				String number = cont.mPhones.get(a).number;
				if(!CommonMethods.IsEmpty(number)) cItem.rows.add(new ContactItemRow(0, a, number, cont.mPhones.get(a).dirty));
			}
		}
		for(int a = 0; a < cont.mEmails.size(); a++) {
			if(!cont.mEmails.get(a).deleted) {
				String email = cont.mEmails.get(a).data;
				if(!CommonMethods.IsEmpty(email)) cItem.rows.add(new ContactItemRow(1, a, email, cont.mEmails.get(a).dirty));
			}
		}
		for(int a = 0; a < cont.mAddresses.size(); a++) {
			if(!cont.mAddresses.get(a).deleted) {
				String address = cont.mAddresses.get(a).toFormatted();
				if(!CommonMethods.IsEmpty(address)) {
					cItem.rows.add(new ContactItemRow(2, a, address, cont.mAddresses.get(a).dirty));
					// Each shown address is followed by its six part rows (codes 20 to 25), so one
					// address adds seven rows in total.
					PrepareContactItemAddress(cont, cItem, a, false);
				}
			}
		}
		for(int a = 0; a < cont.mOrganizations.size(); a++) {
			if(!cont.mOrganizations.get(a).deleted) {
				String company = cont.mOrganizations.get(a).toFormatted();
				if(!CommonMethods.IsEmpty(company)) cItem.rows.add(new ContactItemRow(4, a, company, cont.mOrganizations.get(a).dirty));
			}
		}
		for(int a = 0; a < cont.mRelatives.size(); a++) {
			if(!cont.mRelatives.get(a).deleted) {
				String relative = cont.mRelatives.get(a).mName;
				if(!CommonMethods.IsEmpty(relative)) cItem.rows.add(new ContactItemRow(5, a, relative, cont.mRelatives.get(a).dirty));
			}
		}
		for(int a = 0; a < cont.mWebsites.size(); a++) {
			if(!cont.mWebsites.get(a).deleted) {
				String website = cont.mWebsites.get(a).mURL;
				if(!CommonMethods.IsEmpty(website)) cItem.rows.add(new ContactItemRow(6, a, website, cont.mWebsites.get(a).dirty));
			}
		}
		for(int a = 0; a < cont.mIMs.size(); a++) {
			if(!cont.mIMs.get(a).deleted) {
				String im = cont.mIMs.get(a).data;
				if(!CommonMethods.IsEmpty(im)) cItem.rows.add(new ContactItemRow(7, a, im, cont.mIMs.get(a).dirty));
			}
		}
		if(!CommonMethods.IsEmpty(cont.mAnniversary)) cItem.rows.add(new ContactItemRow(9, -1, cont.mAnniversary, cont.dirty.get(Contact.DIRTY_ANNIVERSARY)));
		if(!CommonMethods.IsEmpty(cont.mBirthday)) cItem.rows.add(new ContactItemRow(10, -1, cont.mBirthday, cont.dirty.get(Contact.DIRTY_BIRTHDAY)));
		if(!CommonMethods.IsEmpty(cont.mNickname)) cItem.rows.add(new ContactItemRow(11, -1, cont.mNickname, cont.dirty.get(Contact.DIRTY_NICKNAME)));
		if(!CommonMethods.IsEmpty(cont.notes)) cItem.rows.add(new ContactItemRow(12, -1, cont.notes, cont.dirty.get(Contact.DIRTY_NOTES)));
		
		// The title turns red when any part of the contact was modified, independent of the
		// per-row flags.
		if(cont.dirtyOverall) cItem.displayRed = true;
		
		iData.contactItems.put(imc, cItem);
		// When add is set, the contact is appended to the local-to-global map at the end counter
		// chosen by loadFrom. For example, contactsEnding 3 maps local 3 to imc and becomes 4.
		// Calling this twice with add for the same contact maps it at two local positions.
		if(add) {
			if(loadFrom == 0) {
				iData.contactIdLocalGlobal.put(iData.contactsEnding, imc);
				iData.contactsEnding++;
			}
			else {
				iData.contactIdLocalGlobal.put(iData.unwantedBefore, imc);
				iData.unwantedBefore++;
			}
		}
		return cItem;
	}
	
	/**
	 * Always adds all six address part rows, using "" for any null part, so the row layout after
	 * an address row is fixed. All six share the given red flag and the address's arrayId.
	 */
	public static void PrepareContactItemAddress(Contact cont, ContactItem cItem, int a, boolean red) {
		if(cont.mAddresses.get(a).mStreet != null) cItem.rows.add(new ContactItemRow(20, a, cont.mAddresses.get(a).mStreet, red));else cItem.rows.add(new ContactItemRow(20, a, "", red));
		if(cont.mAddresses.get(a).mPOBox != null) cItem.rows.add(new ContactItemRow(21, a, cont.mAddresses.get(a).mPOBox, red));else cItem.rows.add(new ContactItemRow(21, a, "", red));
		if(cont.mAddresses.get(a).mCity != null) cItem.rows.add(new ContactItemRow(22, a, cont.mAddresses.get(a).mCity, red));else cItem.rows.add(new ContactItemRow(22, a, "", red));
		if(cont.mAddresses.get(a).mZip != null) cItem.rows.add(new ContactItemRow(23, a, cont.mAddresses.get(a).mZip, red));else cItem.rows.add(new ContactItemRow(23, a, "", red));
		if(cont.mAddresses.get(a).mCountry != null) cItem.rows.add(new ContactItemRow(24, a, cont.mAddresses.get(a).mCountry, red));else cItem.rows.add(new ContactItemRow(24, a, "", red));
		if(cont.mAddresses.get(a).mState != null) cItem.rows.add(new ContactItemRow(25, a, cont.mAddresses.get(a).mState, red));else cItem.rows.add(new ContactItemRow(25, a, "", red));
	}
	
	/**
	 * Builds the same row layout as PrepareSimpleContactItem but with every flag false and the
	 * item unchecked. It does not register the item in InternalData. The returned array holds the
	 * ContactItem at [0] and an Integer at [1].
	 */
	public static Object[] PrepareBasicContactItemObject(Contact cont, int id) {
		ContactItem cItem = new ContactItem(id, IsEmpty(cont.displayNameX) ? "<" + Resources.getString(R.string.opt_text_empty) + ">" : cont.displayName, false);
		int validIndices = 0;
		
		// Name rows are added but not counted in validIndices; only phones, e-mails, addresses,
		// organizations, relatives, websites, IMs and the four single fields count.
		if(!CommonMethods.IsEmpty(cont.mFirstName))
			cItem.rows.add(new ContactItemRow(16, -1, cont.mFirstName, false));
		if(!CommonMethods.IsEmpty(cont.mLastName))
			cItem.rows.add(new ContactItemRow(17, -1, cont.mLastName, false));
		if(!CommonMethods.IsEmpty(cont.mMiddleName))
			cItem.rows.add(new ContactItemRow(15, -1, cont.mMiddleName, false));
		if(!CommonMethods.IsEmpty(cont.mNamePrefix))
			cItem.rows.add(new ContactItemRow(13, -1, cont.mNamePrefix, false));
		if(!CommonMethods.IsEmpty(cont.mNameSuffix))
			cItem.rows.add(new ContactItemRow(14, -1, cont.mNameSuffix, false));
		for(int a = 0; a < cont.mPhones.size(); a++) {
			if(!cont.mPhones.get(a).deleted) {
				String number = cont.mPhones.get(a).number;
				if(!CommonMethods.IsEmpty(number)) {
					cItem.rows.add(new ContactItemRow(0, a, number, false));
					validIndices++;
				}
			}
		}
		for(int a = 0; a < cont.mEmails.size(); a++) {
			if(!cont.mEmails.get(a).deleted) {
				String email = cont.mEmails.get(a).data;
				if(!CommonMethods.IsEmpty(email)) {
					cItem.rows.add(new ContactItemRow(1, a, email, false));
					validIndices++;
				}
			}
		}
		for(int a = 0; a < cont.mAddresses.size(); a++) {
			if(!cont.mAddresses.get(a).deleted) {
				String address = cont.mAddresses.get(a).toFormatted();
				if(!CommonMethods.IsEmpty(address)) {
					cItem.rows.add(new ContactItemRow(2, a, address, false));
					PrepareContactItemAddress(cont, cItem, a, false);
					// An address counts once although it adds seven rows. For example, a contact
					// with a first name, two phones and one address gets 10 rows but a count of 3.
					validIndices++;
				}
			}
		}
		for(int a = 0; a < cont.mOrganizations.size(); a++) {
			if(!cont.mOrganizations.get(a).deleted) {
				String company = cont.mOrganizations.get(a).toFormatted();
				if(!CommonMethods.IsEmpty(company)) {
					cItem.rows.add(new ContactItemRow(4, a, company, false));
					validIndices++;
				}
			}
		}
		for(int a = 0; a < cont.mRelatives.size(); a++) {
			if(!cont.mRelatives.get(a).deleted) {
				String relative = cont.mRelatives.get(a).mName;
				if(!CommonMethods.IsEmpty(relative)) {
					cItem.rows.add(new ContactItemRow(5, a, relative, false));
					validIndices++;
				}
			}
		}
		for(int a = 0; a < cont.mWebsites.size(); a++) {
			if(!cont.mWebsites.get(a).deleted) {
				String website = cont.mWebsites.get(a).mURL;
				if(!CommonMethods.IsEmpty(website)) {
					cItem.rows.add(new ContactItemRow(6, a, website, false));
					validIndices++;
				}
			}
		}
		for(int a = 0; a < cont.mIMs.size(); a++) {
			if(!cont.mIMs.get(a).deleted) {
				String im = cont.mIMs.get(a).data;
				if(!CommonMethods.IsEmpty(im)) {
					cItem.rows.add(new ContactItemRow(7, a, im, false));
					validIndices++;
				}
			}
		}
		if(!CommonMethods.IsEmpty(cont.mAnniversary)) {
			cItem.rows.add(new ContactItemRow(9, -1, cont.mAnniversary, false));
			validIndices++;
		}
		if(!CommonMethods.IsEmpty(cont.mBirthday)) {
			cItem.rows.add(new ContactItemRow(10, -1, cont.mBirthday, false));
			validIndices++;
		}
		if(!CommonMethods.IsEmpty(cont.mNickname)) {
			cItem.rows.add(new ContactItemRow(11, -1, cont.mNickname, false));
			validIndices++;
		}
		if(!CommonMethods.IsEmpty(cont.notes)) {
			cItem.rows.add(new ContactItemRow(12, -1, cont.notes, false));
			validIndices++;
		}
		cItem.checked = false;
		
		// Callers must cast the elements back: ContactItem at index 0, Integer at index 1.
		Object[] ret = new Object[2];
		ret[0] = cItem;
		ret[1] = validIndices;
		return ret;
	}
	
	/**
	 * Opens a preview dialog of the contact's current data. The dialog is created and shown on the
	 * UI thread, the rows are built on a background thread, and the list adapter and title are
	 * posted back to the UI thread once the rows are ready.
	 */
	public static void ShowOriginalData(final Contact cont) {
		Resources.getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				final Dialog dialog = new Dialog(Resources.getActivity());
				try {
					dialog.setContentView(R.layout.opt_mergepreview);
					dialog.setCancelable(true);
					dialog.getWindow().setLayout(-1, -2);
					dialog.show();
					
					// Rows are built off the UI thread, so the dialog first appears empty and
					// without a title until the posted Runnable fills them in.
					new Thread() {
						@Override
						public void run() {
							try {
								final ContactItem cItem = (ContactItem)PrepareBasicContactItemObject(cont, -1)[0];
								final List<MergeContactData> dataArrayList = new ArrayList<MergeContactData>();
								
								for(int i1 = 0; i1 < cItem.rows.size(); i1++) {
									// Codes 20 and above, such as the address part rows, are left
									// out, so each address shows only as its single formatted
									// line.
									if(cItem.rows.get(i1).dataId < 20) {
										ContactItemRow row = cItem.rows.get(i1);
										dataArrayList.add(new MergeContactData(InternalData.GetDataTitle(cont, row.dataId, row.arrayId), row.value, row.red));
									}
								}
								
								// With no displayable data the list still gets one row, titled
								// with opt_text_nodata and holding an empty value.
								if(dataArrayList.size() == 0) dataArrayList.add(new MergeContactData(Resources.getString(R.string.opt_text_nodata), "", false));
								
								// The adapter and title are set on the UI thread because views may
								// only be changed there.
								Resources.getActivity().runOnUiThread(new Runnable() {
									@Override
									public void run() {
										((ListView)dialog.findViewById(R.id.opt_mergepreview_datalist)).setAdapter(new MergeContactDataAdapter(Resources.getActivity(), dataArrayList));
										dialog.setTitle(cItem.displayName);
									}
								});
							}
							catch(Exception e) {
								Resources.getActivity().DisplayMessage(R.string.opt_exception_loaddialog);
								if(dialog != null) dialog.dismiss();
							}
						}
					}.start();
				}
				catch(Exception e) {
					Resources.getActivity().DisplayMessage(R.string.opt_exception_loaddialog);
					if(dialog != null) dialog.dismiss();
				}
			}
		});
	}
	
	/**
	 * Builds a read-only card: the title from displayName, red when displayRed is set, then one
	 * table row per visible data row. It adds no checkbox and no click handling.
	 */
	public static LinearLayout InflateSimpleTableRowNoCheckbox(final Contact cont, final ContactItem cItem) {
		LinearLayout llChild = (LinearLayout)InternalData.layoutInflater.inflate(R.layout.opt_missinginformation_item, null);
		TableLayout llChildListHolder = (TableLayout)llChild.findViewById(R.id.opt_missinginformation_itemlist);
		TextView tv = (TextView)llChild.findViewById(R.id.opt_missinginformation_title);
		
		tv.setText(cItem.displayName);
		if(cItem.displayRed) tv.setTextColor(Resources.getActivity().getResources().getColor(R.color.opt_col_red));
		
		// Create table with data
		TableRow tr;
		for(int a = 0; a < cItem.rows.size(); a++) {
			// Rows marked preDeleted and codes of 20 or more are skipped; a row's red flag colors
			// only its value text.
			if(!cItem.rows.get(a).preDeleted && cItem.rows.get(a).dataId < 20) {
				tr = (TableRow)InternalData.layoutInflater.inflate(R.layout.opt_crippledcontacts_item_row, null);
				((TextView)tr.findViewById(R.id.opt_crippledcontacts_item_row_title)).setText(InternalData.GetDataTitle(cont, cItem.rows.get(a).dataId, cItem.rows.get(a).arrayId));
				((TextView)tr.findViewById(R.id.opt_crippledcontacts_item_row_value)).setText(cItem.rows.get(a).value);
				if(cItem.rows.get(a).red) ((TextView)tr.findViewById(R.id.opt_crippledcontacts_item_row_value)).setTextColor(Resources.getActivity().getResources().getColor(R.color.opt_col_red));
				llChildListHolder.addView(tr);
			}
		}
		
		return llChild;
	}
	
	/**
	 * Builds a checkable card whose checkbox state is stored in cItem.checked, which
	 * FinalizeStepSingleContacts later reads.
	 */
	public static LinearLayout InflateSimpleTableRow(final Contact cont, final ContactItem cItem) {
		LinearLayout llChild = (LinearLayout)InternalData.layoutInflater.inflate(R.layout.opt_crippledcontacts_item, null);
		TableLayout llChildListHolder = (TableLayout)llChild.findViewById(R.id.opt_crippledcontacts_itemlist);
		TextView tv = (TextView)llChild.findViewById(R.id.opt_crippledcontacts_title);
		
		tv.setText(cItem.displayName);
		if(cItem.displayRed) tv.setTextColor(Resources.getActivity().getResources().getColor(R.color.opt_col_red));
		
		CheckBox chb = (CheckBox)llChild.findViewById(R.id.opt_crippledcontacts_checkbox);
		// The initial state is set before the listener is attached, so restoring it does not fire
		// onCheckedChanged.
		chb.setChecked(cItem.checked);
		// Clicking anywhere on the card toggles the checkbox, and that toggle fires the listener
		// below, which updates cItem.checked.
		llChild.setOnClickListener(new View.OnClickListener() { // clicking on element
			@Override
			public void onClick(View v) {
				((CheckBox)v.findViewById(R.id.opt_crippledcontacts_checkbox)).toggle();
			}
		});
		chb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				cItem.checked = isChecked;
			}
		});
		
		// Create table with data
		TableRow tr;
		for(int a = 0; a < cItem.rows.size(); a++) {
			// Codes 100 and 101 insert header rows titled from opt_data_original and
			// opt_data_suggested, and 102 inserts a spacer row. All other visible rows follow the
			// same rule as the no-checkbox version.
			if(cItem.rows.get(a).dataId == 100) {
				tr = (TableRow)InternalData.layoutInflater.inflate(R.layout.opt_crippledcontacts_item_rowheader, null);
				((TextView)tr.findViewById(R.id.opt_crippledcontacts_item_row_title)).setText(Resources.getString(R.string.opt_data_original));
				llChildListHolder.addView(tr);
			}
			else if(cItem.rows.get(a).dataId == 101) {
				tr = (TableRow)InternalData.layoutInflater.inflate(R.layout.opt_crippledcontacts_item_rowheader, null);
				((TextView)tr.findViewById(R.id.opt_crippledcontacts_item_row_title)).setText(Resources.getString(R.string.opt_data_suggested));
				llChildListHolder.addView(tr);
			}
			else if(cItem.rows.get(a).dataId == 102) {
				tr = (TableRow)InternalData.layoutInflater.inflate(R.layout.opt_crippledcontacts_item_rowspace, null);
				llChildListHolder.addView(tr);
			}
			else if(!cItem.rows.get(a).preDeleted && cItem.rows.get(a).dataId < 20) {
				tr = (TableRow)InternalData.layoutInflater.inflate(R.layout.opt_crippledcontacts_item_row, null);
				((TextView)tr.findViewById(R.id.opt_crippledcontacts_item_row_title)).setText(InternalData.GetDataTitle(cont, cItem.rows.get(a).dataId, cItem.rows.get(a).arrayId));
				((TextView)tr.findViewById(R.id.opt_crippledcontacts_item_row_value)).setText(cItem.rows.get(a).value);
				if(cItem.rows.get(a).red) ((TextView)tr.findViewById(R.id.opt_crippledcontacts_item_row_value)).setTextColor(Resources.getActivity().getResources().getColor(R.color.opt_col_red));
				llChildListHolder.addView(tr);
			}
		}
		
		return llChild;
	}
	
	/**
	 * Builds a checkable card for one member of a duplicate group. Here only the inner holder
	 * layout responds to clicks, toggling the captured checkbox, which then writes cItem.checked.
	 */
	public static LinearLayout InflateDuplicitiesTableRow(final Contact cont, final ContactItem cItem) {
		LinearLayout llChild = (LinearLayout)InternalData.layoutInflater.inflate(R.layout.opt_duplicitiesabsolute_item, null);
		LinearLayout llChildLayout = (LinearLayout)llChild.findViewById(R.id.opt_duplicitiesabsolute_itemholder);
		TableLayout llChildListHolder = (TableLayout)llChildLayout.findViewById(R.id.opt_duplicitiesabsolute_itemlist);
		
		((TextView)llChildLayout.findViewById(R.id.opt_duplicitiesabsolute_title)).setText(cItem.displayName);
		if(cItem.displayRed) ((TextView)llChildLayout.findViewById(R.id.opt_duplicitiesabsolute_title)).setTextColor(Resources.getActivity().getResources().getColor(R.color.opt_col_red));
		
		final CheckBox chb = (CheckBox)llChildLayout.findViewById(R.id.opt_duplicitiesabsolute_checkbox);
		chb.setChecked(cItem.checked);
		llChildLayout.setOnClickListener(new View.OnClickListener() { // clicking on element
			@Override
			public void onClick(View v) {
				chb.toggle();
			}
		});
		chb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				cItem.checked = isChecked;
			}
		});
		
		// Create table with data
		TableRow tr;
		for(int a = 0; a < cItem.rows.size(); a++) {
			if(!cItem.rows.get(a).preDeleted && cItem.rows.get(a).dataId < 20) {
				tr = (TableRow)InternalData.layoutInflater.inflate(R.layout.opt_crippledcontacts_item_row, null);
				((TextView)tr.findViewById(R.id.opt_crippledcontacts_item_row_title)).setText(InternalData.GetDataTitle(cont, cItem.rows.get(a).dataId, cItem.rows.get(a).arrayId));
				((TextView)tr.findViewById(R.id.opt_crippledcontacts_item_row_value)).setText(cItem.rows.get(a).value);
				if(cItem.rows.get(a).red) ((TextView)tr.findViewById(R.id.opt_crippledcontacts_item_row_value)).setTextColor(Resources.getActivity().getResources().getColor(R.color.opt_col_red));
				llChildListHolder.addView(tr);
			}
		}
		
		return llChild;
	}
	
	/**
	 * Recomputes the red marks of contact imc against the other members of duplicate group id and
	 * returns a freshly inflated card. The old view is not changed; the caller has to swap it for
	 * the returned one.
	 */
	public static LinearLayout UpdateDuplicitiesTableRow(InternalData iData, int imc, int id) {
		// Remove color from all data with address data modification (address string has to be updated from address object)
		ContactItem c0Item = iData.contactItems.get(imc);
		// All marks are cleared first, so marks left by an earlier comparison do not survive once
		// the duplicate is gone.
		c0Item.displayRed = false;
		for(int a = 0, a2 = 0; a < c0Item.rows.size(); a++) {
			c0Item.rows.get(a).red = false;
			// Address summary rows (code 2) whose address object is dirty get their text rebuilt
			// through toFormatted, so the comparison below uses the current address.
			if(c0Item.rows.get(a).dataId == 2) {
				a2 = c0Item.rows.get(a).arrayId;
				if(iData.mContacts[imc].mAddresses.get(a2).dirty)
					c0Item.rows.get(a).value = iData.mContacts[imc].mAddresses.get(a2).toFormatted();
				a2++;
			}
		}
		
		// Cycle from 0 to all generalContIds inside current duplicity group
		Integer[] tmp = iData.duplicityGroups.get(id);
		// duplicityGroups must contain id; each entry is a global contact index, and every member
		// other than imc needs an entry in contactItems.
		for(int i1 = 0; i1 < tmp.length; i1++) {
			if(tmp[i1] != imc) {
				ContactItem cItem = iData.contactItems.get(tmp[i1]);
				
				// The title turns red when any other member's display name matches after
				// CorrectString normalization, ignoring case.
				if(!c0Item.displayRed && Resources.CorrectString(cItem.displayName).equalsIgnoreCase(Resources.CorrectString(c0Item.displayName))) c0Item.displayRed = true;
				for(int i2 = 0; i2 < c0Item.rows.size(); i2++) {
					ContactItemRow cir = c0Item.rows.get(i2);
					// A row turns red when some other member has a non-preDeleted row with the
					// same code whose value matches after normalization, ignoring case. Rows that
					// are already red are skipped, and the inner loop stops at the first match.
					if(!cir.preDeleted && !cir.red) {
						
						// Add red color to current field if this field is a duplicity
						for(int i3 = 0; i3 < cItem.rows.size(); i3++) {
							if(!cItem.rows.get(i3).preDeleted) {
								if(cir.dataId == cItem.rows.get(i3).dataId) {
									if(cir.value != null && cItem.rows.get(i3).value != null) {
										if(Resources.CorrectString(cir.value).equalsIgnoreCase(Resources.CorrectString(cItem.rows.get(i3).value))) {
											cir.red = true;
											break;
										}
									}
								}
							}
						}
					}
				}
			}
		}
		
		return InflateDuplicitiesTableRow(iData.mContacts[imc], c0Item);
	}
	
	/**
	 * Joins 2 tmpDuplicities
	 */
	public static void UnityDuplicities(Integer[] result, Integer[] tmp) {
		// Merges element by element: where both are non-null the larger wins, where only tmp has a
		// value it is copied, and where tmp is null result is kept. For example, [2, null, 5] with
		// [3, 4, null] becomes [3, 4, 5]. tmp must be at least as long as result.
		for(int a = 0; a < result.length; a++) {
			if(!(result[a] == null || tmp[a] == null)) result[a] = Math.max(result[a], tmp[a]); // add only greater value
			else if (tmp[a] != null) result[a] = tmp[a];
		}
	}
	
	/**
	 * Return separator for duplicity steps
	 */
	public static LinearLayout GetSeparator(int size) {
		// Size 0 gives the small separator, 1 the strong one, and any other value returns null, so
		// callers must check the result before adding it.
		LinearLayout result = null;
		if(size == 0) result = (LinearLayout)InternalData.layoutInflater.inflate(R.layout.opt_duplicitiesabsolute_separator, null); // small separator
		else if(size == 1) result = (LinearLayout)InternalData.layoutInflater.inflate(R.layout.opt_duplicitiesabsolute_separatorstrong, null); // strong separator
		return result;
	}
}
