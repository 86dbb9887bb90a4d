// Stand-in for Google Play Billing's client (the library is not served here). It connects at once
// and answers unpaid: no products and no purchases until a test's own call gives them.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class BillingClient {
    public interface BillingResponseCode { int OK = 0, USER_CANCELED = 1, ITEM_UNAVAILABLE = 4; }
    public interface ProductType { String SUBS = "subs"; }

    public static BillingClient latest; // the client last built, for a test's own calls
    public final List<ProductDetails> products = new ArrayList<>(); // what Play sells: a test adds them
    public final List<Purchase> purchases = new ArrayList<>();
    public BillingFlowParams launched; // the flow on screen
    private PurchasesUpdatedListener listener;
    private boolean ready;

    public static BillingClient newBuilder(Context context) { return latest = new BillingClient(); }
    public BillingClient setListener(PurchasesUpdatedListener l) { listener = l; return this; }
    public BillingClient enablePendingPurchases() { return this; }
    public BillingClient build() { return this; }

    public void startConnection(BillingClientStateListener l) {
        ready = true;
        l.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK));
    }

    public boolean isReady() { return ready; }

    public void endConnection() { ready = false; }

    public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener l) {
        List<ProductDetails> found = new ArrayList<>();
        for (QueryProductDetailsParams.Product p : params.products) {
            for (ProductDetails d : products) if (d.getProductId().equals(p.id)) found.add(d);
        }
        l.onProductDetailsResponse(new BillingResult(BillingResponseCode.OK), found);
    }

    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        BillingFlowParams.ProductDetailsParams p = params.productDetailsParams.get(0);
        boolean sold = products.contains(p.productDetails)
            && p.productDetails.getSubscriptionOfferDetails().get(0).getOfferToken().equals(p.offerToken);
        if (sold) launched = params;
        return new BillingResult(sold ? BillingResponseCode.OK : BillingResponseCode.ITEM_UNAVAILABLE);
    }

    // A test's own call: the user ends the flow on screen with this response code.
    public void finishFlow(int responseCode) {
        Purchase p = new Purchase(launched.productDetailsParams.get(0).productDetails.getProductId(),
            "token-" + (purchases.size() + 1));
        launched = null;
        if (responseCode == BillingResponseCode.OK) purchases.add(p);
        listener.onPurchasesUpdated(new BillingResult(responseCode), responseCode == BillingResponseCode.OK ? List.of(p) : null);
    }

    public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener l) {
        l.onQueryPurchasesResponse(new BillingResult(BillingResponseCode.OK), new ArrayList<>(purchases));
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener l) {
        for (Purchase p : purchases) if (p.getPurchaseToken().equals(params.token)) p.acknowledged = true;
        l.onAcknowledgePurchaseResponse(new BillingResult(BillingResponseCode.OK));
    }
}
