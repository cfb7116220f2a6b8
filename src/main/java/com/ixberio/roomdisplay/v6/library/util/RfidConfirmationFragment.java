/*
 * Shows a PIN pad that checks a code of up to four keys (0–9, A–E) against RFID users read from a
 * CSV file, against PINs stored for a calendar event, and against an admin PIN. onActivityCreated
 * loads the users, wires the keys and calls loadSettings, so title, instructions, event and mode
 * (checkIn or setIsAddingEvent) must be set before then. submitClick, reached from the submit key
 * or rfidScan, tries adding-event mode first, then check-in mode, then the event PIN check.
 * Success reports to IPinEventListener or the parent fragment and hides the fragment; failure
 * shows the invalid-PIN message and clears the pad.
 */
package com.ixberio.roomdisplay.v6.library.util;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.ixberio.roomdisplay.v4.library.User;
import com.ixberio.roomdisplay.v4.library.calendar.CalendarEvent;
import com.ixberio.roomdisplay.v4.library.interfaces.IPinEventListener;
import com.ixberio.roomdisplay.v4.library.pin.IPin;
import com.ixberio.roomdisplay.v4.library.pin.PinDBHelper;
import com.ixberio.roomdisplay.v4.library.pin.PinPropertyHelper;
import com.ixberio.roomdisplay.v4.library.settings.PreferenceWrapper;
import com.ixberio.roomdisplay.v4.library.utils.FragmentUtil;
import com.ixberio.roomdisplay.v5.library.helper.CSVHelper;
import com.ixberio.roomdisplay.v6.library.R;
import com.ixberio.roomdisplay.v6.library.events.RD6LEventsFragment;
import com.worxforus.android.ObscuredSharedPreferences;

import java.io.IOException;
import java.util.ArrayList;

public class RfidConfirmationFragment extends Fragment implements View.OnClickListener
{
  private View _view;
  // -- UI Elements --
  private EditText pinText;
  private LinearLayout btn0, btn1, btn2, btn3, btn4, btn5, btn6, btn7, btn8, btn9, btnA, btnB, btnC, btnD, btnE, submitBtn, backspaceBtn, cancelBtn;
  private TextView tvPinInstructions, tvHeaderTitle, invalid_pin_msg;
  //---


  protected IPinEventListener _pinListener;
  protected SharedPreferences _prefs;
  /**
   * Created in onActivityCreated; addUserToPrefs writes through it, so a match before that point
   * has no editor.
   */
  protected SharedPreferences.Editor editor;


  private IPin _pinDbHelper;
  private IPin _pinPropertyHelper;


  private CalendarEvent _event;
  /**
   * pin holds the code last built by getPinCode or reset by prepPinText; cancel reports this value
   * to the listener.
   */
  private String pinInstructions, headerTitle, pin, adminPin, input;

  /**
   * One entry per pressed key; addPinKey caps it at four entries.
   */
  private ArrayList<String> pinInputs;
  private CSVHelper csvHelp;
  /**
   * userChecksIn is cleared after each successful check-in submit, so checkIn must be called again
   * before the next one.
   */
  private boolean readyToScan, userChecksIn = false, orgOnly, deleteBooking, isAddingEvent;
  private ArrayList<String> attendeeEmails;
  /**
   * Starts as every CSV user; in check-in mode loadSettings replaces it with only the event's
   * attendees and organiser.
   */
  private ArrayList<User> pinUsers;
  /**
   * Set by getAttendees to the PIN of the CSV user whose email equals the event organiser's, or ""
   * when none matches.
   */
  private String orgPin;
  private String csvUrl;
  private RD6LEventsFragment _parent;
  private CalendarEvent currentEvent;

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
  {
    // The inflated root is kept because every later view lookup, including clearTextField,
    // searches inside it.
    _view = inflater.inflate(R.layout.v6_booking_confirmation, container, false);
    return _view;

  }

  /**
   * Needs the views found in onActivityCreated. In check-in mode it narrows pinUsers to the
   * event's people, so findPinMatch then accepts only them; checkIn must run before this for that
   * to happen.
   */
  public void loadSettings()
  {
    tvPinInstructions.setText(getPinInstructions());
    tvHeaderTitle.setText(getHeaderTitle());
    if (getUserChecksIn())
    {
      // Uses the event stored by checkIn or setEventToMatch; both write the same _event field.
      attendeeEmails = getEvent().getAttendeeEmails(getEvent().getAttendees());
      pinUsers = getAttendees(attendeeEmails);
    }


    pinInputs = new ArrayList<String>();
    prepPinText();

  }


  @Override
  public void onActivityCreated(Bundle savedInstanceState)
  {
    super.onActivityCreated(savedInstanceState);

    //get shared preferences
    _prefs = new ObscuredSharedPreferences(getActivity().getApplicationContext(), PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext()));

    // An absent setting gives "", which is passed to the CSV download as is.
    csvUrl = PreferenceWrapper.getString(_prefs, getString(R.string.config_v6_rfid_csv_url), "");

    // An empty admin PIN disables the admin match in submitClick, since the check requires a
    // non-empty value.
    adminPin = PreferenceWrapper.getString(_prefs, getString(com.ixberio.v4.library.R.string.config_v4_settings_pin), "");

    tvHeaderTitle = (TextView) _view.findViewById(R.id.v6_rfid_title_header);
    tvPinInstructions = (TextView) _view.findViewById(R.id.v6_pin_instructions);
    invalid_pin_msg = (TextView) _view.findViewById(R.id.v6_invalid_pin_confirmation);
    pinText = (EditText) _view.findViewById(R.id.v6_pin_edit);
    pinUsers = new ArrayList<>();

    csvHelp = new CSVHelper(getContext());

    // Users are loaded before loadSettings, which may then filter the same list.
    addUsers(pinUsers);


    editor = _prefs.edit();

    // submitClick consults both stores; a PIN found in either one is accepted.
    _pinDbHelper = new PinDBHelper(getActivity().getApplicationContext());
    _pinPropertyHelper = new PinPropertyHelper();

    setupButtons();
    loadSettings();


  }

  private void setupButtons()
  {

    btn0 = (LinearLayout) _view.findViewById(R.id.v6_pin_text_key_0);
    btn1 = (LinearLayout) _view.findViewById(R.id.v6_pin_text_key_1);
    btn2 = (LinearLayout) _view.findViewById(R.id.v6_pin_text_key_2);
    btn3 = (LinearLayout) _view.findViewById(R.id.v6_pin_text_key_3);
    btn4 = (LinearLayout) _view.findViewById(R.id.v6_pin_text_key_4);
    btn5 = (LinearLayout) _view.findViewById(R.id.v6_pin_text_key_5);
    btn6 = (LinearLayout) _view.findViewById(R.id.v6_pin_text_key_6);
    btn7 = (LinearLayout) _view.findViewById(R.id.v6_pin_text_key_7);
    btn8 = (LinearLayout) _view.findViewById(R.id.v6_pin_text_key_8);
    btn9 = (LinearLayout) _view.findViewById(R.id.v6_pin_text_key_9);
    btnA = (LinearLayout) _view.findViewById(R.id.v6_pin_text_key_a);
    btnB = (LinearLayout) _view.findViewById(R.id.v6_pin_text_key_b);
    btnC = (LinearLayout) _view.findViewById(R.id.v6_pin_text_key_c);
    btnD = (LinearLayout) _view.findViewById(R.id.v6_pin_text_key_d);
    btnE = (LinearLayout) _view.findViewById(R.id.v6_pin_text_key_e);
    backspaceBtn = (LinearLayout) _view.findViewById(R.id.v6_pin_confirmation_backspace_button);
    submitBtn = (LinearLayout) _view.findViewById(R.id.v6_confirmation_check_accept);
    cancelBtn = (LinearLayout) _view.findViewById(R.id.v6_confirmation_check_cancel);
    // Backspace is first given this listener and then replaced in setupBackSpaceBtn; the later
    // setOnClickListener wins, so this order is what makes backspace delete instead of adding a
    // key.
    setOnclickOnBtns();
    setupSubmitClickBtn();
    setupBackSpaceBtn();
    setupCancelBtn();

  }

  private void setOnclickOnBtns()
  {
    btn0.setOnClickListener(this);
    btn1.setOnClickListener(this);
    btn2.setOnClickListener(this);
    btn3.setOnClickListener(this);
    btn4.setOnClickListener(this);
    btn5.setOnClickListener(this);
    btn6.setOnClickListener(this);
    btn7.setOnClickListener(this);
    btn8.setOnClickListener(this);
    btn9.setOnClickListener(this);
    btnA.setOnClickListener(this);
    btnB.setOnClickListener(this);
    btnC.setOnClickListener(this);
    btnD.setOnClickListener(this);
    btnE.setOnClickListener(this);

    backspaceBtn.setOnClickListener(this);
  }

  @Override
  public void onClick(View v)
  {
    // Only the fifteen key views reach here, because submit, cancel and backspace have their own
    // listeners.
    int id = v.getId();

    input = "";
    input = getButtonInput(id);
    addPinKey(input);


  }

  private void addPinKey(String input)
  {
    // Sizes 0 to 3 pass, so a fourth key is accepted and a fifth is ignored.
    if (pinInputs.size() <= 3)
    {
      pinInputs.add(input);
      displayPin(pinInputs);
    }
  }

  private void displayPin(ArrayList<String> input)
  {
    // The text is rebuilt from the whole list each time; the length check again stops at four
    // characters.
    pinText.setText("");
    for (int i = 0; i < input.size(); i++)
    {
      if (pinText.length() <= 3)
      {
        pinText.append(input.get(i));
      }
    }
  }

  private void removePinKey(ArrayList<String> input)
  {
    if (input.size() != 0)
    {
      // Removes by position, so the last entered key is dropped.
      input.remove(input.size() - 1);
      // The shortened list is redrawn from scratch, so the field always mirrors pinInputs.
      displayPin(input);
    }
  }

  private String getButtonInput(int id)
  {
    // Maps a key id to its character; an id that matches none gives "".
    return id == R.id.v6_pin_text_key_0 ? "0" :
        id == R.id.v6_pin_text_key_1 ? "1" :
            id == R.id.v6_pin_text_key_2 ? "2" :
                id == R.id.v6_pin_text_key_3 ? "3" :
                    id == R.id.v6_pin_text_key_4 ? "4" :
                        id == R.id.v6_pin_text_key_5 ? "5" :
                            id == R.id.v6_pin_text_key_6 ? "6" :
                                id == R.id.v6_pin_text_key_7 ? "7" :
                                    id == R.id.v6_pin_text_key_8 ? "8" :
                                        id == R.id.v6_pin_text_key_9 ? "9" :
                                            id == R.id.v6_pin_text_key_a ? "A" :
                                                id == R.id.v6_pin_text_key_b ? "B" :
                                                    id == R.id.v6_pin_text_key_c ? "C" :
                                                        id == R.id.v6_pin_text_key_d ? "D" :
                                                            id == R.id.v6_pin_text_key_e ? "E" :
                                                                "";

  }

  private void setupSubmitClickBtn()
  {
    submitBtn.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View v)
      {
        // Keys pressed as 1, A, 3 give the code "1A3".
        submitClick(getPinCode(pinInputs));
      }
    });
  }

  private void setupCancelBtn()
  {
    cancelBtn.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View v)
      {
        // Cancel resets the scan and check-in state and reports deleteBooking as false.
        setReadyToScan(false);
        deleteBooking = false;
        setUserChecksIn(false); //Reset userChecksIn
        if (_pinListener != null)
        {
          _pinListener.onPinFinished(pin, deleteBooking);
        }
        // The hosting context must be a FragmentActivity for this cast to succeed.
        FragmentUtil.hideFragment((FragmentActivity) getContext(), getThis(), 0);
      }
    });
  }


  private void setupBackSpaceBtn()
  {
    backspaceBtn.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View v)
      {

        removePinKey(pinInputs);
      }
    });
  }

  /**
   * Modes are tried in a fixed order: adding an event wins over check-in, and check-in wins over
   * the event PIN check, so stale flags change which rule applies.
   */
  protected void submitClick(String pinCode)
  {
    if (getIsAddingEvent())
    {

      // Matches any user in pinUsers, which is every CSV user unless loadSettings narrowed it for
      // check-in.
      if (!findPinMatch(pinUsers, pinCode))
      {
        invalid_pin_msg.setVisibility(View.VISIBLE);
        // The toast appears only in this branch; the other failure paths show just the inline
        // message.
        Toast.makeText(getActivity(),getActivity().getString(R.string.rb_rfid_invalid_auth),Toast.LENGTH_SHORT).show();
        clearTextField();
      }
      else
      {
        invalid_pin_msg.setVisibility(View.INVISIBLE);
        // Without a listener a correct PIN leaves the fragment visible and the input in place.
        if (_pinListener != null)
        {
          _pinListener.onPinFinished(pinCode, true);
          setReadyToScan(false);
          FragmentUtil.hideFragment((FragmentActivity) getContext(), getThis(), 0);
          clearTextField();
        }
      }

    }
    else if (getUserChecksIn()) //Checkin from RFID user
    {
      if (getOrgOnly())// If Organiser button was pressed.
      {
        // orgPin is "" when no organiser is found among the CSV users; an empty orgPin never
        // matches.
        if (!orgPin.equals("") && orgPin.equals((pinCode)))
        {
          invalid_pin_msg.setVisibility(View.INVISIBLE);
          FragmentUtil.hideFragment((FragmentActivity) getContext(), getThis(), 0);
          setUserChecksIn(false); //Reset userChecksIn
          // The parent must have been set with setParentFragment, or this call fails.
          getParent().checkInRfidMeeting();
        }else{
          invalid_pin_msg.setVisibility(View.VISIBLE);
          clearTextField();
        }
      }
      else
      {
        // pinUsers here holds the attendees and organiser chosen by loadSettings, so any of them
        // may check in.
        if(findPinMatch(pinUsers,pinCode)){
          invalid_pin_msg.setVisibility(View.INVISIBLE);
          FragmentUtil.hideFragment((FragmentActivity) getContext(), getThis(), 0);
          setReadyToScan(false);
          setUserChecksIn(false); //Reset userChecksIn
          getParent().checkInRfidMeeting();
        } else {
          invalid_pin_msg.setVisibility(View.VISIBLE);
          clearTextField();
        }

      }

      // Cleared only on success, so a wrong PIN keeps the next submit in the check-in branch.
    }
    else if (pinText.length() == 0 && getEventToMatch().getPin().equals("") && _pinDbHelper.isPinNull(getEventToMatch()) && _pinPropertyHelper.isPinNull(getEventToMatch()) ||
        (!(_pinDbHelper.isPinNull(getEventToMatch())) || !(_pinPropertyHelper.isPinNull(getEventToMatch()))) &&
            (_pinDbHelper.checkPin(getEventToMatch(), pinCode) || _pinPropertyHelper.checkPin(getEventToMatch(), pinCode)) || (!adminPin.equals("") && pinCode.equals(adminPin)))
    {
      // Reached when the event has no PIN anywhere and nothing was typed, when a stored PIN on
      // either helper matches, or when the admin PIN is entered; && binds tighter than ||. An
      // empty admin PIN matches nothing.
      invalid_pin_msg.setVisibility(View.INVISIBLE);
      // For example, an event whose stored PIN is "12AB" passes when "12AB" is typed; an event
      // with no PIN anywhere passes on an empty submit.
      if (_pinListener != null)
      {
        // deleteBooking becomes true only on this path, and only when a listener is set.
        deleteBooking = true;
        _pinListener.onPinFinished(pinCode, true);
        setReadyToScan(false);
        FragmentUtil.hideFragment((FragmentActivity) getContext(), getThis(), 0);
        clearTextField();
      }

    }
    else
    {
      // A wrong code keeps the fragment open with the pad cleared for another try.
      invalid_pin_msg.setVisibility(View.VISIBLE);
      clearTextField();

    }

  }

  public void setPinEventListener(IPinEventListener iPinEventListener)
  {
    _pinListener = iPinEventListener;
  }

  /**
   * Also stores the result in pin, which the cancel handler later reports.
   */
  private String getPinCode(ArrayList<String> input)
  {
    pin = "";

    for (int i = 0; i < input.size(); i++)
    {
      pin = pin + input.get(i);
    }

    return pin;
  }

  /**
   * Resets both the code and the field, so the pad opens empty.
   */
  public void prepPinText()
  {
    pin = "";
    if (pinInputs.size() > 0)
    {
      pinInputs.clear();
    }
    clearTextField();
  }

  public CalendarEvent getEventToMatch()
  {
    return _event;
  }

  public void setEventToMatch(CalendarEvent event)
  {
    _event = event;
  }

  public void setIsAddingEvent(boolean isAddingEvent)
  {
    this.isAddingEvent = isAddingEvent;
  }

  public boolean getIsAddingEvent()
  {
    return isAddingEvent;
  }

  /**
   * A scanned card's PIN goes through the same mode rules as a typed code.
   */
  public void rfidScan(User user)
  {
    submitClick(user.getPin());
  }

  private void clearTextField()
  {
    pinInputs.clear();
    ((TextView) _view.findViewById(R.id.v6_pin_edit)).setText("");
    ((EditText) _view.findViewById(R.id.v6_pin_edit)).setHint(getActivity().getString(R.string.rb_rfid_ping) + " _ _ _ _");
  }

  public boolean getIsReadyToScan()
  {
    return readyToScan;
  }

  /**
   * Set to false on success and on cancel; getIsReadyToScan exposes it to callers.
   */
  public void setReadyToScan(boolean isActive)
  {
    readyToScan = isActive;

  }

  public void setHeaderTitle(String title)
  {
    headerTitle = title;
  }

  private String getHeaderTitle()
  {
    return headerTitle;
  }

  public void setPinInstruction(String instruction)
  {
    pinInstructions = instruction;
  }

  private String getPinInstructions()
  {
    return pinInstructions;
  }

  /**
   * If the download fails or throws, whatever users csvHelp already holds are still copied into
   * the list.
   */
  private void addUsers(ArrayList<User> pinUsers)
  {
    try
    {
      if (csvHelp.downloadFileTo(csvUrl, csvHelp.getRFIDFilePath()))
      {
        csvHelp.loadUsersFromCSV(csvHelp.getRFIDFilePath());
      }
    }
    catch (IOException e)
    {
      e.printStackTrace();
    }

    for (int x = 0; x < csvHelp.getUsers().size(); x++) //add List of users to our final list for checking pin
    {
      pinUsers.add(csvHelp.getUsers().get(x));
    }
  }

  /**
   * The loop does not stop at the first match, so when several users share a PIN each is written
   * to preferences and the last one stays.
   */
  private boolean findPinMatch(ArrayList<User> pinUsers, String pin)
  {
    boolean isPinApproved = false;
    for (int i = 0; i < pinUsers.size(); i++)
    {
      if (pin.equals(pinUsers.get(i).getPin()))
      {
        //Track user in shared preferences.
        addUserToPrefs(pinUsers.get(i));
        isPinApproved = true;
      }

    }

    return isPinApproved;
  }

  protected void addUserToPrefs(User user)
  {

    editor.putBoolean("userOnline", true);
    editor.putBoolean("isRd6User", true); //check to see if we are dealing with RFID user
    editor.putString("currentUserEmail", user.getEmail());
    editor.putString("currentUserName", user.getName() + " " + user.getSurname());
    // commit writes synchronously, so the stored user is in place before the caller continues.
    editor.commit();
  }

  /**
   * Arms check-in mode for the next loadSettings and submit; a successful check-in or cancel
   * clears it again.
   */
  public void checkIn(boolean isOrg, CalendarEvent event)
  {
    setUserChecksIn(true);
    setOrgOnly(isOrg);
    setEvent(event);

  }

  private void setUserChecksIn(boolean bool)
  {
    userChecksIn = bool;
  }

  private boolean getUserChecksIn()
  {
    return userChecksIn;
  }

  private void setEvent(CalendarEvent event)
  {
    _event = event;
  }

  private CalendarEvent getEvent()
  {
    return _event;
  }

  private void setOrgOnly(boolean bool)
  {
    orgOnly = bool;
  }

  private boolean getOrgOnly()
  {
    return orgOnly;

  }

  /**
   * Reads the pinUsers field and _event rather than taking them as parameters. With attendees [a,
   * b] and CSV users a and o, where o is the organiser, the result is [a, o] and orgPin becomes
   * o's PIN; an organiser who is also an attendee is added twice.
   */
  private ArrayList<User> getAttendees(ArrayList<String> mAttendeeEmails)
  {
    ArrayList<User> users = new ArrayList<>();
    orgPin = "";

    for (int i = 0; i < mAttendeeEmails.size(); i++) //Attendees
    {
      for (int j = 0; j < pinUsers.size(); j++) // Pin Approved users
      {
        if (mAttendeeEmails.get(i).equals(pinUsers.get(j).getEmail()))
        { // find correct users and pass them back
          users.add(pinUsers.get(j));

        }
      }
    }

    for (int a = 0; a < pinUsers.size(); a++)
    { //Sort out Organiser as well.
      // When several CSV users have the organiser's email, orgPin ends up as the PIN of the last
      // one.
      if (pinUsers.get(a).getEmail().equals(_event.getOrganizerEmail()))
      {
        users.add(pinUsers.get(a));
        orgPin = pinUsers.get(a).getPin();
      }
    }

    return users;
  }

  public void setParentFragment(RD6LEventsFragment parent)
  {
    _parent = parent;
  }

  public RD6LEventsFragment getParent()
  {
    return _parent;
  }

  /**
   * Lets the anonymous click listeners pass the fragment itself, since this inside them refers to
   * the listener.
   */
  private RfidConfirmationFragment getThis(){
    return this;
  }
}
