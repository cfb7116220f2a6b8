/*
 * Implements IPin with the pin kept on the CalendarEvent itself, so nothing is hashed or persisted
 * here.
 */
package com.ixberio.roomdisplay.v4.library.pin;

import com.ixberio.roomdisplay.v4.library.calendar.CalendarEvent;

public class PinPropertyHelper implements IPin {

	@Override
	public boolean isPinNull(CalendarEvent event) {
		return event.getPin().equals("");
	}

	@Override
	public boolean checkPin(CalendarEvent event, String aPin) {
		
		// Events whose source is "exchange" never match, whatever pin is entered.
		if(event.getSource().equals("exchange"))
			return false;
		
		return event.getPin().equals(aPin);
	}

	@Override
	public boolean hasPin(CalendarEvent event) {
		return false;
	}

	@Override
	public long insertPin(CalendarEvent event, String aPin) {
		event.setPin(aPin);
		// Always reports 1, since setting the field on the event has no failure path here.
		return 1;
	}

}
