/*
 * Finds groups of contacts that look like the same person, lets the user review each group page by
 * page, and merges the checked members when the step is finalized. ProcessContacts compares every
 * pair of non-deleted contacts and joins matches into groups by relabeling. For each group of 2 to
 * 100 members it builds display items, backups and an entry in internalData.duplicityGroups.
 * Paging state lives in curPage and curCont, which GetNextPageItem, NextPage, SkipPage and
 * BackPage move. Deleting a member and skipping a group use deletedItems, originalGroups and the
 * backup maps to put contacts back, and FinalizeStep folds each group's checked members into one
 * contact.
 */
package com.privino.optimizer.steps;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.privino.optimizer.CommonMethods;
import com.privino.optimizer.InternalData;
import com.privino.optimizer.Optimizer;
import com.privino.optimizer.R;
import com.privino.optimizer.Resources;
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
import com.privino.optimizer.view.ContactDialog;
import com.privino.optimizer.view.MergeContactData;
import com.privino.optimizer.view.MergeContactDataAdapter;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

/**
 * Implements IStep; callers drive it only through the IStep methods, and its state sits in the
 * fields below plus the shared InternalData.
 */
public class MergingStep implements IStep {

	/**
	 * Index into internalData.duplicityGroups of the group shown now; also the key used in
	 * deletedItems.
	 */
	int curPage = 0;
	/**
	 * Position inside the current group from which GetNextPageItem resumes; reset to 0 on every
	 * page change and after a delete, so the page is redrawn from its first member.
	 */
	int curCont = 0;
	/**
	 * Maps a group index to the ids of contacts removed from that group by DeleteContact, so
	 * SkipPage can restore them from the backups.
	 */
	Hashtable<Integer, List<Integer>> deletedItems;
	/**
	 * Untouched copy of each group's id array, in the same order as duplicityGroups, used by
	 * SkipPage to undo deletions.
	 */
	List<Integer[]> originalGroups;
	InternalData internalData;
	
	
	@Override
	public void InitializeStep(InternalData internalData) {
		// Fresh collections on each initialization; this must run before ProcessContacts, which
		// adds to originalGroups.
		this.internalData = internalData;
		deletedItems = new Hashtable<Integer, List<Integer>>();
		originalGroups = new ArrayList<Integer[]>();
	}

	/**
	 * Runs two passes, grouping matches and then building each group, and updates the progress bar
	 * every CommonMethods.progressUpdateItems items.
	 */
	@Override
	public void ProcessContacts() {
		int a,b;
		int i,j;
		boolean odstranit;
		// Union by relabeling: each live contact starts in a group labeled by its own index, and
		// deleted contacts get -2 so they are never compared.
		Integer[] duplicities1 = new Integer[internalData.mContacts.length];
		for (a=0;a<duplicities1.length;a++){
			if (!internalData.mContacts[a].deleted){
				duplicities1[a]=a;
			}
			else duplicities1[a] = -2;
		}
		// Counts are indexed by label, and a label's count is the number of contacts carrying it,
		// so only labels with a count above 1 form real groups.
		Integer[] duplicities1Counts = new Integer[duplicities1.length];
		for (a=0;a<duplicities1.length;a++) duplicities1Counts[a] = 1;
				
		for (a=0;a<duplicities1.length;a++){
			if (a%CommonMethods.progressUpdateItems==0) Optimizer.SetProgressBar(a);
			
			if (duplicities1[a]!=-2){ 
				for (b=a+1;b<duplicities1.length;b++){
					if (duplicities1[b]!=-2){
						try {
							// A comparison that throws is swallowed, and the pair is then treated
							// as not matching.
							odstranit = CompareContactMerge(a,b);
							// The equals check skips pairs already in the same group, which also
							// keeps a label from being moved onto itself.
							if (odstranit && !duplicities1[a].equals(duplicities1[b])){
								int la = duplicities1[a], lb = duplicities1[b];
								// Moves every contact currently sharing b's label into a's group,
								// one count at a time, so the counts always sum to the number of contacts.
								// Example: a=0 matches b=3, which already holds 3 and 5, so
								// count[0] gains 2 and count[3] falls to 0.
								for (i=0;i<duplicities1.length;i++) if (duplicities1[i]==lb){
									duplicities1Counts[la]++;
									duplicities1Counts[lb]--;
									duplicities1[i]=la;
								}	
							}
						}
						catch (Exception e){}
					}
				}
			}
		}
		
		// The second pass reuses the progress dialog, now counting over labels.
		Optimizer.ChangeProgressDialog(GetLoadingMessage(), duplicities1Counts.length);
		for (a=0;a<duplicities1Counts.length;a++){
			if (a%CommonMethods.progressUpdateItems==0) Optimizer.SetProgressBar(a);
			
			// Groups of more than 100 contacts are left out and never shown. Example: counts[4]=3
			// gathers the three contacts labeled 4 into generated, in ascending index order.
			if (duplicities1Counts[a]>1 && duplicities1Counts[a]<=100){
				j=0;
				try {
					Integer[] generated = new Integer[duplicities1Counts[a]]; 
					for (b=0;b<duplicities1.length;b++){
					    if (duplicities1[b]==a){
					        generated[j]=b;
					        j++;
					    }
					}
					// An exception while building a group drops only that group.
					PrepareMergeGroupContactItems(generated);
				}
				catch (Exception e){}
			}
		}
		
		// Replaces the per-group increments made in PrepareMergeGroupContactItems with the number
		// of contacts in backupContacts; only whether it is above zero is used below.
		internalData.mergeFound = this.internalData.backupContacts.size(); 
		final boolean previewEnabled = (internalData.mergeFound <= 0 ? false : true);
		// Button wiring touches views, so it is posted to the UI thread; when nothing was found,
		// the preview button is disabled and hidden.
		Resources.getActivity().runOnUiThread(new Runnable(){
			public void run(){
				
				if (previewEnabled){
					((Button) Resources.getActivity().findViewById(R.id.opt_main_preview)).setOnClickListener(new OnClickListener(){
						public void onClick(View v){
							// The preview opens only when at least two members of the current
							// group are checked.
							if (VerifyHighlightedItem(false)){
								ShowCurrentMergePreview();
							}
						}
					});
				}
				else {
					((Button)Resources.getActivity().findViewById(R.id.opt_main_preview)).setEnabled(false);
					((Button)Resources.getActivity().findViewById(R.id.opt_main_preview)).setVisibility(TextView.INVISIBLE); 
				}
				
			}
		});
		
	}

	/**
	 * Shows the four-action menu for one group member: edit, delete, select all and deselect all.
	 * Each action runs only when Optimizer.StartAlertDialog() returns false and calls
	 * Optimizer.StopAlertDialog() when done; any exception while building the menu is ignored.
	 */
	@Override
	public void LongClick(final int globalContId, final int group) {
		try {
			// options
			final Dialog dialog = new Dialog(Resources.getActivity());
			dialog.setContentView(R.layout.opt_dialog_longclick_4items);
			dialog.setCancelable(true);
			dialog.setTitle(Resources.getString(R.string.opt_longclick_headertext));
			dialog.getWindow().setLayout(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
			dialog.show();
			
			((TextView) dialog.findViewById(R.id.opt_dialog_longclick_4items_edit)).setOnClickListener(new OnClickListener(){
				public void onClick(View v){
					if (!Optimizer.StartAlertDialog()){
						dialog.dismiss();
						ShowContactEditing(globalContId, group);
						Optimizer.StopAlertDialog();
					}
				}
			});
			
			((TextView) dialog.findViewById(R.id.opt_dialog_longclick_4items_delete)).setOnClickListener(new OnClickListener(){
				public void onClick(View v){
					if (!Optimizer.StartAlertDialog()){
						
						// Deleting asks for confirmation first; StopAlertDialog is called in both
						// the yes and no handlers, so it stays pending while the question is on
						// screen.
						new AlertDialog.Builder(Resources.getActivity())
							.setMessage(Resources.getString(R.string.opt_screentext__mergeconfirmdelete))
							.setCancelable(false)
					        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
					            public void onClick(DialogInterface dlg, int whichButton) {
					            	dialog.dismiss();
					            	DeleteContact(globalContId);
					            	// After DeleteContact the group array is shorter, so paging
					            	// restarts at its first member and the page is redrawn.
					            	curCont=0;
					            	Optimizer.StopAlertDialog();
					            	Resources.getActivity().ShowAdvancedPage();
					            }
					        })
					        .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
					            public void onClick(DialogInterface dlg, int whichButton) {
					            	Optimizer.StopAlertDialog();
					            }
					        })
					        .show();
					    
					}
				}
			});
			
			((TextView) dialog.findViewById(R.id.opt_dialog_longclick_4items_selectall)).setOnClickListener(new OnClickListener(){
				public void onClick(View v){
					if (!Optimizer.StartAlertDialog()){
						SelectAll();
						dialog.dismiss();
						Optimizer.StopAlertDialog();
					}
				}
			});
			
			((TextView) dialog.findViewById(R.id.opt_dialog_longclick_4items_deselectall)).setOnClickListener(new OnClickListener(){
				public void onClick(View v){
					if (!Optimizer.StartAlertDialog()){
						DeselectAll();
						dialog.dismiss();
						Optimizer.StopAlertDialog();
					}
				}
			});
			
		} catch (Exception e){}
	}

	/**
	 * Opens the contact editor for one member, passing this step and the group index along with
	 * the contact and its display item.
	 */
	@Override
	public void ShowContactEditing(int globalContId, int group) {
		
		Contact cont = internalData.mContacts[globalContId];
		ContactItem cItem = internalData.contactItems.get(globalContId);
		ContactDialog cDlg = new ContactDialog(cont, cItem, 1, this, globalContId, group);
		cDlg.InflateDialog();
		
	}

	/**
	 * Rebuilds one member's row after its data changed and swaps it into the list at
	 * cItem.tableId. That value must equal the row's position among the list's children;
	 * DeleteContact keeps this true by shifting later tableIds down.
	 */
	@Override
	public void RegenerateContactItem(final int globalContId, final int group) {
		
		// declarations
		final LinearLayout llMain = (LinearLayout) Resources.getActivity().findViewById(R.id.opt_advancedstep_list);
		final ContactItem cItem = internalData.contactItems.get(globalContId);
		
		Resources.getActivity().runOnUiThread(new Runnable(){
			public void run(){
				try {
					final LinearLayout ll = UpdateMergesTableRow(globalContId, group);
					ll.setOnLongClickListener(new OnLongClickListener(){
						public boolean onLongClick(View arg0){
							LongClick(globalContId, group);
							return true;
						}
					});
					
					// insert item
					llMain.removeViewAt(cItem.tableId);
					llMain.addView(ll, cItem.tableId);
				}
				catch (Exception e){
					// A failure while rebuilding shows an error message instead of propagating.
					Resources.getActivity().DisplayMessage(R.string.opt_exception_contacteditsavedata);
				}
			}
		});
		
	}

	/**
	 * Returns one row per call for the current group, starting at curCont and advancing it, and
	 * returns null once the group is exhausted or nothing was found. Example: group [7, 2, 9] with
	 * 2 deleted gives rows for 7, then 9, then null.
	 */
	@Override
	public LinearLayout GetNextPageItem() {
		
		int globalContId,b;
		LinearLayout result = null;
		
		// A mergeFound of 0 means there are no groups, so curPage would not index one.
		if (internalData.mergeFound==0) return result;
			
		for (b=curCont;b<internalData.duplicityGroups.get(curPage).length;b++){
			
			// current id
			globalContId = internalData.duplicityGroups.get(curPage)[b];
			
			// overit finalizabilitu (ze neni zmazany, alebo ze bol pridany ako mergovaci)
			internalData.mContacts[globalContId].finalizable = true;
			// Every member reached is marked finalizable, including deleted ones that are then
			// skipped; SkipPage clears the flag again.
			if (internalData.contactItems.containsKey(globalContId)){
				if (internalData.contactItems.get(globalContId).deleted) {
					curCont = b + 1;
					continue;
				}
			}
			
			// The long-click handler captures the group index at build time, so it still targets
			// this group if curPage changes later.
			result = PrepareMergeTableRow(globalContId);
			
			final int globalContId2 = globalContId;
			final int groupPage =  curPage; 
			result.setOnLongClickListener(new OnLongClickListener(){
				public boolean onLongClick(View arg0) {
					LongClick(globalContId2, groupPage);
					return true;
				}
			});
		
			curCont = b + 1;
			return result;
			
		}
		
		return result;
	}

	@Override
	public boolean NextPage() {
		
		// Returns false once paging runs past the last group.
		curPage++;
		curCont = 0;
		
		return (curPage<internalData.duplicityGroups.size());
	}

	@Override
	public boolean SkipPage() {
		
		// Undo for the current group: each member gets back a clone of its backed-up contact and
		// item and is marked not finalizable, so FinalizeStep leaves it alone.
		if (internalData.duplicityGroups.size() > curPage){
			int b;
			Integer[] conts = internalData.duplicityGroups.get(curPage);
			for (b=0;b<conts.length;b++){
				internalData.mContacts[conts[b]] = internalData.backupContacts.get(conts[b]).Clone();
				internalData.contactItems.put(conts[b], internalData.backupContactItems.get(conts[b]).Clone());
				internalData.mContacts[conts[b]].finalizable = false;
			}
			// Members removed by DeleteContact are restored the same way, and the group array is
			// reset from originalGroups so they reappear in it.
			if (deletedItems.containsKey(curPage)){
				int a,i;
				for (a=0;a<deletedItems.get(curPage).size();a++){
					i = deletedItems.get(curPage).get(a);
					internalData.mContacts[i] = internalData.backupContacts.get(i).Clone();
					internalData.contactItems.put(i, internalData.backupContactItems.get(i).Clone());
					internalData.mContacts[i].finalizable = false;
				}
				// The cast to Object selects Hashtable.remove(Object), with the boxed page index
				// as the key.
				deletedItems.remove((Object)curPage);
				internalData.duplicityGroups.set(curPage, originalGroups.get(curPage).clone());
			}
		}
		
		
		return NextPage();
	}

	@Override
	public boolean BackPage() {
		
		// The result is true only while a page exists before the new one, so moving back to page 0
		// returns false.
		curPage--;
		curCont = 0;
		
		return (curPage>0);
	}

	@Override
	public void SkipStep() {
		
		// Skipping the whole step restores all contacts and clears the step lists.
		CommonMethods.RestoreContactsAll(internalData);
		internalData.ClearLists();
		
	}

	/**
	 * For each group, picks the first member that is both checked and finalizable, replaces that
	 * contact with the merged result of PrepareMergeGroupPreview, and deletes every other checked
	 * member. Unchecked members, and groups with no checked finalizable member, are left as they
	 * are. For a group of 4 with 3 checked, one contact is kept and 2 are deleted and counted into
	 * mergeProcessed.
	 */
	@Override
	public void FinalizeStep() {
		
		// declarations
		int a,b;
		Integer[] selectedGroup;
		int selectedItemId;
		boolean process;
		int internalCount = 0;
		
		// iterate through merging groups
		for (a=0;a<internalData.duplicityGroups.size();a++){
			
			// moment values
			selectedItemId = -1;
			selectedGroup = internalData.duplicityGroups.get(a);
			process = false;
			
			// get selected item
			for (b=0;b<selectedGroup.length;b++){
				if (internalData.contactItems.get(selectedGroup[b]).checked){
					if (internalData.mContacts[selectedGroup[b]].finalizable){
						process = true;
						selectedItemId = b;
						break;
					}
				}
			}
			
			// merge contacts other than selected
			if (process){
				
				Object[] obj = PrepareMergeGroupPreview(a);
				internalData.mContacts[selectedGroup[selectedItemId]] = (Contact) obj[0];
				for (b=0;b<selectedGroup.length;b++){
					if (b != selectedItemId){
						if (internalData.contactItems.get(selectedGroup[b]).checked){
							Contact.Delete(internalData.mContacts[selectedGroup[b]]);
							internalCount++;
						}
					}
				}
				
			}
			
		}
		
		// The lists are cleared only after all groups are processed, because the loop reads
		// duplicityGroups and contactItems.
		internalData.ClearLists();
		internalData.mergeProcessed = internalCount;
		
	}

	/**
	 * Unchecks every row's checkbox on the UI thread; the checkbox listener from
	 * PrepareMergeTableRow copies the new state into each ContactItem.checked. Children without
	 * that checkbox are skipped through the caught exception.
	 */
	@Override
	public void DeselectAll() {
		
		final LinearLayout ll = (LinearLayout) Resources.getActivity().findViewById(R.id.opt_advancedstep_list);
		Resources.getActivity().runOnUiThread(new Runnable(){
			public void run(){
				for (int a=0;a<ll.getChildCount();a++){
					try {
						((CheckBox)(((LinearLayout)ll.getChildAt(a)).findViewById(R.id.opt_duplicitiesabsolute_checkbox))).setChecked(false);
					}
					catch (Exception e){}
				}
			}
		});
		
	}

	/**
	 * Same as DeselectAll, but checks every row.
	 */
	@Override
	public void SelectAll() {
		
		final LinearLayout ll = (LinearLayout) Resources.getActivity().findViewById(R.id.opt_advancedstep_list);
		Resources.getActivity().runOnUiThread(new Runnable(){
			public void run(){
				for (int a=0;a<ll.getChildCount();a++){
					try {
						((CheckBox)(((LinearLayout)ll.getChildAt(a)).findViewById(R.id.opt_duplicitiesabsolute_checkbox))).setChecked(true);
					}
					catch (Exception e){}
				}
			}
		});
		
	}

	@Override
	public HeaderType GetHeaderType() {
		
		return HeaderType.Merging;
		
	}

	@Override
	public String GetHeaderTitle() {
		
		return Resources.getString(R.string.opt_steps_merging);
		
	}

	@Override
	public String GetHeaderDescription() {
		
		return Resources.getString(R.string.opt_screentext_merges);
		
	}

	@Override
	public String GetHeaderShortDescription() {
		
		return Resources.getString(R.string.opt_screentext_merges_short);
		
	}

	@Override
	public String GetLoadingMessage() {
		
		return Resources.getString(R.string.opt_screentext__searchingmerging);
		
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
		
		// One-based number of the current group, used in the header.
		return (curPage+1);
		
	}

	@Override
	public int GetItemsCurrentTo() {
		
		return -1;
		
	}

	@Override
	public int GetItemsTotal() {
		
		return internalData.duplicityGroups.size();
		
	}

	@Override
	public String GetItemsName() {
		
		return Resources.getString(R.string.opt_header_group);
		
	}

	@Override
	public boolean GetButtonBack() {
		
		return (curPage>0);
		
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
	public int AllowCancelledText() {
		
		return R.string.opt_screentext__mergeoneitemchecked;
		
	}

	@Override
	public int GetToolboxDrawable() {
		
		return -1;
		
	}

	/**
	 * Example: on curPage 1 with 5 groups, the text is the group label, then 2, then the "of"
	 * string, then 5.
	 */
	@Override
	public void SetHeader(LinearLayout header) {
		
		((TextView)header.findViewById(R.id.opt__header_found)).setText(this.GetItemsName() + " " + this.GetItemsCurrentFrom() + " " + Resources.getString(R.string.opt_header_of) + " " + this.GetItemsTotal());
		
	}

	/**
	 * Blocks moving on only when exactly one member of the current group is checked: none leaves
	 * the group unmerged, and two or more will be merged. Example: 3 members with 1 checked
	 * returns false; past the last group it returns true.
	 */
	@Override
	public boolean AllowNext() {
		
		if (internalData.duplicityGroups.size() > curPage){
		
			Integer[] groups = internalData.duplicityGroups.get(curPage);
			int count = 0;
			
			for (int a=0;a<groups.length;a++){
				if (internalData.contactItems.get(groups[a]).checked){
					count++;
				}
			}
			
			if (!(count>=2 || count==0)) return false;
		
		}
		
		return true;
		
	}

	@Override
	public void ResetStep() {
		
		curPage = 0;
		curCont = 0;
		
	}

	/**
	 * Two contacts count as the same when their display names compare with result 3, when first,
	 * last and middle names all do, or when they share a non-deleted phone or email with equal
	 * value, type and label. Phones of type 7 are left out. The first match returns true, so the
	 * list scans run only when the names differ.
	 */
	private boolean CompareContactMerge(int globalContId1, int globalContId2){
		
		Contact c1 = internalData.mContacts[globalContId1]; 
		Contact c2 = internalData.mContacts[globalContId2];
		int a,b;
		
		// porovnanie mien a telefonov
		if (CommonMethods.CompareStrings(c1.displayNameX, c2.displayNameX, false) == 3) return true;
		if (CommonMethods.CompareStrings(c1.mFirstNameX, c2.mFirstNameX, false) == 3
				&& CommonMethods.CompareStrings(c1.mLastNameX, c2.mLastNameX, false) == 3
				&& CommonMethods.CompareStrings(c1.mMiddleNameX, c2.mMiddleNameX, false) == 3) return true;
		   
		// Nested scan over both phone lists; its cost grows with the product of their sizes.
		for (a=0;a<c1.mPhones.size();a++){
			if (!c1.mPhones.get(a).deleted && c1.mPhones.get(a).type!=7){
				for (b=0;b<c2.mPhones.size();b++){
					if (!c2.mPhones.get(b).deleted && c2.mPhones.get(b).type != 7){
						if ( CommonMethods.CompareStringsBool( c2.mPhones.get(b).numberNorm ,
								c1.mPhones.get(a).numberNorm, false)){
							if ( c2.mPhones.get(b).type == c1.mPhones.get(a).type ){
								if ( CommonMethods.CompareStringsBool( c2.mPhones.get(b).label,
										c1.mPhones.get(a).label)){
									return true;
								}
							}
						}
					}
				}
			}
		}
		
		for (a=0;a<c1.mEmails.size();a++){
			if (!c1.mEmails.get(a).deleted){
				for (b=0;b<c2.mEmails.size();b++){
					if (!c2.mEmails.get(b).deleted){
						if ( CommonMethods.CompareStringsBool( c2.mEmails.get(b).data,
								c1.mEmails.get(a).data, false)){
							if ( c2.mEmails.get(b).type == c1.mEmails.get(a).type ){
								if ( CommonMethods.CompareStringsBool( c2.mEmails.get(b).label,
										c1.mEmails.get(a).label)){
									return true;
								}
							}
						}
					}
				}
			}
		}
		
		
		return false;
	}

	/**
	 * Builds the display items for one group and sorts the members by the count returned as
	 * obj[1], highest first. It then marks display names and rows shared by any two members red,
	 * backs up each contact and item, and appends the sorted ids to duplicityGroups and
	 * originalGroups.
	 */
	private void PrepareMergeGroupContactItems(Integer[] mGroup){
		
		ContactItem[] cItems = new ContactItem[mGroup.length];
		Integer[] cItemsCounts = new Integer[mGroup.length];
		Integer[] contIds = new Integer[mGroup.length];
		int a,b;
		
		// rovno skopiruj vsetky poradia
		for (a=0;a<mGroup.length;a++){
			// -1 marks empty slots, which any real count beats in the insertion below.
			cItemsCounts[a] = -1;
			contIds[a] = mGroup[a]; 
		}
		
		// generuj contactItems
		Object[] obj;
		for (a=0;a<mGroup.length;a++){
			obj = CommonMethods.PrepareBasicContactItemObject(internalData.mContacts[mGroup[a]], a);
			
			// jednotlive vlozenie ContactItemu
			int items = (Integer) obj[1];
			int id = 0;
			
			// Insertion into a sorted array: find the first slot with a smaller count, then shift
			// that slot and the rest one place right. Example: counts arriving as 3, 5, 4 give
			// [3,-1,-1], then [5,3,-1], then [5,4,3]. Ties use a strict <, so an equal count goes
			// after the earlier one. If no smaller count is found in the first length - 1 slots,
			// id ends on the last slot, which is still empty then.
			for (id=0;id < mGroup.length - 1;id++){
				if (cItemsCounts[id] < items){
					
					// prvy najdeny item... musi sa posunut cely zvysok
					for (b=mGroup.length - 2;b>=id;b--){
						cItems[b + 1] = cItems[b];
						cItemsCounts[b + 1] = cItemsCounts[b];
						contIds[b + 1] = contIds[b];
					}
					break;
				}
			}
			
			cItems[id] = (ContactItem) obj[0];
			cItemsCounts[id] = items;
			contIds[id] = mGroup[a];
		}
		
		// index contactitemov
		for (a=0;a<cItems.length;a++) cItems[a].tableId = a;
		
		// mozne jednotlive mac. adresy, emaily, telefonne cisla, atd prefarbit
		for (a=0; a<cItems.length;a++){
			for (b=a+1;b<cItems.length;b++){
				// nazov kontaktu
				if (Resources.CorrectString(cItems[a].displayName).equalsIgnoreCase(Resources.CorrectString(cItems[b].displayName))){
					cItems[a].displayRed = true;
					cItems[b].displayRed = true;
				}
				
				// a a b porovnat
				for (int c=0;c<cItems[a].rows.size();c++){
					for (int d=0;d<cItems[b].rows.size();d++){
						// Rows match only when they carry the same dataId and equal values.
						if (cItems[a].rows.get(c).dataId == cItems[b].rows.get(d).dataId){
							if (Resources.CorrectString(cItems[a].rows.get(c).value).equalsIgnoreCase(Resources.CorrectString(cItems[b].rows.get(d).value))){
								cItems[a].rows.get(c).red = true;
								cItems[b].rows.get(d).red = true;
							}
						}
					}
				}
			}
		}
		
		// vloz do backupu, aby sme to davali prec iba pri potrebe
		for (a=0;a<mGroup.length;a++){
			// Both backup maps are keyed by contact id, so using mGroup for one and the sorted
			// contIds for the other still pairs each contact with its own item.
			internalData.backupContacts.put(mGroup[a],internalData.mContacts[mGroup[a]].Clone());
			internalData.backupContactItems.put(contIds[a],cItems[a].Clone());
			internalData.contactItems.put(contIds[a], cItems[a]);
		}
		
		// vloz do duplicities
		internalData.duplicityGroups.add(contIds);
		// Kept as its own copy, so later changes to the group array in duplicityGroups do not
		// reach it.
		originalGroups.add(contIds.clone());
		internalData.mergeFound++;
		
	}

	/**
	 * Inflates the row for one member: a title, a checkbox bound to cItem.checked, and one table
	 * row per shown data row. Clicking anywhere on the row toggles the checkbox, and the checkbox
	 * listener writes the state back, so model and view stay in step.
	 */
	private LinearLayout PrepareMergeTableRow(int generalContId){
		
		// declarations
		Contact cont = internalData.mContacts[generalContId];
		LinearLayout llChild = (LinearLayout) InternalData.layoutInflater.inflate(R.layout.opt_duplicitiesabsolute_item,null);
		TableLayout llChildListHolder;
		ContactItem cItem;
		
		// initialize
		llChildListHolder = (TableLayout) llChild.findViewById(R.id.opt_duplicitiesabsolute_itemlist);
		cItem = (ContactItem) internalData.contactItems.get(generalContId);
		
		// display name
		TextView tw = (TextView) llChild.findViewById(R.id.opt_duplicitiesabsolute_title);
		tw.setText(cItem.displayName);
		if (cItem.displayRed) tw.setTextColor(Resources.getActivity().getResources().getColor(R.color.opt_col_red));
		
		// checkbox a obecny onclick listener
		final CheckBox chb = (CheckBox) llChild.findViewById(R.id.opt_duplicitiesabsolute_checkbox);
		chb.setChecked(cItem.checked);
		llChild.setOnClickListener(new OnClickListener(){
			public void onClick(View v){
				chb.toggle();
			}
		});
		chb.setOnCheckedChangeListener(new OnCheckedChangeListener(){
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				cItem.checked = isChecked;
			}
		});
		
		// pridanie jednotlivych dat
		int a;
		for (a=0;a<cItem.rows.size();a++){
			
			// data to vypise a nie je nahradene cylindrami
			if (!cItem.rows.get(a).preDeleted && cItem.rows.get(a).dataId<20){
				
				// generate the table row
				TableRow tr = (TableRow) InternalData.layoutInflater.inflate(R.layout.opt_crippledcontacts_item_row, null);
				
				// update the title and value
				((TextView) tr.findViewById(R.id.opt_crippledcontacts_item_row_title)).setText(InternalData.GetDataTitle(cont, cItem.rows.get(a).dataId, cItem.rows.get(a).arrayId));
				((TextView) tr.findViewById(R.id.opt_crippledcontacts_item_row_value)).setText(cItem.rows.get(a).value);
				if (cItem.rows.get(a).red)((TextView) tr.findViewById(R.id.opt_crippledcontacts_item_row_value)).setTextColor(Resources.getActivity().getResources().getColor(R.color.opt_col_red));
			
				// add the row to the layout
				llChildListHolder.addView(tr);
			}
			
		}
		
		return llChild; 
	}
	
	/**
	 * Recomputes the red flags of one member's rows against the other members of its group after
	 * an edit, then builds its row. Only this member's flags change; the others keep their earlier
	 * values. The group must hold generalContId exactly once, since cItems is sized length - 1.
	 */
	private LinearLayout UpdateMergesTableRow(int generalContId, int groupId){
		
		Integer[] mGroup = internalData.duplicityGroups.get(groupId);
		ContactItem cItem = internalData.contactItems.get(generalContId);
		
		// vycistenie hodnot
		int a,b,c;
		// Every flag is cleared first, so rows that no longer match lose their highlight.
		for (b=0;b<cItem.rows.size();b++) cItem.rows.get(b).red = false;
				
		// generuj contactItems
		ContactItem[] cItems = new ContactItem[mGroup.length-1];
		int iterator = 0;
		for (a=0;a<mGroup.length;a++){
			
			// skopiruj vsetky ostatne itemy
			if (mGroup[a]!=generalContId){
				cItems[iterator] = internalData.contactItems.get(mGroup[a]);
				iterator++;
			}
		}
		
		// mozne jednotlive mac. adresy, emaily, telefonne cisla, atd prefarbit
		for (a = 0; a < iterator; a++){
			
			// preskakovat deleted
			if (cItems[a].deleted)continue;
			
			for (b=0; b < cItem.rows.size();b++){
				
				// ci uz nebola prezrta so zhodnou hodnotou
				if (cItem.rows.get(b).red)continue;
				
				// pre dane data hlavneho kontaktu zskusaj najst napr. phone number
				if (!cItem.rows.get(b).preDeleted){
				
					for (c=0;c<cItems[a].rows.size();c++){
						
						if (cItem.rows.get(b).dataId == cItems[a].rows.get(c).dataId){
							if (Resources.CorrectString(cItem.rows.get(b).value).equalsIgnoreCase(Resources.CorrectString(cItems[a].rows.get(c).value))){
								cItem.rows.get(b).red = true;
								break;
							}
						}
						
					}
				}
			}
			
		}
		
		// priprav tabulky
		return PrepareMergeTableRow(generalContId);
		
	}

	/**
	 * Removes the member at position tableId from the current group and shifts later members'
	 * tableId down so they still match list positions. It then deletes the contact at once with
	 * Contact.Delete, marks its item deleted and records it under curPage. Example: deleting 8 at
	 * tableId 1 from [4, 8, 6] gives [4, 6], and 6 moves to tableId 1. Returns whether any member
	 * is left; LongClick ignores the result.
	 */
	private boolean DeleteContact(int globalContId){
		
		int tableId = internalData.contactItems.get(globalContId).tableId;
		Integer[] group = internalData.duplicityGroups.get(curPage);
		Integer[] groupNew = new Integer[group.length-1];
		int a,integer = 0;
		
		for (a=0;a<group.length;a++){
			if (a!=tableId){
				groupNew[integer] = group[a];
				integer++;
			}
			
			// posunut ID contactitemu
			if (a>tableId){
				internalData.contactItems.get(group[a]).tableId--;
			}
		}
		
		// zmen pole infa
		internalData.duplicityGroups.set(curPage, groupNew);
		
		// zmaz to priamo
		Contact.Delete(internalData.mContacts[globalContId]);
		
		// zmenit data na deleted
		internalData.contactItems.get(globalContId).deleted = true;
		
		// The list for this page is created on its first delete.
		if (deletedItems.containsKey(curPage)){
			deletedItems.get(curPage).add(globalContId);
		}
		else {
			deletedItems.put(curPage, new ArrayList<Integer>());
			deletedItems.get(curPage).add(globalContId);
		}
		
		return (groupNew.length>0);
	}

	/**
	 * Builds the merged contact and its item. The leader is the first checked member, cloned and
	 * marked dirtyOverall. Each further checked member, in group order, fills only fields still
	 * empty, so the first non-empty value wins: with empty leader notes and notes on the second
	 * and third checked members, the second's are used. At least one member must be checked; the
	 * callers' checks ensure this.
	 */
	private Object[] PrepareMergeGroupPreview(int duplicityGroupId){
		
		Integer[] groupItems = this.internalData.duplicityGroups.get(duplicityGroupId);
		int groupItemsLeader = -1;
		int a,b,c;
		Contact cont;
		
		// preferencia
		for (a=0;a<groupItems.length;a++){
			if (internalData.contactItems.get(groupItems[a]).checked){
				groupItemsLeader = a;
				break;
			}
		}
		
		// vytvoren vysledny kontakt, a kontaktitem k nemu - dat ich sem do jedneho objektu
		Contact contMerged = internalData.mContacts[groupItems[groupItemsLeader]].Clone();
		contMerged.dirtyOverall = true;
		
		// vytvorenie merge dat
		for (a=0;a<groupItems.length;a++){
			
			// toto bude ako prvy hlavny objekt
			if (a==groupItemsLeader){
				continue;
			}
			
			// ak je aj druha sucast skupiny zaskrtnuta
			if (this.internalData.contactItems.get(groupItems[a]).checked){
				
				cont = this.internalData.mContacts[groupItems[a]];
				
				if (CommonMethods.IsEmpty(contMerged.displayNameX ) && !CommonMethods.IsEmpty(cont.displayNameX)){
					contMerged.displayName = cont.displayName;
					contMerged.displayNameX = cont.displayNameX;
					contMerged.dirty.set(Contact.DIRTY_DISPLAY_NAME);
				}
				
				if (CommonMethods.IsEmpty(contMerged.notes ) && !CommonMethods.IsEmpty(cont.notes)){
					contMerged.notes = cont.notes;
					contMerged.dirty.set(Contact.DIRTY_NOTES);
				}
				
				if (CommonMethods.IsEmpty(contMerged.mFirstNameX ) && !CommonMethods.IsEmpty(cont.mFirstNameX)){
					contMerged.mFirstName = cont.mFirstName;
					contMerged.mFirstNameX = cont.mFirstNameX;
					contMerged.dirty.set(Contact.DIRTY_FIRST_NAME);
				}
				
				if (CommonMethods.IsEmpty(contMerged.mLastNameX ) && !CommonMethods.IsEmpty(cont.mLastNameX)){
					contMerged.mLastName = cont.mLastName;
					contMerged.mLastNameX = cont.mLastNameX;
					contMerged.dirty.set(Contact.DIRTY_LAST_NAME);
				}
				
				if (CommonMethods.IsEmpty(contMerged.mNamePrefix ) && !CommonMethods.IsEmpty(cont.mNamePrefix)){
					contMerged.mNamePrefix = cont.mNamePrefix;
					contMerged.dirty.set(Contact.DIRTY_NAME_PREFIX);
				}
				
				if (CommonMethods.IsEmpty(contMerged.mMiddleName ) && !CommonMethods.IsEmpty(cont.mMiddleName)){
					contMerged.mMiddleName = cont.mMiddleName;
					contMerged.dirty.set(Contact.DIRTY_MIDDLE_NAME);
				}
				
				if (CommonMethods.IsEmpty(contMerged.mNameSuffix ) && !CommonMethods.IsEmpty(cont.mNameSuffix)){
					contMerged.mNameSuffix = cont.mNameSuffix;
					contMerged.dirty.set(Contact.DIRTY_NAME_SUFFIX);
				}
				
				if (CommonMethods.IsEmpty(contMerged.mNickname ) && !CommonMethods.IsEmpty(cont.mNickname)){
					contMerged.mNickname = cont.mNickname;
					contMerged.dirty.set(Contact.DIRTY_NICKNAME);
				}
				
				if (CommonMethods.IsEmpty(contMerged.mAnniversary ) && !CommonMethods.IsEmpty(cont.mAnniversary)){
					contMerged.mAnniversary = cont.mAnniversary;
					contMerged.dirty.set(Contact.DIRTY_ANNIVERSARY);
				}
				
				if (CommonMethods.IsEmpty(contMerged.mBirthday ) && !CommonMethods.IsEmpty(cont.mBirthday)){
					contMerged.mBirthday = cont.mBirthday;
					contMerged.dirty.set(Contact.DIRTY_BIRTHDAY);
				}
				
				// List entries are compared against the growing merged list, so a value carried by
				// two non-leader members is added only once, as a dirty clone.
				for (b=0;b<cont.mPhones.size();b++){
					if (!cont.mPhones.get(b).deleted){
						boolean found = false;
						for (c=0;c<contMerged.mPhones.size();c++){
							if (!contMerged.mPhones.get(c).deleted){
								if (CommonMethods.CompareStrings(cont.mPhones.get(b).numberNorm, contMerged.mPhones.get(c).numberNorm, false) == 3){
									found = true;
									break;
								}
							}
						}
						if (!found){
							BasePhone ph = cont.mPhones.get(b).Clone();
							ph.dirty = true;
							contMerged.mPhones.add(ph);
							contMerged.dirty.set(Contact.DIRTY_PHONES);
						}
					}
				}
				
				for (b=0;b<cont.mEmails.size();b++){
					if (!cont.mEmails.get(b).deleted){
						boolean found = false;
						for (c=0;c<contMerged.mEmails.size();c++){
							if (!contMerged.mEmails.get(c).deleted){
								if (CommonMethods.CompareStrings(cont.mEmails.get(b).data, contMerged.mEmails.get(c).data, false) == 3){
									found = true;
									break;
								}
							}
						}
						if (!found){
							BaseEmail em = cont.mEmails.get(b).Clone();
							em.dirty = true;
							contMerged.mEmails.add(em);
							contMerged.dirty.set(Contact.DIRTY_EMAILS);
						}
					}
				}
				
				for (b=0;b<cont.mOrganizations.size();b++){
					if (!cont.mOrganizations.get(b).deleted){
						boolean found = false;
						for (c=0;c<contMerged.mOrganizations.size();c++){
							if (!contMerged.mOrganizations.get(c).deleted){
								if (CommonMethods.CompareStrings(cont.mOrganizations.get(b).toFormatted(), 
										contMerged.mOrganizations.get(c).toFormatted()) == 3){
									found = true;
									break;
								}
							}
						}
						if (!found){
							BaseOrganization org = cont.mOrganizations.get(b).Clone();
							org.dirty = true;
							contMerged.mOrganizations.add(org);
							contMerged.dirty.set(Contact.DIRTY_ORGANIZATIONS);
						}
					}
				}
				
				for (b=0;b<cont.mAddresses.size();b++){
					if (!cont.mAddresses.get(b).deleted){
						boolean found = false;
						for (c=0;c<contMerged.mAddresses.size();c++){
							if (!contMerged.mAddresses.get(c).deleted){
								if (CommonMethods.CompareStrings(cont.mAddresses.get(b).toFormatted(), 
										contMerged.mAddresses.get(c).toFormatted()) == 3){
									found = true;
									break;
								}
							}
						}
						if (!found){
							BaseAddress add = cont.mAddresses.get(b).Clone();
							add.dirty = true;
							contMerged.mAddresses.add(add);
							contMerged.dirty.set(Contact.DIRTY_ADDRESSES);
						}
					}
				}
				
				for (b=0;b<cont.mWebsites.size();b++){
					if (!cont.mWebsites.get(b).deleted){
						boolean found = false;
						for (c=0;c<contMerged.mWebsites.size();c++){
							if (!contMerged.mWebsites.get(c).deleted){
								if (CommonMethods.CompareStrings(cont.mWebsites.get(b).mURL, contMerged.mWebsites.get(c).mURL) == 3){
									found = true;
									break;
								}
							}
						}
						if (!found){
							BaseWebsite web = cont.mWebsites.get(b).Clone();
							web.dirty = true;
							contMerged.mWebsites.add(web);
							contMerged.dirty.set(Contact.DIRTY_WEBSITES);
						}
					}
				}
				
				for (b=0;b<cont.mRelatives.size();b++){
					if (!cont.mRelatives.get(b).deleted){
						boolean found = false;
						for (c=0;c<contMerged.mRelatives.size();c++){
							if (!contMerged.mRelatives.get(c).deleted){
								if (CommonMethods.CompareStrings(cont.mRelatives.get(b).mName, contMerged.mRelatives.get(c).mName) == 3){
									found = true;
									break;
								}
							}
						}
						if (!found){
							BaseRelative rel = cont.mRelatives.get(b).Clone();
							rel.dirty = true;
							contMerged.mRelatives.add(rel);
							contMerged.dirty.set(Contact.DIRTY_RELATIVES);
						}
					}
				}
				
				for (b=0;b<cont.mIMs.size();b++){
					if (!cont.mIMs.get(b).deleted){
						boolean found = false;
						for (c=0;c<contMerged.mIMs.size();c++){
							if (!contMerged.mIMs.get(c).deleted){
								if (CommonMethods.CompareStrings(cont.mIMs.get(b).data, contMerged.mIMs.get(c).data) == 3){
									found = true;
									break;
								}
							}
						}
						if (!found){
							BaseIM im = cont.mIMs.get(b).Clone();
							im.dirty = true;
							contMerged.mIMs.add(im);
							contMerged.dirty.set(Contact.DIRTY_IMS);
						}
					}
				}
				
			}
		}

		// vygeneruj contactItem
		ContactItem cItem = (ContactItem) CommonMethods.PrepareBasicContactItemObject(contMerged, -1)[0];
		
		// Element 0 is the merged Contact, and element 1 is its ContactItem.
		Object[] obj = {contMerged, cItem}; 
		return obj;
	}
	
	/**
	 * Shows the dialog at once, builds the preview list on a background thread, then posts the
	 * adapter and title to the UI thread. A merge result with no listable rows gets a single
	 * placeholder row; any failure shows an error and dismisses the dialog.
	 */
	private void ShowCurrentMergePreview(){
		
		// prepare dialog
		final Dialog dialog = new Dialog(Resources.getActivity());
		
        try {
        	dialog.setContentView(R.layout.opt_mergepreview);
			dialog.setCancelable(true);
			dialog.getWindow().setLayout(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
			dialog.show();
			
			// thread, aby sa zaciatok eliminoval
			new Thread(){
				public void run(){
					try {
						
						int a;
						final List<MergeContactData> dataArrayList = new ArrayList<MergeContactData>();
						// curPage is read when the thread runs, so the preview shows the group
						// that is current at that moment.
						Object[] obj = PrepareMergeGroupPreview(curPage);
						
						final ContactItem cItem = (ContactItem) obj[1];
						Contact cont = (Contact) obj[0];
						
						for (a=0;a<cItem.rows.size();a++){
							if (!cItem.rows.get(a).preDeleted && cItem.rows.get(a).dataId<20){
								ContactItemRow row = cItem.rows.get(a);
								dataArrayList.add(new MergeContactData(InternalData.GetDataTitle(cont, row.dataId, row.arrayId), row.value, row.red));
							}
						}
						
						if (dataArrayList.size()==0) dataArrayList.add(new MergeContactData(Resources.getString(R.string.opt_text_nodata), "", false));
								
						// update ui
						Resources.getActivity().runOnUiThread(new Runnable(){
							public void run(){
								((ListView) dialog.findViewById(R.id.opt_mergepreview_datalist)).setAdapter(new MergeContactDataAdapter(Resources.getActivity(), dataArrayList));
								dialog.setTitle(cItem.displayName);
							}	
						});
					}
					catch (Exception e1){
						Resources.getActivity().DisplayMessage(R.string.opt_exception_loaddialog);
						if (dialog!=null){
							dialog.dismiss();
						}
					}
				}
			}.start();
        }
        catch (Exception e){
        	Resources.getActivity().DisplayMessage(R.string.opt_exception_loaddialog);
        	if (dialog!=null) dialog.dismiss();
        }
		
	}

	/**
	 * Counts the checked members of the current group. With no groups it passes; with none checked
	 * it passes only when next is true; with exactly one it fails and shows a toast that depends
	 * on next; with two or more it passes. Any exception fails the check.
	 */
	private boolean VerifyHighlightedItem(boolean next){
		
		try {
			
			if (this.internalData.duplicityGroups.size()==0) return true;
			else {
				
				int checkedItems = 0;
				Integer[] groupItems = this.internalData.duplicityGroups.get(curPage);
				for (int a=0;a<groupItems.length;a++){
					if (internalData.contactItems.get(groupItems[a]).checked){
						checkedItems++;
					}
				}
				
				if (checkedItems == 0){
					if (next) return true;
					else {
						Toast.makeText(Resources.getActivity(), Resources.getString(R.string.opt_screentext__mergenothingcheckedpreview), Toast.LENGTH_LONG).show();
						return false;
					}
				}
				else if (checkedItems == 1) {
					if (next){
						Toast.makeText(Resources.getActivity(), Resources.getString(R.string.opt_screentext__mergeoneitemchecked), Toast.LENGTH_LONG).show();
						return false;	
					}
					else {
						Toast.makeText(Resources.getActivity(), Resources.getString(R.string.opt_screentext__mergenothingcheckedpreview), Toast.LENGTH_LONG).show();
						return false;
					}
				}
				else return true;
				
			}
			
		}
		catch (Exception e){}
		
		return false;
		
	}
	
}
