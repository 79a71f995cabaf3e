/*
 * Holds one web address value as a data item, copied together with the common fields.
 */
package app.contactdata;

/**
 * A web address (website row).
 */
public class Website extends DataField {
	public String value;

	@Override
	public boolean isEmpty() {
		return value == null || value.length() == 0;
	}

	@Override
	public Website copy() {
		Website item = copyTo(new Website());
		item.value = value;
		return item;
	}
}
