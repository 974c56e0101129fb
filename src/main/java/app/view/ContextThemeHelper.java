/*
 * Builds a themed Context for a view from its XML attributes: a materialThemeOverlay from the
 * attributes or default style wraps the context, then the view's own theme attribute is forced on
 * top.
 */
package app.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.appcompat.view.ContextThemeWrapper;

import com.google.android.material.R;

public abstract class ContextThemeHelper {
    private static final int[] themeAttrs = new int[] {
            android.R.attr.theme, R.attr.theme
    };
    private static final int[] styleAttrs = new int[] {
            R.attr.materialThemeOverlay
    };

    /**
     * Index 0 is android:theme and index 1 the library theme attribute; the platform one wins when
     * set, so 0 and a style id yields the style id.
     */
    private static int getThemeResourceId(Context context, AttributeSet attrs) {
        final TypedArray theme = context.obtainStyledAttributes(attrs, themeAttrs);
        final int id = theme.getResourceId(0, 0);
        final int id2 = theme.getResourceId(1, 0);
        theme.recycle();
        return id != 0 ? id : id2;
    }

    private static int getStyleResourceId(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        final TypedArray style = context.obtainStyledAttributes(attrs, styleAttrs, defStyleAttr, defStyleRes);
        final int id = style.getResourceId(0, 0);
        style.recycle();
        return id;
    }

    public static Context createThemedContext(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        final int styleId = getStyleResourceId(context, attrs, defStyleAttr, defStyleRes);
        // Skips wrapping when the context is already an appcompat wrapper for this overlay, so
        // repeated creation adds no second layer.
        final boolean wrapped = (context instanceof ContextThemeWrapper &&
                ((ContextThemeWrapper) context).getThemeResId() == styleId);
        if (styleId != 0 && !wrapped) {
            final Context themedContext = new ContextThemeWrapper(context, styleId);
            // The theme attributes are read from the original context, then applied on top of the wrapper
            int themeId = getThemeResourceId(context, attrs);
            if (themeId != 0) {
                // force=true lets the view's theme override the overlay's values.
                themedContext.getTheme().applyStyle(themeId, true);
            }
            return themedContext;
        }
        return context;
    }

}
