/* Stand-in for the rest of the SwipeMenuListView library (not served); SwipeMenuAdapter and SwipeMenuView are the first commit's own copies. */
package com.baoyz.swipemenulistview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * A list whose rows open their menu when swiped toward the menu's side (and close when swiped back);
 * a tap on a menu button goes to the menu item click listener, which closes the row unless it returns true.
 */
public class SwipeMenuListView extends ListView {
    public static final int DIRECTION_LEFT = 1;
    public static final int DIRECTION_RIGHT = -1;

    public interface OnMenuItemClickListener {
        boolean onMenuItemClick(int position, SwipeMenu menu, int index);
    }

    public interface OnMenuStateChangeListener {
        void onMenuOpen(int position);
        void onMenuClose(int position);
    }

    public interface OnSwipeListener {
        void onSwipeStart(int position);
        void onSwipeEnd(int position);
    }

    private final Interpolator interpolator = new DecelerateInterpolator();
    private final int slop;
    private int direction = DIRECTION_LEFT;
    private SwipeMenuCreator menuCreator;
    private OnMenuItemClickListener menuItemClickListener;
    private OnMenuStateChangeListener menuStateChangeListener;
    private OnSwipeListener swipeListener;
    private SwipeMenuLayout touched;
    private float downX, downY;
    private boolean swiping;

    public SwipeMenuListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        slop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setSwipeDirection(int direction) { this.direction = direction; }
    public void setMenuCreator(SwipeMenuCreator menuCreator) { this.menuCreator = menuCreator; }
    public void setOnMenuItemClickListener(OnMenuItemClickListener listener) { menuItemClickListener = listener; }
    public void setOnMenuStateChangeListener(OnMenuStateChangeListener listener) { menuStateChangeListener = listener; }
    public void setOnSwipeListener(OnSwipeListener listener) { swipeListener = listener; }
    /**
     * Both getters return one fixed DecelerateInterpolator here, while the library keeps separate
     * open and close interpolators that an app can set.
     */
    public Interpolator getOpenInterpolator() { return interpolator; }
    public Interpolator getCloseInterpolator() { return interpolator; }

    @Override
    public void setAdapter(ListAdapter adapter) {
        super.setAdapter(new SwipeMenuAdapter(getContext(), adapter) {
            @Override
            public void createMenu(SwipeMenu menu) {
                if (menuCreator != null) menuCreator.create(menu);
            }

            @Override
            public void onItemClick(SwipeMenuView view, SwipeMenu menu, int index) {
                boolean keepOpen = menuItemClickListener != null
                        && menuItemClickListener.onMenuItemClick(view.getPosition(), menu, index);
                if (!keepOpen && touched != null) touched.closeMenu();
            }
        });
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                downY = event.getY();
                swiping = false;
                int position = pointToPosition((int) downX, (int) downY);
                touched = position == INVALID_POSITION ? null
                        : (SwipeMenuLayout) getChildAt(position - getFirstVisiblePosition());
                break;
            case MotionEvent.ACTION_MOVE:
                if (!swiping && touched != null && Math.abs(event.getX() - downX) > slop
                        && Math.abs(event.getX() - downX) > Math.abs(event.getY() - downY)) {
                    swiping = true;
                    if (swipeListener != null) swipeListener.onSwipeStart(touched.getPosition());
                }
                if (swiping) return true;
                break;
            // This stub does no sliding: the row jumps open or shut only when the finger lifts,
            // and the move between only marks the gesture as a swipe. The library drags the row
            // along with the finger and animates it to open or closed.
            case MotionEvent.ACTION_UP:
                if (swiping) {
                    boolean toMenu = (downX - event.getX()) * direction > 0;
                    if (toMenu && !touched.isOpen()) {
                        touched.openMenu();
                        if (menuStateChangeListener != null) menuStateChangeListener.onMenuOpen(touched.getPosition());
                    } else if (!toMenu && touched.isOpen()) {
                        touched.closeMenu();
                        if (menuStateChangeListener != null) menuStateChangeListener.onMenuClose(touched.getPosition());
                    }
                    if (swipeListener != null) swipeListener.onSwipeEnd(touched.getPosition());
                    return true;
                }
                break;
            default:
                break;
        }
        return super.onTouchEvent(event);
    }
}
