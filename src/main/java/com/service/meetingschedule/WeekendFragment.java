package com.service.meetingschedule;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;

import com.service.common.MeetingDates;

import export.ExportFileHelper;
import schedule.ScheduleMode;

/**
 * Page 2 of the main pager: the meetings for field service of the period, in the field service
 * mode (-15 to -17); initial is the grouping flag of the options menu.
 */
public class WeekendFragment extends SchedulePageFragment {
    public boolean initial;

    public void initialize(ScheduleMode.ModeState mode, int option, MeetingDates.CalendarDate date, boolean showAll,
            boolean initial) {
        this.mode = mode;
        setOption(option, date);
        this.showAll = showAll;
        this.initial = initial;
    }

    @Override
    public void fillArguments(Bundle outState) {
        super.fillArguments(outState);
        outState.putBoolean("GroupBy", initial);
    }

    @Override
    public void readArguments(Bundle state) {
        super.readArguments(state);
        initial = state.getBoolean("GroupBy");
    }

    @Override
    protected Cursor query(MeetingDatabase db, Bundle args) {
        return db.getServiceMeetings(new ScheduleMode.ModeState(args), new MeetingDates.CalendarDate(args),
                scopeOf(args.getInt("Option")), args.getBoolean(GroupActivityHelper.SHOW_ALL_KEY), args.getBoolean("GroupBy"),
                false, false, false);
    }

    @Override
    protected String describe(Context context, Cursor cursor) {
        return ((initial ? firstText(cursor, "GroupDesc") + " " : "") + firstText(cursor, "HourStart") + " "
                + firstText(cursor, "HourEnd") + " " + firstText(cursor, "ConductorName")).trim();
    }

    /** The page's meetings sent by e-mail. */
    public void sendSchedule(ExportFileHelper.ExportCallback callback, Activity activity) {
        startExport(ExportFileHelper.ExportCallback.Send);
    }

    /** The page's meetings written to a file to print. */
    public void printSchedule(ExportFileHelper.ExportCallback callback, Activity activity) {
        startExport(callback);
    }
}
