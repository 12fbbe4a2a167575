/*
 * Edits one participant record on Android, either filling the form from the argument bundle for an
 * existing record or starting from defaults for a new one. Two loaders feed it: id 0 supplies the
 * group list and id 1 the participant's task assignments, and both results come back through
 * onLoadFinished and onCursorLoaded. The status spinner position and the sex switch together
 * decide which assignment rows, group row and task rows are shown and which statuses can be
 * picked. Each frequency button keeps its percentage as an Integer tag, and that tag is what the
 * save, change-detection and instance-state code all read. On save, validateInput first clears
 * checks the chosen status or sex does not allow, then saveStudent writes the record and the
 * differences in task assignments through ScheduleDatabase.
 */
package com.service.meetingschedule;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.BaseColumns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.loader.content.Loader;
import androidx.loader.content.CursorLoader;
import androidx.loader.app.LoaderManager;
import androidx.cursoradapter.widget.SimpleCursorAdapter;

import base.DetailFragment;
import com.service.common.CommonUtils;
import com.service.common.MeetingDates;
import com.service.common.widgets.ButtonContact;
import com.service.common.widgets.EditTextDate;

import java.util.ArrayList;
import java.util.List;

import utils.ErrorLogger;
import utils.StringUtils;

/**
 * Lifecycle order matters here: onAttach stores the host activity, onCreate sets the inherited
 * context and extras, onCreateView binds widgets and fills them, and onViewStateRestored
 * re-applies saved state on top. Later steps read fields set by earlier ones, so moving work
 * between these callbacks can leave hostActivity, extras or statusAdapter null when they are used.
 */
public class StudentEditFragment extends DetailFragment implements LoaderManager.LoaderCallbacks<Cursor> {

    private View chairmanLammRow;
    private View treasuresRow;
    private View gemsRow;
    private View discussionRow;
    private View counselorRow;
    private View livingRow;
    private View congregationBsRow;
    private View readerBsRow;
    private View chairmanRow;
    private View readerWRow;
    private LinearLayout taskContainer;
    /**
     * Inflated task row views, each tagged with its TaskRow. The list stays null until tasks are
     * loaded or restored. The save, change-check and visibility passes treat null as "no task
     * rows", and saveTaskRows then writes no "Count" key.
     */
    private List tasks;
    private EditText firstNameEdit;
    private EditText lastNameEdit;
    private EditText phoneEdit;
    private EditText emailEdit;
    private EditText notesEdit;
    private SwitchCompat sexSwitch;

    private Button fieldServiceButton;

    /**
     * The record's group id, taken from the arguments or from saved state, with 0 meaning none.
     * When groups are enabled it only says which spinner row to select once the group cursor
     * arrives. When groups are disabled it is the value written back on save.
     */
    private long groupId = 0;
    private View groupRow;
    private Spinner groupSpinner;
    private SimpleCursorAdapter groupAdapter;
    private Spinner statusSpinner;
    private EditTextDate birthDate;
    private EditTextDate baptismDate;
    private TableRow statusRow;

    private ButtonContact contactButton;
    private StudentDetailSaveActivity hostActivity;
    private View.OnClickListener frequencyClickListener;
    private StatusSpinnerAdapter statusAdapter;
    private View chairmanRowContainer;

    private ViewFrequency frequencyView;
    private CheckBox disabledCheck;
    private CheckBox bibleReadingCheck;
    private CheckBox assistantCheck;
    private CheckBox initialCallCheck;
    private CheckBox returnVisitsCheck;
    private CheckBox bibleStudyCheck;
    private CheckBox explainingCheck;
    private CheckBox talkCheck;
    private Button prayersButton;
    private CheckBox prayersCheck;
    private Button chairmanLammButton;
    private CheckBox chairmanLammCheck;
    private Button treasuresButton;
    private CheckBox treasuresCheck;
    private Button gemsButton;
    private CheckBox gemsCheck;
    private Button discussionButton;
    private CheckBox discussionCheck;
    private Button counselorButton;
    private CheckBox counselorCheck;
    private Button livingButton;
    private CheckBox livingCheck;
    private Button congregationBsButton;
    private CheckBox congregationBsCheck;
    private Button readerBsButton;
    private CheckBox readerBsCheck;
    private Button chairmanButton;
    private CheckBox chairmanCheck;
    private Button readerWButton;
    private CheckBox readerWCheck;
    private CheckBox pioneerCheck;
    private CheckBox publicWitnessingCheck;
    private Button publicWitnessingButton;
    private CheckBox metropolitanCheck;
    private CheckBox transportCheck;
    private CheckBox fieldServiceCheck;
    private boolean restoring = false;
    /**
     * Privilege flags built from the context in onCreateView. They decide which labels and
     * sections are hidden, whether the group and task loaders start at all, and which status
     * entries the spinner adapter enables.
     */
    private GroupActivityHelper.PrivilegeFlags permissions;
    /**
     * Set to this fragment just before either loader is started. pickGroup also passes it when it
     * restarts the group loader.
     */
    private LoaderManager.LoaderCallbacks<Cursor> loaderCallbacks;

    /**
     * Builds one task row from the shared include layout and appends it both to the container and
     * to tasks. The checked and frequency arguments hold what is shown on screen, while the
     * TaskRow keeps the values as stored. Later diffs compare the two, so they must not be merged
     * into one.
     */
    private void addTaskRow(TaskRow task,
                            boolean checked, int frequency,
                            LayoutInflater inflater,
                            LinearLayout.LayoutParams layoutParams) {

        // The view is inflated without a parent, which ignores the XML layout params. That is why
        // the shared params carrying the 8dp top margin are set on the next lines.
        View theInflatedView = inflater.inflate(R.layout.include_checkbox_freq, null);
        // The tag is how saveTaskRows, hasTaskChanges, saveTaskChanges and updateTaskVisibility
        // get back to the stored task data for this row.
        theInflatedView.setTag(task);
        theInflatedView.setLayoutParams(layoutParams);
        CheckBox checkBox = theInflatedView.findViewById(R.id.include_checkbox);
        checkBox.setText(task.name);
        checkBox.setChecked(checked);

        Button frequencyButton = theInflatedView.findViewById(R.id.include_checkbox_freq);
        setButtonFrequency(frequencyButton, frequency);
        // Reuses the listener created in bindButtons, which opens the frequency dialog.
        // bindButtons must therefore have run before any task row is built; onCreateView ensures
        // this by calling it before starting the task loader.
        frequencyButton.setOnClickListener(frequencyClickListener);

        taskContainer.addView(theInflatedView);
        tasks.add(theInflatedView);
    }

    private void initTaskLoader() {
        loaderCallbacks = this;

        // Loader id 1 selects the task query in StudentGroupCursorLoader, and its result is routed
        // to onTaskCursorLoaded by onCursorLoaded.
        hostActivity.getSupportLoaderManager().initLoader(1,
                null,
                loaderCallbacks);
    }

    /**
     * Returns the percentage stored by setButtonFrequency. A button that has never been set has no
     * tag and counts as 100, the same default that restoreButtonFrequency and isFrequencyChanged
     * use, so an untouched button never registers as a change.
     */
    private int getButtonFrequency(Button button) {
        Object tag = button.getTag();
        if(tag == null) {
            return 100;
        }
        else {
            return (Integer)tag;
        }
    }

    /**
     * With groups enabled the spinner's selected row id is the source of truth. Otherwise the
     * group kept from the arguments or saved state is returned unchanged, so saving does not lose
     * an existing group while the spinner is hidden.
     */
    private long getGroupId() {
        if(permissions.groupsEnabled) {
            return CommonUtils.getSpinnerId(groupSpinner);
        }
        else {
            return groupId;
        }
    }

    /**
     * Creates one params object with wrap-content size and an 8dp top margin, converted to pixels
     * for the host's density. All rows of one build pass share it.
     */
    private LinearLayout.LayoutParams createRowParams() {
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.setMargins(0, CommonUtils.dpToPx(hostActivity, 8), 0, 0);
        return layoutParams;
    }

    private int getStatusPosition() {
        return statusSpinner.getSelectedItemPosition();
    }

    /**
     * Gets the dialog title from the sibling checkbox. This assumes the button sits in a
     * LinearLayout whose first child is the CheckBox, as in the task row include.
     */
    private CharSequence getButtonLabel(Button frequencyButton) {
        LinearLayout parent = (LinearLayout) frequencyButton.getParent();
        CheckBox checkBox = (CheckBox) parent.getChildAt(0);
        return checkBox.getText();
    }

    /**
     * True only while creating a record whose arguments name a task by "idTask" and only for that
     * task. Example: on a new record with idTask 5, the row with taskId 5 starts checked.
     */
    private boolean isCurrentTask(long participantId) {
        return isNewRecord() && extras.containsKey("idTask") && participantId == extras.getLong("idTask");
    }

    /**
     * Loader 0 result. After the adapter takes the cursor, the rows are scanned for the one whose
     * "_id" equals groupId and the spinner is moved to its position. Example: with groupId 7 and
     * row ids 3 and 7, position 1 is selected. If no row matches, the selection is left as it was.
     */
    private void onGroupCursorLoaded(Cursor cursor) {
        groupAdapter.swapCursor(cursor);
        if (groupId != 0 && cursor != null && cursor.moveToFirst()) {
            do {
                long id = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
                if(groupId ==  id) {
                    groupSpinner.setSelection(cursor.getPosition());
                    return;
                }
            } while(cursor.moveToNext());
        }
        else {
            // Reached when there is no group to select (groupId 0) or the cursor is null or empty.
            groupSpinner.setSelection(-1);
        }
    }

    /**
     * Loader 1 result. It rebuilds tasks from scratch, one row per cursor row. A null or empty
     * cursor leaves an empty list. Any exception, such as a missing column (getColumnIndex returns
     * -1 and the getter then fails), is logged, and the rows built so far are kept.
     */
    private void onTaskCursorLoaded(Cursor cursor) {
        try {
            tasks = new ArrayList();

            if (cursor != null && cursor.moveToFirst()) {
                // Column indexes are looked up once by name, before the row loop.
                final int idTask_ColumnIndex = cursor.getColumnIndex("idTask");
                final int Name_ColumnIndex = cursor.getColumnIndex("Name");
                final int Elders_ColumnIndex = cursor.getColumnIndex("Elders");
                final int Assistants_ColumnIndex = cursor.getColumnIndex("Assistants");
                final int BaptizedBrothers_ColumnIndex = cursor.getColumnIndex("BaptizedBrothers");
                final int PublishersMale_ColumnIndex = cursor.getColumnIndex("PublishersMale");
                final int BaptizedSisters_ColumnIndex = cursor.getColumnIndex("BaptizedSisters");
                final int idParticipant_ColumnIndex = cursor.getColumnIndex("idParticipant");
                final int Frequency_ColumnIndex = cursor.getColumnIndex("Frequency");
                LayoutInflater inflater = LayoutInflater.from(hostActivity);
                LinearLayout.LayoutParams layoutParams = createRowParams();

                do {
                    TaskRow task = new TaskRow();
                    task.taskId = cursor.getLong(idTask_ColumnIndex);
                    task.name = cursor.getString(Name_ColumnIndex);
                    // A non-null idParticipant means this participant already holds the task, and
                    // that is the stored state the save diff starts from.
                    task.assigned = cursor.isNull(idParticipant_ColumnIndex) == false;
                    task.frequency = cursor.getInt(Frequency_ColumnIndex);
                    // For a new record opened with an "idTask" extra, that task's checkbox starts
                    // checked while the row stays unassigned, so saving inserts it.
                    boolean enabled = task.assigned;
                    if(isCurrentTask(task.taskId)) {
                        enabled = true;
                    }
                    int frequency = task.frequency;

                    // These per-status eligibility values are compared against 1 in
                    // updateTaskVisibility.
                    task.elders = cursor.getInt(Elders_ColumnIndex);
                    task.assistants = cursor.getInt(Assistants_ColumnIndex);
                    task.baptizedBrothers = cursor.getInt(BaptizedBrothers_ColumnIndex);
                    task.publishersMale = cursor.getInt(PublishersMale_ColumnIndex);
                    task.baptizedSisters = cursor.getInt(BaptizedSisters_ColumnIndex);

                    addTaskRow(task,
                            enabled,
                            frequency,
                            inflater,
                            layoutParams);
                }
                while(cursor.moveToNext());
            }
        }
        catch (Exception ex) {
            ErrorLogger.logError(ex, context);
        }

        // Runs even after a failure, so the container ends up hidden when no row qualifies.
        updateTaskVisibility();
    }

    /**
     * Writes the same keys that restoreState reads, and those keys also match the argument bundle,
     * so one restore routine serves both sources.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("Status",
                getStatusPosition());

        contactButton.saveState(outState);

        birthDate.saveState(
                outState, "Birth");
        baptismDate.saveState(
                outState, "Bapt");

        putButtonFrequency(prayersButton, "PrayersFrequency", outState);
        putButtonFrequency(chairmanLammButton, "ChairmanLAMMFrequency", outState);
        putButtonFrequency(treasuresButton, "TreasuresFrequency", outState);
        putButtonFrequency(gemsButton, "GemsFrequency", outState);
        putButtonFrequency(discussionButton, "DiscussionFrequency", outState);
        putButtonFrequency(counselorButton, "CounselorFrequency", outState);
        putButtonFrequency(livingButton, "LivingFrequency", outState);
        putButtonFrequency(congregationBsButton, "CongregationBSFrequency", outState);
        putButtonFrequency(readerBsButton, "ReaderBSFrequency", outState);
        putButtonFrequency(chairmanButton, "ChairmanFrequency", outState);
        putButtonFrequency(readerWButton, "ReaderWFrequency", outState);

        // Stores the effective group (the spinner selection when groups are on), so a rebuilt form
        // reselects it once the group cursor reloads.
        outState.putLong("idGroup", getGroupId());

        putButtonFrequency(publicWitnessingButton, "PublicWitnessingFrequency", outState);
        putButtonFrequency(fieldServiceButton, "FieldServiceMeetingFrequency", outState);
        // Task rows go last. Nothing is written for them when tasks is still null, and
        // restoreTaskRows reads that missing "Count" as a sign that the loader has to start again.
        saveTaskRows(outState);
    }

    /**
     * Sends each loader result to its handler by id: 0 for groups, 1 for tasks. Any other id is
     * ignored.
     */
    public void onCursorLoaded(Loader<Cursor> loader, Cursor data) {
        switch (loader.getId())
        {
            case 0:
                onGroupCursorLoaded(data);
                break;
            case 1:
                onTaskCursorLoaded(data);
                break;
        }
    }

    /**
     * Runs after the views exist, so the saved spinner position, dates, group id, frequencies,
     * contact and task rows are applied on top of whatever onCreateView set.
     */
    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);

        if(savedInstanceState != null) {
            restoreState(savedInstanceState);
            contactButton.restoreState(savedInstanceState);

            // Task rows are only rebuilt when tasks are enabled; otherwise the task loader is
            // never started and the container stays empty.
            if(permissions.tasksEnabled) {
                restoreTaskRows(savedInstanceState);
            }
        }
    }

    @Override
    protected void initialize() {
    }

    /**
     * Only the group adapter holds a loader cursor. Task rows copy their values into TaskRow
     * objects and keep no cursor, so there is nothing else to release.
     */
    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        if(groupAdapter != null) {
            groupAdapter.swapCursor(null);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // Throws ClassCastException if the fragment is attached to any other activity type. Many
        // methods call host-only members such as buildResultIntent, favorite and actionBarRefresh.
        hostActivity = (StudentDetailSaveActivity)activity;
    }

    /**
     * Both loader ids use the same loader class. The id selects the query, and recordId is passed
     * as the participant whose tasks are read, so a new record's id at creation time is what the
     * task query sees.
     */
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        return new StudentGroupCursorLoader(context, id, recordId);
    }

    /**
     * context and extras must be set here because onCreateView, the change checks and
     * restoreCheckBoxes all read them.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = getActivity();
        extras = getArguments();
    }

    /**
     * Forwards every finished load to the dispatcher by loader id.
     */
    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        onCursorLoaded(loader, (Cursor)data);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_student_edit, container, false);

        // The flags are rebuilt on every view creation, so a change in privileges takes effect the
        // next time the view is built.
        permissions = new GroupActivityHelper.PrivilegeFlags(context);

        firstNameEdit = view.findViewById(R.id.firstName);
        lastNameEdit = view.findViewById(R.id.lastName);
        contactButton = view.findViewById(R.id.contactButton);

        sexSwitch = view.findViewById(R.id.sexSwitch);
        disabledCheck = view.findViewById(R.id.disabledCheck);
        bibleReadingCheck = view.findViewById(R.id.bibleReadingCheck);
        assistantCheck = view.findViewById(R.id.assistantCheck);
        initialCallCheck = view.findViewById(R.id.initialCallCheck);
        returnVisitsCheck = view.findViewById(R.id.returnVisitsCheck);
        bibleStudyCheck = view.findViewById(R.id.bibleStudyCheck);
        explainingCheck = view.findViewById(R.id.explainingCheck);
        talkCheck = view.findViewById(R.id.talkCheck);
        frequencyView = view.findViewById(R.id.frequencyView);
        groupRow = view.findViewById(R.id.groupRow);

        taskContainer = view.findViewById(R.id.taskContainer);

        chairmanRowContainer = view.findViewById(R.id.chairmanRowContainer);

        prayersCheck = view.findViewById(R.id.prayersCheck);

        chairmanLammRow = view.findViewById(R.id.chairmanLammRow);
        chairmanLammCheck = view.findViewById(R.id.chairmanLammCheck);

        treasuresRow = view.findViewById(R.id.treasuresRow);
        treasuresCheck = view.findViewById(R.id.treasuresCheck);

        gemsRow = view.findViewById(R.id.gemsRow);
        gemsCheck = view.findViewById(R.id.gemsCheck);

        discussionRow = view.findViewById(R.id.discussionRow);
        discussionCheck = view.findViewById(R.id.discussionCheck);

        counselorRow = view.findViewById(R.id.counselorRow);
        counselorCheck = view.findViewById(R.id.counselorCheck);

        livingRow = view.findViewById(R.id.livingRow);
        livingCheck = view.findViewById(R.id.livingCheck);

        congregationBsRow = view.findViewById(R.id.congregationBsRow);
        congregationBsCheck = view.findViewById(R.id.congregationBsCheck);

        readerBsRow = view.findViewById(R.id.readerBsRow);
        readerBsCheck = view.findViewById(R.id.readerBsCheck);

        chairmanRow = view.findViewById(R.id.chairmanRow);
        chairmanCheck = view.findViewById(R.id.chairmanCheck);

        readerWRow = view.findViewById(R.id.readerWRow);
        readerWCheck = view.findViewById(R.id.readerWCheck);

        View groupInclude = view.findViewById(R.id.groupInclude);
        groupSpinner = groupInclude.findViewById(R.id.spinner);

        publicWitnessingCheck = view.findViewById(R.id.publicWitnessingCheck);
        metropolitanCheck = view.findViewById(R.id.metropolitanCheck);
        transportCheck = view.findViewById(R.id.transportCheck);
        fieldServiceCheck = view.findViewById(R.id.fieldServiceCheck);

        // Creates the shared frequency click listener that addTaskRow later attaches to task rows,
        // so it has to come before any loader is started below.
        bindButtons(view);

        View statusInclude = view.findViewById(R.id.statusInclude);
        statusSpinner = statusInclude.findViewById(R.id.spinner);

        // Must run before updateSexLabels is first called, because that method writes into
        // statusAdapter.
        initStatusSpinner();

        birthDate = view.findViewById(R.id.birth);
        statusRow = view.findViewById(R.id.tableRow);
        baptismDate = view.findViewById(R.id.baptism);
        pioneerCheck = view.findViewById(R.id.pioneerCheck);
        phoneEdit = view.findViewById(R.id.phoneMobile);
        emailEdit = view.findViewById(R.id.email);
        notesEdit = view.findViewById(R.id.notes);

        // When a contact is picked, the name fields are filled from it. A phone or email carried
        // by the contact replaces the field. Otherwise, text already typed in the field is copied
        // into tempState.
        contactButton.setup(hostActivity, new ButtonContact.OnContactListener() {
            @Override
            public void onContactSelected(ButtonContact.ContactInfo savedState, ButtonContact.ContactInfo tempState) {
                ButtonContact.applyContact(savedState, tempState,
                        firstNameEdit,
                        lastNameEdit,
                        true);
                if(savedState.phone != null) {
                    phoneEdit.setText(savedState.phone);
                }
                else if(StringUtils.isEmpty(phoneEdit) == false) {
                    tempState.phone = phoneEdit.getText().toString();
                }

                if(savedState.email != null) {
                    emailEdit.setText(savedState.email);
                }
                else if(StringUtils.isEmpty(emailEdit) == false) {
                    tempState.email = emailEdit.getText().toString();
                }
            }
        });

        // Changing sex changes which statuses are allowed and which assignment rows show, so both
        // updates run on every toggle.
        sexSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                updateSexLabels(isChecked);
                updateStatusVisibility();
            }
        });
        statusSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Positions 2 and above show the status row and the pioneer check. For example,
                // position 1 hides both and position 3 shows both.
                boolean typePublisher = position >= 2;

                statusRow.setVisibility(typePublisher ? View.VISIBLE : View.GONE);

                pioneerCheck.setVisibility(typePublisher ? View.VISIBLE : View.GONE);
                updateStatusVisibility();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // The label sections below hide according to which privilege flags are off. When meeting,
        // witnessing and tasks are all off, the whole edit label is hidden instead.
        if(permissions.meetingEnabled == false) {
            view.findViewById(R.id.chairmanLabel).setVisibility(View.GONE);
        }

        if(permissions.meetingEnabled == false && permissions.groupsEnabled == false && permissions.tasksEnabled == false) {
            sexSwitch.setVisibility(View.GONE);
        }

        if(permissions.meetingEnabled  || permissions.witnessingEnabled || permissions.tasksEnabled) {
            if (permissions.meetingEnabled == false && permissions.tasksEnabled == false) {
                view.findViewById(R.id.constructionLabel).setVisibility(View.GONE);
            }
            if (permissions.meetingEnabled == false) {
                view.findViewById(R.id.cleaningLabel).setVisibility(View.GONE);
            }
            if (permissions.tasksEnabled == false && permissions.witnessingEnabled == false) {
                view.findViewById(R.id.specialPublicWitnessingLabel).setVisibility(View.GONE);
            }
            if (permissions.tasksEnabled == false) {
                view.findViewById(R.id.publicWitnessingLabel).setVisibility(View.GONE);
            }
        }
        else {
            view.findViewById(R.id.editLabel).setVisibility(View.GONE);
        }

        // The group loader and spinner are set up only with groups enabled, so groupAdapter stays
        // null otherwise, which is why onLoaderReset checks it.
        if(permissions.groupsEnabled) {
            initGroupSpinner();
        }
        else {
            view.findViewById(R.id.groupSpec).setVisibility(View.GONE);
        }

        // Fills the form only on first creation. When the view is recreated from saved state,
        // onViewStateRestored does that work.
        if(savedInstanceState == null) {
            // An "_id" key in the arguments marks an existing record, whose full stored values
            // arrive in the same bundle.
            if(extras.containsKey("_id"))
            {
                // Reuses the saved-state reader because the argument bundle carries the same keys:
                // status position, "Birth", "Bapt", "idGroup" and the frequency keys.
                restoreState(extras);
                contactButton.setContact(extras.getString("IdContact"), extras.getString("thumbnailUri"));
                firstNameEdit.setText(extras.getString("FirstName"));
                lastNameEdit.setText(extras.getString("LastName"));

                // A missing "SexMF" counts as 1, meaning male.
                sexSwitch.setChecked(extras.getInt("SexMF", 1) == 1);
                // Called directly because the checked-change listener does not fire when the
                // switch already has the requested state. Without this call, labels and allowed
                // statuses could stay stale.
                updateSexLabels(sexSwitch.isChecked());

                disabledCheck.setChecked(CommonUtils.toBoolean(extras.getInt("Disabled")));

                bibleReadingCheck.setChecked(CommonUtils.toBoolean(extras.getInt("BibleReading")));
                assistantCheck.setChecked(CommonUtils.toBoolean(extras.getInt("Assistant")));
                initialCallCheck.setChecked(CommonUtils.toBoolean(extras.getInt("InitialCall")));
                returnVisitsCheck.setChecked(CommonUtils.toBoolean(extras.getInt("ReturnVisits")));
                bibleStudyCheck.setChecked(CommonUtils.toBoolean(extras.getInt("BibleStudy")));
                explainingCheck.setChecked(CommonUtils.toBoolean(extras.getInt("Explaining")));
                talkCheck.setChecked(CommonUtils.toBoolean(extras.getInt("Talk")));
                frequencyView.setFrequency(extras.getInt("Frequency"));

                // Row visibility is computed here before the assignment checks are filled in.
                updateStatusVisibility();
                restoreCheckBoxes();

                pioneerCheck.setChecked(CommonUtils.toBoolean(extras.getInt("Pioneer")));
                publicWitnessingCheck.setChecked(CommonUtils.toBoolean(extras.getInt("PublicWitnessing")));
                metropolitanCheck.setChecked(CommonUtils.toBoolean(extras.getInt("PublicMetropolitan")));
                transportCheck.setChecked(CommonUtils.toBoolean(extras.getInt("Transport")));
                fieldServiceCheck.setChecked(CommonUtils.toBoolean(extras.getInt("FieldServiceMeeting")));
                phoneEdit.setText(extras.getString("PhoneMobile"));
                emailEdit.setText(extras.getString("Email"));
                notesEdit.setText(extras.getString("Notes"));

                CommonUtils.initExistingRecord(hostActivity);
            }
            else {
                // New record: the form starts as male with a reset frequency view.
                // restoreCheckBoxes reads keys that are normally absent here, and Bundle.getInt
                // then returns 0, so all boxes start unchecked.
                contactButton.setEmpty();

                sexSwitch.setChecked(true);
                resetFrequencyView();

                restoreCheckBoxes();

                if(extras.containsKey("FirstName")) {
                    firstNameEdit.setText(extras.getString("FirstName"));
                }

                // The arguments may prefill the first name, status position and pioneer flag of a
                // new record.
                if(extras.containsKey("Status")) {
                    statusSpinner.setSelection(
                            extras.getInt("Status", 0));
                }

                if(extras.containsKey("Pioneer")) {
                    pioneerCheck.setChecked(CommonUtils.toBoolean(extras.getInt("Pioneer")));
                }

                // A missing key gives 0, meaning no group. -2 is also mapped to 0; it is the same
                // id that makes the group spinner open the new-group dialog.
                this.groupId = extras.getLong("idGroup");
                if(this.groupId == -2) {
                    this.groupId = 0;
                }
            }
        }


        // The disabled flag cannot be set while creating a record.
        if(isNewRecord()) {
            disabledCheck.setEnabled(false);
        }

        if(permissions.tasksEnabled) {
            // With saved state, onViewStateRestored rebuilds the task rows or starts the loader itself, so the
            // loader is started here only on first creation.
            if(savedInstanceState == null) {
                initTaskLoader();
            }
        }

        return view;
    }

    /**
     * Puts the main frequency view back to its default for a new record.
     */
    private void resetFrequencyView() {
        frequencyView.resetFrequency();
    }

    /**
     * Rebuilds task rows from saved state without going to the database. When "Count" is absent
     * (tasks had not loaded before the state was saved), the loader is started instead. A count of
     * 0 gives an empty, non-null list, so no reload happens.
     */
    private void restoreTaskRows(Bundle savedInstanceState) {
        try {
            if(savedInstanceState.containsKey("Count") == false) {
                initTaskLoader();
            }
            else {
                tasks = new ArrayList();

                final int count = savedInstanceState.getInt("Count");
                if (count > 0) {
                    LayoutInflater inflater = LayoutInflater.from(hostActivity);
                    LinearLayout.LayoutParams layoutParams = createRowParams();

                    // Keys are 1-based with the index appended. Example: the second row reads
                    // "idTask2", "Checked2" for the stored assignment and "CheckedLast2" for the
                    // on-screen checkbox.
                    for (int n = 1; n <= count; ++n) {
                        TaskRow task = new TaskRow();
                        task.taskId = savedInstanceState.getLong("idTask".concat(String.valueOf(n)));
                        task.name = savedInstanceState.getString("Task".concat(String.valueOf(n)));
                        // The plain keys rebuild the stored state that the save diff compares
                        // against, while the "Last" keys below restore what the user had on
                        // screen.
                        task.assigned = savedInstanceState.getBoolean("Checked".concat(String.valueOf(n)));
                        task.frequency = savedInstanceState.getInt("Frequency".concat(String.valueOf(n)));

                        boolean enabled = savedInstanceState.getBoolean("Checked".concat("Last").concat(String.valueOf(n)));
                        int frequency = savedInstanceState.getInt("Frequency".concat("Last").concat(String.valueOf(n)));

                        task.elders = savedInstanceState.getInt("Elders".concat(String.valueOf(n)));
                        task.assistants = savedInstanceState.getInt("Assistants".concat(String.valueOf(n)));
                        task.baptizedBrothers = savedInstanceState.getInt("BaptizedBrothers".concat(String.valueOf(n)));
                        task.publishersMale = savedInstanceState.getInt("PublishersMale".concat(String.valueOf(n)));
                        task.baptizedSisters = savedInstanceState.getInt("BaptizedSisters".concat(String.valueOf(n)));

                        addTaskRow(task,
                                enabled,
                                frequency,
                                inflater,
                                layoutParams);
                    }
                }
            }
        }
        catch (Exception ex){
            ErrorLogger.logError(ex, context);
        }
    }

    /**
     * Writes every task row under 1-based indexed keys, in list order, the layout restoreTaskRows
     * reads back. Each row stores both its stored values and its current checkbox and frequency,
     * so unsaved edits and the save diff survive recreation.
     */
    private void saveTaskRows(Bundle outState) {
        if (tasks != null)
        {
            int m = 0;
            // "Count" is written even when the list is empty, which tells restoreTaskRows not to
            // reload.
            outState.putInt("Count", tasks.size());

            for (View view : (List<View>)tasks)
            {
                ++m;
                TaskRow task = (TaskRow) view.getTag();
                outState.putLong("idTask".concat(String.valueOf(m)), task.taskId);
                outState.putString("Task".concat(String.valueOf(m)), task.name);
                outState.putBoolean("Checked".concat(String.valueOf(m)), task.assigned);
                outState.putInt("Frequency".concat(String.valueOf(m)), task.frequency);

                outState.putInt("Elders".concat(String.valueOf(m)), task.elders);
                outState.putInt("Assistants".concat(String.valueOf(m)), task.assistants);
                outState.putInt("BaptizedBrothers".concat(String.valueOf(m)), task.baptizedBrothers);
                outState.putInt("PublishersMale".concat(String.valueOf(m)), task.publishersMale);
                outState.putInt("BaptizedSisters".concat(String.valueOf(m)), task.baptizedSisters);

                CheckBox checkBox = view.findViewById(R.id.include_checkbox);
                // The "Last" variants hold the live UI state. The unsuffixed ones hold the values
                // as loaded.
                outState.putBoolean("Checked".concat("Last").concat(String.valueOf(m)), checkBox.isChecked());

                Button button = view.findViewById(R.id.include_checkbox_freq);
                outState.putInt("Frequency".concat("Last").concat(String.valueOf(m)), getButtonFrequency(button));
            }

        }
    }

    /**
     * Hands the saved record back to the caller: the id (set by the insert for a new record), the
     * full name built from the name fields and the host's favorite flag, then closes the host.
     */
    public void returnResult() {
        Intent returnIntent = hostActivity.buildResultIntent();
        returnIntent.putExtra(BaseColumns._ID, recordId);
        returnIntent.putExtra("FullName", buildFullName());
        returnIntent.putExtra("Favorite", CommonUtils.toInt(hostActivity.favorite));
        hostActivity.setResult(Activity.RESULT_OK, returnIntent);
        hostActivity.finish();
    }

    public void clearContact() {
        contactButton.clear();
    }

    public void resetContactCard() {
        contactButton.reset();
    }

    /**
     * The entries come from the status string array. Which of them can be picked is decided per
     * position by the adapter, using the privilege flags and the sex switch.
     */
    private void initStatusSpinner() {
        statusAdapter = new StatusSpinnerAdapter(context,
                R.layout.spinner_category,
                context.getResources().getStringArray(R.array.status),
                permissions);

        statusAdapter.setDropDownViewResource(
                android.R.layout.simple_list_item_1);

        statusSpinner.setAdapter(statusAdapter);
    }

    /**
     * Spinner adapter that disables some status entries. Position 0 needs meeting privileges,
     * position 1 needs any of meeting, groups or tasks, positions 3 and 4 need the groupsEnabled
     * field, and every other position is always enabled.
     */
    private static class StatusSpinnerAdapter extends ArrayAdapter {
        /**
         * Set by updateSexLabels to whether the switch says male, so positions 3 and 4 can only be
         * chosen for a male record.
         */
        public boolean groupsEnabled = false;
        GroupActivityHelper.PrivilegeFlags rights;

        public StatusSpinnerAdapter(Context context, int resource, String[] objects, GroupActivityHelper.PrivilegeFlags perms) {
            super(context, resource, objects);
            rights = perms;
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            View view = super.getDropDownView(position, convertView, parent);
            // Marks disabled entries in the drop-down so they render as disabled instead of
            // looking selectable.
            view.setEnabled(isEnabled(position));
            return view;
        }

        @Override
        public boolean areAllItemsEnabled() {
            // Returning false makes the list ask isEnabled for each item, and without that the
            // per-position rules below would be ignored.
            return false;
        }

        @Override
        public boolean isEnabled(int position) {

            switch (position)
            {
                case 0:
                    return rights.meetingEnabled;
                case 1:
                    return rights.meetingEnabled || rights.groupsEnabled || rights.tasksEnabled;
                case 3:
                case 4:
                    return groupsEnabled;
                default:
                    return true;
            }
        }
    }

    public void onContactResult(int requestCode, Intent data) {
        contactButton.handleActivityResult(requestCode, data);
    }

    /**
     * Stores the button's tag percentage under the given key, using 100 when the tag is unset.
     */
    private void putButtonFrequency(Button button, String key, Bundle outState) {
        outState.putInt(key, getButtonFrequency(button));
    }

    /**
     * A missing key restores 100, so bundles without that frequency show the default rather than
     * 0.
     */
    private void restoreButtonFrequency(Button button, String key, Bundle savedInstanceState) {
        setButtonFrequency(button, savedInstanceState.containsKey(key) ?
                savedInstanceState.getInt(key) :
                100);
    }

    /**
     * The tag is the value every other method reads. The text is only the formatted display, so
     * both must be set together.
     */
    private void setButtonFrequency(Button button, int frequency) {
        button.setText(GroupActivityHelper.formatPercent(frequency));
        button.setTag(frequency);
    }

    /**
     * Applies the difference between each row's stored assignment and its checkbox. Checked and
     * unassigned inserts with the button's frequency. Checked and assigned with a different
     * frequency updates it. Unchecked and assigned deletes. Unchecked and unassigned does nothing.
     * recordId must already hold the saved record's id.
     */
    private void saveTaskChanges(ScheduleDatabase openHelper) {
        if (tasks != null)
        {
            for (View view : (List<View>)tasks)
            {
                TaskRow task = (TaskRow)view.getTag();

                CheckBox checkBox = view.findViewById(R.id.include_checkbox);
                if(checkBox.isChecked()) {
                    Button freqButton = view.findViewById(R.id.include_checkbox_freq);
                    if (task.assigned == false)
                    {
                        // Example: a task loaded unassigned, then checked with its button at 50,
                        // gets a new assignment at 50.
                        ContentValues values = openHelper.createParticipantTaskValues(task.taskId, recordId, getButtonFrequency(freqButton));
                        openHelper.insertParticipantTask(values);
                    }
                    else if (task.frequency != getButtonFrequency(freqButton))
                    {
                        // Example: a stored assignment at 100 whose button now shows 50 is updated
                        // to 50 and is not inserted again.
                        openHelper.updateParticipantTaskFrequency(task.taskId, recordId, getButtonFrequency(freqButton));
                    }
                }
                else if (task.assigned)
                {
                    // Unchecking a previously assigned task removes that assignment for this
                    // record.
                    openHelper.deleteParticipantTask(task.taskId, recordId);
                }
            }
        }
    }

    @Override
    public void onDestroy() {
        // Removes the group loader from the host's loader manager before the fragment goes away.
        hostActivity.getSupportLoaderManager().destroyLoader(0);
        super.onDestroy();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Any code that touches hostActivity after this point would fail, so callbacks must not
        // outlive the attachment.
        hostActivity = null;
    }

    /**
     * Binds the fixed frequency buttons and gives them, and later every task row, one shared
     * listener. The listener opens a dialog seeded with the button's current percentage, titled
     * with the sibling checkbox text.
     */
    private void bindButtons(View view) {
        prayersButton = view.findViewById(R.id.prayersButton);
        chairmanLammButton = view.findViewById(R.id.chairmanLammButton);
        treasuresButton = view.findViewById(R.id.treasuresButton);
        gemsButton = view.findViewById(R.id.gemsButton);
        discussionButton = view.findViewById(R.id.discussionButton);
        counselorButton = view.findViewById(R.id.counselorButton);
        livingButton = view.findViewById(R.id.livingButton);
        congregationBsButton = view.findViewById(R.id.congregationBsButton);
        readerBsButton = view.findViewById(R.id.readerBsButton);
        chairmanButton = view.findViewById(R.id.chairmanButton);
        readerWButton = view.findViewById(R.id.readerWButton);
        publicWitnessingButton = view.findViewById(R.id.publicWitnessingButton);
        fieldServiceButton = view.findViewById(R.id.fieldServiceButton);

        frequencyClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final Button button = (Button) v;
                // A fresh frequency view is built for each click, so cancelling simply discards it
                // and leaves the button untouched.
                ViewFrequency viewFrequency = new ViewFrequency(context);
                viewFrequency.setFrequency(
                        getButtonFrequency(button));

                // 8dp padding on the sides and bottom and 16dp on top, converted for screen
                // density.
                int padding = (int)CommonUtils.convertDpToPixel(context, 8);
                viewFrequency.setPadding(padding, (int)CommonUtils.convertDpToPixel(context, 16), padding, padding);

                new AlertDialog.Builder(context)
                        .setTitle(getButtonLabel(button))
                        .setView(viewFrequency)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Only OK writes the new value back, into both the text and the
                                // tag, through setButtonFrequency.
                                setButtonFrequency(button, viewFrequency.getFrequencyValue());
                            }
                        })
                        .setNegativeButton(android.R.string.cancel, null).show();
            }
        };

        prayersButton.setOnClickListener(frequencyClickListener);
        chairmanLammButton.setOnClickListener(frequencyClickListener);
        treasuresButton.setOnClickListener(frequencyClickListener);
        gemsButton.setOnClickListener(frequencyClickListener);
        discussionButton.setOnClickListener(frequencyClickListener);
        counselorButton.setOnClickListener(frequencyClickListener);
        livingButton.setOnClickListener(frequencyClickListener);
        congregationBsButton.setOnClickListener(frequencyClickListener);
        readerBsButton.setOnClickListener(frequencyClickListener);
        chairmanButton.setOnClickListener(frequencyClickListener);
        readerWButton.setOnClickListener(frequencyClickListener);
        publicWitnessingButton.setOnClickListener(frequencyClickListener);
        fieldServiceButton.setOnClickListener(frequencyClickListener);
    }

    /**
     * Reading and talk checks appear only for male. The same flag unlocks status positions 3 and 4
     * in the adapter, and those rules take effect the next time the drop-down is drawn.
     */
    private void updateSexLabels(boolean isMale) {
        bibleReadingCheck.setVisibility(isMale ? View.VISIBLE : View.GONE);
        talkCheck.setVisibility(isMale ? View.VISIBLE : View.GONE);

        sexSwitch.setText(isMale ? R.string.male : R.string.female);
        statusAdapter.groupsEnabled = isMale;
    }

    /**
     * Requires a first name and rejects a female record with status position 3 or higher, marking
     * both the switch and the selected spinner text. When both checks pass it also clears
     * assignment checks the status or sex does not allow, so it changes the form and is not a pure
     * check.
     */
    public boolean validateInput() {
        boolean ok = CommonUtils.validateRequired(firstNameEdit, context, true);

        if(sexSwitch.isChecked() == false && getStatusPosition() >= 3) {
            sexSwitch.setError(context.getString(R.string.can_not_be_foe_sister));
            // The selected view may be null, for example before the spinner has laid out, hence
            // the null checks here and in the else branch.
            TextView errorTextView = (TextView)statusSpinner.getSelectedView();
            if(errorTextView != null) {
                errorTextView.setError(context.getString(R.string.can_not_be_foe_sister));
            }

            ok = false;
        }
        else {
            sexSwitch.setError(null);
            TextView errorTextView = (TextView)statusSpinner.getSelectedView();
            if(errorTextView != null) {
                errorTextView.setError(null);
            }
        }

        if(ok == true) {
            final int position = getStatusPosition();
            boolean male = sexSwitch.isChecked();

            // For male, prayers needs position 2 or higher and the other meeting parts need 3 or
            // higher. Example: position 2 keeps prayers but clears the chairman, treasures and
            // other parts. A female record loses every one of them.
            if(male) {
                if (position < 2)
                    prayersCheck.setChecked(false);
                if (position < 3)
                    chairmanLammCheck.setChecked(false);
                if (position < 3)
                    treasuresCheck.setChecked(false);
                if (position < 3)
                    gemsCheck.setChecked(false);
                if (position < 3)
                    discussionCheck.setChecked(false);
                if (position < 3)
                    counselorCheck.setChecked(false);
                if (position < 3)
                    livingCheck.setChecked(false);
                if (position < 3)
                    congregationBsCheck.setChecked(false);
                if (position < 3)
                    chairmanCheck.setChecked(false);
            }
            else {
                prayersCheck.setChecked(false);
                chairmanLammCheck.setChecked(false);
                treasuresCheck.setChecked(false);
                gemsCheck.setChecked(false);
                discussionCheck.setChecked(false);
                counselorCheck.setChecked(false);
                livingCheck.setChecked(false);
                congregationBsCheck.setChecked(false);
                chairmanCheck.setChecked(false);
            }

            // The two reader checks are cleared below position 2 for either sex.
            if(position < 2) {
                readerBsCheck.setChecked(false);
                readerWCheck.setChecked(false);
            }
        }

        return ok;
    }

    /**
     * Builds the name returned to the caller from both name fields.
     */
    private String buildFullName() {
        return CommonUtils.getFullName(context, firstNameEdit, lastNameEdit);
    }

    /**
     * A key missing from the arguments counts as 0, which means unchecked, so on a new record any
     * checked box counts as a change.
     */
    private boolean isCheckChanged(CheckBox checkBox, String columnName) {
        return checkBox.isChecked() != CommonUtils.toBoolean(extras.getInt(columnName));
    }

    /**
     * A missing argument string compares as empty, so an empty field on a new record is not a
     * change.
     */
    private boolean isTextChanged(EditText editText, String columnName) {
        return StringUtils.areEqual(editText.getText().toString(), StringUtils.emptyIfNull(extras.getString(columnName))) == false;
    }

    /**
     * Uses 100 as the default on both sides. An untouched button on a new record therefore
     * matches.
     */
    private boolean isFrequencyChanged(Button button, String key) {
        return getButtonFrequency(button) != extras.getInt(key, 100);
    }

    /**
     * Compares the picked date with the date rebuilt from the argument bundle under the same key.
     */
    private boolean isDateChanged(EditTextDate editDate, String columnName) {
        return editDate.getDate().isSameDate(
                new MeetingDates.CalendarDate(extras, columnName)) == false;
    }


    /**
     * Validation runs first and may clear checks. Saving only happens when it passes, and the
     * result is saveStudent's success flag.
     */
    public boolean saveIfValid() {
        if(validateInput()) {
            return saveStudent();
        }
        else {
            return false;
        }
    }

    /**
     * True when any row's checkbox differs from its stored assignment or its button differs from
     * its stored frequency. Example: the preselected task of a new record (checked but unassigned)
     * counts as a change.
     */
    private boolean hasTaskChanges() {
        if (tasks != null)
        {
            for (View view : (List<View>)tasks)
            {
                TaskRow task = (TaskRow)view.getTag();

                CheckBox checkBox = view.findViewById(R.id.include_checkbox);
                if(task.assigned != checkBox.isChecked()) {
                    return true;
                }

                Button freqButton = view.findViewById(R.id.include_checkbox_freq);
                if(task.frequency != getButtonFrequency(freqButton)) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Compares every field with the argument bundle, and stops at the first difference. For a new
     * record most keys are absent, so defaults apply: male, status 0, frequencies 100, unchecked
     * boxes and empty text. A freshly opened new form therefore reports no changes until edited.
     * The group is only compared when groups are enabled.
     */
    public boolean hasChanges() {
        return
            isTextChanged(firstNameEdit, "FirstName") ||
            isTextChanged(lastNameEdit, "LastName") ||
            !StringUtils.areEqual(contactButton.getContactUri(), extras.getString("IdContact"))||
            !StringUtils.areEqual(contactButton.getThumbnailUri(), extras.getString("thumbnailUri"))||
            sexSwitch.isChecked() != (extras.getInt("SexMF", 1) == 1) ||
            isCheckChanged(disabledCheck, "Disabled") ||
            isCheckChanged(bibleReadingCheck, "BibleReading") ||
            isCheckChanged(assistantCheck, "Assistant") ||
            isCheckChanged(initialCallCheck, "InitialCall") ||
            isCheckChanged(returnVisitsCheck, "ReturnVisits") ||
            isCheckChanged(bibleStudyCheck, "BibleStudy") ||
            isCheckChanged(explainingCheck, "Explaining") ||
            isCheckChanged(talkCheck, "Talk") ||
            frequencyView.getFrequencyValue() != extras.getInt("Frequency", 100) ||

            isCheckChanged(prayersCheck, "Prayers") ||
            isCheckChanged(chairmanLammCheck, "ChairmanLAMM") ||
            isCheckChanged(treasuresCheck, "Treasures") ||
            isCheckChanged(gemsCheck, "Gems") ||
            isCheckChanged(discussionCheck, "discussion") ||
            isCheckChanged(counselorCheck, "Counselor") ||
            isCheckChanged(livingCheck, "Living") ||
            isCheckChanged(congregationBsCheck, "CongregationBS") ||
            isCheckChanged(readerBsCheck, "ReaderBS") ||
            isCheckChanged(chairmanCheck, "Chairman") ||
            isCheckChanged(readerWCheck, "ReaderW") ||
            isFrequencyChanged(prayersButton, "PrayersFrequency") ||
            isFrequencyChanged(chairmanLammButton, "ChairmanLAMMFrequency") ||
            isFrequencyChanged(treasuresButton, "TreasuresFrequency") ||
            isFrequencyChanged(gemsButton, "GemsFrequency") ||
            isFrequencyChanged(discussionButton, "DiscussionFrequency") ||
            isFrequencyChanged(counselorButton, "CounselorFrequency") ||
            isFrequencyChanged(livingButton, "LivingFrequency") ||
            isFrequencyChanged(congregationBsButton, "CongregationBSFrequency") ||
            isFrequencyChanged(readerBsButton, "ReaderBSFrequency") ||
            isFrequencyChanged(chairmanButton, "ChairmanFrequency") ||
            isFrequencyChanged(readerWButton, "ReaderWFrequency") ||

            getStatusPosition() != extras.getInt("Status", 0) ||
            isCheckChanged(pioneerCheck, "Pioneer") ||
            isDateChanged(birthDate, "Birth") ||
            isDateChanged(baptismDate, "Bapt") ||
            (permissions.groupsEnabled && CommonUtils.isSpinnerChanged(groupSpinner, "idGroup", extras)) ||
            isCheckChanged(publicWitnessingCheck, "PublicWitnessing") ||
            isCheckChanged(metropolitanCheck, "PublicMetropolitan") ||
            isCheckChanged(transportCheck, "Transport") ||
            isCheckChanged(fieldServiceCheck, "FieldServiceMeeting") ||
            isFrequencyChanged(publicWitnessingButton, "PublicWitnessingFrequency") ||
            isFrequencyChanged(fieldServiceButton, "FieldServiceMeetingFrequency") ||
            hasTaskChanges() ||

            isTextChanged(phoneEdit, "PhoneMobile") ||
            isTextChanged(emailEdit, "Email") ||
            isTextChanged(notesEdit, "Notes");
    }

    /**
     * Opens the new-group dialog. When a name is entered, the group is inserted, remembered in
     * groupId and the group loader is restarted, so onGroupCursorLoaded can select the new row by
     * id.
     */
    private void pickGroup() {
        CommonUtils.showNewGroupDialog(hostActivity, new CommonUtils.OnNewGroupListener() {
            @Override
            public long onNewGroup(String groupName, View parent) {
                ScheduleDatabase openHelper = new ScheduleDatabase(context, false);
                try {
                    openHelper.open();
                    // The inserted id becomes the group to select once the reloaded cursor
                    // arrives, and it is also the value returned to the dialog.
                    groupId = openHelper.insertGroup(groupName);
                }
                finally {
                    openHelper.close();
                }

                CommonUtils.restartLoader(StudentEditFragment.this, 0, null, loaderCallbacks, false);

                // Marks the host's action bar for refresh and sets the host's cancel result, since
                // a group now exists even if the record is never saved.
                hostActivity.actionBarRefresh = true;
                hostActivity.setCancelResult();
                return groupId;
            }
        });
        // Runs right after the dialog is requested, not after a group is added, so the spinner
        // does not stay on the entry that opened it.
        groupSpinner.setSelection(-1);
    }

    /**
     * The adapter starts with no cursor. The group list appears when loader 0 delivers it to
     * onGroupCursorLoaded. Selecting the row with id -2 opens the new-group dialog instead of
     * choosing a group.
     */
    private void initGroupSpinner() {
        try {
            groupAdapter = CommonUtils.createGroupAdapter(context, null);
            groupSpinner.setPrompt("teste");
            groupSpinner.setAdapter(groupAdapter);

            groupSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parentView,
                                           View selectedItemView,
                                           int position, long id) {
                    if (id == -2)
                    {
                        pickGroup();
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parentView) {
                }
            });

            loaderCallbacks = this;

            // Loader id 0 selects the group query. It is started only here, that is, only when
            // groups are enabled.
            hostActivity.getSupportLoaderManager().initLoader(0,
                    null,
                    loaderCallbacks);
        }
        catch (Exception ex) {
            ErrorLogger.reportError(ex, hostActivity);
        }
    }

    /**
     * Applies the status and sex rules to the rows. Male records show the chairman container from
     * position 2, and from position 3 every part row. Below 3, a part row stays visible only while
     * its box is checked, so an existing assignment can still be seen and cleared. Female records
     * hide them all. Group and reader rows follow position 2 or higher for either sex.
     */
    private void updateStatusVisibility() {

        final int position = getStatusPosition();
        final boolean male = sexSwitch.isChecked();
        if(male) {
            chairmanRowContainer.setVisibility(position >= 2 ? View.VISIBLE : View.GONE);

            chairmanLammRow.setVisibility(position >= 3 || chairmanLammCheck.isChecked() ? View.VISIBLE : View.GONE);
            treasuresRow.setVisibility(position >= 3 || treasuresCheck.isChecked() ? View.VISIBLE : View.GONE);
            gemsRow.setVisibility(position >= 3 || gemsCheck.isChecked() ? View.VISIBLE : View.GONE);
            discussionRow.setVisibility(position >= 3 || discussionCheck.isChecked() ? View.VISIBLE : View.GONE);
            counselorRow.setVisibility(position >= 3 || counselorCheck.isChecked() ? View.VISIBLE : View.GONE);
            livingRow.setVisibility(position >= 3 || livingCheck.isChecked() ? View.VISIBLE : View.GONE);
            congregationBsRow.setVisibility(position >= 3 || congregationBsCheck.isChecked() ? View.VISIBLE : View.GONE);
            // Unlike the other part rows, the chairman row is not kept visible by its own checked
            // box.
            chairmanRow.setVisibility(position >= 3 ? View.VISIBLE : View.GONE);
        }
        else {
            chairmanRowContainer.setVisibility(View.GONE);

            chairmanLammRow.setVisibility(View.GONE);
            treasuresRow.setVisibility(View.GONE);
            gemsRow.setVisibility(View.GONE);
            discussionRow.setVisibility(View.GONE);
            counselorRow.setVisibility(View.GONE);
            livingRow.setVisibility(View.GONE);
            congregationBsRow.setVisibility(View.GONE);
            chairmanRow.setVisibility(View.GONE);
        }

        groupRow.setVisibility(position >= 2 ? View.VISIBLE : View.GONE);

        readerBsRow.setVisibility(position >= 2 ? View.VISIBLE : View.GONE);
        readerWRow.setVisibility(position >= 2 ? View.VISIBLE : View.GONE);

        // Task rows depend on the same status and sex, so they are refreshed at the end of every
        // status update.
        updateTaskVisibility();
    }

    /**
     * Shows each task row whose eligibility value matches the current status and sex, and hides
     * the others. The container is hidden when nothing qualifies, including when tasks is null.
     * Errors are logged and leave the remaining rows as they were.
     */
    private void updateTaskVisibility() {
        try {
            boolean hasVisible = false;

            if (tasks != null) {
                final int status = getStatusPosition();
                for (View view : (List<View>) tasks) {
                    TaskRow task = (TaskRow) view.getTag();

                    boolean visible = false;

                    // Status 1 needs the male-publisher value with the switch on male. Status 2
                    // uses the baptized brothers or sisters value according to the switch. Status
                    // 3 uses assistants and 4 uses elders. Status 0 and any other position show no
                    // task. Example: a female at status 2 sees tasks whose baptizedSisters is 1.
                    switch (status) {
                        case 1:
                            visible = (task.publishersMale == 1 && sexSwitch.isChecked());
                            break;
                        case 2:
                            if (sexSwitch.isChecked())
                            {
                                visible = (task.baptizedBrothers == 1);
                            }
                            else
                            {
                                visible = (task.baptizedSisters == 1);
                            }
                            break;
                        case 3:
                            visible = (task.assistants == 1);
                            break;
                        case 4:
                            visible = (task.elders == 1);
                            break;
                    }

                    if (visible)
                    {
                        hasVisible = true;
                        view.setVisibility(View.VISIBLE);
                    }
                    else {
                        view.setVisibility(View.GONE);
                    }

                }
            }

            taskContainer.setVisibility(hasVisible ? View.VISIBLE : View.GONE);
        }
        catch (Exception ex){
            ErrorLogger.logError(ex, context);
        }
    }


    /**
     * Values for one task row. taskId, name, assigned and frequency describe the stored
     * assignment. The remaining fields are per-status eligibility values, where 1 means the task
     * applies to that status.
     */
    private static class TaskRow {
        long taskId;
        String name;
        /**
         * Whether the database held an assignment when loaded. It is never updated from the
         * checkbox, so it remains the baseline for the save diff.
         */
        boolean assigned;
        int frequency;
        int elders;
        int assistants;
        int baptizedBrothers;
        int publishersMale;
        int baptizedSisters;
    }

    /**
     * Reads the keys shared by saved state and the argument bundle. A missing "Status" gives
     * position 0, a missing "idGroup" gives group 0 and missing frequencies give 100.
     */
    private void restoreState(Bundle savedInstanceSate) {

        statusSpinner.setSelection(
                savedInstanceSate.getInt("Status", 0));

        birthDate.restoreState(
                savedInstanceSate, "Birth");
        baptismDate.restoreState(
                savedInstanceSate, "Bapt");

        // Only the field is set here. The spinner picks up this group when the group cursor next
        // arrives.
        this.groupId = savedInstanceSate.getLong("idGroup");

        restoreButtonFrequency(prayersButton, "PrayersFrequency", savedInstanceSate);
        restoreButtonFrequency(chairmanLammButton, "ChairmanLAMMFrequency", savedInstanceSate);
        restoreButtonFrequency(treasuresButton, "TreasuresFrequency", savedInstanceSate);
        restoreButtonFrequency(gemsButton, "GemsFrequency", savedInstanceSate);
        restoreButtonFrequency(discussionButton, "DiscussionFrequency", savedInstanceSate);
        restoreButtonFrequency(counselorButton, "CounselorFrequency", savedInstanceSate);
        restoreButtonFrequency(livingButton, "LivingFrequency", savedInstanceSate);
        restoreButtonFrequency(congregationBsButton, "CongregationBSFrequency", savedInstanceSate);
        restoreButtonFrequency(readerBsButton, "ReaderBSFrequency", savedInstanceSate);
        restoreButtonFrequency(chairmanButton, "ChairmanFrequency", savedInstanceSate);
        restoreButtonFrequency(readerWButton, "ReaderWFrequency", savedInstanceSate);
        restoreButtonFrequency(publicWitnessingButton, "PublicWitnessingFrequency", savedInstanceSate);
        restoreButtonFrequency(fieldServiceButton, "FieldServiceMeetingFrequency", savedInstanceSate);
    }

    /**
     * Always reads the argument bundle. On a new record the keys are normally absent, getInt
     * returns 0 and every box starts unchecked.
     */
    private void restoreCheckBoxes() {
        prayersCheck.setChecked(CommonUtils.toBoolean(extras.getInt("Prayers")));
        chairmanLammCheck.setChecked(CommonUtils.toBoolean(extras.getInt("ChairmanLAMM")));
        treasuresCheck.setChecked(CommonUtils.toBoolean(extras.getInt("Treasures")));
        gemsCheck.setChecked(CommonUtils.toBoolean(extras.getInt("Gems")));
        discussionCheck.setChecked(CommonUtils.toBoolean(extras.getInt("discussion")));
        counselorCheck.setChecked(CommonUtils.toBoolean(extras.getInt("Counselor")));
        livingCheck.setChecked(CommonUtils.toBoolean(extras.getInt("Living")));
        congregationBsCheck.setChecked(CommonUtils.toBoolean(extras.getInt("CongregationBS")));
        readerBsCheck.setChecked(CommonUtils.toBoolean(extras.getInt("ReaderBS")));
        chairmanCheck.setChecked(CommonUtils.toBoolean(extras.getInt("Chairman")));
        readerWCheck.setChecked(CommonUtils.toBoolean(extras.getInt("ReaderW")));
    }

    /**
     * Opens a writable helper, gathers every field into one ContentValues, then inserts or updates
     * the record and writes task changes with the same helper. Returns true on success. A failed
     * insert, a false update result or any exception gives false, and the helper is closed in
     * every case.
     */
    public boolean saveStudent() {
        ScheduleDatabase openHelper = new ScheduleDatabase(hostActivity, false);
        try {
            openHelper.open();

            String firstName = firstNameEdit.getText().toString();
            String lastName = lastNameEdit.getText().toString();
            String contactUri = contactButton.getContactUri();
            String thumbnailUri = contactButton.getThumbnailUri();
            boolean male = sexSwitch.isChecked();
            Integer disabled = CommonUtils.getCheckedValue(disabledCheck);
            int bibleReading = CommonUtils.getCheckedValue(bibleReadingCheck);
            int assistant = CommonUtils.getCheckedValue(assistantCheck);
            int initialCall = CommonUtils.getCheckedValue(initialCallCheck);
            int returnVisits = CommonUtils.getCheckedValue(returnVisitsCheck);
            int bibleStudy = CommonUtils.getCheckedValue(bibleStudyCheck);
            int explaining = CommonUtils.getCheckedValue(explainingCheck);
            int talk = CommonUtils.getCheckedValue(talkCheck);
            int frequency = frequencyView.getFrequencyValue();

            int prayers = CommonUtils.getCheckedValue(prayersCheck);
            int chairmanLAMM = CommonUtils.getCheckedValue(chairmanLammCheck);
            int treasures = CommonUtils.getCheckedValue(treasuresCheck);
            int gems = CommonUtils.getCheckedValue(gemsCheck);
            int discussion = CommonUtils.getCheckedValue(discussionCheck);
            int counselor = CommonUtils.getCheckedValue(counselorCheck);
            int living = CommonUtils.getCheckedValue(livingCheck);
            int congregationBS = CommonUtils.getCheckedValue(congregationBsCheck);
            int readerBS = CommonUtils.getCheckedValue(readerBsCheck);
            int chairman = CommonUtils.getCheckedValue(chairmanCheck);
            int readerW = CommonUtils.getCheckedValue(readerWCheck);

            int prayersFrequency = getButtonFrequency(prayersButton);
            int chairmanLAMMFrequency = getButtonFrequency(chairmanLammButton);
            int treasuresFrequency = getButtonFrequency(treasuresButton);
            int gemsFrequency = getButtonFrequency(gemsButton);
            int discussionFrequency = getButtonFrequency(discussionButton);
            int counselorFrequency = getButtonFrequency(counselorButton);
            int livingFrequency = getButtonFrequency(livingButton);
            int congregationBSFrequency = getButtonFrequency(congregationBsButton);
            int readerBSFrequency = getButtonFrequency(readerBsButton);
            int chairmanFrequency = getButtonFrequency(chairmanButton);
            int readerWFrequency = getButtonFrequency(readerWButton);

            int status = getStatusPosition();
            MeetingDates.CalendarDate birthDate = this.birthDate.getDate();
            MeetingDates.CalendarDate baptism = this.baptismDate.getDate();
            int pioneer = CommonUtils.getCheckedValue(pioneerCheck);

            // Same rule as on save state: the spinner's selection when groups are on, otherwise
            // the remembered group.
            long group = getGroupId();

            int fieldServiceMeeting = CommonUtils.getCheckedValue(fieldServiceCheck);
            int fieldServiceMeetingFrequency = getButtonFrequency(fieldServiceButton);

            int publicWitnessing = CommonUtils.getCheckedValue(publicWitnessingCheck);
            int publicWitnessingFrequency = getButtonFrequency(publicWitnessingButton);
            int publicMetropolitan = CommonUtils.getCheckedValue(metropolitanCheck);
            int transport = CommonUtils.getCheckedValue(transportCheck);

            int favorite = CommonUtils.toInt(hostActivity.favorite);

            String phone = phoneEdit.getText().toString();
            String email = emailEdit.getText().toString();
            String notes = notesEdit.getText().toString();

            // The argument order must match createStudentValues' parameter list exactly. Many of
            // them are ints, so a swap would compile and store values in the wrong columns.
            final ContentValues cvStudent = openHelper.createStudentValues(
                    firstName,
                    lastName,
                    contactUri,
                    thumbnailUri,
                    male,
                    disabled,
                    bibleReading,
                    assistant,
                    initialCall,
                    returnVisits,
                    bibleStudy,
                    explaining,
                    talk,
                    frequency,

                    prayers,
                    chairmanLAMM,
                    treasures,
                    gems,
                    discussion,
                    counselor,
                    living,
                    congregationBS,
                    readerBS,
                    chairman,
                    readerW,

                    prayersFrequency,
                    chairmanLAMMFrequency,
                    treasuresFrequency,
                    gemsFrequency,
                    discussionFrequency,
                    counselorFrequency,
                    livingFrequency,
                    congregationBSFrequency,
                    readerBSFrequency,
                    chairmanFrequency,
                    readerWFrequency,

                    status,
                    birthDate,
                    baptism,
                    pioneer,
                    group,
                    fieldServiceMeeting,
                    fieldServiceMeetingFrequency,
                    publicWitnessing,
                    publicWitnessingFrequency,
                    publicMetropolitan,
                    transport,
                    favorite,
                    phone,
                    email,
                    notes
            );

            // For a new record, the id returned by the insert replaces recordId before task
            // changes are written, because saveTaskChanges and returnResult both use it. An insert
            // result of -1 skips the tasks and falls through to false.
            if(isNewRecord()) {
                recordId = openHelper.insertStudent(cvStudent);
                if (recordId != -1) {
                    saveTaskChanges(openHelper);
                    return true;
                }
            }
            else  if(openHelper.updateStudent(recordId, cvStudent)) {
                    // Existing records only write task rows when some checkbox or frequency
                    // actually differs from what was loaded.
                    if(hasTaskChanges()) {
                        saveTaskChanges(openHelper);
                    }

                return true;
            }
        }
        catch (Exception ex) {
            // Errors are logged instead of thrown, so callers see only the false result.
            ErrorLogger.logError(ex, context);
        }
        finally {
            openHelper.close();
        }

        return false;
    }

    /**
     * Runs one query on the loader thread: id 0 reads all groups and id 1 reads the tasks for
     * participantId. Any other id returns null. A new database helper is opened and closed on each
     * load.
     */
    public static final class StudentGroupCursorLoader extends CursorLoader {
        private final Context context;
        private int loaderType;
        private long participantId;

        public StudentGroupCursorLoader(Context context, int loaderType, long participantId){
            super(context);
            this.context = context;
            this.loaderType = loaderType;
            this.participantId = participantId;
        }

        @Override
        public Cursor loadInBackground() {
            ScheduleDatabase db = new ScheduleDatabase(context, true);
            Cursor result = null;
            try {
                db.open();
                // The loader type comes from the loader id in onCreateLoader, so these cases must
                // stay in step with the ids used by initLoader and onCursorLoaded.
                switch (loaderType)
                {
                    // Groups
                    case 0:
                        result = db.getGroups();
                        break;
                    // Tasks
                    case 1:
                        result = db.getParticipantTasks(participantId);
                        break;
                }

                if(result != null) {
                    // runs the query while the database is still open
                    result.getCount();
                }
            }
            finally {
                // Closed even when the query throws, in which case the exception reaches the
                // loader framework instead of a cursor being returned.
                db.close();
            }

            return result;
        }
    }
}
