/*
 * Saves changes to a calendar event on a worker thread. The worker posts code 0 on success or code
 * 1 on failure to a Handler, which sets the error flag, requests a sync and notifies observers.
 */
package com.ixberio.roomdisplay.v4.library.events.loader;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.ixberio.roomdisplay.v4.library.calendar.CalendarEvent;
import com.ixberio.roomdisplay.v4.library.calendar.ICalendarWorker;
import com.ixberio.roomdisplay.v4.library.main.MainV4Activity;

import java.util.Observable;

public class EventUpdateLoader extends Observable {
	
	private MainV4Activity _main;
	private boolean _hasError;
	private ICalendarWorker _fetcher;
	
	public EventUpdateLoader(MainV4Activity main) {
		this._main = main;
	}
	
	public void updateEvent(final CalendarEvent event, final ICalendarWorker fetcher) {
		_main.addLog("EventUpdateLoader: updateEvent: start");
		
		// A null worker falls back to the activity's current calendar worker.
		if (fetcher == null) {
			_fetcher = _main.getCalendarFetcher();
		} else {
			 _fetcher = fetcher;
		}
		
		// Reset before the thread starts, so hasErrors reads false while the update is in flight.
		_hasError = false;
		
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				_main.addLog("EventUpdateLoader: updateEvent: Thread: Start");
				
				Looper.prepare();

				if (_fetcher.updateEvent(event)) {
					handler.sendMessage(Message.obtain(handler, 0));
				} else {
					handler.sendMessage(Message.obtain(handler, 1));
				}
				
				_main.addLog("EventUpdateLoader: updateEvent: Thread: End");
			}
		});
		
		thread.start();
		
		_main.addLog("EventUpdateLoader: updateEvent: end");
	}
		
	public boolean hasErrors() {
		return _hasError;
	} 
		
	/**
	 * The no-argument Handler constructor binds to the Looper of the thread that constructs this
	 * loader, so messages are handled there.
	 */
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
			_main.addLog("EventUpdateLoader: handler: error: " + _hasError);
			
			setChanged();
			notifyObservers();
		}
	};
}
