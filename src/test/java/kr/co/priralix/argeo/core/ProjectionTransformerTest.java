/*
 * Projects latitude and longitude into Korea's unified plane coordinates and back. That grid's
 * origin, 38°N 127.5°E, maps to easting 1,000,000 and northing 2,000,000.
 */
package kr.co.priralix.argeo.core;

import static org.junit.Assert.assertEquals;

import app.math.Vector2;

import com.google.android.gms.maps.model.LatLng;

import org.junit.Test;

public class ProjectionTransformerTest {

    @Test
    public void projectsToKoreaUnifiedCoordinatesAndBack() {
        ProjectionTransformer transformer = ProjectionTransformer.getSharedInstance();
        Vector2 origin = transformer.getModelCoordinate(new LatLng(38, 127.5));
        assertEquals(1000000f, origin.x, 0.5f);
        assertEquals(2000000f, origin.y, 0.5f);

        Vector2 lot = transformer.getModelCoordinate(new LatLng(37.49, 127.49));
        // 0.01° west at about 37.5°N is roughly 883 m, and 0.51° south is roughly 56.6 km, hence
        // the expected offsets.
        assertEquals(1000000 - 884, lot.x, 3);
        assertEquals(2000000 - 56600, lot.y, 50);
        // inverse overwrites the same vector, with longitude in x and latitude in y.
        transformer.inverse(lot);
        assertEquals(127.49f, lot.x, 1e-5f);
        assertEquals(37.49f, lot.y, 1e-5f);
    }
}
