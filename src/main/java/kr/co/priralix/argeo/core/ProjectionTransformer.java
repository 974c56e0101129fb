/*
 * Converts between WGS84 longitude/latitude and a transverse Mercator grid in metres that serves
 * as the AR model plane. getSharedInstance builds one shared instance and its two proj4j
 * transforms on first use. forward maps longitude/latitude to grid x/y, and inverse maps back.
 * Vector2 carries longitude or easting in x and latitude or northing in y, and values are narrowed
 * to float after each transform.
 */
package kr.co.priralix.argeo.core;

import androidx.annotation.Keep;

import app.math.Vector2;

import com.google.android.gms.maps.model.LatLng;

import org.osgeo.proj4j.CRSFactory;
import org.osgeo.proj4j.CoordinateReferenceSystem;
import org.osgeo.proj4j.CoordinateTransform;
import org.osgeo.proj4j.CoordinateTransformFactory;
import org.osgeo.proj4j.ProjCoordinate;

@Keep
public class ProjectionTransformer {
    public static final String CRS_FOR_AR = "EPSG:5179";
    public static final String CRS_FOR_MAP = "EPSG:4326";
    private final String PROJ_FOR_AR = "+proj=tmerc +lat_0=38 +lon_0=127.5 +k=0.9996 +x_0=1000000 +y_0=2000000 +ellps=GRS80 +units=m +no_defs";
    private final String PROJ_FOR_MAP = "+proj=longlat +ellps=WGS84 +datum=WGS84 +no_defs";
    private CoordinateTransform transBackward;
    private CoordinateTransform transForward;
    private static ProjectionTransformer uniqueInstance;

    private ProjectionTransformer() {
    }

    /**
     * Synchronized, so concurrent first calls build only one instance, and initialize finishes
     * before any caller gets it.
     */
    public static synchronized ProjectionTransformer getSharedInstance() {
        if (uniqueInstance == null) {
            ProjectionTransformer projectionTransformer = new ProjectionTransformer();
            uniqueInstance = projectionTransformer;
            projectionTransformer.initialize();
        }
        return uniqueInstance;
    }

    public void forward(Vector2[] coordinates) {
        transform(coordinates, this.transForward);
    }

    /**
     * Projects a copy, leaving the argument unchanged.
     */
    public Vector2 getModelCoordinate(Vector2 v) {
        Vector2 copy = v.copy();
        forward(copy);
        return copy;
    }

    public void initialize() {
        CoordinateTransformFactory transformFactory = new CoordinateTransformFactory();
        CRSFactory crsFactory = new CRSFactory();
        // Both systems are built from the explicit proj strings, not looked up by their codes.
        CoordinateReferenceSystem mapCrs = crsFactory.createFromParameters("EPSG:4326", PROJ_FOR_MAP);
        CoordinateReferenceSystem arCrs = crsFactory.createFromParameters(CRS_FOR_AR, PROJ_FOR_AR);
        this.transForward = transformFactory.createTransform(mapCrs, arCrs);
        this.transBackward = transformFactory.createTransform(arCrs, mapCrs);
    }

    public void inverse(Vector2[] coordinates) {
        transform(coordinates, this.transBackward);
    }

    public void transform(Vector2[] coordinates, CoordinateTransform coordinateTransform) {
        for (Vector2 v : coordinates) {
            ProjCoordinate source = new ProjCoordinate(v.x, v.y);
            ProjCoordinate target = new ProjCoordinate();
            coordinateTransform.transform(source, target);
            // The input vector is overwritten in place; a float keeps about 7 significant digits,
            // so eastings near 1,000,000 m are stored to about 0.06 m.
            v.x = (float) target.x;
            v.y = (float) target.y;
        }
    }

    public void forward(Vector2 v) {
        transform(new Vector2[]{v}, this.transForward);
    }

    public void inverse(Vector2 v) {
        transform(new Vector2[]{v}, this.transBackward);
    }

    public Vector2 getModelCoordinate(LatLng latLng) {
        Vector2 vector2 = new Vector2((float) latLng.longitude, (float) latLng.latitude);
        forward(vector2);
        return vector2;
    }
}
