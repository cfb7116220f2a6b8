/*
 * Gathers device and OS details as display strings, switches StrictMode policies, mutes audio
 * streams based on a stored preference, shows or hides the soft keyboard and creates wake locks.
 * The total-memory text is read once from the kernel memory file and cached in a static field, so
 * later calls return the same string. Failures in memory reading, muting and wake lock creation
 * are passed to InformationHandler rather than thrown.
 */
package com.ixberio.roomdisplay.v4.library.utils;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Point;
import android.media.AudioManager;
import android.os.Build;
import android.os.Debug;
import android.os.PowerManager;
import android.os.StrictMode;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.ixberio.roomdisplay.v4.library.information.InformationHandler;
import com.ixberio.roomdisplay.v4.library.interfaces.ILoggingActivity;
import com.ixberio.roomdisplay.v4.library.settings.PreferenceWrapper;
import com.ixberio.v4.library.R;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SystemUtils {

	private static final String TAG = "SystemUtils";

	/**
	 * Cache for getDeviceTotalMemory; once set, even to a fallback text built after an error, it
	 * is returned on every later call.
	 */
	private static String memory;

	/**
	 * Gets the device information.
	 */
	public static String getDeviceInformation() {
		return String.format("Brand: %s\nManufacturer: %s\nDevice: %s\nModel: %s", Build.BRAND, Build.MANUFACTURER, Build.DEVICE, Build.MODEL);
	}

	/**
	 * Reads the total memory from /proc/meminfo and caches the formatted result.
	 */
	public static String getDeviceTotalMemory() {
		if (memory != null && !memory.equals(""))
			return memory;

		RandomAccessFile reader = null;
		// holds the last line read, and the amount once a match is found
		String load = "";
		try {
			reader = new RandomAccessFile("/proc/meminfo", "r");

			// For a line such as "MemTotal:  2048000 kB", group 1 is "2048000" and group 2 is
			// "kB", giving "Total Memory: 2048000 kB".
			Pattern pat = Pattern.compile("MemTotal:\\s*(\\d+)\\s?(\\w+)");

			String unit = "";
			while ((load = reader.readLine()) != null) {
				Matcher m = pat.matcher(load);
				if (m.find()) {
					load = m.group(1);
					unit = m.group(2);
					break;
				}
			}

			// The unit is empty only when no line matched; load is then null, since the loop ended
			// on readLine returning null.
			if (StringUtils.isEmpty(unit)) {
				return SystemUtils.memory = "Total Memory: " + FileUtils.getSuffixForFilesize(load);
			}
			
			return (memory = formatMemorySize(load, unit));

		} catch (Throwable throwable) {
			InformationHandler.logException(null, TAG, "getDeviceTotalMemory", throwable);

		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException e1) {
					e1.printStackTrace();
				}
			}
		}

		// Reached only after an exception; load holds the matched amount or the last line read,
		// which may be null, and "B" is used as the unit.
		return memory = formatMemorySize(load, "B");
	}

	private static String formatMemorySize(String load, String sufix) {
		return String.format("Total Memory: %s %s", load, sufix);
	}

	public static String getOSInformation() {
		return "Android Version: " + Build.VERSION.RELEASE + "\nAndroid Api Level: " + Build.VERSION.SDK_INT + "\nAndroid Kernel Version: " + System.getProperty("os.version") + "(" + Build.VERSION.INCREMENTAL + ")";
	}

	public static String getScreenInformation(Context context) {
		int deviceOrientation = ScreenUtils.getDeviceOrientation(context);
		Point size = ScreenUtils.getRealScreenSize(context);

		// Any orientation value other than portrait, including undefined, is reported as
		// Landscape.
		return String.format("Screen inch: %.2f\nScreen size: %dx%d\nScreen orientation: %s\n", ScreenUtils.getScreenInch(context), size.x, size.y, deviceOrientation == Configuration.ORIENTATION_PORTRAIT ? "Portrait" : "Landscape");
	}

	public static String getTest() {
		// Fills the memory details of the current process and returns their toString form.
		Debug.MemoryInfo memoryInfo = new Debug.MemoryInfo();
		Debug.getMemoryInfo(memoryInfo);

		return memoryInfo.toString();
	}

	@SuppressLint("NewApi")
	public static void disableStrictMode() {
		StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder().permitAll().build());
		// The VM policy enables no detections, so it only sets logging as the penalty.
		StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().penaltyLog().build());
	}

	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	public static void enableStrictModeDevelopment() {
		StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder().detectNetwork().penaltyLog().build());

		// detectLeakedRegistrationObjects needs API 16 (Jelly Bean), so older devices get the same
		// policy without it.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().detectLeakedSqlLiteObjects().detectLeakedClosableObjects().detectActivityLeaks().detectLeakedRegistrationObjects().penaltyLog().build());

		} else {
			StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().detectLeakedSqlLiteObjects().detectLeakedClosableObjects().detectActivityLeaks().penaltyLog().build());
		}
	}

	@SuppressWarnings("deprecation")
	public static void muteDevice(SharedPreferences sharedPrefs, Context context) {
		try {
			
			// Mutes only when the stored preference is true; a missing preference counts as false
			// and nothing is changed.
			if (PreferenceWrapper.getBoolean(sharedPrefs, context.getString(R.string.rd4_mute_device), false)) {
				if (context instanceof ILoggingActivity) {
					((ILoggingActivity) context).addMessage("DeviceUtils: muteDevice: muted");
				} else {
					Log.i("DeviceUtils", "muteDevice: muted");
				}

				AudioManager amanager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

				// ADJUST_MUTE exists from API 23; older versions use setStreamMute instead, and
				// both branches mute the same five streams.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
					amanager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_MUTE, 0);
					amanager.adjustStreamVolume(AudioManager.STREAM_NOTIFICATION, AudioManager.ADJUST_MUTE, 0);
					amanager.adjustStreamVolume(AudioManager.STREAM_ALARM, AudioManager.ADJUST_MUTE, 0);
					amanager.adjustStreamVolume(AudioManager.STREAM_RING, AudioManager.ADJUST_MUTE, 0);
					amanager.adjustStreamVolume(AudioManager.STREAM_SYSTEM, AudioManager.ADJUST_MUTE, 0);
				} else {
					amanager.setStreamMute(AudioManager.STREAM_MUSIC, true);
					amanager.setStreamMute(AudioManager.STREAM_NOTIFICATION, true);
					amanager.setStreamMute(AudioManager.STREAM_ALARM, true);
					amanager.setStreamMute(AudioManager.STREAM_RING, true);
					amanager.setStreamMute(AudioManager.STREAM_SYSTEM, true);
				}
			}

		} catch (Throwable mainThrowable) {
			InformationHandler.logException(context, TAG, "muteDevice", mainThrowable);
			
		}
	}
	
	public static void hideKeyboard(Activity activity) {
		InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
		// Uses the window token of the activity's content view, so the activity must already have
		// a content view attached.
		View view = activity.findViewById(android.R.id.content);
		imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
	}
	
	public static void showKeyboard(Activity activity) {
		InputMethodManager imm = (InputMethodManager)activity.getSystemService(Context.INPUT_METHOD_SERVICE); 
		// toggleSoftInput flips the current keyboard state, so a keyboard that is already visible
		// is hidden by this call.
		imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
	}
	
	@SuppressWarnings("deprecation")
	public static PowerManager.WakeLock getWakeLock(Context context) {
		PowerManager.WakeLock result = null;
		
		try {
			PowerManager pm = (PowerManager)context.getSystemService(Context.POWER_SERVICE);
			// From API 17 a partial lock that keeps only the CPU running is created; earlier
			// versions get a full lock that also keeps the screen bright. The lock is not acquired
			// here, and null is returned if creation fails.
			result = Build.VERSION.SDK_INT >= 17 ?
					pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "GoGetWakeLock") : 
						pm.newWakeLock(PowerManager.FULL_WAKE_LOCK, "GoGetWakeLock");
			
		} catch (Exception e) {
			
			InformationHandler.logException(context, TAG, "getWakeLock", e);
		}
		
		return result;
	}
}
