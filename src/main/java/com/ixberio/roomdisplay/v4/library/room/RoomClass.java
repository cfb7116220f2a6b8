/*
 * Models one meeting room for the display: it reads the room's amenities, name, tag, booking
 * window and service mail from SharedPreferences, picks a calendar worker for its provider, and
 * re-publishes the events that load. The constructor loads settings, hooks `_fetcherObservable` to
 * this object, builds or reuses a worker, wraps it in an `EventsLoader`, and only then starts the
 * worker's startup load. When `_fetcherObservable` notifies, `update` calls `startFetch`, which
 * asks the loader for events. When the loader notifies without errors, the events are stored, the
 * ready flag is set and this class notifies its own observers. Workers live in a static map shared
 * by every instance.
 */
package com.ixberio.roomdisplay.v4.library.room;

import android.content.SharedPreferences;

import com.ixberio.roomdisplay.v4.library.calendar.CalendarEvent;
import com.ixberio.roomdisplay.v4.library.calendar.CalendarProvider;
import com.ixberio.roomdisplay.v4.library.calendar.EWSCalendarWorker;
import com.ixberio.roomdisplay.v4.library.calendar.GoogleCalendarWorker;
import com.ixberio.roomdisplay.v4.library.calendar.ICalendarWorker;
import com.ixberio.roomdisplay.v4.library.calendar.Office365CalendarWorker;
import com.ixberio.roomdisplay.v4.library.demo.DemoMode;
import com.ixberio.roomdisplay.v4.library.demo.DemoWorker;
import com.ixberio.roomdisplay.v4.library.events.loader.EventsLoader;
import com.ixberio.roomdisplay.v4.library.main.GoGetActivity;
import com.ixberio.roomdisplay.v4.library.main.IMainActivity;
import com.ixberio.roomdisplay.v4.library.observable.GenericObservable;
import com.ixberio.roomdisplay.v4.library.settings.PreferenceWrapper;
import com.ixberio.v4.library.R;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Observable;
import java.util.Observer;
import java.util.Random;

public class RoomClass extends Observable implements Observer, Serializable {
    /**
     * Shared by all instances and keyed by `CalendarProvider`, so rooms whose providers are equal
     * under its `equals`/`hashCode` reuse one worker. The first constructor call creates the map.
     */
    static HashMap<CalendarProvider, ICalendarWorker> _calFetchers;

    private boolean _ac, _printer, _projector, _telephone, _tv, _videoconf, _whiteboard, _wifi;
    /**
     * Nine slots: indexes 0 to 7 hold 1 or 0 for projector, telephone, TV, whiteboard, wifi, AC,
     * printer and videoconf, in that order. Index 8 holds the seat count.
     */
    private int[] _amenities;
    /**
     * Read in `loadSettings` with defaults 28800 and 61200, and returned unchanged by
     * `getBookableFrom` and `getBookableTo`.
     */
    private long _bookingFrom, _bookingTo;
    private boolean _quickbookEnabled;
    private String _roomName;
    private int _seats;

    private CalendarProvider _calProvider;
    private GoGetActivity _main;
    private SharedPreferences _prefs;
    private String _tag;

    private ArrayList<CalendarEvent> _events;
    private ICalendarWorker _calendarFetcher;
    private EventsLoader _eventsLoader;
    /**
     * Passed to the worker as its observer. `update` treats any notification from it as a cue to
     * start a fetch.
     */
    private GenericObservable _fetcherObservable;
    /**
     * Stays false until the `EventsLoader` first reports a load without errors.
     */
    private boolean _isReady;
    private String[] _serviceMail;

    /**
     * Assigned only in the demo branch when no worker exists yet for the provider.
     */
    private DemoMode _demoMode;

    public RoomClass(GoGetActivity main, SharedPreferences p, CalendarProvider calProvider) {
        this._main = main;
        this._prefs = p;
        this._calProvider = calProvider;
        _amenities = new int[9];

        if (_calFetchers == null)
            _calFetchers = new HashMap<>();

        _tag = "";
        _isReady = false;

        loadSettings();

        _fetcherObservable = new GenericObservable();
        _fetcherObservable.addObserver(this);
        setUpFetcher();

        _eventsLoader = new EventsLoader(_main, _calendarFetcher);
        _eventsLoader.addObserver(this);

        // Started last so both observer links already exist when results arrive.
        _calendarFetcher.doStartupLoad();
    }

    /**
     * Each branch matches the source string exactly and case-sensitively. It either builds a new
     * worker and stores it in `_calFetchers`, or takes the stored one and gives it this instance's
     * observable.
     */
    private void setUpFetcher() {

        String source = _calProvider.getCalendarSource();

        if (source.equals("exchange")) {
            this._main.addLog("RoomClass: setUpFetcher: exchange");

            if (!_calFetchers.containsKey(_calProvider)) {
                // All connection settings come from the provider. Watching is switched off and
                // toasts are muted right after construction, before the worker is stored.
                _calendarFetcher = new EWSCalendarWorker(this._main, _main.getApplicationContext(), this._prefs, _fetcherObservable, _calProvider.getEwsDomain(), _calProvider.getEwsServerURL(), _calProvider.getEwsServiceAccount(), _calProvider.getEwsServiceAccountPassword(), _calProvider.getEwsResourceEmail(), _calProvider.isEwsUseHTTP(), _calProvider.isEwsUse2007(), _calProvider.isEwsImpEnabled(), _calProvider.getEwsImpUser(), true);
                _calendarFetcher.setShouldWatch(false);
                _calendarFetcher.muteToast(true);

                _calFetchers.put(_calProvider, _calendarFetcher);
            }
            else
            {
                _calendarFetcher = _calFetchers.get(_calProvider);
                _calendarFetcher.setObserver(_fetcherObservable);
            }
        }
        else if (source.equals("o365")) {
            this._main.addLog("RoomClass: setUpFetcher: o365");

            if (!_calFetchers.containsKey(_calProvider)) {
                // Uses the same prefix scheme as `loadSettings`; for example, node id 7 gives
                // "wf_7_".
                String prefKey = "wf_" + _calProvider.getNodeId() + "_";

                _calendarFetcher = new Office365CalendarWorker(_main, _main.getApplicationContext(), _prefs, _fetcherObservable, _calProvider.getO365resource(), _calProvider.getO365token(), _calProvider.getO365tenant(), _calProvider.getLicenseKey(), prefKey);

                _calendarFetcher.setShouldWatch(false);
                _calendarFetcher.muteToast(true);

                _calFetchers.put(_calProvider, _calendarFetcher);
            }
            else
            {
                _calendarFetcher = _calFetchers.get(_calProvider);
                _calendarFetcher.setObserver(_fetcherObservable);
            }
        }
        else if (source.equals("gcalapi")) {
            this._main.addLog("RoomClass: setUpFetcher: gcalapi");

            if (!_calFetchers.containsKey(_calProvider)) {
                String prefKey = "wf_" + _calProvider.getNodeId() + "_";

                // This worker also subscribes to the activity's clock observable. The cast
                // requires `_main` to implement `IMainActivity`, otherwise it throws a
                // `ClassCastException`.
                _calendarFetcher = new GoogleCalendarWorker(_main, _main.getApplicationContext(), _prefs, _fetcherObservable, _calProvider.getCalendarId(), _calProvider.getRefreshToken(), _calProvider.getLicenseKey(), prefKey, true);
                ((IMainActivity)_main).getClockObservable().addObserver((GoogleCalendarWorker)_calendarFetcher);
                _calendarFetcher.setShouldWatch(false);
                _calendarFetcher.muteToast(true);

                _calFetchers.put(_calProvider, _calendarFetcher);
            }
            else
            {
                _calendarFetcher = _calFetchers.get(_calProvider);
                _calendarFetcher.setObserver(_fetcherObservable);
            }
        }
        else if (source.equals("demo")) {
            // Unlike the other branches, the demo worker gets no `setShouldWatch` or `muteToast`
            // call, and the log line is written only when a new worker is created.
            if (!_calFetchers.containsKey(_calProvider)) {
                this._main.addLog("RoomClass: setUpFetcher: demo");

                _demoMode = new DemoMode(this._main, this._prefs);
                _calendarFetcher = new DemoWorker(_fetcherObservable);

                _calFetchers.put(_calProvider, _calendarFetcher);
            }
            else
            {
                _calendarFetcher = _calFetchers.get(_calProvider);
                _calendarFetcher.setObserver(_fetcherObservable);
            }
        }
    }

    /**
     * Passes the activity's clock and 1 to the loader, then copies the events straight away. A
     * null result leaves any earlier `_events` in place. The full refresh, including the ready
     * flag, comes through `update`.
     */
    public void startFetch() {
        _eventsLoader.startFetchEvents(this._main.getClock(), 1);

        if (_eventsLoader.getEvents() != null) {
            _events = _eventsLoader.getEvents();
        }
    }

    @Override
    public void update(Observable observable, Object data) {
        // Both observables report to this one method, so the source is told apart by `equals`.
        if (observable.equals(_fetcherObservable)) {
            startFetch();
        }
        else if (observable.equals(_eventsLoader)) {
            // On errors, the previous events and ready state are kept and no notification is sent.
            if (!_eventsLoader.hasErrors()) {
                _events = _eventsLoader.getEvents();
                _isReady = true;
                loadEvents();
            }
        }
    }

    /**
     * Every key is prefixed with "wf_<nodeId>_", so each provider node keeps its own settings.
     * Because the method is public, it can be called again to reread the settings, which also
     * rebuilds `_amenities`.
     */
    public void loadSettings() {

        String prefKey = "wf_" + _calProvider.getNodeId() + "_";

        this.setProjector(_prefs.getBoolean(prefKey + _main.getString(R.string.config_v5_amenities_equipment_button_1), false));
        this.setTelephone(_prefs.getBoolean(prefKey + _main.getString(R.string.config_v5_amenities_equipment_button_2), false));
        this.setTv(_prefs.getBoolean(prefKey + _main.getString(R.string.config_v5_amenities_equipment_button_3), false));
        this.setWhiteboard(_prefs.getBoolean(prefKey + _main.getString(R.string.config_v5_amenities_equipment_button_4), false));
        this.setWifi(_prefs.getBoolean(prefKey + _main.getString(R.string.config_v5_amenities_equipment_button_5), false));
        this.setAc(_prefs.getBoolean(prefKey + _main.getString(R.string.config_v5_amenities_equipment_button_6), false));
        this.setPrinter(_prefs.getBoolean(prefKey + _main.getString(R.string.config_v5_amenities_equipment_button_7), false));
        this.setVideoconf(_prefs.getBoolean(prefKey + _main.getString(R.string.config_v5_amenities_equipment_button_8), false));

        this.setTag(PreferenceWrapper.getString(_prefs, (prefKey + _main.getString(R.string.config_v6_room_tag)), ""));
        this.setRoomName(PreferenceWrapper.getString(_prefs, (prefKey + _main.getString(R.string.config_v4_roomname)), ""));
        // Wrapped as a single-element array, which may hold an empty string.
        _serviceMail = new String[]{PreferenceWrapper.getString(_prefs, (prefKey + _main.getString(R.string.config_v5_amenities_smtp_service_receiver)), "")};
        // Quick booking defaults to enabled, while each amenity flag defaults to false.
        _quickbookEnabled = PreferenceWrapper.getBoolean(_prefs, (prefKey + _main.getString(R.string.config_v4_quickbook_enabled)), true);
        _bookingFrom = PreferenceWrapper.getLong(_prefs, (prefKey + _main.getString(R.string.config_v4_booking_available_from)), 28800);
        _bookingTo = PreferenceWrapper.getLong(_prefs, (prefKey + _main.getString(R.string.config_v4_booking_available_to)), 61200);

        // This flag key is a literal rather than a string resource. When the flag is false, seats
        // keep their previous value, which is 0 on the first load.
        if (_prefs.getBoolean(prefKey + "config_v5_amenities_seat_enabled", false))
            this.setSeats(_prefs.getInt(prefKey + _main.getString(R.string.config_v5_amenities_seat_amount), 0));

        // In demo mode, the amenity flags, seats (10) and tag read above are overwritten. The room
        // name, booking window, service mail and quick-booking flag are kept.
        if (_calProvider.isDemoMode()) {
            this.setProjector(randomBoolean());
            this.setTelephone(randomBoolean());
            this.setTv(randomBoolean());
            this.setWhiteboard(randomBoolean());
            this.setWifi(randomBoolean());
            this.setAc(randomBoolean());
            this.setPrinter(randomBoolean());
            this.setVideoconf(randomBoolean());
            this.setSeats(10);

            this.setTag(getRandomTag());
        }

        // Filled from the getters after any demo overrides, so the array always matches the final
        // field values.
        _amenities[0] = (getProjector() ? 1 : 0);
        _amenities[1] = (getTelephone() ? 1 : 0);
        _amenities[2] = (getTv() ? 1 : 0);
        _amenities[3] = (getWhiteboard() ? 1 : 0);
        _amenities[4] = (getWifi() ? 1 : 0);
        _amenities[5] = (getAc() ? 1 : 0);
        _amenities[6] = (getPrinter() ? 1 : 0);
        _amenities[7] = (getVideoconf() ? 1 : 0);
        _amenities[8] = this.getSeats();
    }

    /**
     * `Math.random` returns a value in [0, 1), so each outcome has a one-in-two chance.
     */
    public boolean randomBoolean() {
        return Math.random() < 0.5;
    }

    private void loadEvents() {
        // `java.util.Observable` ignores `notifyObservers` unless `setChanged` was called first.
        setChanged();
        notifyObservers();
    }

    // Getters and setters
    public String getRoomName() {
        return _roomName;
    }

    public boolean getReadyState() {
        return _isReady;
    }

    public ICalendarWorker getFetcher() {
        return _calendarFetcher;
    }

    /**
     * Results come back along the same chain: fetcher observable, then `startFetch`, then loader,
     * then `update`.
     */
    public void reloadEvents() {
        _calendarFetcher.doStartupLoad();
    }

    /**
     * Returns the internal list itself, which is null until a load supplies one.
     */
    public List<CalendarEvent> getEvents() {
        return _events;
    }

    /**
     * Returns the live array. Setter calls made later are not reflected until `loadSettings` runs
     * again.
     */
    public int[] getAmenities() {
        return _amenities;
    }

    public boolean getProjector() {
        return _projector;
    }

    public void setProjector(boolean p) {
        _projector = p;
    }

    public boolean getTelephone() {
        return _telephone;
    }

    public void setTelephone(boolean t) {
        _telephone = t;
    }

    public boolean getTv() {
        return _tv;
    }

    public void setTv(boolean t) {
        _tv = t;
    }

    public boolean getWhiteboard() {
        return _whiteboard;
    }

    public void setWhiteboard(boolean w) {
        _whiteboard = w;
    }

    public boolean getWifi() {
        return _wifi;
    }

    public void setWifi(boolean w) {
        _wifi = w;
    }

    public boolean getAc() {
        return _ac;
    }

    public void setAc(boolean a) {
        _ac = a;
    }

    public boolean getPrinter() {
        return _printer;
    }

    public void setPrinter(boolean p) {
        _printer = p;
    }

    public boolean getVideoconf() {
        return _videoconf;
    }

    public void setVideoconf(boolean v) {
        _videoconf = v;
    }

    public int getSeats() {
        return _seats;
    }

    public void setSeats(int s) {
        _seats = s;
    }

    public void setTag(String tag) {
        _tag = tag;
    }

    public String getTag() {
        return _tag;
    }

    public SharedPreferences getPrefs() {
        return _prefs;
    }

    public long getBookableFrom() {
        return _bookingFrom;
    }

    public long getBookableTo() {
        return _bookingTo;
    }

    public boolean isQuickbookEnabled() {
        return _quickbookEnabled;
    }

    public void setRoomName(String name) {
        _roomName = name;
    }

    public String[] getServiceMail() {
        return _serviceMail;
    }

    private String getRandomTag() {
        Random r = new Random();
        int Low = 0;
        int High = 4;
        // Evaluates to `r.nextInt(4)`, giving 0 to 3. Each value maps to one case, so the initial
        // "Floor 1" only matters if the range changes.
        int randomNumber = r.nextInt(High - Low) + Low;

        String tagName = "Floor 1";
        switch (randomNumber) {
            case 0: tagName = "Floor 1"; break;
            case 1: tagName = "Floor 2"; break;
            case 2: tagName = "Floor 3"; break;
            case 3: tagName = "Floor 4"; break;
        }

        return tagName;
    }
}
