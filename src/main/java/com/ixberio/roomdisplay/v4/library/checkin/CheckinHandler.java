/*
 * Tracks whether calendar events have been seen or checked in by pairing an in-memory approval map
 * with the SQLite-backed CheckinTracker. The constructor loads the pending settings from obscured
 * preferences and purges stale check-ins on a background thread. setMeetingSeen writes an
 * unconfirmed row and setApproved writes a confirmed row. isApproved answers from the map first
 * and falls back to the database, and isPending is its negation.
 */
package com.ixberio.roomdisplay.v4.library.checkin;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.ixberio.roomdisplay.v4.library.calendar.CalendarEvent;
import com.ixberio.roomdisplay.v4.library.information.InformationHandler;
import com.ixberio.roomdisplay.v4.library.main.IMainActivity;
import com.ixberio.roomdisplay.v4.library.settings.PreferenceWrapper;
import com.ixberio.roomdisplay.v4.library.utils.MCrypt;
import com.ixberio.v4.library.R;
import com.worxforus.android.ObscuredSharedPreferences;

import java.util.HashMap;

public class CheckinHandler {

    private SharedPreferences _prefs;
    private static final String TAG = "CheckinHandler";
    CheckinTracker _checkinTracker;
    private boolean _pendingEnabled;
    private int _pendingBefore;
    private int _pendingAfter;
    HashMap<String, Boolean> _confirmed = new HashMap<>();
    private IMainActivity _main;

    public CheckinHandler(Context context) {
        // The cast throws ClassCastException unless the context also implements IMainActivity; the
        // reference is kept for exception logging and for reading resource strings later.
        _main = (IMainActivity) context;
        _prefs = new ObscuredSharedPreferences(context, PreferenceManager.getDefaultSharedPreferences(context));
        _checkinTracker = new CheckinTracker(context);
        // Unset keys fall back to pending disabled and 15 for both the before and after values.
        _pendingEnabled = PreferenceWrapper.getBoolean(_prefs, context.getString(R.string.config_v4_pending_enabled), false);
        _pendingBefore = PreferenceWrapper.getInt(_prefs, context.getString(R.string.config_v4_pending_before), 15);
        _pendingAfter = PreferenceWrapper.getInt(_prefs, context.getString(R.string.config_v4_pending_after), 15);

        // Runs after _checkinTracker is assigned; any failure is logged instead of escaping the
        // constructor, and rows whose end is over seven days past are removed.
        new Thread(new Runnable(){
            public void run(){
                try {
                    _checkinTracker.deleteOldCheckIns();
                } catch(Throwable x) {
                    InformationHandler.logException(_main, TAG, "CheckinHandler", x);
                }
            }
        }).start();
    }

    /**
     * Inserts a row with is_checkedin 0, or resets an existing row to 0; an approval already held
     * in _confirmed still wins in isApproved.
     */
    public void setMeetingSeen(CalendarEvent text) {
        _checkinTracker.doCheckIn(text, false);
    }

    /**
     * True for any stored row, whether or not it was confirmed.
     */
    public boolean isMeetingSeen(CalendarEvent text) {
        return _checkinTracker.isInDatabase(text);
    }

    public void setApproved(CalendarEvent text)
    {
        // IDs longer than 64 characters are keyed by their MD5 hash, the same rule isApproved
        // applies, so both methods look up the same entry.
        _confirmed.put((text.getEventID().length() > 64 ? MCrypt.md5(text.getEventID()) : text.getEventID()),true);

        _checkinTracker.doCheckIn(text);

        new Thread(new Runnable(){
            public void run(){
                try {
                    _checkinTracker.deleteOldCheckIns();
                } catch(Throwable x) {
                    InformationHandler.logException(_main, TAG, "setApproved", x);
                }
            }
        }).start();
    }

    public boolean isApproved(CalendarEvent text) {
        // Only true is ever stored, so a map hit means approved; after a restart the map is empty
        // and the stored is_checkedin flag decides.
        if (_confirmed.containsKey((text.getEventID().length() > 64 ? MCrypt.md5(text.getEventID()) : text.getEventID())))
            return _confirmed.get((text.getEventID().length() > 64 ? MCrypt.md5(text.getEventID()) : text.getEventID()));

        return _checkinTracker.isCheckedIn(text);
    }

    /**
     * Ignores the pending settings, so callers must check getPendingEnabled themselves.
     */
    public boolean isPending(CalendarEvent text) {
        return !isApproved(text);
    }

    /**
     * Reads the preference on every call, so later changes show up, unlike the before and after
     * values cached at construction.
     */
    public boolean getPendingEnabled()
    {
        return PreferenceWrapper.getBoolean(_prefs, ((Context)_main).getString(R.string.config_v4_pending_enabled), false);
    }

    public int getPendingBefore() {
        return _pendingBefore;
    }
    public int getPendingAfter() {
        return _pendingAfter;
    }
}
