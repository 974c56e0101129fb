/*
 * Starts MainActivity as the launcher or a shared link would, against BackendServer. It checks the
 * map setup, the hidden content pages, the unread badges, where each menu item leads, and
 * deep-link parcel selection. start and map are public static so other tests can reuse them.
 * shownPage and badge read the visible page and a badge's text.
 */
package kr.co.priralix.belrario;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.LayerDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.view.Menu;
import android.widget.ExpandableListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.belrario.ui.BaseFragment;
import app.belrario.ui.FavoritesFragment;
import app.belrario.ui.LandMapFragment;
import app.belrario.ui.LandSearchFragment;
import app.belrario.ui.LandWebFragment;
import app.belrario.ui.SearchWebFragment;
import app.model2.MessageDatabase;
import app.model2.NotificationDatabase;

import backend.BackendServer;

import badge.BadgeHelper;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import testsupport.Waiting;
import ui.InfoPageFragment;
import ui.ListPageFragment;
import ui.SearchPageFragment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Before
    public void setUp() throws Exception {
        BackendServer.start();
    }

    /** The app as the launcher starts it: MainActivity, with the map answered. */
    public static MainActivity start(Intent intent) {
        // setup() takes the activity through create, start, resume and visible. Idling the main
        // looper then runs whatever the start posted to it.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return main;
    }

    public static GoogleMap map(MainActivity main) {
        // Holder for the async callback; after idling, it stays null if the map never became
        // ready.
        GoogleMap[] map = new GoogleMap[1];
        ((SupportMapFragment) main.getSupportFragmentManager().findFragmentById(R.id.map)).getMapAsync(m -> map[0] = m);
        shadowOf(Looper.getMainLooper()).idle();
        return map[0];
    }

    private static Fragment shownPage(MainActivity main) {
        for (Fragment fragment : main.getSupportFragmentManager().getFragments()) {
            // The first BaseFragment that is not hidden is the page on screen; null means no page
            // is showing.
            if (fragment instanceof BaseFragment && !fragment.isHidden()) return fragment;
        }
        return null;
    }

    private static String badge(Menu menu, int item, int layer) {
        // Each badged menu icon is a LayerDrawable whose badge layer is found by id and carries
        // its count as text.
        return ((BadgeHelper.Badge) ((LayerDrawable) menu.findItem(item).getIcon()).findDrawableByLayerId(layer)).text;
    }

    @Test
    public void theMapScreenStartsWithItsLayersHiddenPagesAndUnreadBadges() {
        Bundle notice = new Bundle();
        notice.putString("title", "공지");
        new NotificationDatabase(RuntimeEnvironment.getApplication()).insertNotification(notice);
        Bundle chat = new Bundle();
        chat.putString("room", "3");
        chat.putString("body", "안녕하세요");
        new MessageDatabase(RuntimeEnvironment.getApplication()).insertMessage(chat);

        MainActivity main = start(new Intent(Intent.ACTION_MAIN));
        GoogleMap map = map(main);
        // More than ten tile layers and a maximum zoom of 19 are expected on the ready map.
        assertTrue(map.getTileOverlays().size() > 10);
        assertEquals(19f, map.getMaxZoomLevel(), 0f);
        ExpandableListView layers = main.findViewById(R.id.nar_view);
        assertTrue(layers.getExpandableListAdapter().getGroupCount() > 5);
        int pages = 0;
        for (Fragment fragment : main.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof BaseFragment) {
                pages++;
                assertTrue(fragment.isHidden());
            }
        }
        // All ten pages exist from the start but begin hidden.
        assertEquals(10, pages);

        Menu menu = shadowOf(main).getOptionsMenu();
        // One stored notification and one stored message give 1 on the notifications badge, 1 on
        // the profile badge, and 2 on the total.
        assertEquals("1", badge(menu, R.id.menu_notifications, R.id.badge_notifications));
        assertEquals("1", badge(menu, R.id.menu_profile, R.id.badge_messages));
        assertEquals("2", badge(menu, R.id.menu_more, R.id.badge_total));
    }

    @Test
    public void eachMenuItemOpensItsPageOrScreenAndSubscriberItemsAreRefused() throws Exception {
        MainActivity main = start(new Intent(Intent.ACTION_MAIN));
        Object[][] pages = {
                {R.id.action_favorites, FavoritesFragment.class}, {R.id.menu_list_page, ListPageFragment.class},
                {R.id.menu_info_page, InfoPageFragment.class}, {R.id.menu_land_search, LandSearchFragment.class},
                {R.id.menu_land_sales, LandWebFragment.class}, {R.id.menu_land_map, LandMapFragment.class},
                {R.id.menu_transactions, SearchWebFragment.class}, {R.id.menu_search_page, SearchPageFragment.class},
        };
        for (Object[] page : pages) {
            // Each page item must show its fragment. Home must then hide it again without
            // finishing the activity, so the next item starts from no page shown.
            main.onOptionsItemSelected(new RoboMenuItem((Integer) page[0]));
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(page[1], shownPage(main).getClass());
            main.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(null, shownPage(main));
            assertFalse(main.isFinishing());
        }

        Object[][] screens = {
                {R.id.action_help, HelpActivity.class}, {R.id.menu_terms, WebActivity.class}, {R.id.menu_notice, WebActivity.class},
                {R.id.menu_notifications, NotificationsActivity.class}, {R.id.menu_profile, LoginActivity.class},
        };
        for (Object[] screen : screens) {
            main.onOptionsItemSelected(new RoboMenuItem((Integer) screen[0]));
            shadowOf(Looper.getMainLooper()).idle();
            // getNextStartedActivity pops the oldest started intent, so each item's launch is
            // checked right after choosing it.
            Intent started = shadowOf(main).getNextStartedActivity();
            assertEquals(((Class<?>) screen[1]).getName(), started.getComponent().getClassName());
        }

        // Drains the launches still queued, so the refusal checks below see only what those items
        // start.
        while (shadowOf(main).getNextStartedActivity() != null) {
            // what else the start asked for, such as permissions
        }
        for (int subscribersOnly : new int[]{R.id.menu_pc_login, R.id.menu_premium_info}) {
            main.onOptionsItemSelected(new RoboMenuItem(subscribersOnly));
            // Each subscriber-only item must show a dialog, and neither open a page nor start a
            // screen.
            assertTrue(ShadowDialog.getLatestDialog().isShowing());
            ShadowDialog.getLatestDialog().dismiss();
            assertEquals(null, shownPage(main));
            assertEquals(null, shadowOf(main).getNextStartedActivity());
        }

        main.onOptionsItemSelected(new RoboMenuItem(R.id.menu_subscribe));
        // The subscription dialog is awaited, and its message must then contain the ₩4,900 price.
        Waiting.until(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        TextView price = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertTrue(price.getText().toString(), price.getText().toString().contains("₩4,900"));
    }

    @Test
    public void aSharedLinkWithAPnuOpensTheAppAndSelectsThatParcel() throws Exception {
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("kakaoYOUR_APP_KEY://kakaolink?PNU=4183025021100130001"))
                .addCategory(Intent.CATEGORY_BROWSABLE);
        // The browsable link must resolve to MainActivity through the package manager.
        ResolveInfo resolved = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(link, 0);
        assertEquals(MainActivity.class.getName(), resolved.activityInfo.name);

        MainActivity opened = start(link);
        // The first instance finishes and starts a new intent, which is then launched as a second
        // MainActivity.
        Intent restarted = shadowOf(opened).getNextStartedActivity();
        assertTrue(opened.isFinishing());
        MainActivity main = start(restarted);
        GoogleMap map = map(main);
        // Once a parcel polygon is drawn, the camera target is expected within 0.0005° of
        // longitude 127.49075, latitude 37.4902.
        Waiting.until(() -> !map.getPolygons().isEmpty());
        assertEquals(127.49075, map.getCameraPosition().target.longitude, 0.0005);
        assertEquals(37.4902, map.getCameraPosition().target.latitude, 0.0005);
    }
}
