/*
 * Finds contacts with a non-deleted phone (other than type 7) whose number differs from its stored
 * numberSimpl, lists them 100 per page, and on finalize writes the simplified numbers back.
 * ProcessContacts scans every contact, and each hit gets the next local index in
 * contactIdLocalGlobal, a backup clone and a ContactItem of display rows. GetNextPageItem,
 * NextPage, BackPage and SkipPage share the mCurPage/mCurCont cursor, and each contact reached by
 * GetNextPageItem is marked finalizable. FinalizeStep changes only contacts that are both
 * finalizable and checked, then clears the shared lists. InitializeStep must run before any other
 * method.
 */
package com.privino.optimizer.steps;

import android.app.Dialog;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.privino.optimizer.CommonMethods;
import com.privino.optimizer.InternalData;
import com.privino.optimizer.Optimizer;
import com.privino.optimizer.R;
import com.privino.optimizer.Resources;
import com.privino.optimizer.common.baseitem.Contact;
import com.privino.optimizer.common.baseitem.ContactItem;
import com.privino.optimizer.common.baseitem.ContactItemRow;
import com.privino.optimizer.view.ContactDialog;

import java.util.ArrayList;
import java.util.List;

public class SimplifyNumbersStep implements IStep {
	/**
	 * Shared state given by InitializeStep; every other method reads or writes it, so calling them
	 * first fails on a null reference.
	 */
	InternalData mInternalData;
	/**
	 * Zero-based page index, where each page covers 100 local indices.
	 */
	int mCurPage = 0;
	/**
	 * Local indices used so far on the current page, counting skipped deleted items; NextPage,
	 * BackPage and ResetStep set it back to 0.
	 */
	int mCurCont = 0;
	int mCurDeleted = 0;
	
	@Override
	public void InitializeStep(final InternalData internalData) {
		mInternalData = internalData;
	}

	@Override
	public void ProcessContacts() {
		// Progress is reported when a is a multiple of progressUpdateItems; with a value of 50
		// that is a = 0, 50, 100 and so on.
		for (int a = 0; a < mInternalData.mContacts.length; a++) {
			if (mInternalData.mContacts[a].deleted == false) {
				// Passing true makes each hit get a local index and a backup, and recomputes
				// numberSimpl.
				ProcessSimplifyNumber(a, true);
			}
			if (a % CommonMethods.progressUpdateItems == 0) {
				Optimizer.SetProgressBar(a);
			}
		}
	}

	@Override
	public void LongClick(final int globalContId, final int index) {
		// Offers edit, select all and deselect all for the long-pressed row.
		final Dialog dialog = new Dialog(Resources.getActivity());
		try {
			dialog.setContentView(R.layout.opt_dialog_longclick_3items);
			dialog.setCancelable(true);
			dialog.setTitle(Resources.getString(R.string.opt_longclick_headertext));
			dialog.getWindow().setLayout(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			dialog.show();
			((TextView) dialog.findViewById(R.id.opt_dialog_longclick_3items_edit)).setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// Each handler acts only when StartAlertDialog returns false, and calls
					// StopAlertDialog once its action ends.
					if (Optimizer.StartAlertDialog() == false) {
						dialog.dismiss();
						ShowContactEditing(globalContId, index);
						Optimizer.StopAlertDialog();
					}
				}
			});
			((TextView) dialog.findViewById(R.id.opt_dialog_longclick_3items_selectall)).setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					if (Optimizer.StartAlertDialog() == false) {
						SelectAll();
						dialog.dismiss();
						Optimizer.StopAlertDialog();
					}
				}
			});
			((TextView) dialog.findViewById(R.id.opt_dialog_longclick_3items_deselectall)).setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					if (Optimizer.StartAlertDialog() == false) {
						DeselectAll();
						dialog.dismiss();
						Optimizer.StopAlertDialog();
					}
				}
			});
		} catch (Exception ex) {
			// Any failure while building the dialog closes it instead of passing the exception on.
			if (dialog != null) {
				dialog.dismiss();
			}
		}
	}

	@Override
	public void ShowContactEditing(final int globalContId, final int index) {
		Contact cont = mInternalData.mContacts[globalContId];
		ContactItem cItem = mInternalData.contactItems.get(globalContId);
		ContactDialog cDlg = new ContactDialog(cont, cItem, 9, this, globalContId, index);
		cDlg.InflateDialog();
	}
	
	@Override
	public void RegenerateContactItem(final int globalContId, final int index) {
		// The list view is looked up before the rebuild, and the row swap later runs on the UI
		// thread.
		final LinearLayout llMain = (LinearLayout) Resources.getActivity().findViewById(R.id.opt_advancedstep_list);
		// With firstTime false the item is always rebuilt, even if no phone differs any more, and
		// no new local index, backup or numberSimpl change is made.
		ProcessSimplifyNumber(globalContId, false);
		final ContactItem cItemNew = mInternalData.contactItems.get(globalContId);
		Resources.getActivity().runOnUiThread(new Runnable() {
			public void run() {
				try {
					LinearLayout ll = CommonMethods.InflateSimpleTableRow(mInternalData.mContacts[globalContId], cItemNew);
					ll.setOnLongClickListener(new View.OnLongClickListener() {
						@Override
						public boolean onLongClick(View arg0) {
							LongClick(globalContId, 0);
							return true;
						}
					});
					// tableId is the row's position within the current page, so removing and
					// reinserting there keeps the row order.
					llMain.removeViewAt(cItemNew.tableId);
					llMain.addView(ll, cItemNew.tableId);
				} catch (Exception ex) {
					// Any failure while swapping the row shows an error message instead of
					// throwing.
					Resources.getActivity().DisplayMessage(R.string.opt_exception_contacteditsavedata); 
				}
			}
		});
	}
	
	@Override
	public LinearLayout GetNextPageItem() {
		LinearLayout ll = null;
		// Returns one row per call, moving past contacts whose item is deleted. It returns null
		// once the page is used up: for example, with simplifyFound 230, page 2 covers local
		// indices 200 to 229 and yields at most 30 rows.
		if (mInternalData.simplifyFound != 0) {
			while (mCurPage * 100 + mCurCont < mInternalData.simplifyFound && mCurCont < 100) {
				final int globalContId = mInternalData.contactIdLocalGlobal.get(mCurPage * 100 + mCurCont);
				// Set before the deleted check, so every index reached here, shown or skipped,
				// becomes eligible in FinalizeStep.
				mInternalData.mContacts[globalContId].finalizable = true;
				if (mInternalData.contactItems.get(globalContId).deleted == false) {
					ll = CommonMethods.InflateSimpleTableRow(mInternalData.mContacts[globalContId], mInternalData.contactItems.get(globalContId));
					ll.setOnLongClickListener(new View.OnLongClickListener() {
						@Override
						public boolean onLongClick(View arg0) {
							LongClick(globalContId, 0);
							return true;
						}
					});
					mCurCont++;
					return ll;
				} else {
					mCurCont++;
				}
			}
		}
		return ll;
	}
	
	@Override
	public boolean NextPage() {
		mCurPage++;
		mCurCont = 0;
		// Reports whether the new page has items: with simplifyFound 230, moving to page 2 gives
		// 200 < 230, true, and moving to page 3 gives 300 < 230, false.
		return (mCurPage * 100 < mInternalData.simplifyFound);
	}
	
	@Override
	public boolean SkipPage() {
		// Restores only the indices visited on this page, from the backups, so they are excluded
		// from FinalizeStep before paging on.
		RestoreContactsPage();
		return NextPage();
	}
	
	@Override
	public boolean BackPage() {
		mCurPage--;
		mCurCont = 0;
		// True while the page reached is still after the first one.
		return (mCurPage > 0);
	}
	
	@Override
	public void SkipStep() {
		// Undoes every change this step made and drops its lists, so nothing is applied.
		CommonMethods.RestoreContactsAll(mInternalData);
		mInternalData.ClearLists();
	}
	
	@Override
	public void FinalizeStep() {
		int affectedItems = 0;
		for (int a = 0; a < mInternalData.simplifyFound; a++) {
			int globalContId = mInternalData.contactIdLocalGlobal.get(a);
			Contact cont = mInternalData.mContacts[globalContId];
			// Only contacts that were paged through, not rolled back by SkipPage, and still
			// checked are changed.
			if (cont.finalizable == true && mInternalData.contactItems.get(globalContId).checked == true) {
				affectedItems++;
				// replace numbers with simplified one
				for (int b = 0; b < cont.mPhones.size(); b++) {
					// Type 7 phones are left as they are, matching the filter in
					// ProcessSimplifyNumber.
					if (cont.mPhones.get(b).type != 7) {
						cont.mPhones.get(b).number = cont.mPhones.get(b).numberSimpl;
						// numberNorm is rebuilt as the digits of the new number, so it stays
						// consistent with it.
						cont.mPhones.get(b).numberNorm = Resources.RemoveNonDigit(cont.mPhones.get(b).number);
						cont.mPhones.get(b).dirty = true;
					}
				}
				// Flags the phones and the whole contact as changed so that later code can pick
				// them up.
				cont.dirty.set(Contact.DIRTY_PHONES);
				cont.dirtyOverall = true;
			}
		}
		// Stores the number of contacts changed, then releases the step's lists.
		mInternalData.simplifyProcessed = affectedItems;
		mInternalData.ClearLists();
	}
	
	private void RestoreContactsPage() {
		// Covers local indices from the page start up to mCurCont, meaning only the ones visited
		// so far.
		for (int a = mCurPage * 100; a < mCurPage * 100 + mCurCont; a++) {
			int globalContId = mInternalData.contactIdLocalGlobal.get(a);
			mInternalData.mContacts[globalContId] = mInternalData.backupContacts.get(globalContId).Clone();
			// Clearing finalizable keeps FinalizeStep from touching the restored contact.
			mInternalData.mContacts[globalContId].finalizable = false;
			// The item is also restored, so its checked state and rows return to how they were
			// first found.
			mInternalData.contactItems.put(globalContId, mInternalData.backupContactItems.get(globalContId).Clone());
		}
	}
	
	@Override
	public void DeselectAll() {
		final LinearLayout ll = (LinearLayout) Resources.getActivity().findViewById(R.id.opt_advancedstep_list); 
		Resources.getActivity().runOnUiThread(new Runnable() {
			public void run() {
				// Changes only the checkboxes of rows now in the list; a child that is not a
				// LinearLayout or lacks the checkbox throws and is skipped.
				for (int a = 0; a < ll.getChildCount(); a++) {
					try {
						LinearLayout rll = (LinearLayout) ll.getChildAt(a);
						((CheckBox) rll.findViewById(R.id.opt_crippledcontacts_checkbox)).setChecked(false);
					} catch (Exception ex) {
					}
				}
			}
		});
	}
	
	@Override
	public void SelectAll() {
		final LinearLayout ll = (LinearLayout) Resources.getActivity().findViewById(R.id.opt_advancedstep_list);
		Resources.getActivity().runOnUiThread(new Runnable() {
			public void run() {
				// Same row walk as DeselectAll, but it ticks every checkbox, and bad children are
				// skipped the same way.
				for (int a = 0; a < ll.getChildCount(); a++) {
					try {
						LinearLayout rll = (LinearLayout) ll.getChildAt(a);
						((CheckBox) rll.findViewById(R.id.opt_crippledcontacts_checkbox)).setChecked(true);
					} catch (Exception ex) {
					}
				}
			}
		});
	}
	
	@Override
	public IStep.HeaderType GetHeaderType() {
		return IStep.HeaderType.Simple;
	}

	@Override
	public String GetHeaderTitle() {
		return Resources.getString(R.string.opt_steps_simplifynumbers);
	}

	@Override
	public String GetHeaderDescription() {
		return Resources.getString(R.string.opt_screentext_simplifynumbers);
	}

	@Override
	public String GetHeaderShortDescription() {
		return Resources.getString(R.string.opt_screentext_simplifynumbers_short);
	}

	@Override
	public String GetLoadingMessage() {
		return Resources.getString(R.string.opt_screentext__searchingsimplifynumbers);
	}

	@Override
	public void SetHeader(LinearLayout header) {
		((TextView) header.findViewById(R.id.opt__header_found)).setText(GetItemsName() + " " + GetItemsCurrentFrom() + "-" + GetItemsCurrentTo() + " " + Resources.getString(R.string.opt_header_of) + " " + GetItemsTotal());
	}

	@Override
	public int GetLayoutId() {
		return R.layout.opt_advancedstep;
	}

	@Override
	public int GetItemsListId() {
		return R.id.opt_advancedstep_list;
	}
	
	@Override
	public int GetItemsCurrentFrom() {
		// One-based first item of the page; page 1 gives 101.
		return mCurPage * 100 + 1;
	}
	
	@Override
	public int GetItemsCurrentTo() {
		// Counts skipped deleted items as well, because mCurCont includes them.
		return mCurPage * 100 + mCurCont;
	}
	
	@Override
	public int GetItemsTotal() {
		return mInternalData.simplifyFound;
	}
	
	@Override
	public String GetItemsName() {
		return Resources.getString(R.string.opt_header_itemsBeg);
	}
	
	@Override
	public boolean GetButtonBack() {
		// Back is offered only after the first page.
		return (mCurPage > 0);
	}

	@Override
	public boolean GetButtonCancel() {
		return true;
	}

	@Override
	public boolean GetButtonNext() {
		return true;
	}
	
	@Override
	public boolean GetButtonSkip() {
		return true;
	}
	
	@Override
	public boolean AllowNext() {
		return true;
	}

	@Override
	public int AllowCancelledText() {
		return 0;
	}

	@Override
	public int GetToolboxDrawable() {
		return -1;
	}
	
	@Override
	public void ResetStep() {
		// Resets only the paging cursor; found contacts, backups and items stay as they are.
		mCurPage = 0;
		mCurCont = 0;
	}
	
	private void ProcessSimplifyNumber(final int globalContId, boolean firstTime) {
		Contact cont = mInternalData.mContacts[globalContId];
		
		// rowCrippled and itemTypes get one entry, in order, for each non-deleted phone that is
		// not type 7.
		List<Boolean> rowCrippled = new ArrayList<Boolean>();
		List<Integer> itemTypes = new ArrayList<Integer>();
		boolean bWrongChars = false;
		for (int a = 0; a < cont.mPhones.size(); a++) {
			if (cont.mPhones.get(a).deleted == false && cont.mPhones.get(a).type != 7) {
				if (!cont.mPhones.get(a).number.equals(cont.mPhones.get(a).numberSimpl)) {
					int chars = 0;
					boolean texttonumber = false;
					String phone = cont.mPhones.get(a).number;
	   	    		// Looks for three letters in a row; any non-letter resets the count.
	   	    		// "1-800-FLOWERS" reaches 3 at "FLO", while "A1B2C" never goes above 1.
	   	    		for (int b = 0; b < phone.length(); b++) { 
	   	    			if (Character.isLetter(phone.charAt(b))) {
	   	    				chars++;
	   	    				if (chars >= 3) {
	   	    					texttonumber = true;
	   	    					break;
	   	    				}
	   	    			} else {
	   	    				chars = 0;
	   	    			}
	   	    		}
					// One differing phone is enough to make the whole contact a hit.
					bWrongChars = true;
					rowCrippled.add(true);
					itemTypes.add(texttonumber ? 2 : 1);
					// Type 1 keeps the existing numberSimpl, and type 2 replaces it with the
					// keypad-digit form of the original number.
					if (firstTime == true) cont.mPhones.get(a).numberSimpl = CorrectNumber(cont.mPhones.get(a).number, cont.mPhones.get(a).numberSimpl, texttonumber ? 2 : 1);
				} else {
					rowCrippled.add(false);
					itemTypes.add(0);
				}
			}
		}
		// A repeated pass (firstTime false) always rebuilds the item, even when nothing differs.
		if (bWrongChars || firstTime == false) {
			if (firstTime == true) {
				// The local index equals the count before the increment, so hits are numbered 0,
				// 1, 2 and so on in scan order.
				mInternalData.contactIdLocalGlobal.put(mInternalData.simplifyFound, globalContId);
				mInternalData.simplifyFound++;
				// The backup is cloned after numberSimpl was updated, so restoring keeps the
				// computed simplified numbers.
				mInternalData.backupContacts.put(globalContId, cont.Clone());
			}
			PrepareContactItem(globalContId, rowCrippled, itemTypes.toArray(new Integer[0]), firstTime);
		}
	}
	
	/**
	 * Builds the item's display rows, replaces the stored item and, on the first pass, keeps a
	 * backup copy.
	 */
	private void PrepareContactItem(int globalContId, List<Boolean> rowCrippled, Integer[] itemTypes, boolean firstTime) {
		Contact cont = mInternalData.mContacts[globalContId];
		int tableId = 0;
		if (firstTime) {
			// Position within the page: the 151st hit has simplifyFound 151, which gives (151 - 1)
			// % 100 = 50.
			tableId = (mInternalData.simplifyFound - 1) % 100;
		} else {
			// A rebuilt item keeps its old position, so RegenerateContactItem can swap it in
			// place.
			tableId = mInternalData.contactItems.get(globalContId).tableId;
		}
		// Emptiness is tested on displayNameX, but displayName is what is shown; an empty name
		// shows the placeholder in angle brackets.
		ContactItem cItem = new ContactItem(tableId, CommonMethods.IsEmpty(cont.displayNameX) ? "<" + Resources.getString(R.string.opt_text_empty) + ">" : cont.displayName, false);
		int a, iterator = 0;
		if (cont.mPhones != null) {
			// Original numbers are listed between rows of type 100 and 102, then simplified
			// numbers between rows of type 101 and 102.
			cItem.rows.add(new ContactItemRow(100, -1, "", false));
			for (a = 0; a < cont.mPhones.size(); a++) {
				if (cont.mPhones.get(a).deleted == false) {
					cItem.rows.add(new ContactItemRow(0, a, cont.mPhones.get(a).number, false));
				}
			}
			cItem.rows.add(new ContactItemRow(102, -1, "", false));
			cItem.rows.add(new ContactItemRow(101, -1, "", false));
			// Both loops skip deleted phones, and the iterator moves on only for phones that are
			// not type 7, matching how rowCrippled was filled; changing either filter would put
			// flags on the wrong phones.
			for (a = 0; a < cont.mPhones.size(); a++) {
				if (cont.mPhones.get(a).deleted == false) {
					boolean crippled = false;
					// rowCrippled only holds entries for phones that are not of type 7
					if (cont.mPhones.get(a).type != 7) {
						crippled = rowCrippled.get(iterator);
						iterator++;
					}
					cItem.rows.add(new ContactItemRow(0, a, cont.mPhones.get(a).numberSimpl, crippled));	
				}
			}
			cItem.rows.add(new ContactItemRow(102, -1, "", false));
		}
		if (cont.mEmails != null) {
			for (a = 0; a < cont.mEmails.size(); a++) {
				if (cont.mEmails.get(a).deleted == false) {
					cItem.rows.add(new ContactItemRow(1, a, cont.mEmails.get(a).data, false));
				}
			}
		}
		if (CommonMethods.IsEmpty(cont.mNamePrefix) == false) cItem.rows.add(new ContactItemRow(13, -1, cont.mNamePrefix, false));
		if (CommonMethods.IsEmpty(cont.mNameSuffix) == false) cItem.rows.add(new ContactItemRow(14, -1, cont.mNameSuffix, false));
		if (CommonMethods.IsEmpty(cont.mFirstNameX) == false) cItem.rows.add(new ContactItemRow(16, -1, cont.mFirstName, false));
		if (CommonMethods.IsEmpty(cont.mLastNameX) == false) cItem.rows.add(new ContactItemRow(17, -1, cont.mLastName, false));
		if (CommonMethods.IsEmpty(cont.mMiddleNameX) == false) cItem.rows.add(new ContactItemRow(15, -1, cont.mMiddleName, false));
		if (cont.mAddresses != null) {
			for (a = 0; a < cont.mAddresses.size(); a++) {
				if (cont.mAddresses.get(a).deleted == false) {
					cItem.rows.add(new ContactItemRow(2, a, cont.mAddresses.get(a).toFormatted(), false));				
					CommonMethods.PrepareContactItemAddress(cont, cItem, a, false);
				}
			}
		}
		if (cont.mOrganizations != null) {
			for (a = 0; a < cont.mOrganizations.size(); a++) {
				if (cont.mOrganizations.get(a).deleted == false) {
					cItem.rows.add(new ContactItemRow(4, a, cont.mOrganizations.get(a).toFormatted(), false));
				}
			}
		}
		if (cont.mRelatives != null) {
			for (a = 0; a < cont.mRelatives.size(); a++) {
				if (cont.mRelatives.get(a).deleted == false) {
					cItem.rows.add(new ContactItemRow(5, a, cont.mRelatives.get(a).mName, false));
				}
			}
		}
		if (cont.mWebsites != null) {
			for (a = 0; a < cont.mWebsites.size(); a++) {
				if (cont.mWebsites.get(a).deleted == false) {
					cItem.rows.add(new ContactItemRow(6, a, cont.mWebsites.get(a).mURL, false));
				}
			}
		}
		if (cont.mIMs != null) {
			for (a = 0; a < cont.mIMs.size(); a++) {
				if (cont.mIMs.get(a).deleted == false) {
					cItem.rows.add(new ContactItemRow(7, a, cont.mIMs.get(a).data, false));
				}
			}
		}
		if (CommonMethods.IsEmpty(cont.mAnniversary) == false) cItem.rows.add(new ContactItemRow(9, -1, cont.mAnniversary, false));
		if (CommonMethods.IsEmpty(cont.mBirthday) == false) cItem.rows.add(new ContactItemRow(10, -1, cont.mBirthday, false));
		if (CommonMethods.IsEmpty(cont.mNickname) == false) cItem.rows.add(new ContactItemRow(11, -1, cont.mNickname, false));
		if (CommonMethods.IsEmpty(cont.notes) == false) cItem.rows.add(new ContactItemRow(12, -1, cont.notes, false));
		// Every new or rebuilt item starts checked, so FinalizeStep applies it unless the user
		// unticks it.
		cItem.checked = true;
		mInternalData.contactItems.put(globalContId, cItem);
		if (firstTime) {
			// Only the first-pass item is backed up, so restores go back to the state at
			// discovery.
			mInternalData.backupContactItems.put(globalContId, cItem.Clone());
		}
	}
	
	/**
	 * corrType 0 returns the number unchanged, 1 returns numberSimp, 2 maps letters to keypad
	 * digits, and any other value returns an empty string; this class passes only 1 or 2.
	 */
	private String CorrectNumber(String number, String numberSimp, final int corrType) {
		switch (corrType) {
	    	case 0:
	    		break;
	    	case 1:
	    		number = numberSimp;
	    		break;
	    	case 2: {
	    		// convert letters to their phone keypad digits
	    		StringBuilder correctedNumber = new StringBuilder();
	    		for (int a = 0; a < number.length(); a++) { 
	    			char c = Character.toLowerCase(number.charAt(a));
	    	        // Letters map case-insensitively to their keypad digits, and other characters
	    	        // are copied as they are: "1-800-FLOWERS" becomes "1-800-3569377".
	    	        if (c >= 'a' && c <= 'c') {
	    	        	correctedNumber.append('2');
	    	        } else if (c >= 'd' && c <= 'f') {
	    	        	correctedNumber.append('3');
	    	        } else if (c >= 'g' && c <= 'i') {
	    	        	correctedNumber.append('4');
	    	        } else if (c >= 'j' && c <= 'l') {
	    	        	correctedNumber.append('5');
	    	        } else if (c >= 'm' && c <= 'o') {
	    	        	correctedNumber.append('6');
	    	        } else if (c >= 'p' && c <= 's') {
	    	        	correctedNumber.append('7');
	    	        } else if (c >= 't' && c <= 'v') {
	    	        	correctedNumber.append('8');
	    	        } else if (c >= 'w' && c <= 'z') {
	    	        	correctedNumber.append('9');
	    	        } else {
	    	        	correctedNumber.append(number.charAt(a));
	    	        }
	    		}
	    		number = correctedNumber.toString();    		
	    		break;
	    	}
	    	default:
	    		number = "";
	    		break;
		}
		return number;
	}
}
