/*
 * Builds one RoomClass for each calendar node ID in the preferences and classifies each room as
 * loading, occupied, free until a later event or free for the rest of the day. initList must run
 * first, because it sets the activity, preferences, providers and room list that every other
 * method reads. Callers get copies of the room lists, while the helper keeps its own lists between
 * calls. The helper subscribes to each room, but its update method does nothing.
 */
package com.ixberio.roomdisplay.v4.library.helper;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.ixberio.roomdisplay.v4.library.calendar.CalendarEvent;
import com.ixberio.roomdisplay.v4.library.calendar.CalendarProvider;
import com.ixberio.roomdisplay.v4.library.main.GoGetActivity;
import com.ixberio.roomdisplay.v4.library.main.IMainActivity;
import com.ixberio.roomdisplay.v4.library.room.RoomClass;
import com.ixberio.roomdisplay.v4.library.utils.CalendarUtils;
import com.worxforus.android.ObscuredSharedPreferences;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

public class RoomHelper implements Observer{
	// Variables
	private GoGetActivity _mainGoGet = null;
	protected SharedPreferences _prefs = null;
	private ArrayList<CalendarProvider> _cals = null;
	private ArrayList<RoomClass> _roomList = null;
	private ArrayList<RoomClass> _availableRooms = null;
    private static RoomHelper instance = null;
	
	// Room stats
	private static final int OCCUPIED = 1;
	private static final int FREE_UNTIL = 2;
	private static final int FREE_ALL_DAY = 4;
    private static final int LOADING_STATUS = 8;

	/**
	 * Relies on initList having run, since it reads both the activity and the room list.
	 */
	public void clear()
	{
		cleanRooomClasses();
	}
	
	// Initiates room list
	public void initList(GoGetActivity main)
	{
		_mainGoGet = main;
		_prefs = new ObscuredSharedPreferences(_mainGoGet.getApplicationContext(), PreferenceManager.getDefaultSharedPreferences(_mainGoGet.getApplicationContext()));
		// If we don't have any cals, get them
		if (_cals == null || _cals.size() == 0)
		{
			// The node IDs are read as a ";"-separated list, for example "a;b" gives two
			// providers. Providers are built only when none exist, so calling initList again
			// reuses them while still rebuilding the room classes.
			_cals = createCPFromNodeIds(_prefs.getString("wf_room_nodes", ""), _mainGoGet);
		}
		// Create fetchers and roomClasses
		createRoomClasses(_mainGoGet);
	}
	
	private void cleanRooomClasses()
	{
        Observable  clockObservable = ((IMainActivity)_mainGoGet).getClockObservable();
		for (RoomClass room : _roomList)
		{
            // Detaches each room's fetcher from the activity clock. The fetcher must implement
            // Observer or the cast fails.
            clockObservable.deleteObserver((Observer) room.getFetcher());
		}
	}
	
	private void createRoomClasses(GoGetActivity main)
	{
		_roomList = null;
		if (_roomList == null)
		{
			_roomList = new ArrayList<RoomClass>();
		}
		_roomList.clear();
		for (CalendarProvider cp : _cals)
		{
			RoomClass room = new RoomClass(main, _prefs, cp);
			// The helper observes each room it creates.
			room.addObserver(this);
			_roomList.add(room);
		}
	}
	
	public ArrayList<RoomClass> getRoomList()
	{
		// Gives back a shallow copy, so callers can reorder or trim the list without changing the
		// helper's own list.
		return (ArrayList<RoomClass>) _roomList.clone();
	}
	
	// Creates the calendar provider 
	private ArrayList<CalendarProvider> createCPFromNodeIds(String s, GoGetActivity main)
	{
		ArrayList<CalendarProvider> cals = new ArrayList<CalendarProvider>();
		// An empty preference gives an empty list. A provider with no calendar source is dropped,
		// or replaced by a demo provider when the app is in demo mode.
		if (!s.isEmpty()) {
			for (String nodeId : s.split(";")) {
				CalendarProvider cp = new CalendarProvider(nodeId, main, _prefs);
				if (!cp.getCalendarSource().isEmpty()) {
					cals.add(cp);
				} else if (((IMainActivity) main).isInDemo()) {
					cals.add(CalendarProvider.getDemoCalendarProvider(nodeId));
				}
			}
		}
		return cals;
	}
	
	// Check status of the room
	public int getStatus(int id, ArrayList<RoomClass> rooms)
	{
		int status = 0;
        List<CalendarEvent> events = rooms.get(id).getEvents();
        // Loading takes priority. After that, a room with no events, or whose last listed event
        // ended before now, counts as free all day. Otherwise the room is occupied only if
        // getCurrentEvent finds an event.
        if( rooms.get(id).getReadyState() == false )    // Check if room has loaded calendar events
        {
            status = LOADING_STATUS;
        }
		else if (events.size() <= 0 || events.get(events.size() - 1).getEnd().before(_mainGoGet.getClock()))
        {
            status = FREE_ALL_DAY;
        }
        else
        {
            if (isRoomOccupied(events))
            {
                status = OCCUPIED;
            } else {
                status = FREE_UNTIL;
            }
        }
		return status;
	}
	
	private CalendarEvent getCurrentEvent(List<CalendarEvent> events)
	{
		// The comparison clock is the value from findCloses15 with its seconds set to 0. The
		// isCurrent test still uses the raw clock.
		Date clock = CalendarUtils.findCloses15(_mainGoGet.getClock());
		clock.setSeconds(0);
		for (int i = 0; i < events.size(); i++)
		{
			// Null entries keep 15, which fails the under-15 test.
			int nextEvent = 15;
			if (events.get(i) != null)
			{
				nextEvent = CalendarUtils.getMeetingLength(clock, events.get(i).getBegin());
			}
			// Returns the first event in list order that is either running or starts less than 15
			// by getMeetingLength from the adjusted clock.
			if (CalendarUtils.isCurrent(events.get(i), _mainGoGet.getClock()) || nextEvent < 15)
			{
				return events.get(i);
			}
		}
		return null;
	}
	
	// gets the current or next event 
	// return true if room is occupied
	private boolean isRoomOccupied(List<CalendarEvent> events)
	{
		if (getCurrentEvent(events) != null)
		{
			return true;
		} else {
			return false;
		}
	}
	
	
	// get all room tags
	public ArrayList<String> getRoomTags()
	{
		ArrayList<String> tags = new ArrayList<String>();
		boolean writeTag = false;
		for (int i = 0; i < _roomList.size(); i++)
		{
			// Rooms with an empty tag are skipped. The first non-empty tag seeds the list and then
			// matches itself, so it is not added twice. Setting j to tags.size() ends the scan on
			// a match. For tags A, B, A, the result is [A, B].
			if (!_roomList.get(i).getTag().equals(""))
			{
				if (tags.size() == 0)
				{
					tags.add(_roomList.get(i).getTag());
				}
				for (int j = 0; j < tags.size(); j++)
				{
					if (_roomList.get(i).getTag().equals(tags.get(j)))
					{
						j = tags.size();
						writeTag = false;
					} else {
						writeTag = true;
					}
				}

				if (writeTag)
				{
					tags.add(_roomList.get(i).getTag());
				}
			}
		}
		return tags;
	}
	
	private ArrayList<RoomClass> sortAvailableRooms()
	{
		// Get the rooms that are available
		if (_availableRooms == null)
		{
			_availableRooms = new ArrayList<RoomClass>();
		}
		_availableRooms.clear();
		// Each pass works on a fresh copy from getRoomList. A room is kept when its status is
		// FREE_UNTIL or FREE_ALL_DAY.
		for (int i = 0; i < getRoomList().size(); i++)
		{
            int status = getStatus(i, getRoomList());
			
			if (status != OCCUPIED && status != LOADING_STATUS)
			{
				_availableRooms.add(getRoomList().get(i));
			}
		}

		return _availableRooms;
	}
	
	public ArrayList<RoomClass> getAvailableRooms()
	{
		// The internal list is reused and cleared on every call, so callers get a copy that later
		// calls will not empty.
		return (ArrayList<RoomClass>)sortAvailableRooms().clone();
	}
	
	
	// Start fetching events for all rooms
	public void fetchAllEvents()
	{
		for (int i = 0; i < _roomList.size(); i++)
		{
			_roomList.get(i).startFetch();
		}
	}
	// Called by the room classes
	@Override
	public void update(Observable o, Object arg) {
	}
}
