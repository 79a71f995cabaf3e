/*
 * Accepts only contact items whose depth equals the kind given at construction.
 */
package app.filter;

import app.contactedit.ContactItem;

public class KindFilter implements Filter {

    public int kind;

    public KindFilter(int kind) {
        this.kind = kind;
    }

    @Override
    public boolean matches(ContactItem contactItem) {
        return contactItem.getDepth() == this.kind;
    }
}
