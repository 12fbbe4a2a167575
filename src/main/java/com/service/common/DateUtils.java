package com.service.common;
public class DateUtils { public static MeetingDates.CalendarDate today(){ // SKELETON
    return null; } public static String dayOfWeekName(android.content.Context c, int dayOfWeek){ // SKELETON
    return null; } }
