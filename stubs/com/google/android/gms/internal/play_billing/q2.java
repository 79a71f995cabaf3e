// Stand-in for protobuf-lite's MessageInfoFactory as shaded into Play Billing (q2).
package com.google.android.gms.internal.play_billing;

/** Supplies the message info of a message class. */
interface q2 {
	p2 a(Class messageType);

	boolean b(Class messageType);
}
