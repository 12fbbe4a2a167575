/*
 * Robolectric tests of the people list screen and its list fragments. The @Before method inserts
 * two people, Ann and Bob, through ScheduleDatabase and keeps their ids. Each test then drives a
 * screen through its menus, drawer entries, status spinner, pager pages or context menu, and
 * checks the listed names or the exported .xlsx, which it reads back with Apache POI. Lists load
 * on a worker thread, so every check polls: it sleeps, idles the main looper and retries until the
 * condition holds or the attempt cap runs out, then asserts. SpeakersTest helpers insert raw rows
 * and wait for the names to settle.
 */
package com.service.meetingschedule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.service.common.MeetingDates.CalendarDate;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileInputStream;

import export.ExportFileHelper;
import lists.BaseListFragment;

/**
 * The people export from the people list screen, and the list fragments' loading, search
 * and sort in a plain host.
 */
@RunWith(RobolectricTestRunner.class)
public class PeopleListTest {
    /**
     * Built with setup(), so it serves as the database context and as the container that show()
     * adds fragments to.
     */
    private AppCompatActivity host;
    private long ann, bob;

    /**
     * Idles the main looper 20 times, because work run by one idle pass can post more work.
     */
    private static void idle() {
        for (int i = 0; i < 20; i++) shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits for the list's loader (a worker thread) until it shows count rows. */
    private static void await(BaseListFragment list, int count) throws InterruptedException {
        // Tries at most 200 times, 10 ms apart, which is about 2 s, and stops early once the count
        // matches. The assert after the loop reports the last count if the wait ran out.
        for (int i = 0; i < 200 && list.getItemCount() != count; i++) {
            Thread.sleep(10);
            idle();
        }
        assertEquals(count, list.getItemCount());
    }

    private static String first(BaseListFragment list) {
        // The adapter returns its Cursor moved to position 0, and the name is read from the
        // FullName column.
        Cursor c = (Cursor) list.getAdapterView().getItemAtPosition(0);
        return c.getString(c.getColumnIndexOrThrow("FullName"));
    }

    /** Waits for the reloaded rows: count of them, name first. */
    private static void await(BaseListFragment list, int count, String name) throws InterruptedException {
        // The count and the first name must match together. After a sort the old rows already have
        // the same count, so a check on the count alone would pass before the reload lands.
        for (int i = 0; i < 200 && !(list.getItemCount() == count && name.equals(first(list))); i++) {
            Thread.sleep(10);
            idle();
        }
        assertEquals(count, list.getItemCount());
        assertEquals(name, first(list));
    }

    /**
     * Only the first name, sex, status and the two later flags vary between calls. The last name
     * is always "Doe" and the phone is always "555". The value returned is the new row's id.
     */
    private long person(ScheduleDatabase db, String first, boolean male, int status, int pioneer, int witnessing) {
        return db.insertStudent(db.createStudentValues(first, "Doe", null, null, male, 0, 1, 0, 0, 0, 0, 0, 0, 100,
                0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 100, 100, 100, 100, 100, 100, 100, 100, 100, 100, 100, status,
                new CalendarDate(), new CalendarDate(), pioneer, 0, 1, 50, witnessing, 100, 0, 0, 0, "555", "x@y.z", "n"));
    }

    @Before
    public void people() {
        // The activity must be fully set up so that fragments can be committed into
        // android.R.id.content.
        host = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        ScheduleDatabase db = new ScheduleDatabase(host, false);
        // The database is opened only for the two inserts and closed before any screen reads it.
        db.open();
        // Ann is stored as female with status 2 and pioneer 1. Bob is stored as male with status 4
        // and witnessing 1. The export test checks these values in the status and pioneer cells.
        ann = person(db, "Ann", false, 2, 1, 0);
        bob = person(db, "Bob", true, 4, 0, 1);
        db.close();
    }

    private void show(Fragment list) {
        // commitNow attaches the fragment synchronously, so its view and loader exist before
        // idle() and await() run.
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, list).commitNow();
        idle();
    }

    @Test
    public void publicSpeakersExportedFromThePeopleListToASpreadsheetFile() throws Exception {
        Intent intent = new Intent(host, StudentListActivity.class).putExtra("IdTab", 1);
        StudentListActivity screen = Robolectric.buildActivity(StudentListActivity.class, intent).setup().get();
        // A fixed 50 × 10 ms wait lets the list load before the export menu item is chosen.
        for (int i = 0; i < 50; i++) {
            Thread.sleep(10);
            idle();
        }
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.export_public_speakers));
        // The toast marks the end of the export. The loop polls for it for up to 500 × 10 ms.
        for (int i = 0; i < 500 && ShadowToast.getLatestToast() == null; i++) {
            Thread.sleep(10);
            idle();
        }
        File[] files = ExportFileHelper.getExportFolder(host).listFiles();
        // The export folder must hold exactly one file: the one this export wrote.
        assertEquals(1, files.length);

        XSSFSheet sheet = new XSSFWorkbook(new FileInputStream(files[0])).getSheetAt(0);
        // two header rows: the captions over field service and public witnessing, then the columns
        Row captions = sheet.getRow(1), header = sheet.getRow(2);
        // Captions and headers are compared with strings read from the app's resources, not with
        // literals.
        assertEquals(host.getString(2131755474), captions.getCell(1).getStringCellValue());
        assertEquals(host.getString(2131755496), captions.getCell(3).getStringCellValue());
        // The caption in column index 3 (D) of row index 1 (sheet row 2) spans three columns, D to
        // F.
        assertTrue(sheet.getMergedRegions().toString().contains("D2:F2"));
        assertEquals(host.getString(2131755278), header.getCell(0).getStringCellValue());
        // The status cell holds the array entry indexed by the stored status: Ann's 2 gives
        // status[2], and Bob's 4 gives status[4].
        String[] status = host.getResources().getStringArray(2130903181);
        Row first = sheet.getRow(3), second = sheet.getRow(4);
        assertEquals("Ann Doe", first.getCell(0).getStringCellValue());
        assertEquals(status[2], first.getCell(7).getStringCellValue());
        assertEquals(host.getString(2131755664), first.getCell(9).getStringCellValue());
        // Ann's witnessing value is 0, so its cell at column index 3 is empty rather than "0".
        assertEquals("", first.getCell(3).toString()); // 0 flag left blank
        assertEquals("Bob Doe", second.getCell(0).getStringCellValue());
        assertEquals(status[4], second.getCell(7).getStringCellValue());
        assertEquals(host.getString(2131755666), second.getCell(9).getStringCellValue());
        // Bob's pioneer value is 0, so his cell at column index 8 is blank.
        assertEquals("", second.getCell(8).toString()); // not a pioneer
        assertEquals("555", second.getCell(12).getStringCellValue());
    }

    @Test
    public void peopleListSearchedAndSorted() throws Exception {
        MeetingListFragment list = new MeetingListFragment();
        // The list starts with sort 11 and shows Ann first.
        list.configurePublishers(-2, 11, true, 0, false, false, null);
        show(list);
        await(list, 2, "Ann Doe");
        // Choosing sort 11 again with false reverses the order, so Bob moves to the top.
        list.setSortMenu(11, false);
        await(list, 2, "Bob Doe");
        // "an" matches "Ann Doe" but not "Bob Doe", so one row remains.
        list.setSearchText("an");
        await(list, 1, "Ann Doe");
        // the row shows the name and the field service part with its frequency
        String row = texts(list.getAdapterView().getChildAt(0));
        assertTrue(row, row.startsWith("Ann Doe;") && row.contains("(50%)"));
    }

    /** The texts of a row's visible views, each followed by ";". */
    static String texts(View view) {
        // A hidden view adds nothing, and neither does any of its children.
        if (view.getVisibility() != View.VISIBLE) return "";
        // Recursion stops at any TextView, so subclasses such as Button also count as one text.
        if (view instanceof TextView) return ((TextView) view).getText() + ";";
        StringBuilder sb = new StringBuilder();
        // The instanceof test in the loop condition makes a plain View that is not a group add
        // nothing.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            sb.append(texts(((ViewGroup) view).getChildAt(i)));
        }
        return sb.toString();
    }

    @Test
    public void absencesSearchedAndSorted() throws Exception {
        // Both absences start on day 1 in 2024: Ann's in month 5, Bob's in month 3. Bob's
        // therefore starts earlier.
        for (long who : new long[]{ann, bob}) {
            ContentValues absence = new ContentValues();
            absence.put("idPublisher", who);
            absence.put("YearIni", 2024);
            absence.put("MonthIni", who == ann ? 5 : 3);
            absence.put("DayIni", 1);
            // The rows go straight into the absences table through ScheduleOpenHelper, not through
            // ScheduleDatabase.
            new ScheduleOpenHelper(host).getWritableDatabase().insert("absences", null, absence);
        }
        StudentListFragment list = new StudentListFragment();
        // Sort 31 orders the absences by start, so Bob comes first.
        list.configure(-2, 31, true, 0, false);
        show(list);
        await(list, 2, "Bob Doe"); // the earlier absence first
        // Sort 32 with false keeps Bob first. With true, Ann moves to the top.
        list.setSortMenu(32, false);
        await(list, 2, "Bob Doe");
        list.setSortMenu(32, true);
        await(list, 2, "Ann Doe");
        // "bo" matches only Bob.
        list.setSearchText("bo");
        await(list, 1, "Bob Doe");
    }

    /** The names the current page of the screen lists. */
    private static String names(StudentListActivity screen) {
        StringBuilder sb = new StringBuilder();
        for (Fragment f : screen.getSupportFragmentManager().getFragments()) {
            // Only resumed list fragments count, so pages the pager keeps but has not resumed add
            // no names. A non-list fragment fails the loop condition at once.
            for (int i = 0; f instanceof BaseListFragment && f.isResumed() && i < ((BaseListFragment) f).getItemCount(); i++) {
                Cursor c = (Cursor) ((BaseListFragment) f).getAdapterView().getItemAtPosition(i);
                sb.append(c.getString(c.getColumnIndexOrThrow("FullName"))).append(';');
            }
        }
        return sb.toString();
    }

    /** Picks the drawer entry with this id. */
    private static void pick(StudentListActivity screen, int id) {
        // The drawer fragment's root view is the ListView of SendOption entries.
        android.widget.ListView drawer = (android.widget.ListView) screen.getSupportFragmentManager().findFragmentById(R.id.navigation_drawer).getView();
        for (int i = 0; i < drawer.getCount(); i++) {
            // Every entry with the id is clicked, with a null view, at its own position.
            if (((SendOptionAdapter.SendOption) drawer.getItemAtPosition(i)).getId() == id) drawer.performItemClick(null, i, i);
        }
    }

    @Test
    public void drawerEntriesNarrowThePeopleAndTheAbsences() {
        // Cy is inserted with Assistant 1 and Dee with SexMF 0. Both also have last name Doe, so
        // all four appear in the unfiltered list.
        SpeakersTest.insert("students", "FirstName", "Cy", "LastName", "Doe", "Assistant", 1);
        SpeakersTest.insert("students", "FirstName", "Dee", "LastName", "Doe", "SexMF", 0);
        // Ann's absence ended in 2000. Bob's starts in 2999 and has no end.
        SpeakersTest.insert("absences", "idPublisher", ann, "YearIni", 2000, "MonthIni", 0, "DayIni", 1, "YearEnd", 2000, "MonthEnd", 1, "DayEnd", 1);
        SpeakersTest.insert("absences", "idPublisher", bob, "YearIni", 2999, "MonthIni", 0, "DayIni", 1);
        StudentListActivity screen = Robolectric.buildActivity(StudentListActivity.class, new Intent(host, StudentListActivity.class)).setup().get();
        // settles() keeps re-reading names() until it returns the expected string.
        SpeakersTest.settles("Ann Doe;Bob Doe;Cy Doe;Dee Doe;", () -> names(screen));
        // Drawer entry -110 leaves only Cy, and entry -40 only Dee.
        pick(screen, -110);
        SpeakersTest.settles("Cy Doe;", () -> names(screen));
        pick(screen, -40);
        SpeakersTest.settles("Dee Doe;", () -> names(screen));
        ((androidx.viewpager.widget.ViewPager) screen.findViewById(R.id.student_pager)).setCurrentItem(3);
        SpeakersTest.settles("Bob Doe;Ann Doe;", () -> names(screen));
        // Drawer entry -605 narrows the absences to Bob's.
        pick(screen, -605);
        SpeakersTest.settles("Bob Doe;", () -> names(screen));
    }

    /** The people list as the main screen's side menu opens it. */
    static StudentListActivity fromMainScreen() {
        // The fourth child of the side menu's first group starts the list. The intent it started
        // is replayed into a new StudentListActivity.
        MainActivity main = MainScreenTest.start();
        ((ViewGroup) ((ViewGroup) main.findViewById(R.id.menu_container)).getChildAt(0)).getChildAt(3).performClick();
        return Robolectric.buildActivity(StudentListActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
    }

    /** Picks the status entry with this id in the list's toolbar; returns its text. */
    private static String status(StudentListActivity screen, long id) {
        // The toolbar's custom view is the status Spinner of GroupItem entries.
        android.widget.Spinner entries = (android.widget.Spinner) screen.getSupportActionBar().getCustomView();
        for (int i = 0; i < entries.getCount(); i++)
            if (((com.service.common.CommonUtils.GroupItem) entries.getItemAtPosition(i)).id == id) entries.setSelection(i);
        // Idling lets the selection listener reload before the title is read.
        idle();
        return ((com.service.common.CommonUtils.GroupItem) entries.getSelectedItem()).title;
    }

    @Test
    public void statusEntriesListThePeopleOfTheirStatus() {
        // Cy, Dee and Eli get status 0, 1 and 3. Ann has 2 and Bob 4 from @Before.
        SpeakersTest.insert("students", "FirstName", "Cy", "LastName", "Doe", "Status", 0);
        SpeakersTest.insert("students", "FirstName", "Dee", "LastName", "Doe", "Status", 1);
        SpeakersTest.insert("students", "FirstName", "Eli", "LastName", "Doe", "Status", 3);
        StudentListActivity screen = fromMainScreen();
        SpeakersTest.settles("Ann Doe;Bob Doe;Cy Doe;Dee Doe;Eli Doe;", () -> names(screen));
        // Entry 0 lists only status 0 (Cy). Entries 1 and 2 list everyone at or above that status.
        // Entries 3 and 4 list only Eli and only Bob. Entry 5 lists Ann.
        status(screen, 0);
        SpeakersTest.settles("Cy Doe;", () -> names(screen));
        status(screen, 1);
        SpeakersTest.settles("Ann Doe;Bob Doe;Dee Doe;Eli Doe;", () -> names(screen));
        status(screen, 2);
        SpeakersTest.settles("Ann Doe;Bob Doe;Eli Doe;", () -> names(screen));
        assertEquals("Ministerial servants", status(screen, 3));
        SpeakersTest.settles("Eli Doe;", () -> names(screen));
        assertEquals("Elders", status(screen, 4));
        SpeakersTest.settles("Bob Doe;", () -> names(screen));
        status(screen, 5);
        SpeakersTest.settles("Ann Doe;", () -> names(screen));
    }

    /** Context item 12 of the row at this position, confirmed. */
    private static void confirmItem12(StudentListActivity screen, android.widget.ListView rows, int position) {
        // The row must be registered as the menu target first, so that createContextMenu builds
        // that row's menu.
        assertTrue(rows.showContextMenuForChild(rows.getChildAt(position)));
        com.android.internal.view.menu.ContextMenuBuilder menu = new com.android.internal.view.menu.ContextMenuBuilder(screen);
        rows.createContextMenu(menu);
        // Item 12 opens a confirmation, and its positive button carries out the action.
        screen.onContextItemSelected(menu.findItem(12));
        ((android.app.AlertDialog) org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog()).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void aPersonTakenOffTheListLeavesTheActiveFiltersAndThePickers() {
        StudentListActivity screen = fromMainScreen();
        // Status entry -3 lists Ann and Bob.
        status(screen, -3);
        SpeakersTest.settles("Ann Doe;Bob Doe;", () -> names(screen));
        BaseListFragment list = null;
        for (Fragment f : screen.getSupportFragmentManager().getFragments())
            if (f instanceof BaseListFragment && f.isResumed()) list = (BaseListFragment) f;
        android.widget.ListView rows = (android.widget.ListView) list.getAdapterView();
        // Position 1 is Bob's row, so Bob is taken off the list.
        confirmItem12(screen, rows, 1);
        SpeakersTest.settles("Ann Doe;", () -> names(screen));
        ScheduleDatabase db = new ScheduleDatabase(host, true);
        db.open();
        // Both seeded names contain "o", yet only one row answers this search after the removal.
        assertEquals(1, db.searchPublishers("o").getCount());
        db.close();
        // Entry -2 still shows Bob, so the removal took him off the filtered list without deleting
        // him.
        status(screen, -2);
        SpeakersTest.settles("Ann Doe;Bob Doe;", () -> names(screen));
    }

    @Test
    public void theMembersDefaultExportWritesTheRosterByGroup() throws Exception {
        long north = SpeakersTest.insert("groups", "Name", "North");
        // Every student is moved into the North group, so the roster has one group heading.
        SpeakersTest.db().execSQL("UPDATE students SET idGroup=?", new Object[] {north});
        StudentListActivity screen = fromMainScreen();
        ((androidx.viewpager.widget.ViewPager) screen.findViewById(R.id.student_pager)).setCurrentItem(1);
        idle();
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.export_default));
        File folder = ExportFileHelper.getExportFolder(host);
        for (int i = 0; i < 500 && ShadowToast.getLatestToast() == null; i++) {
            Thread.sleep(10);
            idle();
        }
        StringBuilder cells = new StringBuilder();
        for (Row row : new XSSFWorkbook(new FileInputStream(folder.listFiles()[0])).getSheetAt(0))
            row.forEach(cell -> cells.append(cell.toString()).append(';'));
        // The regex requires the North heading, then "P" before Ann's name, then "E" before Bob's,
        // in that order.
        assertTrue(cells.toString(), cells.toString().matches(".*North;.*P;Ann Doe;.*E;Bob Doe;.*")); // Bob an elder
    }

    @Test
    public void theAbsencesSheetHoldsTheWholeStartDate() throws Exception {
        // The start is stored as month 5, day 9, and the sheet is expected to show 2024-06-09: the
        // stored month plus one.
        SpeakersTest.insert("absences", "idPublisher", ann, "YearIni", 2024, "MonthIni", 5, "DayIni", 9, "Notes", "trip");
        StudentListActivity screen = fromMainScreen();
        ((androidx.viewpager.widget.ViewPager) screen.findViewById(R.id.student_pager)).setCurrentItem(3);
        SpeakersTest.settles("Ann Doe;", () -> names(screen));
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.export_list));
        for (int i = 0; i < 500 && ShadowToast.getLatestToast() == null; i++) {
            Thread.sleep(10);
            idle();
        }
        StringBuilder cells = new StringBuilder();
        for (Row row : new XSSFWorkbook(new FileInputStream(ExportFileHelper.getExportFolder(host).listFiles()[0])).getSheetAt(0))
            row.forEach(cell -> cells.append(cell.toString()).append(';'));
        assertTrue(cells.toString(), cells.toString().contains("Ann Doe;2024-06-09;"));
    }

    /** The screen's add button (the floating button without an id). */
    private static View addButton(View view) {
        // The search is depth-first and returns the first FloatingActionButton without an id, or
        // null if there is none.
        if (view.getId() == View.NO_ID && view.getClass().getSimpleName().equals("FloatingActionButton")) return view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = addButton(((ViewGroup) view).getChildAt(i));
            if (found != null) return found;
        }
        return null;
    }

    /** Saves the absence editor the list started, hands its result back to the list and waits for the rows. */
    private static void save(StudentListActivity screen, Intent started, PublisherScheduleDetailSave editor, String rows) {
        // Saving must finish the editor. The result is then passed to the list by hand, because
        // the two activities were built separately.
        editor.onOptionsItemSelected(new RoboMenuItem(R.id.menu_save));
        assertTrue(editor.isFinishing());
        shadowOf(screen).receiveResult(started, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
        SpeakersTest.settles(rows, () -> names(screen));
    }

    @Test
    public void anAbsenceIsAddedEditedAndDeletedOnTheAbsencesPage() {
        StudentListActivity screen = fromMainScreen();
        ((androidx.viewpager.widget.ViewPager) screen.findViewById(R.id.student_pager)).setCurrentItem(3);
        idle();
        addButton(screen.getWindow().getDecorView()).performClick();
        Intent started = shadowOf(screen).getNextStartedActivity();
        PublisherScheduleDetailSave editor = Robolectric.buildActivity(PublisherScheduleDetailSave.class, started).setup().get();
        com.service.common.widgets.EditTextAutoComplete name = editor.findViewById(R.id.txtName);
        name.setText("Bob Doe");
        name.refresh();
        ((com.service.common.widgets.EditTextDate) editor.findViewById(R.id.txtIni)).setDate(new CalendarDate(2026, 6, 1));
        save(screen, started, editor, "Bob Doe;");
        assertEquals(1, SpeakersTest.count("SELECT COUNT(*) FROM absences WHERE idPublisher=? AND MonthIni=6", bob));

        BaseListFragment list = null;
        for (Fragment f : screen.getSupportFragmentManager().getFragments())
            if (f instanceof StudentListFragment) list = (BaseListFragment) f;
        android.widget.ListView rows = (android.widget.ListView) list.getAdapterView();
        // Tapping the only row opens the editor for that absence, and the next started intent is
        // taken from the screen.
        rows.performItemClick(rows.getChildAt(0), 0, rows.getItemIdAtPosition(0));
        started = shadowOf(screen).getNextStartedActivity();
        editor = Robolectric.buildActivity(PublisherScheduleDetailSave.class, started).setup().get();
        ((TextView) editor.findViewById(R.id.txtNotes)).setText("trip");
        save(screen, started, editor, "Bob Doe;");
        assertEquals(1, SpeakersTest.count("SELECT COUNT(*) FROM absences WHERE Notes='trip' AND MonthIni=6"));

        // Item 12 on row 0 removes the absence: the list empties and the table holds no rows.
        confirmItem12(screen, rows, 0);
        SpeakersTest.settles("", () -> names(screen));
        assertEquals(0, SpeakersTest.count("SELECT COUNT(*) FROM absences"));
    }
}
