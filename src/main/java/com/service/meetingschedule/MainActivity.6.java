package com.service.meetingschedule;

import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.viewpager.widget.ViewPager;

import actions.ActionHelper;
import analytics.AnalyticsTracker;
import com.apache.fab.FloatingActionButton;
import com.service.common.CommonUtils;
import com.service.common.DateHelper;
import com.service.common.NavigationDrawerFragment;
import com.service.common.preferences.ImportPreferenceBase;
import com.service.common.security.SecureActivity;
import com.service.meetingschedule.preferences.GeneralPreference;
import com.service.meetingschedule.preferences.ImportPreference;
import com.service.meetingschedule.preferences.LocalCongregationPreference;
import java.util.List;
import schedule.ContextHelper;
import schedule.PagerAdapterBase;
import schedule.ScheduleDialog;
import schedule.ScheduleMode;
import schedule.SectionList;
import util.ErrorLogger;
import util.StringUtils;

public class MainActivity extends SecureActivity implements
        NavigationDrawerFragment.Callbacks, LoaderManager.LoaderCallbacks, ActionHelper.Listener,
        ScheduleDialog.Listener, CommonUtils.ContextMenuListener {

    /**
     * Holds the result of one load. It is passed to applyState in onLoadFinished.
     */
    public static class LayoutState {
        List entries;
        int midweekStart;
        int hallOffset;
        int firstPosition;
        int fourthFlag;
        int fourthId;
        int fourthCount;
        int fieldServiceCount;
        int hallCount;
        int monthEnd;
        int monthStart;
        int extraStart;
        int extraEnd;
        int approvedEnd;
        int approvedStart;
        int groupStart;
        int hallsHeader;
        int chairmanEnd;
        int chairmanStart;
        int participantStart;
        int drawerPosition;
    }

    private DrawerLayout mDrawerLayout;
    private View content;
    private LoaderManager.LoaderCallbacks loaderCallbacks;
    private LayoutState layoutState;

    private ScheduleMode.ModeState midweekMode, hallMode, weekendMode, fieldServiceMode, attendantMode;

    private DateHelper.CalendarDate weeklyDate, monthDate, bimonthlyDate;
    private DateHelper.CalendarDate quarterlyDate, biannualDate, yearDate;
    private GroupActivityHelper.PrivilegeFlags privileges;
    private List importItems;
    private SchedulePagerAdapter adapter;
    private SectionList sectionAdapter;
    private AnalyticsTracker tracker;
    private NavigationDrawerFragment navigationDrawer;

    protected FloatingActionButton fab;
    private MenuItem addMenuItem, editMenuItem, groupByMenuItem,
            exportMenuItem, exportSettingsMenuItem, printMenuItem, importMenuItem, reloadMenuItem,
            filterMenuItem, optionMenuItem, shareMenuItem, helpMenuItem,
            exportAllMenuItem, removeAllMenuItem;
    private MenuItem defaultSortMenuItem, sortMenuItem;
    private Bundle contextBundle;
    private Boolean sortAscending = Boolean.TRUE;
    /**
     * The starting value 6 is the id of the default sort item built in onCreateOptionsMenu.
     */
    private int sortMenuId = 6;
    private boolean groupBy = false;
    private final StateLoader stateLoader = new StateLoader();
    private boolean dataChanged = false;
    private int lastMenuId = -1;
    private int lastPosition = -1;

    /**
     * Called when the activity is first created.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        SharedPreferences preferences;

        super.onCreate(savedInstanceState);

        preferences = this.getMeetingPreferences();

        loadSettings(preferences);

        // Pages shown: midweek (0), weekend (1), field service (2), attendants (3)
        boolean showMidweek = privileges.service;
        boolean showWeekend = privileges.archive || privileges.territory;
        boolean showFieldService = privileges.publicTalk;
        boolean showAttendants = privileges.archive;

        // pageCount has to use the same four conditions as the addPage calls at 203-212. It is
        // what limits the restored tab index further down.
        int pageCount = showMidweek ? 1 : 0;
        if (showWeekend)
            pageCount++;

        if (showFieldService)
            pageCount++;

        if (showAttendants)
            pageCount++;

        CommonUtils.setupActivity(this, R.layout.list_content, 2131755605, true);

        // The reminder check runs only when neither restoring saved state nor opening a section
        // from another app succeeds.
        if (!restoreInstanceState(savedInstanceState) &&
                !CommonUtils.tryOpenSection(this, savedInstanceState, false,
                        CommonUtils.APP.ServiceReports, CommonUtils.APP.Territory,
                        CommonUtils.APP.Secretary, CommonUtils.APP.Toolmaps, CommonUtils.APP.WaterMeter)) {

            shouldShowReminder();

        }

        // On a fresh start there is no bundle, so the dates and states are set up from scratch
        // instead.
        if (savedInstanceState != null) {
            weeklyDate = new DateHelper.CalendarDate(savedInstanceState, "Weekly");
            monthDate = new DateHelper.CalendarDate(savedInstanceState, "Month");
            bimonthlyDate = new DateHelper.CalendarDate(savedInstanceState, "Bimonthly");
            quarterlyDate = new DateHelper.CalendarDate(savedInstanceState, "Quartely");
            biannualDate =
                    new DateHelper.CalendarDate(savedInstanceState, "Bianual");
            yearDate = new DateHelper.CalendarDate(savedInstanceState, "Year");

            lastMenuId = savedInstanceState.getInt("lastIdMenu");

            lastPosition = savedInstanceState.getInt("lastPosition");

            stateLoader.restoreState(savedInstanceState);

            AssignmentDetailSave.restoreSendState(savedInstanceState);

        } else
            this.initializeStates();

        fab = (FloatingActionButton) super.findViewById(R.id.timelocal_fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MainActivity.refreshMainView(MainActivity.this);
            }
        });

        // Each mode is first built with its default id and title, then rebuilt from preferences
        // under its own key, using the first object as the fallback.
        weekendMode = new ScheduleMode.ModeState(-9, this.getString(R.string.title_meeting_activity));
        weekendMode = new ScheduleMode.ModeState(preferences, "Weekend", weekendMode);
        weekendMode.setOptions(-9, -10, -11);

        fieldServiceMode = new ScheduleMode.ModeState(-15, this.getString(R.string.title_meeting_activity));
        fieldServiceMode = new ScheduleMode.ModeState(preferences, "FieldService", fieldServiceMode);
        fieldServiceMode.setOptions(-15, -16, -17);

        attendantMode = new ScheduleMode.ModeState(-18, this.getString(R.string.title_meeting_activity));

        midweekMode = new ScheduleMode.ModeState(-2, this.getString(R.string.title_meeting_activity));
        midweekMode = new ScheduleMode.ModeState(preferences, "Midweek", midweekMode);
        midweekMode.setOptions(-2, -3, -4);

        hallMode = new ScheduleMode.ModeState(-5, this.getString(R.string.hall));
        hallMode = new ScheduleMode.ModeState(preferences, hallMode);

        // One hall gives three options, two halls give four. Any other count, including 0, leaves
        // only -5.
        int count = LocalCongregationPreference.getHalls(this);
        switch (count) {
            case 1:
                hallMode.setOptions(-5, -6, -7);
                break;
            case 2:
                hallMode.setOptions(-5, -6, -7, -8);
                break;
            default:
                hallMode.setOptions(-5);
                break;
        }

        // Without the archive privilege, the weekend mode loaded from preferences is thrown away
        // and replaced by a fixed mode at -10 with no options. This has to run after the
        // preference load at 166-168 and before 201, because the adapter takes the mode object it
        // is given there.
        if (!this.privileges.archive && weekendMode.getValue() != -10)
            weekendMode = new ScheduleMode.ModeState(-10, this.getString(R.string.toolbar_filter_archive));

        final ViewPager mViewPager = (ViewPager) findViewById(R.id.pager);

        adapter = new SchedulePagerAdapter(this, mViewPager, midweekMode, hallMode, weekendMode, fieldServiceMode, attendantMode);

        if (showMidweek)
            adapter.addPage(getPairedItemLabel(midweekMode, hallMode), 0);

        if (showWeekend)
            adapter.addPage(this.getStatusLabel(weekendMode), 1);

        if (showFieldService)
            adapter.addPage(this.getItemLabel(fieldServiceMode), 2);

        if (showAttendants)
            adapter.addPage(this.getFallbackLabel(attendantMode), 3);

        sectionAdapter = new SectionList(this, adapter, 1L, "meeting");
        sectionAdapter.setListener(new SectionList.Listener() {
            @Override
            public void onSectionChanged(int position, long id, boolean close) {

                // When section -10 is chosen while the weekend mode is on -11, the drawer is
                // forced to the -10 entry and its state is applied before anything else runs.
                if (id == -10L && getWeekendMode(MainActivity.this).getValue() == -11) {
                    getNavigationFragment(MainActivity.this).setItemChecked(-10L, true);
                    applyBoundState(MainActivity.this, getNavigationFragment(MainActivity.this).
                            findState(-10L), close);
                }

                if (!close) {
                    applyIndex(MainActivity.this, (int) id);

                    // Refresh the pages other than the current one
                    switch (getTaskAdapter(MainActivity.this).getCurrentPage()) {
                        case 0:
                            getSectionAdapter(MainActivity.this).refreshSection(1, id);
                            getSectionAdapter(MainActivity.this).refreshSection(2, id);
                            getSectionAdapter(MainActivity.this).refreshSection(3, id);
                            break;
                        case 1:
                            getSectionAdapter(MainActivity.this).refreshSection(0, id);
                            getSectionAdapter(MainActivity.this).refreshSection(2, id);
                            getSectionAdapter(MainActivity.this).refreshSection(3, id);
                            break;
                        case 2:
                            getSectionAdapter(MainActivity.this).refreshSection(1, id);
                            getSectionAdapter(MainActivity.this).refreshSection(0, id);
                            getSectionAdapter(MainActivity.this).refreshSection(3, id);
                            break;
                        case 3:
                            getSectionAdapter(MainActivity.this).refreshSection(1, id);
                            getSectionAdapter(MainActivity.this).refreshSection(0, id);
                            getSectionAdapter(MainActivity.this).refreshSection(2, id);
                            break;
                    }

                }

                // Add and edit are hidden only for section -10. Every other section shows them
                // again.
                getAddMenuItem(MainActivity.this).setVisible(id != -10L);
                getEditMenuItem(MainActivity.this).setVisible(id != -10L);

            }
        });

        sortMenuId = preferences.getInt("IdMenuSort", sortMenuId);
        sortAscending = preferences.getBoolean("sortASC", sortAscending);
        groupBy = preferences.getBoolean("GroupBy", groupBy);

        int page = 0;
        // The saved tab is only read when more than one page is shown. The next check resets it to
        // 0 when it points past the pages that exist. For example, with only midweek and
        // attendants shown, pageCount is 2, so a saved LastTab of 3 becomes 0.
        if (pageCount > 1)
            page = preferences.getInt("LastTab", 0);
        if (pageCount <= page)
            page = 0;

        // The selected id, date, sort order and grouping must be on the adapter before selectPage.
        // Otherwise the first page is shown without them.
        adapter.selectedId = (int) sectionAdapter.getSectionId(page);
        adapter.selectedDate = this.getOptionForType(adapter.selectedId);
        adapter.sortAscending = sortAscending;
        SchedulePagerAdapter.setGroupBy(adapter, groupBy);

        adapter.selectPage(page, true);
        this.updateFabVisibility(adapter.getCurrentPage());

        this.setupNavigation();

        adapter.setPageChangeListener(new PagerAdapterBase.PageListener() {
            @Override
            public void onPageSelected(int pos1, int pos2, boolean just_delete, boolean tmp) {

                // The page listener applies the tab first, then the period, flag and option, all
                // for the newly selected page pos2.
                MainActivity.selectTab(MainActivity.this, pos2);

                MainActivity.applyPeriod(MainActivity.this, pos2);

                MainActivity.applyFlag(MainActivity.this, pos2, true);

                MainActivity.applyOption(MainActivity.this, pos2);

            }
        });

        navigationDrawer = (NavigationDrawerFragment) this.getSupportFragmentManager()
                .findFragmentById(R.id.scrollPanel);
        // The drawer fragment may be missing from the layout, so it is synced only when present.
        if (navigationDrawer != null)
            navigationDrawer.syncState();

        this.showSortDialog(adapter.selectedId);

        // The loader is started last, after the adapter, sections and navigation exist.
        // onLoadFinished receives its result as a LayoutState.
        this.loaderCallbacks = this;
        this.initLoader(0, null, this);

    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        this.getMenuInflater().inflate(R.menu.menu_meeting, menu);

        this.addMenuItem = menu.findItem(R.id.menuAdd);
        this.editMenuItem = menu.findItem(R.id.menuEdit);

        this.groupByMenuItem = menu.findItem(R.id.menuGroupBy);
        this.groupByMenuItem.setChecked(groupBy);

        this.exportMenuItem = menu.findItem(R.id.menuExport);
        this.exportSettingsMenuItem = menu.findItem(R.id.menuExportSettings);
        this.printMenuItem = menu.findItem(R.id.menu_print);

        this.importMenuItem = menu.findItem(R.id.menu_import);
        this.reloadMenuItem = menu.findItem(R.id.menuServiceProgramReload);
        this.filterMenuItem = menu.findItem(R.id.menuFilter);
        this.optionMenuItem = menu.findItem(R.id.menu_option_p);
        this.shareMenuItem = menu.findItem(R.id.menu_share);
        this.helpMenuItem = menu.findItem(R.id.menu_help);
        this.exportAllMenuItem = menu.findItem(R.id.menuExportAll);
        this.removeAllMenuItem = menu.findItem(R.id.menuRemoveAll);

        String caption = StringUtils.formatTitle(this, R.string.title_meeting_activity, R.string.local_dnd_start);
        shareMenuItem.setTitle(caption);
        helpMenuItem.setTitle(caption);

        caption = StringUtils.formatTitle(this, R.string.title_meeting_activity, R.string.title_duplicate);
        exportAllMenuItem.setTitle(caption);
        removeAllMenuItem.setTitle(caption);

        // This count covers service, archive and publicTalk only. Territory is left out here, even
        // though it makes the weekend page visible. With fewer than two of the three, the per-page
        // filter items are hidden.
        int r = privileges.service ? 1 : 0;
        if (privileges.archive)
            r++;
        if (privileges.publicTalk)
            r++;

        if (r < 2) {
            menu.findItem(R.id.menuFilterForPage).setVisible(false);
            menu.findItem(R.id.menuClearFilter).setVisible(false);
        } else {
            caption = StringUtils.formatTitle(this, R.string.title_meeting_activity, R.string.title_meeting_series);
            menu.findItem(R.id.menuFilterForPage).setTitle(caption);
            menu.findItem(R.id.menuClearFilter).setTitle(caption);
        }

        this.sortMenuItem = menu.findItem(R.id.submenu_sort);

        // The default sort item uses id 6. That matches both the starting value of sortMenuId and
        // the case 6 in onOptionsItemSelected. It is also the fallback when the stored id is not
        // found in the submenu.
        this.defaultSortMenuItem = this.sortMenuItem.getSubMenu().add(0,
                6, 2, R.string.all_groups);
        this.defaultSortMenuItem.setCheckable(true);

        MenuItem tmp_menu = this.sortMenuItem.getSubMenu()
                .findItem(sortMenuId);

        this.selectMenuItem(tmp_menu != null ? tmp_menu : this.defaultSortMenuItem);

        this.updateMenuVisibility(adapter.getCurrentPage());

        return super.onCreateOptionsMenu(menu);

    }

    @Override
    public void onDestroy() {

        // The loader is destroyed before the adapters are cleared and released, so no result
        // arrives for them afterwards.
        this.destroyLoader(0);

        if (sectionAdapter != null)
            sectionAdapter.clear();

        if (adapter != null)
            adapter.release();

        super.onDestroy();

    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {

        // Back is only taken over when the state loader reports a change. A stored value of -1
        // means there is no drawer position to restore for that slot. Returning true consumes the
        // key, so the activity stays open.
        if (keyCode == KeyEvent.KEYCODE_BACK && this.stateLoader.lastChanged) {

            // The old option is read before resetAndSelect, which is handed the date for that old
            // option.
            int old_filter = this.stateLoader.option, i;

            if (this.stateLoader.midweek != -1) {
                i = navigationDrawer.mapPosition(this.stateLoader.midweek);
                this.selectSecondaryItem(i);
            }

            if (this.stateLoader.hall != -1) {
                i = navigationDrawer.mapPosition(this.stateLoader.hall);
                this.selectDrawerItem(i);
            }

            stateLoader.resetAndSelect(sectionAdapter, this.getOptionForType(old_filter));

            return true;

        } else if (keyCode == KeyEvent.KEYCODE_BACK)
            this.saveLastTab();

        return super.onKeyUp(keyCode, event);

    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // The base class gets the first chance to handle every menu item.
        if (super.onOptionsItemSelected(item))
            return true;

        switch (item.getItemId()) {
            case 6:
            case 7:
                onSortOptionSelected(item);
                return true;
            // Home only finishes the activity when the drawer is closed. Otherwise it falls
            // through and returns false.
            case android.R.id.home:
                if (!navigationDrawer.isDrawerOpen()) {
                    this.saveLastTab();
                    this.finish();
                }
                break;
            case 2131296568:
                openPreferences();
                return true;
            case 2131296569:
                onMenuShare();
                return true;
            case 2131296570:
                showForDate(DateHelper.now());
                return true;
            case R.id.menuFilter:
            case 2131296574:
            case 2131296581:
            case R.id.menuExportAll:
            case R.id.menu_share:
            case R.id.menu_import:
            case 2131296589:
            case R.id.menuClearFilter:
            case R.id.menu_option_p:
            case 2131296606:
            case 2131296613:
            case R.id.menuRemoveAll:
            case R.id.menu_help:
            case R.id.menuServiceProgramReload:
            case 2131296621:
            case R.id.menuFilterForPage:
                setPendingActionAndRun(item.getItemId());
                return true;
            case R.id.menuGroupBy:
                toggleGroupBy(item);
                return true;
            case R.id.menuAdd:
                onMenuAdd();
                return true;
            case R.id.menuEdit:
                onMenuEdit();
                return true;
            case R.id.menu_print:
                onMenuPrint();
                return true;
            case R.id.menuExportSettings:
                onMenuExportSettings();
                return true;
            case R.id.menuExport:
                GroupActivityHelper.startExport(this, 515);
                return true;
            default:
                break;
        }
        return false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // If the permission is granted, 21, 2874, 8501 and 8502 each continue their action. If it
        // is denied, only 8502 still runs the pending action, and 1928 turns off the public talk
        // reminder. A denied 8501 does nothing.
        if (CommonUtils.handlePermissionResult(this, requestCode, grantResults))
            switch (requestCode) {
                case 21:
                    restartListLoader();
                    return;
                case 2874:
                    ImportPreferenceBase.ConfirmDialogImport(this, importItems,
                            getIntentTarget(), ImportPreference.GetImportListenerBase(this));
                    return;
                case 8501:
                case 8502:
                    dispatchPendingAction();
                    return;
            }
        else
            switch (requestCode) {
                case 8502:
                    dispatchPendingAction();
                    return;
                case 1928:
                    GeneralPreference.DisabledPublicTalkReminder(this);
                    return;
            }
    }

    @Override
    public void onResume() {
        super.onResume();
        CommonUtils.refreshStatus(this);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {

        // Every key written here must match the key read in onCreate letter for letter, or that
        // date is not restored. The import list is only saved when it is not null.
        super.onSaveInstanceState(outState);

        if (this.weeklyDate != null)
            this.weeklyDate.saveTo(outState, "Weekly");
        if (this.monthDate != null)
            this.monthDate.saveTo(outState, "Month");
        if (this.bimonthlyDate != null)
            this.bimonthlyDate.saveTo(outState, "Bimonthly");
        if (this.quarterlyDate != null)
            this.quarterlyDate.saveTo(outState, "Quartely");
        if (this.biannualDate != null)
            this.biannualDate.saveTo(outState, "Bianual");
        if (this.yearDate != null)
            this.yearDate.saveTo(outState, "Year");
        if (this.importItems != null)
            ImportPreferenceBase.SaveInstanceState(outState, this.importItems);

        this.stateLoader.saveState(outState);

        outState.putInt("lastIdMenu", lastMenuId);
        outState.putInt("lastPosition", lastPosition);

        AssignmentDetailSave.saveSendState(outState);

        // The last tab is also saved here, not only when the user leaves with back or home.
        this.saveLastTab();
    }

    @Override
    public void onCreateListContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {

        try {
            int i;
            long id;

            // The position is stored before the page switch so that the item chosen from this menu
            // can use it later, even when the menu turns out empty.
            this.lastPosition = ((AdapterView.AdapterContextMenuInfo) menuInfo).position;

            switch (adapter.getCurrentPage()) {
                case 0: {

                    // Header rows get no context menu.
                    if (ContextHelper.isHeader(menuInfo))
                        return;

                    if (isMidweekView()) {
                        this.contextBundle = this.adapter.getStateBundle(this.lastPosition);

                        // A row with no state bundle gets no menu.
                        if (this.contextBundle == null)
                            return;

                        DateHelper.CalendarDate d = new DateHelper.CalendarDate(this.contextBundle, "Week");

                        menu.setHeaderTitle(d.getTitle(this));

                        i = this.contextBundle.getInt("WeekType");

                        // The edit entry is offered only when the database says this week type and
                        // date can be edited.
                        if (MeetingDatabase.isEditableWeek(i, d))
                            menu.add(0, 11, 0, this.getString(
                                    R.string.menu_edit,
                                    this.getString(R.string.title_meeting_activity)
                                            .toLowerCase()));

                        addContextMenuItem(menu, contextBundle,
                                "idChairmanLAMM", "ChairmanLAMMName",
                                "ChairmanLAMMFavorite");
                        addContextMenuItem(menu, contextBundle, "idPrayerO",
                                "PrayerName_O", "PrayerFavorite_O");
                        addContextMenuItem(menu, contextBundle,
                                "idTreasures", "TreasuresName",
                                "TreasuresFavorite");
                        addContextMenuItem(menu, contextBundle, "idGems",
                                "GemsName", "GemsFavorite");
                        addContextMenuItem(menu, contextBundle, "idCounselor1",
                                "Counselor1Name", "Counselor1Favorite");
                        addContextMenuItem(menu, contextBundle,
                                "idCounselor2", "Counselor2Name",
                                "Counselor2Favorite");
                        addContextMenuItem(menu, contextBundle, "idLiving1",
                                "Living1Name", "Living1Favorite");
                        addContextMenuItem(menu, contextBundle,
                                "idLiving2", "Living2Name",
                                "Living2Favorite");
                        addContextMenuItem(menu, contextBundle, "idLiving3",
                                "Living3Name", "Living3Favorite");
                        addContextMenuItem(menu, contextBundle,
                                "idCongregationBS", "CongregationBSName",
                                "CongregationBSFavorite");
                        addContextMenuItem(menu, contextBundle, "idReaderBS",
                                "ReaderBSName", "ReaderBSFavorite");
                        addContextMenuItem(menu, contextBundle,
                                "idPrayerC", "PrayerName_C",
                                "PrayerFavorite_C");

                        // Person and event menu items use the negative of their database id as the
                        // item id. This keeps them apart from the positive command ids 11, 13, 15
                        // and 16. The event item goes in group 2 with order 3.
                        if (i > 0)
                            menu.add(
                                    2,
                                    (int) -this.contextBundle
                                            .getLong("idSpecialEvent"),
                                    3, AssignmentLabels.weekTypeName(this, i));

                    } else if (isStudentsView()) {
                        this.contextBundle = this.adapter.getStateBundle(this.lastPosition);

                        if (this.contextBundle == null)
                            return;

                        DateHelper.CalendarDate d = new DateHelper.CalendarDate(this.contextBundle, "Week");

                        int hall = this.contextBundle.getInt("Hall");

                        menu.setHeaderTitle(d.getTitle(this));

                        menu.add(0, 16, 0, this.getString(R.string.time_re_string));

                        Cursor mCursor = null;

                        MeetingDatabase mDbHelper2 = new MeetingDatabase(this,
                                true);

                        try {
                            mDbHelper2.open();

                            mCursor = mDbHelper2.queryWeek(d, hall);

                            if (mCursor != null && mCursor.moveToFirst()) {

                                int column = mCursor
                                        .getColumnIndex("idStudent"), column2 = mCursor
                                        .getColumnIndex("StudentName"), column3 = mCursor
                                        .getColumnIndex("StudentFavorite"), column4 = mCursor
                                        .getColumnIndex("idAssistant"), column5 = mCursor
                                        .getColumnIndex("AssistantName"), column6 = mCursor
                                        .getColumnIndex("AssistantFavorite");

                                do {

                                    // The favorite value is passed as the group id, and the
                                    // negated student or assistant id as the item id. Rows with a
                                    // null id add no item.
                                    if (!mCursor.isNull(column))
                                        menu.add(mCursor.getInt(column3), -mCursor.getInt(column),
                                                0, mCursor.getString(column2));

                                    if (!mCursor.isNull(column4))
                                        menu.add(mCursor.getInt(column6), -mCursor.getInt(column4),
                                                0, mCursor.getString(column5));

                                } while (mCursor.moveToNext());

                            }

                        } catch (Exception e) {
                            ErrorLogger.log(e, this);
                        } finally {
                            // The cursor and the database are always closed. A query error is only
                            // logged, so item 13 is still added after this block.
                            if (mCursor != null)
                                mCursor.close();

                            mDbHelper2.close();
                        }

                        menu.add(0, 13, 0, this.getString(R.string.time_select_string, this.getString(R.string.choose_student_title)));

                    } else
                        this.contextBundle = createDefaultContextMenu(this, menu,
                                menuInfo, 0L);
                    break;
                }
                case 1: {

                    this.contextBundle = this.adapter.getStateBundle(this.lastPosition);

                    if (this.contextBundle == null)
                        return;

                    DateHelper.CalendarDate d1 = new DateHelper.CalendarDate(this.contextBundle);

                    menu.setHeaderTitle(d1.getTitle(this));

                    menu.add(0, 11, 0, this.getString(R.string.menu_edit,
                            this.getString(R.string.title_publication)
                                    .toLowerCase()));

                    menu.add(0, 15, 0, this.getString(R.string.menu_select_talk));

                    id = this.contextBundle.getLong("idTalk");

                    if (id != 0L) {
                        // Here the group id is the negative talk number, and the title shows that
                        // number formatted.
                        setItemDescription(menu.add(-this.contextBundle.getInt("Number"),
                                (int) -id, 0, StringUtils.format(this.getString(R.string.format_talk),
                                        String.valueOf(this.contextBundle.getInt("Number")))),
                                this.contextBundle.getString("Title"));
                    }

                    addContextMenuItemWithLevel(menu, contextBundle, "idStudent",
                            "StudentName", "StudentFavorite", 1);
                    addContextMenuItemWithLevel(menu, contextBundle,
                            "idSymposium", "SymposiumName",
                            "SymposiumFavorite", 1);
                    addContextMenuItem(menu, contextBundle,
                            "idChairman", "ChairmanName",
                            "ChairmanFavorite");
                    addContextMenuItem(menu, contextBundle, "idReader",
                            "ReaderName", "ReaderFavorite");
                    addContextMenuItem(menu, contextBundle, "idPrayerC",
                            "PrayerName_C", "PrayerFavorite_C");

                    i = contextBundle.getInt("WeekType");

                    if (i > 0)
                        menu.add(2, (int) -contextBundle.getLong("idSpecialEvent"), 3,
                                AssignmentLabels.weekTypeName(this, i));

                    break;
                }
                case 2: {

                    contextBundle = adapter.getStateBundle(lastPosition);

                    if (contextBundle == null)
                        return;

                    DateHelper.CalendarDate d2 = new DateHelper.CalendarDate(contextBundle);

                    menu.setHeaderTitle(d2.getTitle(this));

                    menu.add(0, 11, 0,
                            this.getString(R.string.menu_edit,
                                    this.getString(R.string.title_speaker)
                                            .toLowerCase()));

                    // An id of 0 means no conductor is assigned, so no item is added.
                    id = contextBundle.getLong("idConductor");
                    if (id != 0L)
                        menu.add(contextBundle.getInt("ConductorFavorite"), (int) -id, 0,
                                contextBundle.getString("ConductorName"));

                    GroupActivityHelper.addAttendantItems(this, menu, contextBundle.getString("PublisherListIds"));

                    break;
                }
                case 3: {

                    contextBundle = adapter.getStateBundle(lastPosition);

                    if (contextBundle == null)
                        return;

                    DateHelper.CalendarDate d3 = new DateHelper.CalendarDate(contextBundle);

                    menu.setHeaderTitle(d3.getTitle(this));

                    i = contextBundle.getInt("WeekType");

                    // Edit and attendant entries appear only for weeks that are not empty. The
                    // special event entry depends only on a positive week type.
                    if (!MeetingDatabase.isEmptyWeek(i)) {
                        menu.add(0, 11, 0, this.getString(R.string.menu_edit,
                                this.getString(R.string.group_mate)
                                        .toLowerCase()));
                        GroupActivityHelper.addAttendantItems(this, menu, contextBundle.getString("AttendantListIds"));
                    }

                    if (i > 0) {
                        // Order 100 places the event entry after the other items.
                        menu.add(2, (int) -contextBundle.getLong("idSpecialEvent"),
                                100,
                                AssignmentLabels.weekTypeName(this, i));
                    }

                    break;
                }

            }

        } catch (Exception e) {
            ErrorLogger.log(e, this);
        }

    }

    @Override
    public void onLoadFinished(Loader loader, Object data) {
        applyState(loader, (LayoutState) data);
    }

}
