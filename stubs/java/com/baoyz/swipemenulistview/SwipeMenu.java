/* Stand-in for the rest of the SwipeMenuListView library (not served); SwipeMenuAdapter and SwipeMenuView are the first commit's own copies. */
package com.baoyz.swipemenulistview;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/** The items of one row's menu. */
public class SwipeMenu {
    private final Context context;
    private final List<SwipeMenuItem> items = new ArrayList<>();
    private int viewType;

    public SwipeMenu(Context context) {
        this.context = context;
    }

    public Context getContext() { return context; }
    public void addMenuItem(SwipeMenuItem item) { items.add(item); }
    public List<SwipeMenuItem> getMenuItems() { return items; }
    public void setViewType(int viewType) { this.viewType = viewType; }
}
