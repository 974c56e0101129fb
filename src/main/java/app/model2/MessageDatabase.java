/*
 * Stores incoming message Bundles in a SQLite messages table. The room, title and body keys get
 * their own columns, and every other key is packed into a JSON payload column. The class can count
 * rows and delete all rows for one room, and it reads the table's create and drop SQL from string
 * resources.
 */
package app.model2;

import android.content.ContentValues;
import android.content.Context;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Bundle;

import kr.co.priralix.belrario.R;


import org.json.JSONException;
import org.json.JSONObject;

public class MessageDatabase extends SQLiteOpenHelper {
    private final String tableName = "messages";
    private final String createTableSql;
    private final String dropTableSql;

    public MessageDatabase(Context context) {
        super(context, "messages.database", null, 1);
        this.createTableSql = context.getString(R.string.database_create_messages_table_sql);
        this.dropTableSql = context.getString(R.string.database_drop_messages_table_sql);
    }

    /**
     * A null Bundle is ignored. Example: keys room, body and sender give room and body columns and
     * a payload holding only sender.
     */
    public void insertMessage(Bundle data) {
        if (data != null) {
            ContentValues contentValues = new ContentValues();
            JSONObject payload = new JSONObject();
            for (String key : data.keySet()) {
                try {
                    switch (key) {
                        case "room":
                            contentValues.put("room", data.getString(key));
                            break;
                        case "title":
                            contentValues.put("title", data.getString(key));
                            break;
                        case "body":
                            contentValues.put("body", data.getString(key));
                            break;
                        default:
                            // JSONObject.wrap converts Bundle values such as arrays and
                            // collections into JSON types; a JSONException here drops just this
                            // key and the loop goes on.
                            payload.put(key, JSONObject.wrap(data.get(key)));
                    }
                } catch (JSONException e) {
                }
            }
            if (payload.length() > 0) {
                contentValues.put("payload", payload.toString());
            }
            this.getWritableDatabase().insert("messages", null, contentValues);
        }
    }
    public long countMessages()  {
        SQLiteDatabase db = this.getReadableDatabase();
        return DatabaseUtils.queryNumEntries(db, tableName);
    }
    public void deleteMessagesForRoom(String room) {
        SQLiteDatabase db = this.getWritableDatabase();
        String where = "room=?";
        // A null room becomes the text null here, so it matches only rows whose room is that
        // string, not rows where room is SQL NULL.
        db.delete(tableName, where, new String[]{String.valueOf(room)});
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(this.createTableSql);
    }
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Upgrading drops the table first, so every stored message is lost.
        db.execSQL(this.dropTableSql);
        this.onCreate(db);
    }
}
