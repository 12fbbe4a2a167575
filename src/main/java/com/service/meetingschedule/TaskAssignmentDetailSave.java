/*
 * Edits one task-assignment record: a date or week, a midweek or weekend meeting type, notes, and
 * one row of autocomplete fields per configured task, each field naming a publisher or a service
 * group. onCreate reads the intent extras, loads stored assignees for an existing record, then
 * calls syncTaskRows to match rows to the tasks in preferences. Fields are filled by typing, by a
 * multi-choice dialog for group tasks, or by StudentListActivity, whose result returns under a
 * request code built from the task id and field position. Saving runs validateForm, verifyUpdate
 * and checkScheduleConflict in that order. verifyUpdate opens the shared database field that
 * saveRecord then writes through.
 */
package com.service.meetingschedule;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.text.InputType;
import android.util.SparseBooleanArray;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.FilterQueryProvider;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;
import androidx.core.view.MenuItemCompat;
import androidx.cursoradapter.widget.SimpleCursorAdapter;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.service.common.CommonUtils;
import com.service.common.ShareText;
import com.service.common.MeetingDates.CalendarDate;
import com.service.common.widgets.EditTextAutoComplete;
import com.service.common.widgets.EditTextDate;
import com.service.meetingschedule.preferences.CongregationTasksPreference;
import com.service.meetingschedule.preferences.LocalCongregationPreference;
import utils.ErrorLogger;
import utils.StringUtils;
import export.ExportFileHelper;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import data.ContactImageLoader.DataHelper;
import data.FilterableCursorAdapter;
import data.ListAdapterBase.ListCursorAdapter;

public class TaskAssignmentDetailSave extends AppCompatActivity {

    /**
     * One TaskRow per task id, in the order rows were added; loadAssignments can add rows for task
     * ids that syncTaskRows has not created.
     */
    private List<TaskRow> rows;

    private LayoutInflater inflater;

    private Bundle extras;

    private DataHelper dataHelper;
    private ScheduleDatabase database;

    /**
     * isNew is fixed in onCreate from rowId == -1 and stays true after an insert, even though
     * saveRecord then replaces rowId with the new id.
     */
    private boolean isNew = false;
    private long rowId = -1;
    /**
     * Stays RESULT_CANCELED unless a result with request code 0 arrives; finishWithResult and
     * sendResult report this value, while finishOk always reports RESULT_OK.
     */
    private int resultCode = RESULT_CANCELED;

    /**
     * Task list last read from preferences by syncTaskRows; each call replaces it.
     */
    List<CongregationTasksPreference.Task> tasks;

    private TextView headerText;
    private EditTextDate dateField;
    private TextView weekTypeText;
    private RadioGroup typeGroup;
    private LinearLayout rowContainer;
    private EditText notesField;

    /**
     * Read from preferences in updateTypeUi; when true the meeting-type radio group is hidden and
     * isTaskActive treats every task as active.
     */
    private boolean isWeekly;

    /**
     * Created lazily and shared by every field this activity adds.
     */
    private LinearLayout.LayoutParams fieldLayoutParams = null;

    /**
     * Holds one task's state: its id, title, whether it assigns service groups instead of
     * publishers, and its autocomplete fields inside container under titleView.
     */
    private static class TaskRow {
        private long id;
        private String title;
        private boolean isGroup;
        private boolean enabled; // Check if it this task is disable in the settings, and will be displayed only if it has value.
        private TextView titleView;
        /**
         * The field at 0-based index i has the view id taskId * 100 + i + 1, which is also the
         * request code used when a picker is opened from it.
         */
        private List<EditTextAutoComplete> fields;
        private LinearLayout container;

        /**
         * A row counts as having a value when any field has a selected row id; text typed without
         * a match does not count.
         */
        boolean hasValue() {
            for (EditTextAutoComplete field : fields) {
                if (field.hasRowId()) {
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * The order matters: updateTypeUi sets isWeekly before rows are built, and loadAssignments
     * runs before syncTaskRows, so stored assignees create or fill rows that the sync then updates
     * by id instead of duplicating them.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        CommonUtils.setActivityTitle(this, R.string.pgAssignment);

        setContentView(R.layout.activity_tasks_assignment_save);
        // With no extras an empty bundle is used, so later lookups return defaults; "Meeting" then
        // reads 0 and selects midweek.
        extras = getIntent().getExtras();
        if (extras == null)
            extras = new Bundle();

        headerText = findViewById(R.id.tvHeaderText);
        dateField = findViewById(R.id.dateTitle);
        weekTypeText = findViewById(R.id.tvWeekType);
        typeGroup = findViewById(R.id.typegroup);
        rowContainer = findViewById(R.id.ll_rows_container);
        notesField = findViewById(R.id.et_notes);

        updateTypeUi();
        // Changing the date selects the radio button for that date's meeting type. Once the check
        // listener below is registered, that change also re-runs syncTaskRows.
        dateField.setOnChangedListener(new CommonUtils.OnChangedListener() {
            @Override
            public void onChanged(View v) {
                refreshRadioSelection();
                updateWeekTypeLabel();
            }
        });

        dataHelper = new DataHelper(this);

        rows = new ArrayList<>();
        inflater = LayoutInflater.from(this);

        if (extras.containsKey("_id"))
            rowId = extras.getLong("_id");

        isNew = rowId == -1;

        // On recreation the form is left empty here and filled by onRestoreInstanceState; stored
        // assignees are loaded only on first creation of an existing record.
        if (savedInstanceState == null) {
            restoreFormFields(extras);
            if (!isNew) {
                notesField.setText(extras.getString("Notes"));
                CommonUtils.hideSoftKeyboard(this);
                loadAssignments();
            }
        }

        syncTaskRows();

        // Switching between midweek and weekend changes which tasks are active, so rows are shown,
        // hidden or added again.
        typeGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                syncTaskRows();
            }
        });

        ActionBar actionBar = getSupportActionBar();
        if (isNew)
            actionBar.setSubtitle(R.string.newRecord);
        else
            actionBar.setSubtitle(getResources().getString(R.string.editingRecord, ""));
    }

    /**
     * Runs after onCreate has rebuilt the rows, so each field can restore its own state. If
     * settings had changed during the session, the OK result is set again so the caller still
     * receives it.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        if (savedInstanceState != null) {
            restoreFormFields(savedInstanceState);
            for (TaskRow row: rows) restoreCompletes(savedInstanceState, row.fields);
            resultCode = savedInstanceState.getInt("ResultOk");
            if (resultCode == RESULT_OK)
                sendResult();
        }
    }

    /**
     * Saves the pending result code, the date, the selected meeting type and every field's own
     * state.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("ResultOk", resultCode);
        dateField.saveDate(outState);
        outState.putInt("Meeting", getSelectedType());
        saveAllCompletes(outState);
    }

    private void saveAllCompletes(Bundle outState) {
        for (TaskRow row: rows) saveCompletes(outState, row.fields);
    }

    /**
     * Share and send are always shown; delete is hidden for a new record. A settings item with id
     * 1 is added and handled in onOptionsItemSelected.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.c_save, menu);

        MenuItem item = menu.findItem(R.id.mnuShare);
        item.setVisible(true);
        item = menu.findItem(R.id.mnuSend);
        item.setVisible(true);
        item = menu.findItem(R.id.mnuDelete);
        if (isNew)
            item.setVisible(false);
        else
            item.setTitle(getString(R.string.deleteInfo, getString(R.string.pgAssignment)));

        MenuItem settings = menu.add(0, 1, 200, R.string.settings);
        MenuItemCompat.setShowAsAction(settings, MenuItem.SHOW_AS_ACTION_NEVER);

        return true;
    }

    // INHERITED

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is routed to confirmDiscard without calling super. It returns true when the
        // activity finishes at once and false when a discard dialog is shown first.
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                return confirmDiscard();
        }

        return super.onKeyDown(keyCode, event);
    }

    /**
     * Closes the lazily opened database and nulls it before releasing the contact image helper.
     */
    @Override
    public void onDestroy() {
        if (database != null) {
            database.close();
            database = null;
        }
        releaseModel();
        dataHelper.release();
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection.
        if (super.onOptionsItemSelected(item))
            return true;

        // Item id 1 is the settings entry added in onCreateOptionsMenu.
        switch (item.getItemId()) {
            case 1:
                CommonUtils.openPreference(this, "PREFS_CONGREGATION_TASKS");
                return true;
            case R.id.mnuBack:
                confirmDiscard();
                return true;
            case R.id.mnuShare:
                shareAssignments(ExportFileHelper.ExportCallback.Share);
                return true;
            case R.id.mnuSend:
                shareAssignments(ExportFileHelper.ExportCallback.Send);
                return true;
            case R.id.mnuSave:
                validateAndSave();
                return true;
            case R.id.mnuDelete:
                confirmDelete();
                return true;
        }

        return false;
    }

    /**
     * Request code 0 is treated as a return from the settings screen whatever its result: weekly
     * mode and rows are refreshed and the result is marked OK so the caller reloads. Only codes of
     * at least 100 are decoded as picker results, because smaller values cannot come from
     * buildCompleteId.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 0) {
            updateTypeUi();
            syncTaskRows();
            this.resultCode = RESULT_OK;
            sendResult();
        }

        if (resultCode == RESULT_OK && data != null && (Bundle)data.getExtras() != null) {
            if (requestCode >= 100) {
                applyPickerResult(requestCode, (Bundle)data.getExtras());
            }
        }
    }

    // PRIVATE

    private ScheduleDatabase getModel() {
        // Delegates to getOrOpenModel, so the completion queries share the one lazily opened
        // database.
        return getOrOpenModel();
    }

    /**
     * Opens the database on first use and keeps it in database until onDestroy or releaseModel
     * closes it. showMultiPicker uses its own separate instance.
     */
    private ScheduleDatabase getOrOpenModel() {
        if (database == null) {
            database = new ScheduleDatabase(TaskAssignmentDetailSave.this, false);
            database.open();
        }

        return database;
    }

    private void releaseModel() {
        if (database != null) {
            database.close();
            database = null;
        }
    }

    /**
     * Re-reads the weekly preference. In weekly mode the type radio group is hidden and the header
     * reads as a week instead of a date.
     */
    private void updateTypeUi() {
        isWeekly = CongregationTasksPreference.isTasksScheduleWeekly(this);
        typeGroup.setVisibility(isWeekly ? View.GONE : View.VISIBLE);
        if (isWeekly)
            headerText.setText(R.string.tvWeek);
        else
            headerText.setText(R.string.tvDate);
    }

    /**
     * Maps the date to a meeting type, where 1 selects the weekend button and anything else
     * selects midweek.
     */
    private void refreshRadioSelection() {
        int type = ScheduleDatabase.getMeetingType(dateField.getDate());
        selectRadioForType(type);
    }

    /**
     * A week type of 0 hides the label. A stored type that is not active for that meeting's date
     * is also shown as 0.
     */
    private void updateWeekTypeLabel() {
        int weekType = 0;
        if (!dateField.isEmpty()) {
            Bundle mtgData = GroupActivityHelper.getMeetingData(dateField.getDate(), this);
            if (mtgData != null) {
                weekType = mtgData.getInt("WeekType");
                if (!ScheduleDatabase.isWeekTypeActive(weekType, new CalendarDate(mtgData)))
                    weekType = 0;
            }
        }
        weekTypeText.setText(WeekListFragment.getWeekTypeName(this, weekType));
        weekTypeText.setVisibility(weekType == 0 ? View.GONE : View.VISIBLE);
    }

    /**
     * Returns 1 for weekend and 0 otherwise, including when no button is checked. This is the
     * value stored under "Meeting".
     */
    private int getSelectedType() {

        int type;
        if (typeGroup.getCheckedRadioButtonId() == R.id.rbtnWeekend)
            type = 1;
        else
            type = 0;
        return type;
    }

    /**
     * Linear search by task id; returns null when no row has that id.
     */
    private TaskRow findRowById(long id) {
        if (rows != null) {
            for (TaskRow row: rows)
                if (row.id == id)
                    return row;
        }

        return null;
    }

    /**
     * Inverse of getSelectedType: 1 checks weekend and every other value checks midweek.
     */
    private void selectRadioForType(int type) {
        int radioId;
        if (type == 1)
            radioId = R.id.rbtnWeekend;
        else
            radioId = R.id.rbtnMidweek;
        typeGroup.check(radioId);
    }

    /**
     * Reconciles rows with the configured tasks. Rows whose task is no longer configured are left
     * untouched, and fields are only hidden here, never removed.
     */
    private void syncTaskRows() {
        tasks = CongregationTasksPreference.getTasks(this, false);
        for (CongregationTasksPreference.Task task : tasks) {
            TaskRow row = findRowById(task.id);

            if (row == null) {
                // A missing row is created only for an enabled task that is active for the current
                // type. Its fields are flagged modified, so the row counts as unsaved and saveRows
                // writes it.
                if (!task.disabled && isTaskActive(task))
                    for (EditTextAutoComplete field : addRow(task.id, task.getName(), task.serviceGroups, task.participants, true).fields)
                        field.modified = true;
                continue;
            }

            row.title = task.getName();
            row.titleView.setText(task.getName());

            row.enabled = !task.disabled;

            row.container.setVisibility(View.VISIBLE);

            // An inactive task is hidden. A disabled task stays visible only while some field
            // holds a selected id, which keeps a stored assignee on screen after the task is
            // disabled in settings.
            if (!isTaskActive(task))
                row.container.setVisibility(View.GONE);
            else if (task.disabled && !row.hasValue())
                row.container.setVisibility(View.GONE);
            else
                row.container.setVisibility(View.VISIBLE);

            // When the participant count drops, surplus fields are hidden and flagged modified.
            // For example, with participants 2 and three fields, field 3 is hidden, and on save
            // the task's assignees are deleted and only fields 1 and 2 are written again.
            if (row.fields.size() >= task.participants) {

                for (int i = 1; i <= task.participants; i++)
                    row.fields.get(i-1).setVisibility(View.VISIBLE);

                for (int i = task.participants + 1; i <= row.fields.size(); i++) {
                    EditTextAutoComplete field = row.fields.get(i - 1);
                    field.setVisibility(View.GONE);
                    field.modified = true;
                }
            }
            else {
                for (int i = 1; i <= row.fields.size(); i++)
                    row.fields.get(i-1).setVisibility(View.VISIBLE);
                // When the participant count grows, fields are appended with the next 1-based
                // positions, so their ids continue the same sequence.
                for (int i = row.fields.size() + 1; i <= task.participants; i++)
                    addCompleteField(row, i);
            }
        }
    }

    /**
     * In weekly mode every task is active. Otherwise the task's weekend or midweek flag decides,
     * and midweek applies when no button is checked.
     */
    private boolean isTaskActive(CongregationTasksPreference.Task task) {
        if (isWeekly)
            return true;

        boolean isWeekend = isWeekendSelected();
        if (isWeekend)
            return task.weekend;
        else
            return task.midweek;
    }

    private boolean isWeekendSelected() {
        return typeGroup.getCheckedRadioButtonId() == R.id.rbtnWeekend;
    }

    /**
     * The active argument becomes row.enabled. loadAssignments passes false, so rows it creates
     * behave as disabled: they hide when empty and save only fields with an id.
     */
    private TaskRow addRow(long id, String title, boolean group, int completes, boolean active) {
        TaskRow row = new TaskRow();

        rows.add(row);

        row.id = id;
        row.title = title;
        row.isGroup = group;
        row.enabled = active;
        row.fields = new ArrayList<>();

        row.container = (LinearLayout)inflater.inflate(R.layout.assignment_row_frame, null);

        row.titleView = row.container.findViewById(R.id.tv_row_title);
        row.titleView.setText(title);

        rowContainer.addView(row.container);

        for (int i = 1; i <= completes; i++) {
            addCompleteField(row, i);
        }

        return row;
    }

    /**
     * hintStringArg is the field's 1-based position. It sets both the hint number and the view id,
     * for example task 7, position 2 gives id 702.
     */
    private EditTextAutoComplete addCompleteField(final TaskRow row, int hintStringArg) {
        final EditTextAutoComplete field = new EditTextAutoComplete(TaskAssignmentDetailSave.this, null);
        field.setId(buildCompleteId(row.id, hintStringArg));
        field.setHint(getString(R.string.hintLastNamePart, hintStringArg));
        field.setInputType(InputType.TYPE_TEXT_VARIATION_FILTER);

        field.setLayoutParams(getFieldLayoutParams());

        configureAutoComplete(field, row);

        row.container.addView(field);
        row.fields.add(field);

        return field;
    }

    /**
     * The 8dp top margin is converted to pixels once, and that single params object is then shared
     * by every field.
     */
    private LinearLayout.LayoutParams getFieldLayoutParams() {
        if (fieldLayoutParams == null) {
            fieldLayoutParams = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            fieldLayoutParams.setMargins(0, (int) CommonUtils.dpToPx(this, 8f), 0, 0);
        }

        return fieldLayoutParams;
    }

    // Request code / view id: task id * 100 + field position (1-based).
    private int buildCompleteId(long bgId, int completePart) {
        // applyPickerResult inverts this: 702 / 100 gives task 7 and 702 % 100 - 1 gives index 1.
        // Decoding holds only while positions stay below 100.
        return ((int)bgId * 100) + completePart;
    }

    /**
     * Group rows complete against service groups with the Name/Last adapter; other rows use the
     * publisher adapter from MeetingListFragment.
     */
    private void configureAutoComplete(final EditTextAutoComplete field, final TaskRow row) {
        FilterableCursorAdapter adapter;
        if (row.isGroup) {
            adapter = createAdapter(null);
        } else {
            adapter = MeetingListFragment.createBrothersAdapter(this, dataHelper);
        }

        adapter.setCursorToStringConverter(new SimpleCursorAdapter.CursorToStringConverter() {
            @Override
            public CharSequence convertToString(Cursor cursor) {
                // Each time a cursor row is turned into text, its _id is stored in the field,
                // which is how choosing a suggestion sets the field's id. The text comes from Name
                // for groups and FullName for publishers.
                field.selectRowId(cursor.getLong(cursor.getColumnIndexOrThrow("_id")));
                if (row.isGroup) {
                    return cursor.getString(cursor.getColumnIndexOrThrow("Name"));
                } else {
                    return cursor.getString(cursor.getColumnIndexOrThrow("FullName"));
                }
            }
        });

        adapter.setFilterQueryProvider(new FilterQueryProvider() {
            @Override
            public Cursor runQuery(CharSequence constraint) {
                // A null constraint clears the field's id and returns no suggestions.
                if (constraint == null) {
                    field.clearRowId();
                    return null;
                }
                return queryCompletionCursor(constraint, row);
            }
        });

        field.setAdapter(adapter);

        // Validation looks the typed text up by name and stores the resulting id. The text is
        // valid only if a match was found, and fixText leaves invalid text unchanged.
        field.setValidator(new AutoCompleteTextView.Validator() {
            @Override
            public boolean isValid(CharSequence text) {
                field.selectRowId(resolveRowId(text, row));
                return field.hasRowId();
            }

            @Override
            public CharSequence fixText(CharSequence invalidText) {
                return invalidText;
            }
        });

        field.setOnClickSearchListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openPicker(field, row);
            }
        });

        // Returning false leaves the long click unconsumed after the edit has been started.
        field.setOnLongClickSearchListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                editCompleteName(field, row);
                return false;
            }
        });
    }

    /**
     * Group suggestions depend on the task and the form's current date. Publisher suggestions are
     * filtered by a participant type encoded from the task id.
     */
    private Cursor queryCompletionCursor(CharSequence constraint, TaskRow row) {
        if (row.isGroup) {
            return getModel().getServiceGroups(row.id, dateField.getDate(), null, constraint);
        }

        int participantType = StudentListActivity.encodeTaskId(row.id);
        return getModel().getPublishers(constraint, participantType, null);
    }

    /**
     * Resolves typed text to an id by name; publishers are also matched against the task id.
     */
    private long resolveRowId(CharSequence text, TaskRow row) {
        if (row.isGroup) {
            return GroupActivityHelper.findServiceGroupId(this, text);
        }
        return GroupActivityHelper.findPublisherId(this, text, row.id);
    }

    /**
     * Does nothing unless the field holds an id. Groups are renamed in place, and the name is
     * stored through LocalCongregationPreference. Publishers open the publisher screen with the
     * negated field id.
     */
    private void editCompleteName(EditTextAutoComplete field, TaskRow row) {
        if (!field.hasRowId())
            return;

        if (row.isGroup) {
            CommonUtils.showTextInput(field.getText().toString(), R.string.tvGroupName, R.string.save, this, 0, new CommonUtils.OkCallback() {
                @Override
                public void onOkClicked(int id, String value) {
                    field.setText(value);
                    LocalCongregationPreference.UpdateServiceGroup(TaskAssignmentDetailSave.this, field.getRowId(), value);
                }
            });
        } else {
            GroupActivityHelper.openPublisher(this, field.getRowId(), 2, null, row.id, -field.getId());
        }
    }

    /**
     * Group rows use the in-activity multi-choice dialog. Publisher rows open StudentListActivity,
     * with multi-selection when the row has more than one field, using the field id as request
     * code so the result returns to that position.
     */
    private void openPicker(EditTextAutoComplete field, TaskRow row) {
        if (row.isGroup) {
            showMultiPicker(field, row);
        } else {
            Intent i = new Intent(this, StudentListActivity.class);

            if (row.fields != null && row.fields.size() > 1)
                i.putExtra("ForMultiSelection", true);
            else
                i.putExtra("ForSelection", true);
            i.putExtra("SelectToOther", true);
            i.putExtra("IdItem", -2000);
            i.putExtra("Assistant", buildPickerArguments(row));

            startActivityForResult(i, field.getId());
        }
    }

    /**
     * ListIds is aligned with the row's fields, with -1 for an empty field: ids 12, none and 30
     * give [12, -1, 30]. Notices are built from the fields of every other row, labelled with that
     * row's title.
     */
    private Bundle buildPickerArguments(TaskRow row) {
        Bundle args = buildArguments(rowId, dateField.getDate(), row.id, isWeekly, isWeekendSelected());
        args.putString("Hint", row.title);
        args.putBoolean("ShowHeader", true);

        long[] listIds = new long[row.fields.size()];
        int idx = 0;
        for (EditTextAutoComplete field: row.fields) {
            if (field.hasRowId())
                listIds[idx] = field.getRowId();
            else
                listIds[idx] = -1;
            idx++;
        }

        args.putLongArray("ListIds", listIds);

        ArrayList notices = new ArrayList<>();
        for(TaskRow other: rows) {
            if (other != row) {
                for (EditTextAutoComplete field: other.fields)
                    MidweekAssignmentDetailSave.addNoticeIfDifferent(notices, null, field, other.title);
            }
        }
        MidweekAssignmentDetailSave.putNotices(args, notices);

        return args;
    }

    /**
     * The date is added only when set, and _id only when positive, so a new record sends no id.
     * Weekly mode sets both Midweek and Weekend; otherwise exactly one of them is true.
     */
    public static Bundle buildArguments(long assignmentId, CalendarDate date, long taskId, boolean isWeekly, boolean isWeeknd) {
        Bundle args = new Bundle();

        if (!date.isEmpty())
            date.putInto(args);
        if (assignmentId > 0)
            args.putLong("_id", assignmentId);

        args.putInt("Option", StudentListActivity.encodeTaskId(taskId));
        args.putLong("idTask", taskId);

        if (isWeekly) {
            args.putBoolean("Midweek", true);
            args.putBoolean("Weekend", true);
        } else {
            args.putBoolean("Midweek", !isWeeknd);
            args.putBoolean("Weekend", isWeeknd);
        }

        return args;
    }

    /**
     * Binds Name to the first line and the Last column to the second. The second line shows a
     * localized date and is hidden when that date is empty. Other columns are hidden when their
     * text is empty, and returning false lets the adapter bind the text itself.
     */
    private FilterableCursorAdapter createAdapter(Cursor cursor) {
        List<String> from = new ArrayList<>();
        List<Integer> to = new ArrayList<>();

        from.add("Name");
        to.add(android.R.id.text1);
        from.add(ScheduleDatabase.COLUMN_LAST);
        to.add(android.R.id.text2);

        SimpleCursorAdapter.ViewBinder vb = new SimpleCursorAdapter.ViewBinder() {

            @Override
            public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
                if (columnIndex == cursor.getColumnIndex(ScheduleDatabase.COLUMN_LAST)) {
                    CalendarDate last = new CalendarDate(cursor, "Last");
                    if (last.isEmpty())
                        view.setVisibility(View.GONE);
                    else {
                        view.setVisibility(View.VISIBLE);
                        ((TextView) view).setText(last.toLocalizedString(TaskAssignmentDetailSave.this));
                    }

                    return true;
                }

                view.setVisibility(StringUtils.isEmpty(cursor.getString(columnIndex)) ? View.GONE : View.VISIBLE);

                return false;
            }
        };

        ListCursorAdapter adapter = new ListCursorAdapter(this, R.layout.listrow_2, cursor, from, to);
        adapter.setViewBinder(vb);

        return adapter;
    }

    private void showMultiPicker(final EditTextAutoComplete field, final TaskRow row) {
        final ScheduleDatabase model = new ScheduleDatabase(this, true);

        try {
            model.open();

            // Ids already chosen in this row are excluded. For example, fields holding 4 and 9
            // build ",4,9", and substring(1) drops the leading comma to give "4,9".
            StringBuilder builder = new StringBuilder();
            for (EditTextAutoComplete item : row.fields)
            {
                if (item.hasRowId())
                {
                    builder.append(",");
                    builder.append(item.getRowId());
                }
            }
            String exceptIds = "";
            if (builder.length() > 0)
                exceptIds = builder.substring(1);

            // When no group is left to offer, the cursor is closed and a message is shown instead
            // of the dialog.
            final Cursor cursor = model.getServiceGroups(row.id, dateField.getDate(), exceptIds, null);
            if (cursor.getCount() == 0) {
                cursor.close();
                ErrorLogger.showMessage(this, R.string.noMoreStudentsFound);
            }
            else {
                FilterableCursorAdapter adapter = createAdapter(cursor);

                // Initial check marks come from the cursor's Checked column and labels from its
                // Name column.
                new AlertDialog.Builder(this)
                        .setTitle(row.title)
                        .setIcon(CommonUtils.getIcon(this, R.drawable.ic_person_dark))
                        .setMultiChoiceItems(cursor, "Checked", "Name", null)
                        .setAdapter(adapter, null)
                        .setCancelable(false)
                        .setNegativeButton(android.R.string.cancel, null)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (cursor != null) {
                                    if (!cursor.moveToFirst())
                                        return;

                                    int colId = cursor.getColumnIndexOrThrow("_id");
                                    int colName = cursor.getColumnIndexOrThrow("Name");

                                    AlertDialog dlg = (AlertDialog) dialog;
                                    SparseBooleanArray selItems = dlg.getListView().getCheckedItemPositions();

                                    // Checked groups fill fields starting at the field whose
                                    // search was tapped, wrapping through getCompleteAt. With two
                                    // fields, start 0 and three groups checked, fields 0, 1 and
                                    // then 0 again are written, so the last group wins field 0.
                                    int startIdx = row.fields.indexOf(field);
                                    if (startIdx == -1)
                                        startIdx = 0;
                                    int result_idx = startIdx;
                                    do {
                                        if (selItems.get(cursor.getPosition(), false)) {
                                            EditTextAutoComplete instance = getCompleteAt(row, result_idx++);
                                            if (instance != null) {
                                                instance.selectRowId(cursor.getLong(colId));
                                                instance.setText(cursor.getString(colName));
                                            }
                                        }
                                    } while (cursor.moveToNext());

                                    // When fewer groups are checked than there are fields, fields
                                    // after the last filled one are cleared, wrapping around and
                                    // stopping at the start field. For example, three fields,
                                    // start 1 and two checked: fields 1 and 2 are filled,
                                    // result_idx is 3, 3 % 3 = 0, and field 0 is cleared.
                                    if (dlg.getListView().getCheckedItemCount() < row.fields.size()) {
                                        for(int idx = result_idx % row.fields.size(); idx < row.fields.size(); idx++) {
                                            if (idx == startIdx)
                                                break;

                                            EditTextAutoComplete instance = row.fields.get(idx);
                                            instance.clearRowId();
                                            instance.setText(null);
                                        }
                                    }
                                }
                            }

                        })
                        .show();
            }
        } catch (Exception e) {
            ErrorLogger.report(e, this);
        }
        finally {
            model.close();
        }
    }

    /**
     * The request code carries the task id and the 0-based start field. An unknown task id is
     * ignored.
     */
    private void applyPickerResult(int selectedId, Bundle bundle) {
        long bgId = selectedId / 100;
        int bgPart = (selectedId % 100) - 1;

        TaskRow row = findRowById(bgId);
        if (row == null)
            return;

        // A non-empty ListIds string is a multi-selection, resolved to publishers through
        // getPublishersByIds. Otherwise a single selection arrives as _id and FullName.
        String ids = bundle.getString("ListIds");
        if (!StringUtils.isEmpty(ids)) {
            Cursor cursor = null;

            try {
                cursor = getOrOpenModel().getPublishersByIds(ids);
                if (cursor != null && cursor.moveToFirst()) {
                    int colId = cursor.getColumnIndexOrThrow("_id");
                    int colName = cursor.getColumnIndexOrThrow("Name");

                    int idx = bgPart;

                    do {
                        // carryIdx is the position after the field just written, and getCompleteAt
                        // wraps writes past the last field.
                        int carryIdx = ++idx;
                        EditTextAutoComplete instance = getCompleteAt(row, (idx - 1));
                        if (instance != null) {
                            instance.selectRowId(cursor.getLong(colId));
                            instance.setText(cursor.getString(colName));
                        }

                        // After the last publisher, surplus fields are cleared when fewer
                        // publishers than fields came back. For example, three fields, bgPart 0
                        // and two publishers fill 0 and 1, then clear 2. Clearing wraps from
                        // carryIdx and stops at bgPart.
                        if (!cursor.moveToNext()) {
                            if (cursor.getCount() < row.fields.size())
                                for(int row_idx = carryIdx % row.fields.size(); row_idx < row.fields.size(); row_idx++) {
                                    if (row_idx == bgPart)
                                        break;

                                    EditTextAutoComplete inst = row.fields.get(row_idx);
                                    inst.clearRowId();
                                    inst.setText(null);
                                }

                            break;
                        }
                    } while (true);
                }
            } catch (Exception ex)
            {
                ErrorLogger.report(ex, this);
            }
            finally {
                if (cursor != null)
                    cursor.close();
            }
        } else {
            EditTextAutoComplete instance = getCompleteAt(row, bgPart);
            if (instance != null) {
                instance.selectRowId(bundle.getLong("_id"));
                instance.setText(bundle.getString("FullName"));
            }
        }
    }

    /**
     * Indexes past the end wrap, so with three fields index 4 gives field 1. The row must have at
     * least one field, or the modulo divides by zero.
     */
    private EditTextAutoComplete getCompleteAt(TaskRow row, int idx) {
        if (idx < row.fields.size())
            return row.fields.get(idx);
        else
            return row.fields.get(idx % row.fields.size());
    }

    /**
     * Appends a field when idx reaches the end. The new field takes the next position, which
     * equals idx + 1 when callers request indexes in sequence, as loadAssignments does.
     */
    private EditTextAutoComplete getOrCreateComplete(TaskRow row, int idx) {
        if (idx < row.fields.size())
            return row.fields.get(idx);
        else
            return addCompleteField(row, row.fields.size() + 1);
    }

    /**
     * Each field restores its own state from the shared bundle; the list is raw and each element
     * is cast.
     */
    private void restoreCompletes(Bundle fromBundle, List fields) {
        for (Iterator i = fields.iterator(); i.hasNext();) {
            ((EditTextAutoComplete)i.next()).restoreState(fromBundle);
        }
    }

    private void saveCompletes(Bundle toBundle, List fields) {
        for (Iterator i = fields.iterator(); i.hasNext();) {
            ((EditTextAutoComplete)i.next()).saveState(toBundle);
        }
    }

    /**
     * Used for both the intent extras and saved state. A missing "Meeting" reads 0, which selects
     * midweek.
     */
    private void restoreFormFields(Bundle fromBundle) {
        dateField.setDate(fromBundle);
        int type = fromBundle.getInt("Meeting");
        selectRadioForType(type);
    }

    /**
     * Each cursor row is one stored assignee. The position counter resets whenever idTask changes,
     * so a task's rows must arrive consecutively; a task id that reappears later restarts at field
     * 0.
     */
    private void loadAssignments() {
        Cursor cursor = null;
        try {
            cursor = getOrOpenModel().getTaskAssignmentDetails(rowId);
            if (cursor != null && cursor.moveToFirst()) {
                int idxBg = cursor.getColumnIndexOrThrow("idTask");
                int idxTask = cursor.getColumnIndexOrThrow("Task");
                int idxNumber = cursor.getColumnIndexOrThrow("Number");
                int idxService = cursor.getColumnIndexOrThrow("ServiceGroups");
                int idxAssignedId = cursor.getColumnIndexOrThrow("idAssigned");
                int idxAssigned = cursor.getColumnIndexOrThrow("AssignedName");
                int idxGroupId = cursor.getColumnIndexOrThrow("idGroup");
                int idxGroup = cursor.getColumnIndexOrThrow("GroupDesc");

                long lastBgId = 0;

                int idx = 0;
                do {
                    long bgId = cursor.getLong(idxBg);
                    if (lastBgId != bgId) {
                        idx = 0;
                        lastBgId = bgId;
                    }
                    TaskRow row = findRowById(bgId);
                    // A stored task without a row gets one built from the cursor's Number and Task
                    // name, its ServiceGroups flag and a single field, created as disabled.
                    if (row == null) {
                        row = addRow(bgId, CongregationTasksPreference.Task.getName(cursor.getInt(idxNumber), cursor.getString(idxTask)), CommonUtils.toBoolean(cursor.getInt(idxService)), 1, false);
                    }

                    // Every stored row takes the next field, even one with a null id, so a task
                    // with three stored rows gets at least three fields.
                    EditTextAutoComplete instance = getOrCreateComplete(row, idx++);

                    int colIdxId, colIdxName;
                    boolean isGroup = cursor.getInt(idxService) == 1;
                    if (isGroup) {
                        colIdxId = idxGroupId;
                        colIdxName = idxGroup;
                    } else {
                        colIdxId = idxAssignedId;
                        colIdxName = idxAssigned;
                    }

                    // ServiceGroups == 1 selects the group id and description columns; otherwise
                    // the assigned publisher columns are used. A null id leaves the field empty.
                    if (!cursor.isNull(colIdxId)) {
                        instance.setRowId(cursor.getLong(colIdxId));
                        instance.setText(cursor.getString(colIdxName));
                    }
                } while (cursor.moveToNext());
            }
        }
        catch (Exception e) {
            ErrorLogger.report(e, this);
        }
        finally {
            if (cursor != null)
                cursor.close();
        }
    }

    /**
     * Runs only after the assignment row exists, because rowId must hold the record's id.
     */
    private void saveRows(ScheduleDatabase model) {
        for (TaskRow row : rows) {
            boolean hasValues = hasFlaggedIn(row.fields);
            // For an existing record only rows with a modified field are rewritten. Their old
            // assignees are deleted first, and untouched rows keep what is stored.
            if (!isNew && hasValues) {
                model.deleteTaskAssignees(rowId, row.id);
            }

            // A new record writes every row, whether or not any field was modified.
            if (isNew || hasValues) {
                for (EditTextAutoComplete field : row.fields) {
                    // Hidden fields, and all fields of a hidden row, are never written. Enabled
                    // tasks write every visible field, even an empty one; disabled tasks write only
                    // fields with an id.
                    if (row.container.getVisibility() == View.VISIBLE && field.getVisibility() == View.VISIBLE
                            && (row.enabled || field.hasRowId())) {
                        model.insertTaskAssignee(rowId, row.id, row.isGroup, field.getRowId());
                    }
                }
            }
        }
    }

    /**
     * Failure leaves the activity open and shows a not-saved message.
     */
    private void saveAndExit() {
        if (saveRecord())
            finishOk();
        else
            ErrorLogger.showNotSaved(this);
    }

    /**
     * Always reports RESULT_OK with an empty intent, whatever resultCode holds.
     */
    private void finishOk() {

        Intent data = new Intent();

        setResult(RESULT_OK, data);
        finish();
    }

    /**
     * Uses the database field directly, which relies on verifyUpdate having opened it through
     * getOrOpenModel. Any exception is reported and the method returns false.
     */
    private boolean saveRecord() {
        try {

            ContentValues values = database.buildTaskAssignmentValues(dateField.getDate(), getSelectedType(), notesField.getText().toString());

            if (isNew) {
                // The inserted id replaces rowId, so saveRows links assignees to the new record. A
                // result of -1 writes nothing more and returns false.
                if ((rowId = database.insertTaskAssignment(values)) != -1) {
                    saveRows(database);
                    return true;
                }
            }
            else if (database.updateTaskAssignment(rowId, values)) {
                saveRows(database);
                return true;
            }

        } catch (Exception e) {

            ErrorLogger.report(e, this);
        }
        return false;
    }

    /**
     * Visible fields are shared even when empty, each as its own line. The type line is added only
     * outside weekly mode.
     */
    private void shareAssignments(ExportFileHelper.ExportCallback callback) {

        ShareText sh = new ShareText(this);
        if (isWeekly)
            sh.addTitle(R.string.tvWeek, dateField.toString());
        else {
            sh.addTitle(R.string.tvDate, dateField.toString());
            sh.addLine(getString(isWeekendSelected() ? R.string.share_info_type_weekend : R.string.share_info_type_midweek));
        }

        for (TaskRow task : rows) {
            // Rows with no fields or hidden rows are left out entirely.
            if (task.fields.isEmpty() || task.container.getVisibility() != View.VISIBLE)
                continue;

            sh.addSection(task.title);
            for (EditTextAutoComplete field : task.fields)
                if (field.getVisibility() == View.VISIBLE)
                    sh.addLine(field.getText().toString());
        }
        sh.addNotes(notesField.getText().toString());

        sh.send(callback, getDialogTitle());
    }

    private boolean hasFlaggedRows() {
        for (TaskRow row : rows)
            if (hasFlaggedIn(row.fields)) return true;

        return false;
    }

    /**
     * Checks the modified flag, not the field text, so a row flagged by syncTaskRows or
     * validateForm counts as changed even if it is empty.
     */
    private boolean hasFlaggedIn(List completes) {
        for (Object row : completes)
            if (((EditTextAutoComplete)row).modified) return true;

        return false;
    }

    private String getDialogTitle() {
        return getString(R.string.pgAssignment);
    }

    /**
     * Returns false when the discard dialog is shown and finishing waits for its button; returns
     * true after finishing at once.
     */
    private boolean confirmDiscard()
    {
        if (hasUnsavedChanges())
        {
            new AlertDialog.Builder(this)
                    .setTitle(getTitle())
                    .setIcon(CommonUtils.getAlertIcon(this))
                    .setMessage(R.string.cancelConfirmation)
                    .setPositiveButton(R.string.discard, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            finishAndSend();
                        }
                    })
                    .setNegativeButton(R.string.no, null)
                    .show();
            return false;
        }

        finishAndSend();
        return true;
    }

    /**
     * Compares the form with the values passed in the extras. The meeting type is compared only
     * for an existing record.
     */
    private boolean hasUnsavedChanges() {
        return CommonUtils.isDateModified(dateField, extras)
                || (!isNew && getSelectedType() != extras.getInt("Meeting"))
                || CommonUtils.isTextModified(notesField, "Notes", extras)
                || hasFlaggedRows();
    }

    private void finishAndSend()
    {
        finishWithResult();
    }

    /**
     * Finishes with resultCode, which is RESULT_OK only if settings were changed during the
     * session.
     */
    private void finishWithResult()
    {
        Intent data = new Intent();

        setResult(resultCode, data);
        finish();
    }

    /**
     * Sets the result without finishing, so a later finish still reports it.
     */
    private void sendResult() {
        Intent data = new Intent();

        setResult(resultCode, data);
    }

    /**
     * Weekly mode checks the Week column of tasks_assignments; otherwise the date is checked. Each
     * failure shows its own message, and either path opens the database that saveRecord uses.
     */
    private boolean verifyUpdate()
    {
        if (isWeekly) {
            if (!getOrOpenModel().isWeekAvailable("tasks_assignments", dateField, "Week", rowId)) {
                ErrorLogger.showMessage(this, R.string.errorInvalidDate);
                return false;
            }
        } else if (!getOrOpenModel().isDateAvailable("tasks_assignments", dateField, rowId)) {
            ErrorLogger.showMessage(this, R.string.errorInvalidTime);
            return false;
        }

        return true;
    }

    /**
     * Weekly mode skips the check. A mismatch between the date's weekday and the selected type
     * shows a warning whose confirm button saves anyway, and false is returned so the caller does
     * not save at once.
     */
    private boolean checkScheduleConflict() {
        if (isWeekly)
            return true;

        boolean isWeekendDate = dateField.getDate().isWeekend();
        boolean isWeekend = isWeekendSelected();

        if (isWeekendDate && !isWeekend) {
            ScheduleActivity.showWeekendDateWarning(this, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    saveAndExit();
                }
            });

            return false;
        }

        if (!isWeekendDate && isWeekend) {
            ScheduleActivity.showWeekdayDateWarning(this, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    saveAndExit();
                }
            });

            return false;
        }

        return true;
    }

    /**
     * Only an invalid form shows the not-saved message here; verifyUpdate and
     * checkScheduleConflict report their own outcomes.
     */
    private boolean validateAndSave() {
        try {
            if (validateForm())
            {
                if (verifyUpdate())
                {
                    if (checkScheduleConflict())
                    {
                        saveAndExit();
                        return true;
                    }
                }
            }
            else
                ErrorLogger.showNotSaved(this);
        }
        catch (Exception e) {
            ErrorLogger.report(e, this);
        }
        return false;
    }

    /**
     * Outside weekly mode a meeting type must be selected, and the error is shown on the header.
     */
    private boolean validateForm()
    {
        boolean valid = dateField.validate(true, true);

        if (valid) {

            if (!isWeekly) {
                headerText.setError(null);

                int selId = typeGroup.getCheckedRadioButtonId();

                if (selId == -1)
                {
                    headerText.setError(getString(R.string.typeRequired));
                    valid = false;
                }
            }

            if (valid) {
                // Empty fields of disabled rows are flagged modified, so saveRows deletes the
                // row's stored assignees and reinserts only fields that still hold an id. A
                // cleared disabled assignee is therefore dropped on save.
                for (TaskRow row : rows) {
                    if (!row.enabled) {
                        for (EditTextAutoComplete field : row.fields) {
                            if (!field.hasRowId()) {
                                field.modified = true;
                            }
                        }
                    }
                }
            }
        }

        return valid;
    }

    /**
     * The activity finishes with RESULT_OK only if the delete succeeds; on failure it stays open.
     */
    private void deleteAssignmentWithPicker()
    {
        CommonUtils.confirmDelete(this, getDialogTitle(),  new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (deleteAssignment())
                    finishOk();
            }
        });
    }

    /**
     * Exceptions are reported and treated as a failed delete.
     */
    private boolean deleteAssignment() {
        try {
            return getOrOpenModel().deleteTaskAssignment(rowId);
        }
        catch (Exception e)
        {
            ErrorLogger.report(e, this);
        }

        return false;
    }

    private void confirmDelete() {
        deleteAssignmentWithPicker();
    }
}
