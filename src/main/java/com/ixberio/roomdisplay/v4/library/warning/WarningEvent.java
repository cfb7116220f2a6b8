/*
 * Drives the room display's warning overlay and a staged self-repair, reacting to warning lists
 * published by the host activity through an observable. registerWarningFragment must run first: it
 * wires the fragment, the obscured preferences, the Wi-Fi fixer and the observer subscriptions
 * that the other methods rely on. A warning update either hides the overlay (empty list) or goes
 * to showWarning, which absorbs early updates, then shows a coded message and can start a
 * five-minute timer into doRepair. Repair progress lives in persisted preference flags, and
 * doRepair picks the first step whose flag is not yet set: Wi-Fi fix, activity restart, reboot
 * flag, then giving up.
 */
package com.ixberio.roomdisplay.v4.library.warning;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.ixberio.roomdisplay.v4.library.information.InformationHandler;
import com.ixberio.roomdisplay.v4.library.main.GoGetActivity;
import com.ixberio.roomdisplay.v4.library.main.IMainActivity;
import com.ixberio.roomdisplay.v4.library.observable.GenericObservable;
import com.ixberio.roomdisplay.v4.library.settings.PreferenceWrapper;
import com.ixberio.roomdisplay.v4.library.utils.TranslationUtils;
import com.ixberio.roomdisplay.v4.library.wifi.WifiFixer;
import com.ixberio.v4.library.R;
import com.worxforus.android.ObscuredSharedPreferences;

import java.util.ArrayList;
import java.util.Date;
import java.util.Observable;
import java.util.Observer;
import java.util.Timer;
import java.util.TimerTask;

import org.joda.time.DateTime;

/**
 * Observes both the state and the warning observables, but update acts only on warning updates.
 */
public class WarningEvent implements Observer {

    //region Member Variables

    private SharedPreferences _prefs;

    /**
     * Set in registerWarningFragment; every show, hide and text call goes to this fragment.
     */
    private WarningFragmentInterface _warningFragment;
    private GoGetActivity _main;

    /**
     * Counts showWarning calls made while repair is started; after 10 the Wi-Fi attempt is
     * recorded as failed. hideWarning resets it.
     */
    private int _wifiTryCount;
    /**
     * Read once at registration, default true; gates the repair button, the five-minute timer and
     * the repair path in showWarning.
     */
    private boolean _repairEnabled;

    /**
     * Number of warning updates absorbed without showing the overlay; the overlay appears once
     * this reaches 15. Show and hide both reset it to 0.
     */
    private int _warningCount;
    /**
     * True while the overlay is displayed; further updates then neither redisplay it nor start
     * another timer.
     */
    private boolean _warningShow;
    /**
     * Set when a shown overlay is hidden, and kept by update only while the day of week still
     * matches weekDay.
     */
    private boolean _hideWarningPressed;

    private GenericObservable _stateObservable;
    private GenericObservable _warningObservable;

    /**
     * Created anew each time the overlay is shown with repair enabled; cancelled in cleanWarning.
     */
    private Timer _timer;
    private WarningEvent.WarningTimerTask _timerTask;

    private WifiFixer _wifiFixer;

    /**
     * Joda day of week, 1 for Monday to 7 for Sunday, recorded on hide; it stays 0 until then,
     * which never matches.
     */
    private int weekDay;

    /**
     * Read once at registration, default true, and passed to every TranslationUtils lookup.
     */
    private boolean _defaultTranslation;

    //endregion

    //region Setup

    public WarningEvent() {

    }

    /**
     * Must be called before any warning update arrives; it clears the hide flag and loads settings
     * through the obscured wrapper around the default shared preferences.
     */
    public void registerWarningFragment(WarningFragmentInterface warningFragment) {

        _warningFragment = warningFragment;
        _main = _warningFragment.getMain();
        setHideWarningPressed(false);

        _prefs = new ObscuredSharedPreferences(_main.getApplicationContext(), PreferenceManager.getDefaultSharedPreferences(_main.getApplicationContext()));
        _defaultTranslation = PreferenceWrapper.getBoolean(_prefs, getString(R.string.config_v4_translation_default), true);
        _repairEnabled = PreferenceWrapper.getBoolean(_prefs, getString(R.string.config_v4_repair_enabled), true);

        _wifiFixer = new WifiFixer(_main, _prefs);

        // A fresh registration starts the suppression count over.
        _warningCount = 0;

        // The casts assume the activity implements IMainActivity and hands back GenericObservable
        // instances.
        _stateObservable = (GenericObservable) ((IMainActivity)_main).getStateObservable();
        _stateObservable.addObserver(this);

        _warningObservable = (GenericObservable) ((IMainActivity)_main).getWarningObservable();
        _warningObservable.addObserver(this);

        ((IMainActivity)_main).triggerClockObservable("_stateObservable: onActivityCreated");

    }

    //endregion

    //region Warning Control

    private void showWarning(ArrayList<String> warnings) {

        // Decides whether this update shows the overlay; then, with repair enabled, the repair
        // part runs on every call, whether or not the overlay was just shown.
        Log.e("Room Display Foundation", "WarningEvent: showWarning: warningShow:  " + _warningShow + ", warningCount: " + _warningCount);

        boolean repairStarted = PreferenceWrapper.getBoolean(_prefs, getString(R.string.rd4_repair_start), false);

        // Nothing new is displayed while repair is started, the overlay is already up, fewer than
        // 15 updates have been absorbed, or hide was pressed. Example: with the count at 0,
        // updates 1 to 15 raise it to 15, and update 16 shows the overlay unless hide was pressed.
        if(repairStarted || _warningShow || _warningCount < 15 || getHideWarningPressed()) {

            // Only idle updates are counted; during repair or while the overlay is shown, the
            // count stays put.
            if(!repairStarted && !_warningShow) {
                _warningCount++;
                _warningFragment.hideProgress();
            }

        }
        else {

            Log.e("Room Display Foundation", "WarningEvent: showWarning: warning shown");

            ((IMainActivity)_main).setSyncNow(true);
            // The count restarts here, and hideWarning also zeroes it, so every reappearance needs
            // another 15 updates.
            _warningCount = 0;

            if (_repairEnabled) {
                // 300000 ms is five minutes; unless cleanWarning cancels the timer first,
                // WarningTimerTask then runs doRepair without a button press.
                _timer = new Timer();
                _timerTask = new WarningEvent.WarningTimerTask();
                _timer.schedule(_timerTask, 300000);
            }

            _main.addLog("WarningEvent: showWarning");
            _warningShow = true;

            // Codes are checked in fixed priority: 98, then 99, 100, 101. Any other list,
            // including one holding only unknown codes, gets the generic exception text.
            if (warnings.contains("98")) {
                _warningFragment.setWarningText(getString(R.string.text_events_warning_code_98));
            }
            else if (warnings.contains("99")) {
                String error = "";

                // Reading the fetcher's error is guarded, so a failure is logged and the message
                // is shown with an empty suffix.
                try {
                    if(((IMainActivity)_main).getCalendarFetcher() != null) {
                        error = ((IMainActivity)_main).getCalendarFetcher().getError();
                    }
                }
                catch(Exception e) {
                    InformationHandler.logException(_main,"WarningEvent", "showWarning", e);
                }

                _warningFragment.setWarningText(getString(R.string.text_events_warning_code_99) + " " + error);
            }
            else if (warnings.contains("100")) {
                // Codes 100, 101 and the fallback look up a translatable text key, with the
                // bundled resource string as the default.
                _warningFragment.setWarningText(TranslationUtils.getString(_prefs, "field_ut_text_41", getString(R.string.text_events_warning_code_100), _defaultTranslation));
            }
            else if (warnings.contains("101")) {
                _warningFragment.setWarningText(TranslationUtils.getString(_prefs, "field_ut_text_42", getString(R.string.text_events_warning_code_101), _defaultTranslation));
            }
            else {
                _warningFragment.setWarningText(TranslationUtils.getString(_prefs, "field_ut_text_43", getString(R.string.text_events_warning_code_exception), _defaultTranslation));
            }

            if(_repairEnabled) { _warningFragment.showRepairWarning(); }
            else {  _warningFragment.hideRepairWarning(); }

            _warningFragment.showWarning();
        }

        if(_repairEnabled) {

            Log.e("Room Display Foundation", "WarningEvent: showWarning: Repair Enabled: repairStarted: " + repairStarted);

            // Example: with repair started, calls 1 to 10 raise wifiTryCount to 10. Call 11 stops
            // the Wi-Fi check, clears its status and sets the wifi-failed flag, so doRepair moves
            // on to the restart step.
            if (repairStarted && _wifiTryCount < 10) {
                Log.e("Room Display Foundation", "WarningEvent: showWarning: wifiTryCount: " + _wifiTryCount);
                _wifiTryCount++;
            }
            else if (repairStarted) {
                Log.e("Room Display Foundation", "WarningEvent: showWarning: stop wifi check");
                _wifiTryCount = 0;
                _wifiFixer.stopCheck();
                _prefs.edit().putString(getString(R.string.rd4_wifi_status), "").apply();
                _prefs.edit().putBoolean(getString(R.string.rd4_repair_wifi_failed), true).apply();
            }

            if (repairStarted) {

                Log.e("Room Display Foundation", "WarningEvent: showWarning: Repair Started");

                // Makes sure a message is present when the show branch was skipped and no text has
                // been set.
                if(_warningFragment.getWarningText().trim().equals("")) {
                    _warningFragment.setWarningText(TranslationUtils.getString(_prefs, "field_ut_text_43", getString(R.string.text_events_warning_code_exception), _defaultTranslation));
                }

                // Every warning update during a started repair re-enters doRepair.
                doRepair();
            }
        }
    }

    /**
     * Resolves a resource string through the activity, so it needs _main from
     * registerWarningFragment.
     */
    private String getString(int stringId) {
        return _main.getResources().getString(stringId);
    }

    /**
     * Forces the overlay and the progress view on, then runs the first repair step not yet
     * recorded in preferences. The flags are persisted, so the choice survives an activity
     * restart.
     */
    public void doRepair() {

        Log.e("Room Display Foundation", "WarningEvent: doRepair: Start");

        _warningShow = true;

        _warningFragment.showWarning();
        _warningFragment.showProgress();

        boolean internetCheck = PreferenceWrapper.getBoolean(_prefs, getString(R.string.config_v4_networkcheck_enabled), true);
        boolean wifiRepair = PreferenceWrapper.getBoolean(_prefs, getString(R.string.rd4_repair_wifi_failed), false);
        boolean restartRepair = PreferenceWrapper.getBoolean(_prefs, getString(R.string.rd4_repair_restart_try), false);
        boolean rebootRepair = PreferenceWrapper.getBoolean(_prefs, getString(R.string.rd4_repair_reboot_try), false);

        Log.e("Room Display Foundation", "WarningEvent: doRepair: internetCheck: " + internetCheck + " wifiRepair: " + wifiRepair + " restartRepair: " + restartRepair + " rebootRepair: " + rebootRepair);

        // Wi-Fi repair runs only when network checking is enabled and no Wi-Fi failure is
        // recorded; showWarning records the failure after 10 tries.
        if(internetCheck && !wifiRepair) {

            Log.e("Room Display Foundation", "WarningEvent: doRepair: wifiRepair");

            _wifiFixer.startWifiFix();

        }
        else if(!restartRepair) {

            Log.e("Room Display Foundation", "WarningEvent: doRepair: restartRepair");

            // The flag is written before restarting so that the next doRepair skips this step
            // instead of restarting again.
            _prefs.edit().putBoolean(getString(R.string.rd4_repair_restart_try), true).apply();

            ((IMainActivity)_main).restartFirstActivity("EventsFragment: doRepair");

        }
        else if (!rebootRepair) {

            Log.e("Room Display Foundation", "WarningEvent: doRepair: rebootRepair");

            _prefs.edit().putBoolean(getString(R.string.rd4_repair_reboot_try), true).apply();

        }
        else {

            Log.e("Room Display Foundation", "Reboot: doRepair: no solution found");

            // With every step used, the overlay is hidden and cleanWarning resets all flags, so a
            // later repair starts from Wi-Fi again.
            hideWarning(true);

        }
    }

    /**
     * Zeroes both counters on every call; the rest runs only while the overlay is showing. When
     * clean is true it also cancels the timer and clears the repair flags.
     */
    public void hideWarning(boolean clean) {

        _warningCount = 0;
        _wifiTryCount = 0;

        if(_warningShow) {
            Log.e("Room Display Foundation", "WarningEvent: hideWarning: hide now");

            if(clean) {cleanWarning();}

            _warningShow = false;

            Date date = new Date();
            // Stores today's day of week so that update can keep the warning suppressed on that
            // weekday.
            setWeekDay(new DateTime(date).getDayOfWeek());

            // Marks the overlay as dismissed; update restores the earlier value when the hide came
            // from an empty warning list.
            setHideWarningPressed(true);

            _warningFragment.hideWarning();
            _main.addLog("EventsFragment: hideWarning");
        }
    }

    /**
     * Stops the repair timer and the Wi-Fi check and resets every repair preference. A cancelled
     * Timer cannot schedule again, so showWarning creates a new one.
     */
    public void cleanWarning() {

        try {
            if (_timer != null) {
                _timer.cancel();
            }
        } catch(Exception e) {
            InformationHandler.logException(_main,"WarningEvent", "cleanWarning", e);
        }

        _wifiFixer.stopCheck();

        _prefs.edit().putString(getString(R.string.rd4_wifi_status), "").apply();
        _prefs.edit().putBoolean(getString(R.string.rd4_repair_start), false).apply();
        _prefs.edit().putBoolean(getString(R.string.rd4_repair_wifi_failed), false).apply();
        _prefs.edit().putBoolean(getString(R.string.rd4_repair_restart_try), false).apply();
        _prefs.edit().putBoolean(getString(R.string.rd4_repair_reboot_try), false).apply();

    }

    /**
     * Cancels only the pending task; the Timer itself is left running.
     */
    public void cancelWarningTimerTask() {
        if(_timerTask != null) {
            _timerTask.cancel();
        }
    }

    //endregion

    //region Getters / Setters

    public boolean getWarningShow() { return  _warningShow; }

    public boolean getHideWarningPressed() {
        return _hideWarningPressed;
    }

    private void setHideWarningPressed(boolean hideWarningPressed) {
        _hideWarningPressed = hideWarningPressed;
    }

    private void setWeekDay(int day) { weekDay = day; }

    private int getWeekDay() {return weekDay; }

    /**
     * Compares day-of-week numbers only, so the same weekday in a later week also matches.
     */
    private boolean isWeekDayToday() {
        Date date = new Date();
        return new DateTime(date).getDayOfWeek() == getWeekDay();
    }

    //endregion

    //region Update

    @Override
    public void update(Observable observable, Object o) {

        // Updates from the state observable fall through here without effect.
        if(observable.equals(_warningObservable)) {
            ArrayList<String> warnings = ((IMainActivity)_main).getWarnings();

            // An empty list hides and cleans. The hide flag is saved and restored so that an
            // automatic clear does not count as a dismissal.
            if(warnings.size() == 0) {
                boolean hidePressed = getHideWarningPressed();
                hideWarning(true);
                setHideWarningPressed(hidePressed);
            }
            else {
                // A dismissal holds only on the weekday it was made. On any other day the flag
                // drops to false, and the overlay can show again once the count allows.
                if(getHideWarningPressed()) { setHideWarningPressed(isWeekDayToday()); }
                showWarning(warnings);
            }
        }

    }

    //endregion

    //region Timer

    class WarningTimerTask extends TimerTask {

        /**
         * Timer tasks run on the Timer's background thread, so doRepair, which touches views, is
         * posted to the UI thread.
         */
        @Override
        public void run() {
            _main.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    doRepair();
                }
            });
        }

    }

    //endregion
}
