/*
 * Checks PinDBHelper's PIN records under Robolectric: a PIN is stored per event id, checkPin
 * compares entered digits against it, and an empty PIN leaves a record with no PIN. It also reads
 * the database file directly to show that the row holds a digest instead of the digits.
 */
package com.ixberio.roomdisplay.v4.library.pin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.ixberio.roomdisplay.v4.library.calendar.CalendarEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Date;

/**
 * A plain Application replaces the manifest's application class, so only the database helper under
 * test runs.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PinDBHelperTest {

    @Test
    public void storesThePinAsMd5AndChecksIt() {
        Application app = RuntimeEnvironment.getApplication();
        PinDBHelper pins = new PinDBHelper(app);
        CalendarEvent locked = event("AAMkLocked");
        CalendarEvent open = event("AAMkOpen");
        // An event with no record at all counts as having a null PIN.
        assertTrue(pins.isPinNull(locked));

        pins.insertPin(locked, "1234");
        pins.insertPin(open, "");
        assertTrue(pins.hasPin(locked));
        assertFalse(pins.isPinNull(locked));
        assertTrue(pins.checkPin(locked, "1234"));
        assertFalse(pins.checkPin(locked, "4321"));
        // A meeting booked with an empty PIN is on record but has no PIN.
        assertTrue(pins.hasPin(open));
        assertTrue(pins.isPinNull(open));

        // Opens the pinDatabase file read-only to see what insertPin actually stored under the
        // event id, beyond what the helper reports.
        SQLiteDatabase db = SQLiteDatabase.openDatabase(app.getDatabasePath("pinDatabase").getPath(), null,
                SQLiteDatabase.OPEN_READONLY);
        Cursor c = db.rawQuery("SELECT pin_number FROM goget_eventpins WHERE event_id = ?", new String[] {"AAMkLocked"});
        assertTrue(c.moveToFirst());
        // The stored column must equal the fixed 32-hex-digit digest the test expects, not the
        // plain 1234.
        assertEquals("81dc9bdb52d04dc20036dbd8313ed055", c.getString(0));
        c.close();
        db.close();
    }

    /**
     * Only the id and an end time are set; the raw query shows that records are keyed by event_id.
     */
    private static CalendarEvent event(String id) {
        CalendarEvent event = new CalendarEvent();
        event.setEventID(id);
        event.setEnd(new Date());
        return event;
    }
}
