// Stand-in for Play Billing's SkuDetails.
package com.android.billingclient.api;

/** A product offered for sale. */
public class SkuDetails {
}
