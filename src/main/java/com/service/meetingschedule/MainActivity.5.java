package com.service.meetingschedule;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;

import androidx.appcompat.app.ActionBar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.apache.fab.FloatingActionButton;
import com.service.common.CommonUtils;
import com.service.common.NavigationDrawerFragment;
import com.service.common.dates.CalendarDate;
import com.service.common.security.SecureActivity;
import com.service.meetingschedule.preferences.CongregationTasksPreference;
import com.service.meetingschedule.preferences.GeneralPreference;

import java.util.ArrayList;
import java.util.List;

import analytics.AnalyticsTracker;
import helpers.TaskHelper;
import schedule.DbHandle;
import schedule.ScheduleMode;
import schedule.SectionList;
import schedule.WeekUtils;
import utils.ErrorLogger;
import utils.StringUtils;

/**
 * Main schedule screen. Tab 0 is the midweek meeting, 1 the weekend meeting, 2 field service and 3
 * tasks.
 */
public class MainActivity extends SecureActivity implements NavigationDrawerFragment.NavigationDrawerCallbacks,
        LoaderManager.LoaderCallbacks, TaskHelper.Callback, DbHandle.OnItemClickListener, CommonUtils.OnChangeListener {
    private View contentView;
    private LayoutState layoutState;
    private ScheduleMode.ModeState currentItem;
    private ScheduleMode.ModeState weekendItem;
    private ScheduleMode.ModeState dateList;
    private ScheduleMode.ModeState fieldServiceItem;
    private ScheduleMode.ModeState extraItem;
    private CalendarDate midweekTaskPrevious;
    private GroupActivityHelper.PrivilegeFlags accessSettings;
    private SchedulePagerAdapter adapter;
    private SectionList adapter2;
    private AnalyticsTracker dataHelper;
    private NavigationDrawerFragment navigationDrawer;
    protected FloatingActionButton floatingButton;
    private MenuItem deleteItem;
    private MenuItem deleteMenuItem;
    private MenuItem exportItem;
    private MenuItem exportMenuItem;
    private MenuItem groupTitleItem;
    private MenuItem groupTitleItemAlt;
    private MenuItem filterMenuItem;
    private MenuItem menuOptionP;
    private MenuItem helpMenuItem;
    private MenuItem importMenuItem;
    private MenuItem menuShareItem;
    private MenuItem printItem;
    private MenuItem menuYItem;
    private Bundle contextBundle;
    private boolean initialized = false;
    private boolean changed = false;
    private int pendingRequest = -1;

    /**
     * Drawer layout built by the loader. Each Start/End pair bounds a block of drawer positions,
     * and the persons block is used as start-inclusive and end-exclusive.
     */
    public static class LayoutState {
        List items;
        int selectedPosition;
        int headerStart;
        int headerEnd;
        int midweekStart;
        int midweekEnd;
        int weekendStart;
        int weekendEnd;
        int tasksStart;
        int tasksEnd;
        int hallHeader;
        int firstHall;
        int hallsEnd;
        int personsStart;
        int personsEnd;
        int groupsStart;
        int groupsEnd;
        int toolsStart;
        int toolsEnd;
        int settingsStart;
        int settingsEnd;
    }

    /**
     * Only the groups with a set flag touch the database. Each helper catches and logs its own
     * errors, so the toast is shown even when one group failed. The finally block still closes the
     * database and refreshes the list.
     */
    private void clearAssignments(CalendarDate date, boolean clearPrayers, boolean clearChairman, boolean clearTreasures,
            boolean clearGems, boolean clearCounselors, boolean clearBibleStudy, boolean clearReader,
            boolean clearStudents, boolean clearAssistants, boolean clearWeekendChairman, boolean clearWeekendReader,
            boolean clearWeekendPrayers, boolean clearConductor, boolean clearPublisher, List<CheckBox> taskCheckBoxes) {
        ScheduleDatabase db = new ScheduleDatabase(this, false);

        try {
            db.open();

            if (clearPrayers || clearChairman || clearTreasures || clearGems || clearCounselors || clearBibleStudy || clearReader) {
                clearMidweekFields(db, date, clearPrayers, clearChairman, clearTreasures, clearGems, clearCounselors, clearBibleStudy, clearReader);
            }

            if (clearStudents || clearAssistants) {
                clearStudentFields(db, date, clearStudents, clearAssistants);
            }

            if (clearWeekendChairman || clearWeekendReader || clearWeekendPrayers) {
                clearWeekendFields(db, date, clearWeekendChairman, clearWeekendReader, clearWeekendPrayers);
            }

            if (clearConductor || clearPublisher) {
                clearConductorFields(db, date, clearConductor, clearPublisher);
            }

            clearTaskAssignments(db, date, taskCheckBoxes);

            ErrorLogger.showToast(this, 2131755139);
        }
        catch (Exception e) {
            ErrorLogger.logError(e, this);
        }
        finally {
            db.close();

            refreshList();
        }
    }

    /**
     * Tabs 0 to 2 each add their own kind of meeting. Tab 0 starts with request 515, which reloads
     * meetings on success, and other tabs do nothing.
     */
    private void handleFabAction() {
        int index = adapter.getCurrentTab();

        switch (index) {
            case 0: {
                GroupActivityHelper.openNew(this, 515);

                break;
            }

            case 1: {
                addWeekendMeeting();

                break;
            }

            case 2: {
                addFieldServiceMeeting();

                break;
            }
        }
    }

    /**
     * The button shows on tab 2 always, and on tab 1 only for mode -11. INVISIBLE keeps the
     * button's layout space.
     */
    private void updateFabVisibility(int tab) {
        if (tab == 1) {
            if (dateList.getId() == -11) {
                floatingButton.setVisibility(View.VISIBLE);
            }
            else {
                floatingButton.setVisibility(View.INVISIBLE);
            }
        }
        else if (tab == 2) {
            floatingButton.setVisibility(View.VISIBLE);
        }
        else {
            floatingButton.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * All chosen columns go in one update. The values are never empty, because every flag adds at
     * least one column and the caller checks the flags first.
     */
    private void clearMidweekFields(ScheduleDatabase db, CalendarDate date, boolean clearPrayers, boolean clearChairman,
            boolean clearTreasures, boolean clearGems, boolean clearCounselors, boolean clearBibleStudy, boolean clearReader) {
        try {
            ContentValues values = new ContentValues();

            if (clearChairman) {
                values.putNull("idChairmanLAMM");
            }

            if (clearCounselors) {
                values.putNull("idCounselor1");
                values.putNull("idCounselor2");
            }

            if (clearBibleStudy) {
                values.putNull("idCongregationBS");
            }

            if (clearReader) {
                values.putNull("idReaderBS");
            }

            if (clearTreasures) {
                values.putNull("idTreasures");
            }

            if (clearPrayers) {
                values.putNull("idPrayerO");
                values.putNull("idPrayerC");
            }

            if (clearGems) {
                values.putNull("idGems");
            }

            db.updateMeetings(date, 1, values);
        }
        catch (Exception e) {
            ErrorLogger.logError(e, this);
        }
    }

    /**
     * The dialog cannot be cancelled, so one of its two buttons must close it. Only the positive
     * button opens public talks.
     */
    private boolean showPublicTalkReminder() {
        if (GeneralPreference.isPublictalkReminderEnabled(this) && CommonUtils.isReminderDue(this, 3)) {
            new AlertDialog.Builder(this).setIcon(CommonUtils.getAlertIcon(this)).setTitle(2131755775)
                    .setMessage(2131755326).setCancelable(false)
                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    CommonUtils.openPublicTalks(MainActivity.this);
                }
            }).setNegativeButton(2131755288, null).show();

            return true;
        }

        return false;
    }

    /**
     * Returns false, and skips saving and refiltering, when the same mode id is already selected.
     * item must not be null.
     */
    private boolean setFieldServiceItem(ScheduleMode.ModeState item) {
        if (fieldServiceItem != null) {
            if (fieldServiceItem.getId() == item.getId()) {
                return false;
            }
        }

        fieldServiceItem = item;
        fieldServiceItem.savePreference(getMeetingPreferences(), "FieldService");

        adapter.setFieldServiceFilter(fieldServiceItem);

        return true;
    }

    /**
     * The two updates share one try block, so a failing conductor update skips the publisher
     * update.
     */
    private void clearConductorFields(ScheduleDatabase db, CalendarDate date, boolean clearConductor, boolean clearPublisher) {
        try {
            if (clearConductor) {
                ContentValues values = new ContentValues();

                values.putNull("idConductor");

                db.updateConductors(date, 1, values);
            }

            if (clearPublisher) {
                ContentValues values = new ContentValues();

                values.putNull("idPublisher");

                db.updatePublishers(date, 1, values);
            }
        }
        catch (Exception e) {
            ErrorLogger.logError(e, this);
        }
    }

    /**
     * Returns true only when the reminder dialog was shown. A suppressed reminder always returns
     * false.
     */
    private boolean checkPublicTalkReminder() {
        if (CommonUtils.isReminderSuppressed(this)) {
            return false;
        }

        return showPublicTalkReminder();
    }

    /**
     * Same-id selection is ignored. The hall filter is rebuilt from both the current midweek item
     * and the new weekend item.
     */
    private boolean setWeekendItem(ScheduleMode.ModeState item) {
        if (weekendItem != null) {
            if (weekendItem.getId() == item.getId()) {
                return false;
            }
        }

        weekendItem = item;
        weekendItem.saveDefaultPreference(getMeetingPreferences());

        adapter.setHallFilters(currentItem, weekendItem);

        return true;
    }

    /**
     * idStudent is nulled for every listed column: 10 for students and 5 for assistants. The list
     * is never empty, because the caller checks the flags first.
     */
    private void clearStudentFields(ScheduleDatabase db, CalendarDate date, boolean student, boolean assistant) {
        try {
            ContentValues values = new ContentValues();

            values.putNull("idStudent");

            List<Integer> studentColumns = new ArrayList<>();

            if (student) {
                studentColumns.add(10);
            }

            if (assistant) {
                studentColumns.add(5);
            }

            db.updateStudentParts(date, 1, studentColumns, values);
        }
        catch (Exception e) {
            ErrorLogger.logError(e, this);
        }
    }

    private Cursor queryPublishers(ScheduleDatabase db, Bundle bundle, Boolean active) {
        return db.query(PublisherQuery.buildSelection(this, 8, true, -2000, false, PublisherQuery.ListType.Publishers, active), null, -2L, -2000, false, bundle);
    }

    private void setTooltip(MenuItem item, String text) {
        // setTooltipText exists from API 26, and older devices get no tooltip.
        if (Build.VERSION.SDK_INT >= 26) {
            item.setTooltipText(text);
        }
    }

    /**
     * Only checked boxes are cleared, and each tag must be a Task. An empty list makes no update.
     */
    private void clearTaskAssignments(ScheduleDatabase db, CalendarDate date, List<CheckBox> taskCheckBoxes) {
        try {
            for (CheckBox cb : taskCheckBoxes) {
                if (cb.isChecked()) {
                    ContentValues values = new ContentValues();

                    values.putNull("idAssigned");

                    db.updateTasks(date, 1, ((CongregationTasksPreference.Task)cb.getTag()).id, values);
                }
            }
        }
        catch (Exception e) {
            ErrorLogger.logError(e, this);
        }
    }

    /**
     * Fills the context menu for one schedule row and returns the row's bundle. It returns null,
     * leaving the menu empty, when the row has no bundle.
     */
    public static Bundle buildContextMenu(Context context, ContextMenu menu, ContextMenu.ContextMenuInfo menuInfo, long roomId) {
        Bundle roles = GroupActivityHelper.getContextMenuBundle(menuInfo, context);

        if (roles != null) {
            menu.setHeaderTitle(new CalendarDate(roles).getDisplayText(context));

            // A negative Assignment offers only one entry. A row with no special event (id 0)
            // offers creation with item 12, and a row with a special event offers opening with
            // item 11.
            if (roles.getInt("Assignment") < 0) {
                if (roles.getLong("idSpecialEvent") == 0) {
                    menu.add(0, 12, 0, context.getString(2131755255, context.getString(2131755423).toLowerCase()));
                }
                else {
                    menu.add(0, 11, 0, context.getString(2131755257, context.getString(2131755471).toLowerCase()));
                }
            }
            else {
                menu.add(0, 11, 0, context.getString(2131755257, context.getString(2131755423).toLowerCase()));
                menu.add(0, 15, 0, context.getString(2131755267));

                long student = roles.getLong("idStudent");
                long assistant = roles.getLong("idAssistant");
                int studentFavorite = roles.getInt("StudentFavorite");
                int assistantFavorite = roles.getInt("AssistantFavorite");

                // Person entries use the negated person id as item id
                if ((student != 0) && (student != roomId)) menu.add(studentFavorite, (int)-student, 0, roles.getString("StudentName"));
                if ((assistant != 0) && (assistant != roomId)) menu.add(assistantFavorite, (int)-assistant, 0, roles.getString("AssistantName"));
            }
        }

        return roles;
    }

    /**
     * Each tab shows its own menu group. An unknown tab hides them all and clears the title. Items
     * may still be null when this runs, so each one is checked.
     */
    private void updateMenuVisibility(int tab) {
        boolean showMidweek = true;
        boolean showWeekend = false;
        boolean showFieldService;
        String title;

        switch (tab) {
            case 0:
                title = StringUtils.format(this, 2131755789, 2131755485);
                showFieldService = false;
                break;

            case 1:
                title = StringUtils.format(this, 2131755789, 2131755594);
                showFieldService = false;
                showMidweek = false;
                showWeekend = true;
                break;

            case 2:
                title = StringUtils.format(this, 2131755789, 2131755474);
                showFieldService = true;
                showMidweek = false;
                break;

            case 3:
                title = StringUtils.format(this, 2131755789, 2131755585);
                showFieldService = false;
                showMidweek = false;
                break;

            default:
                title = "";
                showFieldService = false;
                showMidweek = false;
                break;
        }

        if (deleteMenuItem != null) {
            deleteMenuItem.setVisible(showMidweek);
        }

        if (exportItem != null) {
            exportItem.setVisible(showWeekend);
        }

        if (exportMenuItem != null) {
            exportMenuItem.setVisible(showFieldService);
        }

        if (deleteItem != null) {
            deleteItem.setVisible(showFieldService);
        }

        if (helpMenuItem != null) {
            helpMenuItem.setVisible(showFieldService);
        }

        if (importMenuItem != null) {
            importMenuItem.setVisible(showFieldService);
        }

        if (menuShareItem != null) {
            menuShareItem.setVisible(showFieldService);
        }

        if (printItem != null) {
            printItem.setVisible(showFieldService);
        }

        if (filterMenuItem != null) {
            filterMenuItem.setVisible(showMidweek);
        }

        if (menuOptionP != null) {
            menuOptionP.setVisible(showMidweek);
        }

        if (groupTitleItem != null) {
            groupTitleItem.setTitle(title);
        }

        if (groupTitleItemAlt != null) {
            groupTitleItemAlt.setTitle(title);
        }
    }

    public void HallClickHandler(View v) {
        if (adapter.getCurrentTab() == 0) {
            Bundle assignment = adapter.getBundleForView(v);

            int previousId = -1;
            int hall;

            // In hall mode the drawer first jumps to the -4 entry, and the hall number comes from
            // which dialog button was pressed. Otherwise the hall comes from the row's "Hall"
            // value. previousId stays -1 unless the drawer jump happened.
            if (isHallMode()) {
                int hallPosition = navigationDrawer.findPosition(-4L);

                if (hallPosition != -1) {
                    previousId = currentItem.getId();

                    selectDrawerPosition(hallPosition);
                }

                if (v.getId() == R.id.assignment_dialog_hall2) {
                    hall = 2;
                }
                else if (v.getId() == R.id.assignment_dialog_hall1) {
                    hall = 1;
                }
                else {
                    hall = 0;
                }
            }
            else {
                hall = assignment.getInt("Hall");
            }

            int modeId = weekendItem.getId();
            // The drawer hall index is firstHall plus the hall number, and it is selected only
            // while below hallsEnd - 1. With firstHall 10 and hallsEnd 13, hall 0 selects 10, hall
            // 1 selects 11, and hall 2 (index 12) selects nothing.
            int index = layoutState.firstHall + hall;

            if (index < (layoutState.hallsEnd - 1)) {
                selectHall(index);
            }

            showHall(new CalendarDate(assignment, "Week"), 6, modeId, previousId);
        }
    }

    public void HeaderClickHandler(View v) {
        Bundle assignment = adapter.getBundleForView(v);
        int index = adapter.getCurrentTab();

        switch (index) {
            case 1:
            case 3: {
                showWeek(new CalendarDate(assignment), 1);
                break;
            }

            // Field service dates are normalized before opening a day view (mode 6).
            case 2: {
                CalendarDate date = new CalendarDate(assignment);

                date.normalize();

                showWeek(date, 6);
                break;
            }

            // Tab 0 reads the date from the "Week" key and opens either the week view (mode 1) or
            // the day view (mode 6) as configured.
            default: {
                if (useWeekView()) {
                    showWeek(new CalendarDate(assignment, "Week"), 1);
                } else {
                    showWeek(new CalendarDate(assignment, "Week"), 6);
                }

                break;
            }
        }
    }

    @Override
    public void onDrawerItemSelected(ScheduleMode.ModeState item) {
        switch (item.getId()) {
            // These entries open other screens and are unchecked, so they never stay selected as a
            // filter.
            case -23: {
                navigationDrawer.checkItemById(item.getId(), false);
                showMeetingAttendance();
                break;
            }

            case -22: {
                navigationDrawer.checkItemById(item.getId(), false);
                CommonUtils.openFieldServiceGroups(this);
                break;
            }

            case -21: {
                navigationDrawer.checkItemById(item.getId(), false);
                showStudentProgress();
                break;
            }

            case -20: {
                navigationDrawer.checkItemById(item.getId(), false);
                CommonUtils.openTerritories(this);
                break;
            }

            case -18:
                selectTaskFilter(item, true);
                break;

            case -17:
            case -16:
            case -15:
                selectFieldServiceFilter(item, true);
                break;

            // When the current index is -10, the view first returns to the week stored in
            // midweekTaskPrevious, and then the weekend filter changes.
            case -11: {
                if (getCurrentIndex() == -10) {
                    showWeek(midweekTaskPrevious, 1);
                }

                selectWeekendFilter(item, true);
                break;
            }

            case -10:
            case -9:
                selectWeekendFilter(item, true);
                break;

            case -8:
            case -7:
            case -6:
            case -5:
                selectMeetingFilter(item, true);
                break;

            case -4:
            case -3:
            case -2:
                selectHallFilter(item, true);
                break;

            // Positive ids are persons or groups. The checked drawer position decides which, and
            // it counts as a person when it is at least personsStart and below personsEnd.
            default: {
                int currentPosition = navigationDrawer.getCheckedPosition();

                navigationDrawer.checkItemAtPosition(currentPosition, false);

                if ((layoutState.personsStart <= currentPosition) && (currentPosition < layoutState.personsEnd)) {
                    GroupActivityHelper.showPerson(this, item.getId(), item.getTitle(), 1, 510);
                }
                else {
                    GroupActivityHelper.showGroup(this, item.getId(), item.getTitle(), 1, 510);
                }

                break;
            }
        }
    }

    @Override
    public void onItemClick(Cursor cursor, View view, int position, boolean checked) {
        int index = adapter.getCurrentTab();

        switch (index) {
            case 0: {
                Bundle bundle = CommonUtils.cursorToBundle(cursor);

                if (isHallMode()) {
                    openHallAssignment(bundle);
                }
                else if (WeekUtils.isSpecialWeek(bundle.getLong("_id"))) {
                    if (useWeekView()) {
                        showWeek(new CalendarDate(bundle, "Week"), 1);
                    }
                    else {
                        showWeek(new CalendarDate(bundle, "Week"), 6);
                    }
                }
                else if (useWeekView()) {
                    openWeekAssignments(new CalendarDate(bundle, "Week"));
                }
                else {
                    openMidweekMeeting(bundle);
                }

                break;
            }

            case 1: {
                int modeId = dateList.getId();
                Bundle bundle;

                // For modes -11 and -10 the full weekend assignment is loaded by row id. If none
                // exists, a bundle holding only the row's date is used.
                if ((modeId != -11) && (modeId != -10)) {
                    bundle = CommonUtils.cursorToBundle(cursor);
                }
                else {
                    bundle = GroupActivityHelper.loadWeekendAssignment(cursor.getLong(cursor.getColumnIndex("_id")), this);

                    if (bundle == null) {
                        bundle = new Bundle();

                        new CalendarDate(cursor).writeTo(bundle);
                    }
                }

                openWeekendMeeting(bundle);

                break;
            }

            case 2: {
                openFieldServiceMeeting(CommonUtils.cursorToBundle(cursor));
                break;
            }

            case 3: {
                openTaskAssignment(CommonUtils.cursorToBundle(cursor));
                break;
            }
        }
    }

    @Override
    public void onDataChanged() {
        adapter.reload(false);
    }

    public void onLoadFinished(Loader loader, LayoutState data) {
        if (loader.getId() == 0) {
            layoutState = data;

            DrawerLayout drawerLayout = (DrawerLayout)findViewById(R.id.main_content);

            navigationDrawer.clearItems();

            // The order matters: the old items are cleared, the new list is installed, position 0
            // is unchecked, and then the stored position is selected. "changed" records whether
            // the drawer has been opened since this activity started.
            navigationDrawer.setUp(R.id.navigation_drawer, drawerLayout, data.items);

            navigationDrawer.checkItemAtPosition(0, false);

            navigationDrawer.selectPosition(data.selectedPosition, changed);

            updateCheckedRanges(adapter.getCurrentTab(), false);

            // Filters whose drawer entries are no longer listed are reset, so no saved filter
            // points at a missing id. Without a drawer layout, every filter is reset.
            if (navigationDrawer.getDrawerLayout() == null) {
                resetHallFilter();
                resetMeetingFilter();
                resetWeekendFilter();
                resetFieldServiceFilter();
                resetTaskFilter();
            }
            else {
                if (!navigationDrawer.containsId(-2L) && !navigationDrawer.containsId(-3L) && !navigationDrawer.containsId(-4L)) {
                    resetHallFilter();
                }

                if (!navigationDrawer.containsId(-5L) && !navigationDrawer.containsId(-6L) && !navigationDrawer.containsId(-7L) && !navigationDrawer.containsId(-8L)) {
                    resetMeetingFilter();
                }

                if (!navigationDrawer.containsId(-9L) && !navigationDrawer.containsId(-10L) && !navigationDrawer.containsId(-11L)) {
                    resetWeekendFilter();
                }

                if (!navigationDrawer.containsId(-15L) && !navigationDrawer.containsId(-16L) && !navigationDrawer.containsId(-17L)) {
                    resetFieldServiceFilter();
                }

                if (!navigationDrawer.containsId(-18L)) {
                    resetTaskFilter();
                }
            }

            boolean applyMeeting = false;
            boolean applyWeekend = false;
            boolean applyFieldService = false;
            boolean applyTasks = false;

            // Checked filters are re-applied with their refresh turned off. Each adapter section
            // is then refreshed at most once after the loop. Hall filters count as meeting
            // filters, so they trigger refreshMeetings.
            for (long id : navigationDrawer.getCheckedIds()) {
                switch ((int)id) {
                    case -18:
                        applyTaskFilter(navigationDrawer.getItemById(id), false);

                        applyTasks = true;

                        break;

                    case -17:
                    case -16:
                    case -15:
                        applyFieldServiceFilter(navigationDrawer.getItemById(id), false);

                        applyFieldService = true;

                        break;

                    case -11:
                    case -10:
                    case -9:
                        applyWeekendFilter(navigationDrawer.getItemById(id), false);

                        applyWeekend = true;

                        break;

                    case -8:
                    case -7:
                    case -6:
                    case -5:
                        applyMeetingFilter(navigationDrawer.getItemById(id), false);

                        applyMeeting = true;

                        break;

                    case -4:
                    case -3:
                    case -2:
                        applyHallFilter(navigationDrawer.getItemById(id), false);

                        applyMeeting = true;

                        break;

                    default: {
                        break;
                    }
                }
            }

            if (applyMeeting) {
                adapter.refreshMeetings();
            }

            if (applyWeekend) {
                adapter.refreshWeekend();
            }

            if (applyFieldService) {
                adapter.refreshFieldService();
            }

            if (applyTasks) {
                adapter.refreshTasks();
            }

            if (getResources().getBoolean(2131034130)) {
                ActionBar actionBar = getSupportActionBar();

                if (actionBar != null) {
                    actionBar.z(false);
                    actionBar.D(false);
                }
            }
        }
    }

    /**
     * Only the item list is emptied. The position ranges stay until the next load.
     */
    @Override
    public void onLoaderReset(Loader loader) {
        if (layoutState != null) {
            layoutState.items.clear();
        }
    }

    @Override
    public void onDrawerOpened() {
        // Marks that the drawer has been opened, so later loads reselect with this flag set.
        changed = true;

        if (layoutState != null) {
            navigationDrawer.selectPosition(layoutState.selectedPosition, true);
            navigationDrawer.refresh();
        }
    }

    @Override
    public Loader onCreateLoader(int id, Bundle args) {
        return new ContactsLoader(this, accessSettings);
    }

    @Override
    public void onRefreshRequested() {
        refreshAll();
    }

    /**
     * The person-or-group choice uses the same position range as item selection. Returning false,
     * when nothing could be loaded, leaves the long click unhandled.
     */
    @Override
    public boolean onDrawerItemLongClick(ScheduleMode.ModeState item) {
        int currentPosition = navigationDrawer.getCheckedPosition();

        if ((layoutState.personsStart <= currentPosition) && (currentPosition < layoutState.personsEnd)) {
            Bundle personItem = GroupActivityHelper.loadPerson(item.getId(), this);

            if (personItem != null) {
                GroupActivityHelper.editPerson(this, personItem, 510);

                return true;
            }
        }
        else {
            Bundle groupItem = GroupActivityHelper.loadGroup(item.getId(), this);

            if (groupItem != null) {
                GroupActivityHelper.editGroup(this, groupItem, 510);

                return true;
            }
        }

        return false;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A child that asks for a restart passes its result on, and this activity restarts without
        // running the request-code handling below.
        if (data != null) {
            if (data.getBooleanExtra("RESTART_ACTIVITY", false)) {
                setResult(resultCode, data);

                restartActivity();

                return;
            }
        }

        // Request codes match the starts made here: 510 for person and group screens and 515 for a
        // new midweek meeting. Each reload runs only on RESULT_OK, except 0, 207 and 9243.
        switch (requestCode) {
            default: {
                break;
            }

            case 0: {
                reloadAll(true);

                break;
            }

            case 207: {
                CommonUtils.handleAccountResult(this);

                break;
            }

            case 510: {
                if (resultCode == RESULT_OK) {
                    refreshList();
                }

                break;
            }

            case 515: {
                if (resultCode == RESULT_OK) {
                    reloadMeetings();
                }

                break;
            }

            case 525: {
                if (resultCode == RESULT_OK) {
                    reloadGroups();
                }

                break;
            }

            case 535: {
                if (resultCode == RESULT_OK) {
                    reloadTasks();
                }

                break;
            }

            case 9243: {
                CommonUtils.handleExternalResult(this, resultCode);

                break;
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int index = adapter.getCurrentTab();

        switch (index) {
            case 0: {
                switch (item.getItemId()) {
                    case 11: {
                        if (isHallMode()) {
                            openHallAssignment(contextBundle);
                        }
                        else {
                            openMidweekMeeting(contextBundle);
                        }

                        return true;
                    }

                    case 12:
                        createSpecialEvent(contextBundle);
                        return true;

                    case 13:
                        showClearDialog();
                        return true;

                    case 15:
                        AssignmentDetailSave.start(this, contextBundle);
                        return true;

                    case 16:
                        handleMenuAction(item.getItemId());
                        return true;

                    // Any other id, including the negated person ids, goes to the person handler
                    // and is reported as handled.
                    default:
                        handlePersonMenuItem(item);
                        return true;
                }
            }

            case 1: {
                switch (item.getItemId()) {
                    case 11: {
                        openWeekendMeeting(contextBundle);
                        return true;
                    }

                    case 15: {
                        WeekendAssignmentDetailSave.start(this, contextBundle);
                        return true;
                    }

                    default:
                        handlePersonMenuItem(item);
                        return true;
                }
            }

            case 2: {
                if (item.getItemId() == 11) {
                    openFieldServiceMeeting(contextBundle);
                    return true;
                }

                handlePersonMenuItem(item);
                return true;
            }

            case 3: {
                if (item.getItemId() == 11) {
                    openTaskAssignment(contextBundle);
                    return true;
                }

                handlePersonMenuItem(item);
                return true;
            }
        }

        // This is reached only for a tab outside 0 to 3.
        return false;
    }
}
