/*
 * Puts an unread-count badge into one layer of a LayerDrawable menu icon. setCount swaps in either
 * a Badge or a transparent layer, and Badge draws a red disc with white centred text in the
 * layer's bounds.
 */
package badge;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;

/**
 * Draws an unread count into the badge layer of a menu icon: a red disc with the number at the icon's
 * top right, or nothing for 0.
 */
public abstract class BadgeHelper {

    /**
     * Counts above 99 show "99+", so 150 reads "99+". A count of 0 or below installs a transparent
     * layer, which clears any badge there before.
     */
    public static void setCount(Context context, LayerDrawable icon, int layerId, int count) {
        Drawable badge = count > 0 ? new Badge(context, count > 99 ? "99+" : String.valueOf(count))
                : new ColorDrawable(Color.TRANSPARENT);
        // Mutating first keeps the layer swap from reaching other icons loaded from the same
        // resource and sharing its state.
        icon.mutate();
        icon.setDrawableByLayerId(layerId, badge);
        icon.invalidateSelf();
    }

    /** The count's disc and text; it is drawn into the icon's bounds. */
    public static class Badge extends Drawable {
        public final String text;
        private final Paint disc = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint label = new Paint(Paint.ANTI_ALIAS_FLAG);

        /**
         * The text is 10 sp, converted to pixels with scaledDensity so that it follows the user's
         * font scale.
         */
        Badge(Context context, String text) {
            this.text = text;
            disc.setColor(Color.rgb(0xe5, 0x39, 0x35));
            label.setColor(Color.WHITE);
            label.setTextAlign(Paint.Align.CENTER);
            label.setTextSize(10 * context.getResources().getDisplayMetrics().scaledDensity);
        }

        @Override
        public void draw(Canvas canvas) {
            Rect bounds = getBounds();
            // For 24×24 bounds the radius is 24 / 3.5 ≈ 6.86, and the disc centre sits that far in
            // from the right and top edges, so the disc touches the top-right corner.
            float radius = Math.min(bounds.width(), bounds.height()) / 3.5f;
            float x = bounds.right - radius, y = bounds.top + radius;
            canvas.drawCircle(x, y, radius, disc);
            Rect textBounds = new Rect();
            label.getTextBounds(text, 0, text.length(), textBounds);
            // The text is centred horizontally by Align.CENTER. Moving the baseline down by half
            // the text's height centres it vertically on the disc.
            canvas.drawText(text, x, y + textBounds.height() / 2f, label);
        }

        @Override
        public void setAlpha(int alpha) {
            disc.setAlpha(alpha);
            label.setAlpha(alpha);
        }

        @Override
        public void setColorFilter(ColorFilter colorFilter) {
            // The filter reaches only the text. The disc keeps its red.
            label.setColorFilter(colorFilter);
        }

        @Override
        public int getOpacity() {
            return PixelFormat.TRANSLUCENT;
        }
    }
}
