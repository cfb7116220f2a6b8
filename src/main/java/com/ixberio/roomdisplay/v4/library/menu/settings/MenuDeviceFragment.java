/*
 * Builds the device-settings screen: it inflates a layout, reads stored preferences and wires each
 * toggle or switch to a preference write, a host-activity call or a system settings screen. Setup
 * runs in a fixed order: the preferences wrapper is created, the host activity is captured,
 * loadSettings fills the LED, SMTP and flag fields, and only then does setupView bind the widgets.
 * Most handlers write straight to the shared preferences and then ask a helper such as ScreenUtils
 * or SystemUtils to apply the new value. Debug-log sending finishes asynchronously through
 * sendHandler, and the install step of the upgrade section runs a root shell command on an
 * AsyncTask.
 */
package com.ixberio.roomdisplay.v4.library.menu.settings;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import androidx.fragment.app.Fragment;

import com.ixberio.roomdisplay.v4.library.information.InformationHandler;
import com.ixberio.roomdisplay.v4.library.led.ILedUtils;
import com.ixberio.roomdisplay.v4.library.led.LedUtils;
import com.ixberio.roomdisplay.v4.library.log.Logging;
import com.ixberio.roomdisplay.v4.library.main.GoGetActivity;
import com.ixberio.roomdisplay.v4.library.main.IMainActivity;
import com.ixberio.roomdisplay.v4.library.main.MainV4Activity;
import com.ixberio.roomdisplay.v4.library.settings.PreferenceWrapper;
import com.ixberio.roomdisplay.v4.library.utils.DebugMail;
import com.ixberio.roomdisplay.v4.library.utils.ScreenUtils;
import com.ixberio.roomdisplay.v4.library.utils.SmtpTransport;
import com.ixberio.roomdisplay.v4.library.utils.SystemUtils;
import com.ixberio.v4.library.R;
import com.stericson.RootShell.RootShell;
import com.stericson.RootShell.execution.Command;
import com.worxforus.android.ObscuredSharedPreferences;

import de.ankri.views.Switch;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fragment for the device section of the settings menu; it needs a host activity that is a
 * GoGetActivity, because almost every handler calls through _main.
 */
public class MenuDeviceFragment extends Fragment {

    // Root view.
    private View _view;
    /**
     * Obscured wrapper over the default shared preferences; every read and write in this class
     * goes through it, so values stored here are read back in the same encoded form.
     */
    private SharedPreferences _prefs;
    /**
     * Set only in loadSettings; when true, setupView hides both update boxes instead of wiring the
     * update toggles.
     */
    private boolean _googlePlayVersion;
    private boolean showLicenseExpireMsg;
    /**
     * Host activity, set only when it is a GoGetActivity; stays null otherwise, and loadSettings
     * would then fail on its first use.
     */
    protected GoGetActivity _main;
    /**
     * Cast from the host activity only when the LED section is shown, and used only by the LED
     * toggle.
     */
    protected MainV4Activity _mainV4;
    /**
     * Kept as fields so sendHandler and the click handlers can reset their checked and enabled
     * state after setupView returns.
     */
    private ToggleButton _sendToggle, _resetToggle, _checkSMTP;
    private ToggleButton _rsLedToggle;
    /**
     * LED unit for this device from LedUtils; when null, the LED section stays hidden.
     */
    private ILedUtils _ledUtil;
    private LinearLayout _rsLedLayout, _wirelessLayout;
    /**
     * Built in loadSettings and used only by the SMTP check button.
     */
    private SmtpTransport smtpTransport;


    /**
     * File name of the package that the upgrade section downloads, checks for and installs; set in
     * setupUpgradeToRDXFields.
     */
    private String appName;
    /**
     * Views of the upgrade section; looked up in setupView and configured in
     * setupUpgradeToRDXFields.
     */
    LinearLayout upgradeToRDXView;
    ToggleButton downloadRDX,updateRDX,uninstallRD6;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout is not attached to the container here because the fragment manager attaches
        // the returned view itself.
        _view = inflater.inflate(R.layout.v4_menu_settings_device_fragment, container, false);
        return _view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The fragment is rebuilt on configuration changes, so every view reference is looked up
        // again in setupView.
        setRetainInstance(false);

        // The application context is used so the preferences wrapper does not hold on to the
        // activity.
        _prefs = new ObscuredSharedPreferences(getActivity().getApplicationContext(), PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext()));

        // Must run before loadSettings, which reads the application context from _main.
        if ((getActivity()) instanceof GoGetActivity)
            _main = (GoGetActivity)getActivity();

        // Registers this instance with InformationHandler so other code can reach the fragment
        // while it exists.
        InformationHandler.setMenuDeviceFragment(this);

        // Must run before setupView, because setupView relies on _ledUtil, smtpTransport and
        // _googlePlayVersion.
        loadSettings();


        // Shows a back button labelled for the settings menu; the number 2 is passed through to
        // the host as is.
        if (_main instanceof IMainActivity) {
            ((IMainActivity)_main).showBackButton(2,this, getString(R.string.text_menu_back_settings));
        }

        // Runs last, once the preferences, host and settings fields are ready.
        setupView();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Looks up every widget, sets its initial state from preferences and attaches the listeners.
     * Checked-change listeners are attached only after the stored state is applied, so restoring
     * the UI does not write preferences back or rotate the screen.
     */
    private void setupView() {
        final TextView infoTitle = (TextView)_view.findViewById(R.id.v4_menusubsettingsdevice_text_information);
        final TextView infoContent = (TextView)_view.findViewById(R.id.v4_menusubsettingsdevice_text_information_content);
        final TextView hideContent = (TextView)_view.findViewById(R.id.v4_menusubsettingsdevice_text_information_hide);

        // LED, SMTP check and wireless layout views.
        _rsLedToggle = (ToggleButton) _view.findViewById(R.id.v4_menusubsettingsdevice_toggle_RS_LED);
        _checkSMTP = (ToggleButton) _view.findViewById(R.id.v6_check_smtp_connection);
        _rsLedLayout = (LinearLayout)_view.findViewById(R.id.v4_led_layout_menusettingsdevice);
        _wirelessLayout = (LinearLayout)_view.findViewById(R.id.v5_menusubsettingsdevice_wireless_layout);

        // Clicking the title flips the information text and its hide link between shown and gone
        // together.
        infoTitle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (infoContent.getVisibility() == View.GONE) {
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

        // The hide link only closes the information text; it never opens it.
        hideContent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                infoContent.setVisibility(View.GONE);
                hideContent.setVisibility(View.GONE);
            }
        });

        // Settings for Rotation.
        boolean rotateForce = PreferenceWrapper.getBoolean(_prefs, getString(R.string.rd4_settings_rotation_force), false);
        // Both rotation values default to an empty string, which means no forced orientation.
        String rotateMode = PreferenceWrapper.getString(_prefs, getString(R.string.rd4_settings_rotation_mode), "");
        String rotateModeForced = PreferenceWrapper.getString(_prefs, getString(R.string.rd4_settings_rotation_mode_reversed), "");

        final Switch rotation_mode_reversed = (Switch) _view.findViewById(R.id.v4_menusubsettingsdevice_toggle_rotation_mode_reversed);

        final Switch rotation_mode = (Switch)_view.findViewById(R.id.v4_menusubsettingsdevice_toggle_rotation_mode);
        final ToggleButton rotation_force_toggle = (ToggleButton)_view.findViewById(R.id.v4_menusubsettingsdevice_toggle_rotation_force);

        // The two rotation switches can be changed only while forced rotation is on.
        rotation_force_toggle.setChecked(rotateForce);
        rotation_mode.setEnabled(rotateForce);
        rotation_mode_reversed.setEnabled(rotateForce);

        // Switch checked means "port"; "land" and any other value, the empty default included,
        // leave it unchecked.
        if (rotateMode.equals("land"))
            rotation_mode.setChecked(false);
        else if (rotateMode.equals("port"))
            rotation_mode.setChecked(true);
        else
            rotation_mode.setChecked(false);

        // Switch checked means "down"; "up" and any other value leave it unchecked.
        if (rotateModeForced.equals("up"))
            rotation_mode_reversed.setChecked(false);
        else if (rotateModeForced.equals("down"))
            rotation_mode_reversed.setChecked(true);
        else
            rotation_mode_reversed.setChecked(false);

        // Flips forced rotation between off, with both modes cleared, and on, with both modes
        // reset to landscape and up, then applies the result through ScreenUtils.
        rotation_force_toggle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The stored flag is read, not the button, because the ToggleButton has already
                // flipped its own checked state before onClick runs.
                boolean rotateForce = PreferenceWrapper.getBoolean(_prefs, getString(R.string.rd4_settings_rotation_force), false);

                if (rotateForce) {
                    rotation_force_toggle.setChecked(false);
                    rotation_mode.setEnabled(false);
                    rotation_mode.setChecked(false);
                    rotation_mode_reversed.setEnabled(false);
                    rotation_mode_reversed.setChecked(false);
                    // These writes come after the setChecked calls above, which may already have
                    // fired the switch listeners and stored "land" or "up"; writing here last
                    // leaves the cleared values in place.
                    _prefs.edit().putBoolean(_main.getString(R.string.rd4_settings_rotation_force), false).apply();
                    _prefs.edit().putString(_main.getString(R.string.rd4_settings_rotation_mode), "").apply();
                    _prefs.edit().putString(_main.getString(R.string.rd4_settings_rotation_mode_reversed), "").apply();

                    // Called after the preferences are written so rotateScreen reads the new
                    // values.
                    ScreenUtils.rotateScreen(_prefs,_main);

                }
                else
                {
                    rotation_force_toggle.setChecked(true);
                    rotation_mode.setChecked(false);
                    rotation_mode.setEnabled(true);
                    rotation_mode_reversed.setEnabled(true);
                    rotation_mode_reversed.setChecked(false);
                    _prefs.edit().putBoolean(_main.getString(R.string.rd4_settings_rotation_force), true).apply();
                    // Turning rotation on always starts at landscape, not reversed, matching the
                    // unchecked switches set just above.
                    _prefs.edit().putString(_main.getString(R.string.rd4_settings_rotation_mode), "land").apply();
                    _prefs.edit().putString(_main.getString(R.string.rd4_settings_rotation_mode_reversed), "up").apply();
                    ScreenUtils.rotateScreen(_prefs,_main);
                }
            }
        });

        // Each flip stores "port" or "land" and rotates at once; it also fires when the force
        // handler calls setChecked.
        rotation_mode.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                _prefs.edit().putString(_main.getString(R.string.rd4_settings_rotation_mode), isChecked ? "port" : "land").apply();
                ScreenUtils.rotateScreen(_prefs,_main);
            }
        });

        // Same pattern as the mode switch, with "down" when checked and "up" when not.
        rotation_mode_reversed.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                _prefs.edit().putString(_main.getString(R.string.rd4_settings_rotation_mode_reversed), isChecked ? "down" : "up").apply();
                ScreenUtils.rotateScreen(_prefs,_main);
            }
        });

        // Settings for clear preference.
        final ToggleButton clearToggle = (ToggleButton)_view.findViewById(R.id.v4_menusubsettingsdevice_toggle_clear);
        // The button is set checked and then unchecked within one click, so it acts as a push
        // button.
        clearToggle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clearToggle.setChecked(true);
                // Clears any default-app choices the user made that point to this package.
                getActivity().getPackageManager().clearPackagePreferredActivities(getActivity().getApplicationContext().getPackageName());
                clearToggle.setChecked(false);

                Toast.makeText(getActivity(), R.string.text_settings_device_clear_toast, Toast.LENGTH_LONG).show();
            }
        });

        // Settings for reset launcher preference.
        final ToggleButton homeToggle = (ToggleButton)_view.findViewById(R.id.v4_menusubsettingsdevice_toggle_home);
        // Clears this package's default choices and then opens the home screen, so the system asks
        // again which launcher to use.
        homeToggle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                homeToggle.setChecked(false);

                // Clear preferred activities.
                getActivity().getPackageManager().clearPackagePreferredActivities(getActivity().getApplicationContext().getPackageName());

                Intent startMain = new Intent(Intent.ACTION_MAIN);
                startMain.addCategory(Intent.CATEGORY_HOME);
                startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // Records that a launcher reset was requested, before the home intent is launched.
                _prefs.edit().putBoolean(getString(R.string.reset_default_launcher_clicked), true).apply();
                // FLAG_ACTIVITY_NEW_TASK opens the home screen in its own task instead of stacking
                // it on this activity's task.
                startActivity(startMain);
            }
        });

        // Settings for restart application.
        final ToggleButton restartToggle = (ToggleButton)_view.findViewById(R.id.v4_menusubsettingsdevice_toggle_restart);
        // The button stays checked, because the host restarts its first activity.
        restartToggle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                restartToggle.setChecked(true);
                if (_main instanceof IMainActivity) {
                    // Stores a restart-attempt count of 5 before settings are updated and the
                    // first activity is restarted.
                    _prefs.edit().putInt("restartAttempts", 5).apply();
                    ((IMainActivity)_main).startSettingsUpdate();
                    ((IMainActivity)_main).restartFirstActivity("MenuDeviceFragment: setupView: restartToggle");
                }
            }
        });

        // Settings for nightscreen.
        final ToggleButton nightscreenToggle = (ToggleButton) _view.findViewById(R.id.v4_menusubsettingsdevice_toggle_nightscreen);
        // Hands off to the host, which starts the night screen immediately.
        nightscreenToggle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                nightscreenToggle.setChecked(true);
                if (_main instanceof IMainActivity)
                    ((IMainActivity)_main).quickStartNightScreen();
            }
        });



        // Check for the LED.
        if ((_ledUtil!=null)&&(_main.getAppMajorVersion()==6))
        {
            // The LED section is shown only on major version 6 and only for two unit brand
            // strings; on every other device it stays hidden.
            if ((_ledUtil.getUnitBrand().equals("roomSyncPlus"))||(_ledUtil.getUnitBrand().equals("goget"))) {

                if (_mainV4 == null) {
                    // Cast here, not in onActivityCreated, because only LED devices need the
                    // MainV4Activity methods.
                    _mainV4 = (MainV4Activity) getActivity();
                }

                _rsLedLayout.setVisibility(View.VISIBLE);
                _rsLedToggle.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The click has already flipped the button, so toggle() flips it back and
                        // isChecked then gives the state before the click: checked means the LED
                        // was on and is now being turned off.
                        _rsLedToggle.toggle();
                        // Turn it off if toggle is checked.
                        if (_rsLedToggle.isChecked()) {
                            _prefs.edit().putBoolean(getString(R.string.pref_led_enabled), false).apply();
                            _mainV4.disableLed();
                            _rsLedToggle.setChecked(false);
                        } else if (!_rsLedToggle.isChecked()){
                            _prefs.edit().putBoolean(getString(R.string.pref_led_enabled), true).apply();
                            _mainV4.enableLed();
                            _rsLedToggle.setChecked(true);
                        }
                    }
                });
                // The LED counts as enabled when nothing is stored yet.
                boolean status = PreferenceWrapper.getBoolean(_prefs,getString(R.string.pref_led_enabled),true);
                _rsLedToggle.setChecked(status);
            }
        }

        // Setup application version.
        TextView versionText = (TextView) _view.findViewById(R.id.v4_menusubsettingsdevice_text_app_version);
        // The version name comes from a string resource and is placed into a formatted label.
        String version = getString(R.string.app_version_name);
        versionText.setText(String.format(getString(R.string.text_settings_rdc_settings_version), version));

        // When set, the update controls are hidden and none of their listeners are attached.
        if (_googlePlayVersion) {

            View updateBox = _view.findViewById(R.id.v4_menusubsettingsdevice_update_box);
            View updateBetaBox =  _view.findViewById(R.id.v4_menusubsettingsdevice_update__beta_box);

            updateBox.setVisibility(View.GONE);
            updateBetaBox.setVisibility(View.GONE);
        }
        else {
            // Settings for update force check.
            boolean update_force = PreferenceWrapper.getBoolean(_prefs, getString(R.string.rd4_update_force), false);
            boolean update_force_running = PreferenceWrapper.getBoolean(_prefs, getString(R.string.rd4_update_force_running), false);
            final ToggleButton updateToggle = (ToggleButton) _view.findViewById(R.id.v4_menusubsettingsdevice_toggle_update);
            // The toggle shows checked while an update is either requested or already running.
            final boolean toggleState = update_force_running || update_force;

            updateToggle.setChecked(toggleState);

            updateToggle.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Disabled on first click; nothing in this class enables it again, so a second
                    // request needs the view to be rebuilt.
                    updateToggle.setEnabled(false);
                    updateToggle.setChecked(true);
                    if (_main instanceof IMainActivity) {
                        ((IMainActivity) _main).forceUpdateCheck();
                    }

                    Toast.makeText(getActivity(), R.string.text_settings_device_update_toast, Toast.LENGTH_LONG).show();

                    if (_main instanceof IMainActivity)
                        ((IMainActivity) _main).triggerClockObservable("MenuDeviceFragment: updateToggle");

                    // Hides the back button once an update check has been started.
                    if (_main instanceof IMainActivity) {
                        ((IMainActivity) _main).hideBackButton(0);
                    }
                }
            });

            // Setup beta updates toggle.
            final Switch updateBetaToggle = (Switch) _view.findViewById(R.id.v4_menusubsettingsdevice_toggle_update_beta);
            boolean update_beta = PreferenceWrapper.getBoolean(_prefs, getString(R.string.rd4_update_beta), false);
            updateBetaToggle.setChecked(update_beta);
            // Only stores the beta choice; no update is started here.
            updateBetaToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    _prefs.edit().putBoolean(_main.getString(R.string.rd4_update_beta), isChecked).apply();
                }
            });
        }

        // Setup debug logging takes care of send functionality.
        _sendToggle = (ToggleButton) _view.findViewById(R.id.v4_menusubsettingsdevice_toggle_debug_send);
        // Reset clears both log stores: the in-memory log kept in preferences and the log file in
        // external storage.
        _resetToggle = (ToggleButton) _view.findViewById(R.id.v4_menusubsettingsdevice_toggle_debug_reset);

        _resetToggle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                _resetToggle.setChecked(true);

                // Clear the v4 memory log.
                _prefs.edit().putString(_main.getString(R.string.pref_v4_debug_log), "").apply();

                // Clear the file log.
                try {
                    // The log file sits at the root of external storage under a fixed name; delete
                    // simply returns false if it does not exist.
                    String exernal_storage_directory = Environment.getExternalStorageDirectory().getAbsolutePath();
                    File f = new File(exernal_storage_directory + File.separator + "roomdisplay-log.txt");
                    f.delete();
                }
                catch (Exception e) {
                    // Any failure while deleting is only logged, so the toast and the toggle reset
                    // below still run.
                    InformationHandler.logException(_main,"MenuDeviceFragment", "update", e);
                }

                Toast.makeText(getActivity(), getString(R.string.text_settings_device_debug_reset_toat), Toast.LENGTH_LONG).show();
                _resetToggle.setChecked(false);
            }
        });

        // Send the debug log.
        _sendToggle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With memory logging on, a log is always assumed to exist, so the file check is
                // skipped.
                boolean logToMemory = PreferenceWrapper.getBoolean(_prefs, getString(R.string.pref_v4_debug_log_to_memory), false);

                // Check the debug log has some files to be sent.
                if ((logToMemory) || (Logging.debugFilesExists())) {

                    _sendToggle.setChecked(true);
                    // Stays disabled until sendHandler gets a result message and enables it again.
                    _sendToggle.setEnabled(false);
                    DebugMail.sendDebugMail(logToMemory, _prefs);
                } else {
                    // Nothing to send, so the button goes back to its idle state at once.
                    Toast.makeText(getActivity(), getString(R.string.text_settings_device_debug_send_error_empty_toast), Toast.LENGTH_LONG).show();
                    _sendToggle.setChecked(false);
                    _sendToggle.setEnabled(true);
                }
            }
        });


        // Settings for wireless settings.
        final ToggleButton wifiToggle = (ToggleButton)_view.findViewById(R.id.v4_menusubsettingsdevice_toggle_wifi);
        // Each system-settings button opens a settings screen with request code 1 and then
        // unchecks itself, so it acts as a push button.
        final ToggleButton wifiSettingsToggle = (ToggleButton)_view.findViewById(R.id.v5_menusubsettingsdevice_toggle_wireless);

        // Settings for date and time.
        final ToggleButton dateTimeToggle = (ToggleButton)_view.findViewById(R.id.v4_menusubsettingsdevice_toggle_datetime);

        // Settings for language.
        final ToggleButton languageToggle = (ToggleButton)_view.findViewById(R.id.v4_menusubsettingsdevice_toggle_language);

        // Settings for battery usage.
        final ToggleButton batteryToggle = (ToggleButton)_view.findViewById(R.id.v4_menusubsettingsdevice_toggle_battery);

        // Settings for disable battery optimization.
        final ToggleButton batteryOptimizationToggle = (ToggleButton)_view.findViewById(R.id.v6_menusubsettingsdevice_toggle_battery_optimization);

        // Settings for upgrade to RDX
        downloadRDX = (ToggleButton) _view.findViewById(R.id.v6_download_RDX);
        updateRDX = (ToggleButton) _view.findViewById(R.id.v6_update_RDX);
        uninstallRD6 = (ToggleButton) _view.findViewById(R.id.v6_uninstall_RD6);
        upgradeToRDXView = (LinearLayout)_view.findViewById(R.id.v6_upgrade_to_RDX);

        // Hide battery optimization, if Android version is less than 6.0
        if (Build.VERSION.SDK_INT < 23) {
            // Battery optimization settings exist only from API 23 on, so the button is hidden on
            // older devices.
            batteryOptimizationToggle.setVisibility(View.GONE);
        }

        wifiToggle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The extras ask the system Wi-Fi screen to list access points only, show its
                // button bar and move on after connecting; screens that do not know these keys
                // ignore them.
                Intent wifiSettingsIntent = new Intent("android.settings.WIFI_SETTINGS");
                wifiSettingsIntent.putExtra("only_access_points", true);
                wifiSettingsIntent.putExtra("extra_prefs_show_button_bar", true);
                wifiSettingsIntent.putExtra("wifi_enable_next_on_connect", true);

                startActivityForResult(wifiSettingsIntent, 1);
                wifiToggle.setChecked(false);
            }
        });

        // The extra wireless settings entry is shown only from app major version 5 on; below that
        // its button has no listener.
        if (_main.getAppMajorVersion()>=5) {
            //check for wireless setting option.
            _wirelessLayout.setVisibility(View.VISIBLE);
            wifiSettingsToggle.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent wifiSettingsIntent = new Intent("android.settings.WIRELESS_SETTINGS");
                    wifiSettingsIntent.putExtra("only_access_points", true);
                    wifiSettingsIntent.putExtra("extra_prefs_show_button_bar", true);

                    startActivityForResult(wifiSettingsIntent, 1);
                    wifiSettingsToggle.setChecked(false);
                }
            });
        }

        dateTimeToggle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent dateSettingsIntent = new Intent("android.settings.DATE_SETTINGS");
                dateSettingsIntent.putExtra("extra_prefs_show_button_bar", true);

                startActivityForResult(dateSettingsIntent, 1);
                dateTimeToggle.setChecked(false);
            }
        });

        languageToggle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent localeSettingsIntent = new Intent("android.settings.LOCALE_SETTINGS");
                localeSettingsIntent.putExtra("extra_prefs_show_button_bar", true);

                startActivityForResult(localeSettingsIntent, 1);
                languageToggle.setChecked(false);
            }
        });

        batteryToggle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent batterySettingsIntent = new Intent("android.intent.action.POWER_USAGE_SUMMARY");
                batterySettingsIntent.putExtra("extra_prefs_show_button_bar", true);

                startActivityForResult(batterySettingsIntent, 1);
                batteryToggle.setChecked(false);
            }
        });

        batteryOptimizationToggle.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // API 23 is the same limit used to hide this button above, so on older devices the
                // click does nothing.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

                    Intent batteryOptimizationSettingsIntent = new Intent("android.settings.IGNORE_BATTERY_OPTIMIZATION_SETTINGS");
                    batteryOptimizationSettingsIntent.putExtra("extra_prefs_show_button_bar", true);

                    startActivityForResult(batteryOptimizationSettingsIntent, 1);

                }
            }
        });

        // Setup mute toggle.
        final Switch muteToggle = (Switch) _view.findViewById(R.id.v4_menusubsettingsdevice_toggle_mute);
        // The stored mute flag sets the switch before its listener is attached, so restoring it
        // does not mute or unmute the device.
        boolean mute = PreferenceWrapper.getBoolean(_prefs, getString(R.string.rd4_mute_device), false);
        muteToggle.setChecked(mute);
        muteToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The flag is written first because SystemUtils.muteDevice reads the preferences
                // to decide what to apply.
                _prefs.edit().putBoolean(_main.getString(R.string.rd4_mute_device), isChecked).apply();
                if(_main instanceof Context){
                    SystemUtils.muteDevice(_prefs, _main);
                }
            }
        });

        _checkSMTP.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The connection check runs inside the click, and its boolean result selects which
                // of two toasts to show.
                String status = (smtpTransport.checkSMTPConnection()) ?
                        _main.getString(R.string.check_smtp_response_correct) :
                        _main.getString(R.string.check_smtp_response_incorrect);

                Toast.makeText(_main, status, Toast.LENGTH_SHORT).show();
                // Reset so the button works as a push button.
                _checkSMTP.setChecked(false);
            }
        });
    }

    /**
     * Fills the fields that setupView depends on; it needs _prefs and _main to be set already.
     */
    private void loadSettings() {
        // Always false here, so setupView always shows and wires the update controls.
        _googlePlayVersion = false;

        showLicenseExpireMsg = _prefs.getBoolean("showLicenseExpFlag",false);
        // Null means no LED unit, which keeps the LED section hidden.
        _ledUtil = LedUtils.getCurrentLedUnit(_main.getApplicationContext());
        // Built with the fragment's context and the obscured preferences, which it reads its mail
        // settings from.
        smtpTransport = new SmtpTransport(getContext(),_prefs);

    }

    /**
     * True when a file with this name exists directly in the public Downloads folder; the name is
     * joined with "/" and not checked further.
     */
    public boolean isFilePresent(String filename) {
        String path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath() + "/" + filename;
        File file = new File(path);
        return file.exists();
    }

    protected boolean isUninstalled = false;

    /**
     * Takes the result of a debug-log send: what 0 means sent, what 1 means not sent, and any
     * other value is ignored. Both cases enable the send button again.
     */
    public Handler sendHandler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // Logs are cleared only after a successful send, so a failed send keeps them for a
                // retry.
                case 0: // Clean the log and show a toast.
                    try {
                        _sendToggle.setChecked(false);
                        _sendToggle.setEnabled(true);
                        Logging.resetLogFile();
                        Logging.resetLogMemory(_prefs);
                    } catch (Exception e) {
                        // An error while clearing is logged and the success toast is still shown.
                        InformationHandler.logException(_main,"MenuDeviceFragment", "sendHandler", e);
                    }
                    Toast.makeText(getActivity(), getString(R.string.text_settings_device_debug_send_success), Toast.LENGTH_LONG).show();
                    break;
                // Leaves both the file and memory logs untouched.
                case 1: // Didn't send just show toast and set toggle setting.
                    try {
                        _sendToggle.setChecked(false);
                        _sendToggle.setEnabled(true);
                    } catch (Exception e) {
                        InformationHandler.logException(_main,"MenuDeviceFragment", "sendHandler", e);
                    }
                    Toast.makeText(getActivity(), getString(R.string.text_push_debug_sent_fail), Toast.LENGTH_LONG).show();
                    break;
            }
        }
    };

    /**
     * Asking for the package info is used as an installed check: NameNotFoundException means the
     * package is absent, and any other exception is passed on to the caller.
     */
    private boolean isPackageInstalled(String packagename, PackageManager packageManager) {
        try {
            packageManager.getPackageInfo(packagename, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Shows the upgrade section and sets up its three steps in order: download the package file,
     * install it, then uninstall this app. The enabled state of each button reflects which step
     * has been reached.
     */
    private void setupUpgradeToRDXFields() {

        upgradeToRDXView.setVisibility(View.VISIBLE);

        // The same name is used for the download URL, the file in Downloads, the presence check
        // and the install command.
        appName="RDXBETA.apk";

        downloadRDX.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath();
                // The download URL is built by appending appName to a fixed base.
                String targetfileurl = "https://files.example/download/beta/"+appName;

                try {

                    // Nothing happens when the file is already in Downloads, so an existing file
                    // is never downloaded again.
                    boolean isFilePresent = isFilePresent(appName);
                    if (!isFilePresent) {
                        downloadRDX.setText("Downloading APK");
                        URL url = new URL(targetfileurl);
                        HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                        urlConnection.setRequestMethod("GET");
                        urlConnection.setDoOutput(true);
                        urlConnection.connect();
                        FileOutputStream fileOutput = new FileOutputStream(new File(path, appName));
                        InputStream inputStream = urlConnection.getInputStream();
                        byte[] buffer = new byte[1024];
                        int bufferLength = 0;
                        // Copies the response in chunks of up to 1024 bytes until read returns -1
                        // at end of stream.
                        while ((bufferLength = inputStream.read(buffer)) > 0) {
                            fileOutput.write(buffer, 0, bufferLength);
                        }
                        fileOutput.close();

                        downloadRDX.setText("APK Downloaded");
                        downloadRDX.setEnabled(false);
                        // Installing becomes possible only after the download has finished.
                        updateRDX.setEnabled(true);
                    }
                } catch (Exception e) {
                    // A failed download is reported to the host, and the button text stays at
                    // "Downloading APK".
                    _main.addMessage("Download RDX: ", e);
                }
            }
        });
        updateRDX.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath();
                updateRDX.setText("installing RDX");
                // The Downloads path is passed as the task's only parameter, and the install
                // command adds appName to it.
                new InstallRDXTask().execute(dir);
            }

        });
        uninstallRD6.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                uninstallRD6.setTextOn("Uninstalling");
                Intent intent = new Intent(Intent.ACTION_DELETE);
                // ACTION_DELETE on this app's own package asks the system to uninstall the running
                // app.
                intent.setData(Uri.parse("package:" + getActivity().getPackageName()));
                startActivity(intent);

            }
        });

        // Initial state: with the file present the download is done; if the target package is
        // installed too, install is disabled and uninstall enabled.
        boolean isFilePresent = isFilePresent(appName);

        if (isFilePresent) {
            downloadRDX.setText(getString(R.string.text_RDX_downloaded));
            downloadRDX.setEnabled(false);
            updateRDX.setEnabled(true);
            uninstallRD6.setEnabled(false);
            //Check if RDX installed
            boolean isRDXInstalled =
                    isPackageInstalled("com.ixberio.rdx", getContext().getPackageManager());
            // With the package already installed, the step that remains is uninstalling this app.
            if (isRDXInstalled) {
                updateRDX.setEnabled(false);
                uninstallRD6.setEnabled(true);
            }
        }
        else {
            downloadRDX.setText(getString(R.string.text_RDX_download));
            downloadRDX.setEnabled(true);
            updateRDX.setText(getString(R.string.text_RDX_install));
            updateRDX.setEnabled(false);
            uninstallRD6.setEnabled(false);
        }
    }

    /**
     * Runs the install command off the main thread; it returns null on success or the exception
     * text on failure.
     */
    private class InstallRDXTask extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... params) {
            // "pm install -r" installs the downloaded file and replaces an existing install of the
            // same package.
            Command updateCommand = new Command(0,
                    new String[]{"pm install -r " + params[0] + "/" + appName});
            _main.addMessage("Install RDX: Update command: " + updateCommand.getCommand());

            try {
                // getShell(true) asks RootShell for a root shell; a null result means the command
                // was queued without an exception, not that the install has finished.
                RootShell.getShell(true).add(updateCommand);
                return null;
            } catch (Exception e) {
                InformationHandler.logException(getContext(),"Install RDX: ", e );
                // The exception text makes the result non-null, so onPostExecute leaves the
                // buttons as they are.
                return e.toString();
            }
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // Only success changes the UI: install is disabled and uninstall enabled, so the next
            // step is removing this app.
            if (result == null){
                updateRDX.setText(getString(R.string.text_RDX_installed));
                updateRDX.setEnabled(false);
                uninstallRD6.setEnabled(true);
            }
        }

    }

}
