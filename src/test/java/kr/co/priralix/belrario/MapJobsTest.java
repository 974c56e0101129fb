/*
 * Drives the map screen of a running MainActivity through Robolectric against the local
 * BackendServer, doing each job the way a user would. Each test moves the camera, taps the map
 * fragment's own view with synthetic touch events, then waits for the text views, markers,
 * polylines or polygons that the screen produces. A tap starts as a LatLng, goes through the map's
 * current projection to a screen pixel, and becomes a down/up pair on the fragment's view. Every
 * camera move and every tap ends by idling the main looper, so posted work runs before the next
 * assertion. The static tap helpers and LOT_12 are shared with MoreMapJobsTest.
 */
package kr.co.priralix.belrario;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;
import android.widget.ToggleButton;

import backend.BackendServer;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import testsupport.Waiting;

/** The map screen's jobs, each done in the running MainActivity as a user does them. */
@RunWith(RobolectricTestRunner.class)
public class MapJobsTest {
    /**
     * A point the tests treat as inside the parcel whose address, caption and price the first test
     * expects; MoreMapJobsTest selects the same parcel through it.
     */
    public static final LatLng LOT_12 = new LatLng(37.4902, 127.49025);
    private MainActivity main;
    private GoogleMap map;

    @Before
    public void setUp() throws Exception {
        // Started before the activity, so any request the screen sends while starting already
        // reaches the local server.
        BackendServer.start();
        main = MainActivityTest.start(new Intent(Intent.ACTION_MAIN));
        map = MainActivityTest.map(main);
    }

    /**
     * Idling after the move lets the camera listeners' posted work, such as loading the box now in
     * view, run before the caller's next step.
     */
    private void lookAt(LatLng where, float zoom) {
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(where, zoom));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void tap(LatLng where) {
        tap(main, map, where);
    }

    /** A finger's tap on the map, where the point is on screen. */
    public static void tap(MainActivity main, GoogleMap map, LatLng where) {
        // The pixel depends on the current camera, so callers move the camera onto the point
        // first; otherwise the point may land off screen.
        Point at = map.getProjection().toScreenLocation(where);
        tap(main, at.x, at.y);
    }

    private void tap(float x, float y) {
        tap(main, x, y);
    }

    /**
     * Dispatches to the map fragment's view instead of calling map APIs, so the touch goes through
     * the same handling as a finger.
     */
    static void tap(MainActivity main, float x, float y) {
        View view = main.getSupportFragmentManager().findFragmentById(R.id.map).getView();
        long now = SystemClock.uptimeMillis();
        // Arguments are down time, event time, action, x, y and meta state; the up event comes 50
        // ms after the down at the same pixel, which reads as a tap rather than a drag.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String text(int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    /**
     * Counts every request the server has received with exactly this path, including ones from
     * earlier steps, so callers compare against a count taken beforehand.
     */
    private long requests(String path) {
        return BackendServer.received.stream().filter(r -> r.path.equals(path)).count();
    }

    @Test
    public void aTapOnAParcelShowsItsDetailsAndATapBesideOneTheLoadError() throws Exception {
        // Zoom 18 is set before each tap, so the parcel covers enough pixels to be hit.
        lookAt(LOT_12, 18);
        tap(LOT_12);
        // The details load asynchronously, so the test polls until the address view is filled
        // before reading it.
        Waiting.until(() -> !text(R.id.address_text).isEmpty());
        assertEquals("경기도 양평군 양평읍 오빈리 12", text(R.id.address_text));
        assertTrue(text(R.id.caption_text), text(R.id.caption_text).startsWith("답 계획관리지역"));
        // The price text fills in later than the address, so it gets a wait of its own.
        Waiting.until(() -> text(R.id.price_text).contains("2026년 11월 2일"));
        assertTrue(text(R.id.price_text), text(R.id.price_text).startsWith("3억"));
        assertEquals(View.VISIBLE, main.findViewById(R.id.layout_bottom_info).getVisibility());

        LatLng lot7 = new LatLng(37.4922, 127.49325);
        lookAt(lot7, 18);
        tap(lot7);
        Waiting.until(() -> text(R.id.address_text).endsWith("양근리 7-2"));
        assertTrue(text(R.id.caption_text), text(R.id.caption_text).startsWith("대 제3종일반주거지역 지구단위계획구역 단독"));

        // A point away from both lots, where the test expects the load-error toast instead of
        // details.
        lookAt(new LatLng(37.4990, 127.4990), 18);
        tap(new LatLng(37.4990, 127.4990));
        Waiting.until(() -> "필지 정보를 불러오지 못했습니다.".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void salesAndTransactionsLoadOncePerBoxAndALabelOpensItsParcel() throws Exception {
        // Taken as a baseline because the server's list of received requests may already hold
        // requests from earlier steps.
        long before = requests("/sales");
        lookAt(new LatLng(37.4906, 127.4912), 17);
        long sales = before + 1;
        // Exactly one /sales request must follow the move, and at least three markers must appear
        // for the box.
        Waiting.until(() -> requests("/sales") == sales && map.getMarkers().size() >= 3);
        // A zoom change inside the box already loaded; the sleep and idle give any extra request
        // time to arrive before the count is checked again.
        lookAt(new LatLng(37.4906, 127.4912), 17.5f);
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(sales, requests("/sales"));

        // Finds the label marker that sits at LOT_12's longitude within 1e-6 degrees.
        Marker label = map.getMarkers().stream()
                .filter(m -> Math.abs(m.getPosition().longitude - 127.49025) < 1e-6).collect(Collectors.toList()).get(0);
        Point at = map.getProjection().toScreenLocation(label.getPosition());
        // Tapping 5 pixels above the label's anchor point must open the parcel, which the address
        // check below confirms.
        tap(at.x, at.y - 5);
        Waiting.until(() -> "경기도 양평군 양평읍 오빈리 12".equals(text(R.id.address_text)));
        // Snapshot of the current markers, compared after the next move to show that all of them
        // were replaced.
        List<Marker> shown = map.getMarkers();

        // A point 0.001 degrees further north is a new box: one more /sales request, and none of
        // the old markers remain.
        lookAt(new LatLng(37.4916, 127.4912), 17);
        Waiting.until(() -> requests("/sales") == sales + 1 && map.getMarkers().stream().noneMatch(shown::contains));
        // After the reload, exactly one marker at LOT_12's longitude carries the z-index 90000000.
        assertEquals(1, map.getMarkers().stream().filter(m -> m.getZIndex() == 90000000f
                && Math.abs(m.getPosition().longitude - LOT_12.longitude) < 1e-6).count());
    }

    @Test
    public void distanceAndAreaAreMeasuredWithTheirTogglesAndClearedWithThem() throws Exception {
        lookAt(LOT_12, 18);
        // land_button is the distance toggle and cadastral_button the area toggle, as the test
        // uses them.
        ToggleButton distance = main.findViewById(R.id.land_button), area = main.findViewById(R.id.cadastral_button);
        distance.performClick();
        assertTrue(distance.isChecked());
        // Two taps 0.0004 degrees apart in latitude produce two polylines.
        tap(new LatLng(37.4900, 127.4900));
        tap(new LatLng(37.4904, 127.4900));
        assertEquals(2, map.getPolylines().size());
        // A third point 0.00001 degrees east of the second gives a segment length close to the
        // previous one, so the two labels' bitmaps must differ in pixels even though their widths
        // match.
        tap(new LatLng(37.4904, 127.49001));
        List<Bitmap> labels = map.getMarkers().stream().filter(m -> "좌표".equals(m.getTitle()))
                .map(m -> m.getIcon().bitmap).collect(Collectors.toList());
        assertEquals(labels.get(1).getWidth(), labels.get(2).getWidth());
        assertFalse("the lengths 44.5m and 45.4m read alike", labels.get(1).sameAs(labels.get(2)));
        // Turning the toggle off removes every distance polyline.
        distance.performClick();
        assertEquals(0, map.getPolylines().size());

        area.performClick();
        assertTrue(area.isChecked());
        tap(LOT_12);
        // The area polygon appears asynchronously; it is found by its z-index of 200000 and by not
        // being clickable.
        Waiting.until(() -> map.getPolygons().stream().anyMatch(p -> p.getZIndex() == 200000f && !p.isClickable()));
        area.performClick();
        assertFalse(area.isChecked());
        // Once the toggle is off, no polygon with that fill colour may remain.
        assertFalse(map.getPolygons().stream().anyMatch(p -> p.getFillColor() == 0x80ff4757));
    }
}
