/*
 * Drives a tabbed list screen over records with fields such as FullName, Email and PhoneMobile. It
 * shows up to five pages, chosen in onCreate from feature flags and intent extras, plus a
 * navigation drawer of numeric ids and a second section list of filters. onCreate builds
 * StudentPagerAdapter, the drawer and the filter lists, then starts loader 173, whose service
 * groups and tasks applyLoadResult appends to the drawer. Menu, drawer, header and context-menu
 * events resolve the current tab through pagerAdapter and reach that tab's fragment; settings for
 * pages without a fragment are kept in the adapter and marked dirty until the page is created or
 * restored. Multi-selection gathers checked ids for messages, exports or database flag updates,
 * and an app-file send reports progress through a dialog or an ongoing notification tracked by
 * appfileStatus.
 */
package com.service.meetingschedule;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.viewpager.widget.ViewPager;

import com.getbase.floatingactionbutton.FloatingActionButton;
import com.service.common.CommonUtils;
import com.service.common.MeetingDates.CalendarDate;
import com.service.common.NavigationDrawerFragment;
import com.service.meetingschedule.preferences.CongregationTasksPreference;
import com.service.meetingschedule.preferences.LocalCongregationPreference;

import base.BaseListActivity;
import lists.BaseListFragment;
import base.DataLoader.BaseLoader;
import export.ExportFileHelper.ExportCallback;
import notification.NotificationHelper;
import utils.ErrorLogger;
import utils.StringUtils;
import schedule.SectionList;
import com.service.meetingschedule.SendOptionAdapter;
import com.service.meetingschedule.SendOptionAdapter.SendOption;
import ui.FragmentTabsAdapter.TabPagerAdapter;

import java.util.ArrayList;
import java.util.List;

import androidx.core.view.MenuItemCompat;

/**
 * Implements the drawer, loader, list, detail and AppFileFragment listener callbacks itself, so
 * all those events arrive here and are mostly routed by the tab type that pagerAdapter reports as
 * current.
 */
public class StudentListActivity extends BaseListActivity implements NavigationDrawerFragment.Callbacks,
        LoaderManager.LoaderCallbacks, CommonUtils.ListCallbacks, CommonUtils.DetailCallbacks,
        AppFileFragment.Listener {
    private MenuItem addMenu;

    private MenuItem groupByItem;

    /**
     * These menu item fields stay null until setupOptionsMenu runs from onCreateOptionsMenu, so
     * code that can run earlier, such as updateMenuVisibility called from the tab listener, checks
     * each one for null first.
     */
    private MenuItem sortMenu = null;
    private MenuItem sortAbsencesMenu = null;
    private MenuItem sortByNameItem;
    private MenuItem sortByAgeItem;
    private MenuItem sortByGroupItem;
    private MenuItem sortByRoleItem;
    private MenuItem sortByPositionItem;
    private MenuItem sortAbsencesByNameItem;
    private MenuItem sortAbsencesByDateItem;
    private MenuItem sortAbsencesByReasonItem;

    /**
     * Added to the same sort submenu as the five items above, with ids 12, 13, 21 and 22;
     * checkSortItem clears check and icon on all nine before marking the chosen one.
     */
    private MenuItem sortByDateItem;
    private MenuItem sortByStatusItem;
    private MenuItem sortByTypeItem;
    private MenuItem sortByLastItem;

    /**
     * Found by id in setupOptionsMenu; on tab 3, unless pickMode is set, updateMenuVisibility
     * disables selection and hides share and export while it shows addMenu and removeMenu.
     */
    private MenuItem selectItem, shareMenu, exportMenu, removeMenu;

    /**
     * Comma-separated ids of the checked rows, taken by showSelectionDialog before any send,
     * export or flag action and read by sendSms, sendEmails, runExportAction and the database
     * updates; it is saved and restored so a pending action can be replayed after recreation.
     */
    private String selectedIds;
    /**
     * Result for the caller; refreshAfterChange raises it to RESULT_OK after a data change without
     * a detail pane, and onRestoreInstanceState sets it again so a recreated screen keeps
     * reporting the change.
     */
    private int resultCode = RESULT_CANCELED;
    /**
     * lastMenuId holds the most recent action id, a menu item id or a send-option id, so
     * retryPendingAction can run it again after a permission result. appfileStatus is 0 when no
     * app-file send runs, 1 while the progress dialog shows and 2 once progress moved to a
     * notification.
     */
    private int lastMenuId = -1, appfileStatus = 0;
    private String lastTitle;
    /**
     * Mode flags read from intent extras in onCreate; they decide which tabs exist, which sort id
     * and drawer header are used, and which preferences file getPreferencesName picks.
     */
    private boolean selectToShare = false;
    private boolean selectToS89 = false;
    private boolean selectToOther = false;
    private boolean selectToPublisher = false;
    private boolean selectToArrangement = false;
    private boolean selectToAssignments = false;
    private boolean selectToExcluded = false;
    /**
     * useSavedItem turns false when the intent carries a nonzero Option, which stops both saving
     * and restoring IdItem and makes the drawer start hidden. groupBy is read from the GroupBy
     * preference and flipped by toggleGroupBy.
     */
    private boolean useSavedItem = true, groupBy = true;
    StudentPagerAdapter pagerAdapter;
    // Forwards the search text typed in the action bar to the current page
    private final BaseListActivity.SearchCallback searchCallback = new BaseListActivity.SearchCallback() {
        @Override
        public void onSearch(String text) {
            pagerAdapter.applySearch(text);
        }
    };
    /**
     * Filter lists built by initFilterLists; updateNavigationItems hands one of them to
     * groupAdapter for the current tab.
     */
    private List allItems = null, firstTabItems = null, secondTabItems = null;
    private NavigationDrawerFragment navigationFragment;
    /**
     * Non-null only after openDetailFragment created the side pane; context-menu, activity-result
     * and list-check events are offered to it first, and setResultIfNeeded stays silent while it
     * exists.
     */
    private StudentDetailActivity.StudentDetailPager detailFragment = null;
    /**
     * One-step undo records for the last header click: pendingStatus restores the section-list
     * filter and pendingGroup the drawer item when Back is released. The key prefixes keep their
     * saved entries apart, as lastChanged and group_lastChanged.
     */
    private PendingChange pendingStatus = new PendingChange();
    private PendingChange pendingGroup = new PendingChange("group_");
    /**
     * Defaults before modes and preferences apply: the main sort starts ascending on item 11 and
     * the second sort descending on id 6. The S89, Other and Publisher modes replace sortMenuId
     * with 5, 7 or 8 and then skip the saved preference.
     */
    private Boolean sortAscending = Boolean.TRUE, sortAbsencesAscending = Boolean.FALSE;
    private int sortMenuId = 11, sortAbsencesMenuId = 6;

    /**
     * Set only by showAppfileNotification and cleared by onSendFinished, so onProgress touches the
     * notification only while a send runs in notification mode.
     */
    private NotificationManager notificationManager;
    private NotificationHelper.Builder notificationBuilder;
    /**
     * Created by showProgressDialog when a send starts or when status 1 is restored;
     * onSendFinished and onDestroy dismiss it and set it to null.
     */
    private ProgressDialog progressDialog;
    private SectionList groupAdapter;
    /**
     * Feature switches read once in onCreate; they pick the default tabs, which drawer sections
     * are built, whether loader 173 loads groups or tasks and which send options appear.
     */
    private GroupActivityHelper.PrivilegeFlags featureFlags;
    /**
     * Which page types 0 to 4 exist; counted in onCreate to decide on tabs and read again by
     * showSendOptions, updateNavigationItems and getInitialTabIndex.
     */
    private boolean showFourthTab, showFifthTab, showThirdTab, showSecondTab, showFirstTab;
    /**
     * Taken from the idFamily extra and handed back unchanged in the multi-selection result; it
     * stays 0 when the extra is absent.
     */
    private long familyId;

    /**
     * Half-open index ranges [start, end) of drawer sections, recorded by buildNavigationDrawer
     * and applyLoadResult; setSectionChecked shows each range only for its tab. A range left at 0
     * to 0 is empty, so its loop never runs.
     */
    private int groupSectionStart = 0, groupSectionEnd = 0;
    private int tabOneStart = 0, tabOneEnd = 0;
    private int tabTwoStart = 0, tabTwoEnd = 0;
    private int tabThreeStart = 0, tabThreeEnd = 0;
    private int assignmentSectionStart = 0, assignmentSectionEnd = 0;
    private int arrangementSectionStart = 0, arrangementSectionEnd = 0;
    /**
     * Assigned only in initLoaders, where it becomes this activity; reloadData reuses it when
     * restarting loader 173.
     */
    private LoaderManager.LoaderCallbacks loaderCallbacks;

    /**
     * Appends loaded sections to the drawer's item list: service groups go into the assignment
     * section and tasks into the arrangement section, each introduced by an empty separator, a
     * header and one fixed entry. Section bounds are recorded for setSectionChecked and
     * showSendOptions, then visibility is reapplied for the current tab. Failures are shown to the
     * user rather than thrown.
     */
    private void applyLoadResult(StudentListData data) {
        try {
            List items = navigationFragment.getItems();
            // Drops everything after the last section built in buildNavigationDrawer, so a second
            // load through reloadData replaces the appended sections instead of adding them twice;
            // when tabThreeEnd is 0 nothing is cut.
            int end = tabThreeEnd;
            if (end > 0 && end < items.size()) {
                items.subList(tabThreeEnd, items.size()).clear();
            }
            if (data.groups != null) {
                // Example: with 40 items and three groups, assignmentSectionStart is 40, the
                // separator, header and entry -240 take 40 to 42 and the groups 43 to 45, so
                // assignmentSectionEnd is 46. showSendOptions starts reading at start plus 3 to
                // skip the three fixed rows.
                assignmentSectionStart = items.size();
                items.add(new SendOption());
                items.add(new SendOption(getString(2131755885)));
                items.add(new SendOption(-240, getString(2131755066)));
                items.addAll(data.groups);
                assignmentSectionEnd = items.size();
            }
            if (data.tasks != null) {
                arrangementSectionStart = items.size();
                items.add(new SendOption());
                items.add(new SendOption(getString(2131755585)));
                // -450 is the fixed entry of this section; the task entries that follow carry the
                // negative ids made by encodeTaskId.
                items.add(new SendOption(-450, getString(2131755166)));
                items.addAll(data.tasks);
                arrangementSectionEnd = items.size();
            }
            // Without this call the new rows would keep their default visibility; it hides them
            // unless the current tab owns the section and reselects the tab's stored drawer item.
            setSectionChecked(pagerAdapter.getCurrentTab(), true);
        } catch (Exception e) {
            ErrorLogger.showError(e, this);
        }
    }

    /**
     * Returns the bundle's Title when a bundle is given, else the string resource i; a null
     * bundle, as when the Assistant extra is absent, falls back to the resource.
     */
    private String getTitleOrDefault(int i, Bundle bundle) {
        String string = getString(i);
        return bundle != null ? bundle.getString("Title", string) : string;
    }

    /**
     * Flips the check state, saves it under GroupBy in the mode's preferences file and pushes it
     * to every page, marking pages without a fragment dirty so they receive it when created or
     * restored.
     */
    private void toggleGroupBy(MenuItem menuItem) {
        menuItem.setChecked(!menuItem.isChecked());
        groupBy = menuItem.isChecked();
        SharedPreferences.Editor edit = getPreferences().edit();
        edit.putBoolean("GroupBy", groupBy);
        edit.apply();
        pagerAdapter.setGroupByAll(groupBy);
    }

    @Override
    public boolean onNavigationItemLongClick(SendOption ttlOption) {
        if (ttlOption.getId() > 0) {
            CommonUtils.showGroupEditor(ttlOption.getTitle(), ttlOption.getId(), this, getString(2131755885),
                    LocalCongregationPreference.GetCallBackServiceGroup(this));
            return true;
        } else
            return false;
    }

    /**
     * Exports or shares the whole current page, passing null for checked ids; runExportAction
     * makes the same call limited to selectedIds.
     */
    private void exportContent(ExportCallback exportMode, int menuId) {
        pagerAdapter.exportCurrentPage(exportMode, menuId,
                pagerAdapter.getCurrentTitle(), getSubtitle(), getGroupSubtitle(), null);
    }

    /**
     * Hands the mode to the current page's startGroupDescTask; sendCurrentPage has no case for tab
     * 3, so nothing happens there.
     */
    private void exportDefault(ExportCallback export) {
        pagerAdapter.sendCurrentPage(export);
    }

    @Override
    public Loader onCreateLoader(int id, Bundle args) {
        return new StudentListLoader(this, args);
    }

    /**
     * Runs the action picked in showSendOptions for the ids in selectedIds: 101 sends by phone and
     * 102 by mail, the two id groups export or share only the checked rows, and any other id is a
     * drawer option whose flag is written after confirmSelection asks.
     */
    private void dispatchPendingAction() {
        switch (lastMenuId) {
            case 101:
                sendSms(selectedIds, null);
                break;
            case 102:
                sendEmails(selectedIds, null, null);
                break;
            case 2131296577:
            case 2131296578:
            case 2131296579:
            case 2131296584:
                runExportAction(ExportCallback.Export, lastMenuId, selectedIds);
                break;
            case 2131296609:
            case 2131296610:
            case 2131296611:
            case 2131296616:
                runExportAction(ExportCallback.Share, lastMenuId, selectedIds);
                break;
            default:
                confirmSelection(lastMenuId, lastTitle);
                break;
        }
    }

    private void restoreAppfileStatus(Bundle saved) {
        // Brings the send display back after recreation: status 1 reopens the progress dialog and
        // 2 rebuilds the ongoing notification; 0, which getInt also gives for a missing key, shows
        // nothing.
        appfileStatus = saved.getInt("appfile_status");
        switch (appfileStatus) {
            case 1:
                showProgressDialog();
                break;
            case 2:
                showAppfileNotification();
                break;
        }
    }

    private void refreshAfterChange() {
        // With a detail pane only the pane refreshes and the result code is left alone; otherwise
        // all pages reload and the caller is told RESULT_OK so its own list can update.
        if (detailFragment != null)
            detailFragment.refresh();
        else {
            refreshFragments();
            resultCode = RESULT_OK;
            setResultIfNeeded();
        }
    }

    @Override
    public boolean onRefreshRequested() {
        // Rebuilds the adapters of existing pages before reloading all pages, so the reload fills
        // the new adapters; pages not yet created are marked dirty by the reload.
        pagerAdapter.notifyPagesChanged();
        pagerAdapter.refreshAllPages();
        return true;
    }

    @Override
    public void onLoadFinished(Loader loader, Object result) {
        onLoadResult(loader, (StudentListData) result);
    }

    public void onLoadResult(Loader loader, StudentListData data) {
        // Only loader 173 is handled; destroying it after the result is applied keeps the cached
        // data from being delivered again, and reloadData starts a fresh load.
        if (loader.getId() == 173) {
            applyLoadResult(data);
            destroyLoader(173);
        }
    }

    @Override
    public void onGroupsChanged() {
        reloadData();
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The detail pane gets the first chance; ids 10, 11, 12, 14 and 26 are the ones
        // onCreateListContextMenu adds, and currentRecord was set there when the menu opened.
        if (detailFragment != null && detailFragment.onContextItemSelected(item))
            return true;
        switch (item.getItemId()) {
            case 10:
                openStudent();
                break;
            case 11:
                openEditStudent();
                break;
            case 12:
                showRemoveDialog();
                break;
            case 14:
                confirmDeleteStudent();
                break;
            case 26:
                // Opens the record named by the idPublisher field of the current row;
                // openPersonDetail does nothing when the lookup gives null.
                openPersonDetail(GroupActivityHelper.getPublisher(currentRecord.getLong("idPublisher"), this));
                break;
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    @Override
    public void onNavigationItemSelected(SendOption ttlOption) {
        // Titles are updated first, then the item id is stored for the current page through
        // setSortIdForPage.
        updateHeader(ttlOption);
        setGroupId(ttlOption.getId());
    }

    @Override
    public void onListItemChecked(Cursor c, View view, int pos, boolean add) {
        // Checking a row only matters while a detail pane is open; otherwise it is ignored here.
        if (detailFragment != null)
            detailFragment.onRowSelected(c, add);
    }

    @Override
    public void onListItemClick(Cursor c, View view, int pos, boolean add) {
        // In two-pane layouts a click on any tab except 3 shows the row in the side pane instead
        // of starting another screen.
        if (isTwoPane() && getCurrentTab() != 3) {
            currentRecord = CommonUtils.cursorToBundle(c);
            openDetailFragment();
            return;
        }
        // While selecting several rows a click only toggles selection; in Publisher selection mode
        // without a fixed selection in the args, the publisher page also reloads.
        if (multiSelection) {
            if (selectToPublisher && !MeetingListFragment.hasFixedSelection(pagerAdapter.args)) {
                pagerAdapter.refreshPublisherPage();
            }
            return;
        }
        currentRecord = CommonUtils.cursorToBundle(c);
        // In pick mode the clicked row, converted to a bundle, goes back to the caller; otherwise
        // it opens for viewing.
        if (pickMode) {
            finishWithResult();
        } else {
            openStudent();
        }
    }

    @Override
    public void onLoaderReset(Loader loader) {
    }

    @Override
    public void onProgress(int current, int max) {
        if (notificationBuilder != null) {
            notificationBuilder.setProgress(max, current, false);
            try {
                notificationManager.notify(GroupActivityHelper.notificationId, notificationBuilder.build());
            } catch (Exception e) {
                ErrorLogger.log(e);
            }
        }
        if (progressDialog != null) {
            progressDialog.setProgress(current);
            progressDialog.setMax(max);
        }
    }

    @Override
    public void onSendFinished() {
        // Ends any send: resets status to 0, cancels the notification, dismisses the dialog and
        // removes the appfile_fragment, so sendAppFile adds a new one next time.
        try {
            appfileStatus = 0;
            if (notificationManager != null)
                notificationManager.cancel(GroupActivityHelper.notificationId);
            notificationBuilder = null;
            notificationManager = null;
            if (progressDialog != null) {
                progressDialog.dismiss();
                progressDialog = null;
            }
            FragmentManager manager = getSupportFragmentManager();
            AppFileFragment appFile = (AppFileFragment) manager.findFragmentByTag("appfile_fragment");
            if (appFile != null)
                manager.beginTransaction().remove(appFile).commit();
        } catch (Error e) {
            ErrorLogger.showFatalError(e, this);
        }
    }

    @Override
    public void onCreateDetailContextMenu(ContextMenu menu, View anchor, ContextMenu.ContextMenuInfo menuInfo) {
        if (detailFragment != null)
            detailFragment.onCreateContextMenu(menu, anchor, menuInfo);
    }

    @Override
    public void onSendStarted() {
        // Status 1 is saved by onSaveInstanceState, so the dialog comes back after recreation.
        appfileStatus = 1;
        showProgressDialog();
    }

    public void HeaderClickHandler(View v) {
        // The bundle comes from the current page's fragment; on tab 1 the header's idGroup changes
        // the drawer item, and elsewhere its Status value changes the section-list filter. Both
        // record an undo step for Back.
        Bundle item = pagerAdapter.getClickedBundle(v);
        if (pagerAdapter.getCurrentTab() == 1) {
            changeGroup(item.getLong("idGroup"));
        } else {
            changeStatus(item.getInt("Status"));
        }
    }

    public void ShareClickHandler(View v) {
        try {
            // Builds a one-person send menu from the row's Email and PhoneMobile; option 103 is
            // added only when the device can send messages, and the chosen id goes to
            // handleShareAction.
            final Bundle bundle = pagerAdapter.getClickedBundle(v);
            final String mail = bundle.getString("Email");
            final String phone = bundle.getString("PhoneMobile");
            final List<SendOption> send = new ArrayList<>();
            // A title-only entry at the top of the list, with nothing to act on.
            send.add(new SendOption(getString(2131755442)));
            if (CommonUtils.canSendMessages(this)) {
                send.add(new SendOption(103, getString(2131755013), phone, 2131230974));
            }
            send.add(new SendOption(101, getString(2131755755), phone, 2131230928));
            send.add(new SendOption(102, getString(2131755645), mail, 2131230944));
            send.add(new SendOption(104, getString(2131755796), 2131230955));
            AlertDialog.Builder dialog = new AlertDialog.Builder(this)
                    .setTitle(bundle.getString("FullName"))
                    .setAdapter(new SendOptionAdapter(this, send), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int position) {
                            // position indexes send directly, so the order built above must match
                            // the adapter's rows.
                            SendOption item = send.get(position);
                            handleShareAction(bundle, item.getId());
                        }
                    })
                    .setCancelable(true)
                    .setNegativeButton(android.R.string.cancel, null);
            dialog.show();
        } catch (Exception e) {
            ErrorLogger.showError(e, this);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Granted codes 8501 and 8502 replay the last action; 8502 is replayed even when denied,
        // while 8501 is then dropped. For 24219 a grant rebuilds the adapters and opens help, and
        // a denial only reloads the pages.
        if (CommonUtils.isPermissionGranted(this, requestCode, grantResults)) {
            switch (requestCode) {
                case 8501:
                case 8502:
                    retryPendingAction();
                    break;
                case 24219:
                    notifyDataChanged();
                    openHelp();
                    break;
            }
        } else {
            switch (requestCode) {
                case 8502:
                    retryPendingAction();
                    break;
                case 24219:
                    refreshFragments();
                    break;
            }
        }
    }

    /**
     * Same as exportContent except that only the rows in listIdsChecked go into the export or
     * share.
     */
    private void runExportAction(ExportCallback callback, int actionMenuId, String listIdsChecked) {
        pagerAdapter.exportCurrentPage(callback, actionMenuId, pagerAdapter.getCurrentTitle(),
                getSubtitle(), getGroupSubtitle(), listIdsChecked);
    }

    /**
     * Result of loader 173; a list left null means that part was not requested, and
     * applyLoadResult then skips its section.
     */
    public static class StudentListData {
        List groups;
        List tasks;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        int idItem = 0;
        long idStudent = 0L;
        String fullName = "";
        boolean forParent = false;
        boolean edit = false;

        Bundle assistant = null;
        final Bundle arg = getIntent().getExtras();
        // Defaults without extras: tab 0 with midweek meetings, tab 1 with service groups, tab 2
        // when any meeting or talk feature is on, tab 3 always and tab 4 never.
        featureFlags = new GroupActivityHelper.PrivilegeFlags(this);
        showFirstTab = featureFlags.midweekMeeting;
        showSecondTab = featureFlags.serviceGroups;
        showThirdTab = showFirstTab || featureFlags.publicTalks || featureFlags.weekendMeeting;
        showFourthTab = true;
        showFifthTab = false;
        if (arg != null) {
            selectToShare = arg.getBoolean("SelectToShare", false);
            selectToS89 = arg.getBoolean("SelectToS89", false);
            selectToOther = arg.getBoolean("SelectToOther", false);
            selectToPublisher = arg.getBoolean("SelectToPublisher", false);
            selectToArrangement = arg.getBoolean("SelectToArrangement", false);
            selectToAssignments = arg.getBoolean("SelectToAssignments", false);
            selectToExcluded = arg.getBoolean("SelectToExcluded", false);
            idItem = arg.getInt("IdItem", 0);
            assistant = arg.getBundle("Assistant");
            // Only the first matching mode applies. SelectToS89 keeps just tab 0 with sort 5,
            // SelectToOther tab 2 with sort 7 and SelectToPublisher tab 1 with sort 8; Arrangement
            // and Excluded also keep only tab 1, and Assignments only tab 4.
            if (selectToS89) {
                sortMenuId = 5;
                showFirstTab = true;
                showSecondTab = false;
                showThirdTab = false;
                showFourthTab = false;
            } else if (selectToOther) {
                sortMenuId = 7;
                showFirstTab = false;
                showSecondTab = false;
                showThirdTab = true;
                showFourthTab = false;
            } else if (selectToPublisher) {
                sortMenuId = 8;
                showFirstTab = false;
                showThirdTab = false;
                showSecondTab = true;
                showFourthTab = false;
            } else if (selectToArrangement || selectToExcluded) {
                showFirstTab = false;
                showThirdTab = false;
                showSecondTab = true;
                showFourthTab = false;
            } else if (selectToAssignments) {
                showFirstTab = false;
                showSecondTab = false;
                showThirdTab = false;
                showFifthTab = true;
                showFourthTab = false;
            } else if (multiSelection && arg.containsKey("IdTab")) {
                int tab = arg.getInt("IdTab");
                showFirstTab = tab == 0;
                showSecondTab = tab == 1;
                showThirdTab = tab == 2;
                showFourthTab = false;
            } else if (pickMode) {
                showFourthTab = false;
            }

            if (arg.containsKey("idFamily")) {
                familyId = arg.getLong("idFamily");
            }

            // A nonzero Option both selects the starting drawer item and disables saved-item
            // restore, so the caller's choice wins over the last saved state.
            if (arg.containsKey("Option")) {
                idItem = arg.getInt("Option");
                if (idItem != 0) {
                    useSavedItem = false;
                }
            }

            // An idStudent extra overrides the tabs chosen above and leaves only tab 0, which
            // receives the id, name and the parent and edit flags through configurePages.
            if (arg.containsKey("idStudent")) {
                idStudent = arg.getLong("idStudent", 0L);
                fullName = arg.getString("FullName");
                forParent = arg.getBoolean(MeetingListFragment.KEY_FOR_PARENT, false);
                edit = arg.getBoolean(MeetingListFragment.KEY_EDITING, false);
                showFirstTab = true;
                showSecondTab = false;
                showThirdTab = false;
                showFourthTab = false;
            }

        }
        SharedPreferences prefs = getPreferences();

        // Saved sort settings apply only in modes that did not force a sort id; the value set so
        // far is the default when nothing was saved.
        if (!selectToS89 && !selectToOther && !selectToPublisher) {
            sortMenuId = prefs.getInt("IdMenuSort", sortMenuId);
            sortAscending = prefs.getBoolean("sortASC", sortAscending);
        }
        // The tab-3 sort settings are read only when that tab exists.
        if (showFourthTab) {
            sortAbsencesMenuId = prefs.getInt("IdMenuSortAbsences", sortAbsencesMenuId);
            sortAbsencesAscending = prefs.getBoolean("sortASCAbsences", sortAbsencesAscending);
        }

        groupBy = prefs.getBoolean("GroupBy", groupBy);

        // After recreation the saved IdItem replaces the extras' item unless Option disabled that,
        // and the undo records and send status come back too.
        if (savedInstanceState != null) {
            if (useSavedItem) {
                idItem = savedInstanceState.getInt("IdItem");
            }
            pendingStatus.restoreState(savedInstanceState);
            pendingGroup.restoreState(savedInstanceState);
            restoreAppfileStatus(savedInstanceState);
        }

        // Indicates that tabs layout should be used
        int sizeTabs = 0;
        if (showFirstTab) {
            sizeTabs++;
        }
        if (showSecondTab) {
            sizeTabs++;
        }
        if (showThirdTab) {
            sizeTabs++;
        }
        if (showFourthTab) {
            sizeTabs++;
        }
        if (showFifthTab) {
            sizeTabs++;
        }

        // Tabs are used when more than one page exists or a selection mode needs them. Example:
        // SelectToS89 gives sizeTabs 1 and tabs false unless SelectToShare is also set; defaults
        // with all features on give 4 and tabs true.
        boolean tabs = sizeTabs > 1 || selectToShare
                || selectToArrangement || selectToAssignments || selectToExcluded;

        setupLayout(2131493025, 2131493026, 2131755628, tabs);

        pagerAdapter = new StudentPagerAdapter(this, (ViewPager) findViewById(2131296492),
                isTwoPane());
        groupAdapter = new SectionList(this, pagerAdapter, getPreferencesName());
        // For the fixed selection entries -2000 and -2020 the section list must not restore its
        // own saved choice.
        if (idItem == -2000 || idItem == -2020) {
            groupAdapter.restoreSelection = false;
        }
        // Each shown page starts on the section-list id that groupAdapter saved for its type;
        // pages not shown keep 0.
        long groupPageId = 0, publisherPageId = 0, otherPageId = 0, absencesPageId = 0, meetingPageId = 0;
        if (showFirstTab) {
            // addTab takes a title resource and a page type from 0 to 4; getCurrentTab and the
            // adapter's switches are compared against these types, and getTabPosition maps a type
            // back to a pager position.
            pagerAdapter.addTab(2131755580, 0);
            groupPageId = groupAdapter.getSavedId(0);
        }
        if (showSecondTab) {
            pagerAdapter.addNamedTab(getTitleOrDefault(2131755883, assistant), 1);
            publisherPageId = groupAdapter.getSavedId(1);
        }
        if (showThirdTab) {
            pagerAdapter.addTab(2131755753, 2);
            otherPageId = groupAdapter.getSavedId(2);
        }
        if (showFourthTab) {
            pagerAdapter.addTab(2131755599, 3);
            meetingPageId = groupAdapter.getSavedId(3);
        }
        if (showFifthTab) {
            pagerAdapter.addNamedTab(getTitleOrDefault(2131755442, assistant), 4);
            absencesPageId = groupAdapter.getSavedId(4);
        }

        // The null check covers calls made before buildNavigationDrawer sets navigationFragment
        // later in onCreate; after that a tab change reapplies drawer visibility, swaps the filter
        // list and updates the menu.
        pagerAdapter.setOnTabChangedListener(new TabPagerAdapter.OnTabChangedListener() {
            @Override
            public void onTabChanged(int position, int type, boolean byUser, boolean first) {
                if (navigationFragment != null) {
                    setSectionChecked(type, true);
                    updateNavigationItems(type);
                    updateMenuVisibility(type);
                }
            }
        });

        // The same idItem becomes the starting drawer item of all five pages; later choices are
        // kept per page by setSortIdForPage.
        pagerAdapter.configurePages(groupPageId, publisherPageId, otherPageId, absencesPageId, meetingPageId,
                sortMenuId, sortAscending, sortAbsencesMenuId, sortAbsencesAscending, groupBy,
                idItem, idItem, idItem, idItem, idItem, multiSelection, idStudent, fullName, forParent,
                edit, assistant);
        // A service group opened from the main screen (IdParent) is the group members' page's drawer filter.
        if (!multiSelection && arg != null && arg.getLong("IdParent") > 0)
            pagerAdapter.publisherItemId = (int) arg.getLong("IdParent");

        // IdTab is a page type; getTabPosition converts it, since pages left out shift the
        // positions. Without the extra the first page opens.
        int initTab = 0;
        if (arg != null && arg.containsKey("IdTab")) {
            int tab = arg.getInt("IdTab");
            initTab = pagerAdapter.getTabPosition(tab);
        }
        pagerAdapter.setup(initTab, tabs);
        setupTabs();
        // Only calls with by false forward the chosen id to the current page through
        // setSelectedId.
        groupAdapter.setOnSelectionListener(new SectionList.OnSelectionListener() {

            @Override
            public void onSelectionChanged(int position, long type, boolean by) {
                if (!by) {
                    setSelectedId(type);
                }
            }
        });

        // Order matters: buildNavigationDrawer sets navigationFragment and the section bounds that
        // initFilterLists and the tab listener rely on, and it also starts loader 173.
        int currentTab = pagerAdapter.getCurrentTab();
        buildNavigationDrawer(currentTab, idItem);
        initFilterLists(currentTab);
        // In multi-selection the add button is replaced by a done button whose action depends on
        // the mode: send the app file, offer send options, or return the checked ids.
        if (multiSelection) {
            fabAdd.setVisibility(View.GONE);
            FloatingActionButton fab = findViewById(2131296515);
            fab.setVisibility(View.VISIBLE);
            fab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (selectToAssignments) {
                        sendAppFile();
                    } else if (selectToShare) {
                        showSendOptions();
                    } else {
                        // return to the previous page
                        Intent intent = new Intent();
                        // The caller gets ListIds, idFamily and, when extras exist, IdParent,
                        // which getLong reports as 0 when the key is absent.
                        intent.putExtra("ListIds", getListIds());
                        intent.putExtra("idFamily", familyId);
                        if (arg != null)
                            intent.putExtra("IdParent", arg.getLong("IdParent"));
                        setResult(RESULT_OK, intent);
                        finish();
                    }
                }
            });
        } else if (pickMode) {
            fabAdd.setVisibility(View.GONE);
        } else {
            fabAdd.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // On tab 3 the button calls addAbsence with request 550; elsewhere a new
                    // record starts with the index from getInitialTabIndex and the column key of
                    // the selected drawer item, under request 500.
                    if (getCurrentTab() == 3) {
                        GroupActivityHelper.addAbsence(StudentListActivity.this, 550);
                    } else {
                        GroupActivityHelper.addStudent(StudentListActivity.this, getInitialTabIndex(),
                                getFieldKey(getCurrentItemId()), 500);
                    }
                }
            });
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("ResultOk", resultCode);
        outState.putString("listIdsChecked", selectedIds);
        outState.putInt("lastIdMenu", lastMenuId);
        outState.putString("lastTitle", lastTitle);
        if (useSavedItem) {
            outState.putInt("IdItem", getCurrentItemId());
        }
        outState.putInt("appfile_status", appfileStatus);
        pendingStatus.saveState(outState);
        pendingGroup.saveState(outState);
        AssignmentDetailSave.saveSendState(outState);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(2131558415, menu);
        setupOptionsMenu(menu);
        // Set sort selection to checked
        MenuItem item = sortMenu.getSubMenu()
                .findItem(sortMenuId);
        // A saved id that is not in the submenu falls back to position sort, id 11, which is also
        // the default.
        checkSortItem(item != null ? item : sortByPositionItem);
        // The default sortAbsencesMenuId of 6 is not among the ids 31 to 33, so findItem gives
        // null and item 31 is checked until a choice is saved.
        item = sortAbsencesMenu.getSubMenu()
                .findItem(sortAbsencesMenuId);
        checkAbsencesSortItem(item != null ? item : sortAbsencesByNameItem);
        // Pick mode shows the item that onOptionsItemSelected handles by cancelling and finishing,
        // and hides share, export, selection, help and the groups list.
        if (pickMode) {
            menu.findItem(2131296476)
                    .setVisible(true);
            shareMenu.setVisible(false);
            exportMenu.setVisible(false);
            selectItem.setVisible(false);
            menu.findItem(2131296631)
                    .setVisible(false);
            menu.findItem(2131296594)
                    .setVisible(false);
        } else if (featureFlags.serviceGroups) {
            shareMenu.getSubMenu()
                    .findItem(2131296612)
                    .setVisible(true);
            menu.findItem(2131296479)
                    .getSubMenu()
                    .findItem(2131296580)
                    .setVisible(true);
        }
        // Multi-selection shows the two items that check or uncheck the rows of all pages.
        if (multiSelection) {
            menu.findItem(2131296484)
                    .setVisible(true);
            menu.findItem(2131296488)
                    .setVisible(true);
        }
        // Without the service-groups feature the groups-list item stays hidden in every mode.
        if (!featureFlags.serviceGroups) {
            menu.findItem(2131296594)
                    .setVisible(false);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDestroy() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
        if (groupAdapter != null)
            groupAdapter.clear();
        destroyLoader(173);
        super.onDestroy();
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        switch (keyCode) {
            // The search key expands the search view only while it is visible; otherwise the base
            // class handles the key.
            case KeyEvent.KEYCODE_SEARCH: {
                if (searchItem.isVisible()) {
                    MenuItemCompat.expandActionView(searchItem);
                    return true;
                }
                break;
            }
            // Releasing Back first undoes a pending status change, then a pending group change,
            // one per press, and only after that lets Back act normally.
            case KeyEvent.KEYCODE_BACK:
                if (pendingStatus.changed) {
                    pendingStatus.applyToList(groupAdapter);
                    return true;
                } else if (pendingGroup.changed) {
                    pendingGroup.applyToDrawer(navigationFragment);
                    return true;
                }
                break;
        }
        return super.onKeyUp(keyCode, event);
    }

    @Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
        // The assignment both restores the field and tests it; a restored RESULT_OK is set again
        // so the caller still sees it.
        if ((resultCode = state.getInt("ResultOk")) == RESULT_OK) {
            setResultIfNeeded();
        }
        lastMenuId = state.getInt("lastIdMenu");
        lastTitle = state.getString("lastTitle");
        selectedIds = state.getString("listIdsChecked");
        AssignmentDetailSave.restoreSendState(state);
    }

    @Override
    public void onCreateListContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
        if (!multiSelection) {
            if (getCurrentTab() == 3) {
                if ((currentRecord = GroupActivityHelper.getAbsence(menuInfo, this)) != null) {
                    menu.setHeaderTitle(buildFullNameLabel());
                    // Tab 3 offers edit (11), remove (12) and open the linked record (26) under a
                    // header with name and dates from buildFullNameLabel.
                    String name = getString(2131755595).toLowerCase();
                    menu.add(0, 11, 0, getString(2131755257, name));
                    menu.add(0, 12, 0, getString(2131755255, name));
                    menu.add(0, 26, 0, getString(2131755260, getString(2131755880)));
                }
            } else {
                Bundle bundle = GroupActivityHelper.getStudent(menuInfo, this);
                currentRecord = bundle;
                if (bundle != null) {
                    menu.setHeaderTitle(bundle.getString("FullName"));
                    String name = getString(pagerAdapter.getCurrentTab() == 0 ? 2131755579 : 2131755880).toLowerCase();
                    menu.add(0, 10, 0, getString(2131755260, name));
                    menu.add(0, 11, 0, getString(2131755257, name));
                    // Remove (12) is offered while the current filter entry is active, otherwise
                    // permanent delete (14).
                    if (isCurrentItemChecked()) {
                        menu.add(0, 12, 0, getString(2131755255, name));
                    } else {
                        menu.add(0, 14, 0, getString(2131755256, name));
                    }
                }
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (detailFragment != null && detailFragment.handleResult(requestCode, resultCode, data))
            return;
        // A null result intent is replaced so the extra lookups below need no null checks.
        if (data == null) {
            data = new Intent();
        }
        // getIntent is read before finish so the new start reuses the original extras; the result
        // is set before finishing so the caller receives it.
        if (data.getBooleanExtra("RESTART_ACTIVITY", false)) {
            Intent returnIntent = getIntent(); // get current intent only before destroy activity
            setResult(resultCode, data);
            finish();
            startActivity(returnIntent);
            return;
        }
        if (requestCode == 0) {
            refreshFragments();
            refreshAfterChange();
        } else if (data.getBooleanExtra("ActionBarRefresh", false)) {
            reloadData();
        }
        // resultCode here is the parameter, which shadows the field of the same name, so this
        // method never changes the field.
        if (resultCode == RESULT_OK) {
            long id = getReturnExtraId(data);
            switch (requestCode) {
                // 500 comes from adding or editing a record and selects the returned id on every
                // page; 550 selects it on page 3 only; 510 is the screen started by
                // startMultiSelection.
                case 500:
                    selectStudent(id);
                    refreshAfterChange();
                    break;
                case 510:
                    refreshFragments();
                    refreshAfterChange();
                    break;
                case 550:
                    selectArrangement(id);
                    refreshAfterChange();
                    break;
                case 1016:
                    GroupActivityHelper.onGroupsResult(requestCode, resultCode, data, this);
                    openGroupsList();
                    refreshFragments();
                    break;
                // 2842 calls sendAppFile again on success, which still refuses while a send runs.
                case 2842:
                    sendAppFile();
                    break;
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (super.onOptionsItemSelected(item)) {
            return true;
        }
        // Clearing fromToolbar makes retryPendingAction replay this screen's menu action instead
        // of the detail pane's.
        if (detailFragment != null)
            detailFragment.fromToolbar = false;
        int itemId = item.getItemId();
        switch (itemId) {
            case 5:
            case 6:
            case 7:
            case 8:
            case 11:
            case 12:
            case 13:
            case 21:
            case 22:
                applySortMenu(item);
                return true;
            case 31:
            case 32:
            case 33:
                applyAbsencesSortMenu(item);
                return true;
            // Home first closes an open drawer; only when none was open does it finish.
            case android.R.id.home:
                if (!navigationFragment.closeDrawer()) {
                    finish();
                }
                break;
            case 2131296476:
                // Return to the previous page
                setResult(RESULT_CANCELED);
                finish();
                return true;
            case 2131296484:
                reloadCurrentPage();
                return true;
            case 2131296488:
                reloadPagesData();
                return true;
            case 2131296593:
                toggleGroupBy(item);
                return true;
            case 2131296594:
                openGroupsList();
                return true;
            // This item id is consumed with no action; leaving the switch returns false.
            case 2131296598:
                break;
            case 2131296599:
                // The current tab item is added as default option
                startMultiSelection(getCurrentItem().getId());
                return true;
            case 2131296631:
                openHelp();
                return true;
            default:
                lastMenuId = itemId;
                if (handleMenuAction()) {
                    return true;
                }
                break;
        }
        return false;
    }

    // Task ids are shown in the drawer as negative ids below -10000
    public static boolean isEncodedId(int itemId) {
        return itemId < -10000;
    }

    /**
     * Example: task 5 gives -10005, below -10000, so isEncodedId accepts it; task 0 gives -10000,
     * which isEncodedId does not count as encoded.
     */
    public static int encodeTaskId(long itemId) {
        return -10000 - (int) itemId;
    }

    /**
     * Inverse of encodeTaskId: -10005 gives 10005 - 10000 = 5.
     */
    public static int decodeTaskId(int itemId) {
        return -itemId - 10000;
    }

    /**
     * Holds one previous selection so a header click can be undone with Back; changed marks a
     * pending undo, and both apply methods clear it before restoring groupId.
     */
    private class PendingChange {

        public long groupId;
        public boolean changed = false;
        private final String keyPrefix;

        PendingChange() {
            this("");
        }

        PendingChange(String keyPrefix) {
            this.keyPrefix = keyPrefix;
        }

        public void restoreState(Bundle state) {
            changed = state.getBoolean(keyPrefix + "lastChanged", false);
            groupId = state.getLong(keyPrefix + "idGroup");
        }

        public void applyToDrawer(NavigationDrawerFragment drawer) {
            changed = false;
            drawer.selectItem(groupId, true);
            setGroupId((int) groupId);
        }

        public void applyToList(SectionList drawer) {
            changed = false;
            drawer.setSelectedId(groupId, true);
            setSelectedId(groupId);
        }

        public void saveState(Bundle savedInstanceState) {
            savedInstanceState.putBoolean(keyPrefix + "lastChanged", changed);
            savedInstanceState.putLong(keyPrefix + "idGroup", groupId);
        }
    }

    /**
     * Owns up to five page fragments keyed by type 0 to 4 and the settings each needs: sort,
     * grouping, drawer item and section-list id. A setter updates a live fragment directly or,
     * when the fragment does not exist, stores the value and sets that page's dirty flag;
     * createFragment configures new pages from the stored values and onFragmentRestored pushes
     * them into restored ones.
     */
    public static class StudentPagerAdapter extends TabPagerAdapter {
        private long otherPageId;
        private long absencesPageId;
        private long meetingPageId;
        public int groupItemId;
        public int publisherItemId;
        public int otherItemId;
        public int absencesItemId;
        public int meetingItemId;
        private int sortMenuId;
        private boolean sortAscending;
        private int absencesSortMenuId;
        private boolean absencesSortAscending;
        public boolean groupBy;
        private String fullName;
        private boolean forParent;
        private boolean editMode;
        /**
         * The activity's intent extras, passed to new pages; the activity also reads Option,
         * idTask and a date from them.
         */
        public Bundle args;
        private long groupPageId;
        private long publisherPageId;
        private MeetingListFragment groupFragment = null;
        private MeetingListFragment publisherFragment = null;
        private MeetingListFragment otherFragment = null;
        private StudentListFragment meetingFragment = null;
        private MeetingListFragment absencesFragment = null;
        private long idStudent = 0L;
        protected boolean multiSelection = false;
        /**
         * Dirty flags mark pages whose stored settings changed while no fragment existed;
         * onFragmentRestored applies the settings and clears the flag.
         */
        private boolean groupDirty = false;
        private boolean publisherDirty = false;
        private boolean otherDirty = false;
        private boolean absencesDirty = false;
        private boolean meetingDirty = false;
        /**
         * Pages 0 to 2 follow this layout flag; pages 3 and 4 are created with setTwoPane(false).
         */
        private boolean twoPane;

        public StudentPagerAdapter(androidx.appcompat.app.AppCompatActivity context, ViewPager pager, boolean twoPane) {
            super(context, pager);
            this.twoPane = twoPane;
        }

        @Override
        public void onFragmentRestored(Fragment fragment, int position) {
            switch (position) {
                case 0: {
                    groupFragment = (MeetingListFragment) fragment;
                    groupFragment.setTwoPane(twoPane);
                    if (groupDirty || groupFragment.pendingUpdate) {
                        groupFragment.updateArguments(groupPageId, sortMenuId, sortAscending, groupItemId, groupBy);
                        groupDirty = false;
                    }
                    break;
                }
                case 1: {
                    publisherFragment = (MeetingListFragment) fragment;
                    publisherFragment.setTwoPane(twoPane);
                    if (publisherDirty || publisherFragment.pendingUpdate) {
                        publisherFragment.updateArguments(publisherPageId, sortMenuId, sortAscending, publisherItemId,
                                groupBy);
                        publisherDirty = false;
                    }
                    break;
                }
                case 2: {
                    otherFragment = (MeetingListFragment) fragment;
                    otherFragment.setTwoPane(twoPane);
                    if (otherDirty || otherFragment.pendingUpdate) {
                        otherFragment.updateArguments(otherPageId, sortMenuId, sortAscending, otherItemId, groupBy);
                        otherDirty = false;
                    }
                    break;
                }
                case 3: {
                    meetingFragment = (StudentListFragment) fragment;
                    meetingFragment.setTwoPane(false);
                    if (meetingDirty || meetingFragment.pendingUpdate) {
                        meetingFragment.updateArguments(meetingPageId, absencesSortMenuId, absencesSortAscending,
                                meetingItemId, groupBy);
                        meetingDirty = false;
                    }
                    break;
                }
                case 4: {
                    absencesFragment = (MeetingListFragment) fragment;
                    if (absencesDirty || absencesFragment.pendingUpdate) {
                        absencesFragment.updateArguments(absencesPageId, sortMenuId, sortAscending, absencesItemId,
                                groupBy);
                        absencesDirty = false;
                    }
                    break;
                }
            }
        }

        @Override
        public Fragment createFragment(int position) {
            switch (position) {
                case 0: {
                    groupFragment = new MeetingListFragment();
                    groupFragment.setTwoPane(twoPane);
                    groupFragment.configure(groupPageId, sortMenuId, sortAscending, groupItemId,
                            groupBy, multiSelection, idStudent, fullName, forParent, editMode, args);
                    return groupFragment;
                }
                case 1: {
                    publisherFragment = new MeetingListFragment();
                    publisherFragment.setTwoPane(twoPane);
                    publisherFragment.configurePublishers(publisherPageId, sortMenuId, sortAscending, publisherItemId,
                            groupBy, multiSelection, args);
                    return publisherFragment;
                }
                case 2: {
                    otherFragment = new MeetingListFragment();
                    otherFragment.setTwoPane(twoPane);
                    otherFragment.configureOthers(otherPageId, sortMenuId, sortAscending,
                            otherItemId, groupBy, multiSelection, args);
                    return otherFragment;
                }
                case 3: {
                    meetingFragment = new StudentListFragment();
                    meetingFragment.setTwoPane(false);
                    meetingFragment.configure(meetingPageId, absencesSortMenuId, absencesSortAscending, meetingItemId,
                            groupBy);
                    return meetingFragment;
                }
                case 4: {
                    absencesFragment = new MeetingListFragment();
                    absencesFragment.setTwoPane(false);
                    absencesFragment.configureAssignments(absencesPageId, sortMenuId, sortAscending, absencesItemId,
                            groupBy, args);
                    return absencesFragment;
                }
                default:
                    break;
            }
            return new Fragment();
        }

        // Checks all items of the current page and of the pages that follow it
        public void prepareAllPages() {
            switch (getCurrentTab()) {
                case 0:
                    if (groupFragment != null) {
                        groupFragment.checkAll();
                    }
                case 1:
                    if (publisherFragment != null) {
                        publisherFragment.checkAll();
                    }
                case 2:
                    if (otherFragment != null) {
                        otherFragment.checkAll();
                    }
                case 4:
                    if (absencesFragment != null) {
                        absencesFragment.checkAll();
                    }
                    break;
                // Page 3 has no case and keeps its checks.
                default:
                    break;
            }
        }

        /**
         * Starts startGroupDescTask on the current page; page 3 has no case.
         */
        public void sendCurrentPage(ExportCallback export) {
            switch (getCurrentTab()) {
                case 0: {
                    if (groupFragment != null) {
                        groupFragment.startGroupDescTask(export);
                    }
                    break;
                }
                case 1: {
                    if (publisherFragment != null) {
                        publisherFragment.startGroupDescTask(export);
                    }
                    break;
                }
                case 2: {
                    if (otherFragment != null) {
                        otherFragment.startGroupDescTask(export);
                    }
                    break;
                }
                case 4: {
                    if (absencesFragment != null) {
                        absencesFragment.startGroupDescTask(export);
                    }
                    break;
                }
            }
        }

        // Unchecks all items of the current page and of the pages that follow it
        public void finishAllPages() {
            switch (getCurrentTab()) {
                case 0:
                    if (groupFragment != null) {
                        groupFragment.uncheckAll();
                    }
                case 1:
                    if (publisherFragment != null) {
                        publisherFragment.uncheckAll();
                    }
                case 2:
                    if (otherFragment != null) {
                        otherFragment.uncheckAll();
                    }
                case 4:
                    if (absencesFragment != null) {
                        absencesFragment.uncheckAll();
                    }
                    break;
                default:
                    break;
            }
        }

        /**
         * Each page reloads if it exists, or is marked dirty to receive its settings when
         * restored.
         */
        public void refreshAllPages() {
            refreshGroupPage();
            refreshPublisherPage();
            refreshOtherPage();
            refreshMeetingPage();
            refreshAbsencesPage();
        }

        /**
         * Only existing fragments rebuild their adapters; missing pages are not marked.
         */
        public void notifyPagesChanged() {
            if (groupFragment != null)
                groupFragment.rebuildAdapter();
            if (publisherFragment != null)
                publisherFragment.rebuildAdapter();
            if (otherFragment != null)
                otherFragment.rebuildAdapter();
            if (absencesFragment != null)
                absencesFragment.rebuildAdapter();
            if (meetingFragment != null)
                meetingFragment.rebuildAdapter();
        }

        /**
         * The four helpers below follow the same pattern: reload a live page or set its dirty
         * flag.
         */
        private void refreshAbsencesPage() {
            if (absencesFragment != null)
                absencesFragment.reload();
            else
                absencesDirty = true;
        }

        private void refreshOtherPage() {
            if (otherFragment != null)
                otherFragment.reload();
            else
                otherDirty = true;
        }

        private void refreshPublisherPage() {
            if (publisherFragment != null)
                publisherFragment.reload();
            else
                publisherDirty = true;
        }

        private void refreshMeetingPage() {
            if (meetingFragment != null)
                meetingFragment.reload();
            else
                meetingDirty = true;
        }

        private void refreshGroupPage() {
            if (groupFragment != null)
                groupFragment.reload();
            else
                groupDirty = true;
        }

        /**
         * Selects itemId on pages 0 to 3 that exist; page 4 is not included and missing pages are
         * not marked, so a page created later does not get this id.
         */
        public void setIdForAllPages(long itemId) {
            if (groupFragment != null)
                groupFragment.selectId(itemId);
            if (publisherFragment != null)
                publisherFragment.selectId(itemId);
            if (otherFragment != null)
                otherFragment.selectId(itemId);
            if (meetingFragment != null)
                meetingFragment.selectId(itemId);
        }

        /**
         * Sort settings shared by pages 0, 1, 2 and 4; page 3 has its own through
         * setPageAbsencesSortKey.
         */
        public void setPageSortKey(int sortItem, boolean sortUp) {
            sortMenuId = sortItem;
            sortAscending = sortUp;
            if (groupFragment != null)
                groupFragment.setSortMenu(sortItem, sortUp);
            else
                groupDirty = true;
            if (publisherFragment != null)
                publisherFragment.setSortMenu(sortItem, sortUp);
            else
                publisherDirty = true;
            if (absencesFragment != null)
                absencesFragment.setSortMenu(sortItem, sortUp);
            else
                absencesDirty = true;
            if (otherFragment != null)
                otherFragment.setSortMenu(sortItem, sortUp);
            else
                otherDirty = true;
        }

        public void setPageAbsencesSortKey(int sortItem, boolean sortUp) {
            absencesSortMenuId = sortItem;
            absencesSortAscending = sortUp;
            if (meetingFragment != null)
                meetingFragment.setSortMenu(sortItem, sortUp);
            else
                meetingDirty = true;
        }

        public Bundle getClickedBundle(View view) {
            // The clicked view belongs to the current page or to one of the pages that follow it
            switch (getCurrentTab()) {
                case 0:
                    if (groupFragment != null)
                        return groupFragment.getBundle(view);
                case 1:
                    if (publisherFragment != null)
                        return publisherFragment.getBundle(view);
                case 2:
                    if (otherFragment != null)
                        return otherFragment.getBundle(view);
                case 4:
                    if (absencesFragment != null)
                        return absencesFragment.getBundle(view);
                case 3:
                    if (meetingFragment != null)
                        return meetingFragment.getBundle(view);
                    // Reached on tab 3 or after falling through every null fragment from the
                    // current tab on; null then means no bundle was found.
                    return null;
                default:
                    return null;
            }
        }

        /**
         * Unlike the sort setter, grouping reaches all five pages.
         */
        public void setGroupByAll(boolean by) {
            groupBy = by;
            if (groupFragment != null)
                groupFragment.setGroupBy(by);
            else
                groupDirty = true;
            if (publisherFragment != null)
                publisherFragment.setGroupBy(by);
            else
                publisherDirty = true;
            if (otherFragment != null)
                otherFragment.setGroupBy(by);
            else
                otherDirty = true;
            if (absencesFragment != null)
                absencesFragment.setGroupBy(by);
            else
                absencesDirty = true;
            if (meetingFragment != null)
                meetingFragment.setGroupBy(by);
            else
                meetingDirty = true;
        }

        /**
         * Stores the drawer item for the current page only; setSectionChecked reselects it in the
         * drawer when the tab is shown again.
         */
        public void setSortIdForPage(int idItem) {
            switch (getCurrentTab()) {
                case 0:
                    groupItemId = idItem;
                    if (groupFragment != null)
                        groupFragment.setIdMenu(idItem);
                    else
                        groupDirty = true;
                    break;
                case 1:
                    publisherItemId = idItem;
                    if (publisherFragment != null)
                        publisherFragment.setIdMenu(idItem);
                    else
                        publisherDirty = true;
                    break;
                case 2:
                    otherItemId = idItem;
                    if (otherFragment != null)
                        otherFragment.setIdMenu(idItem);
                    else
                        otherDirty = true;
                    break;
                case 3:
                    meetingItemId = idItem;
                    if (meetingFragment != null)
                        meetingFragment.setIdMenu(idItem);
                    else
                        meetingDirty = true;
                    break;
                case 4:
                    absencesItemId = idItem;
                    if (absencesFragment != null)
                        absencesFragment.setIdMenu(idItem);
                    else
                        absencesDirty = true;
                    break;
            }
        }

        /**
         * Stores the section-list id for the current page only, as passed by the activity's
         * setSelectedId.
         */
        public void setCurrentPageId(long objectId) {
            switch (getCurrentTab()) {
                case 0:
                    groupPageId = objectId;
                    if (groupFragment != null)
                        groupFragment.setEntityId(objectId);
                    else
                        groupDirty = true;
                    break;
                case 1:
                    publisherPageId = objectId;
                    if (publisherFragment != null)
                        publisherFragment.setEntityId(objectId);
                    else
                        publisherDirty = true;
                    break;
                case 2:
                    otherPageId = objectId;
                    if (otherFragment != null)
                        otherFragment.setEntityId(objectId);
                    else
                        otherDirty = true;
                    break;
                case 3:
                    meetingPageId = objectId;
                    if (meetingFragment != null)
                        meetingFragment.setEntityId(objectId);
                    else
                        meetingDirty = true;
                    break;
                case 4:
                    absencesPageId = objectId;
                    if (absencesFragment != null)
                        absencesFragment.setEntityId(objectId);
                    else
                        absencesDirty = true;
                    break;
            }
        }

        /**
         * Only stores values; onCreate calls it before setup, so pages created afterwards read
         * them in createFragment.
         */
        public void configurePages(long groupPage, long publisherPage, long otherPage, long absencesPage,
                                   long meetingPage, int sortItem, boolean sortUp, int absencesSortItem,
                                   boolean absencesSortUp, boolean by, int groupItem, int publisherItem,
                                   int otherItem, int absencesItem, int meetingItem, boolean multiSelect,
                                   long student, String name, boolean parent, boolean editing, Bundle arguments) {
            sortMenuId = sortItem;
            sortAscending = sortUp;
            absencesSortMenuId = absencesSortItem;
            absencesSortAscending = absencesSortUp;
            groupBy = by;
            groupItemId = groupItem;
            publisherItemId = publisherItem;
            otherItemId = otherItem;
            absencesItemId = absencesItem;
            meetingItemId = meetingItem;
            groupPageId = groupPage;
            publisherPageId = publisherPage;
            otherPageId = otherPage;
            absencesPageId = absencesPage;
            meetingPageId = meetingPage;
            multiSelection = multiSelect;
            idStudent = student;
            fullName = name;
            forParent = parent;
            editMode = editing;
            args = arguments;
        }

        /**
         * Only the current page receives the text; other pages are left as they are.
         */
        public void applySearch(String searchText) {
            switch (getCurrentTab()) {
                case 0: {
                    if (groupFragment != null) {
                        groupFragment.setSearchText(searchText);
                    }
                    break;
                }
                case 1: {
                    if (publisherFragment != null) {
                        publisherFragment.setSearchText(searchText);
                    }
                    break;
                }
                case 2: {
                    if (otherFragment != null) {
                        otherFragment.setSearchText(searchText);
                    }
                    break;
                }
                case 3: {
                    if (meetingFragment != null) {
                        meetingFragment.setSearchText(searchText);
                    }
                    break;
                }
                case 4: {
                    if (absencesFragment != null) {
                        absencesFragment.setSearchText(searchText);
                    }
                    break;
                }
            }
        }

        /**
         * Page 3's background task takes no list of checked ids, so it always covers the whole
         * page.
         */
        public void exportCurrentPage(ExportCallback export, int idMenu, CharSequence title,
                                      CharSequence subtitle, CharSequence groupTitle, String listIdsChecked) {
            switch (getCurrentTab()) {
                case 0: {
                    if (groupFragment != null) {
                        groupFragment.startBackgroundTask(export, idMenu, title, subtitle, groupTitle,
                                listIdsChecked);
                    }
                    break;
                }
                case 1: {
                    if (publisherFragment != null) {
                        publisherFragment.startBackgroundTask(export, idMenu, title, subtitle, groupTitle,
                                listIdsChecked);
                    }
                    break;
                }
                case 2: {
                    if (otherFragment != null) {
                        otherFragment.startBackgroundTask(export, idMenu, title, subtitle, groupTitle,
                                listIdsChecked);
                    }
                    break;
                }
                case 3: {
                    if (meetingFragment != null) {
                        meetingFragment.startBackgroundTask(export, idMenu, title,
                                subtitle, groupTitle);
                    }
                    break;
                }
                case 4: {
                    if (absencesFragment != null) {
                        absencesFragment.startBackgroundTask(export, idMenu, title, subtitle,
                                groupTitle, listIdsChecked);
                    }
                    break;
                }
            }
        }

        /**
         * Sums getItemCount over the existing pages 0, 1, 2 and 4; a missing page adds 0.
         */
        public int countSelectedItems() {
            BaseListFragment group = groupFragment;
            int count;
            if (group != null) {
                count = group.getItemCount();
            } else {
                count = 0;
            }
            BaseListFragment publisher = publisherFragment;
            if (publisher != null)
                count += publisher.getItemCount();
            BaseListFragment other = otherFragment;
            if (other != null)
                count += other.getItemCount();
            BaseListFragment absences = absencesFragment;
            return absences != null ? count + absences.getItemCount() : count;
        }

        /**
         * Checked ids are joined with commas in the order group, other, publisher, absences.
         */
        public String getSelectedIds() {
            BaseListFragment group = groupFragment;
            String groupIds = group != null ? group.getCheckedIds() : null;
            BaseListFragment publisher = publisherFragment;
            String publisherIds = publisher != null ? publisher.getCheckedIds() : null;
            BaseListFragment other = otherFragment;
            String otherIds = other != null ? other.getCheckedIds() : null;
            BaseListFragment absences = absencesFragment;
            String absencesIds = absences != null ? absences.getCheckedIds() : null;
            return StringUtils.join(StringUtils.join(groupIds, ",", otherIds), ",",
                    StringUtils.join(publisherIds, ",", absencesIds));
        }

        /**
         * Text built by page 4; empty when that page does not exist, which sendAppFile treats as
         * nothing selected.
         */
        public String getAssignmentsText() {
            if (absencesFragment != null)
                return absencesFragment.getAssignmentsText();
            return "";
        }

        /**
         * Only page 3 selects the id; it is dropped when that page has not been created.
         */
        public void setIdForMeetingPage(long itemId) {
            if (meetingFragment != null) {
                meetingFragment.selectId(itemId);
            }
        }
    }

    private void selectStudent(long idStudent) {
        pagerAdapter.setIdForAllPages(idStudent);
    }

    /**
     * Tab 3 switches the visible sort menu to the second one; outside pick mode it also swaps
     * selection, share and export for add and remove.
     */
    private void updateMenuVisibility(int currentTab) {
        boolean isAbsences = currentTab == 3;
        if (sortMenu != null)
            sortMenu.setVisible(!isAbsences);
        if (sortAbsencesMenu != null)
            sortAbsencesMenu.setVisible(isAbsences);
        if (!pickMode) {
            if (selectItem != null)
                selectItem.setEnabled(!isAbsences);
            if (shareMenu != null)
                shareMenu.setVisible(!isAbsences);
            if (exportMenu != null)
                exportMenu.setVisible(!isAbsences);
            if (addMenu != null)
                addMenu.setVisible(isAbsences);
            if (removeMenu != null)
                removeMenu.setVisible(isAbsences);
        }
    }

    /**
     * Returns every field of the clicked row as extras with RESULT_OK.
     */
    private void finishWithResult() {
        Intent intent = new Intent();
        intent.putExtras(currentRecord);
        setResult(RESULT_OK, intent);
        finish();
    }

    /**
     * Direction rule: an item not yet checked starts ascending; tapping the checked item flips it,
     * read from the icon checkSortItem puts on a descending item. Example: item 11 checked
     * ascending has no icon, so a tap gives false; the icon then appears and the next tap gives
     * true.
     */
    private void applySortMenu(MenuItem item) {
        sortAscending = item.getIcon() != null || !item.isChecked();
        sortMenuId = item.getItemId();
        setSortKey(sortMenuId, sortAscending);
        SharedPreferences settings = getPreferences();
        final SharedPreferences.Editor editor = settings.edit();
        editor.putInt("IdMenuSort", sortMenuId);
        editor.putBoolean("sortASC", sortAscending);
        editor.apply();
        checkSortItem(item);
    }

    /**
     * Finds the fixed menu items and adds the sort entries with ids 5 to 22 and 31 to 33 that
     * onOptionsItemSelected dispatches; the third argument of add sets their order in the submenu.
     */
    private void setupOptionsMenu(Menu menu) {
        setupSearch(menu, new com.service.meetingschedule.SearchListener(this));
        selectItem = menu.findItem(2131296599);
        shareMenu = menu.findItem(2131296486);
        exportMenu = menu.findItem(2131296479);
        addMenu = menu.findItem(2131296606);
        removeMenu = menu.findItem(2131296574);
        groupByItem = menu.findItem(2131296593);
        groupByItem.setChecked(groupBy);
        if (navigationFragment != null) {
            // Group-by is disabled while the fixed selection entry -2000 is chosen, as
            // updateHeader also does.
            groupByItem.setEnabled(navigationFragment.getSelectedId() != -2000L);
        }
        sortMenu = menu.findItem(2131296625);
        setupSortMenu(sortMenu);
        sortAbsencesMenu = menu.findItem(2131296626);
        setupSortMenu(sortAbsencesMenu);
        Menu sub = sortMenu.getSubMenu();
        sortByNameItem = sub.add(0, 5, 1, 2131755259);
        sortByAgeItem = sub.add(0, 6, 2, 2131755190);
        sortByGroupItem = sub.add(0, 7, 3, 2131755259);
        sortByRoleItem = sub.add(0, 8, 4, 2131755259);
        sortByPositionItem = sub.add(0, 11, 10, 2131755273);
        sortByDateItem = sub.add(0, 12, 11, 2131755274);
        sortByStatusItem = sub.add(0, 13, 12, 2131755456);
        sortByTypeItem = sub.add(0, 21, 13, 2131755451);
        sortByLastItem = sub.add(0, 22, 14, 2131755479);

        sub = sortAbsencesMenu.getSubMenu();
        sortAbsencesByNameItem = sub.add(0, 31, 2, 2131755190);
        sortAbsencesByDateItem = sub.add(0, 32, 10, 2131755273);
        sortAbsencesByReasonItem = sub.add(0, 33, 11, 2131755274);

        sortByNameItem.setCheckable(true);
        sortByAgeItem.setCheckable(true);
        sortByGroupItem.setCheckable(true);
        sortByRoleItem.setCheckable(true);
        sortByPositionItem.setCheckable(true);
        sortByDateItem.setCheckable(true);
        sortByStatusItem.setCheckable(true);
        sortByTypeItem.setCheckable(true);
        sortByLastItem.setCheckable(true);

        sortAbsencesByNameItem.setCheckable(true);
        sortAbsencesByDateItem.setCheckable(true);
        sortAbsencesByReasonItem.setCheckable(true);

        // Name and age sort (5, 6) show only in S89 mode, group sort (7) only in Other and role
        // sort (8) only in Publisher mode, matching the sort ids onCreate forces.
        if (!selectToS89) {
            sortByNameItem.setVisible(false);
            sortByAgeItem.setVisible(false);
        }

        if (!selectToOther) {
            sortByGroupItem.setVisible(false);
        }
        if (!selectToPublisher) {
            sortByRoleItem.setVisible(false);
        }

        // Skipped while pagerAdapter is still null; otherwise visibility follows the current tab
        // at once.
        if (pagerAdapter != null) {
            updateMenuVisibility(getCurrentTab());
        }
    }

    /**
     * Tabs 1 and 2 use their own lists, and tab 3 uses the list of the first shown tab among 0, 1
     * and 2 so its filters match that page; with none shown it takes allItems.
     */
    private void updateNavigationItems(int currentTab) {
        List items;
        switch (currentTab) {
            case 1:
                items = firstTabItems;
                break;
            case 2:
                items = secondTabItems;
                break;
            case 3:
                items = showFirstTab ? allItems : showSecondTab ? firstTabItems : showThirdTab ? secondTabItems : allItems;
                break;
            default:
                items = allItems;
                break;
        }
        groupAdapter.setItems(getCurrentTitle(), items);
    }

    /**
     * Only without a detail pane, matching refreshAfterChange; the intent carries no extras.
     */
    private void setResultIfNeeded() {
        if (detailFragment == null) {
            Intent intent = new Intent();
            setResult(resultCode, intent);
        }
    }

    /**
     * Builds the message from a date and Option in the args plus the person bundle, then sends it
     * by the chosen id: 101 and 103 to PhoneMobile, 102 to Email, 104 through the message's own
     * send. A null message sends nothing.
     */
    private void handleShareAction(Bundle bundle, int id) {
        try {
            AppFileFragment.Message msg = AppFileFragment.createMessage(this,
                    new CalendarDate(pagerAdapter.args),
                    pagerAdapter.args.getInt("Option"), bundle);
            if (msg != null) {
                switch (id) {
                    case 101:
                        ErrorLogger.sendSms(this, bundle.getString("PhoneMobile"), msg.getText());
                        break;
                    case 102:
                        ErrorLogger.sendEmailWithAttachment(this,
                                getString(2131755442),
                                msg.getText(),
                                msg.subject,
                                bundle.getString("Email"));
                        break;
                    case 103:
                        CommonUtils.sendMessage(this, bundle.getString("PhoneMobile"), msg.getShortText());
                        break;
                    case 104:
                        msg.send(ExportCallback.Send, StringUtils.format(this,
                                2131755442,
                                bundle.getString("FullName")), msg.subject);
                        break;
                    default:
                        break;
                }
            }
        } catch (Exception e) {
            ErrorLogger.showError(e, this);
        }
    }

    /**
     * Filter entries with fixed ids; 0 to 5 match the Status values a header click selects through
     * changeStatus, and getGroupSubtitle treats -2 as having no subtitle.
     */
    private void initFilterLists(int currentTab) {
        allItems = new ArrayList<>();
        allItems.add(new CommonUtils.FilterItem(-2L, getString(2131755166)));
        allItems.add(new CommonUtils.FilterItem(0L, getString(2131755580), true));
        allItems.add(new CommonUtils.FilterItem(1L, getString(2131755883)));
        allItems.add(new CommonUtils.FilterItem(2L, getString(2131755454)));
        allItems.add(new CommonUtils.FilterItem(5L, getString(2131755491)));
        allItems.add(new CommonUtils.FilterItem(3L, getString(2131755568)));
        allItems.add(new CommonUtils.FilterItem(4L, getString(2131755470)));
        allItems.add(new CommonUtils.FilterItem(-3L, getString(2131755197), true));

        firstTabItems = new ArrayList<>();
        firstTabItems.add(new CommonUtils.FilterItem(-2L, getString(2131755166)));
        firstTabItems.add(new CommonUtils.FilterItem(1L, getString(2131755883), true));
        firstTabItems.add(new CommonUtils.FilterItem(2L, getString(2131755454)));
        firstTabItems.add(new CommonUtils.FilterItem(5L, getString(2131755491)));
        firstTabItems.add(new CommonUtils.FilterItem(3L, getString(2131755568)));
        firstTabItems.add(new CommonUtils.FilterItem(4L, getString(2131755470)));
        firstTabItems.add(new CommonUtils.FilterItem(-3L, getString(2131755197), true));

        secondTabItems = new ArrayList<>();
        secondTabItems.add(new CommonUtils.FilterItem(-2L, getString(2131755166)));
        secondTabItems.add(new CommonUtils.FilterItem(1L, getString(2131755883), true));
        secondTabItems.add(new CommonUtils.FilterItem(2L, getString(2131755454)));
        secondTabItems.add(new CommonUtils.FilterItem(5L, getString(2131755491)));
        secondTabItems.add(new CommonUtils.FilterItem(3L, getString(2131755568)));
        secondTabItems.add(new CommonUtils.FilterItem(4L, getString(2131755470)));
        secondTabItems.add(new CommonUtils.FilterItem(-3L, getString(2131755197), true));

        updateNavigationItems(currentTab);
    }

    /**
     * Sets the section-list title from the item, the tab subtitle from the item's drawer section
     * or the tab's default title, and disables group-by for -2000.
     */
    private void updateHeader(SendOption ttlOption) {
        SendOption tabItem = navigationFragment.getSectionOf(ttlOption.getId());
        if (groupAdapter != null)
            groupAdapter.setTitle(getTitleFor(ttlOption));
        if (pagerAdapter != null) {
            String title = getSelectedTitle(ttlOption, tabItem);
            pagerAdapter.setTabSubtitle(title,
                    pagerAdapter.getCurrentTab());
        }
        if (groupByItem != null) {
            groupByItem.setEnabled(ttlOption.getId() != -2000);
        }
    }

    /**
     * False when no filter entry is selected.
     */
    private boolean isCurrentItemChecked() {
        CommonUtils.FilterItem item = getCurrentGroup();
        if (item == null)
            return false;
        return item.isActive();
    }

    /**
     * Each selection mode keeps its sorts, grouping and saved filters in its own preferences file,
     * so choices in one mode do not change another; the order matches the mode chain in onCreate.
     */
    private String getPreferencesName() {

        if (selectToS89) {
            return "studentsS89";
        } else if (selectToOther) {
            return "studentsOther";
        } else if (selectToPublisher) {
            return "studentsPublisher";
        } else if (selectToArrangement) {
            return "studentsArrangement";
        } else if (selectToAssignments) {
            return "studentsAssignments";
        } else if (selectToExcluded) {
            return "studentsExcluded";
        }
        return "students";
    }

    /**
     * Collects the Email column of the selected ids, each prefixed by a semicolon, then drops the
     * first character: two rows give ;first;second and then first;second. An empty result still
     * calls sendEmail, with an empty recipient string, and the database is closed in every case.
     */
    private void sendEmails(String listIdsChecked, String title, String subtitle) {

        StringBuilder toList = new StringBuilder();
        ScheduleDatabase db = new ScheduleDatabase(this, true);
        Cursor contacts = null;
        try {
            db.open();
            contacts = db.getContactColumn(listIdsChecked, "Email");
            if (contacts != null && contacts.moveToFirst()) {
                do {
                    toList.append(";").append(contacts.getString(0));
                } while (contacts.moveToNext());
            }
        } catch (Exception e) {
            ErrorLogger.showError(e, this);
        } finally {
            if (contacts != null)
                contacts.close();
            db.close();
        }
        ErrorLogger.sendEmail(this, toList.length() > 0 ? toList.substring(1) : "", title, subtitle);
    }

    /**
     * Phone numbers are joined with a trailing semicolon, so two rows give first;second; database
     * errors are shown and the send goes on with whatever was read.
     */
    private void sendSms(String listIdsChecked, String description) {
        StringBuilder numbers = new StringBuilder();
        ScheduleDatabase db = new ScheduleDatabase(this, true);
        Cursor contacts = null;
        try {
            db.open();
            contacts = db.getContactColumn(listIdsChecked, "PhoneMobile");
            if (contacts != null && contacts.moveToFirst()) {
                do {
                    numbers.append(contacts.getString(0)).append(";");
                } while (contacts.moveToNext());
            }
        } catch (Exception e) {
            ErrorLogger.showError(e, this);
        } finally {
            if (contacts != null)
                contacts.close();
            db.close();
        }
        ErrorLogger.sendSms(this, numbers.toString(), description);
    }

    private SendOption getCurrentItem() {
        return navigationFragment.getSelectedItem();
    }

    /**
     * No subtitle while drawer entry 0 is selected.
     */
    private CharSequence getSubtitle() {
        if (navigationFragment.getSelectedId() == 0L) {
            return null;
        }
        return groupAdapter.getTitle();
    }

    /**
     * Opens another copy of this screen in share-selection mode on the same tab and drawer item;
     * its result comes back as request 510, which reloads the pages.
     */
    private void startMultiSelection(int idItem) {
        Intent intent = new Intent(this, StudentListActivity.class);
        intent.putExtra("ForMultiSelection", true);
        intent.putExtra("Option", idItem);
        intent.putExtra("IdTab", getCurrentTab());
        intent.putExtra("SelectToShare", true);
        startActivityForResult(intent, 510);
    }

    /**
     * No subtitle while the section list sits on entry -2.
     */
    private CharSequence getGroupSubtitle() {
        if (groupAdapter.getSelectedId() == -2L) {
            return null;
        }
        return groupAdapter.getSubtitle();
    }

    /**
     * Builds the bulk-action list: phone and mail, then share and export ids also handled by
     * dispatchPendingAction, then flag options for the first shown tab among 0, 1 and 2. Service
     * groups and tasks are copied from the drawer sections loaded by applyLoadResult.
     */
    private void showSendOptions() {
        final List<SendOption> options = new ArrayList<>();
        options.add(new SendOption(getString(2131755797)));
        options.add(new SendOption(101, getString(2131755755)));
        options.add(new SendOption(102, getString(2131755645)));
        options.add(new SendOption(getString(2131755267)));
        options.add(new SendOption(2131296616, getString(2131755738)));
        options.add(new SendOption(2131296611, getString(2131755736)));
        options.add(new SendOption(2131296609, getString(2131755442)));
        options.add(new SendOption(2131296610, getString(2131755735)));
        options.add(new SendOption(getString(2131755258)));
        options.add(new SendOption(2131296584, getString(2131755738)));
        options.add(new SendOption(2131296579, getString(2131755736)));
        options.add(new SendOption(2131296577, getString(2131755442)));
        options.add(new SendOption(2131296578, getString(2131755735)));
        options.add(new SendOption(getString(2131755468)));
        if (showFirstTab) {
            options.add(new SendOption(-20, getString(2131755665)));
            options.add(new SendOption(-30, getString(2131755663)));
            options.add(new SendOption(-50, getString(2131755535)));
            options.add(new SendOption(-100, getString(2131755446)));
            options.add(new SendOption(-60, getString(2131755545)));
            options.add(new SendOption(-70, getString(2131755553)));
            options.add(new SendOption(-85, getString(2131755539)));
            options.add(new SendOption(-80, getString(2131755537)));
            options.add(new SendOption(-90, getString(2131755557)));
        } else if (showSecondTab) {
            options.add(new SendOption(-20, getString(2131755665)));
            options.add(new SendOption(-30, getString(2131755663)));
            options.add(new SendOption(-220, getString(2131755463)));
            options.add(new SendOption(-200, getString(2131755496)));
            options.add(new SendOption(-202, getString(2131755497)));
            options.add(new SendOption(-203, getString(2131755458)));
            // Starts 3 past the section start to skip its separator, header and fixed -240 entry;
            // if groups were never loaded both bounds are 0 and nothing is copied.
            for (int i = assignmentSectionStart + 3; i < assignmentSectionEnd; i++) {
                SendOption option = navigationFragment.getItem(i);
                options.add(new SendOption(option.getId(), option.getTitle()));
            }
        } else if (showThirdTab) {
            options.add(new SendOption(-250, getString(2131755434)));
            if (featureFlags.midweekMeeting) {
                options.add(new SendOption(-260, getString(2131755618)));
                options.add(new SendOption(-270, getString(2131755435)));
                options.add(new SendOption(-280, getString(2131755429)));
                options.add(new SendOption(-300, getString(2131755466)));
                options.add(new SendOption(-290, getString(2131755425)));
                options.add(new SendOption(-400, getString(2131755481)));
                options.add(new SendOption(-410, getString(2131755427)));
                options.add(new SendOption(-420, getString(2131755508)));
            }
            if (featureFlags.publicTalks || featureFlags.weekendMeeting) {
                options.add(new SendOption(-430, getString(2131755619)));
            }
            if (featureFlags.weekendMeeting) {
                options.add(new SendOption(-440, getString(2131755509)));
                // Same offset for tasks, skipping the fixed -450 entry; copied ids stay encoded,
                // so hasMatchingStudents sends them to updateSelectedTask.
                for (int i = arrangementSectionStart + 3; i < arrangementSectionEnd; i++) {
                    SendOption option = navigationFragment.getItem(i);
                    options.add(new SendOption(option.getId(), option.getTitle()));
                }
            }
        }

        showSelectionDialog(options, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Id and title are stored before acting so a permission prompt during the action
                // can replay it through retryPendingAction.
                lastMenuId = options.get(which)
                        .getId();
                lastTitle = options.get(which)
                        .getTitle();
                dispatchPendingAction();
            }
        });
    }

    private void showSelectionDialog(List list, DialogInterface.OnClickListener listener) {
        // Captures the checked ids once, so the chosen action uses this snapshot even if checks
        // change later. With none checked a message appears and no dialog opens. The title shows
        // checked and total counts, for example 3 / 10 for the ids 4,9,12 out of 10 rows.
        selectedIds = getListIds();
        if (StringUtils.isEmpty(selectedIds)) {
            ErrorLogger.showMessage(this, 2131755085);
        } else {
            String[] items = selectedIds.split(",");
            int totalItems = countSelectedItems();
            SendOptionAdapter adapter = new SendOptionAdapter(this, list);
            StringBuilder builder = new StringBuilder(getCurrentTitle())
                    .append(getString(2131755338))
                    .append(" ")
                    .append(items.length)
                    .append(" / ")
                    .append(totalItems);

            AlertDialog.Builder select = new AlertDialog.Builder(this)
                    .setTitle(builder)
                    .setIcon(CommonUtils.getTintedIcon(this, 2131230961))
                    .setAdapter(adapter, listener)
                    .setCancelable(true)
                    .setNegativeButton(android.R.string.cancel, null);
            select.show();
        }
    }

    /** The rows of the pages a selection is taken from (page 3 left out). */
    @Override
    public int countSelectedItems() {
        return pagerAdapter.countSelectedItems();
    }

    private String getListIds() {
        return pagerAdapter.getSelectedIds();
    }

    /**
     * Asks before writing; on confirm hasMatchingStudents updates the checked rows, and only when
     * it reports success does a message appear and the pages reload.
     */
    private void confirmSelection(final int itemId, String title) {
        CommonUtils.showConfirmDialog(this, getString(2131755144),
                " \u2022 ".concat(title).concat("\n\n").concat(getString(2131755834)),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (hasMatchingStudents(itemId)) {
                            ErrorLogger.showMessage(StudentListActivity.this, 2131755139);
                            refreshFragments();
                            refreshAfterChange();
                        }
                    }
                });
    }

    /**
     * Runs menu export and share items against the whole current page and reports whether the id
     * was one of them; false lets onOptionsItemSelected return false.
     */
    private boolean handleMenuAction() {
        switch (lastMenuId) {
            case 2131296575:
            case 2131296576:
            case 2131296577:
            case 2131296578:
            case 2131296579:
            case 2131296581:
            case 2131296584:
                exportContent(ExportCallback.Export, lastMenuId);
                return true;
            case 2131296580:
                exportDefault(ExportCallback.Export);
                return true;
            case 2131296607:
            case 2131296608:
            case 2131296609:
            case 2131296610:
            case 2131296611:
            case 2131296613:
            case 2131296616:
                exportContent(ExportCallback.Share, lastMenuId);
                return true;
            case 2131296612:
                exportDefault(ExportCallback.Share);
                return true;
            default:
                return false;
        }
    }

    // Maps a drawer item id to the name of the matching column
    private static String getFieldKey(int menuItemId) {
        switch (menuItemId) {
            case -440:
                return "ReaderW";
            case -430:
                return "Chairman";
            case -420:
                return "ReaderBS";
            case -410:
                return "CongregationBS";
            case -400:
                return "Living";
            case -300:
                return "discussion";
            case -290:
                return "Counselor";
            case -280:
                return "Gems";
            case -270:
                return "Treasures";
            case -260:
                return "ChairmanLAMM";
            case -250:
                return "Prayers";
            // Ids with no column, including positive group ids, give null.
            default:
                return null;
        }
    }

    /**
     * The dialog cannot be cancelled by Back or outside taps; its positive button moves progress
     * to a notification as status 2 and the negative one aborts.
     */
    private void showProgressDialog() {
        progressDialog = new ProgressDialog(this);
        progressDialog.setCancelable(false);
        progressDialog.setIcon(CommonUtils.getTintedIcon(this, 2131230945));
        progressDialog.setTitle(2131755672);
        progressDialog.setMessage(getString(2131755673));
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setProgress(0);
        progressDialog.setButton(Dialog.BUTTON_POSITIVE,
                getString(2131755726), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ErrorLogger.showLongMessage(StudentListActivity.this, 2131755725);
                        appfileStatus = 2;
                        showAppfileNotification();
                    }
                });
        progressDialog.setButton(Dialog.BUTTON_NEGATIVE,
                getString(2131755727), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        abortAppfileSend();
                    }
                });
        progressDialog.show();
        // When notifications are disabled the move to a notification is not offered.
        if (!CommonUtils.isNotificationEnabled(this))
            progressDialog.getButton(Dialog.BUTTON_POSITIVE)
                    .setEnabled(false);
    }

    /**
     * Builds the ongoing notification with a cancel action and posts it under the shared
     * notification id that onProgress and onSendFinished also use.
     */
    private void showAppfileNotification() {
        notificationBuilder = buildNotification(this, "com.service.stop.email");
        // Show the notification
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(GroupActivityHelper.notificationId, notificationBuilder.build());
    }

    /**
     * Starts at progress 0 of 1 until onProgress supplies real values. The cancel action is a
     * broadcast to AlarmReceiver carrying the given action; each build takes a new request code so
     * its PendingIntent is kept apart from earlier ones.
     */
    private static NotificationHelper.Builder buildNotification(Context context, String action) {
        NotificationHelper.Builder builder = new NotificationHelper.Builder(
                context, "GMAIL",
                2131755672);
        builder.setContentTitle(context.getString(2131755672))
                .setContentText(context.getString(2131755673))
                .setSmallIcon(2131230945)
                .setColor(CommonUtils.getNotificationColor(context))
                .setCategory("service")
                .setOngoing(true)
                .setWhen(System.currentTimeMillis())
                .setSubText("")
                .setPriority(2)
                .setProgress(1, 0, false);
        // Define an intent to cancel the operation
        Intent cancelIntent = new Intent(context, AlarmReceiver.class);
        cancelIntent.addCategory(Intent.CATEGORY_DEFAULT);
        cancelIntent.setAction(action);
        PendingIntent dismissIntent = CommonUtils.getBroadcast(context, GroupActivityHelper.nextRequestCode(),
                cancelIntent, 0);
        builder.addAction(2131230932,
                context.getString(2131755727), dismissIntent);
        return builder;
    }

    /**
     * Clears the status at once and sets the static AppFileFragment.cancelled flag.
     */
    private void abortAppfileSend() {
        appfileStatus = 0;
        AppFileFragment.cancelled = true;
        ErrorLogger.showMessage(this, 2131755728);
    }

    /**
     * Refuses to start while a send runs. Otherwise it uses the text from page 4; an existing
     * appfile_fragment is updated with the new data, and only when none exists is one added under
     * that tag.
     */
    private void sendAppFile() {
        if (appfileStatus > 0) {
            ErrorLogger.showLongMessage(this, 2131755725);
        } else {
            FragmentManager fm = getSupportFragmentManager();
            AppFileFragment appFile = (AppFileFragment) fm.findFragmentByTag("appfile_fragment");
            String listIds = pagerAdapter.getAssignmentsText();
            if (StringUtils.isEmpty(listIds)) {
                ErrorLogger.showMessage(this, 2131755085);
            } else if (appFile == null) {
                AppFileFragment newFile = new AppFileFragment(pagerAdapter.args, listIds);
                fm.beginTransaction().add(newFile, "appfile_fragment")
                        .commit();
            } else {
                appFile.update(pagerAdapter.args, listIds);
            }
        }
    }

    /**
     * Tasks load only with weekend meetings and, in pick mode, only for Other selection with an
     * idTask above 0 in the args. Example: pick mode without SelectToOther gives false.
     */
    private boolean shouldLoadTasks() {
        return featureFlags.weekendMeeting
                && (!pickMode || selectToOther && pagerAdapter.args.getLong("idTask") > 0L);
    }

    /**
     * Preferences file named by the current mode, private to the app.
     */
    private SharedPreferences getPreferences() {
        return getSharedPreferences(getPreferencesName(),
                Context.MODE_PRIVATE);
    }

    private void openHelp() {
        CommonUtils.openHelp(this);
    }

    private void openStudent() {
        openStudentRecord(currentRecord);
    }

    /**
     * Tab 3 rows open through openAbsence with request 550, others as a person detail with request
     * 500.
     */
    private void openStudentRecord(Bundle bundle) {
        if (getCurrentTab() == 3) {
            GroupActivityHelper.openAbsence(this, bundle, 550);
        } else {
            openPersonDetail(bundle);
        }
    }

    /**
     * Tab 3 goes through the same helper as opening; other tabs start StudentDetailSaveActivity
     * with the row as extras under request 500.
     */
    private void openEditStudent() {
        if (getCurrentTab() == 3) {
            GroupActivityHelper.openAbsence(this, currentRecord, 550);
        } else {
            Intent intent = new Intent(this, StudentDetailSaveActivity.class);
            intent.putExtras(currentRecord);
            startActivityForResult(intent, 500);
        }
    }

    /**
     * Uses _id, full name and Favorite from the row; a null bundle opens nothing.
     */
    private void openPersonDetail(Bundle publisher) {
        if (publisher != null) {
            GroupActivityHelper.openPublisher(this,
                    publisher.getLong("_id"),
                    CommonUtils.getFullName(this,
                            publisher),
                    publisher.getInt("Favorite"),
                    500);
        }
    }

    /**
     * Creates the pane once and reuses it: later rows restore state and refresh, and the menu
     * updates only while the pane is shown.
     */
    private void openDetailFragment() {
        if (detailFragment == null) {
            setDetailTitle(2131755880);
            detailFragment = new StudentDetailActivity.StudentDetailPager(this, getDetailContainer(), currentRecord);
            detailFragment.addTabs(featureFlags);
            // When the pane changes a record, that id is selected on all pages and the pages
            // reload.
            detailFragment.setHeader(getDetailHeader(), new BaseListActivity.OnRecordChangedListener() {

                @Override
                public void onRecordChanged(long id) {
                    selectStudent(id);
                    refreshFragments();
                }
            });
            detailFragment.setupViews();
            detailFragment.setCurrentItem(0);
            detailFragment.restoreState(currentRecord);
            detailFragment.bindMenu(inflateDetailMenu(2131558416));
        } else {
            detailFragment.restoreState(currentRecord);
            detailFragment.refreshAll(currentRecord);
            if (isDetailShown()) {
                detailFragment.updateMenu();
            }
        }
    }

    /**
     * Replays the last action through the path that started it: share selection through
     * dispatchPendingAction, a toolbar action of the detail pane through that pane, otherwise
     * handleMenuAction with lastMenuId.
     */
    private void retryPendingAction() {
        if (selectToShare) {
            dispatchPendingAction();
        } else if (detailFragment != null && detailFragment.fromToolbar) {
            detailFragment.handleSelectedAction();
        } else {
            handleMenuAction();
        }
    }

    /**
     * Always asks for groups, while tasks follow shouldLoadTasks; restarting discards the old
     * loader and its cached result.
     */
    private void reloadData() {
        Bundle bundle = new Bundle();
        bundle.putBoolean("loadGroups", true);
        bundle.putBoolean("loadTasks", shouldLoadTasks());
        restartLoader(173, bundle, loaderCallbacks);
    }

    private void refreshFragments() {
        pagerAdapter.refreshAllPages();
    }

    private void notifyDataChanged() {
        pagerAdapter.notifyPagesChanged();
    }

    /**
     * Maps a drawer option to a column and value and writes it to all selected rows. Role options
     * set their column to 1, -20 and -30 set SexMF to 1 and 0, encoded task ids go to
     * updateSelectedTask and positive ids set idGroup to that id. Example: -440 writes ReaderW =
     * 1; group 7 writes idGroup = 7. Other ids write nothing and return false.
     */
    private boolean hasMatchingStudents(int itemId) {
        String field = "SexMF";
        switch (itemId) {
            case -440:
                field = "ReaderW";
                itemId = 1;
                break;
            case -430:
                field = "Chairman";
                itemId = 1;
                break;
            case -420:
                field = "ReaderBS";
                itemId = 1;
                break;
            case -410:
                field = "CongregationBS";
                itemId = 1;
                break;
            case -400:
                field = "Living";
                itemId = 1;
                break;
            case -300:
                field = "discussion";
                itemId = 1;
                break;
            case -290:
                field = "Counselor";
                itemId = 1;
                break;
            case -280:
                field = "Gems";
                itemId = 1;
                break;
            case -270:
                field = "Treasures";
                itemId = 1;
                break;
            case -260:
                field = "ChairmanLAMM";
                itemId = 1;
                break;
            case -250:
                field = "Prayers";
                itemId = 1;
                break;
            case -220:
                field = "FieldServiceMeeting";
                itemId = 1;
                break;
            case -203:
                field = "Transport";
                itemId = 1;
                break;
            case -202:
                field = "PublicMetropolitan";
                itemId = 1;
                break;
            case -200:
                field = "PublicWitnessing";
                itemId = 1;
                break;
            case -100:
                field = "Assistant";
                itemId = 1;
                break;
            case -90:
                field = "Talk";
                itemId = 1;
                break;
            case -85:
                field = "Explaining";
                itemId = 1;
                break;
            case -80:
                field = "BibleStudy";
                itemId = 1;
                break;
            case -70:
                field = "ReturnVisits";
                itemId = 1;
                break;
            case -60:
                field = "InitialCall";
                itemId = 1;
                break;
            case -50:
                field = "BibleReading";
                itemId = 1;
                break;
            case -30:
                itemId = 0;
                break;
            case -20:
                itemId = 1;
                break;
            default:
                // Encoded task ids are below -10000, so none of the fixed cases above catches
                // them.
                if (isEncodedId(itemId)) {
                    return updateSelectedTask(itemId);
                }
                if (itemId > 0) {
                    // Positive ids are service groups
                    field = "idGroup";
                    break;
                }
                return false;
        }
        return updateSelectedField(field, itemId);
    }

    /**
     * Opens its own database helper, writes through setFlag for selectedIds and closes it in every
     * case; errors are shown and give false.
     */
    private boolean updateSelectedField(String field, int value) {
        ScheduleDatabase db = new ScheduleDatabase(this, false);
        try {
            db.open();
            return db.setFlag(field, value, selectedIds);
        } catch (Exception e) {
            ErrorLogger.showError(e, this);
            return false;
        } finally {
            db.close();
        }
    }

    /**
     * Decodes the drawer id back to the task id before adding it for the selected rows.
     */
    private boolean updateSelectedTask(int itemId) {
        ScheduleDatabase db = new ScheduleDatabase(this, false);
        try {
            db.open();
            return db.addTask(decodeTaskId(itemId), selectedIds);
        } catch (Exception e) {
            ErrorLogger.showError(e, this);
            return false;
        } finally {
            db.close();
        }
    }

    private void openGroupsList() {
        LocalCongregationPreference.OpenListGroupsService(this);
    }

    /**
     * Header text: the name on the first line, then the Ini date and, when End is set, an arrow
     * and the End date.
     */
    private String buildFullNameLabel() {
        StringBuilder message = new StringBuilder();
        message.append(currentRecord.getString("FullName"))
                .append("\n");

        CalendarDate ini = new CalendarDate(currentRecord, "Ini");
        CalendarDate end = new CalendarDate(currentRecord, "End");
        message.append(ini.format(this));
        if (!end.isEmpty())
            message.append(" \u2794 ")
                    .append(end.format(this));
        return message.toString();
    }

    /**
     * Tab 3 asks through a delete dialog and deletes the row's absence record; other tabs confirm
     * and call removeStudent. Each refreshes only when the database reports success.
     */
    private void showRemoveDialog() {
        if (getCurrentTab() == 3) {
            CommonUtils.showDeleteDialog(this,
                    buildFullNameLabel(), new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (isS89Student())
                                refreshAfterChange();
                        }
                    });
        } else {
            CommonUtils.showConfirmDialog(this,
                    currentRecord.getString("FullName"),
                    StringUtils.joinLines(this,
                            2131755147, 2131755881,
                            2131755882, 2131755191),
                    new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (isOtherStudent()) {
                                refreshAfterChange();
                                updateTitle();
                            }
                        }
                    });
        }
    }

    /**
     * Deletes the absence with the current row's _id and returns the database result; errors are
     * shown and give false.
     */
    private boolean isS89Student() {
        ScheduleDatabase db = new ScheduleDatabase(this, false);
        try {
            db.open();
            return db.deleteAbsence(currentRecord.getLong("_id"));
        } catch (Exception e) {
            ErrorLogger.showError(e, this);
        } finally {
            db.close();
        }
        return false;
    }

    /**
     * Calls removeStudent for the current row's _id; errors are shown and give false.
     */
    private boolean isOtherStudent() {
        ScheduleDatabase db = new ScheduleDatabase(this, false);
        try {
            db.open();
            return db.removeStudent(currentRecord.getLong("_id"));
        } catch (Exception e) {
            ErrorLogger.showError(e, this);
        } finally {
            db.close();
        }
        return false;
    }

    /**
     * Calls deleteStudent for the current row's _id; it serves the permanent delete of item 14.
     */
    private boolean isPublisherStudent() {
        ScheduleDatabase db = new ScheduleDatabase(this, false);
        try {
            db.open();
            return db.deleteStudent(currentRecord.getLong("_id"));
        } catch (Exception e) {
            ErrorLogger.showError(e, this);
        } finally {
            db.close();
        }
        return false;
    }

    /**
     * After confirmation deletes permanently and, on success, refreshes the lists and the title.
     */
    private void confirmDeleteStudent() {
        CommonUtils.showDeletePermanentlyDialog(this, currentRecord.getString("FullName"),
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (isPublisherStudent()) {
                            refreshAfterChange();
                            updateTitle();
                        }
                    }
                });
    }

    /**
     * A header id of 0 maps to -240, the fixed entry of the group section. When the drawer item
     * changes, the old one is kept in pendingGroup so Back can restore it.
     */
    private void changeGroup(long idGroup) {
        if (idGroup == 0L) {
            idGroup = -240L;
        }
        long menuItem = navigationFragment.getSelectedId();
        if (menuItem != idGroup) {
            // Change must be undone if back button is touched
            pendingGroup.changed = true;
            pendingGroup.groupId = menuItem;
            // set as selected the clicked position
            navigationFragment.selectItem(idGroup, true);
            setGroupId((int) idGroup);
        }
    }

    private void setGroupId(int idGroup) {
        pagerAdapter.setSortIdForPage(idGroup);
    }

    /**
     * Remembers the previous filter id in pendingStatus and selects the new one; clicking the
     * current id does nothing.
     */
    private void changeStatus(long itemId) {
        long menuItem = getCurrentGroup().id;
        if (menuItem != itemId) {
            // Change must be undone if back button is touched
            pendingStatus.changed = true;
            pendingStatus.groupId = menuItem;
            // set as selected the clicked position
            groupAdapter.setSelectedId(itemId, false);
        }
    }

    private void setSelectedId(long idMenu) {
        pagerAdapter.setCurrentPageId(idMenu);
    }

    /**
     * Checks the rows of the current page and the ones after it through prepareAllPages.
     */
    private void reloadCurrentPage() {
        pagerAdapter.prepareAllPages();
    }

    /**
     * Unchecks the rows of the current page and the ones after it through finishAllPages.
     */
    private void reloadPagesData() {
        pagerAdapter.finishAllPages();
    }

    private void selectArrangement(long idTask) {
        pagerAdapter.setIdForMeetingPage(idTask);
    }

    private void setSortKey(int menuSelected, boolean byAscending) {
        pagerAdapter.setPageSortKey(menuSelected, byAscending);
    }

    /**
     * Leaves exactly one item checked and at most one icon; the icon marks a descending sort,
     * which applySortMenu reads back on the next tap.
     */
    private void checkSortItem(MenuItem item) {
        sortByNameItem.setChecked(false);
        sortByAgeItem.setChecked(false);
        sortByGroupItem.setChecked(false);
        sortByRoleItem.setChecked(false);
        sortByPositionItem.setChecked(false);
        sortByDateItem.setChecked(false);
        sortByStatusItem.setChecked(false);
        sortByTypeItem.setChecked(false);
        sortByLastItem.setChecked(false);

        item.setChecked(true);
        sortByNameItem.setIcon(null);
        sortByAgeItem.setIcon(null);
        sortByGroupItem.setIcon(null);
        sortByRoleItem.setIcon(null);
        sortByPositionItem.setIcon(null);
        sortByDateItem.setIcon(null);
        sortByStatusItem.setIcon(null);
        sortByTypeItem.setIcon(null);
        sortByLastItem.setIcon(null);
        if (!sortAscending)
            item.setIcon(2131230841);
    }

    private void setAbsencesSortKey(int menuSelected, boolean byAscending) {
        pagerAdapter.setPageAbsencesSortKey(menuSelected, byAscending);
    }

    /**
     * Same direction rule as applySortMenu, stored under the separate keys IdMenuSortAbsences and
     * sortASCAbsences and applied only to page 3.
     */
    private void applyAbsencesSortMenu(MenuItem item) {
        sortAbsencesAscending = item.getIcon() != null || !item.isChecked();
        sortAbsencesMenuId = item.getItemId();
        setAbsencesSortKey(sortAbsencesMenuId, sortAbsencesAscending);
        SharedPreferences settings = getPreferences();
        final SharedPreferences.Editor editor = settings.edit();
        editor.putInt("IdMenuSortAbsences", sortAbsencesMenuId);
        editor.putBoolean("sortASCAbsences", sortAbsencesAscending);
        editor.apply();
        checkAbsencesSortItem(item);
    }

    private void checkAbsencesSortItem(MenuItem item) {
        sortAbsencesByNameItem.setChecked(false);
        sortAbsencesByDateItem.setChecked(false);
        sortAbsencesByReasonItem.setChecked(false);
        item.setChecked(true);
        sortAbsencesByNameItem.setIcon(null);
        sortAbsencesByDateItem.setIcon(null);
        sortAbsencesByReasonItem.setIcon(null);
        if (!sortAbsencesAscending)
            item.setIcon(2131230841);
    }

    private String getCurrentTitle() {
        return getTitleFor(getCurrentItem());
    }

    private String getDefaultTitle() {
        switch (pagerAdapter.getCurrentTab()) {
            case 1:
                return getString(2131755883);
            case 2:
                return getString(2131755753);
            case 3:
                return getString(2131755599);
            default:
                return getString(2131755580);
        }
    }

    /**
     * Order: -200 in Excluded mode has its own title, any other nonzero id uses the item's title,
     * and id 0 or no selection falls back to the Assignments or general title.
     */
    private String getTitleFor(SendOption selected) {
        if (selected != null && selected.getId() == -200 && selectToExcluded) {
            return getString(2131755496);
        }
        if (selected != null && selected.getId() != 0) {
            return selected.getTitle();
        }
        if (selectToAssignments) {
            return getString(2131755442);
        }
        return getString(2131755628);
    }

    /**
     * Depends only on sectionOption: its title, or the current tab's default when the item has no
     * section.
     */
    private String getSelectedTitle(SendOption option, SendOption sectionOption) {
        if (sectionOption == null) {
            return getDefaultTitle();
        }
        return sectionOption.getTitle();
    }

    /**
     * Subtitles for the role ids that Other selection can receive as Option; buildNavigationDrawer
     * shows the one found under the header.
     */
    private String getSubtitleForId(int option) {
        switch (option) {
            case -440:
                return getString(2131755509);
            case -430:
                return getString(2131755619);
            case -420:
                return getString(2131755508);
            case -410:
                return getString(2131755428);
            case -400:
                return getString(2131755481);
            case -290:
                return getString(2131755424);
            case -280:
                return getString(2131755429);
            case -270:
                return getString(2131755435);
            case -260:
                return getString(2131755618);
            case -250:
                return getString(2131755434);
        }
        return null;
    }

    private CommonUtils.FilterItem getCurrentGroup() {
        return groupAdapter.getSelectedItem();
    }

    private int getCurrentTab() {
        return pagerAdapter.getCurrentTab();
    }

    /**
     * A selected filter that is neither header nor active gives its own id as the index. Otherwise
     * tab 0 gives 0, tab 2 gives 4, tab 3 follows the first shown tab (0, 1 or 4) and every other
     * case gives 1.
     */
    private int getInitialTabIndex() {
        CommonUtils.FilterItem group = getCurrentGroup();
        if (group != null && !group.isHeader() && !group.isActive()) {
            return (int) group.id;
        }
        switch (pagerAdapter.getCurrentTab()) {
            case 0:
                return 0;
            case 2:
                return 4;
            case 3:
                if (showFirstTab) {
                    return 0;
                }
                if (showSecondTab) {
                    return 1;
                }
                if (showThirdTab) {
                    return 4;
                }
                return 1;
            default:
                return 1;
        }
    }

    private int getCurrentItemId() {
        return (int) navigationFragment.getSelectedId();
    }

    /**
     * Loads drawer data off the main thread; the result is cached, so repeat calls on the same
     * instance return it without touching the database.
     */
    private static final class StudentListLoader extends BaseLoader {
        private StudentListData result = null;
        private final Context context;
        private final boolean loadGroups;
        private final boolean loadTasks;

        public StudentListLoader(Context context, Bundle args) {
            super(context);
            this.context = context;
            loadGroups = args.getBoolean("loadGroups", false);
            loadTasks = args.getBoolean("loadTasks", false);
        }

        @Override
        public StudentListData loadInBackground() {
            if (result == null) {
                result = new StudentListData();
                if (loadGroups) {
                    result.groups = new ArrayList<>();
                    // load the service groups array
                    ScheduleDatabase db = new ScheduleDatabase(context, true);
                    try {
                        db.open();

                        Cursor c = db.getServiceGroups();
                        // The cursor is closed in all cases; a read error is logged and keeps the
                        // groups read so far.
                        if (c != null && !c.isClosed()) {
                            try {
                                if (c.moveToFirst()) {
                                    int index = c.getColumnIndex("_id");
                                    int index2 = c.getColumnIndex("Name");
                                    do {
                                        result.groups.add(
                                                new SendOption((int) c.getLong(index),
                                                        c.getString(index2)));
                                    } while (c.moveToNext());
                                }
                            } catch (Exception e) {
                                ErrorLogger.logError(e, context);
                            } finally {
                                c.close();
                            }
                        }
                    } finally {
                        db.close();
                    }
                }
                if (loadTasks) {
                    result.tasks = new ArrayList<>();
                    for (CongregationTasksPreference.Task task : CongregationTasksPreference.getTasks(context)) {
                        // Tasks flagged serviceGroups are left out; the rest get negative encoded
                        // ids that cannot clash with the positive group ids.
                        if (!task.serviceGroups)
                            result.tasks.add(new SendOption(encodeTaskId(task.id), task.name));
                    }
                }
            }
            return result;
        }
    }

    /**
     * Shows each drawer section only for its tab: entries -20 and -30 for tabs 0 and 1, the built
     * sections by their recorded ranges, groups with tab 1 and tasks with tab 2. With update set
     * the drawer refreshes and reselects the item stored for the tab.
     */
    private void setSectionChecked(int section, boolean update) {
        boolean fullGroup, other, non, student, view;
        fullGroup = section == 0;
        other = section == 1;
        non = section == 2;
        view = section == 4;
        student = section == 3;
        navigationFragment.setItemVisible(-20L, fullGroup || other);
        navigationFragment.setItemVisible(-30L, fullGroup || other);
        for (int i = groupSectionStart; i < groupSectionEnd; i++) {
            navigationFragment.setPositionVisible(i, fullGroup);
        }
        for (int i = tabOneStart; i < tabOneEnd; i++) {
            navigationFragment.setPositionVisible(i, other);
        }
        for (int i = tabTwoStart; i < tabTwoEnd; i++) {
            navigationFragment.setPositionVisible(i, non);
        }
        for (int i = tabThreeStart; i < tabThreeEnd; i++) {
            navigationFragment.setPositionVisible(i, student);
        }
        for (int i = assignmentSectionStart; i < assignmentSectionEnd; i++) {
            navigationFragment.setPositionVisible(i, other);
        }
        for (int i = arrangementSectionStart; i < arrangementSectionEnd; i++) {
            navigationFragment.setPositionVisible(i, non);
        }
        if (update) {
            navigationFragment.refresh();
            if (fullGroup) {
                navigationFragment.selectItem(pagerAdapter.groupItemId, true);
            } else if (other) {
                navigationFragment.selectItem(pagerAdapter.publisherItemId, true);
            } else if (non) {
                navigationFragment.selectItem(pagerAdapter.otherItemId, true);
            } else if (view) {
                navigationFragment.selectItem(pagerAdapter.absencesItemId, true);
            } else if (student) {
                navigationFragment.selectItem(pagerAdapter.meetingItemId, true);
            }
        }
    }

    /**
     * Builds the drawer list top down and records section bounds as it goes; the header and fixed
     * entries depend on the selection mode, and Other mode gets no sections, so its bounds stay 0.
     */
    private void buildNavigationDrawer(int currentTab, int value) {
        List addresses = new ArrayList<>();
        try {
            if (selectToOther) {
                addresses.add(new SendOption(getString(2131755753), true));
                String option = getSubtitleForId(pagerAdapter.args.getInt("Option", 0));
                if (option != null) {
                    addresses.add(new SendOption(option));
                }
                addresses.add(new SendOption(-2000, getString(2131755783)));
            } else if (selectToS89) {
                addresses.add(new SendOption(getString(2131755580), true));
                addresses.add(new SendOption(-2000, getString(2131755783)));
            } else if (selectToPublisher) {
                addresses.add(new SendOption(getString(2131755883), true));
                addresses.add(new SendOption(-2000, getString(2131755783)));
            } else if (selectToArrangement) {
                addresses.add(new SendOption(getString(2131755883), true));
                addresses.add(new SendOption(-2020, getString(2131755783)));
            } else {
                addresses.add(new SendOption(getString(2131755628), true));
            }
            addresses.add(new SendOption(0, getString(2131755166)));
            addresses.add(new SendOption(-10, getString(2131755212)));
            if (!selectToOther) {
                addresses.add(new SendOption(-20, getString(2131755665)));
                addresses.add(new SendOption(-30, getString(2131755663)));
                // The start is taken before the separator, so each range includes its separator
                // and header rows and they hide together with the entries.
                groupSectionStart = addresses.size();
                addresses.add(new SendOption());
                addresses.add(new SendOption(getString(2131755442)));
                addresses.add(new SendOption(-40, getString(2131755441)));
                addresses.add(new SendOption(-110, getString(2131755448)));
                addresses.add(new SendOption(-50, getString(2131755535)));
                addresses.add(new SendOption(-100, getString(2131755446)));
                addresses.add(new SendOption(-60, getString(2131755545)));
                addresses.add(new SendOption(-70, getString(2131755553)));
                addresses.add(new SendOption(-80, getString(2131755537)));
                addresses.add(new SendOption(-85, getString(2131755539)));
                addresses.add(new SendOption(-90, getString(2131755557)));
                addresses.add(new SendOption());
                addresses.add(new SendOption(getString(2131755479)));
                addresses.add(new SendOption(-120, getString(2131755662)));
                addresses.add(new SendOption(-130, getString(2131755661)));
                addresses.add(new SendOption(-140, getString(2131755660)));
                addresses.add(new SendOption(-150, getString(2131755659)));
                groupSectionEnd = addresses.size();
                // Tab sections are built only once pagerAdapter is set; a section whose feature is
                // off still records equal start and end.
                if (pagerAdapter != null) {
                    tabOneStart = addresses.size();
                    if (featureFlags.serviceGroups) {
                        addresses.add(new SendOption());
                        addresses.add(new SendOption(getString(2131755474)));
                        addresses.add(new SendOption(-220, getString(2131755463)));
                        addresses.add(new SendOption(-230, getString(2131755464)));
                        addresses.add(new SendOption());
                        addresses.add(new SendOption(getString(2131755496)));
                        addresses.add(new SendOption(-200, getString(2131755415)));
                        addresses.add(new SendOption(-201, getString(2131755414)));
                        addresses.add(new SendOption(-202, getString(2131755498)));
                        addresses.add(new SendOption(-203, getString(2131755458)));
                    }
                    tabOneEnd = addresses.size();
                    tabTwoStart = addresses.size();
                    if (featureFlags.midweekMeeting) {
                        addresses.add(new SendOption());
                        addresses.add(new SendOption(getString(2131755730)));
                        addresses.add(new SendOption(-250, getString(2131755434)));
                        addresses.add(new SendOption(-260, getString(2131755617)));
                        addresses.add(new SendOption(-270, getString(2131755435)));
                        addresses.add(new SendOption(-280, getString(2131755429)));
                        addresses.add(new SendOption(-290, getString(2131755424)));
                        addresses.add(new SendOption(-400, getString(2131755481)));
                        addresses.add(new SendOption(-410, getString(2131755428)));
                        addresses.add(new SendOption(-420, getString(2131755508)));
                    }
                    if (featureFlags.weekendMeeting || featureFlags.publicTalks) {
                        addresses.add(new SendOption());
                        addresses.add(new SendOption(getString(2131755734)));
                        // -250 appears here only when the midweek section above did not add it.
                        if (featureFlags.weekendMeeting && !featureFlags.midweekMeeting) {
                            addresses.add(new SendOption(-250, getString(2131755434)));
                        }
                        addresses.add(new SendOption(-430, getString(2131755617)));
                        if (featureFlags.weekendMeeting) {
                            addresses.add(new SendOption(-440, getString(2131755509)));
                        }
                    }
                    tabTwoEnd = addresses.size();
                    tabThreeStart = addresses.size();
                    addresses.add(new SendOption());
                    addresses.add(new SendOption(getString(2131755599)));
                    addresses.add(new SendOption(-600, getString(2131755598)));
                    addresses.add(new SendOption(-605, getString(2131755596)));
                    addresses.add(new SendOption(-610, getString(2131755597)));
                    tabThreeEnd = addresses.size();
                }
            }
        } catch (Exception e) {
            ErrorLogger.showError(e, this);
        }
        // The drawer fragment comes from the layout set in setupLayout; setUp receives the list
        // and the starting item value.
        navigationFragment = (NavigationDrawerFragment) getSupportFragmentManager()
                .findFragmentById(2131296636);
        DrawerLayout drawerLayout = findViewById(2131296506);
        // Set up the drawer.
        navigationFragment.setUp(2131296636, drawerLayout, addresses, value);
        setSectionChecked(currentTab, false);
        // When the caller asked for a specific item, the drawer starts closed and hidden.
        if (!useSavedItem) {
            navigationFragment.setClosedOnStart(true);
            FragmentTransaction openTransaction = getSupportFragmentManager()
                    .beginTransaction();
            openTransaction.hide(navigationFragment);
            openTransaction.commit();
        }
        // Loading starts only after the drawer exists, because applyLoadResult appends to its
        // items.
        initLoaders();
    }

    /**
     * Groups load with the service-groups feature when not picking or when picking in Publisher
     * mode; tasks follow shouldLoadTasks. With neither, no loader starts and loaderCallbacks stays
     * null.
     */
    private void initLoaders() {
        boolean loadGroups = featureFlags.serviceGroups && (!pickMode || selectToPublisher);
        boolean loadTasks = shouldLoadTasks();

        if (loadGroups || loadTasks) {
            loaderCallbacks = this;
            Bundle args = new Bundle();
            args.putBoolean("loadGroups", loadGroups);
            args.putBoolean("loadTasks", loadTasks);
            initLoader(173, args, loaderCallbacks);
        }
    }
}
