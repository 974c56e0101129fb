/*
 * Checks more of the map screen: the location, map-type and terrain buttons, the AR button's
 * refusals, push broadcasts and notification results, and the layer panel. setUp grants location
 * and notification permissions before MainActivity starts against the local BackendServer. fix
 * feeds a GPS location through ShadowLocationManager, and select zooms in, taps a point with
 * MapJobsTest.tap and waits for a polygon, which gives the AR test a selected parcel.
 * notificationResult and the help test empty Robolectric's queue of started activities first, so
 * an earlier start is never mistaken for the one being checked. The layer tests find rows through
 * the panel adapter's group and child positions, converted to flat list positions.
 */
package kr.co.priralix.belrario;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.widget.ExpandableListView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.map.overlay.MapFeature;
import app.map.overlay.TileMapOverlay;

import backend.BackendServer;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Tile;

import java.io.ByteArrayInputStream;

import javax.imageio.ImageIO;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowToast;

import testsupport.Waiting;

/** More of the map screen's jobs: location, map type, the terrain zoom, AR, push and the layer panel. */
@RunWith(RobolectricTestRunner.class)
public class MoreMapJobsTest {
    private MainActivity main;
    private GoogleMap map;

    @Before
    public void setUp() throws Exception {
        BackendServer.start();
        // Granted before the activity is built, because the location test relies on the screen
        // registering location listeners when it starts.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.POST_NOTIFICATIONS);
        main = MainActivityTest.start(new Intent(Intent.ACTION_MAIN));
        map = MainActivityTest.map(main);
    }

    /**
     * A 5 m accuracy and the current time make a fresh, precise fix, and idling delivers it to the
     * screen's listeners.
     */
    private void fix(double lat, double lng) {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(lat);
        fix.setLongitude(lng);
        fix.setAccuracy(5);
        fix.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) main.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void select(LatLng where) throws Exception {
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(where, 18));
        shadowOf(Looper.getMainLooper()).idle();
        MapJobsTest.tap(main, map, where);
        // A polygon on the map is taken as the sign that the tapped parcel is selected.
        Waiting.until(() -> !map.getPolygons().isEmpty());
    }

    @Test
    public void myLocationSatelliteAndTheTerrainButtonsMoveAndTurnTheMap() {
        // With no fix yet, the button leaves the camera at its initial latitude of 0.
        main.findViewById(R.id.my_location_button).performClick();
        assertEquals(0, map.getCameraPosition().target.latitude, 1e-9);
        fix(37.4899, 127.4903);
        main.findViewById(R.id.my_location_button).performClick();
        assertEquals(37.4899, map.getCameraPosition().target.latitude, 1e-6);

        // The button switches between satellite and normal each time it is pressed.
        main.findViewById(R.id.map_type_button).performClick();
        assertEquals(GoogleMap.MAP_TYPE_SATELLITE, map.getMapType());
        main.findViewById(R.id.map_type_button).performClick();
        assertEquals(GoogleMap.MAP_TYPE_NORMAL, map.getMapType());

        // Starting from zoom 12, the terrain button sets the zoom to exactly 17.
        map.moveCamera(CameraUpdateFactory.zoomTo(12));
        main.findViewById(R.id.terrain_button).performClick();
        assertEquals(17f, map.getCameraPosition().zoom, 0f);

        // a closed map screen stops its location updates
        ShadowLocationManager locations = shadowOf((LocationManager) main.getSystemService(Context.LOCATION_SERVICE));
        // A second MainActivity adds its own listeners; destroying it must bring the count back to
        // exactly the earlier number.
        int running = locations.getLocationUpdateListeners().size();
        ActivityController<MainActivity> other = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN)).setup();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(locations.getLocationUpdateListeners().size() > running);
        other.destroy();
        assertEquals(running, locations.getLocationUpdateListeners().size());
    }

    @Test
    public void theArButtonNeedsAParcelAFixAndNearnessThenOpensTheArScreen() throws Exception {
        // The AR button refuses in a fixed order: no selected parcel, then no user fix, then a fix
        // too far from the parcel.
        main.findViewById(R.id.location_button).performClick();
        assertEquals("선택된 지적이 없습니다.", ShadowToast.getTextOfLatestToast());
        select(MapJobsTest.LOT_12);
        main.findViewById(R.id.location_button).performClick();
        assertEquals("사용자의 위치를 알 수 없습니다.", ShadowToast.getTextOfLatestToast());
        fix(37.5665, 126.9780);
        main.findViewById(R.id.location_button).performClick();
        assertEquals("선택된 필지가 너무 멀어 AR로 표시할 수 없습니다.", ShadowToast.getTextOfLatestToast());

        // About 0.0003 degrees of latitude, roughly 33 m, south of LOT_12: near enough for the AR
        // screen to open.
        fix(37.4899, 127.4903);
        main.findViewById(R.id.location_button).performClick();
        // Other starts may be queued before the AR screen, so every started intent is drained
        // until ARActivity's class is found.
        Waiting.until(() -> {
            for (Intent started; (started = shadowOf(main).getNextStartedActivity()) != null; ) {
                if (started.getComponent() != null && ARActivity.class.getName().equals(started.getComponent().getClassName())) return true;
            }
            return false;
        });
    }

    /** What the map screen starts on the notifications screen's result. */
    private Intent notificationResult(Intent result) throws InterruptedException {
        // The empty loop only drains the queue.
        while (shadowOf(main).getNextStartedActivity() != null) {
            // what was started before
        }
        main.onOptionsItemSelected(new org.robolectric.fakes.RoboMenuItem(R.id.menu_notifications));
        Intent opened = shadowOf(main).getNextStartedActivityForResult().intent;
        // Removes the same start from the plain queue as well, so the wait below sees only what
        // the result causes.
        shadowOf(main).getNextStartedActivity();
        shadowOf(main).receiveResult(opened, Activity.RESULT_OK, result);
        // Polls because handling the result can start the next activity asynchronously.
        Waiting.until(() -> shadowOf(main).peekNextStartedActivity() != null);
        return shadowOf(main).getNextStartedActivity();
    }

    @Test
    public void pushMessagesAreStoredCountedAndTheirNotificationsResultsAreHandled() throws Exception {
        // Both messages use the same action; the one with a platform and room is stored as a chat
        // message, the other as a notification, giving one of each.
        Intent notice = new Intent("fcm.msg.received").putExtra("title", "새 매물").putExtra("type", "map")
                .putExtra("pnu", "4183025021100120000");
        Intent chat = new Intent("fcm.msg.received").putExtra("platform", "talker").putExtra("room", "3").putExtra("body", "안녕하세요");
        LocalBroadcastManager.getInstance(main).sendBroadcast(notice);
        LocalBroadcastManager.getInstance(main).sendBroadcast(chat);
        shadowOf(Looper.getMainLooper()).idle();
        // Preparing the menu is what makes the notifications item show once something is stored.
        Menu menu = shadowOf(main).getOptionsMenu();
        main.onPrepareOptionsMenu(menu);
        assertEquals(1, new app.model2.NotificationDatabase(main).countNotifications());
        assertEquals(1, new app.model2.MessageDatabase(main).countMessages());
        assertTrue(menu.findItem(R.id.menu_notifications).isVisible());

        main.onOptionsItemSelected(new org.robolectric.fakes.RoboMenuItem(R.id.menu_notifications));
        Intent opened = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(NotificationsActivity.class.getName(), opened.getComponent().getClassName());
        // A map result with a parcel number must select that parcel, so the test waits for its
        // polygon.
        Intent result = new Intent().putExtra("type", "map").putExtra("pnu", "4183025021100120000");
        shadowOf(main).receiveResult(opened, Activity.RESULT_OK, result);
        Waiting.until(() -> !map.getPolygons().isEmpty());

        // Each result type starts a different screen: web opens WebActivity with the url, update
        // opens the store page for this package, and message opens LoginActivity with the sender
        // as MID.
        Intent web = notificationResult(new Intent().putExtra("type", "web").putExtra("url", "https://land.example/notice"));
        assertEquals(WebActivity.class.getName(), web.getComponent().getClassName());
        assertEquals("https://land.example/notice", web.getStringExtra("url"));
        Intent store = notificationResult(new Intent().putExtra("type", "update"));
        assertEquals("market://details?id=" + main.getPackageName(), store.getDataString());
        Intent login = notificationResult(new Intent().putExtra("type", "message").putExtra("sender", "m-1"));
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        assertEquals("m-1", login.getStringExtra("MID"));
    }

    @Test
    public void theLayerPanelTogglesLayersOffersPremiumOnesForSaleOpensHelpAndKeepsItsChoices() throws Exception {
        // The layers menu item opens the side panel (nar_view), whose adapter holds the layer
        // rows.
        main.onOptionsItemSelected(new org.robolectric.fakes.RoboMenuItem(R.id.menu_layers));
        assertTrue(main.isPanelOpen());
        ExpandableListView panel = main.findViewById(R.id.nar_view);
        MapFeature satellite = (MapFeature) panel.getExpandableListAdapter().getChild(0, 0);
        // The first child of the first group is the satellite tile layer; one tap turns both the
        // feature and its tile overlay off, since it starts visible.
        panel.performItemClick(null, panel.getFlatListPosition(ExpandableListView.getPackedPositionForChild(0, 0)), 0);
        assertTrue(!satellite.visible);
        assertTrue(!((TileMapOverlay) satellite).overlay.isVisible());

        // The first row of the second group is a paid layer; tapping it shows a purchase dialog
        // whose message carries the price.
        panel.performItemClick(null, panel.getFlatListPosition(ExpandableListView.getPackedPositionForChild(1, 0)), 0);
        Waiting.until(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        android.widget.TextView offer = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertTrue(offer.getText().toString(), offer.getText().toString().contains("₩4,900"));
        ShadowDialog.getLatestDialog().dismiss();

        int row = panel.getFlatListPosition(ExpandableListView.getPackedPositionForChild(0, 0));
        View child = panel.getExpandableListAdapter().getChildView(0, 0, false, null, panel);
        // The empty loop drains earlier starts, so the next started intent is the help screen.
        while (shadowOf(main).getNextStartedActivity() != null) {
            // what the start asked for
        }
        // A long press on a layer opens HelpActivity with the layer's id as CODE.
        panel.getOnItemLongClickListener().onItemLongClick(panel, child, row, 0);
        Intent help = shadowOf(main).getNextStartedActivity();
        assertEquals(HelpActivity.class.getName(), help.getComponent().getClassName());
        assertEquals(satellite.id, help.getStringExtra("CODE"));

        // A fresh activity shows the satellite layer still off, so the panel's choice outlives the
        // first screen.
        MainActivity again = MainActivityTest.start(new Intent(Intent.ACTION_MAIN));
        ExpandableListView restored = again.findViewById(R.id.nar_view);
        assertTrue(!((MapFeature) restored.getExpandableListAdapter().getChild(0, 0)).visible);
    }

    @Test
    public void theCadastralLayerTurnedOnInThePanelGetsItsTilesAtTheMapServersAddress() throws Exception {
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(MapJobsTest.LOT_12, 12));
        ExpandableListView panel = main.findViewById(R.id.nar_view);
        TileMapOverlay cadastral = (TileMapOverlay) panel.getExpandableListAdapter().getChild(0, 1);
        assertEquals("지적도", cadastral.name);
        int row = panel.getFlatListPosition(ExpandableListView.getPackedPositionForChild(0, 1));
        // Clicking once first when the layer is already on makes the second click always leave it
        // on, whatever state it started in.
        if (cadastral.visible) panel.performItemClick(null, row, 0);
        panel.performItemClick(null, row, 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(cadastral.overlay.isVisible());

        // Standard Web Mercator tile numbers at the camera zoom, which is 12 here: 4096 tiles a
        // side, x = (307.49025/360)·4096 ≈ 3498.6 → 3498, y ≈ 0.3875·4096 ≈ 1587.3 → 1587.
        int zoom = (int) map.getCameraPosition().zoom, tiles = 1 << zoom;
        double lat = Math.toRadians(MapJobsTest.LOT_12.latitude);
        int x = (int) ((MapJobsTest.LOT_12.longitude + 180) / 360 * tiles);
        int y = (int) ((1 - Math.log(Math.tan(lat) + 1 / Math.cos(lat)) / Math.PI) / 2 * tiles);
        // Asking the provider directly for that tile makes it fetch from the server, which must
        // have received a WMS request naming the cadastral layer and returned a 256-pixel-wide
        // image.
        Tile tile = cadastral.overlay.getTileProvider().getTile(x, y, zoom);
        assertTrue(BackendServer.received.stream().anyMatch(asked -> asked.path.equals("/req/wms")
                && asked.query.contains("LAYERS=lp_pa_cbnd_bonbun")));
        assertEquals(256, ImageIO.read(new ByteArrayInputStream(tile.data)).getWidth());
    }
}
