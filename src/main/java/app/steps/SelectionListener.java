/*
 * Receives the action chosen on a contact list item.
 */
package app.steps;

import app.contactedit.ContactItem;

public interface SelectionListener {
	
	void onItemAction(ContactItem type);
}
