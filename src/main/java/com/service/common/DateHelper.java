package com.service.common;
public class DateHelper { public static MeetingDates.CalendarDate now(){ // SKELETON
    return null; } }
