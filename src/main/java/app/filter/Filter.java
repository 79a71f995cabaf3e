/*
 * Single-method test that decides whether a contact item passes a filter.
 */
package app.filter;

import app.contactedit.ContactItem;

public interface Filter {

    boolean matches(ContactItem contactItem);
}
