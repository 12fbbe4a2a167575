/*
 * Lists one person's rows of publishers_schedules, narrowed to upcoming or past entries by a
 * section id and ordered by a caller-given ORDER BY clause. The person, section and sort order are
 * held in three fields that init, the setters and readArguments fill. fillArguments copies them
 * into the loader Bundle, and the background loader reads them back from it, so both sides must
 * use the same keys. query builds the SQL for both the list and export. rowTitle and rowText turn
 * each row into the two lines shown on screen and the line that is exported.
 */
package com.service.meetingschedule;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;

import androidx.cursoradapter.widget.SimpleCursorAdapter;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import com.service.common.MeetingDates;
import com.service.common.MeetingDates.CalendarDate;
import com.service.common.MessageBuilder;

import export.ExportFileHelper.ExportCallback;
import lists.BaseListFragment;
import utils.ErrorLogger;

/**
 * The availability page of a person's screen: the person's rows of publishers_schedules, filtered
 * by the section (3 upcoming: no end date or one from today on; 2 past; other ids all) and sorted
 * by the pager's ORDER BY clause. Row taps and context menus go to the host activity.
 */
public class ScheduleListFragment extends BaseListFragment {
    protected long sectionId;

    public ScheduleListFragment() {
    }

    public void init(long studentId, long sectionId, String sortQuery) {
        this.entityId = studentId;
        this.sectionId = sectionId;
        this.sortOrder = sortQuery;
    }

    /** Shows the rows of the person in {@code student} ("_id"). */
    public void refresh(Bundle student) {
        // Without an _id the current person stays, and the list only reloads.
        if (student != null && student.containsKey("_id")) {
            entityId = student.getLong("_id");
        }
        refresh();
    }

    public void reload() {
        refresh();
    }

    public void setOrder(String sortQuery, long value) {
        sortOrder = sortQuery;
        sectionId = value;
        refresh();
    }

    public void setSection(long sectionId) {
        this.sectionId = sectionId;
        refresh();
    }

    @Override
    public void fillArguments(Bundle outState) {
        outState.putLong(ENTITY_KEY, entityId);
        outState.putLong("idSection", sectionId);
        outState.putString(SORT_KEY, sortOrder);
    }

    @Override
    public void readArguments(Bundle savedState) {
        entityId = savedState.getLong(ENTITY_KEY);
        sectionId = savedState.getLong("idSection");
        sortOrder = savedState.getString(SORT_KEY);
    }

    @Override
    public void populateList() {
        // Both slots name _id only because the adapter needs a column. The binder below ignores it
        // and picks the text by view id.
        SimpleCursorAdapter adapter = new SimpleCursorAdapter(context, android.R.layout.simple_list_item_2, null,
                new String[]{"_id", "_id"}, new int[]{android.R.id.text1, android.R.id.text2}, 0);
        adapter.setViewBinder(new SimpleCursorAdapter.ViewBinder() {
            @Override
            public boolean setViewValue(android.view.View view, Cursor cursor, int columnIndex) {
                ((android.widget.TextView) view).setText(view.getId() == android.R.id.text1
                        ? rowTitle(context, cursor) : rowText(context, cursor));
                // Returning true tells the adapter the view is already bound, so it does not write
                // the raw _id value itself.
                return true;
            }
        });
        setAdapter(adapter);
        initLoader(getLoaderArgs());
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, final Bundle args) {
        return new CursorLoader(context) {
            @Override
            public Cursor loadInBackground() {
                ScheduleDatabase db = new ScheduleDatabase(getContext(), true);
                try {
                    db.open();
                    Cursor cursor = query(db, args.getLong(ENTITY_KEY), args.getLong("idSection"),
                            args.getString(SORT_KEY));
                    // getCount makes the cursor run its query and fill its window here on the
                    // loader thread, before finally closes the database.
                    cursor.getCount();
                    return cursor;
                } finally {
                    db.close();
                }
            }
        };
    }

    /** The rows of the person in the section, in the given order (none: the table's order). */
    protected Cursor query(ScheduleDatabase db, long personId, long section, String sortQuery) {
        // The end date as one number, Year*10000+Month*100+Day. Since month and day each stay
        // below 100, the numeric order of this value is date order.
        String end = "(YearEnd*10000+MonthEnd*100+DayEnd)";
        // today is bound as a string, so CAST makes the comparison numeric rather than textual. A
        // YearEnd of NULL or 0 means no end, so such rows count as upcoming and never as past.
        String where = section == 3 ? " AND (YearEnd IS NULL OR YearEnd=0 OR " + end + ">=CAST(? AS INTEGER))"
                : section == 2 ? " AND YearEnd>0 AND " + end + "<CAST(? AS INTEGER)" : "";
        String sql = "SELECT * FROM publishers_schedules WHERE idPublisher=?" + where
                + (sortQuery == null || sortQuery.isEmpty() ? "" : " ORDER BY " + sortQuery);
        String today = String.valueOf(GroupActivityHelper.dayValue(MeetingDates.today()));
        // Only the filtered queries carry the second ? placeholder, so today is bound only when a
        // section filter was added. The number of arguments must match the number of placeholders.
        return where.isEmpty() ? GroupActivityHelper.query(db, sql, String.valueOf(personId))
                : GroupActivityHelper.query(db, sql, String.valueOf(personId), today);
    }

    /** "start – end" (the end only when set). */
    protected String rowTitle(Context c, Cursor cursor) {
        CalendarDate end = new CalendarDate(cursor, "End");
        String text = new CalendarDate(cursor, "Ini").format(c);
        return end.isEmpty() ? text : text + " \u2013 " + end.format(c);
    }

    protected String rowText(Context c, Cursor cursor) {
        String notes = cursor.getString(cursor.getColumnIndexOrThrow("Notes"));
        return notes == null ? "" : notes;
    }

    /** Hands the rows on as {@code action} says, headed by the person's name. */
    public void export(ExportCallback action, String fullName) {
        MessageBuilder text = new MessageBuilder(context).appendTitle(fullName);
        ScheduleDatabase db = new ScheduleDatabase(context, true);
        Cursor cursor = null;
        try {
            db.open();
            cursor = query(db, entityId, sectionId, sortOrder);
            while (cursor.moveToNext()) {
                text.appendLine(rowTitle(context, cursor) + " " + rowText(context, cursor));
            }
        } catch (Exception e) {
            // When the read fails the error is shown and nothing is sent. finally still closes the
            // cursor and the database before the method returns.
            ErrorLogger.showError(e, getActivity());
            return;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            db.close();
        }
        text.send(action, fullName);
    }
}
