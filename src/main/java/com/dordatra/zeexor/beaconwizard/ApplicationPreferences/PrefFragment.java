package com.dordatra.zeexor.beaconwizard.ApplicationPreferences;

import android.content.SharedPreferences;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.RingtonePreference;
import android.provider.Settings;
import android.text.TextUtils;

import com.dordatra.zeexor.beaconwizard.R;

/**
 * Settings screen whose preference summaries always show the current choice. They are set from
 * stored values on resume and updated by the shared listener on each change.
 */
public class PrefFragment extends PreferenceFragment {
    private static final String PREF_CONNECT_NOTIFICATIONS_RINGTONE = "pref_connect_notifications_ringtone";
    private static final String PREF_CONNECT_GATE = "pref_connect_gate";
    private static final String PREF_SCREEN_ORIENTATION = "pref_screen_orientation";

    SharedPreferences mPreferences;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Taken here because onResume reads the stored values from this same store that the
        // preference manager writes to.
        mPreferences = getPreferenceManager().getSharedPreferences();

        // Must come before the findPreference calls, which find nothing until the XML is added.
        // All three keys must exist in pref_settings.
        addPreferencesFromResource(R.xml.pref_settings);

        findPreference(PREF_CONNECT_NOTIFICATIONS_RINGTONE)
                .setOnPreferenceChangeListener(mPreferenceChangeListener);

        findPreference(PREF_CONNECT_GATE)
                .setOnPreferenceChangeListener(mPreferenceChangeListener);

        findPreference(PREF_SCREEN_ORIENTATION)
                .setOnPreferenceChangeListener(mPreferenceChangeListener);
    }

    @Override
    public void onResume() {
        super.onResume();

        // set summary values from the stored preferences
        String ringtoneUri = mPreferences.getString(PREF_CONNECT_NOTIFICATIONS_RINGTONE,
                Settings.System.DEFAULT_NOTIFICATION_URI.toString());
        Ringtone ringtone = TextUtils.isEmpty(ringtoneUri) ? null : RingtoneManager.getRingtone(getActivity(), Uri.parse(ringtoneUri));
        // When nothing is stored, the lookup falls back to the system default notification sound.
        // Silent (empty) and a URI that cannot be resolved give null, and the summary is then
        // cleared.
        if (ringtone == null) {
            findPreference(PREF_CONNECT_NOTIFICATIONS_RINGTONE).setSummary(null);
        } else {
            // Set the summary to reflect the new ringtone display name.
            findPreference(PREF_CONNECT_NOTIFICATIONS_RINGTONE).setSummary(ringtone.getTitle(getActivity()));
        }

        ListPreference listPreference = (ListPreference) findPreference(PREF_CONNECT_GATE);
        // The default is "0" when nothing is stored. A value not among the entry values gives -1,
        // so the summary becomes null rather than failing on an index.
        int index = listPreference.findIndexOfValue(mPreferences.getString(PREF_CONNECT_GATE, "0"));
        listPreference.setSummary(index >= 0 ? listPreference.getEntries()[index] : null);

        listPreference = (ListPreference) findPreference(PREF_SCREEN_ORIENTATION);
        index = listPreference.findIndexOfValue(mPreferences.getString(PREF_SCREEN_ORIENTATION, "0"));
        listPreference.setSummary(index >= 0 ? listPreference.getEntries()[index] : null);
    }

    /**
     * This listener is static and shared by every instance. It only touches the preference passed
     * to it.
     */
    private static Preference.OnPreferenceChangeListener mPreferenceChangeListener
            = new Preference.OnPreferenceChangeListener() {

        @Override
        public boolean onPreferenceChange(Preference preference, Object value) {
            // The value passed here has not been stored yet. For a ringtone it is the URI as a
            // string, and it is empty for silent.
            String stringValue = value.toString();

            if (preference instanceof ListPreference) {
                // For list preferences, look up the correct display value in
                // the preference's 'entries' list (since they have separate labels/values).
                ListPreference listPreference = (ListPreference) preference;
                int prefIndex = listPreference.findIndexOfValue(stringValue);
                preference.setSummary(prefIndex >= 0 ? listPreference.getEntries()[prefIndex] : null);

            } else if (preference instanceof RingtonePreference) {
                // For ringtone preferences, look up the correct display value
                // using RingtoneManager.
                if (TextUtils.isEmpty(stringValue)) {
                    // Empty values correspond to 'silent' (no ringtone).
                    preference.setSummary(null);

                } else {
                    Ringtone ringtone = RingtoneManager.getRingtone(
                            preference.getContext(), Uri.parse(stringValue));

                    if (ringtone == null) {
                        // Clear the summary if there was a lookup error.
                        preference.setSummary(null);
                    } else {
                        // Set the summary to reflect the new ringtone display name.
                        String name = ringtone.getTitle(preference.getContext());
                        preference.setSummary(name);
                    }
                }

            } else {
                // For all other preferences, set the summary to the value's
                // simple string representation.
                preference.setSummary(stringValue);
            }
            // Returning true lets the new value be saved; false would reject it.
            return true;
        }
    };
}
