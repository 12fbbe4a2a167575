package com.service.meetingschedule;

import android.content.Context;

/** The database under the name the period export and the task schedules use. */
public class MeetingDbAdapter extends ScheduleDatabase {
    public MeetingDbAdapter(Context context, boolean readOnly) {
        super(context, readOnly);
    }
}
