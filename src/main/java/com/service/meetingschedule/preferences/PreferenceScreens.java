/*
 * Gives settings classes the PreferenceScreen to add their items to, for either kind of host, plus
 * a shared change listener that copies new values into summaries. Each of method returns the
 * host's existing screen, or creates, attaches and returns an empty one, so later calls on the
 * same host reuse it.
 */
package com.service.meetingschedule.preferences;

import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;

/** The screens of the settings classes are built in code; this gives them the host's screen. */
final class PreferenceScreens {

    private PreferenceScreens() {
    }

    static PreferenceScreen of(PreferenceFragment fragment) {
        PreferenceScreen screen = fragment.getPreferenceScreen();
        if (screen == null) {
            screen = fragment.getPreferenceManager().createPreferenceScreen(fragment.getActivity());
            fragment.setPreferenceScreen(screen);
        }
        return screen;
    }

    /**
     * PreferenceActivity's screen methods are deprecated; the annotation only silences that
     * warning.
     */
    @SuppressWarnings("deprecation")
    static PreferenceScreen of(PreferenceActivity activity) {
        PreferenceScreen screen = activity.getPreferenceScreen();
        if (screen == null) {
            screen = activity.getPreferenceManager().createPreferenceScreen(activity);
            activity.setPreferenceScreen(screen);
        }
        return screen;
    }

    /** Shows a text or list value as the summary once it changes. */
    static final Preference.OnPreferenceChangeListener SHOW_VALUE = new Preference.OnPreferenceChangeListener() {
        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {
            if (preference instanceof ListPreference) {
                ListPreference list = (ListPreference) preference;
                // The stored value is turned into its visible entry; a value not among the list's
                // values clears the summary.
                int index = list.findIndexOfValue(String.valueOf(newValue));
                preference.setSummary(index >= 0 ? list.getEntries()[index] : null);
            } else if (preference instanceof EditTextPreference) {
                preference.setSummary(String.valueOf(newValue));
            }
            // Returning true lets every change be saved; this listener never rejects input.
            return true;
        }
    };
}
