/*
 * Shows other rooms' booking status as a paged grid of tappable slots. Each slot is a LinearLayout
 * from _buttons, filled from the activity's room-helper list. onActivityCreated reads preferences,
 * builds and sorts calendar providers from stored node ids, subscribes to every room and draws
 * page 0. Rooms report changes through update, which redraws that room's slot. Tapping a ready
 * slot opens a MenuCalendarFragment for that room and subscribes to the menu button, whose next
 * signal restarts the room's fetch. The arrows move _currentPage and redraw, and protected hooks
 * let subclasses add seats, filtering, quick-book and another calendar fragment.
 */
package com.ixberio.roomdisplay.v5.library.view;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.ixberio.roomdisplay.v4.library.calendar.CalendarEvent;
import com.ixberio.roomdisplay.v4.library.calendar.CalendarProvider;
import com.ixberio.roomdisplay.v4.library.calendar.ICalendarWorker;
import com.ixberio.roomdisplay.v4.library.main.GoGetActivity;
import com.ixberio.roomdisplay.v4.library.main.IMainActivity;
import com.ixberio.roomdisplay.v4.library.menu.calendar.MenuCalendarFragment;
import com.ixberio.roomdisplay.v4.library.room.RoomClass;
import com.ixberio.roomdisplay.v4.library.settings.PreferenceWrapper;
import com.ixberio.roomdisplay.v4.library.utils.CalendarUtils;
import com.ixberio.roomdisplay.v4.library.utils.ClockUtil;
import com.ixberio.roomdisplay.v4.library.utils.FragmentUtil;
import com.ixberio.roomdisplay.v4.library.utils.TranslationUtils;
import com.ixberio.roomdisplay.v5.library.R;
import com.worxforus.android.ObscuredSharedPreferences;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

/**
 * Implements Observer so both RoomClass instances and the activity's menu-button Observable can
 * call update; the anonymous click listeners share state with the draw methods through fields.
 */
public class BookOtherRoomsFragment extends Fragment implements Observer {
    private static final String TAG = "BookORFragment";
    /**
     * Status codes compared against RoomHelper.getStatus in handleRoomStatus and
     * formatRoomsStatus; LOADING_STATUS and UNITS_STATUS also select strings in
     * getTranslatedString.
     */
    private static final int OCCUPIED = 1;
    private static final int FREE_UNTIL = 2;
    private static final int FREE_ALL_DAY = 4;
    private static final int LOADING_STATUS = 8;
    private static final int UNITS_STATUS = 16;
    /**
     * Six slot ids; room index i uses _buttons[i % roomCount], so with six slots per page the room
     * at index 7 lands in item2 on page 1.
     */
    protected final int _buttons[] = {R.id.v5_book_on_screen_item1, R.id.v5_book_on_screen_item2, R.id.v5_book_on_screen_item3,
            R.id.v5_book_on_screen_item4, R.id.v5_book_on_screen_item5, R.id.v5_book_on_screen_item6};
    /**
     * Filled only while null, so a retained instance keeps the providers built the first time.
     */
    ArrayList<CalendarProvider> _cals;
    /**
     * _dynamicRooms is the helper's list as returned; _staticRooms is a shallow clone taken once
     * by cloneList.
     */
    protected ArrayList<RoomClass> _dynamicRooms;
    protected ArrayList<RoomClass> _staticRooms;
    /**
     * Zero-based; page p shows room indices p*roomCount through (p+1)*roomCount-1.
     */
    protected int _currentPage;
    protected GoGetActivity _mainGoGet;
    protected View _view;
    private SharedPreferences _prefs;
    protected MenuCalendarFragment calendarFrag;
    private ICalendarWorker _inDayCal;
    /**
     * Lets anonymous listeners register this fragment, since this inside them is the listener.
     */
    private BookOtherRoomsFragment _this;
    private boolean _inDayView;
    private boolean _defaultTranslation;
    /**
     * Room picked by the last tap; cleared once the menu button signals.
     */
    private RoomClass _currentRoom;
    private Observable _menuButtonObservable;
    /**
     * Slots per page, set to 6 in onActivityCreated, matching the length of _buttons.
     */
    protected int _roomCount;
    protected ArrayList<RoomClass> tempStatList;
    protected ArrayList<String> _roomTags;
    protected int _projector = 0;
    protected int _phone = 0;
    protected int _tv = 0;
    protected int _whiteboard = 0;
    protected int _wifi = 0;
    protected int _AC = 0;
    protected int _printer = 0;
    protected int _videoconferance = 0;
    protected int _seats = 0;
    protected int _tags = 0;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager attaches the returned view.
        _view = inflater.inflate(R.layout.bookable_rooms, container, false);

        return _view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Retaining the instance keeps fields such as _cals and _staticRooms across configuration
        // changes, which is why they are built only when null.
        setRetainInstance(true);
        // A value above the six entries of _buttons would index past the array in handleRoom.
        setRoomCount(6);
        tempStatList = new ArrayList<>();
        _this = this;
        // Every later preference read in this class goes through this ObscuredSharedPreferences
        // wrapper around the default preferences.
        _prefs = new ObscuredSharedPreferences(getActivity().getApplicationContext(), PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext()));

        _mainGoGet = (GoGetActivity) this.getActivity();
        // If the flag cannot be read, translation defaults are used.
        try {
            _defaultTranslation = PreferenceWrapper.getBoolean(_prefs, getActivity().getString(R.string.config_v4_translation_default), true);
        } catch (Exception e) {
            _defaultTranslation = true;
        }

        // From major version 6 on the back button is shown at level 1 for this fragment; older
        // versions hide it.
        if (_mainGoGet.getAppMajorVersion() >= 6)
            ((IMainActivity) _mainGoGet).showBackButton(1, this);
        else
            ((IMainActivity) _mainGoGet).hideBackButton(1);

        _currentPage = 0;

        if (_cals == null) {
            // Stored node ids are a semicolon-separated string; empty gives an empty list.
            _cals = createCPFromNodeIds(_prefs.getString("wf_room_nodes", ""));
        }
        // Case-insensitive name order, so "atrium" sorts before "Board".
        Collections.sort(_cals, new Comparator<CalendarProvider>() {
            @Override
            public int compare(CalendarProvider rc1, CalendarProvider rc2) {
                return rc1.getRoomName().compareToIgnoreCase(rc2.getRoomName());
            }
        });
        // The grid draws this helper list, not _cals.
        _dynamicRooms = _mainGoGet.getRoomHelper().getRoomList();

        cloneList();
        // A second shallow copy of the static list, taken on every activity creation.
        tempStatList = (ArrayList<RoomClass>) _staticRooms.clone();

        for (RoomClass rc : _dynamicRooms) {
            // Subscribing before the first draw means later room changes reach update; handleRoom
            // ignores indices off page 0.
            rc.addObserver(this);

            handleRoom(_dynamicRooms.indexOf(rc), _roomCount, getButtons());
        }
        // Room tags are kept for the filter hooks; nothing in this class reads them further.
        _roomTags = _mainGoGet.getRoomHelper().getRoomTags();

        // Only the arrows are set here; slots are filled per room in the loop above.
        drawNextPrev();
    }

    /**
     * Builds one CalendarProvider per id; it is kept when its calendar source is non-empty,
     * replaced by a demo provider in demo mode, and dropped otherwise. "a;b" yields at most two
     * providers.
     */
    private ArrayList<CalendarProvider> createCPFromNodeIds(String nodes) {
        ArrayList<CalendarProvider> ret = new ArrayList<CalendarProvider>();

        if (!nodes.isEmpty()) {
            String[] nodeArray = nodes.split(";");

            for (String node_id : nodeArray) {
                CalendarProvider cp = new CalendarProvider(node_id, _mainGoGet, _prefs);
                if (!cp.getCalendarSource().isEmpty()) {
                    ret.add(cp);
                } else if (((IMainActivity) _mainGoGet).isInDemo()) {
                    ret.add(CalendarProvider.getDemoCalendarProvider(node_id));
                }
            }
        }

        return ret;
    }

    public boolean getHiddenState() {
        return this.isHidden();
    }

    @Override
    public void onResume(){
        // Restarts every room's fetch on each resume; results come back through update.
        for(RoomClass rc : _dynamicRooms){
            rc.startFetch();
        }

        super.onResume();
    }

    @Override
    public void update(Observable o, Object arg) {
        // Menu-button signal: unsubscribing first stops later presses from firing again, then the
        // tapped room is refetched and forgotten.
        if (o.equals(_menuButtonObservable)) {
            _menuButtonObservable.deleteObserver(_this);
            if (_currentRoom != null) {
                _currentRoom.startFetch();
                _currentRoom = null;
            }
        } else {
            // Rooms are matched by identity, and only the matching room's slot is redrawn.
            for (RoomClass rc : _dynamicRooms) {
                if (o == rc) {
                    handleRoom(_dynamicRooms.indexOf(rc), _roomCount, getButtons());
                }
            }
        }
    }

    /**
     * Draws only when index is on the current page: with six slots on page 1, index 8 is drawn
     * into slot 2 and index 3 is skipped. Rooms not ready get loading text and no click listener;
     * ready rooms get name, status and a listener.
     */
    public void handleRoom(int index, int roomCount, int[] buttons) {
        if (index >= (_currentPage * getRoomCount()) && index < ((_currentPage + 1) * getRoomCount())) {
            if (!_dynamicRooms.get(index).getReadyState()) { //The room isn't ready yet
                LinearLayout ll = (LinearLayout) _view.findViewById(buttons[index % getRoomCount()]);
                ll.setVisibility(View.VISIBLE);
                // Major versions 6 and 8 put the status text at child 3 and call the seats hook;
                // other versions use child 2.
                if ((_mainGoGet.getAppMajorVersion() == 6) || (_mainGoGet.getAppMajorVersion() == 8)) {
                    ((TextView) ll.getChildAt(1)).setText(getTranslatedString(LOADING_STATUS));
                    ((TextView) ll.getChildAt(3)).setText(getTranslatedString(UNITS_STATUS));
                    addNumberOfSeats(index);
                } else {
                    ((TextView) ll.getChildAt(1)).setText(getTranslatedString(LOADING_STATUS));
                    ((TextView) ll.getChildAt(2)).setText(getTranslatedString(UNITS_STATUS));
                }

                handleRoomStatus(index);
                // Clears any earlier listener so a slot showing a loading room cannot open a
                // calendar.
                ll.setOnClickListener(null);
            } else {//Room is ready
                LinearLayout ll = (LinearLayout) _view.findViewById(buttons[index % roomCount]);
                // Final so the click listener can capture it.
                final RoomClass room = _dynamicRooms.get(index);
                String roomName = _dynamicRooms.get(index).getRoomName();

                List<CalendarEvent> evs = _dynamicRooms.get(index).getEvents();
                while (!evs.isEmpty() && evs.get(0).getEnd().before(_mainGoGet.getClock())) {
                    // Removes expired events from the front of the list only: each pass checks
                    // index 0, so the scan stops trimming at the first event still running or
                    // upcoming.
                    evs.remove(0);
                }

                // Placeholder numbering is one-based, so index 0 shows "TestRoom 1".
                if (roomName.equals("")) { //Room name is blank, use a placeholder name
                    roomName = "TestRoom " + Integer.toString(index + 1);
                }

                if ((_mainGoGet.getAppMajorVersion() == 6) || (_mainGoGet.getAppMajorVersion() == 8)) {
                    ((TextView) ll.getChildAt(1)).setText(roomName);
                    ((TextView) ll.getChildAt(3)).setText(formatRoomsStatus(index));
                    addNumberOfSeats(index);
                } else {
                    ((TextView) ll.getChildAt(1)).setText(roomName);
                    ((TextView) ll.getChildAt(2)).setText(formatRoomsStatus(index));
                }

                ll.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Remembering the room and subscribing to the menu button lets update
                        // restart this room's fetch when the menu button signals.
                        _currentRoom = room;
                        _menuButtonObservable = ((IMainActivity) _mainGoGet).getMenuButtonObservable();
                        _menuButtonObservable.addObserver(_this);
                        // Created through an overridable factory so subclasses can supply their
                        // own calendar fragment.
                        calendarFrag = (MenuCalendarFragment) getMenuCalendarFragment();

                        // Passes quick-book mode, the room itself and its bookable window to the
                        // calendar fragment.
                        Bundle args = new Bundle();
                        args.putBoolean("quickbook", isGoToQuickBook());
                        args.putSerializable("roomObject", room);
                        args.putLong("bookingFrom", room.getBookableFrom());
                        args.putLong("bookingTo", room.getBookableTo());
                        args.putBoolean("quickBookEnabled", room.isQuickbookEnabled());
                        calendarFrag.setArguments(args);
                        calendarFrag.setCalendarWorker(room.getFetcher());
                        calendarFrag.setBookOnOther(true);
                        calendarFrag.setCalendarName(room.getRoomName());
                        calendarFrag.setRoomServiceMail(room.getServiceMail());
                        // Shows the calendar in the activity's main content view under the tag
                        // "MenuCalendar", sliding in from the right.
                        FragmentUtil.addFragment(getActivity(), calendarFrag, "MenuCalendar", _mainGoGet.getMainContentView(), R.anim.v4_slide_in_right, true);

                        // Kept so backPressed can call doStartupLoad on this fetcher.
                        _inDayCal = room.getFetcher();

                        if (_mainGoGet.getAppMajorVersion() >= 6)
                            ((IMainActivity) _mainGoGet).showBackButton(2, calendarFrag);
                    }
                });

                ll.setVisibility(View.VISIBLE);
                handleRoomStatus(index);
            }
        }
    }

    /**
     * Hides slots from the last room up to the end of the current page: 8 rooms on page 1 hide
     * indices 8 to 11, slots 2 to 5. On fuller pages the loop does not run.
     */
    public void hideUnusedButtons() {
        for (int index = _dynamicRooms.size(); index < ((_currentPage + 1) * getRoomCount()); index++) {
            LinearLayout ll = (LinearLayout) _view.findViewById(getButtons()[index % getRoomCount()]);
            ll.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Colours child 0 of the slot by status; FREE_UNTIL and FREE_ALL_DAY share green, and an
     * unmatched status leaves the colour unchanged.
     */
    public void handleRoomStatus(int index) {
        switch (_mainGoGet.getRoomHelper().getStatus(index, _dynamicRooms)) {
            case OCCUPIED:
                paintEventRed(index % getRoomCount());
                break;
            case FREE_UNTIL:
                paintEventGreen(index % getRoomCount());
                break;
            case FREE_ALL_DAY:
                paintEventGreen(index % getRoomCount());
                break;
            case LOADING_STATUS:
                paintEventYellow(index % getRoomCount()); //Loading
                break;
        }

    }

    /**
     * Calls handleRoom for every room, but only the current page's rooms are drawn; then trailing
     * empty slots are hidden.
     */
    protected void redraw() {
        for (int x = 0; x < _dynamicRooms.size(); ++x) {
            handleRoom(x, getRoomCount(), getButtons());
        }
        hideUnusedButtons();
    }

    /**
     * Previous shows except on page 0; next shows while rooms remain past this page: with 13
     * rooms, page 1 gives 12 < 13 (shown), page 2 gives 18 < 13 (hidden).
     */
    protected void drawNextPrev() {
        showPrev(!(_currentPage == 0));
        showNext((((_currentPage + 1) * getRoomCount()) < _dynamicRooms.size()));
    }

    public void showPrev(boolean bool) {
        ImageView prevArrow = (ImageView) _view.findViewById(R.id.v5_book_on_screen_prev_arrow);
        prevArrow.setVisibility(bool ? View.VISIBLE : View.INVISIBLE);
        // The listener is set even when the arrow is invisible; page bounds rely on visibility,
        // since showPage does not clamp.
        prevArrow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPage(_currentPage - 1);
            }
        });
    }

    public void showNext(boolean bool) {
        ImageView nextArrow = (ImageView) _view.findViewById(R.id.v5_book_on_screen_next_arrow);
        nextArrow.setVisibility(bool ? View.VISIBLE : View.INVISIBLE);
        nextArrow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPage(_currentPage + 1);
            }
        });
    }

    /**
     * Arrows are updated before the slots are redrawn for the new page.
     */
    public void showPage(int i) {
        _currentPage = i;
        drawNextPrev();
        redraw();
    }

    /**
     * Takes a slot index, not a room index.
     */
    public void paintEventGreen(int index) {
        LinearLayout ll = (LinearLayout) _view.findViewById(getButtons()[index]);
        ll.getChildAt(0).setBackgroundResource(R.color.v4_color_green);
    }

    public void paintEventRed(int index) {
        LinearLayout ll = (LinearLayout) _view.findViewById(getButtons()[index]);
        ll.getChildAt(0).setBackgroundResource(R.color.v4_color_red);
    }

    public void paintEventYellow(int index) {
        LinearLayout ll = (LinearLayout) _view.findViewById(getButtons()[index]);
        ll.getChildAt(0).setBackgroundResource(R.color.v4_color_black);
    }

    /**
     * Rounds the clock with findCloses15 and zeroes seconds, then returns the first event that is
     * current or whose getMeetingLength from that time to its begin is under 15; a null entry gets
     * length 15, failing the second test.
     */
    private CalendarEvent getCurrentEvent(List<CalendarEvent> events) {
        Date now = CalendarUtils.findCloses15(_mainGoGet.getClock());
        now.setSeconds(0);
        for (int iI = 0; iI < events.size(); ++iI) {
            int length;
            if (events.get(iI) != null) {
                length = CalendarUtils.getMeetingLength(now, events.get(iI).getBegin());
            } else {
                length = 15;
            }
            if (CalendarUtils.isCurrent(events.get(iI), _mainGoGet.getClock()) || (length < 15)) {
                return events.get(iI);
            }
        }
        return null;
    }

    /**
     * Returns the first event in list order whose begin is after the clock, or null.
     */
    private CalendarEvent getNextEvent(List<CalendarEvent> events) {
        for (int iI = 0; iI < events.size(); ++iI) {
            if (events.get(iI).getBegin().after(_mainGoGet.getClock())) {
                return events.get(iI);
            }
        }
        return null;
    }

    /**
     * OCCUPIED with a current event gives "begin-end"; FREE_UNTIL gives an arrow and the next
     * start; FREE_ALL_DAY gives the translated free text. A missing next event or any other status
     * yields an empty string.
     */
    private String formatRoomsStatus(int index) {
        String formatted = "";
        switch (_mainGoGet.getRoomHelper().getStatus(index, _dynamicRooms)) {
            case OCCUPIED:
                CalendarEvent curr = getCurrentEvent(_dynamicRooms.get(index).getEvents());

                if (curr != null) {
                    formatted = ClockUtil.getTime(curr.getBegin()) + "-" + ClockUtil.getTime(curr.getEnd());
                    break;
                }
                // No current event: fall through and show the room as available
            case FREE_ALL_DAY:
                // Any failure while translating falls back to "Available".
                try {
                        formatted = TranslationUtils.getString(_prefs, "field_ut_text_45", getActivity().getString(R.string.text_events_free), _defaultTranslation);
                    } catch (Exception e) {
                    formatted = "Available";
                }
                break;
            case FREE_UNTIL:
                CalendarEvent next = getNextEvent(_dynamicRooms.get(index).getEvents());

                if (next != null)
                    formatted = ("\u2794 " + ClockUtil.getTime(next.getBegin()));
                break;
        }

        return formatted;
    }

    /**
     * Only LOADING_STATUS and UNITS_STATUS have text; other codes yield "Error". Each falls back
     * to English if translation throws.
     */
    public String getTranslatedString(int stringType) {
        String ret = "";

        switch (stringType) {
            case LOADING_STATUS:
                try {
                    ret = TranslationUtils.getString(_prefs, "field_ut_text_5_9", getActivity().getString(R.string.v5_text_free_rooms_loading), _defaultTranslation);
                } catch (Exception e) {
                    ret = "Loading";
                }
                break;
            case UNITS_STATUS:
                try {
                    ret = TranslationUtils.getString(_prefs, "field_ut_text_5_10", getActivity().getString(R.string.v5_text_free_rooms_units), _defaultTranslation);
                } catch (Exception e) {
                    ret = "Units";
                }
                break;
            default:
                ret = "Error";
                break;
        }
        return ret;
    }

    /**
     * Reloads the kept fetcher only while both it and the day-view flag are set, then clears both
     * either way.
     */
    public void backPressed() {
        if ((_inDayCal != null) && (_inDayView)) {
            _inDayCal.doStartupLoad();
        }
        _inDayView = false;
        _inDayCal = null;
    }

    /**
     * Shallow copy made only once, so later changes to the helper list do not reach _staticRooms.
     */
    protected void cloneList() {
        if (_staticRooms == null) {
            _staticRooms = (ArrayList<RoomClass>) _dynamicRooms.clone();
        }
    }

    public void setRoomCount(int count) {
        _roomCount = count;
    }

    public int[] getButtons() {
        return _buttons;
    }

    public int getRoomCount() {
        return _roomCount;
    }

    protected Fragment getMenuCalendarFragment() {
        return new MenuCalendarFragment();
    }

    /**
     * No-op hook called for major versions 6 and 8, for subclasses that show seat counts.
     */
    public void addNumberOfSeats(int index) {
        return;
    }

    /**
     * No-op hook; nothing in this class calls it.
     */
    protected void filterAfterTags(ArrayList<RoomClass> tempList, ArrayList<String> tempTagList) {
        return;
    }

    protected void handleFilter(ArrayList<RoomClass> tempList, ArrayList<String> tempTagList) {
        return;
    }

    /**
     * Default sent as the "quickbook" argument when a slot is tapped.
     */
    protected boolean isGoToQuickBook() {
        return false;
    }
}
