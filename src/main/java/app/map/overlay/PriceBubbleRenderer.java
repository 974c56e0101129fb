/*
 * Renders map markers for price features as bitmaps in three forms and reports their sizes. The
 * collapsed form is a speech bubble holding one label built from the feature's "jimok" and "price"
 * properties. The selected form stacks a year-month row, a per-area price row and a price row in
 * three colored bands. The expanded form is a small outlined pin with no text. Every bitmap picks
 * its outline color from daysSince. collapsedRect repeats the measuring in collapsedBitmap,
 * expandedRect repeats selectedBitmap and iconRect repeats expandedBitmap, each without drawing,
 * so a sizing constant changed in one method must be changed in its partner too.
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

/**
 * Holds no state of its own, so every hook rebuilds its text, paints and bitmap from the feature
 * on each call.
 */
public class PriceBubbleRenderer extends AbstractLabelOverlay {
    public PriceBubbleRenderer(String name, String id, String fillColor, String strokeColor, FillPattern pattern, String label_color) {
        super(name, id, fillColor, strokeColor, pattern, label_color);
    }

    /**
     * The label is the "jimok" property, or nothing when it is absent, followed by the price
     * formatted by LandUtil. A missing or non-integer "price" makes Integer.parseInt throw
     * NumberFormatException, so both collapsed methods fail on such a feature.
     */
    private String formatPriceLabel(GeoJsonFeature marker) {
        float price = (float) Integer.parseInt(marker.getProperty("price"));
        String jimok = marker.getProperty("jimok");

        return String.format("%s%s", (jimok == null ? "" : jimok), LandUtil.formatPriceKorean(price));
    }

    @Override
    protected Bitmap expandedBitmap(GeoJsonFeature marker) {
        // These three sizes are repeated in iconRect and must stay equal to them.
        final int ICON_HEIGHT = LandUtil.dpToPx(15);
        final int TAIL_LENGTH =  LandUtil.dpToPx(20);
        final int PADDING =  LandUtil.dpToPx(3);

        // Width is the icon diameter plus padding on both sides, and height is the tail length
        // plus padding on both sides. With 15, 20 and 3 dp the bitmap is 21 by 26 dp.
        Bitmap bitmap = Bitmap.createBitmap(ICON_HEIGHT + 2*PADDING, 2*PADDING + TAIL_LENGTH, Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint();
        paint.setAntiAlias(true);

        Path path = new Path();
        float refX = PADDING, refY = PADDING;

        // Angles run clockwise from the right because y points down. Starting at 135 degrees and
        // sweeping 270, the arc begins at the lower left of the circle, passes over the top and
        // ends at the lower right, leaving a 90-degree gap at the bottom.
        path.addArc(new RectF(refX, refY, refX+ICON_HEIGHT, refY+ICON_HEIGHT), 135, 270);
        // A line from the arc's end down to the horizontal center, then closing back to the arc's
        // start, turns that gap into a point. The tip sits PADDING above the bitmap bottom so the
        // stroke is not clipped there.
        path.lineTo(refX + ICON_HEIGHT/2f, TAIL_LENGTH + PADDING);
        path.close();

        long d = daysSince(marker);

        // The fill is drawn before the stroke so the outline lies on top of the white body.
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.WHITE);
        canvas.drawPath(path, paint);


        // Half of this 2 dp stroke falls outside the path, and the 3 dp padding leaves room for
        // it.
        float stroke_width = LandUtil.dpToPx(2);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(stroke_width);
        // The first color is used when daysSince returns more than 365 and the second otherwise.
        // The same rule picks the age color in the other two bitmaps.
        paint.setColor(Color.parseColor(d > 365L ? "#95a5a6" : "#eb4d4b"));
        canvas.drawPath(path, paint);

        return bitmap;
    }

    @Override
    protected Bitmap collapsedBitmap(GeoJsonFeature marker) {
        String m = formatPriceLabel(marker);

        final float OVAL_RADIUS = LandUtil.dpToPx(8);
        final int PADDING_X = LandUtil.dpToPx(10);
        final int TAIL_HEIGHT = LandUtil.dpToPx(5);

        final Rect bounds_rect = new Rect();

        // prepare text paint
        final Paint paint_text = new Paint();
        paint_text.setAntiAlias(true);
        paint_text.setTextSize(LandUtil.dpToPx(16));
        paint_text.getTextBounds(m, 0, m.length(), bounds_rect);
        paint_text.setColor(Color.BLACK);
        paint_text.setTextAlign(Paint.Align.CENTER);

        final int bounds_width = bounds_rect.width();
        // The text box gets PADDING_X on each side. The tail is added only to the bitmap height,
        // so final_height covers the body alone.
        final int final_width = (2 * PADDING_X) + bounds_width;
        final int final_height = (2 * PADDING_X) + bounds_rect.height();

        // calculate main path
        Bitmap bitmap = Bitmap.createBitmap(final_width , final_height + TAIL_HEIGHT, Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(bitmap);

        // prepare bubble paint
        final Paint paint_bubble = new Paint();
        paint_bubble.setAntiAlias(true);

        float stroke_width = LandUtil.dpToPx(2);
        paint_bubble.setStrokeWidth(stroke_width);

        float stroke_okay = stroke_width / 2f;

        paint_bubble.setStyle(Paint.Style.FILL);
        paint_bubble.setColor(Color.WHITE);

        // A stroke is centered on its path, so insetting by half the stroke width keeps the whole
        // outline inside the bitmap.
        RectF rect = new RectF(stroke_okay, stroke_okay, final_width - stroke_okay, final_height - stroke_okay);

        // One path is filled white and then stroked, so the fill and the outline line up exactly.
        Path bg_path = LandUtil.speechBubblePath(rect, OVAL_RADIUS*2, OVAL_RADIUS*2, OVAL_RADIUS*2, OVAL_RADIUS*2, TAIL_HEIGHT);
        canvas.drawPath(bg_path, paint_bubble);

        paint_bubble.setStyle(Paint.Style.STROKE);

        long d = daysSince(marker);
        paint_bubble.setColor(Color.parseColor( d > 365L ? "#95a5a6" : "#eb4d4b"));

        canvas.drawPath(bg_path, paint_bubble);


        // This is the bottom of the text box when its top sits at PADDING_X.
        int baseline = PADDING_X + bounds_rect.height();
        int x_axis = canvas.getWidth() / 2;

        // center the text vertically inside the bubble
        float shift_baseline = bounds_rect.height() - Math.abs(paint_text.ascent()) + paint_text.descent();

        // Halving gives the vertical correction. For example, a 40 px text box with ascent -45 and
        // descent 12 gives (40 - 45 + 12) / 2 = 3.5. With a baseline of 60 the text is drawn at
        // 56.5, which the int cast truncates to 56.
        shift_baseline /= 2;
        // CENTER alignment centers the text on x_axis, which is half the canvas width.
        canvas.drawText(m, x_axis, (int)(baseline - shift_baseline), paint_text);

        return bitmap;
    }

    @Override
    protected Bitmap selectedBitmap(GeoJsonFeature marker) {
        // The "month" property must hold at least six characters, four for the year and then two
        // for the month. Anything shorter makes substring throw StringIndexOutOfBoundsException,
        // and a missing property throws NullPointerException.
        String month = marker.getProperty("month");

        String time = String.format("%s년 %s월", month.substring(0,4), month.substring(4,6));
        float priceValue = (float)Integer.parseInt(marker.getProperty("price"));
        // 3.306 square meters per pyeong
        float pricePerArea = priceValue * 3.306F / Float.parseFloat(marker.getProperty("area"));
        // The per-area value is the price times 3.306 divided by the "area" property, so a price
        // of 10000 over an area of 33.06 gives 1000. This is float division, so an area of zero
        // yields infinity rather than an exception.
        String area = String.format("평당 %s", LandUtil.formatAreaKorean(pricePerArea));
        String price = LandUtil.formatAreaKorean(priceValue);

        // GET_WIDTH is the vertical gap between text rows and is counted twice in the total
        // height.
        final int GET_WIDTH =  LandUtil.dpToPx(16);
        final float OVAL_RADIUS = LandUtil.dpToPx(8);
        final int PADDING_X = LandUtil.dpToPx(10);
        final int TAIL_HEIGHT = LandUtil.dpToPx(5);

        final Rect bounds_rect_time = new Rect();
        final Rect bounds_rect_area = new Rect();
        final Rect bounds_rect_price = new Rect();

        // prepare text paint
        final Paint paint_time = new Paint();
        paint_time.setAntiAlias(true);
        paint_time.setTextSize(LandUtil.dpToPx(16));
        paint_time.getTextBounds(time, 0, time.length(), bounds_rect_time);
        paint_time.setColor(Color.WHITE);
        paint_time.setTextAlign(Paint.Align.CENTER);

        final Paint paint_area = new Paint();
        paint_area.setAntiAlias(true);
        paint_area.setTextSize(LandUtil.dpToPx(16));
        paint_area.getTextBounds(area, 0, area.length(), bounds_rect_area);
        paint_area.setColor(Color.BLACK);
        paint_area.setTextAlign(Paint.Align.CENTER);

        final Paint paint_price = new Paint();
        paint_price.setAntiAlias(true);
        paint_price.setTextSize(LandUtil.dpToPx(18));
        paint_price.getTextBounds(price, 0, price.length(), bounds_rect_price);
        paint_price.setColor(Color.BLACK);
        paint_price.setTextAlign(Paint.Align.CENTER);

        // The widest of the three lines sets the width, so each centered row fits.
        final int bounds_width = Math.max(bounds_rect_time.width(), Math.max(bounds_rect_price.width(), bounds_rect_area.width()));
        final int midsection_height = bounds_rect_area.height();
        final int final_width = (2 * PADDING_X) + bounds_width;
        // The height stacks the three text heights, PADDING_X above and below, and two gaps. With
        // text heights of 30, 30 and 34 px, PADDING_X of 20 and GET_WIDTH of 32 this comes to 198
        // px, and the bitmap adds the tail below it.
        final int final_height = bounds_rect_time.height() + midsection_height + bounds_rect_price.height() + (2 * PADDING_X) + (2 * GET_WIDTH);

        // calculate main path
        Bitmap bitmap = Bitmap.createBitmap(final_width , final_height + TAIL_HEIGHT, Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(bitmap);

        // prepare bubble paint
        final Paint paint_bubble = new Paint();
        paint_bubble.setAntiAlias(true);

        float stroke_width = LandUtil.dpToPx(2);
        paint_bubble.setStrokeWidth(stroke_width);

        float stroke_okay = stroke_width / 2f;

        paint_bubble.setStyle(Paint.Style.FILL);
        long d = daysSince(marker);
        paint_bubble.setColor(Color.parseColor( d > 365L ? "#95a5a6" : "#eb4d4b"));

        // The top band holds the time row plus the top padding and half a gap: 30 + 20 + 16 = 66
        // px in the example. It is filled with the age color.
        float top_height = bounds_rect_time.height() + PADDING_X + (GET_WIDTH / 2f);
        RectF top_rect = new RectF(0, 0, final_width, top_height);

        Path top_path = LandUtil.roundedRectPath(top_rect, OVAL_RADIUS * 2, OVAL_RADIUS * 2, 0, 0);
        canvas.drawPath(top_path, paint_bubble);

        paint_bubble.setColor(Color.parseColor("#ffcccc"));
        // The middle band runs from top_height down by the area text height plus one gap, which is
        // 66 to 128 px in the example.
        canvas.drawRect(0, top_height, final_width, bounds_rect_area.height() + top_height + GET_WIDTH, paint_bubble);

        float bottom_top = top_height + (bounds_rect_area.height() + GET_WIDTH);
        paint_bubble.setColor(Color.WHITE);
        RectF bottom_rect = new RectF(0, bottom_top, final_width, final_height);

        // The white lower part runs from the band's end to final_height, 128 to 198 px in the
        // example, and carries the tail. It passes zero for the first two radii, where the stroked
        // outline below passes OVAL_RADIUS * 2.
        Path bg_bottom_path = LandUtil.speechBubblePath(bottom_rect, 0, 0, OVAL_RADIUS * 2, OVAL_RADIUS * 2, TAIL_HEIGHT);
        canvas.drawPath(bg_bottom_path, paint_bubble);

        // The outline is stroked last, over all three fills, as one inset path around the whole
        // body, so the band edges stay under the border.
        paint_bubble.setStyle(Paint.Style.STROKE);
        paint_bubble.setColor(Color.parseColor( d > 365L ? "#95a5a6" : "#eb4d4b"));

        RectF stroke_rect = new RectF(stroke_okay, stroke_okay, final_width - stroke_okay, final_height - stroke_okay);

        Path stroke_path = LandUtil.speechBubblePath(stroke_rect, OVAL_RADIUS * 2, OVAL_RADIUS * 2, OVAL_RADIUS * 2, OVAL_RADIUS * 2, TAIL_HEIGHT);
        canvas.drawPath(stroke_path, paint_bubble);

        int x_axis = canvas.getWidth() / 2;

        // Each baseline steps down by the height of the row above it plus one gap. In the example
        // this gives 50, 112 and 174 px, which fall inside the top band, the middle band and the
        // white part.
        int baseline1 = PADDING_X + bounds_rect_time.height();
        canvas.drawText(time, x_axis, baseline1, paint_time);

        int baseline2 = baseline1 + (bounds_rect_time.height() + GET_WIDTH);
        canvas.drawText(area, x_axis, baseline2, paint_area);

        int baseline3 = baseline2 + (bounds_rect_area.height() + GET_WIDTH);
        canvas.drawText(price, x_axis, baseline3, paint_price);

        return bitmap;
    }

    @Override
    protected Rect iconRect() {
        // These must produce the same size as the bitmap from expandedBitmap. The constants are
        // repeated there, so changing only one place makes the reported rect disagree with the
        // drawn pin.
        final int ICON_HEIGHT = LandUtil.dpToPx(15);
        final int TAIL_LENGTH =  LandUtil.dpToPx(20);
        final int PADDING =  LandUtil.dpToPx(3);

        return new Rect(0, 0, ICON_HEIGHT + 2*PADDING, TAIL_LENGTH + 2*PADDING);
    }

    @Override
    protected Rect collapsedRect(GeoJsonFeature marker) {
        String m = formatPriceLabel(marker);

        // Measures the same text with the same 16dp text size, padding and tail as
        // collapsedBitmap, but draws nothing.
        final int PADDING_X = LandUtil.dpToPx(10);
        final int TAIL_HEIGHT = LandUtil.dpToPx(5);

        final Rect bounds_rect = new Rect();

        // prepare text paint
        final Paint paint_text = new Paint();
        paint_text.setAntiAlias(true);
        paint_text.setTextSize(LandUtil.dpToPx(16));
        paint_text.getTextBounds(m, 0, m.length(), bounds_rect);
        paint_text.setTextAlign(Paint.Align.CENTER);

        final int bounds_width = bounds_rect.width();
        final int final_width = (2 * PADDING_X) + bounds_width;
        final int final_height = (2 * PADDING_X) + bounds_rect.height();

        // The height includes TAIL_HEIGHT, as the bitmap height does.
        return new Rect(0, 0, final_width , final_height + TAIL_HEIGHT);
    }

    @Override
    protected Rect expandedRect(GeoJsonFeature marker) {
        // This repeats the text building and measuring in selectedBitmap with the same sizes. The
        // paints only measure, so no colors or alignment are set. The same requirements on
        // "month", "price" and "area" apply, and a bad value throws here too.
        String month = marker.getProperty("month");

        String time = String.format("%s년 %s월", month.substring(0,4), month.substring(4,6));
        float priceValue = (float)Integer.parseInt(marker.getProperty("price"));
        float pricePerArea = priceValue * 3.306F / Float.parseFloat(marker.getProperty("area"));
        String area = String.format("평당 %s", LandUtil.formatAreaKorean(pricePerArea));
        String price = LandUtil.formatAreaKorean(priceValue);

        final int GET_WIDTH =  LandUtil.dpToPx(16);
        final int PADDING_X = LandUtil.dpToPx(10);
        final int TAIL_HEIGHT = LandUtil.dpToPx(5);

        final Rect bounds_rect_time = new Rect();
        final Rect bounds_rect_area = new Rect();
        final Rect bounds_rect_price = new Rect();

        // prepare text paint
        final Paint paint_time = new Paint();
        paint_time.setAntiAlias(true);
        paint_time.setTextSize(LandUtil.dpToPx(16));
        paint_time.getTextBounds(time, 0, time.length(), bounds_rect_time);

        final Paint paint_area = new Paint();
        paint_area.setAntiAlias(true);
        paint_area.setTextSize(LandUtil.dpToPx(16));
        paint_area.getTextBounds(area, 0, area.length(), bounds_rect_area);

        final Paint paint_price = new Paint();
        paint_price.setAntiAlias(true);
        paint_price.setTextSize(LandUtil.dpToPx(18));
        paint_price.getTextBounds(price, 0, price.length(), bounds_rect_price);

        final int bounds_width = Math.max(bounds_rect_time.width(), Math.max(bounds_rect_price.width(), bounds_rect_area.width()));

        final int final_width = (2 * PADDING_X) + bounds_width;
        // This is the same sum as final_height in selectedBitmap.
        final int final_height = bounds_rect_time.height() + bounds_rect_area.height() + bounds_rect_price.height() + (2 * PADDING_X) + (2 * GET_WIDTH);

        return new Rect(0, 0, final_width , final_height + TAIL_HEIGHT);
    }
}
