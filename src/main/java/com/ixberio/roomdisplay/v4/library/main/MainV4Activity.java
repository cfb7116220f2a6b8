/*
 * Main screen of a room display device, acting as the hub that wires calendar, push, settings,
 * update, LED and connectivity helpers together. startFirstActivity reads the obscured preferences
 * and either sends an unregistered device to setup or runs setupActivity. setupActivity builds the
 * observables, handlers, fetcher, timers and push receiver. Every helper then reports back through
 * update(Observable, Object), which dispatches on the source: clock ticks drive LED refresh, night
 * screen, auto-update, license expiry and fetcher startup, while the other sources handle
 * settings, state, readiness, warnings, ping errors and update results. Many paths end in
 * restartFirstActivity, which finishes the activity and may schedule a relaunch.
 */
package com.ixberio.roomdisplay.v4.library.main;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.KeyguardManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.ixberio.roomdisplay.v4.library.User;
import com.ixberio.roomdisplay.v4.library.calendar.CalendarEvent;
import com.ixberio.roomdisplay.v4.library.calendar.EWSCalendarWorker;
import com.ixberio.roomdisplay.v4.library.calendar.GoogleCalendarWorker;
import com.ixberio.roomdisplay.v4.library.calendar.ICalendarWorker;
import com.ixberio.roomdisplay.v4.library.calendar.Office365CalendarWorker;
import com.ixberio.roomdisplay.v4.library.checkin.CheckinHandler;
import com.ixberio.roomdisplay.v4.library.demo.DemoMode;
import com.ixberio.roomdisplay.v4.library.demo.DemoWorker;
import com.ixberio.roomdisplay.v4.library.drupal.DrupalActionLoader;
import com.ixberio.roomdisplay.v4.library.drupal.DrupalActions;
import com.ixberio.roomdisplay.v4.library.drupal.DrupalLicenseManager;
import com.ixberio.roomdisplay.v4.library.drupal.DrupalSettingsStorer;
import com.ixberio.roomdisplay.v4.library.drupal.DrupalSettingsUpdater;
import com.ixberio.roomdisplay.v4.library.events.EventHandler;
import com.ixberio.roomdisplay.v4.library.information.InformationHandler;
import com.ixberio.roomdisplay.v4.library.led.ILedUtils;
import com.ixberio.roomdisplay.v4.library.led.LedUtils;
import com.ixberio.roomdisplay.v4.library.led.LedUtilsGgOne;
import com.ixberio.roomdisplay.v4.library.led.LedUtilsRoomSyncPlus;
import com.ixberio.roomdisplay.v4.library.log.Logging;
import com.ixberio.roomdisplay.v4.library.menu.MenuFragment;
import com.ixberio.roomdisplay.v4.library.nightscreen.NightScreenFragmentActivity;
import com.ixberio.roomdisplay.v4.library.observable.GenericObservable;
import com.ixberio.roomdisplay.v4.library.pin.PinFragment;
import com.ixberio.roomdisplay.v4.library.security.ScreenDeviceAdmin;
import com.ixberio.roomdisplay.v4.library.security.ScreenDeviceAdminReceiver;
import com.ixberio.roomdisplay.v4.library.settings.PreferenceWrapper;
import com.ixberio.roomdisplay.v4.library.setup.Setup2Activity;
import com.ixberio.roomdisplay.v4.library.update.GoGetUpdater;
import com.ixberio.roomdisplay.v4.library.utils.ClockLoader;
import com.ixberio.roomdisplay.v4.library.utils.ConnectionChecker;
import com.ixberio.roomdisplay.v4.library.utils.DebugMail;
import com.ixberio.roomdisplay.v4.library.utils.FragmentUtil;
import com.ixberio.roomdisplay.v4.library.utils.NetworkUtils;
import com.ixberio.roomdisplay.v4.library.utils.PermissionHandler;
import com.ixberio.roomdisplay.v4.library.utils.PowerUtil;
import com.ixberio.roomdisplay.v4.library.utils.ProcessUtil;
import com.ixberio.roomdisplay.v4.library.utils.RootUtil;
import com.ixberio.roomdisplay.v4.library.utils.ScreenUtils;
import com.ixberio.roomdisplay.v4.library.utils.SystemUtils;
import com.ixberio.roomdisplay.v4.library.utils.TranslationUtils;
import com.ixberio.roomdisplay.v4.library.views.MenuButtons;
import com.ixberio.roomdisplay.v4.library.views.interfaces.IHideViewAction;
import com.ixberio.v4.library.R;
import com.stericson.RootShell.goget.PowerTools;
import com.worxforus.android.ObscuredSharedPreferences;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.Observable;
import java.util.Observer;
import java.util.Timer;
import java.util.TimerTask;

import me.pushy.sdk.Pushy;
import me.pushy.sdk.util.exceptions.PushyException;

import org.joda.time.DateTime;
import org.joda.time.Days;

public class MainV4Activity extends GoGetActivity implements Observer, IMainActivity {


    /**
     * Passed as the tag to InformationHandler.logException throughout this class.
     */
    private static final String TAG = "MainV4Activity";
    /**
     * Assigned only in setupAutoUpdate, so it stays null until the first auto-update check creates
     * the updater.
     */
    public static String ROOM_DISPLAY_5_FILE;
    public static CountDownTimer _countdownTimer;
    /**
     * Fires once per clock tick; this activity observes it (registerClockObservable) and so does
     * the calendar worker chosen in setUpFetcher, so one trigger reaches both.
     */
    protected GenericObservable _clockObservable;
    /**
     * Handed to the calendar worker constructors; when the worker fires it, update marks the
     * fetcher ready and restarts the clock flow.
     */
    protected GenericObservable _fetcherObservable;
    /**
     * Passed to TranslationUtils so the pin label falls back to the bundled string; loaded in
     * loadSettings with default true.
     */
    protected boolean _defaultTranslation;
    /**
     * Re-read from preferences on every enableLed call, so the switch takes effect on the next
     * clock tick.
     */
    protected boolean ledON;
    protected DemoMode _demoMode;
    protected View _demoModeView;
    protected boolean _demoModeEnabled;
    protected Boolean _autostart;
    /**
     * Chosen in setUpFetcher from the calendar source preference; stays null when the source is
     * unknown, which is why most callers check getCalendarFetcher() first.
     */
    protected ICalendarWorker _calendarFetcher;
    /**
     * Fired by setStateChanged; update stops the clock when the state flag is true and reseeds and
     * ticks it when false.
     */
    private GenericObservable _stateObservable;
    protected MainFragment _mainFrag;
    protected EventHandler _eventHandler;
    protected MenuFragment _menuFrag; // Menu Fragment
    protected GoGetUpdater _gogetUpdater;
    /**
     * Boxed Boolean set in loadSettings and unboxed in setupPushy to decide whether push
     * registration starts.
     */
    protected Boolean _isRegistered;
    protected TextView _sessionText;
    protected User currentUser;
    public PinFragment _pinFrag;
    public MenuButtons _menuButtons;
    /**
     * Created only when autostart is enabled; it restarts the activity each time the screen turns
     * off.
     */
    private BroadcastReceiver _lockScreenReciever;
    /**
     * Receives the in-app "pushy.me" broadcasts and forwards their extras to handlePushData.
     */
    private BroadcastReceiver _syncReciever;
    private CheckinHandler _checkinHandler;
    /**
     * Together with _isPending this encodes the room state: free is (true, false), busy is (false,
     * false), pending is (false, true); setFree, setBusy and setPending always write both.
     */
    private boolean _isFree = true;
    private boolean _isPending = false;
    private ArrayList<CalendarEvent> _eventItems;
    /**
     * Last event passed to setEventDeleted; _eventDeleted below is true exactly when this is
     * non-null.
     */
    private CalendarEvent _deletedEvent;
    private boolean _eventDeleted;
    private CalendarEvent _currentEvent;
    /**
     * Sync request flag read by the calendar workers through syncNow(); starts as true in
     * setupActivity so the first load syncs.
     */
    private Boolean _syncNow;
    private Boolean _updateEnabled;
    private Boolean _nightSettings;
    /**
     * Only its hour and minute matter: update compares them against the current clock to start the
     * night screen.
     */
    private Date _nightSettingsTime;
    private Boolean _hideMenu;
    private boolean _ledEnabled;
    private ILedUtils _ledUtils;
    private String _roomName;
    /**
     * False until the fetcher observable fires (or immediately true in demo mode); while false,
     * each clock tick may schedule another StartTimerTask.
     */
    private boolean _fetcherReady;
    private GenericObservable _eventObservable;
    /**
     * Keeps the 30-second connection timer to one per activity instance even if setupActivity runs
     * again.
     */
    private boolean _startedConnectionTimer = false;
    private boolean _isPinProtected = true;
    private boolean _restartActivity = false;
    private GenericObservable _warningObservable;
    private ArrayList<String> _warningCodes; // 100 = no internet connection
    private GenericObservable _menuButtonObservable;
    /**
     * Level stored by triggerMenuButtonObservable just before the menu button observable fires.
     */
    private int _menuButtonLevelTrigger = 0;
    /**
     * Read from preferences in seconds and converted to milliseconds in loadSettings; 0 means no
     * expiry is configured and disables both expiry checks in update.
     */
    private long _licenseExpire;
    private Date _licenseExpireDate;
    private boolean _menuShown;
    private Timer nightscreenUpdateTimer;
    private Timer _timer;
    private Timer _connectionTimer;
    /**
     * Non-null while a startup load is scheduled but not yet run; StartTimerTask.run clears it so
     * update can schedule another.
     */
    private StartTimerTask _startTimerTask;
    private ConnectionTimerTask _connectionTimerTask;
    private DrupalActionLoader _drupalActionLoader;
    private ClockLoader _clockLoader;
    private Date _lastUpdate;
    private ConnectionChecker _connectionChecker;
    private Timer _menuHideTimer;
    /**
     * The state flag behind getState(): true while the activity is pausing, unregistering,
     * updating or leaving for the night screen.
     */
    private boolean _removeCallbacks;
    /**
     * Set in onCreate; update waits five minutes past it before running scheduled auto-update
     * checks unless an update is forced.
     */
    private long _systemStartTime;
    private PowerUtil _powerUtil;
    private DrupalSettingsUpdater _settingsUpdater;
    /**
     * Request code used only by verifyStoragePermissions, so onRequestPermissionsResult does not
     * handle it unless it equals one of the PermissionHandler codes.
     */
    private static final int REQUEST_EXTERNAL_STORAGE = 1;
    private static String[] PERMISSIONS_STORAGE = {
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The developer-mode check and startFirstActivity are wrapped in one catch, so any failure
        // is logged and the activity stays open without content.
        super.onCreate(savedInstanceState);

        // Baseline for the five-minute delay before scheduled auto-update checks in update.
        _systemStartTime = System.currentTimeMillis();

        Log.i("Room Display Foundation", "Main: onCreate: Start");
        try {
            if (isDeveloperMode()) {
                SystemUtils.enableStrictModeDevelopment();
            } else {
                SystemUtils.disableStrictMode();
            }

            startFirstActivity();
        } catch (Throwable tr) {
            InformationHandler.logException(this, TAG, "onCreate", tr);
        }
        Log.i("Room Display Foundation", "Main: onCreate: End");
    }

    protected void startFirstActivity() {
        Log.i("Room Display Foundation", "Main: startFirstActivity: Start");
        boolean registered;
        try {
            // Must be the first step, since every later step, including setVersionInformation,
            // reads _prefs; the obscured wrapper sits over the default shared preferences.
            _prefs = new ObscuredSharedPreferences(
                    this.getApplicationContext(),
                    PreferenceManager.getDefaultSharedPreferences(this));

            InformationHandler.registerWeakMainActivity(this);
            try {
                // Kept in its own try so a failure reading the offline flag does not stop the
                // registration check below.
                setStrictOfflineMode(_prefs.getBoolean(getString(R.string.app_offline), false));
            } catch(Throwable tr) {
                InformationHandler.logException(this, TAG, "startFirstActivity", tr);
            }

            // Defaults to false, so a device with no stored flag is treated as unregistered and
            // sent to setup.
            registered = _prefs.getBoolean(getString(R.string.app_registered),
                    false);

            setVersionInformation();

            NetworkUtils.startWifi(this);

            if (registered) {
                // The layout is set before setupActivity because that method finds the demo view,
                // session text and menu buttons by id.
                setThisContentView();

                setupActivity();
            } else {
                resetDebug(getString(R.string.app_version_number));

                // On the unregistered path no layout is set here and setupActivity never runs, so
                // the observables and helpers created there stay null.
                Intent _intent = getSetupIntent(this);
                _intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS
                        | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(_intent);
            }

            // Runs on both paths, so permissions are requested during setup as well as on the main
            // screen.
            PermissionHandler.requestPermissions(this);
        } catch (Throwable t) {
            InformationHandler.logException(this, TAG, "startFirstActivity", t);
        }
        Log.i("Room Display Foundation", "Main: StartFirstActivity: End");

    }


    protected void setVersionInformation() {

            // parseInt throws if the major number resource is not an integer; the exception
            // reaches the catch in startFirstActivity and skips the rest of startup.
            setAppVersion(getString(R.string.app_version_number));
            setAppMajorVersion(Integer.parseInt(getString(R.string.app_major_number)));

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only the two PermissionHandler request codes are handled; results for any other code are
        // ignored here.
        if(requestCode == PermissionHandler.REQUEST_FIRST
                || requestCode == PermissionHandler.REQUEST_SECOND) {
            try {
                // The missing list is recomputed from the live permission state rather than read
                // from grantResults.
                String[] permissionResult = PermissionHandler.getMissingPermissionList(this);
                if (permissionResult.length > 0) {
                    PermissionHandler.logMissingPermissions(this, permissionResult);
                    // The warning popup is shown only after the first request round, and only when
                    // PermissionHandler still reports permissions to ask for.
                    if (requestCode == PermissionHandler.REQUEST_FIRST) {
                        if (PermissionHandler.getPermissionList(this).length > 0) {
                            PermissionHandler.showWarningPopup(this, getMainContentView());
                        }
                    }
                } else {
                    PermissionHandler.logPermissionSuccess(this);
                }
            } catch (Exception e) {
                InformationHandler.logException(this, TAG, "onRequestPermissionsResult", e);
            }
        }
    }

    @Override
    protected void onResume() {

        addMessage("MainV4Activity: onResume: start");
        // Clearing the state flag fires the state observable, which reseeds the clock and triggers
        // a tick; before setupActivity the observable is null and nothing fires.
        setStateChanged(false);
        onResumeFix();
        addMessage("MainV4Activity: onResume: end");
        super.onResume();

        // The flag is cleared before restarting, so a set flag causes exactly one restart.
        if(PreferenceWrapper.getBoolean(_prefs, getString(R.string.app_keyboard_open_fix), false)) {
            _prefs.edit().putBoolean(getString(R.string.app_keyboard_open_fix), false).apply();
            restartFirstActivity("Keyboard Open Fix");
        }
    }


    private void cleanFragments() {
        // Pops the top back-stack entry synchronously so a pushed fragment does not survive a
        // pause.
        getSupportFragmentManager().popBackStackImmediate();
    }

    @Override
    protected void onPause() {

        addMessage("MainV4Activity: onPause: start");

        try {
            // Setting the state flag makes update cancel the clock loader while the activity is
            // not in front.
            setStateChanged(true);

            // Level 0 is passed so all back buttons are dropped; hideBackButton tolerates a null
            // _menuButtons for the unregistered path.
            hideBackButton(0);

            cleanFragments();
        } catch (Throwable tr) {
            InformationHandler.logException(this, TAG, "onPause", tr);
        }

        addMessage("MainV4Activity: onPause: end");
        super.onPause();

    }

    @Override
    protected void onDestroy() {

        addMessage("MainV4Activity: onDestroy: start");

        // Clearing the go-to value stops checkGoTo from reopening the menu on the next start.
        _prefs.edit().putString(getString(R.string.pref_v4_go_to), "").apply();

        // Subclass hook, run before any teardown so it can still use the helpers.
        extraDestroy();

        try {
            if (_clockLoader != null) {
                _clockLoader.cancelClock();
                _clockLoader = null;
            }

            if (getCalendarFetcher() != null) {
                _calendarFetcher.stopLoad();

                String calendarSource = PreferenceWrapper.getString(_prefs, getString(R.string.config_v4_calendar_source), "none");

                // The cast is valid because setUpFetcher creates a GoogleCalendarWorker exactly
                // for the "gcalapi" source.
                if (calendarSource.equals("gcalapi")) {
                    ((GoogleCalendarWorker) _calendarFetcher).stopWatching();
                }
            }

            if (_timer != null) {
                _timer.cancel();
            }

        } catch (Exception e) {
            InformationHandler.logException(this, TAG, "onDestroy", e);
        }

        try {
            // Both receivers are only registered under conditions (autostart, push enabled), hence
            // the null checks before unregistering.
            if (_lockScreenReciever != null) {
                unregisterReceiver(_lockScreenReciever);
            }

            if (_syncReciever != null) {
                unregisterReceiver(_syncReciever);
            }

        } catch (Exception e) {
            InformationHandler.logException(this, TAG, "onDestroy", e);
        }

        try {
            if (_menuHideTimer != null) {
                _menuHideTimer.cancel();
            }
        } catch (Exception e) {
            addLog(e);
        }

        try {
            // Only a running updater is detached and stopped; its failure is logged without
            // affecting the remaining teardown.
            if(_gogetUpdater != null && _gogetUpdater.isRunning()) {
                _gogetUpdater.deleteObserver(this);
                _gogetUpdater.stopUpdater();
            }
        } catch(Throwable tr) {
            Log.e(TAG, "GoGetUpdater Timer exception when canceling");
        }

        try {
            InformationHandler.destorySmtpTransporter();
        } catch (Exception e) {
            InformationHandler.logException(this, TAG, "onDestroy", e);
        }

        try {
            // Connection checks, timers and observers are removed last so no late tick or callback
            // reaches a finished activity.
            unregisterConnectionChecker();

            stopBackgroundTimers();

            unregisterObservers();
        } catch (Exception e) {
            InformationHandler.logException(this, TAG, "onDestroy", e);
        }

        addMessage("MainV4Activity: onDestroy: end");
        super.onDestroy();

    }

    protected void setThisContentView() {

        // Subclasses can override this to supply another layout; setupActivity needs the ids it
        // looks up to exist in it.
        setContentView(R.layout.v4_main_activity);

    }

    public void setupActivity() {

        try {

            // Both update flags are reset at every setup, so a force request or running marker
            // left by an earlier run does not carry into this one.
            _prefs.edit().putBoolean(getString(R.string.rd4_update_force), false).apply();
            _prefs.edit().putBoolean(getString(R.string.rd4_update_force_running), false).apply();

            _demoModeView = findViewById(R.id.v4_menu_layout_demomode);

            // The session text view exists only for major version 7; hideSessionText relies on
            // this assignment.
            if(getAppMajorVersion() == 7) {
                _sessionText = (TextView)findViewById(R.id.rb_session_text);
            }

            _checkinHandler = new CheckinHandler(this);
            _eventHandler = new EventHandler(this, _prefs);

            // Fresh state for this setup: empty event list, a sync requested, fetcher not ready
            // and no warnings.
            _eventItems = new ArrayList<>();
            _syncNow = true;
            _fetcherReady = false;
            _warningCodes = new ArrayList<>();

            resetDebug(getString(R.string.app_version_number));

            _powerUtil = new PowerUtil(this);

            // Of the observables created here, only fetcher and state get this activity as
            // observer now; the clock observable is registered in loadSettings after the settings
            // are read.
            _clockObservable = new GenericObservable();
            _eventObservable = new GenericObservable();
            _fetcherObservable = new GenericObservable();
            _fetcherObservable.addObserver(this);

            _stateObservable = new GenericObservable();
            _stateObservable.addObserver(this);

            _warningObservable = new GenericObservable();
            _menuButtonObservable = new GenericObservable();

            // The clock loader runs on its own timer; its notifications reach update, which copies
            // its time into the activity clock and fires the clock observable.
            _clockLoader = new ClockLoader(this, isStrictOfflineMode());
            _clockLoader.addObserver(this);

            // The clock is seeded here, before loadSettings, because the night screen time is
            // built from getClock().
            setClock(_clockLoader.getClock());

            setLastUpdate();

            // Left null in strict offline mode, which makes startSettingsUpdate return without
            // doing anything.
            if (!isStrictOfflineMode()) {
                _settingsUpdater = new DrupalSettingsUpdater();
            }

            // Created once per activity; its notifications drive the no-connection warning code
            // "100".
            if (_connectionChecker == null) {
                _connectionChecker = new ConnectionChecker(this, _prefs);
                _connectionChecker.addObserver(this);
            }

            // Must run before enableLed, the autostart and demo checks and setupPushy, since all
            // of them read fields it fills.
            loadSettings();

            enableLed();

            setupNfc();

            if (_autostart) {

                // With autostart on, a screen-off broadcast restarts the activity.
                IntentFilter filter = new IntentFilter();
                filter.addAction(Intent.ACTION_SCREEN_OFF);

                _lockScreenReciever = new BroadcastReceiver() {

                    // Handle intent
                    @Override
                    public void onReceive(Context arg0, Intent arg1) {

                        restartFirstActivity("MainV4Activity: setupActivity: ACTION_SCREEN_OFF: onReceive");
                    }
                };

                registerReceiver(_lockScreenReciever, filter);
            }

            // if not in demo mode start up push sync

            if (!_demoModeEnabled && !isStrictOfflineMode()) {

                // Push registration and the offline-sync replay only happen outside demo and
                // strict offline modes.
                setupPushy();
            }

            // Subclass hook that runs before the fetcher is created.
            extraSettings();
            // create the api fetcher (after we have done all checks)

            setUpFetcher();

            if (_demoModeEnabled) {

                // In demo mode the fetcher counts as ready at once and its startup load runs here,
                // so no start timer is scheduled below.
                _fetcherReady = true;

                if (getCalendarFetcher() != null) {
                    _calendarFetcher.doStartupLoad();
                }

                _demoModeView.setVisibility(View.VISIBLE);
                _demoModeView.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {

                        // Tapping the demo banner leaves demo mode through unregisterUnit without
                        // keeping credentials.
                        unregisterUnit(getString(R.string.thank_for_trying_demo), false);
                    }
                });
            } else {

                _demoModeView.setVisibility(View.GONE);
            }

            // Prepares the mail transport used for debug mail; onDestroy tears it down again.
            InformationHandler.getSmtpTransporter(this.getApplicationContext(), _prefs);

            addFragments();

            // System UI visibility listeners exist from API 11, hence the version guard.
            if (Build.VERSION.SDK_INT >= 11) {

                // Get content layout of Activity
                View contentView = getWindow().getDecorView().findViewById(android.R.id.content);

                contentView.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {

                    // Restore full screen when the system UI becomes visible again
                    @Override
                    public void onSystemUiVisibilityChange(int visibility) {

                        // A visibility of 0 means the system bars came back, so full screen is
                        // reapplied with the hidden-menu setting.
                        if (visibility == 0) {

                            ScreenUtils.setFullScreen(MainV4Activity.this,
                                    _hideMenu);
                        }
                    }
                });
            }

            // May open the menu immediately if the go-to preference asks for it.
            checkGoTo();

            if (!_demoModeEnabled) {
                // The first startup load waits 3000 ms; this _timer is also reused by update to
                // reschedule loads while the fetcher is not ready.
                _timer = new Timer();
                _startTimerTask = new StartTimerTask();
                _timer.schedule(_startTimerTask, 3000l);
            }

            if (!_startedConnectionTimer) {

                _startedConnectionTimer = true;
                // Any earlier connection timer is stopped before a new one is created, so only one
                // runs.
                stopBackgroundTimers();

                _connectionTimer = new Timer();
                _connectionTimerTask = new ConnectionTimerTask(this);
                // Connectivity is checked every 30 seconds, starting 30 seconds after setup.
                _connectionTimer.schedule(_connectionTimerTask, 30 * 1000l, 30 * 1000l);
            }

            try {

                // A pin fragment left over under the "PinCode" tag is removed before the new one
                // is added, so only one pin fragment exists.
                setPinFragment();

                if(getSupportFragmentManager().findFragmentByTag("PinCode") != null) {
                    FragmentUtil.removeFragment(this, getSupportFragmentManager().findFragmentByTag("PinCode"));
                }

                FragmentUtil.addFragment(this, _pinFrag, "PinCode", R.id.v4_pin_view, 0, true);


            } catch (Throwable tr) {
                InformationHandler.logException(this, TAG, "setupActivity", tr);
            }
        }  catch(Throwable tr) {
            InformationHandler.logException(this, TAG, "setupActivity", tr);
        }

        addLog("setupActivity done");

    }

    protected void setPinFragment() {
        // Subclass hook for supplying a different pin fragment.
        _pinFrag = new PinFragment();
    }

    public void setupAutoUpdate() {

            // The updater is built with the version file and apk name; it is created lazily from
            // update the first time an update check is due.
            ROOM_DISPLAY_5_FILE = "RoomDisplay5.apk";
            _gogetUpdater = new GoGetUpdater(this, _prefs, "version5.txt", ROOM_DISPLAY_5_FILE);
            _gogetUpdater.addObserver(this);

    }

    @Override
    public void forceUpdateCheck() {
        // Only sets the flag; the next clock tick in update sees it, skips the five-minute wait
        // and starts a check.
        _prefs.edit().putBoolean(getString(R.string.rd4_update_force), true).apply();
    }



    private void checkGoTo() {

        // All occurrences of "menu" are removed and the rest is saved, so the request opens the
        // menu once; for example "menu" becomes "".
        String v = PreferenceWrapper.getString(_prefs, getString(R.string.pref_v4_go_to), "");

        if (v.contains("menu")) {
            v = v.replace("menu", "");
            _prefs.edit().putString(getString(R.string.pref_v4_go_to), v).apply();

            showMenu();
        }

    }

    private void setupPushy() {

        try {
            IntentFilter filter = new IntentFilter();
            // Receives only this custom action, and the receiver is registered as not exported, so
            // only broadcasts from inside the app reach it.
            filter.addAction("pushy.me");

            _syncReciever = new BroadcastReceiver() {

                @Override
                public void onReceive(Context context, Intent intent) {

                    try {
                        Log.d("RDPushReceiver", "onReceive in Activity!");

                        // A broadcast without extras throws here and is logged by the catch below
                        // instead of crashing the receiver.
                        String category = intent.getExtras().getString("category");
                        String type = intent.getExtras().getString("type");
                        String target = intent.getExtras().getString("target");

                        String message = intent.getExtras().getString("message");

                        try {

                            message = intent.getExtras().getString("message");
                        } catch (Exception e) {
                            InformationHandler.logException(MainV4Activity.this, TAG, "setupPushy", e);
                        }

                        handlePushData(category, type, target, message);
                    } catch (Throwable tr) {
                        InformationHandler.logException(MainV4Activity.this, TAG, "setupPushy", tr);
                    }
                }
            };

            ContextCompat.registerReceiver(this, _syncReciever, filter, ContextCompat.RECEIVER_NOT_EXPORTED);

            // Push registration only starts for a registered unit.
            if (_isRegistered) {
                startPushy();

                // Check for any offline sync
                String pref = PreferenceWrapper.getString(_prefs, getString(R.string.rd4_parse_offline), "");

                // A stored offline sync has the form "category:type:target"; it is cleared first
                // so it is replayed once. For example "gcalapi:sync:calendar" splits into those
                // three parts and requests a calendar sync. A value with fewer than three parts
                // throws and is logged.
                if (!pref.equals("")) {
                    // load up
                    _prefs.edit().putString(getString(R.string.rd4_parse_offline), "").apply();

                    String[] array = pref.split(":");
                    handlePushData(array[0], array[1], array[2], "");
                }
            }
        } catch(Throwable tr) {

            InformationHandler.logException(this, TAG, "setupPushy", tr);
        }
    }

    public void startPushy() {

        addLog("RD4MainV4Activity: startPushy: start");
        // Pushy.register blocks on the network, so registration runs on a separate thread.
        Thread _gcmThread = new Thread(new Runnable() {

            @Override
            public void run() {

                try {

                    String currentPushId = PreferenceWrapper.getString(_prefs, getString(R.string.pref_pushy_id), "");
                    String serverPushId = PreferenceWrapper.getString(_prefs, getString(R.string.config_push_id), "");

                    // Registration is skipped only when a local id exists and matches the id
                    // stored from the server configuration; otherwise a new token is requested.
                    if (!currentPushId.equals("") && currentPushId.equals(serverPushId)) {

                        Log.e("Room Display Foundation", "Pushy ID Found: " + currentPushId);
                        addMessage("RD4MainV4Activity: startPushy: Already Registered: " + currentPushId);
                    } else {

                        Log.e("Room Display Foundation", "Pushy ID Not Found");
                        addMessage("RD4MainV4Activity: startPushy: Not Registered");
                        try {

                            String deviceToken = Pushy.register(MainV4Activity.this);

                            // The token is stored locally before the server registration call.
                            _prefs.edit().putString(getString(R.string.pref_pushy_id), deviceToken).apply();
                            Log.e("Room Display Foundation", "Pushy ID: " + deviceToken);

                            addMessage("RD4MainV4Activity: startPushy: Success: " + deviceToken);

                            String key = PreferenceWrapper.getString(_prefs, getString(R.string.app_licensekey), "");

                            // Storage permission is requested before the server registration call.
                            verifyStoragePermissions(MainV4Activity.this);

                            DrupalActions.doPushyRegister(_prefs, MainV4Activity.this, key, deviceToken, false);
                        } catch (PushyException e) {
                            addLog(e);
                            Log.e("Room Display Foundation", e.getMessage());

                            addMessage("RD4MainV4Activity: startPushy: Failed");
                        }
                    }
                } catch(Throwable tr) {
                    InformationHandler.logException(MainV4Activity.this, TAG, "startPushy", tr);
                }

            }
        });

        // Anything that escapes run is logged through the same handler as the caught errors.
        _gcmThread.setUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {

            @Override
            public void uncaughtException(Thread thread, Throwable e) {
                InformationHandler.logException(MainV4Activity.this, TAG, "startPushy", e);
            }
        });


        _gcmThread.start();

        try {

            // Listening starts on the calling thread right after the registration thread starts,
            // without waiting for it to finish.
            Pushy.toggleDirectConnectivity(true, this);

            Pushy.listen(this);
        } catch (Throwable tr) {
            InformationHandler.logException(this, TAG, "startPushy", tr);
        }
    }

    //---------------------------------
    //  Storage Permissions
    //---------------------------------
    public static void verifyStoragePermissions(Activity activity) {
        // Check if we have write permission
        int writePermission = ActivityCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE);

        // Both storage permissions are requested when write access is missing; the result arrives
        // in onRequestPermissionsResult under REQUEST_EXTERNAL_STORAGE.
        if (writePermission != PackageManager.PERMISSION_GRANTED) {
            // We don't have permission so prompt the user
            ActivityCompat.requestPermissions(
                    activity,
                    PERMISSIONS_STORAGE,
                    REQUEST_EXTERNAL_STORAGE
            );
        }
    }

    private void handlePushData(String category, String type, String target,
                                String message) {

        try {
            // Device categories dispatch on target; the two calendar categories only handle a
            // calendar sync. Unknown categories, targets or types are ignored, and a null category
            // is caught and logged.
            if (category.equals("roomdisplay") || category.equals("roombooker")) {
                switch (target) {
                    case "settings":
                        if (type.equals("sync")) {
                            // Update nightscreen settings
                            _prefs.edit().remove(getString(R.string.pref_v4_nightscreen_last)).apply();

                            // The settings update runs 5 seconds later on a new Timer thread;
                            // Looper.prepare gives that thread a Looper, and the toast is posted
                            // back to the UI thread.
                            nightscreenUpdateTimer = new Timer();
                            nightscreenUpdateTimer.schedule(new TimerTask() {
                                @Override
                                public void run() {
                                    try {
                                        Looper.prepare();
                                        startSettingsUpdate();
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                Toast.makeText(MainV4Activity.this,
                                                        getString(R.string.text_gcm_settings),
                                                        Toast.LENGTH_LONG).show();
                                            }
                                        });
                                    } catch (Exception e) {
                                        InformationHandler.logException(MainV4Activity.this, TAG, "handlePushData", e);
                                    }
                                }
                            }, 5 * 1000);

                        } else if (type.equals("unregister")) {
                            // Credentials are kept through the unregister only if
                            // "saveCredentials" was set earlier.
                            boolean force = _prefs.getBoolean("saveCredentials", false);
                            unregisterUnit(getString(R.string.text_unit_unregistered), force);
                        }
                        break;
                    case "restart":
                        if (type.equals("now")) {
                            restartFirstActivity("MainV4Activity: handlePushData: restart");
                        }
                        break;
                    case "senddebug":
                        if (type.equals("now")) {

                            boolean useMem = PreferenceWrapper.getBoolean(_prefs,
                                    getString(R.string.pref_v4_debug_log_to_memory), false);

                            // Debug mail is sent only when memory logging is on or log files
                            // exist; otherwise nothing happens and no toast is shown.
                            if (useMem || Logging.debugFilesExists()) {

                                if (DebugMail.sendDebugMail(useMem, _prefs)) {
                                    Toast.makeText(this, getString(R.string.text_push_debug_sent),
                                            Toast.LENGTH_LONG).show();
                                } else {
                                    Toast.makeText(this, getString(R.string.text_push_debug_sent_fail),
                                            Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                        break;
                    case "update":
                        if (type.equals("now")) {
                            // Both lines set the same force flag; the next clock tick starts the
                            // check.
                            _prefs.edit().putBoolean(getString(R.string.rd4_update_force), true).apply();
                            forceUpdateCheck();
                        }
                        break;
                    case "test":
                        if (type.equals("ping")) {
                            Toast.makeText(this, "Ping recived", Toast.LENGTH_LONG).show();

                        }
                        break;
                }
            } else if (category.equals("gcalapi")) {
                if (target.equals("calendar") && type.equals("sync")) {

                    // The sync flag is set first and then the clock observable fires, so the
                    // calendar worker observing it runs at once.
                    setSyncNow(true);
                    triggerClockObservable("MainV4Activity: handlePushData: sync");
                }
            } else if (category.equals("o365api")) {
                if (target.equals("calendar") && type.equals("sync")) {

                    setSyncNow(true);
                    triggerClockObservable("MainV4Activity: handlePushData: sync");
                }
            }
        } catch (Throwable tr) {
            InformationHandler.logException(this, TAG, "handlePushData", tr);
        }

    }

    @Override
    public void unregisterUnit(final String message, final boolean force) {


        if (getCalendarFetcher() != null) {
            // The worker stops loading before the unit's data is cleared.
            _calendarFetcher.stopLoad();
        }

        // Setting the state flag cancels the clock loader during the unregister.
        setStateChanged(true);

        if(PreferenceWrapper.getBoolean(_prefs, getString(R.string.pref_v4_kioskmode_enabled),false)) {
            // The temporary-disable flag is set and the screen lock removed, so kiosk locking does
            // not block the flow after the restart.
            _prefs.edit().putBoolean(getString(R.string.pref_v4_kioskmode_enabled_temp_disabled), true).apply();
            ScreenDeviceAdmin.removeScreenLock(this);
        }

        String calendarSource = PreferenceWrapper.getString(_prefs, getString(R.string.config_v4_calendar_source), "none");

        // Cast is valid because setUpFetcher creates a GoogleCalendarWorker for this source.
        if (calendarSource.equals("gcalapi")) {
            ((GoogleCalendarWorker) _calendarFetcher).stopWatching();
        }

        // Credentials and key are read before clearApplicationData wipes the preferences.
        final String savedUsername = PreferenceWrapper.getString(_prefs, getString(R.string.pref_v4_remote_username), "");
        final String savedPassword = PreferenceWrapper.getString(_prefs, getString(R.string.pref_v4_remote_password), "");
        final String key = PreferenceWrapper.getString(_prefs, getString(R.string.app_licensekey), "");

        if (!_demoModeEnabled) {
            // The server-side removal runs on its own thread and is skipped in demo mode.
            Thread _unreg_thread = new Thread(
                new Runnable() {
                    public void run() {
                        DrupalLicenseManager.doRemoveRegistration(_prefs, getApplicationContext(), key, savedUsername,
                                savedPassword, false);
                    }
                }
            );
            _unreg_thread.start();
        }


        // The current debug flags are stored right before the data clear.
        _prefs.edit()
                .putBoolean(getString(R.string.pref_v4_debug_enabled),
                        getDoDebugFlag())
                .putBoolean(getString(R.string.pref_v4_debug_verbose),
                        getDoDebugVerboseFlag())
                .putBoolean(getString(R.string.pref_v4_debug_log_to_memory),
                        getDoDebugToMemory())
                .apply();

        Toast.makeText(this, message, Toast.LENGTH_LONG).show();

        DrupalSettingsStorer.clearApplicationData(this.getApplicationContext(),
                _prefs);

        if (force) {
            // With force set, the saved credentials and the "saveCredentials" flag are written
            // back into the cleared preferences.
            _prefs.edit()
                    .putString(getString(R.string.pref_v4_remote_username),
                            savedUsername)
                    .putString(getString(R.string.pref_v4_remote_password),
                            savedPassword).apply();

            _prefs.edit()
                    .putBoolean("saveCredentials",
                            true).apply();
        }

        // Ends by finishing the activity, with a relaunch when the launcher check allows it.
        restartFirstActivity("MainV4Activity: unregisterUnit: " + message);

    }

    @Override
    public void startSettingsUpdate() {
        // There is no updater in strict offline mode, so nothing is loaded. The observer is added
        // on every call, but Observable ignores an observer it already holds.
        if (_settingsUpdater == null) return;
        _settingsUpdater.addObserver(this);

        _settingsUpdater.doSettingsUpdate(this.getApplicationContext(), _prefs);
    }

    @Override
    public void quickStartNightScreen() {

        // Delegates to preNightScreen, which stops the clock before the night screen starts.
        preNightScreen();
    }

    protected void preNightScreen() {

        addLog("preNightScreen: start");

        try {
            // The state flag stops the clock loader before the night screen activity takes over.
            setStateChanged(true);
        } catch (Exception e) {
            addLog(e);
        }

        addLog("preNightScreen: end");
        startNightScreen();
    }

    protected Intent getSetupIntent(Context context) {
        // Subclass hook for the setup activity launched when the unit is unregistered.
        return new Intent(context, Setup2Activity.class);
    }

    @Override
    protected Intent getNightScreen() {
        // Night screen activity used by startNightScreen in the base class.
        return new Intent().setClass(getApplicationContext(), NightScreenFragmentActivity.class);
    }

    protected void setUpFetcher() {
        try {
            // The calendar source picks the worker. Exchange, o365 and gcalapi workers get the
            // activity, preferences and fetcher observable and are added as clock observers; the
            // demo worker is not a clock observer. Any other value, including the "none" default,
            // shows warning 98 and unregisters the unit.
            String calendarSource = PreferenceWrapper.getString(_prefs, getString(R.string.config_v4_calendar_source), "none");

            if (calendarSource.equals("exchange")) {

                addLog("setUpFetcher: exchange");
                _calendarFetcher = new EWSCalendarWorker(this, this, _prefs, _fetcherObservable);
                _clockObservable.addObserver((EWSCalendarWorker) _calendarFetcher);

            } else if (calendarSource.equals("o365")) {

                addLog("setUpFetcher: o365");
                _calendarFetcher = new Office365CalendarWorker(this, this, _prefs, _fetcherObservable);
                _clockObservable.addObserver((Office365CalendarWorker) _calendarFetcher);


            } else if (calendarSource.equals("gcalapi")) {

                addLog("setUpFetcher: gcalapi");
                _calendarFetcher = new GoogleCalendarWorker(this, this, _prefs, _fetcherObservable);
                _clockObservable.addObserver((GoogleCalendarWorker) _calendarFetcher);

            } else if (calendarSource.equals("demo")) {

                // demo mode (its a fetcher)
                addLog("setUpFetcher: demo");

                // DemoMode is built only for the demo source, alongside the demo worker.
                _demoMode = new DemoMode(this, _prefs);

                _calendarFetcher = new DemoWorker(_fetcherObservable);

            } else {

                addMessage("setUpFetcher: none!");

                Toast.makeText(this, getString(R.string.text_events_warning_code_98), Toast.LENGTH_LONG).show();

                // Falling back to unregister sends the device back to setup, keeping credentials
                // only if "saveCredentials" is set.
                boolean force = _prefs.getBoolean("saveCredentials",
                        false);

                unregisterUnit(getString(R.string.text_events_warning_code_98), force);
            }
        } catch (Throwable tr) {
            InformationHandler.logException(this, TAG, "setUpFetcher", tr);
        }

    }

    protected MenuFragment loadMenuFragment() {
        // Subclass hook for the menu fragment used by showMenu.
        return new MenuFragment();
    }

    @Override
    public Observable getClockObservable() {
        return _clockObservable;
    }

    @Override
    public void triggerClockObservable(String from) {

        addLog("MainV4Activity: triggerClockObservable: Trigger: " + from);

        // Observers include this activity and the calendar worker, so one trigger drives both the
        // housekeeping in update and a worker pass.
        _clockObservable.triggerChanged();
    }

    @Override
    public Observable getMenuButtonObservable() {
        return _menuButtonObservable;
    }

    @Override
    public void triggerMenuButtonObservable(int level) {
        _menuButtonLevelTrigger = level;
        // Checked for null because hideBackButton can run from onPause before setupActivity has
        // created the observable.
        if(_menuButtonObservable != null) {
            _menuButtonObservable.triggerChanged();
        }
    }

    @Override
    public ArrayList<String> getWarnings() {
        return _warningCodes;
    }

    @Override
    public void triggerWarningObservable(String code, boolean clean) {

        try {
            // clean true removes the code; clean false adds it only if absent, so the list has no
            // duplicates. Sorting is by string, so with "98" and "100" present the order is "100",
            // "98". Observers are notified even when nothing changed.
            if (clean && _warningCodes.contains(code)) {
                _warningCodes.remove(code);
            } else if (!clean) {
                if (!_warningCodes.contains(code)) {
                    _warningCodes.add(code);
                }
            }

            if (_warningCodes.size() > 1) {
                Collections.sort(_warningCodes);
            }

            _warningObservable.triggerChanged();
        } catch(Throwable tr) {

            InformationHandler.logException(this, TAG, "triggerWarningObservable", tr);
        }
    }

    @Override
    public void triggerEventObservable() {

        _eventObservable.triggerChanged();
    }

    @Override
    public Observable getEventObservable() {

        return _eventObservable;
    }

    @Override
    public Observable getWarningObservable() {

        return _warningObservable;
    }

    @Override
    public Observable getStateObservable() {

        return _stateObservable;
    }

    public Observable getFetcherObservable() {
        return _fetcherObservable;
    }

    @Override
    public ArrayList<CalendarEvent> getEventList() {
        return _eventItems;
    }

    public void setEventList(ArrayList<CalendarEvent> eventItems) {

        // The list is replaced, not copied, and observers of the event observable are notified.
        _eventItems = eventItems;

        _eventObservable.triggerChanged();

    }

    public boolean isEventDeleted() {
        return _eventDeleted;
    }


    @Override
    public void setEventDeleted(CalendarEvent event) {
        // Unlike setEventList, this method notifies no observers.
        _deletedEvent = event;

        // When the deleted event is the current one, the current event is cleared so the status no
        // longer refers to it.
        if (_currentEvent != null) {
            if (_currentEvent.equals(event)) {
                _currentEvent = null;
            }
        }

        _eventDeleted = (event == null) ? false : true;

    }

    public CalendarEvent getDeletedEvent() {

        return _deletedEvent;
    }

    public Boolean syncNow() {
        // Boxed flag read by the calendar workers to decide whether to sync now.
        return _syncNow;
    }

    @Override
    public void setSyncNow(Boolean syncNow) {
        _syncNow = syncNow;
    }

    public void setFree() {

        addLog("setFree: done");

        _isFree = true;
        _isPending = false;

        // Clears the current event; setCurrentEvent fires the event observable, then the LED turns
        // green.
        setCurrentEvent(null);
        if (_ledUtils != null) {
            _ledUtils.setColor(Color.GREEN);
        }
    }

    public void setBusy(CalendarEvent event) {

        addLog("setBusy: done");

        // Busy: not free and not pending, the meeting becomes current and the LED turns red.
        _isFree = false;
        _isPending = false;

        setCurrentEvent(event);

        if (_ledUtils != null) {
            _ledUtils.setColor(Color.RED);
        }
    }

    @Override
    public ICalendarWorker getCalendarFetcher() {

        return _calendarFetcher;
    }

    @Override
    public PinFragment getPinFragment() {
        return _pinFrag;
    }

    @Override
    public Boolean getState() {

        // True while the activity is pausing, unregistering, updating or leaving for the night
        // screen; set through setStateChanged.
        return _removeCallbacks;
    }

    public boolean isFree() {

        return _isFree;
    }

    public void setFree(CalendarEvent event) {
        addLog("setFree: done");

        // Free with a current event kept, so observers still see that event; the LED turns green.
        _isFree = true;
        _isPending = false;

        setCurrentEvent(event);
        if (_ledUtils != null) {
            _ledUtils.setColor(Color.GREEN);
        }
    }

    public boolean isPending() {

        return _isPending;
    }

    public void setPending(CalendarEvent event) {

        addLog("setPending: done");

        // Pending: neither free nor busy, the event becomes current and the LED turns yellow.
        _isFree = false;
        _isPending = true;

        setCurrentEvent(event);
        if (_ledUtils != null) {
            _ledUtils.setColor(Color.YELLOW);
        }
    }

    public CalendarEvent getCurrentEvent() {

        return _currentEvent;
    }

    public void setCurrentEvent(CalendarEvent event) {
        // Each status setter goes through here, so every state change notifies the event
        // observers.
        this._currentEvent = event;
        _eventObservable.triggerChanged();
    }

    private void addFragments() {


        // Menu buttons are looked up only once.
        if(_menuButtons == null) {
            _menuButtons = (MenuButtons) findViewById(R.id.v4_menu_buttons);
        }

        if (_mainFrag == null) {

            addLog("addFragments: mainfrag null");
            addMainFragment();
        }

        // A fragment already registered under "MainContent" is reused instead of adding a second
        // one; otherwise the new one slides in.
        Fragment tmpMain = getSupportFragmentManager().findFragmentByTag("MainContent");
        if(tmpMain == null) {
            FragmentUtil.addFragment(this, _mainFrag, "MainContent",
                    getMainContentView(), R.anim.v4_slide_in_top_slow, true);
        } else {
            _mainFrag = (MainFragment) tmpMain;
        }
    }

    protected void addMainFragment() {

        _mainFrag = new MainFragment();
    }

    public void showMenu() {

        // The flag stops a second menu from being added while one is shown.
        if (!_menuShown) {

                if (_menuFrag == null) {
                    // A menu fragment already in the manager under "Menu" is reused before a new
                    // one is created.
                    Fragment tempFragment = getSupportFragmentManager().findFragmentByTag("Menu");
                    if(tempFragment != null) {
                        _menuFrag = (MenuFragment) tempFragment;
                    } else {
                        _menuFrag = loadMenuFragment();
                    }
                }

                // The menu slides in from the bottom while the main fragment slides out the top;
                // hideMenu reverses this.
                FragmentUtil.addFragment(this, _menuFrag, "Menu", getMainContentView(), R.anim.v4_slide_in_bottom, true);
                FragmentUtil.hideFragment(this, _mainFrag, R.anim.v4_slide_out_top);


                _menuShown = true;
                addLog("showMenuFragment: done");
        }
    }

    public void setHideMenuTimer(Timer timer) {
        // hideMenu and onDestroy cancel this timer.
        _menuHideTimer = timer;
    }

    @Override
    public void showPin() {
        // Uses the translated calendar-button label, falling back to the bundled string, at level
        // 2.
        showPin(TranslationUtils.getString(_prefs, "field_ut_text_5_5", getString(R.string.v5_text_calendar_button), _defaultTranslation));
    }

    @Override
    public void showPin(String type) {
        // Level 2 is the default back-button level for the pin.
        showPin(type, 2);
    }

    @Override
    public void showPin(String type, final int level) {

        // Does nothing if the pin is already shown.
        if(!_pinFrag.isShowing()) {

            final PinFragment frag = _pinFrag;

            // The back button's action hides the pin at the same level, but only if it is still
            // showing.
            _menuButtons.showBackButton(level, frag, type, new MenuButtons.IMenuButtonAction() {
                @Override
                public void run() {
                    if(_pinFrag.isShowing()) {
                        hidePinBack(level);
                    }
                }
            });

            _pinFrag.show();
        }
    }


    @Override
    public void hidePin() {
        hidePin(2);
    }

    @Override
    public void hidePin(int level) {

        // Pending pin actions are aborted before the pin is hidden and the back button at that
        // level removed.
        if(_pinFrag.isShowing()) {
            _pinFrag.abortActions();

            _pinFrag.hide();
            hideBackButton(level);
        }
    }

    public void hidePinBack(int level) {

        // Same steps as hidePin(level); used by the back-button action in showPin.
        if(_pinFrag.isShowing()) {
            _pinFrag.abortActions();

            _pinFrag.hide();
            hideBackButton(level);
        }
    }

    @Override
    public void showBook() {

        // stub
    }


    public void hideMenu() {
        hideMenu(false);
    }

    @Override
    public void hideMenu(boolean force) {

        try {
            // Any pending auto-hide timer is cancelled first, so it cannot fire after a manual
            // hide.
            if (_menuHideTimer != null) {

                _menuHideTimer.cancel();
            }

            // force hides even when the flag says the menu is not shown.
            if (force || _menuShown) {

                _menuShown = false;
                SystemUtils.hideKeyboard(this);

                // After a recreate the field may be null while the fragment still exists under the
                // "Menu" tag.
                if(_menuFrag == null) {
                    Fragment temp = getSupportFragmentManager().findFragmentByTag("Menu");
                    if(temp != null) {
                        _menuFrag = (MenuFragment) temp;
                    }
                }

                FragmentUtil.showFragment(this, _mainFrag, R.anim.v4_slide_in_top);
                FragmentUtil.removeFragment(this, _menuFrag, R.anim.v4_slide_out_bottom);

                // Clearing go-to stops checkGoTo from reopening the menu on the next start.
                _prefs.edit().putString(getString(R.string.pref_v4_go_to), "").apply();

                // A clock tick is triggered so the main screen refreshes after the menu closes.
                triggerClockObservable("MainV4Activity: hideMenu");
            }
        } catch (Throwable tr) {
            InformationHandler.logException(this, TAG, "hideMenu", tr);
        }

    }

    public boolean isFetcherReady() {
        return _fetcherReady;
    }

    public void setLastUpdate() {

        // Uses the clock loader's time when available, otherwise the device time.
        if (_clockLoader != null) {
            _lastUpdate = _clockLoader.getClock();
        } else {

            _lastUpdate = new Date();
        }
    }

    public Date getLastUpdate() {
        return _lastUpdate;
    }

    public String getRoomName() {
        return _roomName;
    }

    public void setStateChanged(boolean state) {


        try {
            // The flag is set before observers run, so update reads the new value through
            // getState.
            _removeCallbacks = state;

            // The observable is null before setupActivity, for example on the unregistered path
            // from onResume.
            if (_stateObservable != null) {
                _stateObservable.triggerChanged();
            }
        } catch(Exception e) {
            InformationHandler.logException(this, TAG, "setStateChanged", e);
        }
    }

    //---------------------------------
    //  Resume Debugging
    //---------------------------------
    private void onResumeFix() {


        try {
            // Rotation and mute are reapplied from preferences on every resume.
            ScreenUtils.rotateScreen(_prefs, this);

            SystemUtils.muteDevice(_prefs, this);

            // The server ping only runs online and outside demo mode.
            if (!isStrictOfflineMode()) {
                if (!_demoModeEnabled) {
                    triggerPing();
                }
            }

            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                boolean launcherClicked = PreferenceWrapper.getBoolean(_prefs,
                        getString(R.string.reset_default_launcher_clicked), false);

                // Kiosk locking applies only while this app is device admin. The first resume that
                // is not in keyguard locks the screen, sets the temp-restart flag and restarts. If
                // the next resume is still not in keyguard, the flag makes complete false, so
                // kiosk mode is turned off and a warning is shown instead of locking again.
                if (ScreenDeviceAdmin.isAdmin(this, getDeviceAdminComponent())) {

                    KeyguardManager km = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);

                    boolean shouldLock = PreferenceWrapper.getBoolean(_prefs,
                            getString(R.string.pref_v4_kioskmode_enabled), false);

                    boolean tempFlag = PreferenceWrapper.getBoolean(_prefs,
                            getString(R.string.pref_v4_kioskmode_enabled_temp_restart), false);

                    if (shouldLock && !km.inKeyguardRestrictedInputMode()) {

                        addLog("MainV4Activity: onResumeFix: resume from a locked state: do lock");

                        _prefs.edit().putBoolean(getString(R.string.pref_v4_kioskmode_enabled_temp_disabled), false).apply();

                        boolean complete = !tempFlag && ScreenDeviceAdmin.doScreenLock(this, getDeviceAdminComponent());

                        if(complete) {
                            _prefs.edit().putBoolean(getString(R.string.pref_v4_kioskmode_enabled_temp_restart), true).apply();
                            restartFirstActivity("MainV4Activity: onResumeFix");
                        } else {
                            _prefs.edit().putBoolean(getString(R.string.pref_v4_kioskmode_enabled_temp_restart), false).apply();
                            _prefs.edit().putBoolean(getString(R.string.pref_v4_kioskmode_enabled), false).apply();

                            Toast.makeText(this, getString(R.string.text_settings_kiosk_warn_missing_protection), Toast.LENGTH_LONG).show();

                        }
                    }
                }

                // The flag is cleared before restarting, so one launcher click causes one restart.
                if (launcherClicked) {
                    _prefs.edit().putBoolean(getString(R.string.reset_default_launcher_clicked), false).apply();

                    restartFirstActivity("MainV4Activity: Default Launcher was clicked");
                }
            } else {
                // Below API 11 kiosk mode is switched off and any screen lock removed.
                _prefs.edit().putBoolean(getString(R.string.pref_v4_kioskmode_enabled), false).apply();
                ScreenDeviceAdmin.removeScreenLock(this);
            }
        } catch(Throwable tr) {
            InformationHandler.logException(this, TAG, "onResumeFix", tr);

        }
    }


    public void triggerPing() {

        // The stored settings version and unregister count are sent with the ping.
        String settingVersion = Integer.toString(PreferenceWrapper.getInt(_prefs, getString(R.string.config_v4_settings_version), 0));

        String key = PreferenceWrapper.getString(_prefs, getString(R.string.app_licensekey), "");

        int unregisterCount = PreferenceWrapper.getInt(_prefs, getString(R.string.rd4_unregister_count), 0);

        // The loader is created and observed once; its result arrives in update, which counts ping
        // errors.
        if(_drupalActionLoader == null) {
            _drupalActionLoader = new DrupalActionLoader();
            _drupalActionLoader.addObserver(this);
        }

        _drupalActionLoader.doPingUpdate(_prefs, this, key, settingVersion, false, true, unregisterCount);

        // The settings-updated marker is cleared after the ping is requested.
        _prefs.edit().putBoolean(getString(R.string.settings_updated), false).apply();
    }

    @Override
    public ComponentName getDeviceAdminComponent() {
        // Component naming this app's device admin receiver, used for the admin and lock checks.
        return new ComponentName(getApplicationContext(), ScreenDeviceAdminReceiver.class);
    }


    private void loadSettings() {

        try {

            // load up all the settings froms prefs
            _demoModeEnabled = PreferenceWrapper
                    .getBoolean(_prefs, getString(R.string.app_demo), false);

            // Falls back to "Show Room" when no room name is configured.
            _roomName = PreferenceWrapper.getString(_prefs, getString(R.string.config_v4_roomname), "Show Room");

            _updateEnabled = PreferenceWrapper
                    .getBoolean(_prefs, getString(R.string.config_v4_update_enabled), false);

            _autostart = PreferenceWrapper
                    .getBoolean(_prefs, getString(R.string.config_v4_autostart_enabled), false);

            _hideMenu = PreferenceWrapper
                    .getBoolean(_prefs, getString(R.string.config_v4_hiddenmenu_enabled), false);

            // hidden menu is turned off on these SDK versions
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT || Build.VERSION.SDK_INT <= Build.VERSION_CODES.GINGERBREAD) {
                // The hidden-menu preference is honoured only on API levels 10 through 18.
                _hideMenu = false;
            }

            _licenseExpire = PreferenceWrapper.getLong(_prefs, getString(R.string.config_v4_license_expire), 0);

            if(_licenseExpire != 0) {

                // Seconds become milliseconds, for example 1700000000 becomes 1700000000000.
                _licenseExpire = (_licenseExpire) * 1000;
                _licenseExpireDate = new Date(_licenseExpire);
            }

            _isPinProtected = PreferenceWrapper.getBoolean(_prefs, getString(R.string.config_v5_one_time_pin_enabled), false);

            _isRegistered = PreferenceWrapper
                    .getBoolean(_prefs, getString(R.string.app_registered), false);

            _ledEnabled = PreferenceWrapper.getBoolean(_prefs, getString(R.string.config_led_enabled), false);
            // These two device models always get LED support, whatever the preference says.
            if(LedUtilsRoomSyncPlus.isCurrentModel() || LedUtilsGgOne.isCurrentModel()) {
                _ledEnabled = true;
            }


            _nightSettings = PreferenceWrapper.getBoolean(_prefs, getString(R.string.config_v4_nightscreen_enabled), false);


            if (_nightSettings) {
                // Start time is stored in seconds since midnight: the default 64800 gives 1080
                // minutes, so hour 18 and minute 0; it is applied to the current clock date with
                // seconds zeroed.
                long time = PreferenceWrapper.getLong(_prefs,
                        getString(R.string.config_v4_nightscreen_start), 64800);

                int mins = (int) (time / 60);
                int minutes = mins % 60;
                int hour = mins / 60;
                _nightSettingsTime = new Date(getClock().getTime());
                _nightSettingsTime.setSeconds(0);
                _nightSettingsTime.setMinutes(minutes);
                _nightSettingsTime.setHours(hour);
            }

            _defaultTranslation = PreferenceWrapper.getBoolean(_prefs, getString(R.string.config_v4_translation_default), true);


            // The clock is observed only after the settings are loaded, so the first tick sees
            // them.
            registerClockObservable();
        } catch(Throwable tr) {
            InformationHandler.logException(this, TAG, "loadSettings", tr);
        }
    }

    protected void registerClockObservable() {
        // Subclass hook so another observer setup can be used.
        _clockObservable.addObserver(this);
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only 105 and 106 avoid a restart; 105 clears the stored debug log and the log file and
        // shows a toast, 106 does nothing, and every other request code restarts the activity.
        switch (requestCode) {
            case 102:
                restartFirstActivity("MainV4Activity: onActivityResult: 102");
                break;
            case 458753:
                restartFirstActivity("MainV4Activity: onActivityResult: 458753");
                break;
            case 105:
                // clear logs
                _prefs.edit().putString(getString(R.string.pref_v4_debug_log), "").apply();

                try {
                    String dir = Environment.getExternalStorageDirectory()
                            .getAbsolutePath();
                    // The same log file path that checkLogSize measures.
                    File file = new File(dir + File.separator
                            + "roomdisplay-log.txt");
                    file.delete();
                } catch (Exception e) {
                    InformationHandler.logException(this, TAG, "onActivityResult", e);
                }

                Toast.makeText(this, getString(R.string.text_settings_device_debug_send_success), Toast.LENGTH_LONG).show();
                break;
            case 106:
                break;
            default:
                restartFirstActivity("MainV4Activity: onActivityResult: " + requestCode + " - resultcode: " + resultCode);
        }
    }

    public void showBookOtherButton() {
        _menuButtons.showBookOtherButton();
    }

    public void showBookOtherBackButton() {
        _menuButtons.showBookOtherBackButton();
    }

    @Override
    public void showBackButton(final int level, final Fragment frag) {

        _menuButtons.showBackButton(level, frag);
    }

    @Override
    public void showBackButton(final int level, final Fragment frag, String content) {

        _menuButtons.showBackButton(level, frag, content);
    }

    @Override
    public void hideBackButton(int level) {

        // Observers are told the level before the buttons at that level are hidden.
        triggerMenuButtonObservable(level);

        // _menuButtons is null until addFragments runs, for example when paused before setup.
        if(_menuButtons != null) {
            _menuButtons.hideBackButton(level);
        }
    }

    @Override
    public void reloadCalenderView() {

        // stub
    }


    @Override
    public void hideAllbuttons() {
        // Needs _menuButtons, so it must only be called after addFragments.
        _menuButtons.hideAllButtons();

    }

    public void registerHideCallbacks(final IHideViewAction action) {

        _menuButtons.registerHideCallbacks(action);
    }

    @Override
    public void restartFirstActivity(String from) {
        Log.i("Room Display Foundation", "Main: restartFirstActivity");
        addMessage("MainV4Activity: restartFirstActivity: Trigger <> " + from);

        // A relaunch is scheduled only when ProcessUtil reports the launcher running; finish runs
        // in both cases.
        if(ProcessUtil.isLauncherRunning(this)) {
            // just start it up and come back.
            sendRestartIntent();
            _restartActivity = true;
        }

        finish();
    }

    private void sendRestartIntent() {


        try {

            // The relaunch intent starts a fresh task kept out of recents.
            Intent finalIntent = getIntent(getApplicationContext());
            finalIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS
                    | Intent.FLAG_ACTIVITY_CLEAR_TASK);

            // One-shot pending intent with request code 0, fired by an RTC alarm 500 ms from now.
            PendingIntent restartIntent = PendingIntent.getActivity(
                    this.getApplicationContext(), 0, finalIntent,
                    PendingIntent.FLAG_ONE_SHOT);

            AlarmManager alarmMgr = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
            alarmMgr.set(AlarmManager.RTC,
                    System.currentTimeMillis() + 500l, restartIntent);
        } catch(Throwable tr) {
            InformationHandler.logException(this, TAG, "sendRestartIntent", tr);
        }
    }

    protected Intent getIntent(Context context) {

        // Subclass hook for the activity that restartFirstActivity relaunches.
        return new Intent(context, MainV4Activity.class);
    }

    protected void setupNfc() {

        // do nothing
    }

    @Override
    public int getMainContentView() {
        // Container id for the main and menu fragments and the permission popup.
        return R.id.v4_main_content;
    }

    public String getBatteryInfo() {
        // Needs _powerUtil from setupActivity.
        return _powerUtil.getBatteryInfo();
    }

    @Override
    public void update(Observable obs, Object data) {

        // A garbage collection is requested on every notification, whatever the source.
        System.gc();

        // Dispatch is by source observable, and each branch has its own catch so a failure in one
        // does not escape update.
        if (obs.equals(_clockObservable)) {

            try {

                // The log file is reset once it exceeds 2000 KB.
                if(checkLogSize()) {
                    Logging.resetLogFile();
                }

                // Called each tick so an LED unit in error is reinitialised.
                enableLed();

                Date date = getClock();

                _powerUtil.setBatteryInfo(true);

                if (getCalendarFetcher() != null) {
                    if(_calendarFetcher.isPush()) {
                        Log.i("Room Display Foundation", "Main: update: new sync: " + date.toString() + " battery info: " + getBatteryInfo());
                        addLog("MainV4Activity: update: new sync: " + getClock().toString() + " battery info: " + getBatteryInfo());

                        // Push-based workers also get a forced sync once an hour, on the tick
                        // where the minute is 0.
                        if (date.getMinutes() == 0) {

                            setSyncNow(true);
                        }
                    }
                }

                addLog("MainV4Activity: update: new sync: " + getClock().toString());

                runGarbageCollector();

                try {
                    ScreenUtils.setFullScreen(this,
                            _hideMenu);
                } catch (Exception e) {
                    InformationHandler.logException(this, TAG, "update", e);
                }

                // Night Screen Settings Check
                if (_nightSettings && _nightSettingsTime != null) {

                    Calendar cal_now = Calendar.getInstance();
                    Calendar cal_settings = Calendar.getInstance();
                    cal_now.setTime(getClock());
                    cal_settings.setTime(_nightSettingsTime);

                    if (cal_now.get(Calendar.HOUR_OF_DAY) == cal_settings.get(Calendar.HOUR_OF_DAY) &&
                            cal_now.get(Calendar.MINUTE) >= cal_settings.get(Calendar.MINUTE)) {


                        int lastTrigger = PreferenceWrapper.getInt(_prefs, getString(R.string.pref_v4_nightscreen_last), 0);

                        if (lastTrigger != cal_now.get(Calendar.DAY_OF_MONTH)) {
                            _prefs.edit().putInt(getString(R.string.pref_v4_nightscreen_last), cal_now.get(Calendar.DAY_OF_MONTH)).apply();
                            preNightScreen();
                        }
                    }
                }

                boolean forceUpdate = PreferenceWrapper.getBoolean(_prefs,
                        getString(R.string.rd4_update_force), false);

                boolean nightScreenUpdate = PreferenceWrapper.getBoolean(_prefs,
                        getString(R.string.rd4_update_nightscreen), false);

                // Scheduled checks wait until 1000 * 60 * 5 = 300000 ms after onCreate; a force
                // request skips the wait.
                if (forceUpdate || System.currentTimeMillis() > _systemStartTime + (1000 * 60 * 5)) {

                    addMessage("MainV4Activity: GoGetUpdater: UpdateEnabled: " + _updateEnabled + " - ForceUpdate:  " + forceUpdate + " - NightScreenUpdate: " + nightScreenUpdate);

                    if (_updateEnabled || forceUpdate) {

                        if (_gogetUpdater == null) {
                            // The updater is created lazily the first time a check is due.
                            setupAutoUpdate();
                        }

                        int lastDay = PreferenceWrapper.getInt(_prefs, getString(R.string.rd4_update_lastday), 0);

                        boolean hasUpdate = _gogetUpdater.hasUpdate();

                        addMessage("MainV4Activity: GoGetUpdater: HasUpdate 1: true");

                        // Update at 4pm
                        if (!_gogetUpdater.isRunning() && !hasUpdate && (forceUpdate || nightScreenUpdate || (lastDay != date.getDate() && date.getHours() == (4 + 12) && date.getMinutes() == 0))) {

                            addMessage("MainV4Activity: GoGetUpdater: StartUpdate: lastDay: " + lastDay);

                            _prefs.edit().putBoolean(getString(R.string.rd4_update_force), false).apply();
                            _prefs.edit().putBoolean(getString(R.string.rd4_update_nightscreen), false).apply();
                            _prefs.edit().putInt(getString(R.string.rd4_update_lastday), date.getDate()).apply();
                            _prefs.edit().putBoolean(getString(R.string.rd4_update_force_running), true).apply();

                            // A night-screen request passes false for both force arguments, even
                            // when the force flag was set.
                            if(nightScreenUpdate) {
                                forceUpdate = false;
                            }

                            boolean includeBeta = PreferenceWrapper.getBoolean(_prefs, getString(R.string.rd4_update_beta), false);
                            _gogetUpdater.checkForUpdate(forceUpdate, forceUpdate, includeBeta);
                        } else if(hasUpdate) {
                            addMessage("MainV4Activity: GoGetUpdater: HasUpdate 2: true");
                            // A pending update is announced again, so the updater branch below
                            // runs doUpdate.
                            _gogetUpdater.triggerChanged();
                        } else {

                            if(lastDay == 0) {
                                _prefs.edit().putInt(getString(R.string.rd4_update_lastday), 0).apply();

                            }
                        }
                    }
                }

                // The device reboots after a power drop only when it is rooted.
                if(_powerUtil.rebootFromPowerDrop()) {
                    if(RootUtil.isRooted()) {
                        PowerTools.reboot();
                    }
                }

                if (_licenseExpire != 0) {
                    Calendar cal_expire = Calendar.getInstance();
                    cal_expire.setTime(_licenseExpireDate);

                    // The notice window opens one month before expiry; from then on each tick
                    // stores the whole days left and shows the message icon.
                    cal_expire.add(Calendar.MONTH, -1);

                    if(isThirtyDaysToExpire(getClock().getTime(), cal_expire.getTime().getTime())){
                        int daysLeft = daysBetween(getClock(), _licenseExpireDate);
                        _prefs.edit().putInt("daysUntilLicenseExpire", daysLeft).apply();
                        _mainFrag.showMessageIcon(true);
                    }
                }

                if(_licenseExpireDate != null) {
                    // Once the expiry time has passed, the unit unregisters without keeping
                    // credentials, which also restarts the activity.
                    if(_licenseExpireDate.before(getClock())) {
                        unregisterUnit(getString(R.string.text_license_expire), false);
                    }
                }
                // Fetcher start if not ready
                if (!_fetcherReady) {
                    if (getCalendarFetcher() != null) {
                        // While the fetcher is not ready, a startup load is rescheduled at once,
                        // unless one is pending or the worker is already loading.
                        if(_startTimerTask == null && !_calendarFetcher.isLoading()) {
                            _startTimerTask = new StartTimerTask();
                            _timer.schedule(_startTimerTask, 0l);
                        }
                    }
                }

            } catch(Throwable tr) {
                InformationHandler.logException(this, TAG, "update._clockObservable", tr);
            }
        } else if (obs.equals(_settingsUpdater)) {

            try {

                addMessage("MainV4Activity: update: _settingsUpdater");

                // The marker is stored before restarting, so the restarted activity loads the new
                // settings; triggerPing clears it again.
                _prefs.edit().putBoolean(getString(R.string.settings_updated), true).apply();
                restartFirstActivity("MainV4Activity: update: _settingsUpdater");
            } catch(Throwable tr) {
                InformationHandler.logException(this, TAG, "update._settingsUpdater", tr);
            }

        } else if (obs.equals(_stateObservable)) {

            try {
                addMessage("MainV4Activity: update: _stateObservable: state: " + getState());

                // true stops the clock loader; false reseeds the clock and fires a tick so updates
                // resume at once.
                if (getState()) {
                    // stop the clock
                    if(_clockLoader != null) {
                        _clockLoader.cancelClock();
                    }

                } else {

                    if(_clockLoader != null) {
                        setClock(_clockLoader.getClock());
                    } else {
                        setClock(new Date()); // fallback, should not happen
                    }

                    triggerClockObservable("MainV4Activity: update: _stateObservable");
                }
            } catch(Throwable tr) {
                InformationHandler.logException(this, TAG, "update._stateObservable", tr);
            }

        } else if (obs.equals(_fetcherObservable)) {

            try {
                addMessage("MainV4Activity: update: _fetcherObservable");
                // A successful load resets the crash counter.
                _prefs.edit().putInt(getString(R.string.rd4_application_crashes), 0).apply();

                _fetcherReady = true;

                // Clearing the state fires the state observable, which reseeds the clock and
                // ticks.
                setStateChanged(false);

            } catch(Throwable tr) {
                InformationHandler.logException(this, TAG, "update._fetcherObservable", tr);
            }
        } else if (obs.equals(_connectionChecker)) {

            try {
                addLog("MainV4Activity: update: _connectionChecker: connection: "
                        + _connectionChecker.hasConnection());

                // Handle connection loss
                if (_connectionChecker.hasStarted()) {
                    if (_connectionChecker.hasConnection()) {

                        triggerWarningObservable("100", true);

                    } else {

                        triggerWarningObservable("100", false);
                    }
                }
            } catch(Throwable tr) {
                InformationHandler.logException(this, TAG, "update._connectionChecker", tr);
            }

        } else if(_clockLoader != null && obs.equals(_clockLoader)) {

            try {
                // The clock loader runs on its own timer, so its time is copied in before the main
                // clock observable fires.
                setClock(_clockLoader.getClock());

                // seeing as this is on a seperate timer we need to trigger the
                // main clock too
                triggerClockObservable("MainV4Activity: update: _clockLoader");
            } catch(Throwable tr) {
                InformationHandler.logException(this, TAG, "update._clockLoader", tr);
            }


        } else if(obs.equals(_drupalActionLoader)) {

            try {
                addMessage("MainV4Activity: update: _drupalActionLoader: errors: " + _drupalActionLoader.hasErrors());

                if(_drupalActionLoader.hasErrors()) {
                    int count = PreferenceWrapper.getInt(_prefs, getString(R.string.rd4_unregister_count), 0);

                    String message = _drupalActionLoader.getErrorMessage();

                    // The generic "Error" message is neither counted nor reset. Other errors
                    // increment the counter: starting from 0, six errors take it to 6, and the
                    // seventh finds 6 > 5, resets it and unregisters keeping credentials. A ping
                    // without errors resets the counter.
                    if(!message.equals("Error")) {

                        if(count > 5) {
                            _prefs.edit().putInt(getString(R.string.rd4_unregister_count), 0).apply();
                            unregisterUnit(message, true);
                        } else {
                            addMessage("MainV4Activity: update: _drupalActionLoader: errors: " + _drupalActionLoader.hasErrors() + " count: " + count);
                            _prefs.edit().putInt(getString(R.string.rd4_unregister_count), (count + 1)).apply();
                        }
                    }
                } else {
                    _prefs.edit().putInt(getString(R.string.rd4_unregister_count), 0).apply();
                }
            } catch(Throwable tr) {
                InformationHandler.logException(this, TAG, "update._drupalActionLoader", tr);
            }

        } else if (obs.equals(_gogetUpdater)) {

           try {

               addMessage("MainV4Activity: update: _gogetUpdater: hasUpdate: " + _gogetUpdater.hasUpdate());
               // The running marker is cleared on every updater notification.
               _prefs.edit().putBoolean(getString(R.string.rd4_update_force_running), false).apply();

               // An update is applied only when one is available and not already in progress; the
               // state flag stops the clock first.
               if (_gogetUpdater.hasUpdate() && !_gogetUpdater.isUpdating()) {

                   addMessage("MainV4Activity: update: _gogetUpdater: updateDating");
                   setStateChanged(true);
                   _gogetUpdater.doUpdate();

               }
           } catch(Throwable tr) {
               InformationHandler.logException(this, TAG, "update._gogetUpdater", tr);
           }
        }
    }

    public CheckinHandler getCheckinHandler() {
        return _checkinHandler;
    }


    @Override
    public boolean isInDemo() {
        return _demoModeEnabled;
    }

    public EventHandler getEventHandler() {

        return _eventHandler;
    }

    public void unregisterConnectionChecker() {

        try {
            if (_connectionChecker != null) {
                // The observer is detached before the checker unregisters, so no late result
                // reaches update.
                _connectionChecker.deleteObserver(this);
                _connectionChecker.unregister();
            }
        } catch(Exception e) {
            Log.e(TAG, "ConnectionChecker exception when deleting observer");
        }
    }

    public void stopBackgroundTimers() {

        try {
            if (_connectionTimer != null) {
                _connectionTimer.cancel();
                // purge removes the cancelled tasks, and the fields are nulled so the timer can be
                // created again.
                _connectionTimer.purge();
                _connectionTimer = null;
            }

            if (_connectionTimerTask != null) {
                // Cancelling the task also clears its weak reference.
                _connectionTimerTask.cancel();
                _connectionTimerTask = null;
            }
        } catch(Throwable tr) {
            Log.e(TAG, "ConnectionChecker Timer exception when canceling");
        }
    }

    public void unregisterObservers() {

        try {
            // Removes every observer of these five observables, including the calendar worker on
            // the clock observable.
            if (_clockObservable != null) {
                _clockObservable.deleteObservers();
            }

            if (_eventObservable != null) {
                _eventObservable.deleteObservers();
            }

            if (_stateObservable != null) {
                _stateObservable.deleteObservers();
            }

            if (_fetcherObservable != null) {
                _fetcherObservable.deleteObservers();
            }

            if (_warningObservable != null) {
                _warningObservable.deleteObservers();
            }
        } catch(Throwable tr) {
            InformationHandler.logException(this, TAG, "unregisterObservers", tr);
        }

    }

    public void enableLed() {

        // The LED switch defaults to on; the device-level flag comes from loadSettings.
        ledON = PreferenceWrapper.getBoolean(_prefs, getString(R.string.pref_led_enabled), true);

        if (_ledEnabled && ledON) {   // If LED is enabled and turned ON

            try {
                // The LED unit is looked up and initialised only once; later calls reinitialise
                // and refresh it only when it reports an error. LedUtils may return null, in which
                // case no LED is driven.
                if (_ledUtils == null) {    // Call _ledUtils only once
                    _ledUtils = LedUtils.getCurrentLedUnit(getApplicationContext());
                    if (_ledUtils != null) {
                        _ledUtils.init();
                    }
                } else {
                    if (_ledUtils.hasError()) {
                        _ledUtils.init();
                        _ledUtils.refresh();
                        addLog("MainV4Activity: enableLed: Led Enabled");
                    } else {
                        addLog("MainV4Activity: enableLed: Led Error");
                    }
                }
            } catch (Exception e) {
               InformationHandler.logException(this, TAG, "enableLed", e);
            }
        } else {
            addLog("MainV4Activity: enableLed: Led Disabled");
        }
    }

    public void disableLed() {

        if (_ledUtils != null) { // Make sure _ledUtils isn't null in order to call methods
            // The unit is turned off and dropped, so the next enableLed looks up a new one.
            _ledUtils.turnOff();
            _ledUtils = null;
        } else
            Log.d("disableLed", "Error: _ledUtils shouldn't be null!");
    }

    public User getCurrentUser() {
        return currentUser;
    }

    public void setCurrentUser(User currentUser) {
        this.currentUser = currentUser;
    }

    public void hideSessionText() {
        // _sessionText is set only for major version 7, so this depends on that layout.
        _sessionText.setVisibility(View.GONE);
    }

    public MainFragment getMainFragment() {
        return _mainFrag;
    }

    private int daysBetween(Date d1, Date d2) {
        int diff = 0;

        DateTime dt1 = new DateTime(d1);
        DateTime dt2 = new DateTime(d2);
        // Joda counts whole days, dropping partial ones: an expiry 10.5 days away gives 10, and a
        // date already passed gives a negative count.
        Days d = Days.daysBetween(dt1, dt2);
        diff = d.getDays();

        return diff;
    }

    public boolean checkLogSize() {

        String dir = Environment.getExternalStorageDirectory()
                .getAbsolutePath();

        String path = "roomdisplay-log.txt";

        File file = new File(dir + File.separator + path);
        long fileSize = file.length();
        // Size is in whole kilobytes: 2049000 bytes gives 2000 and false, 2050048 gives 2002 and
        // true; a missing file has length 0 and gives false.
        if (Integer.parseInt(String.valueOf(
                fileSize / 1024)) > 2000) {
            return true;
        } else {
            return false;
        }
    }

    private boolean isThirtyDaysToExpire(long timeNow, long oneMonthNotification) {

        // True once the current time reaches the notice time, one month before expiry.
        return timeNow >= oneMonthNotification;
    }

    protected void extraSettings() {
        // stub
    }

    protected void extraDestroy() {
        // stub
    }

    public void cancelTimer() {
        // stub
    }

    public void eventFinished(CalendarEvent event) {
        // stub
    }

    @Override
    public void flagDeletedMeeting(CalendarEvent meeting) {
        // stub
    }

    public void flagExpiredMeeting(CalendarEvent meeting) {
        // stub
    }

    @Override
    public void flagCanceledMeeting(CalendarEvent meeting) {
        // stub
    }

    @Override
    public void flagExtendedMeeting(CalendarEvent meeting) {
        // stub
    }

    @Override
    public Fragment getLoadedBookFragment() {
        // Callers must handle null; no book fragment exists in this class.
        return null;
    }

    @Override
    public Fragment getRfidConfirmationFragment() {
        // Callers must handle null; no RFID confirmation fragment exists in this class.
        return null;
    }

    @Override
    public ArrayList<User> getRfidUsers() {
        // Callers must handle null; this class has no RFID users.
        return null;
    }

    public boolean hasRoomsNearby() {
        return false;
    }

    @Override
    public boolean isRoomDisplay() {
        // Marks this activity as the room display variant for callers of IMainActivity.
        return true;
    }

    @Override
    public void onBackPressed() {
        // back button is disabled
    }

    /**
     * Static nested task, so the timer holds the activity only through a weak reference.
     */
    static class ConnectionTimerTask extends TimerTask {

        /**
         * The field is static, so the latest constructor sets it for every task, and cancel on any
         * task clears it for all of them.
         */
        static WeakReference<GoGetActivity> _weakRef;

        public ConnectionTimerTask(GoGetActivity activity) {

            _weakRef = new WeakReference<>(activity);
        }

        @Override
        public void run() {

            try {
                if (_weakRef != null) {
                    GoGetActivity activity = _weakRef.get();

                    if (activity != null) {

                        activity.addLog("MainV4Activity: ConnectionTimerTask: run");

                        // Reads the outer class's private checker through a cast; a failed check
                        // is logged and the timer keeps running.
                        try {
                            ((MainV4Activity) activity)._connectionChecker.checkConnection();
                        } catch (Exception e) {
                            InformationHandler.logException(activity, "ConnectionTimerTask", "run", e);

                        }
                    }
                }
            } catch(Throwable tr) {
                InformationHandler.logException(((_weakRef != null) ? _weakRef.get() : null), TAG, "ConnectionTimerTask.run", tr);
            }
        }

        @Override
        public boolean cancel() {

            if (_weakRef != null) {

                // The reference is dropped before the task is cancelled, so a run already underway
                // finds no activity.
                _weakRef = null;
            }

            return super.cancel();
        }
    }

    /**
     * Inner, not static, class, so it reaches the fetcher and _startTimerTask of this activity.
     */
    class StartTimerTask extends TimerTask {


        @Override
        public void run() {

            // Looper.prepare lets the startup load create handlers on the timer thread. The timer
            // thread can run more than one start task, so it is prepared only once per thread.
            if (Looper.myLooper() == null) {
                Looper.prepare();
            }

            addMessage("MainV4Activity: StartTimerTask: run");
            // With no fetcher, a warning is logged with a null throwable and no load runs.
            if (getCalendarFetcher() == null) {
                addLog("WARNING: _calendarFetcher.doStartupLoad() [_calendarFetcher = null]");
                InformationHandler.logException(MainV4Activity.this, "", "run", null);
            } else {
                try {
                    _calendarFetcher.doStartupLoad();
                } catch(Exception e) {
                    InformationHandler.logException(MainV4Activity.this, "StartTimerTask", "run", e);


                }
            }
            // Cleared in every case so update can schedule a new start task on a later tick if the
            // fetcher is still not ready.
            _startTimerTask = null;
        }
    }
}
