/*
 * Reads and writes the device's calendar provider for one selected calendar. Each constructor runs
 * setupUri first, which picks the provider URIs and the id column by SDK level; every later query
 * depends on those fields and on _isICS. getCalendars lists calendars, getEvents reads instances
 * over a window of days and filters them by each event's attendee rows, addEvent inserts and
 * deleteEvent removes by numeric id. Failures are logged through the GoGetActivity and come back
 * as partial or empty lists, null or false rather than being thrown.
 */
package com.ixberio.roomdisplay.v4.library.calendar;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.CalendarContract;

import com.ixberio.roomdisplay.v4.library.main.GoGetActivity;
import com.ixberio.roomdisplay.v4.library.observable.GenericObservable;
import com.ixberio.roomdisplay.v4.library.utils.CalendarUtils;
import com.ixberio.roomdisplay.v4.library.utils.ClockUtil;
import com.ixberio.v4.library.R;

import java.util.ArrayList;
import java.util.Date;
import java.util.TimeZone;

public class AndroidCalendarWorker implements ICalendarWorker
{
    private Uri _calendarURI;
    private Uri _eventsURI;
    private Uri _attendeesUri;
    private Uri _instancesUri;
    /**
     * Selection prefix, "Calendars._id=" or "calendar_id=", to which the calendar id is appended;
     * the column name depends on the SDK level.
     */
    private String _calendarIdField;
    private int _version;
    /**
     * Set only for SDK 14 and later. It switches column names between the CalendarContract
     * spellings, such as calendar_displayName and accessLevel, and the older displayName and
     * visibility.
     */
    private boolean _isICS = false;
    private String _calId = "none";
    private ContentResolver contentResolver;
    /**
     * Selected calendar, whose id drives getEvents, addEvent and checkSettings. The second
     * constructor leaves it null.
     */
    private Calendar _cal;
    private boolean _disableToast = false;
    private GenericObservable _observer;
    private GoGetActivity _main;

    /**
     * Restores the selected calendar id from preferences; the empty default leaves checkSettings
     * false, as "none", null and empty all count as unset.
     */
    public AndroidCalendarWorker(GoGetActivity main, Context context, SharedPreferences sharedPreferences, GenericObservable observer)
    {
        _main = main;
        _observer = observer;


        String android_id = context.getString(R.string.pref_v4_calendar_id);
        _calId = sharedPreferences.getString(android_id, "");
        // Only the id is known here, so the display name is empty.
        _cal = new Calendar(_calId, "");

        _main.addMessage("AndroidCalendarWorker:\nCalID: " + _calId + "\nCalendar Name: " + _cal.getDisplayName());

        setupUri(context);

        if(_observer != null)
        {
            _observer.triggerChanged();
        }
    }

    /**
     * Sets up provider access without selecting a calendar. That is enough for getCalendars, which
     * does not read _cal.
     */
    public AndroidCalendarWorker(GoGetActivity main, Context context, GenericObservable observer)
    {
        _main = main;
        _observer = observer;

        setupUri(context);

        if(_observer != null)
        {
            _observer.triggerChanged();
        }
    }

    private void setupUri(Context context)
    {
        contentResolver = context.getContentResolver();

        _version = Build.VERSION.SDK_INT;
        // Every SDK_INT value falls into exactly one branch, so all four URIs and the id field are
        // always set. For example, SDK 9 uses the com.android.calendar authority with
        // "Calendars._id=", SDK 12 uses the same authority with "calendar_id=", and SDK 14 and
        // above use the CalendarContract constants.
        if(_version <= 7)
        {
            // 1.x - 2.1
            _calendarIdField = "Calendars._id=";
            _calendarURI = Uri.parse("content://calendar" + "/calendars");
            _eventsURI  = Uri.parse("content://calendar" + "/events");
            _attendeesUri = Uri.parse("content://calendar" + "/attendees");
            _instancesUri = Uri.parse("content://calendar" + "/instances/when");
        }
        else if(_version > 7 && _version <= 10)
        {
            // 2.x
            _calendarIdField = "Calendars._id=";
            _calendarURI = Uri.parse("content://com.android.calendar" + "/calendars");
            _eventsURI  = Uri.parse("content://com.android.calendar" + "/events");
            _attendeesUri = Uri.parse("content://com.android.calendar" + "/attendees");
            _instancesUri = Uri.parse("content://com.android.calendar" + "/instances/when");
        }
        else if(_version > 10 && _version < 14)
        {
            // 3.x
            _calendarIdField = "calendar_id=";
            _calendarURI = Uri.parse("content://com.android.calendar" + "/calendars");
            _eventsURI = Uri.parse("content://com.android.calendar" + "/events");
            _attendeesUri = Uri.parse("content://com.android.calendar" + "/attendees");
            _instancesUri = Uri.parse("content://com.android.calendar" + "/instances/when");
        }
        else if(_version >= 14)
        {
            // 4.x (ICS) and later
            _calendarIdField = "calendar_id=";
            _calendarURI = CalendarContract.Calendars.CONTENT_URI;
            _eventsURI = CalendarContract.Events.CONTENT_URI;
            _attendeesUri = CalendarContract.Attendees.CONTENT_URI;
            _instancesUri = CalendarContract.Instances.CONTENT_URI;
            _isICS = true;
        }
    }

    public ArrayList<Calendar> getCalendars()
    {
        ArrayList<Calendar> result = new ArrayList<Calendar>();
        try
        {
            Cursor calendarCursor;
            // Rows are sorted by display name and read by position 0 and 1, so each projection
            // must keep id first and name second. If anything throws, including a null cursor, the
            // error is logged and the rows gathered so far are returned, possibly none.
            if(_isICS) calendarCursor = contentResolver.query(_calendarURI, new String[]{ "_id", "calendar_displayName"}, null, null, "calendar_displayName");
            else calendarCursor = contentResolver.query(_calendarURI, new String[]{ "_id", "displayName"}, null, null, "displayName");

            while (calendarCursor.moveToNext())
            {
                String id = calendarCursor.getString(0);
                String name = calendarCursor.getString(1);
                result.add(new Calendar(id, name));
            }
            calendarCursor.close();
        }
        catch (Exception ex)
        {
            _main.addLog(ex);
        }

        return result;
    }

    /**
     * Returns instances of the selected calendar that overlap the window from `from` over the
     * given number of days, sorted by begin, end, then title. Cancelled events, events the
     * device's own attendee declined and events ending exactly at `from` are left out. Private
     * events keep their times but lose their title.
     */
    public ArrayList<CalendarEvent> getEvents(Date from, int days)
    {
        _main.addLog("AndroidCalendarWorkers: getEvents: start: " + from.toString());

        ArrayList<CalendarEvent> result = new ArrayList<CalendarEvent>();
        try
        {
            Uri.Builder eventsUriBuilder = _instancesUri.buildUpon();
            // The instances URI takes the window as two appended millisecond values, start then
            // end.
            ContentUris.appendId(eventsUriBuilder, from.getTime());


            Date to = CalendarUtils.getNextDay(from, days);

            // One millisecond is taken off the boundary from CalendarUtils.getNextDay. This keeps
            // an event that starts exactly on that boundary out of the window.
            ContentUris.appendId(eventsUriBuilder, to.getTime() - 1);

            String[] projection;
            // Columns are read by position below, so both arrays keep the same order; only the
            // privacy column name differs.
            if(_isICS) projection = new String[]{"title", "begin", "end", "event_id", "eventStatus", "accessLevel", "allDay", "rrule"}; // ICS
            else projection = new String[]{"title", "begin", "end", "event_id", "eventStatus", "visibility", "allDay", "rrule"}; // 2.x -> 1.x

            // Restricts rows to the selected calendar by appending its id to the prefix chosen in
            // setupUri.
            Cursor eventCursor = contentResolver.query(eventsUriBuilder.build(), projection, _calendarIdField + _cal.getId(), null, "begin ASC, end ASC, title ASC");

            while (eventCursor.moveToNext())
            {
                // Each row has its own try, so a bad row is logged and skipped while the remaining
                // rows are still read.
                try
                {
                    Boolean attendeeDeclined = false;
                    CalendarEvent evt = new CalendarEvent();
                    String title = eventCursor.getString(0);
                    Date begin = new Date(eventCursor.getLong(1));
                    Date end = new Date(eventCursor.getLong(2));
                    String event_id = eventCursor.getString(3);
                    final String eventStatus = eventCursor.getString(4);
                    final String eventPrivate = eventCursor.getString(5);
                    final String allDay =  eventCursor.getString(6);
                    final String recurring = eventCursor.getString(7);

                    // Status 2 is the provider's cancelled value; such instances are skipped
                    // before any attendee lookup.
                    if(eventStatus != null && eventStatus.equals("2")) continue;
                    // Access level 2 is private, so the title is blanked while the slot still
                    // shows as booked.
                    if(eventPrivate.equals("2")) title = "";
                    // The attendee lookup has its own try, so a failure there only leaves the
                    // organizer unset and the event is still added.
                    try
                    {
                        final String[] attendeeProjection = {"attendeeName", "attendeeRelationship", "selfAttendeeStatus"};
                        Cursor attendeeCursor = contentResolver.query(_attendeesUri.buildUpon().build(), attendeeProjection, "Event_id=" + event_id, null, null);


                        // The loop stops at the first row that is either the device's own decline
                        // or the organizer, so later rows are not read.
                        while (attendeeCursor.moveToNext())
                        {
                            String attendeeName = attendeeCursor.getString(0);
                            String attendeeRelationship = attendeeCursor.getString(1);

                            // selfAttendeeStatus 2 means declined; the event is then dropped at
                            // the end.
                            if (attendeeCursor.getString(2).equals("2"))
                            {
                                attendeeDeclined = true;
                                break;
                            }

                            // Relationship "2" marks the organizer
                            if ((!_isICS && attendeeRelationship.equals("2")) || (_isICS && attendeeRelationship.equals("2")))
                            {
                                evt.setOrganizer(attendeeName);
                                break;
                            }
                        }

                        attendeeCursor.close();
                    }
                    catch (Exception e)
                    {
                        _main.addLog(e);
                    }

                    // Every instance of a repeating event shares one event_id. The id is therefore
                    // extended with the instance's start fields to keep instances apart: "REC-",
                    // the id, then the year offset, month, day, hour and minute joined together.
                    // Such ids are not numeric, so deleteEvent cannot parse them.
                    if(recurring != null)
                    {
                        String rec = "" + begin.getYear() + begin.getMonth() + begin.getDate() + begin.getHours() + begin.getMinutes();
                        event_id = "REC-" + event_id + "-" + rec;
                        _main.addLog("AndroidCalendarWorkers: getEvents: recurring meeting: " + event_id);
                    }

                    evt.setTitle(title);
                    // allDay is stored as 1 or 0; anything other than "1" counts as false.
                    evt.setAllDay(allDay.equals("1") ? true : false);
                    evt.setBegin(begin);
                    evt.setEnd(end);
                    evt.setEventID(event_id);

                    // Events whose end matches `from`, as judged by ClockUtil.isEqual, are
                    // dropped, so a meeting that finished right at the window start is not listed.
                    if(!attendeeDeclined && !ClockUtil.isEqual(end, from)) result.add(evt);
                }
                catch (Exception ex)
                {
                    _main.addLog(ex);
                }
            }
            eventCursor.close();
        }
        catch (Exception ex)
        {
            _main.addLog(ex);
        }

        _main.addLog("AndroidCalendarWorkers: getEvents: end: " + result.size());
        return result;
    }

    /**
     * Inserts the event into the selected calendar. It returns an empty string on success, or null
     * when the insert throws; the new row's id is not returned. An empty title becomes displayName
     * on SDK 14 and later, or a fixed text before that.
     */
    public String addEvent(CalendarEvent event, String displayName, String location)
    {
        _main.addLog("AndroidCalendarWorkers: addEvent");

        try
        {
            ContentValues values = new ContentValues();
            if (_isICS)
            {
                // The ICS branch also sends the device's default time zone, which CalendarContract
                // requires when inserting an event, and the location.
                values.put("eventTimezone", TimeZone.getDefault().getID() );
                values.put("calendar_id", getId());
                if(event.getTitle().equals("")) event.setTitle(displayName);
                values.put("title", event.getTitle());
                values.put("description", event.getDescription());
                values.put("dtstart", event.getBegin().getTime());
                values.put("dtend", event.getEnd().getTime());
                values.put("eventLocation", location);

                // Status 1 is the provider's confirmed value.
                values.put("eventStatus", 1);
            }
            else
            {
                values.put("calendar_id", getId());
                if(event.getTitle().equals("")) event.setTitle("Booked via Booking Kiosk Pro");
                values.put("title", event.getTitle());
                values.put("description", event.getDescription());
                values.put("dtstart", event.getBegin().getTime());
                values.put("dtend", event.getEnd().getTime());
                values.put("eventStatus", 1);
            }

            Uri.Builder eventsUriBuilder = _eventsURI.buildUpon();
            contentResolver.insert(eventsUriBuilder.build(), values);
        }
        catch (Exception ex)
        {
            _main.addLog(ex);
            return null;
        }

        return "";
    }

    public boolean updateEvent(CalendarEvent evt)
    {
        // No update is made; the result is always false.
        return false;
    }

    public boolean deleteEvent(CalendarEvent evt)
    {
        _main.addLog("AndroidCalendarWorkers: deleteEvent");

        boolean result = false;
        try
        {

            // Deletes by numeric event id and reports true only when exactly one row was removed.
            // A recurring id built in getEvents, starting with "REC-", fails Long.parseLong, is
            // logged, and gives false.
            Long id = Long.parseLong(evt.getEventID());
            Uri deleteEventUri = ContentUris.withAppendedId(_eventsURI , id);

            int rows = contentResolver.delete(deleteEventUri, null, null);
            if (rows == 1)
            {
                result = true;
            }
        }
        catch (Exception ex)
        {
            _main.addLog(ex);
        }

        return result;
    }

    /**
     * True unless the id is null, empty or "none".
     */
    public boolean checkSettings()
    {
        if(getId() != null && getId().length() > 0 && !getId().equals("none"))
        {
            return true;
        }
        return false;
    }

    public String checkConnection()
    {
        // An empty string means ready; otherwise the text is a message for display.
        if(checkSettings())
        {
            return "";
        }

        return "You have no selected calander!";
    }

    public void setObserver(GenericObservable observer)
    {
        _observer = observer;
    }

    private String getId(){return _cal.getId();}

    @Override
    public void muteToast(boolean disableToast)
    {
        _disableToast = disableToast;
    }

    /**
     * The interface's loading, watching, push and error members report an idle worker with no
     * errors. Every read here runs as a direct provider query when it is called.
     */
    @Override
    public void stopLoad(){}
    @Override
    public void doStartupLoad(){}
    @Override
    public boolean isLoading(){return false;}
    @Override
    public boolean isShouldWatch(){return false;}
    @Override
    public void setShouldWatch(boolean watch){}
    @Override
    public boolean isPush(){return false;}
    @Override
    public boolean hasErrors(){return false;}
    @Override
    public boolean isRunning(){return false;}
    @Override
    public String getError(){return null;}
    @Override
    public void killConnection(){}
}
