/*
 * Shows an edit menu for the room's current calendar event, or for the first listed event if none
 * is current, and offers delete, end-early and extend actions. onCreateView inflates the layout
 * and caches its views. onActivityCreated then builds obscured preferences, calls loadSettings to
 * read display and action flags, and calls setupEvent to fill the meeting or no-meeting layout.
 * Only when an event exists does it wire each enabled action row to push a MenuEditActionFragment.
 * Settings must load before setupEvent, because setupEvent reads the focus and visibility flags.
 */
package com.ixberio.roomdisplay.v4.library.menu.edit;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.ixberio.roomdisplay.v4.library.calendar.CalendarEvent;
import com.ixberio.roomdisplay.v4.library.main.MainV4Activity;
import com.ixberio.roomdisplay.v4.library.settings.PreferenceWrapper;
import com.ixberio.roomdisplay.v4.library.utils.CalendarUtils;
import com.ixberio.roomdisplay.v4.library.utils.ClockUtil;
import com.ixberio.roomdisplay.v4.library.utils.FragmentUtil;
import com.ixberio.roomdisplay.v4.library.utils.TranslationUtils;
import com.ixberio.v4.library.R;
import com.worxforus.android.ObscuredSharedPreferences;

import java.util.ArrayList;

public class MenuEditFragment extends Fragment {

    protected View _view;

    /**
     * Set by setupEvent: true when neither a current event nor any listed event exists, which
     * leaves the action rows without click listeners.
     */
    protected boolean _noEvent;

    protected LinearLayout _meetingView;
    protected LinearLayout _noMeetingView;
    protected TextView _eventOrgView;
    protected TextView _eventTimeView;
    protected TextView _eventTitleView;
    private LinearLayout _deleteView;
    private LinearLayout _endEarlyView;
    private LinearLayout _extendView;

    protected SharedPreferences _prefs;
    protected MainV4Activity _main;
    protected CalendarEvent _event;

    /**
     * When true, the organiser and title strings are swapped, so the organiser text view shows the
     * title and the title view shows the organiser.
     */
    protected boolean _titleFocus;
    protected boolean _eventTitleShow;
    protected boolean _eventOrgShow;
    protected boolean _defaultTranslation;

    /**
     * Translated "no title" placeholder, assigned only in setupEvent's quick-booked branch and
     * then compared against event titles to decide visibility.
     */
    private String _onScreenRes;

    /**
     * Each action flag defaults to true when its setting is absent, and turning one off hides its
     * row.
     */
    private boolean _enabledDelete;
    private boolean _enabledEndEarly;
    private boolean _enabledExtend;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        _view = inflater.inflate(R.layout.v4_menu_edit_fragment, container, false);

        // Meeting Layout
        _meetingView = (LinearLayout) _view.findViewById(R.id.v4_menuedit_layout_meeting);
        _noMeetingView = (LinearLayout) _view.findViewById(R.id.v4_menuedit_layout_no_meeting);

        _eventOrgView = (TextView) _view.findViewById(R.id.v4_menuedit_textview_event_organiser);
        _eventTimeView = (TextView) _view.findViewById(R.id.v4_menuedit_textview_event_time);
        _eventTitleView = (TextView) _view.findViewById(R.id.v4_menuedit_textview_event_title);

        _deleteView = (LinearLayout) _view.findViewById(R.id.v4_menuedit_layout_delete);
        _endEarlyView = (LinearLayout) _view.findViewById(R.id.v4_menuedit_layout_endearly);
        _extendView = (LinearLayout) _view.findViewById(R.id.v4_menuedit_layout_extend);

        return _view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // With retaining off, a configuration change recreates this fragment, so onActivityCreated
        // runs again and re-reads settings and the event.
        this.setRetainInstance(false);
        _prefs = new ObscuredSharedPreferences(getActivity().getApplicationContext(),
                PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext())
        );
        _main = (MainV4Activity) getActivity();
        _main.addLog("MenuEditFragment: onActivityCreated: start");

        // loadSettings must run first, since setupEvent reads the flags it sets, and the listeners
        // below depend on _noEvent, which setupEvent assigns.
        this.loadSettings();
        this.setupEvent();

        // Each action fragment gets its own Bundle whose "action" string selects its mode, and all
        // three share the _event chosen by setupEvent. They are built even when there is no event,
        // but are only reachable through the listeners attached below.
        Bundle bundle = new Bundle();
        bundle.putString("action", "delete");
        final MenuEditActionFragment deletAction = new MenuEditActionFragment(_event);
        deletAction.setArguments(bundle);

        bundle = new Bundle();
        bundle.putString("action", "endearly");
        final MenuEditActionFragment endEarlyAction = new MenuEditActionFragment(_event);
        endEarlyAction.setArguments(bundle);

        bundle = new Bundle();
        bundle.putString("action", "extend");
        final MenuEditActionFragment extendAction = new MenuEditActionFragment(_event);
        extendAction.setArguments(bundle);

        if (!_noEvent) {
            if (!_enabledDelete) {
                _deleteView.setVisibility(View.GONE);
                _deleteView.setOnClickListener(null);
            } else {
                _deleteView.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // The check lets only one action screen be added at a time, so a second
                        // tap while any of the three is showing does nothing.
                        if (!endEarlyAction.isAdded() && !deletAction.isAdded() && !extendAction.isAdded()) {
                            FragmentUtil.addFragment(getActivity(), deletAction, "MenuEditActionDelete", _main.getMainContentView(), R.anim.v4_slide_in_left, true);
                        }
                    }
                });
            }

            if (!_enabledEndEarly) {
                _endEarlyView.setVisibility(View.GONE);
                _endEarlyView.setOnClickListener(null);
            } else {
                _endEarlyView.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        if (!endEarlyAction.isAdded() && !deletAction.isAdded() && !extendAction.isAdded()) {
                            FragmentUtil.addFragment(getActivity(), endEarlyAction, "MenuEditActionEndEarly", _main.getMainContentView(), R.anim.v4_slide_in_left, true);
                        }
                    }

                });
            }

            if (!_enabledExtend) {
                _extendView.setVisibility(View.GONE);
                _extendView.setOnClickListener(null);
            } else {
                _extendView.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        if (!endEarlyAction.isAdded() && !deletAction.isAdded() && !extendAction.isAdded()) {
                            FragmentUtil.addFragment(getActivity(), extendAction, "MenuEditActionExtend", _main.getMainContentView(), R.anim.v4_slide_in_left, true);
                        }
                    }
                });
            }

        }
        // The back button is shown first and then hidden again when all three actions are
        // disabled, leaving it visible whenever at least one action exists.
        _main.showBackButton(1, this);
        if (!_enabledDelete && !_enabledEndEarly && !_enabledExtend) {
            _main.hideBackButton(1);
        }

        _main.addLog("MenuEditFragment: onActivityCreated: end");
    }

    protected void loadSettings() {

        try {
            // Every read goes through PreferenceWrapper with an explicit default, so a missing key
            // yields that default rather than failing.
            _defaultTranslation = PreferenceWrapper.getBoolean(_prefs, this.getString(R.string.config_v4_translation_default), true);
            _titleFocus = PreferenceWrapper.getBoolean(_prefs, getString(R.string.config_v4_title_focus), false);
            if (_titleFocus) {
                // Under title focus the show_organizer key drives the title view and show_title
                // drives the organiser view, with the defaults swapped to match the swapped text.
                _eventTitleShow = PreferenceWrapper.getBoolean(_prefs, getString(R.string.config_v4_show_organizer), false);
                _eventOrgShow = PreferenceWrapper.getBoolean(_prefs, getString(R.string.config_v4_show_title), true);
            } else {
                _eventOrgShow = PreferenceWrapper.getBoolean(_prefs, getString(R.string.config_v4_show_organizer), true);
                _eventTitleShow = PreferenceWrapper.getBoolean(_prefs, getString(R.string.config_v4_show_title), false);
            }

            _enabledDelete = PreferenceWrapper.getBoolean(_prefs, this.getString(R.string.config_v4_delete_enabled), true);
            _enabledEndEarly = PreferenceWrapper.getBoolean(_prefs, this.getString(R.string.config_v4_endearly_enabled), true);
            _enabledExtend = PreferenceWrapper.getBoolean(_prefs, this.getString(R.string.config_v4_extend_enabled), true);

        } catch (Exception exception) {
            // If a read throws, the flags after it keep their current values, which are false on a
            // fresh instance, and the failure is only logged.
            _main.addLog(exception);
        }
    }

    /**
     * this setups the layout to show the current event
     */
    private void setupEvent() {
        _main.addLog("MenuEditFragment: setupEvent: start");

        ArrayList<CalendarEvent> events = _main.getEventList();
        _event = _main.getCurrentEvent();

        // Falls back to the first listed event. With an empty list and no current event, _event
        // stays null and the no-meeting layout is shown.
        if (_event == null && events.size() >= 1) {
            _event = events.get(0);
        }

        if (_event != null) {

            String eventOrganiser = _event.getOrganizer();
            String eventTitle = _event.getTitle();

            // Swapping here means later code that writes eventTitle into the title view actually
            // shows the organiser under title focus.
            if (_titleFocus) {
                eventTitle = _event.getOrganizer();
                eventOrganiser = _event.getTitle();
            }

            if (_event.isQuickBooked()) {
                // quick bookings have no title, use the translated placeholder

                _onScreenRes = TranslationUtils.getString(_prefs, "field_ut_text_57", _main.getString(R.string.text_event_notitle), _defaultTranslation);
                // A quick booking has no meaningful organiser, so the placeholder replaces it in
                // the organiser view.
                eventOrganiser = _onScreenRes;

                _eventOrgView.setText(eventOrganiser);

                // if title is to be shown or focus is title
                if (_eventTitleShow || (_titleFocus && _eventOrgShow)) {

                    // if the title is not focus
                    if (!_titleFocus) {
                        // get the title for the event (normal)
                        _eventTitleView.setText(_event.getTitle());
                    } else {
                        // use the placeholder as title
                        _eventTitleView.setText(_onScreenRes);

                        // get the organizer for the event (title focus)
                        _eventOrgView.setText(_event.getTitle());
                    }

                    // Hides the title view when the event's title is itself the placeholder, so
                    // the same text is not shown twice; for example, a quick booking titled with
                    // the placeholder shows only the organiser view.
                    if (!_onScreenRes.equals(_event.getTitle())) {
                        // show the event title
                        _eventTitleView.setVisibility(View.VISIBLE);
                    } else {
                        // don't show the event title (it is the placeholder)
                        _eventTitleView.setVisibility(View.GONE);
                    }

                } else {
                    // don't show the event title
                    _eventTitleView.setVisibility(View.GONE);
                }

                _eventOrgView.setVisibility(View.VISIBLE);

            } else {
                // if the description marks a quick booking
                if (_event.getDescription().equals(_main.getString(R.string.quickbook_descrption_Text))) {
                    _eventOrgShow = true;
                    eventOrganiser = _onScreenRes;
                }

                // if the organiser is to be shown and the title is not the placeholder
                if (_eventOrgShow && !_event.getTitle().equals(_onScreenRes)) {
                    // get the organiser of the event
                    _eventOrgView.setText(eventOrganiser);
                    _eventOrgView.setVisibility(View.VISIBLE);
                } else {
                    _eventOrgView.setVisibility(View.GONE);
                }

                // if the title is to be shown
                if ((_eventTitleShow && !eventTitle.equals(eventOrganiser)) || (_event.getTitle().equals(_onScreenRes))) {
                    // get the title of the event
                    _eventTitleView.setText(eventTitle);
                    _eventTitleView.setVisibility(View.VISIBLE);
                } else {
                    _eventTitleView.setVisibility(View.GONE);
                }

            }

            // The time span is measured against the main activity's clock, converted to a
            // Calendar, and uses the translated all-day label.
            String timespan = ClockUtil.getPrettyTimeSpan(getActivity().getApplicationContext(), _event, CalendarUtils.dateToCalendar(_main.getClock()), TranslationUtils.getString(_prefs, "field_ut_text_46", getString(R.string.text_event_allday), _defaultTranslation), false);
            _eventTimeView.setText(timespan);

            _meetingView.setVisibility(View.VISIBLE);
            _noMeetingView.setVisibility(View.GONE);

            // Read by onActivityCreated right after this method returns to decide whether to
            // attach the action listeners.
            _noEvent = false;
        } else {
            _meetingView.setVisibility(View.GONE);
            _noMeetingView.setVisibility(View.VISIBLE);
            _noEvent = true;
        }

        _main.addLog("MenuEditFragment: setupEvent: end");
    }
}
