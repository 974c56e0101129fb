/*
 * Feeds QRCodeScannerActivity scan results as the scanner library hands them back, through
 * onActivityResult with a SCAN_RESULT extra, and watches the local BackendServer for /qrlogin
 * requests. setUp records how many requests the server already holds, so qrRequests counts only
 * later ones; tests call setUp again midway to get a fresh scanner. The capture test reaches
 * BarcodeView's private callback by reflection to deliver a decoded result without a camera.
 */
package kr.co.priralix.belrario;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import backend.BackendServer;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.google.zxing.integration.android.IntentIntegrator;
import com.journeyapps.barcodescanner.BarcodeCallback;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.BarcodeView;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;

import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import testsupport.Waiting;

@RunWith(RobolectricTestRunner.class)
public class QrLoginTest {
    private QRCodeScannerActivity scanner;
    private int received;

    @Before
    public void setUp() throws Exception {
        BackendServer.start();
        // Secrets are set before the scanner is built; the first test later changes qrLoginUrl.
        SecretConstants.initSecrets();
        received = BackendServer.received.size();
        scanner = Robolectric.buildActivity(QRCodeScannerActivity.class).setup().get();
    }

    private void scanned(String text) {
        scanner.onActivityResult(IntentIntegrator.REQUEST_CODE, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", text));
    }

    private long qrRequests() {
        return BackendServer.received.subList(received, BackendServer.received.size()).stream()
                .filter(r -> r.path.equals("/qrlogin")).count();
    }

    @Test
    public void aGoodCodeAsksTheServerToLogTheDesktopIn() throws Exception {
        scanned("{\"service\":\"drland\",\"domain\":\"qr-login.example\",\"session\":\"desk-session-7\"}");
        // The scanner finishes at once, before the server has answered.
        assertTrue(scanner.isFinishing());
        Waiting.until(() -> "로그인이 요청되었습니다.\n데스크탑을 확인해주세요.".equals(ShadowToast.getTextOfLatestToast()));
        String owner = LandUtil.getOwnerId(RuntimeEnvironment.getApplication());
        // The server stores the scanned session under this device's owner id.
        assertEquals("desk-session-7", BackendServer.qrLogins.get(owner));

        setUp();
        // An extra path the server does not serve makes the request fail and shows the failure
        // toast.
        SecretConstants.qrLoginUrl += "/gone"; // an address the server does not know
        scanned("{\"service\":\"drland\",\"domain\":\"qr-login.example\",\"session\":\"desk-session-8\"}");
        Waiting.until(() -> "요청을 보내지 못했습니다.".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void codesForAnotherSiteAndTextThatIsNoCodeAreRefusedWithoutARequest() throws Exception {
        // A code naming a different domain is refused with a toast.
        scanned("{\"service\":\"drland\",\"domain\":\"elsewhere.example\",\"session\":\"s\"}");
        assertEquals("유효하지 않은 문서입니다.", ShadowToast.getTextOfLatestToast());
        setUp();
        // Text that is not JSON fails to parse, and the parse error's text, which mentions
        // JSONObject, is shown.
        scanned("https://elsewhere.example/login");
        assertTrue(ShadowToast.getTextOfLatestToast().contains("JSONObject"));
        // The pause gives any stray request time to reach the server before the count is checked.
        Thread.sleep(200);
        assertEquals(0, qrRequests());
    }

    @Test
    public void theCaptureScreenReturnsTheDecodedText() throws Exception {
        QRCustomCaptureActivity capture = Robolectric.buildActivity(QRCustomCaptureActivity.class).setup().get();
        BarcodeView view = ((DecoratedBarcodeView) capture.findViewById(R.id.zxing_barcode_scanner)).getBarcodeView();
        // The callback is a private field, so it is read by reflection to hand over a decoded
        // result directly.
        Field callback = BarcodeView.class.getDeclaredField("callback");
        callback.setAccessible(true);
        ((BarcodeCallback) callback.get(view)).barcodeResult(
                new BarcodeResult(new Result("{\"session\":\"s\"}", null, null, BarcodeFormat.QR_CODE), null));
        // The capture screen returns RESULT_OK with the decoded text as SCAN_RESULT, the same
        // extra the scanner reads.
        assertEquals(Activity.RESULT_OK, shadowOf(capture).getResultCode());
        assertEquals("{\"session\":\"s\"}", shadowOf(capture).getResultIntent().getStringExtra("SCAN_RESULT"));
    }
}
