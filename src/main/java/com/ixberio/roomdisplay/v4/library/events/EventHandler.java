/*
 * Puts edits to room calendar events behind an optional PIN and then applies them: ending early,
 * deleting, extending or moving, and adding. Each public method decides whether a PIN is needed.
 * If not, it calls its protected Caller counterpart at once with an empty PIN; otherwise it sets
 * up the main activity's PinFragment (state, event, abort observer, listener) and shows it, and
 * the listener runs the same Caller with the entered PIN. The Caller methods change the
 * CalendarEvent and its Google Event copy. They then either push the change through the calendar
 * fetcher and request a sync, or hand it to a delete, update or add loader whose observers receive
 * the result.
 */
package com.ixberio.roomdisplay.v4.library.events;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.ixberio.roomdisplay.v4.library.calendar.CalendarEvent;
import com.ixberio.roomdisplay.v4.library.calendar.ICalendarWorker;
import com.ixberio.roomdisplay.v4.library.events.loader.EventAddLoader;
import com.ixberio.roomdisplay.v4.library.events.loader.EventDeleteLoader;
import com.ixberio.roomdisplay.v4.library.events.loader.EventUpdateLoader;
import com.ixberio.roomdisplay.v4.library.interfaces.IPinEventListener;
import com.ixberio.roomdisplay.v4.library.main.IMainActivity;
import com.ixberio.roomdisplay.v4.library.main.MainV4Activity;
import com.ixberio.roomdisplay.v4.library.pin.PinDBHelper;
import com.ixberio.roomdisplay.v4.library.pin.PinFragment;
import com.ixberio.roomdisplay.v4.library.pin.PinPropertyHelper;
import com.ixberio.roomdisplay.v4.library.settings.PreferenceWrapper;
import com.ixberio.roomdisplay.v4.library.utils.TranslationUtils;
import com.ixberio.v4.library.R;
import com.google.api.client.util.DateTime;
import com.google.api.services.calendar.model.Event;
import com.google.api.services.calendar.model.EventDateTime;
import com.worxforus.android.ObscuredSharedPreferences;

import java.util.Date;
import java.util.Observable;
import java.util.Observer;

public class EventHandler implements Observer {
	
	protected IMainActivity _main;
	protected SharedPreferences _prefs;
	protected final PinDBHelper _pinDb;
	protected PinPropertyHelper _pinPropHelper;
	
	/**
	 * Passed to TranslationUtils when picking the PIN dialog title; stays at Java's default false
	 * if reading the preference throws.
	 */
	private boolean _defaultTranslation;
	/**
	 * Starts true, but the constructor's loadSettings overwrites it, falling back to false when
	 * the one-time-PIN key is absent.
	 */
	protected boolean _isPinProtected = true;
	
	public EventHandler (IMainActivity main, SharedPreferences prefs) {
		_main = main;
		_prefs = prefs;
		
		// Runs before _pinDb and _pinPropHelper are created, which works because loadSettings only
		// reads _prefs and _main.
		this.loadSettings();
		_pinDb = new PinDBHelper(_main.getApplicationContext());
		_pinPropHelper = new PinPropertyHelper();
	}
	
	private void loadSettings() {
		_isPinProtected = PreferenceWrapper.getBoolean(_prefs, _main.getString(R.string.config_v5_one_time_pin_enabled), false);
		
		// Only the translation read is guarded, so a failure is logged and PIN protection keeps
		// the value already read.
		try {
			_defaultTranslation = PreferenceWrapper.getBoolean(_prefs, _main.getString(R.string.config_v4_translation_default), true);			
		} catch(Exception e) {
			_main.addLog(e);
		}
	}

	/**
	 * Shortens a running event to endTime, asking for a PIN first when the event or an active
	 * admin PIN demands one.
	 */
	public void endEventEarly(final CalendarEvent _current, final Date endTime) {

		// Skip the PIN dialog when neither the event nor an active admin PIN requires one
		if (_pinDb.isPinNull(_current.getEventID()) && _pinPropHelper.isPinNull(_current) && (!_main.getPinFragment().hasAdminPin() || !_isPinProtected))
			endEventEarlyCaller(_current, endTime, "");
		else {
			// AUTH_EVENT is shared by the end-early, delete and extend flows; add uses NEW_EVENT.
			_main.getPinFragment().setState(PinFragment.AUTH_EVENT);
			_main.getPinFragment().setCalendarEvent(_current);
			_main.getPinFragment().setPinEventListener(new IPinEventListener() {

				@Override
				public void onPinFinished(String pin, boolean result) {

					// Called only for an accepted PIN; a cancel never reaches this listener.
					endEventEarlyCaller(_current, endTime, pin);
				}
			});
			// The dialog title comes from the translation key field_ut_text_11, falling back to
			// the text_menu_edit string resource.
			_main.showPin(TranslationUtils.getString(_prefs, "field_ut_text_11", _main.getString(R.string.text_menu_edit), _defaultTranslation));
		}
	
	}
	
	/**
	 * The pin argument is not read here; the end time is written both to the app event and, when
	 * present, to its Google Event so that both copies agree before the update is pushed.
	 */
	protected void endEventEarlyCaller(CalendarEvent calendar, Date endTime, String pin) {
		calendar.setEnd(endTime);
		
		if (calendar.getGoogleEvent() != null) {
			Event ev = calendar.getGoogleEvent();
			EventDateTime tmp = new EventDateTime();
			// Google's DateTime is built from epoch milliseconds, carrying the exact instant of
			// endTime.
			tmp.setDateTime(new DateTime(endTime.getTime()));
			ev.setEnd(tmp);			
			calendar.setGoogleEvent(ev);
		}
		
		// Flags and state changes come before triggerEventObservable so observers already see the
		// event as cancelled and removed.
		_main.flagCanceledMeeting(calendar);
		_main.setEventDeleted(calendar); // Delete current event only
		_main.triggerEventObservable();
		
		// The shortened event is pushed through the calendar fetcher, and setSyncNow asks for an
		// immediate sync rather than waiting for the next cycle.
		_main.getCalendarFetcher().updateEvent(calendar);
		_main.setSyncNow(true);
		_main.hideBackButton(0);
	}
	
	/**
	 * Shorthand with no pending worker and isExchange false.
	 */
	public void deleteEvent(CalendarEvent _current, Observer abortObserver) { this.deleteEvent(_current, abortObserver, null, false); }
	public void deleteEvent(final CalendarEvent _current, final Observer abortObserver, final ICalendarWorker pendingWorker, final boolean isExchange) {

		if (_pinDb.isPinNull(_current.getEventID()) && _pinPropHelper.isPinNull(_current) && (!_main.getPinFragment().hasAdminPin() || !_isPinProtected)) {
			deleteEventCaller(_current, abortObserver, "", pendingWorker, isExchange);
		}
		else {
			_main.getPinFragment().setState(PinFragment.AUTH_EVENT);
			_main.getPinFragment().setCalendarEvent(_current);
			_main.getPinFragment().setAbortObserver(abortObserver);
			_main.getPinFragment().setPinEventListener(new IPinEventListener() {
	
				@Override
				public void onPinFinished(String pin, boolean result) {
					deleteEventCaller(_current, abortObserver, pin, pendingWorker, isExchange);
				}
			});
			// Without an abort observer the dialog gets the translated edit title; with one,
			// showPin is called with no title.
			if (abortObserver == null)
				_main.showPin(TranslationUtils.getString(_prefs, "field_ut_text_11", _main.getString(R.string.text_menu_edit), _defaultTranslation));
			else
				_main.showPin();
				
		}
	}
	
	/**
	 * The delete loader reports to the abort observer when one is given, otherwise to the main
	 * activity, which must therefore implement Observer.
	 */
	protected void deleteEventCaller(CalendarEvent _current, Observer abortObserver, String pin, ICalendarWorker pendingWorker, boolean isExchange) {
		EventDeleteLoader loader = new EventDeleteLoader((MainV4Activity) _main);
		if (abortObserver == null) {
			loader.addObserver((Observer) _main);
		}
		else 
			loader.addObserver(abortObserver);
				
		_main.flagDeletedMeeting(_current);
		
		loader.deleteEvent(_current, pendingWorker, isExchange);
		
		_main.setEventDeleted(_current); // Delete current event only
		// The back button and event refresh are handled here only when no abort observer was
		// supplied.
		if (abortObserver == null) {
			_main.hideBackButton(0);
			_main.triggerEventObservable();
		}
		
	}
	
	/**
	 * Passes null instead of abortObserver, so extendEventCaller always takes its local branch,
	 * which can only move the end later; the current begin fills the unused start slot.
	 */
	public void extendEvent(final CalendarEvent _current, final Date _newendTime, Observer abortObserver) {
		
		if (_pinDb.isPinNull(_current.getEventID()) && _pinPropHelper.isPinNull(_current) && (!_main.getPinFragment().hasAdminPin() || !_isPinProtected)) {
			extendEventCaller(_current, _current.getBegin(), _newendTime, null, "", null);
			_main.hideBackButton(0);
		}
		else {
			_main.getPinFragment().setState(PinFragment.AUTH_EVENT);
			_main.getPinFragment().setCalendarEvent(_current);
			_main.getPinFragment().setPinEventListener(new IPinEventListener() {
				
				@Override
				public void onPinFinished(String pin, boolean result) {
					extendEventCaller(_current, _current.getBegin(), _newendTime, null, pin, null);
					_main.hideBackButton(0);
				}
			});
			_main.showPin(TranslationUtils.getString(_prefs, "field_ut_text_11", _main.getString(R.string.text_menu_edit), _defaultTranslation));
		}
		
	}
	
	/**
	 * Moves both start and end; when abortObserver is non-null, extendEventCaller sends the change
	 * through EventUpdateLoader, and the start may also change.
	 */
	public void extendEvent(final CalendarEvent _current, final Date _newstartTime, final Date _newendTime, Observer abortObserver, final ICalendarWorker pendingWorker) {

		if (_pinDb.isPinNull(_current.getEventID()) && _pinPropHelper.isPinNull(_current) && (!_main.getPinFragment().hasAdminPin() || !_isPinProtected))
			extendEventCaller(_current, _newstartTime, _newendTime, abortObserver, "", pendingWorker);
		else {

			_main.getPinFragment().setState(PinFragment.AUTH_EVENT);
			_main.getPinFragment().setCalendarEvent(_current);
			_main.getPinFragment().setAbortObserver(abortObserver);
			_main.getPinFragment().setPinEventListener(new IPinEventListener() {
				
				@Override
				public void onPinFinished(String pin, boolean result) {

					extendEventCaller(_current, _newstartTime, _newendTime, abortObserver, pin, pendingWorker);
				}
			});
			_main.showPin();
		}
	
	}
	
	/**
	 * The second Date becomes the new begin only in the abort-observer branch; the local branch
	 * changes just the end.
	 */
	protected void extendEventCaller(CalendarEvent _current, final Date _prevendTime, final Date _newendTime, Observer abortObserver, String pin, ICalendarWorker pendingWorker) {
		
		if (abortObserver == null) {
			
			// Only ever lengthen the event locally
			if (_current.getEnd().before(_newendTime)) {
				// Example: end 10:00 and new end 10:30 updates, pushes and syncs; a new end of
				// 9:45 leaves the event untouched with no notification.
				_current.setEnd(_newendTime);
				if (_current.getGoogleEvent() != null) {
					Event ev = _current.getGoogleEvent();
					EventDateTime tmp = new EventDateTime();
					tmp.setDateTime(new DateTime(_newendTime.getTime()));
					ev.setEnd(tmp);
					_current.setGoogleEvent(ev);
				}

				_main.triggerEventObservable();

				_main.getCalendarFetcher().updateEvent(_current);
				_main.setSyncNow(true);
				
				_main.flagExtendedMeeting(_current);
				// Passes this class's name as the tag identifying the trigger source.
				_main.triggerClockObservable("EventHandler");
			}
		}
		else {

			// With an abort observer the change goes through the update loader, which notifies
			// that observer instead of the main activity.
			EventUpdateLoader loader = new EventUpdateLoader((MainV4Activity) _main);
			loader.addObserver(abortObserver);	
			
			// Unlike the local branch, both times are set unconditionally, so this path can
			// shorten or shift the event.
			_current.setEnd(_newendTime);
			_current.setBegin(_prevendTime);
			if (_current.getGoogleEvent() != null) {
				Event ev = _current.getGoogleEvent();
				EventDateTime tmp = new EventDateTime();
				tmp.setDateTime(new DateTime(_newendTime.getTime()));
				ev.setEnd(tmp);
				tmp = new EventDateTime();
				tmp.setDateTime(new DateTime(_prevendTime.getTime()));
				ev.setStart(tmp);
				_current.setGoogleEvent(ev);
			}
			
			_main.flagExtendedMeeting(_current);
			loader.updateEvent(_current, pendingWorker);
		}

	}
	
	/**
	 * Adding asks for a PIN only when one-time PIN protection is on; existing event or admin PINs
	 * play no part here.
	 */
	public void addEvent(final ICalendarWorker calendarWorker, final Date startTime, final Date endTime, final String title, final Observer abortObserver, final Boolean isOnline) {
		if (_isPinProtected) {
			_main.getPinFragment().setState(PinFragment.NEW_EVENT);
			// Clears any pincode left from an earlier entry before showing the dialog in NEW_EVENT
			// state.
			_main.getPinFragment().setUserPincode("");
			_main.getPinFragment().setAbortObserver(abortObserver);
			_main.getPinFragment().setPinEventListener(new IPinEventListener() {
				
				@Override
				public void onPinFinished(String pin, boolean result) {
					addEventCaller(calendarWorker, startTime, endTime, title, abortObserver, pin, isOnline);
				}
			});
			_main.showPin();
			
		}
		else 
			
			addEventCaller(calendarWorker, startTime, endTime, title, abortObserver, "", isOnline);
	}
	
	/**
	 * Builds a new CalendarEvent from the given times, title, online flag and PIN, and hands it to
	 * an EventAddLoader that reports to abortObserver.
	 */
	protected void addEventCaller(ICalendarWorker calendarWorker, Date startTime, Date endTime, String title, Observer abortObserver, String pin, Boolean isOnline) {
		MainV4Activity main = (MainV4Activity) _main;
		// The loader receives an ObscuredSharedPreferences wrapper around the default shared
		// preferences rather than the _prefs field.
		ObscuredSharedPreferences sp = new ObscuredSharedPreferences((Context)_main, PreferenceManager.getDefaultSharedPreferences((Context)_main));
		
		EventAddLoader loader = new EventAddLoader(main, sp, calendarWorker, title);
		loader.addObserver(abortObserver);
		
		final CalendarEvent event = new CalendarEvent();

		event.setBegin(startTime);
		event.setEnd(endTime);
		event.setIsOnlineMeet(isOnline);

		// The PIN is stored in the event's properties before the add, so it travels with the event
		// data.
		_pinPropHelper.insertPin(event, pin);
		event.setTitle(title);
		

		loader.setAddEventListener(new IAddEventListener() {
			
			@Override
			public void onEventAdded(String eventId) {
				
				// In case the event has a different eventId
				event.setEventID(eventId);
				// Exchange events also get their PIN in the PIN database, after the final ID is
				// set, since later checks in this class look it up by getEventID().
				if (event.getSource().equals("exchange")) {
					_pinDb.insertPin(event, pin);
				
				}	
				
			}
		});
		
		// The listener is registered before addEvent so the returned ID is not missed.
		loader.addEvent(event);
	}

	@Override
	public void update(Observable observable, Object data) {
		
	}
}
