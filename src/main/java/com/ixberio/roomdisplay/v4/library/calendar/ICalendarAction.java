/*
 * Single-method callback for reacting to calendar event updates.
 */
package com.ixberio.roomdisplay.v4.library.calendar;

public interface ICalendarAction {
    public void onEventUpdate();
}
