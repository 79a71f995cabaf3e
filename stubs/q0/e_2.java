// Stand-in for Play services' GoogleApi (e_2) and its Settings.
package q0;

import android.content.Context;

import com.google.android.gms.common.api.internal.TaskApiCall;

/** Base of an API client. */
public abstract class e_2 {
	protected e_2(Context context, q0.a_2 api, q0.a_2.d_2 options, a_2 settings) {
	}

	protected e1.d_2 c(TaskApiCall call) {
		return null;
	}

	/** Settings of an API client. */
	public static class a_2 {
		public static final a_2 c = new a_2();
	}
}
