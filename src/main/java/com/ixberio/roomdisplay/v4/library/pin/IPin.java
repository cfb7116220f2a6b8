/*
 * Contract for per-event pin storage. It is implemented by a SQLite store that keeps hashed pins
 * and by a helper that keeps the pin on the event object, and PinFragment consults both when
 * authenticating.
 */
package com.ixberio.roomdisplay.v4.library.pin;

import com.ixberio.roomdisplay.v4.library.calendar.CalendarEvent;

public interface IPin {

	/**
	 * Returns if the the pin is null
	 * @param event
	 * @return
	 */
	boolean isPinNull(CalendarEvent event);

	/**
	 * Checks to see if the pin is stored to the specified event
	 * @param event
	 * @param aPin
	 * @return
	 */
	boolean checkPin(CalendarEvent event, String aPin);

	/**
	 * Returns if the event has a pin number
	 * @param event
	 * @return
	 */
	boolean hasPin(CalendarEvent event);

	/**
	 * Returns if the pin was successfully added to database
	 * @param event
	 * @param aPin
	 * @return
	 */
	long insertPin(CalendarEvent event, String aPin);
	
}
