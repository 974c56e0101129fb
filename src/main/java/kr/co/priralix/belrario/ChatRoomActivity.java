/*
 * A WebView chat screen. loadStartUrl opens the chat page with user and member ids from the
 * intent, and onPause and onResume call page functions to close and reconnect the chat. roomOpened
 * is exposed to page script: when the page reports a room, the room's stored messages are deleted
 * and a local broadcast asks for the menus to be updated.
 */
package kr.co.priralix.belrario;

import android.content.Intent;
import android.webkit.JavascriptInterface;

import java.util.Locale;

import app.model2.MessageDatabase;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.json.JSONObject;

public class ChatRoomActivity extends WebActivity {
    @JavascriptInterface
    public void roomOpened(String jsonText) {
        // JSON without a "room" key does nothing, and any parse or database error is caught and
        // only printed.
        try {
            var json = new JSONObject(jsonText);

            if (json.has("room")) {
                var roomId = json.getString("room");

                // 데이터베이스를 엽니다.
                try (var database = new MessageDatabase(this)) {
                    database.deleteMessagesForRoom(roomId);
                }

                // 내비게이션 목록 업데이트
                var intent = new Intent("ACTION.PUBLIC");
                intent.putExtra("ACTION", "update.menus");

                LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    protected void loadStartUrl() {
        var locale = Locale.getDefault();
        var intent = getIntent();

        // UID defaults to 0 when it is missing; UID 42 with MID "m1" gives
        // "?userid=42&memberid=m1".
        var userid = intent.getLongExtra("UID", 0);
        var memberid = intent.getStringExtra("MID");

        var uri = String.format(locale,"%s?userid=%d&memberid=%s", SecretConstants.CHAT_ROOM_URL, userid, memberid);
        syncCookies(uri);
        webView.loadUrl(uri);
    }

    @Override
    protected void onPause() {
        super.onPause();

        webView.loadUrl("javascript:closeTalker();");
    }

    @Override
    protected void onResume() {
        super.onResume();

        webView.loadUrl("javascript:reconnectTalker();");
    }
}
