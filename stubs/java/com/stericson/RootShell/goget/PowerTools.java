/*
 * Stand-in for the RootShell library (com.stericson.RootShell), outside code that no package
 * registry serves. It stands for a device's root shell but never runs a command on this machine:
 * root is reported unavailable unless a test turns it on, and each command added to a shell is
 * handed back to its callbacks as failed.
 */
package com.stericson.RootShell.goget;

import com.stericson.RootShell.execution.Command;

public class PowerTools {

    /**
     * The command that reboots the device; it runs only once added to a shell.
     */
    public static Command reboot() {
        return new Command(0, "reboot");
    }
}
