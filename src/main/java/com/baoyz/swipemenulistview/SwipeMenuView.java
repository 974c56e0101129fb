package com.baoyz.swipemenulistview;


import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;


/**
 * Holds one vertical column per menu item, laid out in menu order.
 */
public class SwipeMenuView extends LinearLayout implements View.OnClickListener {
    private SwipeMenuLayout b;
    private OnSwipeItemClickListener e;
    private SwipeMenuListView a;
    private SwipeMenu c;
    private int f;

    public SwipeMenuView(SwipeMenu menu, SwipeMenuListView listView) {
        super(menu.getContext());
        this.a = listView;
        this.c = menu;
        int id = 0;
        // Ids start at 0 in menu order. onClick passes that id as the item index.
        for (SwipeMenuItem item : menu.getMenuItems()) {
            a(item, id++);
        }
    }

    private void a(SwipeMenuItem item, int id) {
        // The width comes from the item, and the height fills the row.
        LayoutParams params = new LayoutParams(item.getWidth(),
                LayoutParams.MATCH_PARENT);
        LinearLayout parent = new LinearLayout(getContext());
        parent.setId(id);
        parent.setGravity(Gravity.CENTER);
        parent.setOrientation(LinearLayout.VERTICAL);
        parent.setLayoutParams(params);
        parent.setBackgroundDrawable(item.getBackground());
        parent.setOnClickListener(this);
        addView(parent);

        // The icon is added before the title, so it sits above it. A null icon or an empty title
        // is left out.
        if (item.getIcon() != null) {
            parent.addView(b(item));
        }
        if (!TextUtils.isEmpty(item.getTitle())) {
            parent.addView(c(item));
        }

    }

    private ImageView b(SwipeMenuItem item) {
        ImageView iv = new ImageView(getContext());
        iv.setImageDrawable(item.getIcon());
        return iv;
    }

    private TextView c(SwipeMenuItem item) {
        TextView tv = new TextView(getContext());
        tv.setText(item.getTitle());
        tv.setGravity(Gravity.CENTER);
        // TextView.setTextSize(float) takes scaled pixels (sp).
        tv.setTextSize(item.getTitleSize());
        tv.setTextColor(item.getTitleColor());
        return tv;
    }

    public interface OnSwipeItemClickListener {
        void onItemClick(SwipeMenuView view, SwipeMenu menu, int index);
    }

    public OnSwipeItemClickListener getOnSwipeItemClickListener() {
        return e;
    }


    public int getPosition() {
        return f;
    }

    @Override
    public void onClick(View v) {
        // The click is ignored when no listener is set or swiping is disabled. The layout from
        // setLayout must be set before any click arrives.
        if (e != null && b.isSwipeEnable()) {
            e.onItemClick(this, c, v.getId());
        }
    }

    public void setLayout(SwipeMenuLayout layout) {
        this.b = layout;
    }

    public void setOnSwipeItemClickListener(
            OnSwipeItemClickListener onSwipeItemClickListener) {
        this.e = onSwipeItemClickListener;
    }

    public void setPosition(int position) {
        this.f = position;
    }
}
