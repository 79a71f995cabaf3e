/*
 * Holds one handle string as a data item; a null or zero-length handle counts as empty.
 */
package app.contactdata;

/**
 * A SIP address (sip_address row).
 */
public class IdentityEntry extends DataField {
	public String handle;

	@Override
	public boolean isEmpty() {
		return handle == null || handle.length() == 0;
	}

	@Override
	public IdentityEntry copy() {
		IdentityEntry item = copyTo(new IdentityEntry());
		item.handle = handle;
		return item;
	}
}
