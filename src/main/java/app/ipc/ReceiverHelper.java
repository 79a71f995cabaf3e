/*
 * Registers a broadcast receiver through a single call that picks the registration path by API
 * level.
 */
package app.ipc;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import base.BaseHelper;
import compat.ReceiverCompat;

public abstract class ReceiverHelper extends BaseHelper
{
	public static Intent registerReceiverCompat(final Context context, final BroadcastReceiver receiver, final IntentFilter filter)
	{
		// When isModernApi is false, the plain registration without flags is used; otherwise the
		// receiver is registered as exported through ReceiverCompat.
		if (!ApiLevel.isModernApi())
		{
			return context.registerReceiver(receiver, filter);
		}

		int receiverFlags = 0;

		if (ApiLevel.isModernApi())
		{
			receiverFlags |= Context.RECEIVER_EXPORTED;
		}

		return ReceiverCompat.registerReceiver(context, receiver, filter, receiverFlags);
	}
}
