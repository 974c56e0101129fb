/*
 * Paints soft drop shadows on an Android Canvas: a radial gradient for each corner and a linear
 * gradient for each straight edge. setColor derives three alpha steps of one color, and both draw
 * methods feed those steps into their gradients, with callers passing the matrix that places each
 * piece. The gradient color and stop arrays are static, so all instances share them and each draw
 * overwrites them before use. Both draw methods change the RectF they are given.
 */
package shadow;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Region;
import android.graphics.Shader;

import androidx.core.graphics.ColorUtils;

public class ShadowRenderer {

    private final Paint fillPaint;
    private final Paint edgePaint;
    private final Paint radialPaint;
    private final Paint linearPaint;
    private int startColor;
    private int middleColor;
    private int endColor;
    /**
     * Index 0 stays 0 and index 3 stays 1; indexes 1 and 2 are rewritten on every corner draw.
     */
    private static final float[] radialStops = new float[]{0.0F, 0.0F, 0.5F, 1.0F};
    private static final float[] linearStops = new float[]{0.0F, 0.5F, 1.0F};
    private static final int[] radialColors = new int[4];
    private static final int[] linearColors = new int[3];
    private final Path arcPath;

    public ShadowRenderer() {
        this(-16777216);
    }

    /**
     * A negative sweep takes the branch that leaves the bounds as given and orders the colors
     * endColor to startColor outward. Otherwise the arc wedge is built from the original bounds,
     * the bounds grow by cornerRadius on each side, and the colors run startColor to endColor
     * outward.
     */
    public void drawCornerShadow(Canvas canvas, Matrix matrix, RectF shadowBounds, int cornerRadius, float startAngle, float sweepAngle) {
        boolean drawVerticalCorner = sweepAngle < 0.0F;
        Path shadowPath = this.arcPath;
        if (drawVerticalCorner) {
            radialColors[0] = 0;
            radialColors[1] = this.endColor;
            radialColors[2] = this.middleColor;
            radialColors[3] = this.startColor;
        } else {
            shadowPath.rewind();
            shadowPath.moveTo(shadowBounds.centerX(), shadowBounds.centerY());
            shadowPath.arcTo(shadowBounds, startAngle, sweepAngle);
            shadowPath.close();
            // A negative inset grows the rect: width 20 with cornerRadius 10 becomes width 40, so
            // the radius below is 20.
            float inset = (float)(-cornerRadius);
            shadowBounds.inset(inset, inset);
            radialColors[0] = 0;
            radialColors[1] = this.startColor;
            radialColors[2] = this.middleColor;
            radialColors[3] = this.endColor;
        }

        // RadialGradient needs a positive radius; this return happens before canvas.save, so save
        // and restore stay paired.
        float radius = shadowBounds.width() / 2.0F;
        if (radius <= 0.0F) {
            return;
        }
        // the gradient starts where the corner ends and fades out halfway across the shadow
        float cornerRatio = 1.0F - ((float)cornerRadius / radius);
        // With radius 20 and cornerRadius 10, cornerRatio is 0.5 and the stops become 0, 0.5, 0.75
        // and 1.
        radialStops[1] = cornerRatio;
        radialStops[2] = cornerRatio + (1.0F - cornerRatio) / 2.0F;
        RadialGradient radialGradient = new RadialGradient(shadowBounds.centerX(), shadowBounds.centerY(), radius, radialColors, radialStops, Shader.TileMode.CLAMP);
        this.radialPaint.setShader(radialGradient);
        canvas.save();
        canvas.concat(matrix);
        // Scales y by height over width, so the circular gradient, sized from the width, is
        // stretched to fill the bounds' height.
        canvas.scale(1.0F, shadowBounds.height() / shadowBounds.width());
        if (!drawVerticalCorner) {
            // DIFFERENCE removes the arc wedge built above, so the gradient covers only the area
            // outside it.
            canvas.clipPath(shadowPath, Region.Op.DIFFERENCE);
            canvas.drawPath(shadowPath, this.edgePaint);
        }

        // With useCenter true, the arc is drawn as a pie slice from the bounds' centre.
        canvas.drawArc(shadowBounds, startAngle, sweepAngle, true, this.radialPaint);
        canvas.restore();
    }

    public void drawEdgeShadow(Canvas canvas, Matrix matrix, RectF shadowBounds, int cornerRadius) {
        // Extends the rect upward by cornerRadius: top 0, bottom 10 and cornerRadius 4 become
        // bottom 14, then after the offset top -4 and bottom 10.
        shadowBounds.bottom += (float)cornerRadius;
        shadowBounds.offset(0.0F, (float)(-cornerRadius));
        // Colors run from endColor at the top to startColor at the bottom, so the shadow is
        // strongest along the bottom edge.
        linearColors[0] = this.endColor;
        linearColors[1] = this.middleColor;
        linearColors[2] = this.startColor;
        LinearGradient linearGradient = new LinearGradient(shadowBounds.left, shadowBounds.top, shadowBounds.left, shadowBounds.bottom, linearColors, linearStops, Shader.TileMode.CLAMP);
        this.linearPaint.setShader(linearGradient);
        canvas.save();
        canvas.concat(matrix);
        canvas.drawRect(shadowBounds, this.linearPaint);
        canvas.restore();
    }

    /**
     * Returns the Paint whose color setColor keeps at startColor, the strongest shadow step.
     */
    public Paint getFillPaint() {
        return this.fillPaint;
    }

    /**
     * Keeps the RGB of color and replaces only its alpha: 0x44 for start, 0x14 for middle and 0,
     * fully transparent, for end. Each draw builds its gradients from these fields, so a change
     * takes effect on the next draw.
     */
    public void setColor(int color) {
        int transparentStartColor = ColorUtils.setAlphaComponent(color, 0x44);
        int halfColor = ColorUtils.setAlphaComponent(color, 0x14);
        int endColor = ColorUtils.setAlphaComponent(color, 0x0);

        startColor = transparentStartColor;
        middleColor = halfColor;
        this.endColor = endColor;

        fillPaint.setColor(startColor);
    }

    /**
     * setColor writes fillPaint, so fillPaint must exist before setColor runs; linearPaint copies
     * radialPaint's dither flag and fill style.
     */
    public ShadowRenderer(int color) {
        this.arcPath = new Path();
        this.fillPaint = new Paint();
        this.edgePaint = new Paint();
        this.setColor(color);
        this.edgePaint.setColor(Color.TRANSPARENT);
        this.radialPaint = new Paint(Paint.DITHER_FLAG);
        this.radialPaint.setStyle(Paint.Style.FILL);
        this.linearPaint = new Paint(this.radialPaint);
    }
}
