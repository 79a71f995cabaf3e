// Stand-in for Play services' Scope.
package com.google.android.gms.common.api;

/** An OAuth scope. */
public class Scope {
	public Scope(String scopeUri) {
	}
}
