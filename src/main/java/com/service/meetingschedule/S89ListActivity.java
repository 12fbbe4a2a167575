/*
 * Lists the student parts of each week of a period, for one hall or for all of them, and opens a
 * tapped part in the assignment editor. onCreate queries every selected week and hall and appends
 * the rows to one in-memory MatrixCursor. The copy is needed because the database closes before
 * the list binds. Each row shows a date and part name above the student's name.
 */
package com.service.meetingschedule;

import android.database.Cursor;
import android.database.MatrixCursor;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.cursoradapter.widget.SimpleCursorAdapter;

import com.service.common.CommonUtils;
import com.service.common.MeetingDates;

import schedule.ScheduleMode;

/**
 * The student parts (S-89 slips) of the period of the intent ("Option" and its date), of the hall
 * of its mode (-6 to -8; -5 every hall). A tap opens the part, whose editor sends its slip.
 */
public class S89ListActivity extends AppCompatActivity implements AdapterView.OnItemClickListener {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.student_parts);
        ListView list = new ListView(this);
        setContentView(list);
        Bundle extras = getIntent().getExtras();
        // Option falls back to 6 when the intent has none; together with the intent's date it
        // defines the range.
        MeetingDates.DateRange range = new MeetingDates.DateRange(new MeetingDates.CalendarDate(extras), extras.getInt("Option", 6));
        int mode = new ScheduleMode.ModeState(extras).getValue();
        MatrixCursor parts = null;
        ScheduleDatabase db = new ScheduleDatabase(this, true);
        try {
            db.open();
            MeetingDates.CalendarDate end = MeetingDates.endOf(range);
            // Steps one week at a time to the end date inclusive. queryAssignments widens each
            // date to its Monday-to-Sunday range, so a start that is not a Monday still covers
            // each week once.
            for (MeetingDates.CalendarDate week = MeetingDates.startOf(range); !week.isAfter(end); week.addDays(7))
                for (int hall = 0; hall < 3; hall++)
                    if (mode > -6 || mode == -6 - hall) {
                        Cursor rows = db.queryAssignments(week, hall, null);
                        // The first cursor fixes the columns. If no week or hall is queried, parts
                        // stays null and the adapter gets no cursor.
                        if (parts == null)
                            parts = new MatrixCursor(rows.getColumnNames());
                        // copyRows also closes rows, so each per-hall cursor is released inside
                        // the loop.
                        ScheduleDatabase.copyRows(parts, rows);
                    }
        } finally {
            db.close();
        }
        SimpleCursorAdapter adapter = new SimpleCursorAdapter(this, android.R.layout.simple_list_item_2, parts,
                new String[] {"Year", "StudentName"}, new int[] {android.R.id.text1, android.R.id.text2}, 0);
        adapter.setViewBinder(new SimpleCursorAdapter.ViewBinder() {
            @Override
            public boolean setViewValue(View view, Cursor cursor, int column) {
                ((TextView) view).setText(view.getId() == android.R.id.text1
                        ? new MeetingDates.CalendarDate(cursor).getLabel(S89ListActivity.this) + " "
                        + MeetingPartsFragment.getAssignmentName(S89ListActivity.this,
                                cursor.getInt(cursor.getColumnIndexOrThrow("Assignment")), new MeetingDates.CalendarDate(cursor))
                        : cursor.getString(column));
                return true;
            }
        });
        list.setAdapter(adapter);
        list.setOnItemClickListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The clicked row becomes a Bundle of its columns, _id included, for the editor opened
        // with request code 515.
        GroupActivityHelper.openAssignmentEditor(this, CommonUtils.cursorToBundle((Cursor) parent.getItemAtPosition(position)), 515);
    }
}
