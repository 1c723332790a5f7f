/*
 * Stores values in a local SQLite database named DPR that has two tables: DPR holds one dpr string
 * per token, and API holds logged request records. saveDpr updates the row whose token matches, or
 * inserts one when none does. getDpr reads that value back and returns an empty string when no row
 * matches. Each method opens the database, does its work and closes it before returning.
 * getInstance hands out one shared helper, created on its first call with the context given then.
 */
package app.api;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DprDatabaseHelper extends SQLiteOpenHelper {
    public static DprDatabaseHelper instance;

    public static DprDatabaseHelper getInstance(Context context) {
        if (instance == null) instance = new DprDatabaseHelper(context);
        return instance;
    }

    public DprDatabaseHelper(Context context) {
        // Version 2 is the schema that onCreate builds directly; a database file at version 1 goes
        // through onUpgrade instead.
        super(context, "DPR", null, 2);

    }

    public void insertApiLog(String api, int status, String datetime, long apiTime, String request, String response) {
        SQLiteDatabase db;

        ContentValues cv = new ContentValues();
        cv.put("api", api);
        cv.put("status", status);
        cv.put("datetime", datetime);
        cv.put("apitime", apiTime);
        cv.put("request", request);
        cv.put("response", response);
        db = getWritableDatabase();
        db.insert("API", null, cv);
        db.close();
    }

    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {
        sqLiteDatabase.execSQL("CREATE TABLE DPR (token char,dpr char)");
        sqLiteDatabase.execSQL("CREATE TABLE API (api char,status int,datetime char,apitime long,request Char DEFAULT '',response Char DEFAULT '')");

    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int old, int newVersion) {
        // Any upgrade to a version above 1 adds the request and response columns, which brings an
        // older API table to the column set that onCreate makes.
        if (newVersion > 1) {
            sqLiteDatabase.execSQL("ALTER TABLE API ADD request Char DEFAULT ''");
            sqLiteDatabase.execSQL("ALTER TABLE API ADD response Char DEFAULT ''");

        }

    }

    public void saveDpr(String token, String dpr) {
        SQLiteDatabase db;

        ContentValues cv = new ContentValues();
        cv.put("token", token);
        cv.put("dpr", dpr);
        db = getWritableDatabase();
        Cursor cursor = db.rawQuery("Select dpr from DPR where token=?", new String[]{String.valueOf(token)});
        cursor.moveToFirst();
        // A row for this token already exists, so only its dpr is replaced; this keeps one row per
        // token.
        if (cursor.getCount() > 0) {
            db.execSQL("update DPR set dpr=? where token=?", new Object[]{String.valueOf(dpr), String.valueOf(token)});
        } else {
            db.insert("DPR", null, cv);
        }
        cursor.close();

        db.close();
    }

    public String getDpr(String token) {
        SQLiteDatabase db;
        db = getReadableDatabase();
        Cursor cursor = db.rawQuery("Select dpr from DPR where token=?", new String[]{String.valueOf(token)});
        cursor.moveToFirst();
        String dpr = "";
        if (cursor.getCount() > 0) {
            dpr = cursor.getString(cursor.getColumnIndex("dpr"));
        }
        cursor.close();
        db.close();
        return dpr;
    }
}
