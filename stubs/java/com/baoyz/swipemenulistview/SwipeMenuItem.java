/* Stand-in for the rest of the SwipeMenuListView library (not served); SwipeMenuAdapter and SwipeMenuView are the first commit's own copies. */
package com.baoyz.swipemenulistview;

import android.content.Context;
import android.graphics.drawable.Drawable;

/** One button of a row's menu: its width, background, icon and title. */
public class SwipeMenuItem {
    private final Context context;
    private Drawable background, icon;
    private String title;
    private int width, titleSize, titleColor;

    public SwipeMenuItem(Context context) {
        this.context = context;
    }

    public void setBackground(Drawable background) { this.background = background; }
    public Drawable getBackground() { return background; }
    public void setIcon(int resId) { icon = context.getDrawable(resId); }
    public Drawable getIcon() { return icon; }
    public void setTitle(String title) { this.title = title; }
    public String getTitle() { return title; }
    public void setWidth(int width) { this.width = width; }
    public int getWidth() { return width; }
    public int getTitleSize() { return titleSize; }
    public int getTitleColor() { return titleColor; }
}
