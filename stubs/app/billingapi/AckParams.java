// Stand-in for Play Billing's AcknowledgePurchaseParams and its builder.
package app.billingapi;

/** Parameters of acknowledging a purchase. */
public class AckParams {
	public static Builder newBuilder() {
		return new Builder();
	}

	/** Builds the acknowledge parameters. */
	public static class Builder {
		public Builder setPurchaseToken(String token) {
			return this;
		}

		public AckParams build() {
			return new AckParams();
		}
	}
}
