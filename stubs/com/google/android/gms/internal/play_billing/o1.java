// Stand-in for protobuf-lite's GeneratedMessageLite as shaded into Play Billing (o1).
package com.google.android.gms.internal.play_billing;

/** Base of generated messages. */
abstract class o1 {
	static o1 k(Class<? extends o1> messageType) {
		return null;
	}

	abstract Object y(int method, Object arg0, Object arg1);
}
