// Stand-in for Google Play Billing's QueryProductDetailsParams; each class its own builder.
package com.android.billingclient.api;

import java.util.List;

public class QueryProductDetailsParams {
    List<Product> products;
    public static QueryProductDetailsParams newBuilder() { return new QueryProductDetailsParams(); }
    public QueryProductDetailsParams setProductList(List<Product> l) { products = l; return this; }
    public QueryProductDetailsParams build() { return this; }

    public static class Product {
        String id;
        public static Product newBuilder() { return new Product(); }
        public Product setProductId(String s) { id = s; return this; }
        /**
         * The product type is ignored here, whereas Play Billing keeps it for the query.
         */
        public Product setProductType(String s) { return this; }
        public Product build() { return this; }
    }
}
