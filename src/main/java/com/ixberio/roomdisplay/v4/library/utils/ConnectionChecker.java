/*
 * Callers call checkConnection whenever they want a fresh state, and any thread may read the
 * result through hasConnection and hasStarted. unregister should follow when the observers go
 * away.
 */
package com.ixberio.roomdisplay.v4.library.utils;

import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import com.ixberio.roomdisplay.v4.library.information.InformationHandler;
import com.ixberio.roomdisplay.v4.library.main.MainV4Activity;
import com.ixberio.roomdisplay.v4.library.observable.GenericObservable;
import com.ixberio.roomdisplay.v4.library.settings.PreferenceWrapper;
import com.ixberio.v4.library.R;

import java.lang.ref.WeakReference;

/**
 * Checks if the device has a connected network and tells its observers. The check runs at once on
 * the calling thread, so hasConnection is current when checkConnection returns; observers are
 * told on the main looper, because they change views.
 */
public class ConnectionChecker extends GenericObservable {

    private static final String TAG = "ConnectionChecker";

    /**
     * Weak so the checker does not keep the activity alive; once the activity is collected,
     * checkConnection does nothing and the flags keep their last values.
     */
    private WeakReference<MainV4Activity> _mainWeak;
    private SharedPreferences _prefs;
    private Handler _handler;

    /**
     * Volatile because these flags are written by whichever thread checks and read by others.
     */
    private volatile boolean _hasConnection;
    private volatile boolean _hasStarted;

    public ConnectionChecker(MainV4Activity main, SharedPreferences prefs) {
        _mainWeak = new WeakReference<MainV4Activity>(main);
        _prefs = prefs;
        _handler = new Handler(Looper.getMainLooper());
    }

    public void checkConnection() {
        MainV4Activity main = _mainWeak.get();

        if (main == null)
            return;

        try {
            // With the network check switched off, as in demo mode, the unit counts as connected.
            boolean check = PreferenceWrapper.getBoolean(_prefs, main.getString(R.string.config_v4_networkcheck_enabled), true);

            // When the check is off, the short circuit means NetworkUtils is not called at all.
            _hasConnection = !check || NetworkUtils.getConnectivityStatusBool(main);
            _hasStarted = true;

            // Observers are told after every check, even when the state did not change.
            _handler.post(new Runnable() {
                @Override
                public void run() {
                    triggerChanged();
                }
            });
        } catch (Throwable t) {
            // A failure here comes before the flags are written, so they keep their previous
            // values and no observer is told.
            InformationHandler.logException(main, TAG, "checkConnection", t);
        }
    }

    public boolean hasConnection() {
        return _hasConnection;
    }

    /**
     * Gets if a check has been done yet.
     */
    public boolean hasStarted() {
        return _hasStarted;
    }

    /**
     * Drops notifications that are still waiting.
     */
    public void unregister() {
        // The handler belongs to this checker alone, so passing null clears only its pending
        // triggerChanged posts.
        _handler.removeCallbacksAndMessages(null);
    }
}
