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

import u3.b_2;
import u3.l_2;

/**
 * Lays out labels for the built overlay's markers. A marker whose label would collide with an
 * already placed box is drawn with the smaller icon instead.
 */
abstract public class AbstractLabelOverlay extends MapFeatureLayer {
    protected b_2 selected = null;

    public AbstractLabelOverlay(String name, String id, String fill, String border, FillPattern pattern, String textColor) {
        super(name, id, fill, border, pattern, textColor);
    }

    @Override
    public void buildOverlay(GoogleMap googleMap, JSONObject overlay)
    {
        super.buildOverlay(googleMap, overlay);

        ArrayList<LabelEntry> boxes = new ArrayList<>();
        Iterator<b_2> iterator = this.overlay.b().iterator();
        boolean selectionOverlap = false;

        List<b_2> markers = new ArrayList<>();
        iterator.forEachRemaining(markers::add);
        // The sort order sets priority: the newest date key comes first, so older markers give way
        // when boxes collide.
        markers.sort(new RankComparator());

        Projection projection = googleMap.getProjection();

        Rect box;
        boolean overlap;

        for(b_2 marker : markers)
        {
            Point screen = projection.toScreenLocation(((u3.k_2) marker.a()).e());

            // The previous selection is matched by equal b() values, not by reference. The match
            // takes over the old selection's style and becomes the selected marker.
            if (this.selected != null && this.selected.b().equals(marker.b())) {
                selectionOverlap = true;
                marker.n(this.selected.i());

                this.selected = marker;

                // The selected marker always reserves its expandedRect, whatever earlier markers
                // occupy.
                Rect selectedBounds = expandedRect(marker);
                // Anchors the box bottom-centre on the screen point. For example, a 40x60 box at
                // (100,200) spans x 80-120 and y 140-200.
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

                // On collision this marker shrinks to iconRect. Earlier unflagged, unselected
                // entries it touches are restyled with expandedBitmap, but their stored bounds
                // stay as they were.
                if (overlap) {
                    box = iconRect();
                    box.offset(screen.x - box.width() / 2, screen.y - box.height());

                    for (LabelEntry entry : boxes) {
                        SelectedMarkerStyle entryStyle = (SelectedMarkerStyle) entry.marker.i();
                        // The cast relies on every earlier entry already holding a
                        // SelectedMarkerStyle, set in this loop or carried over from the previous
                        // selection.
                        if (Rect.intersects(entry.bounds, box) && !entryStyle.selected && entry.marker != this.selected) {

                            l_2 colorStyle = new SelectedMarkerStyle(true);
                            colorStyle.n(BitmapDescriptorFactory.fromBitmap(expandedBitmap(entry.marker)));

                            colorStyle.o(monthDaysKey(entry.marker));
                            entry.marker.n(colorStyle);
                        }
                    }

                    boxes.add(new LabelEntry(marker, box));
                }
                else {
                    boxes.add(new LabelEntry(marker, bounds));
                }

                // The flag records which bitmap was chosen, so clearSelection can restore the same
                // one.
                SelectedMarkerStyle colorStyle = new SelectedMarkerStyle(overlap);
                colorStyle.n(BitmapDescriptorFactory.fromBitmap(overlap ? expandedBitmap(marker) : collapsedBitmap(marker)));

                colorStyle.o(monthDaysKey(marker));
                marker.n(colorStyle);
            }
        }

        // A selection with no match in the rebuilt overlay is dropped.
        if(!selectionOverlap)
            selected = null;
    }

    /**
     * Returns whole days, truncated, from the "month"+"days" date to now, using the default time
     * zone. A future date gives a negative count, and a ParseException gives 0.
     */
    protected long daysSince(b_2 marker)
    {
        try {
            String date1_month = marker.d("month");
            String date1_days = marker.d("days");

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
     * Joins "month" and "days" into one number, e.g. "202403" + "15" gives 20240315. Non-digit
     * text throws NumberFormatException.
     */
    protected int monthDaysKey(b_2 marker)
    {
        String date1_month = marker.d("month");
        String date1_days = marker.d("days");

        return Integer.parseInt(date1_month + date1_days);
    }

    protected static class SelectedMarkerStyle extends l_2 {
        public boolean selected;

        public SelectedMarkerStyle(boolean populated) {
            super();
            selected = populated;
        }
    }

    protected static class LabelEntry
    {
        public b_2 marker;
        public Rect bounds;

        public LabelEntry(b_2 marker,Rect bounds){
            this.marker = marker;
            this.bounds = bounds;
        }
    }

    /**
     * Sorts by date key descending, and ties by "pnu" ascending so equal dates get a repeatable
     * order. A null "pnu" on o1 throws NullPointerException.
     */
    protected class RankComparator implements Comparator<b_2> {
        @Override
        public int compare(b_2 o1, b_2 o2) {
            int d1 = monthDaysKey(o1);
            int d2 = monthDaysKey(o2);

            if (d1 > d2) {
                return -1;
            } else if (d1 < d2) {
                return 1;
            } else {
                return o1.d("pnu").compareTo(o2.d("pnu"));
            }
        }
    }

    abstract protected Bitmap expandedBitmap(b_2 marker);
    abstract protected Bitmap collapsedBitmap(b_2 marker);
    abstract protected Bitmap selectedBitmap(b_2 marker);

    abstract protected Rect iconRect();
    abstract protected Rect collapsedRect(b_2 marker);
    abstract protected Rect expandedRect(b_2 marker);

    public boolean isSelected(t3.b_2 marker){
        return selected == marker;
    }

    /**
     * Restores any previous selection first, so at most one marker carries selectedBitmap.
     */
    public void select(b_2 marker) {
        clearSelection();

        marker.i().o(90000000);
        marker.i().n(BitmapDescriptorFactory.fromBitmap(selectedBitmap(marker)));

        selected = marker;

        return;
    }

    /**
     * Puts back the date key and whichever bitmap buildOverlay chose. The cast requires the
     * selected marker's style to be a SelectedMarkerStyle.
     */
    public void clearSelection() {
        if (selected != null) {
            SelectedMarkerStyle style = (SelectedMarkerStyle) selected.i();
            style.o(monthDaysKey(selected));
            style.n(BitmapDescriptorFactory.fromBitmap(style.selected ? expandedBitmap(selected) : collapsedBitmap(selected)));
            selected = null;
        }

        return;
    }
}
