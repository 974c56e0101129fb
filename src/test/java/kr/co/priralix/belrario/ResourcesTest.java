package kr.co.priralix.belrario;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.drawable.LayerDrawable;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.view.ContextThemeWrapper;
import androidx.appcompat.view.SupportMenuInflater;
import androidx.appcompat.view.menu.MenuBuilder;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.journeyapps.barcodescanner.DecoratedBarcodeView;

import kr.co.priralix.belrario.control.RemarkView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Every layout and menu that the code uses holds the ids it looks up, with the types it casts them to.
 * A layout whose custom view is not in the build yet joins the table with the part that brings it in.
 */
@RunWith(RobolectricTestRunner.class)
public class ResourcesTest {

    private final Context context = new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.RadiusTheme);

    private static Object[] layout(int layout, Object... idsAndTypes) {
        Object[] row = new Object[idsAndTypes.length + 1];
        row[0] = layout;
        System.arraycopy(idsAndTypes, 0, row, 1, idsAndTypes.length);
        return row;
    }

    @Test
    public void layoutsHoldTheViewsTheCodeLooksUp() {
        Object[][] table = {
                layout(R.layout.webview, R.id.webview, WebView.class),
                layout(R.layout.search_transactions, R.id.webview, WebView.class),
                layout(2131492928, R.id.webview, WebView.class),
                layout(R.layout.fragment_web_info, R.id.web_page, WebView.class),
                layout(R.layout.fragment_web_search, R.id.web_page, WebView.class),
                layout(R.layout.activity_web, R.id.toolbar, View.class, R.id.swipe_refresh_layout, SwipeRefreshLayout.class,
                        R.id.webView, WebView.class, R.id.progress, View.class, R.id.adContainer, AdBaseActivity.AdContainer.class),
                layout(R.layout.activity_memo, R.id.toolbar, View.class, R.id.memo, EditText.class,
                        R.id.adContainer, AdBaseActivity.AdContainer.class),
                layout(R.layout.activity_qr_scanner, R.id.toolbar, View.class, R.id.btn_left, View.class,
                        R.id.zxing_barcode_scanner, DecoratedBarcodeView.class),
                layout(R.layout.activity_login, R.id.activity_login_container, View.class,
                        R.id.activity_login_login_button, View.class, R.id.activity_login_desc, TextView.class,
                        R.id.activity_login_back_button, View.class),
                layout(R.layout.activity_notifications, R.id.list, ListView.class, R.id.no_notifications, View.class),
                layout(R.layout.list_item_notification, R.id.item_title, TextView.class, R.id.item_body, TextView.class),
                layout(R.layout.favorites_list_item, R.id.title, TextView.class, 2131296879, TextView.class,
                        2131296880, TextView.class, 2131296881, TextView.class),
                layout(R.layout.pin_group, 2131296905, TextView.class, 2131296576, ImageView.class),
                layout(R.layout.pin_group_item, R.id.labelLayout, View.class, 2131296904, TextView.class,
                        R.id.remarkView, RemarkView.class, 2131296575, ImageView.class, R.id.styleContainer, LinearLayout.class),
                layout(R.layout.pin_style_item, R.id.remarkView, RemarkView.class, 2131296903, TextView.class),
        };
        for (Object[] row : table) {
            View root = LayoutInflater.from(context).inflate((Integer) row[0], null);
            for (int i = 1; i < row.length; i += 2) {
                View view = root.findViewById((Integer) row[i]);
                assertNotNull(context.getResources().getResourceName((Integer) row[i]), view);
                assertTrue(view.getClass().getName(), ((Class<?>) row[i + 1]).isInstance(view));
            }
        }
    }

    private Menu inflate(int menuRes) {
        Menu menu = new MenuBuilder(context);
        new SupportMenuInflater(context).inflate(menuRes, menu);
        return menu;
    }

    @Test
    public void menusHoldTheirItemsGroupsAndBadgeLayers() {
        int[][] table = {
                {R.menu.favorites, R.id.menu_export_favorites, R.id.menu_import_favorites},
                {R.menu.search_context_menu, R.id.menu_favorites, R.id.menu_download_terrain, R.id.menu_share,
                        R.id.menu_pois, R.id.menu_register, R.id.menu_reload_land},
                {R.menu.land_search, R.id.action_done},
                {R.menu.menu_main, R.id.action_about},
                {R.menu.mypage, R.id.action_logout},
                {R.menu.notifications, R.id.remove},
                {R.menu.top_menu, 2131296520, 2131296552, 2131296726, 2131296729, 2131296753, 2131296787, 2131296792,
                        2131296795, 2131296796, 2131296797, 2131296800, 2131296802, 2131296816, 2131296817, 2131296818,
                        2131296819, 2131296858, 2131296916},
        };
        for (int[] row : table) {
            Menu menu = inflate(row[0]);
            for (int i = 1; i < row.length; i++) {
                assertNotNull(context.getResources().getResourceName(row[i]), menu.findItem(row[i]));
            }
        }
        assertEquals(0, inflate(R.menu.poi).size());

        Menu top = inflate(R.menu.top_menu);
        int[][] badges = {{2131296726, 2131296563}, {2131296818, 2131296564}, {2131296819, 2131296565}};
        for (int[] badge : badges) {
            LayerDrawable icon = (LayerDrawable) top.findItem(badge[0]).getIcon();
            assertNotNull(icon.findDrawableByLayerId(badge[1]));
        }
        top.setGroupVisible(R.id.menu_group_map, false);
        assertTrue(!top.findItem(2131296729).isVisible());
        inflate(R.menu.favorites).setGroupVisible(R.id.main_favorites_menu_group, false);
        inflate(R.menu.search_context_menu).setGroupVisible(R.id.land_detail_menu_group, false);
        inflate(R.menu.land_search).setGroupVisible(R.id.menu_group_land_search, false);
    }

    @Test
    public void numericIdsInTheCodeAreTheResourcesTheyStandFor() {
        assertEquals(2131296605, R.id.favorites_list);
        assertEquals(2131296696, R.id.favorites_empty);
        assertEquals(2131296879, R.id.title);
        assertEquals(2131296575, R.id.feature_arrow);
        assertEquals(2131296903, R.id.style_label);
        assertEquals(2131296904, R.id.feature_title);
        assertEquals(2131296563, R.id.badge_total);
        assertEquals(2131296916, R.id.menu_notice);
        assertEquals(2131492928, R.layout.fragment_land_detail);
        assertEquals(2131886112, R.string.main_banner_ad_id);
        assertEquals(2131951618, R.style.BillingDialogTheme);
    }
}
