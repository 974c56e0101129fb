/*
 * Starts single screens with Robolectric (web, help, chat, memo, notifications and points of
 * interest) and checks what each loads, shows, returns and broadcasts. setUp initialises
 * SecretConstants and records, in order, every local broadcast sent with action ACTION.PUBLIC;
 * tearDown resets the ad flag and the default locale, which two tests change. start points the
 * intent at the activity class, runs the full setup and idles the main looper, and loaded reads
 * the last URL a WebView was given.
 */
package kr.co.priralix.belrario;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testsupport.WebRequests.request;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.model2.MessageDatabase;
import app.model2.NotificationDatabase;

import com.google.android.gms.ads.AdView;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
    private final Context app = RuntimeEnvironment.getApplication();
    private final List<Intent> broadcasts = new ArrayList<>();

    @Before
    public void setUp() {
        SecretConstants.initSecrets();
        // A new receiver is registered for each test, so broadcasts.get(0) is that test's first
        // public broadcast.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, new IntentFilter("ACTION.PUBLIC"));
    }

    @After
    public void tearDown() {
        // Both are process-wide, so they are reset to keep one test's ad state or locale out of
        // the next.
        GlobalApplication.setAdLoaded(false);
        Locale.setDefault(Locale.US);
    }

    private static <T extends Activity> T start(Class<T> type, Intent extras) {
        // setClass sends the caller's extras to the activity being built, whatever the intent held
        // before.
        ActivityController<T> controller = Robolectric.buildActivity(type, extras.setClass(RuntimeEnvironment.getApplication(), type)).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return controller.get();
    }

    private static String loaded(Activity activity, int webView) {
        return shadowOf((WebView) activity.findViewById(webView)).getLastLoadedUrl();
    }

    @Test
    public void webPageLoadsItsUrlWithTitleAndBannerAndHandsLinksOn() {
        WebActivity web = start(WebActivity.class, new Intent().putExtra("url", SecretConstants.secret19)
                .putExtra("title", "공지사항").putExtra("hasAd", true));
        assertEquals(SecretConstants.secret19, loaded(web, R.id.webView));
        assertEquals("공지사항", web.getTitle().toString());
        AdBaseActivity.AdContainer banner = web.findViewById(R.id.adContainer);
        assertTrue(banner.getChildAt(0) instanceof AdView);
        assertEquals(View.VISIBLE, banner.getVisibility());

        WebView page = web.findViewById(R.id.webView);
        // A tel: link is taken over by the page and opens the dialler instead of loading.
        assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, request("tel:0311234567", true)));
        assertEquals(Intent.ACTION_DIAL, shadowOf(web).getNextStartedActivity().getAction());
        // With checkActivities on, starting an intent that no activity handles throws; the mailto
        // link must still count as handled without failing.
        shadowOf((Application) app).checkActivities(true); // no mail app here
        assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, request("mailto:help@example.org", true)));
        shadowOf((Application) app).checkActivities(false);
        // An ordinary web link is not taken over, so the WebView loads it itself.
        assertFalse(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, request("https://example.org/", true)));

        // A page's JavaScript alert is shown as an AlertDialog.
        shadowOf(page).getWebChromeClient().onJsAlert(page, SecretConstants.secret19, "저장되었습니다.", null);
        assertTrue(ShadowDialog.getLatestDialog() instanceof AlertDialog);

        // Accept types of a single empty string must still yield a chooser, which falls back to
        // any type.
        WebChromeClient.FileChooserParams noTypes = new WebChromeClient.FileChooserParams() {
            public int getMode() { return MODE_OPEN; }
            public String[] getAcceptTypes() { return new String[] {""}; }
            public boolean isCaptureEnabled() { return false; }
            public CharSequence getTitle() { return null; }
            public String getFilenameHint() { return null; }
            public Intent createIntent() { return null; }
        };
        shadowOf(page).getWebChromeClient().onShowFileChooser(page, uris -> { }, noTypes);
        assertEquals("*/*", shadowOf(web).getNextStartedActivityForResult().intent.getType());

        // In landscape with ads disabled, the banner container is hidden.
        Configuration turned = new Configuration(web.getResources().getConfiguration());
        turned.orientation = Configuration.ORIENTATION_LANDSCAPE;
        web.disableAd();
        web.onConfigurationChanged(turned);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, ((View) web.findViewById(R.id.adContainer)).getVisibility());

        // A map: link broadcasts a request to select the given parcel number, then closes the
        // page.
        assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, request("map://localhost?pnu=4183025021100120000", true)));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("goto.map.pnu", broadcasts.get(0).getStringExtra("ACTION"));
        assertEquals("4183025021100120000", broadcasts.get(0).getStringExtra("PNU"));
        assertTrue(web.isFinishing());
    }

    @Test
    public void subscribersGetNoBanner() {
        // With the flag set, no banner view is added to the container.
        GlobalApplication.setAdLoaded(true);
        WebActivity web = start(WebActivity.class, new Intent().putExtra("url", SecretConstants.secret19).putExtra("hasAd", true));
        assertEquals(0, ((AdBaseActivity.AdContainer) web.findViewById(R.id.adContainer)).getChildCount());
    }

    @Test
    public void helpAndChatPagesLoadTheirUrlsAndChatClearsItsRoom() {
        // The help page appends the CODE extra as the code query parameter.
        assertEquals(SecretConstants.HELP_URL + "?code=DesktopIntro",
                loaded(start(HelpActivity.class, new Intent().putExtra("CODE", "DesktopIntro")), R.id.webView));

        // The cached token becomes the sid cookie for the chat room URL, and the last load is the
        // reconnect script.
        app.getSharedPreferences("cached-token", Context.MODE_PRIVATE).edit().putString("auth.token", "tok-1").commit();
        ChatRoomActivity chat = start(ChatRoomActivity.class, new Intent().putExtra("UID", 7L).putExtra("MID", "3").putExtra("hasAd", true));
        String url = SecretConstants.CHAT_ROOM_URL + "?userid=7&memberid=3";
        assertEquals("sid=tok-1", CookieManager.getInstance().getCookie(url));
        assertEquals("javascript:reconnectTalker();", loaded(chat, R.id.webView));

        MessageDatabase messages = new MessageDatabase(app);
        Bundle message = new Bundle();
        message.putString("room", "3");
        message.putString("body", "안녕하세요");
        messages.insertMessage(message);
        // Opening room 3 deletes its stored messages and broadcasts update.menus.
        chat.roomOpened("{\"room\":\"3\"}");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, messages.countMessages());
        assertEquals("update.menus", broadcasts.get(0).getStringExtra("ACTION"));
    }

    @Test
    public void memoIsLoadedAndReturnedAndStoredOnUp() {
        // Memos are stored under the parcel number; the field shows the saved text and the title
        // adds the TITLE extra.
        app.getSharedPreferences("memos", Context.MODE_PRIVATE).edit().putString("4183025021100120000", "도로 확인").commit();
        MemoActivity memo = start(MemoActivity.class, new Intent().putExtra("PNU", "4183025021100120000").putExtra("TITLE", "오빈리 12"));
        EditText field = memo.findViewById(R.id.memo);
        assertEquals("도로 확인", field.getText().toString());
        assertEquals("메모: 오빈리 12", memo.getTitle().toString());

        field.setText("도로 확인, 측량 필요");
        // Going up returns result code 1 with the edited text as MEMO, saves it under the same key
        // and finishes the screen.
        memo.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertEquals(1, shadowOf(memo).getResultCode());
        assertEquals("도로 확인, 측량 필요", shadowOf(memo).getResultIntent().getStringExtra("MEMO"));
        assertEquals("도로 확인, 측량 필요", app.getSharedPreferences("memos", Context.MODE_PRIVATE).getString("4183025021100120000", null));
        assertTrue(memo.isFinishing());
    }

    @Test
    public void notificationsAreListedReturnedOnTapAndClearedAfterAConfirm() {
        // One notification with only a title and body and one with a map target, so the list holds
        // two rows.
        NotificationDatabase db = new NotificationDatabase(app);
        Bundle plain = new Bundle();
        plain.putString("title", "공지");
        plain.putString("body", "본문만 있는 알림");
        db.insertNotification(plain);
        Bundle map = new Bundle();
        map.putString("title", "새 매물");
        map.putString("type", "map");
        map.putString("pnu", "4183025021100120000");
        db.insertNotification(map);

        NotificationsActivity screen = start(NotificationsActivity.class, new Intent());
        ListView list = screen.findViewById(R.id.list);
        assertEquals(2, list.getAdapter().getCount());
        assertEquals(View.GONE, screen.findViewById(R.id.no_notifications).getVisibility());

        // Removing asks for confirmation first; only the positive button clears the list and the
        // database and shows the empty view.
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.remove));
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, list.getAdapter().getCount());
        assertEquals(0, db.countNotifications());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.no_notifications).getVisibility());

        // A tapped notification is returned with its type and parcel number, and it is deleted
        // from the database.
        db.insertNotification(map);
        screen = start(NotificationsActivity.class, new Intent());
        list = screen.findViewById(R.id.list);
        shadowOf(list).performItemClick(0);
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        assertEquals("map", shadowOf(screen).getResultIntent().getStringExtra("type"));
        assertEquals("4183025021100120000", shadowOf(screen).getResultIntent().getStringExtra("pnu"));
        assertEquals(0, db.countNotifications());
    }

    @Test
    public void poisShowTheParcelAndThePageAndPutTheChosenPlaceOnTheMap() {
        // A German default locale formats decimals with commas, yet the page URL must keep dots:
        // 127.490250,37.490200 is the centre of LOT's bounds to six places.
        Locale.setDefault(Locale.GERMANY);
        String geometry = "{\"type\":\"Feature\",\"id\":\"4183025021100120000\",\"properties\":{},\"geometry\":{\"type\":\"Polygon\","
                + "\"coordinates\":[" + MeasureOverlayTest.LOT + "]}}";
        POIsActivity pois = start(POIsActivity.class, new Intent().putExtra("PNU", "4183025021100120000")
                .putExtra("JIBUN", "오빈리 12").putExtra("GEOMETRY", geometry));
        assertEquals(SecretConstants.poiPageUrl + "?location=127.490250,37.490200", loaded(pois, R.id.webview));

        GoogleMap[] map = new GoogleMap[1];
        ((SupportMapFragment) pois.getSupportFragmentManager().findFragmentById(R.id.jibunMap)).getMapAsync(m -> map[0] = m);
        shadowOf(Looper.getMainLooper()).idle();
        // LOT's closed ring has five coordinates, and the parcel polygon keeps all of them.
        assertEquals(5, map[0].getPolygons().get(0).getPoints().size());

        // The chosen place becomes a marker titled with its name, and the camera moves so that the
        // marker is in view.
        pois.gotoMap("카페", "4183025021100130001", "13-1", 37.4912, 127.4921);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("카페", map[0].getMarkers().get(0).getTitle());
        assertTrue(map[0].getProjection().getVisibleRegion().latLngBounds.contains(map[0].getMarkers().get(0).getPosition()));
    }
}
