/*
 * Builds the S-89 export settings screen in code and offers static readers for the same keys in
 * the default SharedPreferences. Either constructor adds two checkboxes and seven text fields to
 * the screen. The readers return the flags, or wrap the stored template files and output folders
 * in an ExportSession. A blank template path gives a null file, while a blank folder path falls
 * back to S89/pdf or S89/excel under the app's files. The screen defaults match the reader
 * fallbacks, so a value the user never saved reads the same as the one shown.
 */
package com.service.meetingschedule.preferences;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.preference.PreferenceGroup;
import android.preference.PreferenceManager;
import android.text.InputType;

import com.service.common.preferences.PreferenceBase;
import com.service.meetingschedule.R;

import java.io.File;

import export.ExportFileHelper.ExportSession;

/**
 * S-89 export settings: whether the slips are made as PDF (one slip, four slips a page), the PDF
 * form templates (without one, the PDF filler's plain form is used), the Excel template, the
 * folders the slips are written to, and the text sizes.
 */
public class ExportPreference extends PreferenceBase {

    /**
     * These keys link the screen fields to the static readers. Renaming one leaves values already
     * saved under the old key unread.
     */
    static final String KEY_S89X1_ENABLED = "prefExportS89x1Enabled";
    static final String KEY_S89X4_ENABLED = "prefExportS89x4Enabled";
    static final String KEY_S89X1_FILE = "prefExportS89x1File";
    static final String KEY_S89X4_FILE = "prefExportS89x4File";
    static final String KEY_S89X4_EXCEL_FILE = "prefExportS89x4ExcelFile";
    static final String KEY_EXCEL_FOLDER = "prefExportS89ExcelFolder";
    static final String KEY_PDF_FOLDER = "prefExportS89PdfFolder";
    static final String KEY_SIZE_REPORTS = "prefExportS89ConfSizeReports";
    static final String KEY_SIZE_OTHER = "prefExportS89ConfSizeOther";

    public ExportPreference(PreferenceFragment fragment) {
        super(fragment);
        build(PreferenceScreens.of(fragment));
    }

    public ExportPreference(PreferenceActivity activity) {
        super(activity);
        build(PreferenceScreens.of(activity));
    }

    /**
     * The order of these calls is the order the fields appear on the screen.
     */
    private void build(PreferenceGroup screen) {
        Context context = screen.getContext();
        addCheck(screen, KEY_S89X1_ENABLED, R.string.pref_s89x1_enabled);
        addCheck(screen, KEY_S89X4_ENABLED, R.string.pref_s89x4_enabled);
        // Template paths get no default, so nothing is stored until the user types one, and
        // getFile returns null until then.
        addText(screen, KEY_S89X1_FILE, R.string.pref_s89x1_file, null, InputType.TYPE_CLASS_TEXT);
        addText(screen, KEY_S89X4_FILE, R.string.pref_s89x4_file, null, InputType.TYPE_CLASS_TEXT);
        addText(screen, KEY_S89X4_EXCEL_FILE, R.string.pref_s89x4_excel_file, null, InputType.TYPE_CLASS_TEXT);
        // The folder default comes from defaultFolder, so the editor shows the same path that
        // folder() falls back to.
        addText(screen, KEY_PDF_FOLDER, R.string.pref_s89_pdf_folder,
                defaultFolder(context, "pdf").getPath(), InputType.TYPE_CLASS_TEXT);
        addText(screen, KEY_EXCEL_FOLDER, R.string.pref_s89_excel_folder,
                defaultFolder(context, "excel").getPath(), InputType.TYPE_CLASS_TEXT);
        // The number input type only changes the keyboard; EditTextPreference still stores the
        // value as a string.
        addText(screen, KEY_SIZE_REPORTS, R.string.pref_s89_size_reports,
                context.getString(R.string.default_export_s89x1_size_reports), InputType.TYPE_CLASS_NUMBER);
        addText(screen, KEY_SIZE_OTHER, R.string.pref_s89_size_other,
                context.getString(R.string.default_export_s89x1_size_other), InputType.TYPE_CLASS_NUMBER);
    }

    private static void addCheck(PreferenceGroup screen, String key, int titleRes) {
        CheckBoxPreference check = new CheckBoxPreference(screen.getContext());
        check.setKey(key);
        check.setTitle(titleRes);
        // Defaulting to true matches the fallback of GetS89x1Enabled and GetS89x4Enabled.
        check.setDefaultValue(true);
        screen.addPreference(check);
    }

    private static void addText(PreferenceGroup screen, String key, int titleRes, String defaultValue, int inputType) {
        EditTextPreference text = new EditTextPreference(screen.getContext());
        text.setKey(key);
        text.setTitle(titleRes);
        text.setDialogTitle(titleRes);
        // A null default is skipped rather than set, so the template fields start with no stored
        // value.
        if (defaultValue != null) {
            text.setDefaultValue(defaultValue);
        }
        text.getEditText().setInputType(inputType);
        text.setOnPreferenceChangeListener(PreferenceScreens.SHOW_VALUE);
        screen.addPreference(text);
    }

    private static SharedPreferences prefs(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    /** The file set under key, or null. */
    static File getFile(Context context, String key) {
        String path = prefs(context).getString(key, "");
        // Blank or whitespace-only text counts as unset. For example, "   " gives null, and "
        // /a/b.pdf " gives /a/b.pdf.
        return path == null || path.trim().length() == 0 ? null : new File(path.trim());
    }

    /** Folder the slips go to when none is set: S89/<kind> in the app's files. */
    static File defaultFolder(Context context, String kind) {
        // getExternalFilesDir returns null when external storage is unavailable, so the internal
        // files dir is used instead. The result is then <base>/S89/<kind>.
        File base = context.getExternalFilesDir(null);
        if (base == null) {
            base = context.getFilesDir();
        }
        return new File(new File(base, "S89"), kind);
    }

    private static ExportSession folder(Context context, String key, String kind) {
        String path = prefs(context).getString(key, "");
        // Unlike getFile, an unset folder never becomes null. It falls back to defaultFolder, so
        // the session always gets a folder.
        File folder = path == null || path.trim().length() == 0 ? defaultFolder(context, kind) : new File(path.trim());
        return new ExportSession(folder);
    }

    public static boolean GetS89x1Enabled(Context context) {
        return prefs(context).getBoolean(KEY_S89X1_ENABLED, true);
    }

    public static boolean GetS89x4Enabled(Context context) {
        return prefs(context).getBoolean(KEY_S89X4_ENABLED, true);
    }

    public static ExportSession GetS89x1File(Context context) {
        // The session wraps a null file when no template path has been set.
        return new ExportSession(getFile(context, KEY_S89X1_FILE));
    }

    public static ExportSession GetS89x4File(Context context) {
        return new ExportSession(getFile(context, KEY_S89X4_FILE));
    }

    /** The Excel template of four slips a page; without one set, the session has no file. */
    public static ExportSession GetFileS89x4Excel(Activity activity, int requestCode) {
        return new ExportSession(getFile(activity, KEY_S89X4_EXCEL_FILE));
    }

    public static ExportSession GetExportS89ExcelFolder(Context context) {
        return folder(context, KEY_EXCEL_FOLDER, "excel");
    }

    public static ExportSession GetExportS89PdfFolder(Context context) {
        return folder(context, KEY_PDF_FOLDER, "pdf");
    }
}
