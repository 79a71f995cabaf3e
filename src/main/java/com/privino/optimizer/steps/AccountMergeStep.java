/*
 * Runs a two-page account-merging step. The first page lists each used account with a checkbox,
 * and each tick is recorded by position in ticks. The second page lists writable accounts, where
 * one tap picks the target and stores it as accTarget, with its row view in accTargetPrev. The
 * host calls GetNextPageItem repeatedly to build rows: curAcc walks the current page's account
 * list, and the method returns null once the list is used up. NextPage and BackPage move curPage
 * and rewind the cursor, AllowNext gates progress on the current page's choice, and FinalizeStep
 * raises the activity's merge flag only once a target exists.
 */
package com.privino.optimizer.steps;

import android.app.Dialog;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.privino.optimizer.CommonMethods;
import com.privino.optimizer.InternalData;
import com.privino.optimizer.MigAccount;
import com.privino.optimizer.Optimizer;
import com.privino.optimizer.R;
import com.privino.optimizer.Resources;

import java.util.ArrayList;

public class AccountMergeStep implements IStep {
	/**dataholder that contains all our data accumulated during this activation*/
	InternalData internalData;
	/**
	 * Page 0 is the source list built from mAccountsUsed; page 1 is the target list built from
	 * mAccountsWritable.
	 */
	int curPage = 0; // first "from", second "to"
	/**
	 * Index of the next row GetNextPageItem builds; every page change or reset puts it back to 0.
	 */
	int curAcc=0;
	/**
	 * Index into mAccountsWritable of the chosen target, or -1 while none is picked.
	 */
	public int accTarget=-1;
	View accTargetPrev=null;
	/**
	 * One entry per source row, added in build order, so entry a matches mAccountsUsed.get(a) and
	 * child a of the list layout.
	 */
	public ArrayList<Boolean> ticks = new ArrayList<Boolean>();

	@Override
	public void InitializeStep(InternalData dataHolder) {
		this.internalData = dataHolder;
	}
	
	@Override
	public void ProcessContacts() { //Nothing to do...
	}
	
	@Override
	public void LongClick(final int globalContId, final int thisid) {
		// Any failure while building the dialog is swallowed, so a long press may simply show
		// nothing.
		try {
			final Dialog diag = new Dialog(Resources.getActivity());
			diag.setContentView(R.layout.opt_dialog_longclick_3items);
			diag.setCancelable(true);
			diag.setTitle(Resources.getString(R.string.opt_longclick_headertext));
			diag.getWindow().setLayout(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);		
	        diag.show();
	        
	        //View contacts
			((TextView)diag.findViewById(R.id.opt_dialog_longclick_3items_edit)).setText(R.string.opt_longclick_viewcontacts);			
	        ((TextView)diag.findViewById(R.id.opt_dialog_longclick_3items_edit)).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {			
					// Each action runs only when StartAlertDialog returns false, and it calls
					// StopAlertDialog after dismissing.
					if (!Optimizer.StartAlertDialog()) {
						diag.dismiss();
						Optimizer.StopAlertDialog();
							
						// The account position is stored before ShowDialogContacts runs, so it is
						// already set when that dialog opens.
						internalData.mAccountDialogPosition=globalContId;
						Resources.getActivity().ShowDialogContacts();
					}
				}
	        });

			//Select all
	        ((TextView)diag.findViewById(R.id.opt_dialog_longclick_3items_selectall)).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {			
					if (!Optimizer.StartAlertDialog()) {
						SelectAll();
						diag.dismiss();
						Optimizer.StopAlertDialog();
					}
				}
	        });
	        //Deselect all
	        ((TextView)diag.findViewById(R.id.opt_dialog_longclick_3items_deselectall)).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {			
					if (!Optimizer.StartAlertDialog()) {
						DeselectAll();
						diag.dismiss();
						Optimizer.StopAlertDialog();
					}
				}
	        });
		}
		catch (Exception e) {}
	}

	@Override
	public void ShowContactEditing(int globalContId, int thisid) {
	}

	@Override
	public void RegenerateContactItem(int globalContId, int thisid) {
	}

	@Override
	public LinearLayout GetNextPageItem() {
		LinearLayout ll=null;
		// Returns null once curAcc equals the list size; on page 0 with three used accounts, the
		// fourth call gives null.
		if (curPage==0) {
			if (Resources.getActivity().internalData.mAccountsUsed.size()!=curAcc) {
				ll = (LinearLayout) InternalData.layoutInflater.inflate(R.layout.opt_accountchooser_item, null);
				
				// Set data...
				MigAccount acc = Resources.getActivity().internalData.mAccountsUsed.get(curAcc);
				String descr = "";
				if ((acc.label!=null) && (acc.name!=null) && (!acc.nameEquals(acc.getLabelShort())))
					descr = acc.name;
			    ((TextView)ll.findViewById(R.id.opt_accountchooser_item_title)).setText(acc.getLabelShort());
			    ((TextView)ll.findViewById(R.id.opt_accountchooser_item_data)).setText(	
			    															(descr.length()>0 && CommonMethods.IsGoodEmail(descr) ? (descr + "\n") : "") +
			    															acc.count + " " + Resources.getString(R.string.opt_screentext__contacts));
				// Rows only ever append here, so rebuilding page 0 relies on BackPage or ResetStep
				// having cleared ticks first.
				ticks.add(false);
				// Set onclick handlers
			    final int curAccFinal=curAcc;
				((CheckBox)ll.findViewById(R.id.opt_accountchooser_item_checkbox)).setOnCheckedChangeListener(new OnCheckedChangeListener() {
						@Override
						public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
							ticks.set(curAccFinal,isChecked);
						}
				    });
			    // Tapping the row toggles its own checkbox, which fires the checked listener and
			    // so updates ticks.
			    final LinearLayout layout=ll;
			    ll.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v)
					{
						((CheckBox)layout.findViewById(R.id.opt_accountchooser_item_checkbox)).setChecked(!((CheckBox)layout.findViewById(R.id.opt_accountchooser_item_checkbox)).isChecked());
					}
			    });
			    
			    ll.setOnLongClickListener(new OnLongClickListener() {
					@Override
					public boolean onLongClick(View v) {
						// Returns true even when input is blocked, so the long press is consumed.
						if (!Optimizer.CanUserInput()) return true;
						LongClick(curAccFinal, 0);
						return true;
					}
			    });

				curAcc++;
			}
		}
		else {
			// The target page uses a layout without checkboxes; selection works by highlighting
			// instead.
			if (Resources.getActivity().internalData.mAccountsWritable.size()!=curAcc) {
				ll = (LinearLayout) InternalData.layoutInflater.inflate(R.layout.opt_accountchooser_itemnocheckbox, null);

				// Set data...
				MigAccount acc = Resources.getActivity().internalData.mAccountsWritable.get(curAcc);
				String descr = "";
				if ((acc.label!=null) && (acc.name!=null) && (!acc.nameEquals(acc.getLabelShort())))
					descr = acc.name;
			    ((TextView)ll.findViewById(R.id.opt___account_item_title)).setText(acc.getLabelShort());
			    ((TextView)ll.findViewById(R.id.opt___account_item_data)).setText(	
			    															(descr.length()>0 && CommonMethods.IsGoodEmail(descr) ? (descr + "\n") : "") +
			    															acc.count + " " + Resources.getString(R.string.opt_screentext__contacts));
				// Set onclick handlers		
			    final int curAccFinal=curAcc;
			    ll.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
					    TextView tvLabel = (TextView)v.findViewById(R.id.opt___account_item_title);
					    TextView tvDescription = (TextView)v.findViewById(R.id.opt___account_item_data);
					    // Paddings are read before the background changes because a background
					    // drawable with its own padding can replace the view's padding; they are
					    // reapplied right after.
					    int leftPadding=tvLabel.getPaddingLeft(), rightPadding=tvLabel.getPaddingRight(), 
					    		upPadding=tvLabel.getPaddingTop(), downPadding=tvLabel.getPaddingBottom();
					    int downPaddingMini=tvDescription.getPaddingBottom();
					    
						v.setBackgroundResource(R.drawable.menubut_active);
						tvLabel.setPadding(leftPadding,upPadding,rightPadding,downPadding);
						// The description keeps no top padding so it sits directly under the
						// title.
						tvDescription.setPadding(leftPadding, 0, rightPadding, downPaddingMini);

						// Only one target stays highlighted. When another row was active, it goes
						// back to the inactive background using this row's padding values. Tapping
						// the same row again reverts nothing.
						if ((accTarget!=-1) && (accTarget!=curAccFinal)) { // switch off old one
							tvLabel = (TextView)accTargetPrev.findViewById(R.id.opt___account_item_title);
						    tvDescription = (TextView)accTargetPrev.findViewById(R.id.opt___account_item_data);
						    
						    accTargetPrev.setBackgroundResource(R.drawable.menubut_inactive_gold);
						    tvLabel.setPadding(leftPadding,upPadding,rightPadding,downPadding);
							tvDescription.setPadding(leftPadding, 0, rightPadding, downPaddingMini);
						}
						accTargetPrev=v;
						accTarget=curAccFinal;
					}
			    });
				curAcc++;
			}
		}
		return ll;
	}

	@Override
	public boolean NextPage() {
		// From page 0 this returns true and shows the target list; from page 1 it returns false,
		// which ends the step. Ticks are kept.
		curPage++;
		curAcc=0;
		if (curPage>1)
			return false;
		else
			return true;
	}

	@Override
	public boolean SkipPage() {
		return false;
	}
	@Override
	public boolean BackPage() {
		// Going back clears both ticks and the target, so source choices must be made again. From
		// page 0 this returns false, leaving curPage at -1.
		curPage--;
		curAcc=0;
		ticks.clear();
		accTargetPrev=null;
		accTarget=-1;
		if (curPage<0)
			return false;
		else
			return true;
	}
	
	@Override
	public void SkipStep() {
		// Skipping discards every choice, so FinalizeStep afterwards would not set the merge flag.
		ResetStep();
	}	
	@Override
	public void FinalizeStep() {
		// Only a chosen target turns merging on; ticks alone do not.
		if (accTarget!=-1)
			Resources.getActivity().toolboxAccMerging = true;
	}
	
	@Override
	public void DeselectAll() {
		try {
			LinearLayout ll = (LinearLayout)Resources.getActivity().layoutAdvancedHolder.findViewById(R.id.opt_accountchooser_list);
			// Child a of the list is assumed to be row a of ticks. Each setChecked fires that
			// row's listener, so ticks is updated through the listener rather than directly. A
			// missing list or row throws, and the exception is swallowed.
			for (int a=0;a<ticks.size();a++)
				((CheckBox)ll.getChildAt(a).findViewById(R.id.opt_accountchooser_item_checkbox)).setChecked(false);
		}
		catch (Exception e) { }
	}

	@Override
	public void SelectAll() {
		try {
			LinearLayout ll = (LinearLayout)Resources.getActivity().layoutAdvancedHolder.findViewById(R.id.opt_accountchooser_list);
			for (int a=0;a<ticks.size();a++)
				((CheckBox)ll.getChildAt(a).findViewById(R.id.opt_accountchooser_item_checkbox)).setChecked(true);
		}
		catch (Exception e) { }		
	}
	
	@Override public HeaderType GetHeaderType() { return HeaderType.Simple; }
	@Override public String GetHeaderTitle() { return Resources.getString(R.string.opt_steps_accountmerging); }
	@Override public String GetHeaderDescription() { return Resources.getString(R.string.opt_screentext_accountmerge); }
	@Override public String GetHeaderShortDescription() { return Resources.getString(R.string.opt_screentext_accountmerge_short); }
	@Override public String GetLoadingMessage() { return Resources.getString(R.string.opt_screentext__loadingcontacts); }

	@Override
	public void SetHeader(LinearLayout routingLlHeader) {
		((TextView)routingLlHeader.findViewById(R.id.opt__header_found)).setText(
				curPage==0 ? Resources.getString(R.string.opt_screentext_accountmerge_headersource) : 
							 Resources.getString(R.string.opt_screentext_accountmerge_headertarget));
	}
	@Override public int GetLayoutId() { return R.layout.opt_accountchooser; };
	@Override public int GetItemsListId() { return R.id.opt_accountchooser_list; }
	@Override public int GetItemsCurrentFrom() { return 0; }
	@Override public int GetItemsCurrentTo() { return 0; }
	/**
	 * The step reports fixed item counters instead of counting its rows.
	 */
	@Override public int GetItemsTotal() { return 1; }
	@Override public String GetItemsName() { return null; }
	
	public boolean HasChanged()
	{
		// Two or more ticks always count as a change; one tick counts as unchanged only when that
		// used account is the chosen writable target, and no tick with no target is unchanged.
		int count=0;
		for (int a=0;a<ticks.size();a++)
			if (ticks.get(a))
				count++;
		if (count>=2)
			return true;
		int tick=ticks.indexOf(true);
		// With tick -1 and target -1 this is false. With no tick but target 2 it is true, and with
		// tick 0 but no target it is also true, since -1 never equals a valid index.
		if ((tick==-1) || (accTarget==-1))
			return (tick!=accTarget);
		MigAccount src = Resources.getActivity().internalData.mAccountsUsed.get(tick);
		// A single tick with a target counts as a change unless the target account matches the
		// source by name and type.
		return !Resources.getActivity().internalData.mAccountsWritable.get(accTarget).equals(src.name, src.type);
	}

	/**
	 * Back is offered only on the target page; page 0 goes back by cancelling.
	 */
	@Override public boolean GetButtonBack() { return (curPage==1); }
	@Override public boolean GetButtonCancel() { return true; }
	@Override public boolean GetButtonNext() { return true; }
	@Override public boolean GetButtonSkip() { return false; }

	@Override
	public boolean AllowNext() {
		if (curPage==0) {
			// Page 0 needs at least one ticked source. Page 1 needs a picked target.
			for (int a=0;a<ticks.size();a++)
				if (ticks.get(a))
					return true;
			return false;
		}
		else
			return (accTarget!=-1);
	}

	@Override
	public int AllowCancelledText() {
		// The message id shown when Next is refused depends on the page: no source ticked on page
		// 0, no target picked on page 1.
		return (curPage==0 ? R.string.opt_screentext_accountmerge_noselected : R.string.opt_screentext_accountmerge_oneselect);
	}

	@Override
	public int GetToolboxDrawable() {
		return -1;
	}

	@Override
	public void ResetStep() {
		// Returns the step to a fresh page 0 with no ticks and no target, matching its initial
		// field values.
		curAcc=0;
		curPage=0;
		ticks.clear();
		accTarget=-1;
		accTargetPrev=null;
	}
}
