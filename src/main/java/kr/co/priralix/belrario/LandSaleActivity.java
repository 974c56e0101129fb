/*
 * Hosts the land-listing web page and lets it start a paid purchase through the JavaScript bridge.
 * The page calls requestPurchase, which on the first tap creates both the billing client and a
 * local broadcast receiver, and then shows a confirmation dialog; confirming calls connect() on
 * the billing client. When a broadcast with the InAppBilling class name as its action arrives and
 * does not report "purchased" as false, the activity queries purchases and calls the page's
 * purchaseCompleted(). The page ends the screen with addSucceeded or succeeded, and the receiver
 * is unregistered in onDestroy only if it was ever created.
 */
package kr.co.priralix.belrario;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.webkit.JavascriptInterface;

import java.util.Locale;

import app.billing.InAppBilling;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

public class LandSaleActivity extends WebActivity
{

    private InAppBilling purchase;
    private BroadcastReceiver purchaseReceiver;

    public LandSaleActivity ()
    {
        // Set in the constructor, before any lifecycle callback, so the inherited flag already
        // holds when WebActivity's own setup runs.
        this.hasAd = false;
    }

    @JavascriptInterface
    public void requestPurchase ()
    {
        // Called on the bridge's thread: the dialog and the billing client belong on the main one.
        this.runOnUiThread(this::confirmPurchase);
    }

    private void confirmPurchase ()
    {
        // One receiver and one billing client serve every tap, so a purchase completes once.
        if (this.purchaseReceiver == null)
        {
            this.purchaseReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive (Context context, Intent intent)
                {
                    // The default is true, so a broadcast that lacks the "purchased" extra still
                    // counts as a completed purchase; only an explicit false is ignored.
                    boolean bpurchased = intent.getBooleanExtra("purchased", true);

                    if (bpurchased == true)
                    {
                        handlePurchased(LandSaleActivity.this);
                    }
                }
            };

            this.purchase = new InAppBilling(this);

            // The receiver stays registered from the first purchase request until onDestroy, and
            // the action string is the billing class's name, so broadcasts under any other action
            // never reach it.
            LocalBroadcastManager.getInstance(this).registerReceiver(
                    this.purchaseReceiver,
                    new IntentFilter(InAppBilling.class.getName())
            );
        }

        MaterialAlertDialogBuilder b = new MaterialAlertDialogBuilder(this, R.style.AlterDialogTheme);

        b.setTitle(R.string.title_purchase);
        b.setMessage("매물등록을 위해 결제가 필요합니다.\n구매시작 버튼으로 결제를 시작하세요.");
        // Each confirmation calls connect() again on the same billing client; cancelling only
        // dismisses the dialog.
        b.setPositiveButton(R.string.start_purchase, (dialog, which) -> this.onPurchaseConfirmed(dialog, which));
        b.setNegativeButton(R.string.cancel, LandSaleActivity::onPurchaseCancelled);
        b.show();
    }

    private void onPurchaseConfirmed (DialogInterface dialog, int which)
    {
        this.purchase.connect();
    }

    private static void onPurchaseCancelled (DialogInterface dialog, int which)
    {}

    /**
     * Static entry point used by the anonymous receiver to reach the activity it was created in.
     */
    static void handlePurchased (LandSaleActivity app)
    {
        app.notifyPurchaseCompleted();
    }

    private void notifyPurchaseCompleted ()
    {
        // Purchases are queried again before the page is told, and the page learns of the purchase
        // only through the purchaseCompleted() script call.
        this.purchase.queryPurchases();
        this.webView.loadUrl("javascript:purchaseCompleted();");
    }

    @Override
    protected void loadStartUrl ()
    {
        final long u = getIntent().getLongExtra("UID", 0);
        final String p = getIntent().getStringExtra("PNU");

        // Without a positive UID (the default is 0) or a PNU, no URL is loaded and the web view
        // stays empty.
        if (u <= 0 || p == null)
            return;

        // Example: PNU "A1" and UID 42 give "<landSaleUrl>?pnu=A1&userid=42". Locale.US keeps the
        // digits plain ASCII.
        String base = String.format(Locale.US, "%s?pnu=%s&userid=%d", SecretConstants.landSaleUrl, p, u);
        final boolean bs = getIntent().getBooleanExtra("SUB_ACTION", false);

        // The SUB_ACTION extra adds "&add=true" so the page opens in its add mode.
        if (bs)
            base += "&add=true";

        this.webView.loadUrl(base);
    }

    @JavascriptInterface
    public void addSucceeded ()
    {
        // 110 is a result code separate from RESULT_OK, which lets the caller tell the add flow
        // apart from a plain success.
        this.setResult(110);
        this.finish();
    }

    @JavascriptInterface
    public void succeeded ()
    {
        this.setResult(RESULT_OK);
        this.finish();
    }

    @Override
    protected void onCreate (Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onDestroy ()
    {
        super.onDestroy();

        // The receiver exists only if a purchase was ever requested, so this null check is what
        // prevents unregistering a receiver that was never registered.
        if (this.purchaseReceiver != null)
            LocalBroadcastManager.getInstance(this).unregisterReceiver(this.purchaseReceiver);
    }

}
