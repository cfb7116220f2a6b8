package com.ixberio.roomdisplay.v4.library.utils;

import com.ixberio.roomdisplay.v4.library.calendar.CalendarEvent;
import com.ixberio.roomdisplay.v4.library.checkin.CheckinHandler;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class CalendarUtils {
    /**
     * Get the start of the day that lies the given number of days after the given date
     *
     * @param calendar  date to start from
     * @param daysToAdd number of days to add
     * @return date
     */
    public static Date getNextDay(Date calendar, int daysToAdd) {
        // Fixed 24-hour day; across a daylight-saving change the added span can land an hour off,
        // but the truncation below to midnight absorbs that as long as the result stays on the
        // intended date.
        long dayInMillis = 24 * 60 * 60 * 1000;

        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(calendar.getTime() + (daysToAdd * dayInMillis));

        // The deprecated Date constructor takes years since 1900 and a 0-based month, and builds
        // local midnight of the computed day.
        return new Date(cal.get(Calendar.YEAR) - 1900, cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
    }

    /**
     * get time left in millis between current time and event time
     *
     * @param current Current time
     * @param event   event time
     * @return time left in milliseconds
     */
    public static long getTimeLeft(Date current, Date event) {
        // Both times are rebuilt without seconds or milliseconds, so the result is a whole number
        // of minutes; 10:00:59 to 10:05:00 gives 300000 ms.
        Date currentClock = new Date(current.getYear(), current.getMonth(),
                current.getDate(), current.getHours(), current.getMinutes());
        Date eventClock = new Date(event.getYear(), event.getMonth(),
                event.getDate(), event.getHours(), event.getMinutes());
        return eventClock.getTime() - currentClock.getTime();
    }

    /**
     * is the CalendarEvent contains current time
     *
     * @param event       CalendarEvent  contains current time?
     * @param currentTime time to check
     * @return status
     */
    public static Boolean isCurrent(CalendarEvent event, Date currentTime) {
        // An event without a begin counts as not current; a missing end with a set begin still
        // throws.
        if (isEventNull(event)) return false;
        long currentClock = currentTime.getTime();
        long currentStart = event.getBegin().getTime();
        long currentEnd = event.getEnd().getTime();

        // Both ends are inclusive, so an event ending exactly at the checked instant is still
        // current.
        return (currentStart <= currentClock && currentEnd >= currentClock);
    }

    /**
     * is current CalendarEvent null or not
     *
     * @param event calendar event
     * @return status
     */
    public static Boolean isEventNull(CalendarEvent event) {
        return (event == null || event.getBegin() == null);
    }

    /**
     * is event conflicting with existing events
     *
     * @param event        calendar event
     * @param eventsOnDate existing events
     * @return the conflicting event, or null
     */
    public static CalendarEvent isConflicting(CalendarEvent event, ArrayList<CalendarEvent> eventsOnDate) {
        // Scans in list order and answers on the first event that is not wholly before the new
        // one, so the list must be sorted by begin time.
        if (eventsOnDate != null) {
            for (CalendarEvent c : eventsOnDate) {
                // The new event starts first: it conflicts only if it runs past c's start;
                // touching at the same minute is allowed.
                if (event.getBegin().before(c.getBegin())) {
                    if (event.getEnd().before(c.getBegin()) || ClockUtil.isEqual(event.getEnd(), c.getBegin())) {
                        // Returns here without checking later events, relying on them starting
                        // even later.
                        return null;
                    } else {
                        return c;
                    }
                } else if (event.getBegin().before(c.getEnd())) {
                    return c;
                }
            }

            return null;
        } else {
            return null;
        }
    }

    /**
     * is available for the next 15 minutes
     *
     * @param clock        time to check
     * @param eventsOnDate Daily Meetings list
     * @return status
     */
    public static boolean isFree(Date clock, ArrayList<CalendarEvent> eventsOnDate) {
        // 900000 ms is 15 minutes.
        Date time15 = new Date(clock.getTime() + 900000L);

        if (eventsOnDate != null) {
            for (CalendarEvent c : eventsOnDate) {
                // Same ordering rule as isConflicting: the first later event decides the answer,
                // so events must be sorted.
                if (clock.before(c.getBegin())) {
                    // Ending exactly at the next begin, compared to the minute, still counts as
                    // free.
                    if (time15.before(c.getBegin()) || ClockUtil.isEqual(time15, c.getBegin())) {
                        return true;
                    } else {
                        return false;
                    }
                } else if (clock.before(c.getEnd())) {
                    return false;
                }
            }

            return true;

        } else {
            return true;
        }
    }

    /**
     * find first free minute timeslot
     *
     * @param startTime      time to start searching from
     * @param minutes        length of the slot in minutes
     * @param dailyCalendars list to find event
     * @return event
     */
    public static CalendarEvent getFirstAvilableSlot(Date startTime, int minutes,
                                                     ArrayList<CalendarEvent> dailyCalendars) {
        CalendarEvent event = new CalendarEvent();

        event.setBegin(startTime);
        // 60000L keeps the multiplication in long arithmetic; 90 minutes gives 5400000 ms.
        event.setEnd(new Date(startTime.getTime() + (minutes * 60000L)));

        CalendarEvent conflictingEvent = CalendarUtils.isConflicting(event, dailyCalendars);
        if (conflictingEvent == null) {
            return event;
        } else {
            Date tempTime = conflictingEvent.getEnd();
            // Retries from the end of the blocking event; each step moves forward, so recursion
            // depth grows with the number of consecutive blocking events.
            return getFirstAvilableSlot(tempTime, minutes, dailyCalendars);
        }
    }

    /**
     * check if current time is available slot
     *
     * @param currentTime    start of the slot
     * @param minutes        length of the slot in minutes
     * @param dailyCalendars list to find event
     * @return status
     */
    public static boolean getIsAvilableSlot(Date currentTime, int minutes,
                                            ArrayList<CalendarEvent> dailyCalendars) {
        CalendarEvent event = new CalendarEvent();

        event.setBegin(currentTime);
        event.setEnd(new Date(currentTime.getTime() + (minutes * 60000L)));

        CalendarEvent conflictingEvent = CalendarUtils.isConflicting(event, dailyCalendars);
        Date tempTime = event.getEnd();

        // getMonth and getDate are local-time fields; a slot that crosses midnight into the next
        // day is rejected even without a conflict.
        int i1 = tempTime.getMonth();
        int i2 = currentTime.getMonth();

        int d1 = tempTime.getDate();
        int d2 = currentTime.getDate();

        // The year is not compared, only month and day of month.
        return conflictingEvent == null && i1 == i2 && d1 == d2;
    }

    /**
     * get time to next event between current event and the next one
     *
     * @param event          Current event
     * @param dailyCalendars existing events
     * @param offline        is offline
     *                       nextEventTime: if nextEvent is off-line event use nextEventTime
     * @return time in minutes, 0 if less than 15 minutes
     */
    public static int getTimeToNextEvent(CalendarEvent event,
                                         ArrayList<CalendarEvent> dailyCalendars, boolean offline,
                                         Date nextEventTime) {
        int minutes = 0;

        int thisEventPosition = getEventPosition(event, dailyCalendars);
        if (thisEventPosition != -1) {
            // Last event of the list: the gap runs to nextEventTime if given, otherwise to the
            // following local midnight.
            if (thisEventPosition == (dailyCalendars.size() - 1)) {
                if (nextEventTime != null) {
                    minutes = getMeetingLength(event.getEnd(), nextEventTime);
                } else {
                    Date nextDayCalDay = CalendarUtils.getNextDay(new Date(event.getBegin().getTime()), 1);
                    minutes = getMeetingLength(event.getEnd(), nextDayCalDay);
                }
            } else {
                CalendarEvent nextEvent = dailyCalendars.get(thisEventPosition + 1);

                // Only the day of month is compared, so the next event is taken as being on
                // another day when that number differs.
                if (nextEvent.getBegin().getDate() != event.getBegin().getDate()) {
                    if (offline) {
                        // In offline mode nextEventTime must be non-null here or getMeetingLength
                        // throws.
                        minutes = getMeetingLength(event.getEnd(), nextEventTime);
                    } else {
                        minutes = 0;
                    }
                } else
                    minutes = getMeetingLength(event.getEnd(), nextEvent.getBegin());
            }
        }

        // Gaps under 15 minutes, and negative gaps from overlapping events, are reported as 0.
        if (minutes < 15)
            minutes = 0;

        return minutes;
    }

    /**
     * get event position
     *
     * @param currentEvent event to find
     * @param events       list to find event
     * @return position in the list, or -1
     */
    public static int getEventPosition(CalendarEvent currentEvent, ArrayList<CalendarEvent> events) {
        int index = -1;
        int tempIndex = 0;

        if (currentEvent != null && events != null) {
            for (CalendarEvent event : events) {
                // Relies on CalendarEvent.equals; the first matching position wins if duplicates
                // exist.
                if (event.equals(currentEvent)) {
                    index = tempIndex;
                    break;
                }

                tempIndex++;
            }
        }

        return index;
    }

    /**
     * round the time to the closest quarter of an hour (within 7 minutes)
     *
     * @param currentDate get current time
     * @return rounded date
     */
    public static Date findCloses15(Date currentDate) {
        Date closes15Time = new Date(currentDate.getTime());

        int minutes = closes15Time.getMinutes();

        if (minutes == 0)
            return closes15Time;

        // The second test can never be true, since a remainder of 15 is never less than 15;
        // minutes 0, 15, 30 and 45 are returned unchanged.
        if (minutes % 15 == 0 || minutes % 15 == 15)
            return closes15Time;

        Date time15 = (Date) closes15Time.clone();
        time15.setMinutes(15);
        // Integer division of whole minutes, with seconds truncated; 8:22 is 7 minutes from 8:15
        // and snaps there, 8:23 does not and goes on to the 8:30 check.
        if (Math.abs(closes15Time.getTime() - time15.getTime()) / 60000L <= 7) {
            closes15Time.setMinutes(15);
            return closes15Time;
        }

        Date time30 = (Date) closes15Time.clone();
        time30.setMinutes(30);
        if (Math.abs(closes15Time.getTime() - time30.getTime()) / 60000L <= 7) {
            closes15Time.setMinutes(30);
            return closes15Time;
        }

        Date time45 = (Date) closes15Time.clone();
        time45.setMinutes(45);
        if (Math.abs(closes15Time.getTime() - time45.getTime()) / 60000L <= 7) {
            closes15Time.setMinutes(45);
            return closes15Time;
        }

        Date time01 = (Date) closes15Time.clone();
        // setMinutes(60) rolls over to the next hour's :00, so 8:53 is compared with 9:00.
        time01.setMinutes(60);
        if (Math.abs(closes15Time.getTime() - time01.getTime()) / 60000L <= 7) {
            closes15Time.setMinutes(0);
            // Minute set to 0, then one hour added, giving the next whole hour; for 8:53 this
            // gives 9:00.
            return new Date(closes15Time.getTime() + 3600000L);
        }

        // Catches times just after the hour, for example 8:05 becomes 8:00; seconds are kept in
        // every rounded result.
        Date time00 = new Date(currentDate.getTime());

        time00.setMinutes(0);
        if (Math.abs(closes15Time.getTime() - time00.getTime()) / 60000L <= 7) {
            closes15Time.setMinutes(0);
            return closes15Time;
        }
        return closes15Time;

    }

    /**
     * is the time within the span around the open meeting
     * <p/>
     * <p/>
     * currentDate: current time to check
     * openMeeting: open event
     * span: span in minutes
     * isSpanBefore: checks -span from open meeting start
     * +span from open meeting end
     *
     * @param currentDate   time to check
     * @param openMeeting   meeting time
     * @param span          span in minutes
     * @param isSpanBefore  is span before check
     * @return status
     */
    public static boolean isWithinSpan(Date currentDate, Date openMeeting, int span,
                                       boolean isSpanBefore) {
        if (isSpanBefore) {
            // Before mode: true from span minutes before the meeting onwards, with no upper bound.
            Date maxTime = new Date(openMeeting.getTime() - (span * 60000L));
            if (currentDate.equals(maxTime) || currentDate.after(maxTime))
                return true;
        } else {
            // After mode: true up to span minutes after the given time, with no lower bound.
            Date maxTime = new Date(openMeeting.getTime() + (span * 60000L));
            if (currentDate.equals(maxTime) || currentDate.before(maxTime))
                return true;
        }

        return false;
    }

    /**
     * is the current time within the check-in span of the meeting
     * <p/>
     * currentClock: current time to check
     * openMeeting: meeting start
     * handler: holds the pending before/after time in minutes
     *
     * @param currentClock time
     * @param openMeeting  meeting start
     * @param checkinHandler check-in handler
     * @return status
     */
    public static boolean isInCheckinSpan(Calendar currentClock, Calendar openMeeting, CheckinHandler checkinHandler) {
        int span = checkinHandler.getPendingBefore();
        Calendar lowerBound = (Calendar) openMeeting.clone();
        // The window is [start - pendingBefore, start + pendingAfter] in minutes, both ends
        // inclusive; with 5 and 10, a 9:00 meeting allows 8:55 through 9:10.
        lowerBound.add(Calendar.MINUTE, 0 - span);

        span = checkinHandler.getPendingAfter();
        Calendar upperBound = (Calendar) openMeeting.clone();
        upperBound.add(Calendar.MINUTE, span);

        //current time should be between the bounds
        return ((currentClock.compareTo(lowerBound) >= 0) && (currentClock.compareTo(upperBound) <= 0));
    }

    /**
     * convert date to calendar
     *
     * @param date date to convert
     * @return calendar
     */
    public static Calendar dateToCalendar(Date date) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        return cal;
    }

    /**
     * is the date later than span minutes after the open meeting
     *
     * @param date        time to check
     * @param openMeeting meeting time
     * @param span        span in minutes
     * @return status
     */
    public static boolean isWithinIgnoreSpan(Date date, Date openMeeting, int span) {
        Date minDate = new Date(openMeeting.getTime() + (span * 60000L));
        // Strictly after: exactly span minutes past the meeting returns false.
        if (date.after(minDate))
            return true;

        return false;
    }


    public static int getMeetingLength(Date startDate, Date endDate) {
        // Truncates toward zero in whole minutes; an end before the start gives a negative value.
        return (int) ((endDate.getTime() - startDate.getTime()) / 1000L / 60);
    }

    /**
     * converting date to date with TimeZone offset
     * E.g. if the date is 19:56 and offsetValue is 1.00 added 1 hour
     *
     * @param clock       date to convert
     * @param offsetValue +0.75 / -0.25
     * @return offsetDate
     */
    public static Date addTimeZoneOffset(Date clock, double offsetValue) {
        long hours = (long) offsetValue;
        // The fraction is taken in hours and scaled by 3600000 ms, so 0.75 adds 45 minutes and
        // -0.25 subtracts 15; float precision can lose a few milliseconds.
        long minutes = (long) ((float) (offsetValue - hours) * 3.6E06F);

        return new Date(clock.getTime() + (hours * 3600000L) + minutes);
    }
}
