package export;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.preference.PreferenceManager;

import androidx.core.content.FileProvider;

import com.service.meetingschedule.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import report.CellCallback;
import report.ColumnLayout;
import report.TableBuilder;
import utils.ErrorLogger;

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

    /** Preference holding the path of the export folder. */
    public static final String PREF_EXPORT_FOLDER = "ExportFolder";
    public static final String MIME_XLSX = "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet";
    public static final String MIME_XLS = "application/vnd.ms-excel";
    public static final String MIME_PDF = "application/pdf";

    /** An output folder, or a file (a template or a file to read). */
    public static class ExportSession {
        protected final File location;
        protected Uri uri;

        public ExportSession(File location) {
            this.location = location;
        }

        public File getLocation() {
            return location;
        }

        /** The folder files are written to: the location, or the folder of a location file. */
        public File getFolder() {
            return location.isFile() ? location.getParentFile() : location;
        }

        /** A file named {@code name} (made safe) with {@code extension} in the folder. */
        public File fileFor(String name, String extension) {
            return new File(getFolder(), safeFileName(name) + extension);
        }

        /** Uri of the last file written by this session. */
        public Uri getUri() {
            return uri;
        }

        public void setUri(Uri uri) {
            this.uri = uri;
        }

        /** The folder exists (it is made if missing) and can be written; tells the user if not. */
        public boolean canStart(Activity activity, ExportCallback callback) {
            File folder = getFolder();
            if (folder != null && (folder.isDirectory() || folder.mkdirs()) && folder.canWrite()) {
                return true;
            }
            ErrorLogger.showMessage(activity, R.string.helper_export_folder_missing);
            return false;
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

        /** The location file exists and can be written; if not and {@code ask}, tells the user. */
        public boolean checkWritable(Activity activity, boolean ask) {
            if (location != null && location.isFile() && location.canWrite()) {
                return true;
            }
            if (ask) {
                ErrorLogger.showMessage(activity, R.string.helper_template_missing);
            }
            return false;
        }

        /** Reads the location file (an .xlsx template) into the empty builder. */
        public boolean fillTable(Activity activity, TableBuilder builder) {
            if (!location.isFile()) {
                return false;
            }
            try (InputStream in = new FileInputStream(location)) {
                builder.load(in);
                return builder.getSheetCount() > 0;
            } catch (IOException | RuntimeException e) {
                ErrorLogger.logError(e, activity);
                return false;
            }
        }

        /** Writes the workbook as {@code name}.xlsx in the folder; its Uri, or null on failure. */
        public Uri exportTable(Activity activity, TableBuilder builder, String name) {
            File file = fileFor(name, ".xlsx");
            File folder = file.getParentFile();
            if (folder != null && !folder.isDirectory()) {
                folder.mkdirs();
            }
            try (OutputStream out = new FileOutputStream(file)) {
                builder.write(out);
            } catch (IOException | RuntimeException e) {
                ErrorLogger.logException(e, activity);
                return null;
            }
            uri = Uri.fromFile(file);
            return uri;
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

    /** The export folder: the one saved in the preferences, else the app's own export folder. */
    public static File getExportFolder(Context context) {
        String path = PreferenceManager.getDefaultSharedPreferences(context).getString(PREF_EXPORT_FOLDER, null);
        if (path != null && !path.isEmpty()) {
            return new File(path);
        }
        File external = context.getExternalFilesDir("Export");
        return external != null ? external : new File(context.getFilesDir(), "Export");
    }

    public static ExportSession openSession(Activity activity) {
        return new ExportSession(getExportFolder(activity));
    }

    public static ImportTarget getImportTarget(Activity activity) {
        return new ImportTarget(getExportFolder(activity));
    }

    /** Granted when the export folder can be written; no request is ever pending (Asked). */
    public static ExportStatus getStatus(Activity activity) {
        File folder = getExportFolder(activity);
        return (folder.isDirectory() || folder.mkdirs()) && folder.canWrite() ? ExportStatus.Granted : ExportStatus.None;
    }

    /** Whether the intent opens or sends a spreadsheet file (a file to import). */
    public static boolean isImportIntent(Intent intent) {
        if (intent == null || !(Intent.ACTION_VIEW.equals(intent.getAction()) || Intent.ACTION_SEND.equals(intent.getAction()))) {
            return false;
        }
        String type = intent.getType();
        if (MIME_XLSX.equals(type) || MIME_XLS.equals(type)) {
            return true;
        }
        Uri uri = intent.getData();
        if (uri == null) {
            uri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
        }
        String path = uri == null ? null : uri.getLastPathSegment();
        return path != null && (path.toLowerCase().endsWith(".xlsx") || path.toLowerCase().endsWith(".xls"));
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

    /**
     * Writes the cursor into the sheet, from the sheet's next row: a header row of the layout's
     * titles, then one row per record, through the callback's hooks (see {@link CellCallback}).
     */
    public static void fillSheet(Activity activity, TableBuilder.Sheet sheet, Cursor cursor, ColumnLayout layout,
                                 CellCallback callback) {
        layout.writeTo(sheet, cursor, callback);
    }

    public static void writeRows(Activity activity, TableBuilder.TableModel sheet, Cursor cursor, ColumnLayout layout,
                                 CellCallback callback) {
        fillSheet(activity, sheet, cursor, layout, callback);
    }

    public static void writeSheet(Activity activity, TableBuilder.TableModel sheet, Cursor cursor, ColumnLayout layout,
                                  CellCallback callback) {
        fillSheet(activity, sheet, cursor, layout, callback);
    }

    /**
     * Exports the cursor as a workbook of one sheet named {@code sheetName}: the title (and
     * subtitle) rows unless the layout is for import, the layout's title line, then the table.
     * The file, named after the title (and {@code settings} when it is text), is saved in the
     * export folder and handed on as {@code callback} says. Runs on a worker thread.
     */
    public static void writeSheet(ExportCallback callback, Cursor cursor, ColumnLayout layout, String sheetName,
                                  CellCallback cellCallback, Activity activity, String title, String subtitle,
                                  Object settings, int iconRes, Object extra, Object defaults) {
        String name = settings instanceof CharSequence && ((CharSequence) settings).length() > 0
                ? title + "_" + settings : title;
        writeFile(callback, cursor, layout, sheetName, cellCallback, activity, title, subtitle, name);
    }

    private static void writeFile(ExportCallback callback, Cursor cursor, ColumnLayout layout, String sheetName,
                                  CellCallback cellCallback, Activity activity, String title, String subtitle,
                                  String fileName) {
        TableBuilder builder = new TableBuilder();
        TableBuilder.TableModel sheet = builder.addSheet(sheetName == null ? title : sheetName);
        if (layout.isImport()) {
            sheet.setNextRow(0);
        } else {
            sheet.title(title);
            int next = 1;
            if (subtitle != null && !subtitle.isEmpty() && !subtitle.equals(title)) {
                sheet.subtitle(subtitle);
                next = 2;
            }
            if (layout.title != null && !layout.title.isEmpty()) {
                sheet.newRow(next++).text(0, layout.title);
            }
            // a layout with a header gets an empty line between the titles and the table
            sheet.setNextRow(layout.withHeader() ? next + 1 : next);
        }
        fillSheet(activity, sheet, cursor, layout, cellCallback);
        // the export is the cursor's last use
        closeCursor(cursor);
        Uri uri = openSession(activity).exportTable(activity, builder, fileName);
        if (uri != null) {
            deliver(callback, uri, activity, title, subtitle, title, MIME_XLSX, null);
        }
    }

    public static void exportTable(ExportCallback callback, Cursor cursor, ColumnLayout layout, String sheetName,
                                   CellCallback cellCallback, Activity activity, String title, String subtitle,
                                   Object settings, int iconRes, Object extra, Object defaults) {
        writeSheet(callback, cursor, layout, sheetName, cellCallback, activity, title, subtitle, settings, iconRes,
                extra, defaults);
    }

    public static void exportTableWithCallback(ExportCallback callback, Cursor cursor, ColumnLayout layout,
                                               String sheetName, CellCallback cellCallback, Activity activity,
                                               String title, String subtitle, Object settings, int iconRes,
                                               Object extra, Object defaults) {
        writeSheet(callback, cursor, layout, sheetName, cellCallback, activity, title, subtitle, settings, iconRes,
                extra, defaults);
    }

    public static void exportTable(ExportCallback callback, Cursor cursor, ColumnLayout layout, Activity activity,
                                   String title, String fileName, int exportId, int iconRes, Object extra,
                                   Object defaults) {
        writeFile(callback, cursor, layout, title, null, activity, title, null, fileName);
    }

    /** The export of a column table (the schedule of a period); see {@link #writeSheet}. */
    public static void export(ExportCallback callback, Cursor cursor, ColumnLayout layout, String sheetName,
                              Object extra1, Activity activity, String title, String subtitle, Object settings,
                              int iconRes, Object extra, Object defaults) {
        writeSheet(callback, cursor, layout, sheetName, null, activity, title, subtitle, settings, iconRes, extra,
                defaults);
    }

    // ---- delivering files ----

    /** The file as another app may read it: a content Uri of the app's FileProvider (see the manifest). */
    public static Uri contentUri(Context context, File file) {
        return FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file);
    }

    /**
     * Hands a written file on: Export tells where it was saved, Share offers it to other apps,
     * Send opens an e-mail with it (to {@code recipients} when given).
     */
    static void deliver(ExportCallback callback, Uri uri, Activity activity, String subject, String body,
                        String title, String mime, String[] recipients) {
        if (uri == null) {
            return; // nothing was written; the export has told the user why
        }
        if (callback == ExportCallback.Export) {
            ErrorLogger.showLongToast(activity, activity.getString(R.string.helper_export_saved, uri.getPath()));
            return;
        }
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType(mime);
        intent.putExtra(Intent.EXTRA_STREAM, "file".equals(uri.getScheme()) ? contentUri(activity, new File(uri.getPath())) : uri);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        if (subject != null) {
            intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        }
        if (body != null) {
            intent.putExtra(Intent.EXTRA_TEXT, body);
        }
        if (callback == ExportCallback.Send && recipients != null && recipients.length > 0) {
            intent.putExtra(Intent.EXTRA_EMAIL, recipients);
        }
        final Intent chooser = Intent.createChooser(intent, title);
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    activity.startActivity(chooser);
                } catch (ActivityNotFoundException e) {
                    ErrorLogger.logException(e, activity);
                }
            }
        });
    }

    /** A written file of the given type handed on as the callback says. */
    public static void deliverFile(ExportCallback callback, Uri uri, Activity activity, String subject, String title, String mime) {
        deliver(callback, uri, activity, subject, null, title, mime, null);
    }

    public static void exportFile(ExportCallback callback, Uri uri, Activity activity, String subject, String title,
                                  int exportType, int iconRes, Object extra, Object settings) {
        deliver(callback, uri, activity, subject, null, title, MIME_XLSX, null);
    }

    public static void shareFile(ExportCallback callback, Uri uri, Activity activity, String subject, String body,
                                 String title, int iconRes, Object extra, Object settings) {
        deliver(callback, uri, activity, subject, body, title, MIME_XLSX, null);
    }

    public static void shareExcelFile(ExportCallback callback, Uri uri, Activity activity, String subject,
                                      String body, String title, int iconRes, Object extra, Object settings) {
        deliver(callback, uri, activity, subject, body, title, MIME_XLSX, null);
    }

    public static void sharePdfFile(ExportCallback callback, Uri uri, Activity activity, String subject,
                                    String body, String title, int iconRes, Object extra, Object settings) {
        deliver(callback, uri, activity, subject, body, title, MIME_PDF, null);
    }

    public static void shareS89x1Pdf(ExportCallback callback, Uri uri, Activity activity, String subject,
                                     String title, String body, String fileName, int iconRes, Object extra,
                                     Object settings, String[] recipients) {
        deliver(callback, uri, activity, subject, body, title, MIME_PDF, recipients);
    }

    /** The name made safe for a file: characters other than letters, digits, space, '-', '_' and '.' become '_'. */
    public static String safeFileName(String name) {
        String n = name == null || name.trim().isEmpty() ? "export" : name.trim();
        return n.replaceAll("[^\\p{L}\\p{N} ._-]", "_");
    }
}
