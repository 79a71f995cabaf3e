/*
 * Lists every non-deleted session contact as an editable, deletable row; the final step shows it
 * only inside its preview dialog. execute fills session.changeTracker with one item per such
 * contact, and setContainer and updateHeader show the tracker's count. executeAction opens the
 * contact editor, while onItemAction confirms, clears a contact and removes its row. Before either
 * change, the first time only, a copy of the contact is kept in original so its unedited state
 * stays available.
 */
package app.steps;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.contact.Contact;
import app.contactedit.ContactEditDialog;
import app.contactedit.ContactItem;
import app.contactedit.ContactListAdapter;
import app.contactedit.HeaderManager;
import app.contacts.CommonMethods;
import app.contacts.Helper;
import app.contacts.InternalData;
import app.logging.DebugLog;

import com.privino.optimizer.Optimizer;
import com.privino.optimizer.R;

public class FinalPreviewStep extends BaseStep implements SelectionListener {
	
	/**
	 * Session given in init; nearly every method reads changeTracker or contacts from it, so init
	 * must run first.
	 */
	InternalData session;
	
	@Override
	public OptimizationStep.StepKind getStepKind() {
		return OptimizationStep.StepKind.NoConfirm;
	}

	/**
	 * After the editor saves, the tracker's adapter is refreshed; a failure is logged and reported
	 * with a toast.
	 */
	@Override
	public void onSaved(ContactItem type) {
		try {
			session.changeTracker.refreshAdapter();
		} catch (Exception e) {
			if (DebugLog.enabled) DebugLog.logMessage("FinalPreviewStep", "rci_10", DebugLog.formatException(e));
			Helper.getOptimizer().showToast(R.string.opt_exception_contacteditsavedata);
		}
	}

	@Override
	public void accept(HeaderManager inflater) {
		inflater.addSimpleHeader();
	}

	@Override
	public ContactListAdapter.DisplayMode getItemType() {
		return ContactListAdapter.DisplayMode.Deletable;
	}

	@Override
	public boolean isBackEnabled() {
		return false;
	}

	@Override
	public OptimizationStep.StepGroup getGroup() {
		return OptimizationStep.StepGroup.Other;
	}

	@Override
	public int getFoundCount() {
		return 0;
	}

	@Override
	public int getFixedCount() {
		return 0;
	}

	@Override
	public boolean isOptional() {
		return true;
	}

	@Override
	public boolean isNextEnabled() {
		return true;
	}

	/**
	 * The first edit stores a copy of the contact in original, and later edits keep that first
	 * snapshot. The editor reports back to this step.
	 */
	@Override
	public void executeAction(ContactItem type, OptimizationStep.ActionType kind) {
		
		if (type.getType().original == null) {
			type.getType().original = type.getType().copy();
		}
		
		ContactEditDialog dialog = new ContactEditDialog(type, 1, FinalPreviewStep.this, kind);
		dialog.show(false);
	}

	@Override
	public boolean isCancelEnabled() {
		return false;
	}

	@Override
	public int getErrorResId() {
		return 0;
	}

	/**
	 * Header holder from setContainer; updateHeader uses it unchecked, so it must be set before
	 * updateHeader is called directly.
	 */
	LinearLayout header;
	
	@Override
	public void setContainer(LinearLayout header) {
		this.header = header;
		updateHeader();
	}
	
	@Override
	public void updateHeader() {
		TextView found = (TextView)header.findViewById(R.id.opt__header_found);
		found.setText(Helper.getFormattedString(R.string.opt_header_showing_contacts, session.changeTracker.getCount()));
	}

	@Override
	public int getListId() {
		return R.id.opt_advancedstep_list;
	}

	@Override
	public int getLayoutId() {
		return R.layout.opt_advancedstep;
	}
	
	@Override
	public String getProgressText() {
		return Helper.getString(R.string.opt_screentext__searchingfinalpreview);
	}

	/**
	 * Applying an item opens the editor with the Original action.
	 */
	@Override
	public void applyItem(ContactItem type) {
		executeAction(type, OptimizationStep.ActionType.Original);
	}

	/**
	 * Delete after confirmation: the contact's data is cleared, its row removed, and the adapter
	 * and header count refreshed. The busy guard is released in finally on yes and directly on no
	 * or cancel.
	 */
	@Override
	public void onItemAction(final ContactItem type) {
		
		if (Optimizer.isBusyBlocked()) {
			return;
		}
		
		new AlertDialog.Builder(Helper.getOptimizer())
			.setMessage(Helper.getString(R.string.opt_screentext__mergeconfirmdelete))
			.setCancelable(true)
			.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					
					if (type.getType().original == null) {
						type.getType().original = type.getType().copy();
					}
					
					Contact.clear(type.getType());

					try {
						session.changeTracker.removeItem(type);
						
						session.changeTracker.refreshAdapter();
						
						if (header != null) {
							updateHeader();
						}
					} catch (Exception e) {
						if (DebugLog.enabled) DebugLog.logMessage("FinalPreviewStep", "oia_10", DebugLog.formatException(e));
						Helper.getOptimizer().showToast(R.string.opt_exception_contacteditsavedata);
					} finally {
						Optimizer.clearBusy();
					}
				}
			})
			.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					Optimizer.clearBusy();
				}
			})
			.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					Optimizer.clearBusy();
				}
			})
			.show()
		;
	}

	@Override
	public int getStatisticsLayoutId() {
		
		return -1;
	}

	@Override
	public int getStatisticsTextId() {
		
		return -1;
	}

	/**
	 * Entering runs the same code as exiting, which is empty.
	 */
	@Override
	public void onEnter() {
		
		onExit();
	}

	@Override
	public OptimizationStep.StepCategory getCategory() {
		
		return OptimizationStep.StepCategory.None;
	}

	@Override
	public boolean isSelectable() {
		
		return true;
	}

	/**
	 * Reports changes only when the session holds contact changes.
	 */
	@Override
	public boolean hasChanges() {
		
		return session.hasContactChanges();
	}

	@Override
	public boolean isSkipEnabled() {
		
		return false;
	}
	
	@Override
	public void onExit() {
	}
	
	@Override
	public void reset() {
	}
	
	// Builds preview items for all contacts that are not removed
	@Override
	public void execute() {
		
		// A contact whose actions can't be built is logged and left out, and the loop moves on to
		// the next.
		for (int i = 0; i < session.contacts.size(); ++i) {
			
			if (session.contacts.get(i).data.deleted) {
				
				continue;
			}
			
			try {
				
				ContactItem item = CommonMethods.buildActions(session.contacts.get(i));
				session.changeTracker.addItem(item);
				
			} catch (Exception e) {
				if (DebugLog.enabled) DebugLog.logMessage("FinalPreviewStep", "pd_10", DebugLog.formatException(e));
			}
		}
		
	}
	
	/**
	 * Loads the title and description shown in the preview dialog's header.
	 */
	@Override
	public void init(InternalData session, Context context) {
		
		this.session = session;
		
		loadStrings(context, R.string.opt_steps_finalpreview, R.string.opt_screentext_finalpreview, 0);
	}
	
}
