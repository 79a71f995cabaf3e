package app.contactdata;

/**
 * A phone value (phone_v2 row): the value as stored and its digits-only dial form.
 */
public class ContactValueItem extends DataField {
	public String value;
	public String normalized;

	@Override
	public boolean isEmpty() {
		return value == null || value.length() == 0;
	}

	@Override
	public ContactValueItem copy() {
		ContactValueItem item = copyTo(new ContactValueItem());
		item.value = value;
		item.normalized = normalized;
		return item;
	}
}
