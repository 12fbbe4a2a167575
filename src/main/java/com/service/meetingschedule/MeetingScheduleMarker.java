/*
 * Declares an empty abstract class with no fields, methods or behavior of its own.
 */
package com.service.meetingschedule;

public abstract class MeetingScheduleMarker {
}
