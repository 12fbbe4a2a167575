/*
 * Shows a list of arrangements in a searchable, sortable list that can be grouped, and lets the
 * user edit, delete, remove, pick, or multi-select arrangements for sharing or export. The
 * SectionList adapter holds the selectable groups. The ArrangementFragment shows the rows and is
 * re-queried through refreshResults whenever the sort, the grouping or a non-group section
 * changes. The sort choice, its direction and the grouping flag are kept in private preferences
 * and read back in onCreate. Export and share choices are stored in lastMenuId before they run, so
 * a permission callback or a recreated activity can replay the pending action.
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
import android.view.MenuItem;
import android.view.View;

import base.BaseListActivity.ScheduleBaseActivity;
import lists.BaseListFragment.ScheduleListFragment;

import com.getbase.floatingactionbutton.FloatingActionButton;
import com.service.common.CommonUtils;
import com.service.common.MeetingDates;

import compat.SearchMenuHelper;

import export.ExportFileHelper;

import java.util.ArrayList;
import java.util.List;

import utils.ErrorLogger;
import utils.StringUtils;

import schedule.DbHandle;
import data.ScheduleMode;
import schedule.SectionList;

public class ArrangementListActivity extends ScheduleBaseActivity {
	// Sort sub-menu item ids
	private static final int MENU_SORT_LOCATION = 6;
	private static final int MENU_SORT_DATE = 7;
	// Context menu item ids
	private static final int MENU_EDIT = 11;
	private static final int MENU_DELETE = 12;
	private static final int MENU_REMOVE = 14;
	// Export / share item ids
	private static final int MENU_EXPORT_SEND = 11;
	private static final int MENU_EXPORT_FILE = 12;
	private static final int MENU_SHARE_SEND = 13;
	private static final int MENU_SHARE_FILE = 14;
	private static final int REQUEST_CODE_ARRANGEMENT = 510;

	/**
	 * Set only from the launching intent's "SelectToShare" extra; it makes the floating button
	 * open the export/share chooser instead of returning the checked ids.
	 */
	private boolean selectToShare = false;
	/**
	 * Mirrors the result last set through setResultOk, -1 being Activity.RESULT_OK; it is saved
	 * with the instance state so the result can be set again after recreation.
	 */
	private int resultCode = 0;
	private ArrangementFragment fragment;
	private MenuItem sortMenuItem = null;
	private boolean groupBy = true;
	private MenuItem sortAscItem, sortDescItem;
	/**
	 * True sorts ascending; flipped by applySortItem when the already checked sort item is chosen
	 * again.
	 */
	private Boolean sortAscending = true;
	private int sortMenuId = MENU_SORT_LOCATION;
	/**
	 * Comma-separated ids captured when the chooser dialog opens, so the later export or share
	 * uses that snapshot rather than the current checks.
	 */
	private String checkedListIds;
	private SectionList adapter;
	private final ScheduleBaseActivity.QueryListener listener = new ScheduleBaseActivity.QueryListener() {
		@Override
		public void onQueryChanged(String filter) {
			fragment.applyQuery(filter);
		}
	};
	/**
	 * Remembers the group shown before the last header click, so the Back key can return to it
	 * once.
	 */
	private GroupState groupState = new GroupState();
	/**
	 * Id of the export/share choice waiting to run; -1 while none has been chosen.
	 */
	private int lastMenuId = -1;

	/**
	 * The short form is the day name joined with the formatted start hour, taken from the row
	 * bundle's "DayOfWeek" and "HourStart". The long form passes that text and "LocationName" to
	 * formatLocation.
	 */
	public static String buildHeaderTitle(boolean shortTitle, Context context, Bundle args) {
		String s = StringUtils.join(MeetingDates.dayName(context, args.getInt("DayOfWeek")), MeetingDates.formatHour(args.getString("HourStart"), context));
		if (shortTitle) {
			return s;
		}
		return StringUtils.formatLocation(context, args.getString("LocationName"), s);
	}

	private String getHeaderTitle(boolean shortTitle) {
		return buildHeaderTitle(shortTitle, this, selectedArgs);
	}

	public void HeaderClickHandler(View view) {
		selectGroup(fragment.getRowArgs(view).getLong("idGroup"));
	}

	/**
	 * The current id is recorded before switching, and only when the group actually changes, so
	 * clicking the already selected header leaves the Back-key state untouched.
	 */
	private void selectGroup(long id) {
		long currentId = getSelectedGroup().id;
		if (currentId != id) {
			groupState.lastChanged = true;
			groupState.groupId = currentId;
			adapter.select(id, false);
		}
	}

	/**
	 * Holds a one-step undo of group selection, which survives recreation through save and restore
	 * with the "lastChanged" and "idGroup" keys.
	 */
	private class GroupState {
		/* package */ long groupId;
		/* package */ boolean lastChanged = false;

		/* package */ void save(Bundle bundle) {
			bundle.putBoolean("lastChanged", lastChanged);
			bundle.putLong("idGroup", groupId);
		}

		/* package */ void restore(Bundle bundle) {
			lastChanged = bundle.getBoolean("lastChanged", false);
			groupId = bundle.getLong("idGroup");
		}

		/* package */ void clearAndReload(SectionList adapter) {
			lastChanged = false;
			adapter.select(groupId, false);
		}
	}

	public static boolean identity(boolean b) {
		return b;
	}

	@Override
	public void onRowBound(Cursor cursor, View view, int position, boolean itemExpanded) {
	}

	private boolean isSelectedChecked() {
		CommonUtils.GroupEntry group = getSelectedGroup();
		if (group == null) {
			return false;
		}
		return group.isChecked();
	}

	/**
	 * Adds the two sort entries to the inflated sort sub-menu at runtime with ids
	 * MENU_SORT_LOCATION and MENU_SORT_DATE; onCreateOptionsMenu looks them up by those ids.
	 * Despite their names, sortAscItem is the location entry and sortDescItem is the date entry.
	 */
	private void setupSortMenu(Menu menu) {
		// SearchView and menu
		setupSearch(menu, listener);
		// Group By
		menu.findItem(R.id.miGroupAll).setChecked(groupBy);
		// Sort By
		MenuItem menuItem = menu.findItem(R.id.miSort);
		sortMenuItem = menuItem;
		bindMenuItem(menuItem);
		Menu subMenu = sortMenuItem.getSubMenu();
		sortAscItem = subMenu.add(0, MENU_SORT_LOCATION, 2, R.string.sort_local);
		sortDescItem = subMenu.add(0, MENU_SORT_DATE, 3, R.string.sort_date);
		sortAscItem.setCheckable(true);
		sortDescItem.setCheckable(true);
	}

	private void launchMultiSelection(int requestCode) {
		ArrangementListActivity.startMultiSelection(this, requestCode);
	}

	/**
	 * Request code 0 starts the list for sharing with a plain startActivity, so no result comes
	 * back. Any other code starts it for a result, which the floating button later delivers as
	 * "ListIds".
	 */
	public static void startMultiSelection(Activity activity, int requestCode) {
		Intent intent = new Intent(activity, ArrangementListActivity.class);
		intent.putExtra("ForMultiSelection", true);
		if (requestCode == 0) {
			intent.putExtra("SelectToShare", true);
			activity.startActivity(intent);
			return;
		}
		activity.startActivityForResult(intent, requestCode);
	}

	/**
	 * Refuses to open when nothing is checked. The title appends the checked count over the
	 * fragment's total; with 3 of 10 rows checked it ends in "3 / 10". The first figure is the
	 * number of comma-separated parts in the id string.
	 */
	private void showChooserDialog(List<ScheduleMode.ModeState> items, DialogInterface.OnClickListener listener) {
		checkedListIds = getCheckedIds();
		if (StringUtils.isEmpty(checkedListIds)) {
			ErrorLogger.showError(this, R.string.no_item_selected);
			return;
		}
		String[] ids = checkedListIds.split(",");
		int count = getCheckedCount();
		ScheduleMode adapter = new ScheduleMode(this, items);
		StringBuilder title = new StringBuilder(this.adapter.getTitle()).append(getString(R.string.contador_selecionados)).append(" ").append(ids.length).append(" / ").append(count);
		new AlertDialog.Builder(this).setTitle(title).setIcon(CommonUtils.loadIcon(this, R.drawable.ic_launcher)).setAdapter(adapter, listener).setCancelable(true).setNegativeButton(android.R.string.cancel, null).show();
	}

	/**
	 * Entries built with only a title carry no menu id from this code. A tap on such an entry
	 * reaches dispatchSelectedWithIds, which ignores any id other than the four export/share ids.
	 */
	private void showExportShareDialog() {
		List<ScheduleMode.ModeState> items = new ArrayList<>();
		items.add(new ScheduleMode.ModeState(getString(R.string.compartilhar)));
		items.add(new ScheduleMode.ModeState(MENU_SHARE_SEND, getString(R.string.arrangements)));
		items.add(new ScheduleMode.ModeState(MENU_SHARE_FILE, getString(R.string.google_drive)));
		items.add(new ScheduleMode.ModeState(getString(R.string.exportar)));
		items.add(new ScheduleMode.ModeState(MENU_EXPORT_SEND, getString(R.string.arrangements)));
		items.add(new ScheduleMode.ModeState(MENU_EXPORT_FILE, getString(R.string.google_drive)));
		showChooserDialog(items, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				lastMenuId = items.get(which).getId();
				dispatchSelectedWithIds();
			}
		});
	}

	/**
	 * In multi-select mode a tap only toggles checks, so it is ignored here. Otherwise the row's
	 * cursor is copied into selectedArgs, and the row is either returned to the caller or opened
	 * for editing.
	 */
	@Override
	public void onRowChanged(Cursor cursor, View view, int position, boolean itemExpanded) {
		if (isMultiSelect) {
			return;
		}
		selectedArgs = CommonUtils.cursorToBundle(cursor);
		if (isPicker) {
			returnResultAndFinish();
		} else {
			startEditor();
		}
	}

	@Override
	public void onRowCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo info) {
	}

	/**
	 * The menu offers delete when the selected group is checked and remove otherwise, so a context
	 * menu never shows both. Extra attendant items are built from the row's "ConductorListIds".
	 */
	@Override
	public void onRowPrepareContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo info) {
		if (isMultiSelect) {
			return;
		}
		selectedArgs = GroupActivityHelper.getContextMenuBundle(info, this);
		if (selectedArgs != null) {
			menu.setHeaderTitle(getHeaderTitle(true));
			String children = getString(R.string.children).toLowerCase();
			menu.add(0, MENU_EDIT, 0, getString(R.string.principal_action, children));
			if (isSelectedChecked()) {
				menu.add(0, MENU_DELETE, 0, getString(R.string.delete_action, children));
			} else {
				menu.add(0, MENU_REMOVE, 0, getString(R.string.remove_action, children));
			}
			Bundle args = fragment.getRowArgs(view);
			if (args != null) {
				GroupActivityHelper.addAttendantItems(this, menu, args.getString("ConductorListIds"));
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A child that asks for a restart makes this list pass the child's result on, finish, and
		// relaunch itself with its own original intent.
		if (data != null && data.getBooleanExtra("RESTART_ACTIVITY", false)) {
			Intent intent = getIntent();
			setResult(resultCode, data);
			finish();
			startActivity(intent);
			return;
		}
		if (requestCode == 0) {
			refreshResults();
			finishAsOk();
		}
		// Request code 510 with RESULT_OK (-1) marks this list's own result as OK so that its
		// caller can refresh.
		if (resultCode == -1 && requestCode == REQUEST_CODE_ARRANGEMENT) {
			finishAsOk();
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		// Negative ids belong to the secondary items added by addAttendantItems; the id is negated
		// back to a positive value before being passed on.
		if (itemId < 0) {
			GroupActivityHelper.openSecondaryItem(this, -itemId, item.getTitle().toString(), item.getGroupId(), REQUEST_CODE_ARRANGEMENT);
			return true;
		}
		switch (itemId) {
			case MENU_REMOVE:
				confirmRemove();
				return true;
			case MENU_EDIT:
				startEditor();
				return true;
			case MENU_DELETE:
				confirmDelete();
				return true;
			default:
				return super.onContextItemSelected(item);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The share flag is read from the extras before the base activity is set up.
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			selectToShare = extras.getBoolean("SelectToShare", false);
		}
		super.onCreate(savedInstanceState);
		CommonUtils.initActivity(this, R.layout.activity_main, R.string.arrangements, false);
		adapter = new SectionList(this, "Arrangements");
		adapter.setSelectionListener(new SectionList.SelectionListener() {
			@Override
			public void onSectionChanged(int selectedSectionID, long sectionId, boolean groupSelected) {
				if (!groupSelected) {
					refreshResults();
				}
			}
		});
		// Saved preferences override the field defaults; on a first run the defaults (location
		// sort, ascending, grouped) are used.
		SharedPreferences prefs = getPrefs();
		sortMenuId = prefs.getInt("IdMenuSort", sortMenuId);
		sortAscending = prefs.getBoolean("sortASC", sortAscending);
		groupBy = prefs.getBoolean("GroupBy", groupBy);
		// The default group id is used both to load the sections and to tell the fragment which
		// section to show first, so both start out on the same group.
		long section = adapter.getDefaultGroupId();
		loadGroups(section);
		fragment = new ArrangementFragment();
		fragment.init(getQueryString(), sortMenuId, getSortColumn(), groupBy, section, isMultiSelect);
		setContentFragment(fragment);
		FloatingActionButton fab = findViewById(R.id.fab);
		if (isMultiSelect) {
			fab.setIcon(R.drawable.ic_action_check);
			// The check button either opens the share chooser or returns the checked ids with
			// RESULT_OK. When the launching extras hold "IdParent", that value is passed back
			// unchanged.
			fab.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (selectToShare) {
						showExportShareDialog();
						return;
					}
					Intent intent = new Intent();
					intent.putExtra("ListIds", getCheckedIds());
					Bundle bundle = extras;
					if (bundle != null) {
						intent.putExtra("IdParent", bundle.getLong("IdParent"));
					}
					setResult(-1, intent);
					finish();
				}
			});
			// Multi-select mode returns early so that the group-picker click handler below is
			// never attached.
			return;
		}
		fab.setIcon(R.drawable.ic_action_group);
		fab.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				GroupActivityHelper.launchGroupPicker(ArrangementListActivity.this, getSelectedGroup().getId(), REQUEST_CODE_ARRANGEMENT);
			}
		});
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.arrangement, menu);
		setupSortMenu(menu);
		// If the stored sort id is not among the sub-menu items, the location entry is checked
		// instead.
		MenuItem menuItem = sortMenuItem.getSubMenu().findItem(sortMenuId);
		if (menuItem == null) {
			menuItem = sortAscItem;
		}
		selectSortItem(menuItem);
		boolean hideList = false;
		// In picker mode the share, export and conductor entries are hidden. In the other modes
		// the four export/share ids are added in group 1 under their sub-menus.
		if (isPicker) {
			menu.findItem(R.id.miEditCancel).setVisible(true);
			hideList = true;
		}
		if (isMultiSelect) {
			menu.findItem(R.id.miCheckAll).setVisible(true);
			menu.findItem(R.id.miUncheckAll).setVisible(true);
		}
		if (!hideList) {
			Menu subMenu = menu.findItem(R.id.miShare).getSubMenu();
			subMenu.add(1, MENU_SHARE_SEND, 2, R.string.arrangements);
			subMenu.add(1, MENU_SHARE_FILE, 3, R.string.google_drive);
			Menu subMenu2 = menu.findItem(R.id.miExport).getSubMenu();
			subMenu2.add(1, MENU_EXPORT_SEND, 2, R.string.arrangements);
			subMenu2.add(1, MENU_EXPORT_FILE, 3, R.string.google_drive);
		} else {
			menu.findItem(R.id.miShare).setVisible(false);
			menu.findItem(R.id.miExport).setVisible(false);
			menu.findItem(R.id.conductor).setVisible(false);
		}
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public void onDestroy() {
		if (adapter != null) {
			adapter.clear();
		}
		super.onDestroy();
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		switch (keyCode) {
			// Key code 4 is KEYCODE_BACK: after a header click, the first Back press restores the
			// previous group instead of leaving the screen. Key code 84 is KEYCODE_SEARCH, which
			// expands the search bar when it is visible.
			case 4:
				if (groupState.lastChanged) {
					groupState.clearAndReload(adapter);
					return true;
				}
				break;
			case 84:
				if (searchBar.isVisible()) {
					SearchMenuHelper.expand(searchBar);
					return true;
				}
				break;
		}
		return super.onKeyUp(keyCode, event);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The base class gets the first chance to handle the item, so any item it handles never
		// reaches the id checks below.
		if (super.onOptionsItemSelected(item)) {
			return true;
		}
		int itemId = item.getItemId();
		// Any id that is neither a sort id nor one of the cases below returns false. Only the two
		// sort ids fall through to applySortItem.
		if (itemId != MENU_SORT_LOCATION && itemId != MENU_SORT_DATE) {
			switch (itemId) {
				case MENU_EXPORT_SEND:
				case MENU_EXPORT_FILE:
				case MENU_SHARE_SEND:
				case MENU_SHARE_FILE:
					lastMenuId = item.getItemId();
					// Menu-driven export or share works on the adapter's checked ids, unlike the
					// chooser path, which uses checkedListIds.
					dispatchPendingAction();
					return true;
				default:
					switch (itemId) {
						case R.id.miEditCancel:
							setResult(0);
							finish();
							return true;
						case R.id.miCheckAll:
							fragment.selectAll();
							return true;
						case R.id.miUncheckAll:
							fragment.deselectAll();
							return true;
						case R.id.miGroupAll:
							toggleGroupBy(item);
							return true;
						case R.id.conductor:
							launchMultiSelection(0);
							return true;
						default:
							return false;
					}
			}
		}
		applySortItem(item);
		return true;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// Request code 8502 leads to the pending action whichever way the helper answers; 8501
		// does so only when the helper returns true. Request code 24219 clears the checks only
		// when the helper returns false.
		if (CommonUtils.onPermissionResult(this, requestCode, grantResults)) {
			if (requestCode == 8502 || requestCode == 8501) {
				dispatchPermitted();
				return;
			}
			return;
		}
		if (requestCode != 8502) {
			if (requestCode == 24219) {
				clearSelection();
				return;
			}
			return;
		}
		dispatchPermitted();
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		resultCode = savedInstanceState.getInt("ResultOk");
		lastMenuId = savedInstanceState.getInt("lastIdMenu");
		checkedListIds = savedInstanceState.getString("listIdsChecked");
		groupState.restore(savedInstanceState);
		// The result is set again because the recreated activity must still report RESULT_OK to
		// its caller after an earlier delete, remove or edit.
		if (resultCode == -1) {
			setResultOk();
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt("ResultOk", resultCode);
		outState.putString("listIdsChecked", checkedListIds);
		outState.putInt("lastIdMenu", lastMenuId);
		groupState.save(outState);
	}

	private void setResultOk() {
		Intent intent = new Intent();
		setResult(resultCode, intent);
	}

	/**
	 * The checks are cleared before the result is marked OK; the result intent carries no extras.
	 */
	private void finishAsOk() {
		clearSelection();
		resultCode = -1;
		setResultOk();
	}

	/**
	 * Only one entry stays checked. The icon appears on it only when sorting descending, which is
	 * also how applySortItem reads the current direction back.
	 */
	private void selectSortItem(MenuItem item) {
		sortAscItem.setChecked(false);
		sortDescItem.setChecked(false);
		item.setChecked(true);
		sortAscItem.setIcon(null);
		sortDescItem.setIcon(null);
		if (!sortAscending) {
			item.setIcon(R.drawable.ic_sort_ascending);
		}
	}

	/**
	 * The handle is closed in finally on both the success and the failure path. A failure is
	 * logged and returns false, so the caller skips the refresh.
	 */
	private boolean deleteArrangement() {
		ScheduleDatabase dbHandle = new ScheduleDatabase(this, false);
		try {
			try {
				dbHandle.open();
				return dbHandle.deleteRow(selectedArgs.getLong("_id"));
			} catch (Exception e) {
				ErrorLogger.logError(e, this);
				return false;
			}
		} finally {
			dbHandle.close();
		}
	}

	private boolean removeArrangement() {
		return removeArrangementFrom(this, selectedArgs);
	}

	/**
	 * Static so other screens can detach an arrangement given only its row bundle; it reads "_id"
	 * and reports a failure instead of throwing.
	 */
	public static boolean removeArrangementFrom(Context context, Bundle bundle) {
		ScheduleDatabase dbHandle = new ScheduleDatabase(context, false);
		try {
			try {
				dbHandle.open();
				return dbHandle.removeFromGroup(bundle.getLong("_id"));
			} catch (Exception e) {
				ErrorLogger.reportError(e, context);
				return false;
			}
		} finally {
			dbHandle.close();
		}
	}

	/**
	 * Only a successful delete marks the result OK and reloads; a failed delete leaves the list
	 * and the result unchanged.
	 */
	private void confirmDelete() {
		CommonUtils.showConfirm(this, getHeaderTitle(false), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (deleteArrangement()) {
					finishAsOk();
					reload();
				}
			}
		});
	}

	private void confirmRemove() {
		CommonUtils.showRemoveConfirm(this, getHeaderTitle(false), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (removeArrangement()) {
					finishAsOk();
					reload();
				}
			}
		});
	}

	private void startEditor() {
		GroupActivityHelper.launchArrangementEditor(this, selectedArgs, REQUEST_CODE_ARRANGEMENT);
	}

	/**
	 * Returns null before the fragment exists, which showChooserDialog treats as an empty
	 * selection.
	 */
	private String getCheckedIds() {
		ScheduleListFragment arrangementFragment = this.fragment;
		if (arrangementFragment != null) {
			return arrangementFragment.getCheckedIds();
		}
		return null;
	}

	private int getCheckedCount() {
		ScheduleListFragment arrangementFragment = this.fragment;
		if (arrangementFragment != null) {
			return arrangementFragment.getCheckedCount();
		}
		return 0;
	}

	private String getQueryString() {
		return buildQuery(sortMenuId, sortAscending);
	}

	/**
	 * Location order sorts by LocationName, then DayOfWeekSort, then HourStart; date order sorts
	 * by DayOfWeekSort, then HourStart, then LocationName. Both add the Ini and End fields. Any
	 * other id yields the bare query with only the table and direction.
	 */
	public static String buildQuery(int menuId, boolean ascending) {
		DbHandle.QueryBuilder builder = new DbHandle.QueryBuilder("arrangements", ascending);
		if (menuId != MENU_SORT_LOCATION) {
			if (menuId == MENU_SORT_DATE) {
				builder.addOrder(null, "DayOfWeekSort");
				builder.addOrder(null, "HourStart");
				builder.addOrder(null, "LocationName");
				builder.addField(null, "Ini");
				builder.addField(null, "End");
			}
		} else {
			builder.addOrder(null, "LocationName");
			builder.addOrder(null, "DayOfWeekSort");
			builder.addOrder(null, "HourStart");
			builder.addField(null, "Ini");
			builder.addField(null, "End");
		}
		return builder.toString();
	}

	/**
	 * The new checked state is the flip of the old one; it is stored before the refresh, so the
	 * refresh and the next start both see it.
	 */
	private void toggleGroupBy(MenuItem item) {
		item.setChecked(!item.isChecked());
		groupBy = item.isChecked();
		SharedPreferences.Editor editor = getPrefs().edit();
		editor.putBoolean("GroupBy", groupBy);
		editor.apply();
		refreshResults();
	}

	/**
	 * Works on the snapshot taken when the chooser opened and passes it as the explicit id
	 * argument, with null for the group ids.
	 */
	private void dispatchSelectedWithIds() {
		switch (lastMenuId) {
			case MENU_EXPORT_SEND:
				sendByIds(ExportFileHelper.ExportCallback.Export, checkedListIds);
				return;
			case MENU_EXPORT_FILE:
				exportByIds(ExportFileHelper.ExportCallback.Export, checkedListIds);
				return;
			case MENU_SHARE_SEND:
				sendByIds(ExportFileHelper.ExportCallback.Share, checkedListIds);
				return;
			case MENU_SHARE_FILE:
				exportByIds(ExportFileHelper.ExportCallback.Share, checkedListIds);
				return;
			default:
				return;
		}
	}

	/**
	 * Passes the adapter's checked group ids and null explicit ids, the mirror of
	 * dispatchSelectedWithIds.
	 */
	private void dispatchPendingAction() {
		switch (lastMenuId) {
			case MENU_EXPORT_SEND:
				sendByGroup(ExportFileHelper.ExportCallback.Export);
				return;
			case MENU_EXPORT_FILE:
				exportByGroup(ExportFileHelper.ExportCallback.Export);
				return;
			case MENU_SHARE_SEND:
				sendByGroup(ExportFileHelper.ExportCallback.Share);
				return;
			case MENU_SHARE_FILE:
				exportByGroup(ExportFileHelper.ExportCallback.Share);
				return;
			default:
				return;
		}
	}

	private void sendByGroup(ExportFileHelper.ExportCallback callback) {
		ArrangementFragment arrangementFragment = this.fragment;
		if (arrangementFragment != null) {
			arrangementFragment.send(callback, adapter.getCheckedIds(), null);
		}
	}

	private void sendByIds(ExportFileHelper.ExportCallback callback, String checkedIds) {
		ArrangementFragment arrangementFragment = this.fragment;
		if (arrangementFragment != null) {
			arrangementFragment.send(callback, null, checkedIds);
		}
	}

	private void exportByGroup(ExportFileHelper.ExportCallback callback) {
		ArrangementFragment arrangementFragment = this.fragment;
		if (arrangementFragment != null) {
			arrangementFragment.export(callback, adapter.getCheckedIds(), null);
		}
	}

	private void exportByIds(ExportFileHelper.ExportCallback callback, String checkedIds) {
		ArrangementFragment arrangementFragment = this.fragment;
		if (arrangementFragment != null) {
			arrangementFragment.export(callback, null, checkedIds);
		}
	}

	/**
	 * Replays whichever path started the action, because lastMenuId alone does not tell the two
	 * apart.
	 */
	private void dispatchPermitted() {
		if (selectToShare) {
			dispatchSelectedWithIds();
		} else {
			dispatchPendingAction();
		}
	}

	private void clearSelection() {
		ArrangementFragment arrangementFragment = this.fragment;
		if (arrangementFragment != null) {
			arrangementFragment.clearChecked();
		}
	}

	/**
	 * Every refresh rebuilds the query from the current sort id and direction and passes the
	 * adapter's selected section, so all of these must already be up to date when it is called.
	 */
	private void refreshResults() {
		ArrangementFragment arrangementFragment = this.fragment;
		if (arrangementFragment != null) {
			arrangementFragment.refresh(getQueryString(), sortMenuId, getSortColumn(), adapter.getSelectedId(), groupBy);
		}
	}

	private void returnResultAndFinish() {
		Intent intent = new Intent();
		intent.putExtras(selectedArgs);
		setResult(-1, intent);
		finish();
	}

	/**
	 * Choosing an unchecked item sorts ascending. Choosing the checked item while it has no icon
	 * switches to descending, and choosing it while it has an icon switches back to ascending. The
	 * direction is computed before selectSortItem changes the icon and check.
	 */
	private void applySortItem(MenuItem item) {
		sortAscending = item.getIcon() != null || !item.isChecked();
		sortMenuId = item.getItemId();
		refreshResults();
		SharedPreferences.Editor editor = getPrefs().edit();
		editor.putInt("IdMenuSort", sortMenuId);
		editor.putBoolean("sortASC", sortAscending);
		editor.apply();
		selectSortItem(item);
	}

	private CommonUtils.GroupEntry getSelectedGroup() {
		return adapter.getSelectedGroup();
	}

	private String getSortColumn() {
		return sortColumnFor(sortMenuId);
	}

	/**
	 * Only the location sort has a column, "Name"; the date sort and any other id get null.
	 */
	public static String sortColumnFor(int menuId) {
		if (menuId != MENU_SORT_LOCATION) {
			return null;
		}
		return "Name";
	}

	/**
	 * The four groups are fixed: ids -2, 1, 2 and -3, and the two entries built with true are the
	 * ones that isSelectedChecked can find checked.
	 */
	private void loadGroups(long defaultGroupId) {
		List<CommonUtils.GroupEntry> items = new ArrayList<>();
		items.add(new CommonUtils.GroupEntry(-2L, getString(R.string.none)));
		items.add(new CommonUtils.GroupEntry(1L, getString(R.string.others), true));
		items.add(new CommonUtils.GroupEntry(2L, getString(R.string.fieldschool)));
		items.add(new CommonUtils.GroupEntry(-3L, getString(R.string.conductor), true));
		adapter.load(getString(R.string.arrangements), items, defaultGroupId);
	}

	private SharedPreferences getPrefs() {
		// Mode 0 is MODE_PRIVATE; the "Arrangements" file holds IdMenuSort, sortASC and GroupBy.
		return getSharedPreferences("Arrangements", 0);
	}
}
