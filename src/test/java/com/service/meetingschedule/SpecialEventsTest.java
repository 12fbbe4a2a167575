/*
 * Drives the special-weeks screens through Robolectric. Rows are inserted straight into
 * ScheduleDatabase with addWeek, then the list activity is started and its rows are read back as
 * type labels by laying out the ListView. Menu items, the section spinner, long presses and
 * dialogs are worked by hand, and each step is followed by idle so that background work and posted
 * UI updates land before settles checks the outcome. The editor is built from the intent the list
 * recorded as started and saved through its menu, and stored() compares what reached the database.
 * Export is checked by waiting for the toast that names the .xlsx file and then reading that
 * workbook with POI.
 */
package com.service.meetingschedule;

import static org.junit.Assert.*;
import static com.service.meetingschedule.SpeakersTest.settles;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.view.MenuItem;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.widget.SearchView;

import com.service.common.MeetingDates.CalendarDate;
import com.service.common.widgets.EditTextDate;

import java.io.File;
import java.time.Duration;
import java.util.Calendar;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import export.ExportFileHelper;

/** Special weeks: the list, the editor and the list's export, started as the app starts them. */
@RunWith(RobolectricTestRunner.class)
public class SpecialEventsTest {

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * The current year, since the list opens on this year's weeks; rows dated year - 1 only appear
     * after moving back a year.
     */
    private final int year = Calendar.getInstance().get(Calendar.YEAR);

    /**
     * Inserts one special week through the app's own value builder and returns the new row id; the
     * database is closed in finally even when the insert throws.
     */
    private long addWeek(int year, int month, int day, int type, String notes) {
        ScheduleDatabase db = new ScheduleDatabase(context, false);
        db.open();
        try {
            return db.insertSpecialWeek(db.getSpecialWeekValues(new CalendarDate(year, month, day), type, notes));
        } finally {
            db.close();
        }
    }

    /**
     * Dumps every stored week, ordered by Year, Month, Day, as "year-month-day type notes;" read
     * from cursor columns 1 to 5. A week without notes prints "null", so a type-2 week on 6 8
     * gives "<year>-6-8 2 null;", and an empty table gives "".
     */
    private String stored() {
        ScheduleDatabase db = new ScheduleDatabase(context, true);
        db.open();
        StringBuilder sb = new StringBuilder();
        try (Cursor c = db.queryWeeks(0, null, "", "Year, Month, Day")) {
            while (c.moveToNext()) {
                sb.append(c.getInt(1)).append('-').append(c.getInt(2)).append('-').append(c.getInt(3)).append(' ')
                        .append(c.getInt(4)).append(' ').append(c.getString(5)).append(';');
            }
        } finally {
            db.close();
        }
        return sb.toString();
    }

    /**
     * Advances the main looper twenty times by 20 ms of clock time, with a real 5 ms sleep between
     * rounds. Work finishing on other threads gets real time to post back, and the posted
     * callbacks then run, for about 400 ms of looper time in all.
     */
    static void idle() {
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /**
     * Forces a measure and layout 4000 pixels tall so that the ListView creates child views for
     * its rows, then joins each child's week_type_text. Only children that exist are read, so an
     * empty list gives "".
     */
    private static String types(ListView list) {
        list.measure(480, 4000);
        list.layout(0, 0, 480, 4000);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < list.getChildCount(); i++) {
            sb.append(((TextView) list.getChildAt(i).findViewById(R.id.week_type_text)).getText()).append(';');
        }
        return sb.toString();
    }

    /**
     * Starts the list through the full create, start and resume cycle and lets its first load
     * settle.
     */
    private static SpecialEventsListActivity startList() {
        SpecialEventsListActivity activity = Robolectric.buildActivity(SpecialEventsListActivity.class).setup().get();
        idle();
        return activity;
    }

    /**
     * Fills a fresh MenuBuilder through the activity's own onCreateOptionsMenu, so that items can
     * be found by id and handed back to onOptionsItemSelected as the toolbar would.
     */
    private static MenuBuilder menu(Activity activity) {
        MenuBuilder menu = new MenuBuilder(activity);
        activity.onCreateOptionsMenu(menu);
        return menu;
    }

    /** Opens the row's context menu with a long press and picks the item titled {@code title}. */
    static void contextItem(ListView list, int position, String title) {
        // The context menu appears as a dialog, so after the long press it is taken as the latest
        // dialog and its rows, which are MenuItems, are matched by title; the test fails if no
        // title matches.
        list.getChildAt(position).performLongClick();
        idle();
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView items = menu.getListView();
        for (int i = 0; i < items.getCount(); i++) {
            if (title.equals(((MenuItem) items.getItemAtPosition(i)).getTitle().toString())) {
                items.performItemClick(null, i, i);
                idle();
                return;
            }
        }
        fail("no context item " + title);
    }

    static void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    private static SpecialEventsDetailSave startEditor(Activity list) {
        // Takes the intent the list asked to start instead of launching it and checks that it
        // targets the editor. It then builds the editor from that same intent so that the editor
        // gets the extras the list put in.
        Intent intent = shadowOf(list).getNextStartedActivity();
        assertEquals(SpecialEventsDetailSave.class.getName(), intent.getComponent().getClassName());
        SpecialEventsDetailSave editor = Robolectric.buildActivity(SpecialEventsDetailSave.class, intent).setup().get();
        idle();
        return editor;
    }

    private static void save(SpecialEventsDetailSave editor) {
        // Saves by passing an item with the save id straight to the menu handler, as a toolbar tap
        // would.
        editor.onOptionsItemSelected(new RoboMenuItem(R.id.menuEditorSave));
        idle();
    }

    /** The files of the export folder, once the export has said where it saved. */
    static File[] awaitExport(Activity activity) {
        // String.valueOf turns a missing toast into "null", so the condition stays false until a
        // toast ending in .xlsx appears; only then is the folder listed, keeping only .xlsx files.
        settles(true, () -> String.valueOf(ShadowToast.getTextOfLatestToast()).endsWith(".xlsx"));
        return ExportFileHelper.getExportFolder(activity).listFiles((dir, name) -> name.endsWith(".xlsx"));
    }

    @Test
    public void listShowsTheYearsWeeksSortedAndSearchedAndDeletesOne() {
        // Two weeks this year and one last year: the last-year week must not show, and the notes
        // give the search something to match.
        addWeek(year, 0, 12, 2, "Evening");
        addWeek(year, 2, 10, 4, "Assembly hall");
        addWeek(year - 1, 5, 1, 5, null);
        SpecialEventsListActivity activity = startList();
        ListView list = activity.findViewById(android.R.id.list);
        settles("Assembly;Memorial;", () -> types(list)); // this year's, newest first

        MenuBuilder menu = menu(activity);
        // Item 7 is the sort by special event, so type 2 (Memorial) now comes before type 4
        // (Assembly).
        activity.onOptionsItemSelected(menu.findItem(7));
        idle();
        settles("Memorial;Assembly;", () -> types(list)); // by type
        ((SearchView) menu.findItem(R.id.menuSearch).getActionView()).setQuery("hall", false);
        idle();
        // The query "hall" only matches the notes "Assembly hall", leaving one row.
        settles("Assembly;", () -> types(list));

        // Deletes the one remaining row through its context item, whose title is built from
        // delete_format with the lower-cased specialEvents name.
        contextItem(list, 0, context.getString(R.string.delete_format, context.getString(R.string.specialEvents).toLowerCase()));
        confirm();
        // stored() writes the type between spaces, so the absence of " 4 " shows that the Assembly
        // week left the database; after that the list is empty and the activity reports RESULT_OK.
        assertFalse(stored().contains(" 4 "));
        settles("", () -> types(list));
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    }

    @Test
    public void sortsAndYearButtonsFollowTheChoice() {
        // The types are swapped from the first test so that date order and type order differ:
        // newest first by date puts Memorial (type 2, later date) before Assembly (type 4).
        addWeek(year, 0, 12, 4, null);
        addWeek(year, 2, 10, 2, null);
        addWeek(year - 1, 5, 1, 3, null);
        SpecialEventsListActivity activity = startList();
        ListView list = activity.findViewById(android.R.id.list);
        MenuBuilder menu = menu(activity);
        // Ids 6 and 7 are the date sort and the special-event sort, identified here by their
        // titles.
        assertEquals("Date", menu.findItem(6).getTitle().toString());
        assertEquals("Special event", menu.findItem(7).getTitle().toString());
        settles("Memorial;Assembly;", () -> types(list));
        activity.onOptionsItemSelected(menu.findItem(6)); // the checked sort again: now oldest first
        idle();
        settles("Assembly;Memorial;", () -> types(list));
        activity.onOptionsItemSelected(menu.findItem(7)); // another sort starts ascending
        idle();
        settles("Memorial;Assembly;", () -> types(list));
        activity.onOptionsItemSelected(menu.findItem(7));
        idle();
        settles("Assembly;Memorial;", () -> types(list));
        // The chosen sort id is kept in the specialEvents preferences under IdMenuSort.
        assertEquals(7, context.getSharedPreferences("specialEvents", 0).getInt("IdMenuSort", 0));

        assertTrue(menu.findItem(R.id.menuNavPrev).isVisible()); // "All" shows a year
        // Going back a year lists only last year's week, type 3; going forward returns to this
        // year with the descending type sort still applied.
        activity.onOptionsItemSelected(menu.findItem(R.id.menuNavPrev));
        idle();
        settles("Convention;", () -> types(list));
        activity.onOptionsItemSelected(menu.findItem(R.id.menuNavNext));
        idle();
        settles("Assembly;Memorial;", () -> types(list));
    }

    @Test
    public void newWeekFromTheListIsSavedAndListed() {
        // Selecting spinner position 2 picks the section of id 2, so the new-week button opens the
        // editor with that type already chosen.
        SpecialEventsListActivity list = startList();
        ((Spinner) list.getSupportActionBar().getCustomView()).setSelection(2); // the group of id 2: its type
        idle();
        // The fab's intent is recorded, not run, and startEditor builds the editor from it;
        // spinner position 2 in the editor shows that the section's type was passed on.
        list.findViewById(R.id.fab).performClick();
        SpecialEventsDetailSave editor = startEditor(list);
        assertEquals(2, ((Spinner) editor.findViewById(R.id.sc_spinner_week_type)).getSelectedItemPosition());
        ((EditTextDate) editor.findViewById(R.id.sc_specialist_detail_week_of)).setDate(new CalendarDate(year, 3, 14));
        ((TextView) editor.findViewById(R.id.sc_specialist_detail_notes)).setText("Visit");
        // Saving finishes the editor with RESULT_OK and the new row id under _id.
        save(editor);

        assertTrue(editor.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
        assertTrue(shadowOf(editor).getResultIntent().getLongExtra("_id", -1) > 0);
        assertEquals(year + "-3-14 2 Visit;", stored());
        // The result is handed back by hand with the same intent the list started for a result,
        // after which the list shows the new type-2 week.
        shadowOf(list).receiveResult(shadowOf(list).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                shadowOf(editor).getResultIntent());
        idle();
        settles("Memorial;", () -> types(list.findViewById(android.R.id.list)));
    }

    @Test
    public void weekOpenedFromTheListIsEditedAndDeleted() {
        // One week of type 5 with notes "Old", listed as Other.
        addWeek(year, 4, 6, 5, "Old");
        SpecialEventsListActivity list = startList();
        ListView rows = list.findViewById(android.R.id.list);
        settles("Other;", () -> types(rows));
        // A tap on the row opens the editor for that row's id, so the editor loads type 5 and the
        // old notes.
        rows.performItemClick(rows.getChildAt(0), 0, rows.getItemIdAtPosition(0));
        SpecialEventsDetailSave editor = startEditor(list);
        assertEquals(5, ((Spinner) editor.findViewById(R.id.sc_spinner_week_type)).getSelectedItemPosition());
        TextView notes = editor.findViewById(R.id.sc_specialist_detail_notes);
        assertEquals("Old", notes.getText().toString());
        notes.setText("New");
        save(editor); // its own week is no duplicate
        // The same row is updated in place: still one week, now with the new notes.
        assertEquals(year + "-4-6 5 New;", stored());

        rows.performItemClick(rows.getChildAt(0), 0, rows.getItemIdAtPosition(0));
        editor = startEditor(list);
        // Deleting from the editor asks first; only the confirm removes the row and finishes the
        // editor.
        editor.onOptionsItemSelected(new RoboMenuItem(R.id.menuEditorDelete));
        idle();
        confirm();
        assertTrue(editor.isFinishing());
        assertEquals("", stored());
    }

    @Test
    public void saveRefusesAMissingTypeAndAWeekThatHasAnEvent() {
        // An existing type-2 week for the duplicate check at the end.
        addWeek(year, 6, 8, 2, null);
        // Built without an intent, so the editor starts empty with no type chosen.
        SpecialEventsDetailSave editor = Robolectric.buildActivity(SpecialEventsDetailSave.class).setup().get();
        EditTextDate date = editor.findViewById(R.id.sc_specialist_detail_week_of);
        Spinner type = editor.findViewById(R.id.sc_spinner_week_type);
        date.setDate(new CalendarDate(year, 8, 1));
        // A date but no type: the save is refused with the specialEvents_type toast and the editor
        // stays open.
        save(editor);
        assertEquals(context.getString(R.string.specialEvents_type), ShadowToast.getTextOfLatestToast());
        assertFalse(editor.isFinishing());

        // With the type set and the date cleared, the refusal now shows as an error on the date
        // field.
        type.setSelection(4);
        date.setDate((CalendarDate) null);
        save(editor); // no date
        assertEquals(context.getString(R.string.common_required), date.getError().toString());
        assertFalse(editor.isFinishing());

        // Moves one day from the stored week's date, backward on a Sunday and forward otherwise,
        // so the date differs but stays in the same week when weeks end on Sunday.
        Calendar sameWeek = Calendar.getInstance();
        sameWeek.set(year, 6, 8);
        sameWeek.add(Calendar.DAY_OF_MONTH, sameWeek.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY ? -1 : 1);
        date.setDate(new CalendarDate(year, 6, sameWeek.get(Calendar.DAY_OF_MONTH)));
        save(editor);
        // The week already has an event, so the save is refused with duplicate_error and the
        // stored row stays as it was.
        assertEquals(context.getString(R.string.duplicate_error), ShadowToast.getTextOfLatestToast());
        assertFalse(editor.isFinishing());
        assertEquals(year + "-6-8 2 null;", stored());
    }

    @Test
    public void weeksOfAGroupAreListedAndExportedToAFile() throws Exception {
        // Two type-6 weeks, one with notes, plus a type-2 week and a type-4 week, so each section
        // choice keeps a different subset.
        addWeek(year, 1, 3, 6, "Storm");
        addWeek(year, 9, 20, 2, null);
        addWeek(year, 11, 1, 6, null);
        addWeek(year, 4, 5, 4, null);
        SpecialEventsListActivity activity = startList();
        Spinner sections = (Spinner) activity.getSupportActionBar().getCustomView();
        StringBuilder labels = new StringBuilder();
        // Position 0 is skipped; the labels from position 1 on are the sections.
        for (int i = 1; i < sections.getCount(); i++) labels.append(sections.getItemAtPosition(i)).append(';');
        assertEquals("Circuit overseer visit;Memorial;Assemblies, conventions and other;No meeting;", labels.toString());
        sections.setSelection(3); // the group of id 10: the types without a section of their own
        idle();
        settles("Assembly;", () -> types(activity.findViewById(android.R.id.list)));
        sections.setSelection(4); // the group of id 6
        idle();
        settles("No meeting;No meeting;", () -> types(activity.findViewById(android.R.id.list)));

        // Exporting while the type-6 section is shown must write exactly one workbook that holds
        // only that section's weeks.
        activity.onOptionsItemSelected(menu(activity).findItem(R.id.menuExport));
        File[] files = awaitExport(activity);
        assertEquals(1, files.length);
        StringBuilder text = new StringBuilder();
        // Every cell of the first sheet is joined with '|' in row order. The expected tail is a
        // row ending in No meeting, followed by the Storm week's full date, its type and its
        // notes.
        try (XSSFWorkbook book = new XSSFWorkbook(files[0])) {
            XSSFSheet sheet = book.getSheetAt(0);
            for (Row row : sheet) {
                row.forEach(cell -> text.append(cell.toString()).append('|'));
            }
        }
        String storm = new CalendarDate(year, 1, 3).format(context) + "|No meeting|Storm|"; // the whole date
        assertTrue(text.toString(), text.toString().endsWith("No meeting|" + storm));
        assertFalse(text.toString(), text.toString().contains("Memorial"));
    }
}
