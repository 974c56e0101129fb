package kr.co.priralix.belrario;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

import kr.co.priralix.belrario.control.RemarkView;

import app.map.overlay.FillStyle;
import app.map.overlay.MapFeature;
import app.map.overlay.StyleList;

/**
 * Every item in groups is cast to StyleList, and every child is cast to MapFeature, so any other
 * element type fails with ClassCastException on first bind.
 */
public class RemarkListAdapter extends BaseExpandableListAdapter {
    private Context context;
    private ArrayList groups;

    /**
     * Ids are built from positions, so an id stays tied to an item only while the list order does.
     */
    @Override
    public boolean hasStableIds() {
        return true;
    }

    RemarkListAdapter(Context context, ArrayList arrayList) {
        this.context = context;
        this.groups = arrayList;
    }

    public Object getChild(int i, int i2) {
        return ((StyleList) this.groups.get(i)).get(i2);
    }

    public long getChildId(int i, int i2) {
        // Group 2, child 5 gives 2005. Ids stay distinct only while each group has fewer than 1000
        // children. The product is computed in int before widening.
        return (long) ((i * 1000) + i2);
    }

    public int getChildrenCount(int i) {
        return ((StyleList) this.groups.get(i)).size();
    }

    public Object getGroup(int i) {
        return this.groups.get(i);
    }

    public int getGroupCount() {
        return this.groups.size();
    }

    public long getGroupId(int i) {
        return (long) i;
    }

    public boolean isChildSelectable(int i, int i2) {
        return true;
    }

    /**
     * Recycled views keep the previous feature's state. Every visible part is set again here, so
     * none of it can be skipped.
     */
    public View getChildView(int i, int i2, boolean z, View view, ViewGroup viewGroup) {
        MapFeature mapFeature = (MapFeature) getChild(i, i2);
        if (view == null) {
            view = LayoutInflater.from(this.context).inflate(R.layout.pin_group_item, viewGroup, false);
        }
        View findViewById = view.findViewById(R.id.labelLayout);
        if (mapFeature.showLabel) {
            findViewById.setVisibility(View.VISIBLE);
        } else {
            findViewById.setVisibility(View.GONE);
        }
        ((TextView) view.findViewById(2131296904)).setText(mapFeature.name);
        RemarkView remarkView = (RemarkView) view.findViewById(R.id.remarkView);
        remarkView.shapeType = mapFeature.shapeType;
        remarkView.fillColor = mapFeature.fillColor;
        remarkView.strokeColor = mapFeature.borderColor;
        remarkView.strokeStyle = mapFeature.strokeStyle;
        remarkView.invalidate();
        ImageView imageView = (ImageView) view.findViewById(2131296575);
        LinearLayout linearLayout = (LinearLayout) view.findViewById(R.id.styleContainer);
        if (mapFeature.visible) {
            // 0 is View.VISIBLE. The arrow and style rows show only for a feature shown on the map.
            imageView.setVisibility(0);
            linearLayout.setVisibility(0);
        } else {
            imageView.setVisibility(View.INVISIBLE);
            linearLayout.setVisibility(View.GONE);
        }
        view.setTag(mapFeature);
        // rebuild the style rows only when the container holds another feature's rows
        if (linearLayout.getChildCount() <= 0 || linearLayout.getTag() != mapFeature) {
            linearLayout.removeAllViews();
            linearLayout.setTag(mapFeature);
            if (mapFeature.hasStyles()) {
                LayoutInflater from = LayoutInflater.from(this.context);
                for (int i3 = 0; i3 < mapFeature.getStyles().size(); i3++) {
                    View inflate = from.inflate(R.layout.pin_style_item, viewGroup, false);
                    RemarkView remarkView2 = (RemarkView) inflate.findViewById(R.id.remarkView);
                    // Style rows use a fixed stroke width of 1, unlike the header shape, which
                    // keeps its own.
                    remarkView2.setStrokeWidth(1.0f);
                    FillStyle fillStyle = (FillStyle) mapFeature.getStyles().get(i3);
                    remarkView2.shapeType = fillStyle.shapeType;
                    remarkView2.fillColor = fillStyle.fillColor;
                    remarkView2.strokeColor = fillStyle.borderColor;
                    remarkView2.strokeStyle = fillStyle.strokeStyle;
                    remarkView2.invalidate();
                    ((TextView) inflate.findViewById(2131296903)).setText(fillStyle.name);
                    linearLayout.addView(inflate);
                }
            }
        }
        return view;
    }

    public View getGroupView(int i, boolean z, View view, ViewGroup viewGroup) {
        if (view == null) {
            view = LayoutInflater.from(this.context).inflate(R.layout.pin_group, viewGroup, false);
        }
        TextView textView = (TextView) view.findViewById(2131296905);
        ImageView imageView = (ImageView) view.findViewById(2131296576);
        StyleList styleList = (StyleList) getGroup(i);
        String str = styleList.label;
        // A null or empty title hides the header by collapsing its height to 0 instead of removing
        // the group, so its children still follow in place.
        if (str == null || str.length() == 0) {
            textView.setVisibility(View.GONE);
            imageView.setVisibility(View.GONE);
            view.getLayoutParams().height = 0;
            view.requestLayout();
        } else {
            // A recycled header of an untitled group gets its height back.
            view.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
            textView.setVisibility(View.VISIBLE);
            imageView.setVisibility(View.VISIBLE);
            textView.setText(styleList.label);
            // The arrow follows styleList.flagged (set while collapsed), not the list's own expanded flag passed in z.
            if (!styleList.flagged) {
                imageView.setImageResource(R.drawable.ic_arrow_up);
            } else {
                imageView.setImageResource(R.drawable.ic_arrow_down);
            }
        }
        return view;
    }
}
