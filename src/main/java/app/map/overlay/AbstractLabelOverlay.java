/*
 * Lays out the point markers of a GeoJSON layer so their labels do not cover each other on screen.
 * After the base class builds the layer, buildOverlay sorts the features by rank and projects each
 * one to screen pixels. It then reserves a rectangle for each: the full label when it fits,
 * otherwise the smaller icon-sized box drawn with expandedBitmap. The field selected is state
 * shared by buildOverlay, select and clearSelection. The last two swap one marker's icon and
 * z-index, and the next build passes the selection to the rebuilt feature with the same id.
 */
package app.map.overlay;

import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Rect;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

import com.google.maps.android.data.Feature;
import com.google.maps.android.data.geojson.GeoJsonFeature;
import com.google.maps.android.data.geojson.GeoJsonPoint;
import com.google.maps.android.data.geojson.GeoJsonPointStyle;

abstract public class AbstractLabelOverlay extends MapFeatureLayer {
    protected GeoJsonFeature selected = null;

    public AbstractLabelOverlay(String name, String id, String fill, String border, FillPattern pattern, String textColor) {
        super(name, id, fill, border, pattern, textColor);
    }

    /**
     * Picks each marker's form greedily in rank order, so a higher-ranked marker claims its space
     * first and later ones give way to it. The boxes come from the map's projection at the time of
     * the call, so they match only that camera position.
     */
    @Override
    public void buildOverlay(GoogleMap googleMap, JSONObject overlay)
    {
        super.buildOverlay(googleMap, overlay);

        ArrayList<LabelEntry> boxes = new ArrayList<>();
        Iterator<GeoJsonFeature> iterator = this.overlay.getFeatures().iterator();
        boolean selectionOverlap = false;

        List<GeoJsonFeature> markers = new ArrayList<>();
        iterator.forEachRemaining(markers::add);
        markers.sort(new RankComparator());

        Projection projection = googleMap.getProjection();

        Rect box;
        boolean overlap;

        for(GeoJsonFeature marker : markers)
        {
            // Casts the geometry to GeoJsonPoint, so every feature in this layer must have point
            // geometry, or a ClassCastException is thrown.
            Point screen = projection.toScreenLocation(((GeoJsonPoint) marker.getGeometry()).getCoordinates());

            // The previous selection is matched by equal getId() values, not by reference. The match
            // takes over the old selection's style and becomes the selected marker.
            if (this.selected != null && this.selected.getId().equals(marker.getId())) {
                selectionOverlap = true;
                marker.setPointStyle(this.selected.getPointStyle());

                this.selected = marker;

                // Takes the full expandedRect without any overlap test, and the loop further down
                // never switches this marker to the icon form.
                Rect selectedBounds = expandedRect(marker);
                // Anchors the box bottom-centre on the marker's point: a 100x40 box at screen
                // (300,500) spans (250,460) to (350,500).
                selectedBounds.offset(screen.x - selectedBounds.width() / 2, screen.y - selectedBounds.height());
                boxes.add(new LabelEntry(marker, selectedBounds));
            }
            else {
                Rect bounds = collapsedRect(marker);
                bounds.offset(screen.x - bounds.width() / 2, screen.y - bounds.height());
                overlap = false;

                for (LabelEntry entry : boxes) {
                    if (Rect.intersects(entry.bounds, bounds)) {
                        overlap = true;
                        break;
                    }
                }

                if (overlap) {
                    box = iconRect();
                    box.offset(screen.x - box.width() / 2, screen.y - box.height());

                    // An earlier marker whose box touches this icon box also switches to the icon
                    // form, unless it already shows that form or is the selection. Its reserved
                    // box in the list keeps the size it had.
                    for (LabelEntry entry : boxes) {
                        SelectedMarkerStyle entryStyle = (SelectedMarkerStyle) entry.marker.getPointStyle();
                        if (Rect.intersects(entry.bounds, box) && !entryStyle.selected && entry.marker != this.selected) {

                            GeoJsonPointStyle colorStyle = new SelectedMarkerStyle(true);
                            colorStyle.setIcon(BitmapDescriptorFactory.fromBitmap(expandedBitmap(entry.marker)));

                            colorStyle.setZIndex(monthDaysKey(entry.marker));
                            entry.marker.setPointStyle(colorStyle);
                        }
                    }

                    boxes.add(new LabelEntry(marker, box));
                }
                else {
                    boxes.add(new LabelEntry(marker, bounds));
                }

                // The flag records the chosen form (true means expandedBitmap), and clearSelection
                // reads it back to restore the icon.
                SelectedMarkerStyle colorStyle = new SelectedMarkerStyle(overlap);
                colorStyle.setIcon(BitmapDescriptorFactory.fromBitmap(overlap ? expandedBitmap(marker) : collapsedBitmap(marker)));

                colorStyle.setZIndex(monthDaysKey(marker));
                marker.setPointStyle(colorStyle);
            }
        }

        if(!selectionOverlap)
            selected = null;
    }

    /**
     * Counts whole days from the month and days properties, read together as yyyyMMdd in the
     * default locale, to now. toDays truncates, a future date gives a negative count, and a parse
     * failure prints the stack trace and returns 0.
     */
    protected long daysSince(GeoJsonFeature marker)
    {
        try {
            String date1_month = marker.getProperty("month");
            String date1_days = marker.getProperty("days");

            SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMdd", Locale.getDefault());
            Date pdate = formatter.parse(date1_month + date1_days);
            Calendar pdate1 = Calendar.getInstance();

            if(pdate != null) {
                pdate1.setTime(pdate);

                long date2 = Calendar.getInstance().getTimeInMillis();

                long diff = date2 - pdate1.getTimeInMillis();
                return TimeUnit.MILLISECONDS.toDays(diff);
            }

        }
        catch(ParseException pe)
        {
            pe.printStackTrace();
        }

        return 0L;
    }

    /**
     * Rank key: the month and days properties joined as text and parsed. A missing property joins
     * as "null" and makes parseInt throw NumberFormatException. The key drives both sort order and
     * z-index.
     */
    protected int monthDaysKey(GeoJsonFeature marker)
    {
        String date1_month = marker.getProperty("month");
        String date1_days = marker.getProperty("days");

        return Integer.parseInt(date1_month + date1_days);
    }

    /**
     * Point style tagged with the form chosen during layout: true for the expandedBitmap icon,
     * false for collapsedBitmap.
     */
    protected static class SelectedMarkerStyle extends GeoJsonPointStyle {
        public boolean selected;

        public SelectedMarkerStyle(boolean populated) {
            super();
            selected = populated;
        }
    }

    protected static class LabelEntry
    {
        public GeoJsonFeature marker;
        public Rect bounds;

        public LabelEntry(GeoJsonFeature marker,Rect bounds){
            this.marker = marker;
            this.bounds = bounds;
        }
    }

    /**
     * Orders markers by descending rank key, so a key of 9 sorts before a key of 7. Equal keys
     * fall back to ascending string order of the pnu property, which must then be present on both.
     */
    protected class RankComparator implements Comparator<GeoJsonFeature> {
        @Override
        public int compare(GeoJsonFeature o1, GeoJsonFeature o2) {
            int d1 = monthDaysKey(o1);
            int d2 = monthDaysKey(o2);

            if (d1 > d2) {
                return -1;
            } else if (d1 < d2) {
                return 1;
            } else {
                return o1.getProperty("pnu").compareTo(o2.getProperty("pnu"));
            }
        }
    }

    abstract protected Bitmap expandedBitmap(GeoJsonFeature marker);
    abstract protected Bitmap collapsedBitmap(GeoJsonFeature marker);
    abstract protected Bitmap selectedBitmap(GeoJsonFeature marker);

    abstract protected Rect iconRect();
    abstract protected Rect collapsedRect(GeoJsonFeature marker);
    abstract protected Rect expandedRect(GeoJsonFeature marker);

    public boolean isSelected(Feature marker){
        return selected == marker;
    }

    /**
     * Restores any previous selection first, then edits the marker's existing style in place. The
     * z-index of 90000000 lifts it above markers with lower keys, and its icon becomes
     * selectedBitmap. The style must be a SelectedMarkerStyle, because clearSelection casts it.
     */
    public void select(GeoJsonFeature marker) {
        clearSelection();

        marker.getPointStyle().setZIndex(90000000);
        marker.getPointStyle().setIcon(BitmapDescriptorFactory.fromBitmap(selectedBitmap(marker)));

        selected = marker;

        return;
    }

    /**
     * Returns the selected marker to the form layout gave it: z-index from its rank key and the
     * icon that matches the style's flag.
     */
    public void clearSelection() {
        if (selected != null) {
            SelectedMarkerStyle style = (SelectedMarkerStyle) selected.getPointStyle();
            style.setZIndex(monthDaysKey(selected));
            style.setIcon(BitmapDescriptorFactory.fromBitmap(style.selected ? expandedBitmap(selected) : collapsedBitmap(selected)));
            selected = null;
        }

        return;
    }
}
