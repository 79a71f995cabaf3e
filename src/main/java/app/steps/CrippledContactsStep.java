/*
 * Finds contacts with malformed names, phone numbers, emails or a tagged note and lists them for
 * review. execute runs buildEntry over every non-deleted contact of the shared InternalData
 * session. It adds an item to the session's changeTracker for each contact with at least one
 * flagged field and counts it in removedCount. The user can edit an item through
 * ContactEditDialog, after which onSaved rebuilds it, or delete it through the long-click menu and
 * a confirmation dialog. On exit the session cleanup runs in DeleteReds mode, and its result
 * becomes the fixed count.
 */
package app.steps;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.contact.Contact;
import app.contactedit.ContactEditDialog;
import app.contactedit.ContactItem;
import app.contactedit.ContactListAdapter;
import app.contactedit.HeaderManager;
import app.contactdata.ContactEmailItem;
import app.contactdata.ContactValueItem;
import app.contacts.CommonMethods;
import app.contacts.Helper;
import app.contacts.InternalData;
import app.logging.DebugLog;

import com.privino.optimizer.Optimizer;
import com.privino.optimizer.R;

import java.util.ArrayList;

public class CrippledContactsStep extends BaseStep implements SelectionListener {

   /**
    * Shared state set by init; every other method reads it, so init must run before the step is
    * used.
    */
   InternalData session;
   /**
    * Container holding the step's header, set by setContainer; updateHeader dereferences it.
    */
   LinearLayout layout;

   /**
    * Collects a ContactField for each problem found and decides whether the item can be fixed
    * automatically. With countFound true, as in execute, a contact without problems yields null,
    * and a flagged one is counted and snapshotted into original. With countFound false, as in
    * onSaved, an item is always returned and nothing is counted.
    */
   private ContactItem buildEntry(Contact contact, boolean countFound) {
      ArrayList fields = new ArrayList();
      boolean nameEmpty = CommonMethods.isEmpty2(contact.getDisplayNameAlt());
      boolean canFix = false;
      boolean fixable;
      // An empty alternate display name is not flagged; a single-character one such as "A" is, and
      // it clears fixable.
      if(!nameEmpty && contact.getDisplayNameAlt().length() <= 1) {
         fields.add(new ContactItem.ContactField((byte)18, -1));
         if(DebugLog.enabled) {
            DebugLog.logAtLevel("InvalidContactsStep", "pic_10", String.valueOf(contact.contactId) + ";" + String.valueOf(countFound) + ";" + contact.getDisplayName(), 2);
         }
         fixable = false;
      } else {
         fixable = true;
      }

      // && binds tighter than ||, so this flags a non-null value that is either exactly one
      // character whose plain first name does not end in '.', or contains a special character.
      // "J." passes, "J" is flagged. The dot test reads getFirstName, not the Alt value.
      if(contact.getFirstNameAlt() != null && (contact.getFirstNameAlt().length() > 0 && contact.getFirstNameAlt().length() <= 1 && !contact.getFirstName().endsWith(".") || CommonMethods.hasSpecialChar(contact.getFirstNameAlt()))) {
         fields.add(new ContactItem.ContactField((byte)16, -1));
         if(DebugLog.enabled) {
            DebugLog.logAtLevel("InvalidContactsStep", "pic_20", String.valueOf(contact.contactId) + ";" + String.valueOf(countFound) + ";" + contact.getFirstName(), 2);
         }
         fixable = false;
      }

      // Same rule as the first-name check, applied to the last name.
      if(contact.getLastNameAlt() != null && (contact.getLastNameAlt().length() > 0 && contact.getLastNameAlt().length() <= 1 && !contact.getLastName().endsWith(".") || CommonMethods.hasSpecialChar(contact.getLastNameAlt()))) {
         fields.add(new ContactItem.ContactField((byte)17, -1));
         if(DebugLog.enabled) {
            DebugLog.logAtLevel("InvalidContactsStep", "pic_30", String.valueOf(contact.contactId) + ";" + String.valueOf(countFound) + ";" + contact.getLastName(), 2);
         }
         fixable = false;
      }

      // set once a phone number is found that cannot be fixed automatically
      int phoneBlocksFix = 0;

      // Deleted phones and phones of type 7 are skipped; each flagged field stores the phone's
      // position in getPhones, not a count of flagged numbers.
      for(int index = 0; index < contact.getPhones().size(); ++index) {
         if(!contact.getPhones().get(index).deleted && contact.getPhones().get(index).type != 7) {
            String number = contact.getPhones().get(index).value;
            if(!CommonMethods.isDialablePhoneNumber(number)) {
               fields.add(new ContactItem.ContactField((byte)0, index));
               if(DebugLog.enabled) {
                  DebugLog.logAtLevel("InvalidContactsStep", "pic_40", String.valueOf(contact.contactId) + ";" + String.valueOf(countFound) + ";" + number, 2);
               }

               // A non-dialable number blocks fixing when it starts with '+' or has 3, 4 or more
               // than 15 characters. For example "123" blocks, while a 7-character invalid number
               // does not, and an empty number never blocks. After the first blocking number,
               // fixable stays false for the rest of the method.
               if(number.length() > 0 && (number.charAt(0) == '+' || number.length() == 4 || number.length() == 3 || number.length() > 15)) {
                  fixable = false;
                  phoneBlocksFix = 1;
               }

               // While no number has blocked, a flagged non-blocking number sets fixable back to
               // true, even if a name check cleared it earlier.
               if(!fixable && phoneBlocksFix == 0) {
                  fixable = true;
               }
            }
         }
      }

      // Deleted emails are skipped; each invalid address adds a field carrying its position in
      // getEmails.
      for(int index = 0; index < contact.getEmails().size(); ++index) {
         if(!contact.getEmails().get(index).deleted) {
            String email = contact.getEmails().get(index).address;
            if(!CommonMethods.isValidEmail(email)) {
               fields.add(new ContactItem.ContactField((byte)1, index));
               if(DebugLog.enabled) {
                  DebugLog.logAtLevel("InvalidContactsStep", "pic_50", String.valueOf(contact.contactId) + ";" + String.valueOf(countFound) + ";" + email, 2);
               }

               // Same reset as for phones: an invalid email restores fixable unless a phone
               // already blocked it.
               if(!fixable && phoneBlocksFix == 0) {
                  fixable = true;
               }
            }
         }
      }

      // HTC-specific data in this field is flagged and never marked as fixable
      if(!CommonMethods.isEmpty2(contact.getNote()) && contact.getNote().startsWith("<HTCData>") && contact.getNote().endsWith("</HTCData>")) {
         fields.add(new ContactItem.ContactField((byte)12, -1));
      } else {
         // canFix stays false when the note is flagged; otherwise it takes the result of all
         // earlier checks
         canFix = fixable;
      }

      // During the scan, a contact with no flagged field produces no item.
      if(fields.size() <= 0 && countFound) {
         return null;
      }

      // Counting happens only during the scan, so a rebuild in onSaved neither raises removedCount
      // nor overwrites the snapshot taken here.
      if(countFound) {
         ++this.session.removedCount;
         contact.original = contact.copy();
      }

      return new ContactItem(contact, fields, canFix);
   }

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
   }

   @Override
   public int getStatisticsLayoutId() {
      return R.id.opt_statisticsholder_crippledcontacts;
   }

   @Override
   public int getStatisticsTextId() {
      return R.id.opt_statistics_crippled;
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
      return Helper.getString(R.string.opt_screentext__searchingcrippledcontacts);
   }

   @Override
   public OptimizationStep.StepKind getStepKind() {
      return OptimizationStep.StepKind.Step;
   }

   @Override
   public OptimizationStep.StepCategory getCategory() {
      return OptimizationStep.StepCategory.Optimisation;
   }

   @Override
   public void init(InternalData data, Context context) {
      this.session = data;
      this.loadStrings(context, R.string.opt_steps_crippledcontacts, R.string.opt_screentext_crippledcontacts, R.string.opt_screentext_crippledcontacts_short);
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
      headerManager.addSortSearchHeader(this, this.session);
   }

   /**
    * Number of contacts flagged by buildEntry during execute.
    */
   @Override
   public int getFoundCount() {
      return this.session.removedCount;
   }

   @Override
   public void onEnter() {
      CommonMethods.restoreContacts(this.session);
      this.session.clearCache(true);
   }

   @Override
   public void onExit() {
      InternalData data = this.session;
      // The count returned by the DeleteReds cleanup is kept in emailCount, and getFixedCount
      // reports it.
      data.emailCount = CommonMethods.applyCleanup(data, CommonMethods.CleanupMode.DeleteReds);
   }

   @Override
   public int getFixedCount() {
      return this.session.emailCount;
   }

   @Override
   public int getErrorResId() {
      return 0;
   }

   @Override
   public ContactListAdapter.DisplayMode getItemType() {
      return ContactListAdapter.DisplayMode.Checkable;
   }

   @Override
   public void onItemAction(final ContactItem item) {
      // While busy-blocked the tap does nothing: no dialog is shown and clearBusy is not called.
      if (Optimizer.isBusyBlocked()) {
         return;
      }
      Optimizer optimizer = Helper.getOptimizer();
      // Yes clears the contact, drops its item from the tracker and refreshes the list. The header
      // is updated only when a container was set, since updateHeader reads layout.
      AlertDialog.Builder builder = (new AlertDialog.Builder(optimizer)).setMessage(Helper.getString(R.string.opt_screentext__mergeconfirmdelete)).setCancelable(true).setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
         @Override
         public void onClick(DialogInterface dialog, int which) {
            Contact.clear(item.getType());
            CrippledContactsStep.this.session.changeTracker.removeItem(item);
            CrippledContactsStep.this.session.changeTracker.refreshAdapter();
            if(CrippledContactsStep.this.layout != null) {
               CrippledContactsStep.this.updateHeader();
            }

            Optimizer.clearBusy();
         }
      });
      // Every way of leaving the dialog (yes, no or cancel) ends with Optimizer.clearBusy.
      DialogInterface.OnClickListener noListener = new DialogInterface.OnClickListener() {
         @Override
         public void onClick(DialogInterface dialog, int which) {
            Optimizer.clearBusy();
         }
      };
      builder.setNegativeButton(android.R.string.no, noListener).setOnCancelListener(new DialogInterface.OnCancelListener() {
         @Override
         public void onCancel(DialogInterface dialog) {
            Optimizer.clearBusy();
         }
      }).show();
   }

   @Override
   public boolean isOptional() {
      return true;
   }

   @Override
   public boolean isBackEnabled() {
      return false;
   }

   @Override
   public void execute() {
      // reportProgress receives each index, deleted contacts included, so progress covers the
      // whole list. A failure on one contact is logged and the scan continues.
      for(int index = 0; index < this.session.contacts.size(); ++index) {
         if(!this.session.contacts.get(index).data.deleted) {
            try {
               ContactItem item = this.buildEntry(this.session.contacts.get(index), true);
               if(item != null) {
                  this.session.changeTracker.addItem(item);
               }
            } catch (Exception e) {
               if(DebugLog.enabled) {
                  DebugLog.logMessage("InvalidContactsStep", "pd_10", DebugLog.formatException(e));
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
    * Long-click menu: edit opens the edit dialog with ActionType.Original, and delete goes through
    * onItemAction's confirmation.
    */
   @Override
   public void applyItem(final ContactItem item) {
      try {
         final Dialog dialog = CommonMethods.createHeaderDialog(R.layout.opt_dialog_longclick_editdelete);
         ((TextView)dialog.findViewById(R.id.opt_dialog_longclick_edit)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
               if(!Optimizer.isBusyBlocked()) {
                  dialog.dismiss();
                  CrippledContactsStep.this.executeAction(item, OptimizationStep.ActionType.Original);
                  Optimizer.clearBusy();
               }
            }
         });
         ((TextView)dialog.findViewById(R.id.opt_dialog_longclick_delete)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
               if(!Optimizer.isBusyBlocked()) {
                  dialog.dismiss();
                  // onItemAction only shows the confirmation, so clearBusy here runs before the
                  // user answers; the confirmation's own buttons call it again.
                  CrippledContactsStep.this.onItemAction(item);
                  Optimizer.clearBusy();
               }
            }
         });
         dialog.show();
      } catch (Exception e) {
         if(DebugLog.enabled) {
            DebugLog.logMessage("InvalidContactsStep", "lc_10", DebugLog.formatException(e));
         }
      }

   }

   @Override
   public void executeAction(ContactItem item, OptimizationStep.ActionType action) {
      (new ContactEditDialog(item, 1, this, action)).show(false);
   }

   /**
    * Skipping is offered only when the tracker holds at least one item.
    */
   @Override
   public boolean isSkipEnabled() {
      return this.session.changeTracker.getCount() > 0;
   }

   /**
    * Re-evaluates the edited contact with countFound false and swaps the new item in, so its
    * fields and canFix reflect the edit. A failure is logged and reported with a toast.
    */
   @Override
   public void onSaved(ContactItem item) {
      try {
         this.session.changeTracker.replaceItem(item, this.buildEntry(item.getType(), false));
      } catch (Exception e) {
         if(DebugLog.enabled) {
            DebugLog.logMessage("InvalidContactsStep", "rci_10", DebugLog.formatException(e));
         }

         Helper.getOptimizer().showToast(R.string.opt_exception_contacteditsavedata);
      }

   }

   /**
    * Shows checked versus total items; layout must already be set by setContainer.
    */
   @Override
   public void updateHeader() {
      ((TextView)this.layout.findViewById(R.id.opt__header_found)).setText(Helper.getFormattedString(R.string.opt_header_selected_of_contacts, Integer.valueOf(this.session.changeTracker.countChecked()), Integer.valueOf(this.session.changeTracker.getCount())));
   }
}
