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

    private Context b;
    private ListAdapter a;

    public SwipeMenuAdapter(Context context, ListAdapter adapter) {
        this.a = adapter;
        this.b = context;
    }

    @Override
    public int getCount() {
        return a.getCount();
    }

    @Override
    public boolean areAllItemsEnabled() {
        return a.areAllItemsEnabled();
    }

    @Override
    public boolean isEnabled(int position) {
        return a.isEnabled(position);
    }

    @Override
    public Object getItem(int position) {
        return a.getItem(position);
    }

    @Override
    public long getItemId(int position) {
        return a.getItemId(position);
    }

    @Override
    public boolean hasStableIds() {
        return a.hasStableIds();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // parent must be a SwipeMenuListView, since it is cast without a check.
        SwipeMenuLayout layout = null;
        if (convertView == null) {
            View contentView = a.getView(position, convertView, parent);
            SwipeMenu menu = new SwipeMenu(b);
            // The view type is set before createMenu(menu) so that the subclass can choose menu items per
            // type.
            menu.setViewType(a.getItemViewType(position));
            createMenu(menu);
            SwipeMenuView menuView = new SwipeMenuView(menu,
                    (SwipeMenuListView) parent);
            // The menu reports clicks back to this adapter.
            menuView.setOnSwipeItemClickListener(this);
            SwipeMenuListView listView = (SwipeMenuListView) parent;
            layout = new SwipeMenuLayout(contentView, menuView,
                    listView.getCloseInterpolator(),
                    listView.getOpenInterpolator());
            layout.setPosition(position);
        } else {
            layout = (SwipeMenuLayout) convertView;
            // Closed so that a recycled row doesn't show the previous row swiped open.
            layout.closeMenu();
            layout.setPosition(position);
            // The return value is ignored. The wrapped adapter must bind into the given content
            // view rather than return a new one.
            a.getView(position, layout.getContentView(), parent);
        }
        return layout;
    }


    @Override
    public int getItemViewType(int position) {
        return a.getItemViewType(position);
    }

    @Override
    public int getViewTypeCount() {
        return a.getViewTypeCount();
    }

    @Override
    public boolean isEmpty() {
        return a.isEmpty();
    }

    @Override
    public void registerDataSetObserver(DataSetObserver observer) {
        a.registerDataSetObserver(observer);
    }

    @Override
    public void unregisterDataSetObserver(DataSetObserver observer) {
        a.unregisterDataSetObserver(observer);
    }

    @Override
    public ListAdapter getWrappedAdapter() {
        return a;
    }

    public abstract void createMenu(SwipeMenu menu);

}
