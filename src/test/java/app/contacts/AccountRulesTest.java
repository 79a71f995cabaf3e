/*
 * Checks how accounts are looked up, counted, labelled, matched and sorted. The first test starts
 * the host app and reads its sample data through a fresh ContactLoader. The second test builds
 * AccountInfo objects directly and checks the display pairs, the null-aware matching and
 * AccountList ordering.
 */
package app.contacts;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.privino.optimizer.Optimizer;
import com.privino.optimizer.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.LooperMode;

import host.App;
import host.DialogLooper;

/**
 * Account matching, lookups and labels, as ContactLoader and the account screens use them.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.LEGACY)
@Config(shadows = DialogLooper.class)
public class AccountRulesTest {
	/**
	 * Builds an account with only the three fields these checks read; any of them may be null.
	 */
	private static AccountInfo account(String name, String type, String label) {
		AccountInfo info = new AccountInfo();
		info.accountName = name;
		info.accountType = type;
		info.label = label;
		return info;
	}

	@Test
	public void loaderCountsContactsPerAccountAndListsEachWritableAccountOnce() throws Exception {
		Optimizer app = App.start();
		ContactLoader loader = new ContactLoader(app);

		AccountList withContacts = loader.getAccountsWithContacts();
		// The sample has contacts in two accounts, 8 in the first and 4 in the second.
		// findByNameAndType returns the entry that carries the count.
		assertEquals(2, withContacts.size());
		assertEquals(8, withContacts.findByNameAndType("anna@example.com", "com.google").count);
		assertEquals(4, withContacts.findByNameAndType("anna@work.example", "com.android.exchange").count);

		// each account is both a settings row and an AccountManager account
		AccountList writable = loader.getWritableAccounts();
		// Each account is counted once, not once per data source, so the two sources together
		// still give 2.
		assertEquals(2, writable.size());
		assertNotNull(writable.findByKey("anna@work.example:com.android.exchange"));
	}

	@Test
	public void labelsMatchingAndSort() {
		Context context = RuntimeEnvironment.getApplication();
		AccountInfo google = account("anna@example.com", "com.google", "Google (anna@example.com)");
		AccountInfo phone = account(null, null, null);
		AccountInfo plain = account("bob", "org.example", null);

		// A label with a parenthesised part splits into the text before the parenthesis, trailing
		// space kept, and the text inside it.
		assertArrayEquals(new String[] { "Google ", "anna@example.com" }, google.getDisplayPair(context));
		// With no name, type or label, the first part is the phone-memory string resource and the
		// second is empty.
		assertArrayEquals(new String[] { context.getString(R.string.opt_text_phonememory), "" }, phone.getDisplayPair(context));
		assertArrayEquals(new String[] { "bob", "" }, plain.getDisplayPair(context));

		// Two nulls match an account whose name and type are null, but a non-null name does not.
		// Name and type must both agree.
		assertTrue(phone.matches(null, null));
		assertFalse(phone.matches("bob", null));
		assertFalse(google.matches("anna@example.com", "com.android.exchange"));
		assertTrue(google.matchesName("anna@example.com"));
		assertFalse(plain.matchesName(null));

		AccountList list = new AccountList();
		list.add(account("w", "t", "work"));
		list.add(google);
		list.add(account("a", "t", "anna"));
		// The sort ignores case: "anna", "Google…" and "work" stay in that order, while a
		// case-sensitive order would put the capital G first.
		list.sort();
		assertArrayEquals(new String[] { "anna", "Google (anna@example.com)", "work" }, list.getLabels());
	}
}
