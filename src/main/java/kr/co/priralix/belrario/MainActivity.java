/*
 * Runs the main map screen: a Google Map with switchable tile and marker layers, parcel lookup by
 * tap or by parcel number, a bottom info panel, measure and area modes, and ten pages kept as
 * hidden fragments over the map. onCreate sets up views, the Volley queue, three local broadcast
 * receivers and the pages. onMapReady then builds the layer groups, restores their saved flags and
 * attaches the map listeners. A parcel lookup draws and selects the cadastral GeoJSON reply
 * through mapHelper, then sends one detail request per feature to fill the panel. Camera idle
 * fetches marker layers for a padded viewport; premium layers depend on the GlobalApplication
 * ad-loaded and pro-user flags, which billing broadcasts and a 60-second ad countdown change.
 */
package kr.co.priralix.belrario;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;

import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;

import com.cocoahero.android.geojson.Feature;
import com.cocoahero.android.geojson.FeatureCollection;
import com.cocoahero.android.geojson.GeoJSON;
import com.cocoahero.android.geojson.GeoJSONObject;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.graphics.drawable.LayerDrawable;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ExpandableListView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import badge.BadgeHelper;

import androidx.activity.EdgeToEdge;
import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.billing.SkuDetailsCallback;
import app.billing.SubscriptionBilling;

import com.android.billingclient.api.SkuDetails;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.PolygonOptions;
import com.google.android.gms.maps.model.VisibleRegion;
import com.google.android.gms.tasks.Task;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.ump.ConsentForm;
import com.google.android.ump.ConsentInformation;
import com.google.android.ump.ConsentRequestParameters;
import com.google.android.ump.FormError;
import com.google.android.ump.UserMessagingPlatform;
import com.google.maps.android.collections.GroundOverlayManager;
import com.google.maps.android.collections.MarkerManager;
import com.google.maps.android.collections.PolygonManager;
import com.google.maps.android.collections.PolylineManager;
import com.google.maps.android.data.geojson.GeoJsonFeature;
import com.google.maps.android.ui.IconGenerator;

import app.math.Point2;
import app.math.Vector2;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Timer;
import java.util.TimerTask;

import kr.co.priralix.argeo.core.ProjectionTransformer;

import kotlin.Unit;

import app.map.overlay.ActiveFeature;
import app.map.overlay.BoundingBox;
import app.map.overlay.FillPattern;
import app.map.overlay.FillStyle;
import app.map.overlay.ParcelLabelRenderer;
import app.map.overlay.MapFeature;
import app.map.overlay.PriceBubbleRenderer;
import app.map.overlay.StyleList;
import app.map.overlay.TileMapOverlay;

import app.model2.Conversation;
import app.model2.MessageDatabase;
import app.model2.NotificationDatabase;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tasks.TerrainDownloadTask;

import app.belrario.ui.BaseFragment;
import app.belrario.ui.FavoritesFragment;
import ui.InfoPageFragment;
import app.belrario.ui.InfoWebFragment;
import app.belrario.ui.LandDetailFragment;
import app.belrario.ui.LandMapFragment;
import app.belrario.ui.LandSearchFragment;
import app.belrario.ui.LandWebFragment;
import ui.ListPageFragment;
import ui.SearchPageFragment;
import app.belrario.ui.SearchWebFragment;

/**
 * 지도 페이지
 */
public class MainActivity extends AdBaseActivity
        implements OnMapReadyCallback, GoogleMap.OnCameraIdleListener, BaseFragment.MapNavigator, SkuDetailsCallback {

    /**
     * The ten pages are created once in setupFragments, added hidden to container_view, and after
     * that only shown or hidden. onResume reads their hidden flags to decide whether the back
     * button shows.
     */
    private SearchPageFragment searchFragment;
    private FavoritesFragment settingsFragment;
    private LandDetailFragment myPageFragment;
    private InfoWebFragment premiumFragment;
    private LandMapFragment appSettingsFragment;
    private InfoPageFragment infoFragment;
    private LandWebFragment taxFragment;
    private ListPageFragment listFragment;
    private LandSearchFragment statsFragment;
    private SearchWebFragment mainFragment;

    /**
     * Used as the Volley tag for parcel, cadastral, detail and login requests, so cancelSearch can
     * drop them all with requestQueue.cancelAll(TAG). The viewport marker requests in
     * loadTransactions and loadLandParcels carry no tag and are not cancelled there.
     */
    public final String TAG = "MainActivity";

    /**
     * Used only for the one-shot last known location in requestLastLocation. It is created in
     * onCreate; any call made before that returns early.
     */
    private FusedLocationProviderClient locationClient;

    /**
     * The listener copies every fix from the network and GPS providers into lastLocation, which
     * the my-location and AR buttons read. setupLocationListener creates it once the map is ready,
     * and onDestroy removes its updates.
     */
    private LocationListener locationListener;
    private LocationManager locationManager;
    private Location lastLocation;

    /**
     * Created in onCreate before handleLaunchIntent, because a deep link can send a request at
     * once; onDestroy stops it.
     */
    private RequestQueue requestQueue;
    /**
     * Null until onMapReady. setSatelliteMode, applyMapStyle and moveCameraToLocation check for
     * null; zoomToSelectedLayer relies on its try block.
     */
    private GoogleMap googleMap;
    /**
     * Stores pushes whose platform extra is talker. Its countMessages value badges the profile
     * menu item and adds to the total badge.
     */
    MessageDatabase talkerChannel;
    /**
     * Stores every other push that talkerReceiver gets. countNotifications both badges the
     * notifications item and decides whether that item shows.
     */
    NotificationDatabase talkerSession;
    /**
     * The toggles are read after a tap has already flipped them. Land and cadastral modes uncheck
     * each other through resetPremiumFilters and resetFilters.
     */
    private ToggleButton mapTypeToggle;
    private ToggleButton cadastralToggle;
    private ToggleButton landToggle;
    /**
     * Assigned in setupFragments; the fragment transactions and the home button use it.
     */
    private FragmentManager fragmentManager;

    /**
     * Holds the current parcel selection, the measure points and the area outline. onCreate builds
     * it and onMapReady binds it to the map; most click paths read its selection.
     */
    private MeasureOverlay mapHelper;

    /**
     * priceView is the listing row inside infoPanel, and showSaleInfo shows it only when the
     * detail reply holds a sale entry that can be read. infoPanel switches between VISIBLE and
     * INVISIBLE with slide animations.
     */
    private View priceView;
    private View infoPanel;

    /**
     * Billing wrapper. connect starts a purchase, and the query methods answer through
     * onSkuDetails and onPurchasableSku. Its broadcasts arrive in enableReceiver under its class
     * name.
     */
    private SubscriptionBilling loginManager;

    /**
     * Ordered layer groups built by setupLayers. Index 1 is the premium group that
     * updateLayerLimits and onChildClicked treat apart, and group and child positions set tile
     * z-order in refreshLayerVisibility.
     */
    private ArrayList<StyleList> layerGroups;
    private FirebaseAnalytics analytics;
    /**
     * Terrain download started by the AR button; cancelSearch cancels it and clears the field.
     */
    private TerrainDownloadTask searchTask;

    /**
     * These layers are kept in their own fields because other code tests these exact instances.
     * The cadastral tiles gate parcel taps, the POI flag picks the map style, the building flag
     * drives 3D buildings, and the two renderers load markers on camera idle.
     */
    private TileMapOverlay cadastralLayer;
    private ActiveFeature buildingLayer;
    private ActiveFeature poiLayer;

    private ParcelLabelRenderer landSalesLayer;
    private PriceBubbleRenderer transactionLayer;

    /**
     * Side list of layers. It opens and closes by moving its start margin, not by changing its
     * visibility.
     */
    private ExpandableListView layerList;

    /**
     * Set in setupConsent; checkConsentForm and onConsentFormLoaded read it later.
     */
    private ConsentInformation consentInformation;

    /**
     * Moves the camera once to the last known fix. It needs either location permission and the
     * fused client, and moveCameraToLocation skips the move when a parcel is already selected.
     */
    private void requestLastLocation() {
        if (!(ContextCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)) {
            // Either permission is enough. With neither held nothing is asked here; the permission
            // results in onRequestPermissionsResult call this again later.
            return;
        }
        if (this.locationClient == null) {
            return;
        }
        // The success listener is tied to this activity, so the Tasks API drops it if the activity
        // stops before the result comes. A null location also reaches the callback and is ignored
        // there.
        this.locationClient.getLastLocation()
                .addOnSuccessListener(this, this::moveCameraToLocation);
    }

    /**
     * Fills the bottom panel from one feature's detail reply. It writes ADDR, JIMOK_CODE and
     * JIMOK_NAME into the feature's properties, which openLandDetail later reads, then builds a
     * caption and a description line and shows the listing row and the panel. A reply without ok
     * true, or any parse error, becomes a toast with the exception message.
     */
    private void showAddressInfo(final Feature feature, JSONObject result) {
        try {
            // Only ok true counts as success; the else branch throws so the server's message
            // reaches the toast.
            if (result.optBoolean("ok")) {
                {
                    JSONObject json = result.getJSONObject("body");
                    // Joins the ldCodeNm and mnnmSlno fields with one space. A missing field
                    // becomes an empty string through optString.
                    String address = String.format("%s %s", json.optString("ldCodeNm"), json.optString("mnnmSlno"));
                    feature.getProperties().put("ADDR", address);
                    // The code and name are stored before the name is extended below, so
                    // JIMOK_NAME holds only the category itself.
                    String jimok = json.optString("lndcgrCode");
                    feature.getProperties().put("JIMOK_CODE", jimok);
                    String jimokName = json.optString("lndcgrCodeNm");
                    feature.getProperties().put("JIMOK_NAME", jimokName);
                    // A code of "00" adds nothing. Any other code appends its matching Nm field
                    // after a space, so the caption can grow to four parts.
                    if (!json.optString("prposArea1").equals("00")) {
                        jimokName += String.format(" %s", json.optString("prposArea1Nm"));
                    }
                    if (!json.optString("prposArea2").equals("00")) {
                        jimokName += String.format(" %s", json.optString("prposArea2Nm"));
                    }
                    if (!json.optString("ladUseSittn").equals("00")) {
                        jimokName += String.format(" %s", json.optString("ladUseSittnNm"));
                    }
                    // At most one decimal, grouped by thousands, with no trailing point: 1234.0
                    // prints as 1,234 and 16.53 as 16.5.
                    DecimalFormat df = new DecimalFormat("###,###,###,###.#");
                    df.setDecimalSeparatorAlwaysShown(false);
                    // The per-unit value is scaled by 3.30578 and kept in area, which from here on
                    // holds a price. Three ranges follow. Below 10,000 it prints as a rounded
                    // whole number; below 1,000,000 it prints in units of 10,000 with one decimal;
                    // above that in whole units of 10,000. For example 50,000 becomes about
                    // 165,289 and prints as 16.5만원, and 1,000,000 becomes about 3,305,780 and
                    // prints as 331만원. A missing field gives 0 and prints 0원, which is later left
                    // out.
                    double area = (double) json.optInt("pblntfPclnd");
                    area *= 3.30578f;
                    String price;
                    if (area < 10000) {
                        price = String.format(Locale.getDefault(), "%s원", df.format(Math.round(area)));
                    } else if (area < 1000000) {
                        price = String.format(Locale
                                .getDefault(),
                                "%s만원",
                                df.format(area / 10000));
                    } else {
                        price = String.format(Locale
                                .getDefault(),
                                "%s만원",
                                df.format(Math.round(area / 10000)));
                    }
                    // lndpclAr is divided by the same 3.30578, so 330.578 gives 100 and prints
                    // 100평. A missing field gives 0, and the size is left out of the description.
                    double pyeong = (double) json.optDouble("lndpclAr", 0d);
                    pyeong /= 3.30578f;
                    // desc gathers size, price and terrain parts in that order; terrain codes of
                    // "00" add nothing.
                    String desc = "";
                    if (pyeong > 0) {
                        desc += String.format(Locale.getDefault(), "%s평", df.format(pyeong));
                    }
                    // The price part is added only when the scaled value is positive, with one
                    // space after the size when both exist, e.g. "100평 평당 331만원".
                    if (area > 0) {
                        if (!desc.isEmpty()) {
                            desc += " ";
                        }
                        desc += String.format(Locale.getDefault(), "평당 %s", price);
                    }
                    if (!json.optString("tpgrphHgCode").equals("00")) {
                        desc += String.format(" %s", json.optString("tpgrphHgCodeNm"));
                    }
                    if (!json.optString("tpgrphFrmCode").equals("00")) {
                        desc += String.format(" %s", json.optString("tpgrphFrmCodeNm"));
                    }
                    if (!json.optString("roadSideCode").equals("00")) {
                        desc += String.format(" %s", json.optString("roadSideCodeNm"));
                    }
                    // Empty results fall back to fixed prompts, so the caption and description
                    // lines are never blank.
                    final String caption = jimokName.isEmpty() ? "토지속성을 조회할 수 없습니다." : jimokName;
                    final String description = desc.isEmpty() ? "상세정보를 확인하세요." : desc;
                    {
                        // The three texts are looked up on each call; the layout must provide
                        // address_text, caption_text and content_text.
                        TextView addressText = findViewById(R.id.address_text);
                        addressText.setText(address);
                    }
                    {
                        TextView addressText = findViewById(R.id.caption_text);
                        addressText.setText(caption);
                    }
                    {
                        TextView descriptionText = findViewById(R.id.content_text);
                        descriptionText.setText(description);
                    }
                    // The listing row is set before the panel slides in, so the panel appears with
                    // its final layout.
                    showSaleInfo(json, pyeong);
                    showInfoPanel();
                }
            } else {throw new Exception(result.optString("message"));}
        } catch (Exception e) {
            // Also catches a missing body object or a missing view. When ok was false the toast
            // shows the server's message.
            Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Returns whether this app holds the permission and logs the result at verbose level.
     * requestLocationUpdates and onRequestPermissionsResult use it.
     */
    private boolean hasPermission(Context context, String permission) {
        int allowed = context.checkCallingOrSelfPermission(permission);
        Log.v(TAG, "permission: " + permission + " = \t\t" + (allowed == PackageManager.PERMISSION_GRANTED ? "GRANTED" : "DENIED"));
        return allowed == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * The Volley error detail is not shown; every failure gets the same string resource.
     */
    private void showLoadError(VolleyError error) {
        String message = getString(R.string.text_load_error);
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }

    /**
     * One shared listener sends every button and toggle to onButtonClick, which switches on the
     * view id.
     */
    private final View.OnClickListener clickListener = this::onButtonClick;
    /**
     * Buttons set up here take their own touches in applyButtonTint and raise the click on
     * ACTION_UP, so the shared listener still runs. The toggles are not passed here and use the
     * listener alone.
     */
    public void initButton(View view) {
        view.setOnTouchListener(MainActivity::applyButtonTint);
        view.setOnClickListener(clickListener);
    }

    /**
     * Holds at most one loaded interstitial. loadInterstitialAd sets it, and it is cleared when a
     * load fails or as soon as the ad shows.
     */
    private InterstitialAd interstitialAd;

    /**
     * Shows the loaded interstitial if one is ready and otherwise does nothing. Once it shows, the
     * callback clears the field and starts the next load, so the same ad object is never shown
     * twice.
     */
    private void showInterstitialAd() {
        if (interstitialAd != null) {
            interstitialAd.setFullScreenContentCallback(new FullScreenContentCallback(){
                @Override
                public void onAdDismissedFullScreenContent() {
                    Log.d(TAG, "The ad was dismissed.");
                }

                @Override
                public void onAdFailedToShowFullScreenContent(AdError adError) {
                    Log.d(TAG, "The ad failed to show.");
                }

                @Override
                public void onAdShowedFullScreenContent() {
                    // Make sure to set your reference to null so you don't
                    // show it a second time.
                    interstitialAd = null;
                    Log.d(TAG, "The ad was shown.");

                    // Loading at once keeps one ad ready for the next countdown.
                    loadDefaultAd();

                }
            });
            interstitialAd.show(this);
        }
    }

    /**
     * Hides all ten pages in one transaction so a deep-linked parcel opens on the bare map. Any
     * exception is swallowed so the parcel still opens; this includes fragmentManager not yet
     * being set when onCreate reaches this through handleLaunchIntent before setupFragments.
     */
    private void detachFragments() {
        try {
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.hide(mainFragment);
            transaction.hide(statsFragment);
            transaction.hide(listFragment);
            transaction.hide(taxFragment);
            transaction.hide(infoFragment);
            transaction.hide(appSettingsFragment);
            transaction.hide(premiumFragment);
            transaction.hide(myPageFragment);
            transaction.hide(settingsFragment);
            transaction.hide(searchFragment);
            transaction.commit();
        } catch (Exception e) {}
    }

    /**
     * Runs after the consent info update succeeds. A form is loaded only when the consent SDK
     * reports one is available.
     */
    private void checkConsentForm() {
        if (consentInformation.isConsentFormAvailable()) {
            showConsentForm();
        }
    }

    private static void onConsentError(FormError error) {
    }

    /**
     * Stores the flag as GlobalApplication's ad-loaded state. That state lifts the premium zoom
     * cap, hides the subscribe menu item and lets premium and PC features open without the
     * purchase dialogs. Layer limits and the menu are refreshed at once, and ads are turned off
     * while the flag is on and back on when it is off.
     */
    private void setDarkModeEnabled(boolean enabled) {
        GlobalApplication.setAdLoaded(enabled);
        updateLayerLimits();
        invalidateOptionsMenu();
        if (enabled) {
            disableAd();
        } else {
            enableAd();
        }
    }

    /**
     * Listens for the billing broadcast; a missing enable extra counts as true. The state change
     * goes to the UI thread, then the login token is sent to the server and any failure is
     * ignored.
     */
    private final BroadcastReceiver enableReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, final Intent intent) {
            boolean enable = intent.getBooleanExtra("enable", true);
            onDarkModeChanged(enable);
            try {
                sendTokenToServer();
            } catch (Exception e) {}
        }
    };

    /**
     * Explains notifications before asking. The never-alert flag in the cached-token preferences,
     * set by the negative button, stops the dialog from showing again. On Android 13 and later the
     * positive button requests POST_NOTIFICATIONS under code 203; below that it only closes the
     * dialog.
     */
    private void askNotificationPermission() {
        Context context = this.getApplicationContext();
        SharedPreferences pref = context.getSharedPreferences("cached-token", MODE_PRIVATE);
        if (pref.getBoolean("noti.permission.never.alert", false)) {
            return;
        }
        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(MainActivity.this, R.style.AlertDialogTheme);
        builder.setTitle("땅박사 알림을 허용하시겠습니까?");
        builder.setMessage("땅박사 알림은 매물정보와 공지, 유용한 도움말을 제공합니다.");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            builder.setPositiveButton("허용", this::requestNotificationPermission);
        } else {
            builder.setPositiveButton("확인", MainActivity::dismissWithoutAction);
        }

        builder.setNegativeButton("거부", (dialog, which) -> saveNotificationDismissed(pref, dialog, which));
        builder.show();
    }

    /**
     * Writes the never-alert flag asynchronously with apply; the dialog closes by itself after the
     * button handler.
     */
    private static void saveNotificationDismissed(SharedPreferences pref, DialogInterface dialog, int which) {
        SharedPreferences.Editor editor = pref.edit();
        editor.putBoolean("noti.permission.never.alert", true);
        editor.apply();
    }

    private void requestNotificationPermission(DialogInterface dialog, int which) {
        ActivityCompat.requestPermissions(this,
                new String[] {Manifest.permission.POST_NOTIFICATIONS}, 203);
    }

    private static void dismissWithoutAction(DialogInterface dialog, int which) {
    }

    /**
     * Launches the AR screen. Whatever it returns, onCloseResult hides the marker that the AR
     * button showed before the download.
     */
    private final ActivityResultLauncher<Intent> arLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(), this::onCloseResult);

    private void onSubscribeRequested(DialogInterface dialog, int which) {
        loginManager.connect();
    }

    private void onCloseResult(final ActivityResult o) {
        hideProgress();
    }

    /**
     * Caches the FCM token in the cached-token preferences under fb.token. A null or empty token
     * is logged and dropped.
     */
    private void saveFcmToken(String token) {
        if (token != null && !token.isEmpty()) {
            Log.v(TAG, "FCM Token received");
        } else {
            Log.w(TAG, "token should not be null...");
            return;
        }
        Context context = this.getApplicationContext();
        SharedPreferences pref = context.getSharedPreferences("cached-token", MODE_PRIVATE);
        // An unchanged token is not written again.
        String oldToken = pref.getString("fb.token", null);
        if (token.equals(oldToken)) return;
        SharedPreferences.Editor editor = pref.edit();
        editor.putString("fb.token", token);
        editor.apply();
    }

    /**
     * Receives ACTION.PUBLIC local broadcasts and switches on the ACTION extra. The actions open
     * the AR screen, show a parcel number on the map, log an analytics event, pass a logout to the
     * detail page, or refresh the menu. A missing or unknown action is ignored.
     */
    private final BroadcastReceiver actionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, final Intent intent) {
            String action = intent.getStringExtra("ACTION");
            if (action == null) {
                return;
            } else if (action.equals(ARActivity.TAG)) {
                arLauncher.launch(new Intent(context, ARActivity.class));
            } else if (action.equals("goto.map.pnu")) {
                // A missing PNU is ignored. Otherwise the old selection is cleared before the new
                // parcel is requested.
                String pnu = intent.getStringExtra("PNU");
                if (pnu == null) return;
                mapHelper.clearSelected();
                openPnu(pnu);
            } else if (action.equals("firebase.log.event")) {
                String name = intent.getStringExtra("NAME");
                Bundle params = intent.getBundleExtra("PARAMS");
                // All three must be present; otherwise the event is dropped without notice.
                if (analytics != null && name != null && params != null) {
                    analytics.logEvent(name, params);
                }
            } else if (action.equals("logout")) {
                if (myPageFragment != null) {
                    myPageFragment.notifyLogout();
                }
            } else if (action.equals("update.menus")) {
                invalidateOptionsMenu();
            }
        }
    };

    private void openDesktopIntro(DialogInterface dialog, int which) {
        openHelp("DesktopIntro");
    }

    private static void logFcmError(Exception e) {
    }

    private static void cancelDialogOnly(DialogInterface dialog, int which) {
    }

    /**
     * Results from the profile page go to onPnuResult, which opens any PNU it returns.
     */
    private final ActivityResultLauncher<Intent> myPageLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
            this::onPnuResult);

    private static void onTokenCanceled() {
    }

    private void onPremiumRequested(DialogInterface dialog, int which) {
        loginManager.connect();
    }

    private static void onPremiumDismiss(DialogInterface dialog, int which) {
    }

    private static void onTokenTaskComplete(Task task) {
    }
    /**
     * onLoginResult treats result codes 100 and 110, the same values sent as RESULT_CODE here and
     * in openLoginForMessage, as the cue to go on to the profile page or a chat.
     */
    ActivityResultLauncher<Intent> loginLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
            this::onLoginResult);

    /**
     * Stores each pushed message or notification and refreshes the menu so onPrepareOptionsMenu
     * counts the badges again. Pushes from the talker platform go to the message store, all others
     * to the notification store.
     */
    public BroadcastReceiver talkerReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, final Intent intent) {
            String platform = intent.getStringExtra("platform");
            if ("talker".equals(platform)) {
                if (talkerChannel != null) {
                    talkerChannel.insertMessage(intent.getExtras());
                    invalidateOptionsMenu();
                }
            } else {
                if (talkerSession != null) {
                    talkerSession.insertNotification(intent.getExtras());
                }
                invalidateOptionsMenu();
            }
        }
    };

    /**
     * Handles a cadastral GeoJSON reply. An error flag shows the server message. Otherwise each
     * feature with a polygon is selected on the map, gets its own detail request, and extends one
     * bounds builder. Only when selectPoly is true does the camera fit those bounds.
     */
    private void drawPolygons(final boolean selectPoly, final JSONObject response) {
        try {
            // A reply without hasError counts as success. A JSONException while reading the flag
            // shows the generic request error instead.
            if (response.has("hasError") && response.getBoolean("hasError")) {
                String message = getString(R.string.text_toast_load_error);
                if (response.has("message")) {
                    message = response.getString("message");
                }
                Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
                return;
            }
        } catch (JSONException e) {
            Toast.makeText(getApplicationContext(), getString(R.string.text_toast_request_error), Toast.LENGTH_LONG).show();
            return;
        }
        final LatLngBounds.Builder builder = LatLngBounds.builder();
        GeoJSONObject obj = GeoJSON.parse(response);
        // The class is compared exactly, so a reply that is a single Feature or a bare geometry
        // draws nothing and sends no detail request.
        if (obj.getClass() == FeatureCollection.class) {
            final FeatureCollection model = (FeatureCollection) obj;
            final List<Feature> polys = model.getFeatures();
            for (final Feature poly : polys) {
                // only the first leaf polygon of each feature is drawn
                final Iterator<com.cocoahero.android.geojson.Polygon> shapes = LandUtil.findLeafPolygons(poly).iterator();
                if (!shapes.hasNext()) continue;
                final PolygonOptions polygonOptions = LandUtil.toPolygonOptions(shapes.next());
                if (polygonOptions == null) continue;
                // Each drawn feature sends its own detail request. A reply with three features
                // sends three, and the panel ends up showing whichever answers last.
                loadParcelDetail(poly);
                mapHelper.selectPolygon(polygonOptions, poly);
                for (final LatLng latLng : polygonOptions.getPoints()) {
                    builder.include(latLng);
                }
            }
        }
        if (selectPoly) {
            try {
                // build throws when no point was added, for example when no feature had a polygon;
                // the catch leaves the camera where it is.
                LatLngBounds bounds = builder.build();
                int padding = 50; // offset from edges of the map in pixels
                CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(bounds, padding);
                googleMap.animateCamera(cu);
            } catch (Exception e) {}
        }
    }

    private void onPurchaseRequested(DialogInterface dialog, int which) {
        loginManager.connect();
    }

    /**
     * Hides the progress marker so a failed lookup does not leave it on screen.
     */
    private void onPolygonLoadFailed(VolleyError error) {
        Log.d(TAG, getString(R.string.text_load_error));
        hideProgress();
    }

    /**
     * Reached only from dialogs that offer to watch an ad; it starts the 60-second unlock in
     * startAdCountdown.
     */
    private void onWatchAdConfirm(DialogInterface dialog, int which) {
        startAdCountdown();
    }

    /************************************************************************
     * find location in map using parcel data as json format
     ***********************************************************************/
    private void drawParcelInfo(final boolean selectPoly, final JSONObject response) {
        // A reply without hasError counts as success; a JSONException while reading the flag gives
        // the generic request error.
        try {
            if (response.has("hasError") && response.getBoolean("hasError")) {
                String message = getString(R.string.text_toast_load_error);
                if (response.has("message")) {
                    message = response.getString("message");
                }
                Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
                return;
            }
        } catch (JSONException e) {
            Toast.makeText(getApplicationContext(), getString(R.string.text_toast_request_error), Toast.LENGTH_LONG).show();
            return;
        }
        // Handles a reply that holds several parcels. The old selection is cleared,
        // mapHelper.computeBounds works through the collection, and the camera fits the result
        // when selectPoly is set. Unlike drawPolygons, no detail requests are sent.
        mapHelper.clearSelected();
        GeoJSONObject obj = GeoJSON.parse(response);
        if (obj.getClass() == FeatureCollection.class) {
            final FeatureCollection model = (FeatureCollection) obj;
            final LatLngBounds bounds = mapHelper.computeBounds(model);
            if (selectPoly) {
                try {
                    int padding = 50; // offset from edges of the map in pixels
                    CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(bounds, padding);
                    googleMap.animateCamera(cu);
                } catch (Exception e) {}
            }
        }
    }

    private static void dismissAdPrompt(DialogInterface dialog, int which) {
    }

    private void onParcelLoadFailed(VolleyError error) {
        Log.d(TAG, getString(R.string.text_load_error));
        hideProgress();
    }

    /**
     * Offers a subscription at the store price. isUpgradeRequired returns false here, so the
     * negative button is a plain cancel, not the watch-ad choice.
     */
    private void showPurchaseResult(String price) {
        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(MainActivity.this, R.style.AlertDialogTheme);
        builder.setTitle(R.string.app_name);
        builder.setMessage(getString(R.string.text_subscription_price_confirm, price));
        builder.setPositiveButton(R.string.text_button_purchase, this::onPurchaseRequested);
        if (isUpgradeRequired()) {
            builder.setNegativeButton(getString(R.string.text_button_watch_ad, 1), this::onWatchAdConfirm);
        } else {
            builder.setNegativeButton(R.string.text_button_cancel, MainActivity::dismissAdPrompt);
        }
        builder.show();
    }

    /**
     * Without the ad-loaded flag, a dialog offers the subscription or an intro page; with it, the
     * QR scanner opens.
     */
    void showPcRequired() {
        hideInfoPanel();
        if (!GlobalApplication.getAdLoaded()) {
            MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(MainActivity.this, R.style.AlertDialogTheme);
            builder.setTitle(R.string.app_name);
            builder.setMessage("구독하지 않으면 땅박사PC를 이용할 수 없습니다.");
            builder.setPositiveButton(R.string.text_button_purchase, this::onSubscribeRequested);
            builder.setNeutralButton("땅박사PC 소개", this::openDesktopIntro);
            builder.setNegativeButton(R.string.text_button_cancel, MainActivity::cancelDialogOnly);
            builder.show();

        } else {
            Intent intent = new Intent(this, QRCodeScannerActivity.class);
            startActivity(intent);
        }
    }

    /**
     * Hides the panel, then asks getTokenExpiry for the value; openProfile runs with the answer.
     */
    void openProfileFromMenu() {
        hideInfoPanel();
        KakaoAuthHelper.INSTANCE.getTokenExpiry(this::openProfile);
    }

    /**
     * A positive value goes to the profile page as its UID extra. Any other value opens login with
     * RESULT_CODE 100, so a matching login result carries on to the profile page through
     * onLoginResult. A failure to start either screen shows a toast.
     */
    private Unit openProfile(Long expires) {
        if (expires > 0) {
            try {
                Intent intent = new Intent(this, MyPageActivity.class);
                intent.putExtra("UID", expires);
                intent.putExtra("hasAd", true);
                myPageLauncher.launch(intent);
            } catch (Exception e) {
                Toast.makeText(getApplicationContext(), "마이페이지를 열 수 없습니다.", Toast.LENGTH_LONG).show();
            }
        } else {
            try {
                Intent intent = new Intent(this, LoginActivity.class);
                intent.putExtra("DESC", "로그인하지 않으면 사용할 수 없습니다.");
                intent.putExtra("RESULT_CODE", 100);
                loginLauncher.launch(intent);
            } catch (Exception e) {
                Toast.makeText(getApplicationContext(),
                        "로그인 화면을 열 수 없습니다.", Toast.LENGTH_LONG).show();
            }
        }
        return Unit.INSTANCE;
    }

    /**
     * Chains the permission results. Code 201, sent by requestStoragePermission, leads to a
     * fine-location request under 200 unless fine location is already held. Code 200 starts
     * updates and reads the last fix whatever the result, because both of those check the
     * permission themselves. Codes 1 and 203 are the notification requests and fetch the FCM token
     * only when granted. Code 202 has no case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case 201: {
                if (!hasPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)) {
                    ActivityCompat.requestPermissions(this,
                            new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 200);
                } else {
                    requestLastLocation();
                    checkNotificationPermission();
                }
                break;
            }
            case 200:
                requestLocationUpdates();
                requestLastLocation();
                checkNotificationPermission();
                break;
            case 1:
            case 203: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    initFcmToken();
                }
            }
        }
    }

    /**
     * Chooses how to reach the FCM token. Below API 33 notifications need no runtime permission,
     * so the token is fetched at once. From 33 on, a held permission fetches it, a rationale case
     * shows the explaining dialog, and otherwise the system prompt is asked for under code 1.
     */
    private void checkNotificationPermission() {
        if (Build.VERSION.SDK_INT >= 33) {
            // Check if the POST_NOTIFICATIONS permission is granted
            boolean granted = hasPermission(this, Manifest.permission.POST_NOTIFICATIONS);
            if (granted) {
                initFcmToken();
                return;
            }

            boolean shouldShowRequestPermissionRationale = shouldShowRequestPermissionRationale(
                    Manifest.permission.POST_NOTIFICATIONS);

            if (shouldShowRequestPermissionRationale) {
                askNotificationPermission();
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.POST_NOTIFICATIONS}, 1);
            }
        } else {
            initFcmToken();
        }
    }

    /**
     * The token fetch and the topic subscription run apart from each other; a failure starting the
     * first does not stop the second.
     */
    private void initFcmToken() {
        try {
            fetchFcmToken();
        } catch (Exception e) {}
        subscribeToActionTopic();
    }

    private void subscribeToActionTopic() {
        try {
            subscribeToTopic("action");
        } catch (Exception e) {}
    }

    /**
     * The result, success or failure, is only logged in onSubscribeResult.
     */
    private void subscribeToTopic(String topic) {
        try {
            FirebaseMessaging.getInstance().subscribeToTopic(topic)
                    .addOnCompleteListener(this::onSubscribeResult);
        } catch (Exception e) {}
    }

    private void onSubscribeResult(Task task) {
        Log.d(TAG, !task.isSuccessful() ? "Subscribe failed" : "Subscribed");
    }

    /**
     * The token comes back asynchronously in saveFcmToken. The failure, cancel and complete
     * handlers do nothing.
     */
    private void fetchFcmToken() {
        FirebaseMessaging.getInstance()
                .getToken()
                .addOnSuccessListener(this::saveFcmToken)
                .addOnFailureListener(MainActivity::logFcmError)
                .addOnCanceledListener(MainActivity::onTokenCanceled)
                .addOnCompleteListener(MainActivity::onTokenTaskComplete);
    }

    /**
     * Builds the ten pages and attaches them hidden to container_view, so showFragment only has to
     * show one and each page keeps its state. Any BaseFragment the manager already holds, such as
     * one restored after recreation, is removed first so it does not stack with the new copies.
     */
    private void setupFragments() {
        fragmentManager = getSupportFragmentManager();
        // Add new Fragments
        mainFragment = new SearchWebFragment();
        statsFragment = new LandSearchFragment();
        listFragment = new ListPageFragment();
        taxFragment = new LandWebFragment();
        infoFragment = new InfoPageFragment();
        appSettingsFragment = new LandMapFragment();
        premiumFragment = new InfoWebFragment();
        myPageFragment = new LandDetailFragment();
        settingsFragment = new FavoritesFragment();
        searchFragment = new SearchPageFragment();

        FragmentTransaction transaction = fragmentManager.beginTransaction();
        removeNonMapFragments(transaction);
        transaction.add(R.id.container_view, mainFragment);
        transaction.hide(mainFragment);
        transaction.add(R.id.container_view, statsFragment);
        transaction.hide(statsFragment);
        transaction.add(R.id.container_view, listFragment);
        transaction.hide(listFragment);
        transaction.add(R.id.container_view, taxFragment);
        transaction.hide(taxFragment);
        transaction.add(R.id.container_view, infoFragment);
        transaction.hide(infoFragment);
        transaction.add(R.id.container_view, appSettingsFragment);
        transaction.hide(appSettingsFragment);
        transaction.add(R.id.container_view, premiumFragment);
        transaction.hide(premiumFragment);
        transaction.add(R.id.container_view, myPageFragment);
        transaction.hide(myPageFragment);
        transaction.add(R.id.container_view, settingsFragment);
        transaction.hide(settingsFragment);
        transaction.add(R.id.container_view, searchFragment);
        transaction.hide(searchFragment);
        transaction.commit();
    }

    /**
     * RESULT_OK only refreshes the menu for the logged-in state. Code 100 goes on to the profile
     * page and 110 to the chat named by the MID extra in the returned data; each reads the token
     * value again first.
     */
    private void onLoginResult(final ActivityResult result) {
        if (result.getResultCode() == Activity.RESULT_OK) {
            invalidateOptionsMenu();
        } else if (result.getResultCode() == 100) {
            KakaoAuthHelper.INSTANCE.getTokenExpiry(this::openMyPage);
        } else if (result.getResultCode() == 110) {
            KakaoAuthHelper.INSTANCE.getTokenExpiry((expires -> openChat(result, expires) ));

        }
    }

    private Unit openMyPage(Long expires) {
        if (expires > 0) {
            Intent intent = new Intent(this, MyPageActivity.class);
            intent.putExtra("UID", expires);
            intent.putExtra("hasAd", true);
            myPageLauncher.launch(intent);
        }
        return Unit.INSTANCE;
    }

    /**
     * Needs both a positive value and result data; otherwise no chat opens.
     */
    private Unit openChat(final ActivityResult result, Long expires) {
        if (expires > 0) {
            Intent intent = result.getData();
            if (intent != null) {
                Intent chatIntent = new Intent(this, ChatRoomActivity.class);
                chatIntent.putExtra("UID", expires);
                chatIntent.putExtra("MID", intent.getStringExtra("MID"));
                chatIntent.putExtra("hasAd", true);
                startActivity(chatIntent);
            }
        }
        return Unit.INSTANCE;
    }

    /**
     * Returns false, so every dialog that checks it offers cancel instead of the watch-ad button.
     */
    boolean isUpgradeRequired() {
        return false;
    }

    /**
     * Called when the cadastral toggle turns on. It clears the measurement and unchecks the land
     * toggle, resets mapHelper, closes the panels, then zooms in far enough for cadastral tiles.
     */
    private void resetFilters() {
        resetLandFilter();
        mapHelper.reset();
        hideInfoPanel();
        if (isPanelOpen()) toggleSidePanel();
        zoomToSelectedLayer();
    }

    /**
     * Zooms to the cadastral layer's minimum when that layer is on and the camera is farther out.
     * For example, at zoom 14 with minZoom 17 it animates to 17. Errors, such as googleMap still
     * being null, are swallowed.
     */
    void zoomToSelectedLayer() {
        try {
            float zoom_level = googleMap.getCameraPosition().zoom;
            if (cadastralLayer.visible && cadastralLayer.minZoom > zoom_level) {
                googleMap.animateCamera(CameraUpdateFactory.zoomTo(cadastralLayer.minZoom));
            }
        } catch (Exception e) {}
    }

    /**
     * An existing selection wins, so a parcel opened from a link or push is not scrolled away.
     * Zoom 18 is past the cadastral minimum of 17.
     */
    private void moveCameraToLocation(Location location) {
        if (mapHelper != null && mapHelper.hasSelection()) return;
        if (location != null) {
            LatLng curLocation = new LatLng(location.getLatitude(), location.getLongitude());
            if (googleMap != null) {
                googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(curLocation, 18));
            }
        }
    }

    private void onSubscribeDialogPositive(DialogInterface dialog, int which) {
        startAdCountdown();
    }

    /**
     * Called when the land toggle turns on. It clears polygons and unchecks the cadastral toggle,
     * clears mapHelper fully, and closes the panels before the zoom check.
     */
    private void resetPremiumFilters() {
        resetLandLayers();
        mapHelper.clearAll();
        hideInfoPanel();
        if (isPanelOpen()) toggleSidePanel();
        zoomToSelectedLayer();
    }

    private static void dismissSubscribeDialog(DialogInterface dialog, int which) {
    }

    /**
     * Offers one premium layer with three buttons: purchase, that layer's help page, and cancel
     * (because isUpgradeRequired returns false).
     */
    private void showLayerPurchaseDialog(String price, final MapFeature feature) {
        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(MainActivity.this, R.style.AlertDialogTheme);
        builder.setTitle(R.string.app_name);
        builder.setMessage(getString(R.string.text_layer_price_confirm, price));
        builder.setPositiveButton(R.string.text_button_purchase, this::onLayerPurchaseRequested);
        builder.setNeutralButton(R.string.text_button_view_detail, (dialog, which) -> onLayerDialogPositive(feature, dialog, which));
        if (isUpgradeRequired()) {
            builder.setNegativeButton(getString(R.string.text_button_watch_ad, 1), this::onSubscribeDialogPositive);
        } else {
            builder.setNegativeButton(R.string.text_button_cancel, MainActivity::dismissSubscribeDialog);
        }
        builder.show();
    }

    private void onLayerPurchaseRequested(DialogInterface dialog, int which) {
        loginManager.connect();
    }

    /**
     * The layer id is also used as the help page code.
     */
    private void onLayerDialogPositive(final MapFeature feature, DialogInterface dialog, int which) {
        openHelp(feature.id);
    }

    /**
     * Flips the tapped layer's flag and applies it. Hiding the cadastral layer clears the
     * selection, the POI flag swaps the map style, then all layers are re-evaluated and the list
     * redraws. A layer turned on is brought into range by zooming, so a minZoom 17 layer tapped at
     * zoom 15 animates to 17. In the premium group, with neither unlock flag set, the purchase
     * flow opens. Returning true consumes the click.
     */
    private boolean onChildClicked(final RemarkListAdapter adapter, ExpandableListView parent, View view, int groupPosition, int childPosition, long id) {
        MapFeature feature = adapter.getChild(groupPosition, childPosition);
        // The xor-assign both flips the field and passes the new value to setVisible.
        feature.setVisible(feature.visible ^= true);
        if (feature == cadastralLayer && !cadastralLayer.visible) {
            mapHelper.clearSelected();
        }
        if (feature == poiLayer) {
            applyMapStyle(poiLayer.visible);
        }
        refreshLayerVisibility();
        layerList.invalidateViews();
        float zoom_level = googleMap.getCameraPosition().zoom;
        if (feature.visible) {
            if (feature.minZoom > zoom_level) {
                googleMap.animateCamera(CameraUpdateFactory.zoomTo(feature.minZoom));
            } else if (feature.maxZoom < zoom_level) {
                googleMap.animateCamera(CameraUpdateFactory.zoomTo(feature.maxZoom));
            }
            // Group 1 is the premium group, the second one built in setupLayers.
            if (groupPosition == 1 && !GlobalApplication.getAdLoaded() && !GlobalApplication.getProUser()) {
                openLayerDetail(feature);
            }
        }
        return true;
    }

    /**
     * The billing query answers in onPurchasableSku, which shows the purchase dialog for this
     * feature.
     */
    void openLayerDetail(MapFeature feature) {
        hideInfoPanel();
        loginManager.queryDetailsForPurchase(this, feature);
    }

    /**
     * Billing callbacks may come on another thread, so the dialogs are built through
     * runOnUiThread.
     */
    @Override
    public void onSkuDetails(SkuDetails price) {
        String priceText = price.getPrice();
        runOnUiThread(() -> showPurchaseResult(priceText));
    }

    @Override
    public void onPurchasableSku(SkuDetails price, MapFeature feature) {
        final String priceText = price.getPrice();
        runOnUiThread(() -> showLayerPurchaseDialog(priceText, feature));
    }

    /**
     * Open means a start margin of zero or more; closed is the negative width that toggleSidePanel
     * sets.
     */
    boolean isPanelOpen() {
        ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) layerList.getLayoutParams();
        // toggleSidePanel sets the start margin, so that is the one read here.
        return layoutParams.getMarginStart() >= 0;
    }

    /**
     * Closing slides the list out and sets its start margin to minus its width, which puts it off
     * screen. Opening hides the info panel first, then slides the list in at margin zero.
     * setLayoutParams applies either change.
     */
    void toggleSidePanel() {
        ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) layerList.getLayoutParams();
        if (isPanelOpen()) {
            layerList.startAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_out_left));
            layoutParams.setMarginStart(-layoutParams.width);
        } else {
            hideInfoPanel();
            layerList.startAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_in_left));
            layoutParams.setMarginStart(0);
        }
        layerList.setLayoutParams(layoutParams);
    }

    /**
     * setChecked does not fire the click listener, so this does not run onButtonClick again.
     */
    private void resetLandLayers() {
        mapHelper.clearPolygons();
        cadastralToggle.setChecked(false);
    }

    /**
     * Clears the measure points and unchecks the land toggle without firing its listener.
     */
    private void resetLandFilter() {
        mapHelper.clearMeasurement();
        landToggle.setChecked(false);
    }

    /**
     * code may be null, as from the help menu item; HelpActivity receives it as CODE.
     */
    void openHelp(String code) {
        hideInfoPanel();
        Intent intent = new Intent(this, HelpActivity.class);
        intent.putExtra("CODE", code);
        startActivity(intent);
    }

    void showAccountScreen() {
        hideInfoPanel();
        // The query answers in onSkuDetails, which shows the subscription price dialog.
        loginManager.querySubscriptionDetails(this);
    }

    /**
     * Each page method hides the info panel before showing its page, so the panel does not stay
     * open behind it.
     */
    void showInfoFragment() {
        hideInfoPanel();
        showFragment(infoFragment);
    }

    /**
     * Failure handler for the login-token PUT; the error detail is dropped.
     */
    void showNetworkError(VolleyError error) {
        String message = getString(R.string.text_load_error);
        Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
    }

    void showSearchFragment() {
        hideInfoPanel();
        showFragment(searchFragment);
    }

    /**
     * The ad container expands only while the billing wrapper still allows buying a subscription.
     */
    @Override
    protected void expandAdContainer() {
        if (loginManager.canPurchaseSubscription()) {
            super.expandAdContainer();
        }
    }

    /**
     * Page URLs come from SecretConstants, which onCreate fills in before any page can open.
     */
    void openNoticeWeb() {
        hideInfoPanel();
        Intent intent = new Intent(this, WebActivity.class);
        intent.putExtra("url", SecretConstants.secret19);
        intent.putExtra("title", getString(R.string.text_notice));
        intent.putExtra("hasAd", true);
        startActivity(intent);
    }

    void openTermsPage() {
        hideInfoPanel();
        Intent intent = new Intent(this, WebActivity.class);
        intent.putExtra("url", SecretConstants.secret24);
        intent.putExtra("title", getString(R.string.text_terms_and_privacy_policy));
        startActivity(intent);
    }

    void showAppSettings() {
        hideInfoPanel();
        showFragment(appSettingsFragment);
    }

    void showMainFragment() {
        hideInfoPanel();
        showFragment(mainFragment);
    }

    /**
     * Sends a GET for cadastral GeoJSON and passes the reply to drawPolygons. The tag lets
     * cancelSearch drop it, and a failure hides the progress marker.
     */
    private void fetchCadastral(String requestUri, final boolean selectPoly) {
        Request request = new JsonObjectRequest(Request.Method.GET, requestUri, null,
                response -> {
                    drawPolygons(selectPoly, response);
                },
                this::onPolygonLoadFailed
        );
        request.setTag(TAG);
        requestQueue.add(request);
    }

    /**
     * Looks up one parcel by its PNU with selectPoly set, so the camera fits it and its detail
     * request fills the panel.
     */
    void openPnu(String pnu) {
        String requestUri = String.format(
                Locale.getDefault(),
                "%s/%s?pnu=%s&crs=%s",
                SecretConstants.secret9,
                "gocadastral",
                pnu,
                "EPSG:4326"
        );
        fetchCadastral(requestUri, true);
    }

    /**
     * Looks up the parcel that holds a tapped point. Longitude goes first, and Locale.US keeps a
     * dot as the decimal sign, so 127.1234567 and 37.5 format as 127.123457,37.500000. selectPoly
     * is false, so the camera does not move.
     */
    void openCadastralLocation(final LatLng location) {
        LandUtil.vibrate(this);
        hideInfoPanel();
        // REST API 요청
        String requestUri = String.format(
                Locale.US,
                "%s/%s?location=%f,%f&crs=%s",
                SecretConstants.secret6,
                "gocadastral",
                location.longitude,
                location.latitude,
                "EPSG:4326");
        fetchCadastral(requestUri, false);
    }

    /**
     * Posts {"pnus": [...]} for several parcels at once; the reply goes to drawParcelInfo. A
     * JSONException while building the body is only logged, and no request is sent.
     */
    private void fetchPnuList(String requestUri, String[] pnus, final boolean selectPoly) {
        JSONObject postParam = new JSONObject();
        try {
            JSONArray jsonArray = new JSONArray();
            for (String pnu : pnus) {
                jsonArray.put(pnu);
            }
            postParam.put("pnus", jsonArray);

            Request request = new JsonObjectRequest(Request.Method.POST, requestUri, postParam, response -> {
                drawParcelInfo(selectPoly, response);
            }, this::onParcelLoadFailed);
            request.setTag(TAG);
            requestQueue.add(request);
        } catch (JSONException e) {
            Log.e(TAG, e.toString());
        }
    }

    void openPnus(String[] pnus) {
        String requestUri = String.format(
                Locale.getDefault(),
                "%s/%s?crs=%s",
                SecretConstants.secret9,
                "gocadastral",
                "EPSG:4326"
        );
        fetchPnuList(requestUri, pnus, true);
    }
    void showTaxFragment() {
        hideInfoPanel();
        showFragment(taxFragment);
    }
    /**
     * Starts continuous updates from each available provider with no minimum time or distance, so
     * every fix reaches lastLocation. Without fine location nothing happens. When the map exists,
     * its own location dot is also turned on.
     */
    private void requestLocationUpdates() {
        if (hasPermission(MainActivity.this, Manifest.permission.ACCESS_FINE_LOCATION)) {
            try {
                if (googleMap != null) {
                    googleMap.setMyLocationEnabled(true);
                }
                if (locationManager != null) {
                    // Each provider is registered only if the device lists it.
                    if (locationManager.getAllProviders().contains(LocationManager.NETWORK_PROVIDER)) {
                        locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, locationListener);
                    }
                    if (locationManager.getAllProviders().contains(LocationManager.GPS_PROVIDER)) {
                        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, locationListener);
                    }
                }
            } catch (SecurityException e) {
                Log.e(TAG, e.toString());
            }
        }
    }

    /**
     * Premium pages open only with the ad-loaded flag set; otherwise a dialog offers the
     * subscription.
     */
    void showPremiumFeature() {
        hideInfoPanel();
        if (!GlobalApplication.getAdLoaded()) {
            MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(MainActivity.this, R.style.AlertDialogTheme);
            builder.setTitle(R.string.app_name);
            builder.setMessage("프리미엄 구독자만 이용할 수 있습니다.\n프리미엄 구독 후 다시 선택해주세요.");
            builder.setPositiveButton(R.string.text_button_purchase, this::onPremiumRequested);
            builder.setNegativeButton(R.string.text_button_cancel, MainActivity::onPremiumDismiss);
            builder.show();
        } else {
            showFragment(premiumFragment);
        }
    }

    void showStatsFragment() {
        hideInfoPanel();
        showFragment(statsFragment);
    }

    /**
     * Acts only from VISIBLE, so repeated calls do not replay the slide-out. INVISIBLE keeps the
     * panel's space in the layout.
     */
    void hideInfoPanel() {
        if (infoPanel.getVisibility() == View.VISIBLE) {
            Animation anim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_out_bottom);
            infoPanel.startAnimation(anim);
            infoPanel.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Acts only from INVISIBLE, the state that onCreate and hideInfoPanel use; a GONE panel would
     * stay hidden.
     */
    void showInfoPanel() {
        if (infoPanel.getVisibility() == View.INVISIBLE) {
            Animation anim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_in_bottom);
            infoPanel.setVisibility(View.VISIBLE);
            infoPanel.startAnimation(anim);
        }
    }

    /**
     * Tapping the panel itself dismisses it.
     */
    private void onLoadingDismiss(View view) {
        hideInfoPanel();
    }

    /**
     * Requests listing markers for the visible area on camera idle. It stops when the zoom is out
     * of the layer's range, when the region has zero width or height, or when
     * landSalesLayer.isWithin accepts the view. Otherwise the view is stored and a box padded on
     * every side by one full width and height is requested. For example, a view of 127.00 to
     * 127.01 by 37.00 to 37.01 requests 126.99 to 127.02 by 36.99 to 37.02.
     */
    private void loadLandParcels() {
        CameraPosition position = googleMap.getCameraPosition();
        if (!landSalesLayer.isInZoomRange(position.zoom)) return;
        final VisibleRegion visibleRegion = googleMap.getProjection().getVisibleRegion();
        final LatLngBounds latLngBounds = visibleRegion.latLngBounds;
        if (latLngBounds.southwest.latitude == latLngBounds.northeast.latitude
                || latLngBounds.southwest.longitude == latLngBounds.northeast.longitude) return;
        // The corners are narrowed to float, which keeps about seven significant digits.
        Vector2 topRight = new Point2(
                (float) latLngBounds.northeast.longitude,
                (float) latLngBounds.northeast.latitude);
        Vector2 bottomLeft = new Point2(
                (float) latLngBounds.southwest.longitude,
                (float) latLngBounds.southwest.latitude);
        BoundingBox extents = new BoundingBox(bottomLeft.x, bottomLeft.y, topRight.x, topRight.y);
        // The stored bounds are the unpadded view, set before the request is sent.
        if (landSalesLayer.isWithin(extents)) return;
        landSalesLayer.setBounds(extents);

        // len and height are taken before either corner moves, so each side grows by the original
        // size and each dimension triples.
        float len = Math.abs(topRight.x - bottomLeft.x);
        float height = Math.abs(topRight.y - bottomLeft.y);
        topRight.x += len;
        topRight.y += height;
        bottomLeft.x -= len;
        bottomLeft.y -= height;

        // The bbox is min longitude, min latitude, max longitude, max latitude, joined by commas
        // from the float strings.
        String requestUri = String.format("%s?bbox=%s",
                SecretConstants.secret21,
                bottomLeft.x + "," + bottomLeft.y + "," + topRight.x + "," + topRight.y);
        Request request = new JsonObjectRequest(Request.Method.GET, requestUri, null,
                this::onLandBoundsLoaded,
                this::onLandRequestFailed);
        requestQueue.add(request);

    }

    /**
     * Shows the listing row when the detail reply has a sale object. The price is scaled by 100
     * (so 1,500 becomes 150,000), the ctime value is parsed and printed as a Korean date, and a
     * per-unit figure divides the price by the pyeong value from showAddressInfo. Any missing
     * field or parse failure hides the row instead.
     */
    void showSaleInfo(JSONObject json, double pyeong) {
        try {
            JSONObject info = json.getJSONObject("sale");
            int price = info.getInt("price");
            price *= 100;
            String date = info.getString("ctime");
            SimpleDateFormat inputParser = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.getDefault());
            Date parsed = inputParser.parse(date);
            // A null date is sent to the catch like any other failure.
            if (parsed == null) {throw new RuntimeException("");}
            DateFormat format
                    = new SimpleDateFormat("yyyy년 M월 d일", Locale.getDefault());
            TextView priceText = findViewById(R.id.price_text);
            priceText.setText(String.format("%s(평당 %s) %s 등록",
                    LandUtil.formatAreaKorean(price),
                    LandUtil.formatAreaKorean((float) ((double) price / pyeong))
                    , format.format(parsed)));
            priceView.setVisibility(View.VISIBLE);
        } catch (Exception e) {
            priceView.setVisibility(View.GONE);
        }
    }

    /**
     * Requests the detail record for the feature's PNU and passes it to showAddressInfo. Volley's
     * retry policy starts at 2000 ms and, with multiplier 1, doubles the timeout on each of the 3
     * retries: 2000, 4000, 8000 and 16000 ms. A feature without a PNU toasts the JSON error and
     * sends nothing.
     */
    void loadParcelDetail(final Feature feature) {
        try {
            String requestUri = String.format("%s?pnu=%s",
                    SecretConstants.secret14,
                    feature.getProperties().getString("PNU"));
            Request request = new JsonObjectRequest(Request.Method.GET, requestUri, null,
                    response -> showAddressInfo(feature, response),
                    this::showLoadError
            );
            request.setRetryPolicy(new DefaultRetryPolicy(2000, 3, 1f));
            request.setTag(TAG);
            requestQueue.add(request);
        } catch (Exception e) {
            Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Long-pressing a layer row opens its help page from the row's MapFeature tag. A row without a
     * tag just consumes the press.
     */
    private AdapterView.OnItemLongClickListener onLayerLongClicked() {
        return (AdapterView<?> parent, View view, int position, long id) -> {
            MapFeature tag = (MapFeature) view.getTag();
            if (tag != null) {
                openHelp(tag.id);
            }
            return true;
        };
    }

    /**
     * Expanding a group clears its flagged field and collapsing sets it; the list redraws each
     * time so the adapter shows the change.
     */
    private ExpandableListView.OnGroupExpandListener onGroupExpanded(final RemarkListAdapter adapter) {
        return (int groupPosition) -> {
            StyleList group = adapter.getGroup(groupPosition);
            group.flagged = false;
            layerList.invalidateViews();
        };
    }

    private ExpandableListView.OnGroupCollapseListener onGroupCollapsed(final RemarkListAdapter adapter) {
        return (int groupPosition) -> {
            StyleList group = adapter.getGroup(groupPosition);
            group.flagged = true;
            layerList.invalidateViews();
        };
    }

    /**
     * Binds the adapter over layerGroups, wires the click handlers and expands every group. It
     * must run after setupLayers has filled the groups.
     */
    void setupLayerList() {
        RemarkListAdapter adapter = new RemarkListAdapter(this, layerGroups);
        layerList.setAdapter(adapter);
        layerList.setOnGroupExpandListener(onGroupExpanded(adapter));
        layerList.setOnGroupCollapseListener(onGroupCollapsed(adapter));
        layerList.setOnChildClickListener((parent, view, groupPosition, childPosition, id) ->
                onChildClicked(adapter, parent, view, groupPosition, childPosition, id));
        layerList.setOnItemLongClickListener(onLayerLongClicked());
        for (int i = 0; i < adapter.getGroupCount(); i++) {
            layerList.expandGroup(i);
        }
    }

    /**
     * Each camera stop refreshes both marker layers; each loader returns early when the view is
     * out of range or already accepted.
     */
    @Override
    public void onCameraIdle() {
        loadTransactions();
        loadLandParcels();
    }

    /**
     * Builds nine groups in a fixed order, the first without a title. The order matters: index 1
     * is the premium group elsewhere, and group and child positions set tile z-order. The
     * satellite, cadastral, transaction and listing layers are set visible here; any flag saved
     * earlier overrides these after the groups are done.
     */
    void setupLayers() {
        StyleList group;
        MapFeature layer;
        group = new StyleList(null);
        // refreshLayerVisibility finds this layer by its satellite id and pins it to z 0, under
        // every other tile layer.
        layer = TileMapOverlay
                .createSatelliteOverlay(
                googleMap,
                "위성지도",
                "satellite",
                0,
                "#dcdde1",
                "#353b48",
                6,
                19);
        layer.visible = true;
        group.add(layer);
        // onMapClick, zoomToSelectedLayer and onChildClicked compare against this instance, so
        // cadastralLayer must be this very object.
        layer = cadastralLayer = TileMapOverlay
                .createWmsOverlay(
                googleMap,
                "지적도",
                "lp_pa_cbnd_bonbun,lp_pa_cbnd_bubun",
                0,
                "#F8F5E7",
                "#DB9D37",
                FillPattern.PATTERN_NONE,
                null);
        // zoomToSelectedLayer and onChildClicked zoom to this minimum of 17 when the layer is
        // turned on farther out.
        layer.minZoom = 17;
        layer.visible = true;
        group.add(layer);
        layer = transactionLayer =
                new PriceBubbleRenderer(
                "토지실거래",
                "LOC_TRANSACTIONS",
                "#FFFFFF",
                "#eb4d4b",
                FillPattern.PATTERN_NONE,
                        null);
        layer.minZoom = 17;
        layer.visible = true;
        layer.addStyle(new FillStyle("최근 1년 이내",
                "#eb4d4b",
                null,
                FillPattern.PATTERN_NONE,
                null));
        layer.addStyle(new FillStyle("기타",
                "#95a5a6",
                null,
                FillPattern.PATTERN_NONE,
                null));
        group.add(layer);
        layer = landSalesLayer =
                new ParcelLabelRenderer(
                "토지매물",
                "LOC_LANDSALES",
                "#FFFFFF",
                "#0984e3",
                FillPattern.PATTERN_NONE,
                null);
        layer.minZoom = 17;
        layer.visible = true;
        group.add(layer);
        layer = poiLayer =
                new ActiveFeature(
                "POI",
                "POI",
                "#FFFFFF",
                "#000000",
                FillPattern.PATTERN_NONE,
                        null);
        group.add(layer);
        layer = buildingLayer =
                new ActiveFeature(
                "건물",
                "building",
                "#FFFFFF",
                "#000000",
                FillPattern.PATTERN_NONE,
                        null);
        group.add(layer);
        layerGroups.add(group);
        // Each premium layer is created with an upper zoom of 10; updateLayerLimits lifts it to
        // Integer.MAX_VALUE once either unlock flag is set.
        group = new StyleList("프리미엄");
        layer = TileMapOverlay
                .createOverlayWithZoom(
                googleMap,
                "개발가능지",
                "AN_OUT_DU",
                0.3f,
                "#eb4d4b",
                null,
                FillPattern.PATTERN_NONE,
                null,
                Integer.MIN_VALUE, 10);
        group.add(layer);
        layer = TileMapOverlay
                .createOverlayWithZoom(
                googleMap,
                "개발제한해제가능지",
                "AN_OUT_GB_KK_001",
                0.3f,
                "#4834d4",
                null,
                FillPattern.PATTERN_NONE,
                null,
                Integer.MIN_VALUE, 10);
        group.add(layer);
        layer = TileMapOverlay
                .createOverlayWithZoom(
                googleMap,
                "농업진흥해제가능지",
                "AN_OUT_AG_KK_001",
                0.3f,
                "#fa983a",
                null,
                FillPattern.PATTERN_NONE,
                null,
                Integer.MIN_VALUE, 10);
        group.add(layer);
        layer = TileMapOverlay
                .createOverlayWithZoom(
                        googleMap,
                "보전산지해제가능지",
                "AN_OUT_BS_KK_001",
                0.3f,
                "#27ae60",
                null,
                FillPattern.PATTERN_NONE,
                null,
                Integer.MIN_VALUE, 10);
        group.add(layer);
        layer = TileMapOverlay
                .createOverlayWithZoom(
                        googleMap,
                "군사보호해제가능지",
                "AN_OUT_MT_KK_001",
                0.3f,
                "#0a3d62",
                null,
                FillPattern.PATTERN_NONE,
                null,
                Integer.MIN_VALUE, 10);
        group.add(layer);
        layer = TileMapOverlay
                .createOverlayWithZoom(
                googleMap,
                "잠재력",
                "AN_OUT_POTENTIAL",
                0.3f,
                "#0000ff",
                null,
                FillPattern.PATTERN_NONE,
                null,
                Integer.MIN_VALUE, 10);
        group.add(layer);
        // These five use createFlaggedOverlay, with the same argument pattern as their
        // createOverlayWithZoom neighbours.
        layer = TileMapOverlay
                .createFlaggedOverlay(
                googleMap,
                "물리요인",
                "AN_OUT_PHYSICAL",
                0.3f,
                "#6D214F",
                null,
                FillPattern.PATTERN_NONE,
                null,
                Integer.MIN_VALUE, 10);
        group.add(layer);
        layer = TileMapOverlay
                .createFlaggedOverlay(
                googleMap,
                "입지요인",
                "AN_OUT_LOCATION",
                0.3f,
                "#182C61",
                null,
                FillPattern.PATTERN_NONE,
                null,
                Integer.MIN_VALUE, 10);
        group.add(layer);
        layer = TileMapOverlay
                .createFlaggedOverlay(
                googleMap,
                "교통요인",
                "AN_OUT_TRANSPORT",
                0.3f,
                "#be2edd",
                null,
                FillPattern.PATTERN_NONE,
                null,
                Integer.MIN_VALUE, 10);
        group.add(layer);
        layer = TileMapOverlay
                .createFlaggedOverlay(
                googleMap,
                "토지이용요인",
                "AN_OUT_LANDUSE",
                0.3f,
                "#000000",
                null,
                FillPattern.PATTERN_NONE,
                null,
                Integer.MIN_VALUE, 10);
        group.add(layer);
        layer = TileMapOverlay
                .createFlaggedOverlay(
                googleMap,
                "환경요인",
                "AN_OUT_ECO",
                0.3f,
                "#009432",
                null,
                FillPattern.PATTERN_NONE,
                null,
                Integer.MIN_VALUE, 10);
        group.add(layer);
        layer = TileMapOverlay
                .createOverlayWithZoom(
                googleMap,
                "개발불능지",
                "AN_OUT_IMP",
                0.3f,
                "#303952",
                null,
                FillPattern.PATTERN_NONE,
                null,
                Integer.MIN_VALUE, 10);
        group.add(layer);
        layer = TileMapOverlay
                .createOverlayWithZoom(
                googleMap,
                "개발억제지",
                "AN_OUT_SUP",
                0.3f,
                "#596275",
                null,
                FillPattern.PATTERN_NONE,
                null,
                Integer.MIN_VALUE, 10);
        group.add(layer);
        layer = TileMapOverlay
                .createOverlayWithZoom(
                googleMap,
                "기개발지",
                "AN_OUT_ADV",
                0.3f,
                "#1B9CFC",
                null,
                FillPattern.PATTERN_NONE,
                null,
                Integer.MIN_VALUE, 10);
        group.add(layer);
        layer = TileMapOverlay
                .createOverlayWithZoom(
                googleMap,
                "공시예측가갭",
                "AN_OUT_EOPRICEGAP",
                0.3f,
                "#FF0000",
                null,
                FillPattern.PATTERN_NONE,
                null,
                Integer.MIN_VALUE, 10);
        group.add(layer);
        layer = TileMapOverlay
                .createOverlayWithZoom(
                googleMap,
                "도시미개발토지",
                "AN_OUT_NOTYETDEV_CITY",
                0.1f,
                "#fbc531",
                null,
                FillPattern.PATTERN_NONE,
                null,
                Integer.MIN_VALUE, 10);
        group.add(layer);
        layer = TileMapOverlay
                .createOverlayWithZoom(
                        googleMap,
                "도시확산",
                "AN_OUT_URBAN_SPRAWL",
                0.1f,
                "#e84118",
                null,
                FillPattern.PATTERN_NONE,
                null,
                Integer.MIN_VALUE, 10);
        group.add(layer);
        layerGroups.add(group);
        group = new StyleList("용도지역");
        layer = TileMapOverlay.createWmsOverlay(
                googleMap,
                "도시지역",
                "lt_c_uq111",
                0,
                "#EFD46D",
                "#A09664",
                FillPattern.PATTERN_NONE,
                null);
        FillStyle style = new FillStyle("제1종전용주거지역",
                "#feff68",
                "#747d8c",
                FillPattern.PATTERN_CIRCLE,
                "#ff5d26");
        layer.addStyle(style);
        style = new FillStyle("제2종전용주거지역",
                "#feff68",
                "#747d8c",
                FillPattern.PATTERN_CIRCLE,
                "#ff5d26");
        layer.addStyle(style);
        style = new FillStyle("제1종일반주거지역",
                "#ffff66",
                "#747d8c",
                FillPattern.PATTERN_NONE,
                null);
        layer.addStyle(style);
        style = new FillStyle("제2종일반주거지역",
                "#fdff00",
                "#747d8c",
                FillPattern.PATTERN_NONE,
                null);
        layer.addStyle(style);
        style = new FillStyle("제3종일반주거지역",
                "#fecc00",
                "#747d8c",
                FillPattern.PATTERN_NONE,
                null);
        layer.addStyle(style);
        style = new FillStyle("준주거지역",
                "#ffff00",
                "#747d8c",
                FillPattern.PATTERN_HATCH,
                "#ff5d26");
        layer.addStyle(style);
        style = new FillStyle("중심상업지역",
                "#fa9ed9",
                "#747d8c",
                FillPattern.PATTERN_CIRCLE,
                "#EA2027");
        layer.addStyle(style);
        style = new FillStyle("일반상업지역",
                "#fa9ed9",
                "#747d8c",
                FillPattern.PATTERN_NONE,
                null);
        layer.addStyle(style);
        style = new FillStyle("근린상업지역",
                "#fa9ed9",
                "#747d8c",
                FillPattern.PATTERN_HATCH,
                "#EA2027");
        layer.addStyle(style);
        style = new FillStyle("유통상업지역",
                "#fa9ed9",
                "#747d8c",
                FillPattern.PATTERN_NONE,
                null);
        layer.addStyle(style);
        style = new FillStyle("전용공업지역",
                "#dc9ef8",
                "#747d8c",
                FillPattern.PATTERN_CIRCLE,
                "#EA2027");
        layer.addStyle(style);
        style = new FillStyle("일반공업지역",
                "#dc9ef8",
                "#747d8c",
                        FillPattern.PATTERN_NONE,
                null);
        layer.addStyle(style);
        style = new FillStyle("준공업지역",
                "#dc9ef8",
                "#747d8c",
                FillPattern.PATTERN_HATCH,
                "#EA2027");
        layer.addStyle(style);
        style = new FillStyle("보전녹지지역",
                "#ccfe66",
                "#747d8c",
                FillPattern.PATTERN_CIRCLE,
                "#4fb128");
        layer.addStyle(style);
        style = new FillStyle("생산녹지지역",
                "#ccfe66",
                "#747d8c",
                FillPattern.PATTERN_HATCH,
                "#4fb128");
        layer.addStyle(style);
        style = new FillStyle("자연녹지지역",
                "#ccfe66",
                "#747d8c",
                FillPattern.PATTERN_NONE,
                null);
        layer.addStyle(style);
        group.add(layer);
        layer = TileMapOverlay.createWmsOverlay(
                googleMap,
                "관리지역",
                "lt_c_uq112",
                0,
                "#E1F8A5",
                "#7F8272",
                FillPattern.PATTERN_CIRCLE,
                "#E47250");
        style = new FillStyle("계획관리지역",
                "#ffffff",
                "#747d8c",
                FillPattern.PATTERN_HATCH,
                "#EA2027");
        layer.addStyle(style);
        style = new FillStyle("생산관리지역",
                "#dcfa9c",
                "#747d8c",
                FillPattern.PATTERN_HATCH,
                "#EA2027");
        layer.addStyle(style);
        style = new FillStyle("보전관리지역",
                "#dcfa9c",
                "#747d8c",
                FillPattern.PATTERN_CIRCLE,
                "#EA2027");
        layer.addStyle(style);
        group.add(layer);
        layer = TileMapOverlay.createWmsOverlay(
                googleMap,
                "농림지역",
                "lt_c_uq113",
                0,
                "#D9F099",
                "#7F8173",
                FillPattern.PATTERN_HATCH,
                "#6BAA49");
        group.add(layer);
        layer = TileMapOverlay.createWmsOverlay(
                googleMap,
                "자연환경보전지역",
                "lt_c_uq114",
                0,
                "#CCEEE5",
                "#747B72",
                FillPattern.PATTERN_CIRCLE,
                "#62A65D");
        group.add(layer);
        layerGroups.add(group);
        group = new StyleList("용도구역");
        layer = TileMapOverlay.createWmsOverlay(
                googleMap,
                "개발제한구역",
                "lt_c_ud801",
                0,
                "#C5FBFA",
                "#8EABAB",
                FillPattern.PATTERN_NONE,
                null);
        group.add(layer);

        layer = TileMapOverlay.createWmsOverlay(
                googleMap,
                "도시자연공원구역",
                "lt_c_uq162",
                0,
                "#008000",
                "#747d8c",
                FillPattern.PATTERN_HATCH,
                "#EA3424");
        style = new FillStyle("도시자연공원구역",
                "#008000",
                "#747d8c",
                FillPattern.PATTERN_HATCH,
                "#EA3424");
        layer.addStyle(style);
        style = new FillStyle("기타",
                null,
                "#EA3424",
                FillPattern.PATTERN_KNOT_FRAME,
                null);
        layer.addStyle(style);
        group.add(layer);

        layer = TileMapOverlay.createWmsOverlay(
                googleMap,
                "국토계획구역",
                "lt_c_uq141",
                0,
                null,
                "#63615A",
                FillPattern.PATTERN_NONE,
                null);
        style = new FillStyle("수산자원보호구역",
                null,
                "#63615A",
                FillPattern.PATTERN_VERTICAL,
                "#8080ff");
        layer.addStyle(style);
        style = new FillStyle("개발행위허가제한지역",
                "#d25757",
                "#63615A",
                FillPattern.PATTERN_NONE,
                null);
        layer.addStyle(style);
        style = new FillStyle("기반시설부담구역",
                "#7657d2",
                "#63615A",
                FillPattern.PATTERN_NONE,
                null);
        layer.addStyle(style);
        style = new FillStyle("개발밀도관리구역",
                "#d77453",
                "#63615A",
                FillPattern.PATTERN_NONE,
                null);
        layer.addStyle(style);
        style = new FillStyle("토지거래계약에관한허가구역",
                "#64c6c6",
                "#63615A",
                FillPattern.PATTERN_NONE,
                null);
        layer.addStyle(style);
        style = new FillStyle("광역계획구역",
                "#dfdf75",
                "#63615A",
                FillPattern.PATTERN_NONE,
                null);
        layer.addStyle(style);
        style = new FillStyle("기타용지",
                "#95d753",
                "#63615A",
                FillPattern.PATTERN_NONE,
                null);
        layer.addStyle(style);
        style = new FillStyle("공공시설용지",
                "#e7a898",
                "#63615A",
                FillPattern.PATTERN_NONE,
                null);
        layer.addStyle(style);
        style = new FillStyle("녹지용지",
                "#57d257",
                "#63615A",
                FillPattern.PATTERN_NONE,
                null);
        layer.addStyle(style);
        style = new FillStyle("공업용지",
                "#ea6aea",
                "#63615A",
                FillPattern.PATTERN_NONE,
                null);
        layer.addStyle(style);
        style = new FillStyle("상업용지",
                "#4195e9",
                "#63615A",
                FillPattern.PATTERN_NONE,
                null);
        layer.addStyle(style);
        style = new FillStyle("주거용지",
                "#ecb57d",
                "#63615A",
                FillPattern.PATTERN_NONE,
                null);
        layer.addStyle(style);
        style = new FillStyle("제2종지구단위계획구역",
                "#d1d1d8",
                "#63615A",
                FillPattern.PATTERN_NONE,
                null);
        layer.addStyle(style);
        style = new FillStyle("제1종지구단위계획구역",
                "#aeb5bb",
                "#63615A",
                FillPattern.PATTERN_NONE,
                null);
        layer.addStyle(style);
        style = new FillStyle("지구단위계획구역",
                "#8c9d9d",
                "#63615A",
                FillPattern.PATTERN_NONE,
                null);
        layer.addStyle(style);
        style = new FillStyle("도시계획구역",
                "#e8ffbf",
                "#63615A",
                FillPattern.PATTERN_NONE,
                null);
        layer.addStyle(style);
        style = new FillStyle("용도구역기타",
                "#ece8e8",
                "#63615A",
                FillPattern.PATTERN_NONE,
                null);
        layer.addStyle(style);
        style = new FillStyle("용도구역미분류",
                "#ffef80",
                "#63615A",
                FillPattern.PATTERN_NONE,
                null);
        layer.addStyle(style);
        style = new FillStyle("미분류",
                "#ffef80",
                "#63615A",
                FillPattern.PATTERN_NONE,
                null);
        layer.addStyle(style);
        group.add(layer);
        layer = TileMapOverlay.createWmsOverlay(
                googleMap,
                "가축사육제한구역",
                "lt_c_um000",
                0,
                "#485460",
                null,
                FillPattern.PATTERN_KNOT_FRAME,
                null);
        group.add(layer);
        layer = TileMapOverlay.createWmsOverlay(
                googleMap,
                "산림보호구역",
                "lt_c_uf151",
                0,
                "#443f9e",
                "#1e272e",
                FillPattern.PATTERN_KNOT_FRAME,
                null);
        group.add(layer);
        layer = TileMapOverlay.createWmsOverlay(
                googleMap,
                "상수원보호구역",
                "lt_c_um710",
                0,
                "#99099d",
                "#1e272e",
                FillPattern.PATTERN_NONE,
                null);
        group.add(layer);
        layerGroups.add(group);
        group = new StyleList("용도지구");
        layer = TileMapOverlay.createWmsOverlay(
                googleMap,
                "경관지구",
                "lt_c_uq121",
                0,
                null,
                "#92BCBC",
                FillPattern.PATTERN_HATCH,
                "#F2C28D");
        group.add(layer);
        layer = TileMapOverlay.createWmsOverlay(
                googleMap,
                "미관지구",
                "lt_c_uq122",
                0,
                null,
                "#706F6D",
                FillPattern.PATTERN_HATCH_VERTICAL,
                "#559844");
        group.add(layer);
        layer = TileMapOverlay.createWmsOverlay(
                googleMap,
                "고도지구",
                "lt_c_uq123",
                0,
                null,
                "#62615F",
                FillPattern.PATTERN_VERTICAL,
                "#3B3BEF");
        group.add(layer);
        layer = TileMapOverlay.createWmsOverlay(
                googleMap,
                "보호지구",
                "lt_c_uq126",
                0,
                null,
                "#1F1E1D",
                FillPattern.PATTERN_VERTICAL,
                "#009432");
        group.add(layer);
        layer = TileMapOverlay.createWmsOverlay(
                googleMap,
                "취락지구",
                "lt_c_uq128",
                0,
                null,
                "#E97B74",
                FillPattern.PATTERN_NONE,
                null);
        group.add(layer);
        layer = TileMapOverlay.createWmsOverlay(
                googleMap,
                "개발진흥지구",
                "lt_c_uq129",
                0,
                null,
                "#848074",
                FillPattern.PATTERN_VERTICAL,
                "#EA4E3E");
        group.add(layer);
        layer = TileMapOverlay.createWmsOverlay(
                googleMap,
                "특정용도제한지구",
                "lt_c_uq130",
                0,
                null,
                "#51575F",
                FillPattern.PATTERN_NONE,
                null);
        group.add(layer);
        layer = TileMapOverlay.createWmsOverlay(
                googleMap,
                "주거환경개선지구",
                "lt_c_ud601",
                0,
                "#6D214F",
                "#1e272e",
                FillPattern.PATTERN_NONE,
                null);
        group.add(layer);
        layerGroups.add(group);
        group = new StyleList("도시계획");
        layer = TileMapOverlay.createWmsOverlay(
                        googleMap,
                        "개발행위허가제한지역",
                        "lt_c_upisuq171",
                        0,
                        "#ed8508",
                        null,
                        FillPattern.PATTERN_NONE,
                        null);
        group.add(layer);
        layer = TileMapOverlay.createWmsOverlay(
                        googleMap,
                        "개발행위허가필지",
                        "lt_c_upisuq174",
                        0,
                        "#be5f4c",
                        null,
                        FillPattern.PATTERN_NONE,
                        null);
        group.add(layer);
        layer = TileMapOverlay.createWmsOverlay(
                googleMap,
                "기반시설부담구역",
                "lt_c_upisuq173",
                0,
                "#e8cb75",
                null,
                FillPattern.PATTERN_NONE,
                null);
        group.add(layer);
        layer = TileMapOverlay.createWmsOverlay(
                        googleMap,
                "지구단위계획",
                "lt_c_upisuq161",
                0,
                "#97b2f4",
                null,
                FillPattern.PATTERN_NONE,
                null);
        group.add(layer);
        layer = TileMapOverlay.createWmsOverlay(
                        googleMap,
                        "토지거래계약허가구역",
                        "lt_c_upisuq175",
                        0,
                        null,
                        "#61ab4c",
                        FillPattern.PATTERN_HATCH,
                        null);
        group.add(layer);
        layer = TileMapOverlay.createWmsOverlay(
                googleMap,
                "토지이용계획도",
                "lt_c_lhblpn",
                0,
                "#FFFFFF",
                "#000000",
                FillPattern.PATTERN_NONE,
                null);
        layer.addStyle(new FillStyle("공공공지", "#759026", null, FillPattern.PATTERN_NONE, null));
        layer.addStyle(new FillStyle("공영차고지", "#396b7b", null, FillPattern.PATTERN_NONE, null));
        layer.addStyle(new FillStyle("공원", "#50a62e", null, FillPattern.PATTERN_NONE, null));
        layer.addStyle(new FillStyle("공장용지", "#b97960", null, FillPattern.PATTERN_NONE, null));
        layer.addStyle(new FillStyle("광장", "#c08324", null, FillPattern.PATTERN_NONE, null));
        layer.addStyle(new FillStyle("기반시설", "#a05d43", null, FillPattern.PATTERN_NONE, null));
        layer.addStyle(new FillStyle("녹지", "#117411", null, FillPattern.PATTERN_NONE, null));
        layer.addStyle(new FillStyle("농업관련용지", "#92aa20", null, FillPattern.PATTERN_NONE, null));
        layer.addStyle(new FillStyle("도로 및 기타", "#b3b3b3", null, FillPattern.PATTERN_NONE, null));
        layer.addStyle(new FillStyle("도시지원용지", "#249183", null, FillPattern.PATTERN_NONE, null));
        layer.addStyle(new FillStyle("문화사회복지시설", "#5c76c8", null, FillPattern.PATTERN_NONE, null));
        layer.addStyle(new FillStyle("복합용지", "#d54e6e", null, FillPattern.PATTERN_NONE, null));
        layer.addStyle(new FillStyle("상업용지", "#e03535", null, FillPattern.PATTERN_NONE, null));
        layer.addStyle(new FillStyle("수도용지", "#3aa253", null, FillPattern.PATTERN_NONE, null));
        layer.addStyle(new FillStyle("업무시설/공공청사", "#006cb0", null, FillPattern.PATTERN_NONE, null));
        layer.addStyle(new FillStyle("운동장", "#368b19", null, FillPattern.PATTERN_NONE, null));
        layer.addStyle(new FillStyle("유통업무설비", "#b83d52", null, FillPattern.PATTERN_NONE, null));
        layer.addStyle(new FillStyle("자동차정류장", "#cc6680", null, FillPattern.PATTERN_NONE, null));
        layer.addStyle(new FillStyle("재활용회수시설", "#9dbf3e", null, FillPattern.PATTERN_NONE, null));
        layer.addStyle(new FillStyle("저류지", "#45abc5", null, FillPattern.PATTERN_NONE, null));
        layer.addStyle(new FillStyle("종교용지", "#9656bb", null, FillPattern.PATTERN_NONE, null));
        layer.addStyle(new FillStyle("종합의료시설", "#0e83a9", null, FillPattern.PATTERN_NONE, null));
        layer.addStyle(new FillStyle("주거지역", "#d2b352", null, FillPattern.PATTERN_NONE, null));
        layer.addStyle(new FillStyle("주유소", "#cb5e41", null, FillPattern.PATTERN_NONE, null));
        layer.addStyle(new FillStyle("주차장", "#939393", null, FillPattern.PATTERN_NONE, null));
        layer.addStyle(new FillStyle("준주거/근린생활시설용지", "#86ad00", null, FillPattern.PATTERN_NONE, null));
        layer.addStyle(new FillStyle("체육시설용지", "#14a158", null, FillPattern.PATTERN_NONE, null));
        layer.addStyle(new FillStyle("하수도시설", "#46bebd", null, FillPattern.PATTERN_NONE, null));
        layer.addStyle(new FillStyle("하천", "#1472c1", null, FillPattern.PATTERN_NONE, null));
        layer.addStyle(new FillStyle("학교", "#1aa5a7", null, FillPattern.PATTERN_NONE, null));

        group.add(layer);
        layerGroups.add(group);
        group = new StyleList("농지산지정보");
        layer = TileMapOverlay.createWmsOverlay(
                googleMap,
                "농업진흥지역도",
                "lt_c_agrixue101",
                0,
                "#5A8B75",
                null,
                FillPattern.PATTERN_NONE,
                null);
        layer.addStyle(new FillStyle(
                "농업진흥지역",
                "#aad7a0",
                null,
                FillPattern.PATTERN_NONE,
                null));
        layer.addStyle(new FillStyle(
                "농업진흥구역",
                "#67c394",
                null,
                FillPattern.PATTERN_NONE,
                null));
        layer.addStyle(new FillStyle(
                "농업보호구역",
                "#016241",
                null,
                FillPattern.PATTERN_NONE,
                null));
        layer.addStyle(new FillStyle(
                "농업진흥지역기타",
                "#004834",
                null,
                FillPattern.PATTERN_NONE,
                null));
        group.add(layer);
        layer = TileMapOverlay.createWmsOverlay(
                googleMap,
                "영농여건불리농지도",
                "lt_c_agrixue102",
                0,
                "#EBAE69",
                null,
                FillPattern.PATTERN_NONE,
                null);
        group.add(layer);
        // Unlike the premium layers, this one is created with an upper zoom of Integer.MAX_VALUE.
        // It sits outside group 1, so updateLayerLimits never caps it.
        layer = TileMapOverlay.createOverlayWithZoom(
                googleMap,
                "산지구분도",
                "AN_MT",
                0.2f,
                "#FF3F34",
                null,
                FillPattern.PATTERN_NONE,
                null,
                Integer.MIN_VALUE, Integer.MAX_VALUE);
        layer.addStyle(new FillStyle(
                "보전산지(공익용)",
                "#FF3F34",
                null,
                FillPattern.PATTERN_NONE,
                null)
        );
        layer.addStyle(new FillStyle(
                "보전산지(임업용)",
                "#009432",
                null,
                FillPattern.PATTERN_NONE,
                null)
        );
        layer.addStyle(new FillStyle(
                "준보전산지",
                "#0652DD",
                null,
                FillPattern.PATTERN_NONE,
                null)
        );
        group.add(layer);
        layer = TileMapOverlay.createWmsOverlay(
                googleMap,
                "산지(자연휴양림)",
                "lt_c_flisfk100",
                0,
                "#7BAE6A",
                null,
                FillPattern.PATTERN_NONE,
                null);
        group.add(layer);
        layer = TileMapOverlay.createWmsOverlay(
                        googleMap,
                        "산지(채종림)",
                        "lt_c_flisfk200",
                        0,
                        "#ADDBA1",
                        null,
                        FillPattern.PATTERN_NONE,
                        null);
                group.add(layer);
        layer = TileMapOverlay.createWmsOverlay(
                googleMap,
                "산지(보안림)",
                "lt_c_flisfk300",
                0,
                "#578C49",
                null,
                FillPattern.PATTERN_NONE,
                null);
        group.add(layer);
        layer = TileMapOverlay.createWmsOverlay(
                        googleMap,
                        "임업/산촌진흥권역",
                        "lt_c_uf602",
                        0,
                        "#C5C4C1",
                        "#6F6E6C",
                        FillPattern.PATTERN_NONE,
                        null);
        group.add(layer);
        layerGroups.add(group);
        group = new StyleList("재난재해방재");
        layer = TileMapOverlay.createWmsOverlay(
                googleMap,
                "방화지구",
                "lt_c_uq124",
                0,
                "#F4F1E9",
                "#63615A",
                FillPattern.PATTERN_VERTICAL,
                "#E94E46");
        group.add(layer);
        layer = TileMapOverlay.createWmsOverlay(
                googleMap,
                "방재지구",
                "lt_c_uq125",
                0,
                null,
                "#63615A",
                FillPattern.PATTERN_VERTICAL,
                "#589A47");
        group.add(layer);

        layer = TileMapOverlay.createWmsOverlay(
                        googleMap,
                        "재해위험지구",
                        "lt_c_up201",
                        0,
                        "#218c74",
                        "#1e272e",
                        FillPattern.PATTERN_NONE,
                        null);
                group.add(layer);
        layer = TileMapOverlay.createWmsOverlay(
                        googleMap,
                        "급경사재해예방지역",
                        "lt_c_up401",
                        0,
                        "#9545c1",
                        null,
                        FillPattern.PATTERN_NONE,
                        null);
                group.add(layer);
        layerGroups.add(group);
        group = new StyleList("기타");
        layer = TileMapOverlay.createWmsOverlay(
                googleMap,
                "배수등급",
                "lt_c_asitsoildra",
                0,
                "#5dbce7",
                null,
                FillPattern.PATTERN_NONE,
                null);
        layer.addStyle(new FillStyle(
                "매우양호",
                "#4ddff2",
                null,
                FillPattern.PATTERN_NONE,
                null));
        layer.addStyle(new FillStyle(
                "양호",
                "#45c8f2",
                null,
                FillPattern.PATTERN_NONE,
                null));
        layer.addStyle(new FillStyle(
                "약간양호",
                "#01a5e2",
                null,
                FillPattern.PATTERN_NONE,
                null));
        layer.addStyle(new FillStyle(
                "약간불량",
                "#619cb9",
                null,
                FillPattern.PATTERN_NONE,
                null));
        layer.addStyle(new FillStyle(
                "불량",
                "#32779e",
                null,
                FillPattern.PATTERN_NONE,
                null));
        layer.addStyle(new FillStyle(
                "매우불량",
                "#1c5696",
                null,
                FillPattern.PATTERN_NONE,
                null));
        group.add(layer);
        layer = TileMapOverlay.createWmsOverlay(
                googleMap,
                "주요상권",
                "lt_c_dgmainbiz",
                0,
                "#cbdfea",
                "#1e272e",
                FillPattern.PATTERN_NONE,
                null);
        group.add(layer);
        layerGroups.add(group);

        // Saved flags must be applied before refreshLayerVisibility. That method saves the current
        // flags, and running it first would overwrite the stored ones with the defaults set above.
        restoreThemeState();

        // Applies the flags and z-order to every layer and saves them.
        refreshLayerVisibility();

        // Sets the premium zoom cap for the current unlock state; the groups now exist, so get(1)
        // succeeds.
        updateLayerLimits();

    }

    /**
     * Tapping a listing marker clears any transaction selection, then selects the marker and opens
     * its parcel by the pnu property. Tapping the one already selected does nothing more.
     */
    private void onLandSaleClicked(com.google.maps.android.data.Feature feature) {
        transactionLayer.clearSelection();
        if (!landSalesLayer.isSelected(feature)) {
            landSalesLayer.select((GeoJsonFeature) feature);
            openPnu(feature.getProperty("pnu"));
        }
    }

    /**
     * Mirror of onLandSaleClicked: only one of the two marker layers keeps a selection.
     */
    private void onTransactionClicked(com.google.maps.android.data.Feature feature) {
        landSalesLayer.clearSelection();
        if (!transactionLayer.isSelected(feature)) {
            transactionLayer.select((GeoJsonFeature) feature);
            openPnu(feature.getProperty("pnu"));
        }
    }

    private void onTransactionFailed(VolleyError error) {
        String message = "That didn't work!";
        Log.d(TAG, message);
    }
    private void onLandRequestFailed(VolleyError error) {
        String message = "That didn't work!";
        Log.d(TAG, message);
    }

    /**
     * Rebuilds the listing overlay from the reply. The click listener is attached to whatever
     * getOverlay returns after the rebuild, so each reply wires clicks again.
     */
    private void onLandBoundsLoaded(JSONObject response) {
        landSalesLayer.buildOverlay(googleMap, response);
        landSalesLayer.clearOverlays();
        landSalesLayer.getOverlay().setOnFeatureClickListener(this::onLandSaleClicked);
    }

    /**
     * Same flow as loadLandParcels, for transaction markers. The zoom check, the isWithin check
     * and the stored bounds use degrees. The request box, though, is padded after both corners
     * pass through ProjectionTransformer.forward, and its bbox string ends with EPSG:5179 while
     * the crs parameter is EPSG:4326.
     */
    private void loadTransactions() {

        CameraPosition position = googleMap.getCameraPosition();
        if (!transactionLayer.isInZoomRange(position.zoom)) return;

        final VisibleRegion visibleRegion = googleMap.getProjection().getVisibleRegion();
        final LatLngBounds latLngBounds = visibleRegion.latLngBounds;
        if (latLngBounds.southwest.latitude == latLngBounds.northeast.latitude
                || latLngBounds.southwest.longitude == latLngBounds.northeast.longitude) return;

        Vector2 topRight = new Point2(
                (float) latLngBounds.northeast.longitude,
                (float) latLngBounds.northeast.latitude);
        Vector2 bottomLeft = new Point2(
                (float) latLngBounds.southwest.longitude,
                (float) latLngBounds.southwest.latitude);

        BoundingBox extents = new BoundingBox(bottomLeft.x, bottomLeft.y, topRight.x, topRight.y);

        if (transactionLayer.isWithin(extents)) return;
        transactionLayer.setBounds(extents);

        // forward rewrites the corners in place, so len and height below are in forward's units,
        // not degrees.
        ProjectionTransformer.getSharedInstance().forward(topRight);
        ProjectionTransformer.getSharedInstance().forward(bottomLeft);
        float len = Math.abs(topRight.x - bottomLeft.x);
        float height = Math.abs(topRight.y - bottomLeft.y);
        topRight.x += len;
        topRight.y += height;
        bottomLeft.x -= len;
        bottomLeft.y -= height;

        String requestUri = String.format("%s/%s?bbox=%s&crs=%s",
                SecretConstants.secret6,
                "transactions",
                bottomLeft.x + "," + bottomLeft.y + "," + topRight.x + "," + topRight.y + ",EPSG:5179",
                "EPSG:4326");
        Request transactionRequest = new JsonObjectRequest(Request.Method.GET, requestUri, null,
                this::loadTransactionLayer,
                this::onTransactionFailed);
        requestQueue.add(transactionRequest);
    }

    /**
     * Opens login with RESULT_CODE 110 and the message id; a result code of 110 sends
     * onLoginResult on to openChat, which reads MID from the returned data.
     */
    void openLoginForMessage(String messageId) {
        Intent intent = new Intent(this, LoginActivity.class);
        intent.putExtra("DESC", "로그인하지 않으면 사용할 수 없습니다.");
        intent.putExtra("RESULT_CODE", 110);
        intent.putExtra("MID", messageId);
        loginLauncher.launch(intent);
    }

    private void openChatRoom(final Long id, final String category) {
        Intent intent = new Intent(this, ChatRoomActivity.class);
        intent.putExtra("UID", id);
        intent.putExtra("MID", category);
        intent.putExtra("hasAd", true);
        startActivity(intent);
    }

    /**
     * Runs when getTokenExpiry answers. The sender extra becomes the chat MID: a positive value
     * opens the chat at once, and any other value goes through login first. Both steps are posted
     * to the UI thread because the answer may come on another thread.
     */
    private Unit onMessageLoaded(final Intent intent, Long expires) {
        try {
            String mid = intent.getStringExtra("sender");
            if (expires > 0) {
                runOnUiThread(() -> openChatRoom(expires, mid));
            } else {
                runOnUiThread(() -> openLoginForMessage(mid));
            }
        } catch (Exception e) {
            Log.e(TAG, e + ":" + e.getMessage());
        }
        return Unit.INSTANCE;
    }

    /**
     * Handles push payload extras by type. web opens a URL page, update opens the store listing,
     * map sends a 19-character PNU to actionReceiver, and message opens a chat after the token
     * check. Other types, or no type, do nothing.
     */
    private void handleIntentAction(final Intent intent) {
        String type = intent.getStringExtra("type");
        if ("web".equals(type)) {
            String urlString = intent.getStringExtra("url");
            if (urlString == null) return;
            runOnUiThread(() -> openWeb(urlString));
        } else if ("update".equals(type)) {
            runOnUiThread(this::openStore);
        } else if ("map".equals(type)) {
            String pnu = intent.getStringExtra("pnu");
            // A PNU of any other length, for example 18 characters, is ignored.
            if (pnu == null || pnu.length() != 19) return;
            Intent noti = new Intent("ACTION.PUBLIC");
            noti.putExtra("ACTION", "goto.map.pnu");
            noti.putExtra("PNU", pnu);
            // Going through the local broadcast reuses actionReceiver's path, which clears the
            // selection before opening.
            LocalBroadcastManager.getInstance(this).sendBroadcast(noti);
        } else if ("message".equals(type)) {
            KakaoAuthHelper.INSTANCE.getTokenExpiry((expires -> onMessageLoaded(intent, expires)));
        }
    }

    private void openWeb(String urlString) {
        Intent intent = new Intent(this, WebActivity.class);
        intent.putExtra("url", urlString);
        startActivity(intent);
    }

    /**
     * Tries the market scheme first and falls back to the web listing when no app handles it.
     */
    private void openStore() {
        final String appPackageName = getPackageName();
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
        } catch (ActivityNotFoundException anfe) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
        }
    }

    /**
     * Same rebuild as onLandBoundsLoaded for transactions, with clicks sent to
     * onTransactionClicked.
     */
    private void loadTransactionLayer(JSONObject response) {
        transactionLayer.buildOverlay(googleMap, response);
        transactionLayer.clearOverlays();
        transactionLayer.getOverlay().setOnFeatureClickListener(this::onTransactionClicked);
    }

    /**
     * Order matters here. mapHelper and googleMap must be bound before setupLayers, which passes
     * googleMap to every tile factory. The renderers that setupLayers creates must exist before
     * setConfig, and the layer list needs the finished groups. The listeners are attached only
     * after the layers exist, since camera events read them.
     */
    @Override
    public void onMapReady(final GoogleMap map) {
        IconGenerator loader = new IconGenerator(this);
        mapHelper.init(map, loader);
        googleMap = map;
        googleMap.getUiSettings().setCompassEnabled(true);
        googleMap.getUiSettings().setMyLocationButtonEnabled(false);
        googleMap.getUiSettings().setMapToolbarEnabled(false);
        googleMap.setMinZoomPreference(7);
        googleMap.setMaxZoomPreference(19);
        // Starts with the light style; restoreThemeState inside setupLayers switches to the night
        // style when POI was saved as on.
        applyMapStyle(false);

        setupLayers();

        googleMap.setOnMapClickListener(this::onMapClick);
        googleMap.setOnCameraIdleListener(this);
        // Every camera move checks each layer against the current zoom again.
        googleMap.setOnCameraMoveListener(this::refreshLayerVisibility);

        googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);

        // The same four managers are handed to both renderers.
        MarkerManager markerManager = new MarkerManager(googleMap);
        GroundOverlayManager overlayManager = new GroundOverlayManager(googleMap);
        PolygonManager polygonManager = new PolygonManager(googleMap);
        PolylineManager polylineManager = new PolylineManager(googleMap);
        landSalesLayer.setConfig(markerManager, polygonManager, polylineManager, overlayManager);
        transactionLayer.setConfig(markerManager, polygonManager, polylineManager, overlayManager);

        // Location setup waits for the map so requestLocationUpdates can also turn on the map's
        // location dot.
        setupLocationListener();

        setupLayerList();

        // Runs last, when mapHelper and the layers exist; a selection made by a launch link keeps
        // the camera where it is.
        requestLastLocation();
    }

    /**
     * Handles a map tap; the first case that matches wins. An open side panel just closes.
     * Otherwise both marker selections clear. In measure mode the point is added. In area mode a
     * cadastral lookup at the point goes to mapHelper.showArea, unless the point is already inside
     * that area. A tap inside the selected parcel shows the panel again. Otherwise a new parcel
     * lookup runs while cadastral tiles are drawn.
     */
    private void onMapClick(final LatLng location) {
        if (isPanelOpen()) {
            toggleSidePanel();
            return;
        }
        transactionLayer.clearSelection();
        landSalesLayer.clearSelection();
        // The land toggle measures distance and the cadastral toggle area, as their reset handlers clear.
        if (landToggle.isChecked()) {
            mapHelper.addPoint(location);
            return;
        }
        if (cadastralToggle.isChecked()) {
            // The layer flag can be on while its overlay is not drawn; that case shows the zoom-in
            // toast instead of a request.
            if (cadastralLayer.overlay.isVisible()) {
                if (mapHelper.containsPoint(location)) {
                    return;
                }
                // Same request as openCadastralLocation, but the reply goes to onLandParcelsLoaded
                // for area mode.
                String requestUri = String.format(
                        Locale.US,
                        "%s/%s?location=%f,%f&crs=%s",
                        SecretConstants.secret6,
                        "gocadastral",
                        location.longitude,
                        location.latitude,
                        "EPSG:4326");
                Request request = new JsonObjectRequest(Request.Method.GET, requestUri, null,
                        response -> onLandParcelsLoaded(location, response),
                        this::onLandParcelsFailed);
                request.setTag(TAG);
                requestQueue.add(request);
            } else if (cadastralLayer.visible) {
                Toast.makeText(getApplicationContext(),
                        "지적도가 보이지 않습니다.\n지도를 확대하세요.",
                        Toast.LENGTH_LONG).show();
            }
            return;
        }
        // selectedContains tests the current selection, so a second tap on the same parcel shows
        // the panel again without a new request.
        if (mapHelper.selectedContains(location)) {
            showInfoPanel();
            return;
        }
        if (cadastralLayer.overlay.isVisible()) {
            openCadastralLocation(location);
        } else if (cadastralLayer.visible) {
            Toast.makeText(getApplicationContext(),
                    "지적도가 보이지 않습니다.\n지도를 확대하세요.",
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Area-mode reply: errors toast as in drawPolygons, and a FeatureCollection is passed to
     * mapHelper.showArea with the tapped point.
     */
    private void onLandParcelsLoaded(final LatLng location, final JSONObject response) {
        try {
            if (response.has("hasError") && response.getBoolean("hasError")) {
                String message = getString(R.string.text_toast_load_error);
                if (response.has("message")) {
                    message = response.getString("message");
                }
                Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
                return;
            }
        } catch (JSONException e) {
            Toast.makeText(getApplicationContext(), getString(R.string.text_toast_request_error), Toast.LENGTH_LONG).show();
            return;
        }
        GeoJSONObject obj = GeoJSON.parse(response);
        if (obj.getClass() == FeatureCollection.class) {
            final FeatureCollection model = (FeatureCollection) obj;
            mapHelper.showArea(model, location);
        }
    }

    private void onLandParcelsFailed(VolleyError error) {
        Log.d(TAG, getString(R.string.text_load_error));
        hideProgress();
    }

    /**
     * Provider states are only logged, and the listener only records each fix.
     * requestLocationUpdates registers it when fine location is held.
     */
    private void setupLocationListener() {
        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        if (locationManager != null) {
            boolean isGPSEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
            boolean isNetworkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
            Log.d(TAG, "isGPSEnabled=" + isGPSEnabled);
            Log.d(TAG, "isNetworkEnabled=" + isNetworkEnabled);

            locationListener = new LocationListener() {
                @Override
                public void onLocationChanged(Location location) {
                    lastLocation = location;
                }

                @Override
                public void onProviderDisabled(String provider) {
                    Log.d(TAG, String.format("onProviderDisabled(%s)", provider));
                }

                @Override
                public void onProviderEnabled(String provider) {
                    Log.d(TAG, String.format("onProviderEnabled(%s)", provider));
                }

                @Override
                public void onStatusChanged(String provider, int status, Bundle extras) {
                    Log.d(TAG, "onStatusChanged");
                }
            };

            requestLocationUpdates();
        }
    }

    /**
     * Returns true for every event, which consumes the touch so the view's own click handling
     * never runs; the click is therefore raised by hand on ACTION_UP. The background is tinted on
     * ACTION_DOWN and cleared on ACTION_UP.
     */
    private static boolean applyButtonTint(View view, final MotionEvent event) {
        int action = event.getAction();
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                view.getBackground().setColorFilter(0x4095A5A6, PorterDuff.Mode.SRC_ATOP);
                view.invalidate();
                break;
            case MotionEvent.ACTION_UP:
                // Restore normal state
                view.getBackground().clearColorFilter();
                view.invalidate();
                view.performClick();
                break;
        }
        return true;
    }

    /**
     * Result of the notifications page. The menu is refreshed either way so badge counts update.
     * An OK result with data is handled like a push payload; for example, type map with a PNU
     * opens that parcel.
     */
    private void onMapResult(final ActivityResult result) {
        invalidateOptionsMenu();
        if (result.getResultCode() == Activity.RESULT_OK) {
            invalidateOptionsMenu();
            Intent intent = result.getData();
            if (intent != null) {
                handleIntentAction(intent);
            }
        }
    }

    ActivityResultLauncher<Intent> notificationsLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
            this::onMapResult);

    /**
     * Toggle cases see the state after the tap. Turning land on calls resetPremiumFilters and
     * turning it off only clears the measurement. Turning cadastral on calls resetFilters and
     * turning it off clears polygons. map_type_button switches satellite imagery, and
     * terrain_button only checks the cadastral zoom again.
     */
    void onButtonClick(View view) {
        switch (view.getId()) {
            case R.id.location_button:
                onLocateButtonClick();
                break;
            case R.id.land_button:
                if (landToggle.isChecked()) {
                    resetPremiumFilters();
                } else {
                    resetLandFilter();
                }
                break;
            case R.id.bottom_sheet_close_button:
                cancelSearch();
                break;
            case R.id.details_button:
                Feature selectedPlot = mapHelper.getSelectedTag();
                if (selectedPlot != null) {
                    openLandDetail(selectedPlot);
                }
                break;
            case R.id.cadastral_button:
                if (cadastralToggle.isChecked()) {
                    resetFilters();
                } else {
                    resetLandLayers();
                }
                break;
            case R.id.menu_button:
                showMenuFragment();
                break;
            case R.id.my_location_button:
                moveCameraToMyLocation();
                break;
            case R.id.map_type_button:
                setSatelliteMode(mapTypeToggle.isChecked());
                break;
            case R.id.terrain_button:
                zoomToSelectedLayer();
                break;
            default:
                break;
        }
    }

    /**
     * A PNU returned from the profile page replaces the current selection and opens on the map.
     */
    private void onPnuResult(final ActivityResult result) {
        if (result.getResultCode() == Activity.RESULT_OK) {
            Intent intent = result.getData();
            if (intent != null && intent.hasExtra("PNU")) {
                mapHelper.clearSelected();
                openPnu(Objects.requireNonNull(intent.getExtras()).getString("PNU"));
            }
        }
    }

    /**
     * The AR button shows marker_view; cancelSearch, lookup failures and the AR screen's return
     * hide it.
     */
    void showProgress() {
        View pin = findViewById(R.id.marker_view);
        pin.setVisibility(View.VISIBLE);
    }

    void hideProgress() {
        View pin = findViewById(R.id.marker_view);
        pin.setVisibility(View.GONE);
    }

    /**
     * Cancels every tagged request and the running terrain download, then hides the marker.
     * Untagged marker-layer requests keep running.
     */
    private void cancelSearch() {
        requestQueue.cancelAll(TAG);
        if (searchTask != null) {
            searchTask.cancel(true);
            searchTask = null;
        }
        hideProgress();
    }

    /**
     * Opens the detail page for a feature with a non-null PNU. It logs a select_content analytics
     * event, passes FID, PNU, JIBUN, ADDR and the feature's GeoJSON to the page, then shows it. A
     * feature without a PNU does nothing. A missing JIBUN or ADDR throws, and the catch skips the
     * page after the event has been logged.
     */
    void openLandDetail(Feature feature) {
        try {
            JSONObject obj = feature.getProperties();
            if (!obj.has("PNU") || obj.isNull("PNU")) {return;}
            String pnu = feature.getProperties().getString("PNU");
            LandUtil.vibrate(this);

            Bundle params = new Bundle();
            params.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "land_detail_info");
            params.putString(FirebaseAnalytics.Param.ITEM_ID, pnu);
            analytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, params);

            Bundle args = new Bundle();
            args.putString("FID", feature.getIdentifier());
            args.putString("PNU", pnu);
            args.putString("JIBUN", feature.getProperties().getString("JIBUN"));
            args.putString("ADDR", feature.getProperties().getString("ADDR"));
            args.putString("GEOMETRY", feature.toJSON().toString());
            myPageFragment.loadArguments(args);
            showFragment(myPageFragment);
        } catch (JSONException e) {}
    }

    void showListFragment() {
        hideInfoPanel();
        showFragment(listFragment);
    }

    /**
     * The ad unit id comes from string resources; the loaded ad lands in interstitialAd.
     */
    void loadDefaultAd() {
        String interstitialId = getString(R.string.interstitial_id);
        loadInterstitialAd(interstitialId);
    }

    /**
     * Shows an interstitial if one is ready and unlocks the premium layers for 60 seconds.
     * setLoadingVisible(true) sets the pro-user flag, which lifts the premium zoom cap. A Timer
     * then clears the flag, shows the timeout toast and applies layer visibility again. Each call
     * starts its own Timer, which posts its UI work back with runOnUiThread.
     */
    void startAdCountdown() {
        runOnUiThread(this::showInterstitialAd);
        setLoadingVisible(true);
        Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                setLoadingVisible(false);
                runOnUiThread(new Runnable() {
                    private void showTimeoutToast() {
                        String message = getString(R.string.text_timeout_enable_layer, 1);
                        Toast.makeText(getApplicationContext(),
                                message, Toast.LENGTH_LONG).show();
                        refreshLayerVisibility();
                    }
                    @Override
                    public void run() {
                        showTimeoutToast();
                    }
                });
            }
        }, 60000);
    }

    /**
     * Removes each BaseFragment the manager already holds and commits at once, so the pages added
     * afterwards are the only copies.
     */
    private void removeNonMapFragments(FragmentTransaction transaction) {
        for (Fragment fragment : fragmentManager.getFragments()) {
            if (fragment instanceof BaseFragment) {
                transaction.remove(fragment);
            }
        }
        transaction.commitNow();
    }

    /**
     * Items missing from the current menu are skipped.
     */
    private void setMenuItemVisible(Menu menu, int id, boolean visible) {
        MenuItem item = menu.findItem(id);
        if (item != null) {
            item.setVisible(visible);
        }
    }

    void showMenuFragment() {
        hideInfoPanel();
        showFragment(settingsFragment);
    }

    /**
     * Loads the consent form and shows it while the status is REQUIRED. Dismissing it loads the
     * form again, so it comes back until the status changes.
     */
    public void showConsentForm() {
        UserMessagingPlatform.loadConsentForm(this, this::onConsentFormLoaded, MainActivity::onConsentLoadError);
    }

    private static void onConsentLoadError(FormError error) {
    }

    private void onConsentFormDismissed(FormError loadAndShowError) {
        showConsentForm();
    }

    private void onConsentFormLoaded(ConsentForm form) {
        if (consentInformation.getConsentStatus() == ConsentInformation.ConsentStatus.REQUIRED) {
            form.show(this, this::onConsentFormDismissed);
        }
    }

    /**
     * Asks for consent info on every create. Success goes on to checkConsentForm; failure is
     * ignored.
     */
    private void setupConsent() {
        // Set tag for under age of consent. false means users are not under age
        // of consent.
        ConsentRequestParameters params = new ConsentRequestParameters.Builder().setTagForUnderAgeOfConsent(false).build();

        consentInformation = UserMessagingPlatform.getConsentInformation(this);
        consentInformation.requestConsentInfoUpdate(this, params,
                this::checkConsentForm,
                MainActivity::onConsentError);
    }

    /**
     * A successful load replaces interstitialAd. A failed load leaves it null, so
     * showInterstitialAd does nothing until a later load succeeds.
     */
    private void loadInterstitialAd(String interstitialId){
        InterstitialAd.load(this, interstitialId, new AdRequest.Builder().build(),
                new InterstitialAdLoadCallback() {
                    @Override
                    public void onAdLoaded(InterstitialAd ad) {
                        interstitialAd = ad;
                        Log.i(TAG, "onAdLoaded");
                    }
                    @Override
                    public void onAdFailedToLoad(LoadAdError loadAdError) {
                        Log.i(TAG, loadAdError.getMessage());
                        interstitialAd = null;
                    }
                });
    }

    /**
     * Clears the pro-user flag, loads the banner and an interstitial, and turns ads on while a
     * subscription can still be bought. Failures are swallowed so onCreate goes on.
     */
    private void loadInitialData() {
        setLoadingVisible(false);
        try {
            initBanner(getString(R.string.main_banner_ad_id));
            loadDefaultAd();
            if (loginManager.canPurchaseSubscription()) {
                enableAd();
            }
        } catch (Exception e) {}
    }

    /**
     * Setup order: the theme before super.onCreate so inflated views use it; secrets before any
     * URL is built; mapHelper before getMapAsync, because onMapReady uses it; the request queue
     * before handleLaunchIntent, which may send a parcel request; then receivers, views and pages;
     * the notification token and consent last.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setTheme(R.style.RadiusTheme);
        super.onCreate(savedInstanceState);

        EdgeToEdge.enable(this);

        SecretConstants.initSecrets();

        setContentView(R.layout.activity_main);

        applyStatusBar(getWindow(), findViewById(R.id.toolbar), getColor(R.color.color_primary));

        mapHelper = new MeasureOverlay(getResources().getDisplayMetrics().density);

        loginManager = new SubscriptionBilling(this);
        loadInitialData();

        SupportMapFragment map = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
        if (map != null) {
            map.getMapAsync(this);
        }

        initButton(findViewById(R.id.location_button));
        initButton(findViewById(R.id.my_location_button));

        initButton(findViewById(R.id.bottom_sheet_close_button));
        initButton(findViewById(R.id.terrain_button));

        cadastralToggle = findViewById(R.id.cadastral_button);
        cadastralToggle.setOnClickListener(clickListener);
        cadastralToggle.setChecked(false);

        landToggle = findViewById(R.id.land_button);
        landToggle.setOnClickListener(clickListener);
        landToggle.setChecked(false);

        mapTypeToggle = findViewById(R.id.map_type_button);
        mapTypeToggle.setOnClickListener(clickListener);
        mapTypeToggle.setChecked(false);

        requestQueue = Volley.newRequestQueue(this);
        locationClient = LocationServices.getFusedLocationProviderClient(this);

        // Asks for storage access; the result under code 201 goes on to the location request in
        // onRequestPermissionsResult.
        requestStoragePermission();

        // Three local receivers: public actions, billing state keyed by the SubscriptionBilling
        // class name, and received pushes. onDestroy unregisters all three.
        LocalBroadcastManager.getInstance(this).registerReceiver(actionReceiver, new IntentFilter("ACTION.PUBLIC"));
        LocalBroadcastManager.getInstance(this).registerReceiver(enableReceiver, new IntentFilter(SubscriptionBilling.class.getName()));
        LocalBroadcastManager.getInstance(this).registerReceiver(talkerReceiver, new IntentFilter("fcm.msg.received"));

        layerList = findViewById(R.id.nar_view);

        // Starts INVISIBLE rather than GONE because showInfoPanel only acts from INVISIBLE.
        infoPanel = findViewById(R.id.layout_bottom_info);
        infoPanel.setVisibility(View.INVISIBLE);
        infoPanel.setOnClickListener(this::onLoadingDismiss);

        priceView = findViewById(R.id.layout_price_info);
        priceView.setVisibility(View.INVISIBLE);
        initButton(findViewById(R.id.details_button));

        layerGroups = new ArrayList<>();

        analytics = FirebaseAnalytics.getInstance(this);

        hideProgress();

        // A push or link that launched the activity is handled now, before the map is ready;
        // moveCameraToLocation later keeps a selection made this way in view.
        handleLaunchIntent(getIntent());

        setupFragments();

        talkerSession = new NotificationDatabase(this);
        talkerChannel = new MessageDatabase(this);

        // On Android 13 and later the token waits for the permission chain that reaches
        // checkNotificationPermission.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            initFcmToken();
        }

        setupConsent();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu resource
        menu.clear();
        getMenuInflater().inflate(R.menu.top_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Releases the receivers, the location updates and the Volley queue; pending requests stop
     * with the queue.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(actionReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(enableReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(talkerReceiver);
        if (locationManager != null && locationListener != null)
            locationManager.removeUpdates(locationListener);
        requestQueue.stop();
    }

    /**
     * A push or link that reaches the running activity gets the same handling as one at launch.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        handleLaunchIntent(intent);
    }

    /**
     * home pops the last shown page off the back stack and hides the back button; the other items
     * open pages, dialogs or screens. super is called for every item.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                fragmentManager.popBackStack();
                setBackButtonVisible(false);
                break;
            case R.id.action_favorites:
                showMenuFragment();
                break;
            case R.id.action_help:
                openHelp(null);
                break;
            case R.id.menu_layers:
                toggleSidePanel();
                break;
            case R.id.menu_pc_login:
                showPcRequired();
                break;
            case R.id.menu_list_page:
                showListFragment();
                break;
            case R.id.menu_info_page:
                showInfoFragment();
                break;
            case R.id.menu_land_search:
                showStatsFragment();
                break;
            case R.id.menu_premium_info:
                showPremiumFeature();
                break;
            case R.id.menu_land_sales:
                showTaxFragment();
                break;
            case R.id.menu_land_map:
                showAppSettings();
                break;
            case R.id.menu_transactions:
                showMainFragment();
                break;
            case R.id.menu_search_page:
                showSearchFragment();
                break;
            case R.id.menu_terms:
                openTermsPage();
                break;
            case R.id.menu_profile:
                openProfileFromMenu();
                break;
            case R.id.menu_notifications:
                openNotifications();
                break;
            case R.id.menu_subscribe:
                showAccountScreen();
                break;
            case R.id.menu_notice:
                openNoticeWeb();
                break;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Sets item visibility and badge counts. subscribe hides once the ad-loaded flag is on, and
     * notifications shows only with at least one stored notification. profile carries the message
     * count and the more item the sum, so 2 notifications and 3 messages badge 5. Any failure,
     * such as an icon that is not a LayerDrawable, leaves the menu as far as it got.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        try {
            boolean adLoaded = GlobalApplication.getAdLoaded();
            int total = 0;
            setMenuItemVisible(menu, R.id.menu_subscribe, !adLoaded);
            setMenuItemVisible(menu, R.id.menu_land_sales, true);
            setMenuItemVisible(menu, R.id.menu_profile, true);
            setMenuItemVisible(menu, R.id.menu_terms, true);
            setMenuItemVisible(menu, R.id.menu_notifications, true);
            NotificationDatabase notifications = talkerSession;
            if (notifications != null) {
                int count = (int) notifications.countNotifications();
                setMenuItemVisible(menu, R.id.menu_notifications, count > 0);
                LayerDrawable icon = (LayerDrawable) menu.findItem(R.id.menu_notifications).getIcon();
                if (icon != null) {
                    BadgeHelper.setCount(this, icon, R.id.badge_notifications, count);
                }
                total = count;
            }
            MessageDatabase messages = talkerChannel;
            if (messages != null) {
                int count = (int) messages.countMessages();
                LayerDrawable icon = (LayerDrawable) menu.findItem(R.id.menu_profile).getIcon();
                if (icon != null) {
                    BadgeHelper.setCount(this, icon, R.id.badge_messages, count);
                }
                total += count;
            }
            LayerDrawable icon = (LayerDrawable) menu.findItem(R.id.menu_more).getIcon();
            if (icon != null) {
                BadgeHelper.setCount(this, icon, R.id.badge_total, total);
            }
        } catch (Exception e) {}
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The keyboard stays hidden on return, and the back button shows if any of the ten pages is
     * visible.
     */
    @Override
    protected void onResume() {
        super.onResume();
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        setBackButtonVisible(!mainFragment.isHidden() || !statsFragment.isHidden() || !listFragment.isHidden()
                || !taxFragment.isHidden() || !infoFragment.isHidden() || !appSettingsFragment.isHidden()
                || !premiumFragment.isHidden() || !settingsFragment.isHidden() || !searchFragment.isHidden()
                || !myPageFragment.isHidden());
    }

    /**
     * Starts the AR view for the selected parcel. It needs a selection and a known location, and
     * the parcel must be close enough. Both points and the selection's box pass through
     * ProjectionTransformer.forward. The allowed distance is 2000 plus the larger box side, so a
     * box of 120 by 80 allows 2120 in forward's units. Then the marker shows, a message is built,
     * and TerrainDownloadTask runs it.
     */
    private void onLocateButtonClick() {
        hideInfoPanel();
        if (!mapHelper.hasSelection()) {
            Toast.makeText(getApplicationContext(),
                    "선택된 지적이 없습니다.",
                    Toast.LENGTH_LONG)
                    .show();
            return;
        }
        if (lastLocation == null) {
            Toast.makeText(getApplicationContext(),
                    "사용자의 위치를 알 수 없습니다.",
                    Toast.LENGTH_LONG)
                    .show();
            return;
        }

        Vector2 from = new Vector2((float) lastLocation.getLongitude(), (float) lastLocation.getLatitude());
        ProjectionTransformer.getSharedInstance().forward(from);
        LatLng center = mapHelper.getSelectedCenter();
        Vector2 to = new Point2((float) center.longitude, (float) center.latitude);
        ProjectionTransformer.getSharedInstance().forward(to);
        List<LatLng> points = mapHelper.getSelectedPoints();
        // The box starts inverted so the first point sets every side.
        double maxLng = Double.MIN_VALUE;
        double minLng = Double.MAX_VALUE;
        double minLat = Double.MAX_VALUE;
        double maxLat = Double.MIN_VALUE;
        if (points != null && !points.isEmpty()) {
            for (final LatLng point : points) {
                if (minLng > point.longitude) minLng = point.longitude;
                if (minLat > point.latitude) minLat = point.latitude;
                if (maxLng < point.longitude) maxLng = point.longitude;
                if (maxLat < point.latitude) maxLat = point.latitude;
            }
        }
        // topRight holds the minimum corner and bottomLeft the maximum, so the differences in the
        // radius are positive.
        Vector2 topRight = new Point2((float) minLng, (float) minLat);
        Vector2 bottomLeft = new Point2((float) maxLng, (float) maxLat);
        ProjectionTransformer.getSharedInstance().forward(topRight);
        ProjectionTransformer.getSharedInstance().forward(bottomLeft);
        double radius = 2000 + Math.max(bottomLeft.x - topRight.x, bottomLeft.y - topRight.y);
        if (LandUtil.distance(to.x, to.y, from.x, from.y) > radius) {
            Toast.makeText(getApplicationContext(),
                    "선택된 필지가 너무 멀어 AR로 표시할 수 없습니다.",
                    Toast.LENGTH_LONG)
                    .show();
            return;
        }
        showProgress();

        // The message carries the AR screen's class name as category and the user position as
        // author. When the parcel has an id, the id becomes the title and its colour is stored
        // under that id.
        Conversation byteMessage = new Conversation(ARActivity.class.getName());
        byteMessage.category = ARActivity.class.getName();
        byteMessage.author = new Vector2((float) lastLocation.getLongitude(), (float) lastLocation.getLatitude());
        Feature selectedPlot = mapHelper.getSelectedTag();
        String fid = selectedPlot.getIdentifier();
        if (fid != null) {
            int color = mapHelper.getFillColor();
            // Only the RGB part is kept: 0x80FF8800 gives #FF8800.
            String colorHex = String.format("#%06X", (0xFFFFFF & color));
            byteMessage.title = fid;
            byteMessage.putExtra(fid, colorHex);
        }

        // Kept in searchTask so cancelSearch can stop it.
        searchTask = new TerrainDownloadTask(this);
        searchTask.execute(byteMessage);
    }

    void openNotifications() {
        hideInfoPanel();
        Intent intent = new Intent(this, NotificationsActivity.class);
        notificationsLauncher.launch(intent);
    }

    /**
     * Can be called from any thread; the change runs on the UI thread.
     */
    void onDarkModeChanged(boolean enabled) {
        runOnUiThread(() -> setDarkModeEnabled(enabled));
    }

    /**
     * Sets the pro-user flag, not a view, and updates the premium zoom cap on the UI thread.
     */
    void setLoadingVisible(boolean show) {
        runOnUiThread(() -> setProcessingVisible(show));
    }

    private void setProcessingVisible(boolean show) {
        GlobalApplication.setProUser(show);
        updateLayerLimits();
    }

    /**
     * Pans without changing zoom, and does nothing until a fix has arrived.
     */
    private void moveCameraToMyLocation() {
        if (lastLocation != null) {
            LatLng latLng = new LatLng(lastLocation.getLatitude(), lastLocation.getLongitude());
            googleMap.animateCamera(CameraUpdateFactory.newLatLng(latLng));
        }
    }

    void sendTokenToServer() {
        KakaoAuthHelper.INSTANCE.getTokenExpiry((this::sendLoginToken));
    }

    /**
     * With a positive value and a saved billing token, it PUTs {userid, token}, with userid as
     * that value written in decimal. Without a saved token nothing is sent.
     */
    private Unit sendLoginToken(Long expires) {
        if (expires > 0) {
            String token = loginManager.getSavedToken();
            if (token == null) {
                return Unit.INSTANCE;
            }
            JSONObject postParam = new JSONObject();
            try {
                postParam.put("userid", Long.toString(expires));
                postParam.put("token", token);
            } catch (JSONException e) {
            }

            JsonObjectRequest request = buildLoginRequest(postParam);
            requestQueue.add(request);
        }
        return Unit.INSTANCE;
    }

    private JsonObjectRequest buildLoginRequest(JSONObject postParam) {
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.PUT,
                SecretConstants.secret20,
                postParam, this::checkSubmitResult, this::showNetworkError);
        request.setTag(TAG);
        return request;
    }

    /**
     * A reply without ok, or with ok false, toasts the server message, or the generic load error
     * when there is none.
     */
    private void checkSubmitResult(JSONObject response) {
        String message = getString(R.string.text_toast_load_error);
        try {
            if (!response.has("ok") || !response.getBoolean("ok")) {
                if (response.has("message")) {
                    message = response.getString("message");
                }
                throw new Exception(message);
            }
        } catch (Exception e) {
            Toast.makeText(getApplicationContext(), e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    private void setSatelliteMode(boolean checked) {
        if (googleMap != null) {
            googleMap.setMapType(checked ? GoogleMap.MAP_TYPE_SATELLITE : GoogleMap.MAP_TYPE_NORMAL);
        }
    }

    /**
     * The POI flag chooses between the two raw styles: on loads map_style_satellite_night, off
     * loads map_style_light.
     */
    private void applyMapStyle(boolean enable) {
        if (googleMap != null) {
            googleMap.setMapStyle(MapStyleOptions
                    .loadRawResourceStyle(
                            MainActivity.this,
                            enable ?
                                    R.raw.map_style_satellite_night :
                                    R.raw.map_style_light));
        }
    }

    /**
     * Walks every layer in group order. The satellite tiles sit at z 0 and control 3D buildings,
     * which show only when satellite is off and the building layer is on. Every other tile layer
     * gets 99900 minus its group and child index, so group 2 child 3 sits at 99895 and smaller
     * indexes draw on top. Each layer then applies its flag for the current zoom, and all flags
     * are saved.
     */
    private void refreshLayerVisibility() {
        for (int i = 0; i < layerGroups.size(); i++) {
            StyleList group = layerGroups.get(i);
            for (int j = 0; j < group.size(); j++) {
                MapFeature feature = group.get(j);
                if (feature.getClass() == TileMapOverlay.class) {
                    if (feature.id.equals("satellite")) {
                        ((TileMapOverlay) feature).overlay.setZIndex(0);
                        googleMap.setBuildingsEnabled(!feature.visible && buildingLayer.visible);
                    } else {
                        ((TileMapOverlay) feature).overlay.setZIndex(100000 - (1 + i + 99 + j));
                    }
                }
                feature.updateVisibility(feature.visible, googleMap.getCameraPosition().zoom);
            }
        }
        // update theme status
        saveThemeState();
    }

    /**
     * Reads the themes.on JSON map of id to flag and applies it to layers whose id is present; the
     * rest keep the flags setupLayers gave them. A saved POI flag that is on switches to the night
     * style. A malformed string is ignored.
     */
    private void restoreThemeState() {
        SharedPreferences pref = getApplicationContext().getSharedPreferences("themes", MODE_PRIVATE);
        if (pref != null) {
            try {
                String saved = pref.getString("themes.on", null);
                if (saved != null) {
                    JSONObject states = new JSONObject(saved);
                    for (int i = 0; i < layerGroups.size(); i++) {
                        StyleList group = layerGroups.get(i);
                        for (int j = 0; j < group.size(); j++) {
                            MapFeature feature = group.get(j);
                            if (states.has(feature.id)) {
                                feature.visible = states.getBoolean(feature.id);
                                if (feature.id.equals("POI") && feature.visible) {
                                    applyMapStyle(true);
                                }
                            }
                        }
                    }
                }
            } catch (Exception e) {}
        }
    }

    /**
     * Saves each layer's flag keyed by its id; two layers with the same id would keep only the
     * later one's flag.
     */
    private void saveThemeState() {
        SharedPreferences pref = getApplicationContext().getSharedPreferences("themes", MODE_PRIVATE);
        if (pref != null) {
            try {
                HashMap<String, Boolean> states = new HashMap<>();
                for (int i = 0; i < layerGroups.size(); i++) {
                    StyleList group = layerGroups.get(i);
                    for (int j = 0; j < group.size(); j++) {
                        MapFeature feature = group.get(j);
                        states.put(feature.id, feature.visible);
                    }
                }
                String saved = new JSONObject(states).toString();
                pref.edit().putString("themes.on", saved).apply();
            } catch (Exception e) {}
        }
    }

    /**
     * With neither unlock flag set, the premium group's maxZoom is 10; otherwise it is
     * Integer.MAX_VALUE. Before setupLayers the list is null or empty, so get(1) throws and the
     * catch turns the call into a no-op.
     */
    void updateLayerLimits() {
        try {
            // premium layers are limited to zoom 10 unless unlocked
            Iterator iterator = ((StyleList) layerGroups.get(1)).iterator();
            while (iterator.hasNext()) {
                ((MapFeature) iterator.next()).maxZoom =
                        !GlobalApplication.getAdLoaded() && !GlobalApplication.getProUser() ? 10 : Integer.MAX_VALUE;
            }
        } catch (Exception e) {}
    }

    /**
     * When neither storage permission is held, asks for write access under 201 and read access
     * under 202.
     */
    private void requestStoragePermission() {
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(this,
                        Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 201);
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 202);
        }
    }

    /**
     * Push extras are handled first. An ACTION_VIEW intent that already has both NEW_TASK and
     * CLEAR_TASK opens its PNU query parameter on the bare map. One without both flags is launched
     * again with them and this instance finishes, so the fresh task handles the link.
     */
    private void handleLaunchIntent(final Intent intent) {
        handleIntentAction(intent);
        String action = intent.getAction();
        if (Intent.ACTION_VIEW.equals(action)) {
            if ((intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0
                    && (intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0) {
                Uri uri = intent.getData();
                if (uri != null) {
                    String pnu = uri.getQueryParameter("PNU");
                    if (pnu != null && !pnu.isEmpty()) {
                        detachFragments();
                        mapHelper.clearSelected();
                        openPnu(pnu);
                    }
                }

            } else {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
                finish();
            }
        }
    }

    /**
     * Shows an already added page with a slide animation and puts it on the back stack, so home or
     * back hides it again. An ad load is requested each time a page opens.
     */
    private void showFragment(BaseFragment fragment) {
        setBackButtonVisible(true);

        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.setCustomAnimations(R.anim.enter_from_right, R.anim.exit_to_left);
        transaction.show(fragment);
        transaction.addToBackStack(null);
        transaction.commit();

        loadAdIfNeeded();
    }

    // Pages call these from their JavaScript bridge's thread; the views change on the UI thread.
    @Override
    public void openLandDetail(BaseFragment fragment, String pnu) {
        // The page is hidden and its back-stack entry popped before the parcel opens, leaving the
        // map in front with the back button off.
        runOnUiThread(() -> {
            setBackButtonVisible(false);
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.hide(fragment);
            transaction.commit();
            fragmentManager.popBackStack();
            openPnu(pnu);
        });
    }

    @Override
    public void openLandDetails(BaseFragment fragment, String[] pnus) {
        // Same as the single-parcel case, but it also hides the info panel and opens every parcel
        // through openPnus, which fits the camera to all of them.
        runOnUiThread(() -> {
            setBackButtonVisible(false);
            hideInfoPanel();
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.hide(fragment);
            transaction.commit();
            fragmentManager.popBackStack();
            openPnus(pnus);
        });
    }
}
