/*
 * Shows the stored notification inbox and returns the payload of the tapped entry. The list loaded
 * from NotificationDatabase is shared by the activity and its adapter, so clearing it in place
 * updates the view. Tapping an entry deletes that entry from the database, copies every payload
 * key into the result Intent as a string extra, and finishes with RESULT_OK. The remove menu item
 * asks for confirmation and then empties both the list and the database.
 */
package kr.co.priralix.belrario;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Iterator;
import java.util.List;

import app.model2.NotificationDatabase;
import ui.BaseActivity;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import org.json.JSONException;

public class NotificationsActivity extends BaseActivity
{

    private ListView listView;
    ArrayAdapter<NotificationDatabase.Notification> adapter;
    private List<NotificationDatabase.Notification> notifications;

    private void loadNotifications ()
    {
        try (NotificationDatabase db = new NotificationDatabase(this))
        {
            this.notifications = db.getNotifications();

            // The "no notifications" view is only hidden here; whether it shows for an empty list
            // depends on the layout's default visibility.
            if (!this.notifications.isEmpty())
                this.findViewById(R.id.no_notifications).setVisibility(View.GONE);

            // The adapter holds the same list object as the field, which is what lets
            // clearNotifications empty the list without building a new adapter.
            this.adapter = new ArrayAdapter<NotificationDatabase.Notification>(this, R.layout.list_item_notification, R.id.item_title, this.notifications) {
                @Override
                public View getView (final int position, View convertView, ViewGroup parent)
                {
                    final View v = super.getView(position, convertView, parent);
                    final TextView t = v.findViewById(R.id.item_title);
                    final TextView b = v.findViewById(R.id.item_body);
                    // Each row fills the body view as well as the title, reading the entry at the
                    // same index from the shared list.
                    final NotificationDatabase.Notification n = notifications.get(position);

                    t.setText(n.title);
                    b.setText(n.body);

                    return v;
                }
            };

            this.listView.setAdapter(this.adapter);
            // The listener keeps the database object from this load and passes it to every click.
            this.listView.setOnItemClickListener(
                (adapterView, view, position, id) -> this.onNotificationClick(db, adapterView, view, position, id)
            );
        }
    }

    private void onNotificationClick (NotificationDatabase db, AdapterView<?> adapterView, View view, int position, long id)
    {
        final NotificationDatabase.Notification n = this.notifications.get(position);
        // The entry is deleted from storage but stays in the in-memory list, because the screen
        // finishes right after.
        db.deleteNotification(n.id);

        Intent intent = new Intent();
        // Example: the payload {"PNU":"123","type":"x"} becomes the extras PNU="123" and type="x".
        // A key whose value getString cannot read is skipped.
        Iterator<String> keys = n.payload.keys();

        while (keys.hasNext())
        {
            try
            {
                String k = keys.next();
                intent.putExtra(k, n.payload.getString(k));
            }
            catch (JSONException e) { }
        }

        this.setResult(RESULT_OK, intent);
        this.finish();
    }

    void clearNotifications ()
    {
        // The list is emptied first so notifyDataSetChanged redraws the now empty adapter, and
        // then the placeholder view is shown.
        this.notifications.clear();
        this.adapter.notifyDataSetChanged();
        this.findViewById(R.id.no_notifications).setVisibility(View.VISIBLE);

        // The database is emptied only after the screen already looks empty.
        try (NotificationDatabase db = new NotificationDatabase(this))
        {
            db.clearNotifications();
        }
    }

    private void onDeleteConfirmed (DialogInterface dialog, int which)
    {
        this.clearNotifications();
    }

    @Override
    protected void onCreate (Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_notifications);
        this.listView = this.findViewById(R.id.list);
        this.loadNotifications();
    }

    @Override
    public boolean onCreateOptionsMenu (Menu menu)
    {
        this.getMenuInflater().inflate(R.menu.notifications, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected (MenuItem item)
    {
        if (item.getItemId() == R.id.remove)
        {
            MaterialAlertDialogBuilder b = new MaterialAlertDialogBuilder(this, R.style.AlterDialogTheme);
            b.setTitle("알림삭제");
            b.setMessage("보관함을 비울까요?");
            // Not cancelable, so the dialog closes only through one of its two buttons.
            b.setCancelable(false);
            b.setPositiveButton("삭제", (dialog, which) -> this.onDeleteConfirmed(dialog, which));
            b.setNegativeButton("취소", null);
            b.show();
        }

        return super.onOptionsItemSelected(item);
    }

}
