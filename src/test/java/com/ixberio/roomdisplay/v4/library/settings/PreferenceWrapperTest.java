/*
 * Checks that PreferenceWrapper returns the caller's default when an int key holds a string, or
 * when a string key holds an empty string, instead of failing.
 */
package com.ixberio.roomdisplay.v4.library.settings;

import static org.junit.Assert.assertEquals;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class PreferenceWrapperTest {

    @Test
    public void wrongTypeOrEmptyFallsBackToDefault() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        // apply updates the in-memory preferences at once, so the reads below already see both
        // values.
        prefs.edit().putString("a_number", "x").putString("empty", "").apply();
        assertEquals(5, PreferenceWrapper.getInt(prefs, "a_number", 5));
        // A plain getInt now returns 5 instead of failing on the string "x", which shows the
        // wrapper's getInt wrote the default back as an int.
        assertEquals(5, prefs.getInt("a_number", 0));
        assertEquals("dflt", PreferenceWrapper.getString(prefs, "empty", "dflt"));
    }
}
