/*
 * Hosts the web-based my-page, which includes a chat ("talker") section, together with logout and
 * account deletion through KakaoAuthHelper. The logout menu item is shown or hidden by an
 * asynchronous token check. Logging out, whether chosen directly or after a deletion request, ends
 * in onLogoutResult, which closes the screen and broadcasts "logout" on "ACTION.PUBLIC". Bridge
 * calls let the page return a PNU to the caller (gotoMap) or clear stored messages for a chat room
 * (roomOpened). Pausing and resuming tell the page to close and then reconnect its talker, and a
 * Volley queue owned by this activity sends the delete request.
 */
package kr.co.priralix.belrario;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.JavascriptInterface;
import android.widget.Toast;

import java.util.Locale;

import app.model2.MessageDatabase;

import com.android.volley.Request;
import com.android.volley.RequestQueue;

import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import kotlin.Unit;

import org.json.JSONException;
import org.json.JSONObject;

public class MyPageActivity extends WebActivity
{

    private RequestQueue requestQueue;

    void logout ()
    {
        // onLogoutResult runs whether or not the unlink succeeded; only its toast message differs.
        KakaoAuthHelper.INSTANCE.unlink(logoutResult -> this.onLogoutResult(logoutResult));
    }

    @Override
    public boolean onCreateOptionsMenu (Menu menu)
    {
        this.getMenuInflater().inflate(R.menu.mypage, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu (Menu menu)
    {
        // The token check answers later, so true is returned right away and the logout item's
        // visibility changes once the callback runs.
        KakaoAuthHelper.INSTANCE.isTokenValid(given -> this.updateLogoutMenu(menu, given));
        return true;
    }

    @Override
    protected void onCreate (Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        this.requestQueue = Volley.newRequestQueue(this);

    }

    @Override
    protected void onDestroy ()
    {
        // The queue is created in onCreate and stopped here, before the base class tears down.
        this.requestQueue.stop();
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected (MenuItem item)
    {
        if (item.getItemId() == R.id.action_logout)
        {
            MaterialAlertDialogBuilder b = new MaterialAlertDialogBuilder(this, R.style.AlterDialogTheme);
            b.setTitle("로그아웃");
            b.setMessage("로그아웃 후 마이페이지를 닫습니다.\n로그아웃 하시겠습니까?");
            b.setCancelable(false);
            b.setPositiveButton("로그아웃", (dialog, which) -> this.onLogoutConfirmed(dialog, which));
            // A null listener only dismisses the dialog.
            b.setNegativeButton("취소", null);
            // The neutral button does not delete anything; it opens a second confirmation dialog.
            b.setNeutralButton("계정삭제", (dialog, which) -> this.onDeleteAccountSelected(dialog, which));
            b.show();
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void loadStartUrl ()
    {
        final String balias = "&talker=true";
        final long userid = this.getIntent().getLongExtra("UID", 0);

        // Example: UID 7 gives "<myPageUrl>?userid=7&talker=true"; a missing UID is sent as 0.
        String req = String.format(Locale.getDefault(), "%s?userid=%d" + balias, SecretConstants.myPageUrl, userid);

        this.syncCookies(req);
        this.webView.loadUrl(req);
    }

    private void setMenuItemVisible (Menu m, int id, boolean enabled)
    {
        MenuItem i = m.findItem(id);

        // The menu may not contain the item, so a missing item is skipped.
        if (i != null)
            i.setVisible(enabled);
    }

    private void showDeleteAccountDialog ()
    {
        MaterialAlertDialogBuilder b = new MaterialAlertDialogBuilder(this, R.style.AlterDialogTheme);
        b.setTitle("계정삭제");
        b.setMessage("계정을 삭제하고 로그아웃합니다.\n계정을 삭제하시겠습니까?");
        b.setCancelable(false);
        b.setPositiveButton("계정삭제", (dialog, which) -> this.onDeleteAccountConfirmed(dialog, which));
        b.setNegativeButton("취소", null);
        b.show();
    }

    private void deleteAccount ()
    {
        // The Long from the callback is used as the user id in onDeleteAccountResult; a value of 0
        // or less leads to no request and no logout.
        KakaoAuthHelper.INSTANCE.getTokenExpiry(result -> this.onDeleteAccountResult(result));
    }

    @Override
    @JavascriptInterface
    public void gotoMap (String params)
    {
        try
        {
            // A map://localhost?pnu= link hands over the bare PNU, the page's bridge call a JSON object.
            final JSONObject o = params.startsWith("{") ? new JSONObject(params) : new JSONObject().put("pnu", params);

            // A JSON object without "pnu" is ignored and the screen stays open; malformed JSON is
            // only logged.
            if (o.has("pnu"))
            {
                final String p = o.getString("pnu");
                Intent i = new Intent();
                i.putExtra("PNU", p);
                this.setResult(RESULT_OK, i);
                this.finish();
            }
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
    }

    @JavascriptInterface
    public void setPromotionLicense (String license)
    {
    }

    @JavascriptInterface
    public void roomOpened (String params)
    {
        try
        {
            final JSONObject o = new JSONObject(params);

            if (o.has("room"))
            {
                final String r = o.getString("room");

                // try-with-resources closes the database once this room's messages are deleted.
                try (MessageDatabase db = new MessageDatabase(this))
                {
                    db.deleteMessagesForRoom(r);
                }

                // The "update.menus" broadcast is sent only after a "room" key was handled, so
                // listeners can refresh against the cleared data.
                Intent u = new Intent("ACTION.PUBLIC");
                u.putExtra("ACTION", "update.menus");
                LocalBroadcastManager.getInstance(this).sendBroadcast(u);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    @Override
    protected void onPause ()
    {
        // The page is told to close its talker before the activity pauses; onResume reconnects it
        // after the activity has resumed.
        this.webView.loadUrl("javascript:closeTalker();");
        super.onPause();
    }

    @Override
    protected void onResume ()
    {
        super.onResume();
        this.webView.loadUrl("javascript:reconnectTalker();");
    }

    private Unit onDeleteAccountResult (Long result)
    {
        final long u = result;

        if (u > 0)
        {
            final String u_s = u + "";
            String url = String.format("%s?userid=%s", SecretConstants.deleteAccountUrl, u_s);
            // With null listeners the response and any error are ignored.
            StringRequest r = new StringRequest(Request.Method.DELETE, url, null, null);
            this.requestQueue.add(r);
            // Logout starts right after the request is queued, without waiting for the server's
            // answer.
            this.logout();
        }

        return Unit.INSTANCE;
    }

    private void onDeleteAccountSelected (DialogInterface dialog, int which)
    {
        this.showDeleteAccountDialog();
    }

    private void onDeleteAccountConfirmed (DialogInterface dialog, int which)
    {
        this.deleteAccount();
    }
    private void onLogoutConfirmed (DialogInterface dialog, int which)
    {
        this.logout();
    }

    private Unit onLogoutResult (Boolean result)
    {
        final int d = Toast.LENGTH_LONG;
        final String m = result ? "로그아웃 성공" : "로그아웃 실패";

        // The screen closes and "logout" is broadcast whatever the result; only the toast text
        // reflects success or failure.
        this.finish();
        Intent u = new Intent("ACTION.PUBLIC");
        u.putExtra("ACTION", "logout");
        LocalBroadcastManager.getInstance(this).sendBroadcast(u);

        Toast.makeText(this, m, d).show();

        return Unit.INSTANCE;
    }

    private Unit updateLogoutMenu (Menu m, Boolean result)
    {
        // Shows the logout item only when the token check reported true.
        this.setMenuItemVisible(m, R.id.action_logout, result);
        return Unit.INSTANCE;
    }

}
