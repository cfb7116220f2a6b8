/*
 * Stores event pins in a local SQLite table, adding one row per insert with the event id, the
 * event end time in milliseconds and an MCrypt.md5 hash of the pin. Every lookup opens the
 * database, runs the same select-by-event-id query, and closes the cursor and database in finally,
 * so each call stands alone. Errors are logged and become false or 0 results rather than
 * exceptions.
 */
package com.ixberio.roomdisplay.v4.library.pin;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.ixberio.roomdisplay.v4.library.calendar.CalendarEvent;
import com.ixberio.roomdisplay.v4.library.information.InformationHandler;
import com.ixberio.roomdisplay.v4.library.utils.MCrypt;

public class PinDBHelper extends SQLiteOpenHelper implements IPin{
	private static final String LOG = "PinDBHelper";

	private static final int DATABASE_VERSION = 1;

	private static final String DATABASE_NAME = "pinDatabase";
	private static final String TABLE_PINS = "goget_eventpins";

	public static final String ROWID = "row_id";
	public static final String EVENTID = "event_id";
	public static final String TIMESTAMP_END = "timestamp_end";
	public static final String PIN_NUMBER = "pin_number";

	/**
	 * Rows are keyed only by row_id, so nothing prevents several rows for the same event id.
	 */
	private static final String CREATE_TABLE_PINS = "CREATE TABLE " + TABLE_PINS
			+ "(" + ROWID + " INTEGER PRIMARY KEY," + EVENTID + " TEXT,"
			+ TIMESTAMP_END + " INTEGER," + PIN_NUMBER + " INTEGER" + ")";

	private static final String SELECT_EVENT_PIN = "SELECT * FROM " + TABLE_PINS + " WHERE " + EVENTID + " = ?";
	
	public PinDBHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(CREATE_TABLE_PINS);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Any version increase drops the table and recreates it, which discards all stored pins.
		if (oldVersion < newVersion) {
			db.execSQL("DROP TABLE IF EXISTS " + TABLE_PINS);
			onCreate(db);
		}
	}

	@Override
	public boolean isPinNull(CalendarEvent event) {
		return isPinNull(event.getEventID());
	}
	
	/**
	 * True when the event has no row, or when its stored hash equals the hash of an empty string,
	 * meaning a pin was inserted as "". Each call makes two separate database round trips.
	 */
	public boolean isPinNull(String eventID){
		if(!hasPin(eventID))
			return true;
		else
			if(checkPinMatch(eventID, ""))
				return true;
			else 
				return false;
		
	}

	@Override
	public boolean checkPin(CalendarEvent event, String aPin) {
		return checkPinMatch(event.getEventID(), aPin);
	}
	
	/**
	 * Hashes aPin and compares it with PIN_NUMBER of the first matching row only; with no row, or
	 * after an error, the result stays false.
	 */
	public boolean checkPinMatch(String eventID, String aPin) {
		SQLiteDatabase db = getWritableDatabase();
		Cursor c = null;
		boolean result = false;
		try {
			c = db.rawQuery(SELECT_EVENT_PIN, new String[] { eventID });

			if (c != null && c.moveToFirst()) {
				String currentPin = c.getString(c.getColumnIndex(PIN_NUMBER));
				if (currentPin.equals(MCrypt.md5(aPin)))
					result = true;
				else
					result = false;
			}
		} catch(Throwable e){
			InformationHandler.logException(null, LOG, "checkPinMatch", e);
		} finally {
			if (c != null)
				c.close();
			if (db != null && db.isOpen())
				db.close();
		}

		return result;
	}

	/**
	 * Same as hasPin
	 */
	public boolean bookedOnScreen(CalendarEvent event){
		return hasPin(event);
	}
	/**
	 * Same as hasPin
	 */
	public boolean bookedOnScreen(String eventID){
		return hasPin(eventID);
	}
	
	@Override
	public boolean hasPin(CalendarEvent event) {
		return hasPin(event.getEventID());
	}
	
	/**
	 * Counts the matching rows; an exception leaves rowCount at 0, so a failure reads as no pin.
	 */
	public boolean hasPin(String eventID){
		SQLiteDatabase db = getWritableDatabase();
		int rowCount = 0;
		Cursor c = null;
		boolean result = false;

		try {
			c = db.rawQuery(SELECT_EVENT_PIN, new String[] { eventID });

			rowCount = c.getCount();
		}  catch(Throwable e){
			InformationHandler.logException(null, LOG, "hasPin", e);
		} finally {
			if (c != null)
				c.close();
			if (db != null && db.isOpen())
				db.close();
		}

		if (rowCount > 0) {
			result = true;
		}

		return result;
	}

	@Override
	public long insertPin(CalendarEvent event, String aPin) {
		SQLiteDatabase db = getWritableDatabase();
		String eventID = event.getEventID();
		long start = 0;
		try {

			ContentValues values = new ContentValues();
			values.put(EVENTID, eventID);
			// A failure here, for example from getEnd(), is caught and the method returns 0.
			values.put(TIMESTAMP_END, event.getEnd().getTime());
			values.put(PIN_NUMBER, MCrypt.md5(aPin));

			// insert row
			start = db.insert(TABLE_PINS, null, values);

		} catch(Throwable e){
			InformationHandler.logException(null, LOG, "insertPin", e);
		} finally {
			if (db != null && db.isOpen())
				db.close();
		}

		// Returns the new row id, -1 if SQLite rejected the insert, or 0 if an exception was
		// thrown before insert returned.
		return start;
	}
}
