/*
 * Stand-in for the RootShell library (com.stericson.RootShell), outside code that no package
 * registry serves. It stands for a device's root shell but never runs a command on this machine:
 * root is reported unavailable unless a test turns it on, and each command added to a shell is
 * handed back to its callbacks as failed.
 */
package com.stericson.RootShell.execution;

import android.util.Log;

public class Shell {
    private static final String TAG = "Shell";

    // Exit code given to every command: it was never run.
    private static final int EXIT_NOT_RUN = -1;

    private final boolean _root;

    public Shell(boolean root) {
        this._root = root;
    }

    /**
     * Takes the command and, with no device shell here to run it, completes it at once as failed.
     */
    public Command add(Command command) {
        Log.w(TAG, "add: not run (" + (_root ? "su" : "sh") + "): " + command.getCommand());
        command.commandCompleted(command._id, EXIT_NOT_RUN);
        return command;
    }
}
