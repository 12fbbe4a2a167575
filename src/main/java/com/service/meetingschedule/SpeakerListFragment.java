package com.service.meetingschedule;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;

import androidx.cursoradapter.widget.SimpleCursorAdapter;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import com.service.common.MeetingDates.CalendarDate;
import com.service.common.NavigationDrawerFragment;

import java.util.Arrays;

import data.ContactImageLoader.DataHelper;
import data.FilterableCursorAdapter.SuggestionAdapter;
import data.ListAdapterBase;
import export.ExportFileHelper;
import export.ExportFileHelper.ExportCallback;
import lists.BaseListFragment;
import report.ColumnLayout;
import report.TableBuilder;
import utils.ErrorLogger;

/**
 * The public speakers of SpeakerListActivity: the speakers of the section chosen in its list (a
 * congregation or a talk), narrowed by the drawer entry and the search text, in the order of its
 * sort menu. The visiting mode lists the speakers invited for the week of its date, the
 * symposium mode the symposium speakers.
 */
public class SpeakerListFragment extends BaseListFragment {
    private String query;
    private long idOption;
    private int idItem;
    private boolean multiSelection;
    private SpeakerListActivity.ListMode mode = SpeakerListActivity.ListMode.none;
    private CalendarDate date;

    public void init(String query, int sortOption, String sortColumn, long idOption, int idItem, boolean multiSelection,
                     boolean sendRemind, SpeakerListActivity.ListMode mode) {
        this.query = query;
        this.sortColumn = sortColumn;
        this.idOption = idOption;
        this.idItem = idItem;
        this.multiSelection = multiSelection;
        this.mode = mode;
    }

    /** The symposium mode, opened for the meeting of this person and date: it lists the symposium speakers. */
    public void setStudent(long idStudent, String studentName, CalendarDate date) {
        this.date = date;
    }

    /** The visiting mode: the speakers invited for the week of the date. */
    public void setDate(CalendarDate date) {
        this.date = date;
    }

    public void setFilter(String text) {
        setSearchText(text == null ? "" : text);
    }

    public void setSort(String query, int sortOption, String sortColumn, long idOption, int position) {
        this.query = query;
        this.sortColumn = sortColumn;
        this.idOption = idOption;
        this.idItem = position;
        reload();
    }

    public void reload() {
        if (isAdded()) {
            reloadLoader(true, false, getLoaderArgs());
        }
    }

    public void checkAll() {
        selectAll();
    }

    public void uncheckAll() {
        selectNone();
    }

    @Override
    public void initializeList() {
        int row = multiSelection ? android.R.layout.simple_list_item_multiple_choice : android.R.layout.simple_list_item_2;
        setAdapter(new ListAdapterBase(getActivity(), row, null, Arrays.asList("FullName", "Congregation"),
                multiSelection ? Arrays.asList(android.R.id.text1) : Arrays.asList(android.R.id.text1, android.R.id.text2)));
        initLoader(getLoaderArgs());
    }

    /** The id of the drawer entry that is checked (the position given at the start until the drawer is set up). */
    private int drawerFilter() {
        NavigationDrawerFragment drawer = getActivity() == null ? null : (NavigationDrawerFragment)
                getActivity().getSupportFragmentManager().findFragmentById(R.id.drawer_fragment);
        SendOptionAdapter.SendOption item = drawer == null ? null : drawer.<SendOptionAdapter.SendOption>getSelectedItem();
        return item != null ? item.getId() : idItem;
    }

    private int modeCode() {
        return mode == SpeakerListActivity.ListMode.symposium ? 1 : mode == SpeakerListActivity.ListMode.visiting ? 2 : 0;
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        final String search = args.getString(SEARCH_KEY);
        final long option = idOption;
        final int filter = drawerFilter();
        final int listMode = modeCode();
        final CalendarDate day = date;
        final String order = query;
        return new CursorLoader(getActivity()) {
            @Override
            public Cursor loadInBackground() {
                return querySpeakers(getContext(), search, option, filter, day, listMode, order);
            }
        };
    }

    /** The rows read into memory, so the database can be closed. */
    static Cursor querySpeakers(Context context, String search, long option, int filter, CalendarDate date, int mode,
                                String order) {
        MeetingDatabase db = new MeetingDatabase(context, true);
        try {
            db.open();
            return ScheduleDatabase.inMemory(db.querySpeakers(search, option, filter, date, mode, order));
        } finally {
            db.close();
        }
    }

    /**
     * Exports or shares the speakers sheet: the checked ids when given, else the section
     * {@code currentId} (every congregation for the "all congregations" items).
     */
    public void exportOrShare(final ExportCallback callback, final int idMenu, final long currentId,
                              final String currentTitle, final String ids) {
        final Activity activity = getActivity();
        final String order = query;
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    boolean all = idMenu == 2131296588 || idMenu == 2131296620;
                    Cursor rows = querySpeakers(activity, null, all ? 0 : currentId, 0, date, modeCode(), order);
                    if (ids != null) {
                        rows = onlyIds(rows, ids);
                    }
                    String title = activity.getString(R.string.speakers_list);
                    ExportFileHelper.writeSheet(callback, rows, speakerColumns(activity, rows), title, null, activity, title,
                            all || currentTitle == null ? activity.getString(R.string.all_congregations) : currentTitle,
                            null, 0, null, null);
                } catch (Exception e) {
                    ErrorLogger.logException(e, activity);
                }
            }
        }).start();
    }

    private static Cursor onlyIds(Cursor rows, String ids) {
        android.database.MatrixCursor kept = new android.database.MatrixCursor(rows.getColumnNames());
        java.util.List<String> wanted = Arrays.asList(ids.split(","));
        while (rows.moveToNext()) {
            if (wanted.contains(rows.getString(0))) {
                Object[] values = new Object[rows.getColumnCount()];
                for (int i = 0; i < values.length; i++) {
                    values[i] = rows.getString(i);
                }
                kept.addRow(values);
            }
        }
        return kept;
    }

    private static ColumnLayout speakerColumns(Activity activity, Cursor rows) {
        ColumnLayout layout = new ColumnLayout(activity, rows);
        layout.column("FullName", activity.getString(R.string.title_speaker), 4f);
        layout.column("Congregation", activity.getString(R.string.congregation), 4f);
        layout.column("PhoneMobile", activity.getString(R.string.share_phone), 3f);
        layout.column("Email", activity.getString(R.string.share_email), 4f);
        layout.column("Notes", activity.getString(R.string.notes), 4f);
        return layout;
    }

    /** Suggestions for a speaker field: name and congregation of the rows its query gives. */
    public static SuggestionAdapter createAdapter(Context context, DataHelper helper, CalendarDate date,
                                                  SpeakerListActivity.ListMode mode) {
        return new ListAdapterBase(context, android.R.layout.simple_list_item_2, null,
                Arrays.asList("FullName", "Congregation"), Arrays.asList(android.R.id.text1, android.R.id.text2));
    }

    /** Adds the speakers sheet (all speakers of every congregation) to an import workbook. */
    public static void addSpeakerPage(TableBuilder builder, Activity activity, Object filter, Object groupKey, Object ids,
                                      int idMenu, int mode) {
        Cursor rows = querySpeakers(activity, null, 0, 0, null, 0, "FullName");
        ColumnLayout layout = speakerColumns(activity, rows);
        layout.forImport = true;
        ExportFileHelper.writeSheet(activity, builder.addSheet(activity.getString(R.string.speakers_list)), rows, layout, null);
    }
}
