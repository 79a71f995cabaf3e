/*
 * Finds groups of contacts in which one contact's phones, e-mails and other details all appear in
 * another contact, and pages through those groups for review. ProcessContacts pairs contacts whose
 * normalized phone sets and e-mail sets nest in the same direction. It then runs
 * CompareContactDuplicitiesLikely on each pair's current leaders and merges accepted pairs into
 * groups, writing each group's contact ids to internalData.duplicityGroups and its per-field
 * comparison array to duplicityLeadersReds. GetNextPageItem builds one row per contact of the
 * group at curPage, while NextPage, BackPage and SkipPage move curPage and reset curCont. Backups
 * of contacts and row items taken during processing let SkipPage restore a group before
 * FinalizeStep commits.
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

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class DuplicatesLikelyStep implements IStep {
	/**
	 * Shared step state assigned by InitializeStep; every other method reads it, so InitializeStep
	 * must run first.
	 */
	InternalData internalData;
	/**
	 * Index into internalData.duplicityGroups of the group being shown; the header displays it
	 * one-based.
	 */
	int curPage = 0;
	/**
	 * Position within the current group of the next contact GetNextPageItem will render; position
	 * 0 is the row built as the group leader.
	 */
	int curCont = 0;

	@Override
	public void InitializeStep(InternalData internalData) {
		this.internalData = internalData;
	}

	@Override
	public void ProcessContacts() {
		//Get count of contacts
		int contCount = internalData.mContacts.length;
		//Prepare numbers
		String[][] numbers = new String[contCount][];
		// Builds one array of normalized phone numbers per contact. Deleted contacts leave their
		// slot null, and the pair loop below skips them, so those slots are never read.
		int i, j;
		for (i=0; i < contCount; i++) {
			if (!internalData.mContacts[i].deleted) {
				numbers[i] = new String[internalData.mContacts[i].mPhones.size()];
				for (j=0; j < internalData.mContacts[i].mPhones.size(); j++) {
					numbers[i][j] = internalData.mContacts[i].mPhones.get(j).numberNorm;
				}
				Arrays.sort(numbers[i]);
			}
		}
		//Prepare first possible duplicities
		List<Integer[]> posKontakty = new ArrayList<Integer[]>();
		// Compares every pair i < j once, so the work grows with the square of the contact count.
		for (i = 0; i < contCount; i++) {
			if (internalData.mContacts[i].deleted)
				continue;
			// Updates the progress bar only every progressUpdateItems contacts rather than on each
			// one.
			if (i % CommonMethods.progressUpdateItems == 0) {
				Optimizer.SetProgressBar(i);
			}
			// A contact with neither phones nor e-mails has nothing to match on, so it never
			// enters a candidate pair.
			if (internalData.mContacts[i].mPhones.size()+internalData.mContacts[i].mEmails.size() == 0)
				continue;
			for (j=i+1; j < contCount; j++) {
				if (internalData.mContacts[j].deleted)
					continue;
				if (internalData.mContacts[j].mPhones.size()+internalData.mContacts[j].mEmails.size() == 0)
					continue;
				try {
					// CheckArrayInside gives -1 when neither set contains the other, 0 for sets of
					// equal length where each contains the other, 1 when i's list is longer and
					// holds all of j's, and 2 when j's list is longer and holds all of i's. For
					// example, i with {a,b} and j with {a} gives 1.
					int resPhones = CheckArrayInside(numbers[i], numbers[j]);
					if (resPhones < 0)
						continue;
					// E-mails are compared on their raw data strings, not on a normalized form as
					// phones are.
					String[] emailsi = new String[internalData.mContacts[i].mEmails.size()];
					int k;
					for (k=0; k<internalData.mContacts[i].mEmails.size(); k++) {
						emailsi[k] = internalData.mContacts[i].mEmails.get(k).data;
					}
					String[] emailsj = new String[internalData.mContacts[j].mEmails.size()];
					for (k=0; k<internalData.mContacts[j].mEmails.size(); k++) {
						emailsj[k] = internalData.mContacts[j].mEmails.get(k).data;
					}
					int resEmails = CheckArrayInside(emailsi, emailsj);
					if (resEmails < 0)
						continue;
					// Each pair is stored as (candidate superset, candidate subset). Both results
					// 2 put j first, and both 0 or both 1 put i first. Mixed results are kept only
					// when one side is 0: 0 with 1 puts i first and 0 with 2 puts j first.
					// Example: phones 1 and e-mails 0 store (i, j).
					if (resEmails == resPhones) {
						//Add into structure
						if (resEmails != 0 && resEmails != 1) {
							posKontakty.add(new Integer[] {Integer.valueOf(j), Integer.valueOf(i)});
						} else {
							posKontakty.add(new Integer[] {Integer.valueOf(i), Integer.valueOf(j)});
						}
					} else {
						// When one result is 1 and the other is 2, each contact has something the
						// other lacks, so the pair is dropped.
						if (resEmails == 0 || resPhones == 0) {
							if (resEmails == 1 || resPhones == 1) {
								posKontakty.add(new Integer[] {Integer.valueOf(i), Integer.valueOf(j)});
							} else {
								posKontakty.add(new Integer[] {Integer.valueOf(j), Integer.valueOf(i)});
							}
						}
					}
				}
				catch (Exception ex) {
				}
			}
		}
		// Pairs are in the order they were found (by i, then j), and the grouping below depends on
		// that order because leaders are fixed as pairs arrive.
		int posKontaktyL = posKontakty.size();
		//From possible prepare true duplicities
		int groupCount = 0;
		// Group number per contact, or -1 if the contact is not yet in any group.
		Integer[] posunutyGrupa = new Integer[internalData.mContacts.length]; //pro jednoduchou manipulaci s grupama
		// Leader contact id per contact, or -1. The leader's comparison array is what the rows of
		// its group are later built from.
		Integer[] posunutyVedouci = new Integer[internalData.mContacts.length]; //pro jednoduhou manipulaci s vedoucimi
		for (i = 0; i < internalData.mContacts.length; i++) {
			posunutyGrupa[i] = -1;
			posunutyVedouci[i] = -1;
		}
		// Indexed by group number; holds the comparison array returned by
		// CompareContactDuplicitiesLikely for that group.
		List<Integer[]> likelyRed = new ArrayList<Integer[]>(); //i-tá grupa duplicit.
		// Switches the progress dialog to the grouping phase, using the number of candidate pairs
		// as its maximum.
		Optimizer.ChangeProgressDialog(GetLoadingMessage(), posKontaktyL);
		int id1, id2, lead1, lead2;
		Integer[] reds;
		if (posKontaktyL > 0) {
			for (i = 0; i < posKontaktyL; i++) {
				try {
					// id1 is the candidate superset and id2 the candidate subset, as ordered in
					// the pair loop above.
					id1 = posKontakty.get(i)[0];
					id2 = posKontakty.get(i)[1];
					lead1 = -1; 
					lead2 = -1;
					// A contact already in a group is represented by its leader, so each new pair
					// is checked against the data that will actually be kept.
					if (posunutyGrupa[id1] == -1) {
						lead1 = id1;
					} else {
						lead1 = posunutyVedouci[id1];
					}
					if (posunutyGrupa[id2]  == -1) {
						lead2 = id2;
					} else {
						lead2 = posunutyVedouci[id2];
					}
					// Equal leaders mean both contacts already share a leader, so nothing is
					// compared or merged. The progress bar is advanced only inside this branch.
					if (lead1 != lead2) {
						// First tries lead1 as the contact that keeps the data; a null result
						// falls through to the reversed comparison below.
						reds = CompareContactDuplicitiesLikely(lead1, lead2);
						if (reds != null) {
							// Neither contact is grouped: opens a new group led by id1 and stores
							// reds at index groupCount, which equals likelyRed's size before the
							// add.
							if (posunutyGrupa[id1]  == -1 && posunutyGrupa[id2]  == -1) {
								posunutyGrupa[id1] = groupCount;
								posunutyGrupa[id2] = groupCount;
								posunutyVedouci[id1] = id1;
								posunutyVedouci[id2] = id1;
								likelyRed.add(reds); //i-tá grupa
								groupCount++;
							} else {
								// Both are grouped: every member of id2's group is moved into
								// id1's group, and contacts led by id2 are re-pointed to id1. The
								// old likelyRed entry for gB stays, but no contact maps to it any
								// more, so the output loop skips it.
								if (posunutyGrupa[id2]  != -1 && posunutyGrupa[id1]  != -1) {
									int gA = posunutyGrupa[id1];
									int gB = posunutyGrupa[id2];
									for (j = 0; j < internalData.mContacts.length; j++) {
										if (posunutyGrupa[j] == gB) {
											posunutyGrupa[j] = gA;
										}
										if (posunutyVedouci[j] == id2) {
											posunutyVedouci[j] = id1;
										}
									}
									// UnityDuplicities combines reds into the array already stored
									// for group gA.
									CommonMethods.UnityDuplicities(likelyRed.get(gA), reds);
								} else {
									// Only id1 is grouped: id2 joins id1's group with id1 as its
									// leader.
									if (posunutyGrupa[id1]  != -1) {
										posunutyGrupa[id2] = posunutyGrupa[id1];
										posunutyVedouci[id2] = id1;
										CommonMethods.UnityDuplicities(likelyRed.get(posunutyGrupa[id1]), reds);
									} else {
										// Only id2 is grouped: id1 joins that group and becomes
										// its own leader. Contacts led by id2 move to id1, and the
										// group's array is replaced by reds because id1 is now the
										// reference contact.
										if (posunutyGrupa[id2]  != -1) {
											posunutyGrupa[id1] = posunutyGrupa[id2];
											posunutyVedouci[id1] = id1;
											for (j = 0; j < internalData.mContacts.length; j++) {
												if (posunutyVedouci[j] == id2) {
													posunutyVedouci[j] = id1;
												}
											}
											likelyRed.set(posunutyGrupa[id1], reds);
										}
									}
								}
							}
						} else {
							// Reversed test: lead2 as the contact that keeps the data. The
							// branches below mirror the ones above with the roles of id1 and id2
							// swapped, so id2 becomes the leader.
							reds = CompareContactDuplicitiesLikely(lead2, lead1);
							if (reds != null) {
								if (posunutyGrupa[id1]  == -1 && posunutyGrupa[id2]  == -1) {
									posunutyGrupa[id1] = groupCount;
									posunutyGrupa[id2] = groupCount;
									posunutyVedouci[id1] = id1;
									posunutyVedouci[id2] = id1;
									likelyRed.add(reds);
									groupCount++;
								} else {
									// Both are grouped: id1's group is folded into id2's group,
									// and gA's likelyRed entry is left with no members.
									if (posunutyGrupa[id2]  != -1 && posunutyGrupa[id1]  != -1) {
										int gA = posunutyGrupa[id1];
										int gB = posunutyGrupa[id2];
										for (j = 0; j < internalData.mContacts.length; j++) {
											if (posunutyGrupa[j] == gA) {
												posunutyGrupa[j] = gB;
											}
											if (posunutyVedouci[j] == id1) {
												posunutyVedouci[j] = id2;
											}
										}
										CommonMethods.UnityDuplicities(likelyRed.get(gB), reds);
									} else {
										// Only id2 is grouped: id1 joins it under leader id2, and
										// reds are merged into that group's array.
										if (posunutyGrupa[id2]  != -1) {
											posunutyGrupa[id1] = posunutyGrupa[id2];
											posunutyVedouci[id1] = id2;
											CommonMethods.UnityDuplicities(likelyRed.get(posunutyGrupa[id2]), reds);
										} else {
											// Only id1 is grouped: id2 joins and becomes its own
											// leader. Contacts led by id1 are moved to id2, and
											// the group's array is replaced.
											if (posunutyGrupa[id1]  != -1) {
												posunutyGrupa[id2] = posunutyGrupa[id1];
												posunutyVedouci[id2] = id2;
												for (j = 0; j < internalData.mContacts.length; j++) {
													if (posunutyVedouci[j] == id1) {
														posunutyVedouci[j] = id2;
													}
												}
												likelyRed.set(posunutyGrupa[id2], reds);
											}
										}
									}
								}
							}
						}
						if (i % CommonMethods.progressUpdateItems == 0) {
							Optimizer.SetProgressBar(i);
						}
					}
				}
				catch (Exception ex) {
				}		
			}
		}
		List<Integer> conts = new ArrayList<Integer>(); //pomocný array
		// Turns the grouping arrays into output, one group number at a time, by scanning all
		// contacts for members of that group.
		for (i = 0; i < groupCount; i++) {
			try {
				conts.clear();
				for (j = 0; j < internalData.mContacts.length; j++) {
					if (posunutyGrupa[j] == i) {
						// A contact that is its own leader is inserted at the front, so index 0 of
						// the stored group is the leader when one exists.
						if (j == posunutyVedouci[j]) {
							conts.add(0, j); //presunie vedouciho na zaciatok
						}
						else {
							// Other members are appended only while the list has fewer than 100
							// entries. A leader found after that point is still inserted at the
							// front.
							if (conts.size() < 100)
								conts.add(j); //prida dalsieho do grupy posunutych
						}
					}
				}
				// Group numbers emptied by a merge have no members and produce no page.
				if (conts.size() != 0) {
					//prevedie list->array
					Integer[] kty = conts.toArray(new Integer[0]);
					internalData.duplicityGroups.add(kty); //pocet ktorych je kty.lenght, vedouci je kty[0]
					// The key is the leader of the first listed member.
					// PrepareLikelyDuplicitiesContactItem looks the array up by the group's first
					// id.
					internalData.duplicityLeadersReds.put(posunutyVedouci[conts.get(0)], likelyRed.get(i)); //nastavi co vedoucemu patri
					// Counts the contacts that could be removed: a group of 3 adds 2.
					// GetNextPageItem treats a zero total as having nothing to show.
					internalData.likelyFound += conts.size()-1;
				}
			} catch (Exception ex) {
			}	
		}
		//backup of contacts
		for (i = 0; i < internalData.mContacts.length; i++) {
			// Clones every live contact before any row is built, so SkipPage can undo edits made
			// while reviewing a group.
			if (internalData.mContacts[i].deleted)
				continue;
			internalData.backupContacts.put(i, internalData.mContacts[i].Clone());
		}
	}

	@Override
	public void LongClick(int globalContId, int group) {
		// Builds the long-press menu with Edit, Select all and Deselect all entries. Each handler
		// acts only when Optimizer.StartAlertDialog returns false and calls StopAlertDialog
		// afterwards.
		final Dialog dialog = new Dialog(Resources.getActivity());

		try {
			dialog.setContentView(R.layout.opt_dialog_longclick_3items);
			dialog.setCancelable(true);
			dialog.setTitle(Resources.getString(R.string.opt_longclick_headertext));
			dialog.getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			dialog.show();

			TextView mButtonEdit = (TextView)dialog.findViewById(R.id.opt_dialog_longclick_3items_edit);
			mButtonEdit.setOnClickListener(new View.OnClickListener() 
			{
				@Override
				public void onClick(View v) 
				{
					//Edit
					if (!Optimizer.StartAlertDialog())
					{
						// The menu is closed before the contact editor opens, so the two dialogs
						// are never shown together.
						dialog.dismiss();
						DuplicatesLikelyStep.this.ShowContactEditing(globalContId, group);
						Optimizer.StopAlertDialog();
					}
				}
			});
			TextView mButtonSelectAll = (TextView)dialog.findViewById(R.id.opt_dialog_longclick_3items_selectall);
			mButtonSelectAll.setOnClickListener(new View.OnClickListener() 
			{
				@Override
				public void onClick(View v) 
				{
					//Select
					if (!Optimizer.StartAlertDialog())
					{
						// SelectAll and DeselectAll post their work to the UI thread and then
						// return, so the menu is dismissed before the checkboxes change.
						DuplicatesLikelyStep.this.SelectAll();

						dialog.dismiss();
						Optimizer.StopAlertDialog();
					}
				}
			});
			TextView mButtonDeselectAll = (TextView)dialog.findViewById(R.id.opt_dialog_longclick_3items_deselectall);
			mButtonDeselectAll.setOnClickListener(new View.OnClickListener() 
			{
				@Override
				public void onClick(View v) 
				{
					//Deselect
					if (!Optimizer.StartAlertDialog())
					{
						DuplicatesLikelyStep.this.DeselectAll();

						dialog.dismiss();
						Optimizer.StopAlertDialog();
					}
				}
			});
		}
		catch (Exception ex) {
			// Any failure while wiring the dialog closes it instead of leaving a half-built menu
			// on screen.
			if (dialog != null)
				dialog.dismiss();
		}
	}

	@Override
	public void ShowContactEditing(int globalContId, int group) {
		// Opens ContactDialog on the stored contact and its current row model, passing this step
		// so the dialog can call back, for example through RegenerateContactItem.
		Contact cont = internalData.mContacts[globalContId];
		ContactItem cItem = internalData.contactItems.get(globalContId);
		ContactDialog cDlg = new ContactDialog(cont, cItem, 1, this, globalContId, group);
		cDlg.InflateDialog();
	}

	@Override
	public void RegenerateContactItem(int globalContId, int group) {
		// The list view and row model are looked up on the calling thread and captured, so the
		// runnable uses the objects that existed when the call was made.
		final LinearLayout llMain = (LinearLayout)Resources.getActivity().findViewById(R.id.opt_advancedstep_list);
		final ContactItem cItem = internalData.contactItems.get(globalContId);
		Resources.getActivity().runOnUiThread(new Runnable() {		
			@Override
			public void run() {		
				try {
					// Rebuilds the row from internalData for the same contact and group, so it
					// shows the contact as it is after editing.
					LinearLayout ll = CommonMethods.UpdateDuplicitiesTableRow(internalData, globalContId, group);
					ll.setOnLongClickListener(new View.OnLongClickListener()
					{
						public boolean onLongClick(View _view)
						{
							DuplicatesLikelyStep.this.LongClick(globalContId, group);
							/* Return true if you have consumed the long click, false if it should go on to generate a normal click */
							return true;
						}
					});
					// The old row is replaced at cItem.tableId, so the new row keeps the old row's
					// position in the list.
					llMain.removeViewAt(cItem.tableId);
					llMain.addView(ll, cItem.tableId);
				} catch (Exception ex) {
					// If the row cannot be rebuilt, the user gets the save-error message and the
					// old view stays in place.
					Resources.getActivity().DisplayMessage(R.string.opt_exception_contacteditsavedata);
				}
			}
		});
	}

	//Prepares the row for the next contact of the current group. Returns null when the group has no more contacts.
	@Override
	public LinearLayout GetNextPageItem() {
		// Returns one row per call and advances curCont. A null return tells the caller that the
		// current group has no more rows.
		LinearLayout ll = null;
		// likelyFound is zero when no group was produced, which also keeps
		// duplicityGroups.get(curPage) from being reached on an empty list.
		if ((internalData.likelyFound != 0) && (curCont < internalData.duplicityGroups.get(curPage).length)) {
			final int globalContId = internalData.duplicityGroups.get(curPage)[curCont];
			// Only contacts that were actually rendered are marked finalizable; SkipPage clears
			// the mark again.
			internalData.mContacts[globalContId].finalizable = true;
			//Make ContactItem
			PrepareLikelyDuplicitiesContactItem(globalContId, curPage, (curCont == 0), curCont);
			//Generate layout
			ll = CommonMethods.InflateDuplicitiesTableRow(internalData.mContacts[globalContId], internalData.contactItems.get(globalContId));
			ll.setOnLongClickListener(new View.OnLongClickListener()
			{
				public boolean onLongClick(View _view)
				{
					// The long-press handler installed here always passes group 0, whereas
					// RegenerateContactItem passes its own group argument.
					DuplicatesLikelyStep.this.LongClick(globalContId, 0);
					/* Return true if you have consumed the long click, false if it should go on to generate a normal click */
					return true;
				}
			});
			// The next call renders the next contact. curCont is also passed above as the row's
			// table id, so it follows the rendering order within the page.
			curCont++;
		}
		return ll;
	}

	@Override
	public boolean NextPage() {
		// Returns whether another group exists after the one just left.
		curPage++;
		curCont = 0;
		return (curPage < internalData.duplicityGroups.size());
	}

	@Override
	public boolean SkipPage() {
		// Guards against curPage already being past the last group, for example after the last
		// NextPage.
		if (internalData.duplicityGroups.size() > curPage) {
			Integer[] conts = internalData.duplicityGroups.get(curPage);
			// Each contact of the group is replaced with a fresh clone of its backup, and its row
			// model is restored from backupContactItems when one exists, so edits on this page are
			// discarded.
			for (int i = 0; i < conts.length; i++) {
				//restore contact from backup
				internalData.mContacts[conts[i]] = internalData.backupContacts.get(conts[i]).Clone();
				//Update references
				internalData.mContacts[conts[i]].finalizable = false;
				if (internalData.backupContactItems.containsKey(conts[i])) {
					internalData.contactItems.put(conts[i], internalData.backupContactItems.get(conts[i]).Clone());
				}
			}
		}
		// After restoring, moves on exactly as the Next action does.
		return NextPage();
	}

	@Override
	public boolean BackPage() {
		// Returns whether a page still exists before the new current one; this is the same test
		// GetButtonBack uses.
		curPage--;
		curCont = 0;
		return (curPage > 0);
	}

	@Override
	public void SkipStep() {
		//copy contacts from backup
		CommonMethods.RestoreContactsAll(internalData);
		//Clean structs
		internalData.ClearLists();
	}

	/**
	 * FinalizeStepGroups applies the reviewed groups from internalData, and its result is stored
	 * as likelyProcessed.
	 */
	@Override
	public void FinalizeStep() {
		//Finalize step - save granted
		internalData.likelyProcessed = CommonMethods.FinalizeStepGroups(internalData);
	}

	//Actions
	@Override
	public void DeselectAll() {
		// Walks every row of the list. A child without the checkbox, or any other failure, is
		// skipped so the remaining rows are still cleared.
		final LinearLayout ll = (LinearLayout) Resources.getActivity().findViewById(R.id.opt_advancedstep_list);
		Resources.getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {	

				for (int i = 0; i < ll.getChildCount(); i++) {
					try {
						LinearLayout l = (LinearLayout) ll.getChildAt(i); 
						CheckBox chb = (CheckBox)l.findViewById(R.id.opt_duplicitiesabsolute_checkbox);
						//none is checked
						chb.setChecked(false);
					}
					catch (Exception ex) {
					}
				}
			}
		});
	}

	@Override
	public void SelectAll() {
		final LinearLayout ll = (LinearLayout) Resources.getActivity().findViewById(R.id.opt_advancedstep_list);
		Resources.getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {	
				for (int i = 0; i < ll.getChildCount(); i++) {
					try {
						LinearLayout l = (LinearLayout) ll.getChildAt(i); 
						// Row 0 is left unchecked because it is the leader row that
						// GetNextPageItem renders first; every other member is checked.
						CheckBox chb = (CheckBox)l.findViewById(R.id.opt_duplicitiesabsolute_checkbox);
						//all but the first are checked
						chb.setChecked(i != 0);
					}
					catch (Exception ex) {
					}
				}
			}
		});
	}

	//Other parameters
	@Override
	public HeaderType GetHeaderType() {
		return HeaderType.Simple;
	}

	@Override
	public String GetHeaderTitle() {
		return Resources.getString(R.string.opt_steps_duplicitieslikely);
	}

	@Override
	public String GetHeaderDescription() {
		return Resources.getString(R.string.opt_screentext_duplicitieslikely);
	}

	@Override
	public String GetHeaderShortDescription() {
		return Resources.getString(R.string.opt_screentext_duplicitieslikely_short);
	}

	@Override
	public String GetLoadingMessage() {
		return Resources.getString(R.string.opt_screentext__searchinglikelydupliciies);
	}

	/**
	 * The header text is joined from the item name, the one-based current group, the localized
	 * "of" string and the total group count.
	 */
	@Override
	public void SetHeader(LinearLayout header) {
		((TextView) header.findViewById(R.id.opt__header_found)).setText(GetItemsName() + ' ' + GetItemsCurrentFrom() + ' ' + Resources.getString(R.string.opt_header_of) + ' ' + GetItemsTotal());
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
		// curPage is zero-based, so the first group is reported as 1.
		return curPage + 1;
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
		// Back is offered only when there is an earlier group.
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
		// Returns to the first group and its first row; the groups and backups in internalData are
		// not touched.
		curPage = 0;
		curCont = 0;
	}

	/**
	 * Returns null unless every non-deleted item of the second contact matches a non-deleted item
	 * of the first contact. On success it returns a per-field array. Slots 0 and 3 to 6 hold name
	 * comparisons (1 and 2 are never set). Then come one slot per item of the first contact, in
	 * the order phones, e-mails, addresses, organizations, relatives, websites and IMs. The last
	 * five slots hold prefix, suffix, birthday, anniversary and notes. Example: 2 phones and 1
	 * e-mail and nothing else gives length 3 + 7 + 5 = 15.
	 */
	private Integer[] CompareContactDuplicitiesLikely(int generalContId1, int generalContId2) {
		Contact c1 = internalData.mContacts[generalContId1];
		Contact c2 = internalData.mContacts[generalContId2];
		//DuplicityLikely rules:
		//Only if it has equal or more elements 
		if (c2.mAddresses.size() > c1.mAddresses.size()) {
			// The second contact must not have more addresses than the first, and the same test
			// follows for organizations, relatives, websites and IMs. Phone and e-mail counts are
			// not checked here; the per-item matching below covers them.
			return null;
		}
		if (c2.mOrganizations.size() > c1.mOrganizations.size()) {
			return null;
		}
		if (c2.mRelatives.size() > c1.mRelatives.size()) {
			return null;
		}
		if (c2.mWebsites.size() > c1.mWebsites.size()) {
			return null;
		}
		if (c2.mIMs.size() > c1.mIMs.size()) {
			return null;
		}
		int i, j=0;
		boolean exists = false;
		//7 first row method ; 1 second row method; 1 third row method; 1 fourth row method; 1 fifth(multiline) row method
		//Resulting list iterator
		int iterator = 7;
		// is redundant if the second contains the first
		int redundantMax = c1.mPhones.size()+c1.mEmails.size()+c1.mAddresses.size()+c1.mOrganizations.size()+c1.mRelatives.size()+c1.mWebsites.size()+c1.mIMs.size();
		//list items, then prefix, suffix, birthday, anniversary and notes
		Integer[] rozdily = new Integer[redundantMax + iterator + 5];
		//transmission points
		CommonMethods.points1 = 0;
		// points1 and points2 are static fields shared through CommonMethods. They are zeroed
		// here, so the check after the prefix and suffix comparisons reflects only calls made for
		// this pair.
		CommonMethods.points2 = 0;
		//first row (names and principal data)
		rozdily[0] = CommonMethods.CompareStringsSimple(c1.displayNameX, c2.displayNameX, false);
		// The name fields ending in X are compared with the extra false argument; middle name and
		// nickname use the two-argument form.
		rozdily[3] = CommonMethods.CompareStringsSimple(c1.mFirstNameX, c2.mFirstNameX, false);
		rozdily[4] = CommonMethods.CompareStringsSimple(c1.mLastNameX, c2.mLastNameX, false);
		rozdily[5] = CommonMethods.CompareStringsSimple(c1.mMiddleName, c2.mMiddleName);
		rozdily[6] = CommonMethods.CompareStringsSimple(c1.mNickname, c2.mNickname);
		//Label array of type and label -> the common part must be the same
		//first left side of phone owner
		for (i = 0; i < c1.mPhones.size(); i++) {
			// Each of the first contact's phone slots starts at 2 and becomes 3 once a phone of
			// the second contact matches it. Later code treats 2 and 3 as values to show, 3 with
			// its flag set.
			rozdily[iterator+i] = 2;
		}
		//phone - availability
		for (i = 0; i < c2.mPhones.size(); i++) {
			// Deleted items on either side are ignored, so they never cause a rejection and never
			// mark a slot.
			if (c2.mPhones.get(i).deleted)
				continue;
			exists = false;
			BasePhone pc = c2.mPhones.get(i);
			for (j = 0; j < c1.mPhones.size(); j++) {
				if (c1.mPhones.get(j).deleted)
					continue;
				// A phone matches only when the normalized number, the type and the label all
				// agree. Finding no match for any single phone of the second contact rejects the
				// whole pair.
				if (CommonMethods.CompareStringsBool(pc.numberNorm, c1.mPhones.get(j).numberNorm, false)) {
					if (pc.type == c1.mPhones.get(j).type) {
						//Same phone in the second
						if (CommonMethods.CompareStringsBool(pc.label, c1.mPhones.get(j).label)) {
							// The slot is indexed by the first contact's item j, not by i, so it
							// lines up with the first contact's list when rows are built.
							rozdily[iterator+j] = 3;
							exists = true;
							break;
						}
					}					
				}
			}
			//There is no duplicate of the number
			if (!exists)
				return null;
		}
		// Moves the write position past the phone block so the e-mail slots follow it directly;
		// each later block is advanced in the same way.
		iterator += c1.mPhones.size();
		//email - shifts as the phone
		for (i = 0; i < c1.mEmails.size(); i++) {
			rozdily[iterator+i] = 2;
		}

		for (i = 0; i < c2.mEmails.size(); i++) {
			if (c2.mEmails.get(i).deleted)
				continue;
			exists = false;
			BaseEmail ecm = c2.mEmails.get(i);
			for (j = 0; j < c1.mEmails.size(); j++) {
				if (c1.mEmails.get(j).deleted)
					continue;
				if (CommonMethods.CompareStringsBool(ecm.data, c1.mEmails.get(j).data, false)) {
					if (ecm.type == c1.mEmails.get(j).type) {
						//Same email in the second - all will be transmit
						if (CommonMethods.CompareStringsBool(ecm.label, c1.mEmails.get(j).label)) {
							rozdily[iterator+j] = 3;
							exists = true;
							break;
						}
					}
				}
			}
			if (!exists)
				return null;
		}
		iterator += c1.mEmails.size();
		//address
		for (i = 0; i < c1.mAddresses.size(); i++) {
			rozdily[iterator+i] = 2;
		}

		for (i = 0; i < c2.mAddresses.size(); i++) {
			if (c2.mAddresses.get(i).deleted)
				continue;
			exists = false;
			BaseAddress adr = c2.mAddresses.get(i);
			for (j = 0; j < c1.mAddresses.size(); j++) {
				if (c1.mAddresses.get(j).deleted)
					continue;
				// Addresses are compared only on their formatted text; type and label are not
				// checked.
				if (CommonMethods.CompareStringsBool(adr.toFormatted(), c1.mAddresses.get(j).toFormatted())) {
					//Same address in the second
					rozdily[iterator+j] = 3;
					exists = true;
					break;
				}
			}
			if (!exists)
				return null;
		}
		iterator += c1.mAddresses.size();
		//organization
		for (i = 0; i < c1.mOrganizations.size(); i++) {
			rozdily[iterator+i] = 2;
		}
		for (i = 0; i < c2.mOrganizations.size(); i++) {
			if (c2.mOrganizations.get(i).deleted)
				continue;
			exists = false;
			BaseOrganization org = c2.mOrganizations.get(i);
			for (j = 0; j < c1.mOrganizations.size(); j++) {
				if (c1.mOrganizations.get(j).deleted)
					continue;
				// Organizations must agree on their formatted text and their type.
				if (CommonMethods.CompareStringsBool(org.toFormatted(), c1.mOrganizations.get(j).toFormatted())) {
					if (org.type == c1.mOrganizations.get(j).type) {
						rozdily[iterator+j] = 3;
						exists = true;
						break;
					}
				}
			}
			if (!exists)
				return null;
		}
		iterator += c1.mOrganizations.size();
		//relative type = RelationType, mLabel; mName
		for (i = 0; i < c1.mRelatives.size(); i++) {
			rozdily[iterator+i] = 2;
		}
		for (i = 0; i < c2.mRelatives.size(); i++) {
			if (c2.mRelatives.get(i).deleted)
				continue;
			exists = false;
			BaseRelative rel = c2.mRelatives.get(i);
			for (j = 0; j < c1.mRelatives.size(); j++) {
				if (c1.mRelatives.get(j).deleted)
					continue;
				// Relatives must agree on name, type and label.
				if (CommonMethods.CompareStringsBool(rel.mName, c1.mRelatives.get(j).mName)) {
					if (rel.mType == c1.mRelatives.get(j).mType) {
						if (CommonMethods.CompareStringsBool(rel.mLabel, c1.mRelatives.get(j).mLabel)) {
							rozdily[iterator+j] = 3;
							exists = true;
							break;
						}							
					}
				}

			}
			if (!exists)
				return null;
		}
		iterator += c1.mRelatives.size();
		//website
		for (i = 0; i < c1.mWebsites.size(); i++) {
			rozdily[iterator+i] = 2;
		}
		for (i = 0; i < c2.mWebsites.size(); i++) {
			if (c2.mWebsites.get(i).deleted)
				continue;
			exists = false;
			BaseWebsite web = c2.mWebsites.get(i);
			for (j = 0; j < c1.mWebsites.size(); j++) {
				if (c1.mWebsites.get(j).deleted)
					continue;
				// Websites must agree on URL, type and label.
				if (CommonMethods.CompareStringsBool(web.mURL, c1.mWebsites.get(j).mURL)) {
					if (web.mType == c1.mWebsites.get(j).mType) {
						if (CommonMethods.CompareStringsBool(web.mLabel, c1.mWebsites.get(j).mLabel)) {
							rozdily[iterator+j] = 3;
							exists = true;
							break;
						}
					}
				}
			}
			if (!exists)
				return null;
		}
		iterator += c1.mWebsites.size();
		//IM
		for (i = 0; i < c1.mIMs.size(); i++) {
			rozdily[iterator+i] = 2;
		}

		for (i = 0; i < c2.mIMs.size(); i++) {
			if (c2.mIMs.get(i).deleted)
				continue;
			exists = false;
			BaseIM im = c2.mIMs.get(i);
			for (j = 0; j < c1.mIMs.size(); j++) {
				if (c1.mIMs.get(j).deleted)
					continue;
				if (CommonMethods.CompareStringsBool(im.data, c1.mIMs.get(j).data)) {
					// IMs must agree on data, type and protocol, and also on label and custom
					// protocol.
					if ((im.type == c1.mIMs.get(j).type) && (im.protocol == c1.mIMs.get(j).protocol)) {
						if (CommonMethods.CompareStringsBool(im.label, c1.mIMs.get(j).label) && CommonMethods.CompareStringsBool(im.customProtocol, c1.mIMs.get(j).customProtocol)) {
							rozdily[iterator+j] = 3;
							exists = true;
							break;
						}
					}
				}
			}
			if (!exists)
				return null;
		}
		iterator += c1.mIMs.size();



		// Prefix and suffix go just after the item blocks, in the order the display code expects.
		rozdily[iterator+0] = CommonMethods.CompareStringsSimple(c1.mNamePrefix, c2.mNamePrefix);
		rozdily[iterator+1] = CommonMethods.CompareStringsSimple(c1.mNameSuffix, c2.mNameSuffix);
		iterator += 2;

		// The points gathered by the string comparisons above decide the pair: if the second
		// contact scores higher, it is not treated as contained in the first.
		if (CommonMethods.points2 > CommonMethods.points1) {
			return null; // the second is not a subset
		}
		//five(multiline items)
		int r = 0;
		// For birthday, anniversary and notes, a CompareStrings result of 0 rejects the pair; any
		// other result is stored in that field's slot.
		r = CommonMethods.CompareStrings(c1.mBirthday, c2.mBirthday);
		if (r==0)
			return null; //same fields have different value
		rozdily[iterator+0] = r;

		r = CommonMethods.CompareStrings(c1.mAnniversary, c2.mAnniversary);
		if (r==0)
			return null; //same fields have different value
		rozdily[iterator+1] = r;

		r = CommonMethods.CompareStrings(c1.notes, c2.notes);
		if (r==0)
			return null; //same fields have different value
		rozdily[iterator+2] = r;
		return rozdily;
	}

	/**
	 * Tests whether one string list contains the other and returns -1, 0, 1 or 2. An empty list is
	 * contained in any list: ({}, {"a"}) gives 2 and ({}, {}) gives 0. Repeated entries are not
	 * counted, so ({"a","a"}, {"a"}) gives 1.
	 */
	private int CheckArrayInside(String[] arrayA, String[] arrayB) {
		//if the first array can contain second one
		int lenA = arrayA.length;
		int lenB = arrayB.length;
		int r = -1;
		boolean exists;
		// When A is at least as long as B, each entry of B must appear in A; the first entry
		// missing from A returns -1 at once.
		if (lenA >= lenB) {
			for (int i = 0; i < lenB; i++) {
				exists = false;
				for (int j = 0; j < lenA; j++) {
					if (arrayB[i].equals(arrayA[j])) {
						exists = true;
						break;
					}
				}
				if (!exists)
					return r;
			}
			//yes, all are contained
			if (lenA == lenB) {
				// Equal length with every B entry found in A is reported as 0, equal sets.
				r = 0; //same arrays
			} else {
				r = 1; //A bigger than B
			}
		} else {
			// When B is longer, each entry of A must appear in B, and success returns 2.
			for (int i = 0; i < lenA; i++) {
				exists = false;
				for (int j = 0; j < lenB; j++) {
					if (arrayB[j].equals(arrayA[i])) {
						exists = true;
						break;
					}
				}
				if (!exists)
					return r; //no duplicates
			}
			r = 2; //B bigger than A
		}
		return r;
	}

	//active - the contact is the group leader
	private void PrepareLikelyDuplicitiesContactItem(int generalContId, int groupId, boolean active, int tbId) {
		// Builds and stores the row model of one contact of a group. The leader (active) gets rows
		// driven by the comparison array; other members get a row for each non-empty field.
		Contact cont = internalData.mContacts[generalContId];
		// The comparison array always comes from the group's first id, so every member's row is
		// built against the leader's array.
		Integer[] reds = internalData.duplicityLeadersReds.get(internalData.duplicityGroups.get(groupId)[0]); //alwas from leader
		// A contact with an empty display name gets the localized empty text in angle brackets as
		// its title. The title flag is set when slot 0 of the array equals 3.
		ContactItem cItem = new ContactItem(tbId, (CommonMethods.IsEmpty(cont.displayNameX)) ? ("<" + Resources.getString(R.string.opt_text_empty) + ">") : cont.displayName, reds[0] == 3);
		if (active) {	        	
			//7 first row method ; 1 second row method; 1 third row method; 1 fourth row method; 1 fifth(multiline) row method
			//items that are the same are not displayed	        	
			//title
			int sort = 0;
			// Index of the name prefix inside the array: 7 plus the leader's item counts per type.
			// Suffix, birthday, anniversary and notes follow it at +1 to +4.
			int iterator = cont.mPhones.size()+cont.mEmails.size()+cont.mAddresses.size()+cont.mOrganizations.size()+cont.mRelatives.size()+cont.mWebsites.size()+cont.mIMs.size()+7; //index of prefix, followed by suffix, birthday, anniversary and notes
			//names  
			if (reds[3] == 2) {
				cItem.rows.add(new ContactItemRow(16, -1, cont.mFirstName, false));
			} else if (reds[3] == 3){
				cItem.rows.add(new ContactItemRow(16, -1, cont.mFirstName, true));
			}
			if (reds[4] == 2) {
				cItem.rows.add(new ContactItemRow(17, -1, cont.mLastName, false));
			} else if (reds[4] == 3){
				cItem.rows.add(new ContactItemRow(17, -1, cont.mLastName, true));
			}
			if (reds[5] == 2) {
				cItem.rows.add(new ContactItemRow(15, -1, cont.mMiddleName, false));
			} else if (reds[5] == 3){
				cItem.rows.add(new ContactItemRow(15, -1, cont.mMiddleName, true));
			}
			// A name row is added only when its slot is 2 or 3, and its flag is set only for 3;
			// any other slot value adds no row.
			if (reds[iterator+0+sort] == 2) { //neintuitivne naslednuju prefix a suffix
				cItem.rows.add(new ContactItemRow(13, -1, cont.mNamePrefix, false));
			} else if (reds[iterator+0+sort] == 3){
				cItem.rows.add(new ContactItemRow(13, -1, cont.mNamePrefix, true));                                                                                                                                  
			}
			if (reds[iterator+1+sort] == 2) {
				cItem.rows.add(new ContactItemRow(14, -1, cont.mNameSuffix, false));
			} else if (reds[iterator+1+sort] == 3){
				cItem.rows.add(new ContactItemRow(14, -1, cont.mNameSuffix, true));
			}
			// Item slots start at index 7. lastcollection moves by each type's full item count,
			// deleted items included, matching how CompareContactDuplicitiesLikely laid out the
			// array.
			iterator = 7; // cleared
			//phone fifth(multiline) item
			int lastcollection = iterator; 
			for (int i = 0; i < cont.mPhones.size(); i++) {
				if (cont.mPhones.get(i).deleted)
					continue;
				// Deleted items add no row but still take up a slot, which is why the index uses i
				// rather than a running count.
				if (reds[lastcollection+i] >=2) {
					ContactItemRow newItem = new ContactItemRow(0, i, cont.mPhones.get(i).number, reds[lastcollection+i]==3);
					cItem.rows.add(newItem);
				}
			}
			lastcollection+=cont.mPhones.size();
			//email
			for (int i = 0; i < cont.mEmails.size(); i++) {
				if (cont.mEmails.get(i).deleted)
					continue;
				if (reds[lastcollection+i] >=2) {
					ContactItemRow newItem = new ContactItemRow(1, i, cont.mEmails.get(i).data, reds[lastcollection+i]==3);
					cItem.rows.add(newItem);
				}
			}
			lastcollection+=cont.mEmails.size();
			//address fifth(multiline) item
			for (int i = 0; i < cont.mAddresses.size(); i++) {
				if (cont.mAddresses.get(i).deleted)
					continue;
				if (reds[lastcollection+i] >=2) {
					ContactItemRow newItem = new ContactItemRow(2, i, cont.mAddresses.get(i).toFormatted(), reds[lastcollection+i]==3);
					cItem.rows.add(newItem);
					// Addresses also get extra rows from PrepareContactItemAddress, with the same
					// flag as the main address row.
					CommonMethods.PrepareContactItemAddress(cont, cItem, i, reds[lastcollection+i]==3);
				}
			}
			lastcollection+=cont.mAddresses.size();
			//organization
			for (int i = 0; i < cont.mOrganizations.size(); i++) {
				if (cont.mOrganizations.get(i).deleted)
					continue;
				if (reds[lastcollection+i] >=2) {
					ContactItemRow newItem = new ContactItemRow(4, i, cont.mOrganizations.get(i).toFormatted(), reds[lastcollection+i]==3);
					cItem.rows.add(newItem);
				}
			}
			lastcollection+=cont.mOrganizations.size();
			//relative
			for (int i = 0; i < cont.mRelatives.size(); i++) {
				if (cont.mRelatives.get(i).deleted)
					continue;
				if (reds[lastcollection+i] >=2) {
					ContactItemRow newItem = new ContactItemRow(5, i, cont.mRelatives.get(i).mName, reds[lastcollection+i]==3);
					cItem.rows.add(newItem);
				}
			}
			lastcollection+=cont.mRelatives.size();
			//website
			for (int i = 0; i < cont.mWebsites.size(); i++) {
				if (cont.mWebsites.get(i).deleted)
					continue;
				if (reds[lastcollection+i] >=2) {
					ContactItemRow newItem = new ContactItemRow(6, i, cont.mWebsites.get(i).mURL, reds[lastcollection+i]==3);
					cItem.rows.add(newItem);
				}
			}
			lastcollection+=cont.mWebsites.size();
			//IM
			for (int i = 0; i < cont.mIMs.size(); i++) {
				if (cont.mIMs.get(i).deleted)
					continue;
				if (reds[lastcollection+i] >=2) {
					ContactItemRow newItem = new ContactItemRow(7, i, cont.mIMs.get(i).data, reds[lastcollection+i]==3);
					cItem.rows.add(newItem);
				}
			}
			lastcollection+=cont.mIMs.size();
			// After the IMs, iterator is back at the prefix slot, so birthday is at +2,
			// anniversary at +3 and notes at +4.
			iterator = lastcollection;		        
			//anniversary
			if (reds[iterator+sort+3] == 2) {
				cItem.rows.add(new ContactItemRow(9, -1, cont.mAnniversary, false));
			} else if (reds[iterator+sort+3] == 3){
				cItem.rows.add(new ContactItemRow(9, -1, cont.mAnniversary, true));
			}
			//birthday
			if (reds[iterator+sort+2] == 2) {
				cItem.rows.add(new ContactItemRow(10, -1, cont.mBirthday, false));
			} else if (reds[iterator+sort+2] == 3){
				cItem.rows.add(new ContactItemRow(10, -1, cont.mBirthday, true));
			}
			//nickname
			if (reds[6] == 2) {
				cItem.rows.add(new ContactItemRow(11, -1, cont.mNickname, false));
			} else if (reds[6] == 3){
				cItem.rows.add(new ContactItemRow(11, -1, cont.mNickname, true));
			}
			//notes fifth(multiline) item
			if (reds[iterator+sort+4] == 2) {
				cItem.rows.add(new ContactItemRow(12, -1, cont.notes, false));
			} else if (reds[iterator+sort+4] == 3){
				cItem.rows.add(new ContactItemRow(12, -1, cont.notes, true));
			}
		} else {
			//Non active contact, does not need a signing of results
			//one field = one data
			//title          
			//names
			if (!CommonMethods.IsEmpty(cont.mFirstName))
				cItem.rows.add(new ContactItemRow(16, -1, cont.mFirstName, reds[3]==3));
			if (!CommonMethods.IsEmpty(cont.mLastName))
				cItem.rows.add(new ContactItemRow(17, -1, cont.mLastName, reds[4]==3));
			if (!CommonMethods.IsEmpty(cont.mMiddleName))
				cItem.rows.add(new ContactItemRow(15, -1, cont.mMiddleName, reds[5]==3));                                                                                                                                  
			// For non-leaders, prefix and suffix flags are read from the fixed tail of the array
			// (length minus 5 and minus 4), which does not depend on this contact's own item
			// counts.
			if (!CommonMethods.IsEmpty(cont.mNamePrefix))
				cItem.rows.add(new ContactItemRow(13, -1, cont.mNamePrefix, reds[reds.length-5]==3));
			if (!CommonMethods.IsEmpty(cont.mNameSuffix))
				cItem.rows.add(new ContactItemRow(14, -1, cont.mNameSuffix, reds[reds.length-4]==3));
			//items array
			for (int i = 0; i < cont.mPhones.size(); i++) {
				if (cont.mPhones.get(i).deleted)
					continue;
				String it = cont.mPhones.get(i).number;
				// List items of a non-leader are added with the flag always set, unlike the
				// leader's rows.
				if (!CommonMethods.IsEmpty(it))
					cItem.rows.add(new ContactItemRow(0, i, it, true));
			}
			for (int i = 0; i < cont.mEmails.size(); i++) {
				if (cont.mEmails.get(i).deleted)
					continue;
				String it = cont.mEmails.get(i).data;
				if (!CommonMethods.IsEmpty(it))
					cItem.rows.add(new ContactItemRow(1, i, it, true));
			}
			for (int i = 0; i < cont.mAddresses.size(); i++) {
				if (cont.mAddresses.get(i).deleted)
					continue;
				String it = cont.mAddresses.get(i).toFormatted();
				if (!CommonMethods.IsEmpty(it)) {
					cItem.rows.add(new ContactItemRow(2, i, it, true));
					CommonMethods.PrepareContactItemAddress(cont, cItem, i, true);
				}
			}
			for (int i = 0; i < cont.mOrganizations.size(); i++) {
				if (cont.mOrganizations.get(i).deleted)
					continue;
				String it = cont.mOrganizations.get(i).toFormatted();
				if (!CommonMethods.IsEmpty(it))
					cItem.rows.add(new ContactItemRow(4, i, it, true));
			}
			for (int i = 0; i < cont.mRelatives.size(); i++) {
				if (cont.mRelatives.get(i).deleted)
					continue;
				String it = cont.mRelatives.get(i).mName;
				if (!CommonMethods.IsEmpty(it))
					cItem.rows.add(new ContactItemRow(5, i, it, true));
			}
			for (int i = 0; i < cont.mWebsites.size(); i++) {
				if (cont.mWebsites.get(i).deleted)
					continue;
				String it = cont.mWebsites.get(i).mURL;
				if (!CommonMethods.IsEmpty(it))
					cItem.rows.add(new ContactItemRow(6, i, it, true));
			}
			for (int i = 0; i < cont.mIMs.size(); i++) {
				if (cont.mIMs.get(i).deleted)
					continue;
				String it = cont.mIMs.get(i).data;
				if (!CommonMethods.IsEmpty(it))
					cItem.rows.add(new ContactItemRow(7, i, it, true));
			}

			//next
			if (!CommonMethods.IsEmpty(cont.mAnniversary))
				cItem.rows.add(new ContactItemRow(9, -1, cont.mAnniversary, true));
			if (!CommonMethods.IsEmpty(cont.mBirthday))
				cItem.rows.add(new ContactItemRow(10, -1, cont.mBirthday, true));
			if (!CommonMethods.IsEmpty(cont.mNickname))
				cItem.rows.add(new ContactItemRow(11, -1, cont.mNickname, reds[6]==3));
			if (!CommonMethods.IsEmpty(cont.notes))
				cItem.rows.add(new ContactItemRow(12, -1, cont.notes, true));
		}
		// Every freshly built item starts unchecked, whatever its rows hold.
		cItem.checked = false;
		//Save contactItem
		internalData.contactItems.put(generalContId, cItem);
		//Backup contactITem
		if (!internalData.backupContactItems.containsKey(generalContId)) {
		}
		// The clone is replaced on every build. SkipPage therefore restores the row as it was last
		// prepared, not the first version.
		internalData.backupContactItems.put(generalContId, cItem.Clone());
	}
}
