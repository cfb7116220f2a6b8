/*
 * Stand-in for the RootShell library (com.stericson.RootShell), outside code that no package
 * registry serves. It stands for a device's root shell but never runs a command on this machine:
 * root is reported unavailable unless a test turns it on, and each command added to a shell is
 * handed back to its callbacks as failed.
 */
package com.stericson.RootShell.goget;

import com.stericson.RootShell.execution.Command;

import java.util.ArrayList;
import java.util.List;

public class LauncherTools {

    /**
     * The commands that enable the stock launchers again: Launcher3 on every device, and the
     * older stock launcher as well on devices other than the GgOne.
     */
    public static List<Command> enableList(boolean ggOne) {
        List<Command> commands = new ArrayList<>();
        commands.add(new Command(0, "pm enable com.android.launcher3"));
        if (!ggOne) {
            commands.add(new Command(0, "pm enable com.android.launcher"));
        }
        return commands;
    }
}
