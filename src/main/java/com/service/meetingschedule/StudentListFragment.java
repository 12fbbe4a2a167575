/*
 * Shows a loader-backed list of student absences for one class and item, either grouped into
 * sections or flat with a status cell, and runs export or import-preparation jobs on background
 * threads. The fragment holds the sort, grouping, item and publisher state. updateArguments and
 * the setters that call it change that state, flag when the adapter layout has to change, and
 * restart the loader; saveState and readState carry the state across recreation. StudentListLoader
 * builds its query from an argument bundle, queries by publisher when publisherId is nonzero and
 * by class otherwise, and wraps grouped results in a SectionCursor. The export and import paths
 * run the same queries and pass the cursor to ExportFileHelper with a column layout.
 */
package com.service.meetingschedule;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import com.service.common.CommonUtils;
import com.service.common.MeetingDates;
import com.service.meetingschedule.preferences.ImportPreference;

import data.ListAdapterBase.BaseCursorAdapter;
import data.ListAdapterBase.ContactCursorAdapter;
import data.ContactImageLoader.ImageLoader;
import data.SqlHelper;
import data.ListAdapterBase.StatusCursorAdapter;
import export.ExportFileHelper;
import utils.ErrorLogger;
import lists.BaseListFragment.ListFragmentBase;
import report.ColumnLayout;
import report.Workbook;

import java.util.ArrayList;
import java.util.List;

public class StudentListFragment extends ListFragmentBase implements LoaderManager.LoaderCallbacks {

    /**
     * The same key names itemId in saved state and in the loader's argument bundle, so saveState,
     * readState and StudentListLoader all read one value.
     */
    private static final String ItemKey = "Item";
    private BaseCursorAdapter adapter;
    private ImageLoader dataHelper;
    /**
     * In buildQuery and sortColumn, 32 selects first-name order, 33 selects last-name order, and
     * any other value falls back to full name.
     */
    private int sortMode;
    private boolean sortAscending;
    private boolean groupBy;
    private int itemId;
    /**
     * A nonzero value switches both the loader and the export task to queryByPublisher, which
     * takes no class, item, filter or grouping arguments.
     */
    private long publisherId = 0L;
    public boolean pendingUpdate = false;

    /**
     * Fills the workbook with an import sheet built from the student query. The filter is empty
     * and grouping is off, so rows come back flat and unfiltered. It returns false when the query
     * yields no cursor or when anything is thrown, after logging it. It returns true only once
     * fillSheet has returned.
     */
    public static boolean prepareImport(Workbook workbook, Activity activity, String query,
                                        CommonUtils.LongHolder classId, int itemId) {
        final ScheduleDatabase db = new ScheduleDatabase(activity, true);
        Cursor cursor = null;

        try {
            db.open();
            // The class id comes in through a holder and is read from its value field at this
            // point.
            cursor = db.queryStudents("", query, classId.value, itemId, false);
            if (cursor == null)
                return false;

            ColumnLayout layout = new ColumnLayout(activity, cursor);
            layout.importMode = true;
            // This is the four-column layout that exportAbsences uses, with the end after the start
            // (so that an absence comes back whole), in import mode and with no title.
            layout.addColumn("FullName", 2131755278, 3.0f);
            layout.addColumn(ScheduleDatabase.DATE_COLUMN, 2131755186, 1.5f);
            layout.addColumn(ScheduleDatabase.DATE_END_COLUMN, R.string.label_until, 1.5f);
            layout.addColumn(ScheduleDatabase.TIME_COLUMN, 2131755187, 1.5f);
            layout.addColumn("Notes", 2131755291, 4.0f);

            Workbook.Sheet sheet = workbook.addSheet("IMPORT_ABSENCES_MS");
            sheet.currentRow--;
            ExportFileHelper.fillSheet(activity, sheet, cursor, layout, null);
        } catch (Error e) {
            ErrorLogger.logError(e, activity);
            return false;
        } catch (Exception e) {
            ErrorLogger.logException(e, activity);
            return false;
        } finally {
            if (cursor != null)
                cursor.close();
            db.close();
        }

        return true;
    }

    private BaseCursorAdapter createAdapter() {
        return buildAdapter(context, this, dataHelper, classId, itemId,
                groupBy, sortOrder, sortMode);
    }

    /**
     * Static, so it depends only on its arguments. Grouped mode uses ContactCursorAdapter with a
     * second layout and the GroupDesc column. Flat mode uses StatusCursorAdapter with the Status
     * column and sortOrder. Columns in listFrom and view ids in listTo are matched by position.
     */
    private static BaseCursorAdapter buildAdapter(final Context c,
                                            final ListFragmentBase fragment,
                                            final ImageLoader imageLoader,
                                            long classId, int itemId, boolean groupBy,
                                            String sortOrder, int sortMode) {
        List<String> listFrom = new ArrayList<>();
        List<Integer> listTo = new ArrayList<>();
        BaseCursorAdapter adapterResult;

        listFrom.add("IdContact");
        listTo.add(2131296648);
        listFrom.add("FullName");
        listTo.add(2131296848);
        listFrom.add(ScheduleDatabase.DATE_COLUMN);
        listTo.add(2131296786);

        // The contacts permission is checked once per build, so a permission granted later takes
        // effect only when a new adapter is built.
        final boolean hasContactsPermission = CommonUtils.hasPermission(c, Manifest.permission.READ_CONTACTS);

        if (isGrouped(groupBy)) {
            listFrom.add("GroupDesc");
            listTo.add(2131296855);
            adapterResult = new ContactCursorAdapter(c, 2131493046, 2131492945, null,
                    listFrom, listTo);

        } else {
            listFrom.add("Status");
            listTo.add(2131296852);
            adapterResult = new StatusCursorAdapter(c, 2131493046, null, listFrom, listTo, 0, sortOrder);
        }

        // IdContact goes to the photo loader, the date column becomes text, and Status is
        // formatted. Returning false for any other column leaves it to the adapter's default
        // binding.
        adapterResult.setViewBinder((view, cursor, columnIndex) -> {
            if (columnIndex == cursor.getColumnIndex("IdContact"))
                return MeetingListFragment.loadContactPhoto(imageLoader, hasContactsPermission,
                        view, cursor, columnIndex);

            if (columnIndex == cursor.getColumnIndex(ScheduleDatabase.DATE_COLUMN)) {
                MeetingDates.CalendarDate start = new MeetingDates.CalendarDate(cursor, "Ini");
                MeetingDates.CalendarDate end = new MeetingDates.CalendarDate(cursor, "End");
                StringBuilder str = new StringBuilder();
                // The start date is always written. When the end date is set, a space and the
                // formatted end follow, giving the start text plus " " plus the end text;
                // otherwise only the start text appears.
                str.append(c.getString(2131755188, start.format(c)));

                if (!end.isEmpty()) {
                    str.append(" ");
                    str.append(c.getString(2131755189, end.format(c)));
                }

                ((TextView) view).setText(str.toString());
                return true;
            }

            if (columnIndex == cursor.getColumnIndex("Status")) {
                // Visibility is reset on every bind because list rows reuse their views.
                view.setVisibility(View.VISIBLE);
                return MeetingListFragment.formatStatusCell(c, view, cursor, columnIndex);
            }

            return false;
        });

        return adapterResult;
    }

    /**
     * @return Tarea para preparar la importación de ausencias.
     */
    private Runnable createImportTask(ExportFileHelper.ExportCallback callback, int taskId,
                                      Activity activity,
                                      String title,
                                      String fileName) {
        // Continues only when the import target reports it is ready for the callback's file type.
        // Then it shows a message, builds a workbook, and sends it on only if prepareImport
        // returned true. Errors are logged inside the thread and are not passed back to the
        // caller.
        return new Runnable() {

            @Override
            public void run() {
                try {
                    ExportFileHelper.ImportTarget target = ExportFileHelper.getImportTarget(activity);

                    if (target.isReady(activity, ExportFileHelper.getFileType(callback))) {
                        Context c = activity;
                        ErrorLogger.showMessage(c, c.getString(2131755282));
                        Workbook workbook = new Workbook();

                        // query, classId and itemId are the fragment's fields, read when the
                        // thread runs rather than when the task was created.
                        if (prepareImport(workbook, activity, query,
                                new CommonUtils.LongHolder(classId), itemId)) {
                            String sheetTitle = activity.getString(2131755599);
                            ImportPreference.sendReadyToImport(callback, activity, workbook, target,
                                    GroupActivityHelper.getImportId(classId, itemId),
                                    sheetTitle, fileName, classId);
                        }
                    }
                } catch (Error e) {
                    ErrorLogger.logError(e, activity);
                } catch (Exception e) {
                    ErrorLogger.logException(e, activity);
                }
            }
        };
    }

    /**
     * @return Tarea para exportar ausencias.
     */
    private Runnable createExportTask(ExportFileHelper.ExportCallback callback, int taskId,
                                      Activity activity,
                                      String title,
                                      String fileName,
                                      String header) {
        return new Runnable() {

            @Override
            public void run() {
                final ScheduleDatabase db = new ScheduleDatabase(activity, true);

                try {
                    db.open();

                    // Uses the same choice as StudentListLoader, so the export holds the rows the
                    // list is showing for the current filter and grouping.
                    Cursor cursor = publisherId != 0L
                            ? db.queryByPublisher(publisherId)
                            : db.queryStudents(filter, query, classId, itemId, groupBy);

                    exportAbsences(callback, activity, title, fileName, header, cursor,
                            GroupActivityHelper.getExportId(publisherId, classId, itemId));
                } catch (Error e) {
                    ErrorLogger.logError(e, activity);
                } catch (Exception e) {
                    ErrorLogger.logException(e, activity);
                } finally {
                    db.close();
                }
            }
        };
    }

    private String currentQuery() {
        return buildQuery(context, sortMode, sortAscending);
    }

    /**
     * Example: with sortMode 32, first name is added, then the absences Ini column. With any other
     * mode, such as 0, the Ini column comes first and full name is added after it. The ascending
     * flag goes to the builder's constructor.
     */
    public static String buildQuery(Context context, int sortMode, boolean sortAscending) {
        final SqlHelper.QueryBuilder builder = new SqlHelper.QueryBuilder("students", sortAscending);
        boolean byFullName;

        if (sortMode == 32) {
            builder.addFirstName(false);
            byFullName = false;
        } else if (sortMode == 33) {
            builder.addLastName(false);
            byFullName = false;
        } else {
            byFullName = true;
        }

        builder.addColumn("absences", "Ini");

        if (byFullName)
            builder.addFullName(context, false);

        return builder.toString();
    }

    /**
     * Writes four columns under the given header. Any failure is logged here and not rethrown, so
     * the calling thread does not learn that the export failed.
     */
    public static void exportAbsences(ExportFileHelper.ExportCallback callback, Activity c, String title,
                                      String fileName, String header, Cursor cursor, int exportId) {
        try {
            ColumnLayout layout = new ColumnLayout(c, cursor);
            layout.title = header;
            layout.addColumn("FullName", 2131755278, 3.0f);
            layout.addColumn(ScheduleDatabase.DATE_COLUMN, 2131755186, 1.5f);
            layout.addColumn(ScheduleDatabase.TIME_COLUMN, 2131755187, 1.5f);
            layout.addColumn("Notes", 2131755291, 4.0f);
            ExportFileHelper.exportTable(callback, cursor, layout, c, title, fileName, exportId,
                    2131230961, null, GroupActivityHelper.getExportSettings(c));
        } catch (Error error) {
            ErrorLogger.logError(error, c);
        } catch (Exception error) {
            ErrorLogger.logException(error, c);
        }
    }

    /**
     * Mirrors the branches in buildQuery. It returns null in full-name mode.
     */
    private String sortColumn() {
        if (sortMode == 32)
            return "FirstName";
        if (sortMode == 33)
            return "LastName";
        return null;
    }

    /**
     * sortOrder is recomputed here, and StatusCursorAdapter picks it up only the next time
     * createAdapter runs.
     */
    private void applySortState(int sortMode, boolean sortAscending, int itemId) {
        this.itemId = itemId;
        this.sortMode = sortMode;
        this.sortAscending = sortAscending;
        sortOrder = sortColumn();
    }

    public static boolean isGrouped(boolean groupBy) {
        return isEffectivelyGrouped(groupBy, false);
    }

    /**
     * When simpleList is true, grouping is always off. isGrouped passes false, so for it the
     * result equals groupBy.
     */
    public static boolean isEffectivelyGrouped(boolean groupBy, boolean simpleList) {
        return !simpleList && groupBy;
    }

    @Override
    public void saveState(Bundle outState) {
        outState.putInt("IdMenuSort", sortMode);
        outState.putBoolean("sortASC", sortAscending);
        outState.putBoolean("GroupBy", groupBy);
        outState.putInt(ItemKey, itemId);
        outState.putLong("idPublisher", publisherId);
        // Stores a query rebuilt from the current sort state, not the query field.
        outState.putString(KEY_QUERY, currentQuery());
    }

    /**
     * this.filter must be non-null because equals is called on it. The list reloads only when the
     * value actually changes.
     */
    public void setFilter(String filter) {
        if (!this.filter.equals(filter)) {
            this.filter = filter;
            reload();
        }
    }

    public void startBackgroundTask(ExportFileHelper.ExportCallback callback,
                        int taskId,
                        CharSequence title,
                        CharSequence fileName,
                        CharSequence header) {
        Thread thr;

        // These two task ids lead to import preparation, and every other id leads to export. The
        // CharSequence arguments are cast to String, so they must be String instances.
        if (taskId == 2131296575 || taskId == 2131296607) {
            thr = new Thread(createImportTask(callback, taskId, getActivity(), (String) title,
                    (String) fileName));
        } else {
            thr = new Thread(createExportTask(callback, taskId, getActivity(),
                    (String) title,
                    (String) fileName,
                    (String) header));
        }

        thr.start();
    }

    public void reload() {
        restartLoader(false, getLoaderArgs());
    }

    /**
     * pendingUpdate is set when grouping changes, or when itemId moves to or from -2000. Nothing
     * here resets it. It stays true until rebuildAdapter runs, so a flag raised while the fragment
     * is detached still applies on a later call.
     */
    public void updateArguments(long classId, int sortMode, boolean sortAscending, int itemId, boolean groupBy) {
        // Example: groupBy changing from false to true flags a rebuild, as does itemId going from
        // 5 to -2000. Changing itemId from 5 to 7 does not.
        if (isGrouped(this.groupBy) != isGrouped(groupBy))
            pendingUpdate = true;
        else if ((this.itemId == -2000) != (itemId == -2000))
            pendingUpdate = true;

        this.classId = classId;
        this.itemId = itemId;
        this.groupBy = groupBy;
        applySortState(sortMode, sortAscending, itemId);

        // While the fragment is detached, only the fields change, and the flag stays raised for a
        // later call.
        if (isAdded()) {
            // Limpia el adaptador si hay que recrearlo
            if (pendingUpdate)
                setListAdapter(null);

            reload();

            // The new adapter is built after the loader restart. rebuildAdapter also closes the
            // image loader and clears pendingUpdate.
            if (pendingUpdate)
                rebuildAdapter();
        }
    }

    /**
     * Each of these setters passes the other current values through updateArguments, so they share its
     * reload logic.
     */
    public void setEntityId(long classId) {
        this.updateArguments(classId, sortMode, sortAscending, itemId, groupBy);
    }

    public void setGroupBy(boolean groupByAT) {
        this.updateArguments(classId, sortMode, sortAscending, itemId, groupByAT);
    }

    public void setIdMenu(int itemId) {
        this.updateArguments(classId, sortMode, sortAscending, itemId, groupBy);
    }

    public void setSortMenu(int sortMode, boolean sortAscending) {
        this.updateArguments(classId, sortMode, sortAscending, itemId, groupBy);
    }

    /**
     * dataHelper must already exist, which it does once onCreate has run.
     */
    public void rebuildAdapter() {
        dataHelper.close();
        setListAdapter(adapter = createAdapter());
        pendingUpdate = false;
    }

    @Override
    public Loader onCreateLoader(int id, Bundle args) {
        return new StudentListLoader(context, args);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Because the instance is retained, these fields and the image loader survive
        // configuration changes.
        setRetainInstance(true);
        dataHelper = new ImageLoader(context);
    }

    @Override
    public void onPause() {
        super.onPause();
        dataHelper.close();
    }

    /**
     * This only stores values. Unlike updateArguments, it neither flags a rebuild nor reloads.
     */
    public void configure(long classId, int sortMode, boolean sortAscending, int itemId, boolean groupBy) {
        // itemId is set by applySortState, and sortOrder is updated along with it.
        this.applySortState(sortMode, sortAscending, itemId);
        this.classId = classId;
        this.groupBy = groupBy;
    }

    @Override
    public void readState(Bundle savedInstanceState) {
        // Reads back the keys written by saveState. Any key that is absent reads as 0 or false.
        sortMode = savedInstanceState.getInt("IdMenuSort");
        sortAscending = savedInstanceState.getBoolean("sortASC");
        groupBy = savedInstanceState.getBoolean("GroupBy");
        itemId = savedInstanceState.getInt(ItemKey);
        publisherId = savedInstanceState.getLong("idPublisher");
    }

    public void setHasMenu(boolean value) {
        this.hasOptionsMenu = value;
        this.menuInvalidated = true;
    }

    @Override
    public void setupList() {
        // The adapter starts with no cursor, and the initial loader delivers the first rows.
        setListAdapter(adapter = createAdapter());
        initLoader(getLoaderArgs());
    }

    /**
     * The arguments are captured at construction. Later changes take effect only through
     * restartLoader, which is what reload calls.
     */
    public static final class StudentListLoader extends CursorLoader {

        private final Context context;
        private final String query;
        private final String filter;
        private final long classId;
        private final int itemId;
        private final long publisherId;
        private boolean groupBy;

        /**
         * All arguments are fixed when the loader is built. Bundle keys that are missing read as
         * 0, false or null.
         */
        public StudentListLoader(Context context, Bundle args) {
            super(context);
            this.context = context;
            query = args.getString(KEY_QUERY);
            filter = args.getString(KEY_FILTER);
            classId = args.getLong(KEY_CLASS_ID);
            itemId = args.getInt(ItemKey);
            publisherId = args.getLong("idPublisher");
            groupBy = args.getBoolean("GroupBy");
        }

        @Override
        public Cursor loadInBackground() {
            final ScheduleDatabase db = new ScheduleDatabase(context, true);
            Cursor result;

            try {
                db.open();

                if (publisherId != 0L)
                    result = db.queryByPublisher(publisherId);
                else
                    result = db.queryStudents(filter, query, classId, itemId, groupBy);

                if (result == null)
                    return null;

                // The grouped result is wrapped without calling getCount here. In the flat case,
                // getCount runs the lazy SQLite query on this background thread before the
                // database is closed.
                if (isGrouped(groupBy))
                    return new ListFragmentBase.SectionCursor(result);
                else
                    result.getCount(); // Trigger loading
            } finally {
                // Also runs on the null return above.
                db.close();
            }

            return result;
        }
    }
}
