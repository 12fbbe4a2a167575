/*
 * Runs ArrangementListActivity against a Robolectric database filled before each test with one
 * group, three locations and three weekly arrangements. Helpers insert rows, read back stored
 * hours and groups, lay out the list and render its rows as text, then build the options menu and
 * choose items, idling after each step. The tests cover sorting, searching, grouping, opening the
 * editor, sharing and exporting, context-menu delete and remove, header taps, picker mode and
 * adding an arrangement. Each test checks the rendered rows or the database afterwards.
 */
package com.service.meetingschedule;

import static com.service.meetingschedule.SpecialEventsTest.awaitExport;
import static com.service.meetingschedule.SpecialEventsTest.confirm;
import static com.service.meetingschedule.SpecialEventsTest.contextItem;
import static com.service.meetingschedule.SpecialEventsTest.idle;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.widget.SearchView;

import java.io.File;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** The field-service arrangements list, started as the app starts it. */
@RunWith(RobolectricTestRunner.class)
public class ArrangementsTest {

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Row id of the North group, set before each test and used as the group of its park and
     * arrangements.
     */
    private long north;

    /**
     * Takes column and value pairs, stores every value as a string and returns the new row id. The
     * database is closed even when the insert throws, and an odd number of arguments throws on the
     * missing value.
     */
    private long insert(String table, Object... pairs) {
        ScheduleDatabase db = new ScheduleDatabase(context, false);
        db.open();
        try {
            ContentValues v = new ContentValues();
            for (int i = 0; i < pairs.length; i += 2) {
                v.put((String) pairs[i], String.valueOf(pairs[i + 1]));
            }
            return db.db.insert(table, null, v);
        } finally {
            db.close();
        }
    }

    /**
     * Lists each arrangement's start hour and group id in _id order as "hour group;". A null group
     * reads as "null", as in "18:00 null;".
     */
    private String stored() {
        ScheduleDatabase db = new ScheduleDatabase(context, true);
        db.open();
        StringBuilder sb = new StringBuilder();
        try (android.database.Cursor c = db.db.rawQuery("SELECT HourStart, idGroup FROM arrangements ORDER BY _id", null)) {
            while (c.moveToNext()) {
                sb.append(c.getString(0)).append(' ').append(c.getString(1)).append(';');
            }
        } finally {
            db.close();
        }
        return sb.toString();
    }

    /** North (group 1): Saturday 9-11 at the park; no group: Tuesday 18-19 at the hall, Monday 10-12 at the market. */
    @Before
    public void arrangements() {
        // Day numbers map as the rendered rows show: 1 is Monday, 2 Tuesday and 6 Saturday. Only
        // the park and the first arrangement belong to North.
        north = insert("groups", "Name", "North");
        long park = insert("locations", "Name", "Park", "idGroup", north);
        long hall = insert("locations", "Name", "Hall");
        long market = insert("locations", "Name", "Market");
        insert("arrangements", "DayOfWeek", 6, "HourStart", "09:00", "HourEnd", "11:00", "idLocation", park, "idGroup", north);
        insert("arrangements", "DayOfWeek", 2, "HourStart", "18:00", "HourEnd", "19:00", "idLocation", hall);
        insert("arrangements", "DayOfWeek", 1, "HourStart", "10:00", "HourEnd", "12:00", "idLocation", market);
    }

    /**
     * The list is measured and laid out tall enough for every row to get a child view, since
     * getChildAt reaches only rows that have one.
     */
    private static ListView list(Activity activity) {
        ListView list = activity.findViewById(android.R.id.list);
        list.measure(480, 4000);
        list.layout(0, 0, 480, 4000);
        return list;
    }

    /** The rows as "header|day hours @ location", the header only where it shows. */
    private static String rows(Activity activity) {
        ListView list = list(activity);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            TextView header = row.findViewById(R.id.arrangement_row_header);
            // Only the first row of each group shows its header, so "North|" appears once.
            if (header.getVisibility() == View.VISIBLE) {
                sb.append(header.getText()).append('|');
            }
            sb.append(((TextView) row.findViewById(R.id.arrangement_row_title)).getText()).append(" @ ")
                    .append(((TextView) row.findViewById(R.id.arrangement_row_location)).getText()).append(';');
        }
        return sb.toString();
    }

    /**
     * Builds the activity through its full setup with the given intent, then idles before the list
     * is read.
     */
    private static ArrangementListActivity start(Intent intent) {
        ArrangementListActivity activity = Robolectric.buildActivity(ArrangementListActivity.class, intent).setup().get();
        idle();
        return activity;
    }

    /**
     * Filling a MenuBuilder through the activity's own onCreateOptionsMenu lets items be found by
     * id and passed to onOptionsItemSelected without a toolbar.
     */
    private static MenuBuilder menu(Activity activity) {
        MenuBuilder menu = new MenuBuilder(activity);
        activity.onCreateOptionsMenu(menu);
        return menu;
    }

    private static void choose(Activity activity, MenuItem item) {
        activity.onOptionsItemSelected(item);
        idle();
    }

    @Test
    public void listShowsSortsAndSearchesTheArrangements() {
        ArrangementListActivity activity = start(null);
        // By default, rows sit under group headers with No group first, and are ordered by
        // location within each group, so Hall comes before Market.
        assertEquals("No group|Tuesday 6:00 PM - 7:00 PM @ Hall;Monday 10:00 AM - 12:00 PM @ Market;"
                + "North|Saturday 9:00 AM - 11:00 AM @ Park;", rows(activity)); // by group, then location

        MenuBuilder menu = menu(activity);
        // Turning grouping off removes the headers, and choosing the same sort item a second time
        // reverses the order.
        choose(activity, menu.findItem(R.id.miGroupAll));
        choose(activity, menu.findItem(7)); // by day: a new sort starts ascending
        assertEquals("Monday 10:00 AM - 12:00 PM @ Market;Tuesday 6:00 PM - 7:00 PM @ Hall;"
                + "Saturday 9:00 AM - 11:00 AM @ Park;", rows(activity));
        choose(activity, menu.findItem(7));
        assertEquals("Saturday 9:00 AM - 11:00 AM @ Park;Tuesday 6:00 PM - 7:00 PM @ Hall;"
                + "Monday 10:00 AM - 12:00 PM @ Market;", rows(activity));

        // The SearchView is found through the menu items' action views, and "mark" matches only
        // the Market location.
        SearchView search = null;
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getActionView() instanceof SearchView) {
                search = (SearchView) menu.getItem(i).getActionView();
            }
        }
        search.setQuery("mark", false);
        idle();
        assertEquals("Monday 10:00 AM - 12:00 PM @ Market;", rows(activity));
        assertFalse(menu.findItem(R.id.miSort).getActionView() instanceof SearchView);
    }

    @Test
    public void tappingAnArrangementOpensItsEditorAndTheListShowsTheChange() {
        ActivityController<ArrangementListActivity> controller = Robolectric.buildActivity(ArrangementListActivity.class).setup();
        idle();
        ArrangementListActivity activity = controller.get();
        ListView list = list(activity);
        // Position 2 is the Park row, the third in the default order.
        list.performItemClick(list.getChildAt(2), 2, list.getItemIdAtPosition(2));
        Intent editor = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.service.meetingschedule.ServiceAssignmentDetailSave", editor.getComponent().getClassName());
        assertEquals(north, editor.getLongExtra("idGroup", 0));
        assertEquals("09:00", editor.getStringExtra("HourStart"));
        assertEquals("Park", editor.getStringExtra("LocationName"));

        // The activity is stopped, the row is changed directly in the database, and the activity
        // is restarted, which must reload the list for 8:00 to show.
        controller.pause().stop(); // the editor saves a new start hour
        ScheduleDatabase db = new ScheduleDatabase(context, false);
        db.open();
        db.db.execSQL("UPDATE arrangements SET HourStart='08:00' WHERE _id=?", new Object[] {editor.getLongExtra("_id", 0)});
        db.close();
        controller.restart().start().resume();
        idle();
        assertTrue(rows(activity), rows(activity).contains("Saturday 8:00 AM - 11:00 AM @ Park"));
    }

    @Test
    public void exportWritesAFileAndShareSendsTheText() throws Exception {
        ArrangementListActivity activity = start(null);
        MenuBuilder menu = menu(activity);
        // The share item sends the text through a chooser whose EXTRA_INTENT holds the send
        // intent. The text gives each group's header, followed by "day hours: location" lines.
        choose(activity, menu.findItem(R.id.miShare).getSubMenu().findItem(13));
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        String text = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(text, text.contains("No group\nTuesday 6:00 PM - 7:00 PM: Hall\nMonday 10:00 AM - 12:00 PM: Market"));
        assertTrue(text, text.contains("North\nSaturday 9:00 AM - 11:00 AM: Park"));

        choose(activity, menu.findItem(R.id.miExport).getSubMenu().findItem(12));
        // The exported workbook's cells are joined with '|' row by row: day, hours and location,
        // then the group when there is one.
        File[] files = awaitExport(activity);
        StringBuilder cells = new StringBuilder();
        try (XSSFWorkbook book = new XSSFWorkbook(files[0])) {
            for (Row row : book.getSheetAt(0)) {
                row.forEach(cell -> cells.append(cell.toString()).append('|'));
            }
        }
        assertTrue(cells.toString(), cells.toString().contains("Saturday|9:00 AM - 11:00 AM|Park|North|"));
        assertTrue(cells.toString(), cells.toString().contains("Tuesday|6:00 PM - 7:00 PM|Hall|"));
    }

    @Test
    public void contextMenuDeletesInACheckedGroupAndRemovesFromTheGroupElsewhere() {
        // A Wednesday arrangement in North with no location, hence the empty text after "@".
        insert("arrangements", "DayOfWeek", 3, "HourStart", "08:00", "HourEnd", "09:00", "idGroup", north);
        // With North's section saved as checked, the list opens showing only North's rows.
        context.getSharedPreferences("Arrangements", 0).edit().putLong("Section0", north).commit(); // checked
        ArrangementListActivity activity = start(null);
        assertEquals("North|Wednesday 8:00 AM - 9:00 AM @ ;Saturday 9:00 AM - 11:00 AM @ Park;", rows(activity));
        // Delete on position 1 removes the Saturday row outright and sets RESULT_OK.
        contextItem(list(activity), 1, context.getString(R.string.delete_action, "children"));
        confirm();
        assertEquals("18:00 null;10:00 null;08:00 1;", stored());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals("North|Wednesday 8:00 AM - 9:00 AM @ ;", rows(activity));

        // With no section checked the full list shows, and position 2 is the Wednesday row under
        // North. Remove keeps that row but clears its group, so its idGroup then reads null.
        context.getSharedPreferences("Arrangements", 0).edit().putLong("Section0", -2).commit(); // not checked
        activity = start(null);
        contextItem(list(activity), 2, context.getString(R.string.remove_action, "children"));
        confirm();
        assertEquals("18:00 null;10:00 null;08:00 null;", stored());
    }

    @Test
    public void headerTapShowsThatGroupAndBackReturns() {
        ArrangementListActivity activity = start(null);
        ListView list = list(activity);
        // The third child is the first North row; tapping its header narrows the list to North,
        // and back restores all three rows.
        list.getChildAt(2).findViewById(R.id.arrangement_row_header).performClick();
        idle();
        assertEquals("North|Saturday 9:00 AM - 11:00 AM @ Park;", rows(activity));
        assertTrue(activity.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK)));
        idle();
        assertEquals(3, list(activity).getCount());
    }

    @Test
    public void sharingCheckedArrangementsNeedsOneChecked() {
        ArrangementListActivity activity = start(null);
        // The conductor item starts a second ArrangementListActivity, and the picker is built from
        // that intent.
        choose(activity, menu(activity).findItem(R.id.conductor));
        ArrangementListActivity picker = start(shadowOf(activity).getNextStartedActivity());
        // With nothing checked, the button only shows the no_item_selected message.
        picker.findViewById(R.id.fab).performClick();
        idle();
        assertEquals(context.getString(R.string.no_item_selected),
                shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());

        ListView list = list(picker);
        // Position 1 is the Market row, so the shared text names Market but neither Hall nor Park.
        list.performItemClick(list.getChildAt(1), 1, list.getItemIdAtPosition(1));
        picker.findViewById(R.id.fab).performClick();
        AlertDialog chooser = (AlertDialog) ShadowDialog.getLatestDialog();
        chooser.getListView().performItemClick(null, 1, 0); // share: the arrangements as text
        idle();
        Intent share = shadowOf(picker).getNextStartedActivity();
        String text = ((Intent) share.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(text, text.contains("Market") && !text.contains("Hall") && !text.contains("Park"));
    }

    @Test
    public void anArrangementAddedFromTheListIsWeeklyAndShowsThereAndARemoveReloadsTheList() {
        // A student with FieldServiceMeeting set to 1, whose full name is typed into the editor.
        insert("students", "FirstName", "Carl", "LastName", "Cole", "FieldServiceMeeting", 1);
        ActivityController<ArrangementListActivity> controller = Robolectric.buildActivity(ArrangementListActivity.class).setup();
        idle();
        ArrangementListActivity activity = controller.get();
        // The add button's intent starts ServiceAssignmentDetailSave. Its fields are filled by id
        // and one of its menu items is chosen, after which it is finishing.
        activity.findViewById(R.id.fab).performClick();
        ServiceAssignmentDetailSave editor = Robolectric.buildActivity(ServiceAssignmentDetailSave.class,
                shadowOf(activity).getNextStartedActivity()).setup().get();
        ((TextView) editor.findViewById(2131296886)).setText("Park");
        ((com.service.common.widgets.EditTextDate) editor.findViewById(2131296821)).setDate(new com.service.common.MeetingDates.CalendarDate(2030, 0, 2));
        ((TextView) editor.findViewById(2131296861)).setText("08:00");
        ((TextView) editor.findViewById(2131296858)).setText("09:00");
        ((TextView) editor.findViewById(2131296806)).setText("Carl Cole");
        editor.onOptionsItemSelected(new org.robolectric.fakes.RoboMenuItem(2131296482));
        assertTrue(editor.isFinishing());

        // 2 January 2030 is a Wednesday, and the new row shows under North, the group that Park
        // belongs to.
        controller.pause().stop().restart().start().resume();
        idle();
        assertEquals("No group|Tuesday 6:00 PM - 7:00 PM @ Hall;Monday 10:00 AM - 12:00 PM @ Market;"
                + "North|Wednesday 8:00 AM - 9:00 AM @ Park;Saturday 9:00 AM - 11:00 AM @ Park;", rows(activity));
        // Removing the new row from North moves it under No group, where Park sorts after Hall and
        // Market.
        contextItem(list(activity), 2, context.getString(R.string.remove_action, "children"));
        confirm();
        assertEquals("No group|Tuesday 6:00 PM - 7:00 PM @ Hall;Monday 10:00 AM - 12:00 PM @ Market;"
                + "Wednesday 8:00 AM - 9:00 AM @ Park;North|Saturday 9:00 AM - 11:00 AM @ Park;", rows(activity));
    }
}
