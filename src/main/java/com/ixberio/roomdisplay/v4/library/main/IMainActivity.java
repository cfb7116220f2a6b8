/*
 * Contract that the main display activity offers to the rest of the app: showing and hiding the
 * pin, book, menu and back-button views, marking meetings as extended, cancelled or deleted, and
 * exposing Observables for clock, menu button, state, events and warnings, each with a trigger
 * method taking its data. It also gives access to the calendar fetcher, room helper, RFID users,
 * device admin component and update and settings starters. Several methods match ones already on
 * Context or GoGetActivity, so a GoGetActivity subclass implementing it inherits those.
 */
package com.ixberio.roomdisplay.v4.library.main;

import android.content.ComponentName;
import android.content.Context;

import androidx.fragment.app.Fragment;

import com.ixberio.roomdisplay.v4.library.User;
import com.ixberio.roomdisplay.v4.library.calendar.CalendarEvent;
import com.ixberio.roomdisplay.v4.library.calendar.ICalendarWorker;
import com.ixberio.roomdisplay.v4.library.helper.RoomHelper;
import com.ixberio.roomdisplay.v4.library.pin.PinFragment;

import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;

public interface IMainActivity extends Observer {
  Context getApplicationContext();

  void unregisterUnit(final String mac, final boolean force);

  void restartFirstActivity(String from);

  PinFragment getPinFragment();

  void showBook();

  void showPin(String tag, int title);

  void showPin(String tag);

  void showPin();

  void hidePin(int title);

  void hidePin();

  void flagExtendedMeeting(CalendarEvent event);

  void flagCanceledMeeting(CalendarEvent event);

  void flagDeletedMeeting(CalendarEvent event);

  void showBackButton(int removePin, Fragment instance, String title);

  void showBackButton(int removePin, Fragment instance);

  void hideBackButton(int title);

  void setEventDeleted(CalendarEvent event);

  Observable getClockObservable();

  Observable getMenuButtonObservable();

  Observable getStateObservable();

  Observable getEventObservable();

  Observable getWarningObservable();

    ICalendarWorker getCalendarFetcher();

  void hideMenu(boolean bFlag);

  void hideAllbuttons();

  Boolean getState();

  void reloadCalenderView();

  void setSyncNow(Boolean boo);

  void triggerEventObservable();

  void triggerClockObservable(String currentTime);

  void triggerMenuButtonObservable(int backState);

  void triggerWarningObservable(String text, boolean isAlert);

  ArrayList<String> getWarnings();

    boolean isInDemo();

    Fragment getRfidConfirmationFragment();

    Fragment getLoadedBookFragment();

    RoomHelper getRoomHelper();

    void forceUpdateCheck();

    ArrayList<User> getRfidUsers();

    void quickStartNightScreen();

    int getAppMajorVersion();

    void startSettingsUpdate();

    ComponentName getDeviceAdminComponent();

    /**
     * Same signature as Observer.update, so one implementation satisfies both declarations.
     */
    void update(Observable observable, Object data);

    String getString(int id);

    void addLog(Exception e);
}
