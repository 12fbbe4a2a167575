package com.service.meetingschedule;

import android.content.Context;
import android.database.Cursor;

import com.service.common.MeetingDates.CalendarDate;

/**
 * The assignments page of a person's screen: the student parts the person gives (section 1), helps
 * with as assistant (section 2) or both (other sections; as assistant only while
 * {@link #setShowAssistant} is on), sorted by the pager's ORDER BY clause over the columns
 * Assignment, AssistantName, StudyPoint, Hall, specialweeks.WeekType and the week's date.
 */
public class AssignmentListFragment extends ScheduleListFragment {
    private boolean showAssistant = true;

    public AssignmentListFragment() {
    }

    public void init(long studentId, long sectionId, String sortQuery, Boolean showAssistant) {
        init(studentId, sectionId, sortQuery);
        this.showAssistant = showAssistant;
    }

    public void setShowAssistant(Boolean show) {
        showAssistant = show;
        refresh();
    }

    @Override
    protected Cursor query(ScheduleDatabase db, long personId, long section, String sortQuery) {
        String person = section == 1 ? "a.idStudent=?" : section == 2 ? "a.idAssistant=?"
                : showAssistant ? "(a.idStudent=? OR a.idAssistant=?)" : "a.idStudent=?";
        String day = "printf('%04d-%02d-%02d', assignments.Year, assignments.Month, assignments.Day)";
        String week = "printf('%04d-%02d-%02d', specialweeks.Year, specialweeks.Month, specialweeks.Day)";
        String sql = "SELECT assignments.*, specialweeks.WeekType FROM (SELECT a.*, a.Year AS YearWeek,"
                + " a.Month AS MonthWeek, a.Day AS DayWeek,"
                + " TRIM(IFNULL(s.FirstName,'') || ' ' || IFNULL(s.LastName,'')) AS StudentName,"
                + " TRIM(IFNULL(h.FirstName,'') || ' ' || IFNULL(h.LastName,'')) AS AssistantName"
                + " FROM assignments a LEFT JOIN students s ON s._id=a.idStudent"
                + " LEFT JOIN students h ON h._id=a.idAssistant WHERE " + person + ") assignments"
                + " LEFT JOIN specialweeks ON julianday(" + day + ")-julianday(" + week + ") BETWEEN 0 AND 6"
                + (sortQuery == null || sortQuery.isEmpty() ? "" : " ORDER BY " + sortQuery);
        String id = String.valueOf(personId);
        return person.contains("OR") ? GroupActivityHelper.query(db, sql, id, id) : GroupActivityHelper.query(db, sql, id);
    }

    /** The part and its date, with the hall when it is not the main one. */
    @Override
    protected String rowTitle(Context c, Cursor cursor) {
        CalendarDate date = new CalendarDate(cursor);
        String part = MeetingPartsFragment.getAssignmentName(c, cursor.getInt(cursor.getColumnIndexOrThrow("Assignment")), date);
        int hall = cursor.getInt(cursor.getColumnIndexOrThrow("Hall"));
        return date.format(c) + ": " + part + (hall == 0 ? "" : " (" + MeetingPartsFragment.getHallLabel(c, hall) + ")");
    }

    /** The student and the assistant. */
    @Override
    protected String rowText(Context c, Cursor cursor) {
        String assistant = cursor.getString(cursor.getColumnIndexOrThrow("AssistantName"));
        String student = cursor.getString(cursor.getColumnIndexOrThrow("StudentName"));
        return assistant == null || assistant.isEmpty() ? student : student + " / " + assistant;
    }
}
