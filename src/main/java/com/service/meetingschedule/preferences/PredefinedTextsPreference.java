/*
 * Builds a settings screen of editable texts, one per entry of KEYS, and reads each text back for
 * other code. build adds a text preference stored under KEY_PREFIX + suffix, whose default is the
 * string resource at the same index in DEFAULTS. getText reads that same key from the default
 * shared preferences and falls back to the resource when the stored value is missing or blank. The
 * static getters each pass one fixed suffix to getText, so KEYS and DEFAULTS must keep the same
 * length and the same order.
 */
package com.service.meetingschedule.preferences;

import android.content.Context;
import android.preference.EditTextPreference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.preference.PreferenceGroup;
import android.preference.PreferenceManager;

import com.service.common.preferences.PreferenceBase;
import com.service.meetingschedule.R;

/**
 * The fixed parts of the invitation and assignment messages. Each text is the user's own when set
 * and its default string otherwise; the screen edits them.
 */
public class PredefinedTextsPreference extends PreferenceBase {

    /**
     * Every stored key is this prefix plus a suffix from KEYS, e.g.
     * "prefPredefinedText01_student"; a changed prefix means texts saved under the old keys are no
     * longer read.
     */
    static final String KEY_PREFIX = "prefPredefinedText";
    /** Key suffixes of the texts, in the order the screen shows them. */
    static final String[] KEYS = {"01", "01_feminine", "01_student", "01_student_feminine", "02", "03",
            "04", "05", "06", "07", "08", "09", "10", "12", "13", "14", "15", "16", "17", "18", "19", "20"};
    /**
     * DEFAULTS[i] is the default for KEYS[i], and both arrays hold 22 entries, so an entry added
     * to one needs the same position in the other.
     */
    static final int[] DEFAULTS = {R.string.predefined_text_01, R.string.predefined_text_01_feminine,
            R.string.predefined_text_01_student, R.string.predefined_text_01_student_feminine,
            R.string.predefined_text_02, R.string.predefined_text_03, R.string.predefined_text_04,
            R.string.predefined_text_05, R.string.predefined_text_06, R.string.predefined_text_07,
            R.string.predefined_text_08, R.string.predefined_text_09, R.string.predefined_text_10,
            R.string.predefined_text_12, R.string.predefined_text_13, R.string.predefined_text_14,
            R.string.predefined_text_15, R.string.predefined_text_16, R.string.predefined_text_17,
            R.string.predefined_text_18, R.string.predefined_text_19, R.string.predefined_text_20};

    /**
     * Adds the texts to the fragment's screen, which PreferenceScreens creates first when the
     * fragment has none.
     */
    public PredefinedTextsPreference(PreferenceFragment fragment) {
        super(fragment);
        build(PreferenceScreens.of(fragment));
    }

    /**
     * Same as the fragment form, but for a screen hosted directly by the activity.
     */
    public PredefinedTextsPreference(PreferenceActivity activity) {
        super(activity);
        build(PreferenceScreens.of(activity));
    }

    private void build(PreferenceGroup screen) {
        Context context = screen.getContext();
        for (int i = 0; i < KEYS.length; i++) {
            EditTextPreference text = new EditTextPreference(context);
            text.setKey(KEY_PREFIX + KEYS[i]);
            // The title is the current text as getText resolves it, so an unset or blank value is
            // titled with its default.
            text.setTitle(getText(context, KEYS[i]));
            text.setDefaultValue(context.getString(DEFAULTS[i]));
            // The dialog title always shows the default string, whatever the user has saved.
            text.setDialogTitle(context.getString(DEFAULTS[i]));
            // Until the first edit no summary is set; after it, SHOW_VALUE shows the new text.
            text.setOnPreferenceChangeListener(PreferenceScreens.SHOW_VALUE);
            screen.addPreference(text);
        }
    }

    /** The user's text under key suffix, or its default when unset or blank. */
    static String getText(Context context, String suffix) {
        // 0 marks a suffix not in KEYS: with nothing stored, such a suffix yields "" instead of a
        // resource lookup.
        int defaultRes = 0;
        for (int i = 0; i < KEYS.length; i++) {
            if (KEYS[i].equals(suffix)) {
                defaultRes = DEFAULTS[i];
            }
        }
        String value = PreferenceManager.getDefaultSharedPreferences(context).getString(KEY_PREFIX + suffix, null);
        // Whitespace-only text counts as unset, e.g. "   " returns the default; any other value is
        // returned untrimmed.
        if (value == null || value.trim().length() == 0) {
            return defaultRes == 0 ? "" : context.getString(defaultRes);
        }
        return value;
    }

    /**
     * Each getter is getText with one fixed suffix, so a renamed suffix must change both here and
     * in KEYS.
     */
    public static String getPredefinedText01(Context context) { return getText(context, "01"); }
    public static String getPredefinedText01_feminine(Context context) { return getText(context, "01_feminine"); }
    public static String getPredefinedText01_student(Context context) { return getText(context, "01_student"); }
    public static String getPredefinedText01_student_feminine(Context context) { return getText(context, "01_student_feminine"); }
    public static String getPredefinedText02(Context context) { return getText(context, "02"); }
    public static String getPredefinedText03(Context context) { return getText(context, "03"); }
    public static String getPredefinedText04(Context context) { return getText(context, "04"); }
    public static String getPredefinedText05(Context context) { return getText(context, "05"); }
    public static String getPredefinedText06(Context context) { return getText(context, "06"); }
    public static String getPredefinedText07(Context context) { return getText(context, "07"); }
    public static String getPredefinedText08(Context context) { return getText(context, "08"); }
    public static String getPredefinedText09(Context context) { return getText(context, "09"); }
    public static String getPredefinedText10(Context context) { return getText(context, "10"); }
    public static String getPredefinedText12(Context context) { return getText(context, "12"); }
    public static String getPredefinedText13(Context context) { return getText(context, "13"); }
    public static String getPredefinedText14(Context context) { return getText(context, "14"); }
    public static String getPredefinedText15(Context context) { return getText(context, "15"); }
    public static String getPredefinedText16(Context context) { return getText(context, "16"); }
    public static String getPredefinedText17(Context context) { return getText(context, "17"); }
    public static String getPredefinedText18(Context context) { return getText(context, "18"); }
    public static String getPredefinedText19(Context context) { return getText(context, "19"); }
    public static String getPredefinedText20(Context context) { return getText(context, "20"); }
}
