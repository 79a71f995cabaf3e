/*
 * Accepts contacts that hold a field of the given code, or, in negative mode, contacts that lack
 * it.
 */
package app.filter;

import app.contact.Contact;
import app.contacts.InternalData;
import app.contactedit.ContactItem;

class IntValueFilter implements Filter {
    int value;
    boolean enabled;

    IntValueFilter(int value, boolean enabled) {
        this.value = value;
        this.enabled = enabled;
    }

    static Filter create(int value, FilterSettings.ToggleState toggleState) {
        switch (toggleState) {
            case EnabledPositive:
                return new IntValueFilter(value, true);
            case EnabledNegative:
                return new IntValueFilter(value, false);
            default:
                // A disabled toggle yields an accept-all filter.
                return new AcceptAllFilter();
        }
    }

    @Override
    public boolean matches(ContactItem item) {
        Contact contact = item.getType();
        // A positive filter keeps contacts that have the field; a negative one keeps those without
        // it.
        return InternalData.hasMatchingField(contact, this.value, null) ? this.enabled : !this.enabled;
    }
}
