package app.contacts;

import android.content.Intent;

/**
 * Receives the result of an activity that Optimizer started for a result; true when consumed.
 */
public interface ActivityResultListener {
	boolean onActivityResult(int requestCode, int resultCode, Intent data);
}
