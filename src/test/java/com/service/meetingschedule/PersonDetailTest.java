/*
 * Stores one person and one task assignment, then opens the detail screen from the intent that
 * GroupActivityHelper.openPublisher starts on a bare host activity. It checks the shown fields,
 * the text handed to the share chooser, and the refresh that follows an editor result. The main
 * looper is pumped between short sleeps so that data loaded off the main thread reaches the views
 * before each check. The single test relies on call order: the rows are written and the helpers
 * closed or reused before the screen starts, and the row is changed before the editor's result is
 * delivered.
 */
package com.service.meetingschedule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.service.common.MeetingDates.CalendarDate;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

/** A person's details, in the detail screen opened as the people list opens it. */
@RunWith(RobolectricTestRunner.class)
public class PersonDetailTest {

    /**
     * Thirty rounds of idling with a 5 ms sleep each give background work up to about 150 ms to
     * post its results to the main looper.
     */
    private static void idle() throws InterruptedException {
        for (int i = 0; i < 30; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
    }

    /**
     * The share action starts a chooser intent, and the real share intent travels inside it as
     * EXTRA_INTENT. Its EXTRA_TEXT is the text the user would send.
     */
    private static String shared(Activity screen) {
        Intent chooser = shadowOf(screen).getNextStartedActivity();
        return ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void detailsShownSharedAndShownAgainAfterAnEdit() throws Exception {
        Activity list = Robolectric.buildActivity(Activity.class).setup().get();
        ScheduleDatabase db = new ScheduleDatabase(list, false);
        db.open();
        // The person is created through the app's own value builder, so the row has every column
        // the detail screen reads.
        long bob = db.insertStudent(db.createStudentValues("Bob", "Doe", null, null, true, 0, 1, 0, 0, 0, 0, 0, 0, 100,
                1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 50, 100, 100, 100, 100, 100, 100, 100, 100, 100, 100, 4,
                new CalendarDate(), new CalendarDate(), 0, 0, 0, 100, 0, 100, 0, 0, 0, "555", "bob@x.z", "Tall"));
        ScheduleOpenHelper helper = new ScheduleOpenHelper(list);
        SQLiteDatabase rows = helper.getWritableDatabase();
        ContentValues task = new ContentValues();
        task.put("Task", "Sound");
        // The tasks row is written directly, and the id that insert returns becomes the task id of
        // the assignment linked to the person.
        db.insertParticipantTask(db.createParticipantTaskValues(rows.insert("tasks", null, task), bob, 50));
        db.close();

        GroupActivityHelper.openPublisher(list, bob, "Bob Doe", 0, 500);
        StudentDetailActivity screen = Robolectric.buildActivity(StudentDetailActivity.class,
                shadowOf(list).getNextStartedActivity()).setup().get();
        // Views are filled only after the screen's loads complete, so the assertions must wait for
        // idle.
        idle();
        assertEquals("Bob", ((TextView) screen.findViewById(R.id.firstNameText)).getText().toString());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.bibleReadingText2).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.initialCallText).getVisibility());
        TextView tasks = screen.findViewById(R.id.extraAssignmentsText);
        // Only the task name and the opening parenthesis are fixed; the assertion message carries
        // the whole text so a failure shows what was displayed.
        assertTrue(tasks.getText().toString(), tasks.getText().toString().startsWith("Sound ("));

        // share the contact data only: names, phone and e-mail, no notes
        screen.onOptionsItemSelected(new RoboMenuItem(2131296611));
        String text = shared(screen);
        assertTrue(text, text.contains("Bob Doe") && text.contains("555") && text.contains("bob@x.z"));
        assertFalse(text, text.contains("Tall"));

        // edit: the editor gets the record, and its result shows the record as it is now
        screen.onOptionsItemSelected(new RoboMenuItem(2131296475));
        // Choosing edit starts the editor for a result, and that start is read back from the
        // shadow.
        Intent editor = shadowOf(screen).getNextStartedActivity();
        assertEquals(StudentDetailSaveActivity.class.getName(), editor.getComponent().getClassName());
        assertEquals("Bob", editor.getStringExtra("FirstName"));
        ContentValues name = new ContentValues();
        name.put("FirstName", "Rob");
        // The row is changed directly before the result arrives, so the screen has a changed
        // record to show after it handles the result.
        rows.update("students", name, "_id=" + bob, null);
        helper.close();
        // The result carries the id, full name and favorite flag that the screen receives back
        // from the editor.
        shadowOf(screen).receiveResult(editor, Activity.RESULT_OK,
                new Intent().putExtra("_id", bob).putExtra("FullName", "Rob Doe").putExtra("Favorite", 0));
        idle();
        assertEquals("Rob", ((TextView) screen.findViewById(R.id.firstNameText)).getText().toString());
    }
}
