/*
 * Builds the settings screen for congregation tasks: a weekly-scheduling check box, then a
 * category listing each row of the tasks table, followed by an entry to add a new one. Tapping an
 * entry opens a dialog. Its OK button writes the row and rebuilds the list from the table, so the
 * screen shows what was stored rather than what was typed. The static getTasks and
 * isTasksScheduleWeekly let other code read the same table and preference.
 */
package com.service.meetingschedule.preferences;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceGroup;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.service.common.preferences.PreferenceBase;
import com.service.meetingschedule.GroupActivityHelper;
import com.service.meetingschedule.R;
import com.service.meetingschedule.ScheduleDatabase;

import java.util.ArrayList;
import java.util.List;

/**
 * The congregation's tasks (attendants, microphones, sound, cleaning...): each task's name, how
 * many people or groups it takes, whether service groups take it, and on which meetings it is
 * done. Tasks live in the tasks table; the screen adds and edits them.
 */
public class CongregationTasksPreference extends PreferenceBase {

    /**
     * Shared by the check box built here and by isTasksScheduleWeekly; both use true as the
     * default, so an unset preference reads the same as the box shows.
     */
    static final String KEY_WEEKLY = "prefTasksScheduleWeekly";

    /** A congregation task. */
    public static class Task {
        public long id;
        public int number;
        public String name;
        public String title;
        public int participants;
        public boolean serviceGroups;
        public boolean disabled;
        public boolean midweek;
        public boolean weekend;

        /** The task's own name, else its number. */
        public static String getName(int number, String customName) {
            // A name of only spaces counts as no name: name "  " with number 3 gives "3".
            if (customName != null && customName.trim().length() > 0) {
                return customName;
            }
            return String.valueOf(number);
        }

        public String getName() {
            return getName(number, name);
        }
    }

    private final Context context;
    private PreferenceCategory taskList;

    public CongregationTasksPreference(PreferenceFragment fragment) {
        super(fragment);
        context = fragment.getActivity();
        build(PreferenceScreens.of(fragment));
    }

    public CongregationTasksPreference(PreferenceActivity activity) {
        super(activity);
        context = activity;
        build(PreferenceScreens.of(activity));
    }

    /**
     * The weekly box is added before the task category, so it stays at the top while fillTasks
     * rebuilds only the category below it.
     */
    private void build(PreferenceGroup screen) {
        CheckBoxPreference weekly = new CheckBoxPreference(context);
        weekly.setKey(KEY_WEEKLY);
        weekly.setTitle(R.string.pref_tasks_weekly);
        weekly.setDefaultValue(true);
        screen.addPreference(weekly);
        taskList = new PreferenceCategory(context);
        taskList.setTitle(R.string.pref_tasks);
        screen.addPreference(taskList);
        fillTasks();
    }

    private void fillTasks() {
        // Emptying the category first lets fillTasks run again after each save without listing a
        // task twice.
        taskList.removeAll();
        // Passing false lists disabled tasks too, so they can still be opened and enabled again.
        for (final Task task : getTasks(context, false)) {
            Preference item = new Preference(context);
            item.setTitle(task.getName());
            // The count is passed twice: once to pick the plural form, once as the number shown in
            // it.
            item.setSummary(context.getResources().getQuantityString(R.plurals.pref_task_participants,
                    task.participants, task.participants));
            item.setEnabled(true);
            // The listener holds this task object, so the dialog opens with the values loaded when
            // the list was last filled.
            item.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    editTask(task);
                    return true;
                }
            });
            taskList.addPreference(item);
        }
        // The add entry is appended after the tasks, so it stays last in the category.
        Preference add = new Preference(context);
        add.setTitle(R.string.pref_task_add);
        add.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // A fresh Task keeps id 0, and the dialog opens with these defaults of one
                // participant on both meetings.
                Task task = new Task();
                task.participants = 1;
                task.midweek = task.weekend = true;
                editTask(task);
                return true;
            }
        });
        taskList.addPreference(add);
    }

    private CheckBox checkBox(LinearLayout layout, int textRes, boolean checked) {
        CheckBox box = new CheckBox(context);
        box.setText(textRes);
        box.setChecked(checked);
        layout.addView(box);
        return box;
    }

    /** Dialog editing a task (a new one when its id is 0). */
    private void editTask(final Task task) {
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        final EditText name = new EditText(context);
        name.setText(task.name);
        name.setHint(R.string.pref_task_name);
        layout.addView(name);
        final EditText participants = new EditText(context);
        participants.setInputType(InputType.TYPE_CLASS_NUMBER);
        participants.setText(String.valueOf(task.participants));
        participants.setHint(R.string.pref_task_count);
        layout.addView(participants);
        final CheckBox groups = checkBox(layout, R.string.pref_task_groups, task.serviceGroups);
        final CheckBox midweek = checkBox(layout, R.string.pref_task_midweek, task.midweek);
        final CheckBox weekend = checkBox(layout, R.string.pref_task_weekend, task.weekend);
        final CheckBox disabled = checkBox(layout, R.string.pref_task_disabled, task.disabled);
        new AlertDialog.Builder(context)
                .setTitle(R.string.pref_tasks)
                .setView(layout)
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ContentValues values = new ContentValues();
                        values.put("Task", name.getText().toString().trim());
                        // Text that does not parse as a whole number becomes 1, and 0 or a
                        // negative number is raised to 1: "0" gives 1, "abc" gives 1.
                        values.put("Participants", Math.max(1, parseCount(participants.getText().toString())));
                        values.put("ServiceGroups", groups.isChecked() ? 1 : 0);
                        values.put("Midweek", midweek.isChecked() ? 1 : 0);
                        values.put("Weekend", weekend.isChecked() ? 1 : 0);
                        values.put("Disabled", disabled.isChecked() ? 1 : 0);
                        // The database is opened only for this save, and the finally block closes
                        // it even when saveRow throws.
                        ScheduleDatabase db = new ScheduleDatabase(context, false);
                        try {
                            db.open();
                            GroupActivityHelper.saveRow(db, "tasks", task.id, values);
                        } finally {
                            db.close();
                        }
                        // Reloading from the table makes the list show the stored name and count,
                        // including the count after it was clamped.
                        fillTasks();
                    }
                })
                .show();
    }

    /**
     * An empty field, a non-number or a number too large for an int throws NumberFormatException
     * and yields 1.
     */
    static int parseCount(String text) {
        try {
            return Integer.parseInt(text.trim());
        } catch (NumberFormatException e) {
            return 1;
        }
    }

    public static List<Task> getTasks(Context context) {
        return getTasks(context, false);
    }

    /** The tasks in their order; onlyEnabled leaves out the disabled ones. */
    public static List<Task> getTasks(Context context, boolean onlyEnabled) {
        List<Task> tasks = new ArrayList<>();
        ScheduleDatabase db = new ScheduleDatabase(context, true);
        Cursor cursor = null;
        try {
            db.open();
            // Rows are ordered by Number with null treated as 0, then by _id, so tasks with the
            // same number keep the order in which they were added.
            cursor = GroupActivityHelper.query(db, "SELECT _id, Number, Task, Participants, ServiceGroups, "
                    + "Disabled, Midweek, Weekend FROM tasks ORDER BY IFNULL(Number, 0), _id");
            while (cursor.moveToNext()) {
                Task task = new Task();
                task.id = cursor.getLong(0);
                task.number = cursor.getInt(1);
                task.name = cursor.getString(2);
                // A null participant count reads as 1, matching the minimum the dialog stores.
                task.participants = cursor.isNull(3) ? 1 : cursor.getInt(3);
                task.serviceGroups = cursor.getInt(4) == 1;
                task.disabled = cursor.getInt(5) == 1;
                // A null Midweek or Weekend column counts as true, so a task with no value runs on
                // both meetings, like a new task in the dialog.
                task.midweek = cursor.isNull(6) || cursor.getInt(6) == 1;
                task.weekend = cursor.isNull(7) || cursor.getInt(7) == 1;
                // title is filled once at load and follows the same number fallback as getName.
                task.title = task.getName();
                // Every row is read, and the enabled filter is applied only here; the table keeps
                // disabled tasks.
                if (!onlyEnabled || !task.disabled) {
                    tasks.add(task);
                }
            }
        } finally {
            // The cursor can still be null if open or the query threw, hence the check before
            // closing it.
            if (cursor != null) {
                cursor.close();
            }
            db.close();
        }
        return tasks;
    }

    /** Tasks are scheduled per week (true) or per meeting (false). */
    public static boolean isTasksScheduleWeekly(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(KEY_WEEKLY, true);
    }
}
