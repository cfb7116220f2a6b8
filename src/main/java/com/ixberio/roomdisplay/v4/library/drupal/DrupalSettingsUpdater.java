/*
 * Runs DrupalSettingsStorer.loadSettings on a new thread and reports the outcome to Observers. The
 * worker posts message 0 on success or 1 on failure to a Handler. The Handler records the error
 * flag, notifies observers and clears _isWorking, after which observers read hasError.
 */
package com.ixberio.roomdisplay.v4.library.drupal;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.ixberio.roomdisplay.v4.library.settings.PreferenceWrapper;
import com.ixberio.v4.library.R;

import java.util.Observable;

/**
 * Allows functionality to be run in a non-blocking way
 * Observer should listen for notifyObservers() and check if we had an error or not
 */
public class DrupalSettingsUpdater extends Observable {

	private boolean _hasError;
	private boolean _isWorking;

	/**
	 * The no-arg Handler binds to the Looper of the thread that constructs this object, so
	 * handleMessage and the observer callbacks run there.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {

			switch(msg.what) {

				// Any other message code leaves the previous error flag but still notifies.
				case 0: _hasError = false; break;
				case 1: _hasError = true; break;
			}

			// Observable.notifyObservers does nothing unless the changed flag is set first.
			setChanged();
			notifyObservers();

			_isWorking = false;
		}
	};

	public void doSettingsUpdate(final Context context, final SharedPreferences pref) {

		// Calls are ignored until the previous run's result has been handled.
		if(_isWorking){
			return;
		}

		Thread t = new Thread(new Runnable() {
			@Override
			public void run() {

				Looper.prepare();

				try {

					_isWorking = true;

					// An empty licence key is passed on as is when none is stored.
					String licensekey = PreferenceWrapper.getString(pref, context.getString(R.string.app_licensekey), "");

					if (DrupalSettingsStorer.loadSettings(context, pref, licensekey)) {
						handler.sendMessage(Message.obtain(handler, 0));
					} else {
						handler.sendMessage(Message.obtain(handler, 1));
					}

				} catch (Exception ex) {

					Log.e("DrupalSettingsUpdater", "Error", ex);
					handler.sendMessage(Message.obtain(handler, 1));
				}
			}
		});

		t.setUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
			@Override
			public void uncaughtException(Thread t, Throwable e) {
				Log.e("DrupalSettingsUpdater", "Error occurred during doSettingsUpdate", (Exception) e);
			}
		});
		t.start();
	}

	public boolean hasError() {
		return _hasError;
	}
}
