/*
 * Robolectric tests of the label map layers: price bubbles for transactions and labels for land
 * sales, both built from GeoJSON point features, plus the zoom-range and bounds checks. Features
 * are built as text at latitude 37.49 with a given longitude, and the camera is set to zoom 18 at
 * that latitude, so whether markers collide depends only on the longitudes. Tests read and set
 * package fields such as minZoom, visible and selected directly.
 */
package app.map.overlay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.data.geojson.GeoJsonFeature;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import testsupport.Maps;

@RunWith(RobolectricTestRunner.class)
public class LabelLayersTest {

    /**
     * Builds one Point feature. Properties are pasted in raw, so callers pass key-value pairs that
     * are already quoted.
     */
    private static String point(String id, double lng, String properties) {
        return "{\"type\":\"Feature\",\"id\":\"" + id + "\",\"geometry\":{\"type\":\"Point\",\"coordinates\":[" + lng
                + ",37.49]},\"properties\":{" + properties + "}}";
    }

    private static JSONObject collection(String... features) throws Exception {
        return new JSONObject("{\"type\":\"FeatureCollection\",\"features\":[" + String.join(",", features) + "]}");
    }

    /**
     * The feature with this id in the layer's overlay, or null.
     */
    private static GeoJsonFeature feature(MapFeatureLayer layer, String id) {
        for (GeoJsonFeature f : layer.getOverlay().getFeatures()) if (f.getId().equals(id)) return f;
        return null;
    }

    /**
     * A feature counts as shrunk when its point style's selected flag is set. Any other style
     * class makes the cast throw.
     */
    private static boolean shrunk(GeoJsonFeature f) {
        return ((AbstractLabelOverlay.SelectedMarkerStyle) f.getPointStyle()).selected;
    }

    private static GoogleMap mapAt(double lng) {
        GoogleMap map = Maps.newMap();
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(37.49, lng), 18));
        return map;
    }

    @Test
    public void collidingTransactionsBothTurnToPinsAndSelectionTakesTheTop() throws Exception {
        GoogleMap map = mapAt(127.4905);
        PriceBubbleRenderer layer = new PriceBubbleRenderer("토지실거래", "LOC_TRANSACTIONS", "#FFFFFF", "#eb4d4b", FillPattern.PATTERN_NONE, null);
        // old and new share a longitude and collide. far lies 0.002 degrees east of them.
        layer.buildOverlay(map, collection(
                point("old", 127.4905, "\"pnu\":\"1\",\"jimok\":\"대\",\"price\":\"28000\",\"area\":\"661.2\",\"month\":\"202409\",\"days\":\"14\""),
                point("new", 127.4905, "\"pnu\":\"2\",\"jimok\":\"답\",\"price\":\"35000\",\"area\":\"1983.5\",\"month\":\"202610\",\"days\":\"03\""),
                point("far", 127.4925, "\"pnu\":\"3\",\"jimok\":\"전\",\"price\":\"9000\",\"area\":\"1620\",\"month\":\"202001\",\"days\":\"20\"")));
        // After clearOverlays, the map holds a marker for each of the three features. Both
        // colliding features become pins, while far does not.
        layer.clearOverlays();
        assertEquals(3, map.getMarkers().size());
        assertTrue(shrunk(feature(layer, "new")));
        assertTrue(shrunk(feature(layer, "old")));
        assertFalse(shrunk(feature(layer, "far")));
        // The z-index is the date written as a number: month 202610 and days 03 give 20261003, so
        // the newer transaction draws above old at 20240914.
        assertEquals(20261003f, feature(layer, "new").getPointStyle().getZIndex(), 0f);

        GeoJsonFeature old = feature(layer, "old");
        // Selecting a feature lifts it to z-index 90000000, above any date value. Clearing the
        // selection gives back its date.
        layer.select(old);
        assertTrue(layer.isSelected(old));
        assertEquals(90000000f, old.getPointStyle().getZIndex(), 0f);
        layer.clearSelection();
        assertFalse(layer.isSelected(old));
        assertEquals(20240914f, old.getPointStyle().getZIndex(), 0f);
    }

    @Test
    public void landSalesKeyOnTheirDateAndASelectionSurvivesARebuild() throws Exception {
        GoogleMap map = mapAt(127.4905);
        ParcelLabelRenderer layer = new ParcelLabelRenderer("토지매물", "LOC_LANDSALES", "#FFFFFF", "#0984e3", FillPattern.PATTERN_NONE, null);
        // Land sales take their z-index from the first eight digits of ctime: 20250620090000 gives
        // 20250620.
        String sale = point("s1", 127.4905, "\"pnu\":\"1\",\"jimok\":\"답\",\"price\":\"30000\",\"area\":\"1983.5\",\"ctime\":\"20261102103000\"");
        layer.buildOverlay(map, collection(sale));
        layer.select(feature(layer, "s1"));

        // A rebuild with the same feature keeps it selected. Repeated builds still leave only one
        // marker for it.
        layer.buildOverlay(map, collection(sale));
        layer.clearOverlays();
        assertTrue(layer.isSelected(feature(layer, "s1")));
        assertEquals(1, map.getMarkers().size());
        layer.buildOverlay(map, collection(sale));
        layer.buildOverlay(map, collection(sale));
        layer.clearOverlays();
        assertEquals(1, map.getMarkers().size());

        // A build that no longer contains the selected feature sets selected to null.
        layer.buildOverlay(map, collection(point("s2", 127.49, "\"pnu\":\"2\",\"jimok\":\"대\",\"price\":\"41000\",\"area\":\"495.9\",\"ctime\":\"20250620090000\"")));
        assertEquals(20250620f, feature(layer, "s2").getPointStyle().getZIndex(), 0f);
        assertNull(layer.selected);
    }

    @Test
    public void layersShowInTheirZoomRangeAndRememberTheLoadedBox() {
        PriceBubbleRenderer layer = new PriceBubbleRenderer("토지실거래", "LOC_TRANSACTIONS", "#FFFFFF", "#eb4d4b", FillPattern.PATTERN_NONE, null);
        // isInZoomRange needs both visible and a zoom of at least minZoom. 18 fails while the
        // layer is hidden; once it is visible, 16.9 fails and 17 passes.
        layer.minZoom = 17;
        assertFalse(layer.isInZoomRange(18));
        layer.visible = true;
        assertFalse(layer.isInZoomRange(16.9f));
        assertTrue(layer.isInZoomRange(17));

        // isWithin is false before any bounds are set. Once the loaded box is set, a view inside
        // it counts, but a view sharing its west edge at 127.48 does not.
        BoundingBox view = new BoundingBox(127.49, 37.49, 127.491, 37.491);
        assertFalse(layer.isWithin(view));
        layer.setBounds(new BoundingBox(127.48, 37.48, 127.5, 37.5));
        assertTrue(layer.isWithin(view));
        assertFalse(layer.isWithin(new BoundingBox(127.48, 37.49, 127.491, 37.491)));
    }
}
