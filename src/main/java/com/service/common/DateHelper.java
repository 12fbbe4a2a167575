package com.service.common;

public class DateHelper {
    public static MeetingDates.CalendarDate now() {
        return MeetingDates.today();
    }
}
