package com.service.meetingschedule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.service.common.MeetingDates.CalendarDate;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import export.ExportFileHelper;

/**
 * A person's details (job J8): the details page in a plain host while its screen is still out of
 * the build, with the arguments the detail pager gives it.
 */
@RunWith(RobolectricTestRunner.class)
public class PersonDetailTest {

    private static void idle() throws InterruptedException {
        for (int i = 0; i < 30; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
    }

    @Test
    public void detailsShownReloadedAndShared() throws Exception {
        AppCompatActivity host = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        ScheduleDatabase db = new ScheduleDatabase(host, false);
        db.open();
        long bob = db.insertStudent(db.createStudentValues("Bob", "Doe", null, null, true, 0, 1, 0, 0, 0, 0, 0, 0, 100,
                1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 50, 100, 100, 100, 100, 100, 100, 100, 100, 100, 100, 4,
                new CalendarDate(), new CalendarDate(), 0, 0, 0, 100, 0, 100, 0, 0, 0, "555", "bob@x.z", "Tall"));
        ContentValues task = new ContentValues();
        task.put("Task", "Sound");
        long sound = new ScheduleOpenHelper(host).getWritableDatabase().insert("tasks", null, task);
        db.insertParticipantTask(db.createParticipantTaskValues(sound, bob, 50));
        db.close();

        PersonDetailFragment details = new PersonDetailFragment();
        Bundle args = new Bundle();
        args.putLong("_id", bob);
        details.setArguments(args);
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, details).commitNow();
        idle();

        View page = details.getView();
        assertEquals("Bob", ((TextView) page.findViewById(R.id.firstNameText)).getText().toString());
        assertEquals(View.VISIBLE, page.findViewById(R.id.bibleReadingText2).getVisibility());
        assertEquals(View.GONE, page.findViewById(R.id.initialCallText).getVisibility());
        TextView tasks = page.findViewById(R.id.extraAssignmentsText);
        assertEquals(View.VISIBLE, tasks.getVisibility());
        assertTrue(tasks.getText().toString().startsWith("Sound ("));

        // after an edit the page shows the record as it is now
        ContentValues name = new ContentValues();
        name.put("FirstName", "Rob");
        new ScheduleOpenHelper(host).getWritableDatabase().update("students", name, "_id=" + bob, null);
        Bundle result = new Bundle();
        result.putLong("_id", bob);
        details.setData(result);
        idle();
        assertEquals("Rob", ((TextView) page.findViewById(R.id.firstNameText)).getText().toString());

        // contact data only: names, phone and e-mail, no notes
        details.export(ExportFileHelper.ExportCallback.Share, 2131296602, "Rob Doe");
        Intent chooser = shadowOf(host).getNextStartedActivity();
        String text = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(text, text.contains("Rob") && text.contains("555") && text.contains("bob@x.z"));
        assertFalse(text, text.contains("Tall"));

        // the editor opens with the record
        details.editStudent(500);
        Intent editor = shadowOf(host).getNextStartedActivity();
        assertEquals(StudentDetailSaveActivity.class.getName(), editor.getComponent().getClassName());
        assertEquals(bob, editor.getLongExtra("_id", 0));
        assertEquals("Rob", editor.getStringExtra("FirstName"));
    }
}
