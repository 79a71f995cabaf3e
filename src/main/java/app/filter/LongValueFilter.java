/*
 * Accepts contacts that belong to the group with the given id, or, in negative mode, contacts that
 * do not.
 */
package app.filter;

import app.contact.Contact;
import app.contactedit.ContactItem;

import java.util.Iterator;

import app.contactdata.GroupRecord;

class LongValueFilter implements Filter {
    long value;
    boolean enabled;

    LongValueFilter(long value, boolean enabled) {
        this.value = value;
        this.enabled = enabled;
    }

    static Filter create(long value, FilterSettings.ToggleState toggleState) {
        switch (toggleState) {
            case EnabledPositive:
                return new LongValueFilter(value, true);
            case EnabledNegative:
                return new LongValueFilter(value, false);
            default:
                return new AcceptAllFilter();
        }
    }

    @Override
    public boolean matches(ContactItem item) {
        Contact contact = item.getType();
        Iterator it = contact.getGroups().iterator();

        GroupRecord address;

        do {
            if (!it.hasNext()) {
                // No group matched, including for a contact with no groups: a positive filter
                // rejects and a negative one accepts.
                return !this.enabled;
            }

            address = (GroupRecord) it.next();
        } while (address.groupId != this.value);

        // The first group whose id equals value ends the scan; an id of 0 matches only a group
        // stored with id 0.
        return this.enabled;
    }
}
