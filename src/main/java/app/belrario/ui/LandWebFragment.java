/*
 * Shows a land-listing search page in a WebView, loaded on first display with the query flag
 * hasGotoMapWithPnus=true. The page drives the app through a "bridge" JavaScript interface. Page
 * scripts can open one or several parcels through the activity's MapNavigator, ask for a reload on
 * the UI thread, or record a view of an item id. A view is sent to the server once per id and
 * remembered in the "hits" preferences. A ConfigWebViewClient, created together with the view,
 * takes a cached search configuration from preferences, deletes it, and passes it to the page's
 * setConfigs function after each page finishes. That client also routes tel: and mailto: links to
 * other apps and replaces a failed main-frame load with a bundled error page.
 */
package app.belrario.ui;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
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

import java.util.Locale;
import java.util.Objects;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import kr.co.priralix.belrario.LandUtil;
import kr.co.priralix.belrario.R;
import kr.co.priralix.belrario.SecretConstants;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Web View를 사용하여 토지 매물 검색 페이지를 화면에 출력하는 Fragment.
 * <br><br>
 * loadPage()를 사용하여 웹페이지를 읽어오는 것은 UI 스레드에서만 가능하다.<br>
 * 저장된 검색 조건을 자바스크립트로 전달하는 점 등을 제외하고는 InfoWebFragment와 거의 동일하다.
 */
public class LandWebFragment extends BaseFragment {

    private WebView webView;

    /**
     * Set once the page has been requested, so later showings do not reload it; only reload() from
     * the page loads it again.
     */
    private boolean loaded = false;

    /**
     * Created in onCreateView and stopped in onDestroyView; only hit() sends requests through it.
     */
    private RequestQueue requestQueue;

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

        title = getString(R.string.title_search);
        View rootView = inflater.inflate(R.layout.fragment_web_search, container, false);
        webView = rootView.findViewById(R.id.web_page);
        // The client reads and deletes the cached configuration when it is constructed, so a view
        // created later only receives a configuration cached after that point.
        webView.setWebViewClient(new ConfigWebViewClient(activity));
        WebSettings settings = webView.getSettings();
        Configuration configuration = getResources().getConfiguration();
        // Follows the system font scale but caps it at 1.25; for example, a fontScale of 1.5 gives
        // 125.
        settings.setTextZoom((int) (100 * Math.min(configuration.fontScale, 1.25f)));
        settings.setJavaScriptEnabled(true);
        settings.setBuiltInZoomControls(false);
        settings.setCacheMode(WebSettings.LOAD_DEFAULT);
        // Lets page scripts call gotoMap, gotoMapWithPnus, hit and reload through the global name
        // "bridge".
        webView.addJavascriptInterface(this, "bridge");
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onJsAlert(WebView view,
                                     String url,
                                     String message,
                                     JsResult result) {
                new MaterialAlertDialogBuilder(view.getContext())
                        .setMessage(message)
                        .setPositiveButton(
                                android.R.string.ok,
                                (dialog, which) -> result.confirm())
                        .setOnCancelListener(dialog -> result.cancel())
                        .create()
                        .show();
                // Returning true keeps the WebView's own alert from showing; the OK button or a
                // cancel releases the page.
                return true;
            }
        });

        // 요청 큐
        requestQueue = Volley.newRequestQueue(activity);

        return rootView;
    }

    @Override
    public void onDestroyView() {
        requestQueue.stop();
        super.onDestroyView();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // BaseFragment's title, keyboard and menu handling runs first, and the page is then loaded
        // on the first switch to visible.
        if (!hidden && !loaded) {
            loadPage();
            loaded = true;
        }
    }

    private void loadPage() {
        if (webView == null)
            return;

        // 페이지 로드
        String url = SecretConstants.landPageUrl + "?hasGotoMapWithPnus=true";
        // The flag tells the page that it may call gotoMapWithPnus.
        webView.loadUrl(url);
    }

    /**
     * 하나의 필지를 지도에서 조회하도록 요청한다.
     *
     * @param json { "pnu": "필지 고유번호" }
     */
    @JavascriptInterface
    public void gotoMap(String json) {
        try {
            JSONObject object = new JSONObject(json);
            // A missing key gives "" and nothing happens; malformed JSON is dropped without a
            // message.
            String pnu = object.optString("pnu");
            if (!pnu.isEmpty()) {
                navigator.openLandDetail(this, pnu);
            }
        } catch (JSONException ignored) {
        }
    }

    /**
     * 여러개의 필지를 지도에서 조회하도록 요청한다.
     *
     * @param json { "pnus": "필지 고유번호 배열" }
     */
    @JavascriptInterface
    public void gotoMapWithPnus(String json) {
        try {
            JSONObject object = new JSONObject(json);
            // A missing or non-array "pnus" gives null, and an empty array is ignored.
            // {"pnus":["A","B"]} passes a two-element array to openLandDetails.
            JSONArray pnus = object.optJSONArray("pnus");
            if (pnus != null && pnus.length() > 0) {
                int size = pnus.length();
                String[] pnuArray = new String[size];
                for (int i = 0; i < size; i++)
                    pnuArray[i] = pnus.getString(i);
                navigator.openLandDetails(this, pnuArray);
            }
        } catch (JSONException ignored) {
        }
    }

    /**
     * 같은 id의 조회는 한 번만 기록하고 서버에 요청을 보낸다.
     *
     * @param json { "id": 조회 대상 id }
     */
    @JavascriptInterface
    public void hit(String json) {
        try {
            JSONObject object = new JSONObject(json);
            // A missing id, or any negative id, ends the call here.
            int id = object.optInt("id", -1);
            if (id < 0)
                return;
            SharedPreferences prefs = activity.getSharedPreferences("hits", Context.MODE_PRIVATE);
            // For id 42 the key is "hit-42".
            String key = String.format(Locale.getDefault(), "hit-%d", id);
            // An id that is already recorded sends nothing, so each id is reported once for as
            // long as the preferences keep its key.
            if (prefs.contains(key))
                return;

            long now = System.currentTimeMillis();
            // The time is stored before the request is queued, and both listeners are null, so the
            // outcome of the POST does not change what is stored.
            prefs.edit().putLong(key, now).apply();
            JSONObject param = new JSONObject();
            param.put("command", "hit");
            param.put("id", id);
            JsonObjectRequest request = new JsonObjectRequest(
                    Request.Method.POST,
                    SecretConstants.hitUrl,
                    param,
                    null,
                    null);
            requestQueue.add(request);
        } catch (JSONException ignored) {
        }
    }

    @JavascriptInterface
    public void reload() {
        // A WebView may only be touched on the UI thread, while bridge methods run on another
        // thread.
        activity.runOnUiThread(this::loadPage);
    }

    private static class ConfigWebViewClient extends WebViewClient {

        /**
         * Null when nothing was cached.
         */
        private final String configJson; /** 캐시된 검색 조건 설정 (JSON) */
        private final Context context;

        public ConfigWebViewClient(Context context) {
            SharedPreferences preferences = context.getSharedPreferences("cached-configs", Context.MODE_PRIVATE);
            configJson = preferences.getString("search-land-sales-constraints", null);
            // The cached entry is removed as soon as it is read, so only this client applies it.
            preferences.edit().remove("search-land-sales-constraints").apply();
            this.context = context;
        }

        @Override
        public void onPageFinished(WebView webView, String s) {
            // Runs after every page that finishes, including reloads, and inserts the JSON as an
            // object literal, so {"a":1} becomes javascript:setConfigs({"a":1}).
            if (configJson != null)
                webView.loadUrl("javascript:setConfigs(" + configJson + ")");
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView webView, WebResourceRequest resourceRequest) {
            Uri uri = resourceRequest.getUrl();
            String scheme = resourceRequest.getUrl().getScheme();
            Objects.requireNonNull(scheme);
            Intent intent;
            // A tel link opens the dialer with the number filled in, and a mailto link opens a
            // mail composer. Returning true stops the WebView from loading them itself.
            if (scheme.equalsIgnoreCase("tel")) {
                intent = new Intent(Intent.ACTION_DIAL, uri);
                LandUtil.startLinkActivity(context, intent);

                return true;
            }

            if (resourceRequest.getUrl().getScheme().equalsIgnoreCase("mailto")) {
                intent = new Intent(Intent.ACTION_SENDTO, uri);
                LandUtil.startLinkActivity(context, intent);

                return true;
            }

            // Every other scheme loads inside the WebView.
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
                // string of the local error page.
                String errorPage = "file:///android_asset/www/error.html?errorCode=" + webResourceError.getErrorCode() + "&errorDescription=" + Uri.encode(String.valueOf(webResourceError.getDescription()));
                view.loadUrl(errorPage);
            } catch (Exception ex) {
                Log.e("error", ex.toString());
            }
        }
    }
}
