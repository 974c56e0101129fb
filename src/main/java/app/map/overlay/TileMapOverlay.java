/*
 * Adds Google Maps tile overlays fed from remote image URLs and wraps each one in a TileMapOverlay
 * that keeps the TileOverlay handle and the zoom limits. Providers are built in three ways: a
 * format template filled with the layer id and tile coordinates, a WMS GetMap request carrying the
 * tile's bounding box, and a WMTS satellite path. Each provider first converts the tile
 * coordinates into web mercator meters and answers with a null URL when that box lies wholly
 * outside a fixed rectangle. After adding the overlay to the map, each factory applies the
 * transparency, and some also set zoom limits.
 */
package app.map.overlay;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.TileOverlay;
import com.google.android.gms.maps.model.TileOverlayOptions;
import com.google.android.gms.maps.model.UrlTileProvider;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Locale;

import kr.co.priralix.belrario.SecretConstants;

public class TileMapOverlay extends MapFeature {
    /**
     * This is null when the map returned no overlay, which setVisible checks for.
     */
    public TileOverlay overlay;

    public TileMapOverlay(String name, String id, TileOverlay overlay, String fillColor, String strokeColor, FillPattern pattern, String textColor) {
        super(name, id, fillColor, strokeColor, pattern, textColor);

        this.overlay = overlay;

        // The defaults span the full int range, so an instance has no zoom limits until a factory
        // overwrites them.
        minZoom = Integer.MIN_VALUE;
        maxZoom = Integer.MAX_VALUE;
    }

    @Override
    public void setVisible(boolean bVisible) {
        if (overlay != null)
            overlay.setVisible(bVisible);
    }

    /**
     * This is half the width of the EPSG:3857 world in meters, pi times the 6378137 m earth
     * radius. The tile grid spans from minus to plus this value on both axes.
     */
    static final double EARTH_HALF_CIRCUMFERENCE = 20037508.342789244;

    private static final double WORLD_LEFT = -EARTH_HALF_CIRCUMFERENCE;
    /**
     * Tile (0, 0) starts at this top-left corner, and tile rows count downward from it.
     */
    private static final double WORLD_TOP = EARTH_HALF_CIRCUMFERENCE;

    private static boolean isValidTile(int x, int y, int zoom) {
        // A zoom outside 0 to 23 is rejected before any bounds are computed.
        if (zoom < 0 || zoom > 23)
            return false;
        else
            return isWithinKorea(computeTileBounds(x, y, zoom));
    }

    // tile bounds in web mercator meters, as (left, bottom, right, top)
    private static BoundingBox computeTileBounds(int x, int y, int zoom) {
        // Each zoom level halves the tile size. At zoom 0 one tile is 40075016.69 m wide, and at
        // zoom 1 each tile is 20037508.34 m wide.
        double tileWidth = 2 * EARTH_HALF_CIRCUMFERENCE / Math.pow(2, zoom);
        double tileHeight = tileWidth;

        double left = x * tileWidth + WORLD_LEFT;
        double right = left + tileWidth;
        // The bottom edge of row y lies y + 1 tiles below the top. At zoom 1, tile (1, 0) gives
        // left 0, right 20037508.34, bottom 0 and top 20037508.34.
        double bottom = WORLD_TOP - ((y + 1) * tileHeight);
        double top = bottom + tileHeight;

        return new BoundingBox(left, bottom, right, top);
    }


    private static URL buildTileUrl(String tileId, int x, int y, int zoom)
    {
        // Tiles that fail the zoom or area check get a null URL.
        if (!isValidTile(x, y, zoom))
            return null;

        // The template takes the layer id, x, y and zoom in that order. If the result is not a
        // valid URL, this returns null instead of throwing.
        String url = String.format(SecretConstants.secret5, tileId, x, y, zoom);

        try {
            return new URL(url);
        } catch (MalformedURLException e) {
            return null;
        }
    }

    private static TileMapOverlay addTileOverlay(final GoogleMap map, String name, final String id, float transparency, String fillColor, String strokeColor, FillPattern pattern, String labelColor) {
        // The lambda captures id, so this provider asks only for its own layer.
        HttpTileProvider tileProvider = new HttpTileProvider((x, y, zoom) -> buildTileUrl(id, x, y, zoom));

        TileOverlayOptions tileOverlayOptions = new TileOverlayOptions().
                tileProvider(tileProvider);
        // Tiles appear without the fade-in animation.
        tileOverlayOptions.fadeIn(false);

        TileOverlay overlay = map.addTileOverlay(tileOverlayOptions);
        if (overlay != null)
            overlay.setTransparency(transparency);

        return new TileMapOverlay(name, id, overlay, fillColor, strokeColor, pattern, labelColor);
    }

    public static TileMapOverlay createFlaggedOverlay(final GoogleMap map, String name, final String id, float transparency, String fillColor, String strokeColor, FillPattern pattern, String labelColor, int minZoom, int maxZoom) {
        TileMapOverlay t = createOverlayWithZoom(map, name, id, transparency, fillColor, strokeColor, pattern, labelColor, minZoom, maxZoom);
        // This is the only difference from createOverlayWithZoom: the inherited active flag is set
        // to true.
        t.active = true;

        return t;
    }

    public static TileMapOverlay createOverlayWithZoom(final GoogleMap map, String name, final String id, float transparency, String fillColor, String strokeColor, FillPattern pattern, String labelColor, int minZoom, int maxZoom) {
        TileMapOverlay tmo = addTileOverlay(map, name, id, transparency, fillColor, strokeColor, pattern, labelColor);
        // These are set after construction and replace the unbounded defaults from the
        // constructor.
        tmo.minZoom = minZoom;
        tmo.maxZoom = maxZoom;

        return tmo;
    }

    // rejects bounding boxes that do not overlap the covered area
    private static boolean isWithinKorea(BoundingBox bbox) {
        // The box is rejected only when it lies wholly beyond one side of the fixed rectangle, so
        // any overlap, even a partial one, passes. A zoom 0 tile spanning plus and minus
        // 20037508.34 m on both axes passes all four checks.
        if (bbox.left > 14680019.868353)
            return false;
        else if (bbox.right < 13871819.930443)
            return false;
        else if (bbox.bottom > 4666488.829246)
            return false;
        else if (bbox.top < 3910407.083813)
            return false;
        else
            return true;
    }

    public static TileMapOverlay createWmsOverlay(final GoogleMap map, String name, final String id, float transparency, String fillColor, String strokeColor, FillPattern pattern, String labelColor) {
        // The tiles are 256 by 256 pixels, matching the WIDTH and HEIGHT request parameters below.
        UrlTileProvider tileProvider = new UrlTileProvider(256, 256) {
            @Override
            public URL getTileUrl(int x, int y, int zoom) {
                BoundingBox bbox = getTileBounds(x, y, zoom);
                // UrlTileProvider treats a null URL as no tile.
                if (!isWithinBounds(bbox))
                    return null;

                try {
                    String url = "http://api.vworld.kr/req/wms?KEY=" + SecretConstants.secret3 +
                            "&SERVICE=WMS&REQUEST=GetMap";
                    // Each value passes through encodeParam, so image/png is sent as image%2Fpng.
                    url += "&DOMAIN=" + encodeParam(SecretConstants.secret4);
                    url += "&FORMAT=" + encodeParam("image/png");
                    url += "&LAYERS=" + encodeParam(id);
                    url += "&STYLES=" + encodeParam(id);
                    url += "&geometry=true&WIDTH=" + 256 + "&HEIGHT=" + 256;
                    // The box text comes from BoundingBox.toString and is encoded. The crs value
                    // names the same spherical mercator meters that getTileBounds computes.
                    url += "&bbox=" + encodeParam(bbox.toString());
                    url += "&crs=" + "EPSG:900913";

                    return new URL(url);
                } catch (MalformedURLException | UnsupportedEncodingException e) {
                    // Both checked exceptions are treated as impossible and rethrown unchecked
                    // rather than answered with no tile.
                    throw new AssertionError(e);
                }
            }
        };

        TileOverlay overlay = map.addTileOverlay(new TileOverlayOptions().
                tileProvider(tileProvider));
        if (overlay != null)
            overlay.setTransparency(transparency);

        return new TileMapOverlay(name, id, overlay, fillColor, strokeColor, pattern, labelColor);
    }

    public static TileMapOverlay createSatelliteOverlay(final GoogleMap map, String name, final String id, float transparency, String fillColor, String strokeColor, int minZoom, int maxZoom) {
        UrlTileProvider tileProvider = new UrlTileProvider(256, 256) {
            @Override
            public URL getTileUrl(int x, int y, int zoom) {
                if (!isWithinBounds(getTileBounds(x, y, zoom)))
                    return null;

                // Locale.US keeps the %d values in ASCII digits whatever the device locale. The
                // path order is zoom, then y, then x.
                try {
                    // url model: http://api.vworld.kr/req/wmts/1.0.0/[KEY]/Satellite/[zoom]/[y]/[x].jpeg
                    String url = String.format(Locale.US, "http://api.vworld.kr/req/wmts/1.0.0/%s/Satellite/%d/%d/%d.jpeg", SecretConstants.secret3, zoom, y, x);

                    return new URL(url);
                } catch (MalformedURLException e) {
                    throw new AssertionError(e);
                }
            }
        };

        TileOverlay overlay = map.addTileOverlay(new TileOverlayOptions().
                tileProvider(tileProvider));
        if (overlay != null)
            overlay.setTransparency(transparency);

        // Satellite imagery gets no fill pattern and no label color, whatever the caller wants.
        TileMapOverlay t = new TileMapOverlay(name, id, overlay, fillColor, strokeColor, FillPattern.PATTERN_NONE, null);
        t.minZoom = minZoom;
        t.maxZoom = maxZoom;

        return t;
    }

    // return a (left, bottom, right, top) bounding box in EPSG:3857
    static BoundingBox getTileBounds(int x, int y, int zoom) {
        // This delegates unchanged, so the WMS and satellite providers use the same grid math as
        // the template provider.
        return computeTileBounds(x, y, zoom);
    }

    static boolean isWithinBounds(BoundingBox bbox) {
        return isWithinKorea(bbox);
    }

    // WMS query parameter should be encoded in utf-8 codeset
    static String encodeParam(String param) throws UnsupportedEncodingException {
        return encodeUtf8(param);
    }

    private static String encodeUtf8(String text) throws UnsupportedEncodingException {
        // This is form encoding: spaces become + and reserved characters such as / and : become
        // percent escapes.
        return URLEncoder.encode(text, "utf-8");
    }
}
