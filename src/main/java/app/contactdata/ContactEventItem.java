package app.contactdata;

/**
 * An instant-messaging value (im row) with its protocol; customProtocol names a custom one.
 */
public class ContactEventItem extends DataField {
	public String value;
	public int protocol;
	public String customProtocol;

	@Override
	public boolean isEmpty() {
		return value == null || value.length() == 0;
	}

	@Override
	public ContactEventItem copy() {
		ContactEventItem item = copyTo(new ContactEventItem());
		item.value = value;
		item.protocol = protocol;
		item.customProtocol = customProtocol;
		return item;
	}
}
