/*
 * Callback that receives the ID assigned to a newly added calendar event.
 */
package com.ixberio.roomdisplay.v4.library.events;

public interface IAddEventListener {
	void onEventAdded(String eventId);
}
