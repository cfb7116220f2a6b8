/*
 * Drives a meeting-room display's events screen on top of EventsLogic by filling in the hooks it
 * declares. onCreateView inflates the layout and loadViews binds every view and sets the starting
 * visibility; the state setters then recolour and relabel the screen for free, pending and busy.
 * Most helpers read the first entry of _eventItems as the current or next meeting, together with
 * the activity in _main and the preferences in _prefs, to show attendees, the no-upcoming-meetings
 * notice, the HTML content fade and reminder mail. For RFID or PIN check-in, createRfidFrag must
 * run before startRfidFrag or setUpRfidFrag, because both use the fragment it stores;
 * setUpRfidFrag saves the event that checkInRfidMeeting later confirms.
 */
package com.ixberio.roomdisplay.v6.library.events;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixberio.roomdisplay.v4.library.calendar.AttendeesStatus;
import com.ixberio.roomdisplay.v4.library.calendar.CalendarEvent;
import com.ixberio.roomdisplay.v4.library.events.EventsLogic;
import com.ixberio.roomdisplay.v4.library.information.InformationHandler;
import com.ixberio.roomdisplay.v4.library.main.MainV4Activity;
import com.ixberio.roomdisplay.v4.library.settings.PreferenceWrapper;
import com.ixberio.roomdisplay.v4.library.utils.CalendarUtils;
import com.ixberio.roomdisplay.v4.library.utils.ClockUtil;
import com.ixberio.roomdisplay.v4.library.utils.FragmentUtil;
import com.ixberio.roomdisplay.v4.library.utils.TranslationUtils;
import com.ixberio.roomdisplay.v4.library.views.GoGetTextView;
import com.ixberio.roomdisplay.v6.library.R;
import com.ixberio.roomdisplay.v6.library.util.MailNotificationController;
import com.ixberio.roomdisplay.v6.library.util.RfidConfirmationFragment;
import com.ixberio.roomdisplay.v6.library.view.CountdownView;
import com.ixberio.roomdisplay.v6.library.view.UpcomingMeetingView;

import java.util.Map;
import java.util.Observer;

import org.json.JSONObject;

/**
 * Adds the v6 layout's own views to the fields inherited from EventsLogic and overrides its
 * rendering hooks for this layout.
 */
public class RD6LEventsFragment extends EventsLogic implements Observer{
    /**
     * Attendee icons for the occupied and free panels; showAttendees and hideAttendees always
     * switch both together.
     */
    protected ImageView _attendeesIconOccupied;
    protected ImageView _attendeesIconFree;

    private LinearLayout _attendeesLayout;
    private GoGetTextView _attendeesText;
    private GoGetTextView _attendeesTextFree;

    private GoGetTextView _countDownText;
    private GoGetTextView _eventRoomTitle;
    private GoGetTextView _laterToday;

    private TextView _availableText;
    private UpcomingMeetingView _upcomingMeetingView;

    private CountdownView _countDownView;

    public ImageView _editPen;

    private View _htmlContentSurroundingLayout;

    /**
     * Stays null until createRfidFrag finds or creates the confirmation fragment.
     */
    private RfidConfirmationFragment rfidConfirmationFragment;

    /**
     * Set by setUpRfidFrag only when it gets a non-null event, and read later by
     * checkInRfidMeeting.
     */
    private CalendarEvent firstEvent;
    private boolean isFirstMeet;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager attaches the returned view; loadViews
        // later looks its children up through _view.
        _view = inflater.inflate(R.layout.v6_events_fragment, container, false);
        return _view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // With retain-instance off, the fragment is rebuilt on configuration changes, so its views
        // are bound again rather than reused.
        this.setRetainInstance(false);
        try {
            // The cast assumes the host is a MainV4Activity; if it fails, the catch below logs the
            // Throwable with _main possibly still null.
            this._main = (MainV4Activity)this.getActivity();
            this._main.addLog("RD6LEventsFragment: onActivityCreated: start");
            this._main.triggerClockObservable("_stateObservable: onActivityCreated");
        } catch (Throwable ex) {
            InformationHandler.logException(this._main, "MainFragment", "loadBackground", ex);
        }

    }

    /**
     * Binds every view from _view, which must already exist, and sets the starting visibility:
     * only the loading view is shown until events are rendered.
     */
    @Override
    protected void loadViews() {
        this._attendeesIconFree = (ImageView) _view.findViewById(R.id.v6_attendees_icon_free);
        this._attendeesIconOccupied = (ImageView) _view.findViewById(R.id.v6_attendees_icon_occupied);
        this._attendeesLayout = (LinearLayout) _view.findViewById(R.id.v6_events_layout_view_attendees);
        this._attendeesText = (GoGetTextView) _view.findViewById(R.id.events_layout_attendeed_text);
        this._attendeesTextFree = (GoGetTextView) _view.findViewById(R.id.events_layout_attendeed_text_free);

        this._countDownView = (CountdownView)_view.findViewById(R.id.v6_events_countdown);
        this._countDownText = (GoGetTextView) _view.findViewById(R.id.v6_events_countdown_text);

        // The current-event countdown text is an inherited field, so base-class logic can fill it
        // in.
        this._countDownCurrentText = (GoGetTextView) _view.findViewById(R.id.v6_events_countdown_current_text);

        this._roomNameView = (TextView) _view.findViewById(R.id.v4_events_textview_roomname);
        this._eventOrgView = (TextView) _view.findViewById(R.id.v4_events_textview_event_organiser);
        this._eventTimeView = (TextView) _view.findViewById(R.id.v4_events_textview_event_time);
        this._eventTitleView = (TextView) _view.findViewById(R.id.v4_events_textview_event_title);

        this._laterToday = (GoGetTextView) _view.findViewById(R.id.v6_later_today_text);

        this._loadingView = (LinearLayout) _view.findViewById(R.id.v4_events_layout_loading);
        this._loadingView.setVisibility(View.VISIBLE);

        this._eventsView = (LinearLayout) _view.findViewById(R.id.v4_events_layout_events);
        this._eventsView.setVisibility(View.GONE);

        this._freeView = _view.findViewById(R.id.v4_events_layout_free);
        this._freeView.setVisibility(View.GONE);
        this._currentView = _view.findViewById(R.id.v4_events_layout_current);
        this._currentView.setVisibility(View.GONE);

        this._nextView = (LinearLayout) _view.findViewById(R.id.v4_events_layout_next);
        // INVISIBLE rather than GONE keeps the next-meeting block's space in the layout while it
        // is hidden.
        this._nextView.setVisibility(View.INVISIBLE);

        this._eventNextTitleView = (TextView) _view.findViewById(R.id.v4_events_textview_next_event_title);
        this._eventNextView = (TextView) _view.findViewById(R.id.v4_events_textview_next_event);
        this._eventNextTimeView = (TextView) _view.findViewById(R.id.v4_events_textview_next_event_time);

        this._eventsMainView = (LinearLayout) _view.findViewById(R.id.v4_events_layout_main);

        this._availableText = (TextView) _view.findViewById(R.id.v4_events_textview_free);
        // The label comes from a translated preference key, with the string resource as fallback
        // when no translation is set.
        this._availableText.setText(TranslationUtils.getString(this._prefs,
                "field_ut_text_45", getString(R.string.text_events_free),
                this._defaultTranslation));

        this._pendingView = (FrameLayout) _view.findViewById(R.id.v4_events_layout_pending);
        this._pendingConfirmView = (LinearLayout) _view.findViewById(R.id.v4_events_layout_pending_confirm);
        this._pendingTimeView = (TextView) _view.findViewById(R.id.v4_events_text_pending_time);
        this._pendingMeetingView = (TextView) _view.findViewById(R.id.v4_events_text_pending_meeting);
        this._pendingMeetingTimeView = (TextView) _view.findViewById(R.id.v4_events_text_pending_meeting_time);

        this._quickbookIconView = (LinearLayout) _view.findViewById(R.id.v4_events_layout_quickbook);
        this._quickbookIconEventView = (LinearLayout) _view.findViewById(R.id.v4_events_layout_event_quickbook);
        this._viewCalendarIconView = (LinearLayout) _view.findViewById(R.id.v4_events_layout_view_calendar);
        this._viewCalendarIconView.setEnabled(false);
        this._batteryView = (TextView) _view.findViewById(R.id.v4_events_text_battery_level);
        this._versionView = (FrameLayout) _view.findViewById(R.id.v4_events_layout_rd_version);
        this._versionTextView = (TextView) _view.findViewById(R.id.v4_events_text_rd_version);
        this._noUpcommingMeetings = (TextView) _view.findViewById(R.id.v6_text_no_upcoming_meeting);
        this._editPen = (ImageView) _view.findViewById(R.id.v6_edit_pen);
        // Looked up in the activity rather than in this fragment's view, so it can be null;
        // checkForActiveHtmlContent checks for that before fading.
        this._htmlContentSurroundingLayout = getActivity().findViewById(R.id.v6_html_content_surrounding_layout);


       // These calls come last because setShadowToText and the two toggles use views bound above.
       setShadowToText();
       hideAttendees();
       tooglePen();
    }

    @Override
    protected void setFreeView(){
        this._eventsMainView.setBackgroundColor(_availableColor);
        this._availableText.setText(TranslationUtils.getString(this._prefs,
                "field_ut_text_45", getString(R.string.text_events_free),
                this._defaultTranslation));
         toggleNoUpcomingMeetingView();
         toogleNextMeetingText();
        checkForActiveHtmlContent();
    }

    /**
     * Gives every main label a black glow with radius 5 and no offset, and a bold typeface, so
     * text stays readable over the coloured background.
     */
    private void setShadowToText(){
        this._roomNameView.setShadowLayer(5,0,0, Color.BLACK);
        this._availableText.setShadowLayer(5,0,0,Color.BLACK);
        this._countDownText.setShadowLayer(5,0,0,Color.BLACK);
        this._eventNextTitleView.setShadowLayer(5,0,0, Color.BLACK);
        this._eventNextTimeView.setShadowLayer(5,0,0,Color.BLACK);
        this._eventNextView.setShadowLayer(5,0,0,Color.BLACK);
        this._eventOrgView.setShadowLayer(5,0,0, Color.BLACK);
        this._eventTimeView.setShadowLayer(5,0,0,Color.BLACK);
        this._eventTitleView.setShadowLayer(5,0,0,Color.BLACK);
        this._noUpcommingMeetings.setShadowLayer(5,0,0,Color.BLACK);
        this._laterToday.setShadowLayer(5,0,0,Color.BLACK);

        this._roomNameView.setTypeface(null,Typeface.BOLD);
        this._availableText.setTypeface(null,Typeface.BOLD);
        this._countDownText.setTypeface(null,Typeface.BOLD);
        this._eventNextTitleView.setTypeface(null,Typeface.BOLD);
        this._eventNextTimeView.setTypeface(null,Typeface.BOLD);
        this._eventNextView.setTypeface(null,Typeface.BOLD);
        this._eventOrgView.setTypeface(null,Typeface.BOLD);
        this._eventTimeView.setTypeface(null,Typeface.BOLD);
        this._eventTitleView.setTypeface(null,Typeface.BOLD);
        this._noUpcommingMeetings.setTypeface(null,Typeface.BOLD);
        this._laterToday.setTypeface(null,Typeface.BOLD);
    }

    private void toogleNextMeetingText(){
        // Whatever this check does, the lines below always end with the countdown header showing
        // the translated next-meeting text and set to VISIBLE.
        if(CalendarUtils.isCurrent(_main.getCurrentEvent(), _now)){
            this._countDownText.setVisibility(View.GONE);
        }

        this._countDownText.setText(TranslationUtils.getString(this._prefs,
                "field_ut_text_47", getString(R.string.text_event_next_header),
                this._defaultTranslation));
        _countDownText.setVisibility(View.VISIBLE);

    }

    @Override
    protected void setPendingView(){
        this._eventsMainView.setBackgroundColor(_pendingColor);
        this._availableText.setText(TranslationUtils.getString(this._prefs,
                "field_ut_text_6_1", getString(R.string.text_events_fragment_pending),
                this._defaultTranslation));
    }

    @Override
    protected void triggerNotificationMailSender() {
        //Checks if email notification is enabled
        if (_emailNotificationEnabled) {
            //Gets meeting information from the current time slot
            CalendarEvent currentMeeting = _eventItems.get(0);

            //Quick-booked meetings get no mail unless booked via the kiosk
            if (currentMeeting.isQuickBooked() && !currentMeeting.getDescription().equals("Booked via Booking Kiosk Pro")) {
                return;
            }
 //else sends mail
            MailNotificationController mailSender = new MailNotificationController(getContext(), _prefs);

            // Initialise receiver, subject and body based on the organizer
            String[] to = { currentMeeting.getOrganizerEmail() };
            String organizer = currentMeeting.getOrganizer();
            String subject = organizer + ", " + _main.getString(R.string.notification_mail_reminder) + " " + _main.getRoomName();
            String body =
                        _main.getString(R.string.notification_mail_dear) + " " + organizer + ",\n" +
                        _main.getString(R.string.notification_mail_checkin_to_meet) + ":\n" +
                        _main.getString(R.string.notification_mail_in_room) + ": " + _main.getRoomName() + "\n" +
                        _main.getString(R.string.notification_mail_start_time) + ": " + ClockUtil.getPrettyTime(getContext(), currentMeeting.getBegin()) + "\n" +
                        _main.getString(R.string.notification_mail_subject_title) + ": " + _eventItems.get(0).getTitle() + "\n" +
                        _main.getString(R.string.notification_mail_body) + " " + _main.getRoomName() + ", " + _main.getString(R.string.notification_mail_body_pt2) + ".\n" +
                        _main.getString(R.string.notification_mail_bye) + "!" + "\n" +
                        "//" + _main.getString(R.string.notification_mail_signature) + _main.getRoomName();
            // For kiosk bookings the organizer address is replaced by the first attendee email,
            // when one can be read.
            if(currentMeeting.getDescription().equals("Booked via Booking Kiosk Pro")){
                try {
                    // If the attendee list is empty or its first entry is not a String, the
                    // exception is logged and the mail still goes to the organizer.
                    to[0] = (String) currentMeeting.getAttendeeEmails(currentMeeting.getAttendees()).get(0);
                } catch (Exception e) {
                    Log.d("Rd6EventsFragment", "Couldn't get attendees!!");
                }
            }
            // Triggers email function
            mailSender.sendNotificationViaMail(to, subject, body, true);
        }
    }

    @Override
    protected void setBusyView(){
        this._eventsMainView.setBackgroundColor(_busyColor);
        this._availableText.setText(TranslationUtils.getString(this._prefs,
                "field_ut_text_6_2", getString(R.string.text_events_fragment_occupied),
                this._defaultTranslation));
    }

    @Override
    protected void setFree(CalendarEvent event) {
        // Setting up display info
        super.setFree(event);
    }

    /**
     * The size test comes first so get(0) never runs on an empty list; the result is true only
     * when the first event begins on the same day as _now.
     */
    boolean meetingExistsAndisToday(){
        return _eventItems.size()>0 && ClockUtil.isToday(_now, _eventItems.get(0).getBegin());
    }


    /**
     * Builds a display string of attendee names joined by " | ", leaving out the organizer and the
     * room's own calendar address. Map entries are paired by position with getAttendeeData.
     * Example: data [organizer A, Bob, room R, Carol] with resource R gives "Bob | Carol". Once
     * any entry passes the email filter, later names get the separator, even if that entry's name
     * is skipped. Needs a non-empty _eventItems.
     */
    private String getAttendees(){
        StringBuilder attendeesToDisplay = new StringBuilder();
        String taggedAttendeesTosDisplay = new String();
        String resourceEmail;
        // The calendar source picks which preference holds the room's own address; "demo" or any
        // unknown source, including the default "none", leaves it empty.
        String calendarSource = PreferenceWrapper
                .getString(_prefs,
                        getString(com.ixberio.v4.library.R.string.config_v4_calendar_source),
                "none");

        switch (calendarSource) {
            case "exchange":
                resourceEmail = PreferenceWrapper.getString(_prefs, _main.getString(com.ixberio.v4.library.R.string.config_v4_ews_resource_email), "");
                break;
            case "o365":
                resourceEmail = PreferenceWrapper.getString(_prefs, _main.getString(com.ixberio.v4.library.R.string.config_v4_o365_resource), "");
                break;
            case "gcalapi":
                resourceEmail = PreferenceWrapper.getString(_prefs, _main.getString(com.ixberio.v4.library.R.string.config_v4_gcalapi_calendarid), "");
                break;
            case "demo":
            default:
                resourceEmail = "";
                break;
        }

        // A meeting with no attendees gives null, which toggleAttendees treats as nothing to show.
        if(_eventItems.get(0).getAttendees().entrySet().isEmpty()){
            return null;
        }
        int curIndex = 0;
        boolean hasName = false;
        for(Map.Entry<String, AttendeesStatus> attendee : _eventItems.get(0).getAttendees().entrySet()){

            JSONObject curAttendee;
            String curEmail = "";
            String curName = "";
            // If reading the data fails, email and name stay empty; with no resource configured,
            // an empty email then equals resourceEmail and the entry is skipped.
            try {
                curAttendee  = (JSONObject) _eventItems.get(0).getAttendeeData().get(curIndex);
                curEmail = curAttendee.getString("email");
                curName = curAttendee.getString("name");

            } catch (Exception e){
                Log.d("GetAttendee", "No name from _attendeeList");
            }

            //Skips the organizer and the room's own resource from the attendees list
            if( !(curEmail.equals(_eventItems.get(0).getOrganizerEmail())||
                    curEmail.equals(resourceEmail))
                    )
            {
                if(hasName){
                    curName = " | " + curName;
                }
                hasName = true;
                //skips attendees whose name matches the organizer
                if(!curName.equals(_eventItems.get(0).getOrganizer())){
                    attendeesToDisplay.append(curName);
                    taggedAttendeesTosDisplay = String.valueOf(attendeesToDisplay);
                }
            }

            curIndex++;
        }
        // An empty result also becomes null, so a meeting whose only attendees are the organizer
        // and the room hides the attendee row.
        return taggedAttendeesTosDisplay.length() == 0 ? null : taggedAttendeesTosDisplay;
    }

    @Override
    protected void showAttendees(){

        // When attendee display is turned off, the views keep whatever visibility they already
        // had.
        if(!_showAttendes){
            return;
        }

        this._attendeesIconOccupied.setVisibility(View.VISIBLE);
        this._attendeesIconFree.setVisibility(View.VISIBLE);

        this._attendeesText.setVisibility(View.VISIBLE);
        this._attendeesTextFree.setVisibility(View.VISIBLE);

        // Both panels get the same text; getAttendees is computed once for each.
        this._attendeesText.setText(getAttendees());
        this._attendeesTextFree.setText(getAttendees());

    }

    @Override
    protected void hideAttendees(){
        this._attendeesIconFree.setVisibility(View.GONE);
        this._attendeesIconOccupied.setVisibility(View.GONE);
        this._attendeesText.setVisibility(View.GONE);
        this._attendeesTextFree.setVisibility(View.GONE);

    }

    @Override
    protected void toggleAttendees(){
        // getAttendees reads _eventItems.get(0) without a size check, so it runs only after the
        // event-list checks.
        if( _eventItems.isEmpty() || _main.getEventList().isEmpty() || getAttendees() == null){
             hideAttendees();
            return;
        }
         showAttendees();
    }

    protected void tooglePen(){
        // Whether the edit pen shows is decided wholly by the base class's toggleEditView.
        if(toggleEditView()) {
             this._editPen.setVisibility(View.VISIBLE);
        }else{
            this._editPen.setVisibility(View.GONE);
        }
    }

    /**
     * Shows the no-upcoming-meetings notice when there are no events or the first one starts more
     * than 48 * 60 = 2880 getTimeLeft units away. Example: 3000 left shows it, 100 left hides it.
     */
    public void toggleNoUpcomingMeetingView(){
        if(!(_eventItems.isEmpty()) && ClockUtil.getTimeLeft(_main.getClock(),_eventItems.get(0).getBegin()) > 48 * 60){
            this._noUpcommingMeetings.setVisibility(View.VISIBLE);
        } else {
            this._noUpcommingMeetings.setVisibility(View.GONE);
        }
        // Runs after the check above so the empty-list case always ends with the notice visible;
        // the isEmpty guard above already kept get(0) from running on an empty list.
        if (_eventItems.isEmpty()){
            this._noUpcommingMeetings.setVisibility(View.VISIBLE);
        }
    }

 @Override
 protected void checkForActiveHtmlContent(){
    if ( _eventItems.size() > 0 ){
        int nextMeetingStartingTime = ClockUtil.getTimeLeft(_main.getClock(), _eventItems.get(0).getBegin());
        if( _htmlContentSurroundingLayout == null){
            return;
        }else if ( nextMeetingStartingTime <=30 ){
            fadeOutSurroundingHtmlContent();
        } else {
            fadeInSurroundingHtmlcontent();
        }
    } else if (_htmlContentSurroundingLayout != null) {
        //events list empty indicating no upcoming events
        fadeInSurroundingHtmlcontent();
    }
 }

    private void fadeInSurroundingHtmlcontent(){
        // Made visible before the alpha animation starts so the fade-in can be seen, undoing the
        // GONE left by a finished fade-out.
        _htmlContentSurroundingLayout.setVisibility(View.VISIBLE);
        _htmlContentSurroundingLayout.animate()
                .alpha(1f)
                .setDuration(400)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation, boolean isReverse) {
                        super.onAnimationEnd(animation);
                    }
                });
    }

    private void fadeOutSurroundingHtmlContent(){
        // Fades to transparent over 400 ms and sets GONE only when the animation ends, so the
        // layout stops taking space only after it has disappeared.
        _htmlContentSurroundingLayout.animate()
                .alpha(0f)
                .setDuration(400)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        _htmlContentSurroundingLayout.setVisibility(View.GONE);
                        // Clears the listener from the view's shared animator so this end action
                        // does not run again on a later animation.
                        _htmlContentSurroundingLayout.animate().setListener(null);
                    }
                });
    }

    @Override
    protected boolean isRfidEnabled(){
        // RFID check-in is off unless the preference is set.
        return PreferenceWrapper.getBoolean(_prefs, _main.getString(R.string.config_v6_rfid_enabled), false);
    }

    @Override
    protected void createRfidFrag(){
        // Reuses a fragment already registered under this tag so repeated calls do not add
        // duplicates; otherwise one is added into the PIN container.
        rfidConfirmationFragment = (RfidConfirmationFragment) getActivity().getSupportFragmentManager().findFragmentByTag("ConfirmationPinFrag");
        if(rfidConfirmationFragment == null) {
            rfidConfirmationFragment = new RfidConfirmationFragment();
            FragmentUtil.addFragment(getActivity(), rfidConfirmationFragment, "ConfirmationPinFrag", com.ixberio.v4.library.R.id.v4_pin_view, 0, false);
        }
    }

    @Override
    protected void startRfidFrag(){
        // Uses rfidConfirmationFragment without a null check, so createRfidFrag must have run
        // first; setParentFragment lets the confirmation reach back to this fragment.
        rfidConfirmationFragment.setIsAddingEvent(false);
        rfidConfirmationFragment.setHeaderTitle("Check-in required");
        rfidConfirmationFragment.setPinInstruction("Enter Pin or Swipe your Card to Check in your Meeting");
        rfidConfirmationFragment.setReadyToScan(true);
        rfidConfirmationFragment.setParentFragment(this);
        //reload settings if the fragment is already attached
        if(rfidConfirmationFragment.isAdded())
            rfidConfirmationFragment.loadSettings();
        // Shown through the activity whether or not settings were reloaded above.
        FragmentUtil.showFragment(_main, rfidConfirmationFragment, 0);
    }

    @Override
    protected void setUpRfidFrag(CalendarEvent event, boolean meet){
        // A null event keeps the previously stored event for checkInRfidMeeting, but the null is
        // still passed to checkIn below.
        if(event != null) {
            this.firstEvent = event;
            this.isFirstMeet = meet;
        }

        boolean rfidInstantCheckIn = PreferenceWrapper.getBoolean(_prefs, _main.getString(R.string.config_v6_rfid_check_in), false);
        boolean askForOtherIn = PreferenceWrapper.getBoolean(_prefs, _main.getString(R.string.config_v6_rfid_check_in_attendees), false);

        // Trace: attendee-check-in false and instant true gives true, both false gives false,
        // attendee-check-in true gives false whatever instant is.
        if(!askForOtherIn){
            askForOtherIn = rfidInstantCheckIn;
        } else {
            askForOtherIn = false;
        }

        //set up based on config
        rfidConfirmationFragment.checkIn(askForOtherIn, event);
    }

    /**
     * Confirms the event stored by setUpRfidFrag, then hides the pending view and redraws.
     * firstEvent is null if no non-null event was ever stored.
     */
    public void checkInRfidMeeting(){
        this.doConfirm(firstEvent, isFirstMeet);
        hidePending();
        renderEvents();
    }
}
