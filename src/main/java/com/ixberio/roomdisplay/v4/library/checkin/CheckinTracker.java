package com.ixberio.roomdisplay.v4.library.checkin;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.format.DateUtils;

import com.ixberio.roomdisplay.v4.library.calendar.CalendarEvent;
import com.ixberio.roomdisplay.v4.library.information.InformationHandler;

/**
 * SQLite store of per-event check-in state; each public call opens the database and closes it
 * before returning.
 */
public class CheckinTracker extends SQLiteOpenHelper {

    private static final int DATABASE_VERSION = 1;
    private static final String DATABASE_NAME = "CheckinDatabase";
    private static final String TABLE_CHECKIN = "checkin_table";
    private static final String LOG = "CheckinTracker";

    public static final String ROWID = "row_id";
    public static final String EVENTID = "event_id";
    public static final String IS_CHECKEDIN = "is_checkedin";
    public static final String TIMESTAMP_START = "timestamp_start";
    public static final String TIMESTAMP_END = "timestamp_end";

    /**
     * Matching is on the raw event ID, not the hashed key used by the handler's in-memory map.
     */
    private static final String SELECT_EVENT_CHECKIN = "SELECT * FROM " + TABLE_CHECKIN + " WHERE " + EVENTID + " = ?";

    private static final String CREATE_TABLE_CHECKIN = "CREATE TABLE "
            + TABLE_CHECKIN + "(" + ROWID
            + " INTEGER PRIMARY KEY,"
            + EVENTID + " TEXT,"
            + IS_CHECKEDIN + " INTEGER,"
            + TIMESTAMP_START + " INTEGER,"
            + TIMESTAMP_END + " INTEGER"
            + ")";

    public CheckinTracker(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(CREATE_TABLE_CHECKIN);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db,
                          int oldVersion, int newVersion) {
        // Any version increase drops the table and recreates it, losing all stored check-ins.
        if (oldVersion < newVersion) {
            db.execSQL("DROP TABLE IF EXISTS " + TABLE_CHECKIN);

            // create new table
            onCreate(db);
        }
    }

    public boolean isCheckedIn(CalendarEvent cev) {
        return isCheckedIn(cev.getEventID());
    }

    public synchronized boolean isCheckedIn(String eventid) {
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = null;
        boolean isCheckedIn = false;
        try {
            cursor = db.rawQuery(SELECT_EVENT_CHECKIN, new String[] {  eventid });
            // With duplicate rows for one event ID only the first row's flag is read; no row means
            // false.
            if (cursor != null && cursor.moveToFirst()) {
                isCheckedIn = (cursor.getInt(cursor.getColumnIndex(IS_CHECKEDIN)) == 1);
            }
        } catch(Throwable x) {
            // No reference to a main activity here, so null is passed.
            InformationHandler.logException(null, LOG, "isCheckedIn", x);
        } finally {
            if (cursor != null) {
                cursor.close();
            }

            // Close the database
            if (db != null && db.isOpen()) {
                db.close();
            }
        }
        return isCheckedIn;
    }

    public boolean isInDatabase(CalendarEvent cev) {
        return isInDatabase(cev.getEventID());
    }

    /**
     * True when at least one row exists, whatever its checked-in flag; errors are logged and yield
     * false.
     */
    public synchronized boolean isInDatabase(String eventid) {
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = null;
        int foundCount = 0;
        try {
            cursor = db.rawQuery(SELECT_EVENT_CHECKIN, new String[] {  eventid });
            foundCount = cursor.getCount();
        } catch(Throwable x) {
            // No reference to a main activity here, so null is passed.
            InformationHandler.logException(null, LOG, "isInDatabase", x);
        } finally {
            if (cursor != null) {
                cursor.close();
            }

            // Close the database
            if (db != null && db.isOpen()) {
                db.close();
            }
        }
        return foundCount > 0;
    }

    public long doCheckIn(CalendarEvent cev) {
        return doCheckIn(cev, true);
    }

    public synchronized long doCheckIn(CalendarEvent cev, boolean confirmed)
    {
        // Checks existence and then writes in separate database sessions, held under this
        // object's lock so concurrent callers cannot both insert a row for one event.
        if (isInDatabase(cev)) {
            // Check-In event already exists in the table, so commit an update instead
            return updateCheckInEvent(cev, confirmed);
        } else {
            // Check-In event is currently not available in the table, so commit an insert
            return insertCheckInEvent(cev, confirmed);
        }
    }

    private long updateCheckInEvent(CalendarEvent cev, boolean confirmed)
    {
        long rowId = 0;
        SQLiteDatabase db = this.getWritableDatabase();
        try {
            // Set the default parameters
            String whereClause = EVENTID + " = ?";
            String[] whereArgs = new String[] { cev.getEventID() };

            // Update the information to the table
            ContentValues values = new ContentValues();
            values.put(EVENTID, cev.getEventID());
            values.put(TIMESTAMP_START, cev.getBegin().getTime());
            values.put(TIMESTAMP_END, cev.getEnd().getTime());
            values.put(IS_CHECKEDIN, confirmed ? 1 : 0);
            // update returns the number of rows changed, not a row ID, so the value returned here
            // is a count.
            rowId = db.update(TABLE_CHECKIN, values, whereClause, whereArgs);
        } catch(Throwable x) {
            // No reference to a main activity here, so null is passed.
            InformationHandler.logException(null, LOG, "doCheckIn", x);
        } finally {
            // Close the database
            if (db != null && db.isOpen()) {
                db.close();
            }
        }
        return rowId;
    }

    private long insertCheckInEvent(CalendarEvent cev, boolean confirmed)
    {
        long rowId = 0;
        SQLiteDatabase db = this.getWritableDatabase();
        try {
            // Store the information into column values
            ContentValues values = new ContentValues();
            values.put(EVENTID, cev.getEventID());
            values.put(TIMESTAMP_START, cev.getBegin().getTime());
            values.put(TIMESTAMP_END, cev.getEnd().getTime());
            values.put(IS_CHECKEDIN, confirmed ? 1 : 0);

            // Insert the information into the DB
            rowId = db.insert(TABLE_CHECKIN, null, values);
        } catch(Throwable x) {
            // No reference to a main activity here, so null is passed.
            InformationHandler.logException(null, LOG, "doCheckIn", x);

            // If the insert throws, try an update once.
            if (db != null && db.isOpen()) {
                db.close();
            }
            // The database is closed before the retry because updateCheckInEvent opens and closes
            // its own handle.
            rowId = updateCheckInEvent(cev, confirmed);
        } finally {
            // Close the database
            if (db != null && db.isOpen()) {
                db.close();
            }
        }
        return rowId;
    }

    public synchronized void deleteOldCheckIns() {
        SQLiteDatabase db = this.getWritableDatabase();
        try {
            // Removes rows whose end time is more than seven days ago; for example, at now =
            // 1,000,000,000 ms the cutoff is 1,000,000,000 - 604,800,000 = 395,200,000.
            db.delete(TABLE_CHECKIN, TIMESTAMP_END + " < ?", new String[] { Long.toString(System.currentTimeMillis() - (7*DateUtils.DAY_IN_MILLIS)) });
        } catch(Throwable x) {
            // No reference to a main activity here, so null is passed.
            InformationHandler.logException(null, LOG, "deleteOldCheckIns", x);
        }

        // Close the database
        db.close();
    }
}
