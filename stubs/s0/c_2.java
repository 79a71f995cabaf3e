// Stand-in for Play services' BaseGmsClient (s0.c_2).
package s0;

import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;

/** Base of a client bound to a Play services service. */
public abstract class c_2 {
	public IInterface C() {
		return null;
	}

	protected abstract String D();

	protected abstract String E();

	protected abstract boolean H();

	public abstract int n();

	protected abstract IInterface r(IBinder binder);

	public abstract p0.c_2[] u();

	protected abstract Bundle z();
}
