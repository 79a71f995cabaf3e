/*
 * Contract for reading contacts one at a time under an account filter, and for listing the
 * accounts that are used and the accounts that can be written.
 */
package com.privino.optimizer;

import com.privino.optimizer.common.baseitem.Contact;

public interface ContactLoader {	
	public int getCount() throws Exception;
	public Contact loadNext();
	public void reset();

	public void setSelectedAccount(MigAccount ipAccount);

	public MigAccounts getUsedAccounts();
	public MigAccounts getWritableAccounts();
}
