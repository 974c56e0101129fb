/*
 * Shows one information web page in a WebView and loads it the first time the fragment becomes
 * visible, not when its view is created. The page calls back into the app through a JavaScript
 * interface named "bridge": it can ask the host activity, through the MapNavigator taken in
 * onAttach, to open one parcel, or it can ask for a reload. Reloads are posted to the UI thread
 * because bridge methods are called on a WebView background thread. JavaScript alerts appear as
 * Material dialogs, and a failed main-frame load is replaced by a bundled error page that carries
 * the error code and description.
 */
package app.belrario.ui;

import android.content.Context;
import android.content.res.Configuration;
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

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import kr.co.priralix.belrario.R;
import kr.co.priralix.belrario.SecretConstants;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Web View를 사용하여 정보 페이지를 화면에 출력하는 Fragment 이다.
 * <br /><br />
 * loadPage()를 사용하여 웹페이지를 읽어오는 것은 UI 스레드에서만 가능하다.
 */
public class InfoWebFragment extends BaseFragment {

    private WebView webView;

    /**
     * Set once the page has been requested, so hiding and showing the fragment again does not
     * reload it; after that only reload() from the page loads it again.
     */
    private boolean loaded = false;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // A host that does not implement MapNavigator is accepted without error, and navigator
            // is left as it was.
            navigator = (MapNavigator) context;
        } catch (ClassCastException ignored) {
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Set here so that BaseFragment.updateTitle shows this title when onHiddenChanged reports
        // the fragment visible.
        title = getString(R.string.title_info);
        View rootView = inflater.inflate(R.layout.fragment_web_info, container, false);
        webView = rootView.findViewById(R.id.web_page);
        webView.setWebViewClient(new ErrorAwareWebViewClient(activity));
        WebSettings settings = webView.getSettings();
        Configuration configuration = getResources().getConfiguration();
        // Follows the system font scale but caps it at 1.25, so a fontScale of 1.0 gives 100 and a
        // fontScale of 1.5 gives 125.
        settings.setTextZoom((int) (100 * Math.min(configuration.fontScale, 1.25f)));
        settings.setJavaScriptEnabled(true);
        settings.setBuiltInZoomControls(false);
        settings.setCacheMode(WebSettings.LOAD_DEFAULT);
        // Lets page scripts call this fragment's @JavascriptInterface methods (gotoMap, reload)
        // through the global name "bridge"; this only works because JavaScript is enabled above.
        webView.addJavascriptInterface(this, "bridge");
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onJsAlert(WebView view,
                                     String url,
                                     String message,
                                     JsResult result) {
                new MaterialAlertDialogBuilder(view.getContext(), R.style.AlertDialogTheme)
                        .setMessage(message)
                        .setPositiveButton(
                                android.R.string.ok,
                                (dialog, which) -> result.confirm())
                        .setOnCancelListener(dialog -> result.cancel())
                        .create()
                        .show();
                // Returning true tells the WebView this alert is handled here. result.confirm()
                // from the OK button, or result.cancel() when the alert is dismissed, releases the
                // page.
                return true;
            }
        });
        return rootView;
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // BaseFragment's handling of the title, keyboard and menu runs first, and the page is then
        // loaded on the first switch to visible.
        if (!hidden && !loaded) {
            loadPage();
            loaded = true;
        }
    }

    private void loadPage() {
        // Before onCreateView has created the WebView there is nothing to load into.
        if (webView == null)
            return;

        // 페이지 로드
        String url = SecretConstants.infoUrl;
        webView.loadUrl(url);
    }

    /**
     * 자바스크립트 서브루틴에 의해 선택한 필지를 지도 프래그먼트에 전달한다.
     *
     * @param json { "pnu": "필지 고유번호" }
     */
    @JavascriptInterface
    public void gotoMap(String json) {
        try {
            // Malformed JSON is dropped without a message. optString returns "" for a missing key,
            // so {"pnu":"123"} opens parcel 123 and {} does nothing.
            JSONObject object = new JSONObject(json);
            String pnu = object.optString("pnu");
            if (!pnu.isEmpty()) {
                navigator.openLandDetail(this, pnu);
            }
        } catch (JSONException ignored) {
        }
    }

    @JavascriptInterface
    public void reload() {
        // A WebView may only be touched on the UI thread, while bridge methods run on another
        // thread.
        activity.runOnUiThread(this::loadPage);
    }

    private static class ErrorAwareWebViewClient extends WebViewClient {

        public ErrorAwareWebViewClient(Context activity) {
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView webView, WebResourceRequest resourceRequest) {
            // Returning false lets the WebView load every link itself instead of passing it to
            // another app.
            return false;
        }

        @Override
        public void onReceivedError(@NonNull WebView view,
                                    @NonNull WebResourceRequest webResourceRequest,
                                    @NonNull WebResourceError webResourceError) {
            // Only the page itself failing shows the error page; a failed image or script leaves it.
            if (!webResourceRequest.isForMainFrame())
                return;
            try {
                // The description is URL-encoded so that spaces or '&' cannot break the query
                // string; "host not found" becomes "host%20not%20found".
                String errorPage = "file:///android_asset/www/error.html?errorCode=" + webResourceError.getErrorCode() + "&errorDescription=" + Uri.encode(String.valueOf(webResourceError.getDescription()));
                view.loadUrl(errorPage);
            } catch (Exception ex) {
                // A failure to show the error page is only logged, and the WebView keeps whatever
                // it displays.
                Log.e("error", ex.toString());
            }
        }
    }
}
