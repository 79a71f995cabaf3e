/*
 * Sorts checked contact items ahead of unchecked ones.
 */
package app.filter;

import app.contactedit.ContactItem;

import java.util.Comparator;

public class StatusComparator implements Comparator {

    public int compareItems(ContactItem itemA, ContactItem itemB) {
        if (itemA.isChecked() && !itemB.isChecked()) {
            return -1;
        } else if (!itemA.isChecked() && itemB.isChecked()) {
            return 1;
        } else if (!itemA.isChecked() && !itemB.isChecked()) {
            // Two unchecked items are ordered further by their own compareTo. Two checked items
            // compare as equal, leaving their order to the sort.
            return itemA.compareTo(itemB);
        } else {
            return 0;
        }
    }

    @Override
    public int compare(Object object1, Object object2) {
        return this.compareItems((ContactItem) object1, (ContactItem) object2);
    }
}
