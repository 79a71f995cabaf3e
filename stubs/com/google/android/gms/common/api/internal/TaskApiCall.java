// Stand-in for Play services' TaskApiCall and its builder.
package com.google.android.gms.common.api.internal;

import app.lifecycle.i_2;

/** A call made through a Play services client. */
public class TaskApiCall {
	public static Builder builder() {
		return new Builder();
	}

	/** Builds a call. */
	public static class Builder {
		public void setFeatures(p0.c_2... features) {
		}

		public void setAutoResolveMissingFeatures(boolean autoResolve) {
		}

		public void run(i_2 call) {
		}

		public TaskApiCall build() {
			return new TaskApiCall();
		}
	}
}
