/*
 * Shows today's schedule as a list of busy and free rows. Each time the activity's clock or event
 * observable fires, update takes the current time, rereads the booking window and display
 * settings, and drops events that are neither today nor running now. loadToday then walks the
 * events in list order. It inserts a free row before each event that leaves a large enough gap
 * inside the window, and adds a trailing free row up to the window's end. loadAdapterSettings
 * binds a fresh TimelineViewAdapter to the list view, with a click handler that stores a go-to
 * target in preferences and opens the menu.
 */
package com.ixberio.roomdisplay.v6.library.timeline;

import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.ixberio.roomdisplay.v4.library.calendar.CalendarEvent;
import com.ixberio.roomdisplay.v4.library.main.MainV4Activity;
import com.ixberio.roomdisplay.v4.library.settings.PreferenceWrapper;
import com.ixberio.roomdisplay.v4.library.utils.CalendarUtils;
import com.ixberio.roomdisplay.v4.library.utils.ClockUtil;
import com.ixberio.roomdisplay.v4.library.utils.TranslationUtils;
import com.ixberio.roomdisplay.v6.library.R;
import com.worxforus.android.ObscuredSharedPreferences;

import java.util.ArrayList;
import java.util.Date;
import java.util.Observable;
import java.util.Observer;

public class TimelineFragment extends Fragment implements Observer{
    private View _view;
    private SharedPreferences _prefs;
    /**
     * The host activity supplies the clock, the event list and both observables. It is set in
     * onActivityCreated, and update returns early while it is still null.
     */
    private MainV4Activity _main;

    /**
     * The current time from the activity clock, refreshed on each update; loadSettings anchors the
     * booking window to this date.
     */
    private Date _now;

    ArrayAdapter<TimelineRow> myAdapter;
    /**
     * The rows are rebuilt from scratch on each update. The click handler maps a list position
     * straight to an index here, so rows must stay in display order.
     */
    private ArrayList<TimelineRow> _timeLineRowsArray = new ArrayList<>();


    public ListView myListView;


    /**
     * The bounds of today's bookable window on the date of _now. loadToday compares against their
     * hours and minutes and may stretch _bookingTo to 23:59.
     */
    private Date _bookingFrom;
    private Date _bookingTo;

	/**
	 * Holds the events after onlyToday has filtered them, so size checks here see only today's
	 * events.
	 */
	private ArrayList<CalendarEvent> _events;

    protected boolean _titleFocus;
    protected boolean _eventTitleShow;
    protected boolean _eventOrgShow;


    private boolean _enabledDelete;
    private boolean _enabledExtend;

    /**
     * Decides both whether the booking window is used and whether tapping a free row does
     * anything.
     */
    private Boolean _quickbookEnabled;
    private boolean _defaultTranslation;




    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {

        _view     = inflater.inflate(R.layout.v6_timeline_fragment, container, false);


        return _view;

    }
    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        // The fragment is not retained across configuration changes, so it is rebuilt with the new
        // activity and its fields start empty.
        setRetainInstance(false);

        _main     = (MainV4Activity) getActivity();

        // Settings are read through ObscuredSharedPreferences wrapping the application's default
        // shared preferences.
        _prefs    = new ObscuredSharedPreferences(getActivity().getApplicationContext(),PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext()));

        // _now must be set before loadSettings, which copies it to build the booking window.
        _now     = _main.getClock();

        loadSettings();

        // Clock ticks and event changes both call update. No rows are built until the first
        // notification arrives.
        _main.getClockObservable().addObserver(this);
        _main.getEventObservable().addObserver(this);

    }
    private void loadSettings()
    {

        try
        {

            _titleFocus         = PreferenceWrapper.getBoolean(_prefs, getString(com.ixberio.v4.library.R.string.config_v4_title_focus), false);
            // The title-focus setting picks which pair of preference lookups and defaults fills
            // the two show flags.
            if (_titleFocus)
            {
                _eventTitleShow     = PreferenceWrapper.getBoolean(_prefs, getString(com.ixberio.v4.library.R.string.config_v4_show_organizer), false);
                _eventOrgShow       = PreferenceWrapper.getBoolean(_prefs, getString(com.ixberio.v4.library.R.string.config_v4_show_title), true);
            }
            else
            {
                _eventOrgShow       = PreferenceWrapper.getBoolean(_prefs, getString(com.ixberio.v4.library.R.string.config_v4_show_organizer), true);
                _eventTitleShow     = PreferenceWrapper.getBoolean(_prefs, getString(com.ixberio.v4.library.R.string.config_v4_show_title), false);
            }

            _defaultTranslation = PreferenceWrapper.getBoolean(_prefs, _main.getString(com.ixberio.v4.library.R.string.config_v4_translation_default), true);

            _quickbookEnabled   = PreferenceWrapper.getBoolean(_prefs, getString(R.string.config_v4_quickbook_enabled), true);

            _enabledDelete      = PreferenceWrapper.getBoolean(_prefs, getString(R.string.config_v4_delete_enabled), true);
            _enabledExtend      = PreferenceWrapper.getBoolean(_prefs, getString(R.string.config_v4_extend_enabled), true);

            // The stored value is in seconds since midnight and is reduced to minutes. The default
            // 28800 gives 480 minutes, which is hour 8, minute 0.
            int         bookFrom            = (int) (PreferenceWrapper.getLong(_prefs, getString(R.string.config_v4_booking_available_from), 28800L) / 60);
            int         minBookingFrom      = bookFrom % 60;
            int         hourBookingFrom     = bookFrom / 60;
            _bookingFrom     = new Date(_now.getTime());
            _bookingFrom.setSeconds(0);
            _bookingFrom.setMinutes(minBookingFrom);
            _bookingFrom.setHours(hourBookingFrom);


            // The end is split the same way: the default 61200 gives 1020 minutes, which is hour
            // 17, minute 0.
            int         bookTo            = (int) (PreferenceWrapper.getLong(_prefs, getString(R.string.config_v4_booking_available_to), 61200L) / 60);
            int         minBookingTo      = bookTo % 60;
            int         hourBookingTo     = bookTo / 60;
            _bookingTo     = new Date(_now.getTime());
            _bookingTo.setSeconds(0);
            _bookingTo.setMinutes(minBookingTo);
            _bookingTo.setHours(hourBookingTo);

            // Without quick booking, both bounds collapse to midnight today, which leaves an empty
            // window for the free-row checks in loadToday.
            if (!_quickbookEnabled) {
                _bookingFrom = new Date(_now.getTime());
                _bookingFrom.setSeconds(0);
                _bookingFrom.setMinutes(0);
                _bookingFrom.setHours(0);
                _bookingTo = new Date(_now.getTime());
                _bookingTo.setSeconds(0);
                _bookingTo.setMinutes(0);
                _bookingTo.setHours(0);
            }




        }catch (Exception e)
        {
            // A failure is logged through the activity, and fields not yet reached keep their
            // values from the previous run.
            _main.addLog(e);
        }



    }

    private void loadToday() {

        try {
            CalendarUtils.findCloses15(_now);



            // tempDate is the cursor, meaning the end of the last busy row placed. It starts at
            // the current minute.
            Date tempDate = new Date(_now.getTime());

            boolean allDayEvent = false;

            tempDate.setSeconds(0);

            // A cursor before the window's opening hour jumps to the window start; with the
            // default window, 06:30 becomes 08:00.
            if (tempDate.getHours() < _bookingFrom.getHours()) {
                tempDate.setHours(_bookingFrom.getHours());
                tempDate.setMinutes(_bookingFrom.getMinutes());
            }

            int counter = 0;


            for (CalendarEvent myEvent : _events) {
                int meetingLength = 0;

                // Once an all-day event has been seen, no further free rows are made, either in
                // the loop or at the end.
                if (!allDayEvent && myEvent.getAllDay()) {
                    allDayEvent = true;
                }

                // The cursor resets to the window start whenever it is still before the window's
                // start.
                if (myEvent.getBegin().getHours() > _bookingFrom.getHours()  && tempDate.getHours() < _bookingFrom.getHours()
                    || myEvent.getBegin().getHours() <= _bookingFrom.getHours() && tempDate.before(_bookingFrom)){

                    tempDate.setHours(_bookingFrom.getHours());
                    tempDate.setMinutes(_bookingFrom.getMinutes());

                    }

            // This is the gap between the cursor and the event's start, as computed by
            // CalendarUtils.getMeetingLength.
            meetingLength = CalendarUtils.getMeetingLength(tempDate, myEvent.getBegin());



                if(!allDayEvent) {
                    // A free row needs three things: the event starts after the cursor, the cursor
                    // is before the window end, and the gap is at least 15. A smaller gap puts the
                    // busy row straight after the previous one.
                    if ( myEvent.getBegin().after(tempDate) && tempDate.before(_bookingTo) && meetingLength >= 15) {


                        CalendarEvent freeEvent = new CalendarEvent();

                        freeEvent.setBegin(tempDate);
                        freeEvent.setEnd(myEvent.getBegin());
                        // A free row has no calendar ID, so its start time in milliseconds serves
                        // as its event ID.
                        String tempID = "" + freeEvent.getBegin().getTime();
                        freeEvent.setEventID(tempID);

                        String free = TranslationUtils.getString(_prefs, "field_ut_text_45",_main.getString(com.ixberio.v4.library.R.string.text_events_free), _defaultTranslation);
                        freeEvent.setTitle(free);

                        // Free rows use the available icon and pass true as the last TimelineRow
                        // argument, while busy rows use the occupied icon and pass false.
                        _timeLineRowsArray.add(new TimelineRow(counter, freeEvent, _titleFocus, _eventOrgShow, _eventTitleShow, BitmapFactory.decodeResource(getResources(), R.drawable.v6_ic_timeline_available_filled_white), -1, 1, 25, -1, 25, true));

                        counter++;

                    }
                }

                    // Every event, all-day or not, gets its own busy row, placed after any free
                    // gap before it.
                    _timeLineRowsArray.add(new TimelineRow(counter, myEvent, _titleFocus, _eventOrgShow, _eventTitleShow, BitmapFactory.decodeResource(getResources(), R.drawable.v6_ic_timeline_occupied_white), -1,1, 25, -1, 25, false));

                        // All-day events leave the cursor where it was, so the next gap is
                        // measured from the previous timed event's end.
                        if (!myEvent.getAllDay()){
                        tempDate = new Date(myEvent.getEnd().getTime());
                        }

                // counter advances once per row, so free and busy rows get consecutive numbers.
                counter++;
                }




        // With no events, a cursor still at hour 0 moves to the window start. Otherwise the window
        // end is stretched to 23:59, so the rest of the day can show as one free row.
        if(_events.size() == 0 && tempDate.getHours() == 0) {
                tempDate.setHours(_bookingFrom.getHours());
                tempDate.setMinutes(_bookingFrom.getMinutes());
            } else if(_events.size() == 0)

            {
                _bookingTo.setHours(23);
                _bookingTo.setMinutes(59);
            }


        // A trailing free row runs from the cursor to the window end, but only if no all-day event
        // was seen, the cursor's hour is before the end hour and the cursor is still today. With
        // the default window and a last meeting ending at 15:00, this gives a free row from 15:00
        // to 17:00.
        if (!allDayEvent && tempDate.getHours() < _bookingTo.getHours() && ClockUtil.isToday(_now, tempDate) )

            {
                // The end takes the cursor's date with the window's hour and minute and zero
                // seconds.
                Date eventEnd = new Date(tempDate.getYear(), tempDate.getMonth(), tempDate.getDate(), _bookingTo.getHours(), _bookingTo.getMinutes(), 0);

                CalendarEvent freeEvent = new CalendarEvent();

                freeEvent.setBegin(tempDate);
                freeEvent.setEnd(eventEnd);
                String tempID = "" + freeEvent.getBegin().getTime();
                freeEvent.setEventID(tempID);

                String free = TranslationUtils.getString(_prefs, "field_ut_text_45",_main.getString(com.ixberio.v4.library.R.string.text_events_free), _defaultTranslation);
                freeEvent.setTitle(free);

                _timeLineRowsArray.add(new TimelineRow(counter, freeEvent, _titleFocus, _eventOrgShow, _eventTitleShow, BitmapFactory.decodeResource(getResources(), R.drawable.v6_ic_timeline_available_filled_white), -1,  1, 25, -1, 25, true));

            }
        } catch (Exception e) {

        }
            // An empty result leaves the list view's existing adapter untouched, because no new
            // adapter is built.
            if (!_timeLineRowsArray.isEmpty()) {
            loadAdapterSettings();
        }
    }

    /**
     * Creates a new TimelineViewAdapter over the shared row list, attaches it to the list view and
     * installs the scroll and click listeners. It runs after each rebuild that produced rows.
     */
    private void loadAdapterSettings()
    {
        String free = TranslationUtils.getString(_prefs, "field_ut_text_45",_main.getString(com.ixberio.v4.library.R.string.text_events_free), _defaultTranslation);
        String noTitle = TranslationUtils.getString(_prefs, "field_ut_text_57",_main.getString(com.ixberio.v4.library.R.string.text_event_notitle), _defaultTranslation);

        myAdapter = new TimelineViewAdapter(getActivity(), 0, _timeLineRowsArray ,false, _titleFocus, _eventTitleShow, free, _eventOrgShow, noTitle, _prefs);
        myListView = _view.findViewById(R.id.timelineListView);
        myListView.setAdapter(myAdapter);
        scrollMyListViewToBottom();


            // Add onScrollListener
        myListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            private int currentVisibleItemCount;
            private int currentScrollState;
            private int currentFirstVisibleItem;
            private int totalItem;
            private LinearLayout lBelow;

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                this.currentScrollState = scrollState;
                this.isScrollCompleted();
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                this.currentFirstVisibleItem = firstVisibleItem;
                this.currentVisibleItemCount = visibleItemCount;
                this.totalItem = totalItemCount;
            }

            private void isScrollCompleted() {
                int bottom = this.totalItem - this.currentFirstVisibleItem;
                int top = this.currentVisibleItemCount;
            }
        });

        //add item listeners
        AdapterView.OnItemClickListener myOnClickListener = new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View view, final int position, final long id) {


                // The position indexes _timeLineRowsArray directly, which relies on the adapter
                // showing rows in list order.
                TimelineRow _row = _timeLineRowsArray.get(position);

                final CalendarEvent chosenEvent = _row.getEvent();


                    // Free rows respond only when quick booking is on, and busy rows respond if
                    // delete or extend is on. Any other tap shows a long not-enabled toast.
                    if (_row.isFree()  && _quickbookEnabled || !_row.isFree() && (_enabledDelete || _enabledExtend)) {

                        // With no events today, the go-to target is quick booking. Otherwise the
                        // target is the calendar view at the chosen row's start time in
                        // milliseconds, and the menu opens in both cases.
                        if (_events.size() == 0) {

                            _prefs.edit().putString(getString(R.string.pref_v4_go_to), "-quickbook").apply();
                            _main.showMenu();
                        } else {

                            _prefs.edit().putString(getString(R.string.pref_v4_go_to), "-viewcalendar-" + chosenEvent.getBegin().getTime()).apply();
                            _main.showMenu();
                        }
                    } else {

                        Toast myToast = Toast.makeText(_main, _main.getString(R.string.v5_amenities_popup_request_not_enabled), Toast.LENGTH_LONG);
                        myToast.show();

                    }

            }
        };

        myListView.setOnItemClickListener(myOnClickListener);
    }
    public void scrollMyListViewToBottom() {
        myListView.post(new Runnable() {
            @Override
            public void run() {

            }
        });
    }


	/**
	 * Builds a new filtered list in the original order and assigns it to _events, so the list
	 * received from the activity is only read, never changed.
	 */
	private void onlyToday()
	{
		Date today = _main.getClock();

		ArrayList<CalendarEvent> stripped = new ArrayList<CalendarEvent>();

		for(CalendarEvent event : _events)
		{
			// The second condition also keeps events that began earlier and are still running.
			if(ClockUtil.isToday(today, event.getBegin()) || event.getBegin().before(today) && event.getEnd().after(today))
				{ stripped.add(event); }
		}

		_events = stripped;
	}

    @Override
    public void update(Observable observable, Object data) {
        if (_main == null || isDetached()) {
            return; // prevent null pointer issue
        }

        _now = _main.getClock();
        // Settings are reloaded on every call, so the booking window follows _now onto the new day
        // after midnight.
        loadSettings();

        if (!_timeLineRowsArray.isEmpty())
        {
            _timeLineRowsArray.clear();
        }

		_events = _main.getEventList();
		// Filtering is skipped for an empty list, which loadToday handles in its no-events branch.
		if(_events.size() > 0)
		{
			onlyToday();
		}

        loadToday();
    }
}
