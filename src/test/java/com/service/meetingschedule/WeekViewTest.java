/*
 * Opens the week view of ScheduleActivity at a given date, with meeting and assignment rows
 * inserted beforehand, and works its pages as a user would. The ViewPager keeps neighbouring pages
 * as children, so a test finds its page by the text of day2Label rather than by index. Parts are
 * added, refused or removed through the add dialog and the row dialog. Pressing back writes the
 * page to ScheduleDatabase, which the tests then query.
 */
package com.service.meetingschedule;

import static org.junit.Assert.*;
import static com.service.meetingschedule.SpeakersTest.insert;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.service.common.MeetingDates.CalendarDate;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class WeekViewTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Starts a ContentValues with the date columns that CalendarDate writes for itself, ready for
     * an insert into meetings or assignments.
     */
    private static ContentValues date(CalendarDate d) {
        ContentValues v = new ContentValues();
        d.putValues(v);
        return v;
    }

    /**
     * Runs only what is already due on the main looper, without moving the clock.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void weekViewPlansTheStudentPartsOfAWeekAndSavesThemOnLeaving() {
        // One meeting with halls 1 and one part of kind 10 in hall 0 for this date, which the page
        // shows as a reading row and a hall count of 1.
        CalendarDate thursday = new CalendarDate(2025, 2, 13);
        ContentValues meeting = date(thursday);
        meeting.put("halls", 1);
        meeting.put("livings", 2);
        insert("meetings", meeting);
        ContentValues part = date(thursday);
        part.put("Assignment", 10);
        part.put("Time", "4");
        part.put("StudyPoint", "5");
        part.put("Hall", 0);
        insert("assignments", part);

        // The date travels as intent extras, and the pager opens on item 1 for that date.
        Intent intent = new Intent(context, ScheduleActivity.class);
        thursday.putExtras(intent);
        ScheduleActivity activity = Robolectric.buildActivity(ScheduleActivity.class, intent).setup().get();
        idle();
        ViewPager pager = activity.findViewById(R.id.pager);
        assertEquals(1, pager.getCurrentItem());
        View page = pager.getChildAt(0);
        // Scans the pager's children for the page whose day2Label contains 10, keeping child 0 if
        // none does.
        for (int i = 0; i < pager.getChildCount(); i++)
            if (((TextView) pager.getChildAt(i).findViewById(R.id.day2Label)).getText().toString().contains("10"))
                page = pager.getChildAt(i);
        LinearLayout rows = page.findViewById(R.id.assignmentContainer);
        assertEquals(1, rows.getChildCount());
        String row = ((TextView) rows.getChildAt(0).findViewById(R.id.title)).getText().toString();
        assertTrue(row, row.contains(context.getString(R.string.part_reading)));
        assertEquals("1", ((EditText) page.findViewById(R.id.editCount)).getText().toString());

        ((EditText) page.findViewById(R.id.editCount)).setText("2");
        // With the hall count raised to 2, adding a part of kind 20 with study text "Point 3"
        // through the dialog adds a second row at once.
        page.findViewById(R.id.buttonAdd).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((RadioButton) dialog.findViewById(R.id.RadioFull20)).setChecked(true);
        ((EditText) dialog.findViewById(R.id.editNumPart)).setText("4");
        ((EditText) dialog.findViewById(R.id.editStudyText)).setText("Point 3");
        ((EditText) dialog.findViewById(R.id.editMin)).setText("3");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals(2, rows.getChildCount());

        // Leaving the screen writes the page: two parts for the date, the added one last with kind
        // 20 and its text, and the meeting now with 2 halls.
        activity.onBackPressed();
        ScheduleDatabase db = new ScheduleDatabase(context, true);
        db.open();
        try {
            Cursor parts = db.queryAssignments(thursday, 0, null);
            assertEquals(2, parts.getCount());
            parts.moveToLast();
            assertEquals(20, parts.getInt(parts.getColumnIndexOrThrow("Assignment")));
            assertEquals("Point 3", parts.getString(parts.getColumnIndexOrThrow("StudyPointTxt")));
            parts.close();
            Cursor m = db.getMeetings(0, thursday, 0, false, false, false, false, false);
            assertTrue(m.moveToFirst());
            assertEquals(2, m.getInt(m.getColumnIndexOrThrow("halls")));
            m.close();
        } finally {
            db.close();
        }
    }

    /**
     * Returns the pager child whose day2Label contains day, or null when no page is laid out for
     * it.
     */
    private View currentPage(ViewPager pager, String day) {
        for (int i = 0; i < pager.getChildCount(); i++)
            if (((TextView) pager.getChildAt(i).findViewById(R.id.day2Label)).getText().toString().contains(day))
                return pager.getChildAt(i);
        return null;
    }

    @Test
    public void headerMovesByWeeksAPartNeedsAKindAndARemovedPartIsDeleted() {
        // A single part of kind 30 with study point 7, so the status text of its row is expected
        // to show 7.
        CalendarDate thursday = new CalendarDate(2023, 2, 16);
        ContentValues part = date(thursday);
        part.put("Assignment", 30);
        part.put("StudyPoint", "7");
        part.put("Hall", 0);
        insert("assignments", part);
        Intent intent = new Intent(context, ScheduleActivity.class);
        thursday.putExtras(intent);
        ScheduleActivity activity = Robolectric.buildActivity(ScheduleActivity.class, intent).setup().get();
        idle();
        ViewPager pager = activity.findViewById(R.id.pager);
        // The forward and back header buttons each move the pager by one item, one week at a time.
        activity.findViewById(R.id.metDateFwdButton).performClick();
        idle();
        assertEquals(2, pager.getCurrentItem());
        activity.findViewById(R.id.metDateBackButton).performClick();
        idle();
        assertEquals(1, pager.getCurrentItem());

        View page = currentPage(pager, "13");
        LinearLayout rows = page.findViewById(R.id.assignmentContainer);
        String status = ((TextView) rows.getChildAt(0).findViewById(R.id.statusText)).getText().toString();
        assertTrue(status, status.contains("7"));

        // Without a kind of part the dialog stays open and nothing is added.
        page.findViewById(R.id.buttonAdd).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The positive button with no kind chosen leaves the dialog showing and puts an error on
        // the first kind option; cancelling then adds nothing.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(dialog.isShowing());
        assertNotNull(((RadioButton) dialog.findViewById(R.id.RadioFull10)).getError());
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertEquals(1, rows.getChildCount());

        // Tapping the row opens its dialog, whose neutral button removes the part from the page;
        // after leaving the screen, no parts are stored for the date.
        rows.getChildAt(0).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        idle();
        assertEquals(0, rows.getChildCount());
        activity.onBackPressed();
        ScheduleDatabase db = new ScheduleDatabase(context, true);
        db.open();
        try (Cursor parts = db.queryAssignments(thursday, 0, null)) {
            assertEquals(0, parts.getCount());
        } finally {
            db.close();
        }
    }
}
