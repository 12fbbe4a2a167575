/*
 * Robolectric tests of the main screen's rules: filling and clearing assignments, the row context
 * menus and the FAB, the options menu, the pager's pages, export and share, and the import of
 * files that are not backups. Each test seeds tables with insert, starts MainActivity with start
 * and moves to a page with page or drawer. It then drives menus and dialogs and checks the
 * database with count queries, or checks which activity would open next.
 */
package com.service.meetingschedule;

import static com.service.meetingschedule.MainScreenTest.getString;
import static com.service.meetingschedule.MainScreenTest.page;
import static com.service.meetingschedule.MainScreenTest.start;
import static com.service.meetingschedule.MainScreenTest.twoWeeks;
import static com.service.meetingschedule.SpeakersTest.count;
import static com.service.meetingschedule.SpeakersTest.idle;
import static com.service.meetingschedule.SpeakersTest.insert;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.widget.AdapterView;
import android.widget.CheckBox;

import androidx.viewpager.widget.ViewPager;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.service.common.MeetingDates;
import com.service.common.MeetingDates.CalendarDate;

import export.ExportFileHelper;

import java.io.File;
import java.io.FileOutputStream;

import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The rules under the main screen's jobs: fill and clear, menus, pages, import. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenRulesTest {

    /**
     * Confirms the latest alert dialog, then lets the looper settle so its work is done before the
     * assertions run.
     */
    private static void ok() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** The context menu of the row at this position of the current page. */
    private static ContextMenu menu(MainActivity a, int position) {
        // The activity fills the menu from this info; the view is null and the id is fixed at 1,
        // so the tests depend on the position alone to pick the row.
        ContextMenu menu = new ContextMenuBuilder(a);
        a.onCreateListContextMenu(menu, null, new AdapterView.AdapterContextMenuInfo(null, position, 1));
        return menu;
    }

    /** The screen that picking this entry (null: the FAB) opens, or null. */
    private static String pick(MainActivity a, android.view.MenuItem item) {
        // A null item means a tap on the floating action button instead of a menu entry.
        if (item == null)
            a.findViewById(R.id.timelocal_fab).performClick();
        else
            a.onContextItemSelected(item);
        // getNextStartedActivity also takes the intent off the shadow's queue, so each pick sees
        // only what its own action started.
        Intent next = shadowOf(a).getNextStartedActivity();
        // Short class names start with a dot, as in ".StudentDetailActivity" in the checks.
        return next == null ? null : next.getComponent().getShortClassName();
    }

    @Test
    public void fillKeepsTheAssignedSkipsNoMeetingWeeksAndFillsTheTasks() {
        // today is the date returned by twoWeeks, and next is seven days on, the week after it.
        CalendarDate today = twoWeeks();
        CalendarDate next = today.copy();
        next.addDays(7);
        // WeekType 4 is stored for the next week; the fill must leave that week's opening prayer
        // empty.
        insert("specialweeks", "Year", next.year, "Month", next.month, "Day", next.day, "WeekType", 4);
        long bob = insert("students", "FirstName", "Bob", "LastName", "Ray", "SexMF", 1, "Prayers", 1);
        // Every meeting already has chairman 7, so the fill must keep those assignments.
        SpeakersTest.db().execSQL("UPDATE meetings SET idChairmanLAMM = 7");
        insert("tasks", "Number", 1, "Task", "Sound");
        MainActivity a = start();
        assertTrue(shadowOf(a).clickMenuItem(R.id.menuEdit));
        ok();
        assertEquals(2, count("SELECT COUNT(*) FROM meetings WHERE idChairmanLAMM = 7"));
        // Bob is the only student with Prayers, so today's week gets him as the opening prayer,
        // while the special week gets none.
        assertEquals(1, count("SELECT COUNT(*) FROM meetings WHERE idPrayerO = ? AND Day = ?", bob, today.day));
        assertEquals(1, count("SELECT COUNT(*) FROM meetings WHERE idPrayerO IS NULL AND Day = ?", next.day));
        // the checked task rows are filled as well
        assertTrue(count("SELECT COUNT(*) FROM tasks_assignees WHERE idAssigned = ?", bob) > 0);
    }

    @Test
    public void fillPicksHoldersOfTheRolesPrivilegeNeverAssignedFirst() {
        twoWeeks();
        // Al and Dan can chair, Ben holds Treasures and Gems, and Cy holds Counselor and
        // CongregationBS; the checks below need each role to go only to its holders.
        insert("students", "FirstName", "Al", "SexMF", 1, "ChairmanLAMM", 1, "Prayers", 1);
        long ben = insert("students", "FirstName", "Ben", "SexMF", 1, "Treasures", 1, "Gems", 1);
        insert("students", "FirstName", "Cy", "SexMF", 1, "Counselor", 1, "CongregationBS", 1, "Prayers", 1);
        insert("students", "FirstName", "Dan", "SexMF", 1, "ChairmanLAMM", 1, "ReaderBS", 1, "Prayers", 1);
        MainActivity a = start();
        assertTrue(shadowOf(a).clickMenuItem(R.id.menuEdit));
        ok();
        // Ben is the only Treasures holder, so he takes it in both weeks.
        assertEquals(2, count("SELECT COUNT(*) FROM meetings WHERE idTreasures = ?", ben));
        // Two distinct chairmen over the two meetings: the role was spread over Al and Dan instead
        // of one man twice.
        assertEquals(2, count("SELECT COUNT(DISTINCT idChairmanLAMM) FROM meetings"));
        // Builds "column NOT IN (holders of that privilege)" for four roles. An empty slot gives
        // NULL for NOT IN and is not counted, so a count of 0 means no filled slot went to someone
        // without the privilege.
        String without = " NOT IN (SELECT _id FROM students WHERE ";
        assertEquals(0, count("SELECT COUNT(*) FROM meetings WHERE idChairmanLAMM" + without + "ChairmanLAMM = 1) OR idCounselor1"
                + without + "Counselor = 1) OR idReaderBS" + without + "ReaderBS = 1) OR idPrayerC" + without + "Prayers = 1)"));
    }

    @Test
    public void clearTakesOnlyTheCheckedRowsFromTheDialogsDateOn() {
        CalendarDate today = twoWeeks();
        insert("assignments", "Year", today.year, "Month", today.month, "Day", today.day, "Assignment", 10);
        insert("meetings", "Year", 2000, "Month", 0, "Day", 3, "halls", 1);
        SpeakersTest.db().execSQL("UPDATE meetings SET idChairmanLAMM = 7, idPrayerO = 8");
        MainActivity a = start();
        MainScreenTest.drawer(a, -3);
        page(a, 0);
        // Item 13 of the first row's menu opens the dialog that the checkbox and ok() below act
        // on.
        a.onContextItemSelected(menu(a, 0).findItem(13));
        ((CheckBox) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.cbWeeks)).setChecked(false);
        ok();
        // The opening prayer stays in all three meetings, so the clear took only the checked rows.
        assertEquals(3, count("SELECT COUNT(*) FROM meetings WHERE idPrayerO = 8"));
        // The meeting in 2000 lies before the dialog's date, so it keeps chairman 7.
        assertEquals(1, count("SELECT COUNT(*) FROM meetings WHERE idChairmanLAMM = 7 AND Year = 2000"));
        // The two later meetings lose their chairman.
        assertEquals(2, count("SELECT COUNT(*) FROM meetings WHERE idChairmanLAMM IS NULL"));
    }

    @Test
    public void clearWithTheAssistantsBoxTakesTheAssistantsAndKeepsTheStudents() {
        CalendarDate today = twoWeeks();
        long ann = insert("students", "FirstName", "Ann"), eve = insert("students", "FirstName", "Eve");
        insert("assignments", "Year", today.year, "Month", today.month, "Day", today.day, "Assignment", 20,
                "idStudent", ann, "idAssistant", eve);
        MainActivity a = start();
        MainScreenTest.drawer(a, -3);
        page(a, 0);
        // With cbReaders unchecked and cbAsSheepFirst checked, this clear must reach only the
        // assistant.
        a.onContextItemSelected(menu(a, 0).findItem(13));
        android.app.Dialog d = ShadowAlertDialog.getLatestAlertDialog();
        ((CheckBox) d.findViewById(R.id.cbReaders)).setChecked(false);
        ((CheckBox) d.findViewById(R.id.cbAsSheepFirst)).setChecked(true);
        ok();
        // On the same row the assistant is cleared and the student is kept.
        assertEquals(1, count("SELECT COUNT(*) FROM assignments WHERE idStudent = ? AND idAssistant IS NULL", ann));
    }

    @Test
    public void theStudentsViewListsTheStudentPartsOfTheChosenHall() {
        CalendarDate today = twoWeeks();
        String[] names = {"Ann", "Bob"};
        // Ann's part is in hall 0 and Bob's in hall 1, both on today's date.
        for (int hall = 0; hall < 2; hall++)
            insert("assignments", "Year", today.year, "Month", today.month, "Day", today.day, "Assignment", 10, "Hall", hall,
                    "idStudent", insert("students", "FirstName", names[hall]));
        MainActivity a = start();
        MainScreenTest.drawer(a, -3);
        android.widget.ListView list = page(a, 0);
        assertEquals(2, list.getCount());
        // Rows follow hall order: Ann of hall 0, then Bob of hall 1.
        for (int i = 0; i < 2; i++)
            assertEquals(names[i], ((android.widget.TextView) list.getChildAt(i).findViewById(android.R.id.text2)).getText().toString());
        MainScreenTest.drawer(a, -7); // the second hall
        list = page(a, 0);
        // Only Bob's part, in hall 1, is left.
        assertEquals(1, list.getCount());
        assertEquals(names[1], ((android.widget.TextView) list.getChildAt(0).findViewById(android.R.id.text2)).getText().toString());
    }

    @Test
    public void theOptionsBoxNamedChairmanFillsTheChairman() {
        twoWeeks();
        insert("students", "FirstName", "Bob", "LastName", "Ray", "SexMF", 1, "ChairmanLAMM", 1);
        MainActivity a = start();
        shadowOf(a).clickMenuItem(R.id.menuEdit);
        // Unchecks the all-rows box, then checks only the box labelled with the chairman role, so
        // the fill touches that column alone.
        android.view.ViewGroup midweek = ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.cbMidweekSchoolTitle);
        ((CheckBox) midweek.findViewById(R.id.cbAllMidweekRows)).setChecked(false);
        // The box is found by its localized label rather than by an id; every child of the group
        // must be a TextView for the cast to hold.
        for (int i = 0; i < midweek.getChildCount(); i++)
            if (getString(R.string.role_chairman).equals(String.valueOf(((android.widget.TextView) midweek.getChildAt(i)).getText())))
                ((CheckBox) midweek.getChildAt(i)).setChecked(true);
        ok();
        // At least one meeting gets Bob as chairman.
        assertTrue(count("SELECT COUNT(*) FROM meetings WHERE idChairmanLAMM IS NOT NULL") > 0);
        // Gems and the opening prayer stay empty, since only the chairman row was checked.
        assertEquals(0, count("SELECT COUNT(*) FROM meetings WHERE idGems IS NOT NULL OR idPrayerO IS NOT NULL"));
    }

    @Test
    public void aPersonOfALaterDrawerSectionOpensAsAPerson() {
        // With an idCongregation set, Ann is listed in a later drawer section, and choosing her
        // there must still open the person editor.
        long guest = insert("students", "FirstName", "Ann", "LastName", "Lee", "idCongregation", 1);
        MainActivity a = start();
        MainScreenTest.drawer(a, guest);
        assertEquals(".StudentDetailActivity", shadowOf(a).getNextStartedActivity().getComponent().getShortClassName());
    }

    /** A day in the current month, the month that the pages show at start. */
    private static CalendarDate tenth() {
        // Day 10 of the current month lies inside the month shown at start, whatever today's date
        // is.
        CalendarDate today = MeetingDates.today();
        return new CalendarDate(today.year, today.month, 10);
    }

    @Test
    public void thePagesOpenOnTheCurrentMonth() {
        CalendarDate shown = tenth();
        long meeting = insert("meetings", "Year", shown.year, "Month", shown.month, "Day", shown.day, "halls", 1);
        android.widget.ListView weeks = page(start(), 0);
        boolean listed = false;
        // The list's item ids are row ids, so finding the meeting's id shows its month is the one
        // listed.
        for (int i = 0; i < weeks.getCount(); i++)
            listed |= weeks.getItemIdAtPosition(i) == meeting;
        assertTrue(listed);
    }

    @Test
    public void theOptionsMenuListsAllWeeksJumpsToTodayAndExportsWithOptions() throws Exception {
        twoWeeks();
        CalendarDate shown = tenth();
        long ann = insert("students", "FirstName", "Ann", "LastName", "Lee");
        CalendarDate today = MeetingDates.today(); // in the week that the options dialog offers
        insert("publictalks_assignments", "Year", today.year, "Month", today.month, "Day", today.day, "idStudent", ann);
        // A meeting a year on lies outside the month shown, so it is listed only while every week
        // is.
        insert("meetings", "Year", shown.year + 1, "Month", shown.month, "Day", shown.day, "halls", 1); // after the month shown
        MainActivity a = start();
        android.view.Menu options = shadowOf(a).getOptionsMenu();
        // Counts taken while every week is listed, to compare after toggling the sort entry twice.
        int all = page(a, 1).getCount(), weeks = page(a, 0).getCount();
        assertTrue(all > 1 && weeks > 2);
        // the sort entry is checked while every week is listed: picking it lists the meetings of the month only
        a.onOptionsItemSelected(options.findItem(6));
        idle();
        // With the month only, the weekend page keeps one row and the midweek page two, and the
        // choice is saved as sortASC false.
        assertEquals(1, page(a, 1).getCount());
        assertEquals(2, page(a, 0).getCount());
        assertEquals(false, a.getSharedPreferences("meeting", 0).getBoolean("sortASC", true));
        a.onOptionsItemSelected(options.findItem(6));
        idle();
        // Picking the entry again restores both full counts.
        assertEquals(all, page(a, 1).getCount());
        assertEquals(weeks, page(a, 0).getCount());
        a.onOptionsItemSelected(options.findItem(R.id.item_today));
        idle();
        // Jumping to today leaves a single week on the midweek page.
        assertEquals(1, page(a, 0).getCount());
        a.onOptionsItemSelected(options.findItem(R.id.export_with_options));
        assertEquals(getString(R.string.export_options_title),
                String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle()));
        ok();
        // With the default options the export includes the talk's speaker, Lee.
        assertTrue(WeekendScheduleTest.cells(WeekendScheduleTest.exported()).contains("Lee"));
        // the discussion box unchecked leaves the talk's speaker out
        a.onOptionsItemSelected(options.findItem(R.id.export_with_options));
        ((CheckBox) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.check_discussion)).setChecked(false);
        ok();
        assertFalse(WeekendScheduleTest.cells(WeekendScheduleTest.exported()).contains("Lee"));
        // shared, the file is handed on as content that the other app can read
        SpeakersTest.forgetSharedFolders();
        // Sharing with the default options must start a chooser carrying the written file.
        a.onOptionsItemSelected(options.findItem(R.id.share_with_options));
        ok();
        Intent chooser = null;
        // Polls for up to 400 idle rounds for the chooser intent, stopping at the first started
        // activity.
        for (int i = 0; i < 400 && chooser == null; i++) {
            idle();
            chooser = shadowOf(a).getNextStartedActivity();
        }
        // The chooser wraps the share intent in EXTRA_INTENT, and that intent's EXTRA_STREAM is
        // the file's Uri.
        Uri sent = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", sent.getScheme());
        try (android.database.Cursor file = a.getContentResolver().query(sent, null, null, null, null)) {
            // The content Uri must be queryable through the resolver with a SIZE above 0, which
            // shows the file was written and is readable through it.
            assertTrue(file.moveToFirst() && file.getLong(file.getColumnIndex(android.provider.OpenableColumns.SIZE)) > 0);
        }
    }

    @Test
    public void theWeekendScheduleSheetWritesAWeekWithoutAMeetingAsADatedBlock() throws Exception {
        CalendarDate shown = tenth();
        insert("publictalks_assignments", "Year", shown.year, "Month", shown.month, "Day", shown.day, "Confirmed", 1);
        MainActivity a = start();
        android.widget.ListView weekend = page(a, 1);
        // The last weekend row is the week that has a talk assignment; its item id is below zero.
        int empty = weekend.getCount() - 1;
        assertTrue(weekend.getItemIdAtPosition(empty) < 0);
        // The date is taken from the row's cursor and formatted as a long label, the form the
        // sheet is searched for.
        String day = new CalendarDate((android.database.Cursor) weekend.getItemAtPosition(empty)).toLongLabel(a);
        assertTrue(shadowOf(a).clickMenuItem(2131296591)); // Export > Schedule: Weekend meeting
        String sheet = WeekendScheduleTest.cells(WeekendScheduleTest.exported());
        // In the cells text, the date must be followed by an empty cell and then the Chairman
        // label.
        assertTrue(day + " in " + sheet, sheet.contains(day + "||Chairman|"));
    }

    @Test
    public void theWeekendPageOffersItsImportSheet() {
        CalendarDate shown = tenth();
        insert("publictalks_assignments", "Year", shown.year, "Month", shown.month, "Day", shown.day);
        MainActivity a = start();
        page(a, 1);
        // On the weekend page the export-all entry is visible and leads to the weekend sheet.
        android.view.MenuItem sheet = shadowOf(a).getOptionsMenu().findItem(R.id.menuExportAll);
        assertTrue(sheet.isVisible());
        a.onOptionsItemSelected(sheet);
        // The written file's name contains WEEKEND.
        assertTrue(WeekendScheduleTest.exported().getName().contains("WEEKEND"));
    }

    @Test
    public void theFieldServicePageListsTheMonthFromItsMondayAndGroupsByGroup() {
        CalendarDate shown = tenth(), monday = new CalendarDate(shown.year, shown.month, 1);
        monday.moveToWeekStart(); // the week of the 1st, where the month shown at start begins
        // Group B's shift falls on the Monday of the week of the 1st, which may lie in the
        // previous month.
        insert("arrangements", "Year", monday.year, "Month", monday.month, "Day", monday.day, "HourStart", "09:00",
                "idGroup", insert("groups", "Name", "B"));
        insert("arrangements", "Year", shown.year, "Month", shown.month, "Day", shown.day, "HourStart", "09:00", "idGroup", insert("groups", "Name", "A"));
        MainActivity a = start();
        android.widget.ListView list = page(a, 2);
        // Both shifts are listed, the Monday one included.
        assertEquals(2, list.getCount());
        assertTrue(shadowOf(a).clickMenuItem(R.id.menuGroupBy));
        idle();
        // After grouping, group A comes first, shown with its start time as "A 09:00".
        assertEquals("A 09:00", ((android.widget.TextView) list.getChildAt(0).findViewById(android.R.id.text2)).getText().toString());
    }

    @Test
    public void theWeekendPageEndsItsPeriodAsTheOthers() {
        CalendarDate wednesday = tenth();
        wednesday.moveToWeekStart();
        wednesday.addDays(2);
        // A single shift on that Wednesday gives the field service page its first row, whose
        // header the click below uses.
        insert("arrangements", "Year", wednesday.year, "Month", wednesday.month, "Day", wednesday.day, "HourStart", "09:00");
        MainActivity a = start();
        a.HeaderClickHandler(page(a, 2).getChildAt(0)); // the week of that Wednesday
        idle();
        assertEquals(page(a, 0).getCount(), page(a, 1).getCount()); // one week on each
    }

    @Test
    public void thePagesOpenTheirEditorsFromFabAndContextMenu() {
        CalendarDate shown = tenth();
        long bob = insert("students", "FirstName", "Bob", "LastName", "Ray", "SexMF", 1);
        insert("publictalks_assignments", "Year", shown.year, "Month", shown.month, "Day", shown.day, "idStudent", bob);
        long ann = insert("students", "FirstName", "Ann", "LastName", "Lee");
        long shift = insert("arrangements", "Year", shown.year, "Month", shown.month, "Day", shown.day, "HourStart", "09:00", "idConductor", bob);
        insert("arrangements_slots", "idArrangement", shift, "HourStart", "09:00", "idPublisher", ann);
        insert("specialweeks", "Year", shown.year, "Month", shown.month, "Day", shown.day, "WeekType", 4);
        insert("meetings", "Year", shown.year, "Month", shown.month, "Day", 20, "halls", 1);
        MainActivity a = start();
        page(a, 0);
        // The edit entry's title is menu_edit formatted with "meeting".
        assertEquals(a.getString(R.string.menu_edit, "meeting"), String.valueOf(menu(a, 0).findItem(11).getTitle()));
        assertEquals(".MidweekAssignmentDetailSave", pick(a, menu(a, 0).findItem(11)));
        a.onOptionsItemSelected(shadowOf(a).getOptionsMenu().findItem(6)); // the meetings only
        page(a, 1);
        // On the weekend page the FAB, the edit entry and entry 15 all open the weekend editor.
        assertEquals(".WeekendAssignmentDetailSave", pick(a, null));
        assertEquals(".WeekendAssignmentDetailSave", pick(a, menu(a, 0).findItem(11)));
        assertEquals(".WeekendAssignmentDetailSave", pick(a, menu(a, 0).findItem(15)));
        // Entries for people use the negated student id as item id, so -bob finds the speaker's
        // entry.
        assertEquals(".SpeakerDetailActivity", pick(a, menu(a, 0).findItem((int) -bob)));
        page(a, 2);
        assertEquals(".ServiceAssignmentDetailSave", pick(a, null));
        assertEquals(".ServiceAssignmentDetailSave", pick(a, menu(a, 0).findItem(11)));
        // On field service, the conductor Bob and the slot's publisher Ann each get an entry that
        // opens the person editor.
        assertEquals(".StudentDetailActivity", pick(a, menu(a, 0).findItem((int) -bob)));
        assertEquals(".StudentDetailActivity", pick(a, menu(a, 0).findItem((int) -ann)));
        // the tasks page: no FAB; a week without meeting offers its event instead of the editor
        android.widget.ListView tasks = page(a, 3);
        int rows = tasks.getCount(), empty = 0, week = 0;
        // No activity starts from the FAB on the tasks page.
        assertNull(pick(a, null));
        for (int i = 0; i < rows; i++) {
            ContextMenu m = menu(a, i);
            // A row without the edit entry is a week without a meeting; its first entry opens the
            // event editor.
            if (m.findItem(11) == null) {
                empty++;
                assertEquals(".SpecialEventsDetailSave", pick(a, m.getItem(0)));
            } else {
                week = i;
                assertEquals(".TaskAssignmentDetailSave", pick(a, m.findItem(11)));
            }
        }
        // Both kinds of row must appear: at least one empty week and at least one week with a
        // meeting.
        assertTrue(empty > 0 && empty < rows);
        // its attendants are offered, the service group that fills a place is not
        CalendarDate day = new CalendarDate(
                com.service.common.CommonUtils.cursorToBundle((android.database.Cursor) tasks.getItemAtPosition(week)));
        // Tasks are added on the date of the last meeting row the loop found.
        long t = insert("tasks_assignments", "Year", day.year, "Month", day.month, "Day", day.day);
        // One assignee row holds Bob's id in idGroup and the other holds Ann in idAssigned; only
        // the assigned person must become a menu entry.
        insert("tasks_assignees", "idTaskAssignment", t, "idTask", 1, "idGroup", bob);
        insert("tasks_assignees", "idTaskAssignment", t, "idTask", 1, "idAssigned", ann);
        // Called as an editor's return would be, so the page loads the new task rows before the
        // menu is built again.
        a.onActivityResult(0, 0, null);
        idle();
        assertEquals(".StudentDetailActivity", pick(a, menu(a, week).findItem((int) -ann)));
        assertNull(menu(a, week).findItem((int) -bob));
    }

    @Test
    public void theLastPageIsReopenedWhenAPageIsHidden() {
        // With the midweek privilege off, the pager is left with three pages.
        RuntimeEnvironment.getApplication().getSharedPreferences("meeting", 0).edit().putBoolean("PrivilegeMidweek", false)
                .putBoolean("PrivilegeWeekend", true).putBoolean("PrivilegeTasks", true).commit();
        MainActivity a = start();
        ViewPager pager = a.findViewById(R.id.pager);
        assertEquals(3, pager.getAdapter().getCount());
        pager.setCurrentItem(1); // field service, then back
        // Back on page 1 must store it as the last page, so the next start reopens it.
        a.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertEquals(1, ((ViewPager) start().findViewById(R.id.pager)).getCurrentItem());
    }

    @Test
    public void aFileThatIsNoBackupImportsNothing() throws Exception {
        File bad = new File(RuntimeEnvironment.getApplication().getFilesDir(), "bad.xlsx");
        // Plain CSV text under an .xlsx name cannot be read as a workbook.
        java.nio.file.Files.write(bad.toPath(), "FirstName,LastName\nAnn,Lee\n".getBytes());
        File other = new File(bad.getParent(), "other.xlsx");
        // A real workbook whose one sheet holds a single cell, without a backup's layout.
        try (XSSFWorkbook book = new XSSFWorkbook(); FileOutputStream out = new FileOutputStream(other)) {
            book.createSheet("Sheet1").createRow(0).createCell(0).setCellValue("Ann");
            book.write(out);
        }
        int[] messages = {R.string.common_import_unreadable, R.string.common_import_nothing};
        File[] files = {bad, other};
        // Each file is opened as an ACTION_VIEW intent with the xlsx MIME type; the toast must say
        // unreadable for the first file and nothing to import for the second.
        for (int i = 0; i < 2; i++) {
            Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_VIEW)
                    .setDataAndType(Uri.fromFile(files[i]), ExportFileHelper.MIME_XLSX)).setup();
            idle();
            assertEquals(getString(messages[i]), ShadowToast.getTextOfLatestToast());
        }
        // Neither file added a student.
        assertEquals(0, count("SELECT COUNT(*) FROM students"));
    }
}
