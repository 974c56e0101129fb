/*
 * Checks app start-up and push handling under Robolectric. The first test starts androidx
 * startup's InitializationProvider itself, builds one activity and counts the "Ads" log lines that
 * begin with "AppOpenAd" as the app is left and resumed. Midway it sets GlobalApplication's static
 * ad-loaded flag, which tearDown clears again. The second test registers a local broadcast
 * receiver, hands a RemoteMessage built from a Bundle to MyFirebaseMessagingService, and checks
 * the extras of the broadcast that results and the token written to shared preferences.
 */
package kr.co.priralix.belrario;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Looper;

import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.startup.InitializationProvider;

import com.google.firebase.messaging.RemoteMessage;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class StartupAndPushTest {
    /**
     * Receivers are registered and preferences read on this same application.
     */
    private final Context app = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() {
        // The flag is static, so the true set in the first test would otherwise stay set for later
        // tests in the same run.
        GlobalApplication.setAdLoaded(false);
    }

    private static long appOpenAdsShown() {
        // ShadowLog keeps every entry logged during the test, so this is a running total, and the
        // assertions compare totals (0, then 1, then still 1).
        return ShadowLog.getLogsForTag("Ads").stream().filter(log -> log.msg.startsWith("AppOpenAd")).count();
    }

    /** Leaves the app and comes back, as the process lifecycle sees it. */
    private static void foregroundAgain(ActivityController<AppCompatActivity> screen) {
        // Stopping the only activity sends the app to the background; the one-second idle lets
        // delayed lifecycle messages on the main looper run before the restart, so the return
        // counts as a new foregrounding.
        screen.pause().stop();
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        screen.start().resume();
        // Runs the work posted on resume, such as showing the ad, before the log is counted.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void theAppOpenAdShowsFromTheSecondForegroundingOnAndNeverForASubscriber() {
        // Robolectric, unlike a device, starts no content provider of the manifest by itself
        Robolectric.setupContentProvider(InitializationProvider.class, "kr.co.priralix.belrario.androidx-startup");
        // setup() runs create, start and resume, which is the first foregrounding and must log no
        // ad.
        ActivityController<AppCompatActivity> screen = Robolectric.buildActivity(AppCompatActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, appOpenAdsShown());
        foregroundAgain(screen);
        assertEquals(1, appOpenAdsShown());

        // After this call, a further return adds no "AppOpenAd" line, so the total stays at 1.
        GlobalApplication.setAdLoaded(true);
        foregroundAgain(screen);
        assertEquals(1, appOpenAdsShown());
    }

    @Test
    public void aPushMessageIsHandedOnAndANewTokenKept() {
        // Collects every intent sent on "fcm.msg.received"; the assertions read only the first.
        List<Intent> received = new ArrayList<>();
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, new IntentFilter("fcm.msg.received"));
        // Keys prefixed "gcm.notification." make up the message's notification part, while "type"
        // and "pnu" stay in its data map; the test expects both kinds to arrive as extras of one
        // intent.
        Bundle message = new Bundle();
        message.putString("from", "/topics/action");
        message.putString("gcm.notification.title", "새 매물");
        message.putString("gcm.notification.body", "관심 지역에 매물이 올라왔습니다.");
        message.putString("type", "map");
        message.putString("pnu", "4183025021100120000");

        MyFirebaseMessagingService service = Robolectric.buildService(MyFirebaseMessagingService.class).create().get();
        service.onMessageReceived(new RemoteMessage(message));
        // Runs any delivery the broadcast manager posted to the main looper before received is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("새 매물", received.get(0).getStringExtra("title"));
        assertEquals("관심 지역에 매물이 올라왔습니다.", received.get(0).getStringExtra("body"));
        assertEquals("map", received.get(0).getStringExtra("type"));
        assertEquals("4183025021100120000", received.get(0).getStringExtra("pnu"));

        service.onNewToken("fcm-token-new");
        // A null default makes the check fail if nothing was stored under "fb.token".
        assertEquals("fcm-token-new", app.getSharedPreferences("cached-token", Context.MODE_PRIVATE).getString("fb.token", null));
    }
}
