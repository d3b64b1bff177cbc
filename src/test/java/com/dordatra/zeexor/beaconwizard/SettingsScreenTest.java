/*
 * Opens the settings screen from the main menu and checks that the summaries of the connection
 * gate and screen orientation preferences show the stored value and follow a new choice. Both
 * preferences are stored before MainActivity starts, and PrefActivity is then built from the very
 * intent the menu started. New choices go straight to each preference's change listener, which
 * both accepts the value and sets the summary.
 */
package com.dordatra.zeexor.beaconwizard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.Preference;
import android.preference.PreferenceFragment;

import com.dordatra.zeexor.beaconwizard.ApplicationPreferences.PrefActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Job 10: the settings screen opened from the main menu; the gate and orientation summaries show
 * the stored choice and follow a new one.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsScreenTest {
    @Before
    public void setUp() throws Exception {
        TestSupport.resetGates();
    }

    /**
     * Calls the change listener the way the framework does when the user picks a value, and
     * returns its verdict; true means the value is accepted.
     */
    private static boolean choose(Preference preference, String value) {
        return preference.getOnPreferenceChangeListener().onPreferenceChange(preference, value);
    }

    @Test
    public void menuOpensSettingsWhoseSummariesShowTheChoice() {
        TestSupport.setPref("pref_connect_gate", "2");
        TestSupport.setPref("pref_screen_orientation", "5");
        MainActivity main = TestSupport.startMain();
        shadowOf(main).clickMenuItem(R.id.menu_main_settings);
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(PrefActivity.class.getName(), intent.getComponent().getClassName());

        PrefActivity activity = Robolectric.buildActivity(PrefActivity.class, intent).setup().get();
        PreferenceFragment fragment = (PreferenceFragment) activity.getFragmentManager().findFragmentById(android.R.id.content);
        Preference gate = fragment.findPreference("pref_connect_gate");
        Preference orientation = fragment.findPreference("pref_screen_orientation");
        // Stored gate "2" is shown as "SMS"; stored orientation "5" leaves the summary null.
        assertEquals("SMS", gate.getSummary().toString());
        assertNull(orientation.getSummary());

        // Gate "1" gives "Интернет" and orientation "1" gives "альбомная". Gate "7" is still
        // accepted, but its summary becomes null.
        assertTrue(choose(gate, "1"));
        assertEquals("Интернет", gate.getSummary().toString());
        assertTrue(choose(orientation, "1"));
        assertEquals("альбомная", orientation.getSummary().toString());
        assertTrue(choose(gate, "7"));
        assertNull(gate.getSummary());
    }
}
