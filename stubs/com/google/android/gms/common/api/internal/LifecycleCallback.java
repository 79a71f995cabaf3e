// Stand-in for Play services' LifecycleCallback (obfuscated method names).
package com.google.android.gms.common.api.internal;

import android.os.Bundle;

/** Receives the lifecycle of its host. */
public class LifecycleCallback {
	public void f(Bundle savedState) {
	}

	public void j() {
	}

	public void h() {
	}

	public void k() {
	}

	public void g() {
	}
}
