package app.contactdata;

/**
 * The contact's photo (photo row): the thumbnail bytes and the id of the display photo.
 */
public class ContactPhoto {
	public byte[] data;
	public long id;

	public String getDescription() {
		return String.valueOf(id) + ";" + (data == null ? 0 : data.length);
	}

	public ContactPhoto copy() {
		ContactPhoto photo = new ContactPhoto();
		photo.data = (data == null) ? null : data.clone();
		photo.id = id;
		return photo;
	}
}
