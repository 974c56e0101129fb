/*
 * Runs a QR login. Each resume launches a ZXing scan with the custom capture screen, and the
 * scanned text comes back in onActivityResult. The text must be JSON whose service, domain and
 * session fields hold the expected values; only then is the session passed to requestLogin, which
 * posts it through the shared Volley queue. The two handlers turn the server's JSON reply, or a
 * network failure, into a toast. The activity finishes as soon as any scan result arrives, so the
 * request and its toasts outlive the screen.
 */
package kr.co.priralix.belrario;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;

import netutil.HttpRequest;
import netutil.RequestQueueProvider;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class QRCodeScannerActivity extends QRCustomCaptureActivity {

    public static final String TAG = QRCodeScannerActivity.class.getName();

    /**
     * Shared queue from RequestQueueProvider, set in onCreate; requestLogin needs it, so no scan
     * result may be handled before onCreate has run.
     */
    private RequestQueue requestQueue;

    private void requestLogin(String sessionToken) {
        final String loginUrl = SecretConstants.qrLoginUrl;

        // Volley calls the response lambda with the parsed JSON reply and the error lambda on any
        // failure, so exactly one of the two handlers below runs per request.
        Request request = new HttpRequest(Request.Method.POST, loginUrl,
                response -> handleLoginResponse(response),
                error -> handleLoginError(error)) {
            @Override
            public Map<String, String> getParams() {
                // The token is encoded here, inside getParams, so the native encoder runs when the
                // request asks for its parameters rather than when requestLogin builds it.
                final String encodedToken = SecureConstants.encodeString(sessionToken);
                Map<String, String> params = new HashMap<>();
                params.put("Login-Enc-Code", encodedToken);
                params.put("Login-Owner", LandUtil.getOwnerId(QRCodeScannerActivity.this.getApplicationContext()));
                return params;
            }
        };
        // The tag groups every request from this screen in the shared queue, so they can be
        // cancelled together by tag.
        request.setTag(TAG);
        // Add the request to the queue
        requestQueue.add(request);
    }

    /**
     * Success needs "ok" present and true. A reply of {"ok":false} with no "message" shows the
     * default cause string, and a non-boolean "ok" throws JSONException and shows the
     * uncategorized error. The application context is used because the activity has usually
     * finished by the time the reply arrives.
     */
    private void handleLoginResponse(JSONObject response) {
        try {
            if (response.has("ok") && response.getBoolean("ok")) {
                Toast.makeText(getApplicationContext(), "로그인이 요청되었습니다.\n데스크탑을 확인해주세요.", Toast.LENGTH_LONG).show();
            } else {
                String cause = getString(R.string.error_cause_default);
                if (response.has("message")) {
                    cause = response.getString("message");
                }
                Toast.makeText(getApplicationContext(), cause, Toast.LENGTH_LONG).show();
            }
        } catch (JSONException e) {
            Toast.makeText(getApplicationContext(), getString(R.string.error_uncategorized), Toast.LENGTH_LONG).show();
        }
    }

    private void handleLoginError(VolleyError error) {
        Log.d(TAG, getString(R.string.error_request_failed));
        Toast.makeText(getApplicationContext(), getString(R.string.error_request_failed), Toast.LENGTH_LONG).show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // parseActivityResult returns null for request codes the scanner did not start; those
        // results go to super instead.
        IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);
        if (result != null) {
            // Null contents mean the scan was cancelled, for example through the capture screen's
            // back button, which sets no result.
            if (result.getContents() == null) {
                Toast.makeText(this, "스캔을 취소했습니다.", Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(this, "스캔을 완료했습니다.\n잠시만 기다려주세요.", Toast.LENGTH_SHORT).show();
                try {
                    String content = result.getContents();
                    JSONObject contentObject = new JSONObject(content);
                    if (contentObject.has("service") && contentObject.has("domain") && contentObject.has("session")) {
                        String serviceId = contentObject.getString("service");
                        String serviceDomain = contentObject.getString("domain");
                        String session = contentObject.getString("session");
                        if (serviceId.equals("drland") && serviceDomain.equals("qr-login.example")) {
                            requestLogin(session);
                        } else {
                            // Throwing here reuses the catch below. A wrong service or domain and
                            // a missing field show the same toast, while malformed JSON shows the
                            // parser's own message.
                            throw new RuntimeException("유효하지 않은 문서입니다.");
                        }
                    } else {
                        throw new RuntimeException("유효하지 않은 문서입니다.");
                    }
                } catch (JSONException | RuntimeException ex) {
                    Toast.makeText(this, ex.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
                }
            }
            // Reached on cancel, success and error alike; a login request already queued still
            // completes after the activity finishes.
            finish();
        } else {
            super.onActivityResult(requestCode, resultCode, intent);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created right after super.onCreate so the queue exists before onResume can start a scan.
        requestQueue = RequestQueueProvider.getRequestQueue(this);
    }

    @Override
    protected void onResume() {
        // Runs on every resume, so each return to this screen starts a new scan; the locked
        // orientation keeps the capture screen from rotating.
        super.onResume();
        // Launch the scanner with the custom capture screen
        IntentIntegrator intentIntegrator = new IntentIntegrator(this);
        intentIntegrator.setCaptureActivity(QRCustomCaptureActivity.class);
        intentIntegrator.setPrompt("Scanning...");
        intentIntegrator.setOrientationLocked(true);
        intentIntegrator.initiateScan();
    }
}
