package com.service.meetingschedule;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;

import com.service.common.MeetingDates;

import report.TableBuilder;
import schedule.ScheduleMode;

/**
 * Page 3 of the main pager: the congregation tasks (attendants, -18) of each week of the period.
 */
public class ReportFragment extends SchedulePageFragment {

    public void initialize(ScheduleMode.ModeState mode, int option, MeetingDates.CalendarDate date, boolean showAll) {
        this.mode = mode;
        setOption(option, date);
        this.showAll = showAll;
    }

    @Override
    protected Cursor query(MeetingDatabase db, Bundle args) {
        return db.getTaskWeeks(new ScheduleMode.ModeState(args).getValue(), new MeetingDates.CalendarDate(args),
                scopeOf(args.getInt("Option")), args.getBoolean(GroupActivityHelper.SHOW_ALL_KEY), false);
    }

    @Override
    protected String describe(Context context, Cursor cursor) {
        return firstText(cursor, "Assignment", "Caption", "Notes");
    }

    /** Adds to the workbook a sheet, named info, with the tasks of type in the period. */
    public static void sendReport(Activity activity, TableBuilder builder, int type, MeetingDates.CalendarDate date,
            int option, boolean showAll, String info) {
        ScheduleDatabase db = new ScheduleDatabase(activity, true);
        try {
            db.open();
            addSheet(activity, builder, info, db.getTaskWeeks(type, date, scopeOf(option), showAll, false));
        } finally {
            db.close();
        }
    }
}
