// Stand-in for Play services' GmsClient (g_2).
package app.core;

import android.content.Context;
import android.os.Looper;

import app.lifecycle.h_2;

/** Client of a Play services service. */
public abstract class g_2 extends s0.c_2 {
	protected g_2(Context context, Looper looper, int serviceId, s0.d_2 settings, r0.c_2 callbacks, h_2 failedListener) {
	}
}
