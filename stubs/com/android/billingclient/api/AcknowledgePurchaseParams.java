// Stand-in for Google Play Billing's AcknowledgePurchaseParams; its own builder.
package com.android.billingclient.api;

public class AcknowledgePurchaseParams {
    String token;
    public static AcknowledgePurchaseParams newBuilder() { return new AcknowledgePurchaseParams(); }
    public AcknowledgePurchaseParams setPurchaseToken(String t) { token = t; return this; }
    public AcknowledgePurchaseParams build() { return this; }
}
