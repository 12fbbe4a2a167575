/*
 * Shows the stored meeting locations in a list fragment, grouped through a SectionList and sorted
 * by name, street or city, with the sort, direction and grouping choices kept in the private
 * "locations" preferences. One tap either opens the editor or, when a selection is requested,
 * returns the tapped row to the caller. Multi-selection instead returns the checked ids, or offers
 * share and export as CSV text or vCard. onCreate restores preferences and groups before
 * initializing the fragment, and menu choices re-query the fragment through requestUpdate.
 * lastMenuId and checkedIds carry an export choice across permission callbacks and activity
 * recreation, and in two-pane layouts a lazily created DetailPane gets first say over menus and
 * results.
 */
package com.service.meetingschedule;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import com.getbase.floatingactionbutton.FloatingActionButton;
import com.service.common.CommonUtils;

import java.util.ArrayList;
import java.util.List;

import export.ExportFileHelper;
import data.ScheduleMode;
import schedule.SectionList;
import data.SqlHelper;
import base.BaseListActivity;
import compat.MenuItemHelper;
import utils.ErrorLogger;
import utils.StringUtils;

public class LocationListActivity extends BaseListActivity    {
    /**
     * These ids are used as sort submenu item ids and also as the sortMode value stored under
     * "IdMenuSort", so sortColumnFor and buildSortQuery switch on the same numbers.
     */
    private static final int MENU_SORT_NAME = 6;
    private static final int MENU_SORT_STREET = 7;
    private static final int MENU_SORT_CITY = 8;
    /**
     * Context menu ids added by populateContextMenu and dispatched in onContextItemSelected.
     */
    private static final int MENU_OPEN = 10;
    private static final int MENU_EDIT = 11;
    private static final int MENU_DELETE = 12;
    private static final int MENU_REMOVE = 14;
    /**
     * Export and share ids are used both as options submenu item ids and as ModeState ids in the
     * choice dialog; exportOrShareMenuItem and shareOrExportSelection map each one to Share or
     * Export and to the CSV or vCard path.
     */
    private static final int MENU_EXPORT_SIMPLE_TEXT = 11;
    private static final int MENU_EXPORT_VCARD = 12;
    private static final int ACTION_SHARE_SIMPLE_TEXT = 13;
    private static final int ACTION_SHARE_VCARD = 14;
    /**
     * With REQUEST_SELECT_TO_SHARE, launchSelection starts the picker without waiting for a
     * result; REQUEST_EDIT is passed to every editor launch, and an OK result for it selects the
     * returned item.
     */
    private static final int REQUEST_SELECT_TO_SHARE = 0;
    private static final int REQUEST_EDIT = 1500;

    /**
     * Comma-separated ids captured when the choice dialog opens; shareOrExportSelection uses them
     * later, and they survive recreation under "listIdsChecked".
     */
    private String checkedIds;

    /**
     * Stays null until showDetailPane runs in two-pane mode; many methods branch on null to decide
     * whether the pane or the plain list is refreshed.
     */
    private LocationDetailActivity.DetailPane detailHandler = null;
    /**
     * Set from the "SelectToShare" extra, so the floating button opens the export dialog instead
     * of returning ids, and onPermissionGranted resumes shareOrExportSelection.
     */
    private boolean shareMode = false;
    /**
     * Becomes RESULT_OK in finishSelection, is saved as "ResultOk", and is re-applied through
     * setResultIfNeeded after restore.
     */
    private int resultCode = Activity.RESULT_CANCELED;

    private MenuItem sortMenu = null;
    private MenuItem sortNameItem, sortStreetItem, sortCityItem;
    private boolean groupBy = true;
    private Boolean sortAscending = Boolean.TRUE;
    private int sortMode = MENU_SORT_NAME;

    private SectionList groupManager;
    /**
     * Passed to addSearchMenu in setupSortMenu; every text change from the search box is forwarded
     * to the fragment's filter.
     */
    private final BaseListActivity.SearchListener fragmentListener = new BaseListActivity.SearchListener() {
        @Override
        public void onSearch(String textInput) {
            listFragment.filter(textInput);
        }
    };
    // Remembers the previously selected group so the back key can return to it
    private class GroupState {
        /**
         * True only after selectGroup switched to a different group; groupId then holds the group
         * that was active before that switch.
         */
        public boolean checkedChanged = false;
        public long groupId;

        public void restoreState(Bundle savedInstanceState) {
            checkedChanged = savedInstanceState.getBoolean("lastChanged", false);
            groupId = savedInstanceState.getLong("idGroup");
        }

        /**
         * Clears the flag before selecting, so a second back press is no longer consumed by
         * onKeyUp and falls through to the default handling; only one previous group is
         * remembered.
         */
        public void applyTo(SectionList sectionList) {
            checkedChanged = false;
            sectionList.selectGroup(groupId, false);
        }

        public void saveState(Bundle outState) {
            outState.putBoolean("lastChanged", checkedChanged);
            outState.putLong("idGroup", groupId);
        }
    }
    private GroupState selectionState = new GroupState();
    private int lastMenuId = -1;

    /**
     * Private preference file shared by onCreate, toggleGroupBy and applySortItem for the keys
     * "IdMenuSort", "sortASC" and "GroupBy".
     */
    private SharedPreferences getPreferences() {
        return getSharedPreferences("locations", MODE_PRIVATE);
    }

    private LocationListFragment listFragment;

    /**
     * Returns the item bundle built from menuInfo, or null; when it is null no entries are added,
     * and the caller stores that null as currentItem.
     */
    public static Bundle populateContextMenu(Context context, ContextMenu menu, View view,
                                      ContextMenu.ContextMenuInfo menuInfo, boolean hasGroup)   {
        Bundle savedMenuInfo = GroupActivityHelper.getMenuInfoBundle(menuInfo, context);
        if( savedMenuInfo != null )   {
            menu.setHeaderTitle(extractName(context, savedMenuInfo));
            String label = context.getString(R.string.location).toLowerCase();
            menu.add(Menu.NONE, MENU_OPEN, Menu.NONE, context.getString(R.string.open_item, label));
            menu.add(Menu.NONE, MENU_EDIT, Menu.NONE, context.getString(R.string.edit_item, label));
            // When the selected group allows delete, the entry is offered as "delete" under
            // MENU_DELETE. Otherwise it is offered as "remove" under MENU_REMOVE. Both act on the
            // returned bundle, which becomes currentItem and is null when no menu info was found.
            if( hasGroup )
                menu.add(Menu.NONE, MENU_DELETE, Menu.NONE, context.getString(R.string.delete_format_item, label));
            else
                menu.add(Menu.NONE, MENU_REMOVE, Menu.NONE, context.getString(R.string.remove_item, label));
        }
        return savedMenuInfo;
    }
    /**
     * The context parameter is not used; the name is read from the "Name" key, giving null when
     * the bundle has no such key.
     */
    public static String extractName(Context context, Bundle savedInstanceState)  {
        return savedInstanceState.getString("Name");
    }
    private CommonUtils.GroupItem getSelectedGroupInfo()    {
        return groupManager.getSelectedGroup();
    }
    /**
     * For example, with group 5 active, a header for group 7 stores 5, sets the flag and selects
     * 7, so back returns to 5; selecting group 7 again changes nothing and keeps the earlier
     * record.
     */
    private void selectGroup(long idItem)  {
        CommonUtils.GroupItem groupValue = getSelectedGroupInfo();
        long prevIndex = groupValue.id;
        if( prevIndex != idItem) {
            selectionState.checkedChanged = true;
            selectionState.groupId = prevIndex;
            groupManager.selectGroup(idItem, false);
        }
    }

    public static boolean passThrough(boolean value) { return value; }
    @Override
    public void onItemClick(Cursor c, View view, int pos, boolean checked)  {
        if( isTwoPane() )  {
            currentItem = CommonUtils.toBundle(c);
            showDetailPane();
        } else if( ! multiSelection )    {
            currentItem = CommonUtils.toBundle(c);
            if( returnSelection )
                finishWithResult();
            else
                openSelectedItem();
        }
    }
    /**
     * Decides whether the context menu offers delete or remove; when no group is selected, remove
     * is offered.
     */
    private boolean hasCheckedGroup()   {
        CommonUtils.GroupItem groupValue = getSelectedGroupInfo();
        if( groupValue == null )
            return false;
        return groupValue.allowsDelete();
    }
    @Override
    public void onCreateDetailContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo)   {
        if( detailHandler != null ) {
            detailHandler.onCreateContextMenu(menu, view, menuInfo);
        }
    }
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo)   {
        // No context menu is offered in multi-selection; otherwise each long press replaces
        // currentItem, which the later menu actions read.
        if( ! multiSelection )   {
            currentItem = populateContextMenu(this, menu, view, menuInfo, hasCheckedGroup());
        }
    }
    @Override
    public void onItemSelected(Cursor c, View view, int pos, boolean checked)   {
        LocationDetailActivity.DetailPane handler = detailHandler;
        if( handler != null ) {
            handler.onItemSelected(c, checked);
        }
    }

    /**
     * Must run before updateSortIcons, which relies on the three item fields set here; the sort
     * items are checkable and go at orders 2 to 4 of the sort submenu.
     */
    private void setupSortMenu(Menu menu)   {
        super.addSearchMenu(menu, fragmentListener);
        menu.findItem(R.id.menu_group_by).setChecked(groupBy);

        sortMenu = menu.findItem(R.id.menu_sort);
        super.setupSortMenuItem(sortMenu);
        Menu subMenu = sortMenu.getSubMenu();
        sortNameItem = subMenu.add(Menu.NONE, MENU_SORT_NAME, 2, R.string.field_name);
        sortStreetItem = subMenu.add(Menu.NONE, MENU_SORT_STREET, 3, R.string.field_street);
        sortCityItem = subMenu.add(Menu.NONE, MENU_SORT_CITY, 4, R.string.field_city);
        sortNameItem.setCheckable(true);
        sortStreetItem.setCheckable(true);
        sortCityItem.setCheckable(true);
    }

    private void startPicker(int requestCode) {
        launchSelection(this, requestCode);
    }
    /**
     * Always asks for multi-selection; for any request code other than REQUEST_SELECT_TO_SHARE the
     * result comes back to the owner's onActivityResult.
     */
    public static void launchSelection(Activity ownerParent, int requestCode)   {
        Intent intentMain = new Intent( ownerParent, LocationListActivity.class );
        intentMain.putExtra("ForMultiSelection", true);
        if( requestCode == REQUEST_SELECT_TO_SHARE)   {
            intentMain.putExtra("SelectToShare", true);
            ownerParent.startActivity(intentMain);
        }   else
            ownerParent.startActivityForResult(intentMain, requestCode);
    }

    /**
     * Stores the checked ids in checkedIds before showing anything, so the click handler passed in
     * can read them; with no checked ids only a message is shown.
     */
    private void showChoiceDialog(List itemList, DialogInterface.OnClickListener dialogClick)   {
        checkedIds = getCheckedIdsText();
        if( StringUtils.isEmpty(checkedIds) ) {
            ErrorLogger.showMessage(this, R.string.no_items_selected);
        }   else    {
            // The title is the group title, the checked-items label, then both counts, e.g. ids
            // "4,7,9" with a count of 10 from getCheckedCount give "… 3 / 10".
            String[] arrIds = checkedIds.split(",");
            int totalCheckedCount = getCheckedCount();
            ScheduleMode listAdapt = new ScheduleMode(this, itemList);
            StringBuilder strMsg = new StringBuilder(groupManager.getTitle())
                    .append(getString(R.string.dialog_title_checked_items))
                    .append(" ").append(arrIds.length).append(" / ").append(totalCheckedCount);
            new AlertDialog.Builder(this).setTitle(strMsg)
                    .setIcon(com.service.common.CommonUtils.getIcon(this, R.drawable.ic_file_list))
                    .setAdapter(listAdapt, dialogClick)
                    .setCancelable(true)
                    .setNegativeButton(android.R.string.cancel, null).show();
        }
    }
    private void openSelectedItem() {
        openItem(currentItem);
    }
    /**
     * Opens the editor for the bundle's "_id", with the name from "Name" as its title; a missing
     * "_id" reads as 0.
     */
    private void openItem(Bundle savedInstanceState)    {
        GroupActivityHelper.startEditLocation(this, savedInstanceState.getLong("_id"), extractName(this, savedInstanceState),
                REQUEST_EDIT);
    }

    /**
     * The list holds a share heading at position 0 and an export heading at position 3, each
     * followed by CSV and vCard entries; the dialog's which index is used directly as the list
     * position.
     */
    private void buildExportMenu()   {
        final List items = new ArrayList();
        items.add(new ScheduleMode.ModeState(getString(R.string.dialog_share_as_title)));
        items.add(new ScheduleMode.ModeState(ACTION_SHARE_SIMPLE_TEXT,getString(R.string.as_csv_text)));
        items.add(new ScheduleMode.ModeState(ACTION_SHARE_VCARD,getString(R.string.as_vcard)));

        items.add(new ScheduleMode.ModeState(getString(R.string.dialog_export_as_title)));
        items.add(new ScheduleMode.ModeState(MENU_EXPORT_SIMPLE_TEXT,getString(R.string.as_csv_text)));
        items.add(new ScheduleMode.ModeState(MENU_EXPORT_VCARD,getString(R.string.as_vcard)));

        showChoiceDialog(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // lastMenuId is set before acting so a later onPermissionGranted, or a recreated
                // activity, repeats the same choice.
                ScheduleMode.ModeState exportItem = (ScheduleMode.ModeState) items.get(which);
                lastMenuId = exportItem.getId();
                shareOrExportSelection();
            }
        });
    }
    private void selectItemById(long idItem)  {
        if( listFragment != null )
            listFragment.selectItem(idItem);
    }
    /**
     * Builds the fixed group entries and hands them to SectionList together with the stored active
     * id so the previously chosen group is selected again.
     */
    private void loadGroups(long idActiveGroup)  {
        List<CommonUtils.GroupItem> models = new ArrayList<>();
        models.add(new CommonUtils.GroupItem(-2L, getString(R.string.share_title)));
        models.add(new CommonUtils.GroupItem(1L, getString(R.string.select_internal_title), true));
        models.add(new CommonUtils.GroupItem(2L, getString(R.string.select_external_title)));
        models.add(new CommonUtils.GroupItem(-3L, getString(R.string.title_location),  true));
        groupManager.load(getString(R.string.star), models, idActiveGroup);
    }
    /**
     * The pane is created on the first call and wired so an edit inside it selects that item and
     * reloads the list; later calls only swap the item and refresh, and show it only when the
     * detail view is already visible.
     */
    private void showDetailPane()    {
        if( detailHandler == null ) {
            initDetailPane(R.string.star);
            detailHandler = new LocationDetailActivity.DetailPane(this, getDetailContainer(), currentItem);
            detailHandler.initialize();
            detailHandler.attach(getDetailView(), new BaseListActivity.OnItemChangedListener() {
                @Override
                public void onItemChanged(long arg) {
                    selectItemById(arg);
                    reloadList();
                }
            });
            detailHandler.setMode(0);
            detailHandler.setItem(currentItem);
            detailHandler.setMenu(inflateDetailMenu(R.menu.share_container));
        } else {
            detailHandler.setItem(currentItem);
            detailHandler.refresh(currentItem);
            if( isDetailShown() )   {
                detailHandler.show();
            }
        }
    }
    /**
     * Only sets a result when no detail pane exists; the intent carries no extras, only the stored
     * resultCode.
     */
    private void setResultIfNeeded()   {
        if( detailHandler == null ) {
            Intent resultIntent = new Intent();
            this.setResult(resultCode, resultIntent);
        }
    }
    /**
     * With a pane only the pane is reloaded; otherwise the list is reloaded and the activity
     * result becomes OK so the caller learns that something changed.
     */
    private void finishSelection()  {
        if( detailHandler != null )
            detailHandler.reload();
        else    {
            reloadList();
            resultCode = Activity.RESULT_OK;
            setResultIfNeeded();
        }
    }

    /**
     * Exactly one sort item ends up checked, and all icons are cleared first.
     */
    private void updateSortIcons(MenuItem menuItem)  {
        sortNameItem.setChecked(false);
        sortStreetItem.setChecked(false);
        sortCityItem.setChecked(false);
        menuItem.setChecked(true);
        sortNameItem.setIcon(null);
        sortStreetItem.setIcon(null);
        sortCityItem.setIcon(null);
        // The descending icon is what applySortItem reads back to know the current direction, so
        // it must be set only for descending.
        if( ! sortAscending)
            menuItem.setIcon(R.drawable.ic_sort_descending);
    }

    /**
     * The database is always closed in finally; any exception is logged and counts as a failed
     * delete, so the list is left unchanged.
     */
    private boolean deleteCurrent() {
        MeetingDatabase dbHelper = new MeetingDatabase(this, false);
        try {
            dbHelper.open();
            return dbHelper.deleteLocation(currentItem.getLong("_id"));
        } catch (Exception e) {
            ErrorLogger.logError(e, this);
            return false;
        }   finally {
            dbHelper.close();
        }
    }
    /**
     * The list is refreshed and onItemRemoved runs only after the confirmation is accepted and the
     * delete returns true.
     */
    private void confirmDelete()    {
        com.service.common.CommonUtils.confirmDelete(this, getTitleName(),
            new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    if (deleteCurrent()) {
                        finishSelection();
                        onItemRemoved();
                    }
                }
            });
    }
    private String getTitleName()    {
        return extractName(this, currentItem);
    }
    private boolean removeEntry() {
        return removeEntryFrom(this, currentItem);
    }
    /**
     * Same open, act and always-close pattern as deleteCurrent, but it reports the error and can
     * be called with any bundle holding "_id".
     */
    public static boolean removeEntryFrom(Context context, Bundle savedInstanceState)   {
        MeetingDatabase dbHelper = new MeetingDatabase(context, false);
        try {
            dbHelper.open();
            return dbHelper.removeLocation(savedInstanceState.getLong("_id"));
        } catch (Exception e) {
            ErrorLogger.reportError(e, context);
            return false;
        }   finally {
            dbHelper.close();
        }
    }
    private void confirmRemove() {
        com.service.common.CommonUtils.confirmRemove(this, getTitleName(),
            new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    if (removeEntry()) {
                        finishSelection();
                        onItemRemoved();
                    }
                }
            });
    }

    private void startEdit() {
        GroupActivityHelper.editLocation(this, currentItem, REQUEST_EDIT);
    }
    /**
     * Returns every extra of the tapped row as the result, so the caller receives the same keys
     * the cursor bundle holds.
     */
    private void finishWithResult() {
        // Create intent to deliver some kind of result data
        Intent result = new Intent();
        result.putExtras(currentItem);
        setResult(Activity.RESULT_OK, result);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // shareMode is read before super.onCreate so it is already set when the base class builds
        // the screen.
        final Bundle extras = getIntent().getExtras();
        if (extras != null) {
            shareMode = extras.getBoolean("SelectToShare", false);
        }
        super.onCreate(savedInstanceState);
        super.setupLayout(R.layout.item_list_layout, R.layout.item_browser_layout,
                R.string.star, false);
        groupManager = new SectionList(this, "locations");
        groupManager.setOnGroupChangedListener(new SectionList.OnGroupChangedListener() {
            @Override
            public void onGroupChanged(int idGroup, long idSel, boolean clickState) {
                if( ! clickState )
                    requestUpdate();
            }
        });
        // Preferences must be read before the fragment is initialized, because sortQueryKey and
        // getSortColumnName are computed from sortMode and sortAscending.
        SharedPreferences locations = getPreferences();
        sortMode = locations.getInt("IdMenuSort", sortMode);
        sortAscending = locations.getBoolean("sortASC", sortAscending);
        groupBy = locations.getBoolean("GroupBy", groupBy);
        final long idGroup = groupManager.getStoredGroupId();
        loadGroups(idGroup);

        listFragment = (LocationListFragment) getListFragment();
        listFragment.initialize(this.sortQueryKey(), this.sortMode, this.getSortColumnName(),
                this.groupBy, idGroup, multiSelection);
        finishCreate();
        // Single selection keeps the add button for new locations; multi-selection hides it and
        // shows the floating button that confirms the checked rows.
        if( ! multiSelection ) {
            addButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    GroupActivityHelper.createLocation(LocationListActivity.this, getSelectedGroupInfo().getParent(),
                            REQUEST_EDIT);
                }
            });
        } else {
            addButton.setVisibility(View.GONE);
            FloatingActionButton fab = findViewById(R.id.fab);
            fab.setVisibility(View.VISIBLE);
            fab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if( shareMode ) {
                        buildExportMenu();
                    }   else    {
                        // Returns the checked ids as "ListIds"; "IdParent" is copied only when
                        // extras exist and reads as 0 when the caller did not set it.
                        Intent restart = new Intent();
                        restart.putExtra("ListIds", getCheckedIdsText());
                        if( extras != null )
                            restart.putExtra("IdParent", extras.getLong("IdParent"));
                        setResult(Activity.RESULT_OK, restart);
                        finish();
                    }
                }
            });
        }
    }

    @Override
    public void onDestroy ()    {
        super.onDestroy ();
        if( groupManager != null ) {
            groupManager.clear();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater favoritesInflater = getMenuInflater();
        favoritesInflater.inflate(R.menu.options_list, menu);

        this.setupSortMenu(menu);
        // This local MenuItem hides the currentItem bundle field; a stored sortMode that matches
        // no sort item falls back to the name item.
        MenuItem currentItem = sortMenu.getSubMenu().findItem(sortMode);
        if( currentItem == null )
            currentItem = sortNameItem;
        this.updateSortIcons(currentItem);

        // When a result is requested, the export, export-to and select-from menus are hidden;
        // otherwise the share and export submenus are filled with the CSV and vCard entries.
        boolean singleSelection = true;
        if( returnSelection ) {
            menu.findItem(R.id.menu_cancel).setVisible(true);
            singleSelection = false;
        }
        if( multiSelection ) {
            menu.findItem(R.id.menu_select_all).setVisible(true);
            menu.findItem(R.id.menu_clear_all).setVisible(true);
        }
        if( singleSelection ) {
            Menu subMenu = menu.findItem(R.id.menu_export).getSubMenu();
            subMenu.add(1, ACTION_SHARE_SIMPLE_TEXT, 2, R.string.as_csv_text);
            subMenu.add(1, ACTION_SHARE_VCARD, 3, R.string.as_vcard);
            subMenu = menu.findItem(R.id.menu_export_to).getSubMenu();
            subMenu.add(1, MENU_EXPORT_SIMPLE_TEXT, 2, R.string.as_csv_text);
            subMenu.add(1, MENU_EXPORT_VCARD, 3, R.string.as_vcard);
        }   else    {
            menu.findItem(R.id.menu_export).setVisible(false);
            menu.findItem(R.id.menu_export_to).setVisible(false);
            menu.findItem(R.id.menu_select_from).setVisible(false);
        }
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Handle selection of options from the menu
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        if( super.onOptionsItemSelected(item) ) // return true for home
            return true;
        // Clearing the pending flag makes a later onPermissionGranted repeat the options menu
        // choice instead of a detail pane action.
        if( detailHandler != null ) {
            detailHandler.pendingAction = false;
        }
        switch (item.getItemId()) {
            case MENU_SORT_NAME:
            case MENU_SORT_STREET:
            case MENU_SORT_CITY:
                applySortItem(item);
                return true;

            case ACTION_SHARE_SIMPLE_TEXT:
            case ACTION_SHARE_VCARD:
            case MENU_EXPORT_SIMPLE_TEXT:
            case MENU_EXPORT_VCARD:
                // Stored for onPermissionGranted, which calls exportOrShareMenuItem again with
                // this id.
                lastMenuId = item.getItemId();
                exportOrShareMenuItem();
                return true;

            case R.id.menu_group_by:
                toggleGroupBy(item);
                return true;

            case R.id.menu_clear_all:
                listFragment.clearAll();
                return true;

            case R.id.menu_select_all:
                listFragment.selectAll();
                return true;

            case R.id.menu_cancel:
                setResult(RESULT_CANCELED);
                finish();
                return true;

            case R.id.menu_select_from:
                startPicker(REQUEST_SELECT_TO_SHARE);
                return true;
        }
        return false;
    }

    /**
     * The CSV paths export the group's export selection, while the vCard paths pass a null id list
     * to exportCards; any other id does nothing.
     */
    private void exportOrShareMenuItem()    {
        switch (lastMenuId) {
            case ACTION_SHARE_SIMPLE_TEXT:
                runAction(ExportFileHelper.ExportCallback.Share);
                break;
            case MENU_EXPORT_SIMPLE_TEXT:
                runAction(ExportFileHelper.ExportCallback.Export);
                break;
            case ACTION_SHARE_VCARD:
                exportSelection(ExportFileHelper.ExportCallback.Share, null);
                break;
            case MENU_EXPORT_VCARD:
                exportSelection(ExportFileHelper.ExportCallback.Export, null);
                break;
            default:
                break;
        }
    }
    private void runAction(ExportFileHelper.ExportCallback callbackType)   {
        if( listFragment != null )
            listFragment.exportItems(callbackType, groupManager.getExportSelection(), null);
    }
    private void shareSelection(ExportFileHelper.ExportCallback shareCallback, String checkedIdsList) {
        listFragment.exportItems(shareCallback, null, checkedIdsList);
    }
    /**
     * Unlike exportOrShareMenuItem, this acts on the ids captured in checkedIds when the choice
     * dialog opened; unknown ids are ignored.
     */
    private void shareOrExportSelection()  {
        switch (lastMenuId) {
            case ACTION_SHARE_SIMPLE_TEXT:
                shareSelection(ExportFileHelper.ExportCallback.Share, checkedIds);
                break;
            case ACTION_SHARE_VCARD:
                exportSelection(ExportFileHelper.ExportCallback.Share, checkedIds);
                break;
            case MENU_EXPORT_SIMPLE_TEXT:
                shareSelection(ExportFileHelper.ExportCallback.Export, checkedIds);
                break;
            case MENU_EXPORT_VCARD:
                exportSelection(ExportFileHelper.ExportCallback.Export, checkedIds);
                break;
            default:
                break;
        }
    }
    private void exportSelection(ExportFileHelper.ExportCallback exportKind, String checkedIds) {
        if( listFragment != null )
            listFragment.exportCards(exportKind, checkedIds);
    }
    /**
     * Share mode goes back to the dialog choice, a detail pane with a pending action runs that
     * action, and anything else repeats the last options menu export.
     */
    private void onPermissionGranted() {
        if (shareMode) {
            shareOrExportSelection();
        } else if( detailHandler != null && detailHandler.pendingAction )    {
            detailHandler.runPendingAction();
        }   else
            exportOrShareMenuItem();
    }
    private void reloadList() {
        if( listFragment != null )
            listFragment.reload();
    }
    /**
     * Android does not toggle checkable options items by itself, so the check is flipped here,
     * saved and applied by a re-query.
     */
    private void toggleGroupBy(MenuItem item)    {
        item.setChecked(! item.isChecked());
        groupBy = item.isChecked();
        SharedPreferences.Editor editPrefs = getPreferences().edit();
        editPrefs.putBoolean("GroupBy", groupBy);
        editPrefs.apply();
        requestUpdate();
    }
    private void requestUpdate() {
        if( listFragment != null )
            listFragment.updateQuery(sortQueryKey(), sortMode,
                    getSortColumnName(), groupManager.getSelection(), (groupBy));
    }
    private void applySortItem(MenuItem item)    {
        // Choosing a new column sorts ascending; tapping the checked column without an icon
        // (ascending) gives false, and tapping it again while it shows the descending icon gives
        // true, so repeated taps alternate direction.
        sortAscending = (item.getIcon() != null || ! item.isChecked());
        sortMode = item.getItemId();
        this.requestUpdate();
        SharedPreferences.Editor editPrefs = getPreferences().edit();
        editPrefs.putInt("IdMenuSort", sortMode);
        editPrefs.putBoolean("sortASC", sortAscending);
        editPrefs.apply();
        updateSortIcons(item);
    }
    private String getSortColumnName()  {
        return LocationListActivity.sortColumnFor(sortMode);
    }
    private String sortQueryKey()   {
        return LocationListActivity.buildSortQuery(sortMode, sortAscending);
    }
    /**
     * Returns null for any id other than the three sort ids.
     */
    public static String sortColumnFor(int idSortTag)   {
        String orderColumn = null;
        switch( idSortTag )   {
            case MENU_SORT_NAME:
                orderColumn = "Name";
                break;
            case MENU_SORT_STREET:
                orderColumn = "Street";
                break;
            case MENU_SORT_CITY:
                orderColumn = "City";
                break;
        }
        return orderColumn;
    }
    private String getCheckedIdsText() {
        return listFragment != null ? listFragment.getCheckedIds() : null;
    }
    private int getCheckedCount()   {
        return listFragment != null ? listFragment.getTotalCount() : 0;
    }

    /**
     * Street and city sorts fall back to the name for equal values; an unknown id adds only the
     * name ordering through thenBy.
     */
    public static String buildSortQuery(int idSortTarget, boolean bSortAscending)  {
        SqlHelper.OrderBuilder sortBuilder = new SqlHelper.OrderBuilder("locations", bSortAscending);
        switch( idSortTarget )   {
            case MENU_SORT_NAME:
                sortBuilder.orderBy("Name");
                break;
            case MENU_SORT_STREET:
                sortBuilder.orderBy("Street");
                sortBuilder.thenBy(null, "Name");
                break;
            case MENU_SORT_CITY:
                sortBuilder.orderBy("City");
                sortBuilder.thenBy(null, "Name");
                break;
            default:
                sortBuilder.thenBy(null, "Name");
                break;
        }
        return sortBuilder.toString();
    }
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // On grant, codes 8501 and 8502 resume the pending action; on denial, 8502 still resumes
        // it, 24219 reloads the list, and other codes are ignored.
        if( com.service.common.CommonUtils.checkPermissionResult(this, requestCode, grantResults) ) {
            // Do action granted by user
            if (requestCode == 8501 || requestCode == 8502) {
                onPermissionGranted();
            }
        }   else    {
            if (requestCode == 8502)
                onPermissionGranted();
            else if( requestCode == 24219 )
                reloadList();
        }
    }
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)   {
        super.onRestoreInstanceState(savedInstanceState);
        resultCode = savedInstanceState.getInt("ResultOk");
        lastMenuId = savedInstanceState.getInt("lastIdMenu");
        checkedIds = savedInstanceState.getString("listIdsChecked");
        selectionState.restoreState(savedInstanceState);
        if( resultCode == Activity.RESULT_OK )
            setResultIfNeeded();
    }
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Search expands the search item only if it is visible; back is consumed once to return to
        // the previously selected group, and every other case goes to the base class.
        switch( keyCode )   {
            case KeyEvent.KEYCODE_SEARCH:
                if( searchItem.isVisible() ) {
                    MenuItemHelper.expand(searchItem);
                    return true;
                }
                break;
            case KeyEvent.KEYCODE_BACK:
                if( selectionState.checkedChanged ) {
                    selectionState.applyTo(groupManager);
                    return true;
                }
                break;
        }
        return super.onKeyUp(keyCode, event);
    }
    @Override
    protected void onSaveInstanceState(Bundle outState)  {
        super.onSaveInstanceState(outState);
        outState.putInt("ResultOk", resultCode);
        outState.putString("listIdsChecked", checkedIds);
        outState.putInt("lastIdMenu", lastMenuId);
        selectionState.saveState(outState);
    }
    /**
     * The header's bundle supplies the group id under "idGroup", which selectGroup uses to record
     * the previous group for the back key.
     */
    public void HeaderClickHandler(View view)    {
        Bundle savedInstanceState = listFragment.getHeaderData(view);
        long idItem = savedInstanceState.getLong("idGroup");
        selectGroup(idItem);
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if( detailHandler != null ) {
            if( detailHandler.onActivityResult(requestCode, resultCode, data) )
                return;
        }
        // A restart request passes the result on to this activity's caller, then finishes and
        // relaunches this activity with its original intent.
        if( data != null && data.getBooleanExtra("RESTART_ACTIVITY", false))  {
            Intent restart = getIntent();
            this.setResult(resultCode, data);
            finish();
            startActivity(restart);
            return;
        }
        if (requestCode == REQUEST_SELECT_TO_SHARE)  {
            requestUpdate();
            finishSelection();
        }
        // Only an OK result from the editor selects the returned id and refreshes; other OK
        // results are read but not used.
        if (resultCode == Activity.RESULT_OK) {
            long itemID = getReturnExtraId(data);
            if (requestCode == REQUEST_EDIT) {
                selectItemById(itemID);
                finishSelection();
            }
        }
    }
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        if( detailHandler != null && detailHandler.onContextItemSelected(item) )
            return true;
        switch (item.getItemId()) {
            case MENU_OPEN:
                openSelectedItem();
                return true;
            case MENU_DELETE:
                confirmDelete();
                return true;
            case MENU_EDIT:
                startEdit();
                return true;
            case MENU_REMOVE:
                confirmRemove();
                return true;
            default:
                break;
        }
        return super.onContextItemSelected(item);
    }
}
