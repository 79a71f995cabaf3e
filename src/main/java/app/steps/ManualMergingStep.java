/*
 * Lets the user pick contacts by hand and merge them. execute wraps every non-deleted contact of
 * the shared session in an item with no flagged fields. The user checks two or more items and can
 * reorder checked ones through the long-click menu. previewMerge shows a merge result built on a
 * fresh contact. onExit runs the real merge on the first checked item in list order and clears the
 * other checked contacts.
 */
package app.steps;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.contact.Contact;
import app.contactedit.ContactEditDialog;
import app.contactedit.ContactItem;
import app.contactedit.ContactListAdapter;
import app.contactedit.HeaderManager;
import app.contacts.CommonMethods;
import app.contacts.Helper;
import app.contacts.InternalData;
import app.filter.StatusComparator;
import app.logging.DebugLog;

import com.privino.optimizer.Optimizer;
import com.privino.optimizer.R;

import java.util.ArrayList;

public class ManualMergingStep extends BaseStep {

   InternalData session;
   LinearLayout layout;

   @Override
   public boolean isNextEnabled() {
      return true;
   }

   @Override
   public OptimizationStep.StepGroup getGroup() {
      return OptimizationStep.StepGroup.Other;
   }

   @Override
   public boolean isSelectable() {
      return true;
   }

   @Override
   public void reset() {
      // Installs a StatusComparator on the session's change tracker whenever the step is reset.
      this.session.changeTracker.setComparator(new StatusComparator());
   }

   @Override
   public int getStatisticsLayoutId() {
      return -1;
   }

   @Override
   public int getStatisticsTextId() {
      return -1;
   }

   @Override
   public int getLayoutId() {
      return R.layout.opt_advancedstep;
   }

   @Override
   public int getListId() {
      return R.id.opt_advancedstep_list;
   }

   @Override
   public String getProgressText() {
      return Helper.getString(R.string.opt_screentext__searchingdeleteunwanted);
   }

   @Override
   public OptimizationStep.StepKind getStepKind() {
      return OptimizationStep.StepKind.Step;
   }

   @Override
   public OptimizationStep.StepCategory getCategory() {
      return OptimizationStep.StepCategory.Duplicates;
   }

   @Override
   public void init(InternalData data, Context context) {
      this.session = data;
      this.loadStrings(context, R.string.opt_steps_manualmerging, R.string.opt_screentext_manualmerges, R.string.opt_screentext_manualmerges_short);
   }

   @Override
   public boolean hasChanges() {
      return this.session.hasContactChanges();
   }

   @Override
   public boolean isCancelEnabled() {
      return true;
   }

   @Override
   public void accept(HeaderManager headerManager) {
      headerManager.addManualMergesHeader(this, this.session);
   }

   @Override
   public int getFoundCount() {
      return 0;
   }

   @Override
   public void onEnter() {
      CommonMethods.restoreContacts(this.session);
      this.session.clearCache(true);
   }

   @Override
   public void onExit() {
      // the first checked contact receives the merge, the other checked ones are cleared
      boolean first = true;

      // Walks the tracker in list order, so moveUp and moveDown decide which checked contact comes
      // first. For example, with checked B at index 1 and checked D at index 3, B is passed to
      // mergeChecked and D is cleared.
      for(int index = 0; index < this.session.changeTracker.getCount(); ++index) {
         ContactItem item = this.session.changeTracker.getItem(index);
         if(item.isChecked()) {
            // The pre-change snapshot is taken only once, so a snapshot already made in
            // executeAction is kept.
            if(item.getType().original == null) {
               item.getType().original = item.getType().copy();
            }

            if(first) {
               // Only the first checked item is passed to mergeChecked; every later checked item
               // goes to Contact.clear.
               MergingStep.mergeChecked(this.session.changeTracker.getItem(index).getType(), this.session);
               first = false;
            } else {
               Contact.clear(this.session.changeTracker.getItem(index).getType());
            }
         }
      }

   }

   @Override
   public int getFixedCount() {
      return 0;
   }

   @Override
   public int getErrorResId() {
      return R.string.opt_screentext__mergeoneitemchecked;
   }

   @Override
   public ContactListAdapter.DisplayMode getItemType() {
      return ContactListAdapter.DisplayMode.CheckableMergingManually;
   }

   /**
    * Counts checked items over the whole tracker; previewMerge needs at least two.
    */
   public boolean hasTwoOrMoreChecked() {
      int checkedCount = 0;

      for(int index = 0; index < this.session.changeTracker.getCount(); ++index) {
         if(this.session.changeTracker.getItem(index).isChecked()) {
            ++checkedCount;
         }
      }

      boolean result;
      if(checkedCount >= 2) {
         result = true;
      } else {
         result = false;
      }

      return result;
   }

   public void moveDown(int position) {
      // The last item cannot move down. The adapter is refreshed after the swap so the list shows
      // the new order.
      if(position < this.session.changeTracker.getCount() - 1) {
         this.session.changeTracker.swapItems(position, position + 1);
         this.session.changeTracker.refreshAdapter();
      }

   }

   public void moveUp(int position) {
      // The first item cannot move up.
      if(position > 0) {
         this.session.changeTracker.swapItems(position, position - 1);
         this.session.changeTracker.refreshAdapter();
      }

   }

   public void previewMerge() {
      if(this.hasTwoOrMoreChecked()) {
         // The preview target is a new Contact with initialised lists, not one of the listed
         // contacts, and it is shown with an empty field list.
         Contact preview = new Contact();
         preview.initLists();
         MergingStep.mergeChecked(preview, this.session);
         CommonMethods.showMergePreview(new ContactItem(preview, new ArrayList(), false), OptimizationStep.ActionType.Original);
      } else {
         // Duration 0 is Toast.LENGTH_SHORT.
         Toast.makeText(Helper.getOptimizer(), Helper.getString(R.string.opt_screentext__mergenothingcheckedpreview), 0).show();
      }

   }

   @Override
   public boolean isOptional() {
      int checkedCount = 0;

      for(int index = 0; index < this.session.changeTracker.getCount(); ++index) {
         if(this.session.changeTracker.getItem(index).isChecked()) {
            ++checkedCount;
         }
      }

      // Returns false only when exactly one contact is checked. With 0 checked there is nothing to
      // merge, and with 2 or more checked a merge can run.
      return checkedCount >= 2 || checkedCount == 0;
   }

   @Override
   public boolean isBackEnabled() {
      return false;
   }

   @Override
   public void execute() {
      for(int index = 0; index < this.session.contacts.size(); ++index) {
         if(!this.session.contacts.get(index).data.deleted) {
            try {
               InternalData data = this.session;
               data.changeTracker.addItem(new ContactItem(data.contacts.get(index), new ArrayList(), false));
            } catch (Exception e) {
               if(DebugLog.enabled) {
                  DebugLog.logMessage("ManualMergingStep", "pd_10", DebugLog.formatException(e));
               }
            }
         }

         this.reportProgress(index);
      }

   }

   @Override
   public void setContainer(LinearLayout layout) {
      this.layout = layout;
   }

   @Override
   public void applyItem(final ContactItem item) {
      try {
         final Dialog dialog = CommonMethods.createHeaderDialog(R.layout.opt_dialog_longclick_editmove);
         LinearLayout itemsHolder = (LinearLayout)dialog.findViewById(R.id.opt_dialog_longclick_itemsholder);
         ((TextView)dialog.findViewById(R.id.opt_dialog_longclick_edit)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
               if(!Optimizer.isBusyBlocked()) {
                  dialog.dismiss();
                  ManualMergingStep.this.executeAction(item, OptimizationStep.ActionType.Original);
                  Optimizer.clearBusy();
               }
            }
         });
         // Position is captured when the menu opens and is used by both move listeners.
         final int position = this.session.changeTracker.getItems().indexOf(item);
         boolean hideMoveDown;
         // Move down is offered only when this item is checked and the next item is also checked.
         // For example, in [A checked, B checked, C], A can move down but B cannot.
         if(item.isChecked() && position < this.session.changeTracker.getCount() - 1 && this.session.changeTracker.getItem(position + 1).isChecked()) {
            ((TextView)dialog.findViewById(R.id.opt_dialog_longclick_movedown)).setOnClickListener(new View.OnClickListener() {
               @Override
               public void onClick(View view) {
                  if(!Optimizer.isBusyBlocked()) {
                     ManualMergingStep.this.moveDown(position);
                     dialog.dismiss();
                     Optimizer.clearBusy();
                  }
               }
            });
            hideMoveDown = false;
         } else {
            hideMoveDown = true;
         }

         boolean hideMoveUp;
         // Move up is offered for any checked item that is not first; the item above need not be
         // checked.
         if(position > 0 && item.isChecked()) {
            ((TextView)dialog.findViewById(R.id.opt_dialog_longclick_moveup)).setOnClickListener(new View.OnClickListener() {
               @Override
               public void onClick(View view) {
                  if(!Optimizer.isBusyBlocked()) {
                     ManualMergingStep.this.moveUp(position);
                     dialog.dismiss();
                     Optimizer.clearBusy();
                  }
               }
            });
            hideMoveUp = false;
         } else {
            hideMoveUp = true;
         }

         // Visibility 8 is View.GONE. With both moves hidden, the separator below edit is removed
         // too; with only one hidden, its button and the separator between the moves are removed.
         if(hideMoveDown && hideMoveUp) {
            itemsHolder.findViewById(R.id.opt_dialog_longclick_edit_separator).setVisibility(8);
            itemsHolder.findViewById(R.id.opt_dialog_longclick_moveup).setVisibility(8);
            itemsHolder.findViewById(R.id.opt_dialog_longclick_moveup_separator).setVisibility(8);
            itemsHolder.findViewById(R.id.opt_dialog_longclick_movedown).setVisibility(8);
         } else if(hideMoveDown) {
            itemsHolder.findViewById(R.id.opt_dialog_longclick_moveup_separator).setVisibility(8);
            itemsHolder.findViewById(R.id.opt_dialog_longclick_movedown).setVisibility(8);
         } else if(hideMoveUp) {
            itemsHolder.findViewById(R.id.opt_dialog_longclick_moveup).setVisibility(8);
            itemsHolder.findViewById(R.id.opt_dialog_longclick_moveup_separator).setVisibility(8);
         }

         dialog.show();
      } catch (Exception e) {
         if(DebugLog.enabled) {
            DebugLog.logMessage("ManualMergingStep", "lc_10", DebugLog.formatException(e));
         }
      }

   }

   @Override
   public void executeAction(ContactItem item, OptimizationStep.ActionType action) {
      // Snapshots the contact once, before the edit dialog first opens, so later edits keep the
      // first snapshot.
      if(item.getType().original == null) {
         item.getType().original = item.getType().copy();
      }

      (new ContactEditDialog(item, 1, this, action)).show(false);
   }

   @Override
   public boolean isSkipEnabled() {
      return false;
   }

   /**
    * Only refreshes the list; the item keeps its empty field list and is not rebuilt.
    */
   @Override
   public void onSaved(ContactItem item) {
      try {
         this.session.changeTracker.refreshAdapter();
      } catch (Exception e) {
         if(DebugLog.enabled) {
            DebugLog.logMessage("ManualMergingStep", "rci_10", DebugLog.formatException(e));
         }

         Helper.getOptimizer().showToast(R.string.opt_exception_contacteditsavedata);
      }

   }

   /**
    * Requires layout to have been set by setContainer.
    */
   @Override
   public void updateHeader() {
      ((TextView)this.layout.findViewById(R.id.opt__header_found)).setText(Helper.getFormattedString(R.string.opt_header_selected_of_contacts, Integer.valueOf(this.session.changeTracker.countChecked()), Integer.valueOf(this.session.changeTracker.getCount())));
   }
}
