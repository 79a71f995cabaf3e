package com.privino.optimizer.steps;

import android.app.Dialog;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.privino.optimizer.CommonMethods;
import com.privino.optimizer.InternalData;
import com.privino.optimizer.Optimizer;
import com.privino.optimizer.R;
import com.privino.optimizer.Resources;
import com.privino.optimizer.common.baseitem.Contact;
import com.privino.optimizer.common.baseitem.ContactItem;
import com.privino.optimizer.view.ContactDialog;

/**
 * A class implementing final preview of optimized contacts.
 */
public class FinalPreviewStep implements IStep {
	
	
	// Internal references to global data.
	
	/**
	 * Internal reference to global data.
	 */
	InternalData internalData;
	
	
	/**
	 * Stores the number of current page of final preview.
	 */
	int curPage = 0;
	
	/**
	 * Stores the number of current contact in processed page of final preview.
	 */
	int curCont = 0;
	
	
	/**
	 * Common place for initialization of final preview step.
	 */	
	public void InitializeStep(InternalData internalData) {
		
		// The reference is shared, not copied, so counters and arrays filled by earlier steps are
		// read live here. This must run before any other method, since almost all of them
		// dereference internalData.
		this.internalData = internalData;
		
	}
	
	/**
	 * This method is called when final preview step is processed.
	 */
	public void ProcessContacts() {
		
		
		// Get ready contact items.
		for (int a = 0; a < internalData.mContacts.length; ++a) {
			
			// Deleted contacts get no prepared item, and their index also skips the progress check
			// below.
			if (internalData.mContacts[a].deleted) continue;
			
			CommonMethods.PrepareSimpleContactItem(a, true, internalData, 0);
			
			// This reports at index 0 and then every progressUpdateItems indices.
			// progressUpdateItems must be nonzero, or the modulo throws ArithmeticException.
			if ((a % CommonMethods.progressUpdateItems) == 0) Optimizer.SetProgressBar(a);
		}
		
		
		// The button's listener is attached on the UI thread, because Android views may only be
		// touched from that thread.
		Resources.getActivity().runOnUiThread(new Runnable() {
			
			public void run() {
				
				// Set onClickListener for statistics button.
				((Button)Resources.getActivity().findViewById(R.id.opt_main_statistics)).setOnClickListener(new View.OnClickListener() {
					
					public void onClick(View arg0) {
						
						// Any failure while building the dialog shows a message instead of ending
						// the click handler with an exception.
						try {
							
							// Inflate statistics dialog.
							final Dialog dialog = new Dialog(Resources.getActivity());
							// The content view must be set before the findViewById calls below, or
							// they find nothing.
							dialog.setContentView(R.layout.opt_statistics);
							dialog.setCancelable(true);
							dialog.setTitle(Resources.getString(R.string.opt_screentext__statisticstitle));
							
							// The counters are read when the button is clicked, not when the
							// listener is set, so the dialog shows the latest values. Each field
							// holds two lines: the found count, then the processed count.
							dialog.show();
							
							// Now fill dialog with suitable text.
							
							((TextView)dialog.findViewById(R.id.opt_statistics_resultsoptimalization)).setText(new StringBuilder().append(internalData.contactsBeginning).append("\n").append(internalData.contactsEnding).toString());
							((TextView)dialog.findViewById(R.id.opt_statistics_simplify)).setText(new StringBuilder().append(internalData.simplifyFound).append("\n").append(internalData.simplifyProcessed).toString());
							((TextView)dialog.findViewById(R.id.opt_statistics_crippled)).setText(new StringBuilder().append(internalData.crippledFound).append("\n").append(internalData.crippledProcessed).toString());
							((TextView)dialog.findViewById(R.id.opt_statistics_missing)).setText(new StringBuilder().append(internalData.missingFound).append("\n").append(internalData.missingDeleted).toString());
							((TextView)dialog.findViewById(R.id.opt_statistics_absoluteduplicities)).setText(new StringBuilder().append(internalData.absoluteFound).append("\n").append(internalData.absoluteProcessed).toString());
							((TextView)dialog.findViewById(R.id.opt_statistics_likelyduplicities)).setText(new StringBuilder().append(internalData.likelyFound).append("\n").append(internalData.likelyProcessed).toString());
							((TextView)dialog.findViewById(R.id.opt_statistics_mergecontacts)).setText(new StringBuilder().append(internalData.mergeFound).append("\n").append(internalData.mergeProcessed).toString());
							((TextView)dialog.findViewById(R.id.opt_statistics_internationalization)).setText(new StringBuilder().append(internalData.internFound).append("\n").append(internalData.internProcessed).toString());
							((TextView)dialog.findViewById(R.id.opt_statistics_unresolvednumbers)).setText(new StringBuilder().append(internalData.unresolvedFound).append("\n").append(internalData.unresolvedAdded).toString());
							((TextView)dialog.findViewById(R.id.opt_statistics_capitalization)).setText(new StringBuilder().append(internalData.capitalFound).append("\n").append(internalData.capitalProcessed).toString());
							
						} catch (Exception e) { Resources.getActivity().DisplayMessage(R.string.opt_exception_loaddialog); }
					}
				});
				
			}
			
		});
		
	}
	
	/**
	 * A method called when some array entry is long clicked in preview table.
	 * @param globalContId Global id of long clicked contact.
	 * @param group Long clicked row position.
	 */
	public void LongClick(int globalContId, int group) {
		
		// A long click opens the editor with the same row position, so a later redraw can replace
		// that exact row.
		ShowContactEditing(globalContId, group);
	}
	
	/**
	 * A method called when user requests advanced edit for this step item.
	 * @param globalContId Global id of selected contact item.
	 * @param group Position of selected group.
	 */
	public void ShowContactEditing(int globalContId, int group) {
		
		// globalContId indexes both mContacts and contactItems, so it must be valid for both.
		Contact cont = internalData.mContacts[globalContId];
		ContactItem cItem = internalData.contactItems.get(globalContId);
		
		ContactDialog cDlg = new ContactDialog(cont, cItem, 1, this, globalContId, group);
		
		cDlg.InflateDialog();
	}
	
	
	/**
	 * Redraws single contact item in list of preview contacts.
	 * @param globalContId Global id of contact to be redrawn.
	 * @param group Group to which contact is inserted.
	 */
	public void RegenerateContactItem(final int globalContId, final int group) {
		
		// The list view is looked up once and captured by the runnable below.
		final LinearLayout llMain = (LinearLayout)Resources.getActivity().findViewById(R.id.opt_advancedstep_list);
		
		Resources.getActivity().runOnUiThread(new Runnable() {
			
			public void run() {
				
				// On any failure, a message is shown and the list stays as it was.
				try {
					
					// Prepare contact item.
					CommonMethods.PrepareSimpleContactItem(globalContId, false, internalData, 0);
					
					// Generate and inflate view referencing new contact.
					LinearLayout ll = InflateFinalPreviewTableRow(globalContId);
					
					// The replacement view needs its own listener, because the old view and its
					// listener are removed below. It reuses the same group, so repeated edits keep
					// hitting the same slot.
					ll.setOnLongClickListener(new View.OnLongClickListener() {
						
						public boolean onLongClick(View arg0) {
							
							LongClick(globalContId, group);
							
							return true;
						}
						
					});
					
					// Insert new contact to same position as old one.
					llMain.removeViewAt(group);
					// Removing and then adding at the same index keeps every other row in place.
					// group must be below the list's child count, or an exception is thrown and
					// caught above.
					llMain.addView(ll, group);
					
					
				} catch (Exception e) { Resources.getActivity().DisplayMessage(R.string.opt_exception_contacteditsavedata); return; }
			}
		});
	}
	
	/**
	 * Common places for getting length and item in <code>LinearLayout</code> of this step items.
	 * @return Next item of step's list or <code>null</code>.
	 */
	public LinearLayout GetNextPageItem() {
		
		// If there is no further item on this page, return null to stop page adding.
		if (((internalData.contactsEnding == 0) || ((curPage * 100 + curCont) >= internalData.contactsEnding)) || (curCont >= 100)) return null;
		
		
		// Get next item.
		LinearLayout ll = null;
		// The running index across all pages is curPage * 100 + curCont; page 2, row 5 gives 205.
		// contactIdLocalGlobal maps it to the global contact id.
		final int globalContId = internalData.contactIdLocalGlobal.get((curPage * 100 + curCont));
		
		// Add contact row to items to be finalized.
		internalData.mContacts[globalContId].finalizable = true;
		
		// Inflate suitable layout.
		final int ccurCont = curCont;
		// The contact is marked finalizable before its row is built, so every row shown is
		// included.
		ll = InflateFinalPreviewTableRow(globalContId);
		
		
		// ccurCont freezes the row's position within the page, because curCont moves on before the
		// click happens.
		ll.setOnLongClickListener(new View.OnLongClickListener() {
			
			public boolean onLongClick(View arg0) {
				
				LongClick(globalContId, ccurCont);
				
				return true;
			}
			
		});
		
		// The counter advances only after a row is built, so GetItemsCurrentTo counts the rows
		// added so far.
		curCont++;
		
		return ll;
		
	}
	
	/**
	 * Common place to proceed <code>Next</code> button in general merging processing.
	 * @return <code>true</code> if more pages exist in current step, <code>false</code> otherwise.
	 */
	public boolean NextPage() {
		
		// curPage advances even when false is returned. With 250 contacts, going from page 1 to 2
		// returns true (200 < 250), and going from 2 to 3 returns false (300 >= 250).
		curPage++;
		curCont = 0;
		
		return ((curPage * 100) < internalData.contactsEnding);
	}
	
	/**
	 * Common place to proceed <code>Skip</code> button in general merging processing.
	 * @return <code>true</code> if next pages exist in current step, <code>false</code> otherwise.
	 */
	public boolean SkipPage() {
		
		// No behaviour implemented.
		
		return false;
	}
	
	/**
	 * Common place to proceed Back button in general merging processing.
	 * @return <code>true</code> if previous pages exist in current step, <code>false</code> otherwise.
	 */
	public boolean BackPage() {
		
		// The result tells whether a page still exists before the new one, matching GetButtonBack.
		// Moving back from page 1 to 0 returns false.
		curPage--;
		curCont = 0;
		
		return (curPage > 0);
	}
	
	/**
	 * Common place to skip processing of current step.
	 */
	public void SkipStep() {
		
	}
	
	/**
	 * Common place to finalize processing of current step.
	 */
	public void FinalizeStep() {
		
		// The shared lists are cleared once the final preview is done.
		internalData.ClearLists();
	}
	
	/**
	 * Common place to perform <code>Deselect all</code> on every item of this step if applicable.
	 */
	public void DeselectAll() { }
	
	/**
	 * Common place to perform <code>Select all</code> on every item of this step if applicable.
	 */
	public void SelectAll() { }
	
	
	/**
	 * Gets appropriate header type for this step.
	 * @return <code>HeaderType</code> of this step.
	 */
	public HeaderType GetHeaderType() {
		return HeaderType.FinalPreview;
	}
	
	/**
	 * Gets header title for current step segmenting.
	 * @return Title for step header.
	 */
	public String GetHeaderTitle() {
		
		return Resources.getString(R.string.opt_steps_finalpreview);
	}
	
	/**
	 * Gets header description for current step segmenting.
	 * @return Description for step header.
	 */
	public String GetHeaderDescription() {
		
		return Resources.getString(R.string.opt_screentext_finalpreview);
	}
	
	/**
	 * Gets header description for current step segmenting.
	 * @return Brief description for step header.
	 */
	public String GetHeaderShortDescription() {
		// Callers must handle null here, since this step has no short description.
		return null;
	}
	
	/**
	 * Gets header loading message for current step segmenting.
	 * @return Loading message for step.
	 */
	public String GetLoadingMessage() {
		
		return Resources.getString(R.string.opt_screentext__searchingfinalpreview);
	}
	
	/**
	 * Common place to do anything needed to header of this step (if applicable).
	 * @param header Original step header (for findViewById purposes).
	 */
	public void SetHeader(LinearLayout header) {
		
		((TextView)header.findViewById(R.id.opt__header_found)).setText(new StringBuilder().append(GetItemsName()).append(" ").append(GetItemsCurrentFrom()).append("-").append(GetItemsCurrentTo()).append(" ").append(Resources.getString(R.string.opt_header_of)).append(" ").append(GetItemsTotal()).toString());
		
	}
	
	/**
	 * Common place to get layout id used for inflating of this step.
	 * @return Layout id used for inflating of this step.
	 */
	public int GetLayoutId() {
		
		return R.layout.opt_advancedstep;
	}
	
	/**
	 * Common place to get list id in layout used for inflating of this step.
	 * @return List id in layout used for inflating of this step.
	 */
	public int GetItemsListId() {
		
		return R.id.opt_advancedstep_list;
	}
	
	
	/**
	 * Common place to get current segment of this step (beginning).
	 * @return Current segment of this step (beginning.)
	 */
	public int GetItemsCurrentFrom() {
		
		// The value is 1-based: page 1 starts at 101.
		return (curPage * 100 + 1);
	}
	
	/**
	 * Common place to get current segment of this step (back).
	 * @return Current segment of this step (back.)
	 */
	public int GetItemsCurrentTo() {
		
		// This depends on how many rows GetNextPageItem has added so far; a full page 1 gives 200.
		// Before any row is added it is one less than GetItemsCurrentFrom.
		return (curPage * 100 + curCont);
	}
	
	/**
	 * Common place to get current total contacts count of this step.
	 * @return Count of total contacts in this step.
	 */
	public int GetItemsTotal() {
		
		return internalData.contactsEnding;
	}
	
	/**
	 * Common place to get name of step items.
	 * @return Name of step items.
	 */
	public String GetItemsName() {
		
		return Resources.getString(R.string.opt_header_itemsBeg);
	}
	
	
	/**
	 * Common place to ask if back button needs to be visible on this step.
	 * @return <code>true</code> if back button needs to be visible.
	 */
	public boolean GetButtonBack() {
		
		return (curPage > 0);
	}
	
	/**
	 * Common place to ask if cancel button needs to be visible on this step.
	 * @return <code>true</code> if cancel button needs to be visible.
	 */
	public boolean GetButtonCancel() {
		
		return false;
	}
	
	/**
	 * Common place to ask if next button needs to be visible on this step.
	 * @return <code>true</code> if next button needs to be visible.
	 */
	public boolean GetButtonNext() {
		
		return true;
	}
	
	/**
	 * Common place to ask if skip button needs to be visible on this step.
	 * @return <code>true</code> if skip button needs to be visible.
	 */
	public boolean GetButtonSkip() {
		
		return false;
	}
	
	/**
	 * Common place to ask if 'Next' button activity needs to be controlled on next step.
	 * @return <code>true</code> if 'Next' button is always active, <code>false</code> to control activity by changes.
	 */
	public boolean AllowNext() {
		
		return true;		
	}
	
	/**
	 * Common place to ask if text in case of partly merged in cancelled preview needs to be different from default one.
	 * @return New text resource id if available, <code>0</code> otherwise.
	 */
	public int AllowCancelledText() {
		
		// 0 keeps the default cancelled text.
		return 0;
	}
	
	
	/**
	 * Common place to ask if some toolbox button should be inactive on this step.
	 * @return Inactive toolbox button resource id, <code>-1</code> otherwise.
	 */
	public int GetToolboxDrawable() {
		
		// -1 leaves every toolbox button active.
		return -1;
	}
	
	/**
	 * Clears global variables that need to be refresh before regeneration of merging. 
	 */
	public void ResetStep() { };
	
	/**
	 * Reads contacts data and inflates layout for using in preview.
	 * @param globalContId Global id of preview contact to be inflated.
	 * @return Layout containing contact for preview.
	 */
	private LinearLayout InflateFinalPreviewTableRow(int globalContId) {
		
		Contact cont = internalData.mContacts[globalContId];
		ContactItem cItem = internalData.contactItems.get(globalContId);
		
		// Inflate contact layout.
		LinearLayout llChild = (LinearLayout)InternalData.layoutInflater.inflate(R.layout.opt_missinginformation_item, null);
		
		TableLayout llChildListHolder = (TableLayout)llChild.findViewById(R.id.opt_missinginformation_itemlist);
		
		TextView tv = (TextView)llChild.findViewById(R.id.opt_missinginformation_title);
		tv.setText(cItem.displayName);
		
		// The red title color is applied only when displayRed is set; otherwise the layout's own
		// color stays.
		if (cItem.displayRed) tv.setTextColor(Resources.getActivity().getResources().getColor(R.color.opt_col_red));
		
		
		// Read rows of current contact.
		for (int a = 0; a < cItem.rows.size(); ++a) {
			
			// Ignore deleted rows and rows with data id 20 and above.
			if (cItem.rows.get(a).preDeleted || (cItem.rows.get(a).dataId >= 20)) continue;
			
			
			TableRow tr = (TableRow)InternalData.layoutInflater.inflate(R.layout.opt_crippledcontacts_item_row, null);
			
			((TextView)tr.findViewById(R.id.opt_crippledcontacts_item_row_title)).setText(InternalData.GetDataTitle(cont, cItem.rows.get(a).dataId, cItem.rows.get(a).arrayId));
			((TextView)tr.findViewById(R.id.opt_crippledcontacts_item_row_value)).setText(cItem.rows.get(a).value);
			
			// Only the value cell turns red; the title cell keeps its color.
			if (cItem.rows.get(a).red) ((TextView)tr.findViewById(R.id.opt_crippledcontacts_item_row_value)).setTextColor(Resources.getActivity().getResources().getColor(R.color.opt_col_red));
			
			llChildListHolder.addView(tr);
		}
		
		
		return llChild;
	}
	
	
}
