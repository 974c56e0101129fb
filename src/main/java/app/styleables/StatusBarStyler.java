package app.styleables;

import android.view.View;
import android.view.Window;

/**
 * Colours a screen's status bar and the toolbar view under it alike. A default method, so that any
 * activity can use it, an AppCompat one (ui.BaseActivity) or a plain one (the QR capture screen).
 */
public interface StatusBarStyler {
    default void applyStatusBar(Window window, View toolbar, int color) {
        window.setStatusBarColor(color);
        if (toolbar != null) {
            toolbar.setBackgroundColor(color);
        }
    }
}
