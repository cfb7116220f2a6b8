/*
 * Callback for a finished PIN entry, given the entered PIN and a result flag.
 */
package com.ixberio.roomdisplay.v4.library.interfaces;

public interface IPinEventListener {
	public void onPinFinished(String pinEntered, boolean result);
}
