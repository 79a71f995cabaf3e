/*
 * Runs the wizard step that lists unwanted contacts so the user can tick which ones to delete.
 * InitializeStep must run first because every method works on the shared InternalData.
 * ProcessContacts builds an item and a backup for each non-deleted contact. GetNextPageItem then
 * hands out rows of up to 100 per page, and NextPage, SkipPage and BackPage move the
 * curPage/curCont cursor. SkipPage restores the backups of the rows shown on that page.
 * FinalizeStep deletes each contact that was shown and is still checked.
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

/////////////////////////////////////////////////////////////////////////////////////////
//
//Purpose: Step implementation for "Delete unwanted" worker step.
//
/////////////////////////////////////////////////////////////////////////////////////////
	public class DeleteUnwantedStep implements IStep {
		
		/**
		 * Set by InitializeStep; all paging, restore and finalize logic reads and writes through
		 * it.
		 */
		InternalData internalData;
		/**
		 * Zero-based page index, with 100 rows per page, so page 2 starts at local index 200.
		 */
		int curPage = 0;
		/**
		 * Rows already handed out on the current page, which is also the offset of the next row;
		 * ResetStep and every page move set it back to 0.
		 */
		int curCont = 0;
		
		@Override
		public void InitializeStep(InternalData internalData) {
			this.internalData = internalData;
		}
		
		@Override
		public void ResetStep() {
			curPage = 0;
			curCont = 0;
		}
		
		@Override
		public void ProcessContacts() {
			
			// Deleted contacts are skipped, so they get no item and no backup entry.
			for (int i = 0; i < internalData.mContacts.length; i++) {
				if (!internalData.mContacts[i].deleted) {
					ContactItem cItem = CommonMethods.PrepareSimpleContactItem(i, true, internalData, 1);
					// Progress moves only every progressUpdateItems contacts; with a step of 50 it
					// is updated at i = 0, 50, 100 and so on.
					if (i % CommonMethods.progressUpdateItems == 0) {
						Optimizer.SetProgressBar(i);
					}
					
					// Both maps are keyed by the global index that RestoreContactsPage later looks
					// up, so the contact and its item are stored together here.
					internalData.backupContacts.put(i, internalData.mContacts[i].Clone());
					internalData.backupContactItems.put(i, cItem.Clone());

				}
			}
		}
		
		@Override
		public void LongClick(final int globalContId, final int group) {

			// Declared final so the three click listeners can dismiss it.
			final Dialog dialog = new Dialog(Resources.getActivity());

			try {
				//Setup dialog.
				dialog.setContentView(R.layout.opt_dialog_longclick_3items);
				dialog.setCancelable(true);
				dialog.setTitle(Resources.getString(R.string.opt_longclick_headertext));
				dialog.getWindow().setLayout(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
				dialog.show();
				
				//Setup 'Edit' button
				TextView tv = (TextView)dialog.findViewById(R.id.opt_dialog_longclick_3items_edit);
				tv.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Each action runs only when StartAlertDialog returns false, and
						// StopAlertDialog is called after the action.
						if (!Optimizer.StartAlertDialog()) {
							dialog.dismiss();
							// The long-click dialog is dismissed before the editing dialog opens,
							// so the two are not shown together.
							ShowContactEditing(globalContId, group);
							Optimizer.StopAlertDialog();
						}
					}
				});
				
				//Setup 'Select all' button
				TextView tv2 = (TextView)dialog.findViewById(R.id.opt_dialog_longclick_3items_selectall);
				tv2.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (!Optimizer.StartAlertDialog()) {
							SelectAll();
							dialog.dismiss();
							Optimizer.StopAlertDialog();
						}
					}
				} );
									
				//Setup 'Deselect all' button
				TextView tv3 = (TextView)dialog.findViewById(R.id.opt_dialog_longclick_3items_deselectall);
				tv3.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (!Optimizer.StartAlertDialog()) {
							DeselectAll();
							dialog.dismiss();
							Optimizer.StopAlertDialog();
						}
					}
				} );
				
			} catch (Exception e) {
				// Any failure while wiring the dialog closes it instead of leaving a half-built
				// dialog on screen.
				if (dialog != null) {
					dialog.dismiss();
				}
			}
		}
		
		@Override
		public void ShowContactEditing(final int globalContId, final int group) {
			Contact cont = internalData.mContacts[globalContId];
			ContactItem cItem = internalData.contactItems.get(globalContId);
			// The value 1 matches the one this step passes to PrepareSimpleContactItem.
			ContactDialog cDlg = new ContactDialog(cont, cItem, 1, this, globalContId, group);
			cDlg.InflateDialog();
		}
		
		@Override
		public void RegenerateContactItem(final int globalContId, final int group) {
			
			// The list is looked up on the calling thread, but it is only changed inside the
			// posted runnable on the UI thread.
			final LinearLayout llMain = (LinearLayout)Resources.getActivity().findViewById(R.id.opt_advancedstep_list);
			
			Resources.getActivity().runOnUiThread(new Runnable() {
				public void run() {
					try {
						// Called here with false, whereas ProcessContacts uses true; the row is
						// then built from the contactItems entry for the same index.
						CommonMethods.PrepareSimpleContactItem(globalContId, false, internalData, 1);
						
						LinearLayout ll = CommonMethods.InflateSimpleTableRow(internalData.mContacts[globalContId], 
								internalData.contactItems.get(globalContId));
						
						// The rebuilt row gets the same long-click handler, so it can be edited
						// again.
						ll.setOnLongClickListener(new View.OnLongClickListener() {
							@Override
							public boolean onLongClick(View v) {
								LongClick(globalContId, group);
								return true;
							}
						});
						
						//Remove the existing item.
						llMain.removeViewAt(group);
						
						//Add another one.
						llMain.addView(ll, group);
						
					} catch (Exception e) {
						// Any failure is shown as a message rather than escaping the runnable.
						Resources.getActivity().DisplayMessage(R.string.opt_exception_contacteditsavedata);
					}
				}
			});
		}
		
		@Override
		public LinearLayout GetNextPageItem() {
			final int contIndex;
			//Add another contact, if possible.
			if (internalData.unwantedBefore != 0 && 
					curPage * 100 + curCont < internalData.unwantedBefore && curCont < 100) {
				// Maps the position in the unwanted list to the index in mContacts.
				contIndex = internalData.contactIdLocalGlobal.get(curPage*100+curCont);
				// Only rows that were actually shown become finalizable, and FinalizeStep only
				// considers those.
				internalData.mContacts[contIndex].finalizable = true;

				LinearLayout ll = CommonMethods.InflateSimpleTableRow(
						internalData.mContacts[contIndex], 
						internalData.contactItems.get(contIndex));
				
				final int globalContId = contIndex;
				// curCont is captured before the increment, so the handler gets this row's page
				// position.
				final int contIndex2 = curCont;
				ll.setOnLongClickListener(new View.OnLongClickListener() {
					@Override
					public boolean onLongClick(View v) {
						LongClick(globalContId, contIndex2);
						return true;
					}
				});
				
				curCont++;
				return ll;
			} else {
				return null;
			}
		}

		@Override
		public boolean NextPage() {
			curPage++;
			curCont = 0;
			// With unwantedBefore 250, moving to page 1 gives 100 < 250, true; page 2 gives true;
			// page 3 gives 300 < 250, false.
			return (curPage * 100 < internalData.unwantedBefore);
		}

		@Override
		public boolean SkipPage() {
			//If we skip the page, we need to restore the backups for it.
			RestoreContactsPage();
			// The restore must come before NextPage, because it reads the curPage and curCont
			// values that NextPage changes.
			return NextPage();
		}

		@Override
		public boolean BackPage() {
			curPage--;
			curCont = 0;
			// Returns true only while an earlier page still exists before the new one.
			return curPage > 0;
		}

		@Override
		public void SkipStep() {
			// Abandoning the step puts back every backup before the lists are cleared.
			CommonMethods.RestoreContactsAll(internalData);
			internalData.ClearLists();
		}
		
		@Override
		public void FinalizeStep() {
			//Go through all the selected contacts and do the required operations.
			for (int i = 0; i < internalData.mContacts.length; i++) {
				// A contact needs both the finalizable flag and an item entry before its checkbox
				// state is read.
				if (internalData.mContacts[i].finalizable && internalData.contactItems.containsKey(i)) {
					ContactItem cItem = internalData.contactItems.get(i);
					if (cItem.checked) {
						// The counter is raised before Delete is called for that contact.
						internalData.unwantedProcessed++;
						Contact.Delete(internalData.mContacts[i]);
					}
				}
			}
			
			internalData.ClearLists();
		}
		
		private void RestoreContactsPage() {
			// Restores only the rows shown so far; on page 1 with curCont 40 it restores local
			// indexes 100 to 139.
			for (int i = curPage * 100; i < curPage * 100 + curCont; i++) {
				int globalContId = internalData.contactIdLocalGlobal.get(i);
				internalData.mContacts[globalContId] = internalData.backupContacts.get(globalContId).Clone();
				// Clearing finalizable keeps FinalizeStep from deleting contacts on a skipped
				// page.
				internalData.mContacts[globalContId].finalizable = false;
				internalData.contactItems.put(globalContId, internalData.backupContactItems.get(globalContId).Clone());
			}
		}
		
		@Override
		public void DeselectAll() {
			final LinearLayout ll = (LinearLayout)Resources.getActivity().findViewById(R.id.opt_advancedstep_list);
			Resources.getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					for (int i = 0; i < ll.getChildCount(); i++) {
						try {
							// A child that is not a LinearLayout or has no checkbox throws and is
							// passed over, so the remaining rows are still processed.
							CheckBox cb = (CheckBox)((LinearLayout)ll.getChildAt(i)).findViewById(R.id.opt_crippledcontacts_checkbox);
							cb.setChecked(false);
						} catch (Exception e) {}
					}
				}
			});
		}
		
		@Override
		public void SelectAll() {
			final LinearLayout ll = (LinearLayout)Resources.getActivity().findViewById(R.id.opt_advancedstep_list);
			Resources.getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					for (int i = 0; i < ll.getChildCount(); i++) {
						try {
							// Mirror of DeselectAll, with the same per-row exception skipping.
							CheckBox cb = (CheckBox)((LinearLayout)ll.getChildAt(i)).findViewById(R.id.opt_crippledcontacts_checkbox);
							cb.setChecked(true);
						} catch (Exception e) {}
					}
				}
			});
		}
		
		@Override
		public HeaderType GetHeaderType() {
			return HeaderType.Simple;
		}
		
		@Override
		public String GetHeaderTitle() {
			return Resources.getString(R.string.opt_steps_deleteunwanted);
		}

		@Override
		public String GetHeaderDescription() {
			return Resources.getString(R.string.opt_screentext_deleteunwanted);
		}
		
		@Override
		public String GetHeaderShortDescription() {
			return Resources.getString(R.string.opt_screentext_deleteunwanted_short);
		}
		
		@Override
		public String GetLoadingMessage() {
			return Resources.getString(R.string.opt_screentext__searchingdeleteunwanted);
		}
		
		@Override
		public void SetHeader(LinearLayout header) {
			((TextView)header.findViewById(R.id.opt__header_found)).setText(GetItemsName() + " " 
					+ GetItemsCurrentFrom() + "-" + GetItemsCurrentTo() + " " + Resources.getString(R.string.opt_header_of) + " " 
					+ GetItemsTotal());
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
			// One-based number of the page's first row.
			return curPage*100 + 1;
		}

		@Override
		public int GetItemsCurrentTo() {
			// Number of the last row handed out so far, not of the page's last slot.
			return curPage*100 + curCont;
		}

		@Override
		public int GetItemsTotal() {
			return internalData.unwantedBefore;
		}

		@Override
		public String GetItemsName() {
			return Resources.getString(R.string.opt_header_itemsBeg);
		}

		@Override
		public boolean GetButtonBack() {
			// The back button is offered from the second page onward.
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
	}
