package com.ixberio.roomdisplay.v4.library.information;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.ixberio.roomdisplay.v4.library.interfaces.ILoggingActivity;
import com.ixberio.roomdisplay.v4.library.main.GoGetActivity;
import com.ixberio.roomdisplay.v4.library.menu.settings.MenuDeviceFragment;
import com.ixberio.roomdisplay.v4.library.settings.PreferenceWrapper;
import com.ixberio.roomdisplay.v4.library.utils.SmtpTransport;
import com.ixberio.v4.library.R;

import java.lang.ref.WeakReference;

/**
 * Static access to shared objects and constants of the application.
 *
 * @see GoGetActivity
 * @see MenuDeviceFragment
 **/
public class InformationHandler {
	public static final boolean DEBUG_MODE = false;
	/**
	 * Filled in during class initialisation by calling getSupportMail, which needs no context, so
	 * it can be a static field.
	 */
	public static final String DEBUG_MAIL_RECIPIENT = getSupportMail();
	public static final String DEBUG_FILENAME = "roomdisplay-log.txt";
	
	public static final String IMAGE_LOGO_CACHE_FILENAME = "rdf_image_logo_cache.png";
	public static final String IMAGE_BACKGROUND_CACHE_FILENAME = "rdf_image_bg_cache.png";

	public static final String STATISTICS_ERROR_STRING = "Error";
	public static final String STATISTICS_OK_STRING = "Success";
	
	private static final String TAG = "InformationHandler";
	
	/**
	 * Shared SmtpTransport instance
	 **/
	private static SmtpTransport _smtpInstance;

	/**
	 * Weak reference to a {@link MenuDeviceFragment}, to avoid a memory leak.
	 **/
	private static WeakReference<MenuDeviceFragment> _menuDeviceFragment = null;

	public static String getSupportMail() {
		return "support@company.example";
	}

	/**
	 * Get the shared instance of SmtpTransport.
	 * @return the instance of SmtpTransport, or null if none has been created
	 **/
	public static SmtpTransport getSmtpTransporter() {
		return _smtpInstance != null ? _smtpInstance : null;
	}

	/**
	 * Of course get instance of SmtpTransport. Check create a new instance if need.
	 * @param context the context
	 * @param prefs the preference
	 * @return An instance of SmtpTransport
	 **/
	public static SmtpTransport getSmtpTransporter(Context context, SharedPreferences prefs) {
		// Lazily creates the single shared transport on first call; later calls ignore the given
		// context and prefs and return the existing instance.
		if (_smtpInstance == null)
			_smtpInstance = new SmtpTransport(context, prefs);
		
		return _smtpInstance;
	}

	/**
	 * Ask SmtpTransport to stop its looper
	 **/
	public static void destorySmtpTransporter() {
		try {
			if (_smtpInstance != null) {
				// The looper is stopped before the field is cleared, so if stopLooper throws, the
				// instance stays set and the error is only logged.
				_smtpInstance.stopLooper();
				_smtpInstance = null;
			}
		} catch (Exception e) {
			Log.e(TAG, "destorySmtpTransporter", e);
		}
	}

	/**
	 * Set the {@link MenuDeviceFragment}
	 * @param deviceFrag a MenuDeviceFragment
	 **/
	public static void setMenuDeviceFragment(MenuDeviceFragment deviceFrag) {
		// Only a weak reference is kept, so a destroyed fragment can be collected and the getter
		// then returns null.
		_menuDeviceFragment = new WeakReference<MenuDeviceFragment>(deviceFrag);
	}

	/**
	 * Get the {@link MenuDeviceFragment} if set, else it returns null
	 * @return the instance of MenuDeviceFragment
	 **/
	public static MenuDeviceFragment getMenuDeviceFragment() {
		return _menuDeviceFragment != null ? _menuDeviceFragment.get() : null;
	}

	/**
	 * Check if in preference has a custom color available
	 * @param context Context of application
	 * @param prefs The preferences get SharedPreferences
	 * @return True if color available string preference, otherwise false
	 **/
	public static boolean isAvailableCustomColor(Context context, SharedPreferences prefs) { 
		String colorValueAvailable = PreferenceWrapper.getString(prefs, context.getString(R.string.config_v5_background_color_available), "");
		
		// Any non-empty stored value counts as a custom color; the stored text itself is not
		// checked here.
		return !colorValueAvailable.equals("");
	}

	/**
	 * Check if in preference has a custom color pending
	 * @param context Context of application
	 * @param prefs The preferences get SharedPreferences
	 * @return True if color pending string preference, otherwise false
	 **/
	public static boolean isPendingCustomColor(Context context, SharedPreferences prefs) {
		String colorValuePending = PreferenceWrapper.getString(prefs, context.getString(R.string.config_v5_background_color_pending), "");
		
		return !colorValuePending.equals("");
	}

	/**
	 * Check if in preference has a custom color busy
	 * @param context Context of application
	 * @param prefs The preferences get SharedPreferences
	 * @return True if color busy string preference, otherwise false
	 **/
	public static boolean isBusyCustomColor(Context context, SharedPreferences prefs) {
		String colorValueBusy = PreferenceWrapper.getString(prefs, context.getString(R.string.config_v5_background_color_busy), "");
		
		return !colorValueBusy.equals("");
	}

	/**
	 * Log an exception to logcat and to the logging activity
	 * 
	 * @param o log exception instance
	 * @param info log message
	 * @param ex log exception
	 **/
	public static void logException(Object o, String info, Exception ex) {
		// Passes a null tag, so the default TAG is used for logcat and no tag prefix goes to the
		// logging activity.
		logException (o, null, info, ex);		
	}

	/**
	 * Log an exception to logcat and to the logging activity
	 * 
	 * @param o log exception instance
	 * @param tiTag log key
	 * @param info log message
	 * @param ex log exception
	 **/
	public static void logException (Object o, String tiTag, String info, Object ex) {
		try {
			// Only Throwables reach logcat; any other object passed as ex is dropped silently
			// there.
			if (ex instanceof Throwable) {
				Log.e(tiTag != null ? tiTag : TAG, info, (Throwable)ex); // log to logcat
			}
			
			// log to the logging activity
			if (o != null) {
				// An Exception keeps its object for the logger; any other Throwable is flattened
				// into the message with its stack trace.
				if (o instanceof ILoggingActivity && ex instanceof Exception) {
					((ILoggingActivity)o).addMessage(tiTag == null ? "Exception: " + info : tiTag + " Exception: " + info, (Exception) ex);
				} else if (o instanceof ILoggingActivity && ex instanceof Throwable) {
					((ILoggingActivity)o).addMessage(
							(tiTag == null ? "Exception: " + info : tiTag + " Exception: " + info) + " " + Log.getStackTraceString((Throwable)ex));
				}
			}
			else { // use weakref for this one too
				// With no explicit logger, falls back to the registered main activity; nothing
				// goes beyond logcat if it was never registered or has been collected.
				GoGetActivity activity = getWeakMainActivity();
				if (activity != null) {
					if (ex instanceof Exception) {
						activity.addMessage(tiTag == null ? "Exception: " + info : tiTag + " Exception: " + info, (Exception) ex);
					} else if (ex instanceof Throwable) {
						activity.addMessage(
								(tiTag == null ? "Exception: " + info : tiTag + " Exception: " + info) + " " + Log.getStackTraceString((Throwable)ex));
					}
				}
			}
		} catch (Exception ex2) {
			// Catches failures inside logging itself so that reporting an error never throws back
			// into the caller.
			Log.e(TAG, "logException", ex2);
		}
	}

	// keep a weak reference to main activity to avoid leaking
	private static WeakReference<GoGetActivity> _weakMainActivity = null;

	/**
	 * Hold weak reference to {@link GoGetActivity} for avoiding memory leak
	 * @param activity the activity to be hold by {@link WeakReference}
	 **/
	public static void registerWeakMainActivity(GoGetActivity activity) {
		_weakMainActivity = new WeakReference<GoGetActivity>(activity);
	}

	/**
	 * Get the activity has been weak referenced, if has not been set return as null
	 * @return the current {@link GoGetActivity} reference
	 **/
	public static GoGetActivity getWeakMainActivity() {
		return _weakMainActivity != null ? _weakMainActivity.get() : null;
	}
}
