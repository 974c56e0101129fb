/* Stand-in for Google Play Billing (a billing service, not rebuilt here): answers unpaid; only a test adds a purchase. */
package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

/** A product as Play describes it, from its JSON. */
public final class SkuDetails {
    private final JSONObject json;

    public SkuDetails(String jsonSkuDetails) throws JSONException {
        json = new JSONObject(jsonSkuDetails);
    }

    public String getPrice() { return json.optString("price"); }
}
