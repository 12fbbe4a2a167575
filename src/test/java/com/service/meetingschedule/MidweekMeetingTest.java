/*
 * Exercises the midweek meeting editor, MidweekAssignmentDetailSave. A new meeting is saved, a
 * second meeting in the same week is refused on its date, and the stored one is deleted after
 * confirmation. A week opened from the main screen shows its stored people and is saved back
 * unchanged. meetings() opens a separate database connection for each count and closes it again.
 */
package com.service.meetingschedule;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;

import com.service.common.MeetingDates.CalendarDate;
import com.service.common.widgets.EditTextDate;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

/** The midweek meeting editor: save, the week's date check, delete. */
@RunWith(RobolectricTestRunner.class)
public class MidweekMeetingTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Counts every meetings row. The cursor is closed by try-with-resources before finally closes
     * the database.
     */
    private int meetings() {
        ScheduleDatabase db = new ScheduleDatabase(context, true);
        db.open();
        try (Cursor c = db.query("SELECT _id FROM meetings")) {
            return c.getCount();
        } finally {
            db.close();
        }
    }

    private MidweekAssignmentDetailSave open(Intent intent) {
        return Robolectric.buildActivity(MidweekAssignmentDetailSave.class, intent).setup().get();
    }

    @Test
    public void meetingIsSavedOnceAWeekAndDeleted() {
        Intent intent = new Intent(context, MidweekAssignmentDetailSave.class);
        MidweekAssignmentDetailSave editor = open(intent);
        // its help lists the parts, each by its name
        editor.onOptionsItemSelected(new RoboMenuItem(6));
        String help = String.valueOf(shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage());
        assertTrue(help, help.contains("\n 2- Chairman, Counselor, Congregation Bible study\n") && help.contains("\n 6- Bible reading\n"));
        assertEquals("Bible reading", ((android.widget.TextView) editor.findViewById(R.id.bible_reading_title)).getText().toString());
        ((EditTextDate) editor.findViewById(R.id.date_row)).setDate(new CalendarDate(2030, 2, 14));
        editor.onOptionsItemSelected(new RoboMenuItem(R.id.menu_save));
        assertTrue(editor.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
        assertEquals(1, meetings());

        // Another meeting in the same week is refused on its date.
        MidweekAssignmentDetailSave second = open(new Intent(context, MidweekAssignmentDetailSave.class));
        EditTextDate date = second.findViewById(R.id.date_row);
        // 2030-02-12 is the Tuesday of that same week. The save is refused: the editor stays open,
        // the date field shows error_invalid, and the count stays at 1.
        date.setDate(new CalendarDate(2030, 2, 12));
        second.onOptionsItemSelected(new RoboMenuItem(R.id.menu_save));
        assertFalse(second.isFinishing());
        assertEquals(context.getString(R.string.error_invalid), String.valueOf(date.getError()));
        assertEquals(1, meetings());

        long id;
        ScheduleDatabase db = new ScheduleDatabase(context, true);
        db.open();
        try (Cursor c = db.query("SELECT * FROM meetings")) {
            c.moveToFirst();
            // Column 0 of the only row is taken as the meeting's id.
            id = c.getLong(0);
        } finally {
            db.close();
        }
        Intent edit = new Intent(context, MidweekAssignmentDetailSave.class).putExtra("_id", id);
        // The stored date is put into the intent next to _id, so the editor opens the existing
        // meeting on its own date.
        new CalendarDate(2030, 2, 14).putExtras(edit);
        MidweekAssignmentDetailSave existing = open(edit);
        existing.onOptionsItemSelected(new RoboMenuItem(R.id.menu_delete));
        // Idling lets the delete confirmation dialog appear; only its positive button removes the
        // row.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Midweek meeting", String.valueOf(shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getTitle()));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(existing.isFinishing());
        assertEquals(0, meetings());
    }

    @Test
    public void aStoredWeekOpensFromTheMainScreenWithItsPeopleAndSavesAsItWas() {
        MainScreenTest.twoWeeks();
        long ann = SpeakersTest.insert("students", "FirstName", "Ann", "LastName", "Lee", "ChairmanLAMM", 1);
        long bob = SpeakersTest.insert("students", "FirstName", "Bob", "LastName", "Ray", "ReaderBS", 1);
        // Both seeded weeks get the same chairman and reader.
        SpeakersTest.db().execSQL("UPDATE meetings SET idChairmanLAMM=" + ann + ", idReaderBS=" + bob);
        MainActivity main = MainScreenTest.start();
        android.widget.ListView weeks = MainScreenTest.page(main, 0);
        weeks.performItemClick(weeks.getChildAt(0), 0, weeks.getItemIdAtPosition(0));
        MidweekAssignmentDetailSave editor = open(shadowOf(main).getNextStartedActivity());
        assertEquals("Ann Lee", ((android.widget.TextView) editor.findViewById(R.id.chairman)).getText().toString());
        assertEquals("Bob Ray", ((android.widget.TextView) editor.findViewById(R.id.reader_bs)).getText().toString());
        editor.onOptionsItemSelected(new RoboMenuItem(R.id.menu_save));
        shadowOf(Looper.getMainLooper()).idle();
        if (!editor.isFinishing()) { // a past week: the editor asks first
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(editor.isFinishing());
        // A count of 2 with halls=1 shows that the saved week kept its people and hall count, and
        // that the other week was not changed.
        assertEquals(2, SpeakersTest.count("SELECT COUNT(*) FROM meetings WHERE idChairmanLAMM=? AND idReaderBS=? AND halls=1", ann, bob));
    }
}
