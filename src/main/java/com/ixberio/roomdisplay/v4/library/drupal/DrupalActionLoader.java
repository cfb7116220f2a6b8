/*
 * Runs the license ping on a background thread and reports its outcome to java.util.Observable
 * observers. doPingUpdate clears the error flag, starts a thread that can sleep a random delay,
 * gets the result from getPingResult, and stores the ping time in shared preferences on success.
 * The thread then posts message 0 or 1 to handler. handler sets _hasError and notifies observers
 * on the thread that built this loader. Callers read hasErrors, getErrorCode or getErrorMessage
 * after being notified.
 */
package com.ixberio.roomdisplay.v4.library.drupal;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.ixberio.roomdisplay.v4.library.main.GoGetActivity;
import com.ixberio.v4.library.R;

import java.util.Date;
import java.util.Observable;
import java.util.Random;

/**
 * Thread based class for the different Drupal Actions.
 * 
 */
public class DrupalActionLoader extends Observable {

	private static final String TAG = "DrupalActionLoader";

	private Thread _thread;
	private boolean _hasError = false;
	private int _errorCode;
	private String _errorMessage;

	/**
	 * Ping the server and mark that we run a check
	 * 
	 * @param prefs
	 *            Shared preferences so we don't need to look them up again.
	 * @param context
	 *            Application context.
	 * @param licenseKey
	 *            Current license key
	 * @param timeZone
	 *            Current time zone string
	 * @param codes
	 *            Use numeric codes
	 * @param dontWait
	 *            Skip the random startup wait
	 * @param slave
	 *            for determination of start-up delay
	 */
	public void doPingUpdate(final SharedPreferences prefs, Context context, final String licenseKey, final String timeZone, final boolean codes, boolean dontWait, int slave) {
		// Random delay of up to one hour times (slave + 1), in milliseconds; e.g. slave 2 allows
		// up to three hours. The int product goes negative once slave + 1 exceeds about 596, and
		// Thread.sleep then throws, so the catch below skips the wait.
		final int value = ( new Random().nextInt( 1000 * 60 * 60 ) * (slave + 1) );
		_hasError = false;
		// Set up thread
		final GoGetActivity main = (GoGetActivity) context;
        final boolean noDelay = dontWait;
		_thread = new Thread( new Runnable() {
			public void run() {
				// Gives the worker thread its own Looper.
				Looper.prepare();

				// 1. do sleep
				if (noDelay == false) {
					try {
						Thread.sleep( value );
					} catch ( Exception e ) {
						// Do we care ?
					}
				}

				// 2. do actual ping
				String result = getPingResult(prefs, context, licenseKey, timeZone, codes);

				// 3. do error check 4 - run through handler to keep this on
				// original thread.
				if ( codes ) {
					main.addMessage( "doPingUpdate: Code: " + codes + " Message: " + result );
					// In code mode every result other than "4" takes the success path, and the "4"
					// is parsed into _errorCode.
					if ( !result.equals( "4" ) ) {
						// no error get new date and save it
						Long pingDate = new Date().getTime(); // current date

						// 4. update manager - to indicate it is all fine
						prefs.edit().putLong( context.getString( R.string.pref_ping_check_date ), pingDate ).apply();
						handler.sendMessage( Message.obtain( handler, 0 ) );
					} else {
						_errorCode = Integer.parseInt( result );
						handler.sendMessage( Message.obtain( handler, 1 ) );
					}
				} else {
					main.addMessage( "doPingUpdate: Message: " + result );
					// In message mode only the exact text "success" counts as success; any other
					// text becomes _errorMessage.
					if ( result.equals( "success" ) ) {
						// no error new date and save it
						Long pingDate = new Date().getTime(); // current date

						// 4. update manager - to indicate it is all fine
						prefs.edit().putLong( context.getString( R.string.pref_ping_check_date ), pingDate ).apply();
						handler.sendMessage( Message.obtain( handler, 0 ) );
					} else {
						_errorMessage = result;
						handler.sendMessage( Message.obtain( handler, 1 ) );
					}
				}
			}
		} );
		// An exception inside run is only logged, so no message is posted and observers are not
		// notified for that run.
		_thread.setUncaughtExceptionHandler( new Thread.UncaughtExceptionHandler() {
			@Override
			public void uncaughtException( Thread thr, Throwable ex ) {
				Log.e( TAG, "doPingUpdate", ex );
			}
		} );
		_thread.start();
	}
	/**
	 * Protected so a subclass can return a different result without contacting the server.
	 */
	protected String getPingResult(final SharedPreferences prefs, Context context, final String licenseKey,
			final String timeZone, final boolean codes) {
		return DrupalActions.doPingUpdate(prefs,context,licenseKey,timeZone,codes);	
	}
	/** Check for errors */
	public boolean hasErrors() {
		return _hasError;
	}

	/** Retrieve the current Error Code if it exists */
	public int getErrorCode() {
		return _errorCode;
	}

	/** Retrieve the current Error Message if it exists */
	public String getErrorMessage() {
		return _errorMessage;
	}

	// == Handlers ===============================================================================================================================

	private Handler handler = new Handler() {
		@Override
		public void handleMessage( Message msg ) {
			switch ( msg.what ) {
			case 0:
				_hasError = false;
				break;
			case 1:
				_hasError = true;
				break;
			case 2:
			default:
				break;
			}
			// Observers are notified for every message, including code 2 and unknown codes, which
			// leave _hasError unchanged.
			setChanged();
			notifyObservers();
		}
	};
}
