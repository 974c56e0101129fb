/*
 * Feeds an expandable legend list in which each group is a StyleList and its children are
 * MapFeature entries. A child row shows the feature's swatch in a RemarkView and its name. When
 * the feature is visible, the row also shows one nested row per FillStyle, and those nested rows
 * are reused while a recycled view still shows the same feature. A group with no label gets a
 * zero-height header, which hides the header while its children keep their positions.
 */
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

public class RemarkListAdapter extends BaseExpandableListAdapter {
    private Context context;
    private ArrayList<StyleList> groups;

    /**
     * The ids below are derived from positions: getGroupId is the position itself, and getChildId
     * packs both positions.
     */
    @Override
    public boolean hasStableIds() {
        return true;
    }

    RemarkListAdapter(Context context, ArrayList<StyleList> groups) {
        this.context = context;
        this.groups = groups;
    }

    public MapFeature getChild(int groupPosition, int childPosition) {
        return this.groups.get(groupPosition).get(childPosition);
    }

    /**
     * Packs both positions into one id; for example, group 2, child 5 gives 2005. The ids stay
     * distinct only while each group has fewer than 1000 children.
     */
    public long getChildId(int groupPosition, int childPosition) {
        return (groupPosition * 1000) + childPosition;
    }

    public int getChildrenCount(int groupPosition) {
        return this.groups.get(groupPosition).size();
    }

    public StyleList getGroup(int groupPosition) {
        return this.groups.get(groupPosition);
    }

    public int getGroupCount() {
        return this.groups.size();
    }

    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    /**
     * Reuses a recycled row when one is given, so every visible state (label, arrow, style
     * container) is set in both branches rather than left over from an earlier feature.
     */
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View view, ViewGroup parent) {
        MapFeature mapFeature = getChild(groupPosition, childPosition);
        if (view == null) {
            view = LayoutInflater.from(this.context).inflate(R.layout.pin_group_item, parent, false);
        }
        View labelLayout = view.findViewById(R.id.labelLayout);
        if (mapFeature.showLabel) {
            labelLayout.setVisibility(View.VISIBLE);
        } else {
            labelLayout.setVisibility(View.GONE);
        }
        ((TextView) view.findViewById(R.id.feature_title)).setText(mapFeature.name);
        RemarkView remarkView = view.findViewById(R.id.remarkView);
        // RemarkView reads these public fields when it draws; invalidate makes it redraw with
        // them.
        remarkView.shapeType = mapFeature.shapeType;
        remarkView.fillColor = mapFeature.fillColor;
        remarkView.strokeColor = mapFeature.borderColor;
        remarkView.strokeStyle = mapFeature.strokeStyle;
        remarkView.invalidate();
        ImageView imageView = view.findViewById(R.id.feature_arrow);
        LinearLayout linearLayout = view.findViewById(R.id.styleContainer);
        if (mapFeature.visible) {
            // The arrow and style rows show only for a feature shown on the map.
            imageView.setVisibility(View.VISIBLE);
            linearLayout.setVisibility(View.VISIBLE);
        } else {
            imageView.setVisibility(View.INVISIBLE);
            linearLayout.setVisibility(View.GONE);
        }
        // The row's tag always points at the feature currently bound to it.
        view.setTag(mapFeature);
        // rebuild the style rows only when the container holds another feature's rows
        if (linearLayout.getChildCount() <= 0 || linearLayout.getTag() != mapFeature) {
            linearLayout.removeAllViews();
            linearLayout.setTag(mapFeature);
            if (mapFeature.hasStyles()) {
                LayoutInflater inflater = LayoutInflater.from(this.context);
                for (int i = 0; i < mapFeature.getStyles().size(); i++) {
                    // Inflated against parent for its layout params but not attached; addView
                    // below attaches it to the container.
                    View styleRow = inflater.inflate(R.layout.pin_style_item, parent, false);
                    RemarkView styleView = styleRow.findViewById(R.id.remarkView);
                    // Style swatches use a fixed stroke width of 1, set before the shape fields.
                    styleView.setStrokeWidth(1.0f);
                    FillStyle fillStyle = mapFeature.getStyles().get(i);
                    styleView.shapeType = fillStyle.shapeType;
                    styleView.fillColor = fillStyle.fillColor;
                    styleView.strokeColor = fillStyle.borderColor;
                    styleView.strokeStyle = fillStyle.strokeStyle;
                    styleView.invalidate();
                    ((TextView) styleRow.findViewById(R.id.style_label)).setText(fillStyle.name);
                    linearLayout.addView(styleRow);
                }
            }
        }
        return view;
    }

    /**
     * Headers are recycled too, so both branches set visibility and height.
     */
    public View getGroupView(int groupPosition, boolean isExpanded, View view, ViewGroup parent) {
        if (view == null) {
            view = LayoutInflater.from(this.context).inflate(R.layout.pin_group, parent, false);
        }
        TextView textView = view.findViewById(R.id.group_title);
        ImageView imageView = view.findViewById(R.id.group_arrow);
        StyleList styleList = getGroup(groupPosition);
        String label = styleList.label;
        if (label == null || label.length() == 0) {
            textView.setVisibility(View.GONE);
            imageView.setVisibility(View.GONE);
            // Zero height hides the header row while keeping the group in the list; requestLayout
            // applies the changed params.
            view.getLayoutParams().height = 0;
            view.requestLayout();
        } else {
            // A recycled header of an untitled group gets its height back.
            view.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
            textView.setVisibility(View.VISIBLE);
            imageView.setVisibility(View.VISIBLE);
            textView.setText(styleList.label);
            // The arrow follows styleList.flagged (set while collapsed), not the list's own isExpanded.
            if (!styleList.flagged) {
                imageView.setImageResource(R.drawable.ic_arrow_up);
            } else {
                imageView.setImageResource(R.drawable.ic_arrow_down);
            }
        }
        return view;
    }
}
