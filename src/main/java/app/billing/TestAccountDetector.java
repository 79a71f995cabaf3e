/*
 * Reports whether any account on the device matches a fixed set of tester addresses, compared
 * ignoring case. PurchaseFlow treats a true result as purchased without contacting billing.
 */
package app.billing;

import android.accounts.Account;
import android.accounts.AccountManager;

import app.contacts.CommonMethods;
import app.contacts.Helper;

public abstract class TestAccountDetector {
	
	public static boolean hasTesterAccount() {
		AccountManager manager = AccountManager.get(Helper.getOptimizer());
		Account[] accounts = manager.getAccounts();
		for (Account account: accounts) {
			if (isTesterEmail(account.name)) {
				return true;
			}
		}
		return false;
	}
	
	private static boolean isTesterEmail(String email) {
		// A name rejected by CommonMethods.isEmpty2 counts as no match before any comparison is
		// made.
		if (CommonMethods.isEmpty2(email)) {
			return false;
		}
		
		return email.equalsIgnoreCase("qa.account1@mail.example") ||
			email.equalsIgnoreCase("qa.account2@mail.example") ||
			email.equalsIgnoreCase("qa.account3@mail.example") ||
			email.equalsIgnoreCase("qa.account4@mail.example") ||
			email.equalsIgnoreCase("qa.account5@mail.example") ||
			email.equalsIgnoreCase("qa.account6@mail.example") ||
			email.equalsIgnoreCase("qa.account7@mail.example") ||
			email.equalsIgnoreCase("qa.account8@mail.example");
	}
}
