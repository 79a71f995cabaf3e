// Stand-in for Play services' SignInClientImpl (d1.a_2).
package d1;

import android.content.Context;
import android.os.Bundle;
import android.os.Looper;

/** The sign-in client. */
public class a_2 implements q0.a_2.f_2 {
	public static int M;

	public a_2(Context context, Looper looper, boolean requiresAccount, s0.d_2 settings, Bundle signInOptions, q0.f_2.a_2 callbacks, q0.f_2.b_2 failedListener) {
	}

	public static Bundle j0(s0.d_2 settings) {
		return null;
	}
}
