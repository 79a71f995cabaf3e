/*
 * Filter that accepts every contact item; it stands in for any disabled toggle.
 */
package app.filter;

import app.contactedit.ContactItem;

class AcceptAllFilter implements Filter {

    @Override
    public boolean matches(ContactItem item) {
        return true;
    }
}
