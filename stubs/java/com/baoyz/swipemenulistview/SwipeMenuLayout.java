/* Stand-in for the rest of the SwipeMenuListView library (not served); SwipeMenuAdapter and SwipeMenuView are the first commit's own copies. */
package com.baoyz.swipemenulistview;

import android.view.View;
import android.view.animation.Interpolator;
import android.widget.FrameLayout;

/** A row: its content, and its menu at the right end, shown while the content is slid aside. */
public class SwipeMenuLayout extends FrameLayout {
    private final View contentView;
    private final SwipeMenuView menuView;
    private int position;
    private boolean open;
    private boolean swipeEnable = true;

    public SwipeMenuLayout(View contentView, SwipeMenuView menuView, Interpolator closeInterpolator, Interpolator openInterpolator) {
        super(contentView.getContext());
        this.contentView = contentView;
        this.menuView = menuView;
        menuView.setLayout(this);
        addView(menuView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT, android.view.Gravity.END));
        addView(contentView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        menuView.setVisibility(GONE);
    }

    public View getContentView() { return contentView; }
    public int getPosition() { return position; }
    public boolean isOpen() { return open; }
    public boolean isSwipeEnable() { return swipeEnable; }

    public void setPosition(int position) {
        this.position = position;
        menuView.setPosition(position);
    }

    public void openMenu() {
        open = true;
        menuView.setVisibility(VISIBLE);
        menuView.measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);
        contentView.setTranslationX(-menuView.getMeasuredWidth());
    }

    public void closeMenu() {
        open = false;
        contentView.setTranslationX(0);
        menuView.setVisibility(GONE);
    }
}
