/*
 * Finds contacts with suspicious data (one-character or badly formed names, phones or emails that
 * fail validation) and lists them as checkable rows, 100 per page. ProcessContacts scans every
 * contact once. It gives each flagged contact the next local index in contactIdLocalGlobal and
 * stores backups of the contact and its built ContactItem. GetNextPageItem, NextPage, BackPage and
 * SkipPage move through those local indices with the curPage/curCont cursor, and SkipPage rolls
 * back the pages it skips from the backups. All state lives in the shared InternalData, so
 * InitializeStep must run before any other call.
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
import com.privino.optimizer.common.baseitem.ContactItemRow;
import com.privino.optimizer.view.ContactDialog;

import java.util.ArrayList;
import java.util.List;

public class InvalidContactsStep implements IStep
{
	/**
	 * Shared store of contacts, items, backups and counters; it is set only by InitializeStep.
	 */
	InternalData internalData;
	
	/**
	 * Zero-based page number; page n covers local indices n*100 to n*100+99.
	 */
	int curPage = 0;
	/**
	 * Local indices already consumed on the current page, including those passed over because
	 * their item is deleted; it also bounds what RestoreContactsPage rolls back.
	 */
	int curCont = 0;
	
	@Override
	public void InitializeStep(final InternalData internalData)
	{
		this.internalData = internalData;
	}
	
	@Override
	public void ProcessContacts()
	{
		// Deleted contacts are never examined, so they get no local index; the progress bar moves
		// only every progressUpdateItems contacts, starting at index 0.
		for(int i=0; i<internalData.mContacts.length; ++i)
		{
			if(!internalData.mContacts[i].deleted)
				ProcessIsCrippled(i, true);
			if(i%CommonMethods.progressUpdateItems == 0)
				Optimizer.SetProgressBar(i);
		}
	}

	
	@Override
	public void LongClick(final int contId, final int group)
	{
		// Each of the three actions calls Optimizer.StartAlertDialog first and does nothing when
		// it returns true; otherwise it acts and then calls StopAlertDialog.
		Dialog dialog = new Dialog(Resources.getActivity());
		try
		{
			dialog.setContentView(R.layout.opt_dialog_longclick_3items);
			dialog.setCancelable(true);
			dialog.setTitle(Resources.getString(R.string.opt_longclick_headertext));
			dialog.getWindow().setLayout(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
			dialog.show();
			
			TextView tv = (TextView) dialog.findViewById(R.id.opt_dialog_longclick_3items_edit);
			tv.setOnClickListener(new android.view.View.OnClickListener()
			{
				public void onClick(View v)
				{
					if(Optimizer.StartAlertDialog())
						return;
					// The menu is closed before the contact editor opens.
					dialog.dismiss();
					ShowContactEditing(contId, group);
					Optimizer.StopAlertDialog();
				}
			});
			tv = (TextView) dialog.findViewById(R.id.opt_dialog_longclick_3items_selectall);
			tv.setOnClickListener(new android.view.View.OnClickListener()
			{
				public void onClick(View v)
				{
					if(Optimizer.StartAlertDialog())
						return;
					SelectAll();
					dialog.dismiss();
					Optimizer.StopAlertDialog();
				}
			});
			tv = (TextView) dialog.findViewById(R.id.opt_dialog_longclick_3items_deselectall);
			tv.setOnClickListener(new android.view.View.OnClickListener()
			{
				public void onClick(View v)
				{
					if(Optimizer.StartAlertDialog())
						return;
					DeselectAll();
					dialog.dismiss();
					Optimizer.StopAlertDialog();
				}
			});
		}
		catch(Exception ex)
		{
			// A failure while building or wiring the dialog closes it instead of propagating.
			if(dialog!=null)
				dialog.dismiss();
		}
	}
	
	@Override
	public void ShowContactEditing(final int globalContId, final int group)
	{
		Contact cont = internalData.mContacts[globalContId];
		ContactItem cItem = internalData.contactItems.get(globalContId);
		// The editor gets the live contact and its current item, and this step is passed along
		// with both ids.
		ContactDialog cDlg = new ContactDialog(cont, cItem, 1, this, globalContId, group);
		cDlg.InflateDialog();
	}
	
	@Override
	public void RegenerateContactItem(final int globalContId, final int group)
	{
		// The list view is looked up on the calling thread, before the UI work is posted.
		final LinearLayout llMain = (LinearLayout) Resources.getActivity().findViewById(R.id.opt_advanced_list_inv);
		// firstTime=false rebuilds the item from the edited contact even if nothing in it is
		// flagged any more; it adds no local index, leaves the backups alone and keeps the old
		// tableId.
		ProcessIsCrippled(globalContId, false);
		final ContactItem cItemNew = internalData.contactItems.get(globalContId);
		Resources.getActivity().runOnUiThread(new Runnable()
		{
			public void run()
			{
				try
				{
					LinearLayout ll = CommonMethods.InflateSimpleTableRow(internalData.mContacts[globalContId], cItemNew);
					ll.setOnLongClickListener(new View.OnLongClickListener()
					{
						@Override
						public boolean onLongClick(View view)
						{
							// The rebuilt row passes group 0 to LongClick, as GetNextPageItem
							// does.
							LongClick(globalContId, 0);
							return true;
						}
					});
					// The old row is replaced in place: the child at tableId is removed and the
					// new row is inserted at the same position.
					llMain.removeViewAt(cItemNew.tableId);
					llMain.addView(ll, cItemNew.tableId);
				}
				catch(Exception ex)
				{
					// A failure to rebuild the row is shown to the user as a message rather than
					// thrown.
					Resources.getActivity().DisplayMessage(R.string.opt_exception_contacteditsavedata);
				}
			}
		});
	}
	
	@Override
	public LinearLayout GetNextPageItem()
	{
		LinearLayout ll = null;
		if(internalData.crippledFound != 0)
		{
			// Scans forward from the cursor, stopping at the 100th slot of the page or at
			// crippledFound. Every visited contact is marked finalizable, even one whose item is
			// deleted and gets no row. The first non-deleted item yields a row; null means the
			// page has no more, so repeated calls return the page's rows in order.
			while((curPage*100 + curCont < internalData.crippledFound) && curCont < 100)
			{
				final int globalContId = internalData.contactIdLocalGlobal.get(curPage*100+curCont);
				internalData.mContacts[globalContId].finalizable = true;
				if(!internalData.contactItems.get(globalContId).deleted)
				{
					ll = CommonMethods.InflateSimpleTableRow(internalData.mContacts[globalContId], internalData.contactItems.get(globalContId));
					ll.setOnLongClickListener(new View.OnLongClickListener()
					{
						@Override
						public boolean onLongClick(View view)
						{
							LongClick(globalContId, 0);
							return true;
						}
					});
					// The cursor moves past the returned item before the break, so the next call
					// resumes after it.
					curCont++;
					break;
				}
				curCont++;
			}
		}
		return ll;
	}
	
	@Override
	public boolean NextPage()
	{
		curPage++;
		curCont = 0;
		// Example: with crippledFound = 250, moving to page 2 returns true (200 < 250) and moving
		// to page 3 returns false.
		return curPage*100 < internalData.crippledFound;
	}

	@Override
	public boolean SkipPage()
	{
		// Restoring must come first, because it reads the curPage and curCont values that NextPage
		// changes.
		RestoreContactsPage();
		return NextPage();
	}

	@Override
	public boolean BackPage()
	{
		curPage--;
		curCont = 0;
		// True only while the page reached is still after the first one, the same test
		// GetButtonBack uses.
		return curPage>0;
	}
	
	@Override
	public void SkipStep()
	{
		CommonMethods.RestoreContactsAll(internalData);
		internalData.ClearLists();
	}
	
	@Override
	public void FinalizeStep()
	{
		internalData.crippledProcessed = CommonMethods.FinalizeStepSingleContacts(internalData, internalData.crippledFound);
	}
	
	private void RestoreContactsPage()
	{
		// Rolls back only the local indices consumed on this page. Each contact and item is
		// replaced by Clone() of its backup, and the finalizable flag set by GetNextPageItem is
		// cleared.
		for(int i=curPage*100; i<(curPage*100+curCont); ++i)
		{
			int globalContId = internalData.contactIdLocalGlobal.get(i);
			internalData.mContacts[globalContId] = internalData.backupContacts.get(globalContId).Clone();
			internalData.mContacts[globalContId].finalizable = false;
			internalData.contactItems.put(globalContId, internalData.backupContactItems.get(globalContId).Clone());
		}
	}
	
	@Override
	public void DeselectAll()
	{
		// On the UI thread, unchecks the checkbox in every row of the list; a child that is not a
		// LinearLayout or has no such checkbox throws and is skipped.
		final LinearLayout ll = (LinearLayout)Resources.getActivity().findViewById(R.id.opt_advanced_list_inv);
		Resources.getActivity().runOnUiThread(new Runnable()
		{
			public void run()
			{
				for(int i=0; i<ll.getChildCount(); ++i)
				{
					try
					{
						CheckBox cBox = (CheckBox) ((LinearLayout)(ll.getChildAt(i))).findViewById(R.id.opt_crippledcontacts_checkbox);
						cBox.setChecked(false);
					}
					catch(Exception ex)
					{
						
					}
				}
			}
		});
	}
	
	@Override
	public void SelectAll()
	{
		// Same walk as DeselectAll, but checks every row.
		final LinearLayout ll = (LinearLayout)Resources.getActivity().findViewById(R.id.opt_advanced_list_inv);
		Resources.getActivity().runOnUiThread(new Runnable()
		{
			public void run()
			{
				for(int i=0; i<ll.getChildCount(); ++i)
				{
					try
					{
						CheckBox cBox = (CheckBox) ((LinearLayout)(ll.getChildAt(i))).findViewById(R.id.opt_crippledcontacts_checkbox);
						cBox.setChecked(true);
					}
					catch(Exception ex)
					{
						
					}
				}
			}
		});
	}
	
	@Override
	public HeaderType GetHeaderType()
	{
		return HeaderType.Simple;
	}
	
	@Override
	public String GetHeaderTitle()
	{
		return Resources.getString(R.string.opt_steps_crippledcontacts);
	}
	
	@Override
	public String GetHeaderDescription()
	{
		return Resources.getString(R.string.opt_screentext_crippledcontacts);
	}
	
	@Override
	public String GetHeaderShortDescription()
	{
		return Resources.getString(R.string.opt_screentext_crippledcontacts_short);
	}
	
	@Override
	public String GetLoadingMessage()
	{
		return Resources.getString(R.string.opt_screentext__searchingcrippledcontacts);
	}
	
	@Override
	public void SetHeader(LinearLayout header)
	{
		TextView textv = (TextView) header.findViewById(R.id.opt__header_found);
		// Example: on page 1, with 37 slots consumed and 250 found, the header reads "101-137 of
		// 250"; slots passed over for deleted items count toward the upper bound.
		textv.setText(GetItemsName()+" "+GetItemsCurrentFrom()+"-"+GetItemsCurrentTo()+" "+Resources.getString(R.string.opt_header_of)+" "+GetItemsTotal());
	}
	
	@Override
	public int GetLayoutId()
	{
		return R.layout.opt_crippledcontacts;
	}
	
	@Override
	public int GetItemsListId()
	{
		return R.id.opt_advanced_list_inv;
	}
	
	@Override
	public int GetItemsCurrentFrom()
	{
		return curPage*100+1;
	}
	
	@Override
	public int GetItemsCurrentTo()
	{
		return curPage*100+curCont;
	}
	
	@Override
	public int GetItemsTotal()
	{
		return internalData.crippledFound;
	}
	
	@Override
	public String GetItemsName()
	{
		return Resources.getString(R.string.opt_header_itemsBeg);
	}
	
	@Override
	public boolean GetButtonBack()
	{
		return curPage>0;
	}
	
	@Override
	public boolean GetButtonCancel()
	{
		return true;
	}
	
	@Override
	public boolean GetButtonNext()
	{
		return true;
	}
	
	@Override
	public boolean GetButtonSkip()
	{
		return true;
	}
	
	@Override
	public boolean AllowNext()
	{
		return true;
	}
	
	@Override
	public int AllowCancelledText()
	{
		return 0;
	}
	
	@Override
	public int GetToolboxDrawable()
	{
		return -1;
	}
	
	@Override
	public void ResetStep()
	{
		// Rewinds the cursor to the first page without touching the found list, backups or
		// counters.
		curPage = 0;
		curCont = 0;
	}
	
	private void ProcessIsCrippled(int globalContId, boolean firstTime)
	{
		Contact cont = internalData.mContacts[globalContId];
		// bCrippled decides whether the contact is listed, bChecked is the row's initial checkbox
		// state, bRed highlights a one-character display name, and bTheNumber records that a
		// failed phone matched the stricter pattern below.
		boolean bCrippled = false;
		boolean bChecked = true;
		boolean bRed = false;
		boolean bTheNumber = false;
		int i;
		// Holds one entry per validated phone, then one per email, in iteration order.
		// PrepareContactItem reads it back with a single iterator, so both methods must skip the
		// same entries: deleted phones, type 7 phones and deleted emails.
		List<Boolean> rowCrippled = new ArrayList<Boolean>();
		// Only a display name of exactly one character is flagged; an empty one passes this check.
		if(!CommonMethods.IsEmpty(cont.displayNameX) && cont.displayNameX.length() <= 1)
		{
			bCrippled = true;
			bChecked = false;
			bRed = true;
		}
		// Exactly one character, or anything HasWrongCharacters rejects, flags the name and
		// unchecks the row; a null or empty name is left alone.
		if(cont.mFirstNameX != null && ((cont.mFirstNameX.length()>0 && cont.mFirstNameX.length() <= 1) || CommonMethods.HasWrongCharacters(cont.mFirstNameX)))
		{
			bCrippled = true;
			bChecked = false;
		}
		if(cont.mLastNameX != null && ((cont.mLastNameX.length()>0 && cont.mLastNameX.length() <= 1) || CommonMethods.HasWrongCharacters(cont.mLastNameX)))
		{
			bCrippled = true;
			bChecked = false;
		}
		// phones of type 7 are not validated
		for(i=0; i<cont.mPhones.size(); ++i)
		{
			if(cont.mPhones.get(i).deleted || cont.mPhones.get(i).type==7)
				continue;
			String number = cont.mPhones.get(i).numberNorm;
			if(CommonMethods.IsGoodNumber(number) == false)
			{
				bCrippled = true;
				rowCrippled.add(true);
				// A failed number that starts with '+', has 3 or 4 characters, or has more than 15
				// unchecks the row and sets bTheNumber; a failed 8-digit number does neither.
				if(number.length()>0 && (number.charAt(0)=='+' || number.length()==4 || number.length()==3 || number.length() > 15))
				{
					bChecked = false;
					bTheNumber = true;
				}
				// Any other failed phone checks the row again, even if a name rule unchecked it,
				// unless an earlier phone already set bTheNumber.
				if(!bChecked && !bTheNumber)
					bChecked = true;
			}
			else
				rowCrippled.add(false);
		}
		for(i=0; i<cont.mEmails.size(); ++i)
		{
			if(cont.mEmails.get(i).deleted)
				continue;
			String email = cont.mEmails.get(i).data;
			if(CommonMethods.IsGoodEmail(email) == false)
			{
				bCrippled = true;
				rowCrippled.add(true);
				// A bad email checks the row again under the same condition.
				if(!bChecked && !bTheNumber)
					bChecked = true;
			}
			else
				rowCrippled.add(false);
		}
		// On the first pass only flagged contacts are recorded; on regeneration the item is always
		// rebuilt.
		if(bCrippled || firstTime == false)
		{
			if(firstTime)
			{
				// The contact takes the next local index, and its state before any edit is saved
				// for RestoreContactsPage.
				internalData.contactIdLocalGlobal.put(internalData.crippledFound, globalContId);
				internalData.crippledFound++;
				internalData.backupContacts.put(globalContId, cont.Clone());
			}
			PrepareContactItem(globalContId, bChecked, rowCrippled, bRed, firstTime);
		}
	}
	
	private void PrepareContactItem(int globalContId, boolean checked, List<Boolean> rowCrippled, boolean displayRed, boolean firstTime)
	{
		Contact cont = internalData.mContacts[globalContId];
		int tableId = -1;
		// Slot within its 100-row page: the 150th flagged contact (crippledFound 150) gets tableId
		// 49. A regenerated item keeps its old slot.
		if(firstTime)
			tableId = (internalData.crippledFound-1) % 100;
		else
			tableId = internalData.contactItems.get(globalContId).tableId;
		// An empty displayNameX shows the opt_text_empty string in angle brackets; otherwise the
		// displayName field is shown.
		ContactItem cItem = new ContactItem(tableId, CommonMethods.IsEmpty(cont.displayNameX)?"<"+Resources.getString(R.string.opt_text_empty)+">":cont.displayName, displayRed);
		int iterator = 0;
		int i = 0;
		if(cont.mPhones != null)
		{
			for(i=0; i<cont.mPhones.size(); ++i)
			{
				if(cont.mPhones.get(i).deleted)
					continue;
				boolean crippled = false;
				// Type 7 phones were not validated and consume no rowCrippled entry, so they are
				// always shown unflagged.
				if(cont.mPhones.get(i).type != 7)
				{
					crippled = rowCrippled.get(iterator);
					iterator++;
				}
				// Each row records a kind code, the index into its source list (-1 for single
				// fields) and the shown text; phones show number, while validation used
				// numberNorm.
				cItem.rows.add(new ContactItemRow(0, i, cont.mPhones.get(i).number, crippled));
			}
		}
		if(cont.mEmails != null)
		{
			for(i=0; i<cont.mEmails.size(); ++i)
			{
				if(cont.mEmails.get(i).deleted)
					continue;
				cItem.rows.add(new ContactItemRow(1, i, cont.mEmails.get(i).data, rowCrippled.get(iterator)));
				iterator++;
			}
		}
		if(!CommonMethods.IsEmpty(cont.mNamePrefix))
			cItem.rows.add(new ContactItemRow(13, -1, cont.mNamePrefix, false));
		if(!CommonMethods.IsEmpty(cont.mNameSuffix))
			cItem.rows.add(new ContactItemRow(14, -1, cont.mNameSuffix, false));
		// Name rows show the plain field but are flagged from the X field by length alone, not by
		// HasWrongCharacters.
		if(!CommonMethods.IsEmpty(cont.mFirstNameX))
			cItem.rows.add(new ContactItemRow(16, -1, cont.mFirstName, cont.mFirstNameX.length() <= 1));
		if(!CommonMethods.IsEmpty(cont.mLastNameX))
			cItem.rows.add(new ContactItemRow(17, -1, cont.mLastName, cont.mLastNameX.length() <= 1));
		if(!CommonMethods.IsEmpty(cont.mMiddleNameX))
			cItem.rows.add(new ContactItemRow(15, -1, cont.mMiddleName, cont.mMiddleNameX.length() <= 1));
		if(cont.mAddresses != null)
		{
			for(i=0; i<cont.mAddresses.size(); ++i)
			{
				if(cont.mAddresses.get(i).deleted)
					continue;
				cItem.rows.add(new ContactItemRow(2, i, cont.mAddresses.get(i).toFormatted(), false));
				CommonMethods.PrepareContactItemAddress(cont, cItem, i, false);
			}
		}
		if(cont.mOrganizations != null)
		{
			for(i=0; i<cont.mOrganizations.size(); ++i)
			{
				if(cont.mOrganizations.get(i).deleted)
					continue;
				cItem.rows.add(new ContactItemRow(4, i, cont.mOrganizations.get(i).toFormatted(), false));
			}
		}
		if(cont.mRelatives != null)
		{
			for(i=0; i<cont.mRelatives.size(); ++i)
			{
				if(cont.mRelatives.get(i).deleted)
					continue;
				cItem.rows.add(new ContactItemRow(5, i, cont.mRelatives.get(i).mName, false));
			}
		}
		if(cont.mWebsites != null)
		{
			for(i=0; i<cont.mWebsites.size(); ++i)
			{
				if(cont.mWebsites.get(i).deleted)
					continue;
				cItem.rows.add(new ContactItemRow(6, i, cont.mWebsites.get(i).mURL, false));
			}
		}
		if(cont.mIMs != null)
		{
			for(i=0; i<cont.mIMs.size(); ++i)
			{
				if(cont.mIMs.get(i).deleted)
					continue;
				cItem.rows.add(new ContactItemRow(7, i, cont.mIMs.get(i).data, false));
			}
		}
		if(!CommonMethods.IsEmpty(cont.mAnniversary))
			cItem.rows.add(new ContactItemRow(9, -1, cont.mAnniversary, false));
		if(!CommonMethods.IsEmpty(cont.mBirthday))
			cItem.rows.add(new ContactItemRow(10, -1, cont.mBirthday, false));
		if(!CommonMethods.IsEmpty(cont.mNickname))
			cItem.rows.add(new ContactItemRow(11, -1, cont.mNickname, false));
		if(!CommonMethods.IsEmpty(cont.notes))
			cItem.rows.add(new ContactItemRow(12, -1, cont.notes, false));
		// The computed preselection is stored. On the first pass a Clone() of the item is also
		// kept for RestoreContactsPage.
		cItem.checked = checked;
		internalData.contactItems.put(globalContId, cItem);
		if(firstTime)
			internalData.backupContactItems.put(globalContId, cItem.Clone());
	}
}
