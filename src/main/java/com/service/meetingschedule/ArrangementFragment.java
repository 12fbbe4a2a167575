/*
 * Loads the arrangement rows through a CursorLoader that reads ScheduleDatabase on a background
 * thread, using the fragment's sort order, group id and text filter. The list binding, the text
 * share in send and the spreadsheet in export all go through queryRows, so all three use the same
 * filter and order. When groupBy is set, rows are ordered by group first and wrapped in a
 * SectionCursor, so the binder can show a header at the start of each group. fillArguments and
 * readArguments save and restore the state under the same keys. The context menu records its row
 * so that getRowArgs can later turn the list into that row's columns.
 */
package com.service.meetingschedule;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.cursoradapter.widget.SimpleCursorAdapter;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import com.service.common.CommonUtils;
import com.service.common.MeetingDates;
import com.service.common.MessageBuilder;

import export.ExportFileHelper;
import export.ExportFileHelper.ExportCallback;
import lists.BaseListFragment;
import lists.BaseListFragment.ScheduleListFragment;
import report.CellCallback;
import report.ColumnLayout;
import report.TableBuilder;
import utils.ErrorLogger;
import utils.StringUtils;

/**
 * The list of the weekly field-service arrangements of ArrangementListActivity: those of the
 * chosen group (all for an id of 0 or less), in the chosen order, grouped by service group when
 * asked. It also shares the arrangements as text and exports them as a spreadsheet.
 */
public class ArrangementFragment extends ScheduleListFragment {

    /**
     * Used only as the ORDER BY text given to queryArrangements; when grouping, it comes after
     * GroupDesc.
     */
    private String query;
    private boolean groupBy;
    private long groupId;
    /**
     * Never null: both applyQuery and readArguments turn a null filter into "".
     */
    private String filter = "";
    private View contextRow;

    /**
     * Only stores the state; nothing is loaded until initializeList starts the loader.
     */
    public void init(String query, int sortMenuId, String sortColumn, boolean groupBy, long groupId,
                     boolean multiSelect) {
        this.query = query;
        this.groupBy = groupBy;
        this.groupId = groupId;
        selectionEnabled = multiSelect;
    }

    /** New order, grouping or group: the list is loaded again. */
    public void refresh(String query, int sortMenuId, String sortColumn, long groupId, boolean groupBy) {
        this.query = query;
        this.groupId = groupId;
        this.groupBy = groupBy;
        refresh();
    }

    public void applyQuery(String filter) {
        this.filter = filter == null ? "" : filter;
        refresh();
    }

    public void deselectAll() {
        selectNone();
    }

    public void clearChecked() {
        selectNone();
    }

    /** Back from the editor (or another screen): the rows are loaded again, as they may have changed. */
    @Override
    public void onResume() {
        super.onResume();
        // Reloads only when isLoaded is set.
        if (isLoaded) {
            refresh();
        }
    }

    @Override
    public void fillArguments(Bundle outState) {
        // The keys must match those in readArguments; the filter is saved too, so a search
        // survives recreation.
        outState.putString("Query", query);
        outState.putBoolean("GroupBy", groupBy);
        outState.putLong("idGroup", groupId);
        outState.putString("Filter", filter);
    }

    @Override
    public void readArguments(Bundle savedState) {
        query = savedState.getString("Query");
        groupBy = savedState.getBoolean("GroupBy");
        groupId = savedState.getLong("idGroup");
        // The "" default keeps filter non-null when a bundle has no "Filter" entry.
        filter = savedState.getString("Filter", "");
    }

    private String sortOrder() {
        // Putting GroupDesc first keeps each group's rows next to each other, which the section
        // headers and the group titles in send depend on.
        return groupBy ? StringUtils.join("GroupDesc", ", ", query) : query;
    }

    /**
     * The single query used by the list, send and export, so all three apply the same filter and
     * order.
     */
    private Cursor queryRows(ScheduleDatabase db, String groupIds, String ids) {
        return db.queryArrangements(filter, groupIds, ids, sortOrder());
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // groupId is read once, here, when the loader is created.
        final String groupIds = String.valueOf(groupId);
        return new CursorLoader(context) {
            @Override
            public Cursor loadInBackground() {
                // The loader opens its own database connection on the worker thread and closes it
                // in finally.
                ScheduleDatabase db = new ScheduleDatabase(getContext(), true);
                try {
                    db.open();
                    // The binder casts the adapter's cursor to SectionCursor, so every cursor this
                    // adapter gets must be wrapped like this.
                    return new SectionCursor(queryRows(db, groupIds, null));
                } finally {
                    db.close();
                }
            }
        };
    }

    @Override
    public void initializeList() {
        String[] from = {"GroupDesc", "DayOfWeek", "LocationName"};
        int[] to = {R.id.arrangement_row_header, R.id.arrangement_row_title, R.id.arrangement_row_location};
        SimpleCursorAdapter adapter = new SimpleCursorAdapter(context, R.layout.arrangement_row, null, from, to, 0);
        adapter.setViewBinder(new SimpleCursorAdapter.ViewBinder() {
            @Override
            public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
                if (view.getId() == R.id.arrangement_row_header) {
                    // The header is visible only when grouping and only on a section's first row,
                    // so it appears once per group; its text is set on every row regardless.
                    boolean first = groupBy && ((SectionCursor) cursor).isSectionStart(cursor.getPosition());
                    view.setVisibility(first ? View.VISIBLE : View.GONE);
                    ((TextView) view).setText(groupName(cursor));
                    // Returning true stops the adapter's own binding; LocationName gets false and
                    // is bound as plain text.
                    return true;
                }
                if (view.getId() == R.id.arrangement_row_title) {
                    ((TextView) view).setText(rowTitle(context, cursor));
                    return true;
                }
                return false;
            }
        });
        setAdapter(adapter);
        initLoader(getLoaderArgs());
    }

    private String groupName(Cursor cursor) {
        String name = cursor.getString(cursor.getColumnIndex("GroupDesc"));
        // A row with a null GroupDesc is shown under the no_group label, here and in the titles of
        // send.
        return name == null ? context.getString(R.string.no_group) : name;
    }

    /** "9:00 - 11:00". */
    private static String hours(Context context, Cursor cursor) {
        return StringUtils.join(
                MeetingDates.formatHour(cursor.getString(cursor.getColumnIndex("HourStart")), context), " - ",
                MeetingDates.formatHour(cursor.getString(cursor.getColumnIndex("HourEnd")), context));
    }

    /** "Monday 9:00 - 11:00". */
    private static String rowTitle(Context context, Cursor cursor) {
        return StringUtils.join(MeetingDates.dayName(context, cursor.getInt(cursor.getColumnIndex("DayOfWeek"))),
                hours(context, cursor));
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
        // Records the long-pressed row, because getRowArgs called with the list needs to know
        // which row the menu belongs to; it is null for menus not opened from the adapter.
        contextRow = menuInfo instanceof AdapterView.AdapterContextMenuInfo
                ? ((AdapterView.AdapterContextMenuInfo) menuInfo).targetView : null;
        super.onCreateContextMenu(menu, view, menuInfo);
    }

    /** The columns of the row holding the view (the list itself: the row of the open context menu). */
    public Bundle getRowArgs(View view) {
        ListView list = listView;
        if (list == null) {
            return null;
        }
        // The list itself stands for contextRow; a view that is not in the list gives
        // INVALID_POSITION and so null.
        int position = list.getPositionForView(view == list ? contextRow : view);
        if (position == AdapterView.INVALID_POSITION) {
            return null;
        }
        return CommonUtils.cursorToBundle((Cursor) list.getItemAtPosition(position));
    }

    /** Shares (or saves) the arrangements of the groups groupIds, or those with the ids, as text. */
    public void send(ExportCallback callback, String groupIds, String ids) {
        String title = getString(R.string.arrangements);
        MessageBuilder message = new MessageBuilder(context).appendTitle(title);
        ScheduleDatabase db = new ScheduleDatabase(context, true);
        try {
            db.open();
            // Runs on the calling thread; groupIds or ids choose which rows are read.
            Cursor cursor = queryRows(db, groupIds, ids);
            String group = null;
            while (cursor.moveToNext()) {
                // A new title opens on the first row and whenever the group name differs from the
                // previous row's: groups A, A, B get titles before rows one and three.
                if (groupBy && (cursor.isFirst() || !StringUtils.isEqual(group, groupName(cursor)))) {
                    group = groupName(cursor);
                    message.newLine().appendTitle(group);
                }
                message.appendLine(StringUtils.join(rowTitle(context, cursor), ": ",
                        cursor.getString(cursor.getColumnIndex("LocationName"))));
            }
            cursor.close();
        } catch (Exception e) {
            ErrorLogger.logException(e, getActivity());
            // After an error nothing is sent; the database is still closed by finally.
            return;
        } finally {
            db.close();
        }
        // The text is handed on only after the database connection is closed.
        message.send(callback, title);
    }

    /** Writes the arrangements of the groups groupIds, or those with the ids, as a spreadsheet. */
    public void export(ExportCallback callback, String groupIds, String ids) {
        // Taken on the calling thread; the worker uses it for the database, the strings and the
        // export.
        final Activity activity = getActivity();
        new Thread(new Runnable() {
            @Override
            public void run() {
                ScheduleDatabase db = new ScheduleDatabase(activity, true);
                Cursor cursor = null;
                try {
                    db.open();
                    cursor = queryRows(db, groupIds, ids);
                    ColumnLayout layout = new ColumnLayout(activity, cursor);
                    // The order of addColumn sets the sheet's column order; the numbers are
                    // relative widths.
                    layout.addColumn("DayOfWeek", R.string.label_day, 2f);
                    layout.addColumn("HourStart", R.string.label_time, 2f);
                    layout.addColumn("LocationName", R.string.location, 4f);
                    layout.addColumn("GroupDesc", R.string.group_label, 3f);
                    layout.addColumn("Notes", R.string.notes, 4f);
                    CellCallback cells = new CellCallback() {
                        @Override
                        public boolean writeCell(TableBuilder.Sheet sheet, Cursor row, int columnIndex, int column,
                                                 TableBuilder.Sheet.Row line) {
                            // writeCell replaces two cells and returns false for the rest so they
                            // are written as stored: DayOfWeek becomes the day's name, and
                            // HourStart shows the whole range, such as "9:00 - 11:00", even though
                            // HourEnd has no column.
                            if (columnIndex == row.getColumnIndex("DayOfWeek")) {
                                line.setText(column, MeetingDates.dayName(activity, row.getInt(columnIndex)));
                                return true;
                            }
                            if (columnIndex == row.getColumnIndex("HourStart")) {
                                line.setText(column, hours(activity, row));
                                return true;
                            }
                            return false;
                        }
                    };
                    String title = activity.getString(R.string.arrangements);
                    ExportFileHelper.exportTable(callback, cursor, layout, title, cells, activity, title, null,
                            null, 0, null, null);
                    // finally closes the cursor again only if it is still open, so a cursor
                    // already closed here is not closed twice.
                    ExportFileHelper.closeCursor(cursor);
                } catch (Exception e) {
                    ErrorLogger.logException(e, activity);
                } finally {
                    if (cursor != null && !cursor.isClosed()) {
                        cursor.close();
                    }
                    db.close();
                }
            }
        }).start();
    }
}
