/*
 * Exercises the occurrence editor for a service location. It is opened from an intent carrying the
 * location, group, hours, optional shift count and date. onActivityResult feeds it the picked
 * people, a menu item saves it, and the tests read arrangements, arrangements_slots and
 * arrangements_conductors back. Two tests store an occurrence, reopen it from a main-screen page
 * and save again. They check that the slot and conductor rows are neither lost nor duplicated.
 * Views and menu items are addressed by raw numeric ids as well as R ids.
 */
package com.service.meetingschedule;

import static org.junit.Assert.*;
import static com.service.meetingschedule.SpeakersTest.insert;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.widget.LinearLayout;

import com.service.common.MeetingDates.CalendarDate;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

/** A public-witnessing occurrence with its time slots and the check of the location's needs. */
@RunWith(RobolectricTestRunner.class)
public class FieldServiceTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * From 09:00 to 11:00 with 2 shifts, the editor shows two rows. Only the second row gets a
     * publisher. Its slot is 10:00 to 11:00, half of the 120 minutes after the start, and only
     * that slot is stored.
     */
    @Test
    public void slotsAreSavedWithTheirPublishersAfterTheUnmetNeedsQuestion() {
        ContentValues place = new ContentValues();
        place.put("Name", "Station");
        place.put("Transport", 1);
        place.put("idGroup", 2);
        long station = insert("locations", place);
        ContentValues person = new ContentValues();
        person.put("FirstName", "Eve");
        person.put("LastName", "Moss");
        long eve = insert("students", person);

        Intent intent = new Intent(context, ServiceAssignmentDetailSave.class).putExtra("_id", -1L)
                .putExtra("idLocation", station).putExtra("LocationName", "Station").putExtra("idGroup", 2L)
                .putExtra("HourStart", "09:00").putExtra("HourEnd", "11:00").putExtra("shifts", 2);
        // The occurrence's date travels as intent extras.
        new CalendarDate(2030, 2, 16).putExtras(intent);
        ServiceAssignmentDetailSave editor = Robolectric.buildActivity(ServiceAssignmentDetailSave.class, intent).setup().get();
        LinearLayout rows = editor.findViewById(2131296991);
        // One row per shift.
        assertEquals(2, rows.getChildCount());

        // Request code 3 returns picked ids as a comma-separated ListIds. IdParent selects the row
        // by index, so 1 is the second shift.
        editor.onActivityResult(3, Activity.RESULT_OK, new Intent().putExtra("ListIds", String.valueOf(eve)).putExtra("IdParent", 1L));
        editor.onOptionsItemSelected(new RoboMenuItem(2131296482));
        // Saving is held by a question while needs are unmet, so the activity is still open until
        // the positive button is pressed.
        assertFalse(editor.isFinishing());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(editor.isFinishing());

        ScheduleDatabase db = new ScheduleDatabase(context, true);
        db.open();
        try (Cursor c = db.query("SELECT a.idLocation, s.HourStart, s.HourEnd, s.idPublisher FROM arrangements a"
                + " JOIN arrangements_slots s ON s.idArrangement=a._id")) {
            // The empty first shift produced no slot row.
            assertEquals(1, c.getCount());
            c.moveToFirst();
            assertEquals(station, c.getLong(0));
            assertEquals("10:00", c.getString(1));
            assertEquals("11:00", c.getString(2));
            assertEquals(eve, c.getLong(3));
        } finally {
            db.close();
        }
    }

    private long person(String first) {
        ContentValues v = new ContentValues();
        v.put("FirstName", first);
        v.put("LastName", "Moss");
        return insert("students", v);
    }

    /**
     * Counts slot rows across all occurrences; each person in a shift is one row.
     */
    private long slotRows() {
        return SpeakersTest.count("SELECT COUNT(*) FROM arrangements_slots");
    }

    /**
     * Stores an occurrence whose first shift has two people and second shift has one, three slot
     * rows in total. On the main screen it checks that adding without a location is refused. It
     * then reopens the stored occurrence from page 2, checks the shown names and resaves without
     * duplicating slots.
     */
    @Test
    public void aStoredOccurrenceReopensFromTheFieldServicePageWithItsSlotsAndPeople() {
        ContentValues place = new ContentValues();
        place.put("Name", "Square");
        place.put("idGroup", 2);
        long square = insert("locations", place);
        long ann = person("Ann"), bob = person("Bob"), cid = person("Cid");
        CalendarDate today = com.service.common.MeetingDates.today();
        Intent intent = new Intent(context, ServiceAssignmentDetailSave.class).putExtra("_id", -1L)
                .putExtra("idLocation", square).putExtra("LocationName", "Square").putExtra("idGroup", 2L)
                .putExtra("HourStart", "09:00").putExtra("HourEnd", "11:00").putExtra("shifts", 2);
        // Day 10 of the current month and year.
        new CalendarDate(today.year, today.month, 10).putExtras(intent);
        ServiceAssignmentDetailSave editor = Robolectric.buildActivity(ServiceAssignmentDetailSave.class, intent).setup().get();
        // Two ids land in row 0 and one in row 1.
        editor.onActivityResult(3, Activity.RESULT_OK, new Intent().putExtra("ListIds", ann + "," + bob).putExtra("IdParent", 0L));
        editor.onActivityResult(3, Activity.RESULT_OK, new Intent().putExtra("ListIds", String.valueOf(cid)).putExtra("IdParent", 1L));
        editor.onOptionsItemSelected(new RoboMenuItem(2131296482));
        assertTrue(editor.isFinishing());
        assertEquals(3, slotRows());

        MainActivity main = MainScreenTest.start();
        android.widget.ListView page = MainScreenTest.page(main, 2);
        // A new occurrence saved with no location stays open, marks the location field and shows
        // the not-saved toast.
        main.findViewById(R.id.timelocal_fab).performClick(); // add, saved without a location: the field is marked
        ServiceAssignmentDetailSave added = Robolectric.buildActivity(ServiceAssignmentDetailSave.class, shadowOf(main).getNextStartedActivity()).setup().get();
        added.onOptionsItemSelected(new RoboMenuItem(2131296482));
        assertNotNull(((android.widget.EditText) added.findViewById(2131296886)).getError());
        assertEquals(context.getString(R.string.helper_error_not_saved), org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        // Row 0 of the page reopens the stored occurrence with its id.
        page.performItemClick(page.getChildAt(0), 0, page.getItemIdAtPosition(0));
        editor = Robolectric.buildActivity(ServiceAssignmentDetailSave.class, shadowOf(main).getNextStartedActivity()).setup().get();
        // Lets the reopened editor load its slots before the rows are counted.
        SpeakersTest.idle();
        LinearLayout rows = editor.findViewById(2131296991);
        assertEquals(2, rows.getChildCount());
        // A shift's people are joined with "; " in picking order.
        assertEquals("Ann Moss; Bob Moss", ((android.widget.TextView) rows.getChildAt(0).findViewById(R.id.statusText)).getText().toString());
        assertEquals("Cid Moss", ((android.widget.TextView) rows.getChildAt(1).findViewById(R.id.statusText)).getText().toString());
        editor.onOptionsItemSelected(new RoboMenuItem(2131296482));
        assertTrue(editor.isFinishing());
        // Still three rows, so resaving replaced the slots instead of adding to them.
        assertEquals(3, slotRows());
    }

    /**
     * A conductor is attached by inserting straight into arrangements_conductors. Reopening must
     * show the name, and resaving must leave exactly one conductor row.
     */
    @Test
    public void theConductorsOfAStoredMeetingForServiceShowAndStayWhenItIsReopenedAndSaved() {
        ContentValues place = new ContentValues();
        place.put("Name", "Hall");
        place.put("idGroup", 1);
        long hall = insert("locations", place);
        long ann = person("Ann");
        CalendarDate today = com.service.common.MeetingDates.today();
        Intent intent = new Intent(context, ServiceAssignmentDetailSave.class).putExtra("_id", -1L)
                .putExtra("idLocation", hall).putExtra("LocationName", "Hall").putExtra("idGroup", 1L)
                .putExtra("HourStart", "09:00").putExtra("HourEnd", "10:00");
        new CalendarDate(today.year, today.month, 10).putExtras(intent);
        ServiceAssignmentDetailSave editor = Robolectric.buildActivity(ServiceAssignmentDetailSave.class, intent).setup().get();
        editor.onOptionsItemSelected(new RoboMenuItem(2131296482));
        assertTrue(editor.isFinishing());
        ContentValues conductor = new ContentValues();
        // MAX(_id) is the occurrence just saved, the only one in this test.
        conductor.put("idArrangement", SpeakersTest.count("SELECT MAX(_id) FROM arrangements"));
        conductor.put("idConductor", ann);
        insert("arrangements_conductors", conductor);

        MainActivity main = MainScreenTest.start();
        android.widget.ListView page = MainScreenTest.page(main, 2);
        page.performItemClick(page.getChildAt(0), 0, page.getItemIdAtPosition(0));
        editor = Robolectric.buildActivity(ServiceAssignmentDetailSave.class, shadowOf(main).getNextStartedActivity()).setup().get();
        SpeakersTest.idle();
        assertEquals("Ann Moss", ((android.widget.TextView) editor.findViewById(2131296809)).getText().toString());
        editor.onOptionsItemSelected(new RoboMenuItem(2131296482));
        assertTrue(editor.isFinishing());
        assertEquals(1, SpeakersTest.count("SELECT COUNT(*) FROM arrangements_conductors WHERE idConductor=" + ann));
    }
}
