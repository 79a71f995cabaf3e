/*
 * Scans every non-deleted contact and rewrites its display, first and last names so that each word
 * starts upper-case and continues lower-case, then offers the changed contacts for review in pages
 * of 100 rows. ProcessContacts fills the shared InternalData maps (local-to-global ids, row items,
 * backups and the capitalFound count), and GetNextPageItem inflates rows one at a time until it
 * returns null. Dialog edits come back through RegenerateContactItem, which recapitalizes and
 * redraws a single row in place. FinalizeStep keeps a change only if its row was shown and left
 * checked, and restores every other found contact from its backup; SkipPage and SkipStep restore
 * instead. CapitalizeEntry hands its result over through the tmpCapitalize field, so each call
 * must be read before the next one.
 */
package com.privino.optimizer.steps;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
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
import com.privino.optimizer.view.ContactDialog;

public class CapitalizationStep implements IStep {
	InternalData internalData;
	
	/**
	 * curPage is the page index and curCont counts the rows already produced on it, so the local
	 * index of the next row is curPage * 100 + curCont.
	 */
	int curPage = 0;
	int curCont = 0;
	/**
	 * Holds the output of the last CapitalizeEntry call that returned true; a false return leaves
	 * the older text here.
	 */
	String tmpCapitalize = "";
	/**
	 * Set once any contact is regenerated after editing, and never cleared in this class.
	 */
	boolean contactChanged = false;
	
	@Override
	public void InitializeStep(InternalData internalData) {
		this.internalData = internalData;
	}
	
	@Override
	public void ProcessContacts() {
		for(int a = 0; a < internalData.mContacts.length; a++) {
			if(!internalData.mContacts[a].deleted)
				ProcessCapitalizationContact(a, true);
			
			// The progress bar moves every progressUpdateItems contacts, including at index 0.
			if(a % CommonMethods.progressUpdateItems == 0)
				Optimizer.SetProgressBar(a);
		}
	}
	

	
	@Override
	public void LongClick(final int globalContId, final int group) {
		// Each of the four actions runs only when Optimizer.StartAlertDialog() returns false, and
		// calls StopAlertDialog when done.
		final Dialog dialog = new Dialog(Resources.getActivity());
		try {
			dialog.setContentView(R.layout.opt_dialog_longclick_4items);
			dialog.setCancelable(true);
			dialog.setTitle(Resources.getString(R.string.opt_longclick_headertext));
			dialog.getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			dialog.show();
			
			
			((TextView)dialog.findViewById(R.id.opt_dialog_longclick_4items_edit)).setOnClickListener(new View.OnClickListener() {
	            @Override
	            public void onClick(View v) {
	            	if(!Optimizer.StartAlertDialog()) {
		                dialog.dismiss();
		                ShowContactEditing(globalContId, group);
		                Optimizer.StopAlertDialog();
	            	}
	            }
	        });
			
			((TextView)dialog.findViewById(R.id.opt_dialog_longclick_4items_delete)).setText(R.string.opt_longclick_original);
			((TextView)dialog.findViewById(R.id.opt_dialog_longclick_4items_delete)).setOnClickListener(new View.OnClickListener() {
	            @Override
	            public void onClick(View v) {
	            	if(!Optimizer.StartAlertDialog()) {
		                dialog.dismiss();
		                CommonMethods.ShowOriginalData(internalData.backupContacts.get(globalContId));
		                Optimizer.StopAlertDialog();
	            	}
	            }
	        });
			
			((TextView)dialog.findViewById(R.id.opt_dialog_longclick_4items_selectall)).setOnClickListener(new View.OnClickListener() {
	            @Override
	            public void onClick(View v) {
	            	if(!Optimizer.StartAlertDialog()) {
		                SelectAll();
		                dialog.dismiss();
		                Optimizer.StopAlertDialog();
	            	}
	            }
	        });
			
			((TextView)dialog.findViewById(R.id.opt_dialog_longclick_4items_deselectall)).setOnClickListener(new View.OnClickListener() {
	            @Override
	            public void onClick(View v) {
	            	if(!Optimizer.StartAlertDialog()) {
		                DeselectAll();
		                dialog.dismiss();
		                Optimizer.StopAlertDialog();
	            	}
	            }
	        });
			
			
    	} catch(Exception e) {
    		// A failure anywhere while building the dialog closes it rather than leaving a
    		// half-built one open.
    		if(dialog != null) dialog.dismiss();
    	}
		
	}

	
	@Override
	public void ShowContactEditing(int globalContId, int group) {
		Contact cont = internalData.mContacts[globalContId];
		ContactItem cItem = internalData.contactItems.get(globalContId);
		ContactDialog cDlg = new ContactDialog(cont, cItem, 1, this, globalContId, group);
		cDlg.InflateDialog();
	}
	

	@Override
	public void RegenerateContactItem(final int globalContId, final int group) {
		// group is the child position of the row in the list, and the rebuilt row replaces it at
		// that same position.
		final LinearLayout llMain = (LinearLayout)Resources.getActivity().findViewById(R.id.opt_advancedstep_list);
		contactChanged = true;
    	Resources.getActivity().runOnUiThread(new Runnable() {
    		public void run() {
    			try {
    				// firstTime false recapitalizes the edited contact without taking a new backup
    				// or counting it again.
    				ProcessCapitalizationContact(globalContId, false);
        			
	    			LinearLayout ll = CommonMethods.InflateSimpleTableRow(internalData.mContacts[globalContId], internalData.contactItems.get(globalContId));
	    			ll.setOnLongClickListener(new View.OnLongClickListener() {
	    				public boolean onLongClick(View view) {
	    					LongClick(globalContId, group);
	    					return true;
	    				}
	            	});
	    			llMain.removeViewAt(group);
	    			llMain.addView(ll, group);
	    		} catch (Exception e) {
	    			Resources.getActivity().DisplayMessage(R.string.opt_exception_contacteditsavedata);
	    		}
    		}
    	});
	}
	
	@Override
	public LinearLayout GetNextPageItem() {
		LinearLayout ll = null;
		// Rows stop at 100 per page or at the total found, and null tells the caller the page is
		// done; with 250 found, page 2 yields local ids 200 to 249, and after 50 rows 250 < 250
		// fails.
		if(internalData.capitalFound != 0 && (curPage * 100 + curCont) < internalData.capitalFound && curCont < 100) {
			final int globalContId = internalData.contactIdLocalGlobal.get(curPage * 100 + curCont);
			// A copy of the row position is taken so the listener keeps the value from creation
			// time, not the counter after later increments.
			final int ccurCont = curCont;
			// Marks the contact as shown; FinalizeStep restores every found contact that never
			// reached this line.
			internalData.mContacts[globalContId].finalizable = true;
			ll = CommonMethods.InflateSimpleTableRow(internalData.mContacts[globalContId], internalData.contactItems.get(globalContId));
			
			// Set the long item click listener on contact
			ll.setOnLongClickListener(new View.OnLongClickListener() {
				public boolean onLongClick(View view) {
					LongClick(globalContId, ccurCont);
					return true;
				}
        	});
			curCont++;
		}
		return ll;
	}
	
	@Override
	public boolean NextPage() {
		curPage++;
		curCont = 0;
		// Returns whether the new page has rows: with 250 found, pages 1 and 2 start at 100 and
		// 200 (true) and page 3 at 300 (false).
		return (curPage * 100) < internalData.capitalFound;
	}
	
	@Override
	public boolean SkipPage() {
		RestoreContactsPage();
		return NextPage();
	}
	
	@Override
	public boolean BackPage() {
		curPage--;
		curCont = 0;
		// Returns true only while the step is still past the first page.
		return curPage > 0;	
	}
	
	@Override
	public void SkipStep() {
		CommonMethods.RestoreContactsAll(internalData);
		internalData.ClearLists();
	}
	
	@Override
	public void FinalizeStep() {
		// Starts from the number found and drops by one for each contact restored below.
		int processed = internalData.capitalFound;
		for(int a = 0; a < internalData.mContacts.length; a++) {
			// containsKey limits the check to contacts this step found; those unchecked or never
			// shown get their backup back.
			if(internalData.contactItems.containsKey(a) && (!internalData.contactItems.get(a).checked || !internalData.mContacts[a].finalizable)) {
				internalData.mContacts[a] = internalData.backupContacts.get(a);
				processed--;
			}
		}
		internalData.ClearLists();
		internalData.capitalProcessed = processed;
	}
	
	private void RestoreContactsPage() {
		// Only the curCont rows already shown on the current page are restored.
		for(int a = curPage * 100; a < curPage * 100 + curCont; a++) {
			int globalContId = internalData.contactIdLocalGlobal.get(a); 
			// Clones the backup so the stored backup stays unchanged for any later restore.
			internalData.mContacts[globalContId] = internalData.backupContacts.get(globalContId).Clone();
			// Clearing finalizable makes FinalizeStep restore this contact as well.
			internalData.mContacts[globalContId].finalizable = false;
			internalData.contactItems.put(globalContId, internalData.backupContactItems.get(globalContId).Clone());
		}
	}

	
	public boolean HasChanged() {
		return contactChanged;
	}
	

	@Override
	public void DeselectAll() {
		final LinearLayout ll = (LinearLayout)Resources.getActivity().findViewById(R.id.opt_advancedstep_list);
		Resources.getActivity().runOnUiThread(new Runnable() {
    		public void run() {
    			// Children that are not LinearLayouts or lack the checkbox throw and are passed
    			// over silently.
    			for(int a = 0; a < ll.getChildCount(); a++) {
					try {
						((CheckBox)(((LinearLayout)ll.getChildAt(a)).findViewById(R.id.opt_crippledcontacts_checkbox))).setChecked(false);
					} catch (Exception e) {
					}
				}
    		}
    	});
	}

	@Override
	public void SelectAll() {
		final LinearLayout ll = (LinearLayout)Resources.getActivity().findViewById(R.id.opt_advancedstep_list);
		Resources.getActivity().runOnUiThread(new Runnable() {
    		public void run() {
    			// Same walk as DeselectAll, but checks every box.
    			for(int a = 0; a < ll.getChildCount(); a++) {
					try {
						((CheckBox)(((LinearLayout)ll.getChildAt(a)).findViewById(R.id.opt_crippledcontacts_checkbox))).setChecked(true);
					} catch (Exception e) {
					}
				}
    		}
    	});
	}
	
	@Override
	public HeaderType GetHeaderType() {
		return IStep.HeaderType.Simple;
	}
	
	@Override
	public String GetHeaderTitle() {
		return Resources.getString(R.string.opt_steps_capitalization);
	}


	@Override
	public String GetHeaderDescription() {
		return Resources.getString(R.string.opt_screentext_capitalization);
	}


	@Override
	public String GetHeaderShortDescription() {
		return Resources.getString(R.string.opt_screentext_capitalization_short);
	}


	@Override
	public String GetLoadingMessage() {
		return Resources.getString(R.string.opt_screentext__searchingcapitalization);
	}
	
	/**
	 * Builds text such as name 101-150 of 150 for page 1 holding 50 rows.
	 */
	@Override
	public void SetHeader(LinearLayout header) {
		((TextView)header.findViewById(R.id.opt__header_found)).setText(GetItemsName() + " " + GetItemsCurrentFrom() + "-" + GetItemsCurrentTo() + " " + Resources.getString(R.string.opt_header_of) + " " + GetItemsTotal());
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
		// One-based, so page 0 starts at 1 while local ids start at 0.
		return curPage * 100 + 1;
	}


	@Override
	public int GetItemsCurrentTo() {
		return curPage * 100 + curCont;
	}


	@Override
	public int GetItemsTotal() {
		return internalData.capitalFound;
	}


	@Override
	public String GetItemsName() {
		return Resources.getString(R.string.opt_header_itemsBeg);
	}
	
	@Override
	public boolean GetButtonBack() {
		return curPage > 0;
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
		// capitalFound and the maps stay as they are, so paging restarts over the same found
		// contacts.
		curPage = 0;
		curCont = 0;
	}

	
	
	
	
	
	private void ProcessCapitalizationContact(int globalContId, boolean firstTime) {
		Contact cont = internalData.mContacts[globalContId];
		Contact backupContact = null;
		
		// The clone is taken before CapitalizeContact changes the contact in place, so the backup
		// keeps the old names.
		if(firstTime)
			backupContact = cont.Clone();
		
		boolean[] capitalized = CapitalizeContact(cont);
		// capitalized[3] is true when any of the three names changed.
		if(capitalized[3]) {
			
			ContactItem cItem = (ContactItem) CommonMethods.PrepareBasicContactItemObject(cont, -1)[0];
			// On regeneration the new item keeps the checked state of the item it replaces.
			if(firstTime == false)
				if(internalData.contactItems.get(globalContId).checked)
					cItem.checked = true;
			
			if(capitalized[0]) {
				cItem.displayRed = true;
			}
			
			for(int a = 0; a < cItem.rows.size(); a++) {
				// Rows with dataId 16 are marked red when the first name changed, and rows with
				// dataId 17 when the last name changed.
				if(capitalized[1] && cItem.rows.get(a).dataId == 16) {
					cItem.rows.get(a).red = true;
				} else if(capitalized[2] && cItem.rows.get(a).dataId == 17) {
					cItem.rows.get(a).red = true;
				}
			}
			
			if(firstTime) {
				// The local id is the count before the increment, so local ids run without gaps
				// from 0 to capitalFound - 1.
				internalData.contactIdLocalGlobal.put(internalData.capitalFound, globalContId);
				internalData.capitalFound++;
				internalData.contactItems.put(globalContId, cItem);
				internalData.backupContactItems.put(globalContId, cItem.Clone());
				internalData.backupContacts.put(globalContId, backupContact);
			} else {
				internalData.contactItems.put(globalContId, cItem);
			}
			
		} else if(!firstTime) {
			// An edited contact that no longer needs changes is redrawn from a fresh item with no
			// red marks.
			ContactItem cItem = (ContactItem) CommonMethods.PrepareBasicContactItemObject(cont, -1)[0];
			internalData.contactItems.put(globalContId, cItem);
		}
	}
	
	/**CapitalizeContact
	*Capitalizes each word in the contact's name fields, using the global variable for the capitalized text
	 * returns 0-DN
	 * 		 1-FN
	 * 		 2-LN
	 * 		 3-Overall change
	*/
	private boolean[] CapitalizeContact(Contact cont) {
		// Each name is tested on its X field being non-empty but capitalized from the plain field;
		// the X field is then rebuilt through Resources.CorrectString.
		boolean isCapitalized = false;
		boolean[] cap = new boolean[4];
		
		// Display name
		if(!CommonMethods.IsEmpty(cont.displayNameX)
			&& CapitalizeEntry(cont.displayName)) {
			cont.displayName = tmpCapitalize;
			cont.displayNameX = Resources.CorrectString(tmpCapitalize);
			cont.dirty.set(Contact.DIRTY_DISPLAY_NAME);
			isCapitalized = true;
			cap[0] = true;
		}
		
		// First name
		if(!CommonMethods.IsEmpty(cont.mFirstNameX)
				&& CapitalizeEntry(cont.mFirstName)) {
			cont.mFirstName = tmpCapitalize;
			cont.mFirstNameX = Resources.CorrectString(tmpCapitalize);
			cont.dirty.set(Contact.DIRTY_FIRST_NAME);
			isCapitalized = true;
			cap[1] = true;
		}
		
		// Last name
		if(!CommonMethods.IsEmpty(cont.mLastNameX)
				&& CapitalizeEntry(cont.mLastName)) {
			cont.mLastName = tmpCapitalize;
			cont.mLastNameX = Resources.CorrectString(tmpCapitalize);
			cont.dirty.set(Contact.DIRTY_LAST_NAME);
			isCapitalized = true;
			cap[2] = true;
		}
		
		// dirtyOverall is set only when at least one field changed; otherwise the contact's dirty
		// state is left alone.
		if(isCapitalized) cont.dirtyOverall = true;
		cap[3] = isCapitalized;
		return cap;
	}
	
	private boolean CapitalizeEntry(String input) {
		boolean wasChanged = false;
		// Characters that are neither delimiters nor letters leave isBegin unchanged.
		boolean isBegin = true; //It is true if a char is at the beginning of a word. This means that the previous char was a delimeter.
		char[] chars;
		
		chars = input.toCharArray();
		for(int a = 0; a < chars.length; a++) {
			if(CommonMethods.IsDelimiter(chars[a])) {
				isBegin = true;
			} else if(CommonMethods.IsAlphabet(chars[a])) {
				// Inside a word an upper-case letter is lowered; for example aBC becomes Abc and
				// the call returns true.
				if(!isBegin) {
					if(Character.isUpperCase(chars[a])) {
						wasChanged = true;
						chars[a] = Character.toLowerCase(chars[a]);
					}
				} else {
					isBegin = false;
					if(Character.isLowerCase(chars[a])) {
						wasChanged = true;
						chars[a] = Character.toUpperCase(chars[a]);
					}
				}
			}
		}
		
		// The field is written only when something changed, so callers read it only after a true
		// return.
		if(wasChanged) {
			tmpCapitalize = new String(chars);
		}
		
		return wasChanged;
	}

}
