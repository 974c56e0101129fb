/*
 * Handles a one-time product: purchase results are broadcast locally with a boolean extra, and
 * queryPurchases consumes owned copies of the SKU so it can be bought again.
 */
package app.billing;

import android.app.Activity;
import android.content.Intent;

import androidx.annotation.NonNull;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;

import java.util.List;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.android.billingclient.api.ConsumeParams;
import kr.co.priralix.belrario.SecretConstants;

public class InAppBilling extends BillingManager {
    public InAppBilling(Activity activity) {
        super(activity, SecretConstants.secret2, BillingClient.SkuType.INAPP);
    }

    @Override
    protected void onPurchaseResult(boolean purchased, String purchaseToken) {
        // The action is this class's fully qualified name, which receivers must register for; the
        // token is not sent.
        Intent intent = new Intent(InAppBilling.class.getName());
        intent.putExtra("purchased", purchased);
        LocalBroadcastManager.getInstance(this.activity)
                .sendBroadcast(intent);
    }

    /**
     * Consumption is separate from the acknowledgement in BillingManager and happens only when
     * this is called.
     */
    public void queryPurchases() {
        billingClient.queryPurchasesAsync(BillingClient.SkuType.INAPP,
                (result, purchases) -> handlePurchases(result, purchases));

    }

    private void handlePurchases(@NonNull BillingResult result,
                                 @NonNull List<Purchase> purchases) {

        // The result code is not checked; only PURCHASED purchases of this SKU are consumed, and
        // the consume callback does nothing with its outcome.
        for (Purchase purchase : purchases) {
            if (purchase.getSkus().contains(this.sku) == false) {
                continue;
            }
            if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                ConsumeParams consumeParams =
                        ConsumeParams.newBuilder()
                                .setPurchaseToken(purchase.getPurchaseToken())
                                .build();

                billingClient.consumeAsync(consumeParams,
                            (billingResult, purchaseToken) -> {
                            });
            }
        }
    }
}
