package com.service.meetingschedule;

import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.widget.CheckBox;

import androidx.loader.app.LoaderManager;

import com.service.common.CommonUtils;
import com.service.common.MeetingDates;
import com.service.common.NavigationDrawerFragment;
import com.service.common.security.SecureActivity;
import com.service.meetingschedule.preferences.CongregationTasksPreference;

import alarms.AlarmPrompt;
import dialogs.SelectionDialog;
import logging.ErrorLogger;
import schedule.ScheduleListFragment;
import schedule.ScheduleMode;
import schedule.SectionList;

import java.util.ArrayList;
import java.util.List;

public class MainActivity extends SecureActivity implements NavigationDrawerFragment.NavigationDrawerCallbacks,
        LoaderManager.LoaderCallbacks, SelectionDialog.Listener, ScheduleListFragment.Callbacks,
        CommonUtils.OnDialogResultListener {

    /**
     * These request codes identify which screen returned a result. Several screens share 510, so
     * their results are handled alike.
     */
    private static final int ACTIVITY_STUDENT_LIST = 0;
    private static final int ACTIVITY_WEEKEND_SCHEDULE = 510;
    private static final int ACTIVITY_MIDWEEK_SCHEDULE = 515;
    private static final int ACTIVITY_WEEKEND_ARRANGEMENTS = 535;

    private static final String KEY_MENU_SORT_FLAG = "sortASC";
    private final static String KEY_MENU_SORT_POS = "IdMenuSort";
    private final static String KEY_LAST_TAB = "LastTab";

    private final static int DEFAULT_SORT_POS = 6;

    private SectionList adapter2;
    private SchedulePagerAdapter adapter;
    private ScheduleMode.ModeState dateList;

    private ScheduleMode.ModeState fieldServiceItem;
    private ScheduleMode.ModeState currentItem;
    private ScheduleMode.ModeState hallItem;
    private GroupActivityHelper.PrivilegeFlags accessSettings;
    private ScheduleMode.ModeState bottomItem;
    private NavigationDrawerFragment navigationDrawer;

    /**
     * Starts at 6, the id of the first option offered in showScheduleOptions.
     */
    private int currentPage = DEFAULT_SORT_POS;
    private Boolean sortAscending = Boolean.TRUE;

    /**
     * Returns false without saving or refreshing when the item is already selected. Callers use
     * this to skip redrawing the title.
     */
    private boolean setSelectedTab(ScheduleMode.ModeState item) {
        if (bottomItem != null && bottomItem.getId() == item.getId())
            return false;

        bottomItem = item;

        SharedPreferences prefs = getMeetingPreferences();
        bottomItem.save(prefs, "Attendants");

        adapter.setMode(bottomItem);

        return true;

    }

    private void selectCurrentTab(ScheduleMode.ModeState item, boolean showMessage) {
        // bottomItem must already be set, because it is read before any null check.
        if (item.getId() != bottomItem.getId()) {
            showErrorMessage(item);
            // des-selecciona el elemento actual del panel de navegacion
            navigationDrawer.selectItem(bottomItem.getId(), false);

            displayTab(item, showMessage);
        }
    }

    private void displayTab(ScheduleMode.ModeState item, boolean showMessage) {
        if (item != null && setSelectedTab(item)) {
            if (showMessage) {
                adapter.refreshFourthFragment(true);
            }

            adapter.showTitle(getFallbackLabel(item), 3);
        }
    }

    private void ensureThirdTab() {
        // si no se puede seleccionar el elemento actual, selecciona el predeterminado
        if (!navigationDrawer.selectItem(dateList.getId(), true)) {
            long item = accessSettings.showMidweek ? -9L : -10L;
            navigationDrawer.selectItem(item, true);
        }
    }

    private void ensureMainTab() {
        // si no se puede seleccionar el elemento actual, selecciona el predeterminado
        if (!navigationDrawer.selectItem(hallItem.getId(), true)) {
            navigationDrawer.selectItem(-5L, true);
        }
    }

    private void ensureFourthTab() {
        // si no se puede seleccionar el elemento actual, selecciona el predeterminado
        if (!navigationDrawer.selectItem(fieldServiceItem.getId(), true)) {
            navigationDrawer.selectItem(-15L, true);
        }
    }

    private void ensureSecondTab() {
        // si no se puede seleccionar el elemento actual, selecciona el predeterminado
        if (!navigationDrawer.selectItem(currentItem.getId(), true)) {
            navigationDrawer.selectItem(-2L, true);
        }
    }

    private void selectThirdTab(ScheduleMode.ModeState item, boolean showMessage) {
        if (item.getId() != dateList.getId()) {
            showErrorMessage(item);
            // des-selecciona el elemento actual del panel de navegacion
            navigationDrawer.selectItem(dateList.getId(), false);

            displayAlternateTab(item, showMessage);
        }
    }

    private void displayAlternateTab(ScheduleMode.ModeState item, boolean showMessage) {
        if (item != null && selectWeekendSchedule(item)) {
            if (showMessage)
                SchedulePagerAdapter.resetAttendantsToDefaultProgram(adapter, true);

            adapter.showTitle(getStatusLabel(item), 1);
        }
    }

    /**
     * On first use all four sections are enabled and saved before the choice dialog opens.
     */
    private void loadSettings(SharedPreferences prefs) {
        accessSettings = new GroupActivityHelper.PrivilegeFlags(prefs, false);
        if (!accessSettings.isConfigured()) {
            accessSettings.showMidweek = true;
            accessSettings.showWeekend = true;
            accessSettings.showTasks = true;
            accessSettings.showAttendants = true;

            accessSettings.save(MainActivity.this);

            showChoiceDialog();
        }
    }

    private void openScheduleActivity() {
        Intent intent = new Intent(this, ScheduleActivity.class);
        // The current option's extras travel with the request so the schedule screen opens on the
        // same selection.
        getCurrentOption().putExtras(intent);
        startActivityForResult(intent, ACTIVITY_MIDWEEK_SCHEDULE);
    }

    private void fillMissingStudents(ScheduleDatabase db, MeetingDates.CalendarDate today, boolean fillSaturday, boolean fillThursday) {
        // Estudiante predeterminado si el campo esta vacio
        Cursor c = null;
        try {
            // The assignment codes 10 and 5 are requested according to the flags, and they are the
            // only codes filled below.
            List<Integer> days = new ArrayList<>();
            if (fillSaturday)
                days.add(10);
            if (fillThursday)
                days.add(5);

            c = db.getEmptyAssignments(today, days);
            if (c != null && c.moveToFirst()) {
                int idxId = c.getColumnIndex("_id");
                int idxStudent = c.getColumnIndex("idStudent");
                int idxAssignment = c.getColumnIndex("Assignment");
                int iYear = c.getColumnIndex("Year");
                int iMonth = c.getColumnIndex("Month");
                int iDay = c.getColumnIndex("Day");

                do {
                    // si la asignacion no tiene estudiante, asignarlo
                    if (c.isNull(idxStudent)) {
                        long idAssignment = c.getLong(idxId);
                        int assignment = c.getInt(idxAssignment);
                        MeetingDates.CalendarDate week = new MeetingDates.CalendarDate(c, iYear, iMonth, iDay);

                        long idStudent;
                        switch (assignment) {
                            case 5:
                            case 10:
                                idStudent = queryStudentAssignmentId(db, week, idAssignment, assignment);
                                break;

                            default:
                                idStudent = -1;
                                break;
                        }

                        // -1 means no default student was found. When one is found, the student is
                        // set and Absent is reset to 0.
                        if (idStudent != -1) {
                            ContentValues values = new ContentValues();
                            values.put("idStudent", idStudent);
                            values.put("Absent", 0);
                            db.updateAssignment(idAssignment, values);
                        }
                    }
                } while (c.moveToNext());
            }
        } catch (final Exception e) {
            ErrorLogger.log(e, this);
        } finally {
            if (c != null)
                c.close();
        }
    }

    private void fillPrayerAssignments(ScheduleDatabase db, MeetingDates.CalendarDate today, boolean fillOpeningPrayer, boolean fillChairman, boolean fillReader) {
        Cursor c = null;
        try {
            c = db.getWeekendMeetings(today, 1, true, false);
            if (c != null && c.moveToFirst()) {
                int idxId = c.getColumnIndex("_id");
                int idxYear = c.getColumnIndex("Year");
                int idxMonth = c.getColumnIndex("Month");
                int idxDay = c.getColumnIndex("Day");
                int idxIdStudent = c.getColumnIndex("idStudent");
                int idxIdChair = c.getColumnIndex("idChairman");
                int idxIdReader = c.getColumnIndex("idReader");
                int idxIdPrayer = c.getColumnIndex("idPrayerC");
                int idxPrayer = c.getColumnIndex("Prayer");
                c.getColumnIndex("Confirmed");
                int idxIdEvent = c.getColumnIndex("idSpecialEvent");
                int idxWeekType = c.getColumnIndex("WeekType");

                do {
                    // A row is skipped only when it has a special event and its week type is a
                    // no-meeting week.
                    if (c.isNull(idxIdEvent) || !ScheduleDatabase.isNoMeetingWeek(c.getInt(idxWeekType))) {
                        long idAssignment = c.getLong(idxId);
                        // Rows with id 0 are ignored. Negative ids are weeks with no stored record
                        // yet, and they are inserted below.
                        if (idAssignment != 0) {
                            idAssignment = c.getLong(idxId);
                            MeetingDates.CalendarDate week = new MeetingDates.CalendarDate(c, idxYear, idxMonth, idxDay);
                            int prayer = c.getInt(idxPrayer);

                            // A null column becomes -1, which is the "empty" marker used by the
                            // fills below and by the value map.
                            long idStudent = (c.isNull(idxIdStudent))? -1 : c.getLong(idxIdStudent);
                            long idChair = (c.isNull(idxIdChair))? -1 : c.getLong(idxIdChair);
                            long idReader = (c.isNull(idxIdReader))? -1 : c.getLong(idxIdReader);
                            long idPrayer = (c.isNull(idxIdPrayer))? -1 : c.getLong(idxIdPrayer);

                            // asigna los participantes predeterminados a los campos vacios
                            if (fillChairman && idChair == -1)
                                idChair = queryWeekendAssignmentId(db, week, idAssignment, idStudent, -430, idStudent, idReader);
                            // The order matters. The reader excludes the chairman just chosen
                            // above, and the chairman excludes the current reader. Both exclude
                            // idStudent.
                            if (fillReader && idReader == -1)
                                idReader = queryWeekendAssignmentId(db, week, idAssignment, idStudent, -440, idStudent, idChair);
                            // The opening prayer is filled only when the row's Prayer value is 0,
                            // and the pick excludes the chairman.
                            if (fillOpeningPrayer && idPrayer == -1 && prayer == 0) {
                                idPrayer = queryWeekendAssignmentId(db, week, idAssignment, idStudent, -250, idChair);
                            }

                            // Fields still at -1 are left out, so existing values are never
                            // overwritten with an empty one.
                            ContentValues values = new ContentValues();
                            if (idChair != -1) values.put("idChairman", idChair);
                            if (idPrayer != -1) values.put("idPrayerC", idPrayer);
                            if (idReader != -1) values.put("idReader", idReader);

                            if (idAssignment < 0) {
                                // registro nuevo: se inserta con la fecha de la semana
                                week.putValues(values);
                                // The date itself is stored with the record. "Week" holds a copy
                                // moved to the start of its week, so the week field does not shift
                                // the row's own date.
                                MeetingDates.CalendarDate weekend = week.copy();
                                weekend.moveToWeekStart();
                                weekend.putValue(values, "Week");

                                db.insertWeekend(values);
                            }
                            else {
                                db.updateWeekend(idAssignment, values);
                            }
                        }
                    }
                } while (c.moveToNext());
            }
        } catch (Exception e) {
            ErrorLogger.log(e, this);
        } finally {
            if (c != null)
                c.close();
        }
    }

    private void applyTaskAssignments(ScheduleDatabase db, MeetingDates.CalendarDate today, List finishedMeetings) {
        Cursor c = null;
        try {
            // The columns in this cursor are read by position: 0 is the week id, 1 is the week
            // type, and 6 to 8 are year, month and day.
            c = db.getTaskWeeks(-18, today, 1, true, false);
            if (c != null && c.moveToFirst()) {
                boolean hasSchedule = CongregationTasksPreference.isTasksScheduleWeekly(this);

                do {
                    if (ScheduleDatabase.isSpecialEventWeek(c.getInt(1)))
                        continue;

                    MeetingDates.CalendarDate meetingDate = new MeetingDates.CalendarDate(c, 6, 7, 8);
                    // The returned id is the task record for this week, created if needed. All
                    // participant counts and inserts below use it.
                    long studentId = ensureTaskRecord(db, c.getLong(0), meetingDate);

                    // These exclusion lists live for the whole week, so the same brother or group
                    // is not picked twice across the tasks of one week.
                    List<Long> brothersList = new ArrayList<>();
                    List<Long> groupsList = new ArrayList<>();

                    for (Object e : finishedMeetings) {
                        // Every element must be a CheckBox tagged with a Task. Anything else
                        // throws, which is logged and ends the loop for all remaining weeks.
                        CheckBox cb = (CheckBox) e;
                        if (!cb.isChecked()) continue;

                        CongregationTasksPreference.Task tag = (CongregationTasksPreference.Task) cb.getTag();
                        int currentPart = db.countTaskParticipants(studentId, tag.id);
                        // Tasks that already have their full number of participants are skipped.
                        if (currentPart >= tag.participants) continue;

                        // prepara para llenar el campo
                        int position = meetingDate.getDateValue();
                        Bundle args = TaskAssignmentDetailSave.buildArguments(studentId, meetingDate, tag.id, hasSchedule, position);

                        // Only the missing slots are filled. With 3 participants and 1 already
                        // assigned, two picks are made.
                        for (int i = currentPart + 1; i <= tag.participants; ++i) {
                            long participantId;
                            if (tag.serviceGroups) {
                                // selecciona a un grupo al azar
                                participantId = queryTaskId(db, args, CommonUtils.toLongArray(groupsList));
                                if (participantId > 0) groupsList.add(participantId);
                            } else {
                                // selecciona a un hermano al azar
                                participantId = queryBrotherId(db, args, CommonUtils.toLongArray(brothersList));
                                if (participantId > 0) brothersList.add(participantId);
                            }

                            // An id of 0 or less means no candidate was found. The slot stays
                            // empty and is not added to the exclusion list.
                            if (participantId > 0) {
                                db.addTaskParticipant(studentId, tag.id, tag.serviceGroups, participantId);
                            }
                        }
                    }
                } while (c.moveToNext());

            }
        } catch (Exception e) {
            ErrorLogger.log(e, this);
        } finally {
            if (c != null)
                c.close();
        }
    }

    private void saveLastTab() {
        // apply() writes in the background. Any failure is logged and the tab is simply not
        // remembered.
        try {
            SharedPreferences prefs = getMeetingPreferences();
            prefs.edit()
                    .putInt(KEY_LAST_TAB, adapter.getCurrentTab())
                    .apply();
        } catch (Exception e) {
            ErrorLogger.log(e, this);
        }
    }

    private void showNotificationDialog() {
        AlarmPrompt alarm = new AlarmPrompt(this, this);
        alarm.show();
    }

    private void openStudentList() {
        Intent intent = new Intent(this, StudentListActivity.class);

        // Envio el indice del tipo de la hoja actual, al activity
        switch (adapter.getCurrentType()) {
            // For type 0, "IdTab" is sent only when currentItem has id -3. Otherwise the list
            // opens with no tab extra.
            case 0:
                if (currentItem.getId() == -3)
                    intent.putExtra("IdTab", 2);
                break;

            case 2:
                intent.putExtra("IdTab", 1);
                break;

            // This case falls through to default, which only breaks.
            case 3:
                intent.putExtra("IdTab", 2);

            default:
                break;
        }

        startActivityForResult(intent, ACTIVITY_STUDENT_LIST);
    }

    private void openMeetingDetail(Bundle args) {
        GroupActivityHelper.openMeetingEditor(this, args, ACTIVITY_WEEKEND_SCHEDULE);
    }

    private void showScheduleOptions(int type) {
        List<CommonUtils.MenuOption> options = new ArrayList<>();
        options.add(new CommonUtils.MenuOption(6L, getString(2131755298)));
        options.add(new CommonUtils.MenuOption(1L, getString(2131755296)));
        options.add(new CommonUtils.MenuOption(8L, getString(2131755295), true));
        options.add(new CommonUtils.MenuOption(2L, getString(2131755297)));
        options.add(new CommonUtils.MenuOption(3L, getString(2131755294)));
        options.add(new CommonUtils.MenuOption(4L, getString(2131755299)));
        options.add(new CommonUtils.MenuOption(-10L, getString(2131755649), true));

        MeetingDates.CalendarDate option = getOptionForType(type);
        adapter2.showOptions(getRoleLabel(option, type), getStatusLabel(option, type), options);
    }

    private void openSpeakerList() {
        startActivityForResult(new Intent(this, SpeakerListActivity.class), ACTIVITY_WEEKEND_SCHEDULE);
    }

    private void openSpecialEventsList() {
        startActivityForResult(new Intent(this, SpecialEventsListActivity.class), ACTIVITY_WEEKEND_SCHEDULE);
    }

    private void openArrangementList() {
        startActivityForResult(new Intent(this, ArrangementListActivity.class), ACTIVITY_WEEKEND_ARRANGEMENTS);
    }

    private void openAssignmentDetail(Bundle args) {
        if (args == null) {
            return;
        }
        long dbId = args.getLong("_id");
        // A negative id on a special-event week means the row stands for the event itself, so the
        // event editor opens instead of the weekend editor.
        if (dbId < 0 && ScheduleDatabase.isSpecialEventWeek
                (args.getInt("WeekType"))) {
            long idEvent = args.getLong("idSpecialEvent");
            openSpecialEvent(idEvent);
        } else {
            // Only positive ids are looked up. For zero, negative ids or a failed lookup, a new
            // bundle is built from the row's date and "Meeting" value.
            Bundle bundle = (dbId > 0) ? GroupActivityHelper.getWeekendArguments(args.getLong("_id"), this) : null;
            if (bundle == null) {
                bundle = new Bundle();
                // copia la fecha recibida
                MeetingDates.CalendarDate date = new MeetingDates.CalendarDate(args);
                date.saveTo(bundle);

                int meeting = args.getInt("Meeting");
                bundle.putInt("Meeting", meeting);
            }
            GroupActivityHelper.openWeekendEditor(MainActivity.this, bundle, ACTIVITY_WEEKEND_SCHEDULE);
        }
    }

    private void openEditFromBundle(Bundle args) {
        if (args == null) {
            return;
        }

        int type = args.getInt("WeekType");
        if (type == 0) {
            GroupActivityHelper.openWeekendSchedule(this, args, ACTIVITY_WEEKEND_SCHEDULE);
        }
        else {
            // Non-weekend rows carry the special event id negated in "_id", so it is flipped back
            // before opening the event.
            long dbId = -args.getLong("_id");
            openSpecialEvent(dbId);
        }
    }

    private void openSpecialEvent(long dbId) {
        Bundle args = GroupActivityHelper.getSpecialEventArguments(dbId, this);
        GroupActivityHelper.openSpecialEventEditor(MainActivity.this, args, ACTIVITY_WEEKEND_SCHEDULE);
    }

    private void openAssignment(Bundle args) {
        int assignment = args.getInt("Assignment");
        // A negative assignment marks an event row. Without an event id the row is offered for
        // deletion instead of being edited.
        if (assignment < 0) {
            long idEvent = args.getLong("idSpecialEvent");
            if (idEvent == 0) {
                confirmDelete(args);
            }
            else {
                openSpecialEvent(idEvent);
            }
        } else {
            GroupActivityHelper.openAssignmentEditor(MainActivity.this, args, ACTIVITY_MIDWEEK_SCHEDULE);
        }
    }

    /**
     * Returns true for an empty array.
     */
    private boolean notInArray(long id, long... array) {
        for (long element : array) {
            if (element == id) {
                return false;
            }
        }
        return true;
    }

    private void restartActivity() {
        // The same intent is reused, so the restarted activity gets the original extras.
        Intent intent = getIntent();
        finish();
        startActivity(intent);
    }

    private void ensureSelectedTab() {
        // si no se puede seleccionar el elemento actual, selecciona el predeterminado
        if (!navigationDrawer.selectItem(bottomItem.getId(), true)) {
            navigationDrawer.selectItem(-18L, true);
        }
    }

    private static void addContextMenuItem(ContextMenu menu, Bundle args,
                                           String keyId, String keyInfo, String keyColor) {
        addContextMenuEntry(menu, args, keyId, keyInfo, keyColor, 2);
    }

    private static void addContextMenuEntry(ContextMenu menu, Bundle args,
                                            String keyId, String keyInfo, String keyColor, int pos) {
        // The stored id is negated to give the menu item id, so a stored -7 becomes item 7. Zero
        // means there is no entry and nothing is added.
        long itemId = -args.getLong(keyId);
        if (itemId != 0) {
            // verifica que no exista una entrada con el mismo id
            boolean addRequired = true;
            for (int i = 0; i < menu.size(); ++i) {
                if (menu.getItem(i).getItemId() == itemId) {
                    addRequired = false;
                    break;
                }
            }

            if (addRequired)
                menu.add(args.getInt(keyColor), (int) itemId, pos, args.getString(keyInfo));
        }
    }

    private void onSortOptionSelected(MenuItem item) {
        // Items with an icon always sort ascending. Otherwise a checked item switches to
        // descending, so re-choosing the active sort reverses it.
        sortAscending = item.getIcon() != null || !item.isChecked();
        currentPage = item.getItemId();
        adapter.setMidweekAndRefresh(sortAscending);

        SharedPreferences prefs = getMeetingPreferences();
        SharedPreferences.Editor edit = prefs.edit();
        // The position and the direction are saved together, so the next launch restores both.
        edit.putInt(KEY_MENU_SORT_POS, currentPage);
        edit.putBoolean(KEY_MENU_SORT_FLAG, sortAscending);
        edit.apply();

        selectMenuItem(item);
    }
}
