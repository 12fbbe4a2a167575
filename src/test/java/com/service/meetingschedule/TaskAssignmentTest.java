/*
 * Exercises the task-assignment editor by building it with Robolectric, setting its date field and
 * pressing save through its menu handler. Tasks and people are inserted with SpeakersTest.insert,
 * and results are read back from tasks_assignees. The tests cover the one-record-per-week rule,
 * leaving out a task that the chosen meeting does not have, and the settings item that opens the
 * tasks screen.
 */
package com.service.meetingschedule;

import static org.junit.Assert.*;
import static com.service.meetingschedule.SpeakersTest.insert;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;

import com.service.common.MeetingDates.CalendarDate;
import com.service.common.widgets.EditTextAutoComplete;
import com.service.common.widgets.EditTextDate;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;

/** Congregation tasks of a week: assigned, and refused for a week that already has them. */
@RunWith(RobolectricTestRunner.class)
public class TaskAssignmentTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Depth-first search of the view tree for the first EditTextAutoComplete. It returns null when
     * a subtree has none, which lets the loop move on to the next child.
     */
    private static EditTextAutoComplete firstField(View view) {
        if (view instanceof EditTextAutoComplete)
            return (EditTextAutoComplete) view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                EditTextAutoComplete found = firstField(((ViewGroup) view).getChildAt(i));
                if (found != null)
                    return found;
            }
        return null;
    }

    /**
     * Builds the editor from an explicit intent with no extras, so it opens as a new record, and
     * then sets its date.
     */
    private TaskAssignmentDetailSave openNew(CalendarDate date) {
        TaskAssignmentDetailSave editor = Robolectric.buildActivity(TaskAssignmentDetailSave.class,
                new Intent(context, TaskAssignmentDetailSave.class)).setup().get();
        ((EditTextDate) editor.findViewById(R.id.dateTitle)).setDate(date);
        return editor;
    }

    @Test
    public void weekTasksAreAssignedOncePerWeek() {
        // One task and one person, so the editor shows a single assignee row whose field
        // firstField can find.
        ContentValues task = new ContentValues();
        task.put("Number", 1);
        task.put("Task", "Sound");
        long soundId = insert("tasks", task);
        ContentValues person = new ContentValues();
        person.put("FirstName", "Bob");
        person.put("LastName", "Ray");
        long bob = insert("students", person);

        TaskAssignmentDetailSave editor = openNew(new CalendarDate(2030, 2, 14));
        EditTextAutoComplete field = firstField(editor.findViewById(R.id.ll_rows_container));
        // The row id is what ends up stored as idAssigned; the text only mirrors what picking a
        // suggestion would show.
        field.setRowId(bob);
        field.setText("Bob Ray");
        editor.onOptionsItemSelected(new RoboMenuItem(R.id.mnuSave));
        assertTrue(editor.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());

        ScheduleDatabase db = new ScheduleDatabase(context, true);
        db.open();
        // The saved row links the task to the person by their ids.
        try (Cursor c = db.query("SELECT idTask, idAssigned FROM tasks_assignees")) {
            assertTrue(c.moveToFirst());
            assertEquals(soundId, c.getLong(0));
            assertEquals(bob, c.getLong(1));
        } finally {
            db.close();
        }

        // 2030-2-11 is three days before the first record's date, in the week that already has a
        // record, so saving is refused and the editor stays open.
        TaskAssignmentDetailSave second = openNew(new CalendarDate(2030, 2, 11));
        second.onOptionsItemSelected(new RoboMenuItem(R.id.mnuSave));
        assertFalse(second.isFinishing());
    }

    /** A task of the midweek meeting only: a new weekend record leaves its hidden row out. */
    @Test
    public void aWeekendRecordSavesNoAssigneeForAMidweekTask() {
        android.preference.PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putBoolean("prefTasksScheduleWeekly", false).commit();
        // Sound has Weekend 0, so it belongs to the midweek meeting only, while Stage has Midweek
        // 0. A weekend record must leave Sound out and save one row, for Stage.
        insert("tasks", "Number", 1, "Task", "Sound", "Weekend", 0);
        long stage = insert("tasks", "Number", 2, "Task", "Stage", "Midweek", 0);
        TaskAssignmentDetailSave editor = openNew(new CalendarDate(2030, 2, 13));
        ((android.widget.RadioButton) editor.findViewById(R.id.rbtnWeekend)).setChecked(true);
        editor.onOptionsItemSelected(new RoboMenuItem(R.id.mnuSave));
        // a weekend meeting on a weekday: the warning's OK saves
        android.app.AlertDialog warning = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(context.getString(R.string.text_date_not_weekend), shadowOf(warning).getMessage().toString());
        warning.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        SpeakersTest.idle();
        assertTrue(editor.isFinishing());
        // Only one assignee row exists and it belongs to Stage, so Sound's hidden row was not
        // saved.
        assertEquals(1, SpeakersTest.count("SELECT COUNT(*) FROM tasks_assignees"));
        assertEquals(1, SpeakersTest.count("SELECT COUNT(*) FROM tasks_assignees WHERE idTask=?", stage));
    }

    @Test
    public void theTasksSettingsItemOpensTheTasksScreen() {
        TaskAssignmentDetailSave editor = openNew(new CalendarDate(2030, 2, 4));
        // Menu item id 1 records an intent, which then builds the settings screen; that screen
        // must open on the tasks page, titled pref_tasks.
        editor.onOptionsItemSelected(new RoboMenuItem(1));
        Intent open = shadowOf(editor).getNextStartedActivity();
        com.service.meetingschedule.preferences.SettingsActivity screen = Robolectric.buildActivity(
                com.service.meetingschedule.preferences.SettingsActivity.class, open).setup().get();
        assertEquals(context.getString(R.string.pref_tasks), screen.getTitle().toString());
    }
}
