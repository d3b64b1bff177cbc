/*
 * Hosts PrefFragment as the whole content of a plain framework activity.
 */
package com.dordatra.zeexor.beaconwizard.ApplicationPreferences;

import android.app.Activity;
import android.os.Bundle;

/**
 * Shows the application settings of PrefFragment.
 */
public class PrefActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Skipped on recreation, when the fragment manager restores the existing fragment;
        // replacing again would build a second fresh one.
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction()
                    .replace(android.R.id.content, new PrefFragment())
                    .commit();
        }
    }
}
