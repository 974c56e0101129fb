/* Stand-in for Google Play Billing (a billing service, not rebuilt here): answers unpaid; only a test adds a purchase. */
package com.android.billingclient.api;

public interface ConsumeResponseListener {
    void onConsumeResponse(BillingResult billingResult, String purchaseToken);
}
