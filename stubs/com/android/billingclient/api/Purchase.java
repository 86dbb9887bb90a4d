// Stand-in for Google Play Billing's Purchase: a subscription bought through the stand-in's flow.
package com.android.billingclient.api;

import java.util.List;

public class Purchase {
    public interface PurchaseState { int PURCHASED = 1; }

    private final String product, token;
    boolean acknowledged;

    Purchase(String product, String token) { this.product = product; this.token = token; }

    public List<String> getProducts() { return List.of(product); }
    public String getPurchaseToken() { return token; }
    public int getPurchaseState() { return PurchaseState.PURCHASED; }
    public boolean isAcknowledged() { return acknowledged; }
}
