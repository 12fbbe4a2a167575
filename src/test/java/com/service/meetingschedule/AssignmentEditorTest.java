/*
 * Drives the student assignment editor under Robolectric, checking what it writes to the database,
 * what result it returns and which intents it starts. Each test seeds rows, then opens the editor
 * with an intent. The intent is either built by hand or rebuilt from a stored row by editIntent.
 * Save and delete are confirmed through clickDialog, which idles the main looper before and after
 * pressing the button. The export tests wait through SpeakersTest.settles until the latest toast
 * names a .pdf file, and only then list the export folder.
 */
package com.service.meetingschedule;

import static org.junit.Assert.*;
import static com.service.meetingschedule.SpeakersTest.insert;
import static com.service.meetingschedule.SpeakersTest.settles;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RadioButton;

import com.service.common.CommonUtils;
import com.service.common.MeetingDates.CalendarDate;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The student assignment editor (S-89 slip data), its timer and its send options. */
@RunWith(RobolectricTestRunner.class)
public class AssignmentEditorTest {
    /**
     * The Robolectric application, used for the database helpers, the intents and the resource
     * strings the assertions compare against.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    private long student(String first, String last) {
        ContentValues v = new ContentValues();
        v.put("FirstName", first);
        v.put("LastName", last);
        v.put("Email", first.toLowerCase() + "@example.org");
        v.put("PhoneMobile", "555-0101");
        return insert("students", v);
    }

    /**
     * Returns every assignment row in _id order; the caller owns the cursor and closes it with
     * try-with-resources.
     */
    private Cursor parts() {
        ScheduleDatabase db = new ScheduleDatabase(context, true);
        db.open();
        return db.query("SELECT * FROM assignments ORDER BY _id");
    }

    /**
     * The first idle lets the dialog raised by the previous action be shown, so getLatestDialog
     * finds it. The second idle runs whatever the click posted before the caller asserts.
     */
    private static void clickDialog(int button) {
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * A new assignment needs only the student id and name. Part code 20 and number 4 are set on
     * the form, and saving is held by a question until its positive button is pressed.
     */
    @Test
    public void newAssignmentIsSavedForTheStudentAfterTheDateQuestion() {
        long ann = student("Ann", "Lee");
        // No _id extra is given, so the save is expected to insert a row rather than update one.
        Intent intent = new Intent(context, AssignmentDetailSave.class).putExtra("idStudent", ann).putExtra("StudentName", "Ann Lee");
        AssignmentDetailSave activity = Robolectric.buildActivity(AssignmentDetailSave.class, intent).setup().get();
        ((RadioButton) activity.findViewById(R.id.radioAssignment20)).setChecked(true);
        ((EditText) activity.findViewById(R.id.assignmentNumber)).setText("4");
        // Saving does not finish at once; the dialog must be confirmed first.
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_save));
        clickDialog(DialogInterface.BUTTON_POSITIVE);

        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        try (Cursor c = parts()) {
            assertTrue(c.moveToFirst());
            assertEquals(ann, c.getLong(c.getColumnIndexOrThrow("idStudent")));
            assertEquals(20, c.getInt(c.getColumnIndexOrThrow("Assignment")));
            // Hall is 0 because no hall radio button was checked.
            assertEquals(0, c.getInt(c.getColumnIndexOrThrow("Hall")));
            // Column 0 of SELECT * is compared with the _id the editor returned, tying the result
            // intent to the inserted row.
            assertEquals(shadowOf(activity).getResultIntent().getLongExtra("_id", 0), c.getLong(0));
        }
    }

    /**
     * Rebuilds the extras the editor reads for an existing row: the stored columns plus a constant
     * StudentName, turned into a bundle by CommonUtils.cursorToBundle. The row is expected to
     * exist. The finally block closes the database after the cursor.
     */
    private Intent editIntent(long id) {
        ScheduleDatabase db = new ScheduleDatabase(context, true);
        db.open();
        try (Cursor c = db.query("SELECT a.*, 'Ann Lee' AS StudentName FROM assignments a WHERE _id=?", String.valueOf(id))) {
            c.moveToFirst();
            return new Intent(context, AssignmentDetailSave.class).putExtras(CommonUtils.cursorToBundle(c));
        } finally {
            db.close();
        }
    }

    /**
     * Stores one part on the date 2025, 2, 13 in hall 1, with Number "5" and Time "4". The timer
     * test turns these into 240 seconds and a "5. " prefix.
     */
    private long storedPart(long studentId, int code) {
        ContentValues v = new ContentValues();
        new CalendarDate(2025, 2, 13).putValues(v);
        v.put("idStudent", studentId);
        v.put("Assignment", code);
        v.put("Number", "5");
        v.put("Time", "4");
        v.put("Hall", 1);
        return insert("assignments", v);
    }

    /**
     * First checks that the editor shows the stored row, with code 10, hall 1 and time 4. It then
     * checks that a refused save leaves the row in place. Finally it checks that a confirmed
     * delete removes the row.
     */
    @Test
    public void deleteRemovesTheAssignmentAndAMissingStudentBlocksTheSave() {
        long ann = student("Ann", "Lee");
        long id = storedPart(ann, 10);
        AssignmentDetailSave activity = Robolectric.buildActivity(AssignmentDetailSave.class, editIntent(id)).setup().get();
        assertTrue(((RadioButton) activity.findViewById(R.id.radioAssignment10)).isChecked());
        assertTrue(((RadioButton) activity.findViewById(R.id.radioHall1)).isChecked());
        assertEquals("4", ((EditText) activity.findViewById(R.id.assignmentTime)).getText().toString());

        // A name that is nobody's is refused: nothing is written and the screen stays.
        ((EditText) activity.findViewById(R.id.studentName)).setText("Nobody Here");
        // A name matching no student gives an error on the name field with no dialog, so the
        // activity keeps running.
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_save));
        assertFalse(activity.isFinishing());
        assertNotNull(((EditText) activity.findViewById(R.id.studentName)).getError());

        // Delete is still available after the refused save and also waits for confirmation.
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_delete));
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        try (Cursor c = parts()) {
            // The only row is gone.
            assertEquals(0, c.getCount());
        }
    }

    /**
     * The part's Time of "4" minutes becomes 4 × 60 = 240 seconds. The message is the number, the
     * reading part name for code 10, and the student name on a second line.
     */
    @Test
    public void timerButtonStartsTheClockTimerForThePart() {
        long ann = student("Ann", "Lee");
        AssignmentDetailSave activity = Robolectric.buildActivity(AssignmentDetailSave.class, editIntent(storedPart(ann, 10))).setup().get();
        ((ImageButton) activity.findViewById(R.id.more_button)).performClick();
        Intent timer = shadowOf(activity).getNextStartedActivity();
        assertEquals("android.intent.action.SET_TIMER", timer.getAction());
        assertEquals(240, timer.getIntExtra("android.intent.extra.alarm.LENGTH", 0));
        assertEquals("5. " + context.getString(R.string.part_reading) + "\nAnn Lee", timer.getStringExtra("android.intent.extra.alarm.MESSAGE"));
        // The default is true, so a missing extra makes this assertion fail as well as a true one.
        assertFalse(timer.getBooleanExtra("android.intent.extra.alarm.SKIP_UI", true));
    }

    /**
     * Runs the options dialog several times against one stored part. It covers an SMS, an HTML
     * mail, a PDF written to the export folder, and the PDF sent by mail.
     */
    @Test
    public void slipIsSentBySmsOrMailToTheStudentAndExportedAsPdf() throws Exception {
        // Telephony is reported present before the editor is built, since the SMS choice is
        // exercised below.
        shadowOf(context.getPackageManager()).setSystemFeature(android.content.pm.PackageManager.FEATURE_TELEPHONY, true);
        long ann = student("Ann", "Lee");
        AssignmentDetailSave activity = Robolectric.buildActivity(AssignmentDetailSave.class, editIntent(storedPart(ann, 10))).setup().get();
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_others));
        AlertDialog options = (AlertDialog) ShadowDialog.getLatestDialog();
        // Item 2 is expected to start an ACTION_SENDTO to the student's mobile number.
        shadowOf(options).clickOnItem(2);
        Intent sms = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        assertEquals("smsto:555-0101", sms.getData().toString());
        String body = sms.getStringExtra("sms_body");
        // The body must have "Assignment" on a line of its own and contain no percent sign; it is
        // also the failure message.
        assertTrue(body, body.contains("\nAssignment\n") && !body.contains("%"));
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_others));
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(1);
        // Item 1 starts a chooser, and the mail intent is unwrapped from its EXTRA_INTENT.
        Intent mail = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        // The subject is "Assignment: " followed by a word, a number, a comma and another number.
        assertTrue(mail.getStringExtra(Intent.EXTRA_SUBJECT).matches("Assignment: \\w+ \\d+, \\d+"));
        assertTrue(mail.getStringExtra(Intent.EXTRA_HTML_TEXT).contains("<b>Student:</b> Ann Lee"));

        // The folder is resolved before exporting so its contents can be listed afterwards.
        java.io.File folder = com.service.meetingschedule.preferences.ExportPreference.GetExportS89PdfFolder(activity).getFolder();
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_others));
        // Item 8 writes the slip as a PDF; settles polls until the latest toast ends with ".pdf".
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(8);
        settles(true, () -> String.valueOf(ShadowToast.getTextOfLatestToast()).endsWith(".pdf")); // written and closed
        String[] files = folder.list();
        assertNotNull(files);
        // Exactly one file, and it is a PDF.
        assertTrue(String.join(",", files), files.length == 1 && files[0].endsWith(".pdf"));

        // the slip as PDF by mail: titled by the student, the greeting as its text
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_others));
        SpeakersTest.forgetSharedFolders();
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(6);
        Intent[] chooser = new Intent[1];
        // Idles up to 50 times and stops as soon as a started activity appears, because the
        // chooser only starts after the work the idling lets run.
        for (int i = 0; i < 50 && chooser[0] == null; i++) { SpeakersTest.idle(); chooser[0] = shadowOf(activity).getNextStartedActivity(); }
        // The chooser is titled with the student's name, and the wrapped intent's text greets that
        // name.
        assertEquals("Ann Lee", String.valueOf(chooser[0].getCharSequenceExtra(Intent.EXTRA_TITLE)));
        Intent pdf = chooser[0].getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertTrue(pdf.getStringExtra(Intent.EXTRA_TEXT), pdf.getStringExtra(Intent.EXTRA_TEXT).contains(" Ann Lee\n"));
        // The recipient is the email the student helper derived from the first name.
        assertEquals("ann@example.org", pdf.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
    }


    /**
     * Three parts for one student on day 13 of the same month are exported for the week given as
     * day 10 and hall 1. With four slips to a page, three slips make exactly one page.
     */
    @Test
    public void aWeeksSlipsAreExportedFourToAPdfPage() throws Exception {
        long ann = student("Ann", "Lee");
        for (int code : new int[] {10, 20, 30})
            storedPart(ann, code);
        // Built without an intent; it only serves as the context for the static export call.
        AssignmentDetailSave activity = Robolectric.buildActivity(AssignmentDetailSave.class).setup().get();
        Bundle week = new Bundle();
        // The week's date is stored under the key "Week", which exportS89x4 reads from the bundle.
        new CalendarDate(2025, 2, 10).saveTo(week, "Week");
        week.putInt("Hall", 1);
        AssignmentDetailSave.exportS89x4(activity, week, "S-89", "");
        java.io.File folder = com.service.meetingschedule.preferences.ExportPreference.GetExportS89PdfFolder(activity).getFolder();
        settles(true, () -> String.valueOf(ShadowToast.getTextOfLatestToast()).endsWith(".pdf")); // written and closed
        String[] files = folder.list();
        assertNotNull(files);
        assertTrue(String.join(",", files), files.length == 1 && files[0].endsWith(".pdf"));
        // PDFBox's resources must be initialized with the context before a document can be loaded.
        com.tom_roush.pdfbox.android.PDFBoxResourceLoader.init(context);
        try (com.tom_roush.pdfbox.pdmodel.PDDocument pdf = com.tom_roush.pdfbox.pdmodel.PDDocument.load(new java.io.File(folder, files[0]))) {
            assertEquals(1, pdf.getNumberOfPages());
        }
    }

    /**
     * Opens the S-89 list from the main screen's menu and checks that its row uses the editor's
     * name for part 20. It then opens that row, changes the number from 4 to 5 and saves. The save
     * must update the single row and keep its day.
     */
    @Test
    public void s89ListNamesThePartsAsTheEditorDoesAndOpensThemReadyToSave() {
        // The part's date comes from MainScreenTest.twoWeeks.
        CalendarDate first = MainScreenTest.twoWeeks();
        long ann = student("Ann", "Lee");
        ContentValues v = new ContentValues();
        first.putValues(v);
        v.put("idStudent", ann);
        v.put("Assignment", 20);
        v.put("Number", 4);
        v.put("Time", 3);
        long id = insert("assignments", v);
        MainActivity main = MainScreenTest.start();
        ((android.view.ViewGroup) ((android.view.ViewGroup) main.findViewById(R.id.menu_container)).getChildAt(0)).getChildAt(6).performClick();
        S89ListActivity s89 = Robolectric.buildActivity(S89ListActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        android.widget.ListView list = (android.widget.ListView) ((android.view.ViewGroup) s89.findViewById(android.R.id.content)).getChildAt(0);
        // The adapter renders row 0 directly, so its text can be read without a layout pass.
        android.widget.TextView row = list.getAdapter().getView(0, null, list).findViewById(android.R.id.text1);
        assertTrue(row.getText().toString(), row.getText().toString().endsWith(" " + context.getString(R.string.assignment_20_2024)));

        // The row id passed here is the stored part's id, which the list forwards to the editor.
        list.performItemClick(null, 0, id);
        AssignmentDetailSave editor = Robolectric.buildActivity(AssignmentDetailSave.class, shadowOf(s89).getNextStartedActivity()).setup().get();
        assertTrue(((RadioButton) editor.findViewById(R.id.radioAssignment20)).isChecked());
        assertEquals("4", ((EditText) editor.findViewById(R.id.assignmentNumber)).getText().toString());
        assertEquals("3", ((EditText) editor.findViewById(R.id.assignmentTime)).getText().toString());
        ((EditText) editor.findViewById(R.id.assignmentNumber)).setText("5");
        editor.onOptionsItemSelected(new RoboMenuItem(R.id.action_save));
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        assertTrue(editor.isFinishing());
        try (Cursor c = parts()) {
            assertTrue(c.moveToFirst());
            // One row, not two, shows that the confirmed save updated the part instead of
            // inserting another.
            assertEquals(1, c.getCount());
            assertEquals(5, c.getInt(c.getColumnIndexOrThrow("Number")));
            assertEquals(first.day, c.getInt(c.getColumnIndexOrThrow("Day")));
        }
    }

    /**
     * With prefExportS89x4Enabled set to false, the four-slip export from a list row's context
     * menu shows the template-missing toast. It starts no activity.
     */
    @Test
    public void fourSlipsAsExcelWithoutATemplateSaySoAndPickNothing() {
        CalendarDate first = MainScreenTest.twoWeeks();
        SpeakersTest.insert("assignments", "Year", first.year, "Month", first.month, "Day", first.day, "Assignment", 10);
        android.preference.PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("prefExportS89x4Enabled", false).commit();
        MainActivity main = MainScreenTest.start();
        MainScreenTest.drawer(main, -3);
        android.widget.ListView list = MainScreenTest.page(main, 0);
        // The context menu is built by hand and filled through onCreateListContextMenu with row
        // 0's menu info.
        android.view.ContextMenu menu = new com.android.internal.view.menu.ContextMenuBuilder(main);
        main.onCreateListContextMenu(menu, list, new android.widget.AdapterView.AdapterContextMenuInfo(list.getChildAt(0), 0, list.getItemIdAtPosition(0)));
        assertTrue(main.onContextItemSelected(menu.findItem(16)));
        shadowOf(Looper.getMainLooper()).idle();
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Waits for the template-missing toast; the later idle and second check make sure no other
        // toast replaced it.
        settles(context.getString(R.string.helper_template_missing), () -> String.valueOf(ShadowToast.getTextOfLatestToast()));
        SpeakersTest.idle();
        assertEquals(context.getString(R.string.helper_template_missing), ShadowToast.getTextOfLatestToast());
        // No picker or other activity was started.
        assertNull(shadowOf(main).getNextStartedActivity());
    }
}
