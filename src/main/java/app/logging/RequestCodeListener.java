/*
 * Claims only activity results with request code 11111, ignoring the result code and the data.
 */
package app.logging;

import android.content.Intent;

public class RequestCodeListener implements app.contacts.ActivityResultListener {
	@Override
	public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode != 11111) {
			return false;
		}
		
		return true;
	}
}
