/*
 * Keeps a SQLite log of PnuMessage and PnuNotification objects serialized to JSON with Gson. Each
 * row is tagged with a numeric type so loadObjects can turn it back into the right class.
 * saveObject replaces any earlier row with the same pnu and type, stamps the time, then runs a
 * trim statement from string resources. loadObjects returns the rows in descending id order. Both
 * methods catch and discard every exception.
 */
package app.model2;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import app.pnu.PnuMessage;
import app.pnu.PnuNotification;
import app.pnu.PnuObject;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import kr.co.priralix.belrario.R;

public class PnuObjectDatabase extends SQLiteOpenHelper {
    private final String tableName = "pnuobjects";
    private final String createTableSql;
    private final String dropTableSql;
    private final String trimSql;

    public PnuObjectDatabase(Context context) {
        super(context, "pnuobjects.database", null, 1);
        this.createTableSql = context.getString(R.string.database_create_pnuobjects_table_sql);
        this.dropTableSql = context.getString(R.string.database_drop_pnuobjects_table_sql);
        // The 256 is substituted into the format placeholder of the trim SQL resource.
        this.trimSql = context.getString(R.string.database_trim_pnuobjects_table_sql, 256);
    }

    public void saveObject(PnuObject obj) {
        if(obj != null) {
            try {
                Gson gson = new GsonBuilder().create();
                // Type codes are 1 for PnuMessage and 2 for PnuNotification; loadObjects relies on
                // the same mapping, so both must change together.
                int type = 0;
                String payload = null;
                ContentValues values = new ContentValues();
                if(obj instanceof PnuMessage) {
                    payload = gson.toJson(obj, PnuMessage.class);
                    type = 1;
                }
                else if(obj instanceof PnuNotification) {
                    payload = gson.toJson(obj, PnuNotification.class);
                    type = 2;
                }
                else {
                    // Any other subclass lands in the catch below, so nothing is written for it.
                    throw new InvalidParameterException("Unsupported type");
                }
                values.put("pnu", obj.pnu);
                values.put("type", type);
                values.put("payload", payload);
                values.put("ctime", System.currentTimeMillis());
                SQLiteDatabase db = this.getWritableDatabase();
                // Only the pnu is bound as a parameter; the type is an int and is formatted
                // straight into the clause.
                String where = String.format(Locale.getDefault(),"pnu=? and type=%d", type);
                // Deleting before the insert keeps one row per pnu and type from this method; a
                // repeat save re-inserts the object as a new row.
                db.delete(tableName, where, new String[]{String.valueOf(obj.pnu)});
                db.insert(tableName, null, values);
                // Trimming runs after every insert, with its limit fixed into trimSql at
                // construction.
                db.execSQL(trimSql);
            }
            catch (Exception ex) {
            }
        }
    }
    public List loadObjects() {
        List result = new ArrayList();
        Cursor cursor = null;
        try {
            SQLiteDatabase db = this.getReadableDatabase();
            String query = String.format("select * from %s order by id desc", tableName);
            cursor = db.rawQuery(query, null);
            Gson gson = new GsonBuilder().create();
            if (cursor.moveToFirst()) {
                while(!cursor.isAfterLast()) {
                    int type = cursor.getInt(cursor.getColumnIndex("type"));
                    String payload = cursor.getString(cursor.getColumnIndex("payload"));
                    PnuObject obj = null;
                    if(type == 1) {
                        obj = gson.fromJson(payload, PnuMessage.class);
                    }
                    else if(type == 2) {
                        obj = gson.fromJson(payload, PnuNotification.class);
                    }
                    else {
                        // An unknown type code lands in the catch below: the objects decoded
                        // before it are returned and the remaining rows are skipped.
                        throw new UnsupportedOperationException("Unsupported type");
                    }
                    result.add(obj);
                    cursor.moveToNext();
                }
            }
        }
        catch (Exception ex) {
        }
        finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return result;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(this.createTableSql);
    }
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Upgrading drops and recreates the table, discarding every saved object.
        db.execSQL(this.dropTableSql);
        this.onCreate(db);
    }
}
