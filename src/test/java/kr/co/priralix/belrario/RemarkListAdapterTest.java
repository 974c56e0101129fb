/*
 * Builds a RemarkListAdapter over two style groups, one with a null label and one named group
 * holding a single layer with two fill styles, and checks the views it produces. A group with no
 * label is given height 0, while a named group wraps its content and shows its title. A layer row
 * shows its name and a swatch in the layer's fill and stroke colours, and its legend stays hidden
 * until the layer is visible, then holds one row per style in the order added. Views are passed
 * back in as convertView to show that recycled rows update too.
 */
package kr.co.priralix.belrario;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.view.ContextThemeWrapper;

import app.map.overlay.ActiveFeature;
import app.map.overlay.FillPattern;
import app.map.overlay.FillStyle;
import app.map.overlay.StyleList;

import java.util.ArrayList;
import java.util.Arrays;

import kr.co.priralix.belrario.control.RemarkView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RemarkListAdapterTest {

    @Test
    public void groupsShowTheirLabelAndLayersTheirSwatchAndLegendWhileShown() {
        // A themed context, so the adapter's layouts inflate with the app's styles.
        Context context = new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.RadiusTheme);
        StyleList unnamed = new StyleList(null), premium = new StyleList("프리미엄");
        // The third and fourth colours are the swatch's fill and stroke, as the assertions below
        // check.
        ActiveFeature layer = new ActiveFeature("토지실거래", "LOC_TRANSACTIONS", "#FFFFFF", "#eb4d4b", FillPattern.PATTERN_NONE, null);
        layer.addStyle(new FillStyle("최근 1년 이내", "#eb4d4b", null, FillPattern.PATTERN_NONE, null));
        layer.addStyle(new FillStyle("기타", "#95a5a6", null, FillPattern.PATTERN_NONE, null));
        premium.add(layer);
        RemarkListAdapter adapter = new RemarkListAdapter(context, new ArrayList<>(Arrays.asList(unnamed, premium)));
        ExpandableListView parent = new ExpandableListView(context);

        // The group with a null label collapses to zero height.
        View group = adapter.getGroupView(0, true, null, parent);
        assertEquals(0, group.getLayoutParams().height);
        // The previous group view is passed as convertView; the recycled view must still take the
        // named group's height and title.
        group = adapter.getGroupView(1, true, group, parent);
        assertEquals(ViewGroup.LayoutParams.WRAP_CONTENT, group.getLayoutParams().height);
        assertEquals("프리미엄", ((TextView) group.findViewById(R.id.group_title)).getText().toString());

        View child = adapter.getChildView(1, 0, true, null, parent);
        assertEquals("토지실거래", ((TextView) child.findViewById(R.id.feature_title)).getText().toString());
        RemarkView swatch = child.findViewById(R.id.remarkView);
        assertEquals(Color.WHITE, swatch.fillColor);
        assertEquals(Color.parseColor("#eb4d4b"), swatch.strokeColor);
        assertEquals(View.GONE, child.findViewById(R.id.styleContainer).getVisibility());

        // Turning the layer on and rebuilding the row shows the legend, with one entry per added
        // style.
        layer.visible = true;
        child = adapter.getChildView(1, 0, true, child, parent);
        LinearLayout legend = child.findViewById(R.id.styleContainer);
        assertEquals(View.VISIBLE, legend.getVisibility());
        assertEquals(2, legend.getChildCount());
        assertEquals("기타", ((TextView) legend.getChildAt(1).findViewById(R.id.style_label)).getText().toString());
    }
}
