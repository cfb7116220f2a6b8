/*
 * Lists the states an attendee can have in a CalendarEvent's attendee map.
 */
package com.ixberio.roomdisplay.v4.library.calendar;

public enum AttendeesStatus
{
    CONFIRMED,
    DECLINED,
    NONE,
    ORGANIZER
}
