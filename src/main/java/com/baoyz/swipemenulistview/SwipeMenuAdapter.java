/*
 * Adapter wrapper that passes counts, items, ids, enabled state, view types and observers to the
 * wrapped ListAdapter and puts each row inside a SwipeMenuLayout. getView casts its parent to
 * SwipeMenuListView, so it must only be used by that list. A menu is built only for new rows, and
 * recycled rows keep theirs.
 */
package com.baoyz.swipemenulistview;


import android.content.Context;
import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.WrapperListAdapter;

/**
 * Delegates every adapter call to the wrapped adapter. getView wraps each row in a swipe menu that
 * the subclass fills in createMenu(menu). The subclass also receives item clicks through the
 * SwipeMenuView.OnSwipeItemClickListener callback.
 */
public abstract class SwipeMenuAdapter implements WrapperListAdapter, SwipeMenuView.OnSwipeItemClickListener {

    private Context context;
    private ListAdapter adapter;

    public SwipeMenuAdapter(Context context, ListAdapter adapter) {
        this.adapter = adapter;
        this.context = context;
    }

    @Override
    public int getCount() {
        return adapter.getCount();
    }

    @Override
    public boolean areAllItemsEnabled() {
        return adapter.areAllItemsEnabled();
    }

    @Override
    public boolean isEnabled(int position) {
        return adapter.isEnabled(position);
    }

    @Override
    public Object getItem(int position) {
        return adapter.getItem(position);
    }

    @Override
    public long getItemId(int position) {
        return adapter.getItemId(position);
    }

    @Override
    public boolean hasStableIds() {
        return adapter.hasStableIds();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        SwipeMenuLayout layout = null;
        // A new row gets its content view from the wrapped adapter, a new menu filled by
        // createMenu, and a layout that uses the list's interpolators.
        if (convertView == null) {
            View contentView = adapter.getView(position, convertView, parent);
            SwipeMenu menu = new SwipeMenu(context);
            // The view type is set before createMenu(menu) so that the subclass can choose menu items per
            // type.
            menu.setViewType(adapter.getItemViewType(position));
            createMenu(menu);
            SwipeMenuView menuView = new SwipeMenuView(menu,
                    (SwipeMenuListView) parent);
            menuView.setOnSwipeItemClickListener(this);
            SwipeMenuListView listView = (SwipeMenuListView) parent;
            layout = new SwipeMenuLayout(contentView, menuView,
                    listView.getCloseInterpolator(),
                    listView.getOpenInterpolator());
            layout.setPosition(position);
        } else {
            // A recycled convertView must be a SwipeMenuLayout built by an earlier call. Its menu
            // is closed so that a row left open does not show open at its new position.
            layout = (SwipeMenuLayout) convertView;
            layout.closeMenu();
            layout.setPosition(position);
            // The return value is ignored, so the wrapped adapter must fill the content view it is
            // given and not return a different view.
            adapter.getView(position, layout.getContentView(), parent);
        }
        return layout;
    }


    /**
     * Passing the wrapped type lets ListView recycle rows only within one type, so a recycled
     * layout's menu matches the type it was built for.
     */
    @Override
    public int getItemViewType(int position) {
        return adapter.getItemViewType(position);
    }

    @Override
    public int getViewTypeCount() {
        return adapter.getViewTypeCount();
    }

    @Override
    public boolean isEmpty() {
        return adapter.isEmpty();
    }

    @Override
    public void registerDataSetObserver(DataSetObserver observer) {
        adapter.registerDataSetObserver(observer);
    }

    @Override
    public void unregisterDataSetObserver(DataSetObserver observer) {
        adapter.unregisterDataSetObserver(observer);
    }

    @Override
    public ListAdapter getWrappedAdapter() {
        return adapter;
    }

    /**
     * Called once for each newly built row, with the menu's view type already set.
     */
    public abstract void createMenu(SwipeMenu menu);

}
