/*
 * Assigns a chosen account to many contacts at once. init keeps the session and the visible
 * accounts from CommonMethods.filterVisible, and loadContacts turns those accounts into header
 * rows. removeAt records the account picked by index. execute adds an item from
 * CommonMethods.buildActions for every non-deleted contact. onExit writes the selected account
 * onto each checked contact's data, and does nothing when no account was picked.
 */
package app.steps;

import android.content.Context;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.contact.Contact;
import app.contactedit.ContactItem;
import app.contactedit.ContactListAdapter;
import app.contactedit.HeaderManager;
import app.contacts.AccountInfo;
import app.contacts.CommonMethods;
import app.contacts.Helper;
import app.contacts.InternalData;
import app.logging.DebugLog;

import com.privino.optimizer.R;

import java.util.ArrayList;

public class MassCopyStep extends BaseStep implements ContactListSource {

   InternalData session;
   LinearLayout layout;
   /**
    * Accounts returned by filterVisible in init; removeAt indexes into this list.
    */
   ArrayList accounts;
   public AccountInfo selectedAccount;


   @Override
   public boolean isNextEnabled() {
      return true;
   }

   @Override
   public OptimizationStep.StepGroup getGroup() {
      return OptimizationStep.StepGroup.MassCopy;
   }

   @Override
   public boolean isSelectable() {
      return true;
   }

   @Override
   public void reset() {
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
   public OptimizationStep.StepAvailability getAvailability() {
      return OptimizationStep.StepAvailability.ACCOUNT_SELECT;
   }

   @Override
   public OptimizationStep.StepKind getStepKind() {
      return OptimizationStep.StepKind.Step;
   }

   @Override
   public OptimizationStep.StepCategory getCategory() {
      return OptimizationStep.StepCategory.Accounts;
   }

   @Override
   public void init(InternalData data, Context context) {
      // With null data, session and accounts stay unset and only the strings are loaded.
      if(data != null) {
         this.session = data;
         this.accounts = CommonMethods.filterVisible(data);
      }

      this.loadStrings(context, R.string.opt_steps_masscopybetweenaccounts, R.string.opt_screentext_masscopy, R.string.opt_screentext_masscopy_short);
   }

   @Override
   public boolean hasChanges() {
      // Reports no changes, even though onExit writes account fields directly.
      return false;
   }

   @Override
   public boolean isCancelEnabled() {
      return true;
   }

   @Override
   public void accept(HeaderManager headerManager) {
      headerManager.addSortSearchHeader(this, this.session);
   }

   @Override
   public int getFoundCount() {
      return 0;
   }

   @Override
   public void onExit() {
      // Without a selected account, checked contacts are left untouched; otherwise each gets
      // hasAccount set to true along with the account.
      if(this.selectedAccount != null) {
         for(ContactItem item : (ArrayList<ContactItem>)this.session.changeTracker.getItems()) {
            if(item.isChecked()) {
               item.getType().data.hasAccount = true;
               item.getType().data.account = this.selectedAccount;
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
      return R.string.opt_screentext__accountcopymove;
   }

   @Override
   public ContactListAdapter.DisplayMode getItemType() {
      return ContactListAdapter.DisplayMode.Checkable;
   }

   @Override
   public boolean isOptional() {
      boolean result;
      // True only when at least one contact is checked.
      if(this.session.changeTracker.countChecked() > 0) {
         result = true;
      } else {
         result = false;
      }

      return result;
   }

   @Override
   public void removeAt(int index) {
      // Stores the account at index as selectedAccount; nothing is removed from accounts.
      this.selectedAccount = (AccountInfo)this.accounts.get(index);
   }

   @Override
   public boolean isBackEnabled() {
      return false;
   }

   @Override
   public ArrayList loadContacts(Context context) {
      return CommonMethods.buildHeaderRows(context, this.accounts);
   }

   @Override
   public void execute() {
      // Each index is reported to reportProgress, deleted contacts included; a failure on one
      // contact is logged and skipped.
      for(int index = 0; index < this.session.contacts.size(); ++index) {
         if(!this.session.contacts.get(index).data.deleted) {
            try {
               ContactItem item = CommonMethods.buildActions(this.session.contacts.get(index));
               this.session.changeTracker.addItem(item);
            } catch (Exception e) {
               if(DebugLog.enabled) {
                  DebugLog.logMessage("MassCopyBetweenAccounts", "pd_10", DebugLog.formatException(e));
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

   /**
    * Item actions, edits and saves are no-ops in this step.
    */
   @Override
   public void applyItem(ContactItem item) {
   }

   @Override
   public void executeAction(ContactItem item, OptimizationStep.ActionType action) {
   }

   @Override
   public boolean isSkipEnabled() {
      return false;
   }

   @Override
   public void onSaved(ContactItem item) {
   }

   @Override
   public void updateHeader() {
      ((TextView)this.layout.findViewById(R.id.opt__header_found)).setText(Helper.getFormattedString(R.string.opt_header_selected_of_contacts, Integer.valueOf(this.session.changeTracker.countChecked()), Integer.valueOf(this.session.changeTracker.getCount())));
   }
}
