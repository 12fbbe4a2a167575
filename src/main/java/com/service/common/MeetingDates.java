package com.service.common;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;

import com.service.common.preferences.LanguagePreference;

import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * Dates of the schedule. Weeks start on Monday. Period type codes (the unit of a date's
 * {@code field} and of the ranges): 6 = week, 1 = month, 8 = two months, 2 = quarter,
 * 3 = half year, 4 = year, -10 = day; any other code counts as a week.
 */
public class MeetingDates {

    public static final int WEEK = 6, MONTH = 1, BIMONTH = 8, QUARTER = 2, HALF_YEAR = 3, YEAR = 4, DAY = -10;

    /**
     * A day of the calendar: year, 0-based month and day of month. Year 0 is the empty date.
     * Bundles, intents and database rows hold it as the ints "Year", "Month" and "Day", each
     * followed by an optional suffix.
     */
    public static class CalendarDate {
        public enum Weekday { sunday, monday, tuesday, wednesday, thursday, friday, saturday }

        public int year, month, day;
        /** Calendar of the date, kept in step by every method that changes it. */
        public Calendar date;
        /** Ordinal of the date's period within its year (week of the year for weeks). */
        public int number;
        /** The same as {@code date} and {@code number}, as a period's start and count. */
        public Calendar start;
        public int count;
        /** Period type that {@link #move} and {@link #setValue} step by. */
        public int field;

        public CalendarDate() {
            sync();
        }

        public CalendarDate(int year, int month, int day) {
            set(year, month, day);
        }

        /** Reverses {@link #toLong()}. */
        public CalendarDate(long value) {
            this(value == 0 ? 0 : (int) (value / 10000), value == 0 ? 0 : (int) (value / 100 % 100) - 1, (int) (value % 100));
        }

        public CalendarDate(Bundle b) {
            this(b, "");
        }

        public CalendarDate(Bundle b, String suffix) {
            if (b != null)
                set(b.getInt("Year" + suffix), b.getInt("Month" + suffix), b.getInt("Day" + suffix));
            else
                sync();
        }

        public CalendarDate(Cursor c) {
            this(c, "");
        }

        public CalendarDate(Cursor c, String suffix) {
            this(c, c.getColumnIndex("Year" + suffix), c.getColumnIndex("Month" + suffix), c.getColumnIndex("Day" + suffix));
        }

        public CalendarDate(Cursor c, int yearCol, int monthCol, int dayCol) {
            if (yearCol < 0 || monthCol < 0 || dayCol < 0 || c.isNull(yearCol) || c.isNull(monthCol) || c.isNull(dayCol))
                sync();
            else
                set(c.getInt(yearCol), c.getInt(monthCol), c.getInt(dayCol));
        }

        public static Weekday weekdayOf(int dayOfWeek) {
            return Weekday.values()[dayOfWeek];
        }

        private void set(int y, int m, int d) {
            year = y;
            month = m;
            day = d;
            sync();
        }

        /** Rebuilds {@code date} and {@code number} from year, month and day. */
        private void sync() {
            if (year == 0) {
                date = null;
                number = 0;
            } else {
                date = calendar();
                switch (field) {
                    case MONTH: number = month + 1; break;
                    case BIMONTH: number = month / 2 + 1; break;
                    case QUARTER: number = month / 3 + 1; break;
                    case HALF_YEAR: number = month / 6 + 1; break;
                    case YEAR: number = year; break;
                    case DAY: number = day; break;
                    default: number = date.get(Calendar.WEEK_OF_YEAR);
                }
            }
            start = date;
            count = number;
        }

        /** A new lenient calendar on this date at midnight, weeks from Monday (ISO numbering). */
        Calendar calendar() {
            Calendar c = Calendar.getInstance();
            c.clear();
            c.setFirstDayOfWeek(Calendar.MONDAY);
            c.setMinimalDaysInFirstWeek(4);
            c.set(year, month, day);
            return c;
        }

        private void setFrom(Calendar c) {
            set(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
        }

        public CalendarDate copy() {
            CalendarDate d = new CalendarDate();
            d.field = field;
            d.set(year, month, day);
            return d;
        }

        public void addDays(int days) {
            if (isEmpty())
                return;
            Calendar c = calendar();
            c.add(Calendar.DAY_OF_MONTH, days);
            setFrom(c);
        }

        /** Moves by n periods of {@code field}. */
        public void move(int n) {
            if (isEmpty())
                return;
            Calendar c = calendar();
            switch (field) {
                case MONTH: c.add(Calendar.MONTH, n); break;
                case BIMONTH: c.add(Calendar.MONTH, 2 * n); break;
                case QUARTER: c.add(Calendar.MONTH, 3 * n); break;
                case HALF_YEAR: c.add(Calendar.MONTH, 6 * n); break;
                case YEAR: c.add(Calendar.YEAR, n); break;
                case DAY: c.add(Calendar.DAY_OF_MONTH, n); break;
                default: c.add(Calendar.DAY_OF_MONTH, 7 * n);
            }
            setFrom(c);
        }

        /** Steps v periods of {@code field} back: the start of a window that ends at this date. */
        public void setValue(int v) {
            move(-v);
        }

        public void moveToWeekStart() {
            if (isEmpty())
                return;
            Calendar c = calendar();
            addDays(-((c.get(Calendar.DAY_OF_WEEK) + 5) % 7));
        }

        public void normalize() {
            if (!isEmpty())
                setFrom(calendar());
        }

        public void reset() {
            set(0, 0, 0);
        }

        public void resetTime() {
            sync();
        }

        /** Takes the value of o; true when this date changed. */
        public boolean setFrom(CalendarDate o) {
            if (isSameDate(o))
                return false;
            if (o == null)
                reset();
            else
                set(o.year, o.month, o.day);
            return true;
        }

        /** Moves to the given weekday of the same Monday-to-Sunday week. */
        public void setWeekday(Weekday w) {
            moveToWeekStart();
            addDays((w.ordinal() + 6) % 7);
        }

        public boolean isEmpty() {
            return year == 0;
        }

        /** A period is switched on once it has a date. */
        public boolean isEnabled() {
            return !isEmpty();
        }

        public boolean isValid() {
            if (isEmpty() || month < 0 || month > 11 || day < 1)
                return false;
            Calendar c = Calendar.getInstance();
            c.clear();
            c.set(year, month, 1);
            return day <= c.getActualMaximum(Calendar.DAY_OF_MONTH);
        }

        private int compareTo(CalendarDate o) {
            return Integer.compare(year * 10000 + month * 100 + day, o.year * 10000 + o.month * 100 + o.day);
        }

        public boolean isAfter(CalendarDate o) {
            return !isEmpty() && o != null && compareTo(o) > 0;
        }

        public boolean isBefore(CalendarDate o) {
            return o != null && !o.isEmpty() && compareTo(o) < 0;
        }

        public boolean isSameAs(CalendarDate o) {
            return isSameDate(o);
        }

        public boolean isSameDate(CalendarDate o) {
            return o != null && (isEmpty() ? o.isEmpty() : compareTo(o) == 0);
        }

        /** Signed whole days from this date to o. */
        public int daysBetween(CalendarDate o) {
            return (int) (o.epochDay() - epochDay());
        }

        private long epochDay() {
            Calendar c = Calendar.getInstance(java.util.TimeZone.getTimeZone("UTC"));
            c.clear();
            c.set(year, month, day);
            return c.getTimeInMillis() / 86400000L;
        }

        public boolean isPast() {
            return isBefore(today());
        }

        public boolean isWeekend() {
            if (isEmpty())
                return false;
            int d = calendar().get(Calendar.DAY_OF_WEEK);
            return d == Calendar.SATURDAY || d == Calendar.SUNDAY;
        }

        /** A weekend meeting is held on Saturday or Sunday. */
        public boolean isMeetingDay() {
            return isWeekend();
        }

        /** yyyymmdd with a 1-based month; 0 when empty. */
        public int getDateValue() {
            return isEmpty() ? 0 : year * 10000 + (month + 1) * 100 + day;
        }

        public long toLong() {
            return getDateValue();
        }

        private String pattern(Context c, String skeleton) {
            if (isEmpty())
                return "";
            Locale locale = locale(c);
            return new SimpleDateFormat(android.text.format.DateFormat.getBestDateTimePattern(locale, skeleton), locale)
                    .format(calendar().getTime());
        }

        /** Medium date in the device's format. */
        public String format(Context c) {
            return isEmpty() ? "" : android.text.format.DateFormat.getMediumDateFormat(c).format(calendar().getTime());
        }

        public String formatFor(Context c) { return format(c); }
        public String toDisplayName(Context c) { return format(c); }
        public String toDisplayString(Context c) { return format(c); }
        public String toLocalizedString(Context c) { return format(c); }
        public String getLabel(Context c) { return format(c); }

        /** Long date with its weekday. */
        public String formatTitle(Context c) { return pattern(c, "EEEEMMMMdyyyy"); }
        public String getDisplayText(Context c) { return formatTitle(c); }

        /** Long date. */
        public String toLongText(Context c) {
            return isEmpty() ? "" : android.text.format.DateFormat.getLongDateFormat(c).format(calendar().getTime());
        }
        public String getTitle(Context c) { return toLongText(c); }
        public String toLongLabel(Context c) { return toLongText(c); }

        /** Short numeric date. */
        public String toShortText(Context c) {
            return isEmpty() ? "" : android.text.format.DateFormat.getDateFormat(c).format(calendar().getTime());
        }

        /** Month and year, for month headings. */
        public String toLabel(Context c) { return pattern(c, "MMMMyyyy"); }

        /** yyyy-MM-dd, safe in a file name. */
        public String toFileString() {
            return String.format(Locale.ROOT, "%04d-%02d-%02d", year, month + 1, day);
        }

        public void putExtras(Intent i) {
            i.putExtra("Year", year);
            i.putExtra("Month", month);
            i.putExtra("Day", day);
        }
        public void putInIntent(Intent i) { putExtras(i); }

        public void saveTo(Bundle b, String suffix) {
            b.putInt("Year" + suffix, year);
            b.putInt("Month" + suffix, month);
            b.putInt("Day" + suffix, day);
        }
        public void saveTo(Bundle b) { saveTo(b, ""); }
        public void saveState(Bundle b, String suffix) { saveTo(b, suffix); }
        public void saveToBundle(Bundle b, String suffix) { saveTo(b, suffix); }
        public void saveState(Bundle b) { saveTo(b, ""); }
        public void saveToBundle(Bundle b) { saveTo(b, ""); }
        public void putInBundle(Bundle b) { saveTo(b, ""); }
        public void putInto(Bundle b) { saveTo(b, ""); }
        public void writeTo(Bundle b) { saveTo(b, ""); }

        public void putValue(ContentValues v, String suffix) {
            v.put("Year" + suffix, year);
            v.put("Month" + suffix, month);
            v.put("Day" + suffix, day);
        }
        public void putValues(ContentValues v) { putValue(v, ""); }

        @Override
        public String toString() {
            return toFileString();
        }
    }

    /** The period of a type that contains a date. */
    public static class DateRange {
        public final CalendarDate from, to;

        public DateRange(CalendarDate option, int type) {
            from = option.copy();
            if (from.isEmpty()) {
                to = from.copy();
                return;
            }
            Calendar c = from.calendar();
            int months = monthsOf(type);
            if (type == DAY) {
                to = from.copy();
                return;
            } else if (months == 0) {
                from.moveToWeekStart();
                to = from.copy();
                to.addDays(6);
                return;
            }
            c.set(Calendar.MONTH, c.get(Calendar.MONTH) / months * months);
            c.set(Calendar.DAY_OF_MONTH, 1);
            from.setFrom(c);
            c.add(Calendar.MONTH, months);
            c.add(Calendar.DAY_OF_MONTH, -1);
            to = from.copy();
            to.setFrom(c);
        }

        public DateRange(CalendarDate from, CalendarDate to) {
            this.from = from.copy();
            this.to = to.copy();
        }
    }

    /** Months in a period type; 0 for a week or day. */
    static int monthsOf(int type) {
        switch (type) {
            case MONTH: return 1;
            case BIMONTH: return 2;
            case QUARTER: return 3;
            case HALF_YEAR: return 6;
            case YEAR: return 12;
            default: return 0;
        }
    }

    /** A time of day, "HH:mm". */
    public static class TimeValue {
        private int minutes;

        public TimeValue(String hhmm) {
            String[] parts = hhmm == null ? new String[0] : hhmm.trim().split(":");
            if (parts.length == 2)
                minutes = CommonUtils.toInt(parts[0]) * 60 + CommonUtils.toInt(parts[1]);
        }

        public int getTotalMinutes() {
            return minutes;
        }

        public void add(int hours, int minutes) {
            this.minutes += hours * 60 + minutes;
        }

        /** Zero-padded 24-hour "HH:mm". */
        public String format() {
            return String.format(Locale.ROOT, "%02d:%02d", minutes / 60, minutes % 60);
        }

        public boolean isAfter(TimeValue o) {
            return minutes > o.minutes;
        }
    }

    static Locale locale(Context c) {
        return androidx.core.os.ConfigurationCompat.getLocales(c.getResources().getConfiguration()).get(0);
    }

    public static CalendarDate today() {
        CalendarDate d = new CalendarDate();
        d.setFrom(Calendar.getInstance());
        return d;
    }
    public static CalendarDate current() { return today(); }
    public static CalendarDate getCurrent() { return today(); }

    /** Localized weekday name, 0 = Sunday. */
    public static String dayName(Context c, int dayOfWeek) {
        return DateFormatSymbols.getInstance(locale(c)).getWeekdays()[dayOfWeek + Calendar.SUNDAY];
    }
    public static String getDayName(Context c, int dayOfWeek) { return dayName(c, dayOfWeek); }

    /** "HH:mm" shown in the 12- or 24-hour format of the settings; "" when not set. */
    public static String formatHour(String hour, Context c) {
        if (hour == null || hour.trim().isEmpty())
            return "";
        TimeValue t = new TimeValue(hour);
        if (!LanguagePreference.UseFormat12H(c))
            return t.format();
        Calendar cal = Calendar.getInstance();
        cal.clear();
        cal.set(Calendar.HOUR_OF_DAY, t.getTotalMinutes() / 60);
        cal.set(Calendar.MINUTE, t.getTotalMinutes() % 60);
        return new SimpleDateFormat("h:mm a", locale(c)).format(cal.getTime());
    }

    /** Long date; "" for no date. */
    public static String formatDate(Context c, Calendar date) {
        return date == null ? "" : android.text.format.DateFormat.getLongDateFormat(c).format(date.getTime());
    }

    public static CalendarDate startOf(DateRange r) {
        return r.from.copy();
    }

    public static CalendarDate endOf(DateRange r) {
        return r.to.copy();
    }

    /** The current year. */
    public static DateRange getFullRange() {
        return new DateRange(today(), YEAR);
    }

    /** The current week. */
    public static DateRange getDefaultRange() {
        return new DateRange(today(), WEEK);
    }

    /**
     * Sets each date to the start of the current period of its type, or to the start of r when
     * that is later. The dates come in this order of types: month, quarter, two months, year, week,
     * half year.
     */
    public static void fillRanges(DateRange r, CalendarDate... dates) {
        int[] types = {MONTH, QUARTER, BIMONTH, YEAR, WEEK, HALF_YEAR};
        for (int i = 0; i < dates.length; i++) {
            reset(dates[i], types[i]);
            if (r.from.isAfter(dates[i]))
                dates[i].setFrom(r.from);
        }
    }

    public static void moveBackward(CalendarDate d, int type) {
        step(d, type, -1);
    }

    public static void moveForward(CalendarDate d, int type) {
        step(d, type, 1);
    }

    static void step(CalendarDate d, int type, int n) {
        int field = d.field;
        d.field = type;
        d.move(n);
        d.field = field;
        d.normalize();
    }

    /** Moves d one period of type forward; type becomes its unit. */
    public static void advance(CalendarDate d, int type) {
        d.field = type;
        d.move(1);
    }

    /** Puts d back on the start of the current period of type; type becomes its unit. */
    public static void reset(CalendarDate d, int type) {
        d.field = type;
        d.setFrom(new DateRange(today(), type).from);
        d.normalize();
    }

    /** "from – to". */
    public static CharSequence describe(Context c, DateRange r) {
        return r.from.format(c) + " – " + r.to.format(c);
    }

    /** The value the database stores for a date: yyyymmdd. */
    public static long toDatabaseValue(CalendarDate d) {
        return d.toLong();
    }
}
