/*
 * Turns the app into a self-contained demo by writing a fixed set of preferences. It sets the demo
 * and registered flags, a demo calendar source, placeholder license, room and user strings, and
 * many feature toggles. It also sets the pending windows, a text scale chosen by device type, and
 * booking and night-screen times. Amenity and idle-screen settings are added only when the app's
 * major number is high enough. Each value is written through its own edit and apply.
 */
package com.ixberio.roomdisplay.v4.library.demo;

import android.content.Context;
import android.content.SharedPreferences;

import com.ixberio.roomdisplay.v4.library.utils.ScreenUtils;
import com.ixberio.v4.library.R;

/**
 * Holds only the context and preferences it was given; all writing happens in setupPreferences.
 */
public class DemoMode
{
    /**
     * Target store for every demo value; whatever wrapper the caller passes is written to
     * directly.
     */
    private SharedPreferences _prefs;
    private Context _context;

    /**
     * Nothing is written until setupPreferences is called.
     */
    public DemoMode(Context context, SharedPreferences prefs)
    {
        _context = context;
        _prefs = prefs;
    }

    /**
     * Overwrites only the keys listed here and clears nothing, so any other existing settings keep
     * their values; apply updates the in-memory store at once and saves to disk asynchronously.
     */
    public void setupPreferences()
    {
        _prefs.edit().putBoolean(_context.getString(R.string.app_demo), true).apply();
        _prefs.edit().putBoolean(_context.getString(R.string.app_registered), true).apply();
        _prefs.edit().putBoolean(_context.getString(R.string.config_v4_networkcheck_enabled), false).apply();
        _prefs.edit().putBoolean(_context.getString(R.string.config_v4_autostart_enabled), true).apply();
        _prefs.edit().putBoolean(_context.getString(R.string.config_v4_nightscreen_enabled), true).apply();
        _prefs.edit().putBoolean(_context.getString(R.string.config_v4_bootup_enabled), true).apply();
        _prefs.edit().putBoolean(_context.getString(R.string.config_v4_update_enabled), true).apply();
        _prefs.edit().putBoolean(_context.getString(R.string.config_v4_hiddenmenu_enabled), false).apply();
        _prefs.edit().putBoolean(_context.getString(R.string.config_v4_show_title), true).apply();
        _prefs.edit().putBoolean(_context.getString(R.string.config_v4_show_organizer), true).apply();
        _prefs.edit().putBoolean(_context.getString(R.string.config_v4_hiddenmenu_enabled), false).apply();
        _prefs.edit().putBoolean(_context.getString(R.string.config_v4_repair_enabled), false).apply();
        _prefs.edit().putBoolean(_context.getString(R.string.config_v4_quickbook_enabled), true).apply();
        _prefs.edit().putBoolean(_context.getString(R.string.config_v4_title_focus), false).apply();
        _prefs.edit().putBoolean(_context.getString(R.string.config_v6_pending_notification_mail), false).apply();
        _prefs.edit().putBoolean(_context.getString(R.string.config_led_enabled), true).apply();
        _prefs.edit().putBoolean(_context.getString(R.string.config_v4_showinput), true).apply();
        _prefs.edit().putBoolean(_context.getString(R.string.config_v4_delete_enabled), true).apply();
        _prefs.edit().putBoolean(_context.getString(R.string.config_v4_endearly_enabled), true).apply();
        _prefs.edit().putBoolean(_context.getString(R.string.config_v4_extend_enabled), true).apply();
        // Pending check-in is turned on with 15 for both the before and after values, the same
        // numbers CheckinHandler uses as defaults.
        _prefs.edit().putBoolean(_context.getString(R.string.config_v4_pending_enabled), true).apply();
        _prefs.edit().putBoolean(_context.getString(R.string.config_v4_minimize_logo), true).apply();
        // The license, calendar source and remote user are fixed placeholder strings marking the
        // device as a demo.
        _prefs.edit().putString(_context.getString(R.string.app_licensekey), "demomode").apply();
        _prefs.edit().putString(_context.getString(R.string.config_v4_calendar_source), "demo").apply();
        _prefs.edit().putString(_context.getString(R.string.config_v4_roomname), "Demo Room").apply();
        _prefs.edit().putString(_context.getString(R.string.pref_v4_remote_username), "demoMode").apply();
        _prefs.edit().putInt(_context.getString(R.string.config_v4_settings_version), 1).apply();
        _prefs.edit().putInt(_context.getString(R.string.config_v4_pending_before), 15).apply();
        _prefs.edit().putInt(_context.getString(R.string.config_v4_pending_after), 15).apply();

        // Phones get a text scale of 0.6 and tablets 1.0.
        if (!ScreenUtils.isTablet(_context)) {
            _prefs.edit().putFloat(_context.getString(R.string.config_v4_textscale), 0.6f).apply();
        } else {
            _prefs.edit().putFloat(_context.getString(R.string.config_v4_textscale), 1.0f).apply();
        }

        // 60 * 60 * 6 = 21600
        // 60 * 60 * 22 = 79200
        // 60 * 60 * 18 = 64800
        _prefs.edit().putLong(_context.getString(R.string.config_v4_booking_available_from), 21600).apply();
        // Counted as whole hours in seconds, booking runs from 6 to 22 hours and the night screen
        // from 18 to 6 hours, so the night-screen end is below its start.
        _prefs.edit().putLong(_context.getString(R.string.config_v4_booking_available_to), 79200).apply();
        _prefs.edit().putLong(_context.getString(R.string.config_v4_nightscreen_start), 64800).apply();
        _prefs.edit().putLong(_context.getString(R.string.config_v4_nightscreen_end), 21600).apply();

        // parseInt throws NumberFormatException if the resource is not an integer; a major number
        // of 6 passes both this check and the next, so it gets amenities and idle-screen settings.
        if (Integer.parseInt(_context.getString(R.string.app_major_number)) >= 5) {
            _prefs.edit().putBoolean(_context.getString(R.string.config_v5_amenities_enabled), true).apply();
            _prefs.edit().putBoolean(_context.getString(R.string.config_v5_amenities_seat_enabled), true).apply();
            // Sets the seat amount to 6, alongside all eight equipment buttons and both service
            // buttons turned on.
            _prefs.edit().putInt(_context.getString(R.string.config_v5_amenities_seat_amount), 6).apply();
            _prefs.edit().putBoolean(_context.getString(R.string.config_v5_amenities_equipment_button_1), true).apply();
            _prefs.edit().putBoolean(_context.getString(R.string.config_v5_amenities_equipment_button_2), true).apply();
            _prefs.edit().putBoolean(_context.getString(R.string.config_v5_amenities_equipment_button_3), true).apply();
            _prefs.edit().putBoolean(_context.getString(R.string.config_v5_amenities_equipment_button_4), true).apply();
            _prefs.edit().putBoolean(_context.getString(R.string.config_v5_amenities_equipment_button_5), true).apply();
            _prefs.edit().putBoolean(_context.getString(R.string.config_v5_amenities_equipment_button_6), true).apply();
            _prefs.edit().putBoolean(_context.getString(R.string.config_v5_amenities_equipment_button_7), true).apply();
            _prefs.edit().putBoolean(_context.getString(R.string.config_v5_amenities_equipment_button_8), true).apply();
            _prefs.edit().putBoolean(_context.getString(R.string.config_v5_amenities_service_button_1), true).apply();
            _prefs.edit().putBoolean(_context.getString(R.string.config_v5_amenities_service_button_2), true).apply();
        }

        if (Integer.parseInt(_context.getString(R.string.app_major_number)) >= 6) {
            // The idle screen is enabled and marked as an image, with the URL key holding the
            // placeholder "demoMode" rather than an address.
            _prefs.edit().putString(_context.getString(R.string.config_v6_idle_screen_url), "demoMode").apply();
            _prefs.edit().putBoolean(_context.getString(R.string.config_v6_idle_screen_is_image), true).apply();
            _prefs.edit().putBoolean(_context.getString(R.string.config_v6_idle_screen_enabled), true).apply();
        }
    }
}
