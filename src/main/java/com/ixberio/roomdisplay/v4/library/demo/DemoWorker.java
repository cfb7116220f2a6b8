/*
 * Serves an in-memory list of randomly generated meetings in place of a real calendar. The
 * constructor builds thirty days of events once, and getEvents, addEvent and deleteEvent all read
 * or change that single list. addEvent keeps the list in begin order, which getEvents does not
 * rely on, since it scans every entry. Most of the other interface methods are fixed answers:
 * never loading, never watching, no errors, settings always valid. doStartupLoad only tells the
 * observer to refresh, because the data already exists once the object is built.
 */
package com.ixberio.roomdisplay.v4.library.demo;

import com.ixberio.roomdisplay.v4.library.calendar.AttendeesStatus;
import com.ixberio.roomdisplay.v4.library.calendar.CalendarEvent;
import com.ixberio.roomdisplay.v4.library.calendar.ICalendarWorker;
import com.ixberio.roomdisplay.v4.library.observable.GenericObservable;
import com.ixberio.roomdisplay.v4.library.utils.CalendarUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

/**
 * Calendar Worker that serves randomly generated demo events
 * 
 */
public class DemoWorker implements ICalendarWorker {

	/**
	 * Every event the worker knows about, built by createFakeEvents and kept sorted by begin time
	 * by findAndAddPlace.
	 */
	private ArrayList<CalendarEvent> _events;
	private GenericObservable _observer;
	@SuppressWarnings ( "unused" )
	private boolean _disableToast = false;
	/**
	 * Holds the attendee map from the most recent getRandomAttendees call, overwritten for every
	 * generated meeting.
	 */
	private Map<String, AttendeesStatus> _attendees;

	/**
	 * Constructor, creates the demo events and sets the observer
	 * 
	 * @param theObserver Activity as a GenericObservable
	 */
	public DemoWorker( GenericObservable theObserver ) {
		_events = createFakeEvents();
		_observer = theObserver;
	}

	/**
	 * Returns the same CalendarEvent objects held in _events, not copies.
	 */
	public ArrayList<CalendarEvent> getEvents( Date theStart, int theDays ) {
		ArrayList<CalendarEvent> rReturn = new ArrayList<CalendarEvent>();

		Date end = CalendarUtils.getNextDay( theStart, theDays );

		for ( CalendarEvent tempEvent : _events ) {
			// An event is kept if it begins after theStart and no later than end (end inclusive),
			// begins exactly at theStart, or began earlier and ends at or after theStart, so a
			// meeting already running at theStart is included.
			if ( ( tempEvent.getBegin().after( theStart ) && ( tempEvent.getBegin().before( end ) || tempEvent.getBegin().equals( end ) ) ) ||
			( tempEvent.getBegin().before( theStart ) && ( tempEvent.getEnd().after( theStart ) || tempEvent.getEnd().equals( theStart ) ) ) ||
			( tempEvent.getBegin().equals( theStart ) ) ) {
				rReturn.add( tempEvent );
			}
		}

		return rReturn;
	}

	@Override
	public String addEvent( CalendarEvent theEvent, String theEmail, String theOwnerName ) {
		// Any ID the caller set is replaced with a new 16-character random one.
		theEvent.setEventID( getRandomString( 16 ) );
		theEvent.setOrganizer( theEmail );
		if ( theEvent.getTitle().equals( "" ) ) {
			theEvent.setTitle( theOwnerName );
		}
		findAndAddPlace( theEvent );
		return theEvent.getEventID();
	}

	/**
	 * Inserts theEvent just before the first event that begins strictly later; an event with an
	 * equal begin goes after the existing ones, and an event later than all others is appended.
	 */
	private void findAndAddPlace( CalendarEvent theEvent ) {
		boolean found = false;
		int pos = 0;
		for ( CalendarEvent tempEvent : _events ) {
			if ( tempEvent.getBegin().after( theEvent.getBegin() ) ) {
				// The list is changed inside the for-each loop, but the break that follows stops
				// iteration at once, so the iterator never sees the change.
				_events.add( pos, theEvent );
				found = true;
				break;
			}
			pos++;
		}
		if ( !found ) {
			_events.add( theEvent );
		}
	}

	/**
	 * Delete event from calendar
	 * 
	 * @param CalendarEvent theEvent to delete
	 * @return boolean success
	 */
	public boolean deleteEvent( CalendarEvent theEvent ) {
		boolean rReturn = false;

		// Returns false and changes nothing when no element equal to theEvent is in the list.
		if ( _events.contains( theEvent ) ) {
			int pos = _events.indexOf( theEvent );
			theEvent = _events.remove( pos );

			_events.remove( theEvent );

			rReturn = true;
		}

		return rReturn;
	}

	public void doStartupLoad() {
		_observer.triggerChanged();
	}

	/**
	 * The first day starts from the current time, so if it is already 20:00 or later that day gets
	 * no meetings; days two to thirty each start at 08:00.
	 */
	public ArrayList<CalendarEvent> createFakeEvents() {
		Date d = new Date();

		ArrayList<CalendarEvent> events = new ArrayList<CalendarEvent>();

		for ( int i = 0; i < 30; i++ ) {
			// createDay works on its own Date copies, so d here is still the day's start time when
			// its hours are reset below.
			events.addAll( createDay( d ) );
			d.setHours( 8 );
			d.setMinutes( 0 );
			d.setSeconds( 0 );
			// Adds 24 hours to the 08:00 time, e.g. today 08:00 becomes tomorrow 08:00.
			d = new Date( d.getTime() + ( 1000 * 60 * 60 * 24 ) );
		}

		return events;
	}

	private ArrayList<CalendarEvent> createDay( Date d ) {
		ArrayList<CalendarEvent> rReturn = new ArrayList<CalendarEvent>();

		// Tries one meeting per hour until the hour reaches 20, so a day starting at 08:00 gives
		// up to twelve meetings, at 08, 09 and so on up to 19.
		while ( d.getHours() < 20 ) {
			CalendarEvent event = createMeeting( d );
			if ( event != null )
			rReturn.add( event );

			d = new Date( d.getTime() + ( 1000 * 60 * 60 ) );
		}

		return rReturn;
	}

	/**
	 * Returns null about one time in five, leaving that hourly slot empty.
	 */
	private CalendarEvent createMeeting( Date d ) {
		CalendarEvent rReturn = new CalendarEvent();
		rReturn.setBegin( CalendarUtils.findCloses15( d ) );
		rReturn.setEventID( getRandomString( 16 ) );
		rReturn.setOrganizer( getRandomUser() );
		rReturn.setTitle( getRandomTitle() );
		rReturn.setAttendees( getRandomAttendees() );
		Random r = new Random();
		int min = 0;
		// nextInt(5) gives 0 to 4: 0 drops the meeting, and 1 to 4 give lengths of 15, 30, 45 and
		// 60 minutes from the value findCloses15 returns.
		int i1 = r.nextInt( 4 + 1 - min ) + min;
		if ( i1 == 0 )
		rReturn = null;
		else if ( i1 == 1 ) {
			rReturn.setEnd( new Date( CalendarUtils.findCloses15( d ).getTime() + ( ( 1000 * 60 * 60 ) / 4 ) ) );
		} else if ( i1 == 2 ) {
			rReturn.setEnd( new Date( CalendarUtils.findCloses15( d ).getTime() + ( ( 1000 * 60 * 60 ) / 2 ) ) );
		} else if ( i1 == 3 ) {
			rReturn.setEnd( new Date( CalendarUtils.findCloses15( d ).getTime() + ( ( 1000 * 60 * 60 ) - ( ( 1000 * 60 * 60 ) / 4 ) ) ) );
		} else if ( i1 == 4 ) {
			rReturn.setEnd( new Date( CalendarUtils.findCloses15( d ).getTime() + ( 1000 * 60 * 60 ) ) );
		}

		return rReturn;
	}

	private String getRandomUser() {
		String rTitle = "Demo User 1";
		Random r = new Random();
		int min = 0;
		int i1 = r.nextInt( 3 + 1 - min ) + min;
		if ( i1 == 0 ) {
			rTitle = "Demo User 1";
		} else if ( i1 == 1 ) {
			rTitle = "Demo User 2";
		} else if ( i1 == 2 ) {
			rTitle = "Demo User 3";
		} else if ( i1 == 3 ) {
			rTitle = "Demo User 4";
		}
		return rTitle;
	}

	private String getRandomTitle() {
		String rTitle = "Meeting 1";
		Random r = new Random();
		int min = 0;
		int i1 = r.nextInt( 3 + 1 - min ) + min;
		if ( i1 == 0 ) {
			rTitle = "Meeting 1";
		} else if ( i1 == 1 ) {
			rTitle = "Meeting 2";
		} else if ( i1 == 2 ) {
			rTitle = "Meeting 3";
		} else if ( i1 == 3 ) {
			rTitle = "Meeting 4";
		}
		return rTitle;
	}

	/**
	 * Four random names are drawn from a pool of four, and a repeated name overwrites its earlier
	 * entry, so a meeting has one to four attendees.
	 */
	private Map<String, AttendeesStatus> getRandomAttendees() {
		Map<String, AttendeesStatus> attendees = new HashMap<String, AttendeesStatus>();
		_attendees = attendees;
		_attendees.put( getRandomAttende(), getRandomAtteendeStatus() );
		_attendees.put( getRandomAttende(), getRandomAtteendeStatus() );
		_attendees.put( getRandomAttende(), getRandomAtteendeStatus() );
		_attendees.put( getRandomAttende(), getRandomAtteendeStatus() );

		return _attendees;
	}

	private String getRandomAttende() {
		String rTitle = "Attende 1";
		Random r = new Random();
		int min = 0;
		int i1 = r.nextInt( 3 + 1 - min ) + min;
		if ( i1 == 0 ) {
			rTitle = "Martin Griffin";
		} else if ( i1 == 1 ) {
			rTitle = "John Smith";
		} else if ( i1 == 2 ) {
			rTitle = "Lisa Parker";
		} else if ( i1 == 3 ) {
			rTitle = "Anna Lewis";
		}
		return rTitle;
	}

	private AttendeesStatus getRandomAtteendeStatus() {
		AttendeesStatus rAttendeesStatus = AttendeesStatus.CONFIRMED;
		Random r = new Random();
		int min = 0;
		int i1 = r.nextInt( 3 + 1 - min ) + min;
		if ( i1 == 0 ) {
			rAttendeesStatus = AttendeesStatus.CONFIRMED;
		} else if ( i1 == 1 ) {
			rAttendeesStatus = AttendeesStatus.DECLINED;
		} else if ( i1 == 2 ) {
			rAttendeesStatus = AttendeesStatus.NONE;
		} else if ( i1 == 3 ) {
			rAttendeesStatus = AttendeesStatus.ORGANIZER;
		}
		return rAttendeesStatus;
	}

	/**
	 * Creates a Random ascii string.
	 * 
	 * @param theSize how big do we want the String
	 * @return the random string
	 */
	public static String getRandomString( int theSize ) {
		// Thirty-six possible characters, each chosen uniformly and independently for every
		// position.
		String rChars = "0123456789qwertyuiopasdfghjklzxcvbnm";
		Random rand = new Random();

		StringBuilder oBuilder = new StringBuilder();

		for ( int i = 0; i < theSize; i++ ) {
			oBuilder.append( rChars.charAt( rand.nextInt( rChars.length() ) ) );
		}

		return oBuilder.toString();
	}

	@Override
	public void setShouldWatch( boolean theShoudWatch ) {
	}

	@Override
	public boolean isLoading() {
		return false;
	}

	@Override
	public boolean isShouldWatch() {
		return false;
	}

	@Override
	public String checkConnection() {
		return "";
	}

	@Override
	public boolean isRunning() {
		return false;
	}

	@Override
	public void killConnection() {
	}

	@Override
	public void stopLoad() {
	}

	@Override
	public boolean isPush() {
		return false;
	}

	@Override
	public void setObserver( GenericObservable theObservable ) {
		_observer = theObservable;
	}

	@Override
	public String getError() {
		return "";
	}

	@Override
	public void muteToast( boolean status ) {
		_disableToast = status;
	}

	@Override
	public boolean checkSettings() {
		return true;
	}

	@Override
	public boolean hasErrors() {
		return false;
	}

	@Override
	public boolean updateEvent( CalendarEvent theEvent ) {
		return true;
	}
	
}
