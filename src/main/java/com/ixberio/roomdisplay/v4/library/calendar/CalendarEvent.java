/*
 * Holds one calendar entry, either built empty and filled through setters or copied from an
 * Appointment. Setters normalise input: titles and organizers are trimmed, times are cut to whole
 * minutes, and a pin can be pulled from a source's JSON. equals compares the displayed fields so
 * two fetches of the same entry can be matched. Pin, source, organizer email, iCal id and the
 * attached Google Event take no part in that comparison.
 */
package com.ixberio.roomdisplay.v4.library.calendar;

import com.ixberio.roomdisplay.v4.library.utils.ClockUtil;
import com.google.api.services.calendar.model.Event;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.syterel.exchange.Appointment;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class CalendarEvent
{
    private String EventID;
    private String ChangeKey;
    private String Title;
    private Date Begin;
    private Date End;
    private String Organizer;
    private String Description;
    private String source;
    private Map<String, AttendeesStatus> _attendees;
    private Boolean AllDay;
    private String OrganizerEmail;
    private String pin;
    private String iCalID;
    private Event _googleEvent;
    private Boolean _isOnlineMeet;

    private ArrayList<JSONObject> _attendeeData;

    /**
     * String fields start empty rather than null, so equals and isQuickBooked can call equals on
     * them. EventID stays null until it is set.
     */
    public CalendarEvent()
    {
        Title = "";
        Organizer = "";
        Description = "";
        ChangeKey = "";
        source = "";
        AllDay = false;
        OrganizerEmail = "";
        source = "";
        pin = "";
        iCalID = "";
        _attendees = new HashMap<String, AttendeesStatus>();
    }

    /**
     * Private appointments get an empty title. If the organizer lookup throws, the error is
     * swallowed and Organizer stays null, as do organizer email, pin and source.
     */
    public CalendarEvent(Appointment appoint)
    {
        Description = "";
        _attendees = new HashMap<String, AttendeesStatus>();
        if (!appoint.isPrivate())
        {
            setTitle(appoint.getSubject());
        }
        else
        {
            setTitle("");
        }
        setChangeKey(appoint.getItemId().getChangeKey());
        setEventID(appoint.getItemId().getId());
        setAllDay(appoint.isAllDayEvent());
        setBegin(appoint.getStartTime());
        setEnd(appoint.getEndTime());
        try
        {
            setOrganizer(appoint.getOrganizer().getName());
        }
        catch (Exception ex)
        {
        }
    }

    public String getEventID()
    {
        return EventID;
    }

    public void setEventID(String evt)
    {
        EventID = evt;
    }

    public String getChangeKey()
    {
        return ChangeKey;
    }

    public void setChangeKey(String changeKey)
    {
        ChangeKey = changeKey;
    }

    public String getTitle()
    {
        return Title;
    }

    public void setTitle(String title)
    {
        // Null, empty and the literal text "null" all become ""; anything else is trimmed, so "
        // Standup " becomes "Standup".
        if (title == null || title.equals("null") || title.isEmpty())
        {
            title = "";
        }

        Title = title.trim();
    }

    public Date getBegin()
    {
        return Begin;
    }

    public void setBegin(Date begin)
    {
        // Rebuilds the date from its local-time fields, which copies it and drops seconds and
        // milliseconds; 10:15:42.500 is stored as 10:15:00.000.
        Begin = new Date(begin.getYear(), begin.getMonth(), begin.getDate(), begin.getHours(), begin.getMinutes());
    }

    public Date getEnd()
    {
        return End;
    }

    public void setEnd(Date end)
    {
        // Uses the same minute truncation as setBegin.
        End = new Date(end.getYear(), end.getMonth(), end.getDate(), end.getHours(), end.getMinutes());
    }

    public String getOrganizer()
    {
        return Organizer;
    }

    public void setOrganizer(String organizer)
    {
        // A null organizer is ignored and the previous value is kept.
        if (organizer != null)
        {
            Organizer = organizer.trim();
        }
    }

    public String getDescription()
    {
        return Description;
    }

    public void setDescription(String description)
    {
        Description = description.trim();
    }

    public String getSource()
    {
        return source;
    }

    public void setSource(String source)
    {
        this.source = source;
    }

    public Boolean getAllDay()
    {
        return AllDay;
    }

    public void setAllDay(Boolean allDay)
    {
        AllDay = allDay;
    }

    /**
     * Returns the keys of the map passed in, not this event's own map, in that map's iteration
     * order.
     */
    public ArrayList<String> getAttendeeEmails(Map<String, AttendeesStatus> map)
    {
        ArrayList<String> emails = new ArrayList<String>();

        for (String name : map.keySet())
        {
            emails.add(name);
        }

        return emails;
    }

    /**
     * Returns the live map, so changes made by callers alter this event.
     */
    public Map<String, AttendeesStatus> getAttendees()
    {
        return _attendees;
    }

    public void setAttendees(Map<String, AttendeesStatus> attendees)
    {
        _attendees = attendees;
    }

    @Override
    public boolean equals(Object obj)
    {
        Boolean equal = false;

        if (obj instanceof CalendarEvent)
        {
            CalendarEvent evt = (CalendarEvent) obj;

            // Begin and End are compared through ClockUtil.isEqual and the other fields through
            // equals; all of them must match.
            if (ClockUtil.isEqual(evt.getBegin(), getBegin()) && evt.getChangeKey().equals(getChangeKey()) &&
                    evt.getDescription().equals(getDescription()) && ClockUtil.isEqual(evt.getEnd(), getEnd()) &&
                    evt.getAllDay() == getAllDay() && evt.getEventID().equals(getEventID()) &&
                    evt.getOrganizer().equals(getOrganizer()) && evt.getTitle().equals(getTitle()) && evt.getAttendees().equals(getAttendees()))
            {
                equal = true;
            }
        }

        return equal;
    }

    /**
     * Compares hour and minute only and ignores the day, so a begin at 09:30 matches any date at
     * 09:30.
     */
    public boolean isTheSameEventBeginTime(Date date)
    {
        return Begin.getHours() == date.getHours() && Begin.getMinutes() == date.getMinutes();
    }

    public void setGoogleEvent(Event e)
    {
        _googleEvent = e;
    }

    public Event getGoogleEvent()
    {
        return _googleEvent;
    }

    public String getOrganizerEmail()
    {
        return OrganizerEmail;
    }

    public void setOrganizerEmail(String email)
    {
        OrganizerEmail = email;
    }

    public boolean isQuickBooked()
    {
        // Matches the whole description exactly, after the trim done by setDescription.
        return getDescription().equals("Booked via Room Display");
    }

    public String getPin()
    {
        return this.pin;
    }

    /**
     * Reads the pin of the event passed in, not this one, and wraps it as a shared extended
     * property under the key "pin".
     */
    public Event.ExtendedProperties getPinProperty(CalendarEvent calendarEvent)
    {
        Map<String, String> shared = new HashMap<>();
        shared.put("pin", calendarEvent.getPin());

        Event.ExtendedProperties extendedProperties = new Event.ExtendedProperties();
        extendedProperties.setShared(shared);
        return extendedProperties;
    }

    public void setPin(String pin)
    {
        this.pin = pin;
    }

    /**
     * For "gcalapi", event must be a JSON object whose "shared" object holds "pin". For "o365api",
     * the first and last characters are cut off and the rest is parsed as an object holding
     * "value". Non-digits are then stripped from the element's JSON text, so
     * {"shared":{"pin":"12-34"}} gives "1234". When neither branch runs, a non-empty source stores
     * "" and an empty source leaves the pin unchanged.
     */
    public void setPin(String event, String source)
    {
        String pin = "";
        JsonParser parser = new JsonParser();
        if (source.equals("gcalapi") && parser.parse(event).isJsonObject())
        {
            JsonObject jsonFormatCal = parser.parse(event).getAsJsonObject();
            JsonObject obj = jsonFormatCal.getAsJsonObject("shared");
            pin = String.valueOf(obj.get("pin")).replaceAll("\\D+", "");
        }
        else if (source.equals("o365api"))
        {
            String calevent = event.substring(1, event.length() - 1);
            JsonObject jsonFormatCal = (JsonObject) parser.parse(calevent);
            pin = String.valueOf(jsonFormatCal.get("value")).replaceAll("\\D+", "");
        }

        if (!source.equals(""))
        {
            setPin(pin);
        }
    }

    public void setiCalID(String iCalID)
    {
        this.iCalID = iCalID;
    }

    public String getiCalID()
    {
        return this.iCalID;
    }

    public ArrayList<JSONObject> getAttendeeData()
    {
        return _attendeeData;
    }
    public void set_attendeeData(ArrayList data) {this._attendeeData = data;}

    /**
     * Returns null until setIsOnlineMeet is called.
     */
    public Boolean getIsOnlineMeet()
    {
        return _isOnlineMeet;
    }
    public void setIsOnlineMeet(boolean isOnline) {this._isOnlineMeet = isOnline;}
}
