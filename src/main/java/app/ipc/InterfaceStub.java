/*
 * Base for server-side binder objects. The constructor registers this object under the descriptor,
 * and onTransact checks each user call's interface token before handing it to the subclass's
 * dispatchTransaction.
 */
package app.ipc;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public abstract class InterfaceStub extends Binder implements IInterface
{
	protected InterfaceStub(final String descriptor)
	{
		// Lets queryLocalInterface return this object to callers in the same process.
		attachInterface(this, descriptor);
	}

	@Override
	public final IBinder asBinder()
	{
		return this;
	}

	protected abstract boolean dispatchTransaction(int code, Parcel data, Parcel reply, int flags);

	@Override
	public final boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException
	{
		// Codes above the user range are system transactions handled by Binder
		if (code > LAST_CALL_TRANSACTION)
		{
			if (super.onTransact(code, data, reply, flags))
				return true;
		}
		else
		{
			// Throws SecurityException when the token written by the caller's obtainParcel differs
			// from this object's descriptor.
			data.enforceInterface(getInterfaceDescriptor());
		}

		return dispatchTransaction(code, data, reply, flags);
	}
}
