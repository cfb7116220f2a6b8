/*
 * Base activity that keeps a display device awake and holds shared state for subclasses. Setup
 * acquires a wake lock, keeps the screen on in full screen, and registers a screen-off receiver
 * that takes the wake lock again and, 500 ms later on the UI thread, forces the screen on unless
 * the activity is closing; onResume repeats the screen steps and onDestroy releases the lock and
 * unregisters. Logging goes to a Logging instance built by resetDebug, with logcat as fallback
 * before then. Fonts, app version, an optional fixed clock, debug flags and a lazily built
 * RoomHelper are kept here, and getMainContentView and getNightScreen throw in this class.
 */
package com.ixberio.roomdisplay.v4.library.main;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PersistableBundle;
import android.os.PowerManager;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentActivity;

import com.ixberio.roomdisplay.v4.library.calendar.CalendarEvent;
import com.ixberio.roomdisplay.v4.library.helper.RoomHelper;
import com.ixberio.roomdisplay.v4.library.information.InformationHandler;
import com.ixberio.roomdisplay.v4.library.interfaces.ILoggingActivity;
import com.ixberio.roomdisplay.v4.library.log.Logging;
import com.ixberio.roomdisplay.v4.library.menu.MenuFragment;
import com.ixberio.roomdisplay.v4.library.settings.PreferenceWrapper;
import com.ixberio.roomdisplay.v4.library.utils.PermissionHandler;
import com.ixberio.roomdisplay.v4.library.utils.ScreenUtils;
import com.ixberio.roomdisplay.v4.library.utils.SystemUtils;
import com.ixberio.v4.library.R;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class GoGetActivity extends FragmentActivity implements ILoggingActivity 
{
  private final static String TAG = "GoGetActivity";
  
  private Map<String,Typeface> _fonts = new HashMap<String,Typeface>();
  /**
   * Not assigned in this class; resetDebug and isProduction read it, so a subclass must set it
   * before calling them.
   */
  protected SharedPreferences _prefs;
  private Boolean _doDebug = false;
  private Boolean _doDebugVerbose = false;
  private Boolean _doDebugToMemory = false;
  private Logging _log;
  private int _appMajorVersion;
  private String _appVersion;
  private Date _now;
  private PowerManager.WakeLock _wakeLock;
  /**
   * Time of the last requested collection in epoch milliseconds; zero lets the first call run.
   */
  private long _lastGc = 0l;
  private BroadcastReceiver _goGetLockScreenReceiver;
  protected static final boolean DEVELOPER_MODE = false;
  private boolean strictOfflineMode = false;
  protected RoomHelper _roomHelper;

  private boolean _debugFlag = false;
  
  private boolean _isProduction = true;

  /**
   * Shared by both onCreate overloads; any failure is logged rather than stopping activity
   * creation.
   */
  private void setupMethod() {
    try {
      _wakeLock = SystemUtils.getWakeLock(this);
      if(_wakeLock != null) _wakeLock.acquire();
      ScreenUtils.keepScreenOn(this);
      ScreenUtils.setFullScreen(this, false);
      prepareWakeLock();
    } catch (Throwable error) {
      InformationHandler.logException(this, TAG,"onCreate",error);
    }
  };

  private void prepareWakeLock() {
    try {
      IntentFilter screenOnIntent = new IntentFilter();
      screenOnIntent.addAction(Intent.ACTION_SCREEN_OFF);

      // Runs on each screen-off broadcast, re-acquiring the wake lock at once and delaying the
      // screen-on steps by 500 ms.
      _goGetLockScreenReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
          addLog("GoGetActivity: Trying to wake up screen!");
          if (isShuttingDown()) return;

          final Handler handler = new Handler();

          _wakeLock.acquire();

          handler.postDelayed(new Runnable() {
            @Override
            public void run() {
              runOnUiThread(new Runnable() {
                @Override
                public void run() {
                  try {
                    // Checked again inside the delayed task because the activity may have finished
                    // during the 500 ms wait.
                    if (!isShuttingDown()) {
                      ScreenUtils.keepScreenOn(GoGetActivity.this);
                      ScreenUtils.screenOnHack(GoGetActivity.this);
                    }
                  } catch (Throwable error) {
                    InformationHandler.logException(this, TAG,"onCreate.handler.run",error);
                  }
                }
              });
            }
          }, 500);
        }
      };
      addLog("GoGetActivity: Registering screen wakeup intent!");
      registerReceiver(_goGetLockScreenReceiver, screenOnIntent);
    } catch (Throwable e) {
      InformationHandler.logException(this, TAG,"onCreate",e);
    }
  }

  /**
   * isDestroyed exists only from API 17, so older devices rely on isFinishing alone.
   */
  private boolean isShuttingDown() {
    if (Build.VERSION.SDK_INT >= 17)
      return isFinishing() || isDestroyed();
    else
      return isFinishing();
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setupMethod();
  }

  @Override
  public void onCreate(Bundle savedInstanceState, PersistableBundle persistentState) {
    super.onCreate(savedInstanceState, persistentState);
    setupMethod();
  };

  protected void onDestroy()
  {
    super.onDestroy();
    try {
      if(_wakeLock != null)
       _wakeLock.release();
      // Runs after releasing the lock so the receiver registered in prepareWakeLock does not
      // outlive the activity.
      unregisterReceiver(_goGetLockScreenReceiver);
    }
    catch(Throwable error)
    {
      InformationHandler.logException(this,TAG + "", "onDestroy",error);
    }
  };
  
  protected void onPause()
  {
    super.onPause();
  }

  /**
   * Reapplies full screen and keep-screen-on, since these can be lost while paused.
   */
  protected void onResume()
  {
    super.onResume();
    try 
    {
      ScreenUtils.setFullScreen(this, false);
      ScreenUtils.keepScreenOn(this);
      if(_wakeLock != null)
        _wakeLock.acquire();
    }
    catch(Throwable error)
    {
      InformationHandler.logException(this,TAG + "", "onResume",error);
    }
  }

  /**
   * Only the two request codes from PermissionHandler are handled. With permissions still missing
   * after the first request, a warning popup is shown over getMainContentView, whose version here
   * throws and ends in the catch.
   */
  public void onRequestPermissionsResult(int requestCode,  @NonNull String[] permissions, @NonNull int[] grantResults) {
    if (requestCode == PermissionHandler.REQUEST_FIRST || requestCode == PermissionHandler.REQUEST_SECOND) {
      try {
        String[] missingPermissions = PermissionHandler.getMissingPermissionList(this);
        if (missingPermissions.length > 0) {
          PermissionHandler.logMissingPermissions(this, missingPermissions);
          if (requestCode == PermissionHandler.REQUEST_FIRST) {
            if (PermissionHandler.getPermissionList(this).length > 0) {
              PermissionHandler.showWarningPopup(this, getMainContentView());
            }
          }
        } else  PermissionHandler.logPermissionSuccess(this);
      } catch (Exception e) {
        InformationHandler.logException(this, TAG, "onRequestPermissionsResult", e);
      }
    }
  }

  
  public Map<String,Typeface> getFonts()
  {
    return _fonts;
  }

  public Typeface getFont(String type)
  {
    // An unknown type gives null; getFont() looks up the "normal" entry.
    return !_fonts.containsKey(type) ? null : _fonts.get(type);
  }

  public Typeface getFont()
  {
    return getFont("normal");
  }

  public void setFont(String type, Typeface font)
  {
    _fonts.put(type,font);
  }

  @Override
  public Logging getLogger() {
    return _log;
  }
  
  public void resetDebug() {
    resetDebug(_appVersion);
  }
  
  /**
   * Forces debugging on and reads the verbose and to-memory preferences, each false when absent,
   * to replace the logger; earlier stored messages stay where they were written.
   */
  public void resetDebug(final String version) {
    try {
      _doDebug = true;
      _doDebugVerbose = PreferenceWrapper.getBoolean(_prefs, getString(R.string.pref_v4_debug_verbose), false);
      _doDebugToMemory = PreferenceWrapper.getBoolean(_prefs, getString(R.string.pref_v4_debug_log_to_memory), false);
      _log = new Logging(_doDebug,_doDebugToMemory,_prefs, version, _doDebugVerbose);

      // Device details are gathered on a separate thread so activity startup is not held up.
      Thread th = new Thread(new Runnable() {
        @Override
        public void run() {
          try {
            addMessage(SystemUtils.getOSInformation());
            addMessage(SystemUtils.getDeviceInformation());
            addMessage(SystemUtils.getDeviceTotalMemory());
            addMessage(SystemUtils.getScreenInformation(GoGetActivity.this));
          } catch (Throwable error) {
            InformationHandler.logException(GoGetActivity.this,TAG,"resetDebug",error);
          }
        }
      });
      th.start();
    } catch (Exception e) {
      InformationHandler.logException(this,TAG,"resetDebug",e);
    }
  };
  
  /**
   * Always passes true as the warn flag, so these messages are stored whenever logging is on,
   * unlike addLog, which stores only in verbose mode.
   */
  public void addMessage(String message) {
    if(_log != null)
      _log.add(message,true);
    else Log.e(TAG,message);
  }

  public void addMessage(String header, Exception e) {
    if(_log != null)
    {
      try
      {
        // Concatenation calls the exception's toString; if that throws, the plain message is used
        // instead.
        _log.add(header + ": " + e, true);
      }
      catch(Exception ee)
      {
        _log.add(header + ": " + e.getMessage(), true);
      }

    }
    else
      Log.e(TAG,"msg",e);
  }
  
  public void addLog(String message)
  {
    if(_log != null)
      _log.add(message);
    else
      Log.i(TAG,message);
  }

  public void addLog(Exception e)
  {
    if(_log != null)
      _log.add(e);
    else
      Log.i(TAG,"",e);
  }

  /**
   * Goes through add(String), so like addLog(String) the text is stored only in verbose mode.
   */
  public void addLog(String message,Exception e)
  {
    if(_log != null)
    {
      try
      {
        _log.add(message + ": " + e);
      }
      catch(Exception ee)
      {
        _log.add(message + ": " + e.getMessage());
      }
    }
    else
      Log.i(TAG,message,e);
  }

  public void runGarbageCollector() {
    try {
      // Throttled to one collection per 5000 ms: a call at 10000 ms runs, a call at 12000 ms is
      // skipped because 10000 is not below 7000.
      if (_lastGc < System.currentTimeMillis() - 5000l) {
        _lastGc = System.currentTimeMillis();
        Runtime.getRuntime().gc();
      }
    } catch (Throwable error) {
      InformationHandler.logException(this,TAG,"runGarbageCollector",error);
    }
  }

  public String getAppVersion(){
    return _appVersion;
  }

  public int getAppMajorVersion(){
    return _appMajorVersion;
  }

  /**
   * Returns a copy of the fixed time when one is set, so callers cannot change the stored Date;
   * setClock(null) returns to real time.
   */
  public Date getClock() {
    try {
      if (_now != null) {
        return new Date(_now.getTime());
      } else {
        return new Date();
      }
    } catch (Exception e) {
      InformationHandler.logException(this, TAG, "getClock",e);
      return null;
    }
  }

  public void setClock(Date now) {
    _now = now;
  };

  public void setAppVersion(String appVersion){
    _appVersion = appVersion;
  }

  public void setAppMajorVersion(int appMajorVersion){
    _appMajorVersion = appMajorVersion;
  }

  public boolean getDoDebugFlag() {
    return _doDebug;
  }

  public boolean getDoDebugVerboseFlag() {
    return _doDebugVerbose;
  }

  public boolean getDoDebugToMemory() {
    return _doDebugToMemory;
  }

  /**
   * Subclasses that show the permission popup must supply their layout id here.
   */
  public int getMainContentView() {
    throw new RuntimeException("getMainContentView is not overloaded.");
  }

  public boolean isDeveloperMode() {
    return DEVELOPER_MODE;
  }

  public boolean isRoomDisplay() {
    return false;
  }

  public void setStrictOfflineMode(boolean strictOfflineMode) {
    this.strictOfflineMode = strictOfflineMode;
  }

  public boolean isStrictOfflineMode() {
    return strictOfflineMode;
  }

  public void startNightScreen() {
    try {
      Intent newIntent = getNightScreen();
      // Opens the night screen in a new, cleared task, then System.exit ends this process.
      newIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS | Intent.FLAG_ACTIVITY_CLEAR_TASK);
      startActivity(newIntent);
      System.exit(2);
    } catch (Throwable e){
      InformationHandler.logException(this,TAG, "startNightScreen", e);
    }
  }

  public ArrayList<CalendarEvent> getEventList() {
    return null;
  }

  public MenuFragment getMenuFragment() {
    return null;
  }

    protected Intent getNightScreen() {
        throw new RuntimeException("getNightScreen not implemented yet");
    }

    protected void setDebugFlag(boolean b) {
        // Sticky: once set true, a later false leaves it true.
        _debugFlag = b || _debugFlag;
    }

    public boolean getDebugFlag() {
        return _debugFlag;
    }

    /**
     * Recomputed on each call from the remote username preference: "staging:room1" or "rdctest:x"
     * give false, and an empty or other name gives true.
     */
    public boolean isProduction() {
        String username = _prefs.getString(this.getString(R.string.pref_v4_remote_username), "");
        if (!username.startsWith("rdctest:") && !username.startsWith("staging:")) {
            _isProduction = true;
        } else {
            _isProduction = false;
        }
        return _isProduction;
    }

  /**
   * Built and filled on first use only; later calls return the same instance, and the check is not
   * synchronized.
   */
  public RoomHelper getRoomHelper() {
    if (_roomHelper == null) {
      _roomHelper = new RoomHelper();
      _roomHelper.initList(this);
    }
    return _roomHelper;
  }
}
