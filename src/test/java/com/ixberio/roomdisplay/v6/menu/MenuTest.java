/*
 * Tests the menu on a running demo unit through taps on its views and lookups of its fragments by
 * tag. One test opens the menu from the menu button and from the main screen's icons, and checks
 * the arguments each one passes to the calendar page. The same test also covers the go-to
 * preference and the menu's hide timer. A second test reopens settings twice, and a third enters a
 * wrong settings PIN and then the right one.
 */
package com.ixberio.roomdisplay.v6.menu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ixberio.roomdisplay.v4.library.calendar.CalendarEvent;
import com.ixberio.roomdisplay.v6.main.RD6MainActivity;
import com.ixberio.v4.library.R;

import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

import java.util.TimerTask;

/** The menu and the settings PIN pad on the running demo unit. */
public class MenuTest extends DemoUnitTest {

    @Test
    public void menuOpensRoutesAndHides() {
        RD6MainActivity a = demo();
        // Uses touch rather than tap, so the menu opens through real touch dispatch and not only
        // through its click listener.
        touch(a, com.ixberio.roomdisplay.v6.library.R.id.v6_menu_linearlayout_menu);
        assertTrue(shown(a, "Menu"));
        assertFalse(shown(a, "MainContent"));

        tap(a, R.id.v4_menustart_layout_calendar);
        // Opened from the menu, the calendar page gets quickbook false; opened from the main
        // screen's quickbook icon below, it gets true.
        assertFalse(frag(a, "MenuCalendar").requireArguments().getBoolean("quickbook"));
        tap(a, R.id.v4_menu_button_back_level0);
        assertFalse(shown(a, "Menu"));
        assertFalse(shown(a, "MenuCalendar"));
        assertTrue(shown(a, "MainContent"));

        // the main screen's icons open the menu on their target
        tap(a, R.id.v4_events_layout_quickbook);
        assertTrue(frag(a, "MenuCalendar").requireArguments().getBoolean("quickbook"));
        tap(a, R.id.v4_menu_button_back_level0);
        tap(a, R.id.v4_events_layout_next);
        // With two or more events the next one is at index 1; with a single event it is at index
        // 0.
        CalendarEvent next = (CalendarEvent) a.getEventList().get(a.getEventList().size() > 1 ? 1 : 0);
        assertEquals(next.getBegin().getTime(), frag(a, "MenuCalendar").requireArguments().getLong("start_time"));
        tap(a, R.id.v4_menu_button_back_level0);

        prefs().edit().putString(key(R.string.pref_v4_go_to), "-settings").apply();
        tap(a, com.ixberio.roomdisplay.v6.library.R.id.v6_menu_linearlayout_menu);
        assertTrue(shown(a, "MenuSettings"));
        tap(a, R.id.v4_menu_button_back_level0);
        prefs().edit().putString(key(R.string.pref_v4_go_to), "-amenities").apply();
        tap(a, com.ixberio.roomdisplay.v6.library.R.id.v6_menu_linearlayout_menu);
        assertTrue(shown(a, "MenuAmeneties"));
        // The go-to value is emptied once the menu has followed it.
        assertEquals("", prefs().getString(key(R.string.pref_v4_go_to), null));

        // five minutes on, the menu's timer hides it
        ((TimerTask) ReflectionHelpers.getField(frag(a, "Menu"), "_hideMenuTimerTask")).run();
        idle(1);
        assertFalse(shown(a, "Menu"));
        assertTrue(shown(a, "MainContent"));
    }

    @Test
    public void closedScreenOpensAgain() {
        RD6MainActivity a = demo();
        // Runs twice, so opening settings again after going back is checked.
        for (int i = 0; i < 2; i++) {
            tap(a, com.ixberio.roomdisplay.v6.library.R.id.v6_menu_linearlayout_menu);
            tap(a, R.id.v4_menustart_layout_settings);
            assertTrue(shown(a, "MenuSettings"));
            tap(a, R.id.v4_menu_button_back_level0);
            assertFalse(shown(a, "MenuSettings"));
        }
    }

    @Test
    public void settingsPinPad() {
        RD6MainActivity a = demo();
        prefs().edit().putString(key(R.string.config_v4_settings_pin), "2468").apply();
        tap(a, com.ixberio.roomdisplay.v6.library.R.id.v6_menu_linearlayout_menu);
        tap(a, R.id.v4_menustart_layout_settings);
        assertTrue(a.findViewById(R.id.v4_menusettings_layout_pin).isShown());
        assertFalse(a.findViewById(R.id.v4_menusettings_layout_start).isShown());

        // Only 24 of the PIN 2468 is entered: the error shows and the start page stays hidden.
        for (int k : new int[]{R.id.v4_menusettings_text_key_2, R.id.v4_menusettings_text_key_4, R.id.v4_menusettings_text_key_done}) {
            tap(a, k);
        }
        assertTrue(a.findViewById(R.id.v4_menusettings_text_pin_error).isShown());
        assertFalse(a.findViewById(R.id.v4_menusettings_layout_start).isShown());

        // The full PIN hides the pad and shows the settings start page.
        for (int k : new int[]{R.id.v4_menusettings_text_key_2, R.id.v4_menusettings_text_key_4, R.id.v4_menusettings_text_key_6,
                R.id.v4_menusettings_text_key_8, R.id.v4_menusettings_text_key_done}) {
            tap(a, k);
        }
        assertFalse(a.findViewById(R.id.v4_menusettings_layout_pin).isShown());
        assertTrue(a.findViewById(R.id.v4_menusettings_layout_start).isShown());
    }
}
