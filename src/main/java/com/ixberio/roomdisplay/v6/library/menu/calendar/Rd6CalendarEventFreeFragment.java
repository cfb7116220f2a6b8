/*
 * Extends the free-slot booking view with an optional catering order and an online-meeting flag.
 * onCreateView inflates a v6 layout and binds both the inherited v4 view fields and the new
 * catering and online-meeting controls. onActivityCreated then reads two preferences to hide those
 * controls and wires the save button. A save either shows a CateringViewFragment or saves at once.
 * saveMeeting shows the saving state, mails the catering order on a background thread when
 * catering is checked, and hands the new event to the event handler.
 */
package com.ixberio.roomdisplay.v6.library.menu.calendar;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ixberio.roomdisplay.v4.library.menu.calendar.CalendarEventFreeFragment;
import com.ixberio.roomdisplay.v4.library.settings.PreferenceWrapper;
import com.ixberio.roomdisplay.v4.library.utils.SystemUtils;
import com.ixberio.roomdisplay.v6.library.R;
import com.ixberio.roomdisplay.v6.library.util.CateringViewFragment;
import com.ixberio.roomdisplay.v6.library.util.MailNotificationController;

/**
 * Display options and catering services
 */
public class Rd6CalendarEventFreeFragment extends CalendarEventFreeFragment {

    // View that contains the event color status bar
    private View eventStatusBar;
    private View layoutStatus;
    private View layoutStatusRed;

    /**
     * Lines of the catering order, set by setCateringOrder and joined into the mail body by
     * sendCateringOrder; item1 to item4 carry a drink label, item5 is kept exactly as passed in.
     */
    private String item1;
    private String item2;
    private String item3;
    private String item4;
    private String item5;

    private CheckBox _cateringCheckBox;
    protected TextView _submitCateringBtn;
    private LinearLayout _cateringLayout;

    private CheckBox _onlineMeetingCheckBox;
    private LinearLayout _onlineMeetLayout;
    /**
     * Starts false, is refreshed from the checkbox on every click, and is passed to addEvent when
     * the meeting is saved.
     */
    private Boolean _isOnlineMeeting = false;

    /**
     * Catering receiver address read from preferences; an empty value hides the whole catering
     * row.
     */
    private String serviceMail;

    public Rd6CalendarEventFreeFragment() {
        super();
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle bundle) {
        // Inherited fields are looked up with v4 library ids, while the status bars, catering and
        // online-meeting controls use ids from the v6 R.
        _view = inflater.inflate(R.layout.v6_calendar_day_event_free_fragment, container, false);

        _rowView = _view
                .findViewById(com.ixberio.v4.library.R.id.v4_calendardayeventfree_layout_row);

        _timeView = (TextView) _view
                .findViewById(com.ixberio.v4.library.R.id.v4_calendardayeventfree_text_time);

        _bookView = (LinearLayout) _view
                .findViewById(com.ixberio.v4.library.R.id.v4_calendardayeventfree_layout_bookview);

        _bookTextView = (LinearLayout) _view
                .findViewById(com.ixberio.v4.library.R.id.v4_calendardayeventfree_layout_text);

        _addView = (LinearLayout) _view
                .findViewById(com.ixberio.v4.library.R.id.v4_calendardayeventfree_layout_addview);

        _startSpinnerView = (LinearLayout) _view
                .findViewById(com.ixberio.v4.library.R.id.v4_calendardayeventfree_layout_book_start);

        _endSpinnerView = (LinearLayout) _view
                .findViewById(com.ixberio.v4.library.R.id.v4_calendardayeventfree_layout_book_end);

        _seekBarView = (LinearLayout) _view
                .findViewById(com.ixberio.v4.library.R.id.v4_calendardayeventfree_layout_adjust_bar);

        _saveView = (LinearLayout) _view
                .findViewById(com.ixberio.v4.library.R.id.v4_calendardayeventfree_layout_book_save);

        _cancelLayout = (LinearLayout) _view
                .findViewById(com.ixberio.v4.library.R.id.v4_calendardayeventfree_layout_book_cancel);

        _savingView = (LinearLayout) _view
                .findViewById(com.ixberio.v4.library.R.id.v4_calendardayeventfree_layout_save);

        _newEventTitle = (EditText) _view
                .findViewById(com.ixberio.v4.library.R.id.v4_calendardayeventfree_edit_title);

        _newEventTitleText =  (TextView) _view
                .findViewById(com.ixberio.v4.library.R.id.v4_calendardayeventfree_text_title);

        _newEventName = (EditText) _view
                .findViewById(com.ixberio.v4.library.R.id.v4_calendardayeventfree_edit_name);

        _newEventNameText = (TextView) _view
                .findViewById(com.ixberio.v4.library.R.id.v4_calendardayeventfree_text_name);

        _noTitleView = (TextView) _view
                .findViewById(com.ixberio.v4.library.R.id.v4_calendardayeventfree_text_notitle);

        _noNameView = (TextView) _view
                .findViewById(com.ixberio.v4.library.R.id.v4_calendardayeventfree_text_noname);

        layoutStatus = _view.
                findViewById(R.id.v4_calendardayeventfree_layout_status);

        eventStatusBar = _view.
                findViewById(R.id.v6_calendar_event_status_bar);

        layoutStatusRed = _view.
                findViewById(R.id.v6_calendar_event_status_bar_red);

        _cateringLayout = (LinearLayout) _view.
                findViewById(R.id.v6_catering_layout);

        _cateringCheckBox = (CheckBox) _view.
                findViewById(R.id.catering_checkbox);

        _submitCateringBtn = (TextView) _view.
                findViewById(R.id.catering_checkbox_text);

        // The label next to the catering checkbox gets its text here in code, after inflation.
        _submitCateringBtn.setText(R.string.rb_catering_button_text);

        _onlineMeetingCheckBox = (CheckBox) _view.
                findViewById(R.id.v6_online_meet_checkbox);

        _onlineMeetLayout = (LinearLayout) _view.
                findViewById(R.id.v6_online_meet_layout);

        // Called only after every view field is bound, so the inherited setBundleValues can use
        // them.
        setBundleValues();

        return _view;
    }

    @Override
    public void onActivityCreated(Bundle bundle) {
        super.onActivityCreated(bundle);

        // The default "" stands for no receiver configured, which is what the check below tests.
        setServiceMail(PreferenceWrapper.getString(_prefs, getContext().getString(com.ixberio.v4.library.R.string.config_v5_amenities_smtp_service_receiver), ""));

        if (getServiceMail().equals("")) {
            _cateringLayout.setVisibility(View.GONE);
        }

        // Defaults to "none" when unset; only the value "exchange" hides the online-meeting
        // option.
        String calendarSource = PreferenceWrapper.getString(_prefs, getString(com.ixberio.v4.library.R.string.config_v4_calendar_source), "none");

        if (calendarSource.equals("exchange")) {
            _onlineMeetLayout.setVisibility(View.GONE);
        }

        /*
         * With catering checked the catering view is shown (outside demo mode),
         * otherwise the meeting is saved directly
         **/
        _saveView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if (_main instanceof Activity)
                    SystemUtils.hideKeyboard(_main);

                // Both branches below run only when the inherited isOkToSaveEvent accepts the
                // input.
                if (isOkToSaveEvent()) {
                    // With catering checked in demo mode, neither branch runs, so the click
                    // changes nothing; with catering checked outside demo mode, the title and name
                    // fields are hidden and the catering view is shown instead of saving.
                    if (_cateringCheckBox.isChecked() && !_main.isInDemo()) {
                        _newEventName.setVisibility(View.GONE);
                        _newEventTitle.setVisibility(View.GONE);

                        SystemUtils.hideKeyboard(_main);

                        CateringViewFragment cateringView = new CateringViewFragment();

                        // The catering view is a child of this fragment and replaces whatever the
                        // container holds, so repeated clicks do not stack views.
                        getChildFragmentManager()
                                .beginTransaction()
                                .replace(
                                        R.id.cateringViewFragmentContainer,
                                        cateringView).commit();
                    }

                    // Only the unchecked case saves here, disabling the save button first so that
                    // a second click cannot add the event twice.
                    if (!_cateringCheckBox.isChecked()) {
                        disableSaveButton();
                        saveMeeting(false);
                    }
                }
            }
        });

        _onlineMeetingCheckBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                _isOnlineMeeting = _onlineMeetingCheckBox.isChecked();
            }
        });
    }

    /**
     * Saves the event
     *
     * @param showToast whether to show the catering submitted toast
     */
    public void saveMeeting(boolean showToast) {
        // showToast decides whether the catering-submitted message appears; the direct save path
        // passes false.
        if (showToast) {
            Toast.makeText(getActivity(), R.string.rb1_submit_catering, Toast.LENGTH_SHORT).show();
        }

        // The saving view replaces the booking and add views before the event is added.
        _savingView.setVisibility(View.VISIBLE);
        _bookView.setVisibility(View.GONE);
        _addView.setVisibility(View.GONE);

        // The mail goes out on its own thread, so sending does not block the UI thread; nothing
        // orders it against the addEvent call below.
        if (_cateringCheckBox.isChecked()) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    sendCateringOrder();
                }
            }).start();
        }

        // The event runs from the new start to the new end held by _eventUpdateView, carries the
        // inherited event title and the online-meeting flag, and receives this fragment as an
        // argument.
        _main.getEventHandler().addEvent(_calendarWorker,
                _eventUpdateView.getNewStart(),
                _eventUpdateView.getNewEnd(), getEventTitle(), this, _isOnlineMeeting);
    }

    private void sendCateringOrder() {
        MailNotificationController mailCtrl = new MailNotificationController(getContext(), _prefs);

        // Subject takes the form "<part1 text>: <room name>".
        String subjectMail = _main.getString(R.string.rb1_catering_message_part1) + ": " + _main.getRoomName();
        // Body is the part2 text and ": ", then a newline, then each of the five items followed by
        // " \n", then the part3 text, the room name, the part4 text and the new start time.
        String messageMail = _main.getString(R.string.rb1_catering_message_part2) + ": \n" + item1 + " \n" + item2 + " \n" + item3 + " \n" + item4 + " \n" + item5 + " \n" +
                _main.getString(R.string.rb1_catering_message_part3) + ": " + _main.getRoomName() + " " + _main.getString(R.string.rb1_catering_message_part4) + " " + _eventUpdateView.getNewStart();

        // The receiver is read from preferences again rather than taken from serviceMail, and it
        // is sent as a single-element array.
        mailCtrl.sendNotificationViaMail(
                new String[]{PreferenceWrapper.getString(_prefs, _main.getString(com.ixberio.v4.library.R.string.config_v5_amenities_smtp_service_receiver), "")},
                subjectMail, messageMail, true);
    }

    /**
     * Nulls in the first four items become "", so setCateringOrder(null, "2", ...) stores item1 as
     * "<coffee label>: " and item2 as "<tea label>: 2"; item5 is not checked and may stay null.
     */
    public void setCateringOrder(String item1, String item2, String item3, String item4, String item5) {
        String initiateStr = "";
        item1 = (item1 == null) ? initiateStr : item1;
        item2 = (item2 == null) ? initiateStr : item2;
        item3 = (item3 == null) ? initiateStr : item3;
        item4 = (item4 == null) ? initiateStr : item4;

        this.item1 = _main.getString(R.string.catering_coffee) + ": " + item1;
        this.item2 = _main.getString(R.string.catering_tea) + ": " + item2;
        this.item3 = _main.getString(R.string.catering_water) + ": " + item3;
        this.item4 = _main.getString(R.string.catering_sparkling_water) + ": " + item4;
        this.item5 = item5;
    }

    /**
     * Turns off the save view, as the direct save path does before saving; enableSaveButton turns
     * it back on.
     */
    public void disableSaveButton() {
        _saveView.setEnabled(false);
    }

    public void enableSaveButton() {
        _saveView.setEnabled(true);
    }

    /**
     * Clears the editor action listeners on both text fields, so the keyboard action key no longer
     * fires them.
     */
    public void disableInput() {
        _newEventTitle.setOnEditorActionListener(null);
        _newEventName.setOnEditorActionListener(null);
    }

    /**
     * Shows the title and name fields again, which the catering path of the save click hides.
     */
    public void visibleEditTexts() {
        _newEventName.setVisibility(View.VISIBLE);
        _newEventTitle.setVisibility(View.VISIBLE);
    }

    /**
     * Asks the parent day fragment to reload its day.
     */
    public void reloadCalenderEventFreeFragment() {
        _parentFragment.reloadDay();
    }

    /**
     * Holds the receiver address stored during onActivityCreated.
     */
    public String getServiceMail() {
        return serviceMail;
    }

    public void setServiceMail(String serviceMail) {
        this.serviceMail = serviceMail;
    }
}
