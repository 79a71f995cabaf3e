/*
 * Immutable holder pairing an account with a display title and a data line; it is set once in the
 * constructor and only read back.
 */
package app.contactedit;

import app.contacts.AccountInfo;

public class AccountItem
{
	private String title;
	private String data;
	private AccountInfo account;

	public AccountItem(String title, String data, AccountInfo account)
	{
		this.title = title;
		this.data = data;
		this.account = account;
	}

	public AccountInfo getAccount()
	{
		return account;
	}

	public String getData()
	{
		return data;
	}

	public String getTitle()
	{
		return title;
	}
}
