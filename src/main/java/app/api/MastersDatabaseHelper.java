/*
 * Opens the Masters3_new.DB SQLite file and reports whether it holds master data, meaning each of
 * the NseCurrencyContracts, Contracts, Securities and MCXContracts tables has at least one row.
 * onCreate and onUpgrade do nothing, so these four tables are not created here.
 */
package app.api;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class MastersDatabaseHelper extends SQLiteOpenHelper {
    public static MastersDatabaseHelper instance;

    public MastersDatabaseHelper(Context context) {
        super(context, "Masters3_new.DB", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int i, int i1) {

    }

    public boolean hasMasterData() {
        // Each table is only checked if the previous one has rows; on an error the last result is kept
        boolean hasData = false;
        SQLiteDatabase db = getReadableDatabase();
        try {
            Cursor cursor = db.rawQuery("Select NCCID from NseCurrencyContracts", null);
            hasData = cursor.getCount() > 0;
            cursor.close();
            if (hasData) {
                // Example: 3 currency contract rows followed by 0 Contracts rows give false, and
                // Securities and MCXContracts are never queried.
                cursor = db.rawQuery("Select NCNID from Contracts", null);
                hasData = cursor.getCount() > 0;
                cursor.close();
            }
            if (hasData) {
                cursor = db.rawQuery("Select SCID from Securities", null);
                hasData = cursor.getCount() > 0;
                cursor.close();
            }
            if (hasData) {
                cursor = db.rawQuery("Select MCID from MCXContracts", null);
                hasData = cursor.getCount() > 0;
                cursor.close();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        // Reached on both the success and the error path, because the catch falls through to this
        // line.
        db.close();

        return hasData;
    }
}
