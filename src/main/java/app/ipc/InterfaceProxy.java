/*
 * Base for client-side binder proxies. Subclasses take a parcel already stamped with the interface
 * descriptor from obtainParcel and fill it. They then send it with transactAndCheck for two-way
 * calls or transactOneway for fire-and-forget ones. Both send methods recycle the data parcel, so
 * a parcel must not be reused after it is sent.
 */
package app.ipc;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public abstract class InterfaceProxy implements IInterface
{
	private final IBinder binder;
	private final String descriptor;

	protected InterfaceProxy(IBinder binder, String descriptor)
	{
		this.binder = binder;
		this.descriptor = descriptor;
	}

	protected final Parcel obtainParcel()
	{
		final Parcel parcel = Parcel.obtain();
		parcel.writeInterfaceToken(descriptor);
		return parcel;
	}

	@Override
	public final IBinder asBinder()
	{
		return binder;
	}

	protected final void transactAndCheck(final int code, final Parcel data) throws RemoteException
	{
		final Parcel reply = Parcel.obtain();
		try
		{
			binder.transact(code, data, reply, 0);
			// Rethrows any exception the remote side wrote into the reply; the reply is then
			// recycled, so no return values reach the caller.
			reply.readException();
		}
		finally
		{
			data.recycle();
			reply.recycle();
		}
	}

	protected final void transactOneway(final int code, final Parcel data)
	{
		try
		{
			try
			{
				binder.transact(code, data, null, IBinder.FLAG_ONEWAY);
			}
			finally
			{
				data.recycle();
			}
		}
		catch (Throwable thrown)
		{
			// Lets the checked RemoteException escape a method that declares none.
			throw sneakyThrow(thrown);
		}
	}

	// Rethrows a checked exception without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
	{
		throw (T) thrown;
	}
}
