package com.service.meetingschedule;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.cursoradapter.widget.SimpleCursorAdapter;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import com.service.common.MeetingDates;

import export.ExportFileHelper;
import lists.BaseListFragment;
import report.ColumnLayout;
import report.TableBuilder;
import schedule.ScheduleMode;
import utils.ErrorLogger;

/**
 * A list page of the main pager (MainActivity.SchedulePagerAdapter): the weeks of one period
 * (option = period type, date) in one list mode, with the page API of ScheduleFragment. Each row
 * shows its date and a line that the page describes.
 */
public abstract class SchedulePageFragment extends BaseListFragment {
    public boolean showAll;
    protected ScheduleMode.ModeState mode;
    protected int option;
    protected MeetingDates.CalendarDate date;

    /** The page's rows for the loader arguments, read from the open database. */
    protected abstract Cursor query(MeetingDatabase db, Bundle args);

    /** The second line of the row under the cursor. */
    protected abstract String describe(Context context, Cursor cursor);

    public void setMode(ScheduleMode.ModeState mode) {
        this.mode = mode;
    }

    /** Does not reload; changeOption does. */
    public void setOption(int option, MeetingDates.CalendarDate date) {
        this.option = option;
        this.date = date.copy();
    }

    public void changeOption(int option, MeetingDates.CalendarDate date) {
        if (this.option != option || this.date == null || !this.date.isSameAs(date)) {
            setOption(option, date);
            reloadData();
        }
    }

    public void reloadData() {
        if (isViewReady())
            restartLoader(false, getLoaderArgs());
    }

    public void reloadAdapter() {
        setAdapter(createAdapter());
    }

    public void reloadAll() {
        reloadAdapter();
        reloadData();
    }

    /** The row at this list position as a Bundle of its columns, or null. */
    public Bundle getItemBundle(int position) {
        Object row = listView == null ? null : listView.getItemAtPosition(position);
        return row instanceof Cursor ? com.service.common.CommonUtils.cursorToBundle((Cursor) row) : null;
    }

    /** The list position of a view inside a row, or -1. */
    public int getItemPosition(View view) {
        return listView == null ? -1 : listView.getPositionForView(view);
    }

    public void startExport(ExportFileHelper.ExportCallback callback) {
        new Thread(createExportTask(callback, getActivity(), false)).start();
    }

    /** The same rows as a sheet that another device can import. */
    public void startImport(ExportFileHelper.ExportCallback callback) {
        new Thread(createExportTask(callback, getActivity(), true)).start();
    }

    private Runnable createExportTask(final ExportFileHelper.ExportCallback callback, final Activity activity,
            final boolean forImport) {
        final Bundle args = getLoaderArgs();
        return new Runnable() {
            @Override
            public void run() {
                MeetingDatabase db = new MeetingDatabase(activity, true);
                try {
                    db.open();
                    Cursor cursor = query(db, args);
                    ColumnLayout layout = columns(activity, cursor);
                    layout.forImport = forImport;
                    String title = MeetingPartsFragment.buildExportTitle(activity, date, option);
                    ExportFileHelper.exportTable(callback, cursor, layout, activity, title, title, 0, 2131230923, null,
                            null);
                } catch (Exception e) {
                    ErrorLogger.logError(e, activity);
                } finally {
                    db.close();
                }
            }
        };
    }

    /** The months that a period of this type spans from its first week (0: that week only). */
    static int scopeOf(int option) {
        switch (option) {
            case 6:
                return 0;
            case 1:
                return 1;
            case 8:
                return 2;
            case 2:
                return 3;
            case 3:
                return 6;
            case -10:
                return 1200;
            default:
                return 12;
        }
    }

    /** The first of these columns that the row holds, or "". */
    static String firstText(Cursor cursor, String... columns) {
        for (String column : columns) {
            int index = cursor.getColumnIndex(column);
            if (index >= 0 && !cursor.isNull(index))
                return cursor.getString(index);
        }
        return "";
    }

    /** Every column of the cursor but the ids, under its own name. */
    static ColumnLayout columns(Activity activity, Cursor cursor) {
        ColumnLayout layout = new ColumnLayout(activity, cursor);
        if (cursor != null)
            for (String column : cursor.getColumnNames())
                if (!column.startsWith("_id") && !column.startsWith("id"))
                    layout.addColumn(column, column, 1F);
        return layout;
    }

    /** Adds a sheet with the rows of the cursor, then closes it. */
    static void addSheet(Activity activity, TableBuilder builder, String name, Cursor cursor) {
        try {
            ExportFileHelper.writeRows(activity, builder.addSheet(name), cursor, columns(activity, cursor), null);
        } finally {
            if (cursor != null)
                cursor.close();
        }
    }

    private SimpleCursorAdapter createAdapter() {
        SimpleCursorAdapter adapter = new SimpleCursorAdapter(context, android.R.layout.simple_list_item_2, null,
                new String[] {"_id", "_id"}, new int[] {android.R.id.text1, android.R.id.text2}, 0);
        adapter.setViewBinder(new SimpleCursorAdapter.ViewBinder() {
            @Override
            public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
                ((TextView) view).setText(view.getId() == android.R.id.text1
                        ? new MeetingDates.CalendarDate(cursor).getLabel(context) : describe(context, cursor));
                return true;
            }
        });
        return adapter;
    }

    @Override
    public void fillArguments(Bundle outState) {
        date.saveTo(outState);
        outState.putInt("Option", option);
        outState.putBoolean(GroupActivityHelper.SHOW_ALL_KEY, showAll);
        mode.saveState(outState);
    }

    @Override
    public void readArguments(Bundle state) {
        date = new MeetingDates.CalendarDate(state);
        option = state.getInt("Option");
        showAll = state.getBoolean(GroupActivityHelper.SHOW_ALL_KEY);
        mode = new ScheduleMode.ModeState(state);
    }

    @Override
    public void initializeList() {
        setAdapter(createAdapter());
        initLoader(getLoaderArgs());
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        return new PageLoader(context, this, args);
    }

    /** Reads the page's rows on the loader's thread while the database is open. */
    static final class PageLoader extends CursorLoader {
        private final SchedulePageFragment page;
        private final Bundle args;

        PageLoader(Context context, SchedulePageFragment page, Bundle args) {
            super(context);
            this.page = page;
            this.args = args;
        }

        @Override
        public Cursor loadInBackground() {
            MeetingDatabase db = new MeetingDatabase(getContext(), true);
            try {
                db.open();
                Cursor cursor = page.query(db, args);
                if (cursor != null)
                    cursor.getCount();
                return cursor;
            } finally {
                db.close();
            }
        }
    }
}
