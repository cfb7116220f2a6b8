/*
 * Contract for a calendar backend connection: startup loading, connection and settings checks,
 * reading events from a start date, and adding, updating and deleting events. It also reports
 * state: running, loading, push mode, errors and a watch flag. An observer is attached with
 * setObserver.
 */
package com.ixberio.roomdisplay.v4.library.calendar;

import com.ixberio.roomdisplay.v4.library.observable.GenericObservable;

import java.util.ArrayList;
import java.util.Date;

public interface ICalendarWorker {
    void setObserver(GenericObservable observer);
    void doStartupLoad();
    String checkConnection();
    ArrayList<CalendarEvent> getEvents(Date startDate, int calType);
    void killConnection();
    boolean isPush();
    boolean isRunning();
    boolean isLoading();
    String getError();
    boolean hasErrors();
    boolean isShouldWatch();
    void setShouldWatch(boolean shouldWatch);
    void stopLoad();
    boolean checkSettings();
    String addEvent(CalendarEvent event, String eventTitle, String roomName);
    boolean updateEvent(CalendarEvent event);
    boolean deleteEvent(CalendarEvent event);
    void muteToast(boolean status);
}
