/*
 * Tests the database rules the screens depend on by calling MeetingDatabase and ScheduleDatabase
 * directly, with no screen involved. The tests cover people read back with their flags and dates,
 * and assignments updated and then removed along with a deleted student. They also cover special
 * weeks showing only on weekend rows of their own week, the uniqueness and availability checks
 * made against a date field, the order in which the role picker lists people, and task weeks read
 * by column position. Each test gets a MeetingDatabase opened in open and closed in close; a
 * ScheduleDatabase is opened beside it when a test needs its calls.
 */
package com.service.meetingschedule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.database.Cursor;

import com.service.common.MeetingDates.CalendarDate;
import com.service.common.widgets.EditTextDate;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The database rules the screens rest on, through the calls the screens make. */
@RunWith(RobolectricTestRunner.class)
public class ScheduleDatabaseTest {
    private MeetingDatabase db;

    @Before
    public void open() {
        db = new MeetingDatabase(RuntimeEnvironment.getApplication(), false);
        db.open();
    }

    @After
    public void close() {
        db.close();
    }

    /**
     * Across calls only the first name, sex, the two prayers arguments and the birth date change;
     * every other argument is fixed, and the last name is always Doe, so FullName reads "<first>
     * Doe".
     */
    private long person(String first, boolean male, int prayers, CalendarDate birth) {
        return db.insertStudent(db.createStudentValues(first, "Doe", null, null, male, 0, 1, 1, 0, 0, 0, 0, 0, 100,
                prayers, prayers, 0, 0, 0, 0, 0, 0, 0, 0, 0, 100, 100, 100, 100, 100, 100, 100, 100, 100, 100, 100, 2,
                birth, new CalendarDate(), 1, 0, 0, 100, 0, 100, 0, 1, 1, "555", "x@y.z", ""));
    }

    /**
     * The month follows CalendarDate's own numbering; date(2020, 0, 1) below relies on month 0
     * being accepted.
     */
    private static CalendarDate date(int year, int month, int day) {
        return new CalendarDate(year, month, day);
    }

    @Test
    public void personIsReadBackWithFlagsAndDates() {
        long id = person("Ann", false, 0, date(1990, 4, 3));
        Cursor c = db.getStudentById(id);
        assertTrue(c.moveToFirst());
        assertEquals("Ann Doe", c.getString(c.getColumnIndexOrThrow("FullName")));
        assertEquals(0, c.getInt(c.getColumnIndexOrThrow("SexMF")));
        assertEquals(1, c.getInt(c.getColumnIndexOrThrow("Pioneer")));
        assertEquals(1, c.getInt(c.getColumnIndexOrThrow("Favorite")));
        // Birth and Bapt are read as CalendarDates by column prefix. The baptism was passed as new
        // CalendarDate() and comes back empty.
        assertTrue(new CalendarDate(c, "Birth").isSameAs(date(1990, 4, 3)));
        assertTrue(new CalendarDate(c, "Bapt").isEmpty());
        c.close();

        assertTrue(db.setStudentFavorite(id, 0));
        // A missing row shows in the result: -1 from getSexMf and false from updateStudent, both
        // checked with id + 100, an id that no row has.
        assertEquals(0, db.getSexMf(id));
        assertEquals(-1, db.getSexMf(id + 100));
        ContentValues notes = new ContentValues();
        notes.put("Notes", "x");
        assertFalse(db.updateStudent(id + 100, notes));
    }

    @Test
    public void assignmentInsertedUpdatedAndGoneWithItsStudent() {
        long ann = person("Ann", false, 0, null), bea = person("Bea", false, 0, null);
        CalendarDate monday = date(2024, 2, 11);
        ScheduleDatabase parts = new ScheduleDatabase(RuntimeEnvironment.getApplication(), false);
        parts.open();
        // By the update below (bea first, 0 second, which reads back as StudentName Bea and a NULL
        // AssistantName), the first argument is the student and the second the assistant; here ann
        // is the student and bea the assistant.
        long id = parts.insertRecord(parts.buildValues(ann, bea, monday, "5", "", "", "1", 0, 10, "", 0, 0, ""));
        assertNotEquals(-1, id);
        ContentValues values = parts.buildValues(bea, 0, monday, "5", "", "", "1", 0, 10, "", 0, 0, "");
        assertTrue(parts.updateRecord(id, values));
        // Updating a row that does not exist returns false rather than throwing.
        assertFalse(parts.updateRecord(id + 100, values));
        parts.close();

        // The row dated the 11th is found from a query on the 14th, which lies in the same week.
        Cursor c = db.queryAssignments(date(2024, 2, 14), 0, null);
        assertTrue(c.moveToFirst());
        assertEquals("Bea Doe", c.getString(c.getColumnIndexOrThrow("StudentName")));
        assertTrue(c.isNull(c.getColumnIndexOrThrow("AssistantName")));
        c.close();

        // canDeleteStudent is false while bea has an assignment, yet deleteStudent still removes
        // her, and her assignment row goes with her.
        assertFalse(db.canDeleteStudent(bea));
        assertTrue(db.deleteStudent(bea));
        assertFalse(db.hasRecord(id));
    }

    @Test
    public void weekendRowsCarryTheSpecialWeekOfTheirWeekOnly() {
        // A visit week starting on the 11th, plus one stored weekend row on the 16th whose speaker
        // is Guest.
        db.insertSpecialWeek(db.getSpecialWeekValues(date(2024, 2, 11), ScheduleDatabase.WEEK_VISIT, "visit"));
        db.insertWeekend(db.getWeekendValues(date(2024, 2, 16), 0, 1, 0, "Talk", 0, "Guest", 0, 0, 1, 0, 0, 0, "", ""));
        // The loop reads the cursor by position: column 0 is the stored row id (positive only for
        // a stored row), 2 the month, 3 the day and 12 the speaker name.
        Cursor c = db.queryMeetings(date(2024, 2, 1), 1, true, true);
        int special = 0, stored = 0;
        while (c.moveToNext()) {
            // A row belongs to the visit week when it falls between the 11th and the 17th of month
            // 2. Exactly one row may carry WEEK_VISIT, and every other row must show 0.
            boolean visitWeek = c.getInt(2) == 2 && c.getInt(3) >= 11 && c.getInt(3) <= 17;
            assertEquals(visitWeek ? ScheduleDatabase.WEEK_VISIT : 0, c.getInt(c.getColumnIndexOrThrow("WeekType")));
            if (visitWeek) special++;
            // Only the row of the 16th is stored, and it lies inside the visit week.
            if (c.getLong(0) > 0) {
                stored++;
                assertEquals("Guest", c.getString(12));
            }
        }
        c.close();
        assertEquals(1, special);
        assertEquals(1, stored);
        assertTrue(ScheduleDatabase.isSpecialEventWeek(ScheduleDatabase.WEEK_VISIT));
        assertFalse(ScheduleDatabase.isNoMeetingWeek(ScheduleDatabase.WEEK_VISIT));
        assertTrue(ScheduleDatabase.isNoMeetingWeek(ScheduleDatabase.WEEK_CONVENTION));
        // the weekend editor hides the whole meeting for types 3, 4 and 6 and keeps it for 2
        assertTrue(ScheduleDatabase.isNoMeetingWeek(4) && !ScheduleDatabase.isNoMeetingWeek(2));
    }

    @Test
    public void sameWeekAndSameDateConflicts() {
        EditTextDate field = new EditTextDate(RuntimeEnvironment.getApplication());
        field.setDate(date(2024, 2, 14));
        long event = db.insertSpecialWeek(db.getSpecialWeekValues(date(2024, 2, 11), 1, ""));
        // Another special week starting the 11th makes the week of the 14th not unique for a new
        // row (id 0). The row's own id is excluded, so editing that row is still allowed.
        assertFalse(db.isUnique("specialweeks", field, "Week", 0));
        assertTrue(db.isUnique("specialweeks", field, "Week", event));

        long tasks = db.insertTaskAssignment(db.buildTaskAssignmentValues(date(2024, 2, 16), 1, ""));
        // Weeks are checked the same way for tasks: the task row on the 16th blocks the week of
        // the 14th, except for that row itself.
        assertFalse(db.isWeekAvailable("tasks_assignments", field, "Week", 0));
        assertTrue(db.isWeekAvailable("tasks_assignments", field, "Week", tasks));
        // isDateAvailable compares exact dates: the 14th is free even though the same week has a
        // task on the 16th, while the 16th is not.
        assertTrue(db.isDateAvailable("tasks_assignments", field, 0));
        field.setDate(date(2024, 2, 16));
        assertFalse(db.isDateAvailable("tasks_assignments", field, 0));
    }

    @Test
    public void rolePickerListsWhoWaitedLongestFirst() {
        // Three brothers and one sister, all with prayers 1; the sister does not appear in the
        // result.
        long recent = person("Recent", true, 1, null), never = person("Never", true, 1, null), older = person("Older", true, 1, null);
        person("Sister", false, 1, null);
        // older is assigned on 2024-1-7 and recent on 2024-2-6, each in a different slot of
        // buildRecordValues.
        db.insertRecord(db.buildRecordValues(date(2024, 1, 7), 0, older, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 1, 0, 0, 0, 0, 0, 0,
                "", "", "", "", "", ""));
        db.insertRecord(db.buildRecordValues(date(2024, 2, 6), 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, recent, 1, 1, 0, 0, 0, 0, 0, 0,
                "", "", "", "", "", ""));
        // Expected order: never first (no assignment at all), then older (earliest last
        // assignment), then recent.
        Cursor c = db.filterPersons("", -250, null);
        long[] order = new long[c.getCount()];
        while (c.moveToNext()) order[c.getPosition()] = c.getLong(c.getColumnIndexOrThrow("_id"));
        c.close();
        assertEquals(3, order.length);
        assertEquals(never, order[0]);
        assertEquals(older, order[1]);
        assertEquals(recent, order[2]);
    }

    @Test
    public void taskWeeksReadByPositionHoldTheStoredScheduleAndWeekType() {
        // Two meeting-time rows from date(2020, 0, 1), one for each value of the first flag, so
        // every 2024 week has a schedule.
        db.insertMeetingTime(db.buildMeetingTimeValues(false, date(2020, 0, 1), 3, "19:00", ""));
        db.insertMeetingTime(db.buildMeetingTimeValues(true, date(2020, 0, 1), 0, "10:00", ""));
        db.insertSpecialWeek(db.getSpecialWeekValues(date(2024, 2, 11), ScheduleDatabase.WEEK_MEMORIAL, ""));
        long stored = db.insertTaskAssignment(db.buildTaskAssignmentValues(date(2024, 2, 17), 1, ""));
        // The cursor is read by position: 0 is the stored task row id, 1 the week type, and 6 to 8
        // the date's parts.
        Cursor c = db.getTaskWeeks(-18, date(2024, 2, 11), 0, true, false);
        assertEquals(2, c.getCount());
        assertTrue(c.moveToFirst());
        // The memorial week has no stored task row, so its id is -1. Its date is the 13th, taken
        // from the meeting time, not the week start.
        assertEquals(-1, c.getLong(0));
        assertEquals(ScheduleDatabase.WEEK_MEMORIAL, c.getInt(1));
        assertTrue(new CalendarDate(c, 6, 7, 8).isSameAs(date(2024, 2, 13)));
        assertTrue(c.moveToNext());
        // The second week is the stored task row, dated the 17th as inserted.
        assertEquals(stored, c.getLong(0));
        assertTrue(new CalendarDate(c, 6, 7, 8).isSameAs(date(2024, 2, 17)));
        c.close();
    }
}
