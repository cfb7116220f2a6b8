/*
 * Deletes a calendar event on a worker thread and reports success or failure through a Handler
 * bound to the Looper of the thread that constructed the loader. The handler stores the outcome in
 * the error flag, requests a sync and notifies observers.
 */
package com.ixberio.roomdisplay.v4.library.events.loader;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.ixberio.roomdisplay.v4.library.calendar.CalendarEvent;
import com.ixberio.roomdisplay.v4.library.calendar.ICalendarWorker;
import com.ixberio.roomdisplay.v4.library.information.InformationHandler;
import com.ixberio.roomdisplay.v4.library.main.MainV4Activity;

import java.util.Observable;

public class EventDeleteLoader extends Observable {
	
	private MainV4Activity _main;
	private boolean _hasError;
	private ICalendarWorker _fetcher;
	
	public EventDeleteLoader(MainV4Activity main) {
		this._main = main;
	}
	
	public void deleteEvent(final CalendarEvent event, final ICalendarWorker fetcher, final boolean useWorker) {
		_main.addLog("EventDeleteLoader: deleteEvent: Start");
		
		// When useWorker is true the given worker is used; when it is false the argument is
		// ignored and the activity's current worker is used.
		if (useWorker) {
			_fetcher = fetcher;
		} else {
			_fetcher = _main.getCalendarFetcher();
		}
		
		_hasError = false;
		
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				_main.addLog("EventDeleteLoader: deleteEvent: Thread: Start");
				
				Looper.prepare();
				
				// A true return posts code 0 and a false return posts code 1.
				if (_fetcher.deleteEvent(event)) {
					handler.sendMessage(Message.obtain(handler, 0));
				} else {
					handler.sendMessage(Message.obtain(handler, 1));
				}
				
				_main.addLog("EventDeleteLoader: deleteEvent: Thread: Start");
				
				// Blocks this worker thread in its own message loop after the result is posted.
				Looper.loop();
			}
		});
			
		thread.setUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
			public void uncaughtException(Thread thread, Throwable e) {
				// Only logs; no message is posted, so observers are not notified and hasErrors
				// stays false.
				InformationHandler.logException(_main, "EventDeleteLoader", "deleteEvent", e);
            }
        });
		
		thread.start();
		
		_main.addLog("EventDeleteLoader: deleteEvent: End");
	}
	
	public boolean hasErrors() {
		return _hasError;
	} 
	
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case 0:
					_hasError = false;
					break;
				case 1:
					_hasError = true;
					break;
			}
			
			_main.setSyncNow(true);
			_main.addLog("EventDeleteLoader: handler: error: " + _hasError);
			
			// Without setChanged, notifyObservers calls no observer.
			setChanged();
			notifyObservers();
		}
	};
}
