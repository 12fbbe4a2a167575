package com.service.meetingschedule;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.service.common.PeriodUtils;

import java.util.List;

/** The database as the period export and the task schedules call it. */
public class MeetingDbAdapter extends ScheduleDatabase {
    public MeetingDbAdapter(Context context, boolean readOnly) {
        super(context, readOnly);
    }

    public static boolean isSpecialWeek(int weekType) {
        // SKELETON
        return false;
    }

    public Cursor getScheduleCursor(PeriodUtils.PeriodRange range, boolean weeks, boolean school, boolean midweek, boolean midweekChairman, boolean weekendChairman, boolean readers, boolean show7, boolean show8, boolean show9, boolean show10, boolean show11, boolean show12, boolean show13, boolean show14, boolean show15, boolean show16, boolean show17, List<?> items) {
        // SKELETON
        return null;
    }

    public ContentValues createScheduleValues(PeriodUtils.Period period, int enabled, String notes) {
        // SKELETON
        return null;
    }

    @Override
    public long insertSchedule(ContentValues v) {
        // SKELETON
        return -1;
    }

    public long insertTaskAssignment(long scheduleId, long taskId, boolean serviceGroups, long assignedId) {
        // SKELETON
        return -1;
    }
}
