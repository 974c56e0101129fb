/*
 * A plain Android view that collects screen items and holds the ViewCamera passed in by
 * ARView.setScreen; ARView.invalidate asks it to redraw after each renderer update.
 */
package kr.co.priralix.argeo.core;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class ARScreenView extends View {
    private List items;
    private ViewCamera camera;

    public ARScreenView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    /**
     * The first call copies the given list, so later changes to the caller's list are not seen
     * here; later calls append, keeping duplicates.
     */
    public void addItems(List list) {
        if (items == null) {
            this.items = new ArrayList(list);
        } else {
            items.addAll(list);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Nothing is drawn before addItems.
        if (items == null)
            return;
        // Items cannot be drawn here; any item makes this throw a NullPointerException.
        for (Object item : items) {
            throw null;
        }
    }

    public void setCamera(ViewCamera viewCamera) {
        this.camera = viewCamera;
    }
}
