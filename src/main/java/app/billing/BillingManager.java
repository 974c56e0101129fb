/*
 * Wraps a Play Billing client for one SKU of one type and turns its callbacks into a single
 * abstract result, onPurchaseResult, which subclasses implement. Construction builds and connects
 * the client, then quietly checks purchases already held. connect() later fetches the SKU's
 * details and launches the purchase flow, whose outcome returns through onPurchasesUpdated. Both
 * paths feed processPurchases, which verifies signatures, acknowledges new purchases and reports
 * the result. The client, activity, SKU and SKU type are protected state that subclasses read
 * directly.
 */
package app.billing;

import android.app.Activity;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;

import java.util.ArrayList;
import java.util.List;

import kr.co.priralix.belrario.R;
import kr.co.priralix.belrario.SecretConstants;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import security.SignatureVerifier;

public abstract class BillingManager implements PurchasesUpdatedListener {
    /**
     * Carries the purchase into the acknowledgement callback so its token can be reported after
     * Play confirms; a non-OK response reports nothing at all.
     */
    public class AcknowledgeListener implements AcknowledgePurchaseResponseListener {
        private final Purchase purchase;

        public AcknowledgeListener(Purchase purchase) {
            this.purchase = purchase;
        }

        @Override
        public void onAcknowledgePurchaseResponse(@NonNull BillingResult billingResult) {
            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                final String token = purchase.getPurchaseToken();
                onPurchaseResult(true, token);
            }
        }
    }

    /**
     * Receives true with the token for a verified, acknowledged purchase, and false with a null
     * token for an unspecified state or from a subclass's onBillingUnavailable.
     */
    protected abstract void onPurchaseResult(boolean purchased, String purchaseToken);

    protected BillingClient billingClient;
    protected Activity activity;
    protected String skuType;
    protected String sku;

    /**
     * The SKU fields are set before initBillingClient starts the connection, because the setup
     * callback reads skuType and processPurchases reads sku.
     */
    public BillingManager(Activity activity, String sku, String skuType) {
        this.sku = sku;
        this.skuType = skuType;
        initBillingClient(activity);
    }

    @Override
    public void onPurchasesUpdated(@NonNull BillingResult billingResult, @Nullable List<Purchase> purchases) {
        final int responseCode = billingResult.getResponseCode();
        switch (responseCode) {
            case BillingClient.BillingResponseCode.OK:
                if (purchases != null) {
                    processPurchases(purchases, true);
                }
                break;
            case BillingClient.BillingResponseCode.USER_CANCELED:
                showMessage("구매를 취소했습니다.");
                break;
            // Owning the item means the purchase already exists, so held purchases are fetched and
            // run through the same verbose processing as a fresh purchase.
            case BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED:
                // 이미 정기구독 중
                billingClient.queryPurchasesAsync(this.skuType,
                        (queryResult, queryPurchases) -> onPurchasesQueried(queryResult, queryPurchases));
                break;
            default:
                showMessage(billingResult.getDebugMessage());
                break;
        }
    }

    /**
     * Non-OK results are dropped without a message.
     */
    private void onPurchasesQueried(@NonNull BillingResult billingResult, List<Purchase> purchases) {
        final int responseCode = billingResult.getResponseCode();
        switch (responseCode) {
            case BillingClient.BillingResponseCode.OK:
                processPurchases(purchases, true);
                break;
        }
    }

    /**
     * Purchases for other SKUs are skipped. verbose is true on user-driven paths and false for the
     * startup check, so the background check shows no dialogs. A purchase failing signature
     * verification ends the whole loop, so later purchases in the list are not processed.
     */
    private void processPurchases(List<Purchase> purchases, boolean verbose) {
        for (Purchase purchase : purchases) {
            if (purchase.getSkus().contains(this.sku) == false) {
                continue;
            }
            if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                if (isValidPurchase(purchase.getOriginalJson(), purchase.getSignature()) == false) {
                    if (verbose) {
                        showMessage("구매정보가 유효하지 않습니다.");
                    }
                    return;
                }

                // An unacknowledged purchase is reported only once Play confirms the
                // acknowledgement; an acknowledged one is reported at once.
                if (purchase.isAcknowledged() == false) {
                    final AcknowledgePurchaseParams params = AcknowledgePurchaseParams.newBuilder()
                            .setPurchaseToken(purchase.getPurchaseToken()).build();
                    billingClient.acknowledgePurchase(params, new AcknowledgeListener(purchase));
                } else {
                    // 이미 인증된 상태
                    onPurchaseResult(true, purchase.getPurchaseToken());
                }
            } else if (purchase.getPurchaseState() == Purchase.PurchaseState.PENDING) {
                // 결제 대기중
                if (verbose) {
                    showMessage("구매 대기중입니다. 구매를 완료하십시오.");
                }
            } else if (purchase.getPurchaseState() == Purchase.PurchaseState.UNSPECIFIED_STATE) {
                // 알수 없음
                if (verbose) {
                    showMessage("구매 상태를 알 수 없습니다.");
                }
                // Unlike a pending purchase, an unspecified state is reported as not purchased,
                // even when verbose is false.
                onPurchaseResult(false, null);
            }
        }
    }

    /**
     * Checks the purchase JSON and signature through SignatureVerifier with
     * SecretConstants.primarySecret; protected, so a subclass may replace the check.
     */
    protected boolean isValidPurchase(String signedData, String signature) {
        return SignatureVerifier.verifyPurchase(SecretConstants.primarySecret, signedData, signature);
    }

    /**
     * This object is the purchase listener, so every purchase flow result reaches
     * onPurchasesUpdated.
     */
    private void initBillingClient(Activity activity) {
        this.activity = activity;
        billingClient = BillingClient.newBuilder(activity)
                .enablePendingPurchases()
                .setListener(this)
                .build();

        billingClient.startConnection(new BillingClientStateListener() {
            // An OK query with at least one purchase is processed quietly; an error and an empty
            // list both call onBillingUnavailable, so subclasses cannot tell them apart.
            private void processPurchasesQuery(@NonNull BillingResult billingResult, List<Purchase> purchases) {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK &&
                        purchases.size() > 0) {
                    processPurchases(purchases, false);
                } else {
                    onBillingUnavailable();
                }
            }

            @Override
            public void onBillingSetupFinished(@NonNull BillingResult billingResult) {
                // A failed setup does nothing here: neither the purchase check nor
                // onBillingUnavailable runs.
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    billingClient.queryPurchasesAsync(skuType,
                            (queryResult, queryPurchases) -> processPurchasesQuery(queryResult, queryPurchases));
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
            }
        });
    }

    protected void onBillingUnavailable() {
    }

    /**
     * Only the first SkuDetails is used, as querySkuDetails asks for the single SKU; the purchase
     * outcome arrives later in onPurchasesUpdated.
     */
    private void onSkuDetailsResponse(@NonNull BillingResult billingResult,
                                      List<SkuDetails> skuDetailsList) {
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
            if (skuDetailsList == null || skuDetailsList.size() <= 0) {
                showMessage("구독 아이템을 찾을 수 없습니다.");
                return;
            }
            BillingFlowParams flowParams = BillingFlowParams.newBuilder()
                    .setSkuDetails(skuDetailsList.get(0))
                    .build();
            billingClient.launchBillingFlow(activity, flowParams);
        } else {
            showMessage(billingResult.getDebugMessage());
        }
    }

    /**
     * No dialog is shown without an activity or while it is finishing; the button only closes the
     * dialog.
     */
    protected void showMessage(String message) {
        if (activity != null && activity.isFinishing() == false) {
            MaterialAlertDialogBuilder dlg = new MaterialAlertDialogBuilder(activity,
                    R.style.BillingDialogTheme);
            dlg.setMessage(message);
            dlg.setPositiveButton("확인", null);
            dlg.create().show();
        }
    }

    protected void querySkuDetails() {
        final List<String> skuList = new ArrayList<>();
        skuList.add(this.sku);
        SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
        params.setSkusList(skuList)
                .setType(this.skuType);
        billingClient.querySkuDetailsAsync(params.build(),
                (result, skuDetails) -> onSkuDetailsResponse(result, skuDetails));
    }

    /**
     * A ready client goes straight to the detail query. Otherwise a new client replaces the field
     * and the query runs after setup; this path does not re-check held purchases, and a failed
     * setup shows the debug message.
     */
    public void connect() {
        if (billingClient.isReady()) {
            querySkuDetails();
        } else {
            billingClient = BillingClient.newBuilder(activity)
                    .enablePendingPurchases()
                    .setListener(this)
                    .build();

            billingClient.startConnection(new BillingClientStateListener() {
                @Override
                public void onBillingSetupFinished(@NonNull BillingResult billingResult) {
                    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                        querySkuDetails();
                    } else {
                        showMessage(billingResult.getDebugMessage());
                    }
                }

                @Override
                public void onBillingServiceDisconnected() {
                }
            });
        }
    }
}
