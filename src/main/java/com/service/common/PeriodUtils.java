package com.service.common;

import android.content.Context;
import android.os.Bundle;

import java.util.Calendar;

/** Periods of the schedule: a date with its period type (see {@link MeetingDates}). */
public class PeriodUtils {

    /** A date whose {@code start} and {@code count} follow its {@code date} and {@code number}. */
    public static class Period extends MeetingDates.CalendarDate {
        public Calendar start;
        public int count;

        /** Reads "Year", "Month" and "Day"; missing values give an empty period. */
        public Period(Bundle b) {
            super(b);
            update();
        }

        private void update() {
            start = date;
            count = number;
        }

        @Override
        public Period copy() {
            Period p = new Period(null);
            p.field = field;
            p.setFrom(this);
            p.normalize();
            return p;
        }

        @Override
        public void move(int n) {
            super.move(n);
            update();
        }

        @Override
        public void normalize() {
            super.normalize();
            update();
        }

        @Override
        public boolean setFrom(MeetingDates.CalendarDate o) {
            boolean changed = super.setFrom(o);
            update();
            return changed;
        }

        /** A period is switched on once it has a date. */
        public boolean isEnabled() {
            return !isEmpty();
        }
    }

    public static class PeriodRange {
        public final Period from, to;

        public PeriodRange(Period from, Period to) {
            this.from = from;
            this.to = to;
        }
    }

    /** Moves p one period of type forward. */
    public static void advance(Period p, int type) {
        p.field = type;
        p.move(1);
    }

    /** Puts p back on the start of the current period of type. */
    public static void reset(Period p, int type) {
        p.field = type;
        p.setFrom(MeetingDates.startOf(new MeetingDates.DateRange(MeetingDates.today(), type)));
        p.normalize();
    }

    /** "from – to". */
    public static CharSequence describe(Context c, PeriodRange r) {
        return r.from.format(c) + " – " + r.to.format(c);
    }

    public static String formatDate(Context c, Calendar start) {
        return MeetingDates.formatDate(c, start);
    }
}
