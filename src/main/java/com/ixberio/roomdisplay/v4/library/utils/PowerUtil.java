/*
 * Keeps the last battery reading of the application context in fields. Each setBatteryInfo call
 * refreshes them, and getBatteryInfo reads them. With tracking on, an unplugged reading sets
 * _powerDropped, and the next plugged reading moves it to _rebootPending, which
 * rebootFromPowerDrop reads and clears. A drop is seen only if a poll lands while power is out.
 */
package com.ixberio.roomdisplay.v4.library.utils;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;

import com.ixberio.roomdisplay.v4.library.information.InformationHandler;

/**
 * Reads the battery level and whether external power is plugged in. With power tracking on, a
 * loss of external power followed by its return is remembered until rebootFromPowerDrop asks.
 */
public class PowerUtil {

    private static final String TAG = "PowerUtil";

    private Context _context;
    private int _level = -1;
    private boolean _plugged;
    private boolean _powerDropped;
    private boolean _rebootPending;

    public PowerUtil(Context context) {
        // Keeping the application context stops this object from holding an activity alive.
        _context = context.getApplicationContext();
    }

    /**
     * Reads the battery state from the sticky battery broadcast.
     *
     * @param trackPower If a power loss and return should be tracked.
     */
    public void setBatteryInfo(boolean trackPower) {
        try {
            // A null receiver only returns the last sticky broadcast; nothing is registered.
            Intent battery = _context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));

            if (battery == null)
                return;

            int level = battery.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
            int scale = battery.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
            // Level is scaled to a percentage, rounded down. For example, level 17 of scale 20
            // gives 17 * 100 / 20 = 85. Missing extras give -1, shown as unknown.
            _level = (level >= 0 && scale > 0) ? level * 100 / scale : -1;
            // Any plug type counts as plugged; 0 means running on battery.
            _plugged = battery.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0) != 0;

            if (trackPower) {
                if (!_plugged) {
                    _powerDropped = true;
                } else if (_powerDropped) {
                    _powerDropped = false;
                    _rebootPending = true;
                }
            }
        } catch (Throwable t) {
            InformationHandler.logException(null, TAG, "setBatteryInfo", t);
        }
    }

    /**
     * Gets the last read level and power state, for example "85% (plugged)".
     */
    public String getBatteryInfo() {
        if (_level < 0)
            return "unknown";

        return _level + "%" + (_plugged ? " (plugged)" : " (unplugged)");
    }

    /**
     * Gets if external power came back after a loss since the last call; true only once per return.
     */
    public boolean rebootFromPowerDrop() {
        boolean reboot = _rebootPending;
        _rebootPending = false;
        return reboot;
    }
}
