package com.service.meetingschedule;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;

import com.service.common.MeetingDates;

import export.ExportFileHelper;
import report.TableBuilder;
import schedule.ScheduleMode;
import utils.ErrorLogger;

/**
 * Page 0 of the main pager: the midweek meetings of the period, in the midweek mode (-2 meetings,
 * -3 students, -4 parts) of the chosen hall (-5 every hall, -6 to -8 one hall).
 */
public class MeetingPartsFragment extends SchedulePageFragment {
    private ScheduleMode.ModeState hallMode;

    public void initialize(ScheduleMode.ModeState midweekMode, ScheduleMode.ModeState hallMode, int option,
            MeetingDates.CalendarDate date, boolean showAll) {
        this.mode = midweekMode;
        this.hallMode = hallMode;
        setOption(option, date);
        this.showAll = showAll;
    }

    public void setModes(ScheduleMode.ModeState midweekMode, ScheduleMode.ModeState hallMode) {
        this.mode = midweekMode;
        this.hallMode = hallMode;
        reloadAll();
    }

    @Override
    public void fillArguments(Bundle outState) {
        super.fillArguments(outState);
        outState.putInt("Hall", hallMode.getValue());
    }

    @Override
    public void readArguments(Bundle state) {
        super.readArguments(state);
        hallMode = new ScheduleMode.ModeState(state.getInt("Hall", -5), "");
    }

    @Override
    protected Cursor query(MeetingDatabase db, Bundle args) {
        return queryMeetings(db, new ScheduleMode.ModeState(args).getValue(), args.getInt("Hall", -5),
                new MeetingDates.CalendarDate(args), args.getInt("Option"), args.getBoolean(GroupActivityHelper.SHOW_ALL_KEY));
    }

    private static Cursor queryMeetings(MeetingDatabase db, int midweekMode, int hall, MeetingDates.CalendarDate date,
            int option, boolean showAll) {
        return db.getMeetings(hall, date, scopeOf(option), showAll, midweekMode == -3, midweekMode == -4, false, false);
    }

    @Override
    protected String describe(Context context, Cursor cursor) {
        return firstText(cursor, mode.getValue() == -2 ? "ChairmanLAMMName" : "StudentName", "Caption", "Notes");
    }

    /** Title of a schedule export: the app's title and the first day of the period. */
    public static String buildExportTitle(Activity activity, MeetingDates.CalendarDate date, int option) {
        return activity.getString(2131755605) + " " + MeetingDates.startOf(new MeetingDates.DateRange(date, option)).getLabel(activity);
    }

    /** The midweek meetings of the period (every hall), shared or saved as a sheet. */
    public static void shareSchedule(ExportFileHelper.ExportCallback callback, Activity activity,
            MeetingDates.CalendarDate date, int option) {
        exportSchedule(callback, activity, -2, -5, date, option, false);
    }

    /** The midweek meetings of the period in the given modes, as a sheet to print. */
    public static void printSchedule(ExportFileHelper.ExportCallback callback, Activity activity,
            ScheduleMode.ModeState midweekMode, ScheduleMode.ModeState hallMode, MeetingDates.CalendarDate date,
            int option, boolean showAll) {
        exportSchedule(callback, activity, midweekMode.getValue(), hallMode.getValue(), date, option, showAll);
    }

    /** Every week of the period, written for conversion to PDF or to the spreadsheet app. */
    public static void convertSchedule(final ExportFileHelper.ExportCallback callback, final Activity activity,
            final MeetingDates.CalendarDate date, final int option) {
        exportSchedule(callback, activity, -2, -5, date, option, true);
    }

    private static void exportSchedule(final ExportFileHelper.ExportCallback callback, final Activity activity,
            final int midweekMode, final int hall, final MeetingDates.CalendarDate date, final int option,
            final boolean showAll) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                MeetingDatabase db = new MeetingDatabase(activity, true);
                try {
                    db.open();
                    Cursor cursor = queryMeetings(db, midweekMode, hall, date, option, showAll);
                    String title = buildExportTitle(activity, date, option);
                    ExportFileHelper.exportTable(callback, cursor, columns(activity, cursor), activity, title, title, 0,
                            2131230923, null, null);
                } catch (Exception e) {
                    ErrorLogger.logError(e, activity);
                } finally {
                    db.close();
                }
            }
        }).start();
    }

    /** A sheet with the list of this mode (brothers, publishers or students) for the import. */
    public static void addAudienceHeader(TableBuilder builder, Activity activity, Enum<?> mode) {
        ScheduleDatabase db = new ScheduleDatabase(activity, true);
        try {
            db.open();
            Cursor cursor = "Brothers".equals(mode.name()) ? db.queryBrothers(null, null, -2L, 0, false, null)
                    : "Publishers".equals(mode.name()) ? db.queryPublishers(null, null, -2L, 0, false, null)
                    : db.queryStudents(null, null, -2L, 0, false, null);
            addSheet(activity, builder, mode.name(), cursor);
        } finally {
            db.close();
        }
    }

    /** Name of the part whose code is in column colIndex, for the program of date, and suffix. */
    public static String buildPartName(Context context, Cursor cursor, int colIndex, MeetingDates.CalendarDate date,
            String suffix) {
        return getAssignmentName(context, cursor.getInt(colIndex), date) + suffix;
    }

    public static String buildPartNameFromArgs(Context context, Cursor cursor, int colIndex, String suffix) {
        return getAssignmentName(context, cursor.getInt(colIndex), null) + suffix;
    }

    public static String buildAssignmentTitle(Context context, int assignment, MeetingDates.CalendarDate date) {
        return getAssignmentName(context, assignment, date);
    }

    /** Name of a student part code as the assignment editor offers it for the date (30 also stands for 40 and 50). */
    public static String getAssignmentName(Context context, int assignment, MeetingDates.CalendarDate date) {
        boolean from2024 = date == null || AssignmentDetailSave.isAfter2024(date);
        switch (assignment) {
            case 5:
                return context.getString(R.string.video);
            case 10:
                return context.getString(R.string.part_bible_reading);
            case 20:
                return context.getString(from2024 ? R.string.assignment_20_2024 : R.string.assignment_20);
            case 30:
            case 40:
            case 50:
                return context.getString(from2024 ? R.string.assignment_30_2024 : R.string.assignment_30);
            case 60:
                return context.getString(from2024 ? R.string.assignment_60_2024 : R.string.assignment_60);
            case 65:
                return context.getString(R.string.part_explaining_beliefs);
            case 66:
                return context.getString(R.string.part_talk);
            case 70:
                return context.getString(R.string.talk);
            default:
                return context.getString(R.string.part_student, assignment);
        }
    }

    /** Hall 0 is the main hall, 1 and 2 the auxiliary classrooms (drawer entries -6 to -8). */
    public static String getHallLabel(Context context, int hall) {
        return context.getString(hall == 2 ? 2131755681 : hall == 1 ? 2131755679 : 2131755678);
    }

    public static String getHallName(Context context, int hall) {
        return getHallLabel(context, hall);
    }
}
