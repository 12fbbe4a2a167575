/*
 * Sets where each S-89 field goes on the Excel template. Each name in FIELDS gets a column and a
 * row setting, stored as text under "prefExportS89Excel" plus the name plus "Col" or "Row", with
 * defaults taken from DEFAULTS. GetSettingsCard reads the settings back into a SettingsCard, and
 * any value that is not a whole number falls back to its default. FIELDS, DEFAULTS and the indexes
 * used in GetSettingsCard must stay in the same order.
 */
package com.service.meetingschedule.preferences;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.EditTextPreference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.preference.PreferenceGroup;
import android.preference.PreferenceManager;
import android.text.InputType;

import com.service.common.preferences.PreferenceBase;

/**
 * Where the fields of an S-89 card sit on the Excel template: a column and a row (0-based) per
 * field, and the offset of the second card column and row (four cards per sheet).
 */
public class ExportS89ExcelPreference extends PreferenceBase {

    /**
     * Full keys look like "prefExportS89ExcelStudentCol".
     */
    static final String KEY_PREFIX = "prefExportS89Excel";
    /** Field names, and their default column and row on the template. */
    static final String[] FIELDS = {"Separator", "Student", "Assistant", "Date", "Assignment", "Hall0", "Hall1", "Hall2"};
    /**
     * Each entry pairs with FIELDS at the same index as {column, row}. For example, Student is
     * column 1, row 3, and Separator is column 6, row 16.
     */
    static final int[][] DEFAULTS = {{6, 16}, {1, 3}, {1, 4}, {1, 5}, {1, 6}, {1, 8}, {1, 9}, {1, 10}};

    /** A cell position on the sheet. */
    public static class Cell {
        public int Col;
        public int Row;

        public Cell(int col, int row) {
            Col = col;
            Row = row;
        }
    }

    /** The positions of one card's fields. */
    public static class SettingsCard {
        public Cell Separator, Student, Assistant, Date, Assignment, Hall0, Hall1, Hall2;
    }

    public ExportS89ExcelPreference(PreferenceFragment fragment) {
        super(fragment);
        build(PreferenceScreens.of(fragment));
    }

    public ExportS89ExcelPreference(PreferenceActivity activity) {
        super(activity);
        build(PreferenceScreens.of(activity));
    }

    private void build(PreferenceGroup screen) {
        Context context = screen.getContext();
        // Each of the eight names adds two fields, so the screen holds sixteen.
        for (int i = 0; i < FIELDS.length; i++) {
            addNumber(screen, context, FIELDS[i] + "Col", FIELDS[i], DEFAULTS[i][0]);
            addNumber(screen, context, FIELDS[i] + "Row", FIELDS[i], DEFAULTS[i][1]);
        }
    }

    private static void addNumber(PreferenceGroup screen, Context context, String key, String field, int value) {
        EditTextPreference number = new EditTextPreference(context);
        number.setKey(KEY_PREFIX + key);
        // The title comes from the key suffix, for example "StudentRow" gives "Student (row)".
        number.setTitle(key.endsWith("Col") ? field + " (col)" : field + " (row)");
        // The default is stored as text because EditTextPreference keeps strings, and read()
        // parses it back.
        number.setDefaultValue(String.valueOf(value));
        number.getEditText().setInputType(InputType.TYPE_CLASS_NUMBER);
        number.setOnPreferenceChangeListener(PreferenceScreens.SHOW_VALUE);
        screen.addPreference(number);
    }

    private static int read(SharedPreferences prefs, String key, int defaultValue) {
        try {
            // The value is trimmed before parsing, so " 7 " gives 7. An empty or non-numeric value
            // such as "abc" throws NumberFormatException, and the default is returned instead.
            return Integer.parseInt(prefs.getString(KEY_PREFIX + key, String.valueOf(defaultValue)).trim());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    private static Cell cell(SharedPreferences prefs, int index) {
        // The index must be valid for both FIELDS and DEFAULTS.
        return new Cell(read(prefs, FIELDS[index] + "Col", DEFAULTS[index][0]),
                read(prefs, FIELDS[index] + "Row", DEFAULTS[index][1]));
    }

    public static SettingsCard GetSettingsCard(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SettingsCard card = new SettingsCard();
        // These indexes follow FIELDS order, 0 for Separator through 7 for Hall2. Reordering
        // FIELDS without changing them would give fields the wrong cells.
        card.Separator = cell(prefs, 0);
        card.Student = cell(prefs, 1);
        card.Assistant = cell(prefs, 2);
        card.Date = cell(prefs, 3);
        card.Assignment = cell(prefs, 4);
        card.Hall0 = cell(prefs, 5);
        card.Hall1 = cell(prefs, 6);
        card.Hall2 = cell(prefs, 7);
        return card;
    }
}
