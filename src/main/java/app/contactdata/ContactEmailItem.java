/*
 * Holds one e-mail address as a data item; copy carries it with the inherited common fields.
 */
package app.contactdata;

/**
 * An e-mail address (email_v2 row).
 */
public class ContactEmailItem extends DataField {
	public String address;

	@Override
	public boolean isEmpty() {
		return address == null || address.length() == 0;
	}

	@Override
	public ContactEmailItem copy() {
		// copyTo fills the inherited fields first, so only the address is set here.
		ContactEmailItem item = copyTo(new ContactEmailItem());
		item.address = address;
		return item;
	}
}
