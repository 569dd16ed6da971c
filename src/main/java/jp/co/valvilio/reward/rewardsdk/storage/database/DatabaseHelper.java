package jp.co.valvilio.reward.rewardsdk.storage.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Opens the SDK's database, creating the offline action table on first use.
 */
public class DatabaseHelper extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "rewardsdk.db";
    /**
     * Raising this runs onUpgrade, not onCreate, on existing installs, so the table keeps its old
     * columns unless onUpgrade changes them.
     */
    private static final int DATABASE_VERSION = 1;

    // Offline action table and its columns
    static final String TABLE_ACTION = "pending_action";
    static final String COLUMN_ID = "id";
    static final String COLUMN_NAME = "name";
    static final String COLUMN_DATE = "date";

    public DatabaseHelper(final Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(final SQLiteDatabase db) {
        // AUTOINCREMENT keeps ids growing, which ActionQueue's ordering by id relies on. Dates are
        // stored as milliseconds since the epoch.
        db.execSQL("CREATE TABLE " + TABLE_ACTION + " ("
                + COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + COLUMN_NAME + " TEXT NOT NULL, "
                + COLUMN_DATE + " INTEGER NOT NULL)");
    }

    @Override
    public void onUpgrade(final SQLiteDatabase db, final int oldVersion, final int newVersion) {
        // Only one version exists so far
    }
}
