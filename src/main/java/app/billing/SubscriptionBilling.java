/*
 * Specializes BillingManager for one subscription SKU and keeps its state in the private
 * "subscriptions" preferences. Each purchase result is saved there, then broadcast locally with an
 * "enable" extra; a failed or empty startup check writes false. connect() first refuses a
 * connected client that reports subscriptions unsupported. Other callers read the stored flag and
 * token, or fetch the SKU's details through SkuDetailsCallback without starting a purchase.
 */
package app.billing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;

import java.util.ArrayList;
import java.util.List;

import app.map.overlay.MapFeature;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import kr.co.priralix.belrario.SecretConstants;

public class SubscriptionBilling extends BillingManager {
    public SubscriptionBilling(Activity activity) {
        super(activity, SecretConstants.secret1, BillingClient.SkuType.SUBS);
    }

    /**
     * The flag is always written but the token only when non-empty, so a false result keeps the
     * previous token; getSavedToken checks the flag first for that reason.
     */
    private void savePurchaseState(boolean purchased, String purchaseToken) {
        try {
            final SharedPreferences sp = this.activity
                    .getSharedPreferences("subscriptions",
                            Context.MODE_PRIVATE);
            if (sp != null) {
                final SharedPreferences.Editor editor = sp.edit();
                editor.putBoolean("subscriptions.purchased", purchased);
                if (purchaseToken != null && purchaseToken.isEmpty() == false) {
                    editor.putString("subscriptions.token", purchaseToken);
                    Log.d(this.getClass().getName(), "Purchase Token saved");
                }
                editor.apply();
            }
        } catch (Exception e) {

        }
    }

    @Override
    protected void onPurchaseResult(boolean purchased, String purchaseToken) {
        savePurchaseState(purchased, purchaseToken);
        // Saving comes first so a receiver reading the preferences sees the new flag, as apply
        // updates the in-memory values at once.
        Intent intent = new Intent(SubscriptionBilling.class.getName());
        intent.putExtra("enable", purchased);
        LocalBroadcastManager.getInstance(this.activity)
                .sendBroadcast(intent);
    }

    /**
     * Check if subscriptions are supported.
     */
    @Override
    public void connect() {
        // A connected client is asked first, so a device without subscription support never
        // reaches the SKU query or purchase flow; a disconnected one reconnects in super.connect().
        if (billingClient.isReady()) {
            int responseCode = billingClient.isFeatureSupported("subscriptions").getResponseCode();
            if (responseCode != BillingClient.BillingResponseCode.OK) {
                showMessage("단말기에서 구독이 지원되지 않습니다.");
                return;
            }
        }
        super.connect();
    }

    @Override
    protected void onBillingUnavailable() {
        // When the startup check finds no purchase or fails, the stored flag becomes false and
        // receivers are told to disable.
        onPurchaseResult(false,null);
    }

    /**
     * Returns the token only while the flag is true and the token is non-empty; otherwise null.
     */
    public String getSavedToken() {
        final SharedPreferences sp = this.activity
                .getSharedPreferences("subscriptions",
                        Context.MODE_PRIVATE);
        if (sp.getBoolean("subscriptions.purchased", false)) {
            final String token = sp.getString("subscriptions.token", null);
            if (token != null && token.isEmpty() == false) {
                return token;
            }
        }
        return null;
    }

    /**
     * Only the first SkuDetails reaches the callback, and on an error or empty list it is never
     * called; no purchase flow starts.
     */
    public void querySubscriptionDetails(final SkuDetailsCallback skuDetailsCallback) {
        final List<String> skuList = new ArrayList<>();
        skuList.add(sku);
        SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
        params.setSkusList(skuList)
                .setType(BillingClient.SkuType.SUBS);
        billingClient.querySkuDetailsAsync(params.build(), (result, skuDetails) -> {
            if (result.getResponseCode() == BillingClient.BillingResponseCode.OK && skuDetails != null) {
                for (SkuDetails skuDetail : skuDetails) {
                    skuDetailsCallback.onSkuDetails(skuDetail);
                    break;
                }
            }
        });
    }

    /**
     * Same query as querySubscriptionDetails, passing the feature through to onPurchasableSku so
     * the caller can tie the offer to it.
     */
    public void queryDetailsForPurchase(final SkuDetailsCallback skuDetailsCallback, MapFeature feature) {
        final List<String> skuList = new ArrayList<>();
        skuList.add(this.sku);
        SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
        params.setSkusList(skuList)
                .setType(BillingClient.SkuType.SUBS);
        billingClient.querySkuDetailsAsync(params.build(), (result, skuDetails) -> {
            if (result.getResponseCode() == BillingClient.BillingResponseCode.OK &&
                    skuDetails != null) {
                for (SkuDetails skuDetail : skuDetails) {
                    skuDetailsCallback.onPurchasableSku(skuDetail, feature);
                    break;
                }
            }
        });
    }

    /**
     * True when the stored flag is false or missing, and also when reading the preferences throws.
     */
    public boolean canPurchaseSubscription() {
        try {
            final SharedPreferences sp = activity
                    .getSharedPreferences("subscriptions",
                            Context.MODE_PRIVATE);
            if (sp != null) {
                return (sp.getBoolean("subscriptions.purchased", false) == false);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return true;
    }
}
