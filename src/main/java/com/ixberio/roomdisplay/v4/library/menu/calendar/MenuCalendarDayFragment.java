/*
 * Shows one day of a room calendar as a vertical list of child fragments, with busy events
 * interleaved with bookable free slots. After the activity is created, and only once a parent
 * calendar fragment has been set, it opens the obscured preferences, creates an EventsLoader that
 * notifies this fragment, reads settings from preferences and arguments, and starts fetching the
 * day. The loader calls update(), which either retries the fetch a second later on error or stores
 * the events and lets loadDay build the rows. Free slots are clipped to a booking window read from
 * settings, and each child gets its row index and a "now" time in its arguments.
 */
package com.ixberio.roomdisplay.v4.library.menu.calendar;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.ixberio.roomdisplay.v4.library.calendar.CalendarEvent;
import com.ixberio.roomdisplay.v4.library.calendar.ICalendarWorker;
import com.ixberio.roomdisplay.v4.library.events.loader.EventsLoader;
import com.ixberio.roomdisplay.v4.library.information.InformationHandler;
import com.ixberio.roomdisplay.v4.library.main.MainV4Activity;
import com.ixberio.roomdisplay.v4.library.settings.PreferenceWrapper;
import com.ixberio.roomdisplay.v4.library.utils.CalendarUtils;
import com.ixberio.roomdisplay.v4.library.utils.ClockUtil;
import com.ixberio.roomdisplay.v4.library.utils.TranslationUtils;
import com.ixberio.v4.library.R;
import com.worxforus.android.ObscuredSharedPreferences;

import java.util.ArrayList;
import java.util.Date;
import java.util.Observable;
import java.util.Observer;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Registered as an observer of the EventsLoader in onActivityCreated; update is the only path from
 * a finished fetch to building rows.
 */
public class MenuCalendarDayFragment extends Fragment implements Observer  {

	private final static String TAG = "MenuCalendarDayFragment";

	private ArrayList<Fragment> _eventsArray;
	/**
	 * _quickBookRow is the row index of the free slot flagged for quick booking, or -1 when no
	 * slot is flagged.
	 */
	private int _scrollY, _quickBookRow;
	/**
	 * _current is the displayed day taken from the "date" argument; _bookingFrom and _bookingTo
	 * are the booking window on that same date.
	 */
	private Date _current, _bookingFrom, _bookingTo;
	private long _timestamp;

	/**
	 * _hasStopped makes loadDay return without adding rows once onStop has run; _hasSelected
	 * becomes true only for a non-empty selected event id.
	 */
	private boolean _hasStopped, _bookOnOther, _hasSelected, _defaultTranslation;
	public boolean _instantOnlyBookingMode;
	
	private ArrayList<CalendarEvent> _events;
	/**
	 * Parsed as milliseconds in loadDay and compared with begin times, so it must be numeric; free
	 * slot ids are built in the same format.
	 */
	private String _selectedEventID;
	private Bundle _args;
	
	private boolean hasFreeTimeSlot;
	private boolean showError;
	
	private LinearLayout _loadingView, _mainEvents;
	private View _loadingBar, _view;
	private ScrollView _mainScrollView;
	
	/**
	 * _quickbook is consumed by the first free row it applies to and reset to false, so at most
	 * one row per flag gets it.
	 */
	private Boolean _quickbook, _quickbookEnabled;	
	private SharedPreferences _prefs;
	
	/**
	 * cef and ceff are replaced for every row added, so they only refer to the most recently
	 * created child.
	 */
	protected CalendarEventFragment cef;
	protected CalendarEventFreeFragment ceff;
	
	private MenuCalendarFragment _parentFrag;

	private TextView _messageView;

	private Timer _timer;
	
	public MenuCalendarDayFragment() {
		_hasStopped = false;
		_hasSelected = false;
		_scrollY = 0;
	}

	protected MainV4Activity _main;
	private EventsLoader _eventsLoader;
	private ICalendarWorker _calendarFetcher;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		_view = inflater.inflate(R.layout.v4_menu_calendar_day_fragment, container, false);
		_mainScrollView = (ScrollView) _view.findViewById(R.id.v4_menucalendarday_main_scrollview);
		_mainEvents = (LinearLayout) _view.findViewById(R.id.v4_menucalendarday_main_events);
	
		_loadingView = (LinearLayout) _view.findViewById(R.id.v4_menucalendarday_layout_loading);
		_loadingBar = _view.findViewById (R.id.v4_menucalendarday_loading_bar);
		_messageView = (TextView) _view.findViewById(R.id.v4_menucalendarday_text_message);
		return _view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Not retained, so a configuration change rebuilds the fragment and reloads the day from
		// its arguments.
		setRetainInstance(false);
		ceff = (CalendarEventFreeFragment) getCalendarEventFreeFragment();
		
		// Without setMenuCalendarFragment having been called first, nothing is loaded and the
		// loading layout stays as inflated.
		if (_parentFrag!=null) {
		
			_prefs = new ObscuredSharedPreferences(getActivity().getApplicationContext(),  PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext()));
			
			_main = (MainV4Activity) getActivity();
			_main.addLog("MenuCalendarDayFragment: onActivityCreated: has parent");
			
			// A worker given through setCustomCalendarFetcher wins over the activity's; it must be
			// set before this point to be used.
			if (_calendarFetcher == null) {
				_eventsLoader = new EventsLoader(_main,_main.getCalendarFetcher());
			} else {
				_eventsLoader = new EventsLoader(_main,_calendarFetcher);
			}
			_eventsLoader.addObserver (this);
						
			_args = getArguments();
			

			// loadSettings reads _prefs and _args, so both have to be assigned before it runs.
			loadSettings();
			_mainScrollView.setScrollBarStyle(View.SCROLLBARS_INSIDE_INSET);
			_mainScrollView.requestFocus();
			_timestamp = System.currentTimeMillis();
			startLoad();
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	
	/**
	 * Any exception is logged and the fields after the failing step keep their previous values.
	 */
	private void loadSettings() {
		
		try {
		
		    _instantOnlyBookingMode = PreferenceWrapper.getBoolean(_prefs, getString(R.string.config_v6_instant_only_booking_mode), false);
		    _defaultTranslation = PreferenceWrapper.getBoolean(_prefs, getString(R.string.config_v4_translation_default), true);

			_quickbookEnabled = PreferenceWrapper.getBoolean(_prefs, getString(R.string.config_v4_quickbook_enabled), true);
			
			// On the book-other screen the quick-book switch comes from the arguments, which yield
			// false when the key is absent.
			if (_bookOnOther) {
				_quickbookEnabled = _args.getBoolean("quickBookEnabled");
			}

			_current = new Date(_args.getLong("date"));
			
			_quickbook = _args.getBoolean("quickbook");
			_selectedEventID = _args.getString("selectedeventid");
			// Booking window bounds are stored in seconds since midnight
			long from = 0;
			long to = 0;
			// Defaults to 8 * 3600 seconds, which is 08:00.
			from = PreferenceWrapper.getLong(_prefs, getString(R.string.config_v4_booking_available_from),60*60*8);		
			// A nonzero argument overrides the preference; zero is read as "not given".
			from = _args.getLong("bookingFrom", 0) != 0 ? _args.getLong("bookingFrom") : from;
			
			// h holds whole minutes since midnight, e.g. 30600 s gives 510 minutes, so 30 minutes
			// and 8 hours.
			int h = (int) (from/60);
			int mins = h % 60;
			int hours = h / 60;
			
			// Keeps the date of _current and replaces only its time of day with the window start.
			_bookingFrom = new Date(_current.getTime());
			_bookingFrom.setSeconds(0);
			_bookingFrom.setMinutes(mins);
			_bookingFrom.setHours(hours);
			
			// Defaults to 17 * 3600 seconds, which is 17:00.
			to = PreferenceWrapper.getLong(_prefs, getString(R.string.config_v4_booking_available_to),60*60*17);		
			to = _args.getLong("bookingTo", 0) != 0 ? _args.getLong("bookingTo") : to;
			
			h = (int) (to/60);
			mins = h % 60;
			hours = h / 60;
			
			_bookingTo = new Date(_current.getTime());
			_bookingTo.setSeconds(0);
			_bookingTo.setMinutes(mins);
			_bookingTo.setHours(hours);

			// With quick booking off, both bounds fall on midnight, so no gap passes the window
			// tests in loadDay and no free rows are shown.
			if (!_quickbookEnabled) {
				_bookingFrom = new Date(_current.getTime());
				_bookingFrom.setSeconds(0);
				_bookingFrom.setMinutes(0);
				_bookingFrom.setHours(0);
				
				_bookingTo = new Date(_current.getTime());
				_bookingTo.setSeconds(0);
				_bookingTo.setMinutes(0);
				_bookingTo.setHours(0);
			}
			

			// A null id leaves _hasSelected as it was, false from the constructor.
			if (_selectedEventID != null) {
				_hasSelected = !_selectedEventID.isEmpty();
			}
			_quickBookRow = -1;
		} catch (Exception e) {
			_main.addLog(e);
		}
	}


	/**
	 * Shows the spinner and hides the list, then asks for one day starting at _current; the result
	 * arrives through update. Also run by the retry timer.
	 */
	private void startLoad() {
	
		_loadingView.setVisibility(View.VISIBLE);
		_mainScrollView.setVisibility(View.GONE);
		_eventsLoader.startFetchEvents(_current, 1);
		
	}

	@Override
	public void onStop() {
		_hasStopped = true;
		super.onStop();
	}

	private ArrayList<String> fragNameList = new ArrayList<String>();
	
	/**
	 * Walks the events in order, keeping lastBooking at the end of the previous busy event. A gap
	 * of 15 or more minutes before an event, inside the window, becomes a free row ahead of that
	 * event's row. A trailing free row up to the window end is added when the last booking is on
	 * the displayed day.
	 */
	private void loadDay() {
		_main.addLog("MenuCalendarDayFragment: loadDay: start");
		try {
		
			if (_hasStopped)
				return;
		
			if (!_eventsLoader.hasErrors()) {
			
				// Normally starts from the current time passed through findCloses15; in quick-book
				// mode the exact current time is used instead.
				Date lastBooking = CalendarUtils.findCloses15(new Date(_current.getTime()));
				
				if (_quickbook) {
					lastBooking = new Date(_current.getTime());
				}
				
				lastBooking.setSeconds(0);
				// Compares hours only: with a window from 08:30, a start of 07:50 moves to 08:30,
				// but 08:10 is left unchanged.
				if (lastBooking.getHours() < _bookingFrom.getHours()) {
					lastBooking.setHours(_bookingFrom.getHours());
					lastBooking.setMinutes(_bookingFrom.getMinutes());					
				}
				boolean allDayFound = false;
				Date b = new Date();
				int quickBookPref = 0;
				boolean firstFragment = true;
				if (_hasSelected) {
					// A non-numeric id throws NumberFormatException, which the outer catch logs
					// before hiding the menu.
					b = new Date(Long.parseLong(_selectedEventID));
				}
				
				int row = 0;
				for (CalendarEvent event : _events) {	
					
					// After an all-day event is seen, no more free rows are made in the loop and
					// no trailing slot is added.
					if (!allDayFound) {
						if (event.getAllDay()) {
							allDayFound = true;
						}
					}
					
					if (event.getBegin().getHours() > _bookingFrom.getHours() && lastBooking.getHours() < _bookingFrom.getHours()) {
						lastBooking.setHours(_bookingFrom.getHours());
						lastBooking.setMinutes(_bookingFrom.getMinutes());
					}
					
					// An event that starts exactly at the window start pulls lastBooking there, so
					// its begin is not after lastBooking and no gap is offered before it.
					if (event.getBegin().getHours() == _bookingFrom.getHours() && event.getBegin().getMinutes() == _bookingFrom.getMinutes()) {
						lastBooking.setHours(_bookingFrom.getHours());
						lastBooking.setMinutes(_bookingFrom.getMinutes());
					}
					
					int length = CalendarUtils.getMeetingLength(lastBooking,event.getBegin());
				
					// E.g. window 08:00–17:00, lastBooking 09:00 and an event at 10:00 give a
					// 60-minute gap and a free row from 09:00 to 10:00.
					if (!allDayFound && event.getBegin().after(lastBooking) && lastBooking.before(_bookingTo) && (length >= 15)) {						
						hasFreeTimeSlot = true;
					
						CalendarEvent tempEvent = new CalendarEvent();
						
						// Clamps the slot to the window: lastBooking 16:00 with an event at 18:00
						// gives a free slot from 16:00 to 17:00.
						if (lastBooking.before(_bookingFrom)) {
							tempEvent.setBegin(_bookingFrom);
						} else {
							tempEvent.setBegin(lastBooking);
						}

						if (event.getBegin().after(_bookingTo)) {
							tempEvent.setEnd(_bookingTo);
						} else {
							tempEvent.setEnd(event.getBegin());
						}

						if (_hasSelected && tempEvent.isTheSameEventBeginTime(b)) {
							_quickbook = true;
						}
						
						// Using the begin time in milliseconds as the id matches the format of
						// selectedeventid.
						tempEvent.setEventID(""+tempEvent.getBegin().getTime());

						ceff = (CalendarEventFreeFragment) getCalendarEventFreeFragment();
						ceff.setParentFragment(_parentFrag);
						ceff.setCalendarEvent(tempEvent);
						
						Bundle args = new Bundle();
						args.putInt("row", row);
						args.putLong("now", lastBooking.getTime());
						args.putBoolean("quickbook", _quickbook);

						// firstFragment is cleared after the first event row, so in instant-only
						// mode every free row after it gets the override. quickBookPref records
						// that a free row without the override was added.
						if (!firstFragment && _instantOnlyBookingMode) {
							args.putString("overrideQuickBook", "true");
						} else {
							quickBookPref = 1;
						}
						
						ceff.setArguments(args);
						ceff.setCalendarWorker(_calendarFetcher);
						FragmentManager fm = getChildFragmentManager();
				       
				        FragmentTransaction ft = fm.beginTransaction();
				        
				        // The unique id suffix keeps tags distinct when two slots share a begin
				        // time.
				        ft.add(R.id.v4_menucalendarday_main_events,ceff,"CalendarEventFree" + tempEvent.getEventID() + " " + Integer.toString(CalendarEventFreeFragment.getUniqueId()));
	
					    ft.commit();
						
						if (_quickbook) {
							_quickBookRow = row;
							_quickbook = false;
						}
						
						row++;
						
					}
					else {
						hasFreeTimeSlot = false;
					}
					

					boolean selectedForEdit = false;
					if (_hasSelected && event.isTheSameEventBeginTime(b)) {
						selectedForEdit = true;
					}
					
					cef = (CalendarEventFragment) getCalendarEventFragment();
					cef.setDayFragment(this);

					cef.setCalendarEvent(event);
					cef.setBookOnOther(_bookOnOther);
					
					if (_calendarFetcher != null) {
						cef.setCalendarWorker(_calendarFetcher);
					}

					Bundle args = new Bundle();
			        args.putInt("row", row);
			        args.putLong("now", lastBooking.getTime());
			        args.putBoolean("selectedforedit", selectedForEdit);
			        
					cef.setArguments(args);

					
					// All-day events do not move lastBooking, so they do not shift where the next
					// gap starts.
					if (!event.getAllDay()) {
						lastBooking = new Date(event.getEnd().getTime());
					}
					row++;

					FragmentManager fm = getChildFragmentManager();

					FragmentTransaction ft = fm.beginTransaction();

					ft.add(R.id.v4_menucalendarday_main_events, cef, "CalendarEvent" + event.getEventID());

					ft.commit();					
				
					firstFragment = false;
				}
				

				// Hours are compared, not minutes: a last end of 16:45 with a window end of 17:00
				// still yields a 16:45–17:00 slot, without the 15-minute minimum used in the loop.
				if (!allDayFound && lastBooking.getHours() < _bookingTo.getHours() && ClockUtil.isToday(_current,lastBooking)) {
				
					// The deprecated year/month/date constructor gives midnight of lastBooking's
					// date, and the window end time is then set on it.
					Date dayEnd = new Date(lastBooking.getYear(),lastBooking.getMonth(),lastBooking.getDate());
					dayEnd.setHours(_bookingTo.getHours());
					dayEnd.setMinutes(_bookingTo.getMinutes());
					dayEnd.setSeconds(0);
					
					CalendarEvent ce = new CalendarEvent();
				
					if (lastBooking.before(_bookingFrom)) {
						ce.setBegin(_bookingFrom);
					} else {
						ce.setBegin(lastBooking);
					}

					if (dayEnd.after(_bookingTo)) {
						ce.setEnd(_bookingTo);
					} else {
						ce.setEnd(dayEnd);
					}

					if (_hasSelected && ce.isTheSameEventBeginTime(b)) {
						_quickbook = true;
					}

					
					ce.setEventID(""+ce.getBegin().getTime());

					ceff = (CalendarEventFreeFragment) getCalendarEventFreeFragment();

					ceff.setParentFragment(_parentFrag);
					ceff.setCalendarEvent(ce);
					
					Bundle args = new Bundle();
			        args.putInt("row", row);
			        args.putLong("now", lastBooking.getTime());
			        args.putBoolean("quickbook", _quickbook);
			        
			        // In instant-only mode the trailing slot is overridden if any events exist or
			        // an earlier free row was added without the override.
			        if ((quickBookPref != 0 || !hasZeroEvents(_events)) && _instantOnlyBookingMode) {
			        	args.putString("overrideQuickBook", "true");
			        }
			        
					ceff.setArguments(args);

					if (_calendarFetcher != null) {
						ceff.setCalendarWorker(_calendarFetcher);
					}
					
					
					FragmentManager fm = getChildFragmentManager();

					FragmentTransaction ft = fm.beginTransaction();
					
					ft.add(R.id.v4_menucalendarday_main_events, ceff, "CalendarEventFree" + ce.getEventID() + " " + Integer.toString(CalendarEventFreeFragment.getUniqueId()));

					ft.commit();					
						
					showError = false;

					if (_quickbook) {
						_quickBookRow = row;

						_quickbook = false;
					}

					row++;

				}
				refreshList();				

				// Zero rows means neither events nor free slots were added, so the no-meeting
				// message replaces the list.
				if (row == 0 || showError) {
					showError();
					showError = false;
				}

			} else {
				Log.e(getTag(), "loadDay");
			}
		} catch (Exception e) {
			InformationHandler.logException(_main, "MenuCalendarDayFragment", "loadDay", e);
			_main.hideMenu();
		}
		_main.addLog("MenuCalendarDayFragment: loadDay: end");
	}
	
	
	
	
	
	/**
	 * Reuses the loading panel as a message panel by hiding only the bar; the text comes from a
	 * translation key, with a string resource as its fallback.
	 */
	private void showError() {
		_loadingView.setVisibility(View.VISIBLE);
		_mainScrollView.setVisibility(View.GONE);
		_messageView.setText(TranslationUtils.getString(_prefs,"field_ut_text_23", getString(R.string.text_calendardayevent_message_nomeeting),_defaultTranslation));
		_loadingBar.setVisibility(View.INVISIBLE);		
	}
	
	private void refreshList() {
		_mainScrollView.setVisibility(View.VISIBLE);
		// postInvalidate can be called from any thread, including the timer thread that reruns
		// startLoad.
		_mainScrollView.postInvalidate();
		_loadingView.setVisibility(View.GONE);
	}

	public void removeAllFragments() {
	}
	
	/**
	 * Returns the list stored by the last successful update, or null before the first one.
	 */
	public ArrayList<CalendarEvent> getTodaysEvents() {
		return _events;
	}

	/**
	 * Delegates to the parent, which must have been set through setMenuCalendarFragment.
	 */
	public void reloadDay() {
		_parentFrag.reloadDay();
	}

	@Override
	public void update(Observable observable, Object data) {
		
		try {
			// Notifications that arrive after the fragment is detached are ignored.
			if(isAdded()) {
				if (_eventsLoader.hasErrors()) {
					// Each error schedules one retry 1000 ms later on a new Timer thread, which
					// calls startLoad and fetches again.
					_timer = new Timer();
					_timer.schedule(new TimerTask() {
						
						@Override
						public void run() {
							try {
								startLoad();
							} catch (Exception e) {
								InformationHandler.logException(_main, "MenuCalendarDayFragment", "update", e);
							}
						}
					}, 1000);
				} else {
					_events = _eventsLoader.getEvents();				
					loadDay();
				}
			}
		} catch (Exception e) {
			InformationHandler.logException(_main, "MenuCalendarDayFragment", "update", e);
		}
	}


	/**
	 * Must be called before onActivityCreated to affect the loader; it is also passed on to child
	 * rows.
	 */
	public void setCustomCalendarFetcher(ICalendarWorker iCalendar) {
		_calendarFetcher = iCalendar;
	}

	public void setBookOtherScreen(boolean bookOther) {
		_bookOnOther = bookOther;
	}

	/**
	 * Required before onActivityCreated, since loading only starts when a parent is set.
	 */
	public void setMenuCalendarFragment(MenuCalendarFragment menuCalendarFragment) {
		_parentFrag = menuCalendarFragment;
	}
	
	/**
	 * Protected factories let subclasses supply other child fragment types; each call returns a
	 * new instance, one per row.
	 */
	protected Fragment getCalendarEventFreeFragment() {
		return new CalendarEventFreeFragment();
	}
	
	/**
	 * The stored fragment is replaced as soon as loadDay creates the next free row.
	 */
	protected void setCalendarEventFreeFragment(Fragment fragment) {
		ceff = (CalendarEventFreeFragment) fragment;
	}

	protected Fragment getCalendarEventFragment() {
		return new CalendarEventFragment();
	}
	
	private boolean hasZeroEvents(ArrayList<CalendarEvent> events) {
		return events.size() == 0;
	}
	
}
