/*
 * Holds one network executor that is created with the object and returned by getNetwork, so every
 * task given to the same instance shares its one thread.
 */
package com.ixberio.roomdisplay.v4.library.utils;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * Runs network work off the main thread. The network executor has a single thread, so tasks run
 * one after another in the order they were queued: a connection opened by one task exists before
 * the writes queued after it.
 */
public class AppExecutors {

    private final Executor _network;

    public AppExecutors() {
        _network = Executors.newSingleThreadExecutor();
    }

    public Executor getNetwork() {
        return _network;
    }
}
