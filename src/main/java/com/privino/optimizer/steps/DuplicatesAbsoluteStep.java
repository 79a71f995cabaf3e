/*
 * Finds contacts whose data is wholly contained in another contact and shows them page by page as
 * groups for the user to confirm. ProcessContacts must run first. It marks candidate contacts,
 * compares every candidate pair with CompareContactDuplicitiesAbsolute and merges matched contacts
 * into groups under a leader index. It stores the groups, the per-leader match marks and the
 * counts in the shared InternalData. GetNextPageItem then hands out one row or separator per call,
 * driven by the cursor fields that NextPage, BackPage, SkipStep and ResetStep move or reset, and
 * it caches each built row with backups so SkipStep can restore them.
 */
package com.privino.optimizer.steps;

import android.app.Dialog;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.privino.optimizer.CommonMethods;
import com.privino.optimizer.InternalData;
import com.privino.optimizer.Optimizer;
import com.privino.optimizer.R;
import com.privino.optimizer.Resources;
import com.privino.optimizer.Variables;
import com.privino.optimizer.common.baseitem.BaseAddress;
import com.privino.optimizer.common.baseitem.BaseEmail;
import com.privino.optimizer.common.baseitem.BaseIM;
import com.privino.optimizer.common.baseitem.BaseOrganization;
import com.privino.optimizer.common.baseitem.BasePhone;
import com.privino.optimizer.common.baseitem.BaseRelative;
import com.privino.optimizer.common.baseitem.BaseWebsite;
import com.privino.optimizer.common.baseitem.Contact;
import com.privino.optimizer.common.baseitem.ContactItem;
import com.privino.optimizer.common.baseitem.ContactItemRow;

import java.util.ArrayList;
import java.util.Hashtable;

public class DuplicatesAbsoluteStep implements IStep
{
	/**
	 * Shared store set by InitializeStep; every other method reads and writes it, so
	 * InitializeStep must be called before any of them.
	 */
	InternalData internalData;
	
	/**
	 * Cursor into the grouped results: curPage counts pages of DUPLICITIES_ABSOLUTE_PAGING groups,
	 * curGroup is the group within the page and curCont the next contact within that group, giving
	 * the global group index curPage*paging+curGroup.
	 */
	int curPage = 0;
	int curGroup = 0;
	int curCont = 0;
	
	/**
	 * Contact indexes of the group at the cursor, leader first; reloaded whenever the cursor moves
	 * to another group.
	 */
	Integer[] curGroupContIds;
	
	@Override
	public void InitializeStep(InternalData internalData)
	{
		this.internalData = internalData;
	}

	@Override
	public void ProcessContacts()
	{
		// Group contacts
		internalData.absoluteFound = 0;
		internalData.absolutePrepared = 0;
		internalData.absoluteProcessed = 0;
		internalData.ClearLists();
		int a, b;
		
		// Candidate array: holds the contact's own index when it may belong to a group, -1 when
		// neither nearest non-deleted neighbour in array order shares its label
		// (case-insensitive), and -2 when it is deleted or its check threw. Only neighbours are
		// looked at, so a contact whose label differs from both live neighbours is never compared
		// at all.
		Integer[] mDuplicityGroupLeaders = new Integer[internalData.mContacts.length];
		for(a = 0; a < internalData.mContacts.length; a++)
		{
			// Progress is reported once every CommonMethods.progressUpdateItems contacts.
			if(a%CommonMethods.progressUpdateItems == 0)
				Optimizer.SetProgressBar(a);
			
			try
			{
				if(!internalData.mContacts[a].deleted)
				{
					boolean disable = true;
					int aaa;
					// A contact is only compared when the nearest non-deleted neighbour has the same label
					aaa = a-1;
					if(aaa>=0)
						while(internalData.mContacts[aaa].deleted)
						{
							aaa--;
							if(aaa<0)
								break;
						}
					if(aaa>=0 && internalData.mContacts[aaa].getLabelX().equalsIgnoreCase(internalData.mContacts[a].getLabelX()))
						disable = false;
					if(disable)
					{
						// No match behind, so walk forward over deleted contacts the same way and
						// test the next live one.
						aaa = a;
						if((aaa+1) < internalData.mContacts.length)
							do
							{
								if(internalData.mContacts[aaa+1].deleted)
									aaa++;
								else
									break;
							}
							while(aaa<internalData.mContacts.length);
						if(aaa < internalData.mContacts.length-1 && internalData.mContacts[aaa+1].getLabelX().equalsIgnoreCase(internalData.mContacts[a].getLabelX()))
							disable = false;
					}
					if(disable)
						mDuplicityGroupLeaders[a] = -1;
					else
						mDuplicityGroupLeaders[a] = a;
				}
				else
					mDuplicityGroupLeaders[a] = -2;
			}
			catch(Exception exc)
			{
				mDuplicityGroupLeaders[a] = -2;
			}
		}
		// Group id per contact: starts as its own index, and when a group is absorbed every entry
		// carrying its old id is rewritten to the absorbing leader's id; -2 marks deleted
		// contacts.
		Integer[] mDuplicityGroupMembership = new Integer[internalData.mContacts.length];
		for(a = 0; a < internalData.mContacts.length; a++)
		{
			if(!internalData.mContacts[a].deleted)
				mDuplicityGroupMembership[a] = a;
			else
				mDuplicityGroupMembership[a] = -2;
		}
		
		// Member count per leader, starting at 1 for itself and set to 0 once that contact is
		// absorbed into another group.
		Integer[] mDuplicityGroupSizes = new Integer[internalData.mContacts.length];
		for(a = 0; a < internalData.mContacts.length; a++)
		{
			mDuplicityGroupSizes[a] = 1;
		}

		// Maps each current leader index to its merged mark array from
		// CompareContactDuplicitiesAbsolute; PrepareAbsoluteDuplicitiesContactItem reads it to
		// flag the leader's rows.
		internalData.duplicityLeadersReds = new Hashtable<Integer, Integer[]>();
		
		// Check if exists any duplicity leader contacts
		Optimizer.ChangeProgressDialog(Resources.getString(R.string.opt_screentext__searchingabsoluteduplicities), mDuplicityGroupLeaders.length);
		int aPos;
		int bPos;
		int aMem;
		int bMem;
		// Compares each candidate pair once (b greater than a), in both directions. When b is
		// contained in a, b's group joins a's; when a is contained in b, a's group joins b's and a
		// is retired, which ends its inner loop. Example: candidates 3, 4, 5 where 4 is contained
		// in 3 and 3 in 5: pair (3,4) moves 4 into group 3 (size 2), then pair (3,5) moves 3 and 4
		// into group 5 (size 3) and sets size[3] to 0.
		for(a = 0; a < mDuplicityGroupLeaders.length; a++)
		{
			if(a%CommonMethods.progressUpdateItems == 0)
				Optimizer.SetProgressBar(a);
			// we don't want to compare it to itself (of-course..)
			try
			{
			for(b = a+1; b < mDuplicityGroupLeaders.length; b++)
			{
				// aPos equals a whenever it is non-negative, because candidates store their own
				// index; it is re-read each pass so a retired a stops the loop.
				aPos = mDuplicityGroupLeaders[a];
				// If position of contact isn't positive number then stop
				if(aPos <= -1)
					break;
				
				bPos = mDuplicityGroupLeaders[b];
				// If position of contact isn't positive number then continue...
				if(bPos <= -1)
					continue;
				
				// Non-null means every non-deleted item of contact bPos has a match in contact
				// aPos.
				Integer[] duplicityItems = CompareContactDuplicitiesAbsolute(aPos, bPos);
				
				if(duplicityItems!=null)
				{
					// Duplicate positive item, because we want to merge it later to existing and also existing can have its occurence later (which it has)
					internalData.duplicityLeadersReds.remove(bPos);
					// b stops being a leader, so its marks are dropped; any marks a already holds
					// are combined with the new array by CommonMethods.UnityDuplicities before the
					// new array is stored.
					if(internalData.duplicityLeadersReds.containsKey(aPos))
						CommonMethods.UnityDuplicities(duplicityItems, internalData.duplicityLeadersReds.get(aPos));
					internalData.duplicityLeadersReds.put(aPos, duplicityItems);
					
					bMem = mDuplicityGroupMembership[bPos];
					aMem = mDuplicityGroupMembership[aPos];
					
					// Duplicate contact in group, which we don't process anymore, so we set it to -2 to recognize it
					mDuplicityGroupLeaders[b] = -2;
					// Rewrites every member of b's group, b included, to a's group id and counts
					// each one into a's size.
					for(int c = 0; c < mDuplicityGroupMembership.length; c++)
						if(mDuplicityGroupMembership[c] == bMem)
						{
							mDuplicityGroupMembership[c] = aMem;
							mDuplicityGroupSizes[a]++;
						}
					mDuplicityGroupSizes[b] = 0;
				}
				else
				{
					// Check reverse (in other direction)
					duplicityItems = CompareContactDuplicitiesAbsolute(bPos, aPos);
					// Contact aPos is contained in bPos: the mirror of the branch above with roles
					// swapped, so a's group moves under b.
					if(duplicityItems != null)
					{
						// Duplicate positive item, because we want to merge it later to existing and also existing can have its occurence later (which it has)
						internalData.duplicityLeadersReds.remove(aPos);
						if(internalData.duplicityLeadersReds.containsKey(bPos))
							CommonMethods.UnityDuplicities(duplicityItems, internalData.duplicityLeadersReds.get(bPos));
						internalData.duplicityLeadersReds.put(bPos, duplicityItems);
						
						bMem = mDuplicityGroupMembership[bPos];
						aMem = mDuplicityGroupMembership[aPos];
						
						// Duplicate contact in group, which we don't process anymore, so we set it to -2 to recognize it
						mDuplicityGroupLeaders[a] = -2;
						for(int c = 0; c < mDuplicityGroupMembership.length; c++)
							if(mDuplicityGroupMembership[c] == aMem)
							{
								mDuplicityGroupMembership[c] = bMem;
								mDuplicityGroupSizes[b]++;
							}
						mDuplicityGroupSizes[a] = 0;
					}
				}
			}
			}
			catch(Exception exc)
			{
				// Any exception ends the comparisons for this a; pairs already merged stay merged.
				;
			}
		}
		
		// Setting internal variables
		internalData.duplicityGroups = new ArrayList<Integer[]>();
		for(a = 0; a < mDuplicityGroupSizes.length; a++)
		{
			try
			{
			// Contacts in group
			if(mDuplicityGroupSizes[a] > 1)
			{
				ArrayList<Integer> elementIds = new ArrayList<Integer>();
				// Equals a here, because a contact whose size is above 1 was never retired.
				int leaderId = mDuplicityGroupLeaders[a];
				elementIds.add(leaderId);
				for(b = 0; b < mDuplicityGroupMembership.length; b++)
				{
					// Don't allow more than 100 duplicities in one group
					if(b==leaderId || elementIds.size()>=100)
						continue;
					// Other members are added in ascending index order.
					if(mDuplicityGroupMembership[b] == a)
						elementIds.add(b);
				}
				internalData.duplicityGroups.add(elementIds.toArray(new Integer[0]));
				internalData.absoluteFound += elementIds.size()-1;
			}
			}
			catch(Exception exc)
			{
				;
			}
		}
		
		// Paging
		Variables.DUPLICITIES_ABSOLUTE_PAGING = Math.round(100/((internalData.absoluteFound+internalData.duplicityGroups.size())/(float)internalData.duplicityGroups.size()));
		Variables.DUPLICITIES_ABSOLUTE_PAGING++;
		
		// Until FinalizeStep or SkipStep set it again, every found duplicate counts as prepared.
		internalData.absolutePrepared = internalData.absoluteFound;
		// Primes the cursor with the first group; GetNextPageItem returns null before reading it
		// when nothing was found.
		if(internalData.absoluteFound > 0)
			curGroupContIds = internalData.duplicityGroups.get(0);
	}
	
	@Override
	public void LongClick(int globalContId, int group)
	{
		// Shows a two-option dialog whose actions check or uncheck every row of the visible list.
		Dialog dialog = new Dialog(Resources.getActivity());
		try
		{			
			dialog.setContentView(R.layout.opt_dialog_longclick_2items);
			dialog.setCancelable(true);
			dialog.setTitle(Resources.getString(R.string.opt_longclick_headertext));
			dialog.getWindow().setLayout(LinearLayout.LayoutParams.FILL_PARENT , LinearLayout.LayoutParams.WRAP_CONTENT);
			dialog.show();
			
			((TextView)(dialog.findViewById(R.id.opt_dialog_longclick_2items_selectall))).setOnClickListener(new View.OnClickListener()
			{
					@Override
					public void onClick(View v)
					{
						// The action runs only when Optimizer.StartAlertDialog() returns false,
						// and Optimizer.StopAlertDialog() follows once the dialog is dismissed.
						if(!Optimizer.StartAlertDialog())
						{
							SelectAll();
							dialog.dismiss();
							Optimizer.StopAlertDialog();
						}
					}
	        });
			
			((TextView)(dialog.findViewById(R.id.opt_dialog_longclick_2items_deselectall))).setOnClickListener(new View.OnClickListener()
			{
					@Override
					public void onClick(View v)
					{
						if(!Optimizer.StartAlertDialog())
						{
							DeselectAll();
							dialog.dismiss();
							Optimizer.StopAlertDialog();
						}
					}
	        });
		}
		catch(Exception exc)
		{
			// A failure while building the dialog dismisses it again.
			if(dialog != null)
				dialog.dismiss();
		}
	}
	
	@Override
	public void ShowContactEditing(int globalContId, int group)
	{
	}
	
	@Override
	public void RegenerateContactItem(int globalContId, int group)
	{
	}
	
	@Override
	public LinearLayout GetNextPageItem()
	{
		// Returns one view per call: a contact row, a separator after each group, or null when the
		// page is full or all groups were shown. Example with 2 groups per page and groups [4,7]
		// and [9,10,12]: calls yield row 4 (leader), row 7, separator, rows 9, 10, 12, separator,
		// then null with the Next button relabelled.
		LinearLayout contItem = null;
		
		if(internalData.absoluteFound == 0)
			return null;
		
		// Past the last group the Next button is relabelled OK; the change is posted to the UI
		// thread.
		if((curPage*Variables.DUPLICITIES_ABSOLUTE_PAGING+curGroup) >= internalData.duplicityGroups.size())
		{
			Resources.getActivity().runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					((Button)(Resources.getActivity().layoutDuplicates.findViewById(R.id.opt_abs_next))).setText(Resources.getString(R.string.opt_button_ok));
				}
			});
			return contItem;
		}
		// If page isn't full yet
		if(curGroup < Variables.DUPLICITIES_ABSOLUTE_PAGING)
		{
			// If there are some contacts in current group
			if(curCont < curGroupContIds.length)
			{
				int globalContId = curGroupContIds[curCont];
				// Set for every contact that gets a row; SkipStep clears it again when it restores
				// backups.
				internalData.mContacts[globalContId].finalizable = true;
				// Copies curGroup into a final so the long-click listener keeps the group this row
				// was built for.
				final int ccurGroup = curGroup;
				// The first contact of a group is its leader; curCont is passed as the row id and
				// then advanced.
				contItem = PrepareAbsoluteDuplicitiesContactItem(globalContId, (curCont==0)?true:false/* leader */, curCont++);
				contItem.setOnLongClickListener(new View.OnLongClickListener()
				{
					@Override
					public boolean onLongClick(View arg0)
					{
						DuplicatesAbsoluteStep.this.LongClick(globalContId, ccurGroup);
						return true;
					}
				});
				
			}
			// If there aren't any, then create separator and load next group
			else
			{
				// Group exhausted: advance, and load the next group only if it exists and still
				// fits on this page; otherwise the old ids remain but the next call returns null
				// before reading them.
				curGroup++;
				if((curPage*Variables.DUPLICITIES_ABSOLUTE_PAGING+curGroup) < internalData.duplicityGroups.size() && curGroup < Variables.DUPLICITIES_ABSOLUTE_PAGING)
					curGroupContIds = internalData.duplicityGroups.get((curPage*Variables.DUPLICITIES_ABSOLUTE_PAGING+curGroup));
				curCont = 0;
				contItem = CommonMethods.GetSeparator(1);
			}
		}
		
		return contItem;
	}
	
	@Override
	public boolean NextPage()
	{
		boolean canGoNext = false;
		
		// Moves to the first group of the next page; returns false when that page would start past
		// the last group, leaving curPage advanced and the cursor at its start.
		curPage++;
		curGroup = 0;
		curCont = 0;
		if(Variables.DUPLICITIES_ABSOLUTE_PAGING*curPage < internalData.duplicityGroups.size())
		{
			curGroupContIds = internalData.duplicityGroups.get((curPage*Variables.DUPLICITIES_ABSOLUTE_PAGING+curGroup));
			canGoNext = true;
		}
		return canGoNext;
	}
	
	@Override
	public boolean SkipPage()
	{
		return false;
	}
	
	@Override
	public boolean BackPage()
	{
		// Steps back one page and restores the Next label; curPage is clamped at 0 if it went
		// negative, and the result is true only while an earlier page still exists.
		curPage--;
		curGroup = 0;
		curCont = 0;
		Resources.getActivity().runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				((Button)(Resources.getActivity().layoutDuplicates.findViewById(R.id.opt_abs_next))).setText(Resources.getString(R.string.opt_button_next));
			}
		});
		if(internalData.duplicityGroups.size() > 0 && curPage >= 0)
			curGroupContIds = internalData.duplicityGroups.get((curPage*Variables.DUPLICITIES_ABSOLUTE_PAGING + curGroup));
		else if(curPage < 0)
			curPage = 0;
		return (curPage>0)?true:false;
	}
	
	@Override
	public void SkipStep()
	{
		// Undoes the user's edits: each contact with an entry in contactItems gets its row and
		// contact restored from the backups taken when the row was built and is marked not
		// finalizable, then the cursor returns to the first group.
		for(int a = 0; a< internalData.mContacts.length; a++)
		{
			if(internalData.contactItems.containsKey(a))
			{
				internalData.contactItems.put(a, internalData.backupContactItems.get(a).Clone());
				internalData.mContacts[a] = internalData.backupContacts.get(a).Clone();
				internalData.mContacts[a].finalizable = false;
			}
		}
		
		curPage = 0;
		curGroup = 0;
		curCont = 0;
		if(internalData.duplicityGroups.size() > 0)
			curGroupContIds = internalData.duplicityGroups.get(0);
		internalData.absolutePrepared = internalData.absoluteFound;
	}

	@Override
	public void FinalizeStep()
	{
		// absolutePrepared takes the count returned by CommonMethods.FinalizeStepGroups.
		internalData.absolutePrepared = CommonMethods.FinalizeStepGroups(internalData, false);
	}
	
	@Override
	public void ResetStep()
	{
		curPage = 0;
		curGroup = 0;
		curCont = 0;
		if(internalData.duplicityGroups.size() > 0)
			curGroupContIds = internalData.duplicityGroups.get(0);
		// View changes must run on the UI thread, so the button updates are posted through
		// runOnUiThread before InternalData.UnDeleteContacts is called.
		Resources.getActivity().runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				((Button)(Resources.getActivity().layoutDuplicates.findViewById(R.id.opt_abs_next))).setText(Resources.getString(R.string.opt_button_next));
				((Button)(Resources.getActivity().layoutDuplicates.findViewById(R.id.opt_abs_back))).setVisibility(View.INVISIBLE);
			}
		});
		internalData.UnDeleteContacts();
	}
	
	@Override
	public void DeselectAll()
	{
		final LinearLayout ll = (LinearLayout)Resources.getActivity().findViewById(R.id.opt_abs_list);
		Resources.getActivity().runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{				
				// Children without the checkbox, such as separators, throw inside the try and are
				// skipped.
				for(int a = 0; a<ll.getChildCount(); a++)
				{
					try
					{
						((CheckBox)((LinearLayout)ll.getChildAt(a)).findViewById(R.id.opt_duplicitiesabsolute_checkbox)).setChecked(false);
					}
					catch(Exception exc)
					{
						;
					}
				}
			}
		});
	}
	
	@Override
	public void SelectAll()
	{
		final LinearLayout ll = (LinearLayout)Resources.getActivity().findViewById(R.id.opt_abs_list);
		Resources.getActivity().runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				// Checks every row except the first one after a separator, so each group's leader
				// stays unchecked, as in the initial state. A child without the checkbox throws,
				// which marks the next row as a leader; starting at true covers the first group.
				// Example: leader, member, separator, leader, member become off, on, skipped, off,
				// on.
				boolean separatorprev = true;
				for(int a = 0; a<ll.getChildCount(); a++)
				{
					try
					{
						CheckBox chb0 = (CheckBox)((LinearLayout)ll.getChildAt(a)).findViewById(R.id.opt_duplicitiesabsolute_checkbox);
						chb0.setChecked(!separatorprev);
						if(separatorprev)
							separatorprev = false;
					}
					catch(Exception exc)
					{
						separatorprev = true;
					}
				}
			}
		});
	}

	@Override
	public IStep.HeaderType GetHeaderType()
	{
		return HeaderType.Simple;
	}
	
	@Override
	public String GetHeaderTitle()
	{
		return Resources.getString(R.string.opt_steps_duplicitiesabsolute);
	}
	
	@Override
	public String GetHeaderDescription()
	{
		return Resources.getString(R.string.opt_screentext_duplicitiesabsolute);
	}
	
	@Override
	public String GetHeaderShortDescription()
	{
		return null;
	}
	
	@Override
	public String GetLoadingMessage()
	{
		return Resources.getString(R.string.opt_screentext__searchingabsoluteduplicities);
	}
	
	/**
	 * Header reads name, first and last item numbers of the current position and the total, taken
	 * from the counters below.
	 */
	@Override
	public void SetHeader(LinearLayout header)
	{
		((TextView)(header.findViewById(R.id.opt__headersimple_steps))).setText(GetItemsName()+" "+GetItemsCurrentFrom()+"-"+GetItemsCurrentTo()+" "+Resources.getString(R.string.opt_header_of)+" "+GetItemsTotal());
	}
	
	@Override
	public int GetLayoutId()
	{
		return R.layout.opt_duplicitiesabsolute;
	}

	@Override
	public int GetItemsListId()
	{
		return R.id.opt_abs_list;
	}

	@Override
	public int GetItemsCurrentFrom()
	{
		// One plus the sizes of all groups on earlier pages. Example: 2 groups per page and group
		// sizes 2, 3, 4 give 1+2+3 = 6 on page 1.
		int count = 1;
		for(int a = 0; a < (curPage*Variables.DUPLICITIES_ABSOLUTE_PAGING); a++)
		{
			count += internalData.duplicityGroups.get(a).length;
		}
			
		return count;
	}

	@Override
	public int GetItemsCurrentTo()
	{
		// Sum of the sizes of every group before the cursor's group, counted from the start of the
		// whole list.
		int count = 0;
		for(int a = 0; a < (curPage*Variables.DUPLICITIES_ABSOLUTE_PAGING+curGroup); a++)
			count += internalData.duplicityGroups.get(a).length;
		return count;
	}

	@Override
	public int GetItemsTotal()
	{
		// Each group contributes its leader plus the non-leaders counted in absoluteFound, so this
		// is the number of contacts across all groups.
		return internalData.absoluteFound+internalData.duplicityGroups.size();
	}

	@Override
	public String GetItemsName()
	{
		return Resources.getString(R.string.opt_header_itemsBeg);
	}

	@Override
	public boolean GetButtonBack()
	{
		return (curPage>0);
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
		return false;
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
		return 0;
	}

	/**
	 * Returns a mark array when every compared field and every non-deleted list item of the second
	 * contact is matched in the first, otherwise null; only the first contact may hold extra list
	 * items.
	 */
	private Integer[] CompareContactDuplicitiesAbsolute(int generalContId1, int generalContId2)
	{
		int iterator;
		Contact c1 = internalData.mContacts[generalContId1];
		Contact c2 = internalData.mContacts[generalContId2];
		
		// If contact to check for duplicates contains more data than compare contact, return null
		if(c2.mPhones.size()>c1.mPhones.size())
			return null;
		// The same size test repeats for each list; the sizes include deleted items, so a second
		// contact with more entries in any list is rejected before any string is compared.
		if(c2.mEmails.size()>c1.mEmails.size())
			return null;
		if(c2.mAddresses.size()>c1.mAddresses.size())
			return null;
		if(c2.mOrganizations.size()>c1.mOrganizations.size())
			return null;
		if(c2.mRelatives.size()>c1.mRelatives.size())
			return null;
		if(c2.mWebsites.size()>c1.mWebsites.size())
			return null;
		if(c2.mIMs.size()>c1.mIMs.size())
			return null;
		
		// Set iterator
		iterator = 7;
		// Result layout: 0 display name, 3 first, 4 last, 5 middle, 6 nickname, 1 and 2 left null;
		// from 7 one slot per item of the first contact's phones, emails, addresses,
		// organizations, relatives, websites and IMs in that order; then five slots for prefix,
		// suffix, birthday, anniversary and notes. Example: 2 phones and 1 email give length 15,
		// phones at 7-8, email at 9, prefix at 10, notes at 14.
		int bTest;
		// Initialize size of result
		Integer[] duplicates = new Integer[c1.mPhones.size()+c1.mEmails.size()+c1.mAddresses.size()+c1.mOrganizations.size()+c1.mRelatives.size()+c1.mWebsites.size()+c1.mIMs.size()+iterator+5];
		
		// Each scalar field must give a positive CompareStrings result, which is stored; zero or
		// less rejects the pair at once.
		bTest = CommonMethods.CompareStrings(c1.displayNameX, c2.displayNameX, false);
		if(bTest > 0)
			duplicates[0] = bTest;
		else
			return null;
		bTest = CommonMethods.CompareStrings(c1.mFirstNameX, c2.mFirstNameX, false);
		if(bTest > 0)
			duplicates[3] = bTest;
		else
			return null;
		bTest = CommonMethods.CompareStrings(c1.mLastNameX, c2.mLastNameX, false);
		if(bTest > 0)
			duplicates[4] = bTest;
		else
			return null;
		bTest = CommonMethods.CompareStrings(c1.mMiddleNameX, c2.mMiddleNameX, false);
		if(bTest > 0)
			duplicates[5] = bTest;
		else
			return null;
		bTest = CommonMethods.CompareStrings(c1.mNickname, c2.mNickname);
		if(bTest > 0)
			duplicates[6] = bTest;
		else
			return null;
		
		// Comparing phone numbers
		boolean exists;
		int a, b;
		// Every phone slot of the first contact starts at 2 and becomes 3 when it matches a
		// non-deleted phone of the second contact; a non-deleted phone of the second contact with
		// no match rejects the pair.
		for(a = 0; a< c1.mPhones.size(); a++)
			duplicates[iterator+a] = 2;
		for(a = 0; a < c2.mPhones.size(); a++)
		{
			// Skip deleted belongs
			if(c2.mPhones.get(a).deleted)
				continue;
			
			exists = false;
        	BasePhone c2Phone = c2.mPhones.get(a);
        	for(b = 0; b < c1.mPhones.size(); b++)
        	{
            	// Skip deleted belongs
    			if(c1.mPhones.get(b).deleted)
    				continue;
            	
	            // A match needs equal normalized number, type and label; the first matching phone
	            // ends the search.
	            if(CommonMethods.CompareStringsBool(c2Phone.numberNorm, c1.mPhones.get(b).numberNorm, false)
	                && c2Phone.type == c1.mPhones.get(b).type
	                && CommonMethods.CompareStringsBool(c2Phone.label, c1.mPhones.get(b).label))
	            {
	                exists = true;
					duplicates[iterator+b] = 3;
	                break;
	            }
        	}
	        if((!exists))
	        	return null;
		}
		// Moves to the email slots; the same preset-then-match pattern repeats for every list
		// below with its own match fields.
		iterator += c1.mPhones.size();
		// Comparing emails
		for(a = 0; a < c1.mEmails.size(); a++)
			duplicates[iterator+a] = 2;
		for(a = 0; a< c2.mEmails.size(); a++)
        {
			// Skip deleted belongs
			if(c2.mEmails.get(a).deleted)
				continue;
			
        	exists = false;
        	BaseEmail c2CM = c2.mEmails.get(a);
        	for(b = 0; b < c1.mEmails.size(); b++)
        	{
			    // Skip deleted belongs
				if(c1.mEmails.get(b).deleted)
					continue;
				
	            if(CommonMethods.CompareStringsBool(c2CM.data, c1.mEmails.get(b).data, false)
	                && c2CM.type == c1.mEmails.get(b).type
	                && CommonMethods.CompareStringsBool(c2CM.label, c1.mEmails.get(b).label))
	            {
	                exists = true;
					duplicates[iterator+b] = 3;
	                break;
	            }
        	}
        	if((!exists))
        		return null;
        }
		iterator += c1.mEmails.size();
		// Comparing addresses
		for(a = 0; a < c1.mAddresses.size(); a++)
			duplicates[iterator+a] = 2;
		for(a = 0; a < c2.mAddresses.size(); a++)
        {
			// Skip deleted belongs
			if(c2.mAddresses.get(a).deleted)
				continue;
			
        	exists = false;
        	BaseAddress c2Add = c2.mAddresses.get(a);
        	for(b = 0; b < c1.mAddresses.size(); b++)
        	{
			    // Skip deleted belongs
				if(c1.mAddresses.get(b).deleted)
					continue;
				
				// Addresses match on their formatted text alone.
				if(CommonMethods.CompareStringsBool(c2Add.toFormatted(), c1.mAddresses.get(b).toFormatted()))
	            {
	                exists = true;
					duplicates[iterator+b] = 3;
	                break;
	            }
			}
            if((!exists))
            	return null;
        }
		iterator += c1.mAddresses.size();
		for(a = 0; a < c1.mOrganizations.size(); a++)
			duplicates[iterator+a] = 2;
		for(a = 0; a < c2.mOrganizations.size(); a++)
        {
			// Skip deleted belongs
			if(c2.mOrganizations.get(a).deleted)
				continue;
			
			exists = false;
        	BaseOrganization c2Org = c2.mOrganizations.get(a);
        	for(b = 0; b < c1.mOrganizations.size(); b++)
        	{
			    // Skip deleted belongs
				if(c1.mOrganizations.get(b).deleted)
					continue;
				
				// Organizations match on formatted text and type.
				if(CommonMethods.CompareStringsBool(c2Org.toFormatted(), c1.mOrganizations.get(b).toFormatted()) && c2Org.type == c1.mOrganizations.get(b).type)
	            {
	            	exists = true;
					duplicates[iterator+b] = 3;
	            	break;
	            }
        	}
        	if(!exists)
        		return null;
        }
		iterator += c1.mOrganizations.size();
		for(a = 0; a < c1.mRelatives.size(); a++)
			duplicates[iterator+a] = 2;
		for(a = 0; a < c2.mRelatives.size(); a++)
        {
			// Skip deleted belongs
			if(c2.mRelatives.get(a).deleted)
				continue;
			
			exists = false;
        	BaseRelative c2Rel = c2.mRelatives.get(a);
        	for(b = 0; b < c1.mRelatives.size(); b++)
        	{
			    // Skip deleted belongs
				if(c1.mRelatives.get(b).deleted)
					continue;
				
				if(CommonMethods.CompareStringsBool(c2Rel.mName, c1.mRelatives.get(b).mName)
					&& c2Rel.mType == c1.mRelatives.get(b).mType
					&& CommonMethods.CompareStringsBool(c2Rel.mLabel, c1.mRelatives.get(b).mLabel))
	            {
	            	exists = true;
					duplicates[iterator+b] = 3;
					break;
	            }
        	}
        	if(!exists)
				return null;
        }
		iterator += c1.mRelatives.size();
		// Comparing websites
		for(a = 0; a < c1.mWebsites.size(); a++)
			duplicates[iterator+a] = 2;
		for(a = 0; a < c2.mWebsites.size(); a++)
        {
			// Skip deleted belongs
			if(c2.mWebsites.get(a).deleted)
				continue;
			
			exists = false;
        	BaseWebsite c2Web = c2.mWebsites.get(a);
        	for(b = 0; b < c1.mWebsites.size(); b++)
        	{
			    // Skip deleted belongs
				if(c1.mWebsites.get(b).deleted)
					continue;
				
    			if(CommonMethods.CompareStringsBool(c2Web.mURL, c1.mWebsites.get(b).mURL)
    				&& c2Web.mType == c1.mWebsites.get(b).mType
    				&& CommonMethods.CompareStringsBool(c2Web.mLabel, c1.mWebsites.get(b).mLabel))
	            {
	            	exists = true;
					duplicates[iterator+b] = 3;
	            	break;
	            }
        	}
        	if(!exists)
	        	return null;
        }
		iterator += c1.mWebsites.size();
		// Comparing IMs
		for(a = 0; a < c1.mIMs.size(); a++)
			duplicates[iterator+a] = 2;
		for(a = 0; a < c2.mIMs.size(); a++)
        {
			// Skip deleted belongs
			if(c2.mIMs.get(a).deleted)
				continue;
			
			exists = false;
        	BaseIM c2IM = c2.mIMs.get(a);
        	for(b = 0; b < c1.mIMs.size(); b++)
        	{
			    // Skip deleted belongs
				if(c1.mIMs.get(b).deleted)
					continue;
				
				// IMs must agree on data, type, protocol, label and custom protocol.
				if(CommonMethods.CompareStringsBool(c2IM.data, c1.mIMs.get(b).data)
					&& c2IM.type == c1.mIMs.get(b).type
        			&& c2IM.protocol == c1.mIMs.get(b).protocol
        			&& CommonMethods.CompareStringsBool(c2IM.label, c1.mIMs.get(b).label)
        			&& CommonMethods.CompareStringsBool(c2IM.customProtocol, c1.mIMs.get(b).customProtocol))
	            {
	            	exists = true;
					duplicates[iterator+b] = 3;
					break;
	            }
        	}
        	if(!exists)
	        	return null;
        }
		// iterator now points at the first trailing slot, the same position
		// PrepareAbsoluteDuplicitiesContactItem computes as duplicatesEnd.
		iterator += c1.mIMs.size();
		
		bTest = CommonMethods.CompareStrings(c1.mNamePrefix, c2.mNamePrefix);
		if(bTest > 0)
			duplicates[iterator++] = bTest;
		else
			return null;
		bTest = CommonMethods.CompareStrings(c1.mNameSuffix, c2.mNameSuffix);
		if(bTest > 0)
			duplicates[iterator++] = bTest;
		else
			return null;
		bTest = CommonMethods.CompareStrings(c1.mBirthday, c2.mBirthday);
		if(bTest > 0)
			duplicates[iterator++] = bTest;
		else
			return null;
		bTest = CommonMethods.CompareStrings(c1.mAnniversary, c2.mAnniversary);
		if(bTest > 0)
			duplicates[iterator++] = bTest;
		else
			return null;
		bTest = CommonMethods.CompareStrings(c1.notes, c2.notes);
		if(bTest > 0)
			duplicates[iterator++] = bTest;
		else
			return null;
		
		return duplicates;
	}

	/**
	 * Builds or reuses the row view for one contact; a new item is stored in contactItems together
	 * with backup clones of the contact and the item before it is inflated.
	 */
	private LinearLayout PrepareAbsoluteDuplicitiesContactItem(int generalContId, boolean leader, int tbId)
	{
		LinearLayout result;
		Contact cont = internalData.mContacts[generalContId];
		ContactItem cItem;
		int a;
		
		// Reusing the cached item keeps the user's edits and checks when a page is shown again.
		if(internalData.contactItems.containsKey(generalContId))
			result = CommonMethods.InflateDuplicitiesTableRow(cont, internalData.contactItems.get(generalContId));
		else
		{
			// Title is the display name, or the empty-text resource in angle brackets when
			// displayNameX is empty.
			cItem = new ContactItem(tbId, (CommonMethods.IsEmpty(cont.displayNameX))?"<"+Resources.getString(R.string.opt_text_empty)+">":cont.displayName, true);
			if(leader)
			{
				// Marks stored for this leader by ProcessContacts; the index layout matches
				// CompareContactDuplicitiesAbsolute, so it relies on the leader's list sizes being
				// unchanged since then.
				Integer[] reds = internalData.duplicityLeadersReds.get(generalContId);
				int iterator = 7;
				// Start of the five trailing slots: prefix at +0, suffix +1, birthday +2,
				// anniversary +3, notes +4. A mark of 2 adds a row flagged false, 3 a row flagged
				// true, and any other value adds no row.
				int duplicatesEnd = cont.mPhones.size()+cont.mEmails.size()+cont.mAddresses.size()+cont.mOrganizations.size()+cont.mRelatives.size()+cont.mWebsites.size()+cont.mIMs.size()+iterator;
				// First name:
				if(reds[3] == 2)
				{
					cItem.rows.add(new ContactItemRow(16, -1, cont.mFirstName, false));
				}
				else if(reds[3] == 3)
					cItem.rows.add(new ContactItemRow(16, -1, cont.mFirstName, true));
				// Last name:
				if(reds[4] == 2)
				{
					cItem.rows.add(new ContactItemRow(17, -1, cont.mLastName, false));
				}
				else if(reds[4] == 3)
					cItem.rows.add(new ContactItemRow(17, -1, cont.mLastName, true));
				// Middle name:
				if(reds[5] == 2)
				{
					cItem.rows.add(new ContactItemRow(15, -1, cont.mMiddleName, false));
				}
				else if(reds[5] == 3)
					cItem.rows.add(new ContactItemRow(15, -1, cont.mMiddleName, true));
				// Prefix:
				if(reds[duplicatesEnd] == 2)
				{
					cItem.rows.add(new ContactItemRow(13, -1, cont.mNamePrefix, false));
				}
				else if(reds[duplicatesEnd] == 3)
					cItem.rows.add(new ContactItemRow(13, -1, cont.mNamePrefix, true));
				// Suffix:
				if(reds[duplicatesEnd+1] == 2)
				{
					cItem.rows.add(new ContactItemRow(14, -1, cont.mNameSuffix, false));
				}
				else if(reds[duplicatesEnd+1] == 3)
					cItem.rows.add(new ContactItemRow(14, -1, cont.mNameSuffix, true));
				ContactItemRow row;
				// Phones
				for(a = 0; a < cont.mPhones.size(); a++)
				{
					// Skip deleted belongs
					if(cont.mPhones.get(a).deleted)
						continue;
					// Item slots were preset to 2 or set to 3, so each non-deleted item gets a row
					// whose flag is true only when it was matched.
					if(reds[iterator+a]>=2)
					{
						row = new ContactItemRow(0, a, cont.mPhones.get(a).number, (reds[iterator+a]==3)?true:false);
						cItem.rows.add(row);
					}
				}
				iterator += cont.mPhones.size();
				// Emails
				for(a = 0; a < cont.mEmails.size(); a++)
				{
					// Skip deleted belongs
					if(cont.mEmails.get(a).deleted)
						continue;
					if(reds[iterator+a]>=2)
					{
						row = new ContactItemRow(1, a, cont.mEmails.get(a).data, (reds[iterator+a]==3)?true:false);
						cItem.rows.add(row);
					}
				}
				iterator += cont.mEmails.size();
				// Addresses
				for(a = 0; a < cont.mAddresses.size(); a++)
				{
					// Skip deleted belongs
					if(cont.mAddresses.get(a).deleted)
						continue;
					
					if(reds[iterator+a]>=2)
					{
						row = new ContactItemRow(2, a, cont.mAddresses.get(a).toFormatted(), (reds[iterator+a]==3)?true:false);
						cItem.rows.add(row);
						// Addresses also pass through CommonMethods.PrepareContactItemAddress with
						// the same flag.
						CommonMethods.PrepareContactItemAddress(cont, cItem, a, (reds[iterator+a]==3)?true:false);
					}
				}
				iterator += cont.mAddresses.size();
				// Organizations
				for(a = 0; a < cont.mOrganizations.size(); a++)
				{
					// Skip deleted belongs
					if(cont.mOrganizations.get(a).deleted)
						continue;
					
					if(reds[iterator+a]>=2)
					{
						row = new ContactItemRow(4, a, cont.mOrganizations.get(a).toFormatted(), (reds[iterator+a]==3)?true:false);
						cItem.rows.add(row);
					}
				}
				iterator += cont.mOrganizations.size();
				// Relatives
				for(a = 0; a < cont.mRelatives.size(); a++)
				{
					// Skip deleted belongs
					if(cont.mRelatives.get(a).deleted)
						continue;
					
					if(reds[iterator+a]>=2)
					{
						row = new ContactItemRow(5, a, cont.mRelatives.get(a).mName, (reds[iterator+a]==3)?true:false);
						cItem.rows.add(row);
					}
				}
				iterator += cont.mRelatives.size();
				// Websites
				for(a = 0; a < cont.mWebsites.size(); a++)
				{
					// Skip deleted belongs
					if(cont.mWebsites.get(a).deleted)
						continue;
					
					if(reds[iterator+a]>=2)
					{
						row = new ContactItemRow(6, a, cont.mWebsites.get(a).mURL, (reds[iterator+a]==3)?true:false);
						cItem.rows.add(row);
					}
				}
				iterator += cont.mWebsites.size();
				// IMs
				for(a = 0; a< cont.mIMs.size(); a++)
				{
					// Skip deleted belongs
					if(cont.mIMs.get(a).deleted)
						continue;
					
					if(reds[iterator+a]>=2)
					{
						row = new ContactItemRow(7, a, cont.mIMs.get(a).data, (reds[iterator+a]==3)?true:false);
						cItem.rows.add(row);
					}
				}
				iterator += cont.mIMs.size();
				
				// Anniversary
				if(reds[duplicatesEnd+3] == 2)
				{
					cItem.rows.add(new ContactItemRow(9, -1, cont.mAnniversary, false));
				}
				else if(reds[duplicatesEnd+3] == 3)
					cItem.rows.add(new ContactItemRow(9, -1, cont.mAnniversary, true));
				// Birthday
				if(reds[duplicatesEnd+2] == 2)
				{
					cItem.rows.add(new ContactItemRow(10, -1, cont.mBirthday, false));
				}
				else if(reds[duplicatesEnd+2] == 3)
					cItem.rows.add(new ContactItemRow(10, -1, cont.mBirthday, true));
				// Nickname
				if(reds[6] == 2)
				{
					cItem.rows.add(new ContactItemRow(11, -1, cont.mNickname, false));
				}
				else if(reds[6] == 3)
					cItem.rows.add(new ContactItemRow(11, -1, cont.mNickname, true));
				// Notes
				if(reds[duplicatesEnd+4] == 2)
				{
					cItem.rows.add(new ContactItemRow(12, -1, cont.notes, false));
				}
				else if(reds[duplicatesEnd+4] == 3)
					cItem.rows.add(new ContactItemRow(12, -1, cont.notes, true));
			}
			else
			{
				// First name:
				if(!CommonMethods.IsEmpty(cont.mFirstName))
					cItem.rows.add(new ContactItemRow(16, -1, cont.mFirstName, true));
				// Last name:
				if(!CommonMethods.IsEmpty(cont.mLastName))
					cItem.rows.add(new ContactItemRow(17, -1, cont.mLastName, true));
				// Middle name:
				if(!CommonMethods.IsEmpty(cont.mMiddleName))
					cItem.rows.add(new ContactItemRow(15, -1, cont.mMiddleName, true));
				// Prefix:
				if(!CommonMethods.IsEmpty(cont.mNamePrefix))
					cItem.rows.add(new ContactItemRow(13, -1, cont.mNamePrefix, true));
				// Suffix:
				if(!CommonMethods.IsEmpty(cont.mNameSuffix))
					cItem.rows.add(new ContactItemRow(14, -1, cont.mNameSuffix, true));
				// Phones
				for(a = 0; a < cont.mPhones.size(); a++)
				{
					// Skip deleted belongs
					if(cont.mPhones.get(a).deleted)
						continue;
					
					// Non-leader rows: every non-deleted, non-empty field is listed with flag
					// true, with no mark array involved.
					String append = cont.mPhones.get(a).number;
					if(!CommonMethods.IsEmpty(append))
					{
						cItem.rows.add(new ContactItemRow(0, a, append, true));
					}
				}
				// Emails
				for(a = 0; a < cont.mEmails.size(); a++)
				{
					// Skip deleted belongs
					if(cont.mEmails.get(a).deleted)
						continue;
					
					String append = cont.mEmails.get(a).data;
					if(!CommonMethods.IsEmpty(append))
					{
						cItem.rows.add(new ContactItemRow(1, a, append, true));
					}
				}
				// Addresses
				for(a = 0; a < cont.mAddresses.size(); a++)
				{
					// Skip deleted belongs
					if(cont.mAddresses.get(a).deleted)
						continue;
					
					String append = cont.mAddresses.get(a).toFormatted();
					if(!CommonMethods.IsEmpty(append))
					{
						cItem.rows.add(new ContactItemRow(2, a, append, true));
						CommonMethods.PrepareContactItemAddress(cont, cItem, a, true);
					}
				}
				// Organizations
				for(a = 0; a < cont.mOrganizations.size(); a++)
				{
					// Skip deleted belongs
					if(cont.mOrganizations.get(a).deleted)
						continue;
					
					String append = cont.mOrganizations.get(a).toFormatted();
					if(!CommonMethods.IsEmpty(append))
					{
						cItem.rows.add(new ContactItemRow(4, a, append, true));
					}
				}
				// Relatives
				for(a = 0; a < cont.mRelatives.size(); a++)
				{
					// Skip deleted belongs
					if(cont.mRelatives.get(a).deleted)
						continue;
					
					String append = cont.mRelatives.get(a).mName;
					if(!CommonMethods.IsEmpty(append))
					{
						cItem.rows.add(new ContactItemRow(5, a, append, true));
					}
				}
				// Websites
				for(a = 0; a < cont.mWebsites.size(); a++)
				{
					// Skip deleted belongs
					if(cont.mWebsites.get(a).deleted)
						continue;
					
					String append = cont.mWebsites.get(a).mURL;
					if(!CommonMethods.IsEmpty(append))
					{
						cItem.rows.add(new ContactItemRow(6, a, append, true));
					}
				}
				// IMs
				for(a = 0; a < cont.mIMs.size(); a++)
				{
					// Skip deleted belongs
					if(cont.mIMs.get(a).deleted)
						continue;
					
					String append = cont.mIMs.get(a).data;
					if(!CommonMethods.IsEmpty(append))
					{
						cItem.rows.add(new ContactItemRow(7, a, append, true));
					}
				}
				// Anniversary
				if(!CommonMethods.IsEmpty(cont.mAnniversary))
					cItem.rows.add(new ContactItemRow(9, -1, cont.mAnniversary, true));
				// Birthday
				if(!CommonMethods.IsEmpty(cont.mBirthday))
					cItem.rows.add(new ContactItemRow(10, -1, cont.mBirthday, true));
				// Nickname
				if(!CommonMethods.IsEmpty(cont.mNickname))
					cItem.rows.add(new ContactItemRow(11, -1, cont.mNickname, true));
				// Notes
				if(!CommonMethods.IsEmpty(cont.notes))
					cItem.rows.add(new ContactItemRow(12, -1, cont.notes, true));
			}
			// Leaders start unchecked and members checked, the same pattern SelectAll reapplies.
			cItem.checked = (leader)?false:true;
			
			// Backups are stored alongside the live item so SkipStep can restore both the contact
			// and its row.
			internalData.backupContacts.put(generalContId, cont.Clone());
			internalData.contactItems.put(generalContId, cItem);
			internalData.backupContactItems.put(generalContId, cItem.Clone());
			result = CommonMethods.InflateDuplicitiesTableRow(cont, cItem);
		}
		
		return result;
	}
}
