/*
 * Stores per-event statistics rows in one SQLite table and reads them back as StatisticsEvent
 * objects or as string maps. createEvent chooses insert or update by looking up the event id, and
 * updates match on event id, not row id. Each method that touches the database gets its own handle
 * from the helper and closes it in finally, so no connection stays open between calls. A schema
 * version change drops the table and recreates it. The map readers turn the three timestamps from
 * milliseconds into seconds, and getReadyEventsAsMap adds a Monday-first weekday number.
 */
package com.ixberio.roomdisplay.v5.library.statistics;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.ixberio.roomdisplay.v4.library.calendar.CalendarEvent;
import com.ixberio.roomdisplay.v4.library.information.InformationHandler;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class StatisticsDBHelper 
extends SQLiteOpenHelper{

	private static final String LOG = "StatisticsDBHelper";
	
	/**
	 * These column names are public and also serve as the keys of the maps returned by the AsMap
	 * methods.
	 */
	public static final String ROWID = "row_id";
	public static final String UNITID = "unit_id";
	public static final String EVENTID = "event_id";
	public static final String TIMESTAMP = "timestamp";
	public static final String TIMESTAMP_BEGIN = "timestamp_begin";
	public static final String TIMESTAMP_END = "timestamp_end";
	public static final String EVENTEXTENDED = "event_extended";
	public static final String EVENTCANCELED = "event_canceled";
	public static final String EVENTEXPIRED = "event_expired";
	
	/**
	 * DAY is not a table column, only an extra map key that getReadyEventsAsMap adds.
	 */
	public static final String DAY = "day";
	
	/**
	 * Raising this number makes onUpgrade run on existing databases, which discards every stored
	 * statistics row.
	 */
	private static final int DATABASE_VERSION = 3;
	private static final String DATABASE_NAME = "eventsDatabase";
	private static final String TABLE_EVENTS = "goget_statistics";
	
	/**
	 * row_id is INTEGER PRIMARY KEY, so SQLite assigns it on insert. event_id has no unique
	 * constraint, so it stays unique only through the check in createEvent.
	 */
	private static final String CREATE_TABLE_EVENTS = "CREATE TABLE " + TABLE_EVENTS + "(" + ROWID + " INTEGER PRIMARY KEY,"  
			+ UNITID + " TEXT,"
			+ EVENTID + " TEXT,"
			+ TIMESTAMP + " INTEGER,"
			+ TIMESTAMP_BEGIN + " INTEGER,"
			+ TIMESTAMP_END + " INTEGER,"
			+ EVENTEXTENDED + " INTEGER,"
			+ EVENTCANCELED + " INTEGER,"
			+ EVENTEXPIRED + " INTEGER" + ")";
	
	private static final String SELECT_ALL_EVENTS = "SELECT * FROM " + TABLE_EVENTS;
	/**
	 * Selects rows whose end time is below the bound value. getReadyEventsAsMap binds the current
	 * time, so an event ending at 5000 ms is returned when now is 6000 ms, and one ending at 7000
	 * ms is not.
	 */
	private static final String SELECT_ALL_VALID_EVENTS = "SELECT * FROM " + TABLE_EVENTS + " WHERE " + TIMESTAMP_END + " < ?";
	
	private static final String SELECT_SINGEL_QUERY = "SELECT * FROM " + TABLE_EVENTS + " WHERE " + ROWID + " = ?";
	/**
	 * Only the row count of this query is used, so selecting the constant 1 is enough.
	 */
	private static final String QUERY_EXIST = "SELECT 1 FROM " + TABLE_EVENTS + " WHERE " + EVENTID + " = ? ";
	
	public StatisticsDBHelper(Context context)
	{
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) 
	{
		db.execSQL(CREATE_TABLE_EVENTS);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) 
	{
		// The table is dropped whatever oldVersion and newVersion are, so stored rows do not
		// survive an upgrade.
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_EVENTS);
		onCreate(db);
	}
	

	/* CRUD OPERERATIONS */
	
	private boolean eventExists(StatisticsEvent event)
	{
		// Any failure is logged and reported as false, which sends createEvent down the insert
		// path.
		boolean exists = false;
		Cursor c = null;
		SQLiteDatabase db = this.getReadableDatabase();
		
		try
  		{
			c = db.rawQuery(QUERY_EXIST, new String[]{event.getEventId()});
			if (c.getCount() > 0)
			{
				exists = true;
			}
        } 
  		catch (Throwable e) 
        {
  			InformationHandler.logException(null, LOG, "eventExists", e);
        }
        finally
        {
        	if (c != null)
            {
            	c.close();
            }
            // Closing here means the insert or update that follows in createEvent opens a new
            // handle.
            if ((db != null) && db.isOpen())
            {
            	db.close();
            }
        }
		
		return (exists);
	}
	
	/**
	 * Upserts keyed on event id. It returns the new row id from insert, or the count of rows
	 * changed from update, or -1 when an update fails. A result of 1 can therefore mean row id 1
	 * or one updated row.
	 */
	public long createEvent(StatisticsEvent event)
	{
		if (eventExists(event) == false)
		{
			return (insertEvent(event));
		}
		else
		{
			return (updateEvent(event));
		}
	}
	
	private long insertEvent(StatisticsEvent event)
	{
		SQLiteDatabase db = this.getWritableDatabase();
		// SQLiteDatabase.insert returns -1 on failure without throwing, so the starting value of 1
		// is returned only if insert is never reached.
		long returnValue = 1;

		try
  		{
			ContentValues values = new ContentValues();
			values.put(UNITID, event.getUnitId());
			values.put(EVENTID, event.getEventId());
			// TIMESTAMP records the moment of the first insert. updateEvent never writes it, and
			// getReadyEventsAsMap takes the weekday from it.
			values.put(TIMESTAMP, System.currentTimeMillis());
			values.put(TIMESTAMP_BEGIN, event.getTimestampBegin());
			values.put(TIMESTAMP_END, event.getTimestampEnd());
			values.put(EVENTEXTENDED, event.getEventExtended());
			values.put(EVENTCANCELED, event.getEventCanceled());
			values.put(EVENTEXPIRED, event.getEventExpired());
			returnValue = db.insert(TABLE_EVENTS, null, values);
        } 
  		catch (Throwable e) 
        {
  			InformationHandler.logException(null, LOG, "insertEvent", e);
  			// The handle is closed before falling back to updateEvent, which gets its own writable
  			// handle. If the insert throws, the result becomes that of the update.
  			if ((db != null) && (db.isOpen()))
  			{
  				db.close();
  			}
  			returnValue = updateEvent(event);
        }
        finally
        {
            if ((db != null) && (db.isOpen()))
            {
            	db.close();
            }
        }
		return (returnValue);
	}
	
	private long updateEvent(StatisticsEvent event)
	{
		SQLiteDatabase db = this.getWritableDatabase();
		long returnValue = -1;
		
		try
  		{
			// Every row with this event id is changed, and the count returned is the number of
			// matching rows.
			String updateQuery = EVENTID + " = ?";
			String[] updateArgs = new String[]{event.getEventId()};
			
			ContentValues values = new ContentValues();
			values.put(EVENTID, event.getEventId());
			values.put(TIMESTAMP_BEGIN, event.getTimestampBegin());
			values.put(TIMESTAMP_END, event.getTimestampEnd());
			// Flags are written only when non-zero, so an update never clears a flag set earlier.
			// For example, a stored extended value of 1 stays 1 when the update carries 0. unit_id
			// is not touched either.
			if (event.getEventExtended() != 0)
			{
				values.put(EVENTEXTENDED, event.getEventExtended());
			}
			if (event.getEventExpired() != 0)
			{
				values.put(EVENTEXPIRED, event.getEventExpired());
			}
			if (event.getEventCanceled() != 0)
			{
				values.put(EVENTCANCELED, event.getEventCanceled());
			}
			returnValue = db.update(TABLE_EVENTS, values, updateQuery, updateArgs);
  		}
		catch (Throwable e) 
	    {
			InformationHandler.logException(null, LOG, "updateEvent", e);
		}
	    finally
	    {
	    	if ((db != null) && (db.isOpen()))
            {
            	db.close();
            }
	    }
		return returnValue;
	}
	
	public StatisticsEvent getEvent(long row_id)
	{
		SQLiteDatabase db = this.getWritableDatabase();
		StatisticsEvent event = null;
		Cursor c = null;
		
		try
  		{
			// The row id is bound as text. The method returns null when no row matches or the
			// query fails.
			c = db.rawQuery(SELECT_SINGEL_QUERY, new String[]{Long.toString(row_id)});
						
			if (c != null)
			{
				if (c.moveToFirst())
				{
					event = new StatisticsEvent();
					event.setRowId(c.getLong(c.getColumnIndex(ROWID)));
					event.setUnitId(c.getString(c.getColumnIndex(UNITID)));
					event.setEventId(c.getString(c.getColumnIndex(EVENTID)));
					event.setTimestamp(c.getLong(c.getColumnIndex(TIMESTAMP)));
					event.setTimestampBegin(c.getLong(c.getColumnIndex(TIMESTAMP_BEGIN)));
					event.setTimestampEnd(c.getLong(c.getColumnIndex(TIMESTAMP_END)));
					event.setEventExtended(c.getInt(c.getColumnIndex(EVENTEXTENDED)));
					event.setEventCanceled(c.getInt(c.getColumnIndex(EVENTCANCELED)));
					event.setEventExpired(c.getInt(c.getColumnIndex(EVENTEXPIRED)));
		        }
			}
        } 
  		catch (Throwable e) 
        {
  			InformationHandler.logException(null, LOG, "getEvent", e);
        }
        finally
        {
            if (c != null)
            {
            	c.close();
            }
            if ((db != null) && db.isOpen())
            {
            	db.close();
            }
        }
		
        return (event);
	}
	/**
	 * Returns every row in table order. On an empty table or an immediate failure the list is
	 * empty, and a failure partway through leaves the rows read so far.
	 */
	public ArrayList<StatisticsEvent> getAllEvents() 
	{
		SQLiteDatabase db = this.getWritableDatabase();
		ArrayList<StatisticsEvent> events = new ArrayList<StatisticsEvent>();
		Cursor c = null;
		
		try
  		{
			c = db.rawQuery(SELECT_ALL_EVENTS , null);
			if (c.moveToFirst()) 
	        {
	            do 
	            {
	                StatisticsEvent event = new StatisticsEvent();
					event.setRowId(c.getLong(c.getColumnIndex(ROWID)));
					event.setUnitId(c.getString(c.getColumnIndex(UNITID)));
					event.setEventId(c.getString(c.getColumnIndex(EVENTID)));
					event.setTimestamp(c.getLong(c.getColumnIndex(TIMESTAMP)));
					event.setTimestampBegin(c.getLong(c.getColumnIndex(TIMESTAMP_BEGIN)));
					event.setTimestampEnd(c.getLong(c.getColumnIndex(TIMESTAMP_END)));
					event.setEventExtended(c.getInt(c.getColumnIndex(EVENTEXTENDED)));
					event.setEventCanceled(c.getInt(c.getColumnIndex(EVENTCANCELED)));
					event.setEventExpired(c.getInt(c.getColumnIndex(EVENTEXPIRED)));
	                events.add(event);
	            } 
	            while (c.moveToNext());
	        }
        } 
  		catch (Throwable e) 
        {
  			InformationHandler.logException(null, LOG, "getAllEvents", e);
        }
        finally
        {
            if (c != null)
            {
            	c.close();
            }
            if ((db != null) && db.isOpen())
            {
            	db.close();
            }
        }
		
		return events;
	}
	/**
	 * Values are text. Timestamps are integer-divided by 1000, so 12345678 ms becomes "12345".
	 * Flags are read with getString, so a stored 1 becomes "1" and a NULL column becomes null.
	 */
	public ArrayList<HashMap<String, String>> getAllEventsAsMap()
	{
		/* db */
    	SQLiteDatabase db = this.getWritableDatabase();
    	
    	/* db cursor and ArrayList */
    	Cursor cursor = null;
    	ArrayList<HashMap<String, String>> events = new ArrayList<HashMap<String, String>>();
    	
    	try 
    	{	
    		// Select All Query
    		cursor = db.rawQuery(SELECT_ALL_EVENTS, null);
    		
    		// Loops through all rows and adds them to list
    		if (cursor.moveToFirst()) 
    		{
    			do 
    			{
    				/* Map */
    				HashMap<String, String> event = new HashMap<String, String>();
    				event.put(ROWID, cursor.getString(cursor.getColumnIndex(ROWID)));
    				event.put(UNITID, cursor.getString(cursor.getColumnIndex(UNITID)));
    				event.put(EVENTID, cursor.getString(cursor.getColumnIndex(EVENTID)));
    				event.put(TIMESTAMP, Long.toString(cursor.getLong(cursor.getColumnIndex(TIMESTAMP)) / 1000));
    				event.put(TIMESTAMP_BEGIN, Long.toString(cursor.getLong(cursor.getColumnIndex(TIMESTAMP_BEGIN)) / 1000));
    				event.put(TIMESTAMP_END, Long.toString(cursor.getLong(cursor.getColumnIndex(TIMESTAMP_END)) / 1000));
    				event.put(EVENTEXTENDED, cursor.getString(cursor.getColumnIndex(EVENTEXTENDED)));
    				event.put(EVENTCANCELED, cursor.getString(cursor.getColumnIndex(EVENTCANCELED)));
    				event.put(EVENTEXPIRED, cursor.getString(cursor.getColumnIndex(EVENTEXPIRED)));
    				
    				/* Adding the map */
    				events.add(event);
    			} 
    			while (cursor.moveToNext());
    			
    		}
    		
    	} 
    	catch (Throwable e) 
    	{
    		InformationHandler.logException(null, LOG, "getAllEventsAsMap", e);
    	} 
    	finally
    	{
    		if (cursor != null)
    		{
    			cursor.close();
    		}
    		// Unlike the other methods, this closes the handle without checking isOpen.
    		db.close();
    	}
    	
    	return events;
	}
	public ArrayList<HashMap<String, String>> getReadyEventsAsMap()
	{
		/* db */
    	SQLiteDatabase db = this.getWritableDatabase();
    	
    	/* db cursor and ArrayList */
    	Cursor cursor = null;
    	ArrayList<HashMap<String, String>> events = new ArrayList<HashMap<String, String>>();
    	
    	try 
    	{	
    		// The current time in milliseconds is bound as the upper limit on the end time, so
    		// only events that have already ended are returned.
    		cursor = db.rawQuery(SELECT_ALL_VALID_EVENTS, new String[]{Long.toString(System.currentTimeMillis())});
    		
    		// Loops through all rows and adds them to list
    		if (cursor.moveToFirst()) 
    		{
    			do 
    			{
    				/* Map */
    				HashMap<String, String> event = new HashMap<String, String>();
    				event.put(ROWID, cursor.getString(cursor.getColumnIndex(ROWID)));
    				event.put(UNITID, cursor.getString(cursor.getColumnIndex(UNITID)));
    				event.put(EVENTID, cursor.getString(cursor.getColumnIndex(EVENTID)));
    				event.put(TIMESTAMP, Long.toString(cursor.getLong(cursor.getColumnIndex(TIMESTAMP)) / 1000));
    				event.put(TIMESTAMP_BEGIN, Long.toString(cursor.getLong(cursor.getColumnIndex(TIMESTAMP_BEGIN)) / 1000));
    				event.put(TIMESTAMP_END, Long.toString(cursor.getLong(cursor.getColumnIndex(TIMESTAMP_END)) / 1000));
    				event.put(EVENTEXTENDED, cursor.getString(cursor.getColumnIndex(EVENTEXTENDED)));
    				event.put(EVENTCANCELED, cursor.getString(cursor.getColumnIndex(EVENTCANCELED)));
    				event.put(EVENTEXPIRED, cursor.getString(cursor.getColumnIndex(EVENTEXPIRED)));
    				
    				// The weekday comes from the insertion timestamp, not the event begin, and is
    				// read in the device's default time zone through Calendar.getInstance.
    				Calendar cal = Calendar.getInstance();
    				cal.setTimeInMillis(cursor.getLong(cursor.getColumnIndex(TIMESTAMP)));
    				final int day = switchDay(cal.get(Calendar.DAY_OF_WEEK));
    				event.put(DAY, Integer.toString(day));
    				
    				/* Adding the map */
    				events.add(event);
    			} 
    			while (cursor.moveToNext());
    			
    		}
    		
    	} 
    	catch (Throwable e) 
    	{
    		InformationHandler.logException(null, LOG, "getReadyEventsAsMap", e);
    	} 
    	finally
    	{
    		if (cursor != null)
    		{
    			cursor.close();
    		}
    		if ((db != null) && db.isOpen())
    		{
    			db.close();
    		}
    	}
    	
    	return events;
	}
	
	/**
	 * The parameter is matched against row_id, not event_id.
	 */
	public void deleteEvent(long eventId)
	{
		SQLiteDatabase db = this.getWritableDatabase();
		
		try
  		{
			db.delete(TABLE_EVENTS, ROWID
	                + " = ?", new String[] { String.valueOf(eventId) });
        } 
  		catch (Throwable e) 
        {
  			InformationHandler.logException(null, LOG, "deleteEvent", e);
        }
        finally
        {
            if ((db != null) && db.isOpen())
            {
            	db.close();
            }
        }
		
	}
	
	/**
	 * The id is used exactly as CalendarEvent returns it, without the hashing that
	 * StatisticsEvent.setEventId applies to ids of 63 or more characters.
	 */
	public void deleteEvent(CalendarEvent evt)
	{
		SQLiteDatabase db = this.getWritableDatabase();
		
		try
  		{
			int t = db.delete(TABLE_EVENTS, EVENTID
	                + " = ?", new String[] { evt.getEventID() });
			
			// t is the number of rows deleted, printed to standard output.
			System.out.println(t);
        } 
  		catch (Throwable e) 
        {
  			InformationHandler.logException(null, LOG, "deleteEvent", e);
        }
        finally
        {
            if ((db != null) && db.isOpen())
            {
            	db.close();
            }
        }
		
	}
	
	// Maps Calendar.DAY_OF_WEEK (Sunday = 1) to Monday = 1 ... Sunday = 7
	private int switchDay(final int day)
	{
		// For example, Calendar 1 gives 7 and 2 gives 1. Any value outside 1 to 7 falls through
		// and is returned unchanged.
		switch (day)
       	{
       		case 1:
       			return 7;
       		case 2:
       			return 1;
       		case 3:
       			return 2;
       		case 4:
       			return 3;
       		case 5:
       			return 4;
       		case 6:
       			return 5;
       		case 7:
       			return 6;
       	}
		return day;
	}
	
	/**
	 * Reads the whole table through getAllEventsAsMap and logs each key and value at verbose
	 * level. Within a row the order follows HashMap iteration, not column order.
	 */
	public void logAllEvents()
	{
		List<HashMap<String, String>> events = getAllEventsAsMap();
		for (int i = 0; i < events.size(); i++)
		{
			Map<String, String> evt = events.get(i);
			Iterator iterator = evt.entrySet().iterator();
			while (iterator.hasNext())
			{
				Map.Entry mEntry = (Map.Entry)iterator.next();  
			    Log.v(LOG, mEntry.getKey() + " - " +  mEntry.getValue());
			}
		}
	}
}
