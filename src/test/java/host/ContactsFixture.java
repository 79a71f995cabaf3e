package host;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.SyncAdapterType;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract.RawContacts;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAccountManager;
import org.robolectric.shadows.ShadowContentResolver;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import standin.contacts.ContactsStandIn;

/**
 * Sets up the device's contacts for a Robolectric run: the stand-in provider filled from a
 * sample file, its accounts as writable contacts accounts, and the contacts permissions.
 */
public class ContactsFixture {
	/**
	 * Relative to the project folder, where surefire runs.
	 */
	public static final String SAMPLE = "stubs/contacts-sample.txt";
	
	/**
	 * Each account of the sample's settings rows is added to the AccountManager with an
	 * authenticator and a contacts sync adapter that uploads and is user visible, and is made
	 * syncable for com.android.contacts.
	 */
	public static void install() throws IOException {
		Application app = RuntimeEnvironment.getApplication();
		Robolectric.setupContentProvider(ContactsStandIn.class, "com.android.contacts");
		ContentResolver resolver = app.getContentResolver();
		
		try (InputStream in = new FileInputStream(SAMPLE)) {
			ContactsStandIn.load(resolver, in);
		}
		
		ShadowAccountManager accounts = shadowOf(AccountManager.get(app));
		List<SyncAdapterType> adapters = new ArrayList<>();
		
		try (Cursor cursor = resolver.query(Uri.withAppendedPath(ContactsStandIn.BASE, "settings"), null, null, null, null)) {
			while (cursor.moveToNext()) {
				Account account = new Account(cursor.getString(0), cursor.getString(1));
				accounts.addAccount(account);
				accounts.addAuthenticator(account.type);
				adapters.add(new SyncAdapterType("com.android.contacts", account.type, true, true));
				ContentResolver.setIsSyncable(account, "com.android.contacts", 1);
				ContentResolver.setSyncAutomatically(account, "com.android.contacts", true);
			}
		}
		
		ContentResolver.setMasterSyncAutomatically(true);
		ShadowContentResolver.setSyncAdapterTypes(adapters.toArray(new SyncAdapterType[0]));
		shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS, Manifest.permission.GET_ACCOUNTS);
	}

	/**
	 * Adds one more contact to the sample's first account (anna@example.com), its data rows given
	 * in the sample's format.
	 */
	public static void addContact(String... rows) throws IOException {
		ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
		ContactsStandIn.load(resolver, new ByteArrayInputStream(("contact 0\n" + String.join("\n", rows)).getBytes()));
		ContentValues account = new ContentValues();
		account.put(RawContacts.ACCOUNT_NAME, "anna@example.com");
		account.put(RawContacts.ACCOUNT_TYPE, "com.google");
		resolver.update(RawContacts.CONTENT_URI, account, "account_name IS NULL", null);
	}
}
