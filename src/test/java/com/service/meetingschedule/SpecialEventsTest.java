package com.service.meetingschedule;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.service.common.MeetingDates.CalendarDate;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SpecialEventsTest {

    private final Context context = RuntimeEnvironment.getApplication();

    private long addWeek(int year, int month, int day, int type, String notes) {
        ScheduleDatabase db = new ScheduleDatabase(context, false);
        db.open();
        try {
            return db.insertSpecialWeek(db.getSpecialWeekValues(new CalendarDate(year, month, day), type, notes));
        } finally {
            db.close();
        }
    }

    private static void idle() {
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
    }

    private static String rows(ListView list) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < list.getChildCount(); i++) {
            sb.append(((TextView) list.getChildAt(i).findViewById(R.id.week_type_text)).getText()).append(';');
        }
        return sb.toString();
    }

    @Test
    public void listShowsTheSpecialWeeks() {
        int year = CalendarDate.class.isInstance(null) ? 0 : java.util.Calendar.getInstance().get(java.util.Calendar.YEAR);
        addWeek(year, 3, 10, 2, "Memorial night");
        addWeek(year, 1, 5, 4, null);
        SpecialEventsListActivity activity = Robolectric.buildActivity(SpecialEventsListActivity.class).setup().get();
        idle();
        ListView list = activity.findViewById(android.R.id.list);
        list.layout(0, 0, 480, 800);
        System.out.println("ROWS " + list.getCount() + " " + rows(list));
    }
}
