/*
 * Shows one student in a tabbed pager: an editing page and, when scheduling is enabled, a schedule
 * list page. DetailPagerAdapter creates and keeps the two fragments, so the activity can route
 * results, refreshes, validation and saving to them. The back key and the close item go through
 * confirmExit, which asks first when there are unsaved edits or the student can be deleted.
 * Leaving that way always sets RESULT_CANCELED along with the ActionBarRefresh flag. The context
 * menu, popup menu and row clicks first fill contextBundle for the chosen row, and
 * handleMenuAction then edits that student, schedules its assignments or copies assignments from
 * it.
 */
package com.service.meetingschedule;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.PopupMenu;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.getbase.floatingactionbutton.FloatingActionButton;
import com.service.common.CommonUtils;

import compat.MenuItemHelper;
import ui.FragmentTabsAdapter.TabsAdapter;
import lists.BaseListFragment;
import utils.ErrorLogger;

public class StudentDetailSaveActivity extends AppCompatActivity implements BaseListFragment.Listener {

	private static final int MENU_FAVORITE = 2;
	private static final int MENU_EDIT_STUDENT = 10;
	private static final int MENU_SCHED_ASSIGN = 11;
	private static final int MENU_COPY = 12;
	/**
	 * This shares its value with PERMISSION_INFO_RELOAD, but the two are compared in different
	 * callbacks, so they do not collide.
	 */
	private static final int REQUEST_PERSONAL = 78;
	private static final int REQUEST_SCHED = 184;
	private static final int REQUEST_EDIT = 520;
	private static final int PERMISSION_INFO_RELOAD = 78;
	private static final int PERMISSION_INFO_REFRESH = 780;

	/**
	 * Builds the pages by position and keeps references to them so the activity can reach the live
	 * fragments.
	 */
	public static class DetailPagerAdapter extends TabsAdapter {
		/**
		 * Null until getItem or restoreItem runs for position 0. hasUnsavedChanges,
		 * saveOrShowError and ensureInfoSaved use it without a check, so they need that page to
		 * exist.
		 */
		private StudentEditFragment nameFragment = null;
		private MeetingListFragment schedFragment = null;
		private long studentId;
		private String fullName;
		
		public DetailPagerAdapter(AppCompatActivity activity, ViewPager pager, Bundle args, long studentId, String fullName){
			super(activity, pager);
			
			super.setArgs(args);
			this.studentId = studentId;
			this.fullName = fullName;
		}
		
		@Override
		public Fragment getItem(int position) {
			// Position 0 gets the activity's extras as arguments. Position 1 is set up through
			// configureStudents for this student and not through arguments.
			switch (position) {
				case 0:
					nameFragment = new StudentEditFragment();
					nameFragment.setArguments(args);
					return nameFragment;
				case 1:
					args.putBoolean("NEW", true);
					schedFragment = new MeetingListFragment();
					schedFragment.configureStudents(studentId, fullName, true, true);
					return schedFragment;
			}
			// shouldn't happen
			return new Fragment();
		}
		
		@Override
		public void restoreItem(Fragment fragment, int position) {
			switch (position) {
				case 0:
					nameFragment = (StudentEditFragment) fragment;
					break;
				case 1:
					schedFragment = (MeetingListFragment) fragment;
			}
		}
		
		/**
		 * Does the same reset as reloadInfoPage; the two are reached from different permission
		 * request codes.
		 */
		public void refreshInfoPage() {
			if (nameFragment != null) {
				nameFragment.resetContactCard();
			}
		}
		
		public boolean hasUnsavedChanges() {
			return nameFragment.hasChanges();
		}
		
		public void reloadInfoPage() {
			if (nameFragment != null) {
				nameFragment.resetContactCard();
			}
		}
		
		public void deliverInfoResult(int resultCode, Intent data) {
			if (nameFragment != null) {
				nameFragment.onContactResult(resultCode, data);
			}
		}
		
		public void refreshSchedulePage() {
			if (schedFragment != null) {
				schedFragment.refresh();
			}
		}
		
		/**
		 * A valid save ends with the fragment returning its result; otherwise the logged error is
		 * shown.
		 */
		public void saveOrShowError(){
			if (nameFragment.saveIfValid()) {
				nameFragment.returnResult();
			} else {
				ErrorLogger.showError(activity);
			}
		}
		
		/**
		 * On failed validation it switches to page 0 so the invalid fields are visible, and
		 * returns false so no save is tried.
		 */
		public boolean ensureInfoSaved() {
			if (!nameFragment.validateInput()) {
				setCurrentItem(0);
				return false;
			} else {
				return true;
			}
		}
		
		/**
		 * Returns null when there is no schedule page; editStudent then does nothing.
		 */
		public Bundle getContextMenuArgs(View view) {
			if (schedFragment != null) {
				return schedFragment.getBundle(view);
			} else {
				return null;
			}
		}
	}
	
	private FloatingActionButton editFab;
	private DetailPagerAdapter pagerAdapter;
	private MenuItem favoriteItem;
	private long studentId;
	private String fullName;
	/**
	 * favorite is flipped by the star item and saved as an int; actionBarRefresh is sent back in
	 * every result intent.
	 */
	public boolean favorite, actionBarRefresh = false;
	/**
	 * Describes the row the last menu or click was about; filled before handleMenuAction and its
	 * helpers read it.
	 */
	private Bundle contextBundle;
	
	/**
	 * The result is set before finish so the caller receives the canceled code and the refresh
	 * flag.
	 */
	private void saveAndFinish() {
		GroupActivityHelper.closeStudent(this, studentId);
		setCancelResult();
		finish();
	}
	
	/**
	 * Opens its own database for this one query; any exception is logged and counts as not
	 * deletable, and the database is closed in every case.
	 */
	private boolean canDeleteStudent() {
		ScheduleDatabase db = new ScheduleDatabase(this, false);
		try {
			db.open();
			return db.canDeleteStudent(studentId);
		} catch (Exception e) {
			ErrorLogger.log(e, this);
			return false;
		} finally {
			db.close();
		}
	}
	
	private boolean confirmExit() {
		// ask before leaving if there are changes
		if (pagerAdapter.hasUnsavedChanges() || canDeleteStudent()) {
			new AlertDialog.Builder(this).
				setTitle(getTitle()).
				setIcon(CommonUtils.getDialogIcon(this)).
				setMessage(2131755170).
				setPositiveButton(2131755366, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						saveAndFinish();
					}
				}).
				setNegativeButton(2131755285, null).
				show();
			
			return false;
		} else {
			// no changes, just exit
			saveAndFinish();
			return true;
		}
	}
	
	private void editStudent() {
		// Only runs once a row has been chosen, and reads that row's id, name and favorite flag.
		if (contextBundle != null) {
			GroupActivityHelper.editStudent(this,
								  contextBundle.getLong("_id"),
								  contextBundle.getString("FullName"),
								  contextBundle.getInt("Favorite"),
								  REQUEST_EDIT);
		}
	}
	
	private boolean copyContextStudent() {
		ScheduleDatabase db = new ScheduleDatabase(this, false);
		try {
			db.open();
			// Copies assignments between this activity's student and the chosen row's id; failures
			// are logged and give false.
			return db.copyAssignments(studentId, contextBundle.getLong("_id"), true);
		} catch (Exception e) {
			ErrorLogger.log(e, this);
			return false;
		} finally {
			db.close();
		}
	}
	
	private void copyStudentAndRefresh() {
		// The schedule list is only reloaded when the copy reports success.
		if (copyContextStudent()) {
			pagerAdapter.refreshSchedulePage();
		}
	}
	
	private void restoreFavorite(Bundle savedState) {
		// Favorite is kept as an int in bundles and turned into a boolean here.
		favorite = CommonUtils.toBoolean(savedState.getInt("Favorite"));
	}

	/**
	 * Static so other screens can add the same three items. The student word is lowercased and
	 * inserted into each item's text.
	 */
	public static void addStudentMenuItems(Context context, Menu menu) {
		String studentString = context.getString(2131755579).toLowerCase();
		menu.add(0, MENU_EDIT_STUDENT, 0, context.getString(2131755260, studentString));
		menu.add(0, MENU_SCHED_ASSIGN, 0, context.getString(2131755257, studentString));
		menu.add(0, MENU_COPY, 0, context.getString(2131755739, studentString));
	}
	
	private boolean handleMenuAction(int menuItem) {
		switch (menuItem) {
			case MENU_EDIT_STUDENT:
				editStudent();
				return true;
			case MENU_SCHED_ASSIGN:
				GroupActivityHelper.scheduleAssignments(this, contextBundle, REQUEST_EDIT);
				return true;
			case MENU_COPY:
				copyStudentAndRefresh();
				return true;
			default:
				return false;
		}
	}
	
	private void updateFavoriteIcon() {
		favoriteItem.setIcon(favorite ? 2131230973 : 2131230972);
	}
	
	public void EditClickHandler(final View view) {
		PopupMenu popup = new PopupMenu(this, view);
		addStudentMenuItems(this, popup.getMenu());
		
		popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
  		    public boolean onMenuItemClick(MenuItem item) {
  		    	// The bundle is taken at click time from the view that opened the popup, so the
  		    	// action applies to that row.
  		    	contextBundle = pagerAdapter.getContextMenuArgs(view);
  				handleMenuAction(item.getItemId());
  		        return true;
  		    }
  		});
		popup.show();
	}
	
	public Intent buildResultIntent() {
		Intent result = new Intent();
		result.putExtra("ActionBarRefresh", actionBarRefresh);
		return result;
	}
	
	public void setCancelResult() {
		setResult(RESULT_CANCELED, buildResultIntent());
	}
	
	@Override
	public void onItemClicked(Cursor cursor, View view, int position, boolean selected) {
		// A plain click on a list row turns the cursor row into a bundle and opens the editor for
		// it.
		contextBundle = CommonUtils.cursorToBundle(cursor);
		editStudent();
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// Edit results refresh the schedule only on success. Personal results go to the info page
		// whatever their code. Schedule results are saved for this student and then refreshed.
		switch (requestCode) {
			case REQUEST_EDIT:
				if (resultCode == RESULT_OK) {
					pagerAdapter.refreshSchedulePage();
				}
				break;
			case REQUEST_PERSONAL:
				pagerAdapter.deliverInfoResult(resultCode, data);
				break;
			case REQUEST_SCHED:
				if (resultCode == RESULT_OK) {
					GroupActivityHelper.saveSchedule(this, studentId, data, true);
					pagerAdapter.refreshSchedulePage();
				}
				break;
		}
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		return handleMenuAction(item.getItemId());
	}

	@Override
	public void onCreate(Bundle savedState) {
		// The extras are read before super.onCreate. A missing bundle is replaced by an empty one,
		// so the id becomes -1 and the name null.
		Bundle extras = getIntent().getExtras();
		if (extras == null) extras = new Bundle();
		
		// remember whether an ID was passed at all
		boolean idOk = extras.containsKey("_id");
		studentId = extras.getLong("_id", -1);
		fullName = extras.getString("FullName");
		
		super.onCreate(savedState);
		CommonUtils.setupActivity(this, 2131492908, 2131755880, true);
		editFab = findViewById(R.id.fab);
		// Hidden at start because page 0 is the first page shown.
		editFab.setVisibility(View.GONE);
		editFab.setIcon(2131230871);
		editFab.setOnClickListener(new View.OnClickListener() {

			public void onClick(View view) {
				GroupActivityHelper.editSchedule(StudentDetailSaveActivity.this, studentId, fullName, true);
			}
			
		});
		GroupActivityHelper.PrivilegeFlags privs = new GroupActivityHelper.PrivilegeFlags(this);
		
		ViewPager pager = findViewById(R.id.pager);
		pagerAdapter = new DetailPagerAdapter(this, pager, extras, studentId, fullName);
		pagerAdapter.addTab(2131755062, 0);
		// Without the scheduling privilege the pager has only the info page, so the FAB never
		// appears.
		if (privs.scheduleEnabled) {
			pagerAdapter.addTab(2131755473, 1);
		}
		pagerAdapter.initTabs(0);
		pagerAdapter.setOnTabChangeListener(new TabsAdapter.OnTabChangeListener() {

			@Override
			public void onTabChanged(int position, int pageId, boolean byUser, boolean first) {
				// The page id selects the page here: 1 shows the FAB and hides the
				// keyboard, and 0 hides the FAB.
				switch (pageId) {
					case 1:
						editFab.setVisibility(View.VISIBLE);
						CommonUtils.hideKeyboard(StudentDetailSaveActivity.this);
						break;
					case 0:
						editFab.setVisibility(View.GONE);
						break;
				}
			}

		});
		
		// Only on first creation; after recreation onRestoreInstanceState restores favorite from
		// saved state instead.
		if (savedState == null) {
			restoreFavorite(extras);
		}
		
		// The title tells a new student apart from an existing one, depending on whether an id was
		// passed.
		if (!idOk) {
			getSupportActionBar().setTitle(2131755283);
		} else {
			getSupportActionBar().setTitle(getResources().getString(2131755257, ""));
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// load the ActionBar menu items
	    getMenuInflater().inflate(2131558405, menu);            

	    // Add new favorite button
	    favoriteItem = menu.add(0, MENU_FAVORITE, 0, 2131755209);
	    // The icon is set only after the item exists, because updateFavoriteIcon uses
	    // favoriteItem.
	    MenuItemHelper.setShowAsAction(favoriteItem, MenuItem.SHOW_AS_ACTION_ALWAYS);
	    updateFavoriteIcon();

	    return true;
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			return confirmExit();
		}
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The base class handles its own items first, such as home.
		if (super.onOptionsItemSelected(item)) {
			return true;
		}
		
		switch (item.getItemId()) {
			case R.id.menu_close:
				confirmExit();
				return true;
			case R.id.menu_save:
				// Validation comes first, so an invalid form switches to page 0 instead of saving.
				if (pagerAdapter.ensureInfoSaved()) {
					pagerAdapter.saveOrShowError();
				}
				return true;
			case MENU_FAVORITE:
				favorite = !favorite;
				updateFavoriteIcon();
				return true;
			default:
				return false;
		}
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		
		// Reloads or refreshes the info page only when the permissions were granted.
		if (CommonUtils.permissionsGranted(this, requestCode, grantResults)) {
			switch (requestCode) {
				case PERMISSION_INFO_RELOAD:
					pagerAdapter.reloadInfoPage();
					break;
				case PERMISSION_INFO_REFRESH:
					pagerAdapter.refreshInfoPage();
					break;
			}
		}
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedState) {
		super.onRestoreInstanceState(savedState);
		if (savedState != null) {
			restoreFavorite(savedState);
			actionBarRefresh = savedState.getBoolean("ActionBarRefresh", false);
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		// Stored as an int for restoreFavorite to read back.
		outState.putInt("Favorite", CommonUtils.toInt(favorite));
		outState.putBoolean("ActionBarRefresh", actionBarRefresh);
	}
	
	@Override
	public void onCreateItemContextMenu(ContextMenu cm, View v, ContextMenu.ContextMenuInfo cmi) {
		// With no bundle for the pressed row, the menu stays empty.
		contextBundle = GroupActivityHelper.getContextMenuBundle(cmi, this);
		if (contextBundle != null) {
			cm.setHeaderTitle(contextBundle.getString("FullName"));
			addStudentMenuItems(this, cm);
		}
	}
}
