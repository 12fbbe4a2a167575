package export;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;

import java.io.File;

import report.CellCallback;
import report.ColumnLayout;
import report.TableBuilder;

/**
 * Spreadsheet export: writes a cursor as a sheet through a {@link ColumnLayout}, saves workbooks
 * as .xlsx files and hands files on as the user chose ({@link ExportCallback}).
 */
public class ExportFileHelper {

    protected ExportFileHelper() {
    }

    /** What is done with an exported file. */
    public enum ExportCallback {
        /** Saved in the export folder. */
        Export,
        /** Handed to another app through the share chooser. */
        Share,
        /** Sent by e-mail. */
        Send
    }

    /** State of the request for the export folder or storage permission. */
    public enum ExportStatus { None, Asked, Granted }

    /** An output folder or a template / target file. */
    public static class ExportSession {
        protected final File location;
        protected Uri uri;

        public ExportSession(File location) {
            this.location = location;
        }

        public File getLocation() {
            return location;
        }

        /** Uri of the last file written by this session. */
        public Uri getUri() {
            return uri;
        }

        public void setUri(Uri uri) {
            this.uri = uri;
        }

        public boolean canStart(Activity activity, ExportCallback callback) {
            // SKELETON
            return true;
        }

        public boolean canStartWith(Activity activity, ExportCallback callback) {
            return canStart(activity, callback);
        }

        public boolean checkStorage(Activity activity, ExportCallback callback) {
            return canStart(activity, callback);
        }

        public boolean startExport(Activity activity, ExportCallback callback) {
            return canStart(activity, callback);
        }

        public boolean isReady(Activity activity, ExportCallback callback) {
            return canStart(activity, callback);
        }

        public boolean checkWritable(Activity activity, boolean ask) {
            // SKELETON
            return true;
        }

        public boolean fillTable(Activity activity, TableBuilder builder) {
            // SKELETON
            return false;
        }

        public Uri exportTable(Activity activity, TableBuilder builder, String name) {
            // SKELETON
            return null;
        }

        public Uri buildUri(Activity activity, TableBuilder builder, String title) {
            return exportTable(activity, builder, title);
        }

        public Uri writeFile(Activity activity, TableBuilder builder, String fileName, String subtitle) {
            return exportTable(activity, builder, fileName);
        }
    }

    /** The file an import is read from; the same as an {@link ExportSession}. */
    public static class ImportTarget extends ExportSession {
        public ImportTarget(File location) {
            super(location);
        }
    }

    // ---- sessions ----

    public static ExportSession openSession(Activity activity) {
        // SKELETON
        return new ExportSession(activity.getFilesDir());
    }

    public static ImportTarget getImportTarget(Activity activity) {
        // SKELETON
        return new ImportTarget(activity.getFilesDir());
    }

    public static ExportStatus getStatus(Activity activity) {
        // SKELETON
        return ExportStatus.None;
    }

    public static boolean isImportIntent(Intent intent) {
        // SKELETON
        return false;
    }

    public static ExportCallback callbackKey(ExportCallback callback) {
        return callback;
    }

    public static ExportCallback toExportCallback(ExportCallback callback) {
        return callback;
    }

    public static ExportCallback getFileType(ExportCallback callback) {
        return callback;
    }

    public static int getRequestCode(ExportCallback callback) {
        return 700 + callback.ordinal();
    }

    public static void closeCursor(Cursor cursor) {
        if (cursor != null && !cursor.isClosed()) {
            cursor.close();
        }
    }

    // ---- sheets ----

    public static void fillSheet(Activity activity, TableBuilder.Sheet sheet, Cursor cursor, ColumnLayout layout,
                                 CellCallback callback) {
        // SKELETON
    }

    public static void writeRows(Activity activity, TableBuilder.TableModel sheet, Cursor cursor, ColumnLayout layout,
                                 CellCallback callback) {
        fillSheet(activity, sheet, cursor, layout, callback);
    }

    public static void writeSheet(Activity activity, TableBuilder.TableModel sheet, Cursor cursor, ColumnLayout layout,
                                  CellCallback callback) {
        fillSheet(activity, sheet, cursor, layout, callback);
    }

    public static void writeSheet(ExportCallback callback, Cursor cursor, ColumnLayout layout, String sheetName,
                                  CellCallback cellCallback, Activity activity, String fileName, String subtitle,
                                  Object settings, int iconRes, Object extra, Object defaults) {
        // SKELETON
    }

    public static void exportTable(ExportCallback callback, Cursor cursor, ColumnLayout layout, String sheetName,
                                   CellCallback cellCallback, Activity activity, String fileName, String subtitle,
                                   Object settings, int iconRes, Object extra, Object defaults) {
        writeSheet(callback, cursor, layout, sheetName, cellCallback, activity, fileName, subtitle, settings, iconRes,
                extra, defaults);
    }

    public static void exportTableWithCallback(ExportCallback callback, Cursor cursor, ColumnLayout layout,
                                               String sheetName, CellCallback cellCallback, Activity activity,
                                               String fileName, String subtitle, Object settings, int iconRes,
                                               Object extra, Object defaults) {
        writeSheet(callback, cursor, layout, sheetName, cellCallback, activity, fileName, subtitle, settings, iconRes,
                extra, defaults);
    }

    public static void exportTable(ExportCallback callback, Cursor cursor, ColumnLayout layout, Activity activity,
                                   String title, String fileName, int exportId, int iconRes, Object extra,
                                   Object defaults) {
        writeSheet(callback, cursor, layout, title, null, activity, fileName, title, exportId, iconRes, extra,
                defaults);
    }

    public static void export(ExportCallback callback, Cursor cursor, ColumnLayout layout, String sheetName, Object extra1,
                              Activity activity, String title, String subtitle, Object settings, int iconRes,
                              Object extra, Object defaults) {
        // SKELETON
    }

    // ---- delivering files ----

    public static void exportFile(ExportCallback callback, Uri uri, Activity activity, String subject, String title,
                                  int exportType, int iconRes, Object extra, Object settings) {
        // SKELETON
    }

    public static void shareFile(ExportCallback callback, Uri uri, Activity activity, String subject, String body,
                                 String title, int iconRes, Object extra, Object settings) {
        // SKELETON
    }

    public static void shareExcelFile(ExportCallback callback, Uri uri, Activity activity, String subject,
                                      String body, String title, int iconRes, Object extra, Object settings) {
        shareFile(callback, uri, activity, subject, body, title, iconRes, extra, settings);
    }

    public static void sharePdfFile(ExportCallback callback, Uri uri, Activity activity, String subject,
                                    String body, String title, int iconRes, Object extra, Object settings) {
        shareFile(callback, uri, activity, subject, body, title, iconRes, extra, settings);
    }

    public static void shareS89x1Pdf(ExportCallback callback, Uri uri, Activity activity, String subject,
                                     String body, String title, String fileName, int iconRes, Object extra,
                                     Object settings, String[] recipients) {
        // SKELETON
    }

    static Context appContext(Context c) {
        return c.getApplicationContext() == null ? c : c.getApplicationContext();
    }
}
