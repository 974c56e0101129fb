/*
 * Robolectric test of a tile overlay for AN_OUT_DU over zooms 12 to 19. Its provider fetches tiles
 * over Korea from the BackendServer and returns NO_TILE for tiles elsewhere or past the zoom
 * range. An HttpTileProvider pointed at /tiles/none must also give NO_TILE.
 */
package app.map.overlay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import backend.BackendServer;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Tile;
import com.google.android.gms.maps.model.TileProvider;

import java.net.URL;

import kr.co.priralix.belrario.SecretConstants;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import testsupport.Maps;

@RunWith(RobolectricTestRunner.class)
public class TileLayersTest {

    @Test
    public void tilesOverKoreaComeFromTheServerAndOthersAreNone() throws Exception {
        BackendServer.start();
        SecretConstants.initSecrets();
        GoogleMap map = Maps.newMap();
        TileMapOverlay layer = TileMapOverlay.createOverlayWithZoom(map, "용도지역", "AN_OUT_DU", 0.3f, "#FFFFFF", "#000000",
                FillPattern.PATTERN_NONE, null, 12, 19);
        TileProvider tiles = layer.overlay.getTileProvider();
        assertEquals(0.3f, layer.overlay.getTransparency(), 0f);

        // zoom 12: tile 3493/1587 lies over Yangpyeong, 3000/1587 over China, and zoom 24 is past the range
        Tile tile = tiles.getTile(3493, 1587, 12);
        // A fetched tile is 256 pixels wide and has data. The backend must have been asked for
        // layer/x/y/zoom.png.
        assertEquals(256, tile.width);
        assertNotNull(tile.data);
        assertSame(TileProvider.NO_TILE, tiles.getTile(3000, 1587, 12));
        assertSame(TileProvider.NO_TILE, tiles.getTile(3493, 1587, 24));
        assertTrue(BackendServer.received.stream().anyMatch(r -> r.path.equals("/tiles/AN_OUT_DU/3493/1587/12.png")));

        // The URL factory returns null if the URL cannot be built.
        HttpTileProvider missing = new HttpTileProvider((x, y, zoom) -> {
            try {
                return new URL("http://127.0.0.1:18080/tiles/none");
            } catch (Exception e) {
                return null;
            }
        });
        assertSame(TileProvider.NO_TILE, missing.getTile(1, 1, 1));
    }
}
