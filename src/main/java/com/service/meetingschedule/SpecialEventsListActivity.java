/*
 * Lists special weeks in a WeekListFragment, with a SectionList navigator choosing the period and
 * prev/next menu items moving yearFilter. The sort choice (item id 6 or 7 and direction) is kept
 * in the "specialEvents" preferences and turned into a query string by buildSortQuery. Tapping a
 * row or its context menu stores the row as a bundle in extras, which the editor launch and the
 * delete then read. After an edit returns OK or a delete succeeds, the list reloads and resultCode
 * becomes RESULT_OK. resultCode is kept across recreation so the caller still gets that result.
 */
package com.service.meetingschedule;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.FragmentTransaction;

import com.getbase.floatingactionbutton.FloatingActionButton;
import com.service.common.CommonUtils;
import com.service.common.CommonUtils.NavItem;
import com.service.common.MeetingDates;
import com.service.common.MeetingDates.CalendarDate;
import com.service.common.security.SecureActivity;
import utils.ErrorLogger;
import lists.BaseListFragment.CursorListHelper.ItemClickListener;
import schedule.SectionList;
import schedule.SectionList.SelectionListener;
import data.SortQuery.Builder;
import export.ExportFileHelper.ExportCallback;

import java.util.ArrayList;
import java.util.List;

import compat.MenuItemViews;

public class SpecialEventsListActivity extends SecureActivity implements
		ItemClickListener {

	private WeekListFragment listFragment;
	private SectionList navigator;
	private MenuItem prevMenuItem;
	private MenuItem nextMenuItem;
	/**
	 * Built by setupNavigation; getPeriodLabel indexes it by position, so the order of the adds
	 * matters.
	 */
	private List navOptions;
	/**
	 * Bundle of the row last tapped or long-pressed; openEvent, getEventName and eventExists all
	 * read it.
	 */
	private Bundle extras;
	private SearchView searchView;
	private MenuItem sortByDateItem;
	private MenuItem sortByNameItem;
	private Boolean sortAscending = false;
	/**
	 * 6 and 7 are the ids given to the two sort menu items, so sortId doubles as a menu item id.
	 */
	private int sortId = 6;
	private CalendarDate yearFilter;

	private final SearchView.OnQueryTextListener queryListener = new SearchView.OnQueryTextListener() {

		private void filterList(String query) {
			if (listFragment != null) {
				listFragment.setFilter(query);
			}
		}

		public boolean onQueryTextChange(String query) {
			filterList(query);
			// Returning false leaves the search view to its default handling; submit also drops
			// focus.
			return false;
		}

		public boolean onQueryTextSubmit(String query) {
			filterList(query);
			searchView.clearFocus();
			return true;
		}
	};

	@Override
	public boolean onCreateOptionsMenu(Menu menu)

	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.menu_group_week, menu);

		MenuItem searchItem = menu
				.findItem(R.id.menuSearch);

		searchView = (SearchView) MenuItemViews.getActionView(searchItem);
		if (searchView != null) {
			searchView.setOnQueryTextListener(queryListener);
			searchView.setIconifiedByDefault(false);
		}

		prevMenuItem = menu.findItem(R.id.menuNavPrev);
		nextMenuItem = menu.findItem(R.id.menuNavNext);
		// Menu items exist only from here on, so their visibility is set from the current
		// selection; onSelect updates them later.
		prevMenuItem.setVisible(navigator.getSelectedId() == -2L);
		nextMenuItem.setVisible(navigator.getSelectedId() == -2L);

		// Sort menu
		MenuItem searchSubMenuItem = menu.findItem(R.id.menuSort);
		SubMenu sortMenu = searchSubMenuItem.getSubMenu();

		sortByDateItem = sortMenu.add(Menu.NONE, 6, 2,
				R.string.entry_month_day);
		sortByNameItem = sortMenu.add(Menu.NONE, 7, 2,
				R.string.specialEvents);

		sortByDateItem.setCheckable(true);
		sortByNameItem.setCheckable(true);

		// A stored sortId that matches neither sort item falls back to the date item.
		MenuItem checkSort = (MenuItem) searchSubMenuItem.getSubMenu()
				.findItem(sortId);
		if (checkSort == null) {
			checkSort = sortByDateItem;
		}

		checkSortItem(checkSort);

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
			String permissions[], int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);

		boolean killDialog = CommonUtils.isPermissionGranted(this, requestCode,
				grantResults);

		// Request codes of the storage permission asked for export and share
		if (killDialog) {
			// When granted, either code replays the remembered export or share; when denied, only
			// 8502 still runs it.
			if (requestCode == 8501 || requestCode == 8502) {
				handleMenuAction();
			}
		} else if (requestCode == 8502) {
			handleMenuAction();
		}
	}

	public void openEvent() {
		GroupActivityHelper.launchEditor(this, extras,
				REQUEST_EDIT);
	}

	private boolean eventExists() {
		ScheduleDatabase handle = new ScheduleDatabase(this,
				false);
		try {
			handle.open();
			// Deletes the row with the remembered _id and returns whether the delete succeeded.
			return handle.deleteSpecialWeek(extras.getLong("_id"));
		} catch (Exception e) {
			ErrorLogger.showException(e, this);
		} finally {
			handle.close();
		}
		return false;
	}

	private void confirmDelete() {
		CommonUtils.showDeleteConfirm(this, getEventName(), new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {
				if (eventExists()) {
					// The list stays open: the rows are reloaded and RESULT_OK is only recorded
					// for the caller.
					refresh();
					finishCancelled();
				}
			}
		});
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Ids 11 and 12 are the ones added in onCreateItemContextMenu.
		switch (item.getItemId()) {
		case 11:
			openEvent();
			break;
		case 12:
			confirmDelete();
			break;
		}
		return true;
	}

	@Override
	public void onCreateItemContextMenu(ContextMenu menu, View v,
			ContextMenuInfo menuInfo) {
		// A null bundle leaves the menu empty, with neither Edit nor Delete.
		extras = GroupActivityHelper.getMenuInfoBundle(menuInfo, this);
		if (extras != null) {
			menu.setHeaderTitle(getEventName());
			String type = getString(R.string.specialEvents)
					.toLowerCase();

			menu.add(Menu.NONE, 11, Menu.NONE, getString(R.string.edit,
					type));

			menu.add(Menu.NONE, 12, Menu.NONE, getString(
					R.string.delete_format, type));
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		CommonUtils.setupListActivity(this,
				R.layout.activity_group_week_list, R.string.scheduleGroupWeekTabText, false);

		// The year shown survives recreation under the "Year" key; a fresh start uses the current
		// date.
		if(savedInstanceState != null)
			this.yearFilter = new CalendarDate(savedInstanceState,YEAR_FILTER);
		else
			this.yearFilter = MeetingDates.getCurrent();

		navigator = new SectionList(this, "specialEvents");

		navigator.setSelectionListener(new SelectionListener() {

			@Override
			public void onSelect(int position, long id, boolean silent) {
				// Silent selections only update prev/next; the list is not regrouped.
				if (!silent)
					applyPeriod(id);

				// Prev and next show only for id -2, the one period whose label is the year they
				// shift. The first period is set before the menu exists: onCreateOptionsMenu shows it.
				if (prevMenuItem != null) {
					prevMenuItem.setVisible(id == -2L);
					nextMenuItem.setVisible(id == -2L);
				}
			}
		});

		SharedPreferences settings = getSharedPreferences("specialEvents", MODE_PRIVATE);
		sortId = settings.getInt("IdMenuSort", sortId);
		sortAscending = settings.getBoolean("sortASC",
				sortAscending);

		// Read before the fragment is set up so the list opens on the last chosen period.
		long initialPeriod = navigator.getSavedId();

		// A recreated activity gets its list fragment back from the fragment manager.
		listFragment = (WeekListFragment) getSupportFragmentManager().findFragmentById(R.id.fragmentContainer);
		boolean restored = listFragment != null;
		if (!restored)
			listFragment = new WeekListFragment();

		// Called for both a new and a restored fragment, so its period, year and sort always match
		// this activity's fields.
		listFragment.initState(
				initialPeriod, yearFilter,
				buildSortQuery());

		// Add the list fragment to its container
		if (!restored) {
			FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
			ft.add(R.id.fragmentContainer, listFragment);
			ft.commit();
		}

		setupNavigation(initialPeriod);

		FloatingActionButton btn = findViewById(R.id.fab);
		btn.setIcon(R.drawable.ic_action_add);
		btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openNewEvent();
			}
		});
	}

	public void openNewEvent() {
		
		Intent intent = new Intent(this, SpecialEventsDetailSave.class);
		// A type of 0 is not passed, leaving the editor's spinner at its unselected first entry.
		int weekType = this.navigator.getWeekType();
		if (weekType != 0)
			intent.putExtra("WeekType", weekType);
		
		startActivityForResult(intent, REQUEST_EDIT);
	}

	@Override
	public void onDestroy() {
		if(this.navigator != null)
			this.navigator.clear();
		
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)

	{
		if (super.onOptionsItemSelected(item))
			return true;

		int id = item.getItemId();

		switch (id) {
		case R.id.menuExport:
		case R.id.menuShare:
			// Remembered so that onRequestPermissionsResult can replay the action after the
			// permission dialog.
			lastMenuId = id;
			handleMenuAction();
			return true;
		case android.R.id.home:
			finish();
			break;
		case R.id.menuEditorCancel:
			setResult(RESULT_CANCELED);
			finish();
			return true;
		case R.id.menuNavNext:
			shiftForward();
			return true;
		case R.id.menuNavPrev:
			shiftBack();
			return true;
		case 6:
		case 7:
			applySort(item);
			return true;
		}

		return false;
	}

	/**
	 * Returns false when lastMenuId is still -1 or any other id.
	 */
	private boolean handleMenuAction() {
		switch (lastMenuId) {
		case R.id.menuExport:
			sendListAction(ExportCallback.Export);
			return true;
		case R.id.menuShare:
			sendListAction(ExportCallback.Share);
			return true;
		}

		return false;
	}

	private void shiftBack() {
		// Changes yearFilter in place; the fragment holds the same object, hence the reload in
		// refresh.
		MeetingDates.moveBackward(yearFilter, 4);
		refresh();
	}

	private void shiftForward() {
		MeetingDates.moveForward(yearFilter, 4);
		refresh();
	}

	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only an OK result from the editor matters; a cancel changes nothing.
		switch (resultCode) {
		case RESULT_OK:
			switch (requestCode) {
			case REQUEST_EDIT:
				refresh();
				finishCancelled();
			}
			break;
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);

		this.lastMenuId = savedInstanceState.getInt(LAST_ID_MENU);

		// A recreated activity loses its result, so an earlier OK is set again here.
		resultCode = savedInstanceState.getInt(KEY_RESULT_OK);

		if (resultCode == RESULT_OK)
			deliverResult();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		outState.putInt(LAST_ID_MENU, lastMenuId);

		outState.putInt(KEY_RESULT_OK, resultCode);
		
		if(this.yearFilter != null)
			this.yearFilter.saveState(outState, YEAR_FILTER);
	}

	private CharSequence getPeriodLabel(long item) {
		// Maps a period id to its label, e.g. 10 returns navOptions.get(3), the log_period_3 text.
		// -2 and any unlisted id show the year, e.g. 2024 after shifts from the current year.
		switch ((int) item) {
		case -2:
			return String.valueOf(yearFilter.year);
		case 1:
			return navOptions.get(1).toString();
		case 2:
			return navOptions.get(2).toString();
		case 10:
			return navOptions.get(3).toString();
		case 6:
			return navOptions.get(4).toString();
		}

		return String.valueOf(yearFilter.year);
	}

	private String buildSortQuery() {
		Builder build = new Builder("specialweeks",
				sortAscending);

		// 6 orders by the date, 7 by the event type. The direction comes from sortAscending given to
		// the builder together with the setAscending call.
		switch (sortId) {
		case 6:
			build.setAscending();
			build.addDateColumn("");
			break;
		case 7:
			build.orderBy("WeekType");
			build.setAscending();
			break;
		// Any sortId besides 6 and 7 orders by type, the same columns as 7.
		default:
			build.setAscending();
			build.orderBy("WeekType");
			break;
		}

		return build.toString();
	}

	private void sendListAction(ExportCallback callback) {
		if (listFragment != null)
			listFragment.runExport(callback, navigator
					.getFilterText().toString());
	}

	private void refresh() {
		this.applyPeriod(navigator.getSelectedId());
		// The list holds yearFilter itself, so setGroup sees no change after a shift, an edit or a
		// delete: the rows are loaded again here.
		listFragment.reloadList();
	}

	private String getEventName() {
		return new CalendarDate(extras).formatTitle(this);
	}

	private void applyPeriod(long item) {
		// The title is set even when the fragment is not yet created.
		navigator.setTitle(getPeriodLabel(item));

		if (listFragment != null)
			listFragment.setGroup((int) item, yearFilter);
	}

	private void applyFilter(String query) {
		if (listFragment != null) {
			// Called by applySort with the sort query string from buildSortQuery.
			listFragment.setQuery(query);
		}
	}

	private void checkSortItem(MenuItem checkSortItem) {

		// Leaves only the chosen item checked, with the icon on it alone.
		sortByDateItem.setChecked(false);
		sortByNameItem.setChecked(false);
		checkSortItem.setChecked(true);

		sortByDateItem.setIcon(null);
		sortByNameItem.setIcon(null);

		// The sort icon marks descending order
		if (!sortAscending) {
			checkSortItem.setIcon(R.drawable.ic_action_sort);
		}

	}

	private void applySort(MenuItem checkSortItem) {
		// An item with the icon (checked, descending) turns ascending, a checked item without it
		// turns descending, and an unchecked item starts ascending. Tapping the same item toggles
		// direction, e.g. ascending date, tap: descending date, tap: ascending.
		sortAscending = checkSortItem.getIcon() != null
				|| !checkSortItem.isChecked();

		sortId = checkSortItem.getItemId();

		applyFilter(buildSortQuery());

		SharedPreferences.Editor editor = getSharedPreferences("specialEvents", MODE_PRIVATE).edit();

		editor.putInt("IdMenuSort", sortId);
		editor.putBoolean("sortASC",
				sortAscending);

		editor.apply();

		checkSortItem(checkSortItem);
	}

	/**
	 * -1 means no export or share has been chosen yet.
	 */
	private int lastMenuId = -1;
	/**
	 * Stays RESULT_CANCELED until an edit or delete succeeds, and is saved across recreation.
	 */
	private int resultCode = RESULT_CANCELED;
	private static final int REQUEST_EDIT = 510;
	private static final String KEY_RESULT_OK = "ResultOk";
	private static final String LAST_ID_MENU = "lastIdMenu";
	private static final String YEAR_FILTER = "Year";

	private void deliverResult() {
		Intent intent = new Intent();
		// Sent with an empty intent, so the caller gets only the code.
		setResult(resultCode, intent);
	}

	private void finishCancelled() {
		// Records RESULT_OK without closing the activity.
		resultCode = RESULT_OK;
		deliverResult();
	}

	private void setupNavigation(long initialPeriod) {
		navOptions = new ArrayList();
		// Id -2 is the only period that shows the year and the prev/next items.
		navOptions.add(new NavItem(
				-2L, getString(R.string.menu_all)));
		navOptions.add(new NavItem(1L, getString(R.string.log_period_1),
				true));
		navOptions.add(new NavItem(2L, getString(R.string.log_period_2)));
		navOptions.add(new NavItem(10L, getString(R.string.log_period_3)));
		navOptions.add(new NavItem(
				6L,
				getString(R.string.log_period_4)));

		navigator.setItems(getString(R.string.scheduleGroupWeekTabText), getPeriodLabel(initialPeriod), navOptions);
	}
	
	@Override
	public void onItemClick(Cursor cursor, View v,
			int position, boolean b) {
		// The tapped row is copied into extras and opened straight in the editor.
		extras = CommonUtils.cursorToBundle(cursor);
		openEvent();
	}
}
