/*
 * Hosts a WebView configured from intent extras: a start url, an optional title, an ad flag and
 * whether pull-to-refresh is allowed. The page gets JavaScript, the activity itself as the
 * "bridge" object, and link handling that sends map links back to the map screen through a local
 * broadcast and hands tel, mailto and intent links to other apps. Web file inputs open a system
 * content picker, whose answer is passed back in onActivityResult through the stored
 * filePathCallback. The back key steps through web history before closing.
 */
package kr.co.priralix.belrario;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import java.util.Arrays;

public class WebActivity extends AdBaseActivity {

    protected WebView webView;
    private String url;
    private String title;
    /**
     * Read from the "hasAd" extra in onCreate; the banner is set up only when it is true and no ad
     * has loaded yet.
     */
    protected boolean hasAd = false;
    /**
     * Set by onShowFileChooser and answered in onActivityResult; the WebView needs a value, even
     * null, before it shows another file chooser.
     */
    ValueCallback<Uri[]> filePathCallback = null;

    /**
     * The spinner is cleared right after reload is requested, not when the page finishes.
     */
    private void reloadOnRefresh(SwipeRefreshLayout refreshView) {
        webView.reload();
        refreshView.setRefreshing(false);
    }

    private void setProgressVisible(boolean visible) {
        // The layout may lack a progress view, so a missing one is skipped.
        View progress = findViewById(R.id.progress);
        if (progress != null)
            progress.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * Also called from the JavaScript reload bridge. The spinner shown here is hidden in
     * onPageFinished.
     */
    protected void loadStartUrl() {
        setProgressVisible(true);
        // History is cleared so that back navigation after a restart does not return to pages from
        // before it.
        webView.clearHistory();
        if (url != null)
            webView.loadUrl(url);
    }

    /**
     * Replaces every cookie with a single sid cookie for the domain, taken from the cached auth
     * token, and lets this WebView accept third-party cookies.
     */
    protected void syncCookies(String domain) {
        SharedPreferences authPrefs = getApplicationContext().getSharedPreferences("cached-token", Context.MODE_PRIVATE);
        String sid = authPrefs.getString("auth.token", null);
        CookieManager.getInstance().removeAllCookies(null);
        CookieManager.getInstance().setCookie(domain, "sid=" + sid);
        CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
    }

    /**
     * Sends a local broadcast, seen only by receivers in this app's process, asking the map screen
     * to open the given PNU, then closes this screen.
     */
    protected void gotoMap(String pnu) {
        Intent intent = new Intent("ACTION.PUBLIC");
        intent.putExtra("ACTION", "goto.map.pnu");
        intent.putExtra("PNU", pnu);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        try {
            // Request code 0 is the one onShowFileChooser uses; any other code or a non-OK result
            // answers the callback with null.
            if (requestCode != 0 || resultCode != RESULT_OK) {
                filePathCallback.onReceiveValue(null);
                return;
            }

            // Multiple selections arrive as ClipData, and each item's Uri is passed in order.
            if (intent != null && intent.getClipData() != null && intent.getClipData().getItemCount() > 0) {
                int count = intent.getClipData().getItemCount();
                Uri[] results = new Uri[count];
                for (int i = 0; i < count; i++) {
                    results[i] = intent.getClipData().getItemAt(i).getUri();
                }
                filePathCallback.onReceiveValue(results);
            } else if (intent != null && intent.getData() != null) {
                // A single pick arrives in getData, which parseResult turns into a one-element
                // array.
                filePathCallback.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(resultCode, intent));
            } else {
                filePathCallback.onReceiveValue(null);
            }

            filePathCallback = null;
        } catch (Exception e) {
            // Any failure while answering the callback is logged and otherwise ignored.
            Log.d(WebActivity.class.getName(), "Error:" + e.getMessage());
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        url = getIntent().getStringExtra("url");
        title = getIntent().getStringExtra("title");
        if (title != null) {
            // An explicit title wins; without one, onPageFinished uses the page's own title.
            setTitle(title);
        }
        hasAd = getIntent().getBooleanExtra("hasAd", false);
        setContentView(R.layout.activity_web);

        applyStatusBar(getWindow(), findViewById(R.id.toolbar), getColor(R.color.separator));

        final SwipeRefreshLayout refreshView = findViewById(R.id.swipe_refresh_layout);
        if (getIntent().getBooleanExtra("refreshable", false)) {
            refreshView.setOnRefreshListener(() -> reloadOnRefresh(refreshView));
        } else {
            refreshView.setRefreshing(false);
            refreshView.setEnabled(false);
        }

        if (hasAd && !GlobalApplication.getAdLoaded()) {
            initBanner(getString(R.string.bInterstitial));
            enableAd();
        }

        webView = findViewById(R.id.webView);
        // The system font scale is capped at 1.25 before it becomes a percentage: 1.5 gives 125,
        // and 0.85 gives 85.
        webView.getSettings().setTextZoom((int)(Math.min(getResources().getConfiguration().fontScale, 1.25f) * 100));
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setBuiltInZoomControls(false);

        // Only methods marked @JavascriptInterface, here reload, can be called from page scripts
        // as bridge.reload().
        webView.addJavascriptInterface(this, "bridge");
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                if (title == null) {
                    setTitle(view.getTitle());
                }
                setProgressVisible(false);

                // Tells the page through its setSubscription function once an ad has loaded.
                if (GlobalApplication.getAdLoaded()) {
                    webView.loadUrl("javascript:setSubscription(true)");
                }
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                Uri uri = request.getUrl();
                if (uri == null)
                    return false;

                if ("map".equals(uri.getScheme()) && "localhost".equals(uri.getHost())) {
                    String pnu = uri.getQueryParameter("pnu");
                    if (pnu != null) {
                        gotoMap(pnu);
                        return true;
                    }
                }
                else if (uri.getScheme().equalsIgnoreCase("tel")) {
                    Intent intent = new Intent(Intent.ACTION_DIAL, uri);
                    // Dial and mail links leave the WebView and go to other apps through
                    // LandUtil.startLinkActivity.
                    LandUtil.startLinkActivity(WebActivity.this, intent);
                    return true;
                } else if (uri.getScheme().equalsIgnoreCase("mailto")) {
                    final Intent emailIntent = new Intent(Intent.ACTION_SENDTO, uri);
                    LandUtil.startLinkActivity(WebActivity.this, emailIntent);
                    return true;
                } else if (uri.getScheme().equalsIgnoreCase("intent")) {
                    Intent intent;
                    try {
                        intent = Intent.parseUri(uri.toString(), Intent.URI_INTENT_SCHEME);
                        if (intent != null) {
                            // Adding the browsable category and clearing component and selector
                            // means the intent can resolve only to activities that accept
                            // browsable implicit intents. Removing the grant flags stops it from
                            // carrying URI permissions.
                            intent.addCategory(Intent.CATEGORY_BROWSABLE);
                            intent.setComponent(null);
                            intent.setSelector(null);
                            intent.setFlags(intent.getFlags()
                                    & ~(Intent.FLAG_GRANT_READ_URI_PERMISSION
                                    | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                                    | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION
                                    | Intent.FLAG_GRANT_PREFIX_URI_PERMISSION));
                            PackageManager packageManager = WebActivity.this.getPackageManager();
                            ResolveInfo resolveInfo = packageManager.resolveActivity(intent, 0);
                            if (resolveInfo != null) {
                                WebActivity.this.startActivity(intent);
                                return true;
                            } else {
                                // When no app handles the intent, its browser_fallback_url extra,
                                // if any, is loaded in this WebView instead.
                                String fallbackUrl = intent.getStringExtra("browser_fallback_url");
                                if (fallbackUrl != null) {
                                    view.loadUrl(fallbackUrl);
                                    return true;
                                }
                            }
                        }
                    } catch (Exception e) {
                        // Parse and launch errors are logged, and the link then goes to the
                        // WebView through the final return false.
                        Log.e("WebActivity", "Error processing intent scheme", e);
                    }
                }
                return false; // Allows the WebView to handle the URL normally
            }
        });

        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
                // Returning false while finishing leaves the alert to the WebView's default
                // handling rather than showing a dialog on a closing activity.
                if (WebActivity.this.isFinishing())
                    return false;

                new MaterialAlertDialogBuilder(view.getContext(), R.style.CustomAlertMaterialDialog)
                        .setTitle(R.string.WebActivity_AlertDialog_Title)
                        .setMessage(message)
                        .setPositiveButton(R.string.DialogConfirmButtonTitle, (DialogInterface dialog, int which) -> {
                            // The page's script waits until the alert result is confirmed or
                            // cancelled, so both the button and cancelling the dialog must answer
                            // it.
                            result.confirm();
                        })
                        .setOnCancelListener(dialog -> result.cancel())
                        .create()
                        .show();
                return true;
            }

            @Override
            public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePath, FileChooserParams fileChooserParams) {
                filePathCallback = filePath;
                Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                // A file input without an accept attribute passes one empty type.
                if (fileChooserParams.getAcceptTypes() != null && fileChooserParams.getAcceptTypes().length > 0
                        && !fileChooserParams.getAcceptTypes()[0].isEmpty()) {
                    String[] accepts = fileChooserParams.getAcceptTypes();
                    intent.setType(accepts[0]);
                    if (accepts.length > 1)
                        intent.putExtra(Intent.EXTRA_MIME_TYPES, Arrays.copyOfRange(accepts, 1, accepts.length));
                } else {
                    intent.setType("*/*");
                }
                intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, fileChooserParams.getMode() == FileChooserParams.MODE_OPEN_MULTIPLE);
                // Request code 0 ties the picker's answer to the check in onActivityResult.
                startActivityForResult(intent, 0);
                return true;
            }
        });

        loadStartUrl();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            switch (keyCode) {
                case KeyEvent.KEYCODE_BACK:
                    // Back walks the WebView history first and closes the screen only when no
                    // earlier page exists; the key is consumed either way.
                    if(webView.canGoBack()){
                        webView.goBack();
                    }else{
                        finish();
                    }
                    return true;
            }

        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The toolbar's up button closes the screen directly, without walking web history.
            case android.R.id.home:
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * JavaScript 에서 bridge 인터페이스를 통해 시작 페이지를 다시 불러오기 위한 메서드
     */
    @JavascriptInterface
    public void reload() {
        // Bridge calls arrive on a background thread, while WebView methods must run on the UI
        // thread, so the reload is posted there.
        runOnUiThread(() -> loadStartUrl());
    }
}
