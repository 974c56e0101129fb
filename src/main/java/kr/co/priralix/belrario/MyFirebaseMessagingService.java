/*
 * Turns incoming FCM messages into an in-process broadcast and caches refreshed registration
 * tokens. Each data key/value pair is copied into an Intent with action "fcm.msg.received". A
 * non-empty notification title or body is added as "title" and "body", and the Intent is sent
 * through LocalBroadcastManager. A new token is written to the "cached-token" preferences under
 * "fb.token".
 */
package kr.co.priralix.belrario;

import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.json.JSONException;

public class MyFirebaseMessagingService extends FirebaseMessagingService
{

    @Override
    public void onMessageReceived (RemoteMessage remoteMessage)
    {
        Log.d("MyFirebaseMsgService", "From: " + remoteMessage.getFrom());

        // A message with an empty data map is dropped, even if it carries a notification title or
        // body.
        if (remoteMessage.getData().size() == 0)
            return;

        Map<String, String> d = remoteMessage.getData();
        Intent i = new Intent("fcm.msg.received");

        for (Map.Entry<String, String> e : d.entrySet())
        {
            i.putExtra(e.getKey(), e.getValue());
        }

        RemoteMessage.Notification n = remoteMessage.getNotification();

        if (n != null)
        {
            final String t = n.getTitle();
            final String b = n.getBody();

            // Title and body are added after the data pairs, so they overwrite any data keys that
            // are also named "title" or "body".
            if (!TextUtils.isEmpty(t))
                i.putExtra("title", t);

            if (!TextUtils.isEmpty(b))
                i.putExtra("body", b);
        }

        // A local broadcast reaches only receivers registered in this app's process.
        LocalBroadcastManager.getInstance(this).sendBroadcast(i);
    }

    @Override
    public void onNewToken (String token)
    {
        Log.d("MyFirebaseMsgService", "Refreshed token: " + token);
        try {
            this.sendRegistrationToServer(token);
        }
        catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Keeps the new token where the app reads it (MainActivity.saveFcmToken, LoginActivity's login body);
     * it reaches the server with the next login.
     */
    private void sendRegistrationToServer (String token)
            throws JSONException
    {
        // apply() stores the token asynchronously; nothing here contacts a server.
        this.getSharedPreferences("cached-token", MODE_PRIVATE).edit().putString("fb.token", token).apply();
    }

}
