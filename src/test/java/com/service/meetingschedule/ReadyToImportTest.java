/*
 * Round-trips the workbooks the app exports for import. Rows are inserted straight into the
 * database and exported through a screen's menu. The table is then emptied and the file opened
 * with MainActivity through a VIEW intent, which brings up the import dialog. exported moves each
 * workbook aside so the next export can be found, openWith confirms the dialog and returns the
 * toast, and rows renders a query as text for before-and-after comparison. Each file is imported
 * twice, which shows that a repeat import neither duplicates nor changes rows.
 */
package com.service.meetingschedule;

import static com.service.meetingschedule.SpeakersTest.db;
import static com.service.meetingschedule.SpeakersTest.idle;
import static com.service.meetingschedule.SpeakersTest.insert;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;

import com.service.common.MeetingDates;
import com.service.common.MeetingDates.CalendarDate;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import export.ExportFileHelper;

/** The workbooks the app writes "ready to import", emptied from the app and opened with it again. */
@RunWith(RobolectricTestRunner.class)
public class ReadyToImportTest {

    /** The export's file, moved out of the export folder so that the next export is found. */
    private static File exported(String name) {
        // Each caller passes its own name, such as people0.xlsx, so earlier workbooks stay in
        // place while later ones are written.
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), name);
        WeekendScheduleTest.exported().renameTo(file);
        return file;
    }

    /** Opens the file with the app, imports every sheet offered, and gives the toast. */
    private static String openWith(File file) {
        // A VIEW intent carrying the file URI and the xlsx MIME type, the same form a file manager
        // sends.
        Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_VIEW)
                .setDataAndType(Uri.fromFile(file), ExportFileHelper.MIME_XLSX)).setup();
        idle();
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // The toast reports the import count, e.g. "5 rows imported".
        return ShadowToast.getTextOfLatestToast();
    }

    /** Empties the table and opens the file with the app, twice: the rows come back as they were, and stay so. */
    private static void comesBack(File file, String table, String sql, String toast) {
        // The snapshot is taken before the delete, so it holds the rows the export was written
        // from.
        String before = rows(sql);
        db().execSQL("DELETE FROM " + table);
        assertEquals(toast, openWith(file));
        assertEquals(before, rows(sql));
        // The toast of the second import is not checked. Only the rows are, so an import that adds
        // duplicates or alters values fails here.
        openWith(file);
        assertEquals(before, rows(sql));
    }

    private static String rows(String sql) {
        StringBuilder rows = new StringBuilder();
        try (Cursor c = db().rawQuery(sql, null)) {
            while (c.moveToNext()) {
                // Each column is appended as text followed by ';' and each row ends with a
                // newline. A NULL column appends "null", so a row (Ann, NULL) becomes "Ann;null;"
                // and NULL stays distinct from an empty string.
                for (int i = 0; i < c.getColumnCount(); i++) rows.append(c.getString(i)).append(';');
                rows.append('\n');
            }
        }
        return rows.toString();
    }

    /** What the people sheets carry of each person (a frequency left NULL is written as 100's empty cell). */
    private static final String PEOPLE = "SELECT FirstName, LastName, SexMF, Status, Pioneer, Disabled, BibleReading, Frequency,"
            + " Prayers, Chairman, (SELECT Name FROM groups g WHERE g._id=idGroup), FieldServiceMeeting,"
            + " IFNULL(FieldServiceMeetingFrequency,100), IFNULL(PublicWitnessingFrequency,100), Transport, YearBirth,"
            + " YearBapt, PhoneMobile, Email, Notes FROM students ORDER BY FirstName";

    @Test
    public void peopleOfTheStudentsMembersAndBrothersPagesComeBack() {
        long north = insert("groups", "Name", "North");
        // Five people with different flags. The page counts asserted below (5, 5 and 2) add up to
        // more than five, so the pages overlap in the people they carry.
        insert("students", "FirstName", "Ann", "LastName", "Lee", "SexMF", 0, "Status", 2, "Pioneer", 1, "YearBirth", 1980,
                "YearBapt", 1999, "PhoneMobile", "555", "Email", "ann@lee.test", "Notes", "n1", "idGroup", north,
                "FieldServiceMeeting", 1, "FieldServiceMeetingFrequency", 3, "BibleReading", 1, "Frequency", 2);
        insert("students", "FirstName", "Ben", "LastName", "Lowe", "SexMF", 1, "Status", 4, "Prayers", 1, "Chairman", 1);
        insert("students", "FirstName", "Carl", "LastName", "Moss", "SexMF", 1, "BibleReading", 1);
        insert("students", "FirstName", "Dora", "LastName", "Nash", "SexMF", 0, "Status", 1);
        insert("students", "FirstName", "Eva", "LastName", "Ortiz", "SexMF", 0, "Status", 2, "Disabled", 1, "Email", "eva@ortiz.test");
        String people = rows(PEOPLE);
        StudentListActivity screen = PeopleListTest.fromMainScreen();
        // The menu entry is checked by its English title.
        assertEquals("Workbook for import", shadowOf(screen).getOptionsMenu().findItem(R.id.export_blank_by_week).getTitle());
        File[] files = new File[3];
        // Each of the first three people pages exports its own workbook. The page is set and idled
        // before the menu item is chosen, so the export reads that page.
        for (int page = 0; page < 3; page++) {
            ((androidx.viewpager.widget.ViewPager) screen.findViewById(R.id.student_pager)).setCurrentItem(page);
            idle();
            screen.onOptionsItemSelected(new RoboMenuItem(R.id.export_blank_by_week));
            files[page] = exported("people" + page + ".xlsx");
        }
        // Groups are deleted as well, so North must be recreated from the workbook for the group
        // subquery to match.
        db().execSQL("DELETE FROM students");
        db().execSQL("DELETE FROM groups");
        assertEquals("5 rows imported", openWith(files[0]));
        assertEquals("5 rows imported", openWith(files[1]));
        assertEquals("2 rows imported", openWith(files[2]));
        assertEquals(people, rows(PEOPLE));
        // Importing the first workbook again, after all three are in, must leave every person
        // unchanged.
        openWith(files[0]);
        assertEquals(people, rows(PEOPLE));
    }

    private static final String ABSENCES = "SELECT idPublisher, YearIni, MonthIni, DayIni, YearEnd, MonthEnd, DayEnd, Notes"
            + " FROM absences ORDER BY idPublisher";

    @Test
    public void absencesComeBackWithTheirEnd() {
        long ann = insert("students", "FirstName", "Ann", "LastName", "Lee");
        long ben = insert("students", "FirstName", "Ben", "LastName", "Lowe");
        // Ann's absence has an end date and a note. Ben's has only a start, so the import must
        // keep his end empty.
        insert("absences", "idPublisher", ann, "YearIni", 2026, "MonthIni", 11, "DayIni", 20, "YearEnd", 2026, "MonthEnd", 11,
                "DayEnd", 27, "Notes", "trip");
        insert("absences", "idPublisher", ben, "YearIni", 2026, "MonthIni", 10, "DayIni", 2);
        StudentListActivity screen = PeopleListTest.fromMainScreen();
        ((androidx.viewpager.widget.ViewPager) screen.findViewById(R.id.student_pager)).setCurrentItem(3);
        idle();
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.export_for_import));
        comesBack(exported("absences.xlsx"), "absences", ABSENCES, "2 rows imported");
    }

    /**
     * The title comes from publictalks when idTalk links a talk, otherwise from the row's own
     * Title, so linked and free talks are compared the same way.
     */
    private static final String MEETINGS = "SELECT Year, Month, Day, idChairman, Song, idTalk,"
            + " IFNULL((SELECT Title FROM publictalks t WHERE t._id=idTalk),Title), idStudent, StudentName, idReader, idPrayerC,"
            + " Notes FROM publictalks_assignments ORDER BY Year, Month, Day";

    @Test
    public void weekendMeetingsComeBackWithTheirPeopleAndTalks() {
        long[] s = SpeakersTest.speakers(); // Ann Lee of North, Bob Ray, Carl Local
        // carl is one past Bob's id, which relies on speakers inserting Carl Local right after
        // Bob. hope is talk number 12.
        long carl = s[2] + 1, hope = insert("publictalks", "Number", 12, "Title", "Hope");
        // Both rows fall in the current month, on days 5 and 12.
        CalendarDate today = MeetingDates.today();
        // idStudent is s[1], Ann's id; Carl fills the chairman, reader and prayer roles.
        insert("publictalks_assignments", "Year", today.year, "Month", today.month, "Day", 5, "idTalk", hope, "idStudent", s[1],
                "StudentName", "Ann Lee", "idChairman", carl, "idReader", carl, "idPrayerC", carl, "Song", 33, "Notes", "n");
        // The second row links no talk and no person: its title and speaker name are free text.
        insert("publictalks_assignments", "Year", today.year, "Month", today.month, "Day", 12, "Title", "Free talk",
                "StudentName", "Guest Speaker", "Song", 7);
        MainActivity a = MainScreenTest.start();
        MainScreenTest.page(a, 1);
        a.onOptionsItemSelected(new RoboMenuItem(2131296587)); // Export > Meeting: For import
        comesBack(exported("weekend.xlsx"), "publictalks_assignments", MEETINGS, "2 rows imported");
    }
}
