/*
 * Robolectric tests that drive a fresh MainActivity through its menu items and details button,
 * with a BackendServer started before each test. Each test then checks which page fragment is
 * shown, what its WebView last loaded, which activity intents were started and what the map draws.
 * Helpers find a shown fragment by its exact class, read a WebView's last address, drain started
 * intents until one matches, and run a page's bridge call on its own thread before waiting for the
 * map to show the parcel. Most steps either idle the main looper or poll with Waiting.until,
 * because page loads, picker fills and map drawing finish later.
 */
package app.belrario.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.app.Activity;
import android.net.Uri;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JsResult;
import android.webkit.WebResourceError;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import backend.BackendServer;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.List;
import java.util.function.Predicate;

import app.model.BoundingBox;
import app.model.Renderable;

import com.baoyz.swipemenulistview.SwipeMenuView;

import kr.co.priralix.belrario.ChatRoomActivity;
import kr.co.priralix.belrario.GlobalApplication;
import kr.co.priralix.belrario.LandSaleActivity;
import kr.co.priralix.belrario.LoginActivity;
import kr.co.priralix.belrario.MainActivity;
import kr.co.priralix.belrario.MainActivityTest;
import kr.co.priralix.belrario.MapJobsTest;
import kr.co.priralix.belrario.MemoActivity;
import kr.co.priralix.belrario.MyPageActivity;
import kr.co.priralix.belrario.POIsActivity;
import kr.co.priralix.belrario.R;
import kr.co.priralix.belrario.SecretConstants;
import kr.co.priralix.belrario.TerrainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import testsupport.Waiting;
import testsupport.WebRequests;
import ui.InfoPageFragment;
import ui.ListPageFragment;
import ui.SearchPageFragment;

/** The map screen's pages and the account, each opened in the running MainActivity as a user does. */
@RunWith(RobolectricTestRunner.class)
public class PagesJobsTest {
    /**
     * The activity under test, built anew in setUp for each test. Every helper reads fragments,
     * started intents and preferences from it.
     */
    private MainActivity main;
    /**
     * The activity's own GoogleMap. Tests move its camera, clear it and read its polygons and
     * camera target to see what a page opened.
     */
    private GoogleMap map;

    @Before
    public void setUp() throws Exception {
        // Started before the activity, so the activity and its pages have a server to reach from
        // their first request.
        BackendServer.start();
        main = MainActivityTest.start(new Intent(Intent.ACTION_MAIN));
        // Later waits read this map, and opened clears it, so it must be the instance the activity
        // draws on.
        map = MainActivityTest.map(main);
    }

    /**
     * Returns the first fragment whose class is exactly type, or null. Subclasses do not match, so
     * asking for LandMapFragment never returns a SearchPageFragment even though it extends
     * LandMapFragment.
     */
    private <T extends Fragment> T page(Class<T> type) {
        for (Fragment fragment : main.getSupportFragmentManager().getFragments()) {
            if (fragment.getClass() == type) return type.cast(fragment);
        }
        return null;
    }

    /**
     * The last URL the Robolectric shadow recorded for the WebView with this id. It can be null
     * before the first load, which is why one caller wraps it in String.valueOf.
     */
    private static String loaded(Fragment page, int webView) {
        return shadowOf((WebView) page.getView().findViewById(webView)).getLastLoadedUrl();
    }

    /**
     * Takes started intents off the activity's queue one at a time until one matches. Intents that
     * are skipped are consumed and no later check can see them. It returns false once the queue is
     * empty, so Waiting.until can poll again.
     */
    private boolean started(Predicate<Intent> wanted) {
        for (Intent intent; (intent = shadowOf(main).getNextStartedActivity()) != null; ) {
            if (wanted.test(intent)) return true;
        }
        return false;
    }

    /**
     * Matches only explicit intents whose component class name equals the given class. Implicit
     * intents such as ACTION_SEND have no component and never match.
     */
    private static Predicate<Intent> screen(Class<?> type) {
        return intent -> intent.getComponent() != null && type.getName().equals(intent.getComponent().getClassName());
    }

    /** The details page of the parcel that a tap on lot 12 selects. */
    private LandDetailFragment detailsOfLot12() throws InterruptedException {
        // Centres on lot 12 at zoom 18 before the tap, so the tap position and the later camera
        // checks refer to the same view.
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(MapJobsTest.LOT_12, 18));
        MapJobsTest.tap(main, map, MapJobsTest.LOT_12);
        // The wait ends once the tapped parcel's polygon has been drawn. Only after that is the
        // details button pressed.
        Waiting.until(() -> !map.getPolygons().isEmpty());
        main.findViewById(R.id.details_button).performClick();
        // Idling runs the pending fragment transaction, so the page lookup below finds the details
        // page.
        shadowOf(Looper.getMainLooper()).idle();
        return page(LandDetailFragment.class);
    }

    @Test
    public void theDetailsPageOfAParcelLoadsItAndOffersItsActions() throws Exception {
        LandDetailFragment details = detailsOfLot12();
        // After the details button, the details page is the one shown.
        assertTrue(!details.isHidden());
        // The details page loads its base address with the parcel's pnu as the query. The load
        // comes later, and String.valueOf turns a not-yet-loaded null into text that simply fails
        // the check.
        Waiting.until(() -> String.valueOf(loaded(details, R.id.webview)).startsWith(SecretConstants.secret12 + "?pnu=4183025021100120000"));

        // The favourite is stored in the favorites preferences under the pnu, not under the
        // address text passed here.
        details.saveAsFavorite("경기도 양평군 양평읍 오빈리 12");
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(main.getSharedPreferences("favorites", Context.MODE_PRIVATE).contains("4183025021100120000"));

        // Sharing starts an ACTION_SEND whose text carries the pnu. The test polls for it because
        // the intent may be started after the call returns.
        details.onMenuItemSelected(new RoboMenuItem(R.id.menu_share));
        Waiting.until(() -> started(intent -> Intent.ACTION_SEND.equals(intent.getAction())
                && intent.getStringExtra(Intent.EXTRA_TEXT).contains("pnu=4183025021100120000")));

        // The POIs item starts POIsActivity at once, so the next started intent is read directly.
        // Its GEOMETRY extra is text that must mention Polygon.
        details.onMenuItemSelected(new RoboMenuItem(R.id.menu_pois));
        Intent pois = shadowOf(main).getNextStartedActivity();
        assertEquals(POIsActivity.class.getName(), pois.getComponent().getClassName());
        assertTrue(pois.getStringExtra("GEOMETRY").contains("Polygon"));

        // With no login stored, registering a sale first starts LoginActivity.
        details.onMenuItemSelected(new RoboMenuItem(R.id.menu_register));
        Waiting.until(() -> started(screen(LoginActivity.class)));

        // The terrain download starts TerrainActivity, and next waits for that intent. The
        // activity is then built from that intent, so its setup sees the same extras.
        details.onMenuItemSelected(new RoboMenuItem(R.id.menu_download_terrain));
        TerrainActivity terrain = Robolectric.buildActivity(TerrainActivity.class, next(TerrainActivity.class)).setup().get();
        // overlayList is private, so reflection reads it. The test treats entry 0 as the ground
        // and entry 1 as the parcel, and the parcel's bounding box must lie within the ground's on
        // both x and y.
        java.lang.reflect.Field overlays = TerrainActivity.class.getDeclaredField("overlayList");
        overlays.setAccessible(true);
        BoundingBox ground = ((List<Renderable>) overlays.get(terrain)).get(0).getBoundingBox();
        BoundingBox parcel = ((List<Renderable>) overlays.get(terrain)).get(1).getBoundingBox();
        assertTrue(ground.getMin().x <= parcel.getMin().x && parcel.getMax().x <= ground.getMax().x);
        assertTrue(ground.getMin().y <= parcel.getMin().y && parcel.getMax().y <= ground.getMax().y);

        // Unlocking shows a dialog. Accepting it must bring ad_reward_count in cached-ad-configs
        // to 3, and that write may happen later, so the test waits for it.
        details.unlockPotential();
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Waiting.until(() -> main.getSharedPreferences("cached-ad-configs", Context.MODE_PRIVATE).getInt("ad_reward_count", 0) == 3);
    }

    /**
     * Selects an options item as the toolbar would, then idles so the fragment transaction commits
     * before the lookup. A null result means no fragment of that exact class is present.
     */
    private <T extends Fragment> T open(int menuItem, Class<T> type) {
        main.onOptionsItemSelected(new RoboMenuItem(menuItem));
        shadowOf(Looper.getMainLooper()).idle();
        return page(type);
    }

    /**
     * The picker's current text, read as a TextView.
     */
    private static String shown(View page, int picker) {
        return ((TextView) page.findViewById(picker)).getText().toString();
    }

    /** A tap on the lower half of a picker, which moves it to its next entry. */
    private static void turn(View page, int picker) {
        // Only an ACTION_UP is sent, at x 0 and y 10000, with both times 0. A y that large lies
        // below the middle of the picker.
        page.findViewById(picker).onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 10000, 0));
    }

    /**
     * The loading indicator tells whether a land search is still running: VISIBLE while it runs,
     * GONE once it is done or never started.
     */
    private static int visibility(View page) {
        return page.findViewById(R.id.loading_indicator).getVisibility();
    }

    /**
     * Puts the number into the bonbun field and presses done. The region comes from whatever the
     * pickers show.
     */
    private void search(LandSearchFragment page, String bonbun) {
        ((EditText) page.getView().findViewById(R.id.bonbun)).setText(bonbun);
        page.onMenuItemSelected(new RoboMenuItem(R.id.action_done));
    }

    /**
     * Depth-first search of a row's view tree for the first SwipeMenuView, or null if there is
     * none. For a view that is not a ViewGroup, the loop condition fails at once and the branch
     * ends.
     */
    private static SwipeMenuView swipeMenu(View row) {
        if (row instanceof SwipeMenuView) return (SwipeMenuView) row;
        for (int i = 0; row instanceof ViewGroup && i < ((ViewGroup) row).getChildCount(); i++) {
            SwipeMenuView found = swipeMenu(((ViewGroup) row).getChildAt(i));
            if (found != null) return found;
        }
        return null;
    }

    /**
     * Builds a fresh row from the adapter instead of using the on-screen one, and clicks child
     * choice of its swipe menu. In the favourites list, 0 opens the memo editor and 1 deletes the
     * row.
     */
    private static void swipeChoice(ListView list, int position, int choice) {
        swipeMenu(list.getAdapter().getView(position, null, list)).getChildAt(choice).performClick();
    }

    @Test
    public void landSearchFillsTheRegionsLevelByLevelAndOpensAFoundLot() throws Exception {
        // The land search page fills its region pickers level by level from the backend.
        LandSearchFragment search = open(R.id.menu_land_search, LandSearchFragment.class);
        View page = search.getView();
        ListView results = page.findViewById(R.id.result_list);
        // The pickers fill later. When the third level reads 청운동, the first load is done, with
        // 서울특별시 on top and the fourth level empty, shown as -.
        Waiting.until(() -> shown(page, R.id.spinner2).equals("청운동"));
        assertEquals("서울특별시", shown(page, R.id.spinner0));
        assertEquals("-", shown(page, R.id.spinner3));

        // Turning the first picker to 경기도 reloads each lower level in turn. The wait ends when the
        // fourth level reads 오빈리, by which point the third reads 양평읍.
        turn(page, R.id.spinner0);
        Waiting.until(() -> shown(page, R.id.spinner3).equals("오빈리"));
        assertEquals("경기도", shown(page, R.id.spinner0));
        assertEquals("양평읍", shown(page, R.id.spinner2));

        // A search for 99 shows the indicator at once. It hides again with no results.
        search(search, "99");
        assertEquals(View.VISIBLE, visibility(page));
        Waiting.until(() -> visibility(page) == View.GONE);
        assertEquals(0, results.getAdapter().getCount());

        // A search for 12 in 오빈리 yields one row, and the indicator is gone again.
        search(search, "12");
        Waiting.until(() -> results.getAdapter().getCount() == 1);
        assertEquals(View.GONE, visibility(page));

        // Turning the second picker to 가평군 resets the third to -. A search right after that leaves
        // the indicator gone.
        turn(page, R.id.spinner1);
        Waiting.until(() -> shown(page, R.id.spinner1).equals("가평군") && shown(page, R.id.spinner2).equals("-"));
        search(search, "12");
        assertEquals(View.GONE, visibility(page));

        // The camera is moved away first, so the wait can tell that clicking the result recentred
        // the map on lot 12, within 0.0005 degrees of latitude, and drew its polygon. The search
        // page is then hidden.
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(37.5, 127), 12));
        shadowOf(results).performItemClick(0);
        Waiting.until(() -> Math.abs(map.getCameraPosition().target.latitude - MapJobsTest.LOT_12.latitude) < 0.0005
                && !map.getPolygons().isEmpty());
        assertTrue(search.isHidden());
    }

    @Test
    public void favouritesAreListedEditedExportedDeletedImportedAndOpened() throws Exception {
        // Starts with lot 12 saved as the only favourite.
        detailsOfLot12().saveAsFavorite("경기도 양평군 양평읍 오빈리 12");
        // Goes back from the details page before the favourites page is opened.
        main.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        shadowOf(Looper.getMainLooper()).idle();

        // With one favourite, the list has one row and the empty view is gone.
        FavoritesFragment favourites = open(R.id.action_favorites, FavoritesFragment.class);
        ListView list = favourites.getView().findViewById(R.id.favorites_list);
        assertEquals(1, list.getAdapter().getCount());
        assertEquals(View.GONE, favourites.getView().findViewById(R.id.favorites_empty).getVisibility());

        // Choice 0 starts MemoActivity. The test builds it from that intent, types a two-line
        // memo, leaves with home, and hands its result back to main as the system would.
        swipeChoice(list, 0, 0);
        Intent edit = shadowOf(main).getNextStartedActivity();
        MemoActivity memo = Robolectric.buildActivity(MemoActivity.class, edit).setup().get();
        ((EditText) memo.findViewById(R.id.memo)).setText("도로 확인\n측량 필요");
        memo.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        shadowOf(main).receiveResult(edit, shadowOf(memo).getResultCode(), shadowOf(memo).getResultIntent());
        // The row shows the memo on one line, with the newline replaced by a middle dot.
        TextView line = list.getAdapter().getView(0, null, list).findViewById(R.id.favorite_memo);
        assertEquals("도로 확인·측량 필요", line.getText().toString());

        // Exporting asks for a target document. The test registers a byte stream for this content
        // URI and answers the request with it. The written text must contain lot 12's pnu.
        Uri file = Uri.parse("content://documents/favorites.json");
        ByteArrayOutputStream saved = new ByteArrayOutputStream();
        shadowOf(main.getContentResolver()).registerOutputStream(file, saved);
        favourites.onMenuItemSelected(new RoboMenuItem(R.id.menu_export_favorites));
        // The result goes to the intent export just started, so that intent must be the next one
        // on the queue.
        shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivity(), Activity.RESULT_OK, new Intent().setData(file));
        assertTrue(saved.toString("UTF-8").contains("4183025021100120000"));

        // Choice 1 deletes the only favourite. The list empties, the empty view shows, and the
        // favorites preferences are left with no entries.
        swipeChoice(list, 0, 1);
        assertEquals(0, list.getAdapter().getCount());
        assertEquals(View.VISIBLE, favourites.getView().findViewById(R.id.favorites_empty).getVisibility());
        assertTrue(main.getSharedPreferences("favorites", Context.MODE_PRIVATE).getAll().isEmpty());

        // Importing the exported bytes restores the one favourite, both in the list and in the
        // preferences.
        shadowOf(main.getContentResolver()).registerInputStream(file, new ByteArrayInputStream(saved.toByteArray()));
        favourites.onMenuItemSelected(new RoboMenuItem(R.id.menu_import_favorites));
        shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivity(), Activity.RESULT_OK, new Intent().setData(file));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, list.getAdapter().getCount());
        assertTrue(main.getSharedPreferences("favorites", Context.MODE_PRIVATE).contains("4183025021100120000"));
        // An empty file and a non-JSON file each end in the restore-failed toast, and the list
        // keeps its one row.
        for (String unreadable : new String[] {"", "not json"}) {
            shadowOf(main.getContentResolver()).registerInputStream(file, new ByteArrayInputStream(unreadable.getBytes()));
            favourites.onMenuItemSelected(new RoboMenuItem(R.id.menu_import_favorites));
            shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivity(), Activity.RESULT_OK, new Intent().setData(file));
            assertEquals("즐겨찾기 복원에 실패했습니다.", ShadowToast.getTextOfLatestToast());
            assertEquals(1, list.getAdapter().getCount());
        }

        // Clearing the map first makes sure the polygon that appears comes from clicking the
        // favourite. The favourites page is then hidden.
        map.clear();
        shadowOf(list).performItemClick(0);
        Waiting.until(() -> !map.getPolygons().isEmpty());
        assertTrue(favourites.isHidden());
    }

    /**
     * Waits for a started intent for type and returns it. The array holds the intent the lambda
     * tested last, because a lambda cannot assign a local; when the match is found, that intent is
     * the wanted one.
     */
    private Intent next(Class<?> type) throws InterruptedException {
        Intent[] found = new Intent[1];
        // Intents of other types that are passed over here are consumed.
        Waiting.until(() -> started(intent -> screen(type).test(found[0] = intent)));
        return found[0];
    }

    /** A page's bridge call, made as its JavaScript makes it: on the WebView's own thread. */
    private void opened(Runnable bridgeCall, double longitude) throws InterruptedException {
        // Clears the map so a polygon can only come from this call. The call runs on a thread
        // named JavaBridge, and join makes it finish first. The test then waits for a polygon and
        // a camera longitude within 0.0005 degrees of the expected one.
        map.clear();
        Thread bridge = new Thread(bridgeCall, "JavaBridge");
        bridge.start();
        bridge.join();
        Waiting.until(() -> !map.getPolygons().isEmpty()
                && Math.abs(map.getCameraPosition().target.longitude - longitude) < 0.0005);
    }

    @Test
    public void eachWebPageLoadsItsAddressWhenFirstShownAndItsBridgeOpensParcels() throws Exception {
        // Each row gives the menu item, the fragment class, the WebView id and the exact address
        // the page must load when first shown. The land sales address has ?hasGotoMapWithPnus=true
        // appended.
        Object[][] pages = {
                {R.id.menu_transactions, SearchWebFragment.class, R.id.webview, SecretConstants.SEARCH_TRANSACTIONS_URL},
                {R.id.menu_land_sales, LandWebFragment.class, R.id.web_page, SecretConstants.landPageUrl + "?hasGotoMapWithPnus=true"},
                {R.id.menu_land_map, LandMapFragment.class, R.id.webview, SecretConstants.LAND_MAP_URL},
                {R.id.menu_list_page, ListPageFragment.class, R.id.webview, SecretConstants.secret28},
                {R.id.menu_info_page, InfoPageFragment.class, R.id.webview, SecretConstants.secret29},
                {R.id.menu_search_page, SearchPageFragment.class, R.id.webview, SecretConstants.secret30},
                {R.id.menu_premium_info, InfoWebFragment.class, R.id.web_page, SecretConstants.infoUrl},
        };
        GlobalApplication.setAdLoaded(true); // the info page is for subscribers
        try {
            for (Object[] page : pages) {
                // Home between items returns to the map, so each item opens its page from the same
                // screen.
                Fragment shown = open((Integer) page[0], (Class<? extends Fragment>) page[1]);
                // Each page must have loaded exactly its own address.
                assertEquals(page[3], loaded(shown, (Integer) page[2]));
                main.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
                shadowOf(Looper.getMainLooper()).idle();
            }
        } finally {
            GlobalApplication.setAdLoaded(false);
        }

        // Bridge payloads are JSON objects with a pnu. Lot 13 must centre the camera at longitude
        // 127.49075, and the two lots given to gotoMapWithPnus must centre it at 127.4905.
        String lot13 = "{\"pnu\":\"4183025021100130001\"}", lot12 = "{\"pnu\":\"4183025021100120000\"}";
        // One call for each bridge entry: send on the transactions page, and gotoMap on the land
        // sales, land map and premium info pages.
        SearchWebFragment search = open(R.id.menu_transactions, SearchWebFragment.class);
        opened(() -> search.send(lot13), 127.49075);
        LandWebFragment land = open(R.id.menu_land_sales, LandWebFragment.class);
        opened(() -> land.gotoMap(lot12), MapJobsTest.LOT_12.longitude);
        LandMapFragment landMap = open(R.id.menu_land_map, LandMapFragment.class);
        opened(() -> landMap.gotoMap(lot13), 127.49075);
        // The info page, opened in the loop above, is still among the fragments, so page finds it
        // without opening it again.
        opened(() -> page(InfoWebFragment.class).gotoMap(lot12), MapJobsTest.LOT_12.longitude);
        open(R.id.menu_land_sales, LandWebFragment.class);
        // Two pnus draw two polygons, and the land sales page that made the call is hidden.
        opened(() -> land.gotoMapWithPnus("{\"pnus\":[\"4183025021100120000\",\"4183025021100130001\"]}"), 127.4905);
        Waiting.until(() -> map.getPolygons().size() == 2);
        assertTrue(page(LandWebFragment.class).isHidden());
    }

    @Test
    public void aWebPageShowsTheErrorPageOnlyWhenItselfFailsAndADismissedAlertReleasesIt() throws Exception {
        // Rows give the menu item, the fragment class and the WebView id of each page that must
        // react to its own load errors.
        Object[][] pages = {
                {R.id.menu_transactions, SearchWebFragment.class, R.id.webview},
                {R.id.menu_land_sales, LandWebFragment.class, R.id.web_page},
                {R.id.menu_land_map, LandMapFragment.class, R.id.webview},
                {R.id.menu_premium_info, InfoWebFragment.class, R.id.web_page},
        };
        // Error code -2 with a description whose colons, spaces and ampersand must be
        // percent-encoded in the error page's address.
        WebResourceError error = new WebResourceError() {
            public int getErrorCode() { return -2; }
            public CharSequence getDescription() { return "net::ERR_NAME_NOT_RESOLVED & more"; }
        };
        GlobalApplication.setAdLoaded(true); // the info page is for subscribers
        try {
            for (Object[] page : pages) {
                WebView web = open((Integer) page[0], (Class<? extends Fragment>) page[1]).getView().findViewById((Integer) page[2]);
                String address = shadowOf(web).getLastLoadedUrl();
                // A failing subresource outside the main frame leaves the page on its own address.
                shadowOf(web).getWebViewClient().onReceivedError(web, WebRequests.request("file:///android_asset/www/missing.png", false), error);
                assertEquals(address, shadowOf(web).getLastLoadedUrl());
                // The same error for the page's own address in the main frame replaces the page
                // with the bundled error.html. The code and the encoded description are passed as
                // query parameters.
                shadowOf(web).getWebViewClient().onReceivedError(web, WebRequests.request(address, true), error);
                assertEquals("file:///android_asset/www/error.html?errorCode=-2&errorDescription=net%3A%3AERR_NAME_NOT_RESOLVED%20%26%20more",
                        shadowOf(web).getLastLoadedUrl());

                // A page alert shows a dialog. Cancelling that dialog must cancel the JsResult, so
                // the page's script is released.
                JsResult alert = new JsResult(null);
                shadowOf(web).getWebChromeClient().onJsAlert(web, address, "알림", alert);
                // Idling lets the dialog's cancel handler run before the JsResult is checked.
                ShadowDialog.getLatestDialog().cancel();
                shadowOf(Looper.getMainLooper()).idle();
                assertTrue(shadowOf(alert).wasCancelled());
                main.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
                shadowOf(Looper.getMainLooper()).idle();
            }
        } finally {
            GlobalApplication.setAdLoaded(false);
        }
    }

    @Test
    public void theProfileAsksForLoginThenOpensMyPageWhoseParcelOpensAndWhoseLogoutReachesTheDetailsPage() throws Exception {
        // A stored fb.token in cached-token is in place before the login.
        main.getSharedPreferences("cached-token", Context.MODE_PRIVATE).edit().putString("fb.token", "fcm-token-3").commit();
        // With no login, the profile item starts LoginActivity. Its login button finishes it, and
        // once main gets that result, main goes on to start MyPageActivity.
        main.onOptionsItemSelected(new RoboMenuItem(R.id.menu_profile));
        Intent asked = next(LoginActivity.class);
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, asked).setup().get();
        login.findViewById(R.id.activity_login_login_button).performClick();
        Waiting.until(login::isFinishing);
        shadowOf(main).receiveResult(asked, shadowOf(login).getResultCode(), shadowOf(login).getResultIntent());
        next(MyPageActivity.class);

        // After login, the profile item starts MyPageActivity directly, and the test builds it
        // from that intent.
        main.onOptionsItemSelected(new RoboMenuItem(R.id.menu_profile));
        Intent profile = next(MyPageActivity.class);
        MyPageActivity myPage = Robolectric.buildActivity(MyPageActivity.class, profile).setup().get();
        // gotoMap sets my page's result. Handing that result to main inside opened must bring lot
        // 13 onto the map.
        myPage.gotoMap("4183025021100130001");
        opened(() -> shadowOf(main).receiveResult(profile, shadowOf(myPage).getResultCode(), shadowOf(myPage).getResultIntent()), 127.49075);

        // The details page now belongs to lot 13. With a login, registering shows a confirm
        // dialog, and accepting it starts LandSaleActivity with that pnu as PNU.
        main.findViewById(R.id.details_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        LandDetailFragment details = page(LandDetailFragment.class);
        details.onMenuItemSelected(new RoboMenuItem(R.id.menu_register));
        Waiting.until(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals("4183025021100130001", next(LandSaleActivity.class).getStringExtra("PNU"));
        // showChatRoom takes a JSON object and starts ChatRoomActivity with its memberid as MID.
        details.showChatRoom("{\"memberid\":\"m-7\"}");
        assertEquals("m-7", next(ChatRoomActivity.class).getStringExtra("MID"));

        // Logging out from a second my page instance needs a confirmation. After it, the details
        // page's WebView is given javascript:setLogout(); as its last address.
        MyPageActivity again = Robolectric.buildActivity(MyPageActivity.class, profile).setup().get();
        again.onOptionsItemSelected(new RoboMenuItem(R.id.action_logout));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Waiting.until(() -> "javascript:setLogout();".equals(loaded(details, R.id.webview)));
    }
}
