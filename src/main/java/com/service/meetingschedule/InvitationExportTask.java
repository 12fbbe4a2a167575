/*
 * Builds the invitation spreadsheet on a worker thread from the rows of
 * ScheduleDatabase.queryNoAssignments for the fragment's date, option and showAll. It lays them
 * out in seven columns and hands them to ExportFileHelper.writeSheet, with InvitationRowCallback
 * formatting the cells. The fragment's values are read when run executes, not when the task is
 * created.
 */
package com.service.meetingschedule;

import android.app.Activity;
import android.database.Cursor;

import export.ExportFileHelper;
import report.CellCallback;
import report.ColumnLayout;
import utils.ErrorLogger;

class InvitationExportTask implements Runnable {

    final ScheduleFragment fragment;
    final Activity activity;
    final ExportFileHelper.ExportCallback callback;

    InvitationExportTask(ScheduleFragment fragment, Activity activity, ExportFileHelper.ExportCallback callback) {
        this.fragment = fragment;
        this.activity = activity;
        this.callback = callback;
    }

    @Override
    public void run() {
        ScheduleDatabase database = new ScheduleDatabase(fragment.context, true);
        try {
            database.open();
            Cursor cursor = database.queryNoAssignments(fragment.getDate(), fragment.getOption(), fragment.showAll, false);
            String invitation = activity.getString(R.string.invitation_mode);
            String info = MeetingPartsFragment.buildExportTitle(activity, fragment.getDate(), fragment.getOption());
            CellCallback callback1 = new InvitationRowCallback(this);
            ColumnLayout layout = new ColumnLayout(activity, cursor);
            // The heading row is switched on only for option 1; every other option leaves the
            // layout's header setting as it is.
            if (fragment.getOption() == 1) layout.header = true;
            layout.column("Year", activity.getString(R.string.date), 1.7f);
            layout.column("StudentName", activity.getString(R.string.student), 3.0f);
            layout.column("Congregation", activity.getString(R.string.invite_congregation), 2.5f);
            layout.column("Coordinator", activity.getString(R.string.coordinator), 3.0f);
            // Number and Title get the same heading text, padded with three spaces, and
            // InvitationRowCallback.onRowEnd merges their two cells when it reaches Title.
            String studentColumn = "   " + activity.getString(R.string.talk);
            layout.column("Number", studentColumn, 0.7f);
            layout.column("Title", studentColumn, 5.3f);
            layout.columnKey("Notes", R.string.notes, 3.5f);
            ExportFileHelper.writeSheet(callback, cursor, layout, activity.getString(R.string.assignments), callback1, activity,
                    invitation, info, GroupActivityHelper.getInvitationSettings(fragment.getDate(), fragment.getOption()),
                    R.drawable.pale_yellow, null, GroupActivityHelper.getDefaultSettings(fragment.context));
        } catch (Exception e) {
            // Failures are logged and not rethrown, and this method does not report them to
            // callback itself; the finally block still closes the database.
            ErrorLogger.logException(e, activity);
        } finally {
            database.close();
        }
    }
}
