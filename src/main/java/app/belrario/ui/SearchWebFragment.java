/*
 * Hosts a WebView with the transaction search page, loaded the first time the fragment is shown.
 * Page alerts appear as app dialogs, and main-frame errors are replaced by a bundled error page.
 * Page script calls send through the "bridge" object with its search state as JSON. That text is
 * cached in the "cached-configs" preferences and, when it has a "pnu" field, opens a detail view.
 * When the view is built again, ConfigWebViewClient takes the cached text once, deletes it, and
 * passes it to the page's setConfigs after each page load, so earlier search conditions come back.
 */
package app.belrario.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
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

public class SearchWebFragment extends BaseFragment {

    /**
     * Prevents a reload on later hide and show cycles, so the page keeps the state the user
     * entered.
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
        title = getString(R.string.title_search_detail);
        View rootView = inflater.inflate(R.layout.search_transactions, container, false);

        webView = rootView.findViewById(R.id.webview);
        // Building this client reads and clears the cached constraints, so each creation of the
        // view uses up one cached search.
        webView.setWebViewClient(new ConfigWebViewClient(activity));

        WebSettings webSettings = webView.getSettings();

        // 글자 크기가 폰트 크기와 함께 커져서 애플리케이션 UI가 망가지는 문제가 있다.
        // 여기서는 폰트 크기를 최대 1.25배로 제한한다.
        int fontScale = 100;
        float systemFontScale = getResources().getConfiguration().fontScale;
        // The compound assignment truncates to int: 1.1 gives 110, 0.85 gives 85, and any scale
        // above 1.25 gives 125.
        fontScale *= Math.min(systemFontScale, 1.25f);
        webSettings.setTextZoom(fontScale);

        webSettings.setJavaScriptEnabled(true);
        webSettings.setBuiltInZoomControls(false);
        webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);

        // Page script reaches the @JavascriptInterface methods reload and send as window.bridge.
        webView.addJavascriptInterface(this, "bridge");
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
                // Returning true below makes the app own the alert. The page's script waits until
                // confirm runs from OK, or cancel runs when the dialog is dismissed.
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

        webView.loadUrl(SecretConstants.SEARCH_TRANSACTIONS_URL);
    }

    @JavascriptInterface
    public void reload() {
        // Called on a WebView background thread, so the load is posted to the UI thread.
        activity.runOnUiThread(this::loadInitialPage);
    }

    @JavascriptInterface
    public void send(String data) {
        // 다음에 페이지를 만들 때 조건을 복원할 수 있도록 보낸 데이터를 캐시해 둔다.
        SharedPreferences cache = activity.getSharedPreferences("cached-configs", Context.MODE_PRIVATE);
        // The text is cached before parsing, so even text that is not valid JSON is stored and is
        // later passed to setConfigs.
        cache.edit()
                .putString("search-transactions-constraints", data)
                .apply();

        try {
            JSONObject jsonObject = new JSONObject(data);

            // Only an object with a "pnu" field opens the detail view. Other objects are only
            // cached, and malformed text is ignored after caching.
            if (jsonObject.has("pnu")) {
                String pnu = jsonObject.getString("pnu");

                navigator.openLandDetail(this, pnu);
            }
        } catch (JSONException ex) {
            // ignore
        }
    }

    private static class ConfigWebViewClient extends WebViewClient {

        /**
         * Null when nothing was cached. In that case onPageFinished injects nothing.
         */
        private final String constraints;

        @Override
        public boolean shouldOverrideUrlLoading(final WebView view, final WebResourceRequest request) {
            return false;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // Runs after every finished load, including the error page, with the same cached value
            // each time.
            if (constraints != null) {
                // The cached text is inserted unquoted, so the page evaluates it as a JavaScript
                // literal, e.g. {"pnu":"1"} becomes setConfigs({"pnu":"1"}).
                view.loadUrl("javascript:setConfigs(" + constraints + ")");
            }
        }

        public ConfigWebViewClient(Context context) {
            // The value is removed as soon as it is read. A later client finds nothing unless send
            // stored new text in between.
            SharedPreferences cache = context.getSharedPreferences("cached-configs", Context.MODE_PRIVATE);

            constraints = cache.getString("search-transactions-constraints", null);
            cache.edit()
                    .remove("search-transactions-constraints")
                    .apply();
        }

        @Override
        public void onReceivedError(final WebView view, final WebResourceRequest request, final WebResourceError error) {
            // Only the page itself failing shows the error page; a failed image or script leaves it.
            if (!request.isForMainFrame())
                return;
            try {
                int errorCode = error.getErrorCode();
                CharSequence description = error.getDescription();

                // The description is URL-encoded for the query string, e.g. "Host not found"
                // becomes "Host%20not%20found".
                view.loadUrl("file:///android_asset/www/error.html?errorCode=" + errorCode + "&errorDescription=" + Uri.encode(String.valueOf(description)));
            } catch (Exception e) {
                Log.e("error", e.toString());
            }
        }
    }
}
