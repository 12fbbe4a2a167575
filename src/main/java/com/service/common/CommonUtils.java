package com.service.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.MergeCursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.cursoradapter.widget.SimpleCursorAdapter;
import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;

import com.service.common.MeetingDates.CalendarDate;
import com.service.common.widgets.EditTextAutoComplete;
import com.service.common.widgets.EditTextDate;
import com.service.common.widgets.EditTextHour;
import com.service.meetingschedule.R;

import java.util.List;

/** Helpers shared by the screens: values, views, dialogs, permissions and other apps. */
public final class CommonUtils {
    private CommonUtils() {
    }

    // ---- value types ----

    /** Row of a group or section list; {@code flag} marks the rows that can be deleted or are checked. */
    public static class GroupItem {
        public long id;
        public String title;
        public boolean flag;

        public GroupItem(long id, String title) {
            this(id, title, false);
        }

        public GroupItem(long id, String title, boolean flag) {
            this.id = id;
            this.title = title;
            this.flag = flag;
        }

        public boolean allowsDelete() { return flag; }
        public boolean isChecked() { return flag; }
        public boolean isActive() { return flag; }
        /** Header rows have negative ids. */
        public boolean isHeader() { return id < 0; }
        public long getId() { return id; }
        public String getTitle() { return title; }
        /** The group that a new item created under this row goes in. */
        public long getParent() { return id; }

        @Override
        public String toString() {
            return title;
        }
    }

    public static class GroupEntry extends GroupItem {
        public GroupEntry(long id, String t) { super(id, t); }
        public GroupEntry(long id, String t, boolean f) { super(id, t, f); }
    }

    public static class FilterItem extends GroupItem {
        public FilterItem(long id, String t) { super(id, t); }
        public FilterItem(long id, String t, boolean f) { super(id, t, f); }
    }

    public static class MenuOption extends GroupItem {
        public MenuOption(long id, String t) { super(id, t); }
        public MenuOption(long id, String t, boolean f) { super(id, t, f); }
    }

    public static class NavItem extends GroupItem {
        public NavItem(long id, String t) { super(id, t); }
        public NavItem(long id, String t, boolean f) { super(id, t, f); }
    }

    public static class Option extends GroupItem {
        public Option(long id, String t) { super(id, t); }

        /** The fixed options (ids of 0 and below) are not records that can be deleted. */
        public boolean canDelete() { return id > 0; }

        /** The option as the extras a list of it is opened with: "idOption" and "Congregation". */
        public Bundle getData() {
            Bundle b = new Bundle();
            b.putLong("idOption", id);
            b.putString("Congregation", title);
            return b;
        }
    }

    public static class SectionItem extends GroupItem {
        public String subtitle;

        public SectionItem(long id, String t) { super(id, t); }

        public SectionItem(long id, String t, String sub, boolean header) {
            super(id, t, header);
            subtitle = sub;
        }

        public void setSubtitle(String s) { subtitle = s; }
    }

    public static class LongHolder {
        public long value;

        public LongHolder(long v) { value = v; }
    }

    /** Arguments of an export query about one record. */
    public static class QueryArgs {
        public long id;

        public QueryArgs(long entityId) { id = entityId; }
    }

    /** The other apps of the suite that can open a section of this one. */
    public enum APP { ServiceReports, Territory, Secretary, Toolmaps, WaterMeter }

    // ---- callbacks ----

    public interface OkCallback { void onOkClicked(int field, String value); }
    public interface OnChangedListener { void onChanged(View v); }
    public interface NewGroupListener { long onNewGroup(String name, View view); }
    public interface OnNewGroupListener { long onNewGroup(String name, View view); }

    public interface GroupCallback {
        boolean onEditGroup(long id, String name, View view);
        void onSearchClick(long id);
        boolean onDeleteGroup(long id);
        long onNewGroup(String name, View view);
        void onCancel();
    }

    public interface Callback {}
    public interface ProgressListener { default void onProgress(int current, int max) {} }
    public interface OnDialogResultListener {}
    public interface OnChangeListener { default void onDataChanged() {} }

    public interface ContextMenuListener {
        default void onCreateListContextMenu(ContextMenu m, View v, ContextMenu.ContextMenuInfo i) {}
        default void onCreateItemContextMenu(ContextMenu m, View v, ContextMenu.ContextMenuInfo i) {}
        default void onCreateDetailContextMenu(ContextMenu m, View v, ContextMenu.ContextMenuInfo i) {}
    }

    public interface ListItemListener {
        default void onItemSelected(Cursor c, View v, int pos, boolean longClick) {}
        default void onItemClick(Cursor c, View v, int pos, boolean longClick) {}
    }

    public interface ListCallbacks {
        default void onListItemChecked(Cursor c, View v, int pos, boolean add) {}
        default void onListItemClick(Cursor c, View v, int pos, boolean add) {}
        default void onCreateListContextMenu(ContextMenu m, View v, ContextMenu.ContextMenuInfo i) {}
    }

    public interface DetailCallbacks {
        default void onCreateDetailContextMenu(ContextMenu m, View v, ContextMenu.ContextMenuInfo i) {}
    }

    // ---- conversions ----

    /** Only 1 counts as true. */
    public static boolean toBoolean(int v) { return v == 1; }
    public static int toInt(boolean b) { return b ? 1 : 0; }

    /** The integer in s; 0 when s is empty or not a number. */
    public static int toInt(String s) {
        try {
            return s == null ? 0 : Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public static int parseIntOrZero(String s) { return toInt(s); }

    public static float parseFloatOrZero(String s) {
        try {
            return s == null ? 0f : Float.parseFloat(s.trim());
        } catch (NumberFormatException e) {
            return 0f;
        }
    }

    public static int getCheckedValue(CheckBox cb) { return toInt(cb.isChecked()); }
    public static int toIntFlag(CheckBox cb) { return getCheckedValue(cb); }
    public static int getIntValue(EditText e) { return toInt(e.getText().toString()); }
    public static int readInt(EditText e) { return getIntValue(e); }

    public static long[] toLongArray(List<Long> l) {
        long[] a = new long[l.size()];
        for (int i = 0; i < a.length; i++)
            a[i] = l.get(i);
        return a;
    }

    /**
     * The cursor's current row, one entry per column name: ids ("_id" and "id…" columns) as longs,
     * other integers as ints. A cursor before its first row is moved onto it. Null when there is no row.
     */
    public static Bundle cursorToBundle(Cursor c) {
        if (c == null || (c.isBeforeFirst() && !c.moveToFirst()) || c.isAfterLast())
            return null;
        Bundle b = new Bundle();
        for (int i = 0; i < c.getColumnCount(); i++) {
            String name = c.getColumnName(i);
            switch (c.getType(i)) {
                case Cursor.FIELD_TYPE_INTEGER:
                    if (name.equals("_id") || name.startsWith("id"))
                        b.putLong(name, c.getLong(i));
                    else
                        b.putInt(name, c.getInt(i));
                    break;
                case Cursor.FIELD_TYPE_FLOAT: b.putDouble(name, c.getDouble(i)); break;
                case Cursor.FIELD_TYPE_STRING: b.putString(name, c.getString(i)); break;
                case Cursor.FIELD_TYPE_BLOB: b.putByteArray(name, c.getBlob(i)); break;
                default: break;
            }
        }
        return b;
    }

    public static Bundle toBundle(Cursor c) { return cursorToBundle(c); }

    public static long getSpinnerId(Spinner s) { return s.getSelectedItemId(); }

    /** Selects pos when the spinner has it. */
    public static void setSpinnerSelection(Spinner s, int pos) {
        if (s.getAdapter() != null && pos >= 0 && pos < s.getAdapter().getCount())
            s.setSelection(pos);
    }

    private static String joinName(String first, String last) {
        String f = first == null ? "" : first.trim(), l = last == null ? "" : last.trim();
        return f.isEmpty() ? l : l.isEmpty() ? f : f + " " + l;
    }

    /** "FullName" of the bundle, else "FirstName LastName". */
    public static String getFullName(Context c, Bundle b) {
        String full = b.getString("FullName");
        return !TextUtils.isEmpty(full) ? full : joinName(b.getString("FirstName"), b.getString("LastName"));
    }

    public static String getFullName(Context c, EditText first, EditText last) {
        return joinName(first.getText().toString(), last.getText().toString());
    }

    public static String buildDisplayName(Context c, Bundle b) { return getFullName(c, b); }

    // ---- changes against the extras the screen was opened with ----

    private static String text(Bundle orig, String key) {
        String s = orig == null ? null : orig.getString(key);
        return s == null ? "" : s;
    }

    public static boolean hasDateChanged(EditTextDate f, String suffix, Bundle orig) {
        return !f.getDate().isSameDate(new CalendarDate(orig, suffix));
    }

    public static boolean isDateModified(EditTextDate f, Bundle orig) { return hasDateChanged(f, "", orig); }

    public static boolean hasTextChanged(EditText f, String key, Bundle orig) {
        return !f.getText().toString().equals(text(orig, key));
    }

    public static boolean isTextChanged(EditText f, String key, Bundle orig) { return hasTextChanged(f, key, orig); }
    public static boolean isTextModified(EditText f, String key, Bundle orig) { return hasTextChanged(f, key, orig); }

    public static boolean isHourChanged(EditTextHour f, String key, Bundle orig) {
        String hour = f.getHour();
        return !(hour == null ? "" : hour).equals(text(orig, key));
    }

    public static boolean isSpinnerChanged(Spinner s, String key, Bundle orig) {
        return s.getSelectedItemId() != (orig == null ? 0 : orig.getLong(key));
    }

    public static boolean isEmptyText(EditTextAutoComplete f) {
        return f.getText().toString().trim().isEmpty();
    }

    // ---- validation: focus is the running "valid so far", so only the first fault takes the focus ----

    public static boolean validateRequired(EditText e, Context c, boolean focus) {
        if (e.getText().toString().trim().isEmpty()) {
            e.setError(c.getString(R.string.common_required));
            if (focus)
                e.requestFocus();
            return false;
        }
        e.setError(null);
        return true;
    }

    public static boolean validateNotEmpty(EditText e, Context c, boolean focus) { return validateRequired(e, c, focus); }

    public static boolean validateSpinner(Spinner s, Context c, boolean focus) {
        if (s.getSelectedItemPosition() >= 0 && s.getSelectedItemId() != android.widget.AdapterView.INVALID_ROW_ID)
            return true;
        View v = s.getSelectedView();
        if (v instanceof TextView)
            ((TextView) v).setError(c.getString(R.string.common_select_value));
        else
            Toast.makeText(c, R.string.common_select_value, Toast.LENGTH_SHORT).show();
        if (focus)
            s.requestFocus();
        return false;
    }

    // ---- resources, colours, icons, views ----

    public static int getColor(Context c, int colorRes) { return ContextCompat.getColor(c, colorRes); }
    public static int colorOf(Context c, int colorRes) { return getColor(c, colorRes); }

    private static int themeColor(Context c, int attr) {
        TypedArray a = c.obtainStyledAttributes(new int[] { attr });
        try {
            return a.getColor(0, 0xFF000000);
        } finally {
            a.recycle();
        }
    }

    public static int getTextColorPrimary(Context c) { return themeColor(c, android.R.attr.textColorPrimary); }
    public static int getNotificationColor(Context c) { return themeColor(c, android.R.attr.colorAccent); }

    /** text, HTML-escaped, in the colour. */
    public static String colorize(Context c, String text, int colorRes) {
        return String.format("<font color=#%06X>%s</font>", getColor(c, colorRes) & 0xFFFFFF,
                TextUtils.htmlEncode(text == null ? "" : text));
    }

    public static String highlight(Context c, String text, int colorRes) { return "<b>" + colorize(c, text, colorRes) + "</b>"; }
    public static String formatColored(Context c, int stringRes, int colorRes) { return colorize(c, c.getString(stringRes), colorRes); }
    public static String getColoredString(Context c, int stringRes, int colorRes) { return formatColored(c, stringRes, colorRes); }
    public static String getColoredLabel(Context c, String text, int colorRes) { return highlight(c, text, colorRes); }

    /** The drawable tinted with the theme's text colour, as dialog and menu icons are. */
    public static Drawable getIcon(Context c, int drawableRes) {
        Drawable d = AppCompatResources.getDrawable(c, drawableRes);
        if (d == null)
            return null;
        d = DrawableCompat.wrap(d.mutate());
        DrawableCompat.setTint(d, getTextColorPrimary(c));
        return d;
    }

    public static Drawable getTintedIcon(Context c, int drawableRes) { return getIcon(c, drawableRes); }
    public static Drawable getThemedIcon(Context c, int drawableRes) { return getIcon(c, drawableRes); }
    public static Drawable loadIcon(Context c, int drawableRes) { return getIcon(c, drawableRes); }
    public static Drawable loadDrawable(Context c, int drawableRes) { return getIcon(c, drawableRes); }

    public static Drawable getTintedDrawable(Context c, int drawableRes, int colorRes) {
        Drawable d = DrawableCompat.wrap(AppCompatResources.getDrawable(c, drawableRes).mutate());
        DrawableCompat.setTint(d, getColor(c, colorRes));
        return d;
    }

    public static Drawable getAlertIcon(Context c) { return getIcon(c, android.R.drawable.ic_dialog_alert); }
    public static Drawable alertIcon(Context c) { return getAlertIcon(c); }
    public static Drawable getWarningIcon(Context c) { return getAlertIcon(c); }
    public static Drawable getDialogIcon(Context c) { return getIcon(c, android.R.drawable.ic_dialog_info); }
    public static Drawable getAppIcon(Context c) { return c.getApplicationInfo().loadIcon(c.getPackageManager()); }
    public static Drawable getCongregationIcon(Context c) { return getIcon(c, android.R.drawable.ic_menu_myplaces); }

    public static void setMenuItemIcon(Context c, MenuItem item, int drawableRes) { item.setIcon(getTintedIcon(c, drawableRes)); }

    public static int dpToPx(Context c, int dp) { return Math.round(dpToPx(c, (float) dp)); }
    public static float dpToPx(Context c, float dp) { return dp * c.getResources().getDisplayMetrics().density; }
    public static float convertDpToPixel(Context c, float dp) { return dpToPx(c, dp); }

    public static View inflate(Context c, int layoutRes) { return LayoutInflater.from(c).inflate(layoutRes, null); }
    public static View inflateView(Context c, int layoutRes) { return inflate(c, layoutRes); }

    /** The message with a "don't show again" box that stores true under key when checked. */
    public static View createMessageView(Context c, String message, final SharedPreferences prefs, final String dontShowKey) {
        LinearLayout layout = verticalLayout(c);
        TextView text = new TextView(c);
        text.setText(message);
        layout.addView(text);
        CheckBox box = new CheckBox(c);
        box.setText(R.string.common_dont_show_again);
        box.setChecked(prefs.getBoolean(dontShowKey, false));
        box.setOnCheckedChangeListener((button, checked) -> prefs.edit().putBoolean(dontShowKey, checked).apply());
        layout.addView(box);
        return layout;
    }

    /** Shows text, or hides the view when there is none; true when shown. */
    public static boolean setOptionalText(TextView tv, String text) {
        boolean shown = !TextUtils.isEmpty(text);
        tv.setText(shown ? text : "");
        tv.setVisibility(shown ? View.VISIBLE : View.GONE);
        return shown;
    }

    public static void setLabeledText(TextView tv, String text, Context c, int labelRes) {
        setOptionalText(tv, TextUtils.isEmpty(text) ? null : c.getString(labelRes) + ": " + text);
    }

    public static void setDateText(TextView tv, CalendarDate d, Context c, int labelRes) {
        setLabeledText(tv, d == null || d.isEmpty() ? null : d.format(c), c, labelRes);
    }

    // ---- adapters and loaders ----

    public static ArrayAdapter<CharSequence> createArrayAdapter(Context c, int arrayRes) {
        ArrayAdapter<CharSequence> a = ArrayAdapter.createFromResource(c, arrayRes, android.R.layout.simple_spinner_item);
        a.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        return a;
    }

    public static SpinnerAdapter createSpinnerAdapter(Context c, int arrayRes) { return createArrayAdapter(c, arrayRes); }

    /**
     * Spinner adapter over a groups cursor (_id, Name), the cursor may be null until loaded; each
     * cursor it gets is followed by the entries "no group" (_id 0) and "new group" (_id -2).
     */
    public static SimpleCursorAdapter createGroupAdapter(final Context c, Cursor cursor) {
        SimpleCursorAdapter a = new SimpleCursorAdapter(c, android.R.layout.simple_spinner_item, null,
                new String[] { "Name" }, new int[] { android.R.id.text1 }, 0) {
            @Override
            public Cursor swapCursor(Cursor groups) {
                if (groups == null)
                    return super.swapCursor(null);
                MatrixCursor entries = new MatrixCursor(new String[] { "_id", "Name" });
                entries.addRow(new Object[] { 0L, c.getString(R.string.no_group) });
                entries.addRow(new Object[] { -2L, c.getString(R.string.common_new_group) });
                return super.swapCursor(new MergeCursor(new Cursor[] { groups, entries }));
            }
        };
        a.swapCursor(cursor);
        a.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        return a;
    }

    /** Restarts the loader, or only starts it when init is true. */
    @SuppressWarnings({ "rawtypes", "unchecked" })
    public static void restartLoader(Fragment f, int id, Bundle args, LoaderManager.LoaderCallbacks cb, boolean init) {
        if (init)
            LoaderManager.getInstance(f).initLoader(id, args, cb);
        else
            LoaderManager.getInstance(f).restartLoader(id, args, cb);
    }

    // ---- screen setup ----

    private static Toolbar findToolbar(View v) {
        if (v instanceof Toolbar)
            return (Toolbar) v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                Toolbar t = findToolbar(((ViewGroup) v).getChildAt(i));
                if (t != null)
                    return t;
            }
        return null;
    }

    /**
     * Sets the layout, uses its toolbar as the action bar when the theme has none, and shows the
     * title with the up button. editable is the screen's edit right, which the layout itself shows.
     */
    public static void setupActivity(Activity a, int layoutRes, int titleRes, boolean editable) {
        a.setContentView(layoutRes);
        if (a instanceof AppCompatActivity) {
            AppCompatActivity app = (AppCompatActivity) a;
            Toolbar toolbar = findToolbar(a.findViewById(android.R.id.content));
            if (toolbar != null && app.getSupportActionBar() == null)
                app.setSupportActionBar(toolbar);
        }
        setupActivity(a, titleRes);
    }

    public static void setupListActivity(Activity a, int layoutRes, int titleRes, boolean editable) { setupActivity(a, layoutRes, titleRes, editable); }
    public static void setupContentView(Activity a, int layoutRes, int titleRes, boolean editable) { setupActivity(a, layoutRes, titleRes, editable); }
    public static void initActivity(Activity a, int layoutRes, int titleRes, boolean editable) { setupActivity(a, layoutRes, titleRes, editable); }

    /** Title and up button, without a content view. */
    public static void setupActivity(Activity a, int titleRes) {
        a.setTitle(titleRes);
        if (a instanceof AppCompatActivity) {
            ActionBar bar = ((AppCompatActivity) a).getSupportActionBar();
            if (bar != null) {
                bar.setTitle(titleRes);
                bar.setDisplayHomeAsUpEnabled(true);
            }
        } else if (a.getActionBar() != null) {
            a.getActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }

    public static void initActivity(Activity a, int titleRes) { setupActivity(a, titleRes); }
    public static void setActivityTitle(Activity a, int titleRes) { setupActivity(a, titleRes); }
    public static void setupActionBarTitle(Activity a, int titleRes) { setupActivity(a, titleRes); }
    public static void setupToolbar(Activity a, int titleRes) { setupActivity(a, titleRes); }

    /** An existing record was loaded: its menu (delete …) is rebuilt. */
    public static void initExistingRecord(Activity a) { a.invalidateOptionsMenu(); }

    public static void hideKeyboard(Activity a) {
        a.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        View focus = a.getCurrentFocus();
        if (focus != null)
            ((InputMethodManager) a.getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(focus.getWindowToken(), 0);
    }

    public static void hideSoftKeyboard(Activity a) { hideKeyboard(a); }

    // ---- dialogs: the listener runs on the positive button only ----

    private static void confirmDialog(Activity a, Drawable icon, String title, String message, int positive, DialogInterface.OnClickListener ok) {
        new AlertDialog.Builder(a).setIcon(icon).setTitle(title).setMessage(message)
                .setPositiveButton(positive, ok).setNegativeButton(android.R.string.cancel, null).show();
    }

    private static void deleteDialog(Activity a, String title, int messageRes, DialogInterface.OnClickListener ok) {
        confirmDialog(a, getAlertIcon(a), title, a.getString(messageRes), R.string.common_delete, ok);
    }

    public static void confirmDelete(Activity a, String title, DialogInterface.OnClickListener ok) { deleteDialog(a, title, R.string.common_delete_question, ok); }
    public static void confirm(Activity a, String title, DialogInterface.OnClickListener ok) { confirmDelete(a, title, ok); }
    public static void showConfirm(Activity a, String title, DialogInterface.OnClickListener ok) { confirmDelete(a, title, ok); }
    public static void showConfirmDialog(Activity a, String title, DialogInterface.OnClickListener ok) { confirmDelete(a, title, ok); }
    public static void showDeleteConfirm(Activity a, String title, DialogInterface.OnClickListener ok) { confirmDelete(a, title, ok); }
    public static void showDeleteConfirmation(Activity a, String title, DialogInterface.OnClickListener ok) { confirmDelete(a, title, ok); }
    public static void showDeleteDialog(Activity a, String title, DialogInterface.OnClickListener ok) { confirmDelete(a, title, ok); }

    public static void showDeletePermanentlyDialog(Activity a, String title, DialogInterface.OnClickListener ok) {
        deleteDialog(a, title, R.string.common_delete_permanently_question, ok);
    }

    public static void confirmDeleteWithMessage(Activity a, String title, String message, DialogInterface.OnClickListener ok) {
        confirmDialog(a, getAlertIcon(a), title, message, R.string.common_delete, ok);
    }

    public static void confirmRemove(Activity a, String title, DialogInterface.OnClickListener ok) {
        confirmDialog(a, getAlertIcon(a), title, a.getString(R.string.common_remove_question), R.string.common_remove, ok);
    }

    public static void showRemoveConfirm(Activity a, String title, DialogInterface.OnClickListener ok) { confirmRemove(a, title, ok); }

    public static void confirmUnlink(Activity a, String title, DialogInterface.OnClickListener ok) {
        confirmDialog(a, getAlertIcon(a), title, a.getString(R.string.common_unlink_question), R.string.common_unlink, ok);
    }

    public static void showQuestion(Activity a, String title, String message, DialogInterface.OnClickListener ok) {
        confirmDialog(a, getDialogIcon(a), title, message, android.R.string.ok, ok);
    }

    public static void showConfirmDialog(Activity a, String title, String message, DialogInterface.OnClickListener ok) { showQuestion(a, title, message, ok); }

    public static void showAlert(Activity a, String title, String message, DialogInterface.OnClickListener ok) {
        confirmDialog(a, getAlertIcon(a), title, message, android.R.string.ok, ok);
    }

    /** The help text, once: the default preference prefKey remembers it was shown. */
    public static void showFirstRunHelp(Activity a, int titleRes, String text, String prefKey) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(a);
        if (prefs.getBoolean(prefKey, false))
            return;
        prefs.edit().putBoolean(prefKey, true).apply();
        new AlertDialog.Builder(a).setIcon(getDialogIcon(a)).setTitle(titleRes).setMessage(text)
                .setPositiveButton(android.R.string.ok, null).show();
    }

    /** The help is the app's page in the store. */
    private static Intent helpIntent(Activity a) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + a.getPackageName()));
    }

    public static void showHelp(Activity a) { startExternal(a, helpIntent(a)); }
    public static void openHelp(Activity a) { showHelp(a); }

    public static boolean isHelpAvailable(Activity a) {
        return helpIntent(a).resolveActivity(a.getPackageManager()) != null;
    }

    private static LinearLayout verticalLayout(Context c) {
        LinearLayout layout = new LinearLayout(c);
        layout.setOrientation(LinearLayout.VERTICAL);
        int pad = dpToPx(c, 20);
        layout.setPadding(pad, pad / 2, pad, 0);
        return layout;
    }

    private static EditText inputField(Context c, String value, int lines) {
        EditText edit = new EditText(c);
        if (lines > 1) {
            edit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
            edit.setMinLines(lines);
        } else {
            edit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
            edit.setSingleLine(true);
        }
        if (value != null) {
            edit.setText(value);
            edit.setSelection(value.length());
        }
        return edit;
    }

    /** Text dialog: OK hands the text to cb with the field it was opened for. */
    public static void showInputDialog(Drawable icon, int lines, String value, String title, String label, Activity a, final int field, final OkCallback cb) {
        LinearLayout layout = verticalLayout(a);
        if (!TextUtils.isEmpty(label)) {
            TextView labelView = new TextView(a);
            labelView.setText(label);
            layout.addView(labelView);
        }
        final EditText edit = inputField(a, value, lines);
        layout.addView(edit);
        new AlertDialog.Builder(a).setIcon(icon).setTitle(title).setView(layout)
                .setPositiveButton(android.R.string.ok, (d, w) -> cb.onOkClicked(field, edit.getText().toString()))
                .setNegativeButton(android.R.string.cancel, null).show();
    }

    private static void textInput(String value, int titleRes, int hintRes, Activity a, int field, OkCallback cb, int lines) {
        LinearLayout layout = verticalLayout(a);
        final EditText edit = inputField(a, value, lines);
        edit.setHint(hintRes);
        layout.addView(edit);
        new AlertDialog.Builder(a).setTitle(titleRes).setView(layout)
                .setPositiveButton(android.R.string.ok, (d, w) -> cb.onOkClicked(field, edit.getText().toString()))
                .setNegativeButton(android.R.string.cancel, null).show();
    }

    public static void showTextInput(String value, int titleRes, int hintRes, Activity a, int field, OkCallback cb) {
        textInput(value, titleRes, hintRes, a, field, cb, 1);
    }

    public static void showLongTextInput(String value, int titleRes, int hintRes, Activity a, int field, OkCallback cb) {
        textInput(value, titleRes, hintRes, a, field, cb, 4);
    }

    public static void showNewGroupDialog(Activity a, final OnNewGroupListener l) {
        showNewGroupDialog(null, -2, a, a.getString(R.string.common_new_group), null, (name, view) -> l.onNewGroup(name, view));
    }

    /** Name field (and extraView below it); OK with a name hands both to l. */
    public static void showNewGroupDialog(String suggestedName, long id, Activity a, String title, View extraView, final NewGroupListener l) {
        final LinearLayout layout = verticalLayout(a);
        final EditText edit = inputField(a, suggestedName, 1);
        edit.setHint(R.string.common_group_name);
        layout.addView(edit);
        if (extraView != null) {
            if (extraView.getParent() != null)
                ((ViewGroup) extraView.getParent()).removeView(extraView);
            layout.addView(extraView);
        }
        final View target = extraView != null ? extraView : layout;
        new AlertDialog.Builder(a).setTitle(title).setView(layout)
                .setPositiveButton(android.R.string.ok, (d, w) -> {
                    String name = edit.getText().toString().trim();
                    if (!name.isEmpty())
                        l.onNewGroup(name, target);
                })
                .setNegativeButton(android.R.string.cancel, null).show();
    }

    /** The groups (_id, Name): a click edits one, the neutral button adds one. */
    public static void showGroupsDialog(final Cursor groups, int titleRes, int newButtonRes, final Activity a, final GroupCallback cb) {
        final String title = a.getString(titleRes);
        new AlertDialog.Builder(a).setTitle(title)
                .setCursor(groups, (d, which) -> {
                    groups.moveToPosition(which);
                    showGroupEditor(groups.getString(groups.getColumnIndexOrThrow("Name")),
                            groups.getLong(groups.getColumnIndexOrThrow("_id")), a, title, cb);
                }, "Name")
                .setNeutralButton(newButtonRes, (d, w) -> showNewGroupDialog(null, -2, a, a.getString(newButtonRes), null, (name, view) -> cb.onNewGroup(name, view)))
                .setNegativeButton(android.R.string.cancel, (d, w) -> cb.onCancel())
                .setOnCancelListener(d -> cb.onCancel()).show();
    }

    /** Rename a group; it can also be deleted, or its members searched. */
    public static void showGroupEditor(String name, final long id, final Activity a, String title, final GroupCallback cb) {
        final LinearLayout layout = verticalLayout(a);
        final EditText edit = inputField(a, name, 1);
        layout.addView(edit);
        Button members = new Button(a);
        members.setText(R.string.common_members);
        layout.addView(members);
        final AlertDialog dialog = new AlertDialog.Builder(a).setTitle(title).setView(layout)
                .setPositiveButton(android.R.string.ok, (d, w) -> cb.onEditGroup(id, edit.getText().toString().trim(), layout))
                .setNeutralButton(R.string.common_delete, (d, w) -> confirmDelete(a, edit.getText().toString(), (d2, w2) -> cb.onDeleteGroup(id)))
                .setNegativeButton(android.R.string.cancel, (d, w) -> cb.onCancel())
                .setOnCancelListener(d -> cb.onCancel()).create();
        members.setOnClickListener(v -> {
            dialog.dismiss();
            cb.onSearchClick(id);
        });
        dialog.show();
    }

    // ---- permissions ----

    public static boolean hasPermission(Context c, String perm) {
        return ContextCompat.checkSelfPermission(c, perm) == PackageManager.PERMISSION_GRANTED;
    }

    public static void requestPermission(Activity a, int requestCode, String perm) {
        ActivityCompat.requestPermissions(a, new String[] { perm }, requestCode);
    }

    /** True when every asked permission was granted; otherwise says that it is required. */
    public static boolean isPermissionGranted(Activity a, int requestCode, int[] results) {
        boolean granted = results != null && results.length > 0;
        for (int r : granted ? results : new int[0])
            granted &= r == PackageManager.PERMISSION_GRANTED;
        if (!granted)
            Toast.makeText(a, R.string.common_permission_required, Toast.LENGTH_SHORT).show();
        return granted;
    }

    public static boolean checkPermissionResult(Activity a, int requestCode, int[] results) { return isPermissionGranted(a, requestCode, results); }
    public static boolean handlePermissionResult(Activity a, int requestCode, int[] results) { return isPermissionGranted(a, requestCode, results); }
    public static boolean onPermissionResult(Activity a, int requestCode, int[] results) { return isPermissionGranted(a, requestCode, results); }
    public static boolean permissionsGranted(Activity a, int requestCode, int[] results) { return isPermissionGranted(a, requestCode, results); }

    // ---- messages and other apps ----

    /** Starts an activity outside this screen; says so when no app can take it. */
    static boolean startExternal(Context c, Intent i) {
        if (!(c instanceof Activity))
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            c.startActivity(i);
            return true;
        } catch (ActivityNotFoundException e) {
            Toast.makeText(c, R.string.common_no_app, Toast.LENGTH_SHORT).show();
            return false;
        }
    }

    public static void sendEmail(Context c, String address, String text) {
        Intent i = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + (address == null ? "" : Uri.encode(address, "@,"))));
        i.putExtra(Intent.EXTRA_TEXT, text);
        startExternal(c, Intent.createChooser(i, c.getString(R.string.common_send)));
    }

    public static void sendMessage(Context c, String phone, String text) {
        Intent i = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + (phone == null ? "" : Uri.encode(phone))));
        i.putExtra("sms_body", text);
        startExternal(c, i);
    }

    private static final String MESSENGER = "com.whatsapp";

    /** Text to a phone number through the messenger app. */
    public static void sendMessengerText(Activity a, String phone, String text) {
        String digits = phone == null ? "" : phone.replaceAll("[^0-9]", "");
        startExternal(a, new Intent(Intent.ACTION_VIEW, Uri.parse("https://wa.me/" + digits + "?text=" + Uri.encode(text))));
    }

    public static boolean isSmsCapable(Context c) { return c.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY); }
    public static boolean canSendMessages(Activity a) { return isSmsCapable(a); }

    public static boolean isMessengerAvailable(Activity a) {
        return a.getPackageManager().getLaunchIntentForPackage(MESSENGER) != null;
    }

    public static boolean isNotificationEnabled(Context c) { return NotificationManagerCompat.from(c).areNotificationsEnabled(); }

    public static PendingIntent getBroadcast(Context c, int requestCode, Intent i, int flags) {
        return PendingIntent.getBroadcast(c, requestCode, i, Build.VERSION.SDK_INT >= 23 ? flags | PendingIntent.FLAG_IMMUTABLE : flags);
    }

    /** Starts the app, or opens its store page when it is not installed. */
    public static void openApp(Activity a, String packageName) {
        Intent launch = a.getPackageManager().getLaunchIntentForPackage(packageName);
        startExternal(a, launch != null ? launch : new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
    }

    /** The app's settings screen (the activity that answers ACTION_APPLICATION_PREFERENCES), on screenKey. */
    public static void openPreference(Activity a, String screenKey) {
        Intent i = new Intent(Intent.ACTION_APPLICATION_PREFERENCES).setPackage(a.getPackageName()).putExtra("Screen", screenKey);
        startExternal(a, i);
    }

    public static void openPublicTalks(Activity a) {
        try {
            a.startActivityForResult(new Intent().setClassName(a, "com.service.meetingschedule.PublicTalkListActivity"), 525);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(a, R.string.common_no_app, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * The other apps of the suite are not part of this project; which app is which is not
     * known here, so opening one searches the store for it.
     */
    private static void openSuiteApp(Activity a, APP app) {
        startExternal(a, new Intent(Intent.ACTION_VIEW, Uri.parse("market://search?q=" + Uri.encode(app.name()))));
    }

    public static void openTerritories(Activity a) { openSuiteApp(a, APP.Territory); }
    public static void openFieldServiceGroups(Activity a) { openSuiteApp(a, APP.ServiceReports); }

    /**
     * On a fresh start, when the launching intent's "section" extra names one of apps, opens that
     * app and returns true.
     */
    public static boolean tryOpenSection(Activity a, Bundle saved, boolean b, APP... apps) {
        String section = saved == null && a.getIntent() != null ? a.getIntent().getStringExtra("section") : null;
        for (APP app : apps)
            if (app.name().equals(section)) {
                openSuiteApp(a, app);
                return true;
            }
        return false;
    }

    /** Stand-in: this library shows no account or licence status, so there is none to refresh. */
    public static void refreshStatus(Activity a) {
    }

    /** Stand-in: the library starts no account sign-in here, so its result carries nothing. */
    public static void handleAccountResult(Activity a) {
    }

    /** Stand-in: the other apps of the suite return nothing this app reads. */
    public static void handleExternalResult(Activity a, int resultCode) {
    }

    private static final String REMINDER_KEY = "commonReminderLastShown";
    private static boolean reminderShown;

    /** True when days have passed since the reminder was last due; the time is then stored. */
    public static boolean isReminderDue(Context c, int days) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(c);
        long now = System.currentTimeMillis();
        if (now - prefs.getLong(REMINDER_KEY, 0) < days * 86400000L)
            return false;
        prefs.edit().putLong(REMINDER_KEY, now).apply();
        reminderShown = true;
        return true;
    }

    /** The reminder shows at most once while the app runs. */
    public static boolean isReminderSuppressed(Context c) { return reminderShown; }
}
