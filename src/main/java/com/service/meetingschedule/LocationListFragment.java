/*
 * Lists, searches and exports locations. initialize or updateQuery set the sort, grouping and
 * group filter. setupList builds an adapter, with group headers when grouped, and starts the
 * loader, whose background query is queryLocations. The same static query feeds exportLocations,
 * which writes a CSV or vCard file on a new thread through writeCsv or writeCards and hands it to
 * ExportFileHelper; DetailPane calls it to share one location. sortMode, groupBy and
 * groupSelection survive recreation through saveState and readState.
 */
package com.service.meetingschedule;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import data.FilterableCursorAdapter.SuggestionAdapter;
import data.ListAdapterBase;
import export.ExportFileHelper;
import lists.BaseListFragment.ListFragmentBase;
import utils.ErrorLogger;

/**
 * The list of LocationListActivity: the locations (table locations) whose name, street or city holds
 * the search text, of the selected group when one is selected, grouped under their group when
 * asked. It exports them, or the checked ones, as CSV text or as vCards.
 */
public class LocationListFragment extends ListFragmentBase {
    /**
     * Sets the CSV column order and must agree with the header line written in writeCsv.
     */
    private static final String[] COLUMNS = {"Name", "Street", "City", "Notes"};

    private int sortMode;
    private boolean groupBy;
    /**
     * The group id as text, bound to "idGroup=?"; null lists every group.
     */
    private String groupSelection;

    public void initialize(String sortQuery, int sortMode, String sortColumn, boolean groupBy, long idGroup,
            boolean multiSelection) {
        this.sortOrder = sortQuery;
        this.sortMode = sortMode;
        this.sortColumn = sortColumn;
        this.groupBy = groupBy;
        // An id of 0 or less means no group filter.
        this.groupSelection = idGroup > 0 ? String.valueOf(idGroup) : null;
        this.selectionEnabled = multiSelection;
    }

    public void updateQuery(String sortQuery, int sortMode, String sortColumn, Object groupSelection, boolean groupBy) {
        // The header layout is fixed when the adapter is built, so the list is rebuilt only when
        // grouping changes.
        boolean layoutChanged = this.groupBy != groupBy;
        initialize(sortQuery, sortMode, sortColumn, groupBy, 0, selectionEnabled);
        // initialize was given 0, so the group now comes from the argument's text; null means all
        // groups.
        this.groupSelection = groupSelection == null ? null : groupSelection.toString();
        if (layoutChanged) {
            setupList();
        }
        reload();
    }

    public void filter(String text) {
        // A null search becomes the empty string before it reaches the query.
        setSearchText(text == null ? "" : text);
    }

    public void reload() {
        // While the fragment is not added, no loader is restarted.
        if (isAdded()) {
            restartLoader(false, getLoaderArgs());
        }
    }

    public void clearAll() {
        selectNone();
    }

    public int getTotalCount() {
        return getItemCount();
    }

    /** The data of a group header that was clicked (its onClick is the activity's HeaderClickHandler): its "idGroup". */
    public Bundle getHeaderData(View header) {
        // The tag is the Bundle that the view binder put on the group column.
        return (Bundle) header.getTag();
    }

    @Override
    public void saveState(Bundle outState) {
        // The keys here must match those read in readState.
        outState.putInt("SortMode", sortMode);
        outState.putBoolean("GroupBy", groupBy);
        outState.putString("GroupSelection", groupSelection);
    }

    @Override
    public void readState(Bundle savedState) {
        sortMode = savedState.getInt("SortMode");
        groupBy = savedState.getBoolean("GroupBy");
        groupSelection = savedState.getString("GroupSelection");
    }

    @Override
    public void setupList() {
        // "Name", "Address" and "idGroup" map to text1, text2 and the group view; the header
        // layout is passed only when grouped, and 0 otherwise.
        ListAdapterBase adapter = new ListAdapterBase(context, android.R.layout.simple_list_item_2,
                groupBy ? R.layout.location_group_header : 0, null, Arrays.asList("Name", "Address", "idGroup"),
                Arrays.asList(android.R.id.text1, android.R.id.text2, R.id.column_group), 0, null);
        adapter.setViewBinder(new ListAdapterBase.ViewBinder() {
            @Override
            public boolean setViewValue(View view, Cursor cursor, int column) {
                // Only the group column is bound here; returning false leaves the other views to
                // the adapter's default binding.
                if (view.getId() != R.id.column_group) {
                    return false;
                }
                long idGroup = cursor.getLong(column);
                Bundle data = new Bundle();
                data.putLong("idGroup", idGroup);
                // getHeaderData reads this Bundle back when a header is clicked.
                view.setTag(data);
                ((TextView) view).setText(groupName(context, idGroup));
                return true;
            }
        });
        setListAdapter(adapter);
        initLoader(getLoaderArgs());
    }

    /** The name of the location groups the list activity offers (1 and 2); others have none. */
    static String groupName(Context context, long idGroup) {
        // For example 1 gives the select_internal_title text, 2 the select_external_title text,
        // and 3 the empty string.
        return idGroup == 1 ? context.getString(R.string.select_internal_title)
                : idGroup == 2 ? context.getString(R.string.select_external_title) : "";
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        final String search = args.getString(KEY_FILTER);
        final String order = args.getString(SORT_KEY);
        final String group = args.getString("GroupSelection");
        final boolean grouped = args.getBoolean("GroupBy");
        return new CursorLoader(context) {
            @Override
            public Cursor loadInBackground() {
                ScheduleDatabase db = new ScheduleDatabase(getContext(), true);
                try {
                    db.open();
                    Cursor cursor = queryLocations(db, search, group, null, grouped, order);
                    // getCount makes the query run here, on the loader's background thread, rather
                    // than when the list first reads rows.
                    cursor.getCount();
                    return cursor;
                } finally {
                    db.close();
                }
            }
        };
    }

    /** Locations with the search text, of the group (all when null) or of the listed ids (when given). */
    static Cursor queryLocations(ScheduleDatabase db, String search, String group, String idsCsv, boolean grouped,
            String order) {
        List<String> args = new ArrayList<>();
        // One pattern is bound three times, once per column; IFNULL lets a NULL column act as an
        // empty string instead of turning the comparison into NULL.
        String like = ScheduleDatabase.like(search);
        args.add(like);
        args.add(like);
        args.add(like);
        StringBuilder where = new StringBuilder("(IFNULL(Name,'') LIKE ? OR IFNULL(Street,'') LIKE ? OR IFNULL(City,'') LIKE ?)");
        if (group != null) {
            where.append(" AND idGroup=?");
            args.add(group);
        }
        // A blank id list is ignored; inList appends its values to args after the search and group
        // values, matching the order of the placeholders.
        if (idsCsv != null && !idsCsv.trim().isEmpty()) {
            where.append(" AND _id IN (").append(ScheduleDatabase.inList(idsCsv, args)).append(")");
        }
        // Grouping puts idGroup first, with NULL read as 0, so ungrouped rows come before group 1;
        // for example grouped with no order gives "IFNULL(idGroup,0), Name".
        String orderBy = (grouped ? "IFNULL(idGroup,0), " : "") + (order == null || order.isEmpty() ? "Name" : order);
        // Address is street and city joined by a space and trimmed, so a row with only a city
        // shows just the city.
        return db.query("SELECT _id, Name, Street, City, idGroup, Notes, TRIM(IFNULL(Street,'')||' '||IFNULL(City,''))"
                + " AS Address FROM locations WHERE " + where + " ORDER BY " + orderBy, args.toArray(new String[0]));
    }

    /** The locations of the group (all when null), or the checked ones (idsCsv), as CSV text. */
    public void exportItems(ExportFileHelper.ExportCallback callback, Object groupSelection, String idsCsv) {
        // The group comes from the argument here, whereas exportCards uses the list's own
        // selection.
        export(callback, groupSelection == null ? null : groupSelection.toString(), idsCsv, false);
    }

    /** The listed locations, or the checked ones (idsCsv), as vCards. */
    public void exportCards(ExportFileHelper.ExportCallback callback, String idsCsv) {
        export(callback, groupSelection, idsCsv, true);
    }

    private void export(ExportFileHelper.ExportCallback callback, String group, String idsCsv, boolean cards) {
        // Passing the inherited filter and sortOrder makes the export match the list's search and
        // order.
        exportLocations(getActivity(), callback, filter, group, idsCsv, cards, sortOrder);
    }

    /** Writes the locations as CSV text or vCards in the export folder and hands the file on. */
    static void exportLocations(final Activity activity, final ExportFileHelper.ExportCallback callback,
            final String search, final String group, final String idsCsv, final boolean cards, final String order) {
        // The work runs on a new thread; any exception is logged rather than thrown to the caller.
        new Thread(new Runnable() {
            @Override
            public void run() {
                ScheduleDatabase db = new ScheduleDatabase(activity, true);
                try {
                    db.open();
                    // Grouping is not applied, so the file is in plain sort order.
                    Cursor cursor = queryLocations(db, search, group, idsCsv, false, order);
                    File folder = ExportFileHelper.getExportFolder(activity);
                    folder.mkdirs();
                    String title = activity.getString(R.string.title_location);
                    // The file name is fixed per type, so a new export replaces the previous file
                    // of that type.
                    File file = new File(folder, ExportFileHelper.safeFileName(title) + (cards ? ".vcf" : ".csv"));
                    // The writer closes before the file is delivered, and the cursor is closed
                    // even when writing fails.
                    try (Writer out = new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8)) {
                        if (cards) {
                            writeCards(cursor, out);
                        } else {
                            writeCsv(cursor, out);
                        }
                    } finally {
                        cursor.close();
                    }
                    // The MIME type follows the chosen format.
                    ExportFileHelper.deliverFile(callback, Uri.fromFile(file), activity, title, title,
                            cards ? "text/x-vcard" : "text/csv");
                } catch (Exception e) {
                    ErrorLogger.logException(e, activity);
                } finally {
                    db.close();
                }
            }
        }).start();
    }

    static void writeCsv(Cursor cursor, Writer out) throws java.io.IOException {
        // Lines end in CRLF, and the header lists the COLUMNS in their order.
        out.write("Name,Street,City,Notes\r\n");
        while (cursor.moveToNext()) {
            for (int i = 0; i < COLUMNS.length; i++) {
                String value = cursor.getString(cursor.getColumnIndexOrThrow(COLUMNS[i]));
                // Every value is quoted, with inner quotes doubled and NULL written as empty; He
                // said "hi" becomes "He said ""hi""".
                out.write((i > 0 ? "," : "") + "\"" + (value == null ? "" : value.replace("\"", "\"\"")) + "\"");
            }
            out.write("\r\n");
        }
    }

    static void writeCards(Cursor cursor, Writer out) throws java.io.IOException {
        while (cursor.moveToNext()) {
            // Each row becomes one vCard 3.0 block with CRLF line ends.
            out.write("BEGIN:VCARD\r\nVERSION:3.0\r\n");
            out.write("FN:" + card(cursor, "Name") + "\r\n");
            // In ADR the street is the third component and the city the fourth, with the others
            // left empty.
            out.write("ADR:;;" + card(cursor, "Street") + ";" + card(cursor, "City") + ";;;\r\n");
            // NOTE is skipped only for NULL; an empty note still writes an empty NOTE line.
            if (cursor.getString(cursor.getColumnIndexOrThrow("Notes")) != null) {
                out.write("NOTE:" + card(cursor, "Notes") + "\r\n");
            }
            out.write("END:VCARD\r\n");
        }
    }

    /** A vCard text value: backslash, comma, semicolon and line breaks escaped. */
    private static String card(Cursor cursor, String column) {
        String value = cursor.getString(cursor.getColumnIndexOrThrow(column));
        // Backslashes are escaped first so that the ones added for the other characters are not
        // doubled: a;b becomes a\;b.
        return value == null ? "" : value.replace("\\", "\\\\").replace(",", "\\,").replace(";", "\\;").replace("\n", "\\n");
    }

    /** Suggestions of locations by name, for a location field; the caller sets the query. */
    public static SuggestionAdapter createLocationAdapter(Context context) {
        // Dropdown rows show only the Name column.
        return new ListAdapterBase(context, android.R.layout.simple_dropdown_item_1line, null,
                Arrays.asList("Name"), Arrays.asList(android.R.id.text1));
    }
}
