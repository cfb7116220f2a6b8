/*
 * Stand-in for the RootShell library (com.stericson.RootShell), outside code that no package
 * registry serves. It stands for a device's root shell but never runs a command on this machine:
 * root is reported unavailable unless a test turns it on, and each command added to a shell is
 * handed back to its callbacks as failed.
 */
package com.stericson.RootShell.goget;

import com.stericson.RootShell.execution.Command;

public class SystemUITols {

    /**
     * The commands that turn the system UI (status and navigation bars) back on.
     */
    public static Command enable() {
        return new Command(0, "pm enable com.android.systemui", "am startservice -n com.android.systemui/.SystemUIService");
    }

    /**
     * The command that shows the status bar again where it was hidden by the immersive policy.
     */
    public static Command enableStatusbar() {
        return new Command(0, "settings put global policy_control null");
    }
}
