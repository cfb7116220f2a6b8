/*
 * Checks a server for a newer APK of this app, downloads it to external storage, and installs it
 * either through a root shell or through the system package installer. checkForUpdate runs
 * download on a single background thread guarded by _isRunning. The result is posted to a Handler
 * whose triggerChanged notifies GenericObservable observers only while no check or install is
 * active. The downloaded version code is stored in shared preferences so hasUpdate can compare it
 * with the installed version later, and doUpdate clears it before installing. In strict offline
 * mode the base URL comes from the hostname saved during offline setup; otherwise fixed beta or
 * release addresses are used.
 */
package com.ixberio.roomdisplay.v4.library.update;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.ixberio.roomdisplay.v4.library.information.InformationHandler;
import com.ixberio.roomdisplay.v4.library.interfaces.ILoggingActivity;
import com.ixberio.roomdisplay.v4.library.led.LedUtilsGgOne;
import com.ixberio.roomdisplay.v4.library.main.GoGetActivity;
import com.ixberio.roomdisplay.v4.library.observable.GenericObservable;
import com.ixberio.roomdisplay.v4.library.settings.PreferenceWrapper;
import com.ixberio.roomdisplay.v4.library.utils.HTTPUtils;
import com.ixberio.roomdisplay.v4.library.utils.RootUtil;
import com.ixberio.v4.library.R;
import com.stericson.RootShell.RootShell;
import com.stericson.RootShell.execution.Command;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;

public class GoGetUpdater extends GenericObservable {

    private static final String TAG = "GoGetUpdater";

    /**
     * Selectors for getBaseUrl; any value other than RELEASE_URL selects the beta address.
     */
    private static final int BETA_URL = 0;
    private static final int RELEASE_URL = 1;
    private static final int OFFLINE_URL = 2;

    /**
     * Message codes sent to handler; handleMessage only logs the code and triggers observers the
     * same way for both.
     */
    private static final int NO_UPDATE = 0;
    private static final int HAS_UPDATE = 1;

    private final Context _context;
    private String _appFile;
    private String _versionFile;

    /**
     * _onlineVersion is parsed from the remote version file, and _installedVersion is this
     * package's versionCode read once in the constructor.
     */
    private int _onlineVersion;
    private int _downloadeVersion;
    private int _installedVersion;
    /**
     * _isUpdating is set true by doUpdate and never reset in this class, so after the first
     * install attempt doUpdate does nothing more and triggerChanged stays suppressed for this
     * instance.
     */
    private boolean _isRunning;
    private boolean _isUpdating;

    /**
     * Static names that stay empty until the first GoGetUpdater is constructed, and each
     * constructor call assigns them again.
     */
    public static String ROOM_DISPLAY_5_FILE = "";
    public static String ROOM_DISPLAY_6_FILE = "";
    public static String ROOM_FINDER_FILE = "";
    public static String ROOM_BOOKE_FILE = "";

    private SharedPreferences _prefs;
    /**
     * stopUpdater only clears this reference; it neither interrupts nor waits for a running check.
     */
    private volatile Thread _trd;

    private WeakReference<GoGetActivity> _weakActivity;
    /**
     * The strong reference is used for logging and permission requests; the weak one is checked
     * where the activity might be gone.
     */
    private GoGetActivity _gogetMain;

    public GoGetUpdater(GoGetActivity activity, SharedPreferences prefs, String versionFile, String appFile) {
        _weakActivity = new WeakReference<>(activity);
        _gogetMain = activity;
        _context = activity.getApplicationContext();
        _isRunning = false;
        _isUpdating = false;
        _versionFile = versionFile;
        _appFile = appFile;
        _onlineVersion = 0;
        _prefs = prefs;
        // canRequestPackageInstalls exists only from API 26, so isAllowed keeps its false default
        // on older devices.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            isAllowed = _context.getPackageManager().canRequestPackageInstalls();
        }

        ROOM_DISPLAY_5_FILE = "RoomDisplay5.apk";
        ROOM_DISPLAY_6_FILE = "RoomDisplay6.apk";
        ROOM_FINDER_FILE = "RoomFinder.apk";
        ROOM_BOOKE_FILE = "BookingKioskPro.apk";

        PackageManager pm = _context.getPackageManager();
        String packageName = _context.getPackageName();
        int versionCode;
        try {
            PackageInfo info = pm.getPackageInfo(packageName, PackageManager.GET_PERMISSIONS);
            versionCode = info.versionCode;
        } catch (Exception e) {
            // With a failed package lookup the installed version is 0, so any positive online
            // version counts as newer.
            versionCode = 0;
        }

        _installedVersion = versionCode;
    }

    /**
     * Does network and file I/O and must run off the main thread, as checkForUpdate does. It
     * returns true only when the whole APK was written.
     */
    public boolean download(boolean updateForced, boolean updateOffline, boolean isBeta) {
        boolean hasUpdate = false;

        // On API 29 and later, if both storage permissions are missing it requests them and
        // returns false, which the caller treats as no update.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            if (ContextCompat.checkSelfPermission(_context,
                    Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED &&
                    ContextCompat.checkSelfPermission(_context,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(_gogetMain,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE}, 1);

                ActivityCompat.requestPermissions(_gogetMain,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
                return false;
            }
        }
        String sdcard;
        // API 29 and later use the app-specific downloads folder, otherwise the root of external
        // storage; doUpdate makes the same choice to find the file.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            File downloadsFolder = _context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
            sdcard = downloadsFolder.toString();
        } else {
            sdcard = Environment.getExternalStorageDirectory().getAbsolutePath();
        }
        String path = getBaseUrl(isBeta ? BETA_URL : RELEASE_URL) + _versionFile;
        String fileURL = getBaseUrl(isBeta ? BETA_URL : RELEASE_URL) + _appFile;

        String text = HTTPUtils.doHTTP(path);
        // The version file body must be a plain integer; anything else throws
        // NumberFormatException, which checkForUpdate catches and turns into NO_UPDATE.
        _onlineVersion = Integer.parseInt(text);

        _gogetMain.addMessage("GoGetUpdater: download: OnlineVersion: " + _onlineVersion + " - InstalledVersion: " + _installedVersion +
                " -  ForceUpdate: " + updateForced + " - Beta: " + isBeta + " - URL: " + fileURL);
        // A forced update downloads even when the online version is not newer.
        if ((updateForced || _onlineVersion > _installedVersion)) {
            try {
                URL url = new URL(fileURL);
                HttpURLConnection c = (HttpURLConnection) url.openConnection();
                c.setRequestMethod("GET");
                c.setDoOutput(true);
                c.connect();

                // Writes to a fixed file name, replacing any APK left from an earlier download.
                FileOutputStream fos = new FileOutputStream(new File(sdcard, _appFile));

                InputStream in = c.getInputStream();
                byte[] byteBuffer = new byte[1024];
                int l;
                // Copies in 1 KB chunks until read returns -1 at end of stream.
                while ((l = in.read(byteBuffer)) > 0) {
                    fos.write(byteBuffer, 0, l);
                }
                fos.close();
                _gogetMain.addMessage("GoGetUpdater: download: Downloaded!");
                // A forced download records installed + 1 so hasUpdate still returns true. For
                // example, installed 41 with online 40 stores 42, and 42 > 41.
                _prefs.edit().putInt(_context.getString(R.string.rd4_update_downloaded_version),
                        (updateForced ? _installedVersion + 1 : _onlineVersion)).apply();
                hasUpdate = true;
            } catch (Exception e) {
                InformationHandler.logException(_context, TAG, "download", e);
                // A failed download stores 0, so hasUpdate reports false until a later download
                // succeeds.
                _prefs.edit().putInt(_context.getString(R.string.rd4_update_downloaded_version), 0).apply();

                Activity activity = _weakActivity.get();
                if (activity != null) {
                    ((ILoggingActivity) activity).addMessage(TAG, e);
                }
            }
        }

        return hasUpdate;
    }

    private String getBaseUrl(int type) {
        String url = null;

        Activity activity = _weakActivity.get();
        if (activity != null && ((GoGetActivity) activity).isStrictOfflineMode()) {
            String hostname = _prefs.getString(_context.getString(R.string.config_offline_hostname), null);
            if (hostname != null) {
                url = String.format("http://%s:8080/", hostname);
            }
        }

        if (url == null) {
            if (type != RELEASE_URL) {
                url = ("https://www.vendor-downloads.example/download/beta/");
            } else {
                url = ("https://www.vendor-downloads.example/download/");
            }
        }

        return url;
    }

    /**
     * A call made while a check is already running is ignored.
     */
    public void checkForUpdate(boolean updateForced, boolean updateOffline, boolean isBeta) {
        if (!_isRunning) {
            _isRunning = true;
            _trd = new Thread(new Runnable() {
                @Override
                public void run() {
                    Looper.prepare();
                    try {
                        boolean hasUpdate = download(updateForced, updateOffline, isBeta);
                        _gogetMain.addMessage("GoGetUpdater: checkForUpdate: newVersion: " + hasUpdate);
                        // handler was created with the no-argument constructor, so it belongs to
                        // the looper of the thread that built this updater, and messages are
                        // handled there.
                        handler.sendEmptyMessage(hasUpdate ? HAS_UPDATE : NO_UPDATE);
                    } catch (Exception e) {
                        InformationHandler.logException(_context, TAG, "checkForUpdate", e);
                        handler.sendEmptyMessage(NO_UPDATE);
                    }
                    // Reset only when run() reaches its end; a Throwable that is not an Exception
                    // goes to the uncaught handler below and skips this line.
                    _isRunning = false;
                }
            });
            _trd.setUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {

                @Override
                public void uncaughtException(Thread thread, Throwable ex) {
                    InformationHandler.logException(_context, TAG, "checkForUpdate", ex);
                }
            });
            _trd.start();
        }
    }

    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            _gogetMain.addMessage("GoGetUpdater: handler: trigger: " + msg.what);
            triggerChanged();
        }
    };

    /**
     * A freshly installed APK reports the stored version as its own versionCode, so the comparison
     * then returns false.
     */
    public boolean hasUpdate() {
        _downloadeVersion = PreferenceWrapper.getInt(_prefs, _context.getString(R.string.rd4_update_downloaded_version), 0);
        if (_downloadeVersion == 0) {
            _prefs.edit().putInt(_context.getString(R.string.rd4_update_downloaded_version), 0).apply();
        }

        return _downloadeVersion > _installedVersion;
    }

    boolean isAllowed = false;

    /**
     * Clears the stored version first, so hasUpdate is false afterwards even if the install does
     * not complete. Rooted devices try a shell install. On the GgOne model it runs only pm install
     * without su; otherwise it runs pm install and then starts the first exported activity. If the
     * device is not rooted or the shell call throws, the system installer is used instead.
     */
    public void doUpdate() {
        _gogetMain.addMessage("GoGetUpdater: doUpdate: Start");
        if (!_isUpdating) {
            boolean updated = false;
            boolean ggOne = LedUtilsGgOne.isCurrentModel();
            boolean suAvailable = !ggOne;

            _prefs.edit().putInt(_context.getString(R.string.rd4_update_downloaded_version), 0).apply();
            _isUpdating = true;
            if (RootUtil.isRooted()) {
                _gogetMain.addMessage("GoGetUpdater: doUpdate: Root Updating Started: With SU: " + suAvailable);

                String sdcard = android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                        ? _context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS).toString()
                        : Environment.getExternalStorageDirectory().getAbsolutePath();
                _gogetMain.addMessage("GoGetUpdater: doUpdate: Path: " + sdcard + "/" + _appFile);

                // The -r flag reinstalls over the existing package and keeps its data; the second
                // command relaunches the app, since installing replaces the running process.
                Command command = new Command(0,
                        "pm install -r " + sdcard + "/" + _appFile, "am start -n " + _context.getPackageName() + "/" + getMainActivity());

                if (!suAvailable) {
                    command = new Command(0,
                            "pm install -r " + sdcard + "/" + _appFile);
                }

                try {
                    _gogetMain.addMessage("GoGetUpdater: doUpdate: Update command: " + command.getCommand());
                    // updated becomes true once add returns without throwing; the result of the
                    // install itself is not checked here.
                    RootShell.getShell(suAvailable).add(command);
                    updated = true;
                    _gogetMain.addMessage("GoGetUpdater: doUpdate: Root Updating Done");
                } catch (Exception e) {
                    InformationHandler.logException(_context, TAG, "doUpdate", e);
                }

            }
            if (!updated) {
                _gogetMain.addMessage("GoGetUpdater: doUpdate: Non Root Updating Start");

                String sdcard;
                if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    File downloadsFolder = _context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
                    sdcard = downloadsFolder.toString();
                    // API 29 and later go through installApplication, which exposes the file
                    // through a FileProvider content URI.
                    installApplication(_context, sdcard + "/" + _appFile);
                } else {
                    sdcard = Environment.getExternalStorageDirectory().getAbsolutePath();
                    sdcard = sdcard + "/" + _appFile;
                    Intent intent;

                    intent = new Intent(Intent.ACTION_VIEW);
                    intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    // The second setFlags replaces the first, so the intent carries only
                    // FLAG_ACTIVITY_NEW_TASK, which is needed to start an activity from an
                    // application context.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.setDataAndType(Uri.fromFile(new File(sdcard)), "application/vnd.android.package-archive");
                    _context.startActivity(intent);
                }
            }
            // Both force flags are cleared whichever install path ran and whether or not it
            // succeeded.
            _prefs.edit().putBoolean(_context.getString(R.string.rd4_update_force), false).apply();
            _prefs.edit().putBoolean(_context.getString(R.string.rd4_update_force_running), false).apply();
        }
    }

    public boolean isRunning() {
        return _isRunning;
    }

    public boolean isUpdating() {
        return _isUpdating;
    }

    public void stopUpdater() {
        _trd = null;
    }

    /**
     * Returns the first exported activity in the array the package manager reports, or an empty
     * string if none is found or the lookup fails.
     */
    private String getMainActivity() {
        String result = "";
        PackageManager pm = _context.getPackageManager();
        String packageName = _context.getPackageName();
        try {
            PackageInfo packageInfo = pm.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
            ActivityInfo[] activityInfo = packageInfo.activities;
            for (ActivityInfo info : activityInfo) {
                if (info.exported) {
                    result = info.name;
                    break;
                }
            }
        } catch (Throwable t) {
            InformationHandler.logException(_context, TAG, "getMainActivity", t);
        }

        return result;
    }

    /**
     * Suppresses observer notifications while a check thread is running or once an install has
     * started.
     */
    @Override
    public void triggerChanged() {
        if (!_isRunning && !_isUpdating) {
            super.triggerChanged();
        }
    }

    /**
     * FLAG_GRANT_READ_URI_PERMISSION lets the installer read the content URI; if no activity can
     * handle the intent, the error is only logged.
     */
    public void installApplication(Context context, String fileName) {
        Intent promptInstall = new Intent(Intent.ACTION_VIEW).setDataAndType(uriFromFile(context, new File(fileName)),
                "application/vnd.android.package-archive");
        promptInstall.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        promptInstall.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try {
            context.startActivity(promptInstall);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
            Log.e("TAG", "Error in opening the file!");
        }
    }

    private Uri uriFromFile(Context context, File file) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return FileProvider.getUriForFile(_gogetMain.getApplicationContext(), _context.getPackageName() + ".provider", file);
        } else {
            return Uri.fromFile(file);
        }
    }
}
