package com.service.meetingschedule.preferences;

import android.app.Activity;
import android.content.ContentValues;
import android.net.Uri;

import com.service.common.preferences.ImportPreferenceBase;
import com.service.meetingschedule.GroupActivityHelper;
import com.service.meetingschedule.R;
import com.service.meetingschedule.ScheduleDatabase;

import java.util.Arrays;
import java.util.List;

import export.ExportFileHelper;
import export.ExportFileHelper.ExportSession;
import report.TableBuilder;

/**
 * Import of the app's own "ready to import" workbooks: the sheets it can read back, the listener
 * that stores the rows of a chosen sheet, and the sending of such a workbook.
 */
public class ImportPreference extends ImportPreferenceBase {

    /** Sheets an import file can hold, as the list exports name them. */
    static final List<String> SHEETS = Arrays.asList("IMPORT_STUDENTS_MS", "IMPORT_BROTHERS_MS",
            "IMPORT_PUBLISHERS_MS", "IMPORT_ABSENCES_MS", "IMPORT_SCHEDULE_WEEKEND_MS");

    /** Columns of the people sheets that are stored back into students. */
    static final List<String> PERSON_COLUMNS = Arrays.asList("FirstName", "LastName", "SexMF", "Status",
            "Disabled", "Pioneer", "Transport", "BibleReading", "Assistant", "InitialCall", "ReturnVisits",
            "BibleStudy", "Explaining", "Talk", "Frequency", "Prayers", "ChairmanLAMM", "Treasures", "Gems",
            "discussion", "Counselor", "Living", "CongregationBS", "ReaderBS", "Chairman", "ReaderW",
            "FieldServiceMeeting", "PublicWitnessing", "PublicMetropolitan", "PhoneMobile", "Email", "Notes");

    /**
     * Stores the rows of an imported sheet. A people sheet's first row names the columns; a row
     * updates the person with its _id, or the person of the same first and last name, and adds a
     * new person otherwise. Columns the students table does not have are skipped.
     */
    public static class ImportListener {
        private final Activity activity;

        ImportListener(Activity activity) {
            this.activity = activity;
        }

        /** Imports rows (header first) of sheet; returns how many rows were stored. */
        public int onImport(String sheet, List<String[]> rows) {
            if (rows == null || rows.size() < 2 || "IMPORT_ABSENCES_MS".equals(sheet)
                    || "IMPORT_SCHEDULE_WEEKEND_MS".equals(sheet) || !SHEETS.contains(sheet)) {
                return 0;
            }
            String[] header = rows.get(0);
            ScheduleDatabase db = new ScheduleDatabase(activity, false);
            int stored = 0;
            try {
                db.open();
                for (int r = 1; r < rows.size(); r++) {
                    ContentValues values = personValues(header, rows.get(r));
                    if (values.size() == 0) {
                        continue;
                    }
                    long id = findPerson(db, header, rows.get(r), values);
                    if (GroupActivityHelper.saveRow(db, "students", id, values) != -1L) {
                        stored++;
                    }
                }
            } finally {
                db.close();
            }
            return stored;
        }

        private static long findPerson(ScheduleDatabase db, String[] header, String[] row, ContentValues values) {
            int idColumn = Arrays.asList(header).indexOf("_id");
            if (idColumn >= 0 && idColumn < row.length && row[idColumn] != null && row[idColumn].matches("\\d+")) {
                return Long.parseLong(row[idColumn]);
            }
            android.database.Cursor cursor = GroupActivityHelper.query(db,
                    "SELECT _id FROM students WHERE IFNULL(FirstName,'') = ? AND IFNULL(LastName,'') = ?",
                    String.valueOf(values.getAsString("FirstName") == null ? "" : values.getAsString("FirstName")),
                    String.valueOf(values.getAsString("LastName") == null ? "" : values.getAsString("LastName")));
            try {
                return cursor.moveToFirst() ? cursor.getLong(0) : 0L;
            } finally {
                cursor.close();
            }
        }
    }

    /** Values of the person columns of a sheet row. */
    static ContentValues personValues(String[] header, String[] row) {
        ContentValues values = new ContentValues();
        for (int c = 0; c < header.length && c < row.length; c++) {
            if (PERSON_COLUMNS.contains(header[c]) && row[c] != null) {
                values.put(header[c], row[c].trim());
            }
        }
        return values;
    }

    public static ImportListener GetImportListenerBase(Activity activity) {
        return new ImportListener(activity);
    }

    public static List<String> getItemsToImportBase() {
        return SHEETS;
    }

    /**
     * Writes the workbook to the file fileName of target and hands it on by callback, titled
     * listName and described by description.
     */
    public static void sendReadyToImport(ExportFileHelper.ExportCallback callback, Activity activity,
                                         TableBuilder workbook, ExportSession target, String fileName,
                                         String listName, String description, long entityId) {
        Uri uri = target.writeFile(activity, workbook, fileName, description);
        if (uri != null) {
            ExportFileHelper.shareFile(callback, uri, activity, listName, description, fileName,
                    R.drawable.ic_launcher, null, GroupActivityHelper.getDefaultSettings(activity));
        }
    }
}
