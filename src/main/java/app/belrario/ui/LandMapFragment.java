/*
 * Hosts a WebView that loads the page from pageUrl the first time the fragment is shown, and lets
 * the page's script call back through the "bridge" object. Alerts from the page appear as app
 * dialogs. A load error for the main frame replaces the page with a bundled error page. Script can
 * ask for a reload, or pass JSON with a "pnu" field that the navigator uses to open a detail view.
 * pageUrl and pageTitle are protected, so a subclass can reuse the whole setup for another page.
 */
package app.belrario.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import kr.co.priralix.belrario.R;
import kr.co.priralix.belrario.SecretConstants;

import org.json.JSONException;
import org.json.JSONObject;

public class LandMapFragment extends BaseFragment {

    /**
     * Set after the first visible load, so later hide and show cycles keep the current page
     * instead of reloading it.
     */
    private boolean initialPageLoaded = false;
    @SuppressLint("SetJavaScriptEnabled")
    private WebView webView;

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        try {
            navigator = (MapNavigator) context;
        } catch (ClassCastException ex) {
            // ignore
        }
    }

    @Nullable
    @Override
    @SuppressLint("SetJavaScriptEnabled")
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.webview, container, false);

        webView = rootView.findViewById(R.id.webview);
        webView.setWebViewClient(new ErrorViewClient(activity));

        WebSettings webSettings = webView.getSettings();

        // 글자 크기가 폰트 크기와 함께 커져서 애플리케이션 UI가 망가지는 문제가 있다.
        // 여기서는 폰트 크기를 최대 1.25배로 제한한다.
        int fontScale = 100;
        float systemFontScale = getResources().getConfiguration().fontScale;
        // The compound assignment narrows the float product back to int. A system scale of 1.1
        // gives 110, 0.85 gives 85, and 1.5 is capped to 125.
        fontScale *= Math.min(systemFontScale, 1.25f);
        webSettings.setTextZoom(fontScale);

        webSettings.setJavaScriptEnabled(true);
        webSettings.setBuiltInZoomControls(false);
        webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);

        // Only the @JavascriptInterface methods, reload and gotoMap, are callable from page script
        // as window.bridge.
        webView.addJavascriptInterface(this, "bridge");
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
                // Returning true means the app owns the alert. The page's script stays blocked in
                // alert() until result.confirm() runs from the OK button, or result.cancel() when
                // the alert is dismissed.
                new MaterialAlertDialogBuilder(view.getContext(), R.style.CompatAlertDialog)
                        .setMessage(message)
                        .setPositiveButton(android.R.string.ok, (dialog, which) -> result.confirm())
                        .setOnCancelListener(dialog -> result.cancel())
                        .create()
                        .show();

                return true;
            }
        });

        return rootView;
    }

    @Override
    protected void updateTitle() {
        // Reads the title from pageTitle, so a subclass changes it there; nothing is done while
        // activity is null.
        if (activity != null) {
            activity.setTitle(pageTitle());
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);

        // Load the page only the first time the fragment becomes visible.
        if (!hidden && !initialPageLoaded) {
            loadInitialPage();
            initialPageLoaded = true;
        }
    }

    private void loadInitialPage() {
        if (webView == null) {
            return;
        }

        webView.loadUrl(pageUrl());
    }

    /** The page this fragment shows, and its title; the other pages of the site override both. */
    protected String pageUrl() {
        return SecretConstants.LAND_MAP_URL;
    }

    protected int pageTitle() {
        return R.string.title_land_map;
    }

    @JavascriptInterface
    public void reload() {
        // Bridge calls arrive on a WebView background thread, and the WebView must be used from
        // the UI thread, so the load is posted there.
        activity.runOnUiThread(this::loadInitialPage);
    }

    @JavascriptInterface
    public void gotoMap(String pnuString) {
        // Expects the text of a JSON object. optString gives "" when "pnu" is missing, so such
        // calls and malformed JSON do nothing.
        try {
            JSONObject pnu = new JSONObject(pnuString);
            String id = pnu.optString("pnu");

            if (!id.isEmpty()) {
                navigator.openLandDetail(this, id);
            }
        } catch (JSONException err) {
            // ignore
        }
    }

    /**
     * Returning false from shouldOverrideUrlLoading lets the WebView itself load every link,
     * keeping navigation inside it.
     */
    private static class ErrorViewClient extends WebViewClient {

        @Override
        public boolean shouldOverrideUrlLoading(final WebView view, final WebResourceRequest request) {
            return false;
        }

        public ErrorViewClient(Context context) {
        }

        @Override
        public void onReceivedError(final WebView view, final WebResourceRequest request, final WebResourceError error) {
            // Only the page itself failing shows the error page; a failed image or script leaves it.
            if (!request.isForMainFrame())
                return;
            try {
                int errorCode = error.getErrorCode();
                CharSequence description = error.getDescription();

                // The description is URL-encoded so that it survives as a query value, e.g. "Host
                // not found" becomes "Host%20not%20found".
                view.loadUrl("file:///android_asset/www/error.html?errorCode=" + errorCode + "&errorDescription=" + Uri.encode(String.valueOf(description)));
            } catch (Exception e) {
                Log.e("error", e.toString());
            }
        }
    }
}
