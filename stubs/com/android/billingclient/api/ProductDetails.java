// Stand-in for Google Play Billing's ProductDetails: a subscription with one offer at one price.
package com.android.billingclient.api;

import java.util.List;

public class ProductDetails {
    private final String id, title;
    private final SubscriptionOfferDetails offer = new SubscriptionOfferDetails();

    /**
     * Only this stub has a public constructor taking fields; Play Billing creates ProductDetails
     * from its own data.
     */
    public ProductDetails(String id, String title, String formattedPrice, String offerToken) {
        this.id = id;
        this.title = title;
        offer.token = offerToken;
        offer.phase.price = formattedPrice;
    }

    public String getProductId() { return id; }
    public String getTitle() { return title; }
    /**
     * It always returns one offer with one phase, whereas Play Billing may return several offers.
     */
    public List<SubscriptionOfferDetails> getSubscriptionOfferDetails() { return List.of(offer); }

    public static class SubscriptionOfferDetails {
        String token;
        final PricingPhase phase = new PricingPhase();
        public String getOfferToken() { return token; }
        public PricingPhases getPricingPhases() { return new PricingPhases(phase); }
    }

    public static class PricingPhases {
        private final PricingPhase phase;
        PricingPhases(PricingPhase phase) { this.phase = phase; }
        public List<PricingPhase> getPricingPhaseList() { return List.of(phase); }
    }

    public static class PricingPhase {
        String price;
        public String getFormattedPrice() { return price; }
    }
}
