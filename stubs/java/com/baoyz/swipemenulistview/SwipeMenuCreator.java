/* Stand-in for the rest of the SwipeMenuListView library (not served); SwipeMenuAdapter and SwipeMenuView are the first commit's own copies. */
package com.baoyz.swipemenulistview;

public interface SwipeMenuCreator {
    void create(SwipeMenu menu);
}
