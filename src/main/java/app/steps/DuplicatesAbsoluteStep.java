/*
 * Finds contacts that are absolute duplicates of one another, and single contacts whose own
 * entries repeat, and lists both in the shared change tracker so the user can tick them. execute
 * runs four passes, each filling a quarter of the progress bar. The first marks contacts whose
 * sort name matches an adjacent neighbour. The second compares those pairwise and merges group
 * labels. The third emits each multi-member group as an expanded leader followed by checked
 * members. The last scans all other live contacts with findInnerDuplicates. init must run before
 * execute, and setContainer before anything calls updateHeader; the header button calls refresh,
 * which toggles between checking every member row and selecting none.
 */
package app.steps;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.contact.Contact;
import app.contactedit.ContactItem;
import app.contactedit.ContactListAdapter;
import app.contactedit.HeaderManager;
import app.contacts.CommonMethods;
import app.contacts.Helper;
import app.contacts.InternalData;
import app.logging.DebugLog;

import com.privino.optimizer.Optimizer;
import com.privino.optimizer.R;

import java.util.ArrayList;
import java.util.HashSet;

public class DuplicatesAbsoluteStep extends BaseStep implements Refreshable {
    /**
     * Shared session state: the contact list that execute scans, the changeTracker that receives
     * result rows, and the nameCount and noteCount counters this step writes.
     */
    InternalData internalData;
    /**
     * Indexes of contacts already placed in a duplicate group during execute, so the
     * inner-duplicate pass skips them; it holds boxed Integers, and contains with an int matches
     * them by value.
     */
    HashSet selectedIndices;
    /**
     * Header view set by setContainer; updateHeader looks up its text view here, so it is null
     * until setContainer runs.
     */
    LinearLayout container;

    /**
     * Returns false at the first check that fails: names with tolerance 2, the subset test, then
     * the nickname with tolerance 1, and finally needsMerge. The subset test and needsMerge take a
     * before b, so execute tries both argument orders.
     */
    private static boolean isAbsoluteDuplicate(Contact a, Contact b) {
        if (!CommonMethods.matches(a.getDisplayNameAlt(), b.getDisplayNameAlt(), 2)) return false;
        if (!CommonMethods.isSubsetOf(a, b)) return false;
        if (!CommonMethods.matches(a.getFirstNameAlt(), b.getFirstNameAlt(), 2)) return false;
        if (!CommonMethods.matches(a.getLastNameAlt(), b.getLastNameAlt(), 2)) return false;
        if (!CommonMethods.matches(a.getMiddleNameAlt(), b.getMiddleNameAlt(), 2)) return false;
        if (!CommonMethods.matches(a.getNickname(), b.getNickname(), 1)) return false;
        return CommonMethods.needsMerge(a, b, true);
    }

    /**
     * Reached from refresh when every row is already expanded or checked, so the header button
     * clears the selection instead of checking again.
     */
    private void proceed() {
        this.internalData.changeTracker.selectNone();
    }

    // The first argument of ContactField is the code of the duplicated field's type
    private ContactItem findInnerDuplicates(Contact contact) {
        // Field codes used below: 0 phones, 1 emails, 2 addresses, 4 organizations, 5 relations, 6
        // websites, 7 instant messages, 8 groups. The second argument is the entry's index in
        // that list. Returns null when nothing repeats; otherwise the contact counts once in
        // nameCount.
        ArrayList list = new ArrayList();
        // Each pair of organizations is compared once by normalized name. If the first containment
        // test passes, the later entry j is flagged; if only the reverse test passes, the earlier
        // entry is flagged. An index can be flagged by several pairs and so appear more than once
        // in the list.
        int org = 0;
        while (org < contact.getOrganizations().size()) {
            String name = Helper.normalizeName(contact.getOrganizations().get(org).getName());
            int next = org + 1;
            for (int j = next; j < contact.getOrganizations().size(); j++) {
                String otherName = Helper.normalizeName(contact.getOrganizations().get(j).getName());
                if (CommonMethods.containsText(name, otherName)) {
                    list.add(new ContactItem.ContactField((byte) 4, j));
                } else if (CommonMethods.containsText(otherName, name)) {
                    list.add(new ContactItem.ContactField((byte) 4, org));
                }
            }
            org = next;
        }
        int relation = 0;
        // Phone pairs repeat only when matchStrength returns 3 with 4 as its third argument; both
        // argument orders are tried, and the order that succeeds decides whether j or the earlier
        // index is flagged.
        while (relation < contact.getPhones().size()) {
            int next = relation + 1;
            for (int j = next; j < contact.getPhones().size(); j++) {
                if (CommonMethods.matchStrength(contact.getPhones().get(relation).value, contact.getPhones().get(j).value, 4) == 3) {
                    list.add(new ContactItem.ContactField((byte) 0, j));
                } else if (CommonMethods.matchStrength(contact.getPhones().get(j).value, contact.getPhones().get(relation).value, 4) == 3) {
                    list.add(new ContactItem.ContactField((byte) 0, relation));
                }
            }
            relation = next;
        }
        // Emails, instant messages and websites are tested in one direction only, with 2 as the
        // third argument, so only the later index of a pair is ever flagged.
        for (int email = 0; email < contact.getEmails().size(); email++) {
            for (int j = email + 1; j < contact.getEmails().size(); j++) {
                if (CommonMethods.matchStrength(contact.getEmails().get(email).address, contact.getEmails().get(j).address, 2) == 3) {
                    list.add(new ContactItem.ContactField((byte) 1, j));
                }
            }
        }

        int phone = 0;
        // Addresses are compared as formatted, normalized text, using the same two-way containment
        // rule as organizations.
        while (phone < contact.getAddresses().size()) {
            String name = Helper.normalizeName(contact.getAddresses().get(phone).formatAddress());
            int next = phone + 1;
            for (int j = next; j < contact.getAddresses().size(); j++) {
                String otherName = Helper.normalizeName(contact.getAddresses().get(j).formatAddress());
                if (CommonMethods.containsText(name, otherName)) {
                    list.add(new ContactItem.ContactField((byte) 2, j));
                } else if (CommonMethods.containsText(otherName, name)) {
                    list.add(new ContactItem.ContactField((byte) 2, phone));
                }
            }
            phone = next;
        }
        int address = 0;
        // Groups repeat on equal groupId alone. With ids 5, 5 and 5, the pairs (0,1), (0,2) and
        // (1,2) flag indexes 1, 2 and 2.
        while (address < contact.getGroups().size()) {
            int next = address + 1;
            for (int j = next; j < contact.getGroups().size(); j++) {
                if (contact.getGroups().get(address).groupId == contact.getGroups().get(j).groupId) {
                    list.add(new ContactItem.ContactField((byte) 8, j));
                }
            }
            address = next;
        }
        int im = 0;
        while (im < contact.getInstantMessages().size()) {
            int next = im + 1;
            for (int j = next; j < contact.getInstantMessages().size(); j++) {
                if (CommonMethods.matchStrength(contact.getInstantMessages().get(im).value, contact.getInstantMessages().get(j).value, 2) == 3) {
                    list.add(new ContactItem.ContactField((byte) 7, j));
                }
            }
            im = next;
        }
        int event = 0;
        // Relations are normalized by value and use the same two-way containment rule as
        // organizations.
        while (event < contact.getRelations().size()) {
            String name = Helper.normalizeName(contact.getRelations().get(event).value);
            int next = event + 1;
            for (int j = next; j < contact.getRelations().size(); j++) {
                String otherName = Helper.normalizeName(contact.getRelations().get(j).value);
                if (CommonMethods.containsText(name, otherName)) {
                    list.add(new ContactItem.ContactField((byte) 5, j));
                } else if (CommonMethods.containsText(otherName, name)) {
                    list.add(new ContactItem.ContactField((byte) 5, event));
                }
            }
            event = next;
        }
        int website = 0;
        while (website < contact.getWebsites().size()) {
            int next = website + 1;
            for (int j = next; j < contact.getWebsites().size(); j++) {
                if (CommonMethods.matchStrength(contact.getWebsites().get(website).value, contact.getWebsites().get(j).value, 2) == 3) {
                    list.add(new ContactItem.ContactField((byte) 6, j));
                }
            }
            website = next;
        }
        if (list.size() > 0) {
            ContactItem contactItem = new ContactItem(contact, list, true);
            // Depth -1 sets these rows apart from the depth-1 rows that execute adds for duplicate
            // groups.
            contactItem.setDepth(-1);
            this.internalData.nameCount++;
            return contactItem;
        }
        return null;
    }

    /**
     * Checks every row that is not expanded and unchecks expanded ones, so group leaders stay
     * unselected. It then redraws the list and recounts the header.
     */
    private void toggleSelection() {
        for (int i = 0; i < this.internalData.changeTracker.getCount(); i++) {
            this.internalData.changeTracker.getItem(i).setChecked(!this.internalData.changeTracker.getItem(i).isExpanded());
        }
        this.internalData.changeTracker.refreshAdapter();
        updateHeader();
    }

    /**
     * Shows the number of checked rows; container must already be set, since the header text is
     * found inside it.
     */
    @Override
    public void updateHeader() {
        ((TextView) this.container.findViewById(R.id.opt__header_found)).setText(Helper.getFormattedString(R.string.opt_header_selected_duplicates, Integer.valueOf(this.internalData.changeTracker.countChecked())));
    }

    @Override
    public int getStatisticsLayoutId() {
        return -1;
    }

    @Override
    public OptimizationStep.StepCategory getCategory() {
        return OptimizationStep.StepCategory.Duplicates;
    }

    @Override
    public void onEnter() {
    }

    @Override
    public void onExit() {
        // Replaces the value that execute left in noteCount with the number of rows the user left
        // checked.
        this.internalData.noteCount = 0;
        for (int i = 0; i < this.internalData.changeTracker.getCount(); i++) {
            if (this.internalData.changeTracker.getItem(i).isChecked()) {
                this.internalData.noteCount++;
            }
        }
    }

    @Override
    public OptimizationStep.StepKind getStepKind() {
        return OptimizationStep.StepKind.Step;
    }

    @Override
    public void setContainer(LinearLayout linearLayout) {
        // Stored first because updateHeader, called next, reads the header from this container;
        // clicks on the select-all image then go to refresh.
        this.container = linearLayout;
        updateHeader();
        ((ImageView) linearLayout.findViewById(R.id.opt_header_butselectall)).setOnClickListener(new View.OnClickListener() {
            @Override // android.view.View.OnClickListener
            public void onClick(View view) {
                DuplicatesAbsoluteStep.this.refresh();
            }
        });
    }

    @Override
    public int getLayoutId() {
        return R.layout.opt_advancedstep;
    }

    @Override
    public String getProgressText() {
        return Helper.getString(R.string.opt_screentext__searchingabsoluteduplicities);
    }

    @Override
    public int getErrorResId() {
        return 0;
    }

    @Override
    public boolean isOptional() {
        return false;
    }

    @Override
    public OptimizationStep.StepGroup getGroup() {
        return OptimizationStep.StepGroup.Other;
    }

    @Override
    public boolean hasChanges() {
        return false;
    }

    @Override
    public void reset() {
    }

    @Override
    public int getStatisticsTextId() {
        return -1;
    }

    @Override
    public void execute() {
        Integer candidate;
        // Counters, cache and selectedIndices are reset so a rerun starts from zero;
        // selectedIndices must already exist, which init ensures.
        this.internalData.nameCount = 0;
        this.internalData.noteCount = 0;
        this.internalData.orgCount = 0;
        this.internalData.clearCache(true);
        this.selectedIndices.clear();
        int size = this.internalData.contacts.size();
        // Index of each contact with a neighbour of the same sort name; -1 if it has none, -2 if it failed or was merged
        Integer[] candidates = new Integer[size];
        // Only the immediate neighbours are compared, previous first and next only if that fails.
        // Contacts with matching names that are not adjacent in the list therefore stay -1 and are
        // never paired below.
        for (int i = 0; i < this.internalData.contacts.size(); i++) {
            // Each pass maps its own progress onto one quarter of the bar. With 200 contacts and i
            // = 100, this gives (100*100/200)/4 = 12, plus offset 0; the later passes add 25, 50
            // and 75.
            reportProgress((((i * 100) / this.internalData.contacts.size()) / 4) + 0);
            try {
                int previous = i - 1;
                boolean isolated = true;
                if (previous >= 0 && CommonMethods.matches(this.internalData.contacts.get(previous).getFullNameAlt(false), this.internalData.contacts.get(i).getFullNameAlt(false), 2)) {
                    isolated = false;
                }
                if (isolated) {
                    int following = i + 1;
                    if (following < this.internalData.contacts.size() && CommonMethods.matches(this.internalData.contacts.get(following).getFullNameAlt(false), this.internalData.contacts.get(i).getFullNameAlt(false), 2)) {
                        isolated = false;
                    }
                }
                if (isolated) {
                    candidate = -1;
                } else {
                    candidate = Integer.valueOf(i);
                }
                candidates[i] = candidate;
            } catch (Exception e) {
                if (DebugLog.enabled) {
                    DebugLog.logMessage("DuplicatesAbsoluteStep", "pc_10", DebugLog.formatException(e));
                }
                // -2 keeps a contact whose name check threw out of all pairing, the same as one
                // absorbed into a group.
                candidates[i] = -2;
            }
        }
        if (DebugLog.enabled) {
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < size; i++) {
                sb.append(candidates[i]);
                sb.append(",");
            }
            DebugLog.logMessage("DuplicatesAbsoluteStep", "pc_20", sb.toString());
        }
        int total = this.internalData.contacts.size();
        // Group id of each contact; deleted contacts get -2
        Integer[] groups = new Integer[total];
        // Each live contact starts as its own group, labelled by its own index. Labels are later
        // rewritten for all holders at once, so a group carries the id of whichever contact
        // absorbed it.
        for (int i = 0; i < this.internalData.contacts.size(); i++) {
            if (!this.internalData.contacts.get(i).data.deleted) {
                groups[i] = Integer.valueOf(i);
            } else {
                groups[i] = -2;
            }
        }
        // Compares every pair i < j. When candidates[i] is negative, the inner loop breaks at
        // once, which also happens on the next j after contact i has been absorbed. Any exception
        // ends the inner loop for that i.
        for (int i = 0; i < size; i++) {
            reportProgress((((i * 100) / size) / 4) + 25);
            for (int j = i + 1; j < size; j++) {
                try {
                    int first = candidates[i].intValue();
                    if (first > -1) {
                        int second = candidates[j].intValue();
                        if (second > -1 && groups[first].intValue() > -2 && groups[second].intValue() > -2) {
                            // In this order the first contact is kept. Contact j is set to -2 so
                            // it is never compared again, and every contact holding j's label
                            // moves to i's label.
                            if (isAbsoluteDuplicate(this.internalData.contacts.get(first), this.internalData.contacts.get(second))) {
                                if (DebugLog.enabled) {
                                    DebugLog.logMessage("DuplicatesAbsoluteStep", "pc_30", String.valueOf(first) + ">" + String.valueOf(second));
                                }
                                int secondGroup = groups[second].intValue();
                                int firstGroup = groups[first].intValue();
                                candidates[j] = -2;
                                for (int k = 0; k < total; k++) {
                                    if (groups[k].intValue() == secondGroup) {
                                        groups[k] = Integer.valueOf(firstGroup);
                                    }
                                }
                            } else if (isAbsoluteDuplicate(this.internalData.contacts.get(second), this.internalData.contacts.get(first))) {
                                if (DebugLog.enabled) {
                                    DebugLog.logMessage("DuplicatesAbsoluteStep", "pc_30", String.valueOf(second) + ">" + String.valueOf(first));
                                }
                                int secondGroup = groups[second].intValue();
                                int firstGroup = groups[first].intValue();
                                candidates[i] = -2;
                                for (int k = 0; k < total; k++) {
                                    if (groups[k].intValue() == firstGroup) {
                                        groups[k] = Integer.valueOf(secondGroup);
                                    }
                                }
                            }
                        }
                    } else {
                        break;
                    }
                } catch (Exception e) {
                    if (DebugLog.enabled) {
                        DebugLog.logMessage("DuplicatesAbsoluteStep", "pc_40", DebugLog.formatException(e));
                    }
                    break;
                }
            }
        }
        // Walks every possible label. A label held by two or more contacts is one duplicate group,
        // emitted as a leader row followed by the other members. Counting members scans the whole
        // array for each label, so this pass is quadratic in the list size.
        for (int group = 0; group < total; group++) {
            reportProgress((((group * 100) / total) / 4) + 50);
            try {
                int memberCount = 0;
                for (int k = 0; k < total; k++) {
                    if (groups[k].intValue() == group) {
                        memberCount++;
                    }
                }
                if (memberCount <= 1) {
                    continue;
                } else {
                    // The leader is looked up through candidates at the label's index. An
                    // exception anywhere in this block is logged and skips the rest of that group,
                    // but rows already added stay in the tracker.
                    int leader = candidates[group].intValue();
                    ContactItem contactItem = new ContactItem(this.internalData.contacts.get(leader), new ArrayList(), false);
                    // The leader is expanded and built unchecked, while members are built checked;
                    // toggleSelection keeps this split by checking only non-expanded rows.
                    contactItem.setExpanded(true);
                    contactItem.setDepth(1);
                    this.internalData.changeTracker.addItem(contactItem);
                    // Recording every member here keeps the inner-duplicate pass from listing
                    // these contacts a second time.
                    this.selectedIndices.add(leader);
                    for (int k = 0; k < total; k++) {
                        if (k != leader && groups[k].intValue() == group) {
                            ContactItem member = new ContactItem(this.internalData.contacts.get(k), new ArrayList(), true);
                            member.setDepth(1);
                            this.internalData.changeTracker.addItem(member);
                            this.selectedIndices.add(k);
                        }
                    }
                    if (DebugLog.enabled) {
                        DebugLog.logMessage("DuplicatesAbsoluteStep", "pc_50", String.valueOf(group) + ";" + String.valueOf(memberCount));
                    }
                    InternalData internalData = this.internalData;
                    // Counts the extra copies in the group: a group of 3 adds 2.
                    internalData.nameCount = internalData.nameCount + (memberCount - 1);
                }
            } catch (Exception e) {
                if (DebugLog.enabled) {
                    DebugLog.logMessage("DuplicatesAbsoluteStep", "pc_60", DebugLog.formatException(e));
                }
            }
        }
        // Contacts already in a group and deleted contacts are skipped; a failure on one contact
        // is logged, and the scan moves on to the next.
        for (int i = 0; i < this.internalData.contacts.size(); i++) {
            if (!this.selectedIndices.contains(i) && !this.internalData.contacts.get(i).data.deleted) {
                try {
                    ContactItem innerItem = findInnerDuplicates(this.internalData.contacts.get(i));
                    if (innerItem != null) {
                        this.internalData.changeTracker.addItem(innerItem);
                    }
                } catch (Exception e) {
                    if (DebugLog.enabled) {
                        DebugLog.logMessage("DuplicatesInnerStep", "pc_10", DebugLog.formatException(e));
                    }
                }
            }
            reportProgress((((i * 100) / this.internalData.contacts.size()) / 4) + 75);
        }
        Optimizer.dismissProgress();
        InternalData data = this.internalData;
        // At this point nameCount counts the group extras plus one per contact with repeated
        // entries; noteCount starts equal to it, and onExit later overwrites it.
        data.noteCount = data.nameCount;
    }

    @Override
    public void onSaved(ContactItem contactItem) {
    }

    @Override
    public ContactListAdapter.DisplayMode getItemType() {
        // Rows are drawn with checkboxes, matching the checked state set in execute and flipped by
        // refresh.
        return ContactListAdapter.DisplayMode.CheckableDupl;
    }

    @Override
    public boolean isSkipEnabled() {
        return false;
    }

    @Override
    public boolean isSelectable() {
        return true;
    }

    @Override
    public void accept(HeaderManager headerManager) {
        // The header manager builds the selection header from this step and the shared data.
        headerManager.addSelectHeader(this, this.internalData);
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
    public boolean isNextEnabled() {
        return true;
    }

    @Override
    public boolean isCancelEnabled() {
        return false;
    }

    @Override
    public void executeAction(ContactItem contactItem, OptimizationStep.ActionType actionType) {
    }

    @Override
    public boolean isBackEnabled() {
        return false;
    }

    @Override
    public void applyItem(ContactItem contactItem) {
    }

    @Override
    public int getListId() {
        return R.id.opt_advancedstep_list;
    }

    @Override
    public void refresh() {
        // Scans rows until one is neither expanded nor checked. If none is found, every member row
        // is already checked and proceed clears the selection; otherwise toggleSelection checks
        // them. With no rows at all, the scan ends at once and proceed runs.
        boolean allMarked;
        int i = 0;
        while (true) {
            if (i >= this.internalData.changeTracker.getCount()) {
                allMarked = true;
                break;
            } else if (this.internalData.changeTracker.getItem(i).isExpanded() || this.internalData.changeTracker.getItem(i).isChecked()) {
                i++;
            } else {
                allMarked = false;
                break;
            }
        }
        if (allMarked) {
            proceed();
        } else {
            toggleSelection();
        }
    }

    @Override
    public void init(InternalData internalData, Context context) {
        // Must run before execute, which reads internalData and clears selectedIndices without
        // creating it.
        this.internalData = internalData;
        this.selectedIndices = new HashSet();
        loadStrings(context, R.string.opt_steps_duplicitiesabsolute, R.string.opt_screentext_duplicitiesabsolute, 0);
    }
}
