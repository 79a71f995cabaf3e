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

/**
 * assigns every checked contact to one account, chosen from the visible accounts, when the step is
 * left
 */
public class MassCopyStep extends BaseStep implements ContactListSource {

   InternalData session;
   LinearLayout layout;
   ArrayList accounts;
   public AccountInfo selectedAccount;


   @Override
   public boolean isAvailable() {
      return true;
   }

   @Override
   public OptimizationStep.ChangeSummaryHeaderBuilder getSummaryType() {
      return OptimizationStep.ChangeSummaryHeaderBuilder.MassCopy;
   }

   @Override
   public boolean isSelectable() {
      return true;
   }

   @Override
   public void prepareItems() {
   }

   @Override
   public int getStatisticsHolderId() {
      return -1;
   }

   @Override
   public int getStatisticsViewId() {
      return -1;
   }

   @Override
   public int getLayoutId() {
      return R.layout.opt_advancedstep;
   }

   @Override
   public int getListViewId() {
      return R.id.opt_advancedstep_list;
   }

   @Override
   public String getSearchingText() {
      return Helper.getString(R.string.opt_screentext__searchingdeleteunwanted);
   }

   @Override
   public OptimizationStep.StepAvailability getDisplayGroup() {
      return OptimizationStep.StepAvailability.ACCOUNT_SELECT;
   }

   @Override
   public OptimizationStep.StepType getStepKind() {
      return OptimizationStep.StepType.Step;
   }

   @Override
   public OptimizationStep.StepCategory getStepCategory() {
      return OptimizationStep.StepCategory.Accounts;
   }

   @Override
   public void init(InternalData data, Context context) {
      // with null data, session and accounts keep their previous values and only the strings are
      // loaded
      if(data != null) {
         this.session = data;
         // accounts are filtered once here; selectItem indexes this list and loadContacts builds
         // its rows from it
         this.accounts = CommonMethods.filterVisible(data);
      }

      this.loadStrings(context, R.string.opt_steps_masscopybetweenaccounts, R.string.opt_screentext_masscopy, R.string.opt_screentext_masscopy_short);
   }

   @Override
   public boolean hasChanges() {
      return false;
   }

   @Override
   public boolean isOptional() {
      return true;
   }

   @Override
   public void addHeader(HeaderManager headerManager) {
      headerManager.addSortSearchHeader(this, this.session);
   }

   @Override
   public int getFoundCount() {
      return 0;
   }

   @Override
   public void onExit() {
      // without a selected account, leaving the step changes nothing. Otherwise each checked
      // contact gets hasAccount set and the selected account.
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
   public int getChangedCount() {
      return 0;
   }

   @Override
   public int getHintTextId() {
      return R.string.opt_screentext__accountcopymove;
   }

   @Override
   public ContactListAdapter.DisplayMode getDisplayMode() {
      return ContactListAdapter.DisplayMode.Checkable;
   }

   @Override
   public boolean canProceed() {
      boolean result;
      // proceeding needs at least one checked contact
      if(this.session.changeTracker.getCheckedCount() > 0) {
         result = true;
      } else {
         result = false;
      }

      return result;
   }

   @Override
   public void selectItem(int index) {
      // index must be a valid position in accounts as filtered at init
      this.selectedAccount = (AccountInfo)this.accounts.get(index);
   }

   @Override
   public boolean isAutomatic() {
      return false;
   }

   @Override
   public ArrayList loadContacts(Context context) {
      return CommonMethods.buildHeaderRows(context, this.accounts);
   }

   @Override
   public void scanContacts() {
      for(int index = 0; index < this.session.contacts.size(); ++index) {
         // skipped contacts get no entry, and a failure on one contact is logged and leaves it
         // out. Progress is reported for every index.
         if(!((Contact)this.session.contacts.get(index)).data.deleted) {
            try {
               ContactItem item = CommonMethods.buildActions((Contact)this.session.contacts.get(index));
               this.session.changeTracker.add(item);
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
   public void setLayout(LinearLayout layout) {
      this.layout = layout;
   }

   @Override
   public void showLongClickDialog(ContactItem item) {
   }

   @Override
   public void startEdit(ContactItem item, OptimizationStep.ActionType action) {
   }

   @Override
   public boolean hasItems() {
      return false;
   }

   @Override
   public void saveEdit(ContactItem item) {
   }

   @Override
   public void updateHeader() {
      ((TextView)this.layout.findViewById(R.id.opt__header_found)).setText(Helper.getFormattedString(R.string.opt_header_selected_of_contacts, Integer.valueOf(this.session.changeTracker.getCheckedCount()), Integer.valueOf(this.session.changeTracker.getCount())));
   }
}
