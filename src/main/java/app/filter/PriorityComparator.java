/*
 * Sorts contact items so those with more filled fields come first, falling back to the contacts'
 * natural order on ties.
 */
package app.filter;

import app.contact.Contact;
import app.contactedit.ContactItem;

import java.util.Comparator;

public class PriorityComparator implements Comparator {

    public int compareItems(ContactItem itemA, ContactItem itemB) {
        Contact contactA = itemA.getType();
        Contact contactB = itemB.getType();
        int fieldsA = contactA.countFilledFields();
        int fieldsB = contactB.countFilledFields();

        // Example: 5 filled fields against 3 gives -1, placing the fuller contact first.
        if (fieldsA > fieldsB) {
            return -1;
        } else if (fieldsB > fieldsA) {
            return 1;
        }else {
            return contactA.compareTo(contactB);
        }
    }

    @Override
    public int compare(Object object1, Object object2) {
        // Both arguments must be ContactItem, or the cast throws.
        return this.compareItems((ContactItem) object1, (ContactItem) object2);
    }
}
