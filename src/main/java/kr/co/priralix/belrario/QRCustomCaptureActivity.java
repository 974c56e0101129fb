/*
 * Camera screen for a single QR decode. The barcode view decodes once, and the decoded text goes
 * back under the extra name the ZXing integrator reads, with RESULT_OK, before the screen closes.
 * The toolbar's back button closes it without a result, which the caller sees as a cancelled scan.
 * The camera preview follows the activity's pause and resume.
 */
package kr.co.priralix.belrario;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import com.journeyapps.barcodescanner.CaptureActivity;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;

import app.styleables.StatusBarStyler;

import com.journeyapps.barcodescanner.BarcodeResult;

public class QRCustomCaptureActivity extends CaptureActivity implements StatusBarStyler {

    private DecoratedBarcodeView barcodeView;

    private void onBarcodeResult(BarcodeResult result) {
        Intent intent = new Intent();
        // "SCAN_RESULT" is the extra that IntentIntegrator.parseActivityResult reads the contents
        // from.
        intent.putExtra("SCAN_RESULT", result.getText());
        setResult(RESULT_OK, intent);
        finish();
    }

    private void onBackClicked(View view) {
        // No setResult here, so the caller gets RESULT_CANCELED with no data, which it treats as a
        // cancelled scan.
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_qr_scanner);
        applyStatusBar(getWindow(), findViewById(R.id.toolbar), 0);

        barcodeView = findViewById(R.id.zxing_barcode_scanner);
        // decodeSingle delivers only the first decoded barcode, so finish runs once.
        barcodeView.decodeSingle(result -> onBarcodeResult(result));

        barcodeView.setStatusText(getString(R.string.scan_promote));

        /* DecoratedBarcodeView 텍스트 아래 여백을 위해 status_text_view Margin Bottom 수정 */
        View statusTextView = barcodeView.getStatusView();
        if (statusTextView != null) {
            // The cast assumes the status view's parent layout gives it margin layout params.
            ViewGroup.MarginLayoutParams marginParams = (ViewGroup.MarginLayoutParams)statusTextView.getLayoutParams();
            // Converts 32 dp to pixels, rounding to the nearest whole pixel: at density 2.625 it
            // is 84.0 + 0.5 = 84.5, cast to 84.
            marginParams.bottomMargin = (int)(32 * getResources().getDisplayMetrics().density + 0.5f);
            statusTextView.setLayoutParams(marginParams);
        }

        findViewById(R.id.btn_left).setOnClickListener(v -> onBackClicked(v));
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stops the camera preview while the screen is hidden; onResume restarts it.
        barcodeView.pause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        barcodeView.resume();
    }
}
