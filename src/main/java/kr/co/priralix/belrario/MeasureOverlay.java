/*
 * Draws two kinds of overlay on a GoogleMap: a distance measurement built point by point, and land
 * areas taken from GeoJSON features. The measurement is a red polyline that grows with each point,
 * plus one marker per point labelled with the running length. Each land area is filled and
 * labelled with the summed size in pyeong. The class also keeps one selected polygon and a set of
 * outline polygons that computeBounds draws. init must supply the map and icon generator before
 * any drawing call. The markers list is shared, so showArea and clearPolygons also remove
 * measurement markers, and totalArea keeps growing across showArea calls until reset.
 */
package kr.co.priralix.belrario;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.JointType;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.gms.maps.model.RoundCap;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import com.cocoahero.android.geojson.Feature;
import com.cocoahero.android.geojson.FeatureCollection;
import com.google.maps.android.SphericalUtil;
import com.google.maps.android.ui.IconGenerator;

public class MeasureOverlay {
    /**
     * Fill shared by the outlines and the selection; the leading A0 alpha byte makes it partly
     * transparent.
     */
    private final int fillColor = Color.parseColor("#A0f1c40f");
    private float strokeWidth = 2.0f;
    private final int strokeColor = Color.parseColor("#e84393");

    /**
     * The single selection: selectPolygon replaces it and clearSelected removes it. Null means
     * nothing is selected, and each selection getter below checks for that.
     */
    private Polygon selectedPolygon;
    /**
     * Running area summed from LandUtil.calculateArea and treated as square metres by the pyeong
     * conversion; only reset() sets it back to zero, so clearPolygons and clearAll leave it as it
     * is.
     */
    double totalArea;

    GoogleMap map;
    IconGenerator iconFactory;

    /**
     * Points of the measurement path in tap order; only clearMeasurement empties it.
     */
    ArrayList<LatLng> linePoints;
    /**
     * Holds both the measurement markers and the area label, so clearing either kind removes both.
     */
    ArrayList<Marker> markers;
    /**
     * Gets one entry per addPoint call.
     */
    ArrayList<Polyline> polylines;
    ArrayList<Polygon> polygons;
    ArrayList<Polygon> outlinePolygons;

    MeasureOverlay(float density) {
        this.linePoints = new ArrayList<>();
        this.markers = new ArrayList<>();
        this.polylines = new ArrayList<>();
        this.polygons = new ArrayList<>();
        this.outlinePolygons = new ArrayList<>();
        // Scales the base width by the screen density: a density of 3 gives a stroke of 6.
        this.strokeWidth *= density;
    }

    /**
     * Appends a point and draws a new polyline through all points so far without removing earlier
     * ones, so after n points there are n overlapping polylines, all removed by clearMeasurement.
     * Needs init to have set map and iconFactory.
     */
    public void addPoint(LatLng latLng) {
        this.linePoints.add(latLng);

        PolylineOptions polylineOptions = new PolylineOptions();
        polylineOptions.color(Color.RED);
        polylineOptions.width(9.0f);
        polylineOptions.startCap(new RoundCap());
        polylineOptions.endCap(new RoundCap());
        polylineOptions.jointType(JointType.ROUND);
        polylineOptions.addAll(this.linePoints);
        polylineOptions.zIndex(1.0f);
        this.polylines.add(this.map.addPolyline(polylineOptions));

        MarkerOptions markerOptions = new MarkerOptions();
        markerOptions.position(latLng);
        markerOptions.title("좌표");
        markerOptions.snippet(String.format(Locale.getDefault(), "위도: %.5f, 경도:%.5f", latLng.latitude, latLng.longitude));

        this.iconFactory.setTextAppearance(R.style.CircleMarker);
        Bitmap icon;
        // The first point is labelled as the start; later points show the geodesic length of the
        // whole path so far. For example, legs of 100 m and 50 m give the third marker 150
        // (formatted by LandUtil.numberFormat) followed by m.
        if (this.linePoints.size() > 1) {
            icon = this.iconFactory.makeIcon(String.format(Locale.getDefault(), "%sm", LandUtil.numberFormat.format(SphericalUtil.computeLength(this.linePoints))));
        } else {
            icon = this.iconFactory.makeIcon("시작");
        }
        markerOptions.icon(BitmapDescriptorFactory.fromBitmap(icon));
        this.markers.add(this.map.addMarker(markerOptions));
    }

    /**
     * For each feature, draws its first leaf polygon as a stroke-less red fill above other
     * overlays, adds its area to totalArea and replaces every marker with one label at latLng.
     * Each loop pass replaces the label, so the last one shows the sum over all features and over
     * earlier calls.
     */
    public void showArea(FeatureCollection areaModel, LatLng latLng) {
        for (Feature areaPart : areaModel.getFeatures()) {
            Iterator<com.cocoahero.android.geojson.Polygon> leafPolygons = LandUtil.findLeafPolygons(areaPart).iterator();
            // only the first leaf polygon of each part is drawn
            if (leafPolygons.hasNext()) {
                com.cocoahero.android.geojson.Polygon polygon = leafPolygons.next();
                com.google.android.gms.maps.model.PolygonOptions gPolygon = LandUtil.toPolygonOptions(polygon);
                if (gPolygon != null) {
                    Polygon addPolygon = this.map.addPolygon(gPolygon);
                    addPolygon.setClickable(false);
                    addPolygon.setTag(areaPart);
                    addPolygon.setStrokeWidth(0.0f);
                    addPolygon.setFillColor(Color.parseColor("#80ff4757"));
                    addPolygon.setZIndex(200000.0f);
                    this.polygons.add(addPolygon);
                }
                MarkerOptions markerOptions = new MarkerOptions();
                markerOptions.position(latLng);
                this.iconFactory.setTextAppearance(R.style.CircleMarker);
                // Area is added even when toPolygonOptions returned null and nothing was drawn.
                this.totalArea += LandUtil.calculateArea(polygon);
                String format = "%s평";
                Locale locale = Locale.getDefault();
                // Counts polygons drawn since the last clearPolygons, so a second call with one
                // feature also gets the 합계 (total) prefix. For example, 661.16 m² shows as 200평.
                if (this.polygons.size() > 1) {
                    format = "합계 %s평";
                }
                // square metres per pyeong
                markerOptions.icon(BitmapDescriptorFactory.fromBitmap(this.iconFactory.makeIcon(String.format(locale, format, LandUtil.numberFormat.format(this.totalArea / 3.3057899475097656)))));
                // Removes every marker, measurement ones included, so exactly one area label
                // remains.
                for (Marker marker : this.markers) {
                    marker.remove();
                }
                this.markers.clear();
                this.markers.add(this.map.addMarker(markerOptions));
            }
        }
    }

    /**
     * Besides returning the box, draws an outline for every leaf polygon of each feature and keeps
     * it in outlinePolygons until clearSelected. A feature whose identifier was already seen is
     * skipped, so a repeated id is drawn once. LatLngBounds.Builder.build throws
     * IllegalStateException when no point was included, for example with an empty collection or
     * when every conversion returns null.
     */
    public LatLngBounds computeBounds(FeatureCollection areaModel) {
        LatLngBounds.Builder builder = LatLngBounds.builder();
        HashSet<String> seenIds = new HashSet<>();
        for (Feature part : areaModel.getFeatures()) {
            if (seenIds.add(part.getIdentifier())) {
                for (com.cocoahero.android.geojson.Polygon leafPolygon : LandUtil.findLeafPolygons(part)) {
                    com.google.android.gms.maps.model.PolygonOptions gPolygon = LandUtil.toPolygonOptions(leafPolygon);
                    if (gPolygon != null) {
                        Polygon addPolygon = this.map.addPolygon(gPolygon);
                        addPolygon.setClickable(false);
                        addPolygon.setStrokeWidth(this.strokeWidth);
                        addPolygon.setStrokeColor(this.strokeColor);
                        addPolygon.setFillColor(this.fillColor);
                        addPolygon.setZIndex(200000.0f);
                        this.outlinePolygons.add(addPolygon);
                        // Only points of polygons that were drawn widen the bounds.
                        for (LatLng point : gPolygon.getPoints()) {
                            builder.include(point);
                        }
                    }
                }
            }
        }
        return builder.build();
    }

    /**
     * Centre of the selected polygon as computed by LandUtil.polygonCenter, or null when nothing
     * is selected.
     */
    public LatLng getSelectedCenter() {
        if (this.selectedPolygon != null) {
            return LandUtil.polygonCenter(this.selectedPolygon);
        }
        return null;
    }

    /**
     * Removes the area polygons and all markers; leaves the polylines, linePoints, outlines,
     * selection and totalArea.
     */
    public void clearPolygons() {
        for (Polygon polygon : this.polygons) {
            polygon.remove();
        }
        for (Marker marker : this.markers) {
            marker.remove();
        }
        this.polygons.clear();
        this.markers.clear();
    }

    /**
     * Also removes the outlines drawn by computeBounds, so selecting a new polygon clears them
     * too.
     */
    void clearSelected() {
        if (this.selectedPolygon != null) {
            this.selectedPolygon.remove();
            this.selectedPolygon = null;
        }
        for (Polygon outline : this.outlinePolygons) {
            outline.remove();
        }
        this.outlinePolygons.clear();
    }

    /**
     * Tests only the area polygons from showArea, not the outlines or the selection; returns false
     * when none are shown.
     */
    public boolean containsPoint(LatLng latLng) {
        for (Polygon polygon : this.polygons) {
            if (LandUtil.containsPoint(polygon, latLng)) {
                return true;
            }
        }
        return false;
    }

    public boolean selectedContains(LatLng latLng) {
        return this.selectedPolygon != null && LandUtil.containsPoint(this.selectedPolygon, latLng);
    }

    /**
     * After this the next addPoint starts a fresh path, and its marker is labelled as the start
     * again.
     */
    public void clearMeasurement() {
        for (Polyline polyline : this.polylines) {
            polyline.remove();
        }
        for (Marker marker : this.markers) {
            marker.remove();
        }
        this.polylines.clear();
        this.markers.clear();
        this.linePoints.clear();
    }

    public int getFillColor() {
        return this.fillColor;
    }

    public Feature getSelectedTag() {
        if (this.selectedPolygon != null) {
            return (Feature) this.selectedPolygon.getTag();
        }
        return null;
    }

    /**
     * Raw List of the selected polygon's LatLng vertices, or null when nothing is selected.
     */
    public List getSelectedPoints() {
        if (this.selectedPolygon != null) {
            return this.selectedPolygon.getPoints();
        }
        return null;
    }

    public boolean hasSelection() {
        return this.selectedPolygon != null;
    }

    /**
     * Must run before addPoint, showArea and computeBounds, which use map and iconFactory without
     * a null check.
     */
    public void init(GoogleMap googleMap, IconGenerator mapIconProvider) {
        this.map = googleMap;
        this.iconFactory = mapIconProvider;
    }

    /**
     * Does nothing before init. Otherwise it drops the old selection and all outlines, then draws
     * polygonOptions on top with the shared stroke and fill.
     */
    void selectPolygon(com.google.android.gms.maps.model.PolygonOptions polygonOptions, Feature areaPart) {
        if (this.map == null) {
            return;
        }
        clearSelected();
        Polygon addPolygon = this.map.addPolygon(polygonOptions);
        // The tag is read back as Feature by getSelectedTag.
        addPolygon.setTag(areaPart);
        addPolygon.setStrokeWidth(this.strokeWidth);
        addPolygon.setStrokeColor(this.strokeColor);
        addPolygon.setFillColor(this.fillColor);
        this.selectedPolygon = addPolygon;
        this.selectedPolygon.setZIndex(200000.0f);
    }

    /**
     * Clears the measurement, selection and outlines and zeros totalArea, but leaves the area
     * polygons from showArea on the map.
     */
    public void reset() {
        clearMeasurement();
        clearSelected();
        this.totalArea = 0.0d;
    }

    /**
     * Leaves the measurement polylines, linePoints and totalArea in place.
     */
    public void clearAll() {
        clearPolygons();
        clearSelected();
    }
}
