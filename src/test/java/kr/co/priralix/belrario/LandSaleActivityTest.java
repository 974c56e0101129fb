/*
 * Opens the land sale screen for one parcel and user, and checks that a purchase the user cancels
 * leaves the web page as it was.
 */
package kr.co.priralix.belrario;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class LandSaleActivityTest {
    private LandSaleActivity sale;

    @Before
    public void setUp() {
        SecretConstants.initSecrets();
        // PNU, UID and SUB_ACTION become the pnu, userid and add=true query parameters of the
        // first loaded URL.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), LandSaleActivity.class)
                .putExtra("PNU", "4183025021100120000").putExtra("UID", 42L).putExtra("SUB_ACTION", true);
        sale = Robolectric.buildActivity(LandSaleActivity.class, intent).setup().get();
    }

    private String loaded() {
        // Robolectric's WebView shadow keeps the last URL it was asked to load, so any later load
        // would change this value.
        return shadowOf((WebView) sale.findViewById(R.id.webView)).getLastLoadedUrl();
    }

    @Test
    public void aCancelledPurchaseNeverTellsThePage() {
        assertEquals(SecretConstants.landSaleUrl + "?pnu=4183025021100120000&userid=42&add=true", loaded());
        sale.requestPurchase();
        // Purchase is requested twice in a row. Only the newest dialog is answered, and its
        // positive button leads to the cancellation message.
        sale.requestPurchase();
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals("구매를 취소했습니다.", message.getText().toString());
        assertEquals(SecretConstants.landSaleUrl + "?pnu=4183025021100120000&userid=42&add=true", loaded());
    }
}
