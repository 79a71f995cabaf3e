// Stands in for the device's contacts provider (authority com.android.contacts) under Robolectric:
// the tables and columns that app.contacts.ContactLoader, CommonMethods and ContactSaver use, kept
// in an in-memory SQLite database. Its sample data is stubs/contacts-sample.txt (see load).
package standin.contacts;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Contacts provider stand-in: raw_contacts, data, settings and groups in SQLite, plus
 * photo_dimensions and display_photo/&lt;id&gt;.
 */
public class ContactsStandIn extends ContentProvider {
	public static final Uri BASE = Uri.parse("content://com.android.contacts");
	private static final String NAME_MIME = "vnd.android.cursor.item/name";
	private static final String PHOTO_MIME = "vnd.android.cursor.item/photo";
	
	private SQLiteOpenHelper helper;
	
	@Override
	public boolean onCreate() {
		helper = new SQLiteOpenHelper(getContext(), null, null, 1) {
			@Override
			public void onCreate(SQLiteDatabase db) {
				db.execSQL("CREATE TABLE raw (_id INTEGER PRIMARY KEY AUTOINCREMENT, contact_id INTEGER, account_name TEXT, account_type TEXT, "
					+ "deleted INTEGER NOT NULL DEFAULT 0, custom_ringtone TEXT, times_contacted INTEGER NOT NULL DEFAULT 0, last_time_contacted INTEGER)");
				db.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY AUTOINCREMENT, raw_contact_id INTEGER NOT NULL, mimetype TEXT NOT NULL, "
					+ "data1 TEXT, data2 TEXT, data3 TEXT, data4 TEXT, data5 TEXT, data6 TEXT, data7 TEXT, data8 TEXT, data9 TEXT, data10 TEXT, "
					+ "data11 TEXT, data12 TEXT, data13 TEXT, data14 TEXT, data15 BLOB, data_sync1 TEXT, data_sync2 TEXT, data_sync3 TEXT, data_sync4 TEXT)");
				db.execSQL("CREATE TABLE settings (account_name TEXT, account_type TEXT, data_set TEXT)");
				db.execSQL("CREATE TABLE groups (_id INTEGER PRIMARY KEY AUTOINCREMENT, title TEXT)");
				// As on the device, a raw contact's display name comes from its name row, and its
				// contact_id (the aggregate) is its own _id unless one is given.
				db.execSQL("CREATE VIEW raw_contacts AS SELECT raw.*, (SELECT data1 FROM data WHERE raw_contact_id = raw._id AND mimetype = '"
					+ NAME_MIME + "') AS display_name FROM raw");
				db.execSQL("CREATE TRIGGER raw_aggregate AFTER INSERT ON raw WHEN NEW.contact_id IS NULL BEGIN "
					+ "UPDATE raw SET contact_id = NEW._id WHERE _id = NEW._id; END");
				db.execSQL("CREATE TRIGGER raw_deleted AFTER DELETE ON raw BEGIN DELETE FROM data WHERE raw_contact_id = OLD._id; END");
			}
			
			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			}
		};
		return true;
	}
	
	/**
	 * The table a Uri names: content://com.android.contacts/&lt;table&gt;[/&lt;_id&gt;]. Writes to
	 * raw_contacts go to its table raw.
	 */
	private static String table(Uri uri, boolean write) {
		String table = uri.getPathSegments().get(0);
		
		if (!table.matches("raw_contacts|data|settings|groups"))
			throw new IllegalArgumentException("Unknown Uri " + uri);
		
		return write && table.equals("raw_contacts") ? "raw" : table;
	}
	
	private static String where(Uri uri, String selection) {
		return uri.getPathSegments().size() > 1 ? DatabaseUtils.concatenateWhere(selection, "_id=?") : selection;
	}
	
	private static String[] args(Uri uri, String[] selectionArgs) {
		return uri.getPathSegments().size() > 1 ? DatabaseUtils.appendSelectionArgs(selectionArgs, new String[] { uri.getLastPathSegment() }) : selectionArgs;
	}
	
	/**
	 * A null or empty projection gives all columns of the table, always in the same order.
	 */
	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		if (uri.getPathSegments().get(0).equals("photo_dimensions")) {
			MatrixCursor cursor = new MatrixCursor(new String[] { "display_max_dim" });
			cursor.addRow(new Object[] { 720 });
			return cursor;
		}
		
		return helper.getReadableDatabase().query(table(uri, false), projection, where(uri, selection), args(uri, selectionArgs), null, null, sortOrder);
	}
	
	/**
	 * Returns content://com.android.contacts/&lt;table&gt;/&lt;new _id&gt;.
	 */
	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return ContentUris.withAppendedId(uri, helper.getWritableDatabase().insertOrThrow(table(uri, true), null, values));
	}
	
	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return helper.getWritableDatabase().update(table(uri, true), values, where(uri, selection), args(uri, selectionArgs));
	}
	
	/**
	 * Deleting a raw contact deletes its data rows too.
	 */
	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return helper.getWritableDatabase().delete(table(uri, true), where(uri, selection), args(uri, selectionArgs));
	}
	
	@Override
	public String getType(Uri uri) {
		return null;
	}
	
	/**
	 * display_photo/&lt;id&gt; opens the photo bytes (data15) of the photo row whose data14 is id.
	 */
	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
		if (!uri.getPathSegments().get(0).equals("display_photo"))
			throw new FileNotFoundException(uri.toString());
		
		Cursor cursor = helper.getReadableDatabase().query("data", new String[] { "data15" }, "mimetype=? AND data14=?",
			new String[] { PHOTO_MIME, uri.getLastPathSegment() }, null, null, null);
		
		try {
			if (!cursor.moveToFirst() || cursor.isNull(0))
				throw new FileNotFoundException(uri.toString());
			
			File file = new File(getContext().getCacheDir(), "display_photo");
			Files.write(file.toPath(), cursor.getBlob(0));
			return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
		}
		catch (IOException ex) {
			throw new FileNotFoundException(ex.toString());
		}
		finally {
			cursor.close();
		}
	}
	
	/**
	 * Fills the provider behind resolver from a sample file (format: stubs/contacts-sample.txt).
	 * Each line is a keyword and values separated by "|"; an empty value is left out. "account
	 * name | type" adds a settings row and is the account of the contacts after it, "group _id |
	 * title" adds a group, "contact [times_contacted | last_time_contacted | custom_ringtone]"
	 * starts a raw contact, and any other keyword adds a data row to it: the keyword is the
	 * mimetype without "vnd.android.cursor.item/" and without "_v2", and the values are data1,
	 * data2 and so on.
	 */
	public static void load(ContentResolver resolver, InputStream in) throws IOException {
		BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
		ContentValues account = new ContentValues();
		String rawContactId = null;
		
		for (String line = reader.readLine(); line != null; line = reader.readLine()) {
			line = line.trim();
			
			if (line.isEmpty() || line.startsWith("#"))
				continue;
			
			String kind = line.split("\\s", 2)[0];
			String[] values = line.substring(kind.length()).split("\\|", -1);
			String[] keys = kind.equals("account") ? new String[] { "account_name", "account_type" }
				: kind.equals("group") ? new String[] { "_id", "title" }
				: kind.equals("contact") ? new String[] { "times_contacted", "last_time_contacted", "custom_ringtone" }
				: null;
			ContentValues row = new ContentValues();
			
			for (int i = 0; i < values.length; i++)
				if (!values[i].trim().isEmpty())
					row.put(keys != null ? keys[i] : "data" + (i + 1), values[i].trim());
			
			if (kind.equals("account")) {
				account = row;
				resolver.insert(Uri.withAppendedPath(BASE, "settings"), row);
			}
			else if (kind.equals("group"))
				resolver.insert(Uri.withAppendedPath(BASE, "groups"), row);
			else if (kind.equals("contact")) {
				row.putAll(account);
				rawContactId = resolver.insert(Uri.withAppendedPath(BASE, "raw_contacts"), row).getLastPathSegment();
			}
			else {
				row.put("raw_contact_id", rawContactId);
				row.put("mimetype", "vnd.android.cursor.item/" + kind + (kind.matches("phone|email|postal-address") ? "_v2" : ""));
				resolver.insert(Uri.withAppendedPath(BASE, "data"), row);
			}
		}
	}
}
