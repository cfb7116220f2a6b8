/*
 * Stand-in for the RootShell library (com.stericson.RootShell), outside code that no package
 * registry serves. It stands for a device's root shell but never runs a command on this machine:
 * root is reported unavailable unless a test turns it on, and each command added to a shell is
 * handed back to its callbacks as failed.
 */
package com.stericson.RootShell;

import com.stericson.RootShell.exceptions.RootDeniedException;
import com.stericson.RootShell.execution.Shell;

public class RootShell {
    private static boolean _rootAvailable = false;

    /**
     * For tests: whether su access is granted. Off by default.
     */
    public static void setRootAvailable(boolean rootAvailable) {
        _rootAvailable = rootAvailable;
    }

    /**
     * A root shell (su) or a normal one (sh); asking for root without access is refused.
     */
    public static Shell getShell(boolean root) throws RootDeniedException {
        // The flag decides here; the real library throws only when su on the device denies.
        if (root && !_rootAvailable) {
            throw new RootDeniedException("Root Access Denied");
        }
        return new Shell(root);
    }
}
