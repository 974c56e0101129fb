/*
 * Stores notification Bundles as rows in a SQLite table and reads them back as Notification
 * objects. insertNotification splits each Bundle into title and body columns plus a JSON payload
 * for every other key. getNotifications rebuilds each row into a Notification, parsing that
 * payload. The table SQL comes from string resources, and the helper creates the table on first
 * database access. Counting, deleting by id and deleting every row all act on the same table.
 */
package app.model2;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Bundle;

import kr.co.priralix.belrario.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class NotificationDatabase extends SQLiteOpenHelper {
    private final String tableName = "notifications";
    private final String createTableSql;
    private final String dropTableSql;

    /**
     * Schema version 1 is passed here; onUpgrade runs only once this number rises above the
     * version stored on the device.
     */
    public NotificationDatabase(Context context) {
        super(context, "notifications.database", null, 1);
        this.createTableSql = context.getString(R.string.database_create_notifications_table_sql);
        this.dropTableSql = context.getString(R.string.database_drop_notifications_table_sql);
    }

    /**
     * A null Bundle inserts nothing. Each key is handled in its own try, so a JSONException skips
     * that key alone. Example: keys title, body and id give title and body columns and a payload
     * holding only id; with only title and body, no payload is written.
     */
    public void insertNotification(Bundle data) {
        if (data != null) {
            ContentValues contentValues = new ContentValues();
            JSONObject payload = new JSONObject();
            for (String key : data.keySet()) {
                try {
                    switch (key) {
                        case "title":
                            contentValues.put("title", data.getString(key));
                            break;
                        case "body":
                            contentValues.put("body", data.getString(key));
                            break;
                        default:
                            payload.put(key, JSONObject.wrap(data.get(key)));
                    }
                } catch (JSONException e) {
                }
            }
            // An empty payload leaves the column out of the insert, which is why getNotifications
            // must accept a null payload.
            if (payload.length() > 0) {
                contentValues.put("payload", payload.toString());
            }
            this.getWritableDatabase().insert("notifications", null, contentValues);
        }
    }
    public long countNotifications()  {
        SQLiteDatabase db = this.getReadableDatabase();
        return DatabaseUtils.queryNumEntries(db, tableName);
    }
    /**
     * Deletes the rows whose id column equals id; an id with no matching row deletes nothing.
     */
    public void deleteNotification(int id) {
        SQLiteDatabase db = this.getWritableDatabase();
        String where = String.format("id=%d", id);
        db.delete(tableName, where, null);
    }
    public void clearNotifications() {
        SQLiteDatabase db = this.getWritableDatabase();
        // A null where clause deletes every row in the table.
        db.delete(tableName, null, null);
    }
    /**
     * Reads every row with no ORDER BY, so the order is whatever SQLite returns. A JSONException
     * from a stored payload ends the scan: rows already read are returned and later ones are not.
     */
    public List<Notification> getNotifications() {
        Cursor c = null;
        List<Notification> list = new ArrayList<>();
        try {
            SQLiteDatabase db = this.getReadableDatabase();
            c = db.rawQuery("select * from notifications", null);
            if (c.moveToFirst()) {
                while (!c.isAfterLast()) {
                    int id = c.getInt(c.getColumnIndex("id"));
                    String title = c.getString(c.getColumnIndex("title"));
                    String body = c.getString(c.getColumnIndex("body"));
                    String rawPayload = c.getString(c.getColumnIndex("payload"));
                    // A row stored with only a title and body has no payload.
                    JSONObject payload = rawPayload == null ? new JSONObject() : new JSONObject(rawPayload);
                    list.add(new Notification(id, title, body, payload));
                    c.moveToNext();
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return list;
    }

    /**
     * Plain holder for one row; when built by getNotifications its payload is never null.
     */
    public static class Notification {
        public int id;
        public String title;
        public String body;
        public JSONObject payload;

        public Notification(int id, String title, String body, JSONObject payload) {
            this.id = id;
            this.title = title;
            this.body = body;
            this.payload = payload;
        }
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(this.createTableSql);
    }
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Dropping before recreating discards every stored notification on upgrade.
        db.execSQL(this.dropTableSql);
        this.onCreate(db);
    }
}
