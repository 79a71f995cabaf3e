package app.steps;

import android.content.Context;

import java.util.ArrayList;

/**
 * Contract for optimization step, that provides list of items.
 * @see ContactListSource#loadContacts(Context)
 */
public interface ContactListSource {
	
	/**
	 * Retrieve list of items.
	 *
	 * @param context
	 * @return List of items
	 */
	public ArrayList loadContacts(Context context);
	
	/**
	 * Remove item by index.
	 *
	 * @param index index of item
	 */
	public void removeAt(int index);
}
