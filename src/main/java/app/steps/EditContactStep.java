/*
 * Lists the session's non-deleted contacts so they can be viewed or edited, saving each change at
 * once through contactWriter. When the selected account's selected flag is set, the step is
 * read-only: the title, description, header and item mode switch, and editing, deleting and
 * creating return early, though copying to another account is still offered when accounts exist.
 * Otherwise the long-press menu offers edit, move and copy to another visible account,
 * onItemAction deletes after a confirmation, and onDone opens the editor on a blank contact in the
 * selected account. Saved edits reach onSaved and new contacts reach onWrite, which refresh the
 * change tracker's adapter after a successful save; deletes and moves go through refreshAfterEdit.
 */
package app.steps;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.DialogInterface.OnDismissListener;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.view.WindowManager.BadTokenException;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import app.contact.Contact;
import app.contacts.AccountInfo;
import app.contacts.CommonMethods;
import app.contacts.ContactSaver;
import app.contacts.Helper;
import app.contacts.InternalData;
import app.contactedit.ButtonType;
import app.contactedit.ContactEditDialog;
import app.contactedit.ContactItem;
import app.contactedit.ContactItem.ContactField;
import app.contactedit.ContactListAdapter;
import app.contactedit.HeaderManager;
import app.logging.DebugLog;
import app.steps.OptimizationStep.ActionType;
import app.steps.OptimizationStep.StepCategory;
import app.steps.OptimizationStep.StepGroup;
import app.steps.OptimizationStep.StepKind;
import com.privino.optimizer.MenuDesigner;
import com.privino.optimizer.Optimizer;
import com.privino.optimizer.R;

import java.util.ArrayList;
import java.util.Collections;

public class EditContactStep extends BaseStep implements SelectionListener, WriteCallback {

    /**
     * Set by init and read by every action; the selected flag of its selected account decides
     * read-only mode.
     */
    InternalData session;
    /**
     * Performs every save, move, copy and delete; stays null if its constructor throws in init.
     */
    ContactSaver contactWriter;
    /**
     * Visible accounts taken at init; both pickers index into it, and applyItem hides the account
     * options when it is empty. The counts of its entries are changed in place by moves and
     * copies.
     */
    ArrayList<AccountInfo> accounts;

    @Override
    public boolean isNextEnabled() {
        return true;
    }

    @Override
    public void init(InternalData session, Context activity) {
        this.session = session;
        accounts = CommonMethods.filterVisible(session);
        try {
            contactWriter = new ContactSaver();
        } catch (Exception e) {
            if (DebugLog.enabled) {
                DebugLog.logMessage("EditContactStep", "is_10", DebugLog.formatException(e));
            }
        }
    }

    @Override
    public void onSaved(ContactItem item) {
        try {
            // commitChanges and the adapter refresh are reached only after the save returns
            // normally; on failure both are skipped and a toast is shown.
            contactWriter.save(item.getType());
            item.getType().commitChanges();
            session.changeTracker.refreshAdapter();
        } catch (Exception e) {
            if (DebugLog.enabled) {
                DebugLog.logMessage("EditContactStep", "rci_20", DebugLog.formatException(e));
            }
            Helper.getOptimizer().showToast(R.string.opt_exception_contacteditsavedata);
        }
    }

    @Override
    public void onItemAction(ContactItem item) {
        // In read-only mode the item action does nothing. This check comes before the busy check,
        // so neither that check nor any clearBusy call runs.
        if (session.getSelection().selected) {
            return;
        }
        final ContactItem contactItem = item;
        if (Optimizer.isBusyBlocked()) {
            return;
        }
        (new AlertDialog.Builder(Helper.getOptimizer())).setMessage(Helper.getString(R.string.opt_screentext__mergeconfirmdelete)).setCancelable(true).setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                deleteItem(contactItem);
                Optimizer.clearBusy();
            }
        }).setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
                Optimizer.clearBusy();
            }
        }).setOnCancelListener(new OnCancelListener() {
            
            @Override
            public void onCancel(DialogInterface arg0) {
                Optimizer.clearBusy();
            }
        }).show();
    }

    /**
     * Deletes the contact through contactWriter, lowers the selected account's count by one,
     * passes the contact to Contact.clear and removes its item via refreshAfterEdit.
     */
    private void deleteItem(ContactItem item) {
        contactWriter.deleteContact(item.getType());
        session.getSelection().count--;
        Contact.clear(item.getType());
        refreshAfterEdit(item);
    }

    /**
     * Shared by deleteItem and AccountSelectListener after a contact leaves this list. The item is
     * removed from the change tracker and the adapter is refreshed; the header is recounted only
     * once setContainer has supplied rootView.
     */
    final void refreshAfterEdit(ContactItem contactItem) {
        if (DebugLog.enabled) {
            DebugLog.logMessage("EditContactStep", "rcfl_10", String.valueOf(contactItem.getType().contactId));
        }
        session.changeTracker.removeItem(contactItem);
        session.changeTracker.refreshAdapter();
        if (rootView != null) {
            updateHeader();
        }
    }

    /**
     * Shows the number of items the change tracker holds; rootView must be set.
     */
    @Override
    public void updateHeader() {
        ((TextView) rootView.findViewById(R.id.opt__header_found)).setText(Helper.getFormattedString(R.string.opt_header_showing_contacts, session.changeTracker.getCount()));
    }

    /**
     * Opens ContactEditDialog on the existing item with this step as listener, unless the view is
     * read-only.
     */
    @Override
    public void executeAction(ContactItem item, final ActionType type) {
        if (session.getSelection().selected) {
            return;
        }
        ContactItem grp = item;
        ContactEditDialog dialog = new ContactEditDialog(grp, 1, this, type);
        dialog.show(false);
    }

    @Override
    public void reset() {
    }

    /**
     * Adds a newly written contact unless CommonMethods.isRemovable accepts it, in which case
     * nothing is stored or shown.
     */
    @Override
    public void onWrite(Contact contact) {
        try {
            if (!CommonMethods.isRemovable(contact)) {
                session.contacts.add(contact);
                // The contact was just appended, so the last index is the new one; saving before
                // the sort keeps that true.
                contactWriter.save(session.contacts.get(session.contacts.size() - 1));
                contact.commitChanges();
                // Sorting afterwards puts the new contact in its place in the list's natural
                // order.
                Collections.sort(session.contacts);
                ContactItem item = new ContactItem(contact, new ArrayList<ContactField>(), false);
                session.changeTracker.addItem(item);
                session.changeTracker.refreshAdapter();
                updateHeader();
            }
        } catch (Exception e) {
            if (DebugLog.enabled) {
                DebugLog.logMessage("EditContactStep", "pnc_10", DebugLog.formatException(e));
            }
            Helper.getOptimizer().showToast(R.string.opt_exception_contacteditsavedata);
        }
    }

    /**
     * Fills the list with one unchanged item per non-deleted contact; a contact whose item fails
     * to build is logged and skipped.
     */
    @Override
    public void execute() {
        for (int i = 0; i < session.contacts.size(); i++) {
            if (!session.contacts.get(i).data.deleted) {
                try {
                    session.changeTracker.addItem(new ContactItem(session.contacts.get(i), new ArrayList<ContactField>(), false));
                } catch (Exception e) {
                    if (DebugLog.enabled) {
                        DebugLog.logMessage("EditContactStep", "pc_10", DebugLog.formatException(e));
                    }
                }
            }
            // Progress is reported for every index, deleted contacts included, so it reaches the
            // full list size.
            reportProgress(i);
        }
        // Set after the loop, so the next button is labelled home once the list is ready.
        Helper.getOptimizer().navButtons.setButtonText(Helper.getString(R.string.opt_button_home), ButtonType.next);
    }

    @Override
    public int getFoundCount() {
        // This step finds and fixes nothing, so both counts are zero.
        return 0;
    }

    @Override
    public int getFixedCount() {
        return 0;
    }

    @Override
    public int getListId() {
        return R.id.opt_advancedstep_list;
    }

    @Override
    public void accept(HeaderManager visitor) {
        // Read-only mode gets addSortSearchNoSelectHeader; editing gets the contacts header.
        if (session.getSelection().selected) {
            visitor.addSortSearchNoSelectHeader(this, session);
        } else {
            visitor.addContactsHeader(this, session);
        }
    }

    @Override
    public int getStatisticsTextId() {
        return -1;
    }

    @Override
    public String getTitle() {
        if (session.getSelection().selected) {
            return Helper.getString(R.string.opt_steps_viewcontacts);
        } else {
            return Helper.getString(R.string.opt_steps_editcontacts);
        }
    }

    @Override
    public String getSummary() {
        return null;
    }

    @Override
    public String getDescription() {
        if (session.getSelection().selected) {
            return Helper.getString(R.string.opt_screentext_viewcontacts);
        } else {
            return Helper.getString(R.string.opt_screentext_editcontacts);
        }
    }

    @Override
    public int getLayoutId() {
        return R.layout.opt_advancedstep;
    }

    @Override
    public String getProgressText() {
        return Helper.getString(R.string.opt_screentext__prepareeditcontact);
    }

    @Override
    public boolean hasChanges() {
        // Always false; every edit in this step is saved through contactWriter when it happens.
        return false;
    }
    /**
     * Null until setContainer runs; refreshAfterEdit checks it, but updateHeader assumes it is
     * set.
     */
    LinearLayout rootView;

    @Override
    public void setContainer(LinearLayout root) {
        rootView = root;
    }

    @Override
    public StepCategory getCategory() {
        return StepCategory.None;
    }

    @Override
    public ContactListAdapter.DisplayMode getItemType() {
        if (session.getSelection().selected) {
            return ContactListAdapter.DisplayMode.Static;
        }
        return ContactListAdapter.DisplayMode.Deletable;
    }

    /**
     * Builds the long-press menu for one item. With accounts and editing, all three options show;
     * with accounts but read-only, only copy remains. With no accounts and editing, only edit
     * remains; with no accounts and read-only, no menu is shown. Any failure while building is
     * logged, and the menu is not shown.
     */
    @Override
    public void applyItem(final ContactItem item) {
        try {
            final Dialog dialog = CommonMethods.createHeaderDialog(R.layout.opt_dialog_longclick_editcopymove);
            dialog.findViewById(R.id.opt_dialog_longclick_edit).setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View view) {
                    // Edit closes the menu, opens the editor and then calls clearBusy directly.
                    if (Optimizer.isBusyBlocked()) {
                        return;
                    }
                    dialog.dismiss();
                    executeAction(item, ActionType.Original);
                    Optimizer.clearBusy();
                }
            });
            // For example, three visible accounts with a read-only selection give hasAccounts true
            // and readonly true, so move and edit are hidden and copy stays.
            boolean hasAccounts = accounts.size() > 0;
            boolean readonly = session.getSelection().selected;
            if (hasAccounts) {
                if (!readonly) {
                    // CopyToAccountListener handles move: its picker changes the account of the
                    // contact itself.
                    dialog.findViewById(R.id.opt_dialog_longclick_movetoaccount).setOnClickListener(new CopyToAccountListener(this, dialog, item));
                } else {
                    LinearLayout parent = (LinearLayout) dialog.findViewById(R.id.opt_dialog_longclick_holder);
                    parent.findViewById(R.id.opt_dialog_longclick_movetoaccount).setVisibility(View.GONE);
                    parent.findViewById(R.id.opt_dialog_longclick_copytoaccount_separator).setVisibility(View.GONE);
                    // The edit listener set above stays attached, but the button is hidden in
                    // read-only mode.
                    parent.findViewById(R.id.opt_dialog_longclick_edit).setVisibility(View.GONE);
                    parent.findViewById(R.id.opt_dialog_longclick_edit_separator).setVisibility(View.GONE);
                }

                // Copy builds the same picker as CopyToAccountListener, but a chosen account
                // receives a new copy and the original contact stays.
                dialog.findViewById(R.id.opt_dialog_longclick_copytoaccount).setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        if (Optimizer.isBusyBlocked()) {
                            return;
                        }
                        // The menu is dismissed before the picker opens.
                        dialog.dismiss();
                        final Context context = view.getContext();
                        final Dialog accDialog = new Dialog(context, android.R.style.Theme_Holo_Dialog_NoActionBar);
                        accDialog.setContentView(R.layout.opt_dialog_selectaccount);
                        accDialog.getWindow().setLayout(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                        accDialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
                        accDialog.setCancelable(true);
                        MenuDesigner.applyStyle((TextView) accDialog.findViewById(R.id.opt_selectaccount_header), 0.85f);
                        final SimpleAdapter adapter = new SimpleAdapter(Helper.getOptimizer(), CommonMethods.buildHeaderRows(context, accounts), R.layout.opt_dialog_selectaccount_item, new String[]{"line1", "line2"}, new int[]{R.id.opt_dialog_select_item_line1, R.id.opt_dialog_select_item_line2});
                        final ListView list = (ListView) accDialog.findViewById(R.id.opt_selectaccount_list);
                        list.setAdapter(adapter);
                        list.setOnItemClickListener(new OnItemClickListener() {

                            @Override
                            public void onItemClick(AdapterView adapterView, View view, int index, long id) {
                                list.setEnabled(false);
                                // The index goes straight into accounts, the list the rows were
                                // built from.
                                AccountInfo target = accounts.get(index);
                                AccountInfo src = session.getSelection();
                                if (!src.matches(target.accountName, target.accountType)) {
                                    // Only the copy is changed and saved, marked dirty and
                                    // inserted like the blank contact in onDone.
                                    Contact contact = item.getType().copy();
                                    // The account name and type are carried in the account
                                    // fields, as in onDone.
                                    contact.setAccountName(target.accountName);
                                    contact.setAccountType(target.accountType);
                                    contact.data.dirty = true;
                                    contact.data.inserted = true;
                                    try {
                                        contactWriter.save(contact);
                                        // Only the target count rises: the original stays in the
                                        // selected account, so the list is not refreshed.
                                        target.count++;
                                        Helper.getOptimizer().showToast(R.string.opt_screentext_editcopied);
                                    } catch (Exception e) {
                                        if (DebugLog.enabled) {
                                            DebugLog.logMessage("EditContactStep", "lc_30", DebugLog.formatException(e));
                                        }
                                        Helper.getOptimizer().showToast(R.string.opt_exception_contacteditsavedata);
                                    }
                                }
                                accDialog.dismiss();
                            }
                        });
                        // Dismissing the picker, by a pick or by cancel, calls clearBusy.
                        accDialog.setOnDismissListener(new OnDismissListener() {

                            @Override
                            public void onDismiss(DialogInterface dialog) {
                                Optimizer.clearBusy();
                            }
                        });
                        try {
                            accDialog.show();
                        } catch (BadTokenException e) {
                            android.util.Log.e("EditContactStep", "accDialog1", e);
                        }
                    }
                });
            } else {
                if (readonly) {
                    // Returning here skips dialog.show, so a read-only view with no accounts gets
                    // no menu.
                    return;
                } else {
                    LinearLayout parent = (LinearLayout) dialog.findViewById(R.id.opt_dialog_longclick_holder);
                    parent.findViewById(R.id.opt_dialog_longclick_movetoaccount).setVisibility(View.GONE);
                    parent.findViewById(R.id.opt_dialog_longclick_copytoaccount_separator).setVisibility(View.GONE);
                    parent.findViewById(R.id.opt_dialog_longclick_copytoaccount).setVisibility(View.GONE);
                    parent.findViewById(R.id.opt_dialog_longclick_edit_separator).setVisibility(View.GONE);
                }
            }
            dialog.show();
        } catch (Exception e) {
            if (DebugLog.enabled) {
                DebugLog.logMessage("EditContactStep", "lc_30", DebugLog.formatException(e));
            }
        }
    }

    @Override
    public boolean isSelectable() {
        return true;
    }

    @Override
    public boolean isBackEnabled() {
        return false;
    }

    @Override
    public boolean isOptional() {
        return true;
    }

    @Override
    public void onDone() {
        // View-only mode offers no new contact. Otherwise a blank contact is prepared with
        // initialised lists and flagged inserted and changed. It is placed in the selected account
        // through the account fields, and this step is passed to the editor as its callback.
        if (session.getSelection().selected) {
            return;
        }
        Contact contact = new Contact();
        contact.initLists();
        contact.data.inserted = true;
        contact.data.dirty = true;
        contact.setAccountName(session.getSelection().accountName);
        contact.setAccountType(session.getSelection().accountType);
        ContactItem item = new ContactItem(contact, new ArrayList<ContactField>(), false);
        ContactEditDialog dialog = new ContactEditDialog(item, 2, this, ActionType.Original);
        dialog.show(true);
    }

    @Override
    public boolean isSkipEnabled() {
        return false;
    }

    @Override
    public int getStatisticsLayoutId() {
        return -1;
    }

    @Override
    public StepKind getStepKind() {
        return StepKind.None;
    }

    @Override
    public StepGroup getGroup() {
        return StepGroup.Other;
    }

    @Override
    public boolean isCancelEnabled() {
        return false;
    }

    @Override
    public int getErrorResId() {
        return -1;
    }
}
