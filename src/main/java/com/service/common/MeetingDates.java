package com.service.common;
import android.content.ContentValues; import android.content.Context; import android.content.Intent; import android.database.Cursor; import android.os.Bundle;
public class MeetingDates {
  public static class CalendarDate {
    public enum Weekday { sunday, monday, tuesday, wednesday, thursday, friday, saturday }
    public int year, month, day;
    public java.util.Calendar date; public int number; public int field;
    public CalendarDate(){ // SKELETON
     }
    public CalendarDate(int y,int m,int d){ // SKELETON
     }
    public CalendarDate(long value){ // SKELETON
     }
    public CalendarDate(Bundle b){ // SKELETON
     } public CalendarDate(Bundle b, String suffix){ // SKELETON
     }
    public CalendarDate(Cursor c){ // SKELETON
     } public CalendarDate(Cursor c, String suffix){ // SKELETON
     }
    public CalendarDate(Cursor c, int yearCol, int monthCol, int dayCol){ // SKELETON
     }
    public static Weekday weekdayOf(int dayOfWeek){ // SKELETON
    return null; }
    public CalendarDate copy(){ // SKELETON
    return null; }
    public void addDays(int days){ // SKELETON
     }
    public void move(int n){ // SKELETON
     }
    public void moveToWeekStart(){ // SKELETON
     }
    public void normalize(){ // SKELETON
     }
    public void reset(){ // SKELETON
     }
    public void resetTime(){ // SKELETON
     }
    public void setValue(int v){ // SKELETON
     }
    public boolean setFrom(CalendarDate other){ // SKELETON
    return false; }
    public void setWeekday(Weekday w){ // SKELETON
     }
    public boolean isEmpty(){ // SKELETON
    return false; } public boolean isValid(){ // SKELETON
    return false; }
    public boolean isAfter(CalendarDate o){ // SKELETON
    return false; } public boolean isBefore(CalendarDate o){ // SKELETON
    return false; }
    public boolean isSameAs(CalendarDate o){ // SKELETON
    return false; } public boolean isSameDate(CalendarDate o){ // SKELETON
    return false; }
    public int getDateValue(){ // SKELETON
    return 0; }
    public long toLong(){ // SKELETON
    return 0; }
    public String format(Context c){ // SKELETON
    return null; }
    public String formatFor(Context c){ // SKELETON
    return null; }
    public String formatTitle(Context c){ // SKELETON
    return null; }
    public String getDisplayText(Context c){ // SKELETON
    return null; }
    public String getLabel(Context c){ // SKELETON
    return null; }
    public String getTitle(Context c){ // SKELETON
    return null; }
    public String toDisplayName(Context c){ // SKELETON
    return null; }
    public String toDisplayString(Context c){ // SKELETON
    return null; }
    public String toLabel(Context c){ // SKELETON
    return null; }
    public String toLongLabel(Context c){ // SKELETON
    return null; }
    public String toLocalizedString(Context c){ // SKELETON
    return null; }
    public String toFileString(){ // SKELETON
    return null; }
    public String toLongText(Context c){ // SKELETON
    return null; } public String toShortText(Context c){ // SKELETON
    return null; }
    public int daysBetween(CalendarDate o){ // SKELETON
    return 0; }
    public boolean isPast(){ // SKELETON
    return false; } public boolean isWeekend(){ // SKELETON
    return false; } public boolean isMeetingDay(){ // SKELETON
    return false; }
    public void putInIntent(Intent i){ // SKELETON
     }
    public void putExtras(Intent i){ // SKELETON
     }
    public void putInBundle(Bundle b){ // SKELETON
     } public void putInto(Bundle b){ // SKELETON
     } public void writeTo(Bundle b){ // SKELETON
     }
    public void saveTo(Bundle b){ // SKELETON
     } public void saveTo(Bundle b, String suffix){ // SKELETON
     }
    public void saveState(Bundle b){ // SKELETON
     } public void saveState(Bundle b, String suffix){ // SKELETON
     }
    public void saveToBundle(Bundle b){ // SKELETON
     } public void saveToBundle(Bundle b, String suffix){ // SKELETON
     }
    public void putValues(ContentValues v){ // SKELETON
     } public void putValue(ContentValues v, String suffix){ // SKELETON
     }
  }
  public static class DateRange { public DateRange(CalendarDate option, int type){ // SKELETON
     } }
  public static class TimeValue {
    public TimeValue(String hhmm){ // SKELETON
     }
    public int getTotalMinutes(){ // SKELETON
    return 0; }
    public void add(int hours, int minutes){ // SKELETON
     }
    public String format(){ // SKELETON
    return null; }
    public boolean isAfter(TimeValue o){ // SKELETON
    return false; }
  }
  public static CalendarDate today(){ // SKELETON
    return null; }
  public static CalendarDate current(){ // SKELETON
    return null; }
  public static CalendarDate getCurrent(){ // SKELETON
    return null; }
  public static String dayName(Context c, int dayOfWeek){ // SKELETON
    return null; }
  public static String getDayName(Context c, int dayOfWeek){ // SKELETON
    return null; }
  public static String formatHour(String hour, Context c){ // SKELETON
    return null; }
  public static String formatDate(Context c, java.util.Calendar date){ // SKELETON
    return null; }
  public static CalendarDate startOf(DateRange r){ // SKELETON
    return null; }
  public static CalendarDate endOf(DateRange r){ // SKELETON
    return null; }
  public static DateRange getFullRange(){ // SKELETON
    return null; }
  public static DateRange getDefaultRange(){ // SKELETON
    return null; }
  public static void fillRanges(DateRange r, CalendarDate... dates){ // SKELETON
     }
  public static void moveBackward(CalendarDate d, int type){ // SKELETON
     }
  public static void moveForward(CalendarDate d, int type){ // SKELETON
     }
  public static long toDatabaseValue(CalendarDate d){ // SKELETON
    return 0; }
}
