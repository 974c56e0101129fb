/*
 * Shows the details of one land parcel in a WebView and links the page's JavaScript to native
 * actions. loadArguments stores the parcel identifiers from a Bundle, and reloadWebPage resolves
 * the user id through KakaoAuthHelper before it loads the page URL. The page calls back through
 * the "bridge" interface to reload, move the map, save favorites, open chats or ask for analysis
 * content. When GlobalApplication.getAdLoaded() is false, analysis views are limited by a reward
 * count stored in SharedPreferences, and watching a rewarded interstitial ad refills that count.
 * Login and sale-registration results return through two activity-result launchers and are passed
 * back to the page as javascript: URLs.
 */
package app.belrario.ui;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.OnUserEarnedRewardListener;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.ads.rewardedinterstitial.RewardedInterstitialAd;
import com.google.android.gms.ads.rewardedinterstitial.RewardedInterstitialAdLoadCallback;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.kakao.sdk.share.ShareClient;
import com.kakao.sdk.share.model.SharingResult;
import com.kakao.sdk.template.model.Content;
import com.kakao.sdk.template.model.FeedTemplate;
import com.kakao.sdk.template.model.Link;

import app.model2.Conversation;
import app.model2.MessageDraft;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import kotlin.Unit;

import kr.co.priralix.belrario.ChatRoomActivity;
import kr.co.priralix.belrario.GlobalApplication;
import kr.co.priralix.belrario.KakaoAuthHelper;
import kr.co.priralix.belrario.LandSaleActivity;
import kr.co.priralix.belrario.LandUtil;
import kr.co.priralix.belrario.LoginActivity;
import kr.co.priralix.belrario.POIsActivity;
import kr.co.priralix.belrario.R;
import kr.co.priralix.belrario.SecretConstants;
import kr.co.priralix.belrario.SecureConstants;
import kr.co.priralix.belrario.TerrainActivity;
import kr.co.priralix.belrario.WebActivity;

import tasks.TerrainDownloadTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LandDetailFragment extends BaseFragment implements OnUserEarnedRewardListener
{
    public static final String TAG = "LandDetailFragment";

    private WebView webView;
    /**
     * Holds the most recently started terrain download so the task object stays referenced after
     * runTerrainTask returns.
     */
    private TerrainDownloadTask terrainTask;
    /**
     * Identifiers of the parcel on display, filled by loadArguments; pnu also serves as the
     * favorites key and as a query parameter for the page, sharing and POIs.
     */
    private String pnu, jibun, addr, geometry;

    /**
     * Cleared by the page through lockLandSale to hide the register menu item; nothing in this
     * class sets it back to true.
     */
    private boolean landSaleEnabled = true;
    /**
     * The one loaded rewarded ad, or null when none is ready; it is reset to null after each show
     * attempt because a shown ad is not reused.
     */
    private RewardedInterstitialAd interstitialAd;

    /**
     * FID of the parcel last loaded, compared in loadArguments to skip repeats and used as the
     * title of the terrain download request.
     */
    private String fid;

    /**
     * Registered on local "ACTION.PUBLIC" broadcasts in onCreateView and removed in onDestroy;
     * only the action equal to TerrainActivity.TAG opens TerrainActivity, and the analytics and
     * favorites actions this fragment sends on the same filter are ignored here.
     */
    private final BroadcastReceiver actionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            String action = intent.getStringExtra("ACTION");
            if (action == null) return;

            if (action.equals(TerrainActivity.TAG)) {
                Intent i = new Intent(context, TerrainActivity.class);
                startActivity(i);
            }
        }
    };

    /**
     * registerForActivityResult has to run before the fragment is created, which is why both
     * launchers are field initializers rather than being set up in onCreateView.
     */
    private final ActivityResultLauncher<Intent> loginLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            (ActivityResult result) -> {
                onLoginResult(result);
            });

    private final ActivityResultLauncher<Intent> salesLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            (ActivityResult result) -> {
                onSalesResult(result);
            });


    /**
     * RESULT_OK and 1001 both count as success; 1001 is the code onRegisterChecked puts in the
     * RESULT_CODE extra, so on that code the user id is first sent to the page and registration
     * then resumes through checkUserForRegister.
     */
    private void onLoginResult(final ActivityResult result) {
        if (result.getResultCode() == Activity.RESULT_OK || result.getResultCode() == 1001) {
            fetchUserId();
            if (result.getResultCode() == 1001) {
                checkUserForRegister();
            }
        } else {
            Toast.makeText(activity,
                    "로그인에 실패했습니다.", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * RESULT_OK means a new listing was created and 110 means the parcel joined an existing
     * listing from the "필지추가" button; both make the page refresh its sale section through
     * refreshLandSale().
     */
    private void onSalesResult(final ActivityResult result) {
        if (result.getResultCode() == Activity.RESULT_OK) {
            Toast.makeText(activity, "매물이 등록되었습니다.", Toast.LENGTH_LONG).show();
            webView.loadUrl("javascript:refreshLandSale();");
        } else if (result.getResultCode() == 110) {
            Toast.makeText(activity, "필지가 기존 매물에\n추가되었습니다.", Toast.LENGTH_LONG).show();
            webView.loadUrl("javascript:refreshLandSale();");
        } else {
            Toast.makeText(activity, "매물이 등록되지 않았습니다.", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Kotlin callback from KakaoAuthHelper.isTokenValid, so it returns Unit; a valid token does
     * nothing, and only a missing login opens LoginActivity, whose result onLoginResult handles.
     */
    private Unit onLoginChecked(Boolean isLoggedIn) {
        if (!isLoggedIn) {
            Intent intent = new Intent(activity, LoginActivity.class);
            intent.putExtra("DESC", "로그인하지 않으면 진행할 수 없습니다.");
            loginLauncher.launch(intent);
        }
        return Unit.INSTANCE;
    }

    /**
     * On success it starts the intent carried by the SharingResult and logs its warning and
     * argument messages; on error it shows a toast and logs the throwable.
     */
    private Unit handleShareResult(SharingResult sharingResult, Throwable error) {
        if (error != null) {
            Toast.makeText(activity, "카카오톡 전송에 실패했습니다.", Toast.LENGTH_LONG).show();
            Log.e(TAG, "Failed to send Kakao Link: ", error);
        } else if (sharingResult != null) {
            activity.startActivity(sharingResult.getIntent());
            Log.w(TAG, "Warning Msg: " + sharingResult.getWarningMsg());
            Log.w(TAG, "Argument Msg: " + sharingResult.getArgumentMsg());
        }
        return null;
    }

    /**
     * A logged-in user goes straight to the registration dialog. Otherwise login is started with
     * RESULT_CODE 1001 so that onLoginResult continues registration after a successful login.
     */
    private Unit onRegisterChecked(Boolean isLoggedIn) {
        if (isLoggedIn) {
            try {
                checkUserForRegister();
            } catch (Exception ex) {
                Toast.makeText(activity, "필지를 추가할 수 없습니다.", Toast.LENGTH_LONG).show();
            }
        } else {
            Intent intent = new Intent(activity, LoginActivity.class);
            intent.putExtra("RESULT_CODE", 1001);
            intent.putExtra("DESC", "로그인하지 않으면 매물을 등록할 수 없습니다.");
            loginLauncher.launch(intent);
        }
        return Unit.INSTANCE;
    }

    /**
     * Shows nothing when userId is zero or negative. Both the "등록" and "필지추가" buttons launch the
     * same Intent with PNU, UID and hasAd; the neutral listener first adds SUB_ACTION and title
     * extras to it.
     */
    private Unit showRegisterDialog(Long userId) {
        if (userId > 0) {
            String msg = "[등록]을 누르면 등록화면으로 이동합니다.\n[필지추가]를 누르면 기존 매물에 추가됩니다.";
            msg += "\n등록 후 마이페이지에서 삭제할 수 있습니다.";
            MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(
                    activity, R.style.AlertDialogCustom);
            builder.setTitle("매물 등록을 시작할까요?");
            builder.setMessage(msg);
            builder.setCancelable(false);

            Intent intent = new Intent(activity, LandSaleActivity.class);
            intent.putExtra("PNU", pnu);
            intent.putExtra("UID", userId);
            intent.putExtra("hasAd", true);
            builder.setPositiveButton("등록", (DialogInterface dialog, int which) -> {
                startSalesRegistration(intent, dialog, which);
            });
            // The listener changes the shared intent only when clicked, so the positive button
            // still launches it without the sub-action extras.
            builder.setNeutralButton("필지추가", new SubActionListener(this, intent));
            builder.setNegativeButton("취소", null);
            builder.show();
        }
        return Unit.INSTANCE;
    }

    private void startSalesRegistration(Intent intent,
                                        DialogInterface dialog, int which) {
        salesLauncher.launch(intent);
    }

    /**
     * A static nested class that keeps an explicit fragment reference; being nested, it can reach
     * the private salesLauncher.
     */
    static class SubActionListener implements DialogInterface.OnClickListener {
        final LandDetailFragment fragment;
        final Intent intent;

        SubActionListener(LandDetailFragment fragment, Intent intent) {
            this.fragment = fragment;
            this.intent = intent;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            intent.putExtra("SUB_ACTION", true);
            intent.putExtra("title", "필지추가");

            fragment.salesLauncher.launch(intent);
        }
    };

    /**
     * Views still left from the last reward, stored under "cached-ad-configs"; 0 when no reward
     * has been earned yet.
     */
    private int getRewardCount() {
        return activity.getSharedPreferences("cached-ad-configs", Context.MODE_PRIVATE).getInt("ad_reward_count", 0);
    }

    /**
     * Reward amount of the last loaded ad, shown in the ad prompt; 5 until an ad has loaded and
     * setRewardSize has stored its amount.
     */
    private int getRewardSize() {
        return activity.getSharedPreferences("cached-ad-configs", Context.MODE_PRIVATE).getInt("ad_reward_size", 5);
    }

    private void setRewardCount(int count) {
        activity.getSharedPreferences("cached-ad-configs", Context.MODE_PRIVATE)
                .edit()
                .putInt("ad_reward_count", count)
                .apply();
    }

    private void setRewardSize(int size) {
        activity.getSharedPreferences("cached-ad-configs", Context.MODE_PRIVATE)
                .edit()
                .putInt("ad_reward_size", size)
                .apply();
    }

    /**
     * Null bundles, a missing FID and the FID already on display all return early, so repeated
     * calls for the same parcel do not reload the page. pnu is assigned before the jibun fallback
     * because toLotNumber derives the lot number from it.
     */
    public void loadArguments(Bundle args) {
        if (args == null) return;

        String fid = args.getString("FID");
        if (fid == null || fid.equals(this.fid)) return;

        this.fid = fid;
        this.pnu = args.getString("PNU");

        jibun = LandUtil.expandAbbreviations(args.getString("JIBUN"));
        // An empty or missing JIBUN is rebuilt from the PNU; any exception from that conversion
        // leaves a fixed "no lot number" label.
        if (jibun == null || jibun.isEmpty()) {
            try {
                jibun = LandUtil.toLotNumber(pnu);
            } catch (Exception ex) {
                jibun = "지번정보없음";
            }
        }
        addr = args.getString("ADDR");
        geometry = args.getString("GEOMETRY");
        title = jibun;
        // menu is null until the options menu exists; the favorites item is disabled when pnu is
        // already a key in "favorites", the same key saveAsFavorite writes.
        if (menu != null) {
            SharedPreferences pref = activity.getSharedPreferences("favorites", Context.MODE_PRIVATE);
            menu.findItem(R.id.menu_favorites).setEnabled(!pref.contains(pnu));
        }

        reloadWebPage();
    }

    /**
     * Callback for getTokenExpiry. The base URL secret12 gets the pnu and the fixed feature flags,
     * and a user parameter is added only for a positive id, e.g. userId 42 ends the URL with
     * "&hasEum=true&user=42", while 0 leaves it off.
     */
    private Unit loadLandSaleUrl(Long userId) {
        String url = String.format("%s?pnu=%s&feedable=true&hasGotoMapWithPnus=true", SecretConstants.secret12, pnu);
        url += "&channelable=true";
        url += "&hasEum=true";

        if (userId > 0) {
            url = String.format(Locale.getDefault(), "%s&user=%d", url, userId);
        }
        webView.loadUrl(url);
        return Unit.INSTANCE;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        menuRes = R.menu.search_context_menu;
        menuGroupId = R.id.land_detail_menu_group;

        View v = inflater.inflate(R.layout.fragment_land_detail, container, false);

        if (!GlobalApplication.getAdLoaded()) {
            loadRewardedAd(false);
        }

        webView = v.findViewById(R.id.webview);
        WebSettings webSettings = webView.getSettings();
        // Follows the system font scale but caps it at 1.25, e.g. a scale of 1.3 gives a zoom of
        // 125 and 0.85 gives 85.
        int textScale = (int)(100 * Math.min(getResources().getConfiguration().fontScale, 1.25F));
        webSettings.setTextZoom(textScale);
        webSettings.setJavaScriptEnabled(true);
        webSettings.setBuiltInZoomControls(false);

        // Exposes this fragment's @JavascriptInterface methods to the page as window.bridge; the
        // favorites menu action calls window.bridge.saveAsFavorite by that name.
        webView.addJavascriptInterface(this, "bridge");
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            }

            // Each navigation is first broadcast as an analytics event. tel and mailto links go to
            // the dialer or mail app, "withbrowser" links leave the WebView, links on the land
            // sale host load in place, and other http(s) links open in an external viewer.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                final Uri url = request.getUrl();
                if (url == null) return false;

                // Log the selected link as an analytics event
                Intent intent = new Intent("ACTION.PUBLIC");
                intent.putExtra("ACTION", "firebase.log.event");
                intent.putExtra("NAME", "select_url");
                Bundle params = new Bundle();
                params.putString("origin", "land_detail_info");
                params.putString("url", url.toString());
                params.putString("pnu", pnu);
                intent.putExtra("PARAMS", params);
                LocalBroadcastManager.getInstance(activity).sendBroadcast(intent);

                // Dialing and mail are handed to LandUtil.startLinkActivity; returning true stops
                // the WebView from loading the URL itself.
                if (url.getScheme().equalsIgnoreCase("tel")) {
                    Intent dialIntent = new Intent(Intent.ACTION_DIAL, url);
                    LandUtil.startLinkActivity(activity, dialIntent);
                    return true;
                } else if (url.getScheme().equalsIgnoreCase("mailto")) {
                    Intent mailIntent = new Intent(Intent.ACTION_SENDTO, url);
                    LandUtil.startLinkActivity(activity, mailIntent);
                    return true;
                }

                // The match is on the whole URL string, so "withbrowser" in the path or the query
                // both count; one fixed https host opens in WebActivity with the eum_title string
                // and all others go to ACTION_VIEW.
                if (url.toString().contains("withbrowser")) {
                    if ("https".equalsIgnoreCase(url.getScheme())
                            && "www.eum.go.kr".equalsIgnoreCase(url.getHost())) {
                        Intent webIntent = new Intent(activity, WebActivity.class);
                        webIntent.putExtra("url", url.toString());
                        webIntent.putExtra("title", getString(R.string.eum_title));
                        view.getContext().startActivity(webIntent);
                    } else {
                        Intent browserIntent = new Intent(Intent.ACTION_VIEW, request.getUrl());
                        view.getContext().startActivity(browserIntent);
                    }
                    return true;
                }

                // Returning false lets the WebView load pages from the same host as the land sale
                // base URL.
                if (isLandSaleHost(url)) {
                    return false;
                }

                // Pages outside the land sale site open in the browser
                String scheme = url.getScheme();
                if ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme)) {
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, url);
                    view.getContext().startActivity(browserIntent);
                }
                // Any scheme other than http or https also returns true, so the navigation is
                // cancelled without opening anything.
                return true;
            }
        });

        // Paired with the unregisterReceiver call in onDestroy.
        LocalBroadcastManager.getInstance(activity)
                .registerReceiver(actionReceiver, new IntentFilter("ACTION.PUBLIC"));

        return v;
    }

    /**
     * Compares hosts case-insensitively with the host of secret12; an empty base URL returns
     * false, and the caller then sends every http(s) link outside the WebView.
     */
    private boolean isLandSaleHost(Uri url) {
        if (TextUtils.isEmpty(SecretConstants.secret12)) return false;
        String host = Uri.parse(SecretConstants.secret12).getHost();
        return host != null && host.equalsIgnoreCase(url.getHost());
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        try {
            // A host Context that is not a MapNavigator is ignored, leaving navigator as it was;
            // gotoMap and gotoMapWithPnus call it.
            navigator = (MapNavigator) context;
        } catch (ClassCastException ignored) {

        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(activity)
                .unregisterReceiver(actionReceiver);
    }

    /**
     * JavascriptInterface methods run on a WebView background thread, so the reload is posted to
     * the UI thread where WebView calls must happen.
     */
    @JavascriptInterface
    public void reload() {
        activity.runOnUiThread(this::reloadWebPage);
    }

    @JavascriptInterface
    public void lockLandSale() {
        // invalidateOptionsMenu makes prepareMenu run again, which hides the register item now
        // that the flag is false.
        landSaleEnabled = false;
        activity.invalidateOptionsMenu();
    }

    /**
     * Loads nothing until both a parcel and the WebView exist. The blank page clears the previous
     * parcel first, and an empty base URL triggers one attempt to initialise secret12, ignoring
     * failures. The final URL is built in loadLandSaleUrl once the user id is known.
     */
    private void reloadWebPage() {
        if (pnu == null || webView == null) return;

        webView.loadUrl("about:blank");

        if (TextUtils.isEmpty(SecretConstants.secret12)) {
            try {
                SecretConstants.initSecrets();
                SecretConstants.secret12 = SecureConstants.getDecodedString(12);
            } catch (Exception ignored) { }
        }

        KakaoAuthHelper.INSTANCE.getTokenExpiry(this::loadLandSaleUrl);
    }

    /**
     * Reached from the favorites menu item through the page. The favorite is stored as
     * MessageDraft JSON keyed by pnu, with room=pnu, title=jibun, body=the page address and
     * sender=geometry; saving the same parcel again replaces the entry, and an "update.favorites"
     * broadcast tells listeners to refresh.
     */
    @JavascriptInterface
    public void saveAsFavorite(String address) {
        SharedPreferences pref = activity.getSharedPreferences("favorites", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();

        MessageDraft draft = new MessageDraft();
        draft.room = pnu;
        draft.title = jibun;
        draft.body = address;
        draft.sender = geometry;
        Gson gson = new GsonBuilder().create();

        String json = gson.toJson(draft, MessageDraft.class);
        editor.putString(pnu, json);
        editor.apply();

        Intent intent = new Intent("ACTION.PUBLIC");
        intent.putExtra("ACTION", "update.favorites");
        LocalBroadcastManager.getInstance(activity).sendBroadcast(intent);
    }

    /**
     * Expects {"pnu": "..."}; the local pnu shadows the field. A missing or empty pnu and
     * malformed JSON are both ignored.
     */
    @JavascriptInterface
    public void gotoMap(String json) {
        JSONObject object;
        try {
            object = new JSONObject(json);
            String pnu = object.optString("pnu");
            if (!pnu.isEmpty()) {
                navigator.openLandDetail(this, pnu);
            }
        } catch (JSONException ignored) { }
    }

    /**
     * Expects {"pnus": [...]}; a missing or empty array does nothing, and a JSONException on any
     * element drops the whole request.
     */
    @JavascriptInterface
    public void gotoMapWithPnus(String json) {
        JSONObject object;
        JSONArray pnus;
        try {
            object = new JSONObject(json);
            pnus = object.optJSONArray("pnus");
            if (pnus != null && pnus.length() > 0) {
                String[] arr = new String[pnus.length()];
                for (int i = 0; i < arr.length; i++) {
                    arr[i] = pnus.getString(i);
                }
                navigator.openLandDetails(this, arr);
            }
        } catch (JSONException ignored) { }
    }

    /**
     * Builds a geo URI whose query holds the point and a label, e.g. lat 37.5, lng 127.0 and name
     * "A" give "geo:0,0?q=37.5,127.0(A)"; a missing lat, lng or name ends in the ignored
     * JSONException.
     */
    @JavascriptInterface
    public void gotoMapApp(String json) {
        JSONObject object;
        try {
            object = new JSONObject(json);
            double lat = object.getDouble("lat");
            double lng = object.getDouble("lng");
            String name = object.getString("name");
            Uri uri = Uri.parse("geo:0,0?q=" + lat + "," + lng + "(" + name + ")");
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            startActivity(intent);
        } catch (JSONException ignored) { }
    }

    /**
     * Without ad gating the content is shown directly. Otherwise each view costs one stored
     * reward, e.g. a count of 3 shows the content and stores 2, while 0 shows the unlock switch
     * instead. The count is written on the calling thread right after the UI task is posted.
     */
    @JavascriptInterface
    public void applyPotential(int version) {
        if (GlobalApplication.getAdLoaded()) {
            activity.runOnUiThread(this::showPotential);
        } else {
            // Non-subscribers spend one stored ad reward per view
            int rewardCount = getRewardCount();
            if (rewardCount > 0) {
                activity.runOnUiThread(this::showPotential);
                setRewardCount(--rewardCount);
            } else {
                activity.runOnUiThread(this::showPotentialSwitch);
            }
        }
    }

    /**
     * Shows the ad prompt when gating applies and the content otherwise.
     */
    @JavascriptInterface
    public void unlockPotential() {
        if (!GlobalApplication.getAdLoaded()) {
            activity.runOnUiThread(this::showAdPrompt);
        } else {
            activity.runOnUiThread(this::showPotential);
        }
    }

    @JavascriptInterface
    public void showChatRoom(String memberInfo) {
        KakaoAuthHelper.INSTANCE.getTokenExpiry(userId ->
                openChatRoom(memberInfo, userId)
        );
    }

    /**
     * A positive id with a "memberid" in memberInfo opens ChatRoomActivity; without that key, or
     * with bad JSON, nothing happens. A missing login starts LoginActivity, whose success only
     * sends the user id to the page and does not reopen the chat.
     */
    private Unit openChatRoom(String memberInfo, Long userId) {
        if (userId > 0) {
            try {
                JSONObject member = new JSONObject(memberInfo);
                if (member.has("memberid")) {
                    String memberId = member.getString("memberid");

                    Intent intent = new Intent(activity, ChatRoomActivity.class);
                    intent.putExtra("UID", userId);
                    intent.putExtra("MID", memberId);
                    intent.putExtra("hasAd", true);

                    startActivity(intent);
                }
            } catch (JSONException ignored) { }
        } else {
            Intent intent = new Intent(activity, LoginActivity.class);
            intent.putExtra("DESC", "로그인하지 않으면 진행할 수 없습니다.");
            loginLauncher.launch(intent);
        }

        return Unit.INSTANCE;
    }

    private void showAdPrompt() {
        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(
                activity, R.style.AlertDialogCustom);
        builder.setTitle("광고를 보시겠습니까?");
        // The message quotes the stored reward size, 5 until an ad has loaded.
        int count = getRewardSize();
        String msg = String.format(Locale.getDefault(),
                "분석정보 조회는 구독자 권한이 필요하며 일반 사용자는 광고를 본 후 조회할 수 있습니다."
                        + " 광고를 끝까지 보시고 %d회 조회권을 받으세요.", count);
        builder.setMessage(msg);
        builder.setCancelable(false);
        builder.setPositiveButton("보기", this::onAdPromptConfirm);
        builder.setNegativeButton("보지않기", null);
        builder.show();
    }

    /**
     * A loaded ad is shown at once; otherwise one is loaded with autoShow so it appears as soon as
     * loading finishes.
     */
    private void onAdPromptConfirm(DialogInterface dialog, int which) {
        if (interstitialAd != null) {
            showRewardedAd();
        } else {
            loadRewardedAd(true);
        }
    }

    /**
     * On failure the ad is cleared and the content is shown anyway. On success the ad is kept and
     * its reward amount becomes the reward size, e.g. an amount of 5 makes the prompt offer 5
     * views.
     */
    public void loadRewardedAd(boolean autoShow) {
        AdRequest adRequest = new AdRequest.Builder().build();
        final String rewardId = getString(R.string.gate_admob_detail_reward_ad_id);

        RewardedInterstitialAd.load(activity, rewardId,
                adRequest, new RewardedInterstitialAdLoadCallback() {
                    @Override
                    public void onAdFailedToLoad(@androidx.annotation.NonNull LoadAdError loadAdError) {
                        Log.i(TAG, loadAdError.toString());
                        interstitialAd = null;
                        showPotential();
                    }

                    @Override
                    public void onAdLoaded(RewardedInterstitialAd ad) {
                        interstitialAd = ad;
                        Log.i(TAG, "onAdLoaded");

                        int count = interstitialAd.getRewardItem().getAmount();
                        setRewardSize(count);

                        if (autoShow) {
                            showRewardedAd();
                        }
                    }
                });
    }

    /**
     * The callback is set again on each show. Dismissal and failure to show both clear
     * interstitialAd, so the next prompt loads a fresh ad, and both reveal the content. This
     * fragment is passed as the reward listener.
     */
    private void showRewardedAd() {
        if (interstitialAd != null) {
            interstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                @Override
                public void onAdClicked() {
                    // Called when a click is recorded for an ad.
                    Log.d(TAG, "Ad was clicked.");
                }

                @Override
                public void onAdDismissedFullScreenContent() {
                    // Called when ad is dismissed.
                    Log.d(TAG, "Ad dismissed fullscreen content.");
                    interstitialAd = null;
                    showPotential();
                }

                @Override
                public void onAdFailedToShowFullScreenContent(AdError adError) {
                    // Called when ad fails to show.
                    Log.e(TAG, "Ad failed to show fullscreen content.");
                    interstitialAd = null;
                    showPotential();
                }

                @Override
                public void onAdImpression() {
                    // Called when an impression is recorded for an ad.
                    Log.d(TAG, "Ad recorded an impression.");
                }

                @Override
                public void onAdShowedFullScreenContent() {
                    // Called when ad is shown.
                    Log.d(TAG, "Ad showed fullscreen content.");
                }
            });
            interstitialAd.show(activity, LandDetailFragment.this);
        }
    }

    /**
     * The stored count is replaced by the reward amount rather than added to it, e.g. 2 views left
     * and a reward of 5 leave 5.
     */
    @Override
    public void onUserEarnedReward(@androidx.annotation.NonNull RewardItem rewardItem) {
        // User has earned the reward.
        Log.i(TAG, "User earned reward.");
        int rewardCount = rewardItem.getAmount();
        setRewardCount(rewardCount);

        Toast.makeText(activity, String.format(Locale.getDefault(),
                "분석정보를 %d회 조회할 수 있습니다.", rewardCount), Toast.LENGTH_LONG).show();

        activity.runOnUiThread(this::showPotential);
    }

    /**
     * Tells the page to show the unlock switch; the callers post it to the UI thread.
     */
    private void showPotentialSwitch() {
        webView.loadUrl("javascript:showPotentialSwitch();");
    }

    /**
     * Tells the page to reveal the analysis content; WebView calls belong on the UI thread.
     */
    private void showPotential() {
        webView.loadUrl("javascript:showPotential();");
    }

    @JavascriptInterface
    public void requestLogin() {
        // The result goes to onLoginChecked, which opens login only when the token is not valid.
        KakaoAuthHelper.INSTANCE.isTokenValid(this::onLoginChecked);
    }

    private void checkUserForRegister() {
        KakaoAuthHelper.INSTANCE.getTokenExpiry(userId ->
                showRegisterDialog(userId)
        );
    }

    /**
     * The id is passed to the page as a quoted string, e.g. 42 runs javascript:setUserId('42');
     * ids of zero or less are not sent.
     */
    private Unit sendUserId(Long userId) {
        if (userId > 0) {
            activity.runOnUiThread(() -> {
                webView.loadUrl(String.format(Locale.getDefault(), "javascript:setUserId('%d');", userId));
            });
        }
        return Unit.INSTANCE;
    }

    private void fetchUserId() {
        KakaoAuthHelper.INSTANCE.getTokenExpiry(userId ->
                sendUserId(userId)
        );
    }

    /**
     * Public so other code can sign the page out; it needs onCreateView to have set webView.
     */
    public void notifyLogout() {
        webView.loadUrl("javascript:setLogout();");
    }

    /**
     * Passes the parcel's PNU, JIBUN and GEOMETRY to POIsActivity.
     */
    private void openPois() {
        Intent intent = new Intent(activity, POIsActivity.class);

        intent.putExtra("PNU", pnu);
        intent.putExtra("JIBUN", jibun);
        intent.putExtra("GEOMETRY", geometry);

        startActivity(intent);
    }

    /**
     * The request carries TerrainActivity.TAG as action and category and the FID as title;
     * actionReceiver opens TerrainActivity when an "ACTION.PUBLIC" broadcast carries that same
     * tag.
     */
    private void runTerrainTask() {
        String action = TerrainActivity.TAG;
        Conversation listing = new Conversation(action);
        listing.category = action;
        listing.title = fid;
        terrainTask = new TerrainDownloadTask(activity);
        terrainTask.execute(listing);
    }

    /**
     * Builds a feed template whose link carries pnu in the web URL and as a PNU execution
     * parameter for Android and iOS; the content uses jibun, the address and the link, and the
     * empty string and zero arguments leave the other content slots blank.
     */
    private void shareToKakao() {
        Map<String, String> androidParams = new HashMap<String, String>() {
            {
                put("PNU", pnu);
            }
        };
        Map<String, String> iosParams = new HashMap<String, String>() {
            {
                put("PNU", pnu);
            }
        };
        String web = String.format("https://share.example?pnu=%s", pnu);
        Link link = new Link(web, "", androidParams, iosParams);
        Content feedContent = new Content(jibun,
                "",
                link,
                addr, 0, 0);
        FeedTemplate template = new FeedTemplate(feedContent);
        ShareClient.getInstance().shareDefault(activity, template, null, this::handleShareResult);
    }


    @Override
    protected void prepareMenu(Menu menu) {
        super.prepareMenu(menu);
        MenuItem item = menu.findItem(R.id.menu_register);
        if (item != null) {
            // The register item is shown only while the page has not locked land sales and the
            // fragment is visible.
            item.setVisible(landSaleEnabled && !hidden);
        }

        // The reload item is always hidden on this screen.
        item = menu.findItem(R.id.menu_reload_land);
        if (item != null) {
            item.setVisible(false);
        }
    }

    @Override
    protected boolean onMenuItemSelected(@androidx.annotation.NonNull MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.menu_favorites) {
            // Runs JavaScript that calls back into saveAsFavorite with the page's window.address;
            // the item is disabled and the toast shown right away, without waiting for the save.
            webView.loadUrl("javascript:window.bridge.saveAsFavorite(window.address);");
            item.setEnabled(false);
            Toast.makeText(activity, "즐겨찾기에 추가되었습니다.", Toast.LENGTH_LONG).show();
        } else if (id == R.id.menu_download_terrain) {
            runTerrainTask();
        } else if (id == R.id.menu_share) {
            shareToKakao();
        } else if (id == R.id.menu_pois) {
            openPois();
        } else if (id == R.id.menu_register) {
            requestRegisterCheck();
        } else if (id == R.id.menu_reload_land) {
            webView.clearCache(true);
        } else {
            // Returning false marks ids this fragment does not handle.
            return false;
        }
        return true;
    }

    private void requestRegisterCheck() {
        // The result goes to onRegisterChecked, which either opens the registration dialog or
        // starts login with code 1001.
        KakaoAuthHelper.INSTANCE.isTokenValid(this::onRegisterChecked);
    }
}
