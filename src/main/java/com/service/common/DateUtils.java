/*
 * Static shortcuts that hand today's date and localized weekday names straight to MeetingDates,
 * which does the work.
 */
package com.service.common;

import android.content.Context;

public class DateUtils {
    public static MeetingDates.CalendarDate today() {
        return MeetingDates.today();
    }

    /** Localized weekday name, 0 = Sunday. */
    public static String dayOfWeekName(Context c, int dayOfWeek) {
        return MeetingDates.dayName(c, dayOfWeek);
    }
}
