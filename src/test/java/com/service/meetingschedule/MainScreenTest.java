package com.service.meetingschedule;

import static com.service.meetingschedule.SpeakersTest.count;
import static com.service.meetingschedule.SpeakersTest.idle;
import static com.service.meetingschedule.SpeakersTest.insert;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.ListView;

import androidx.viewpager.widget.ViewPager;

import com.service.common.MeetingDates;
import com.service.common.MeetingDates.CalendarDate;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** The main screen as the launcher starts it (issue 11). */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    static MainActivity start() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();
        idle();
        return activity;
    }

    /** Two midweek meetings, this week and the next. */
    static CalendarDate twoWeeks() {
        CalendarDate today = MeetingDates.today();
        CalendarDate next = today.copy();
        next.addDays(7);
        for (CalendarDate d : new CalendarDate[] {today, next})
            insert("meetings", "Year", d.year, "Month", d.month, "Day", d.day, "halls", 1);
        return today;
    }

    @Test
    public void startUpAsksForThePrivilegesAndListsTheWeeksOnFourPages() {
        twoWeeks();
        MainActivity a = start();
        boolean asked = false;
        for (android.app.Dialog d : ShadowAlertDialog.getShownDialogs())
            asked |= getString(R.string.dlg_title_option_privilege).equals(String.valueOf(shadowOf((AlertDialog) d).getTitle()));
        assertTrue(asked);
        ViewPager pager = a.findViewById(R.id.pager);
        assertEquals(4, pager.getAdapter().getCount());
        assertEquals(2, ((ListView) pager.findViewById(android.R.id.list)).getCount());
    }

    @Test
    public void exportAllWritesTheScheduleFile() {
        twoWeeks();
        MainActivity a = start();
        assertTrue(shadowOf(a).clickMenuItem(R.id.menuExportAll));
        assertTrue(WeekendScheduleTest.exported().length() > 0);
    }

    @Test
    public void theOptionsDialogFillsTheAssignments() {
        twoWeeks();
        MainActivity a = start();
        assertTrue(shadowOf(a).clickMenuItem(R.id.menuEdit));
        AlertDialog options = ShadowAlertDialog.getLatestAlertDialog();
        options.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // The weekend rows the weeks lacked are written for their chairman, reader and prayer.
        assertTrue(count("SELECT COUNT(*) FROM publictalks_assignments") >= 2);
        assertEquals(getString(R.string.msg_assignments_saved), org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
    }

    static String getString(int id) {
        return org.robolectric.RuntimeEnvironment.getApplication().getString(id);
    }
}
