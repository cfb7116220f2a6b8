/*
 * Shows the room's current state: the event fragment inflates its layout, grabs the hosting
 * MainV4Activity, and asks it to fire the clock observable so the display refreshes. loadViews
 * binds the view fields inherited from EventsLogic and sets their starting visibility. Only the
 * loading panel is shown at first, while the event, free and current panels are hidden.
 */
package com.ixberio.roomdisplay.v4.library.events;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixberio.roomdisplay.v4.library.main.MainV4Activity;
import com.ixberio.roomdisplay.v4.library.warning.WarningEvent;
import com.ixberio.v4.library.R;

import java.util.Observer;

public class EventsFragment extends EventsLogic implements Observer {
	
	private MainV4Activity _main;

	@Override
	public View onCreateView(LayoutInflater layoutInflater, ViewGroup container, Bundle savedInstanceState) {
		
		// attachToRoot is false because the fragment manager attaches the returned view itself;
		// the view is also kept in _view for loadViews.
		_view = layoutInflater.inflate(R.layout.v4_events_fragment, container, false);
		return _view;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Not retained, so the fragment is rebuilt with its activity after a configuration change
		// and _main is looked up again.
		this.setRetainInstance(false);
		// The host must be a MainV4Activity, or this cast throws ClassCastException.
		_main = (MainV4Activity)getActivity();
		
		_main.addLog("EventsFragment: onActivityCreated: start");
		
		// Firing the clock observable makes listeners redraw right after the fragment is ready.
		_main.triggerClockObservable("_stateObservable: onActivityCreated");
		_main.addLog("EventsFragment: onActivityCreated: done");
	}
	
	@Override 
	protected void loadViews() {
		_batteryView = (TextView) _view.findViewById(R.id.v4_events_text_battery_level);
		_roomNameView = (TextView) _view.findViewById(R.id.v4_events_textview_roomname);
		
		_eventOrgView = (TextView) _view.findViewById(R.id.v4_events_textview_event_organiser);
		_eventTimeView = (TextView) _view.findViewById(R.id.v4_events_textview_event_time);
		_eventTitleView = (TextView) _view.findViewById(R.id.v4_events_textview_event_title);;
		
		_loadingView = (LinearLayout) _view.findViewById(R.id.v4_events_layout_loading);
		// Starts in the loading state; the event, free and current layouts stay GONE until data
		// arrives.
		_loadingView.setVisibility(View.VISIBLE);
		_eventsView = (LinearLayout) _view.findViewById(R.id.v4_events_layout_events);
		_eventsView.setVisibility(View.GONE);
		_freeView = (LinearLayout) _view.findViewById(R.id.v4_events_layout_free);
		_freeView.setVisibility(View.GONE);
		_currentView = (LinearLayout) _view.findViewById(R.id.v4_events_layout_current);
		_currentView.setVisibility(View.GONE);
		
		_nextView = (LinearLayout) _view.findViewById(R.id.v4_events_layout_next);
		// INVISIBLE rather than GONE keeps the next-event block's space in the layout so the
		// screen does not shift when it appears.
		_nextView.setVisibility(View.INVISIBLE);
		_eventNextTitleView = (TextView) _view.findViewById(R.id.v4_events_textview_next_event_title);
		_eventNextView = (TextView) _view.findViewById(R.id.v4_events_textview_next_event);
		_eventNextTimeView = (TextView) _view.findViewById(R.id.v4_events_textview_next_event_time);
		
		_eventsMainView = (LinearLayout) _view.findViewById(R.id.v4_events_layout_main);

		// Pending Views
		_pendingView = (FrameLayout) _view.findViewById(R.id.v4_events_layout_pending);
		_pendingConfirmView = (LinearLayout) _view.findViewById(R.id.v4_events_layout_pending_confirm);
		_pendingTimeView = (TextView) _view.findViewById(R.id.v4_events_text_pending_time);
		_pendingMeetingView = (TextView) _view.findViewById(R.id.v4_events_text_pending_meeting);
		_pendingMeetingTimeView = (TextView) _view.findViewById(R.id.v4_events_text_pending_meeting_time);
		
		// Click
		_quickbookIconView = (LinearLayout) _view.findViewById(R.id.v4_events_layout_quickbook);
		_quickbookIconEventView = (LinearLayout) _view.findViewById(R.id.v4_events_layout_event_quickbook);
		_viewCalendarIconView = (LinearLayout) _view.findViewById(R.id.v4_events_layout_view_calendar);
		
		// Version
		_versionView =  (FrameLayout) _view.findViewById(R.id.v4_events_layout_rd_version);
		_versionTextView = (TextView) _view.findViewById(R.id.v4_events_text_rd_version);
	}
	
	private void disableAvailableActions() {
		
		_quickbookIconView.setOnClickListener(null);
		_quickbookIconEventView.setOnClickListener(null);
		_currentView.setOnClickListener(null);
		_viewCalendarIconView.setOnClickListener(null);
		
	}

    /**
     * Stores the warning event in the field inherited from EventsLogic, replacing any earlier one.
     */
    public void registerWarningEvent(WarningEvent event) {
        _warningEvent = event;
    }

}
