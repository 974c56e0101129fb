/*
 * Robolectric tests of SubscriptionBilling that gather the local broadcasts it sends with its own
 * class name as the action, and check its saved state, whether a purchase is offered, and its
 * dialogs. setUp loads the secrets and builds a bare AppCompatActivity for each test. Billing
 * results arrive on the main looper, which idle runs before each check.
 */
package app.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.util.Base64;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;

import java.nio.charset.StandardCharsets;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.ArrayList;
import java.util.List;

import kr.co.priralix.belrario.SecretConstants;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class BillingTest {
    private AppCompatActivity activity;
    /**
     * Filled by the receiver registered in setUp. JUnit builds a new test instance for each test,
     * so the list starts empty every time.
     */
    private final List<Intent> broadcasts = new ArrayList<>();

    @Before
    public void setUp() {
        // Sets the SecretConstants values, such as secret1, that the purchase JSON below uses.
        SecretConstants.initSecrets();
        activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        LocalBroadcastManager.getInstance(activity).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, new IntentFilter(SubscriptionBilling.class.getName()));
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A signature by a key pair of the test's own, which the app's key cannot verify. */
    private static String sign(String data) throws Exception {
        // A new 2048-bit RSA pair on every call, so the signature is well formed but made by a key
        // the app does not have.
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        Signature signer = Signature.getInstance("SHA1withRSA");
        signer.initSign(generator.generateKeyPair().getPrivate());
        signer.update(data.getBytes(StandardCharsets.UTF_8));
        return Base64.encodeToString(signer.sign(), Base64.NO_WRAP);
    }

    @Test
    public void atStartTheUnpaidSubscriptionIsBroadcastAndItsSavedStateCleared() {
        // A purchased flag and token from before must be cleared when no purchase is owned. The
        // test expects one broadcast with enable false, the subscription offered again, and no
        // saved token.
        activity.getSharedPreferences("subscriptions", Context.MODE_PRIVATE).edit()
                .putBoolean("subscriptions.purchased", true).putString("subscriptions.token", "old").commit();
        SubscriptionBilling billing = new SubscriptionBilling(activity);
        idle();
        assertEquals(1, broadcasts.size());
        assertFalse(broadcasts.get(0).getBooleanExtra("enable", true));
        assertTrue(billing.canPurchaseSubscription());
        assertNull(billing.getSavedToken());
    }

    @Test
    public void aPurchaseTheAppsKeyCannotVerifyIsNotReported() throws Exception {
        // An acknowledged, purchased order for the secret1 product, signed with the test's own
        // key.
        String json = "{\"productId\":\"" + SecretConstants.secret1 + "\",\"purchaseToken\":\"t-9\",\"purchaseState\":0,\"acknowledged\":true}";
        BillingClient.addOwnedPurchase(new Purchase(json, sign(json)));
        try {
            SubscriptionBilling billing = new SubscriptionBilling(activity);
            idle();
            // No broadcast may turn the subscription on, and it stays purchasable.
            for (Intent broadcast : broadcasts) assertFalse(broadcast.getBooleanExtra("enable", false));
            assertTrue(billing.canPurchaseSubscription());
        } finally {
            // Consuming t-9 in finally removes the owned purchase even when an assertion fails.
            com.android.billingclient.api.ConsumeParams consume =
                    com.android.billingclient.api.ConsumeParams.newBuilder().setPurchaseToken("t-9").build();
            BillingClient.newBuilder(activity).build().consumeAsync(consume, (result, token) -> { });
            idle();
        }
    }

    @Test
    public void aCancelledFlowPaysNothing() {
        // Calling connect on a fresh instance must end in a dialog with the cancel message, and
        // the subscription stays purchasable.
        SubscriptionBilling fresh = new SubscriptionBilling(activity);
        fresh.connect();
        idle();
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals("구매를 취소했습니다.", message.getText().toString());
        assertTrue(fresh.canPurchaseSubscription());
    }
}
