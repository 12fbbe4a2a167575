/*
 * Lists a group's weeks around a date, showing each row's date, week-type name and notes, and
 * exports the same rows to a spreadsheet on a background thread. The fragment keeps groupId and
 * date, plus the filter and query from the base class. initState or readState must set date before
 * saveState or setGroup use it. setGroup, setFilter and setQuery reload the list only when a value
 * actually changes. WeekListLoader copies its arguments from a bundle and runs queryWeeks off the
 * main thread.
 */
package com.service.meetingschedule;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.cursoradapter.widget.SimpleCursorAdapter;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import com.service.common.MeetingDates;

import export.ExportFileHelper;
import utils.ErrorLogger;
import utils.StringUtils;
import lists.BaseListFragment.ListFragmentBase;
import report.CellCallback;
import report.ColumnLayout;
import report.Workbook;

public class WeekListFragment extends ListFragmentBase implements LoaderManager.LoaderCallbacks {

    private int groupId;
    private MeetingDates.CalendarDate date;

    private SimpleCursorAdapter createAdapter() {
        // Columns and view ids are matched by position.
        String[] from = {"Year", "WeekType", "Notes"};
        int[] to = {2131296821, 2131296984, 2131296909};
        SimpleCursorAdapter adapterResult = new SimpleCursorAdapter(context, 2131493024, null, from, to, 0);

        // WeekType is shown as its name, and Year as the whole date read from the cursor. For
        // Notes, the view is hidden when the text is null or empty. Because false is returned for
        // Notes, the default binder still sets its text.
        adapterResult.setViewBinder(new SimpleCursorAdapter.ViewBinder() {
            @Override
            public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
                if (columnIndex == cursor.getColumnIndex("WeekType")) {
                    ((TextView) view).setText(formatWeekType(context, cursor, columnIndex));
                    return true;
                }

                if (columnIndex == cursor.getColumnIndex("Year")) {
                    ((TextView) view).setText(new MeetingDates.CalendarDate(cursor).format(context));
                    return true;
                }

                if (columnIndex == cursor.getColumnIndex("Notes")) {
                    view.setVisibility(StringUtils.isNullOrEmpty(cursor.getString(columnIndex))
                            ? View.GONE : View.VISIBLE);
                }

                return false;
            }
        });

        return adapterResult;
    }

    /**
     * Runs queryWeeks with the fragment's current groupId, date, filter and query. Failures are
     * logged inside the thread.
     */
    private Runnable createExportTask(ExportFileHelper.ExportCallback callback, Activity activity, String fileName) {
        return new Runnable() {

            @Override
            public void run() {
                final Context context = activity;
                final ScheduleDatabase db = new ScheduleDatabase(context, true);

                try {
                    db.open();
                    Cursor cursor = db.queryWeeks(groupId, date, filter, query);
                    String title = activity.getString(2131755472);

                    // Only writeCell does any work. The other two hooks are left empty.
                    CellCallback cellCallback = new CellCallback() {
                        @Override
                        public void afterCell(Workbook.Sheet sheet, Cursor rowCursor, int columnIndex, int column,
                                              Workbook.Sheet.Row row) {
                        }

                        @Override
                        public void onCell(Workbook.Sheet sheet, Cursor rowCursor, int columnIndex,
                                           Workbook.Sheet.Cell cell, Workbook.Sheet.Row row) {
                        }

                        @Override
                        public boolean writeCell(Workbook.Sheet sheet, Cursor rowCursor, int columnIndex, int column,
                                                 Workbook.Sheet.Row row) {
                            // WeekType and Year cells are written as the list shows them (the
                            // Year cell with the whole date). Returning false leaves other
                            // columns to the default writer.
                            if (columnIndex == rowCursor.getColumnIndex("WeekType")) {
                                row.setText(column, formatWeekType(context, rowCursor, columnIndex));
                                return true;
                            }
                            if (columnIndex == rowCursor.getColumnIndex("Year")) {
                                row.setText(column, new MeetingDates.CalendarDate(rowCursor).format(context));
                                return true;
                            }
                            return false;
                        }
                    };

                    // Uses the same three columns the list shows, each with a relative width.
                    ColumnLayout layout = new ColumnLayout(activity, cursor);
                    layout.addColumnText("Year", activity.getString(2131755185), 1.4f);
                    layout.addColumnText("WeekType", activity.getString(2131755193), 2.8f);
                    layout.addColumnText("Notes", activity.getString(2131755291), 4.5f);
                    ExportFileHelper.exportTableWithCallback(callback, cursor, layout, null, cellCallback,
                            activity, title, fileName, GroupActivityHelper.getWeekExportId(groupId, date),
                            2131230927, null, GroupActivityHelper.getExportSettings(activity));
                } catch (Exception e) {
                    ErrorLogger.logException(e, activity);
                } finally {
                    db.close();
                }
            }
        };
    }

    /**
     * Week types 1 to 6 each map to a string resource. Any other value, such as 0 or 7, gives an
     * empty string.
     */
    public static String getWeekTypeName(Context context, int weekType) {
        switch (weekType) {
            case 1:
                return context.getString(2131755649);
            case 2:
                return context.getString(2131755652);
            case 3:
                return context.getString(2131755648);
            case 4:
                return context.getString(2131755650);
            case 5:
                return context.getString(2131755651);
            case 6:
                return context.getString(2131755653);
            default:
                return "";
        }
    }

    /**
     * Example: a cursor value of 3 falls to case 3 in getWeekTypeName, and a value of 0 yields an
     * empty string.
     */
    public static String formatWeekType(Context context, Cursor cursor, int columnIndex) {
        return getWeekTypeName(context, cursor.getInt(columnIndex));
    }

    @Override
    public void saveState(Bundle outState) {
        // The int is boxed to an Integer here, which is why getInt in readState reads it back.
        outState.putSerializable("idGroup", groupId);
        // date must be non-null at this point.
        date.saveTo(outState);
    }

    public void setFilter(String filter) {
        if (!this.filter.equals(filter)) {
            this.filter = filter;
            reloadList();
        }
    }

    public void runExport(ExportFileHelper.ExportCallback callback, String fileName) {
        new Thread(createExportTask(callback, getActivity(), fileName)).start();
    }

    public void reloadList() {
        restartLoader(false, getLoaderArgs());
    }

    /**
     * When both groupId and date change, reloadList still runs only once. If setFrom reports a
     * change, reset is then called on the argument passed in.
     */
    public void setGroup(int groupId, MeetingDates.CalendarDate newDate) {
        boolean changed = false;

        if (this.groupId != groupId) {
            this.groupId = groupId;
            changed = true;
        }

        if (date.setFrom(newDate)) {
            newDate.reset();
            changed = true;
        }

        if (changed)
            reloadList();
    }

    public void setQuery(String query) {
        if (!StringUtils.isEqual(this.query, query)) {
            this.query = query;
            reloadList();
        }
    }

    /**
     * The long group id is narrowed to int, so a value outside the int range wraps. date is stored
     * as the same object, not a copy.
     */
    public void initState(long groupId, MeetingDates.CalendarDate date, String query) {
        this.groupId = (int) groupId;
        this.date = date;
        this.query = query;
    }

    @Override
    public Loader onCreateLoader(int id, Bundle args) {
        return new WeekListLoader(context, args);
    }

    @Override
    public void readState(Bundle savedInstanceState) {
        groupId = savedInstanceState.getInt("idGroup");
        date = new MeetingDates.CalendarDate(savedInstanceState);
    }

    @Override
    public void setupList() {
        // A long press opens the host's context menu (edit, delete); it checks no row.
        selectionEnabled = false;
        setListAdapter(createAdapter());
        initLoader(getLoaderArgs());
    }

    public static final class WeekListLoader extends CursorLoader {

        private Context context;
        private int groupId;
        private MeetingDates.CalendarDate date;
        private String filter;
        private String query;

        /**
         * The date is read with the same Bundle constructor that readState uses.
         */
        public WeekListLoader(Context context, Bundle args) {
            super(context);
            this.context = context;
            groupId = args.getInt("idGroup");
            date = new MeetingDates.CalendarDate(args);
            filter = args.getString(KEY_FILTER);
            query = args.getString(KEY_QUERY);
        }

        @Override
        public Cursor loadInBackground() {
            final ScheduleDatabase db = new ScheduleDatabase(context, true);
            Cursor result;

            try {
                db.open();
                result = db.queryWeeks(groupId, date, filter, query);

                // getCount makes the lazy query run on the background thread before the database
                // is closed.
                if (result != null)
                    result.getCount(); // Trigger loading
            } finally {
                db.close();
            }

            return result;
        }
    }
}
