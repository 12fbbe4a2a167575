/*
 * Checks preference getters against the SharedPreferences keys and database rows behind them: a
 * predefined text falls back to its string resource when unset or blank, task lists can leave out
 * disabled tasks, and the export settings screen edits the key its getter reads.
 */
package com.service.meetingschedule.preferences;

import static org.junit.Assert.*;

import android.content.ContentValues;
import android.content.Context;
import android.preference.PreferenceManager;

import org.robolectric.RuntimeEnvironment;

import com.service.meetingschedule.GroupActivityHelper;
import com.service.meetingschedule.R;
import com.service.meetingschedule.ScheduleDatabase;

import java.util.List;

import android.content.Intent;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PreferencesTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void aPredefinedTextIsTheUsersOwnUnlessBlank() {
        // Nothing is stored yet, so the resource text comes back.
        assertEquals(context.getString(R.string.predefined_text_13), PredefinedTextsPreference.getPredefinedText13(context));
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString("prefPredefinedText13", "Warm regards").putString("prefPredefinedText14", "  ").commit();
        assertEquals("Warm regards", PredefinedTextsPreference.getPredefinedText13(context));
        // A value of spaces counts as blank, so the resource text is returned again.
        assertEquals(context.getString(R.string.predefined_text_14), PredefinedTextsPreference.getPredefinedText14(context));
    }

    @Test
    public void disabledTasksAreLeftOutOnlyWhenAsked() {
        // The tasks are written through ScheduleDatabase before getTasks reads them.
        ScheduleDatabase db = new ScheduleDatabase(context, false);
        db.open();
        ContentValues sound = new ContentValues();
        sound.put("Task", "Sound");
        sound.put("Participants", 2);
        // Id 0 makes saveRow insert; both calls add a row, giving two tasks.
        GroupActivityHelper.saveRow(db, "tasks", 0L, sound);
        ContentValues cleaning = new ContentValues();
        cleaning.put("Task", "Cleaning");
        cleaning.put("ServiceGroups", 1);
        cleaning.put("Disabled", 1);
        GroupActivityHelper.saveRow(db, "tasks", 0L, cleaning);
        db.close();

        List<CongregationTasksPreference.Task> all = CongregationTasksPreference.getTasks(context, false);
        // With false, the disabled task is kept, and Cleaning comes second.
        assertEquals(2, all.size());
        assertTrue(all.get(1).serviceGroups && all.get(1).disabled);
        List<CongregationTasksPreference.Task> enabled = CongregationTasksPreference.getTasks(context, true);
        // With true, only the enabled Sound task remains.
        assertEquals(1, enabled.size());
        assertEquals("Sound", enabled.get(0).getName());
        assertEquals(2, enabled.get(0).participants);
    }

    @SuppressWarnings("deprecation")
    @Test
    public void theExportScreenEditsTheKeysItsGettersRead() {
        Intent intent = new Intent(context, SettingsActivity.class).putExtra(SettingsActivity.EXTRA_SCREEN, "export");
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
        assertNotNull(activity.findPreference("prefExportS89x1File"));
        // The S89 export is enabled until the key is set to false.
        assertTrue(ExportPreference.GetS89x1Enabled(context));
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("prefExportS89x1Enabled", false).commit();
        assertFalse(ExportPreference.GetS89x1Enabled(context));
        // The default PDF folder is S89/pdf under the app's external files directory.
        assertEquals(new java.io.File(context.getExternalFilesDir(null), "S89/pdf"),
                ExportPreference.GetExportS89PdfFolder(context).getLocation());
    }
}
