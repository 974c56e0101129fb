/*
 * Keeps the AR session's display geometry current. A dirty flag is set when the surface is resized
 * or a display changes, and updateSession pushes the display rotation and last surface size to the
 * session once per change.
 */
package helper;

import android.content.Context;
import android.hardware.display.DisplayManager;
import android.view.Display;
import android.view.WindowManager;

import com.google.ar.core.Session;

/**
 * Tells the AR session the display's rotation and size whenever either has changed.
 */
public class DisplayRotationHelper implements DisplayManager.DisplayListener {
    private final DisplayManager displayManager;
    private final Display display;
    /**
     * Set by onSurfaceChanged and onDisplayChanged and cleared by updateSession, so the session is
     * told only after something changes.
     */
    private boolean changed;
    private int width;
    private int height;

    public DisplayRotationHelper(Context context) {
        displayManager = (DisplayManager) context.getSystemService(Context.DISPLAY_SERVICE);
        display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    }

    public void onResume() {
        // A null handler delivers display callbacks on the calling thread's looper. onPause must
        // unregister to balance this call.
        displayManager.registerDisplayListener(this, null);
    }

    public void onPause() {
        displayManager.unregisterDisplayListener(this);
    }

    public void onSurfaceChanged(int width, int height) {
        this.width = width;
        this.height = height;
        changed = true;
    }

    /**
     * Meant to be called every frame. Before any onSurfaceChanged, width and height are still 0.
     */
    public void updateSession(Session session) {
        if (changed) {
            session.setDisplayGeometry(display.getRotation(), width, height);
            changed = false;
        }
    }

    @Override
    public void onDisplayAdded(int displayId) { }

    @Override
    public void onDisplayRemoved(int displayId) { }

    @Override
    public void onDisplayChanged(int displayId) {
        // Any display's change marks the flag. The rotation is read fresh at the next
        // updateSession, but the size stays the last surface size.
        changed = true;
    }
}
