package kr.co.priralix.belrario.control;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * The legend swatch of a map layer or style in the layer list: a rectangle filled with fillColor and outlined
 * with strokeColor. RemarkListAdapter sets the fields and invalidates the view.
 */
public class RemarkView extends View {
    public static final int SHAPE_RECT = 0;
    public static final int STROKE_SOLID = 0;

    public int shapeType = SHAPE_RECT;
    public int fillColor;
    public int strokeColor;
    public int strokeStyle = STROKE_SOLID;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public RemarkView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setStrokeWidth(2 * getResources().getDisplayMetrics().density);
    }

    public void setStrokeWidth(float width) {
        paint.setStrokeWidth(width);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float inset = paint.getStrokeWidth() / 2;
        float right = getWidth() - inset, bottom = getHeight() - inset;
        for (Paint.Style style : new Paint.Style[]{Paint.Style.FILL, Paint.Style.STROKE}) {
            paint.setStyle(style);
            paint.setColor(style == Paint.Style.FILL ? fillColor : strokeColor);
            canvas.drawRect(inset, inset, right, bottom, paint);
        }
    }
}
