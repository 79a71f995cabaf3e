package app.contactdata;

/**
 * Common base of the contact's data items: the deleted and changed flags, the type and its custom
 * label, and the provider's data_sync1..4 values, kept so that they can be written back.
 */
public abstract class DataField {
	public boolean deleted;
	public boolean changed;
	public int type;
	public String label;
	public String[] dataSync;

	/**
	 * Copies the common fields into a copy made by a subclass.
	 */
	protected <T extends DataField> T copyTo(T item) {
		item.deleted = deleted;
		item.changed = changed;
		item.type = type;
		item.label = label;
		item.dataSync = (dataSync == null) ? null : dataSync.clone();
		return item;
	}

	/**
	 * The non-empty parts, trimmed and separated by ", ".
	 */
	protected static String join(String... parts) {
		StringBuilder text = new StringBuilder();
		for (String part : parts) {
			if (part != null && part.trim().length() > 0) {
				if (text.length() > 0) {
					text.append(", ");
				}
				text.append(part.trim());
			}
		}
		return text.toString();
	}

	public abstract boolean isEmpty();

	public abstract DataField copy();
}
