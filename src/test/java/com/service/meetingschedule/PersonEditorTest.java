/*
 * Drives the person editor through creating, validating, editing, task assignment, discarding and
 * group creation. Each editor is started from the intent GroupActivityHelper sends from a bare
 * host activity, and its loaders are allowed to settle first. After that the test edits the views,
 * triggers menu actions, and checks both the activity result and the table rows with raw COUNT
 * queries. A fresh ScheduleOpenHelper is opened before each test and closed after it, and every
 * count reads through it. Rows created outside the editor go through ScheduleDatabase, or through
 * raw inserts for the tasks table.
 */
package com.service.meetingschedule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.service.meetingschedule.SpeakersTest.settles;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;

import androidx.appcompat.widget.SwitchCompat;
import androidx.loader.app.LoaderManager;

import com.service.common.MeetingDates.CalendarDate;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

/** Creating and editing a person, with the editor started as the app starts it. */
@RunWith(RobolectricTestRunner.class)
public class PersonEditorTest {

    /** Runs the main looper, giving the loaders' worker threads time to deliver. */
    private static void idle() {
        // Twenty rounds of 5 ms give loader threads up to about 100 ms to post their results.
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                // Wrapping the interrupt lets callers skip declaring a checked exception.
                throw new IllegalStateException(e);
            }
        }
    }

    /**
     * One helper per test, created in openDatabase and closed in closeDatabase, so counts never
     * use a helper from an earlier test.
     */
    private ScheduleOpenHelper helper;

    @Before
    public void openDatabase() {
        helper = new ScheduleOpenHelper(RuntimeEnvironment.getApplication());
    }

    @After
    public void closeDatabase() {
        helper.close();
    }

    private SQLiteDatabase db() {
        return helper.getWritableDatabase();
    }

    /**
     * rawQuery only accepts string arguments, so each argument is converted with String.valueOf.
     * For example, a long id of 7 becomes "7".
     */
    private long count(String sql, Object... args) {
        String[] a = new String[args.length];
        for (int i = 0; i < args.length; i++) a[i] = String.valueOf(args[i]);
        try (Cursor c = db().rawQuery(sql, a)) {
            // A COUNT query always returns exactly one row, even for an empty table, so the cursor
            // can move to it and read column 0 without a check.
            c.moveToFirst();
            return c.getLong(0);
        }
    }

    /** The editor from the intent the people list sends: a new person, or the person of id. */
    private static StudentDetailSaveActivity start(long id) {
        Activity list = Robolectric.buildActivity(Activity.class).setup().get();
        // An id of 0 opens the editor for a new person; any other id opens the editor for that
        // stored row.
        if (id == 0) {
            GroupActivityHelper.addStudent(list, 0, "Prayers", 500);
        } else {
            GroupActivityHelper.editStudent(list, id, "Bob Doe", 0, 500);
        }
        Intent intent = shadowOf(list).getNextStartedActivity();
        StudentDetailSaveActivity editor = Robolectric.buildActivity(StudentDetailSaveActivity.class, intent).setup().get();
        // Typing or saving before the loaders finish could act on spinners and task rows that are
        // not filled yet.
        settles(false, () -> LoaderManager.getInstance(editor).hasRunningLoaders()); // groups and tasks loaded
        return editor;
    }

    private static void type(Activity editor, int id, String text) {
        ((EditText) editor.findViewById(id)).setText(text);
    }

    private static void status(Activity editor, int position) {
        ((Spinner) editor.findViewById(R.id.statusInclude).findViewById(R.id.spinner)).setSelection(position);
        idle();
    }

    private static void save(StudentDetailSaveActivity editor) {
        editor.onOptionsItemSelected(new RoboMenuItem(R.id.menu_save));
        idle();
    }

    private static long brother(int status) {
        ScheduleDatabase db = new ScheduleDatabase(RuntimeEnvironment.getApplication(), false);
        db.open();
        // Only the status argument varies between callers; every other value is fixed, and the
        // phone is stored as "555".
        long id = db.insertStudent(db.createStudentValues("Bob", "Doe", null, null, true, 0, 0, 0, 0, 0, 0, 0, 0, 100,
                1, 0, 0, 0, 0, 0, 0, 0, 1, 0, 0, 100, 100, 100, 100, 100, 100, 100, 100, 100, 100, 100, status,
                new CalendarDate(), new CalendarDate(), 0, 0, 0, 100, 0, 100, 0, 0, 0, "555", "", ""));
        db.close();
        return id;
    }

    @Test
    public void newPersonIsSavedAndHandedBack() {
        StudentDetailSaveActivity editor = start(0);
        type(editor, R.id.firstName, "Ann");
        type(editor, R.id.lastName, "Lee");
        type(editor, R.id.phoneMobile, "123");
        save(editor);

        assertTrue(editor.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
        Intent result = shadowOf(editor).getResultIntent();
        assertEquals("Ann Lee", result.getStringExtra("FullName"));
        // The default of -1 makes a missing id fail the count below instead of matching a row.
        long id = result.getLongExtra("_id", -1);
        assertEquals(1, count("SELECT COUNT(*) FROM students WHERE _id=? AND FirstName='Ann' AND PhoneMobile='123'", id));
    }

    @Test
    public void checksKeepTheEditorOpenAndWriteNothing() {
        StudentDetailSaveActivity editor = start(0);
        save(editor);
        // Saving with an empty first name puts an error on that field instead of closing the
        // editor.
        assertNotNull(((EditText) editor.findViewById(R.id.firstName)).getError());

        // a sister can't get a status from position 3 on (brothers only)
        type(editor, R.id.firstName, "Eve");
        ((SwitchCompat) editor.findViewById(R.id.sexSwitch)).setChecked(false);
        status(editor, 3);
        save(editor);
        // This time the error is set on the sex switch, not on the name.
        assertNotNull(((SwitchCompat) editor.findViewById(R.id.sexSwitch)).getError());

        // Neither save got past the checks, so the editor stays open and the table stays empty.
        assertFalse(editor.isFinishing());
        assertEquals(0, count("SELECT COUNT(*) FROM students"));
    }

    @Test
    public void editUpdatesTheRowAndClearsRolesTheStatusNoLongerAllows() {
        long bob = brother(2);
        StudentDetailSaveActivity editor = start(bob);
        assertEquals("Bob", ((EditText) editor.findViewById(R.id.firstName)).getText().toString());
        assertTrue(((CheckBox) editor.findViewById(R.id.prayersCheck)).isChecked());
        type(editor, R.id.lastName, "Roe");
        save(editor);
        assertEquals(bob, shadowOf(editor).getResultIntent().getLongExtra("_id", -1));
        // The saved row keeps the prayers and reader flags that the stored status-2 row already
        // had, along with the new last name.
        assertEquals(1, count("SELECT COUNT(*) FROM students WHERE _id=? AND LastName='Roe' AND Prayers=1 AND ReaderBS=1", bob));

        // below position 2 prayers and the readers are cleared on save
        editor = start(bob);
        status(editor, 1);
        save(editor);
        assertEquals(1, count("SELECT COUNT(*) FROM students WHERE _id=? AND Prayers=0 AND ReaderBS=0 AND Status=1", bob));
        // Editing updates the existing row rather than inserting a new one.
        assertEquals(1, count("SELECT COUNT(*) FROM students"));
    }

    @Test
    public void taskRowsAreWrittenForTheCheckedTasks() {
        ContentValues task = new ContentValues();
        task.put("Task", "Sound");
        // The task is marked for baptized brothers, and the person created next at status 2 is
        // shown the task row.
        task.put("BaptizedBrothers", 1);
        long sound = db().insert("tasks", null, task);
        long bob = brother(2);

        StudentDetailSaveActivity editor = start(bob);
        LinearLayout rows = editor.findViewById(R.id.taskContainer);
        assertEquals(View.VISIBLE, rows.getVisibility());
        ((CheckBox) rows.getChildAt(0).findViewById(R.id.include_checkbox)).setChecked(true);
        save(editor);
        assertEquals(1, count("SELECT COUNT(*) FROM participants_tasks WHERE idTask=? AND idParticipant=?", sound, bob));

        editor = start(bob);
        rows = editor.findViewById(R.id.taskContainer);
        CheckBox row = rows.getChildAt(0).findViewById(R.id.include_checkbox);
        // Reopening the editor checks the box from the stored assignment. Unchecking it and saving
        // removes that assignment, leaving the table empty.
        assertTrue(row.isChecked());
        row.setChecked(false);
        save(editor);
        assertEquals(0, count("SELECT COUNT(*) FROM participants_tasks"));
    }

    @Test
    public void closingAsksFirstAndReturnsCancelledWithTheRefreshFlag() {
        StudentDetailSaveActivity editor = start(0);
        type(editor, R.id.firstName, "Ann");
        // With unsaved input, closing first asks for confirmation, so the editor is not finishing
        // yet.
        editor.onOptionsItemSelected(new RoboMenuItem(R.id.menu_close));
        idle();
        assertFalse(editor.isFinishing());
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // Confirming the dialog discards the input and finishes the editor without writing a row.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();

        assertTrue(editor.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(editor).getResultCode());
        assertTrue(shadowOf(editor).getResultIntent().hasExtra("ActionBarRefresh"));
        assertEquals(0, count("SELECT COUNT(*) FROM students"));
    }

    @Test
    public void newGroupCreatedFromThePickerIsSelectedAndFlagsTheList() throws InterruptedException {
        StudentDetailSaveActivity editor = start(0);
        type(editor, R.id.firstName, "Ann");
        status(editor, 2);
        Spinner groups = editor.findViewById(R.id.groupInclude).findViewById(R.id.spinner);
        // Id 0 is the empty choice before any group exists. Setting up the spinner must not open
        // the create-group dialog.
        assertEquals(0, groups.getSelectedItemId()); // no group yet, and no dialog on opening
        assertNull(ShadowAlertDialog.getLatestDialog());

        // The last entry creates a group instead of selecting one, and selecting it opens a dialog
        // with a name field.
        groups.setSelection(groups.getCount() - 1); // the entry that creates a group
        idle();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        firstEdit(dialog.getWindow().getDecorView()).setText("North");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // After the insert, the group list is loaded again and the new group is selected. This
        // loop polls for up to about 200 rounds of 10 ms plus idle until a real id is selected.
        for (int i = 0; i < 200 && groups.getSelectedItemId() <= 0; i++) { // the groups are loaded again
            Thread.sleep(10);
            idle();
        }
        long north = groups.getSelectedItemId();
        assertEquals(1, count("SELECT COUNT(*) FROM groups WHERE _id=? AND Name='North'", north));
        // the list behind gets told to reload its groups even if this editor is then discarded
        assertTrue(shadowOf(editor).getResultIntent().getBooleanExtra("ActionBarRefresh", false));

        // Saving stores the person with the newly selected group's id.
        save(editor);
        assertEquals(1, count("SELECT COUNT(*) FROM students WHERE idGroup=?", north));
    }

    /**
     * Depth-first search over the view tree, in child order, returning the first EditText found or
     * null when there is none. The dialog's name field is found this way without knowing its id.
     */
    private static EditText firstEdit(View view) {
        if (view instanceof EditText) return (EditText) view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            EditText edit = firstEdit(((ViewGroup) view).getChildAt(i));
            if (edit != null) return edit;
        }
        return null;
    }
}
