package host;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;

/**
 * Reads the sample back through the queries ContactLoader and CommonMethods make, and writes the
 * way a saver does.
 */
@RunWith(RobolectricTestRunner.class)
public class ContactsStandInTest {
	private ContentResolver resolver;
	
	@Before
	public void setUp() throws Exception {
		ContactsFixture.install();
		resolver = RuntimeEnvironment.getApplication().getContentResolver();
	}
	
	private Cursor rawContacts() {
		return resolver.query(ContactsContract.RawContacts.CONTENT_URI, null, "deleted=?", new String[] { "0" }, "display_name ASC");
	}
	
	private Cursor data(long rawContactId) {
		return resolver.query(ContactsContract.Data.CONTENT_URI, new String[] { }, ContactsContract.Data.RAW_CONTACT_ID + "=?",
			new String[] { Long.toString(rawContactId) }, "");
	}
	
	private static int count(Cursor c) {
		try (c) {
			return c.getCount();
		}
	}
	
	@Test
	public void readsSample() {
		try (Cursor c = rawContacts()) {
			assertEquals(12, c.getCount());
			c.moveToFirst();
			assertNull(c.getString(c.getColumnIndex("display_name")));
			c.moveToNext();
			assertEquals("Carla Rossi", c.getString(c.getColumnIndex("display_name")));
			assertEquals("anna@work.example", c.getString(c.getColumnIndex("account_name")));
			assertEquals("com.android.exchange", c.getString(c.getColumnIndex("account_type")));
			assertEquals(12, c.getInt(c.getColumnIndex("times_contacted")));
			assertEquals(1710000000000L, c.getLong(c.getColumnIndex("last_time_contacted")));
			long id = c.getLong(c.getColumnIndex("_id"));
			assertEquals(id, c.getLong(c.getColumnIndex("contact_id")));
			
			try (Cursor d = data(id)) {
				assertEquals(6, d.getCount());
				d.moveToFirst();
				assertEquals(ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE, d.getString(d.getColumnIndex("mimetype")));
				assertEquals("Rossi", d.getString(d.getColumnIndex("data3")));
				d.moveToPosition(3);
				assertEquals("Rome", d.getString(d.getColumnIndex("data7")));
				assertEquals(2, d.getInt(d.getColumnIndex("data2")));
			}
		}
		assertEquals(2, count(resolver.query(ContactsContract.Settings.CONTENT_URI, new String[] { }, "", null, "")));
		try (Cursor c = resolver.query(ContactsContract.Groups.CONTENT_URI, new String[] { ContactsContract.Groups._ID, ContactsContract.Groups.TITLE }, null, null, null)) {
			c.moveToLast();
			assertEquals(2, c.getInt(0));
			assertEquals("Coworkers", c.getString(1));
		}
		try (Cursor c = resolver.query(ContactsContract.DisplayPhoto.CONTENT_MAX_DIMENSIONS_URI, new String[] { ContactsContract.DisplayPhoto.DISPLAY_MAX_DIM }, null, null, null)) {
			c.moveToFirst();
			assertEquals(720, c.getInt(0));
		}
	}
	
	@Test
	public void insertsAndDeletes() throws Exception {
		ContentValues values = new ContentValues();
		values.put("account_name", "anna@example.com");
		values.put("account_type", "com.google");
		Uri uri = resolver.insert(ContactsContract.RawContacts.CONTENT_URI, values);
		long id = ContentUris.parseId(uri);
		assertEquals(ContentUris.withAppendedId(ContactsContract.RawContacts.CONTENT_URI, id), uri);
		
		byte[] photo = { 1, 2, 3 };
		String[] mimetypes = { "vnd.android.cursor.item/name", "vnd.android.cursor.item/photo", "vnd.android.cursor.item/email_v2" };
		for (String mimetype : mimetypes) {
			values = new ContentValues();
			values.put("raw_contact_id", id);
			values.put("mimetype", mimetype);
			values.put("data1", "Zoe Young");
			values.put("data2", 1);
			values.put("data14", 77);
			values.put("data15", photo);
			resolver.insert(ContactsContract.Data.CONTENT_URI, values);
		}
		assertEquals(13, count(rawContacts()));
		try (Cursor c = resolver.query(uri, null, null, null, null)) {
			c.moveToFirst();
			assertEquals("Zoe Young", c.getString(c.getColumnIndex("display_name")));
		}
		try (InputStream in = resolver.openInputStream(ContentUris.withAppendedId(ContactsContract.DisplayPhoto.CONTENT_URI, 77))) {
			assertArrayEquals(photo, in.readAllBytes());
		}
		
		assertEquals(1, resolver.delete(ContactsContract.Data.CONTENT_URI, "raw_contact_id=? AND mimetype=? AND data2=?",
			new String[] { Long.toString(id), mimetypes[2], "1" }));
		assertEquals(2, count(data(id)));
		assertEquals(1, resolver.delete(ContactsContract.RawContacts.CONTENT_URI, "_id=?", new String[] { Long.toString(id) }));
		assertEquals(0, count(data(id)));
		assertEquals(12, count(rawContacts()));
	}
}
