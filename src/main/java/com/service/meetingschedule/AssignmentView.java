package com.service.meetingschedule;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.service.common.MeetingDates.CalendarDate;

import utils.StringUtils;

/**
 * A row of WeekDayFragment: one planned student part (number and kind; minutes and study point).
 * Clicks are taken by the inner container, so the listener's view has this row as its parent.
 */
public class AssignmentView extends LinearLayout {
    private final View container;
    private final TextView titleView, statusView;
    private WeekDayFragment.AssignmentData assignment;

    public AssignmentView(Context context) {
        super(context);
        LayoutInflater.from(context).inflate(R.layout.assignment_view, this, true);
        container = findViewById(R.id.container);
        titleView = findViewById(R.id.title);
        statusView = findViewById(R.id.statusText);
    }

    public void bind(WeekDayFragment.AssignmentData assignment, CalendarDate week) {
        this.assignment = assignment;
        updateCalendar(week);
    }

    public WeekDayFragment.AssignmentData getAssignment() {
        return assignment;
    }

    /** Shows the part as it reads in the week: the text study point from 2024 on, else the number. */
    public void updateCalendar(CalendarDate week) {
        Context context = getContext();
        String name = assignment.type == 0 ? assignment.otherText
                : MeetingPartsFragment.getAssignmentName(context, assignment.type, week);
        titleView.setText(assignment.number > 0 ? assignment.number + ". " + name : name);
        StringBuilder status = new StringBuilder();
        if (assignment.minutes > 0) {
            status.append(context.getString(R.string.min_format, String.valueOf(assignment.minutes)));
        }
        String point = AssignmentDetailSave.isAfter2024(week) ? assignment.studyPointText
                : assignment.studyPoint > 0 ? String.valueOf(assignment.studyPoint) : null;
        if (assignment.video) {
            status.append(status.length() > 0 ? " · " : "").append(context.getString(R.string.video));
        } else if (!StringUtils.isEmpty(point)) {
            status.append(status.length() > 0 ? " · " : "").append(context.getString(R.string.study_point_format, point));
        }
        statusView.setText(status);
    }

    @Override
    public void setOnClickListener(View.OnClickListener listener) {
        container.setOnClickListener(listener);
    }

    @Override
    public boolean performClick() {
        super.performClick();
        return container.performClick();
    }
}
