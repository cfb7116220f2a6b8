/*
 * Sets the LED bar colour by writing red, green and blue brightness values to sysfs files through
 * a root shell. setColor stores the colour for refresh and builds the chain of echo commands,
 * while turnOff forces all three channels to 0. Each write runs on its own thread, and a failure
 * to reach the shell sets the error flag and is logged. _hasLed starts true without any probe.
 */
package com.ixberio.roomdisplay.v4.library.led;

import android.graphics.Color;
import android.os.Build;
import android.os.Looper;

import com.ixberio.roomdisplay.v4.library.information.InformationHandler;
import com.stericson.RootShell.RootShell;
import com.stericson.RootShell.execution.Command;

public class LedUtilsSignBoardIO implements ILedUtils {
    private static final String TAG = "LedUtilsSignBoardIO";

    private int _lastColor;
    private boolean _hasLed = true;
    private boolean _hasError;

    public static boolean isCurrentModel() {
        String brand = Build.BRAND;
        String manufacturer = Build.MANUFACTURER;
        String device = Build.DEVICE;
        // Matches only when brand, manufacturer and device are XDS-1078, iadea and XDS-1078. These
        // same values also satisfy LedUtilsSignBoard.isCurrentModel.
        return (brand.equals("XDS-1078") && manufacturer.equals("iadea") && device.equals("XDS-1078"));
    }

    public void init() {
        _hasError = false;
    }

    /**
     * Red is 15/0/0, green 0/15/0 and yellow 15/15/0 across red/green/blue. Any other colour
     * writes zeros only when force is true, so setColor with another value issues no echo
     * commands.
     */
    private void setLedBarsColor(int color, boolean force) {
        String command = "";
        if(color == Color.RED) {
            command = "echo 15 >> /sys/devices/platform/leds-bar/leds/red/brightness && echo 0 >> /sys/devices/platform/leds-bar/leds/green/brightness && echo 0 >> /sys/devices/platform/leds-bar/leds/blue/brightness";
        } else if(color == Color.GREEN) {
            command = "echo 0 >> /sys/devices/platform/leds-bar/leds/red/brightness && echo 15 >> /sys/devices/platform/leds-bar/leds/green/brightness && echo 0 >> /sys/devices/platform/leds-bar/leds/blue/brightness";
        } else if(color == Color.YELLOW) {
            command = "echo 15 >> /sys/devices/platform/leds-bar/leds/red/brightness && echo 15 >> /sys/devices/platform/leds-bar/leds/green/brightness && echo 0 >> /sys/devices/platform/leds-bar/leds/blue/brightness";
        } else if(force) {
            command = "echo 0 >> /sys/devices/platform/leds-bar/leds/red/brightness && echo 0 >> /sys/devices/platform/leds-bar/leds/green/brightness && echo 0 >> /sys/devices/platform/leds-bar/leds/blue/brightness";
        }

        writeFileRoot(command);
    }

    private void writeFileRoot(final String writeResult) {
        Thread runTest = new Thread(new Runnable() {
            public void run() {
                Looper.prepare();
                // The command is queued on the root shell returned by RootShell.getShell(true). An
                // exception while getting the shell or adding the command is caught below.
                final Command writeData = new Command(0, writeResult);
                try {
                    RootShell.getShell(true).add(writeData);
                } catch (Exception e) {
                    _hasError = true;
                    InformationHandler.logException(null, TAG, "writeFileRoot", e);
                }
            }
        });
        // Logs anything that escapes run, such as an Error, which the catch above does not handle.
        runTest.setUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread t, Throwable e) {
                InformationHandler.logException(null, TAG, "writeFileRoot", e);
            }
        });
        runTest.start();
    }

    public boolean hasLed() {
        return _hasLed;
    }
    public boolean hasError() { return _hasError; }
    public String getUnitBrand() {
        return "iadeaIO";
    }

    public void refresh() {
        setColor(_lastColor);
    }

    public void turnOff() {
        setLedBarsColor(Color.BLACK, true);
    }

    public void setColor(int color) {
        _lastColor = color;
        setLedBarsColor(color, false);
    }
}
