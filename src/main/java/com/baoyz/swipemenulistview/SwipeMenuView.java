/*
 * Horizontal row of menu buttons built from a SwipeMenu's items. Each item becomes a vertical
 * LinearLayout whose view id is the item's index, holding an icon and a title if present. A click
 * is reported to the listener with that index only when the attached SwipeMenuLayout allows
 * swiping. Once a listener is set, setLayout must be called before any click, because onClick
 * reads the layout without a null check.
 */
package com.baoyz.swipemenulistview;


import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;


public class SwipeMenuView extends LinearLayout implements View.OnClickListener {
    private SwipeMenuLayout layout;
    private OnSwipeItemClickListener onItemClickListener;
    private SwipeMenuListView listView;
    private SwipeMenu menu;
    private int position;

    public SwipeMenuView(SwipeMenu menu, SwipeMenuListView listView) {
        super(menu.getContext());
        this.listView = listView;
        this.menu = menu;
        // Ids count 0, 1, 2 in the order of getMenuItems, so the index passed in a click maps back
        // to that item.
        int id = 0;
        for (SwipeMenuItem item : menu.getMenuItems()) {
            addItem(item, id++);
        }
    }

    private void addItem(SwipeMenuItem item, int id) {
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

        // The icon is added before the title, so in the vertical layout it sits above the title,
        // and an empty or null title adds no text view.
        if (item.getIcon() != null) {
            parent.addView(createIcon(item));
        }
        if (!TextUtils.isEmpty(item.getTitle())) {
            parent.addView(createTitle(item));
        }

    }

    private ImageView createIcon(SwipeMenuItem item) {
        ImageView iv = new ImageView(getContext());
        iv.setImageDrawable(item.getIcon());
        return iv;
    }

    private TextView createTitle(SwipeMenuItem item) {
        TextView tv = new TextView(getContext());
        tv.setText(item.getTitle());
        tv.setGravity(Gravity.CENTER);
        // TextView interprets this size in scaled pixels.
        tv.setTextSize(item.getTitleSize());
        tv.setTextColor(item.getTitleColor());
        return tv;
    }

    public interface OnSwipeItemClickListener {
        void onItemClick(SwipeMenuView view, SwipeMenu menu, int index);
    }

    public OnSwipeItemClickListener getOnSwipeItemClickListener() {
        return onItemClickListener;
    }


    public int getPosition() {
        return position;
    }

    @Override
    public void onClick(View v) {
        // The listener check comes first, so with no listener the layout is never touched.
        if (onItemClickListener != null && layout.isSwipeEnable()) {
            onItemClickListener.onItemClick(this, menu, v.getId());
        }
    }

    public void setLayout(SwipeMenuLayout layout) {
        this.layout = layout;
    }

    public void setOnSwipeItemClickListener(
            OnSwipeItemClickListener onSwipeItemClickListener) {
        this.onItemClickListener = onSwipeItemClickListener;
    }

    public void setPosition(int position) {
        this.position = position;
    }
}
