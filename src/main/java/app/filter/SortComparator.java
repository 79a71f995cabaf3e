/*
 * Orders ContactItem objects by one contact field picked through an integer key that indexes
 * SortMode. Text fields compare without regard to case, and the two activity modes compare
 * numbers. Ties fall back to the items' own compareTo. The direction flag then negates the
 * outcome. The raw Comparator entry point casts both arguments and hands them to compareItems.
 */
package app.filter;

import app.contact.Contact;
import app.contactedit.ContactItem;

import java.util.Comparator;

/**
 * Sorts list items by the field chosen in the sort dialog, ascending or descending.
 */
public class SortComparator implements Comparator {

    /**
     * In the order of the sort dialog's field list, so the dialog position is the ordinal.
     */
    public enum SortMode {
        /**
         * getSortMode reads values()[sortKey], so reordering or inserting constants changes which
         * field an already stored key selects.
         */
        DisplayName, FirstName, LastName, Nickname, Organization, LastActivity, FrequentlyContacted
    }

    /**
     * Must be a valid SortMode ordinal; any other value throws ArrayIndexOutOfBoundsException on
     * the first comparison, not in the constructor.
     */
    private final int sortKey;
    private final boolean ascending;

    public SortComparator(int sortKey, boolean ascending) {
        this.sortKey = sortKey;
        this.ascending = ascending;
    }

    public int getSortKey() {
        return sortKey;
    }

    public boolean isAscending() {
        return ascending;
    }

    public SortMode getSortMode() {
        return SortMode.values()[sortKey];
    }

    private String textKey(Contact c) {
        String text = null;
        switch (getSortMode()) {
        case FirstName:
            text = c.getFirstName();
            break;
        case LastName:
            text = c.getLastName();
            break;
        case Nickname:
            text = c.getNickname();
            break;
        case Organization:
            if (c.getOrganizations().size() > 0)
                text = c.getOrganizations().get(0).getName();
            break;
        // DisplayName lands here. LastActivity and FrequentlyContacted would too, but compareItems
        // handles them before it calls textKey.
        default:
            text = c.getDisplayName();
        }
        // Missing text becomes "", so a contact without the field sorts ahead of every named one
        // in ascending order and compareToIgnoreCase never receives null.
        return text == null ? "" : text;
    }

    /**
     * Equal keys fall back to the items' own ordering; descending reverses the whole result.
     */
    public int compareItems(ContactItem itemA, ContactItem itemB) {
        Contact contactA = itemA.getType();
        Contact contactB = itemB.getType();
        int result;
        if (getSortMode() == SortMode.LastActivity) {
            result = Long.compare(contactA.data.lastContacted, contactB.data.lastContacted);
        } else if (getSortMode() == SortMode.FrequentlyContacted) {
            result = Long.compare(contactA.data.timesContacted, contactB.data.timesContacted);
        } else {
            result = textKey(contactA).compareToIgnoreCase(textKey(contactB));
        }
        // A tie from the chosen field, for example two equal last names, is settled by the items'
        // natural order, so equal keys still get a stable sequence.
        if (result == 0) {
            result = itemA.compareTo(itemB);
        }
        // Descending negates after the tie-break, so ties reverse too: "anna" against "Bob" gives
        // a negative ascending result, which becomes positive and puts "Bob" first.
        return ascending ? result : -result;
    }

    @Override
    public int compare(Object object1, Object object2) {
        return this.compareItems((ContactItem) object1, (ContactItem) object2);
    }
}
