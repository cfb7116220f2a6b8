/*
 * Drives a meeting-room display screen as a fragment that watches clock, state and event
 * observables from the host activity and redraws the current and next meeting. Each clock tick
 * calls loadSync, which either asks EventsLoader for fresh events or trims the cached list, and
 * both paths end in setupEvents and renderEvents. The first cached event is treated as current and
 * the second as next. renderEvents colours the screen free, pending or busy and drives check-in:
 * it confirms, shows a pending banner, or deletes an unconfirmed meeting through
 * EventDeleteLoader. The delete loader's notification triggers the clock observable, which starts
 * a new sync, and several methods are empty hooks for subclasses.
 */
package com.ixberio.roomdisplay.v4.library.events;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.ixberio.roomdisplay.v4.library.calendar.CalendarEvent;
import com.ixberio.roomdisplay.v4.library.calendar.ICalendarWorker;
import com.ixberio.roomdisplay.v4.library.checkin.CheckinHandler;
import com.ixberio.roomdisplay.v4.library.events.loader.EventDeleteLoader;
import com.ixberio.roomdisplay.v4.library.events.loader.EventsLoader;
import com.ixberio.roomdisplay.v4.library.information.InformationHandler;
import com.ixberio.roomdisplay.v4.library.main.GoGetActivity;
import com.ixberio.roomdisplay.v4.library.main.IMainActivity;
import com.ixberio.roomdisplay.v4.library.main.MainV4Activity;
import com.ixberio.roomdisplay.v4.library.observable.GenericObservable;
import com.ixberio.roomdisplay.v4.library.settings.PreferenceWrapper;
import com.ixberio.roomdisplay.v4.library.utils.CalendarUtils;
import com.ixberio.roomdisplay.v4.library.utils.ClockUtil;
import com.ixberio.roomdisplay.v4.library.utils.ScreenUtils;
import com.ixberio.roomdisplay.v4.library.utils.TranslationUtils;
import com.ixberio.roomdisplay.v4.library.views.GoGetTextView;
import com.ixberio.roomdisplay.v4.library.warning.WarningEvent;
import com.ixberio.v4.library.R;
import com.worxforus.android.ObscuredSharedPreferences;

import java.util.ArrayList;
import java.util.Date;
import java.util.Observable;
import java.util.Observer;

public class EventsLogic extends Fragment implements Observer {
  private static final String TAG = "EventsLogic";

  /**
   * The host activity cast to two types; the rest of the class calls _main for clock, logging and
   * state, and _gogetMain for version and logging.
   */
  protected MainV4Activity _main;
  protected View _view;
  protected GoGetActivity _gogetMain;
  protected GenericObservable _eventObservable;
  protected GenericObservable _clockObservable;
  protected GenericObservable _stateObservable;
  protected EventDeleteLoader _eventDeleteLoader;
  protected EventsLoader _eventsLoader;
  protected LinearLayout _loadingView;
  protected FrameLayout _versionView;
  protected FrameLayout _pendingView;
  protected TextView _versionTextView;
  protected TextView _batteryView;
  /**
   * Cached events kept in begin order by the loader, with index 0 shown as current and index 1 as
   * next; setupAvilableActions reads index 0 when building the edit destination.
   */
  protected ArrayList<CalendarEvent> _eventItems = new ArrayList<CalendarEvent>();
  protected SharedPreferences _prefs;
  protected boolean _quickbookEnabled;
  protected boolean _enabledDelete;
  protected boolean _enabledEndEarly;
  protected boolean _enabledExtend;
  protected boolean _defaultTranslation;
  protected boolean _eventOrgShow;
  protected boolean _eventTitleShow;
  protected boolean _titleFocus;
  protected boolean _showAttendes;
  protected boolean _overridePending;
  /**
   * Lets a version 6 pending banner send one notification mail; showPending clears it after
   * sending, and hidePending and doConfirm set it again.
   */
  protected boolean _emailNotificationTrigger = true;
  protected boolean _emailNotificationEnabled = true;
  protected Date _time;
  protected String _roomName;
  private String _levelBattery;
  /**
   * Reference time set by loadSync on each tick; cleanEventItems and the time-span labels compare
   * against it.
   */
  protected Date _now;
  protected int _availableColor;
  protected int _pendingColor;
  protected int _busyColor;
  protected TextView _roomNameView;
  protected TextView _noUpcommingMeetings;
  protected LinearLayout _eventsMainView;
  protected LinearLayout _eventsView;
  protected LinearLayout _quickbookIconView;
  protected LinearLayout _quickbookIconEventView;
  protected LinearLayout _viewCalendarIconView;
  protected View _currentView;
  protected View _freeView;
  protected TextView _eventTimeView;
  protected TextView _pendingTimeView;
  protected TextView _pendingMeetingTimeView;
  protected TextView _eventOrgView;
  protected TextView _eventTitleView;
  protected TextView _eventNextView;
  protected TextView _eventNextTitleView;
  protected TextView _eventNextTimeView;
  protected TextView _pendingMeetingView;
  protected LinearLayout _pendingConfirmView;
  protected LinearLayout _nextView;
  protected GoGetTextView _countDownCurrentText;
  protected GoGetTextView _countDownText;
  protected String spanTime;
  protected WarningEvent _warningEvent;
  public ImageView _editPen;
  protected CheckinHandler _checkinHandler;
  protected ICalendarWorker _calendarFetcher;

  /**
   * Setup order matters: colours and settings need _prefs, and loadViews lets a subclass bind the
   * view fields before setupFragment and setupAvilableActions use them. Observers are registered
   * last, so no update arrives before the views exist. Any Throwable is logged and stops the
   * remaining steps, including observer registration.
   */
  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    setRetainInstance(false);

    try{
      _gogetMain = (GoGetActivity) getActivity();
      _main = (MainV4Activity) getActivity();
      _main.addLog(TAG + ": onActivityCreated: start");
      // Preferences are read through an ObscuredSharedPreferences wrapper around the default
      // shared preferences, so every later read and write goes through the same wrapper.
      _prefs = new ObscuredSharedPreferences(_gogetMain.getApplicationContext(), PreferenceManager.getDefaultSharedPreferences(_gogetMain.getApplicationContext()));
      _eventItems = new ArrayList<CalendarEvent>();
      _levelBattery = "";

      setBackgroundColours();
      loadSettings();
      loadViews();
      isRfidEnabled();
      setupFragment();
      setupAvilableActions();

      IMainActivity mainActivity = (IMainActivity) _gogetMain;

      _clockObservable = (GenericObservable) mainActivity.getClockObservable();
      _clockObservable.addObserver(this);

      _stateObservable = (GenericObservable) mainActivity.getStateObservable();
      _stateObservable.addObserver(this);

      _clockObservable = (GenericObservable) mainActivity.getClockObservable();
      _clockObservable.addObserver(this);

      _eventObservable = (GenericObservable) mainActivity.getEventObservable();
      _eventObservable.addObserver(this);

      _eventDeleteLoader = new EventDeleteLoader((MainV4Activity) _gogetMain);
      _eventDeleteLoader.addObserver(this);

      _eventsLoader = new EventsLoader(_gogetMain, mainActivity.getCalendarFetcher());
      _eventsLoader.addObserver(this);

      // The version area toggles the version and battery labels together, both taking the version
      // label's new visibility.
      if (_versionView != null) {
        _versionView.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            int visibility = (_versionTextView.getVisibility() == View.INVISIBLE ? View.VISIBLE : View.INVISIBLE);
            _versionTextView.setVisibility(visibility);
            _batteryView.setVisibility(visibility);
            _versionView.postInvalidate();
          }
        });
      }

      // Always hide quickbook buttons if quickbooking is not enabled
      if (!_quickbookEnabled) {
        _quickbookIconView.setVisibility(View.GONE);
        _quickbookIconEventView.setVisibility(View.GONE);
      }
      addLog(TAG + ": onActivityCreated: done");
    }
    catch (Throwable ex) {
      InformationHandler.logException(_gogetMain, TAG, "onActivityCreated", ex);
    }
  }

  /**
   * Detaches from every observable it joined before the views go away, so later ticks or loader
   * results do not reach views that no longer exist.
   */
  @Override
  public void onDestroyView() {
    if (_clockObservable != null) {
      _clockObservable.deleteObserver(this);
    }
    if (_stateObservable != null) {
      _stateObservable.deleteObserver(this);
    }
    if (_eventObservable != null) {
      _eventObservable.deleteObserver(this);
    }
    if (_eventDeleteLoader != null) {
      _eventDeleteLoader.deleteObserver(this);
    }
    if (_eventsLoader != null) {
      _eventsLoader.deleteObserver(this);
    }
    super.onDestroyView();
  }

  /**
   * Empty hook; showPending calls it on version 6 when a pending meeting is ten minutes or less
   * from expiry, and a subclass can override it.
   */
  protected void triggerNotificationMailSender() {}

  protected void loadViews() {

  }

  /**
   * Reads the display flags and handlers once per creation; toggleEditView reads the three edit
   * flags again later. Any failure is logged and leaves the remaining fields at their current
   * values.
   */
  protected void loadSettings() {
    try {
      _calendarFetcher = _main.getCalendarFetcher();
      _roomName = PreferenceWrapper.getString(_prefs, getString(R.string.config_v4_roomname), "");
      _emailNotificationEnabled = PreferenceWrapper.getBoolean(_prefs, getString(R.string.config_v6_pending_notification_mail), false);
      _quickbookEnabled = PreferenceWrapper.getBoolean(_prefs, getString(R.string.config_v4_quickbook_enabled), true);
      _defaultTranslation = PreferenceWrapper.getBoolean(_prefs, getString(R.string.config_v4_translation_default), true);
      _enabledDelete = PreferenceWrapper.getBoolean(_prefs, getString(R.string.config_v4_delete_enabled), true);
      _enabledEndEarly = PreferenceWrapper.getBoolean(_prefs, getString(R.string.config_v4_endearly_enabled), true);
      _enabledExtend = PreferenceWrapper.getBoolean(_prefs, getString(R.string.config_v4_extend_enabled), true);
      _titleFocus = PreferenceWrapper.getBoolean(_prefs, getString(R.string.config_v4_title_focus), false);

      // With title focus on, _eventTitleShow is read from the show-organizer key and _eventOrgShow
      // from the show-title key, defaulting to false and true. Without title focus the same fields
      // take the opposite keys, defaulting to true for the organizer and false for the title.
      if (_titleFocus) {
        _eventTitleShow = PreferenceWrapper.getBoolean(_prefs, getString(R.string.config_v4_show_organizer), false);
        _eventOrgShow = PreferenceWrapper.getBoolean(_prefs, getString(R.string.config_v4_show_title), true);
      }
      else {
        _eventOrgShow = PreferenceWrapper.getBoolean(_prefs, getString(R.string.config_v4_show_organizer), true);
        _eventTitleShow = PreferenceWrapper.getBoolean(_prefs, getString(R.string.config_v4_show_title), false);
      }
      _showAttendes = PreferenceWrapper.getBoolean(_prefs, getString(R.string.config_v6_show_attendees), true);
      _checkinHandler = _main.getCheckinHandler();
    } catch (Exception ex) {
      InformationHandler.logException(_gogetMain, TAG, "loadSettings", ex);
    }
  }

  /**
   * Runs on each clock tick. A fetch starts when the fetcher does not use push, or uses push and
   * the activity reports a pending sync. Otherwise the cached list is trimmed and redrawn, so
   * ended meetings still disappear between syncs.
   */
  protected void loadSync() {
    _main.addLog(TAG + ": loadSync: start");
    _now = _main.getClock();
    // boolean loaded from the helper _main class. This tracks the push events from the calendar helper class

    boolean sync = false;
    // With a null fetcher this takes the no-sync branch, so the display still redraws from the
    // cache.
    if (_calendarFetcher != null && (!_calendarFetcher.isPush() || _main.syncNow())) {
      if (_calendarFetcher.isPush() && _main.syncNow()) {
        _main.addLog(TAG + ": loadSync: Push: Sync");
      }
      sync = true;
    } else {
      _main.addLog(TAG + ": loadSync: Push: No Sync");
      sync = false;
    }

    if (sync) {
      _eventsLoader.startFetchEvents(_now, 2);
    } else {
      //If set to not sync at this time we will still clean the event items
      _main.addLog(TAG + ": loadSync: No Sync");
      _eventItems = cleanEventItems(_eventItems);
      setupEvents();
    }

    _main.addLog(TAG + ": loadSync: end");
  }

  /**
   * Drops every event whose end is at or before _now. It changes the given list in place and
   * returns that same list. Example: ends at 9:00, 10:00 and 11:00 with _now at 10:00 record
   * indexes 0 and 1. Those are removed as index 1 then index 0, leaving only the 11:00 event. An
   * empty list is returned unchanged.
   */
  protected ArrayList<CalendarEvent> cleanEventItems(ArrayList<CalendarEvent> eventItems) {
    addLog(TAG + ": cleanEventItems: start: " + eventItems.size());
    ArrayList<Integer> ignoreList = new ArrayList<>();
    int itemCount = 0;
    for (CalendarEvent item : eventItems) {
      if (item.getEnd().before(_now) || ClockUtil.isEqual(item.getEnd(), _now)) {
        try {
          ignoreList.add(itemCount);
        }
        catch (Exception ex) {
          _gogetMain.addLog(ex);
        }
      }

      itemCount++;
    }

    // remove from the back so earlier removals don't shift the remaining indexes
    for (int j = ignoreList.size() - 1; j >= 0; j--) {
      Integer index = ignoreList.get(j);
      try {
        eventItems.remove((int) index);
      }
      catch (Exception ex) {
        _gogetMain.addLog(ex);
      }
    }

    addLog(TAG + ": cleanEventItems: end: " + eventItems.size());
    return eventItems;
  }

  /**
   * Chooses between three screens: a loading screen while the fetcher is loading, a free screen
   * when no events remain, and a full render otherwise. Each time it runs while not loading, it
   * passes the trimmed list back to the activity. It does nothing while the fragment is detached,
   * and any exception is logged instead of thrown.
   */
  protected void setupEvents() {
    _main.addLog("EventsFragment: setupEvents: start");

    try {
      if (isAdded()) {
        _main.addLog("EventsFragment: setupEvents: attached");
        // While loading, the cached list is left untouched; only the views are cleared and the
        // room is shown as free.
        if (_calendarFetcher.isLoading()) {
          cleanCurrent();
          cleanNext();
          hidePending();
          setFree();
          _eventsView.setVisibility(View.GONE);
          if (_loadingView != null) {
            _loadingView.setVisibility(View.VISIBLE);
          }
          _main.addLog("EventsFragment: setupEvents: still loading calendarFetcher");
        } else {
          _eventItems = cleanEventItems(_eventItems);
          _eventsView.setVisibility(View.VISIBLE);
          if (_loadingView != null) {
            _loadingView.setVisibility(View.GONE);
          }

          if (_eventItems.size() == 0) {
            hidePending();
            setFree();
            cleanCurrent();
            cleanNext();
            hideAttendees();
            _freeView.setVisibility(View.VISIBLE);
            _main.addLog("EventsFragment: setupEvents: list is empty");
          }

          if (_eventItems.size() > 0) {
            _main.addLog("EventsFragment: setupEvents: more than 0 events");
            renderEvents();
          }

          _main.setEventList(_eventItems);
        }
      } else {
        _main.addLog("EventsFragment: setupEvents: detached");
      }
    } catch (Exception ex) {
      _main.addLog(ex);
    }

    _main.addLog("EventsFragment: handleMessage: end");
  }

  /**
   * Draws the first event as current and the second as next, and makes the check-in decision for
   * the current event. If the first event is not in progress and getTimeLeft to its begin is above
   * 15, it moves to the next slot and the room shows free. The confirm branch calls renderEvents
   * again, so the redraw uses the confirmed state.
   */
  protected void renderEvents() {
    setupAvilableActions();
    checkForActiveHtmlContent();

    Date now = _main.getClock();
    _main.setEventList(_eventItems);
    if (_eventItems.size() == 0) {
      setFree();
      hidePending();
      return;
    }

    CalendarEvent currentEvent = _eventItems.get(0);
    CalendarEvent nextEvent = null;

    if (_eventItems.size() > 1) {
      nextEvent = _eventItems.get(1);
    }

    // A current event only becomes pending when check-in is enabled, the handler still marks it
    // pending, and it is not an all-day event (_overridePending).
    boolean pendingEnabled = _checkinHandler.getPendingEnabled();
    int timeuntil = ClockUtil.getTimeLeft(now, currentEvent.getBegin());
    if (!CalendarUtils.isCurrent(currentEvent, now) && timeuntil > 15) {
      nextEvent = currentEvent;
      hidePending();
      setFree();

      _freeView.setVisibility(View.VISIBLE);
      _currentView.setVisibility(View.GONE);
      _currentView.setOnClickListener(null);
    }
    else {
      String orgName = currentEvent.getOrganizer();
      String titleName = currentEvent.getTitle();
      // With title focus, the organizer and title swap places, so the large org view shows the
      // title.
      currentEvent.getAttendees();
      boolean orgShow = _eventOrgShow;

      if (_titleFocus) {
        orgName = currentEvent.getTitle();
        titleName = currentEvent.getOrganizer();
      }

      // A quick-booked event shows a translated default title in the org view. Its own title is
      // shown in the second line only when the flags allow a second line and the title differs
      // from that default.
      if (currentEvent.isQuickBooked()) {
        String quickbookTitle = TranslationUtils.getString(_prefs, "field_ut_text_57", _main.getString(R.string.text_event_notitle), _defaultTranslation);
        _eventOrgView.setText(quickbookTitle);

        if (!_eventTitleShow && (!_titleFocus || !_eventOrgShow)) {
          _eventTitleView.setVisibility(View.GONE);
        }
        else {
          if (!_titleFocus) {
            _eventTitleView.setText(currentEvent.getTitle());
          }
          else {
            _eventTitleView.setText(quickbookTitle);
            _eventOrgView.setText(currentEvent.getTitle());
          }

          if (!quickbookTitle.equals(currentEvent.getTitle())) {
            _eventTitleView.setVisibility(View.VISIBLE);
          }
          else {
            _eventTitleView.setVisibility(View.GONE);
          }
        }

        _eventOrgView.setVisibility(View.VISIBLE);
      }
      else {
        if (!orgShow) {
          _eventOrgView.setVisibility(View.GONE);
        }
        else {
          _eventOrgView.setText(orgName);
          _eventOrgView.setVisibility(View.VISIBLE);
          isQuickbookEnabled();
        }

        // The second line is hidden when titles are turned off or would repeat the first line.
        if (!_eventTitleShow || titleName.equals(orgName)) {
          _eventTitleView.setVisibility(View.GONE);
        }
        else {
          _eventTitleView.setText(titleName);
          _eventTitleView.setVisibility(View.VISIBLE);
        }
      }

      toggleAttendees();
      Context ctx = _main.getApplicationContext();
      String allday = TranslationUtils.getString(_prefs, "field_ut_text_46", getString(R.string.text_event_allday), _defaultTranslation);
      String timespan = ClockUtil.getPrettyTimeSpan(ctx, currentEvent, CalendarUtils.dateToCalendar(_now), allday, false);
      _eventTimeView.setText(timespan);

      // All-day events skip the pending flow and go straight to busy when current.
      _overridePending = currentEvent.getAllDay();
      if (CalendarUtils.isCurrent(currentEvent, now)) {
        if (!_overridePending && pendingEnabled && _checkinHandler.isPending(currentEvent)) {
          // Three cases by time since begin: inside the check-in span the banner shows; within
          // pendingAfter + 5 of begin (as judged by isWithinIgnoreSpan) the meeting is confirmed
          // and redrawn; otherwise it is flagged expired and deleted.
          if (CalendarUtils.isInCheckinSpan(CalendarUtils.dateToCalendar(now), CalendarUtils.dateToCalendar(currentEvent.getBegin()), _checkinHandler)) {
            setPending(currentEvent);
            showPending(currentEvent, true);
          } else if (CalendarUtils.isWithinIgnoreSpan(now, currentEvent.getBegin(), _checkinHandler.getPendingAfter() + 5)) {
            doConfirm(currentEvent, true);
            hidePending();
            renderEvents();
          } else {
            hidePending();
            _main.flagExpiredMeeting(currentEvent);

            // Delete after pending time is up.
            _eventDeleteLoader.deleteEvent(currentEvent, _calendarFetcher, false);
          }
        } else {
          setBusy(currentEvent);
        }
      } else if (pendingEnabled && _checkinHandler.isPending(currentEvent) && CalendarUtils.isInCheckinSpan(CalendarUtils.dateToCalendar(now), CalendarUtils.dateToCalendar(currentEvent.getBegin()), _checkinHandler)) {
        setPending(currentEvent);
        showPending(currentEvent, true);
      } else {
        hidePending();
        setFree(currentEvent);
      }

      _freeView.setVisibility(View.GONE);
      _currentView.setVisibility(View.VISIBLE);
    }

    setupNextEvent(now, currentEvent, nextEvent, pendingEnabled);
  }

  /**
   * Each tile stores a destination string under pref_v4_go_to, then calls showMenu. The quickbook
   * tiles are wired only when quickbook is enabled, and the current-meeting tile only when delete,
   * end-early or extend is on. It runs again on each renderEvents, replacing the listeners.
   */
  protected void setupAvilableActions() {
    if (_quickbookEnabled) {
      _quickbookIconView.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          _prefs.edit().putString(getString(R.string.pref_v4_go_to), "-quickbook").apply();
          _main.showMenu();
        }
      });

      _quickbookIconEventView.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          _prefs.edit().putString(getString(R.string.pref_v4_go_to), "-quickbook").apply();
          _main.showMenu();
        }
      });
    }

    _viewCalendarIconView.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        _prefs.edit().putString(getString(R.string.pref_v4_go_to), "-viewcalendar").apply();
        _main.showMenu();
      }
    });

    _nextView.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        // In instant-only booking mode, taps on the next-meeting tile do nothing.
        if (!instantOnlyEnabled()) {
          _prefs.edit().putString(getString(R.string.pref_v4_go_to), "-nextmeeting").apply();
            _main.showMenu();
        }
      }
    });

    if (_enabledDelete
        || _enabledEndEarly
        || _enabledExtend) {
      // The destination includes the first cached event's begin time in epoch milliseconds, read
      // at tap time rather than when the listener is set.
      _currentView.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          // Read at tap time; if the cached list is empty when tapped, get(0) throws.
          _prefs.edit().putString(getString(R.string.pref_v4_go_to), "-editevent-" + _eventItems.get(0).getBegin().getTime()).apply();
          _main.showMenu();
        }
      });

      View editIconContainer = _view.findViewById(R.id.v4_events_layout_event_edit);
      if (editIconContainer != null) {
        editIconContainer.setVisibility(View.VISIBLE);
      }
    }
  }

  private boolean instantOnlyEnabled() {
    return PreferenceWrapper.getBoolean(_prefs, getString(R.string.config_v6_instant_only_booking_mode), false);
  }

  /**
   * Shows the next meeting. If the current meeting is already approved, a next meeting inside its
   * own check-in span gets the pending banner. Otherwise the current meeting is confirmed once it
   * is within pendingAfter + 5 of its begin, as long as the next meeting is not approved. With no
   * next event, the next tile is cleared.
   */
  protected void setupNextEvent(Date now, CalendarEvent currentEvent, CalendarEvent nextEvent, boolean pendingEnabled) {
    if (nextEvent != null) {
      if (pendingEnabled && _checkinHandler.isApproved(currentEvent)) {
        if (!_checkinHandler.isApproved(nextEvent) && CalendarUtils.isInCheckinSpan(CalendarUtils.dateToCalendar(now), CalendarUtils.dateToCalendar(nextEvent.getBegin()), _checkinHandler)) {
          showPending(nextEvent, false);
        }
      } else {
        if (CalendarUtils.isWithinIgnoreSpan(now, currentEvent.getBegin(), _checkinHandler.getPendingAfter() + 5) && !_checkinHandler.isApproved(nextEvent)) {
          doConfirm(currentEvent, true);
        }
      }

      // The title/organizer order here is the reverse of renderEvents: without title focus,
      // orgName holds the title and titleName the organizer.
      String orgName = nextEvent.getTitle();
      String titleName = nextEvent.getOrganizer();

      if (_titleFocus) {
        orgName = nextEvent.getOrganizer();
        titleName = nextEvent.getTitle();
      }

      String bothName = _eventOrgShow ? titleName : "";
      TextView orgView = getNextEventTitleView(_eventNextTitleView, _eventNextView);
      TextView titleView = getNextEventView(_eventNextView, _eventNextTitleView);

      // On displays where the orientation code is not 1 and the version is not 6, both names join
      // on one line. Example: organizer "Ann" and title "Standup" with both flags on become "Ann -
      // Standup" in the main view, and the other view is hidden. Otherwise they are split across
      // the two views.
      if (_eventTitleShow && !orgName.equals(titleName) && !orgName.equals("")) {
        if (ScreenUtils.getDeviceOrientation(getContext()) != 1 && _main.getAppMajorVersion() != 6) {
          orgName = _eventOrgShow ? bothName + " - " + orgName : bothName + orgName;
          orgView.setText("");
          orgView.setVisibility(View.GONE);
        } else {
          if (!_eventOrgShow) {
            orgView.setText("");
            orgView.setVisibility(View.GONE);
          } else {
            orgView.setText(orgName);
            orgName = bothName;
            orgView.setVisibility(View.VISIBLE);
          }
        }
      } else {
        if (!_eventTitleShow || _eventOrgShow) {
          orgName = bothName;
          orgView.setText("");
          orgView.setVisibility(View.GONE);
        }
      }

      // The main next-meeting line is hidden only when both organizer and title are turned off.
      if ((!_eventOrgShow) && (!_eventTitleShow)) {
        titleView.setText("");
        titleView.setVisibility(View.GONE);
      } else {
        titleView.setText(orgName);
        titleView.setVisibility(View.VISIBLE);
      }

      toggleAttendees();

      Context ctx = _main.getApplicationContext();
      String allday = TranslationUtils.getString(_prefs, "field_ut_text_46", getString(R.string.text_event_allday), _defaultTranslation);
      String timespan = ClockUtil.getPrettyTimeSpan(ctx, nextEvent, CalendarUtils.dateToCalendar(_now), allday, false);
      _eventNextTimeView.setText(timespan);
      _nextView.setVisibility(View.VISIBLE);
    }
    else {
      cleanNext();
    }
  }

  /**
   * Both selectors return their first argument when the organizer is shown and the orientation
   * code is 1. setupNextEvent passes the two views in opposite order, so the calls pick different
   * views and swap them together.
   */
  protected TextView getNextEventTitleView(TextView portTitleView, TextView landTitleView) {
    return shouldSwitchEventNext() ? portTitleView : landTitleView;
  }

  protected boolean shouldSwitchEventNext() {
    return  _eventOrgShow && ScreenUtils.getDeviceOrientation(getContext()) == 1;
  }

  protected TextView getNextEventView(TextView portTitleView, TextView landTitleView) {
    return shouldSwitchEventNext() ? portTitleView : landTitleView;
  }

  /**
   * Empty hook called when the organizer line is shown; a subclass can override it.
   */
  protected void isQuickbookEnabled() {
  }

  /**
   * Tells apart which observable fired. A clock tick refreshes the battery label and syncs if the
   * fetcher is ready. An event change drops a deleted event from the cache. A delete result forces
   * a new tick, and a loader result replaces or trims the cache. A state change detaches or
   * reattaches the other observers.
   */
  @Override
  public void update(Observable observable, Object data) {
    if (observable.equals(_clockObservable)) {
      _levelBattery = _main.getBatteryInfo();
      _batteryView.setText(_levelBattery);
      _batteryView.postInvalidate();
      if (_main.isFetcherReady()) {
        _main.addLog(TAG + ": update: fetcher ready: " + true);
        loadSync();
      } else {
        _main.addLog(TAG + ": update: fetcher not ready");
      }
    } else if (observable.equals(_eventObservable)) {
      // Only the first matching event is removed, and the screen is redrawn at once instead of
      // waiting for the next sync.
      if (_main.isEventDeleted()) {
        for (int i = 0; i < _eventItems.size(); i++) {
          if (_eventItems.get(i).equals(_main.getDeletedEvent())) {
            // Drop the deleted event at once instead of waiting for the next sync
            _eventItems.remove(i);
            hidePending();
            setupEvents();
            break;
          }
        }
      }
    } else if (observable.equals(_eventDeleteLoader)) {
      _main.triggerClockObservable("EventsLogic: update: _eventDeleteLoader");
    } else if (observable.equals(_eventsLoader)) {
      // After a good fetch, a non-push fetcher keeps syncNow set, so the next tick fetches again.
      // A push fetcher clears it until the activity sets it again. A failed fetch keeps syncNow
      // set, so it retries, and shows the old list trimmed.
      if (!_eventsLoader.hasErrors()) {
        if (!_calendarFetcher.isPush()) {
          _main.setSyncNow(true);
          try {
            _main.getClock();
          } catch (Exception ex) {
            InformationHandler.logException(_main, TAG, "update", ex);
          }
        } else {
          _main.setSyncNow(false);
        }

        _main.addLog(TAG + ": update: new events: no errors");
        _eventItems = _eventsLoader.getEvents();
        // Warning code "101" is raised with true after a good fetch and false after a failed one.
        _main.triggerWarningObservable("101", true);
      } else {
        _main.setSyncNow(true);
        _main.addLog(TAG + ": update: new events: has errors");
        _eventItems = cleanEventItems(_eventItems);
        _main.triggerWarningObservable("101", false);
      }

      setupEvents();
    } else if (observable.equals(_stateObservable)) {
      // When the state is true, every observer except the state observable is removed, so this
      // fragment can still hear the state change back and reattach. Reattaching waits until the
      // fragment is added.
      if (_main.getState()) {
        if (_warningEvent != null) {
          _warningEvent.cleanWarning();
          _warningEvent.cancelWarningTimerTask();
        }

        _eventObservable.deleteObserver(this);
        _clockObservable.deleteObserver(this);
        _eventDeleteLoader.deleteObserver(this);
        _eventsLoader.deleteObserver(this);

        if (_warningEvent != null) {
          _warningEvent.hideWarning(true);
        }
      } else {
        if (isAdded()) {
          _eventObservable.addObserver(this);
          _clockObservable.addObserver(this);
          _eventDeleteLoader.addObserver(this);
          _eventsLoader.addObserver(this);
        }
      }
    }
  }

  /**
   * Fades the banner out over 400 ms and only then sets it GONE. Removing the listener afterwards
   * stops it firing on later animations of the same view. Resetting the mail flag lets a later
   * banner send mail again.
   */
  protected void hidePending() {
    _emailNotificationTrigger = true;
    _pendingView.animate().alpha(0).setDuration(400).setListener(new AnimatorListenerAdapter() {
      @Override
      public void onAnimationEnd(Animator animation) {
        super.onAnimationEnd(animation);
        _pendingView.setVisibility(View.GONE);
        _pendingView.animate().setListener(null);
      }
    });
  }

  /**
   * Both setFree overloads colour the screen and tell the activity. The no-argument form passes
   * null, and the other passes the upcoming event.
   */
  protected void setFree() {
    try {
      setFreeView();
      _main.setFree(null);
    }
    catch (Exception ex) {
      InformationHandler.logException(_main, "EventsFragment", "setFree", ex);
    }
  }

  protected void setFree(CalendarEvent next) {
    try {
      setFreeView();
      _main.setFree(next);
    }
    catch (Exception ex) {
      InformationHandler.logException(_main, "EventsFragment", "setFree", ex);
    }
  }

  protected void setFreeView() {
    _eventsMainView.setBackgroundColor(_availableColor);
  }

  protected void setPending(CalendarEvent current) {
    try {
      setPendingView();
      _main.setPending(current);
    }
    catch (Exception ex) {
      InformationHandler.logException(_main, "EventsFragment", "setPending", ex);
    }
  }

  protected void setPendingView() {
    _eventsMainView.setBackgroundColor(_pendingColor);
  }

  /**
   * The busy label text is a fixed English string and is only applied on version 6 and above,
   * through setCounterText.
   */
  protected void setBusy(CalendarEvent current) {
    try {
      setBusyView();
      _main.setBusy(current);
      setCounterText("Vacant in:");
    }
    catch (Exception ex) {
      InformationHandler.logException(_main, "EventsFragment", "setBusy", ex);
    }
  }

  protected void setBusyView() {
    _eventsMainView.setBackgroundColor(_busyColor);
  }

  /**
   * With pending true, approval happens only if the handler still marks the meeting pending. With
   * pending false, it is always approved.
   */
  protected void doConfirm(CalendarEvent current, boolean pending) {
    if (!pending || _checkinHandler.isPending(current)) {
      _checkinHandler.setApproved(current);
      _emailNotificationTrigger = true;
    }
  }

  protected void cleanCurrent() {
    _currentView.setVisibility(View.GONE);
    _eventOrgView.setText("");
    _eventTimeView.setText("");
  }

  protected void cleanNext() {
    // INVISIBLE rather than GONE keeps the tile's space in the layout.
    _nextView.setVisibility(View.INVISIBLE);
    _eventNextView.setText("");
    _eventNextTimeView.setText("");
  }

  /**
   * Skipped entirely while a warning is showing. The current-meeting tap is removed so a tap
   * cannot open the edit menu. The confirm tap goes to the RFID hooks when isRfidEnabled is
   * overridden to true; otherwise it approves, hides and redraws.
   */
  protected void showPending(final CalendarEvent current, final boolean pendingEvent) {
    if ((_warningEvent != null && !_warningEvent.getWarningShow()) || _warningEvent == null) {
      _currentView.setOnClickListener(null);
      _pendingConfirmView.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          if (isRfidEnabled()) {
            createRfidFrag();
            startRfidFrag();
            setUpRfidFrag(current, pendingEvent);
          } else {
            doConfirm(current, pendingEvent);
            hidePending();
            renderEvents();
          }
        }
      });

      String orgName = current.getTitle();
      String titleName = current.getOrganizer();
      boolean orgShow = _eventOrgShow;

      if (_titleFocus) {
        orgName = current.getOrganizer();
        titleName = current.getTitle();
      }

      // Example: organizer "Ann", title "Standup", no title focus, both flags on: orgName is
      // "Standup", bothName starts as "Ann" and becomes "Ann - Standup". Quick-booked events show
      // only their title.
      String bothName = _eventOrgShow ? titleName : "";

      if (!titleName.equals(orgName) && _eventTitleShow) {
        if (orgShow) {
          bothName = bothName + " - ";
        }

        bothName = bothName + orgName;
      }

      if (current.isQuickBooked()) {
        _pendingMeetingView.setText(current.getTitle());
      } else {
        _pendingMeetingView.setText(bothName);
      }


      Context ctx = _main.getApplicationContext();
      String allday = TranslationUtils.getString(_prefs, "field_ut_text_46", getString(R.string.text_event_allday), _defaultTranslation);
      spanTime = ClockUtil.getPrettyTimeSpan(ctx, current, CalendarUtils.dateToCalendar(_now), allday, false);
      _pendingMeetingTimeView.setText(spanTime);

      // Expiry is begin plus pendingAfter minutes. With pendingAfter 10 and begin at 10:00, at
      // 10:03:30 the difference is 390000 ms, taken as milliseconds, giving 6 whole minutes plus
      // 1, so the banner says 7.
      Date futureTime = new Date(current.getBegin().getTime() + _checkinHandler.getPendingAfter() * 60000L);
      long diff = CalendarUtils.getTimeLeft(_main.getClock(), futureTime);
      int timeleft = (int) (diff / 60000L % 60L) + 1; // rounds up to the next minute
      String timeleftStr = "(" + TranslationUtils.getString(_prefs, "field_ut_text_50", getString(R.string.text_events_pending_message_time), _defaultTranslation) +
          " " + timeleft;
      timeleftStr += " " + TranslationUtils.getString(_prefs, "field_ut_text_51", getString(R.string.text_time_minutes), _defaultTranslation) + ")";
      _pendingTimeView.setText(timeleftStr);
      setCounterText("Meeting starts in:");
      _pendingView.setVisibility(View.VISIBLE);
      _pendingView.animate().alpha(1).setDuration(400).setListener(new AnimatorListenerAdapter() {
        @Override
        public void onAnimationEnd(Animator animation) {
          super.onAnimationEnd(animation);
          _pendingView.animate().setListener(null);
        }
      });

      // On version 6 the mail hook fires once per banner when 10 or fewer minutes remain; the flag
      // stops repeats on later ticks.
      if (_main.getAppMajorVersion() == 6) {
        if (_emailNotificationTrigger && timeleft <= 10) {
          triggerNotificationMailSender();
          _emailNotificationTrigger = false;
        }
      }
    }
  }

  /**
   * Returns false here, so confirm taps use the plain confirm path unless a subclass overrides
   * this and the three RFID hooks below.
   */
  protected boolean isRfidEnabled() {
    return false;
  }

  protected void createRfidFrag() {
  }

  protected void startRfidFrag() {
  }

  protected void setUpRfidFrag(CalendarEvent currentEvent, boolean pendingEvent) {
  }

  protected void checkForActiveHtmlContent() {
  }

  /**
   * Re-reads the three edit flags from preferences, updates the fields, and returns true when at
   * least one is on.
   */
  protected boolean toggleEditView() {
    _enabledDelete = PreferenceWrapper.getBoolean(_prefs, getString(R.string.config_v4_delete_enabled), true);
    _enabledEndEarly = PreferenceWrapper.getBoolean(_prefs, getString(R.string.config_v4_endearly_enabled), true);
    _enabledExtend = PreferenceWrapper.getBoolean(_prefs, getString(R.string.config_v4_extend_enabled), true);

    if (_enabledDelete
        || _enabledEndEarly
        || _enabledExtend) {
      return true;
    } else {
      return false;
    }
  }

  protected void toggleAttendees() {
  }

  protected void showAttendees() {

  }

  protected void hideAttendees() {

  }

  /**
   * On version 6 a non-empty room tag is appended. Example: room "Room A" and tag "North" show
   * "Room A - North"; otherwise only the room name is shown.
   */
  protected void setupFragment() {
    String currentRoomName = PreferenceWrapper.getString(_prefs, _main.getString(R.string.config_v6_room_tag), "");
    if (!currentRoomName.equals("") && _main.getAppMajorVersion() == 6) {
      currentRoomName = _roomName + " - " + currentRoomName;
      _roomNameView.setText(currentRoomName);
    } else {
      _roomNameView.setText(_roomName);
    }
  }

  private void addLog(String message) {
    // Prefixes TAG here; callers that already include TAG in the message get it twice.
    _gogetMain.addLog(String.format("%s: %s", TAG, message));
  }

  protected void setCounterText(String text) {
    if (_gogetMain.getAppMajorVersion() >= 6) {
      _countDownCurrentText.setText(text);
    }
  }

  /**
   * Replacing "#" with "#99" adds alpha 0x99 (153 of 255) in front of a six-digit RGB value. For
   * example, "#00CC33" becomes "#9900CC33". Versions 5 and 6 read user colours with different
   * defaults, and other versions use fixed colours. A value that parseColor rejects throws, and
   * the exception reaches the catch in onActivityCreated.
   */
  protected void setBackgroundColours() {
    if (_gogetMain.getAppMajorVersion() == 5) {
      String availableColorStr = PreferenceWrapper.getString(_prefs, getString(R.string.config_v5_background_color_available), "#00CC33").replace("#", "#99");
      String pendingColorStr = PreferenceWrapper.getString(_prefs, getString(R.string.config_v5_background_color_pending), "#F7FE2E").replace("#", "#99");
      String busyColorStr = PreferenceWrapper.getString(_prefs, getString(R.string.config_v5_background_color_busy), "#F10302").replace("#", "#99");

      _availableColor = Color.parseColor(availableColorStr);
      _pendingColor = Color.parseColor(pendingColorStr);
      _busyColor = Color.parseColor(busyColorStr);
    } else if (_gogetMain.getAppMajorVersion() == 6) {
      String availableColorStr = PreferenceWrapper.getString(_prefs, getString(R.string.config_v5_background_color_available), "#43A047").replace("#", "#99");
      String pendingColorStr = PreferenceWrapper.getString(_prefs, getString(R.string.config_v5_background_color_pending), "#FFEB3B").replace("#", "#99");
      String busyColorStr = PreferenceWrapper.getString(_prefs, getString(R.string.config_v5_background_color_busy), "#E53935").replace("#", "#99");

      _availableColor = Color.parseColor(availableColorStr);
      _pendingColor = Color.parseColor(pendingColorStr);
      _busyColor = Color.parseColor(busyColorStr);
    } else {
      _availableColor = Color.parseColor("#9900CC33");
      _pendingColor = Color.parseColor("#99F7FE2E");
      _busyColor = Color.parseColor("#99F10302");
    }
  }
}
