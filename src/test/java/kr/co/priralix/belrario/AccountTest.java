/*
 * Drives login, push-token registration, logout and account deletion against BackendServer. It
 * checks the result code, the server's account data, toasts, local broadcasts and the token state
 * KakaoAuthHelper reports. Each test logs in through the real LoginActivity button, with the push
 * token placed beforehand in the "cached-token" preferences under "fb.token".
 */
package kr.co.priralix.belrario;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import androidx.appcompat.app.AlertDialog;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import backend.BackendServer;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import testsupport.Waiting;

@RunWith(RobolectricTestRunner.class)
public class AccountTest {
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * Collects the ACTION extra of every ACTION.PUBLIC local broadcast the receiver gets during a
     * test.
     */
    private final List<String> actions = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        BackendServer.start();
        SecretConstants.initSecrets();
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                actions.add(intent.getStringExtra("ACTION"));
            }
        }, new IntentFilter("ACTION.PUBLIC"));
    }

    private LoginActivity login(int resultCode) {
        // The caller's result code travels as an extra, and the first test expects LoginActivity
        // to finish with exactly that code.
        Intent intent = new Intent(app, LoginActivity.class).putExtra("DESC", "로그인이 필요합니다.").putExtra("RESULT_CODE", resultCode);
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
        login.findViewById(R.id.activity_login_login_button).performClick();
        return login;
    }

    private static boolean signedIn() {
        boolean[] valid = new boolean[2];
        // valid[0] holds the reported answer and valid[1] records that the callback ran. The main
        // looper is idled so a callback posted to it runs before the result is read.
        KakaoAuthHelper.INSTANCE.isTokenValid(v -> { valid[0] = v; valid[1] = true; return kotlin.Unit.INSTANCE; });
        shadowOf(Looper.getMainLooper()).idle();
        return valid[1] && valid[0];
    }

    @Test
    public void aLoginTheServerAcceptsReturnsTheCallersCodeAndRegistersThePushToken() throws Exception {
        app.getSharedPreferences("cached-token", Context.MODE_PRIVATE).edit().putString("fb.token", "fcm-token-1").commit();
        LoginActivity login = login(100);
        Waiting.until(login::isFinishing);
        assertEquals(100, shadowOf(login).getResultCode());
        // The server stores the token under "fcm" and the profile name for account 4242, the id
        // the MyPage test then opens.
        assertEquals("fcm-token-1", BackendServer.accounts.get("4242").getString("fcm"));
        assertEquals("홍길동", BackendServer.accounts.get("4242").getString("name"));
        assertTrue(signedIn());
    }

    @Test
    public void aLoginTheServerRefusesToastsAndSignsOut() throws Exception {
        // With no push token stored, the login is expected to stop at a toast, keep the activity
        // open and leave no valid token.
        app.getSharedPreferences("cached-token", Context.MODE_PRIVATE).edit().remove("fb.token").commit();
        LoginActivity login = login(Activity.RESULT_OK);
        Waiting.until(() -> ShadowToast.getLatestToast() != null);
        assertEquals("기기 등록 정보(푸시 토큰)가 없습니다.", ShadowToast.getTextOfLatestToast());
        assertFalse(login.isFinishing());
        assertFalse(signedIn());
    }

    @Test
    public void myPageLogsOutAndDeletesTheAccount() throws Exception {
        app.getSharedPreferences("cached-token", Context.MODE_PRIVATE).edit().putString("fb.token", "fcm-token-2").commit();
        Waiting.until(login(Activity.RESULT_OK)::isFinishing);

        Intent intent = new Intent(app, MyPageActivity.class).putExtra("UID", 4242L);
        MyPageActivity page = Robolectric.buildActivity(MyPageActivity.class, intent).setup().get();
        // Logging out goes through two dialogs. The neutral button of the first leads, once the
        // looper runs, to a second dialog whose positive button confirms.
        page.onOptionsItemSelected(new RoboMenuItem(R.id.action_logout));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The test waits for both the server to drop account 4242 and the page to finish. It then
        // expects a logout broadcast, a success toast and no valid token.
        Waiting.until(() -> !BackendServer.accounts.containsKey("4242"));
        Waiting.until(page::isFinishing);
        assertTrue(actions.contains("logout"));
        assertEquals("로그아웃 성공", ShadowToast.getTextOfLatestToast());
        assertFalse(signedIn());
    }
}
