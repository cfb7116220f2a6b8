/*
 * Hooks the v6 free-slot page into the v4 calendar day page through a factory method that returns
 * a new instance on each call.
 */
package com.ixberio.roomdisplay.v6.library.menu.calendar;

import androidx.fragment.app.Fragment;

import com.ixberio.roomdisplay.v4.library.menu.calendar.MenuCalendarDayFragment;

/**
 * Calendar day page whose only change is that a free slot opens an Rd6CalendarEventFreeFragment.
 */
public class RD6MenuCalendarDayFragment extends MenuCalendarDayFragment {

	@Override
	protected Fragment getCalendarEventFreeFragment() {
		return new Rd6CalendarEventFreeFragment();
	}
}
