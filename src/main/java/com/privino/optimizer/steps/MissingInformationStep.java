/*
 * Finds contacts that lack a display name, have an empty first or last name, or carry no details
 * at all, then lists them 100 per page so each can be edited or deleted from a long-press menu.
 * ProcessContacts must run first: it records each flagged contact's global index in
 * contactIdLocalGlobal under its list position (0 to missingFound-1) and keeps backup clones of
 * the contact and its ContactItem. GetNextPageItem then builds one row per call from the current
 * page, while NextPage, BackPage and SkipPage move the page cursor and reset the row counters.
 * SkipPage and SkipStep restore contacts from the backups, and FinalizeStep deletes reviewed
 * contacts that were left with nothing.
 */
package com.privino.optimizer.steps;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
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

public class MissingInformationStep implements IStep {
	InternalData internalData;
	/**
	 * Page index; page p covers list positions p*100 to p*100+99.
	 */
	int 		curPage=0;
	/**
	 * List positions consumed on the current page, counting skipped deleted ones.
	 */
	int			curCont=0;
	/**
	 * How many of the consumed positions were skipped as deleted; subtracting it from curCont
	 * gives the on-screen row index.
	 */
	int			curDeleted=0;
		
	public void InitializeStep(InternalData internalData) {
		this.internalData = internalData;
	}
	
	
	/**
	 * First pass over every contact; contacts already marked deleted are not examined, and the
	 * progress bar is updated whenever i is a multiple of progressUpdateItems, including at i=0.
	 */
	public void ProcessContacts()
	{
		for (int i=0; i<internalData.mContacts.length; i++)
		{
			if (!internalData.mContacts[i].deleted)
				ProcessMissingInformation(i, true);
			if ((i % CommonMethods.progressUpdateItems) == 0) Optimizer.SetProgressBar(i);
		}
	}
	/**
	 * Shows an edit/delete menu for one row; group is the row's index in the list view. Each
	 * option acts only when Optimizer.StartAlertDialog() returns false, and StopAlertDialog is
	 * called once the action or the confirmation ends.
	 */
	public void LongClick(final int globalContId, final int group)
	{
		try
		{
			final Dialog dialog = new Dialog(Resources.getActivity());
			dialog.setContentView(R.layout.opt_dialog_longclick_2itemsred);
			dialog.setCancelable(true);
			dialog.setTitle(Resources.getString(R.string.opt_longclick_headertext));
			dialog.getWindow().setLayout(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

			dialog.show();
		
			((TextView)dialog.findViewById(R.id.opt_dialog_longclick_2items_selectall)).setText(R.string.opt_longclick_edit);
			((TextView)dialog.findViewById(R.id.opt_dialog_longclick_2items_selectall)).setOnClickListener(
	                new View.OnClickListener() {
	                    public void onClick(View v) {
	                    	if (!Optimizer.StartAlertDialog()) 
	                    	{
	                    		dialog.dismiss();
	                    		ShowContactEditing(globalContId, group);
	                    		Optimizer.StopAlertDialog();
	                    	}
	                    }
	                });
			((TextView)dialog.findViewById(R.id.opt_dialog_longclick_2items_deselectall)).setText(R.string.opt_longclick_delete);
			((TextView)dialog.findViewById(R.id.opt_dialog_longclick_2items_deselectall)).setOnClickListener(
	                new View.OnClickListener() {
	                    public void onClick(View v) {
	                    	if (!Optimizer.StartAlertDialog())
	                    	{
		                    	new AlertDialog.Builder(Resources.getActivity())
			                    .setMessage(Resources.getString(R.string.opt_screentext__mergeconfirmdelete))
			                    .setCancelable(false)
			                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
			                        public void onClick(DialogInterface dlg, int id) {
			                        	dialog.dismiss();
			                    		DeleteMissingInformationItem(globalContId);
			                    		// Resetting the counters lets ShowAdvancedPage rebuild the
			                    		// current page from its first position, and
			                    		// GetNextPageItem then skips the item just marked deleted.
			                    		curCont=0;
			                    		curDeleted=0;
			                    		Optimizer.StopAlertDialog();
			                    		Resources.getActivity().ShowAdvancedPage();
			                        }
			                    })
			                    .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
			                        public void onClick(DialogInterface dialog, int id) {
			                    		Optimizer.StopAlertDialog();
			                        }
			                    })
			                    .show();
	                    	}
	                    }
		            });			
		}
		catch (Exception ex)
		{
		}		
	}
	/**
	 * Hands the live contact and its current ContactItem to ContactDialog, together with this step
	 * and the row index so the edited row can later be replaced at the same place.
	 */
	public void ShowContactEditing(final int globalContId, final int group)
	{
		Contact cont = internalData.mContacts[globalContId];
		ContactItem cItem = internalData.contactItems.get(globalContId); 
		ContactDialog cDlg = new ContactDialog(cont, cItem, 2, this, globalContId, group);
		cDlg.InflateDialog();
	}
	
	/**
	 * Rebuilds the ContactItem with firstTime false, so no list entry or backup is added, then
	 * swaps the view at index group on the UI thread. The list view is looked up before the
	 * Runnable so that the Runnable can capture it as a final local.
	 */
	public void RegenerateContactItem(final int globalContId, final int group)
	{
		final LinearLayout llMain = (LinearLayout)Resources.getActivity().findViewById(R.id.opt_advancedstep_list);
		ProcessMissingInformation(globalContId, false);
		Resources.getActivity().runOnUiThread(new Runnable() {
             public void run() {
            	 try
            	 {
		        	LinearLayout ll = CommonMethods.InflateSimpleTableRowNoCheckbox(internalData.mContacts[globalContId], internalData.contactItems.get(globalContId));
		        	ll.setOnLongClickListener(new View.OnLongClickListener() {
						@Override
						public boolean onLongClick(View arg0) {
							LongClick(globalContId, group);
							return true;
						}    		
		        	});
		        	// Removing and re-adding at the same index keeps the row order unchanged.
		        	llMain.removeViewAt(group);
		        	llMain.addView(ll, group);
            	 }
            	 catch (Exception ex)
            	 {
            		 Resources.getActivity().DisplayMessage(R.string.opt_exception_contacteditsavedata);
            	 }
             }});
	}	
	/**
	 * Returns the next row of the current page, or null when nothing was found or the page is used
	 * up. Example: on page 1 with curCont 0, the first position read is 100; if positions 100 and
	 * 101 are deleted, both are skipped and position 102 is shown as row 0.
	 */
	public LinearLayout GetNextPageItem() {
		LinearLayout ll= null;
		if (internalData.missingFound==0) return ll;
		while ((curPage*100+curCont)<internalData.missingFound && curCont<100) {
			final int globalContId = internalData.contactIdLocalGlobal.get(curPage*100+curCont);
			// Only contacts that were actually reached on a page are marked, so FinalizeStep
			// ignores those never shown.
			internalData.mContacts[globalContId].finalizable = true;
			if (internalData.contactItems.get(globalContId).deleted)
			{
				curCont++;
				curDeleted++;
				continue;
			}
			// Row index in the view; it excludes skipped deleted items so long-press replacement
			// targets the right child.
			final int ccurCont = curCont-curDeleted;
				
					ll = CommonMethods.InflateSimpleTableRowNoCheckbox(internalData.mContacts[globalContId], internalData.contactItems.get(globalContId));
				ll.setOnLongClickListener(new View.OnLongClickListener() {
					@Override
					public boolean onLongClick(View arg0) {
						LongClick(globalContId, ccurCont);
						return true;
					}    		
				});
			curCont++;
			// One row per call; the caller keeps calling until null.
			break;
		}
		return ll;
	}
	
	/**
	 * Reports whether the new page has any entries. With missingFound 250, page 2 starts at 200 <
	 * 250 and returns true, while page 3 starts at 300 and returns false.
	 */
	public boolean NextPage() {
		curPage++;
		curCont=0;
		curDeleted=0;
		return ((curPage*100)<internalData.missingFound);
	}

	/**
	 * Reverts the current page's contacts to their backups before advancing, so edits made on a
	 * skipped page are discarded.
	 */
	public boolean SkipPage() {
		RestoreContactsPage();
		return NextPage();
	}

	/**
	 * The result is tested after decrementing, so stepping back to page 0 returns false.
	 */
	public boolean BackPage() {
		curPage--;
		curCont=0;
		curDeleted=0;
		return (curPage>0);
	}	
	
	/**
	 * Restores all contacts and clears the step's lists, leaving nothing for FinalizeStep.
	 */
	public void SkipStep() {
		CommonMethods.RestoreContactsAll(internalData);
		internalData.ClearLists();
	}
	
	/**
	 * Each list counts only entries whose deleted flag is clear. A reviewed contact with no such
	 * entries and all seven text fields empty is deleted. finalDeleted counts only contacts that
	 * were already deleted before this loop, not the ones deleted here.
	 */
	public void FinalizeStep() {
		int finalDeleted=0;
		for (int i=0; i<internalData.missingFound; i++)
		{
			int globalContId = internalData.contactIdLocalGlobal.get(i);
			if (!internalData.mContacts[globalContId].finalizable) continue;
			if (internalData.mContacts[globalContId].deleted) {finalDeleted++; continue;}
			int count = 0;
			for (int j=0; j<internalData.mContacts[globalContId].mAddresses.size(); j++)
				if (!internalData.mContacts[globalContId].mAddresses.get(j).deleted) count++;
			for (int j=0; j<internalData.mContacts[globalContId].mEmails.size(); j++)
				if (!internalData.mContacts[globalContId].mEmails.get(j).deleted) count++;
			for (int j=0; j<internalData.mContacts[globalContId].mOrganizations.size(); j++)
				if (!internalData.mContacts[globalContId].mOrganizations.get(j).deleted) count++;
			for (int j=0; j<internalData.mContacts[globalContId].mPhones.size(); j++)
				if (!internalData.mContacts[globalContId].mPhones.get(j).deleted) count++;
			for (int j=0; j<internalData.mContacts[globalContId].mRelatives.size(); j++)
				if (!internalData.mContacts[globalContId].mRelatives.get(j).deleted) count++;
			for (int j=0; j<internalData.mContacts[globalContId].mWebsites.size(); j++)
				if (!internalData.mContacts[globalContId].mWebsites.get(j).deleted) count++;
			for (int j=0; j<internalData.mContacts[globalContId].mIMs.size(); j++)
				if (!internalData.mContacts[globalContId].mIMs.get(j).deleted) count++;
			if (count==0 &&
				CommonMethods.IsEmpty(internalData.mContacts[globalContId].mAnniversary) && 
				CommonMethods.IsEmpty(internalData.mContacts[globalContId].mBirthday) && 
				CommonMethods.IsEmpty(internalData.mContacts[globalContId].notes)  &&
				CommonMethods.IsEmpty(internalData.mContacts[globalContId].mNickname)  &&
				CommonMethods.IsEmpty(internalData.mContacts[globalContId].displayNameX)  &&
				CommonMethods.IsEmpty(internalData.mContacts[globalContId].mFirstNameX)  &&
				CommonMethods.IsEmpty(internalData.mContacts[globalContId].mLastNameX)  )
				Contact.Delete(internalData.mContacts[globalContId]);
		}
		
		// Lists are cleared before missingDeleted is set, so the count survives the clear.
		internalData.ClearLists();
		internalData.missingDeleted = finalDeleted;
	}

	/**
	 * Only positions GetNextPageItem has reached are restored. For example, page 1 with curCont 37
	 * restores positions 100 to 136, and clearing finalizable keeps FinalizeStep from touching
	 * them.
	 */
	private void RestoreContactsPage()
	{
		for (int i=curPage*100; i<curPage*100+curCont; i++)
		{
			int globalContId = internalData.contactIdLocalGlobal.get(i);
			internalData.mContacts[globalContId] = internalData.backupContacts.get(globalContId).Clone();
			internalData.mContacts[globalContId].finalizable = false;
			internalData.contactItems.put(globalContId, internalData.backupContactItems.get(globalContId).Clone());
		}		
	}
	
	public void SelectAll() {
	}
	public void DeselectAll() {
	}
	
	
	public HeaderType GetHeaderType() {
		return HeaderType.Simple;
	}
	
	public String GetHeaderTitle() {
		return Resources.getString(R.string.opt_steps_missinginformation);
	}

	public String GetHeaderDescription() {
		return Resources.getString(R.string.opt_screentext_missinginformation);
	}

	public String GetHeaderShortDescription() {
		return Resources.getString(R.string.opt_screentext_missinginformation_short);
	}
	
	public String GetLoadingMessage() {
		return Resources.getString(R.string.opt_screentext__searchingmissinginformation);
	}
	
	/**
	 * Header text combines the label, range and total below, for example "... 101-137 of N".
	 */
	public void SetHeader(LinearLayout header) {
		((TextView)header.findViewById(R.id.opt__header_found)).setText(GetItemsName()+" "+
				GetItemsCurrentFrom()+"-"+GetItemsCurrentTo()+
				" "+Resources.getString(R.string.opt_header_of)+" "+GetItemsTotal());
	}
	
	
	public int GetLayoutId()
	{
		return R.layout.opt_advancedstep;
	}

	public int GetItemsListId()
	{
		return R.id.opt_advancedstep_list;
	}
	
	/**
	 * Range shown in the header. For page 1 with curCont 40 and curDeleted 3, From is 101 and To
	 * is 137.
	 */
	public int GetItemsCurrentFrom() {
		return curPage*100+1;
	}
	public int GetItemsCurrentTo() {
		return curPage*100+curCont-curDeleted;
	}
	/**
	 * Only deletions skipped on the current page are subtracted from missingFound.
	 */
	public int GetItemsTotal() {
		return (internalData.missingFound-curDeleted);
	}
	public String GetItemsName() {
		return Resources.getString(R.string.opt_header_itemsBeg);
	}
	public boolean GetButtonBack() {
		return (curPage>0);
	}
	public boolean GetButtonCancel() {
		return true;
	}
	public boolean GetButtonNext()  {
		return true;
	}
	public boolean GetButtonSkip() {
		return true;
	}
	public boolean AllowNext() {
		return true;
	}
	public int AllowCancelledText()  {
		return 0;
	}
	public int GetToolboxDrawable()  {
		return -1;
	}
	
	public void ResetStep()
	{
		curPage=0;
		curCont=0;
		curDeleted=0;
	}
	/**
	 * Flags a contact when any of these holds: displayNameX is empty (which also makes the row
	 * red), first or last name is a non-null empty string, or there are no list entries and
	 * anniversary, notes and birthday are empty. On later calls (firstTime false) the item is
	 * rebuilt whatever the flags say.
	 */
	private void ProcessMissingInformation(int globalContId, boolean firstTime)
	{
		Contact cont = internalData.mContacts[globalContId];
		boolean bMissing=false,bRed=false;
		if (CommonMethods.IsEmpty(cont.displayNameX))
		{
			bMissing = true;
			bRed = true;
		}
		if (cont.mFirstNameX!=null&&cont.mFirstNameX.length()==0) bMissing = true;
		if (cont.mLastNameX!=null&&cont.mLastNameX.length()==0) bMissing = true;
		
		int count = cont.mAddresses.size()+cont.mEmails.size()+cont.mIMs.size()+
				cont.mOrganizations.size()+cont.mPhones.size()+cont.mRelatives.size()+cont.mWebsites.size();
		if (count == 0  &&
				CommonMethods.IsEmpty(cont.mAnniversary) && 
				CommonMethods.IsEmpty(cont.notes) && 
				CommonMethods.IsEmpty(cont.mBirthday) ) bMissing = true;
		
		// On the first pass, contacts whose only entries are e-mails are not reported
		if (bMissing && firstTime && 
				(cont.mAddresses.size()+cont.mIMs.size()+cont.mOrganizations.size()+cont.mPhones.size()+
				cont.mRelatives.size()+cont.mWebsites.size()==0) &&
				cont.mEmails.size()!=0)
			bMissing=false;
			
		// Only the first pass appends to the list and backs up the contact; regeneration after an
		// edit just rebuilds the item.
		if (bMissing||!firstTime)
		{
			if (firstTime)
			{
				internalData.contactIdLocalGlobal.put(internalData.missingFound, globalContId);
				internalData.missingFound++;
				internalData.backupContacts.put(globalContId, cont.Clone());
			}
			PrepareContactItemMissingInformation(globalContId, bRed, firstTime);
		}
	}	
	/**
	 * Builds the display item from the entries that are not deleted. Each row keeps the entry's
	 * index in its source list, even when earlier entries are skipped, so the row still points at
	 * the right entry. The last constructor argument is true when the shown value is empty.
	 */
	private void PrepareContactItemMissingInformation(int globalContId, boolean displayRed, boolean firstTime)
	{
		Contact cont = internalData.mContacts[globalContId];
		// The label uses displayName, but the emptiness test uses displayNameX; an empty
		// displayNameX shows the placeholder text in angle brackets instead.
		ContactItem cItem = new ContactItem(-1, 
				CommonMethods.IsEmpty(cont.displayNameX) ? "<"+Resources.getString(R.string.opt_text_empty)+">" : cont.displayName, 
						displayRed);
		
		if (cont.mPhones!=null)
		{
			for (int i=0; i<cont.mPhones.size(); i++ )
			{
				if (cont.mPhones.get(i).deleted) continue;
				cItem.rows.add(new ContactItemRow(0, i, cont.mPhones.get(i).number, (cont.mPhones.get(i).number.length()==0)));				
			}
		}
		if (cont.mEmails!=null)
		{
			for (int i=0; i<cont.mEmails.size(); i++ )
			{
				if (cont.mEmails.get(i).deleted) continue;
				cItem.rows.add(new ContactItemRow(1, i, cont.mEmails.get(i).data, (cont.mEmails.get(i).data.length()==0)));
			}
		}
		
		if (!CommonMethods.IsEmpty(cont.mNamePrefix))
		{
			cItem.rows.add(new ContactItemRow(13, -1, cont.mNamePrefix, false));
		}		
		if (!CommonMethods.IsEmpty(cont.mNameSuffix))
		{
			cItem.rows.add(new ContactItemRow(14, -1, cont.mNameSuffix, false));
		}
		
		
		// The first and last name rows are added whenever the raw name is non-null; they are
		// flagged when the X form is an empty string.
		if (cont.mFirstName!=null)
		{
			cItem.rows.add(new ContactItemRow(16, -1, cont.mFirstName, (cont.mFirstNameX.length()==0)));
		}
		if (cont.mLastName!=null)
		{
			cItem.rows.add(new ContactItemRow(17, -1, cont.mLastName, (cont.mLastNameX.length()==0)));
		}

		if (!CommonMethods.IsEmpty(cont.mMiddleName))
		{
			cItem.rows.add(new ContactItemRow(15, -1, cont.mMiddleName, false));
		}
		

		if (cont.mAddresses!=null)
		{
			for (int i=0; i<cont.mAddresses.size(); i++ )
			{
				if (cont.mAddresses.get(i).deleted) continue;
				cItem.rows.add(new ContactItemRow(2, i, cont.mAddresses.get(i).toFormatted(), (cont.mAddresses.get(i).toFormatted().length()==0)));
				// Called once per address, after that address's row is added.
				CommonMethods.PrepareContactItemAddress(cont, cItem, i, false );
			}
		}
		
		if (cont.mOrganizations!=null)
		{
			for (int i=0; i<cont.mOrganizations.size(); i++ )
			{
				if (cont.mOrganizations.get(i).deleted) continue;
				cItem.rows.add(new ContactItemRow(4, i, cont.mOrganizations.get(i).toFormatted(), (cont.mOrganizations.get(i).toFormatted().length()==0)));
			}
		}
		
		if (cont.mRelatives!=null)
		{
			for (int i=0; i<cont.mRelatives.size(); i++ )
			{
				if (cont.mRelatives.get(i).deleted) continue;
				cItem.rows.add(new ContactItemRow(5, i, cont.mRelatives.get(i).mName, (cont.mRelatives.get(i).mName.length()==0)));
			}
		}
		
		if (cont.mWebsites!=null)
		{
			for (int i=0; i<cont.mWebsites.size(); i++ )
			{
				if (cont.mWebsites.get(i).deleted) continue;
				cItem.rows.add(new ContactItemRow(6, i, cont.mWebsites.get(i).mURL, (cont.mWebsites.get(i).mURL.length()==0)));
			}
		}
		
		if (cont.mIMs!=null)
		{
			for (int i=0; i<cont.mIMs.size(); i++ )
			{
				if (cont.mIMs.get(i).deleted) continue;
				cItem.rows.add(new ContactItemRow(7, i, cont.mIMs.get(i).data, (cont.mIMs.get(i).data.length()==0)));
			}
		}
		
		if (!CommonMethods.IsEmpty(cont.mAnniversary))
		{
			cItem.rows.add(new ContactItemRow(9, -1, cont.mAnniversary, false));
		}
		if (!CommonMethods.IsEmpty(cont.mBirthday))
		{
			cItem.rows.add(new ContactItemRow(10, -1, cont.mBirthday, false));
		}
		if (!CommonMethods.IsEmpty(cont.mNickname))
		{
			cItem.rows.add(new ContactItemRow(11, -1, cont.mNickname, false));
		}
		if (!CommonMethods.IsEmpty(cont.notes))
		{
			cItem.rows.add(new ContactItemRow(12, -1, cont.notes, false));
		}
		// The new item replaces any previous one for this contact.
		cItem.checked = false;
		internalData.contactItems.put(globalContId,cItem);
		
		// Backups are taken only on the first pass, so restoring always returns to the state
		// before any edits.
		if (firstTime)
		{
			internalData.backupContactItems.put(globalContId, cItem.Clone());
		}
		
	}
	
	/**
	 * Setting the item's deleted flag makes GetNextPageItem skip this position on later page
	 * builds.
	 */
	private void DeleteMissingInformationItem(int globalContId)
	{
		internalData.contactItems.get(globalContId).deleted=true;
		Contact.Delete(internalData.mContacts[globalContId]);
	}
}
