/* Stand-in for Google Play Billing (a billing service, not rebuilt here): answers unpaid; only a test adds a purchase. */
package com.android.billingclient.api;

public interface SkuDetailsResponseListener {
    void onSkuDetailsResponse(BillingResult billingResult, java.util.List<SkuDetails> skuDetailsList);
}
