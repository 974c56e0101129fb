/*
 * Draws price labels for parcel markers and gives AbstractLabelOverlay the exact sizes its overlap
 * layout needs. Each feature's ctime property supplies its rank key and the date on the selected
 * card, and price, area and jimok feed the label text. There are three forms: a text bubble
 * (collapsedBitmap), a small pin used where bubbles clash (expandedBitmap), and a three-band card
 * for the selected marker (selectedBitmap). Each Rect method repeats its bitmap's size arithmetic,
 * so changing one without the other makes the layout test a size that is not drawn.
 */
package app.map.overlay;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;

import kr.co.priralix.belrario.LandUtil;

import com.google.maps.android.data.geojson.GeoJsonFeature;

public class ParcelLabelRenderer extends AbstractLabelOverlay {
    public ParcelLabelRenderer(String name, String id, String fill, String border, FillPattern pattern, String textColor) {
        super(name, id, fill, border, pattern, textColor);
    }

    /**
     * The label is the jimok text, or nothing when it is absent, followed by the formatted price.
     */
    private String buildLabelText(GeoJsonFeature marker) {
        float price = getPriceValue(marker);
        String jimok = marker.getProperty("jimok");

        return String.format("%s%s", jimok != null ? jimok : "", LandUtil.formatPriceKorean(price));
    }

    /**
     * A missing or non-numeric price property makes parseInt throw NumberFormatException.
     */
    private float getPriceValue(GeoJsonFeature marker)
    {
        return Integer.parseInt(marker.getProperty("price")) * 100;
    }

    /**
     * Pin drawn in a bitmap as large as iconRect: a circular arc in a square of side radius, inset
     * by padding, and a tail down to a point at the horizontal centre, padding above the bottom
     * edge.
     */
    @Override
    protected Bitmap expandedBitmap(GeoJsonFeature marker) {
        int radius = LandUtil.dpToPx(15);
        int triangleHeight = LandUtil.dpToPx(20);
        int padding = LandUtil.dpToPx(3);
        int lineWidth = LandUtil.dpToPx(2);

        Bitmap bitmap = Bitmap.createBitmap(radius + padding * 2, padding * 2 + triangleHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint();

        paint.setAntiAlias(true);
        Path path = new Path();
        RectF rect = new RectF(padding, padding, radius + padding, radius + padding);
        // The 270-degree sweep starts at 135 degrees, the lower left of the circle, and runs
        // clockwise over the top to 45 degrees, leaving the bottom quarter open for the tail.
        // close() then joins the tip back to the arc's start.
        path.addArc(rect, 135, 270);
        path.lineTo(radius / 2.0f + padding, triangleHeight + padding);
        path.close();

        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.parseColor("#0984e3"));
        canvas.drawPath(path, paint);

        // Stroking the same outline in the same color widens the shape by half the line width on
        // each side, and the 3 dp padding leaves room for that 1 dp.
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(lineWidth);
        paint.setColor(Color.parseColor("#0984e3"));
        canvas.drawPath(path, paint);

        return bitmap;
    }

    /**
     * Text bubble sized to the label's measured bounds plus padding on every side, with
     * triangleHeight extra rows below for the tail; collapsedRect repeats this size.
     */
    @Override
    protected Bitmap collapsedBitmap(GeoJsonFeature marker) {
        String label = buildLabelText(marker);

        int radius = LandUtil.dpToPx(8);
        int padding = LandUtil.dpToPx(10);
        int triangleHeight = LandUtil.dpToPx(5);

        Rect textBounds = new Rect();
        Paint paint = new Paint();

        paint.setAntiAlias(true);
        paint.setTextSize(LandUtil.dpToPx(16));
        paint.getTextBounds(label, 0, label.length(), textBounds);
        paint.setColor(Color.WHITE);
        paint.setTextAlign(Paint.Align.CENTER);

        int width = textBounds.width() + padding * 2;
        int height = textBounds.height() + padding * 2;
        Bitmap bitmap = Bitmap.createBitmap(width, height + triangleHeight, Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(bitmap);
        Paint borderPaint = new Paint();
        borderPaint.setAntiAlias(true);

        int borderWidth = LandUtil.dpToPx(2);
        borderPaint.setStrokeWidth(borderWidth);

        // Insets the outline by half the border width so the stroke stays inside the bitmap.
        float offset = borderWidth / 2.0f;
        RectF rect = new RectF(offset, offset, width - offset, height - offset);

        borderPaint.setStyle(Paint.Style.FILL);
        borderPaint.setColor(Color.parseColor("#0984e3"));

        Path path = LandUtil.speechBubblePath(rect, radius * 2, radius * 2, radius * 2, radius * 2, triangleHeight);
        canvas.drawPath(path, borderPaint);

        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setColor(Color.parseColor("#0984e3"));
        canvas.drawPath(path, borderPaint);

        int xPos = (canvas.getWidth() / 2);
        // Baseline that centres the text by its font metrics. With padding 30, text height 40,
        // ascent -42 and descent 11, the correction is ((40 - 42) + 11) / 2 = 4.5, so the baseline
        // is 30 + 40 - 4.5, truncated to 65.
        int yPos = (int) (padding + textBounds.height() - ((textBounds.height() - Math.abs(paint.ascent())) + paint.descent()) / 2.0f);
        canvas.drawText(label, xPos, yPos, paint);

        return bitmap;
    }

    /**
     * Selected card with the ctime date, the per-pyeong price and the total price on three centred
     * lines. ctime needs at least 8 characters: characters 2-3, 4-5 and 6-7 are joined with dots,
     * so "abcdefgh" becomes "cd.ef.gh". area must parse as a float, and the per-pyeong value is
     * 3.306 times price divided by area.
     */
    @Override
    protected Bitmap selectedBitmap(GeoJsonFeature marker)
    {
        String ctime = marker.getProperty("ctime");
        String date = String.format("%s.%s.%s", ctime.substring(2, 4), ctime.substring(4, 6), ctime.substring(6, 8));

        float price = getPriceValue(marker);
        String pyeong = String.format("평당 %s", LandUtil.formatAreaKorean(3.306F * price / Float.parseFloat(marker.getProperty("area"))));
        String priceStr = LandUtil.formatAreaKorean(price);

        int padding = LandUtil.dpToPx(16);
        int radius = LandUtil.dpToPx(8);
        int gap = LandUtil.dpToPx(10);
        int triangleHeight = LandUtil.dpToPx(5);

        Rect dateBounds = new Rect();
        Rect pyeongBounds = new Rect();
        Rect priceBounds = new Rect();

        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setTextSize(LandUtil.dpToPx(16));
        paint.getTextBounds(date, 0, date.length(), dateBounds);
        paint.setColor(Color.WHITE);
        paint.setTextAlign(Paint.Align.CENTER);

        Paint pyeongPaint = new Paint();
        pyeongPaint.setAntiAlias(true);
        pyeongPaint.setTextSize(LandUtil.dpToPx(16));
        pyeongPaint.getTextBounds(pyeong, 0, pyeong.length(), pyeongBounds);
        pyeongPaint.setColor(Color.BLACK);
        pyeongPaint.setTextAlign(Paint.Align.CENTER);

        Paint pricePaint = new Paint();
        pricePaint.setAntiAlias(true);
        pricePaint.setTextSize(LandUtil.dpToPx(18));
        pricePaint.getTextBounds(priceStr, 0, priceStr.length(), priceBounds);
        pricePaint.setColor(Color.BLACK);
        pricePaint.setTextAlign(Paint.Align.CENTER);

        // Width is the widest of the three lines plus gap on each side. Height sums the three text
        // heights, two gaps and two paddings, and the bitmap adds triangleHeight below for the
        // tail; expandedRect repeats this arithmetic.
        int width = Math.max(dateBounds.width(), Math.max(priceBounds.width(), pyeongBounds.width())) + gap * 2;
        int height = dateBounds.height() + pyeongBounds.height() + priceBounds.height() + gap * 2 + padding * 2;
        Bitmap bitmap = Bitmap.createBitmap(width, height + triangleHeight, Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(bitmap);
        Paint borderPaint = new Paint();

        borderPaint.setAntiAlias(true);

        int borderWidth = LandUtil.dpToPx(2);
        borderPaint.setStrokeWidth(borderWidth);

        float offset = borderWidth / 2.0f;
        borderPaint.setStyle(Paint.Style.FILL);
        borderPaint.setColor(Color.parseColor("#0984e3"));

        // The top band ends at date height plus gap plus half the padding: a date height of 40,
        // gap 30 and padding 48 put its lower edge at 94.
        float topSectionHeight = dateBounds.height() + gap;

        topSectionHeight += padding / 2.0f;

        RectF rect00 = new RectF(0, 0, width, topSectionHeight);
        // The top band has corner radii only in its first two places, while the lower white part
        // has them only in its last two and carries the tail. The full outline is stroked last,
        // over all the bands.
        Path path = LandUtil.roundedRectPath(rect00, radius * 2, radius * 2, 0, 0);
        canvas.drawPath(path, borderPaint);

        borderPaint.setColor(Color.parseColor("#c7ecee"));
        // The light band behind the per-pyeong line is pyeongBounds height plus padding tall.
        canvas.drawRect(0, topSectionHeight, width, pyeongBounds.height() + topSectionHeight + padding, borderPaint);

        borderPaint.setColor(Color.WHITE);
        // Moves past the light band so the white part starts where the band ends.
        topSectionHeight += pyeongBounds.height() + padding;

        RectF rect2 = new RectF(0, topSectionHeight, width, height);
        path = LandUtil.speechBubblePath(rect2, 0, 0, radius * 2, radius * 2, triangleHeight);
        canvas.drawPath(path, borderPaint);

        borderPaint.setStyle(Paint.Style.STROKE);

        borderPaint.setColor(Color.parseColor("#0984e3"));
        rect2 = new RectF(offset, offset, width - offset, height - offset);
        path = LandUtil.speechBubblePath(rect2,radius*2,radius*2,radius*2,radius*2, triangleHeight);
        canvas.drawPath(path, borderPaint);

        // The date's baseline sits at gap plus its own height, and each later line moves down by
        // padding plus the height of the line above it.
        int xPos = (canvas.getWidth() / 2);
        int yPos = gap + dateBounds.height();
        canvas.drawText(date, xPos, yPos, paint);

        yPos += (padding + dateBounds.height());
        canvas.drawText(pyeong, xPos, yPos,pyeongPaint);

        yPos += (padding + pyeongBounds.height());
        canvas.drawText(priceStr, xPos, yPos, pricePaint);

        return bitmap;
    }

    @Override
    protected Rect iconRect()
    {
        // Same size as expandedBitmap's canvas; this is the box layout reserves for a marker that
        // clashes.
        int radius = LandUtil.dpToPx(15);
        int triangleHeight = LandUtil.dpToPx(20);
        int padding = LandUtil.dpToPx(3);

        return new Rect(0, 0, radius + padding * 2, triangleHeight + padding * 2);
    }

    @Override
    protected Rect collapsedRect(GeoJsonFeature marker)
    {
        // Measures the text with the same size and padding as collapsedBitmap, and must stay in
        // step with it.
        String label = buildLabelText(marker);

        int padding = LandUtil.dpToPx(10);
        int triangleHeight = LandUtil.dpToPx(5);

        Rect textBounds = new Rect();
        Paint paint = new Paint();

        paint.setAntiAlias(true);
        paint.setTextSize(LandUtil.dpToPx(16));
        paint.getTextBounds(label, 0, label.length(), textBounds);
        paint.setTextAlign(Paint.Align.CENTER);

        int width = textBounds.width() + padding * 2;
        int height = textBounds.height() + padding * 2;

        return new Rect(0, 0,width, height + triangleHeight);
    }

    @Override
    protected Rect expandedRect(GeoJsonFeature marker) {
        // Same size arithmetic as selectedBitmap; layout uses it as the selected marker's reserved
        // box.
        String ctime = marker.getProperty("ctime");

        String date = String.format("%s.%s.%s", ctime.substring(2, 4), ctime.substring(4, 6), ctime.substring(6, 8));
        float price = getPriceValue(marker);
        String pyeong = String.format("평당 %s", LandUtil.formatAreaKorean(3.306F * price / Float.parseFloat(marker.getProperty("area"))));
        String priceStr = LandUtil.formatAreaKorean(price);

        int padding = LandUtil.dpToPx(16);
        int gap = LandUtil.dpToPx(10);
        int triangleHeight = LandUtil.dpToPx(5);

        Rect dateBounds = new Rect();
        Rect pyeongBounds = new Rect();
        Rect priceBounds = new Rect();

        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setTextSize(LandUtil.dpToPx(16));
        paint.getTextBounds(date, 0, date.length(), dateBounds);

        Paint pyeongPaint = new Paint();
        pyeongPaint.setAntiAlias(true);
        pyeongPaint.setTextSize(LandUtil.dpToPx(16));
        pyeongPaint.getTextBounds(pyeong, 0, pyeong.length(), pyeongBounds);

        Paint pricePaint = new Paint();
        pricePaint.setAntiAlias(true);
        pricePaint.setTextSize(LandUtil.dpToPx(18));
        pricePaint.getTextBounds(priceStr, 0, priceStr.length(), priceBounds);

        int width = Math.max(dateBounds.width(), Math.max(priceBounds.width(), pyeongBounds.width())) + gap * 2;
        int height = dateBounds.height() + pyeongBounds.height() + priceBounds.height() + gap * 2 + padding * 2;

        return new Rect(0, 0, width, height + triangleHeight);
    }

    @Override
    protected int monthDaysKey(GeoJsonFeature marker)
    {
        String ctime = marker.getProperty("ctime");
        return Integer.parseInt(ctime.substring(0, 8));
    }
}
