/*
 * Checks MeasureOverlay's area measurement, hole handling and selection on a plain map from
 * testsupport.Maps, using parcels built from GeoJSON coordinate strings. setUp wraps IconGenerator
 * so every label text the overlay renders is appended to labels in order, and the test reads the
 * area label from there. boxArea supplies an expected spherical area, which is compared with the
 * overlay's totalArea within 0.3 percent.
 */
package kr.co.priralix.belrario;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import com.cocoahero.android.geojson.Feature;
import com.cocoahero.android.geojson.FeatureCollection;
import com.cocoahero.android.geojson.GeoJSON;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.ui.IconGenerator;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import testsupport.Maps;

@RunWith(RobolectricTestRunner.class)
public class MeasureOverlayTest {
    /** A lot 0.0005 degrees east by 0.0004 north, and the same lot with a 0.0001 square hole (wound the other way). */
    static final String LOT = "[[127.49,37.49],[127.4905,37.49],[127.4905,37.4904],[127.49,37.4904],[127.49,37.49]]";
    static final String HOLE = "[[127.4902,37.4901],[127.4902,37.4902],[127.4903,37.4902],[127.4903,37.4901],[127.4902,37.4901]]";

    private GoogleMap map;
    private MeasureOverlay overlay;
    private final List<String> labels = new ArrayList<>();

    /**
     * Each argument becomes one Polygon feature; one argument holding two rings, such as LOT plus
     * HOLE, gives a single polygon with an outer ring and a hole, and no arguments give an empty
     * collection.
     */
    static FeatureCollection parcels(String... rings) throws Exception {
        StringBuilder features = new StringBuilder();
        for (String coordinates : rings) {
            if (features.length() > 0) features.append(',');
            // The id is the builder's length at this moment: "0" for the first feature, then a
            // larger number each time, so the ids never repeat.
            features.append("{\"type\":\"Feature\",\"id\":\"").append(features.length()).append("\",\"properties\":{},")
                    .append("\"geometry\":{\"type\":\"Polygon\",\"coordinates\":[").append(coordinates).append("]}}");
        }
        return (FeatureCollection) GeoJSON.parse(new JSONObject("{\"type\":\"FeatureCollection\",\"features\":[" + features + "]}"));
    }

    /** Square metres of a box on a sphere of the earth's radius, for checking. */
    static double boxArea(double west, double south, double east, double north) {
        // Mean earth radius in metres.
        double r = 6371009;
        // Uses R² · Δλ · (sin φN − sin φS). For the LOT box this comes to about 4.059e13 ×
        // 8.727e-6 × 5.539e-6 ≈ 1962 m², and for HOLE about 98 m².
        return r * r * Math.toRadians(east - west) * (Math.sin(Math.toRadians(north)) - Math.sin(Math.toRadians(south)));
    }

    @Before
    public void setUp() {
        map = Maps.newMap();
        overlay = new MeasureOverlay(1f);
        // Records each label text before drawing it, so assertions can read what the overlay
        // wrote.
        overlay.init(map, new IconGenerator(RuntimeEnvironment.getApplication()) {
            @Override
            public Bitmap makeIcon(CharSequence text) {
                labels.add(text.toString());
                return super.makeIcon(text);
            }
        });
    }

    @Test
    public void areaInPyeongLeavesOutAHoleAndSelectionKnowsItsCentre() throws Exception {
        double lot = boxArea(127.49, 37.49, 127.4905, 37.4904), hole = boxArea(127.4902, 37.4901, 127.4903, 37.4902);
        LatLng inHole = new LatLng(37.49015, 127.49025), inLot = new LatLng(37.4903, 127.4901);

        overlay.showArea(parcels(LOT), inLot);
        // The tolerance is 0.3 percent of the lot, about 6 m².
        assertEquals(lot, overlay.totalArea, lot * 0.003);
        // 3.3057899475097656 is square metres per pyeong, so the 1962 m² lot is labelled about
        // 593.5 followed by the unit, formatted by LandUtil.numberFormat.
        assertEquals(LandUtil.numberFormat.format(overlay.totalArea / 3.3057899475097656) + "평", labels.get(0));

        // Both are cleared before the second measurement, so that measurement starts from an empty
        // overlay; the labels list still keeps the first text.
        overlay.reset();
        overlay.clearPolygons();
        overlay.showArea(parcels(LOT + "," + HOLE), inLot);
        // The hole is subtracted: about 1962 − 98 ≈ 1864 m².
        assertEquals(lot - hole, overlay.totalArea, lot * 0.003);
        assertTrue(overlay.containsPoint(inLot));
        assertFalse(overlay.containsPoint(inHole));

        Feature parcel = parcels(LOT + "," + HOLE).getFeatures().get(0);
        // The selection is made from the parcel's first leaf polygon; its centre is the middle of
        // the outer ring's bounds, 37.49–37.4904 and 127.49–127.4905, and containment still
        // excludes the hole.
        overlay.selectPolygon(LandUtil.toPolygonOptions(LandUtil.findLeafPolygons(parcel).get(0)), parcel);
        assertSame(parcel, overlay.getSelectedTag());
        assertEquals(37.4902, overlay.getSelectedCenter().latitude, 1e-9);
        assertEquals(127.49025, overlay.getSelectedCenter().longitude, 1e-9);
        assertTrue(overlay.selectedContains(inLot));
        assertFalse(overlay.selectedContains(inHole));
    }
}
