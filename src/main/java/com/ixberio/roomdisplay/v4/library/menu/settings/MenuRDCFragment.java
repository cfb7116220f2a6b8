/*
 * Shows the room display's settings screen and wires each control to stored preferences or to
 * calls on the hosting activity. On activity creation the fragment builds its preference store,
 * reads the licence-expiry flag, adds the back button and then runs setupView. setupView binds
 * these controls: the information panel, the Exchange password, settings reload, logout, restart,
 * the offline-host reload and the ping button. The ping button registers this fragment as an
 * observer of a DrupalActionLoader, so update can refresh the last-connection text once the ping
 * finishes. The offline reload downloads settings on a worker thread and sends every view change
 * back through runOnUiThread.
 */
package com.ixberio.roomdisplay.v4.library.menu.settings;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import androidx.fragment.app.Fragment;

import com.ixberio.roomdisplay.v4.library.drupal.DrupalActionLoader;
import com.ixberio.roomdisplay.v4.library.information.InformationHandler;
import com.ixberio.roomdisplay.v4.library.main.GoGetActivity;
import com.ixberio.roomdisplay.v4.library.main.IMainActivity;
import com.ixberio.roomdisplay.v4.library.main.MainV4Activity;
import com.ixberio.roomdisplay.v4.library.settings.ConfigData;
import com.ixberio.roomdisplay.v4.library.settings.ConfigDataFactory;
import com.ixberio.roomdisplay.v4.library.settings.OfflineSettingsFetcher;
import com.ixberio.roomdisplay.v4.library.settings.PreferenceWrapper;
import com.ixberio.roomdisplay.v4.library.utils.NetworkUtils;
import com.ixberio.roomdisplay.v4.library.utils.StringUtils;
import com.ixberio.roomdisplay.v4.library.utils.SystemUtils;
import com.ixberio.v4.library.R;
import com.worxforus.android.ObscuredSharedPreferences;

import de.ankri.views.Switch;

import java.util.ArrayList;
import java.util.Date;
import java.util.Observable;
import java.util.Observer;

/**
 * Implements Observer so that the ping loader can report back. The fragment must be attached to an
 * activity that is both a GoGetActivity and an IMainActivity, because both casts are made without
 * checks.
 */
public class MenuRDCFragment extends Fragment implements Observer {

    private static final String TAG = "MenuRDCFragment";
    /**
     * The hosting activity, set in onActivityCreated. Fetch threads and listeners use it for
     * strings, runOnUiThread and the navigation calls.
     */
    protected GoGetActivity _main;
    private View _view;
    /**
     * Holds this fragment so that anonymous listeners can register it as an observer, because
     * inside those classes "this" refers to the listener.
     */
    private MenuRDCFragment _this;

    private TextView errorMessage;

    /**
     * Created by setActionLoader after the rest of setupView. It is protected so that a subclass
     * can supply its own loader.
     */
    protected DrupalActionLoader _pingLoader;
    private SharedPreferences _prefs;
    /**
     * Rebuilt on every setupView pass and holds only the licence message, so the bullet loop
     * prints a single line.
     */
    private ArrayList<String> errorMessages;
    /**
     * Read by loadSettings before setupView, which uses it to choose between the expiry warning
     * and the no-error line.
     */
    private boolean showLicenseExpireMsg;

    private View _exchangePasswordView;
    private EditText _exchangePassword;
    private Switch _exchangePasswordToggle;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Kept in a field because setupView, setOnPremPressed and refreshPingView all look views
        // up through it after creation.
        _view = inflater.inflate(R.layout.v4_menu_settings_rdc_fragment, container, false);

        return _view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The fragment is not retained, so it is rebuilt on configuration changes and
        // onActivityCreated runs its whole setup again.
        setRetainInstance(false);

        // Every read and write in this screen goes through this wrapper around the application's
        // default shared preferences, so values must be stored through the same wrapper to be
        // found here.
        _prefs = new ObscuredSharedPreferences(getActivity()
                .getApplicationContext(), PreferenceManager
                .getDefaultSharedPreferences(getActivity()
                        .getApplicationContext()));

        _main = ((GoGetActivity)getActivity());
        _this = this;

        // The order matters: _prefs must exist before loadSettings reads the flag, and the flag
        // must be loaded before setupView decides which notice to show.
        loadSettings();

        ((IMainActivity)_main).showBackButton(2, this, getString(R.string.text_menu_back_settings));

        setupView();
    }

    public void onDestroyView()
    {
        // Detaches from the loader so that a ping finishing after the view is gone does not call
        // refreshPingView on a destroyed layout. The check covers a view torn down before
        // setActionLoader ran.
        if (_pingLoader != null)
            _pingLoader.deleteObserver(_this);

        super.onDestroyView();
    }

    private void setupView()
    {
        // One catch covers all control setup, so a failure is logged and the remaining steps are
        // skipped. The ping view, the loader and the ping button are set up after the try and so
        // still run.
        try {
            errorMessage = (TextView) _view.findViewById((R.id.v6_notice_center_messages));

            final TextView infoHeader = (TextView) _view.findViewById(R.id.v4_menusubsettingsrdc_text_information);
            final TextView infoContent = (TextView) _view.findViewById(R.id.v4_menusubsettingsrdc_text_information_content);
            final TextView hideContent = (TextView) _view.findViewById(R.id.v4_menusubsettingsrdc_text_information_hide);

            infoHeader.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The header toggles the detail text together with its hide link, so the two
                    // are always visible or hidden as a pair.
                    if(infoContent.getVisibility() == View.GONE)
                    {
                        infoContent.setVisibility(View.VISIBLE);
                        hideContent.setVisibility(View.VISIBLE);
                    }
                    else
                    {
                        infoContent.setVisibility(View.GONE);
                        hideContent.setVisibility(View.GONE);
                    }

                }
            });

            hideContent.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    infoContent.setVisibility(View.GONE);
                    hideContent.setVisibility(View.GONE);
                }
            });

            // Falls back to "none" when no calendar source is stored. That value fails the
            // "exchange" test below and keeps the password section hidden.
            String calendarSource = PreferenceWrapper.getString(_prefs, getString(R.string.config_v4_calendar_source), "none");

            // FW Apps (v6)
            if (this._main.getAppMajorVersion() == 6) {


                //Displaying any messages received in the bottom of the settings screen
                if (this.showLicenseExpireMsg) {
                    // Example: with one message "X", the builder yields " - X\n". The no-error
                    // branch instead writes "- " with no leading space or trailing newline.
                    StringBuilder messages = new StringBuilder();
                    errorMessages = new ArrayList<String>();
                    errorMessages.add(getLicenseExpireMessage());

                    for (String message : errorMessages) {
                        messages.append(" - " + message + "\n");
                    }

                    errorMessage.setText(messages.toString());
                } else {
                    errorMessage.setText("- " + _main.getString(R.string.v6_license_expire_no_error));
                }
            }

            _exchangePasswordView = _view.findViewById(R.id.v4_menusubsettingsrdc_view_settings_exchange);
            // The password section appears only when the calendar source is exchange and the
            // build's app_type string is not roomfinder. Otherwise the whole block is hidden and
            // its listeners are never attached.
            if (calendarSource.equals("exchange") && !getString(R.string.app_type).equals("roomfinder")) {

                _exchangePasswordView.setVisibility(View.VISIBLE);

                // Hide the keyboard when user clicks outside of the textbox
                _exchangePasswordView.setOnClickListener(new OnClickListener()
                {
                    public void onClick(View view)
                    {
                        // The keyboard is hidden only when the host is an Activity, because
                        // SystemUtils.hideKeyboard takes an Activity.
                        if (_main instanceof Activity)
                            SystemUtils.hideKeyboard((Activity)_main);
                    }
                });

                String exchangePass = PreferenceWrapper.getString(_prefs, getString(R.string.pref_v4_local_exchange_password), "");
                _exchangePassword = (EditText) _view.findViewById(R.id.v4_menusubsettingsrdc_input_settings_exchange);
                // The stored text is set before the watcher is added, so filling the field does
                // not trigger a write back to preferences.
                _exchangePassword.setText(exchangePass);

                // Update Pref on change of Text
                _exchangePassword.addTextChangedListener(new TextWatcher()
                {
                    public void afterTextChanged(Editable s)
                    {
                        // Saves the trimmed text on every edit. Typing "pass " stores "pass",
                        // while the field still shows the trailing space.
                        _prefs.edit().putString(_main.getString(R.string.pref_v4_local_exchange_password), s.toString().trim()).apply();
                    }
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
                    public void onTextChanged(CharSequence s, int start, int before, int count) {}
                });

                final boolean exchange_password_checked = PreferenceWrapper.getBoolean(_prefs, getString(R.string.pref_v4_local_exchange_password_enabled), false);
                _exchangePasswordToggle = (Switch) _view.findViewById(R.id.v4_menusubsettingsrdc_toggle_settings_exchange);

                // The field and the switch start from the same stored flag, which defaults to
                // false. setChecked runs before the listener is set, so restoring the state writes
                // nothing.
                _exchangePassword.setEnabled(exchange_password_checked);
                _exchangePasswordToggle.setChecked(exchange_password_checked);
                _exchangePasswordToggle.setOnCheckedChangeListener(new OnCheckedChangeListener() {
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
                    {
                        // Persists the flag and enables or disables the field in the same step,
                        // keeping the stored and shown states in step.
                        _prefs.edit().putBoolean(_main.getString(R.string.pref_v4_local_exchange_password_enabled), isChecked).apply();
                        _exchangePassword.setEnabled(isChecked);
                    }
                });
            }
            else
            {
                _exchangePasswordView.setVisibility(View.GONE);
            }

            // Setup Settings Reload
            final ToggleButton reloadToggle = (ToggleButton) _view.findViewById(R.id.v4_menusubsettingsrdc_toggle_settings_reload);

            final TextView settingsVersionText = (TextView) _view.findViewById(R.id.v4_menusubsettingsrdc_text_settings_version);
            // A missing version reads as 0, and the version line is hidden in that case. For
            // version 12 the format string receives "12".
            int settings_version = PreferenceWrapper.getInt(_prefs, getString(R.string.config_v4_settings_version), 0);
            if(settings_version > 0)
                settingsVersionText.setText(String.format(getString(R.string.text_settings_rdc_settings_version), Integer.toString(settings_version)));
            else
                settingsVersionText.setVisibility(View.GONE);

            reloadToggle.setOnClickListener(new OnClickListener()
            {
                @Override public void onClick(View v)
                {
                    // Writes the restartAttempts counter before asking the activity to update its
                    // settings. The value is left as it stands.
                    _prefs.edit().putInt("restartAttempts", 5).apply();

                    ((IMainActivity)_main).startSettingsUpdate();
                    Toast.makeText(getActivity(), R.string.text_settings_rdc_settings_toast, Toast.LENGTH_LONG).show();
                }
            });

            // Setup Logout
            final ToggleButton logOutToggle = (ToggleButton) _view.findViewById(R.id.v4_menusubsettingsrdc_toggle_logout);
            String username = PreferenceWrapper.getString(_prefs, getString(R.string.pref_v4_remote_username), "");
            TextView logoutText = (TextView) _view.findViewById(R.id.v4_menusubsettingsrdc_text_logout);
            String currentLicenseKey = PreferenceWrapper.getString(_prefs, getString(R.string.app_licensekey), "");
            TextView currentKeyText = (TextView) _view.findViewById(R.id.v4_menusubsettingsrdc_text_current);
            // Appends to the label text already in the layout, so each setupView run on a fresh
            // view shows the label followed by the stored key.
            currentKeyText.setText(currentKeyText.getText() + " " + currentLicenseKey);
            logoutText.setText(logoutText.getText() + " " + username);

            logOutToggle.setOnClickListener(new OnClickListener()
            {
                @Override public void onClick(View v)
                {
                    // Reads saveCredentials directly, defaulting to false, and passes it with the
                    // logout toast text to unregisterUnit.
                    boolean saveCredentials = _prefs.getBoolean("saveCredentials", false);
                    ((IMainActivity)_main).unregisterUnit(getString(R.string.text_settings_rdc_logout_toast), saveCredentials);
                }
            });

            // Setup Restart
            final ToggleButton restartToggle = (ToggleButton) _view.findViewById(R.id.v4_menusubsettingsrdc_toggle_settings_restart);
            restartToggle.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Forces the toggle to show as checked before the activity restarts, rather
                    // than letting it flip back.
                    restartToggle.setChecked(true);
                    ((IMainActivity)_main).restartFirstActivity("MenuRDCFragment: setupView: restartToggle");
                }
            });

            // Show the offline host input only in strict offline mode
            View inputHostHolder = _view.findViewById(R.id.v4_menusubsettingsrdc_view_settings_offline);
            // The offline host input and the ping section below are shown in opposite states.
            // Strict offline mode shows the input and hides ping. Null checks allow layouts that
            // lack either holder.
            if (inputHostHolder != null)
                inputHostHolder.setVisibility((_main.isStrictOfflineMode() ? View.VISIBLE :  View.GONE));
            
            // We should hide ping, if we are in strict offline mode
            View pingcheckHolder = _view.findViewById(R.id.v4_menusubsettingsrdc_view_settings_online);
            if (pingcheckHolder != null)
                pingcheckHolder.setVisibility((_main.isStrictOfflineMode() ? View.GONE :  View.VISIBLE));
            
            // Set the host name
            String cachedHostname =_prefs.getString(getString(R.string.config_offline_hostname),"");
            // Filled with the last hostname that produced a successful download, or left empty if
            // none has been saved.
            EditText input_host_settings_offline = (EditText)  _view.findViewById(R.id.v4_menusubsettingsrdc_input_host_settings_offline);
            input_host_settings_offline.setText(cachedHostname);

            // Setup reload
            _view.findViewById(R.id.v4_menusubsettingsrdc_toggle_settings_reload_offline).setOnClickListener(new OnClickListener() {
                @Override  public void onClick(View v) {
                    try {
                        // Disables the reload button and shows it pressed while a fetch is
                        // pending. Each exit path below calls setOnPremPressed(false) to release
                        // it.
                        setOnPremPressed(true);
                        String url = "";
                        EditText input_host_settings_offline = (EditText)  _view.findViewById(R.id.v4_menusubsettingsrdc_input_host_settings_offline);
                        if (input_host_settings_offline != null) {
                            final String hostname = input_host_settings_offline.getText().toString();
                            // The HTTP address is built only from a non-empty hostname, combined
                            // with the device MAC from NetworkUtils. An empty field leaves url
                            // empty and goes to the else branch, which logs and releases the
                            // button.
                            if (!StringUtils.isEmpty(hostname)) {
                                 url = String.format("http://%s:8080/node/settings/%s",  hostname, NetworkUtils.getMAC(getContext()));
                            }

                            // Just in case, the user removes the input
                            if (!StringUtils.isEmpty(url))  {
                                final String finalUrl = url;
                                // The download runs on its own thread because Android does not
                                // allow network calls on the main thread. Every UI change from
                                // here goes back through runOnUiThread.
                                new Thread(new Runnable() {

                                    @Override
                                    public void run() {
                                            if (_main != null) {
                                                try {
                                                    final String result = OfflineSettingsFetcher.downloadSettings(finalUrl);
                                                    // The literal "404" result gets its own toast. Any
                                                    // other non-empty result is treated as settings
                                                    // JSON, and an empty result counts as a fetch or
                                                    // connection error.
                                                    if (result.equals("404")) {
                                                        _main.runOnUiThread(new Runnable() {
                                                            @Override
                                                            public void run() {
                                                                if (_main instanceof MainV4Activity)
                                                                {
                                                                    Toast.makeText(_main, "The server were unable to locate any settings for this unit.", Toast.LENGTH_LONG).show();
                                                                }
                                                            }
                                                        });

                                                    } else if (!StringUtils.isEmpty(result)) {

                                                        // Create config data from Json
                                                        ConfigData configData = ConfigData.fromJson(result);
                                                        // fromJson may return null. In that case nothing is
                                                        // applied, yet the hostname is still saved and the
                                                        // restart still runs.
                                                        if (configData != null) {
                                                            ConfigDataFactory.processConfigData(_main, configData);
                                                        }

                                                        // The hostname is saved only after a non-empty,
                                                        // non-404 result. This is what fills the input on
                                                        // the next visit.
                                                        _prefs.edit().putString(getString(R.string.config_offline_hostname), hostname).apply();
                                                        _main.runOnUiThread(new Runnable() {
                                                            @Override
                                                            public void run() {
                                                                if (_main instanceof MainV4Activity)
                                                                {
                                                                    ((MainV4Activity)_main).restartFirstActivity("101");
                                                                }
                                                            }
                                                        });

                                                    } else {
                                                        _main.runOnUiThread(new Runnable() {
                                                            @Override
                                                            public void run() {
                                                                if (_main instanceof MainV4Activity)
                                                                {
                                                                    Toast.makeText(_main, "Error occured while fetching settings. Please make sure that hostname and/or connection is correct.", Toast.LENGTH_LONG).show();
                                                                }
                                                            }
                                                        });
                                                    }
                                                    // Re-enables the button after any of the three
                                                    // result branches. setOnPremPressed posts to the UI
                                                    // thread, so calling it from this worker thread is
                                                    // allowed.
                                                    setOnPremPressed(false);
                                                } catch (Throwable res) {
                                                    Log.e(TAG, "showMenu", res);
                                                }
                                            }
                                    }
                                }).start();
                            }
                            else
                            {
                                Log.e(TAG, "Error");
                                setOnPremPressed(false);
                            }
                        }
                    } catch (Throwable res) {
                        Log.e(TAG, "showMenu", res);
                    }
                }
            });


        } catch (Throwable res) {
            InformationHandler.logException(this, TAG, "setupView", res);
        }

        // Fills the last-connection line from stored data before any ping, with no error state.
        refreshPingView(false);
        setActionLoader();
        // Button Ping
        Button ping = (Button) _view.findViewById(R.id.v4_menusubsettingsrdc_button_ping);
        // Each click adds the observer again. java.util.Observable ignores an observer that is
        // already registered, so update still runs once per notification.
        ping.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                _pingLoader.addObserver(_this);
                String settingsVersion =  Integer.toString(PreferenceWrapper.getInt(_prefs, getString(R.string.config_v4_settings_version), 0));
                String licenseCode = PreferenceWrapper.getString(_prefs, getString(R.string.app_licensekey), "");
                // Sends the stored licence key and settings version, which is "0" when unset, to
                // the loader. The result arrives later through update.
                _pingLoader.doPingUpdate(_prefs, _main, licenseCode, settingsVersion, false, true, 0);
                Toast.makeText(getContext(), getString(R.string.toast_settings_rdc_ping_connection_start), Toast.LENGTH_SHORT).show();
            }
        });
    }

    protected void setActionLoader()
    {
        // Set action loader V4
        _pingLoader = new DrupalActionLoader();
    }

    /**
     * Missing flag reads as false, which shows the no-error line on the v6 screen.
     */
    private void loadSettings() {
        showLicenseExpireMsg = _prefs.getBoolean("showLicenseExpFlag", false);
    }

    /**
     * Takes a final flag so that it can be called from both the UI and worker threads. true
     * disables the offline reload button and shows it pressed, and false reverses both.
     */
    private void setOnPremPressed(final boolean value) {
        try {
            _main.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ToggleButton reloadOfflineToggle = (ToggleButton) _view.findViewById(R.id.v4_menusubsettingsrdc_toggle_settings_reload_offline);
                    if (reloadOfflineToggle != null) {
                        reloadOfflineToggle.setEnabled(!value);
                        reloadOfflineToggle.setPressed(value);
                    }
                }
            });
        } catch (Throwable res) {
            InformationHandler.logException(_main, TAG, "setOnPremPressed", res);
        }
    }

    /**
     * Builds the last-connection text. An error replaces the date, no stored ping date gives
     * "N/A", and otherwise the time since the ping is shown in days.
     */
    private void refreshPingView(boolean hasError)
    {
        TextView lastConnect = (TextView) _view.findViewById(R.id.v4_menusubsettingsrdc_text_last_connection);
        long pingMil = PreferenceWrapper.getLong(_prefs, _main.getString(R.string.pref_ping_check_date), 0);
        String dateMessages = "N/A";

        if (hasError)
        {
            dateMessages = getString(R.string.text_settings_rdc_ping_connection_error);
        }
        else
        {
            if (pingMil > 0)
            {
                Date dateLastPing = new Date(pingMil);
                Date dateNow = new Date();

                // Example: a ping today at 9:05 gives 0 days, and minute "5" is padded to "05",
                // producing "< 1 days (9:05)". The hour is not padded. A ping 50 hours ago gives
                // "2 days".
                int days = daysBetweenLastPing(dateLastPing, dateNow);

                if (days == 0)
                {
                    String minute = dateLastPing.getMinutes() + "";
                    if (minute.length() == 1)
                        minute = "0" + minute;

                    dateMessages = "<" + " " + 1 + " " + "days" + " (" + dateLastPing.getHours() + ":" + minute + ")";
                }
                else
                {
                    dateMessages = days + " " + "days";
                }
            }
        }

        lastConnect.setText(getString(R.string.text_settings_rdc_ping_connection) + " " + dateMessages);
    }

    /**
     * Divides the millisecond gap by the number of milliseconds in a day and truncates. A gap of
     * 36 hours (129600000 ms) returns 1, and a now earlier than lastPing gives a value of 0 or
     * below.
     */
    @SuppressWarnings("deprecation") public int daysBetweenLastPing(Date lastPing, Date now)
    {
        long difference =  (now.getTime() - lastPing.getTime()) / 86400000;
        return (int) difference;
    }

    @Override
    public void update(Observable observable, Object data) {
        // Only notifications from the current ping loader refresh the view, and hasErrors decides
        // between the error text and the date.
        if (observable.equals(_pingLoader))
        {
            refreshPingView(_pingLoader.hasErrors());
        }
    }

    private int getDaysUntilLicenseExpires() {
        // Defaults to 30 when no value is stored.
        int daysUntilLicenseExpire = _prefs.getInt("daysUntilLicenseExpire", 30);
        return daysUntilLicenseExpire;
    }

    private String getLicenseExpireMessage() {
        int days = getDaysUntilLicenseExpires();

        String daysOrDay = "";

        // Any count of 1 or less, including 0 and negatives, uses the singular string. Example: 5
        // gives the first part, then "5", then the plural word, then the closing part, joined by
        // spaces.
        if(days <= 1) {
            daysOrDay = _main.getString(R.string.v6_license_expire_message_day);
        } else {
            daysOrDay = _main.getString(R.string.v6_license_expire_message_days);
        }

        return _main.getString(R.string.v6_license_expire_message_p1) + " " + days + " " + daysOrDay + " " + _main.getString(R.string.v6_license_expire_message_p3);
    }
}
