/*
 * Proposes a display name for each contact that has none. execute runs buildSuggestion over every
 * non-deleted contact and adds an item for each contact it can name; it counts that contact in
 * session.firstNameCount and keeps a copy of it as its original. Editing goes through the
 * long-press menu and ContactEditDialog, after which onSaved rebuilds the suggestion for that
 * item. onExit hands the session to applyCleanup in SuggestedChanges mode and keeps its result as
 * the fixed count.
 */
package app.steps;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.contact.Contact;
import app.contacts.CommonMethods;
import app.contacts.Helper;
import app.contacts.InternalData;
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
import com.privino.optimizer.Optimizer;
import com.privino.optimizer.R;

import java.util.ArrayList;

public class FillinEmptyStep extends BaseStep {

    /**
     * Set by init; its contacts are scanned, and its firstNameCount and lastNameCount hold this
     * step's found and fixed counts.
     */
    InternalData session;

    @Override
    public void init(InternalData session, Context activity) {
        this.session = session;
        loadStrings(activity, R.string.opt_steps_generatenames, R.string.opt_screentext_generatenames, R.string.opt_screentext_generatenames_short);
    }

    @Override
    public String getProgressText() {
        return Helper.getString(R.string.opt_screentext__searchinggeneratenames);
    }

    @Override
    public StepCategory getCategory() {
        return StepCategory.Optimisation;
    }

    @Override
    public void execute() {
        // Progress is reported for every index, deleted contacts included; a contact whose
        // suggestion fails is logged and skipped.
        for (int i = 0; i < session.contacts.size(); i++) {
            if (!session.contacts.get(i).data.deleted) {
                try {
                    ContactItem item = buildSuggestion(session.contacts.get(i), true);
                    if (item != null) {
                        session.changeTracker.addItem(item);
                    }
                } catch (Exception e) {
                    if (DebugLog.enabled) {
                        DebugLog.logMessage("FillinEmptyNames", "pc_10", DebugLog.formatException(e));
                    }
                }
            }
            reportProgress(i);
        }
    }

    /**
     * Returns an item with one suggested display name, or null when the contact already has a
     * display name or nothing usable is found. Sources are tried in this order: name parts,
     * nickname, first non-deleted organization name, first non-deleted email address. For example,
     * a contact with no name parts, nickname Bo and one organization yields Bo, and the
     * organization is never read.
     */
    private ContactItem buildSuggestion(Contact contact, boolean record) {
        ContactItem item;
        // A display name counts as missing when isEmpty2 or isBlank accept it or it equals
        // getEmptyText.
        if (CommonMethods.isEmpty2(contact.getDisplayName()) || CommonMethods.isBlank(contact.getDisplayName()) || CommonMethods.getEmptyText().equals(contact.getDisplayName())) {
            // Copied before anything is recorded, so original reflects the contact as it was
            // found.
            Contact src = contact.copy();
            boolean added = false;
            String name = "";
            // Name parts are used only when the last, middle or first name is present. A prefix
            // or suffix alone does not count.
            if (!CommonMethods.isEmpty2(contact.getLastName()) || !CommonMethods.isEmpty2(contact.getMiddleName()) || !CommonMethods.isEmpty2(contact.getFirstName())) {
                added = true;
                // Parts go in as prefix, first, middle and last with a space separator, then the
                // suffix with a comma separator.
                name = CommonMethods.concatWithSeparator(name, contact.getNamePrefix(), " ");
                name = CommonMethods.concatWithSeparator(name, contact.getFirstName(), " ");
                name = CommonMethods.concatWithSeparator(name, contact.getMiddleName(), " ");
                name = CommonMethods.concatWithSeparator(name, contact.getLastName(), " ");
                name = CommonMethods.concatWithSeparator(name, contact.getNameSuffix(), ", ");
            }
            if (!added && !CommonMethods.isEmpty2(contact.getNickname())) {
                added = true;
                name = contact.getNickname();
            }
            if (!added && contact.getOrganizations().size() > 0) {
                // If every organization is deleted, added stays false and the emails are tried
                // next.
                for (int i = 0; i < contact.getOrganizations().size(); i++) {
                    if (!contact.getOrganizations().get(i).deleted) {
                        added = true;
                        name = contact.getOrganizations().get(i).getName();
                        break;
                    }
                }
            }
            if (!added && contact.getEmails().size() > 0) {
                for (int i = 0; i < contact.getEmails().size(); i++) {
                    if (!contact.getEmails().get(i).deleted) {
                        name = contact.getEmails().get(i).address;
                        added = true;
                        break;
                    }
                }
            }
            if (added) {
                ArrayList<ContactField> list = new ArrayList<ContactField>();
                list.add(new ContactField((byte) 18, -1, name));
                // Only the initial search passes true: it counts the contact once and stores
                // original. onSaved passes false, so a rebuild neither counts again nor replaces
                // original.
                if (record) {
                    session.firstNameCount++;
                    contact.original = src;
                }
                item = new ContactItem(contact, list, true);
            } else {
                item = null;
            }
        } else {
            item = null;
        }
        return item;
    }

    @Override
    public int getStatisticsLayoutId() {
        return R.id.opt_statisticsholder_fillinempty;
    }

    /**
     * The long-press menu has only edit, which closes the menu, opens the editor and calls
     * clearBusy.
     */
    @Override
    public void applyItem(final ContactItem item) {
        try {
            final Dialog dialog = CommonMethods.createHeaderDialog(R.layout.opt_dialog_longclick_edit);
            ((TextView) dialog.findViewById(R.id.opt_dialog_longclick_edit)).setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View view) {
                    if (Optimizer.isBusyBlocked()) {
                        return;
                    }
                    dialog.dismiss();
                    executeAction(item, ActionType.Original);
                    Optimizer.clearBusy();
                }
            });
            dialog.show();
        } catch (Exception e) {
            if (DebugLog.enabled) {
                DebugLog.logMessage("FillinEmptyNames", "lc_10", DebugLog.formatException(e));
            }
        }
    }

    @Override
    public void executeAction(ContactItem item, ActionType type) {
        ContactItem grp = item;
        // Keeps the original stored by buildSuggestion and copies one only when none exists.
        if (grp.getType().original == null) {
            grp.getType().original = grp.getType().copy();
        }
        ContactEditDialog dialog = new ContactEditDialog(grp, 1, this, type);
        dialog.show(true);
    }

    @Override
    public int getStatisticsTextId() {
        return R.id.opt_statistics_fillinempty;
    }

    /**
     * Rebuilds the suggestion after an edit. A new suggestion replaces the item; when none
     * results, e.g. the user entered a display name, the item stays and only the adapter is
     * refreshed.
     */
    @Override
    public void onSaved(ContactItem item) {
        try {
            ContactItem replacement = buildSuggestion(item.getType(), false);
            if (replacement != null) {
                session.changeTracker.replaceItem(item, replacement);
            } else {
                session.changeTracker.refreshAdapter();
            }
        } catch (Exception e) {
            if (DebugLog.enabled) {
                DebugLog.logMessage("FillinEmptyNames", "rci_10", DebugLog.formatException(e));
            }
            Helper.getOptimizer().showToast(R.string.opt_exception_contacteditsavedata);
        }
    }

    @Override
    public void reset() {
    }

    @Override
    public void onEnter() {
        // restoreContacts and clearCache(true) run on each entry into the step.
        CommonMethods.restoreContacts(session);
        session.clearCache(true);
    }

    @Override
    public void onExit() {
        // The count returned by applyCleanup in SuggestedChanges mode becomes the fixed count
        // reported by getFixedCount.
        session.lastNameCount = CommonMethods.applyCleanup(session, CommonMethods.CleanupMode.SuggestedChanges);
    }

    @Override
    public int getFoundCount() {
        return session.firstNameCount;
    }

    @Override
    public int getFixedCount() {
        return session.lastNameCount;
    }

    @Override
    public int getListId() {
        return R.id.opt_advancedstep_list;
    }

    @Override
    public void accept(HeaderManager visitor) {
        visitor.addSortSearchHeader(this, session);
    }

    @Override
    public int getLayoutId() {
        return R.layout.opt_advancedstep;
    }

    @Override
    public boolean hasChanges() {
        // Defers to the session rather than this step's list.
        return session.hasContactChanges();
    }
    LinearLayout rootView;

    @Override
    public void setContainer(LinearLayout root) {
        rootView = root;
    }

    @Override
    public ContactListAdapter.DisplayMode getItemType() {
        return ContactListAdapter.DisplayMode.CheckableFillInEmpty;
    }

    @Override
    public boolean isNextEnabled() {
        return true;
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
    public boolean isCancelEnabled() {
        return true;
    }

    @Override
    public boolean isOptional() {
        return true;
    }

    @Override
    public boolean isSkipEnabled() {
        // Skip is offered only when at least one suggestion is listed.
        return session.changeTracker.getCount() > 0;
    }

    @Override
    public int getErrorResId() {
        return 0;
    }

    @Override
    public StepKind getStepKind() {
        return StepKind.Step;
    }

    @Override
    public StepGroup getGroup() {
        return StepGroup.Other;
    }

    /**
     * Shows checked items out of all items in the tracker; rootView must already be set by
     * setContainer.
     */
    @Override
    public void updateHeader() {
        ((TextView) rootView.findViewById(R.id.opt__header_found)).setText(Helper.getFormattedString(R.string.opt_header_selected_of_contacts, session.changeTracker.countChecked(), session.changeTracker.getCount()));
    }
}
