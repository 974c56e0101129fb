/*
 * Stand-in for ShawnLin's NumberPicker (not served): a picker that shows its value's displayed text, large and
 * in the selected colour; a tap on its upper half picks the previous value, on its lower half the next (wrapping
 * if asked), and its listener is told. The look setters keep what they are given.
 */
package com.shawnlin.numberpicker;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.widget.TextView;

public class NumberPicker extends TextView {
    public interface OnValueChangeListener {
        void onValueChange(NumberPicker picker, int oldVal, int newVal);
    }

    private OnValueChangeListener listener;
    private int minValue, maxValue, value, wheelItemCount = 3, dividerColor, textColor, textSize;
    private String[] displayedValues;
    private boolean wrapSelectorWheel;

    public NumberPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        setGravity(Gravity.CENTER);
    }

    public void setOnValueChangedListener(OnValueChangeListener listener) { this.listener = listener; }
    public void setSelectedTextColorResource(int colorRes) { setTextColor(getContext().getColor(colorRes)); }
    public void setSelectedTextSize(int dimenRes) { setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(dimenRes)); }
    public void setTextColorResource(int colorRes) { textColor = getContext().getColor(colorRes); }
    public void setTextSize(int dimenRes) { textSize = getResources().getDimensionPixelSize(dimenRes); }
    public void setDividerColorResource(int colorRes) { dividerColor = getContext().getColor(colorRes); }
    public void setFadingEdgeEnabled(boolean enabled) { setHorizontalFadingEdgeEnabled(enabled); }
    public void setFadingEdgeStrength(float strength) { }
    public void setWheelItemCount(int count) { wheelItemCount = count; }
    public void setWrapSelectorWheel(boolean wrap) { wrapSelectorWheel = wrap; }

    /** The typeface of the family that the string resource names, in the given style. */
    public void setTypeface(int familyRes, int style) {
        setTypeface(Typeface.create(getResources().getString(familyRes), style));
    }

    public int getValue() { return value; }

    public void setMinValue(int minValue) {
        this.minValue = minValue;
        setValue(Math.max(value, minValue));
    }

    public void setMaxValue(int maxValue) {
        this.maxValue = maxValue;
        setValue(Math.min(value, maxValue));
    }

    public void setDisplayedValues(String[] displayedValues) {
        this.displayedValues = displayedValues;
        show();
    }

    /** Sets the value without telling the listener, as the real picker does. */
    public void setValue(int value) {
        this.value = Math.max(minValue, Math.min(maxValue, value));
        show();
    }

    private void show() {
        int index = value - minValue;
        setText(displayedValues != null && index >= 0 && index < displayedValues.length ? displayedValues[index] : String.valueOf(value));
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_UP && isEnabled()) {
            int next = value + (event.getY() < getHeight() / 2f ? -1 : 1);
            if (next < minValue) next = wrapSelectorWheel ? maxValue : minValue;
            if (next > maxValue) next = wrapSelectorWheel ? minValue : maxValue;
            if (next != value) {
                int old = value;
                setValue(next);
                if (listener != null) listener.onValueChange(this, old, next);
            }
            performClick();
        }
        return true;
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }
}
