/*
 * Shows one parcel on a Google map next to a web page of nearby points of interest. onCreate reads
 * the PNU, JIBUN and GEOMETRY extras, parses the GeoJSON into the polygons field and the bounds of
 * all its points, loads the page at the bounds' center and asks for the map asynchronously.
 * onMapReady draws the same polygons and fits the camera to those bounds. Through the "bridge"
 * interface the page calls gotoMap to place a single marker and animate the camera so that both
 * the parcel and the marker are in view, or calls reload to load the page again. polygons, bounds,
 * map and marker are shared between the bridge calls and the map callbacks.
 */
package kr.co.priralix.belrario;

import com.cocoahero.android.geojson.Feature;
import com.cocoahero.android.geojson.GeoJSON;

import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.PolygonOptions;

import java.util.List;
import java.util.Locale;

public class POIsActivity extends AdBaseActivity implements OnMapReadyCallback
{

    private WebView webView;
    private String jibun;
    private String pnu;
    private String geometry;
    private GoogleMap map;
    private LatLngBounds bounds;
    private Marker marker;
    private Feature polygons;

    /**
     * Parcel outline color.
     */
    private final int strokeColor = Color.parseColor("#e84393");
    /**
     * An eight-digit color string is parsed as ARGB, so A0 makes the fill about 63% opaque.
     */
    private final int fillColor = Color.parseColor("#A0f1c40f");
    private final float strokeWidth = 2.0f;
    /**
     * Pixels kept free around the bounds whenever the camera is fitted to them.
     */
    private final int boundsPadding = 150;

    private void parseGeometry ()
    {
        try
        {
            final LatLngBounds.Builder boundsBuilder = LatLngBounds.builder();
            // Geometry that is not a single Feature fails the cast; the exception is caught below,
            // and bounds then stays null.
            this.polygons = (Feature) GeoJSON.parse(this.geometry);
            List<com.cocoahero.android.geojson.Polygon> leafPolygons = LandUtil.findLeafPolygons(this.polygons);

            for (final com.cocoahero.android.geojson.Polygon p : leafPolygons)
            {
                final PolygonOptions opts = LandUtil.toPolygonOptions(p);

                // Polygons that LandUtil cannot convert add nothing to the bounds.
                if (opts == null)
                    continue;

                for (final LatLng pos : opts.getPoints())
                    boundsBuilder.include(pos);
            }

            // build() throws if no point was included; the catch logs it and leaves bounds null,
            // so no page loads and the camera does not move.
            this.bounds = boundsBuilder.build();
        }
        catch (Exception e)
        {
            Log.e(this.getClass().getName(), e.toString());
        }
    }



    private void loadLocationUrl ()
    {
        // Without parsed bounds there is no center to send, so the page is not loaded.
        if (this.bounds == null)
            return;

        final LatLng pos = this.bounds.getCenter();
        // Longitude comes before latitude. Example: a center at latitude 37.5 and longitude 127.0
        // gives "location=127.000000,37.500000". Locale.US keeps "." as the decimal separator.
        String url = String.format(Locale.US, "%s?location=%f,%f", SecretConstants.poiPageUrl, pos.longitude, pos.latitude);
        this.webView.loadUrl(url);
    }

    @JavascriptInterface
    public void gotoMap (final String title, final String pnu, final String jibun, final double latitude, final double longitude)
    {
        // Bridge calls do not arrive on the main thread, so the marker and camera work is posted
        // to it.
        this.runOnUiThread(new Runnable() {
            @Override
            public void run ()
            {
                LatLng pos = new LatLng(latitude, longitude);
                MarkerOptions markerOpts = new MarkerOptions();
                markerOpts.position(pos);
                markerOpts.title(title);

                // Only one marker is kept; the previous one is removed before the new one is
                // added.
                if (marker != null) {
                    marker.remove();
                }

                marker = map.addMarker(markerOpts);

                try
                {
                    // The bounds are rebuilt from the polygons instead of reusing the bounds
                    // field, so that the marker position can be added to them.
                    final LatLngBounds.Builder boundsBuilder = LatLngBounds.builder();
                    List<com.cocoahero.android.geojson.Polygon> leafPolygons = LandUtil.findLeafPolygons(polygons);

                    for (final com.cocoahero.android.geojson.Polygon p : leafPolygons)
                    {
                        final PolygonOptions opts = LandUtil.toPolygonOptions(p);

                        if (opts == null)
                            continue;

                        for (final LatLng ll : opts.getPoints())
                            boundsBuilder.include(ll);
                    }

                    // Including the marker makes the camera fit both the parcel and the chosen
                    // place.
                    boundsBuilder.include(pos);
                    LatLngBounds b = boundsBuilder.build();
                    CameraUpdate c = CameraUpdateFactory.newLatLngBounds(b, boundsPadding);
                    map.animateCamera(c);
                }
                catch (Exception e)
                {
                    Log.e(this.getClass().getName(), e.toString());
                }
            }
        });
    }

    @JavascriptInterface
    public void reload ()
    {
        // Reuses the bounds from onCreate, so the page reloads at the same center.
        this.runOnUiThread(() -> this.loadLocationUrl());
    }

    @Override
    protected void onCreate (Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_poi);
        this.applyStatusBar(this.getWindow(), this.findViewById(R.id.toolbar), this.getColor(R.color.toolbar));

        if (!GlobalApplication.getAdLoaded()) {
            this.initBanner(this.getString(R.string.ad_banner_key));
            this.enableAd();
        }

        this.webView = this.findViewById(R.id.webview);
        WebSettings settings = this.webView.getSettings();
        // Font scale is capped at 1.25. Example: 1.5 gives a text zoom of 125, and 0.9 gives 90.
        final float scale = Math.min(getResources().getConfiguration().fontScale, 1.25F);
        settings.setTextZoom((int)(100 * scale));

        settings.setJavaScriptEnabled(true);
        settings.setBuiltInZoomControls(false);
        // Exposes this activity's @JavascriptInterface methods to page scripts as "bridge".
        this.webView.addJavascriptInterface(this, "bridge");

        this.webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading (WebView view, WebResourceRequest req) { return false; }

            @Override
            public void onPageFinished (WebView view, String url) {
            }

            @Override
            public void onReceivedError (WebView view, WebResourceRequest req, WebResourceError error)
            {
                // Only the page itself failing shows the error page; a failed image or script leaves it.
                if (!req.isForMainFrame())
                    return;
                try {
                    // The error code and the URI-encoded description are passed to the bundled
                    // error page as query parameters.
                    view.loadUrl("file:///android_asset/www/error.html?errorCode=" + error.getErrorCode() + "&errorDescription=" + Uri.encode(String.valueOf(error.getDescription())));
                } catch (Exception e) {
                    Log.e("error", e.toString());
                }
            }
        });

        this.pnu = this.getIntent().getStringExtra("PNU");
        this.jibun = this.getIntent().getStringExtra("JIBUN");
        this.geometry = this.getIntent().getStringExtra("GEOMETRY");

        this.setTitle(this.jibun);
        // Parsing has to come before loadLocationUrl, because the URL is built from the bounds it
        // produces.
        this.parseGeometry();
        this.loadLocationUrl();

        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.jibunMap);
        // The map arrives later in onMapReady; until then map is null.
        mapFragment.getMapAsync(this);
    }

    @Override
    public boolean onOptionsItemSelected (MenuItem item)
    {
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onMapReady (GoogleMap googleMap)
    {
        this.map = googleMap;

        this.map.getUiSettings().setCompassEnabled(true);
        this.map.getUiSettings().setMyLocationButtonEnabled(false);
        this.map.getUiSettings().setMapToolbarEnabled(false);
        // Zoom is limited to the range 7 to 19.
        this.map.setMinZoomPreference(7.0f);
        this.map.setMaxZoomPreference(19.0f);

        this.map.setOnMapClickListener(latLng -> this.onMapClicked(latLng));

        this.map.setMapType(GoogleMap.MAP_TYPE_NORMAL);

        try
        {
            List<com.cocoahero.android.geojson.Polygon> leafPolygons = LandUtil.findLeafPolygons(this.polygons);

            for (final com.cocoahero.android.geojson.Polygon p : leafPolygons)
            {
                final PolygonOptions opts = LandUtil.toPolygonOptions(p);

                if (opts == null)
                    continue;

                Polygon pl = this.map.addPolygon(opts);
                // Each drawn polygon is tagged with the whole parsed Feature.
                pl.setTag(this.polygons);
                pl.setStrokeWidth(strokeWidth);
                pl.setStrokeColor(strokeColor);
                pl.setFillColor(fillColor);
                // A high z-index draws the parcel above overlays that have lower values.
                pl.setZIndex(200000.0f);
            }

            if (this.bounds != null) {
                // The first placement jumps without animation; later moves from gotoMap animate.
                this.map.moveCamera(CameraUpdateFactory.newLatLngBounds(this.bounds, this.boundsPadding));
            }
        }
        catch (Exception e)
        {
            Log.e(this.getClass().getName(), e.toString());
        }
    }

    private static void onMapClicked (LatLng position)
    {}

    @Override
    public boolean onCreateOptionsMenu (Menu menu)
    {
        this.getMenuInflater().inflate(R.menu.poi, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu (Menu menu)
    {
        // Returns true without calling the base class, so the menu inflated in onCreateOptionsMenu
        // is always shown.
        return true;
    }

}
