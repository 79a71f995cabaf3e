package app.contactdata;

/**
 * A relation (relation row): the related person's name.
 */
public class ContactWebsiteItem extends DataField {
	public String value;

	@Override
	public boolean isEmpty() {
		return value == null || value.length() == 0;
	}

	@Override
	public ContactWebsiteItem copy() {
		ContactWebsiteItem item = copyTo(new ContactWebsiteItem());
		item.value = value;
		return item;
	}
}
