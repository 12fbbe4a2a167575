/*
 * Builds the general settings screen, with two checkboxes, and holds static helpers for the
 * reminder flag and the list of congregations. OpenListCongregation opens the database, queries
 * the congregations and shows them in a list dialog through GetAdapterCongregation. Tapping a row,
 * or the add button, opens InputCongregation. InputCongregation places a name field above the view
 * from ViewCongregation, and on OK collects the values with getCongregationValues and writes them
 * through saveCongregation on its own database connection. The list's cursor and connection stay
 * open while the list is showing and are closed when it is dismissed.
 */
package com.service.meetingschedule.preferences;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.preference.PreferenceGroup;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.cursoradapter.widget.SimpleCursorAdapter;

import com.service.common.preferences.PreferenceBase;
import com.service.meetingschedule.GroupActivityHelper;
import com.service.meetingschedule.MeetingDatabase;
import com.service.meetingschedule.R;

/**
 * General settings: the public talk reminder, whether a midweek week opens on the week screen
 * ("WeekView"), and the list of other congregations (the speakers'
 * home congregations) with its edit dialog.
 */
public class GeneralPreference extends PreferenceBase {

    /**
     * The checkbox, isPublictalkReminderEnabled and DisabledPublicTalkReminder all share this key.
     */
    static final String KEY_PUBLIC_TALK_REMINDER = "prefPublicTalkReminder";

    public GeneralPreference(PreferenceFragment fragment) {
        super(fragment);
        build(PreferenceScreens.of(fragment));
    }

    public GeneralPreference(PreferenceActivity activity) {
        super(activity);
        build(PreferenceScreens.of(activity));
    }

    private void build(PreferenceGroup screen) {
        CheckBoxPreference reminder = new CheckBoxPreference(screen.getContext());
        reminder.setKey(KEY_PUBLIC_TALK_REMINDER);
        reminder.setTitle(R.string.pref_public_talk_reminder);
        // Defaulting to true matches the fallback in isPublictalkReminderEnabled.
        reminder.setDefaultValue(true);
        screen.addPreference(reminder);
        CheckBoxPreference weekView = new CheckBoxPreference(screen.getContext());
        // Stored under the literal key "WeekView" and unchecked until the user sets it.
        weekView.setKey("WeekView");
        weekView.setTitle(R.string.pref_week_view);
        weekView.setDefaultValue(false);
        screen.addPreference(weekView);
    }

    public static boolean isPublictalkReminderEnabled(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(KEY_PUBLIC_TALK_REMINDER, true);
    }

    public static void DisabledPublicTalkReminder(Context context) {
        // apply() updates the in-memory preferences at once and writes to disk in the background,
        // so a read right after this already returns false.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putBoolean(KEY_PUBLIC_TALK_REMINDER, false).apply();
    }

    /** Rows of congregations showing Name and Coordinator; the cursor may come later. */
    public static SimpleCursorAdapter GetAdapterCongregation(Cursor congregations, Context context) {
        // The cursor must have "Name" and "Coordinator" columns, plus the "_id" column that
        // SimpleCursorAdapter requires. Flag 0 sets no automatic requery.
        return new SimpleCursorAdapter(context, android.R.layout.simple_list_item_2, congregations,
                new String[]{"Name", "Coordinator"}, new int[]{android.R.id.text1, android.R.id.text2}, 0);
    }

    /** Edit view of a congregation: favourite mark, coordinator and contact. */
    public static View ViewCongregation(Context context) {
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        // Converts 16dp to pixels; for example, a density of 2.0 gives 32 px.
        int padding = (int) (16 * context.getResources().getDisplayMetrics().density);
        layout.setPadding(padding, 0, padding, 0);
        CheckBox favorite = new CheckBox(context);
        // getCongregationValues and InputCongregation find the widgets by these ids, so an id
        // changed here must change there too.
        favorite.setId(R.id.cbFavorite);
        favorite.setText(R.string.favorite);
        layout.addView(favorite);
        EditText coordinator = new EditText(context);
        coordinator.setId(R.id.txtCongregationCoordinator);
        coordinator.setHint(R.string.coordinator);
        coordinator.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
        layout.addView(coordinator);
        EditText contact = new EditText(context);
        contact.setId(R.id.txtCongregationContact);
        contact.setHint(R.string.pref_congregation_contact);
        contact.setInputType(InputType.TYPE_CLASS_TEXT);
        layout.addView(contact);
        return layout;
    }

    /** Name, Favorite, Coordinator and Contact of a congregation from its edit view. */
    public static ContentValues getCongregationValues(String name, View view) {
        ContentValues values = new ContentValues();
        values.put("Name", name);
        // Favourite is stored as 1 or 0, matching the favorite == 1 check in InputCongregation.
        values.put("Favorite", ((CheckBox) view.findViewById(R.id.cbFavorite)).isChecked() ? 1 : 0);
        values.put("Coordinator", ((EditText) view.findViewById(R.id.txtCongregationCoordinator)).getText().toString());
        values.put("Contact", ((EditText) view.findViewById(R.id.txtCongregationContact)).getText().toString());
        return values;
    }

    /** Dialog editing (or adding, when isNew) a congregation, saved to the congregation table. */
    public static void InputCongregation(final Activity activity, final long id, String name, int favorite,
                                         String coordinator, String contact, final boolean isNew) {
        final View view = ViewCongregation(activity);
        final EditText nameField = new EditText(activity);
        // The name field has no id, so the name reaches getCongregationValues as a parameter
        // instead of being read from the view.
        nameField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
        nameField.setText(name);
        ((LinearLayout) view).addView(nameField, 0);
        ((CheckBox) view.findViewById(R.id.cbFavorite)).setChecked(favorite == 1);
        ((EditText) view.findViewById(R.id.txtCongregationCoordinator)).setText(coordinator);
        ((EditText) view.findViewById(R.id.txtCongregationContact)).setText(contact);
        new AlertDialog.Builder(activity)
                .setTitle(R.string.lb_congregation)
                .setView(view)
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String text = nameField.getText().toString().trim();
                        // A name that is blank after trimming saves nothing, though the dialog
                        // still closes.
                        if (text.length() == 0) {
                            return;
                        }
                        // Each save opens its own connection, and finally closes it even if the
                        // save throws.
                        MeetingDatabase db = new MeetingDatabase(activity, false);
                        try {
                            db.open();
                            // When isNew is set, id is forced to 0, so a new row is inserted
                            // whatever id the caller passed.
                            saveCongregation(db, isNew ? 0L : id, getCongregationValues(text, view));
                        } finally {
                            db.close();
                        }
                    }
                })
                .show();
    }

    /** Inserts (id 0) or updates a congregation; returns its id, -1 on failure. */
    public static long saveCongregation(MeetingDatabase db, long id, ContentValues values) {
        return GroupActivityHelper.saveRow(db, "congregation", id, values);
    }

    /** List of the congregations: a row opens its edit dialog; the button adds one. */
    public static void OpenListCongregation(final Activity activity) {
        // The connection stays open after this method returns, because the adapter reads the
        // cursor while the list is showing. The dismiss listener closes it.
        final MeetingDatabase db = new MeetingDatabase(activity, true);
        final Cursor cursor;
        try {
            db.open();
            cursor = db.getCongregations();
        } catch (RuntimeException e) {
            db.close();
            throw e;
        }
        new AlertDialog.Builder(activity)
                .setTitle(R.string.title_congregations)
                .setAdapter(GetAdapterCongregation(cursor, activity), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // which is the tapped position, so the cursor is moved to that row before
                        // its columns are read.
                        cursor.moveToPosition(which);
                        // The row is read inside the click handler, before the list dismisses and
                        // the dismiss listener closes the cursor.
                        InputCongregation(activity, cursor.getLong(cursor.getColumnIndexOrThrow("_id")),
                                cursor.getString(cursor.getColumnIndexOrThrow("Name")),
                                cursor.getInt(cursor.getColumnIndexOrThrow("Favorite")),
                                cursor.getString(cursor.getColumnIndexOrThrow("Coordinator")),
                                cursor.getString(cursor.getColumnIndexOrThrow("Contact")), false);
                    }
                })
                .setPositiveButton(R.string.pref_congregation_add, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // A new congregation starts marked as a favourite, with empty name,
                        // coordinator and contact.
                        InputCongregation(activity, 0L, "", 1, "", "", true);
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        // Runs however the list closes, whether by a row tap, either button or
                        // back. The cursor is closed before its database.
                        cursor.close();
                        db.close();
                    }
                })
                .show();
    }
}
