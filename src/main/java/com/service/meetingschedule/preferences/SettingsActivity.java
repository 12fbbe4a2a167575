/*
 * Shows the one settings screen named by the EXTRA_SCREEN string, or, when the extra is missing or
 * unknown, a menu of all screens. Each menu item relaunches this activity with that screen's
 * extra. Only the local screen loads XML and keeps its settings object; activity results are
 * forwarded to that object, and it is closed on destroy.
 */
package com.service.meetingschedule.preferences;

import android.content.Intent;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;

import com.service.meetingschedule.R;

/**
 * Host of the app's settings screens. The extra "Screen" names the screen to show (local,
 * general, PREFS_CONGREGATION_TASKS, texts, export, s89excel); without it a list of the screens is shown.
 */
@SuppressWarnings("deprecation")
public class SettingsActivity extends PreferenceActivity {

    public static final String EXTRA_SCREEN = "Screen";
    /**
     * SCREENS[i] and TITLES[i] belong together: index i gives both the extra value and the title,
     * used by the menu and by setTitle.
     */
    static final String[] SCREENS = {"local", "general", "PREFS_CONGREGATION_TASKS", "texts", "export", "s89excel"};
    static final int[] TITLES = {R.string.local_congregation, R.string.pref_screen_general, R.string.pref_tasks, R.string.pref_screen_texts,
            R.string.pref_screen_export, R.string.pref_screen_s89excel};

    private LocalCongregationPreference local;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String screen = getIntent().getStringExtra(EXTRA_SCREEN);
        if ("local".equals(screen)) {
            // The XML is loaded before LocalCongregationPreference is created, so its items are
            // already on the screen.
            addPreferencesFromResource(R.xml.local_congregation_preferences);
            local = new LocalCongregationPreference(this);
        } else if ("general".equals(screen)) {
            // The other settings objects are not kept, since their constructors build the screen
            // and nothing here refers to them later.
            new GeneralPreference(this);
        } else if ("PREFS_CONGREGATION_TASKS".equals(screen)) {
            new CongregationTasksPreference(this);
        } else if ("texts".equals(screen)) {
            new PredefinedTextsPreference(this);
        } else if ("export".equals(screen)) {
            new ExportPreference(this);
        } else if ("s89excel".equals(screen)) {
            new ExportS89ExcelPreference(this);
        } else {
            PreferenceScreen list = PreferenceScreens.of(this);
            for (int i = 0; i < SCREENS.length; i++) {
                Preference item = new Preference(this);
                item.setTitle(TITLES[i]);
                item.setIntent(new Intent(this, SettingsActivity.class).putExtra(EXTRA_SCREEN, SCREENS[i]));
                list.addPreference(item);
            }
        }
        // The title is set only for a known screen; the menu keeps the activity's own title.
        for (int i = 0; i < SCREENS.length; i++) {
            if (SCREENS[i].equals(screen)) {
                setTitle(TITLES[i]);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // local is set only on the local screen, so on other screens results go no further than
        // the base class.
        if (local != null) {
            local.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onDestroy() {
        // local is null on every other screen, so only the local screen's object is closed.
        if (local != null) {
            local.close();
        }
        super.onDestroy();
    }
}
