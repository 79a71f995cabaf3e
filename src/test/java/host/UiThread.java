package host;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

/**
 * Activity.runOnUiThread as on a phone: on the main thread the action runs at once, from another
 * thread it is posted to the main looper (Robolectric's legacy looper posts it in both cases, so
 * a worker the caller starts next could run before it).
 */
@Implements(Activity.class)
public class UiThread extends ShadowActivity {
	@Implementation
	protected void runOnUiThread(Runnable action) {
		if (Looper.myLooper() == Looper.getMainLooper()) {
			action.run();
		} else {
			new Handler(Looper.getMainLooper()).post(action);
		}
	}
}
