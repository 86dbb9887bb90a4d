// Stand-in for Google Play Billing's BillingFlowParams: what a purchase flow sells, and to whom;
// each class its own builder.
package com.android.billingclient.api;

import java.util.List;

/**
 * build() here returns this same object and checks nothing, whereas Play Billing's builder creates
 * a separate params object.
 */
public class BillingFlowParams {
    public List<ProductDetailsParams> productDetailsParams;
    public String obfuscatedAccountId;
    public static BillingFlowParams newBuilder() { return new BillingFlowParams(); }
    public BillingFlowParams setProductDetailsParamsList(List<ProductDetailsParams> l) { productDetailsParams = l; return this; }
    public BillingFlowParams setObfuscatedAccountId(String id) { obfuscatedAccountId = id; return this; }
    public BillingFlowParams build() { return this; }

    public static class ProductDetailsParams {
        public ProductDetails productDetails;
        public String offerToken;
        public static ProductDetailsParams newBuilder() { return new ProductDetailsParams(); }
        public ProductDetailsParams setProductDetails(ProductDetails d) { productDetails = d; return this; }
        public ProductDetailsParams setOfferToken(String t) { offerToken = t; return this; }
        public ProductDetailsParams build() { return this; }
    }
}
