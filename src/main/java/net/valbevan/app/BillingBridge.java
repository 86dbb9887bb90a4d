/*
 * Wraps Google Play Billing for subscriptions and reports each outcome to the page by evaluating a
 * script call on the UI thread. queryProducts fills the details map that buy reads, so a product
 * can only be bought after a query has listed it. Purchases arrive through onPurchasesUpdated
 * after a flow, or through restore. Both paths go through purchased, which acknowledges them and
 * forwards them. The client connects once in the constructor, and destroy closes it.
 */
package net.valbevan.app;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClient.BillingResponseCode;
import com.android.billingclient.api.BillingClient.ProductType;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

// Google Play Billing behind the page's WBNative billing calls. Results go back to the page
// on the UI thread: WBBillingProducts(list), WBBillingPurchases(list), WBBillingFailed(message).
class BillingBridge implements PurchasesUpdatedListener {

    // The app's subscription products.
    private static final String[] PRODUCTS = { "premium_monthly", "premium_yearly" };

    private final Activity activity;
    private final WebView web;
    private final BillingClient client;
    /**
     * Written only on the UI thread by queryProducts, and only with products that have at least
     * one subscription offer, because buy takes the first offer's token.
     */
    private final Map<String, ProductDetails> details = new HashMap<>(); // queried, by product id

    BillingBridge(Activity activity, WebView web) {
        this.activity = activity;
        this.web = web;
        // The bridge is the client's purchases listener, so flow results come back through
        // onPurchasesUpdated. Pending purchases are enabled, so a purchase can arrive in a pending
        // state; it is then listed for the page but not acknowledged.
        client = BillingClient.newBuilder(activity).setListener(this).enablePendingPurchases().build();
        client.startConnection(new BillingClientStateListener() {
            @Override public void onBillingSetupFinished(BillingResult r) {}
            @Override public void onBillingServiceDisconnected() {}
        });
    }

    /**
     * False until the connection started in the constructor is ready, and false again after
     * destroy ends it.
     */
    boolean available() { return client.isReady(); }

    void queryProducts() {
        List<QueryProductDetailsParams.Product> list = new ArrayList<>();
        for (String id : PRODUCTS) {
            list.add(QueryProductDetailsParams.Product.newBuilder().setProductId(id).setProductType(ProductType.SUBS).build());
        }
        client.queryProductDetailsAsync(QueryProductDetailsParams.newBuilder().setProductList(list).build(),
            (r, found) -> activity.runOnUiThread(() -> {
                // A failed query sends no product list, and details keeps whatever earlier queries
                // stored.
                if (r.getResponseCode() != BillingResponseCode.OK) { failed(r); return; }
                JSONArray out = new JSONArray();
                for (ProductDetails d : found) {
                    List<ProductDetails.SubscriptionOfferDetails> offers = d.getSubscriptionOfferDetails();
                    // A product without offers is left out of both the map and the list, so buy
                    // then reports it as unknown.
                    if (offers == null || offers.isEmpty()) continue;
                    details.put(d.getProductId(), d);
                    // The price is the formatted price of the first pricing phase of the first
                    // offer, such as "4,99 €". The keys come out in the order id, title, price.
                    out.put(json("id", d.getProductId(), "title", d.getTitle(),
                        "price", offers.get(0).getPricingPhases().getPricingPhaseList().get(0).getFormattedPrice()));
                }
                // Sent even when nothing qualified, as "[]".
                send("WBBillingProducts", out.toString());
            }));
    }

    void buy(String productId, String obfuscatedAccountId) {
        ProductDetails d = details.get(productId);
        // JSONObject.quote turns the message into a quoted JavaScript string literal for the call.
        if (d == null) { send("WBBillingFailed", JSONObject.quote("unknown product: " + productId)); return; }
        // Only a launch that fails at once is reported here; the result of the flow itself arrives
        // later through onPurchasesUpdated.
        BillingResult r = client.launchBillingFlow(activity, BillingFlowParams.newBuilder()
            .setProductDetailsParamsList(Collections.singletonList(BillingFlowParams.ProductDetailsParams.newBuilder()
                .setProductDetails(d).setOfferToken(d.getSubscriptionOfferDetails().get(0).getOfferToken()).build()))
            .setObfuscatedAccountId(obfuscatedAccountId).build());
        if (r.getResponseCode() != BillingResponseCode.OK) failed(r);
    }

    // Result of a purchase flow.
    @Override public void onPurchasesUpdated(BillingResult r, List<Purchase> purchases) {
        activity.runOnUiThread(() -> {
            // An OK result that comes with a null list is sent as a failure carrying OK's code.
            if (r.getResponseCode() == BillingResponseCode.OK && purchases != null) purchased(purchases);
            else failed(r);
        });
    }

    void restore() {
        client.queryPurchasesAsync(QueryPurchasesParams.newBuilder().setProductType(ProductType.SUBS).build(),
            (r, purchases) -> activity.runOnUiThread(() -> {
                // The full list is sent, so having no purchases reaches the page as "[]" and not
                // as a failure.
                if (r.getResponseCode() == BillingResponseCode.OK) purchased(purchases); else failed(r);
            }));
    }

    // Acknowledge what is purchased and not yet acknowledged, then hand the list to the page.
    private void purchased(List<Purchase> purchases) {
        JSONArray out = new JSONArray();
        for (Purchase p : purchases) {
            // Only completed purchases that are not yet acknowledged get acknowledged, and the
            // acknowledgement's result is ignored. Pending ones are still listed, with their
            // state.
            if (p.getPurchaseState() == Purchase.PurchaseState.PURCHASED && !p.isAcknowledged()) {
                client.acknowledgePurchase(AcknowledgePurchaseParams.newBuilder()
                    .setPurchaseToken(p.getPurchaseToken()).build(), r -> {});
            }
            // state is the numeric purchase state; the tests expect 1 for a completed purchase.
            out.put(json("products", p.getProducts(), "token", p.getPurchaseToken(), "state", p.getPurchaseState()));
        }
        send("WBBillingPurchases", out.toString());
    }

    /**
     * Skips the query while the client is not connected, so a resume before setup has finished
     * sends nothing.
     */
    void checkOnResume() { if (client.isReady()) restore(); }

    void manageSubscription() {
        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(
            "https://play.google.com/store/account/subscriptions?package=" + activity.getPackageName())));
    }

    void destroy() { client.endConnection(); }

    private void failed(BillingResult r) {
        // USER_CANCELED becomes "canceled", and any other code is sent by number, so code 3 gives
        // "billing error 3".
        send("WBBillingFailed", JSONObject.quote(r.getResponseCode() == BillingResponseCode.USER_CANCELED
            ? "canceled" : "billing error " + r.getResponseCode()));
    }

    /**
     * Takes keys and values in alternating order, and the LinkedHashMap keeps them in call order
     * in the JSON text. An odd number of arguments fails at pairs[i + 1].
     */
    private static JSONObject json(Object... pairs) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < pairs.length; i += 2) m.put((String) pairs[i], pairs[i + 1]);
        return new JSONObject(m);
    }

    private void send(String fn, String arg) {
        // The window.fn guard makes the call do nothing when the page has not defined that
        // handler. Posting to the UI thread lets send be called from any thread, as WebView calls
        // require.
        activity.runOnUiThread(() -> web.evaluateJavascript("window." + fn + "&&" + fn + "(" + arg + ");", null));
    }
}
