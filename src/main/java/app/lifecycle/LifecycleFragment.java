/*
 * Lets lifecycle callbacks reach their host activity and start activities for results, and lets
 * them be registered and later fetched by tag and class.
 */
package app.lifecycle;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.common.api.internal.LifecycleCallback;

public interface LifecycleFragment {
	public Activity getActivity();

	public void startActivityForResult(Intent intent, int requestCode);

	public void addCallback(String tag, LifecycleCallback callback);

	public LifecycleCallback getCallback(String tag, Class callbackType);
}
