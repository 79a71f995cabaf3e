// Stand-in for protobuf-lite's MessageInfo as shaded into Play Billing (p2).
package com.google.android.gms.internal.play_billing;

/** Describes a message class. */
interface p2 {
}
