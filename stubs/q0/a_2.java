// Stand-in for Play services' Api (a_2) with its AbstractClientBuilder, Client, ApiOptions and ClientKey.
package q0;

import android.content.Context;
import android.os.Looper;

/** Describes a Play services API. */
public class a_2 {
	public a_2(String name, a_3 builder, g_2 key) {
	}

	/** Builds a client of the API. */
	public abstract static class a_3 {
		public f_2 a(Context context, Looper looper, s0.d_2 settings, Object options, q0.f_2.a_2 callbacks, q0.f_2.b_2 failedListener) {
			return null;
		}
	}

	/** A client of the API. */
	public interface f_2 {
	}

	/** Options of the API. */
	public interface d_2 {
	}

	/** Key of the API's client. */
	public static class g_2 {
	}
}
