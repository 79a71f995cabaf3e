package app.steps;

import app.contact.Contact;

/**
 * Callback interface for processing contacts one by one.
 */
public interface WriteCallback {
	
	/**
	 * Called for each contact.
	 * @param contact Contact to process.
	 */
	public void onWrite(Contact contact);
	
	/**
	 * Called when processing is done.
	 */
	public void onDone();
}
