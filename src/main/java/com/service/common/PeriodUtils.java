package com.service.common;

import android.content.Context;
import android.os.Bundle;

import java.util.Calendar;

/** Periods of the schedule under their older names: a period is a {@link MeetingDates.CalendarDate}. */
public class PeriodUtils {

    public static class Period extends MeetingDates.CalendarDate {
        /** Reads "Year", "Month" and "Day"; missing values give an empty period. */
        public Period(Bundle b) {
            super(b);
        }

        @Override
        public Period copy() {
            Period p = new Period(null);
            p.field = field;
            p.setFrom(this);
            p.normalize();
            return p;
        }
    }

    public static class PeriodRange extends MeetingDates.DateRange {
        public PeriodRange(Period from, Period to) {
            super(from, to);
        }
    }

    public static void advance(Period p, int type) {
        MeetingDates.advance(p, type);
    }

    public static void reset(Period p, int type) {
        MeetingDates.reset(p, type);
    }

    public static CharSequence describe(Context c, PeriodRange r) {
        return MeetingDates.describe(c, r);
    }

    public static String formatDate(Context c, Calendar start) {
        return MeetingDates.formatDate(c, start);
    }
}
