package jp.co.valvilio.reward.rewardsdk.storage.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import jp.co.valvilio.reward.rewardsdk.storage.database.entity.PendingAction;

/**
 * The offline action queue: actions logged while offline, stored in the SDK's database in the
 * order they were logged. Each call opens the database and closes it again.
 */
public class ActionQueue {

    /**
     * @return the number of queued actions
     */
    public static long getCount(final Context context) {
        // A new helper and connection are opened on every call and closed in finally. No
        // connection is held between calls, but every call pays for an open.
        final SQLiteDatabase db = new DatabaseHelper(context).getReadableDatabase();
        try {
            return DatabaseUtils.queryNumEntries(db, DatabaseHelper.TABLE_ACTION);
        } finally {
            db.close();
        }
    }

    /**
     * @return every queued action, oldest first
     */
    public static List<PendingAction> getAll(final Context context) {
        final List<PendingAction> actions = new ArrayList<PendingAction>();
        final SQLiteDatabase db = new DatabaseHelper(context).getReadableDatabase();
        try {
            final Cursor cursor = db.query(DatabaseHelper.TABLE_ACTION,
                    new String[]{DatabaseHelper.COLUMN_ID, DatabaseHelper.COLUMN_NAME, DatabaseHelper.COLUMN_DATE},
                    null, null, null, null, DatabaseHelper.COLUMN_ID);
            try {
                while (cursor.moveToNext()) {
                    // The indexes follow the projection above: 0 is id, 1 is name, 2 is date in
                    // milliseconds.
                    actions.add(new PendingAction(cursor.getLong(0), cursor.getString(1),
                            new Date(cursor.getLong(2))));
                }
            } finally {
                cursor.close();
            }
        } finally {
            db.close();
        }
        return actions;
    }

    /**
     * An action counts only on the day it was logged: one queued on an earlier day is no longer
     * sent.
     *
     * @return true when the action was logged today
     */
    public static boolean isLoggable(final Context context, final PendingAction action) {
        // Compares year and day of year in the device's default time zone. For example, an action
        // logged at 23:59 and checked at 00:01 is no longer loggable. 31 December and 1 January
        // differ by year.
        final Calendar logged = Calendar.getInstance();
        logged.setTime(action.getDate());
        final Calendar now = Calendar.getInstance();
        return logged.get(Calendar.YEAR) == now.get(Calendar.YEAR)
                && logged.get(Calendar.DAY_OF_YEAR) == now.get(Calendar.DAY_OF_YEAR);
    }

    /**
     * Makes an action to queue; it is stored only by insert.
     *
     * @param name action code
     * @param date when the action was logged
     */
    public static PendingAction create(final Context context, final String name, final Date date) {
        // Id 0 marks an action that is not stored yet. insert ignores this id and the database
        // assigns one, so the returned object keeps 0.
        return new PendingAction(0, name, date);
    }

    /**
     * Stores the action at the end of the queue.
     */
    public static void insert(final Context context, final PendingAction action) {
        final ContentValues values = new ContentValues();
        values.put(DatabaseHelper.COLUMN_NAME, action.getName());
        // Both columns are NOT NULL. A null name fails the insert, which then returns -1 and
        // stores nothing. getDate must not be null.
        values.put(DatabaseHelper.COLUMN_DATE, action.getDate().getTime());
        final SQLiteDatabase db = new DatabaseHelper(context).getWritableDatabase();
        try {
            db.insert(DatabaseHelper.TABLE_ACTION, null, values);
        } finally {
            db.close();
        }
    }

    /**
     * Removes the queued action with the given id.
     */
    public static void delete(final Context context, final long id) {
        final SQLiteDatabase db = new DatabaseHelper(context).getWritableDatabase();
        try {
            // The id is bound as an argument. An id that is not in the table deletes nothing.
            db.delete(DatabaseHelper.TABLE_ACTION, DatabaseHelper.COLUMN_ID + " = ?",
                    new String[]{String.valueOf(id)});
        } finally {
            db.close();
        }
    }

    /**
     * Removes every queued action.
     */
    public static void clear(final Context context) {
        final SQLiteDatabase db = new DatabaseHelper(context).getWritableDatabase();
        try {
            // A null where clause removes every row. AUTOINCREMENT still keeps later ids above the
            // ones removed.
            db.delete(DatabaseHelper.TABLE_ACTION, null, null);
        } finally {
            db.close();
        }
    }
}
