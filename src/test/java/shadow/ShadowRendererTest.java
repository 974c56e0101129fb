/*
 * Draws an edge shadow into a 40x40 bitmap and reads real pixels back. drawEdgeShadow widens the
 * given bounds upward by the size: top 20 with size 10 becomes 10. Above that the bitmap stays
 * transparent, and near the bottom edge its alpha matches the fill paint's 0x44, within 4.
 */
package shadow;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.RectF;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ShadowRendererTest {

    @Test
    public void edgeShadowFadesFromTransparentAboveToTheStartAlphaAtTheEdge() {
        Bitmap bitmap = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
        ShadowRenderer renderer = new ShadowRenderer(Color.BLACK);
        RectF bounds = new RectF(0, 20, 40, 30);
        renderer.drawEdgeShadow(new Canvas(bitmap), new Matrix(), bounds, 10);

        assertEquals(10f, bounds.top, 0f);
        // Row 5 lies above the widened top at 10, so nothing was drawn there.
        assertEquals(0, Color.alpha(bitmap.getPixel(20, 5)));
        // Row 29 is the last row inside the bounds (bottom 30), where the fade reaches its full
        // start alpha.
        assertEquals(0x44, Color.alpha(bitmap.getPixel(20, 29)), 4);
        assertEquals(0x44, Color.alpha(renderer.getFillPaint().getColor()));
    }
}
