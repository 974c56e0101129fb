/*
 * Stand-in for Google Play Billing (a billing service, not rebuilt here). The connection succeeds; the user owns
 * no purchase (only a test's own addOwnedPurchase adds one); product details come from the stand-ins' settings
 * (billing.<product>.title and .price); a purchase flow completes nothing, it reports the flow cancelled;
 * acknowledge and consume answer OK. Every answer comes on the main looper.
 */
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * No Play service is reached. Purchases live in one static list shared by all clients, so a test's
 * addOwnedPurchase or a consumeAsync shows in every instance.
 */
public final class BillingClient {
    public static final class SkuType {
        public static final String INAPP = "inapp";
        public static final String SUBS = "subs";

        private SkuType() {
        }
    }

    public static final class BillingResponseCode {
        public static final int FEATURE_NOT_SUPPORTED = -2;
        public static final int SERVICE_DISCONNECTED = -1;
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int ITEM_ALREADY_OWNED = 7;

        private BillingResponseCode() {
        }
    }

    private static final List<Purchase> owned = new ArrayList<>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final PurchasesUpdatedListener listener;
    private boolean ready;

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    /** Only a test calls this: the user then owns the purchase. */
    public static void addOwnedPurchase(Purchase purchase) {
        owned.add(purchase);
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public static final class Builder {
        private PurchasesUpdatedListener listener;

        public Builder enablePendingPurchases() {
            return this;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        /**
         * Nothing checks that a listener was set or pending purchases were enabled, whereas the
         * library's build throws IllegalArgumentException in those cases.
         */
        public BillingClient build() {
            return new BillingClient(listener);
        }
    }

    private static BillingResult result(int code) {
        return new BillingResult(code, code == BillingResponseCode.OK ? "" : "response " + code);
    }

    public boolean isReady() {
        return ready;
    }

    public void startConnection(BillingClientStateListener stateListener) {
        handler.post(() -> {
            ready = true;
            stateListener.onBillingSetupFinished(result(BillingResponseCode.OK));
        });
    }

    /**
     * Any feature string answers OK once connected, whereas the library gives
     * FEATURE_NOT_SUPPORTED for unsupported features.
     */
    public BillingResult isFeatureSupported(String feature) {
        return result(ready ? BillingResponseCode.OK : BillingResponseCode.SERVICE_DISCONNECTED);
    }

    /**
     * skuType is ignored, so purchases of both types come back together.
     */
    public void queryPurchasesAsync(String skuType, PurchasesResponseListener responseListener) {
        List<Purchase> purchases = new ArrayList<>(owned);
        handler.post(() -> responseListener.onQueryPurchasesResponse(result(BillingResponseCode.OK), purchases));
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener responseListener) {
        Properties settings = new Properties();
        try (InputStream in = BillingClient.class.getResourceAsStream("/settings.properties")) {
            settings.load(new InputStreamReader(in, StandardCharsets.UTF_8));
        } catch (IOException | NullPointerException e) {
            handler.post(() -> responseListener.onSkuDetailsResponse(result(6), null));
            return;
        }
        List<SkuDetails> details = new ArrayList<>();
        try {
            for (String sku : params.skus) {
                String price = settings.getProperty("billing." + sku + ".price");
                if (price == null) continue;
                details.add(new SkuDetails(new JSONObject().put("productId", sku).put("type", params.type)
                        .put("title", settings.getProperty("billing." + sku + ".title")).put("price", price).toString()));
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        handler.post(() -> responseListener.onSkuDetailsResponse(result(BillingResponseCode.OK), details));
    }

    /** The flow starts, and the user leaves it without buying. */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        handler.post(() -> listener.onPurchasesUpdated(result(BillingResponseCode.USER_CANCELED), null));
        return result(BillingResponseCode.OK);
    }

    /**
     * Answers OK for any token, and no purchase is marked acknowledged.
     */
    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener responseListener) {
        handler.post(() -> responseListener.onAcknowledgePurchaseResponse(result(BillingResponseCode.OK)));
    }

    public void consumeAsync(ConsumeParams params, ConsumeResponseListener responseListener) {
        owned.removeIf(p -> p.getPurchaseToken().equals(params.getPurchaseToken()));
        handler.post(() -> responseListener.onConsumeResponse(result(BillingResponseCode.OK), params.getPurchaseToken()));
    }
}
