/*
 * Stand-in for the RootShell library (com.stericson.RootShell), outside code that no package
 * registry serves. It stands for a device's root shell but never runs a command on this machine:
 * root is reported unavailable unless a test turns it on, and each command added to a shell is
 * handed back to its callbacks as failed.
 */
package com.stericson.RootShell.execution;

public class Command {
    final int _id;
    private final String[] _commands;

    public Command(int id, String... command) {
        this._id = id;
        this._commands = command;
    }

    /**
     * The shell text: each command on its own line.
     */
    public String getCommand() {
        StringBuilder sb = new StringBuilder();
        for (String command : _commands) {
            sb.append(command).append('\n');
        }
        return sb.toString();
    }

    /**
     * Callback: the command has ended with the given exit code.
     */
    public void commandCompleted(int id, int exitcode) {
    }
}
