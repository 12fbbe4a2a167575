/*
 * Checks CalendarDate and the MeetingDates period helpers: empty dates, Bundle round trips, moving
 * by weeks and months, period ranges and TimeValue arithmetic. Months are zero-based throughout,
 * so (2024, 2, 2) is 2 March 2024.
 */
package com.service.common;

import static org.junit.Assert.*;

import android.os.Bundle;

import com.service.common.MeetingDates.CalendarDate;
import com.service.common.MeetingDates.CalendarDate.Weekday;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MeetingDatesTest {

    @Test
    public void emptyDateComesBeforeEverythingAndMatchesOnlyEmpty() {
        // An empty date sorts before any real date and converts to 0. It equals only another empty
        // date, such as one read from a Bundle with no keys.
        CalendarDate empty = new CalendarDate();
        CalendarDate day = new CalendarDate(2024, 2, 2);
        assertTrue(empty.isEmpty());
        assertFalse(empty.isAfter(day));
        assertTrue(empty.isSameDate(new CalendarDate(new Bundle(), "Week")));
        assertFalse(empty.isSameDate(day));
        assertTrue(day.isAfter(empty));
        assertEquals(0, empty.toLong());
    }

    @Test
    public void bundleKeysCarryTheSuffixAndAZeroBasedMonth() {
        Bundle b = new Bundle();
        // Keys take the suffix, so January is stored as 0 under MonthIni. Reading without the
        // suffix finds nothing and gives an empty date.
        new CalendarDate(2024, 0, 31).saveTo(b, "Ini");
        assertEquals(0, b.getInt("MonthIni"));
        CalendarDate read = new CalendarDate(b, "Ini");
        assertTrue(read.isSameDate(new CalendarDate(2024, 0, 31)));
        assertTrue(new CalendarDate(b).isEmpty());
        assertTrue(read.isSameDate(new CalendarDate(read.toLong())));
    }

    @Test
    public void weeksStartOnMondayAndMoveByTheirField() {
        // 10 March 2024 is a Sunday, and moving to the week start gives Monday 4 March, so Sunday
        // ends the week.
        CalendarDate sunday = new CalendarDate(2024, 2, 10);
        CalendarDate d = sunday.copy();
        d.moveToWeekStart();
        assertTrue(d.isSameDate(new CalendarDate(2024, 2, 4)));
        d = sunday.copy();
        d.setWeekday(Weekday.saturday);
        assertTrue(d.isSameDate(new CalendarDate(2024, 2, 9)));
        // The default field moves by weeks, from 9 to 16 March. With the month field, setValue(3)
        // lands on 16 December 2023.
        d.move(1);
        assertTrue(d.isSameDate(new CalendarDate(2024, 2, 16)));
        d.field = MeetingDates.MONTH;
        d.setValue(3);
        assertTrue(d.isSameDate(new CalendarDate(2023, 11, 16)));
        // Going back to Sunday 3 March is -7 days, and 29 February 2023 is not a valid date.
        assertEquals(-7, sunday.daysBetween(new CalendarDate(2024, 2, 3)));
        assertFalse(new CalendarDate(2023, 1, 29).isValid());
    }

    @Test
    public void rangesCoverThePeriodOfTheirType() {
        // 15 May falls in the April to June quarter, months 3 to 5. The week of Wednesday 3
        // January ends on Sunday 7 January.
        MeetingDates.DateRange q = new MeetingDates.DateRange(new CalendarDate(2024, 4, 15), MeetingDates.QUARTER);
        assertTrue(MeetingDates.startOf(q).isSameDate(new CalendarDate(2024, 3, 1)));
        assertTrue(MeetingDates.endOf(q).isSameDate(new CalendarDate(2024, 5, 30)));
        MeetingDates.DateRange w = new MeetingDates.DateRange(new CalendarDate(2024, 0, 3), MeetingDates.WEEK);
        assertTrue(MeetingDates.endOf(w).isSameDate(new CalendarDate(2024, 0, 7)));
        // reset and advance work from today, so the expected date is the first of next month,
        // built from today(). normalize is relied on when month++ reaches 12, and count holds that
        // month numbered from 1.
        CalendarDate period = new CalendarDate(2020, 5, 5);
        MeetingDates.reset(period, MeetingDates.MONTH);
        MeetingDates.advance(period, MeetingDates.MONTH);
        CalendarDate next = MeetingDates.today();
        next.day = 1;
        next.month++;
        next.normalize();
        assertTrue(period.isSameDate(next));
        assertEquals(next.month + 1, period.count);
    }

    @Test
    public void timeValuesAddAndFormatInFixedWidth() {
        MeetingDates.TimeValue t = new MeetingDates.TimeValue("9:45");
        // 9:45 plus 1 h 20 min gives 11:05, with the minutes carrying into the hour.
        t.add(1, 20);
        assertEquals("11:05", t.format());
        assertTrue(t.isAfter(new MeetingDates.TimeValue("11:04")));
    }
}
