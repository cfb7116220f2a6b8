/*
 * Fetches calendar events for a time and day number on a worker thread, normally one fetch at a
 * time. The thread stores the list in _events and posts the worker's error state to a weakly
 * referencing handler. The handler records the flag, notifies observers, then clears the running
 * mark, and observers read the list through getEvents.
 */
package com.ixberio.roomdisplay.v4.library.events.loader;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.ixberio.roomdisplay.v4.library.calendar.CalendarEvent;
import com.ixberio.roomdisplay.v4.library.calendar.ICalendarWorker;
import com.ixberio.roomdisplay.v4.library.information.InformationHandler;
import com.ixberio.roomdisplay.v4.library.main.GoGetActivity;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.Observable;

public class EventsLoader extends Observable {
	
	private final static String TAG = "EventsLoader";
	
	private GoGetActivity _main;
	private ICalendarWorker _fetcher;
	private boolean _hasError;
	private ArrayList<CalendarEvent> _events;
	private int _skipped;
	private boolean _isWorking;
	private Thread _thread;
	
	/**
	 * Message codes posted by the fetch thread to the handler.
	 */
	private final static int NO_ERRORS = 0;
	private final static int HAS_ERRORS = 1;
	
	public final EventsLoaderHandler handler = new EventsLoaderHandler(this);

	public EventsLoader(GoGetActivity main, ICalendarWorker fetcher) {
		this._main = main;
		this._skipped = 0;
		this._isWorking = false;
		this._fetcher = fetcher;
	}
	
	public void startFetchEvents(final Date time, final int dayNumber) {
		_main.addLog("EventsLoader: startFetchEvents: start fetching");
		
		// A running fetch is bypassed when the worker reports errors or after more than 100 skips;
		// with _skipped at 101, the 102nd call during one fetch starts a new thread.
		if (!_isWorking || _fetcher.hasErrors() || _skipped > 100) {
			_main.addLog("EventsLoader: startFetchEvents: is not running");
			_isWorking = true;
			_skipped = 0;

			_hasError = false;

			_thread = new Thread(new Runnable() {
				@Override
				public void run() {
					Looper.prepare();

					try {
						// If getEvents throws, the exception is logged and _events keeps its
						// previous list, but a message is still posted.
						_events = _fetcher.getEvents(time, dayNumber);
					} catch (Exception e) {
						InformationHandler.logException(_main, TAG, "startFetchEvent", e);
					}

					if (_fetcher.hasErrors()) {
						handler.sendEmptyMessage(HAS_ERRORS);
					} else {
						handler.sendEmptyMessage(NO_ERRORS);
					}
				}
			});
			
			_thread.setUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
				public void uncaughtException(Thread thread, Throwable e) {
	    			// Only logs; no message is posted, so _isWorking stays true until a later call
	    			// takes the error or skip path.
	    			InformationHandler.logException(_main, TAG, "startFetchEvent", e);
	            }
	        });
			
			_thread.start();
		} else {
			_skipped++;
			_main.addLog("EventsLoader: startFetchEvents: is working so skipping: " + _skipped);			
		}
		
		_main.addLog("EventsLoader: startFetchEvents: done fetching");
	}
	
	public ArrayList<CalendarEvent> getEvents() {
		return _events;
	}
	
	public boolean hasErrors() {
		return _hasError;
	}

	static class EventsLoaderHandler extends Handler {

		/**
		 * Weak, so pending messages do not keep the loader alive; messages that arrive after it is
		 * collected are dropped.
		 */
		private final WeakReference<EventsLoader> _target;

		EventsLoaderHandler(EventsLoader target) {
			_target = new WeakReference<EventsLoader>(target);
		}

		@Override
		public void handleMessage(Message msg) {
			final EventsLoader target = this._target.get();

			if (target != null) {
				try {
					switch (msg.what) {
						case NO_ERRORS:
							target.setHasErrors(false);
							break;
						case HAS_ERRORS:
							target.setHasErrors(true);
							break;
					}

					target.doNotify();

					// Cleared only after observers run, so a startFetchEvents call made from an
					// observer is counted as a skip unless the error or skip condition holds.
					target.setIsWorking(false);
				} catch (Exception e) {
					InformationHandler.logException(null, TAG, "startFetchEvent", e);
				}
			}
        }
    }
	
	public void setHasErrors(boolean hasErrors) {
        _hasError = hasErrors;

        _main.addLog("EventsLoader: handleMessage: error: " + _hasError);
	}
	
	public void setIsWorking(boolean isWorking){
		_isWorking = isWorking;
	}
	
	public void doNotify() {
		try {
			setChanged();
			notifyObservers();
		} catch (Throwable th) {
			InformationHandler.logException(_main, TAG, "doNotify", th);
		}
	}
}
