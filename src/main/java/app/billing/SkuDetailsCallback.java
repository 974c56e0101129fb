/*
 * Receives the first subscription SkuDetails from SubscriptionBilling, alone or paired with a
 * MapFeature.
 */
package app.billing;

import com.android.billingclient.api.SkuDetails;

import app.map.overlay.MapFeature;

public interface SkuDetailsCallback {
    public void onSkuDetails(SkuDetails skuDetails);
    public void onPurchasableSku(SkuDetails skuDetails, MapFeature feature);
}
