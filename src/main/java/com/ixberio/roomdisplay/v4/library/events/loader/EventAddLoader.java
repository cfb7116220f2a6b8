/*
 * Books a calendar event on a worker thread and reports the outcome through a Handler and
 * Observable notifications. The worker calls the calendar worker's addEvent and passes the
 * returned string to an optional listener. It then posts code 0 for a non-empty result, or code 1
 * for an empty or null result or a thrown exception. The handler shows a toast, sets the error
 * flag, requests a sync and notifies observers.
 */
package com.ixberio.roomdisplay.v4.library.events.loader;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.Toast;

import com.ixberio.roomdisplay.v4.library.calendar.CalendarEvent;
import com.ixberio.roomdisplay.v4.library.calendar.ICalendarWorker;
import com.ixberio.roomdisplay.v4.library.events.IAddEventListener;
import com.ixberio.roomdisplay.v4.library.main.MainV4Activity;
import com.ixberio.roomdisplay.v4.library.settings.PreferenceWrapper;
import com.ixberio.roomdisplay.v4.library.utils.TranslationUtils;
import com.ixberio.v4.library.R;

import java.util.Observable;

public class EventAddLoader extends Observable {
	
	private MainV4Activity _main;
	private boolean _hasError;
	private IAddEventListener _eventListener;
	private Thread _thread;
	private SharedPreferences _prefs;
	private final String _roomName;
	private ICalendarWorker _fetcher;
	
	/**
	 * Uses the activity's current calendar worker and a null room name.
	 */
	public EventAddLoader(MainV4Activity main, SharedPreferences prefs) {
		this(main, prefs, main.getCalendarFetcher(), null);
	}
	
	public EventAddLoader(MainV4Activity main, SharedPreferences prefs, ICalendarWorker fetcher, String roomName) {
		this._main = main;
		this._prefs = prefs;
		this._fetcher = fetcher;
		this._roomName = roomName;
	}
	
	public void addEvent(final CalendarEvent event) {
				
		// Read on the calling thread before the worker starts, with true passed as the fallback
		// value.
		final boolean translationDefault = PreferenceWrapper.getBoolean(_prefs, _main.getResources().getString(R.string.config_v4_translation_default), true);
		
		// Captured now, so a listener set after this call does not receive this booking's result.
		final IAddEventListener _finalEventListener = _eventListener;
		
		_main.addLog("EventAddLoader: addEvent: start");
		
		if (_fetcher == null) {
			_fetcher = _main.getCalendarFetcher();
		}
		
		// Cleared before the thread starts, so hasErrors reports false until the handler processes
		// the outcome.
		_hasError = false;

		// Resolved on the calling thread and handed to the calendar worker together with the
		// event.
		final String noTitleText = TranslationUtils.getString(_prefs, "field_ut_text_57", _main.getString(R.string.text_event_notitle), translationDefault);
		
		_thread = new Thread(new Runnable() {
			@Override
			public void run() {
				_main.addLog("EventAddLoader: addEvent: Thread: Start");
				
				Looper.prepare();

				if (_roomName == null) {
					_main.getRoomName();
				}
				
				String result = _fetcher.addEvent(event, _roomName, noTitleText);
				
				// Called on the worker thread, before the handler message is posted.
				if (_finalEventListener != null) {
					_finalEventListener.onEventAdded(result);
				}
				
				// A non-empty result means the event was booked
				if (result != null && !result.equals("")) {
					handler.sendMessage(Message.obtain(handler, 0));
				} else {
					handler.sendMessage(Message.obtain(handler, 1));
				}
				
				_main.addLog("EventAddLoader: addEvent: Thread: End");
			}
		});
		
		_thread.setUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
			public void uncaughtException(Thread thread, Throwable e) {
				if (_main != null) {
					if (_main.getLogger() != null) {
						_main.getLogger().add((Exception) e);
					}
				}

				// Reported like an empty result, so the handler shows the toast, sets _hasError,
				// requests a resync and notifies observers.
				handler.sendMessage(Message.obtain(handler, 1));
            }
        });
		
		_thread.start();
		
		_main.addLog("EventAddLoader: addEvent: done");
	}
	
	public boolean hasErrors() {
		return _hasError;
	} 
	
	public void setAddEventListener(IAddEventListener eventListener) {
		this._eventListener = eventListener;
	}
	
	/**
	 * Posts to the main Looper, so it can be called from any thread; nothing happens when the
	 * context or the message is null.
	 */
	public static void displayToast(final Context context, final String msg) {
        if (context != null && msg != null) {
            // Toasts have to be called from main thread!
            Handler h = new Handler(Looper.getMainLooper());

            h.post(new Runnable() {
                @Override public void run() {
                    Toast toast = new Toast(context);
                    toast = Toast.makeText(context, msg, Toast.LENGTH_SHORT);
                    toast.show();
                }
            });
        }
    }
	
	/**
	 * Built with the no-argument constructor during field initialization, so messages run on the
	 * Looper of the thread that constructs this loader.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {			
			switch (msg.what) {
				case 0:
					_hasError = false;
					displayToast(_main, _main.getString(R.string.rb1_toast_meeting_booked));
					break;
				case 1:
					_hasError = true;
					displayToast(_main, _main.getString(R.string.v6_toast_unable_to_book));
					break;
			}
			
			// Runs for both codes, so a failed booking also triggers a sync.
			_main.setSyncNow(true);
			_main.addLog("EventAddLoader: handler: error: " + _hasError);
						
			// Without setChanged, notifyObservers returns without calling any observer.
			setChanged();
			notifyObservers();
		}
	};
}
