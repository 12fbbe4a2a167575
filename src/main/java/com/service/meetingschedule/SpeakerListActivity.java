/*
 * Shows a list of speakers that can be filtered by a congregation section list and a navigation
 * drawer, sorted, searched, exported or shared, and picked from by other screens. onCreate reads
 * the intent extras to choose the list mode, default sort and any fixed option. It then reads the
 * saved sort for that mode, sets up the drawer and list fragment, and starts a background loader
 * that fills the section list. Any change of section, drawer item or sort goes through
 * pushSortToFragment, which rebuilds the ORDER BY text and hands it to the fragment. lastMenuId
 * and checkedIds survive recreation so a permission grant can replay the menu action that was
 * pending.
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
import android.view.ContextMenu.ContextMenuInfo;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.FragmentTransaction;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.AsyncTaskLoader;
import androidx.loader.content.Loader;

import com.getbase.floatingactionbutton.FloatingActionButton;
import com.service.common.CommonUtils;
import com.service.common.MeetingDates;
import com.service.common.MeetingDates.CalendarDate;
import com.service.common.NavigationDrawerFragment;
import com.service.meetingschedule.preferences.GeneralPreference;

import java.util.ArrayList;
import java.util.List;

import base.BaseListActivity;
import lists.BaseListFragment;
import compat.MenuItemHelper;
import export.ExportFileHelper.ExportCallback;
import com.service.meetingschedule.SendOptionAdapter;
import com.service.meetingschedule.SendOptionAdapter.SendOption;
import data.SqlHelper;

/**
 * The activity acts as its own loader, drawer, list-item and context-menu callback; currentItem,
 * multiSelection and forSelection are not declared here, so they come from the base class.
 */
public class SpeakerListActivity extends BaseListActivity
		implements NavigationDrawerFragment.DrawerCallbacks,
		LoaderManager.LoaderCallbacks,
		CommonUtils.ListItemListener, CommonUtils.ContextMenuListener {
	
	/**
	 * Ids of the speaker context-menu items; buildContextMenu adds them and onContextItemSelected
	 * maps each back to its action.
	 */
	private static final int CONTEXTMENU_OPEN = 10;
	private static final int CONTEXTMENU_EDIT = 11;
	private static final int CONTEXTMENU_DELETE = 12;
	private static final int CONTEXTMENU_UNLINK = 14;
	
	/**
	 * Option pinned at the head of the section list; when actionHelper is null it is the active
	 * option.
	 */
	private CommonUtils.Option fixedOption;
	private boolean sendRemind = false;
	private boolean selectToShare = false;
	/**
	 * Set from the intent; in this mode the add button is hidden and an exit button may replace
	 * it.
	 */
	private boolean pickMode = false;
	/**
	 * Picks the preferences file that holds the sort choice and which sort items are visible.
	 */
	private ListMode listMode = ListMode.none;
	/**
	 * False only in symposium mode; then the drawer position is neither saved nor restored and the
	 * drawer is locked and hidden.
	 */
	private boolean saveItemId = true;
	/**
	 * False for the visiting and symposium modes; then no section list is built and no loader is
	 * started.
	 */
	private boolean useLoader = true;
	
	private SpeakerListFragment listFragment;
	private NavigationDrawerFragment drawerFragment;
	private LoaderManager.LoaderCallbacks loaderCallbacks;
	/**
	 * Created in onCreate only when useLoader is true, otherwise it stays null.
	 */
	private schedule.SectionList actionHelper = null;
	private SpeakerDetailActivity.DetailPanel detailPanel = null;
	/**
	 * Comma-separated ids captured when the export picker opens, so dispatchMenuAction and a later
	 * permission retry act on the same selection.
	 */
	private String checkedIds;
	/**
	 * Kept so a request 4189 result can update the invitation that was opened.
	 */
	private long invitationId;
	/**
	 * Becomes RESULT_OK after a change and is saved with the instance state so the result can be
	 * set again after recreation.
	 */
	private int resultCode = RESULT_CANCELED;
	
	private final BaseListActivity.SearchListener listCallbacks = new SpeakerSearchListener(this);
	private MenuItem sortMenu = null;
	private MenuItem sortItemTwo;
	private MenuItem sortItemThree;
	private MenuItem sortItemFour;
	private MenuItem sortItemFive;
	private MenuItem sortItemSix;
	private MenuItem sortItemSeven;
	private Boolean sortAscending = true;
	/**
	 * Id of the checked sort menu item (2 to 7), which is also the case value in buildQuery;
	 * onCreate may change this default before the saved preference overrides it.
	 */
	private int sortOption = 5;
	private List loadedItems = null;
	/**
	 * Last options-menu id that asked for an export or share, kept so the action can be rerun
	 * after a permission request.
	 */
	private int lastMenuId = -1;
	protected enum ListMode {
		none, speaker, symposium, visiting
	};
	
	/**
	 * Background loader for the congregation options that feed the section list.
	 */
	private static final class SpeakerListLoader extends base.DataLoader {
		private Context context;

		public SpeakerListLoader(Context context, Bundle args) {
			super(context);
			this.context = context;
		}

		@Override
		public List loadInBackground() {
			// The database is closed in finally, so it is released even when the query throws.
			ScheduleDatabase db = new ScheduleDatabase(context, true);
			try {
				db.open();
				return db.getCongregationOptions();
			} finally {
				db.close();
			}
		}
	}

	public static boolean isDefaultSelection(int idOption, long idCongregation) {
		return isDefaultSelectionFlagged(idOption, idCongregation, false);
	}
	
	/**
	 * True only outside symposium mode with option 5 and congregation 0; for example (5, 0, false)
	 * gives true while (5, 0, true) or (5, 7, false) give false.
	 */
	public static boolean isDefaultSelectionFlagged(int idOption, long idCongregation, boolean isSymposium) {
		return !isSymposium && idOption == 5 &&
				idCongregation == 0;
	}
	
	/**
	 * Returns the pressed item's bundle, or null, in which case no items are added; enabled
	 * chooses between a delete and an unlink entry, and callers pass isOptionSelectable for it.
	 */
	public static Bundle buildContextMenu(Context context, ContextMenu menu, View v, ContextMenuInfo menuInfo, boolean enabled) {
		Bundle b = GroupActivityHelper.getItemBundle(menuInfo, context);
		if (b != null) {
			// get the data to put it on the context menu
			menu.setHeaderTitle(b.getString("FullName"));
			// The lowercased surname word is inserted into each item label.
			String surname = context.getString(R.string.surname).toLowerCase();
			menu.add(0, CONTEXTMENU_OPEN, 0,
					context.getString(R.string.modify_a, surname));
			menu.add(0, CONTEXTMENU_EDIT, 0,
					context.getString(R.string.edit_a, surname));
			if (enabled)
				menu.add(0, CONTEXTMENU_DELETE, 0, context.getString(
						R.string.delete_a, surname));
			else
				menu.add(0, CONTEXTMENU_UNLINK, 0, context.getString(
						R.string.unlink_a, surname));
		}
		return b;
	}

	/**
	 * Static path used from the detail panel's save callback; reloading the fragment refreshes the
	 * rows after a save.
	 */
	protected static final void clearListSelection(SpeakerListActivity activity) {
		SpeakerListFragment lf = activity.listFragment;
		if (lf != null)
			lf.reload();
	}

	/**
	 * The returned flag decides whether the caller reloads the list.
	 */
	protected boolean check(long id) {
		return InvitationListActivity.updateInvitation(this, id);
	}
	
	@Override
	public void onCreateItemContextMenu(ContextMenu menu, View v, ContextMenuInfo menuInfo ) {
		// No context menu in multi-selection; the bundle is kept as currentItem for the later
		// context action.
		if (!multiSelection)
			currentItem = buildContextMenu(this, menu, v, menuInfo, isOptionSelectable());
	}
	/**
	 * Current option of the section list when it exists, else fixedOption, which may be null.
	 */
	protected CommonUtils.Option getActiveOption() {
		return actionHelper != null ? actionHelper.getCurrentOption() : fixedOption;
	}
	protected long getOptionId() {
		return getActiveOption().id;
	}

	protected String getTitleText() {
		SendOption option = currentNavItem();
		return titleFor(option);
	}
	private String titleFor(SendOption option) {
		// A drawer option with id 0 is titled with the all-congregations string instead of its own
		// title.
		return option.getId() != 0 ? option.getTitle() : 
			getString(R.string.all_congregations);
	}

	private SendOption currentNavItem() {
		return drawerFragment.getSelectedItem();
	}
	protected int getCurrentPosition() {
		return (int)drawerFragment.getSelectedPosition();
	}

	protected String getSortColumn() {
		return getSortColumnName(sortOption);
	}
	
	boolean isSendRemind() {
		return sendRemind;
	}
	
	/**
	 * Only sort ids 2 and 3 name a column; any other id, such as the default 5, gives null.
	 */
	private static String getSortColumnName(int sortId) {
		switch (sortId) {
		case 2:
			return "FullName";
		case 3:
			return "LastName";
		}
		return null;
	}
	boolean isSelectToShare() {
		return selectToShare;
	}

	/**
	 * Each list mode keeps its own sort choice; a mode of none falls back to the "SpeakersList"
	 * file.
	 */
	private SharedPreferences getSortPreferences() {
		String name = listMode == ListMode.speaker ? "Speakers" :
			listMode == ListMode.symposium ? "Symposium" :
				listMode == ListMode.visiting ? "Visiting" : "SpeakersList";
		return getSharedPreferences(name, Context.MODE_PRIVATE);
	}

	protected SpeakerListFragment getListFragment() {
		return listFragment;
	}
	
	protected ListMode getListMode() {
		return listMode;
	}
	
	protected void setLastMenuId(int id) {
		lastMenuId = id;
	}
	
	protected boolean isOptionSelectable() {
		CommonUtils.Option option = getActiveOption();
		// With no active option, delete is not offered and the context menu shows unlink instead.
		return option == null ? false : option.canDelete();
	}

	/**
	 * Runs the deletion of currentItem's _id and returns the database's answer; any exception is
	 * logged and reported as false, and the database is closed either way.
	 */
	protected boolean isSpeakerDeletable() {
		ScheduleDatabase db = new ScheduleDatabase(this, false);
		try {
			db.open();
			return db.deleteSpeaker(currentItem.getLong("_id"));
		} catch (Exception e) {
			utils.ErrorLogger.logError(e, this);
			return false;
		} finally {
			db.close();
		}
	}
	
	/**
	 * Runs the unlink of currentItem's _id; failures are logged and give false, and the database
	 * is closed in finally.
	 */
	protected boolean isUnlinkable() {
		ScheduleDatabase db = new ScheduleDatabase(this, false);
		try {
			db.open();
			return db.unlinkSpeaker(currentItem.getLong("_id"));
		} catch (Exception e) {
			utils.ErrorLogger.logError(e, this);
			return false;
		} finally {
			db.close();
		}
	}

	private void openCongregationList() {
		GeneralPreference.OpenListCongregation(this);
	}
	protected void openDetailFor(Bundle b) {
		// Request code 3500 is handled in onActivityResult by reselecting the returned id and
		// refreshing.
		GroupActivityHelper.openSpeaker(this, b.getLong("_id"), CommonUtils.getFullName(this, b),
				b.getInt("Favorite"), 3500);
	}
		
	private void openSpeakerDetail() {
		openDetailFor(currentItem);
	}

	/**
	 * Acts on the ids captured by showPickerDialog; export and share ids go to the fragment with
	 * that id list, 101 sends an SMS and 102 an e-mail, and any other id does nothing.
	 */
	protected void dispatchMenuAction() {
		String ids = checkedIds;
		switch (lastMenuId) {
		// export menu items
		case 2131296578:
		case 2131296579:
		case 2131296588:
		case 2131296590:
			runExportShare(ExportCallback.Export, lastMenuId, ids);
			break;
		// share menu items
		case 2131296610:
		case 2131296611:
		case 2131296620:
		case 2131296622:
			runExportShare(ExportCallback.Share, lastMenuId, ids);
			break;
		case 101:
			sharePhones(ids, null);
			break;
		case 102:
			shareEmails(ids, null, null);
			break;
		}
	}
	/**
	 * Unlike dispatchMenuAction, acts on the whole current section instead of a checked id list;
	 * returns false for an unknown id so onOptionsItemSelected can report it as unhandled.
	 */
	protected boolean handleMenuAction() {
		switch (lastMenuId) {
		// export menu items
		case 2131296578:
		case 2131296579:
		case 2131296581:
		case 2131296588:
		case 2131296590:
			exportOrShareFragment(ExportCallback.Export, lastMenuId);
			break;
		// share menu items
		case 2131296610:
		case 2131296611:
		case 2131296613:
		case 2131296620:
		case 2131296622:
			exportOrShareFragment(ExportCallback.Share, lastMenuId);
			break;
		default:
			return false;
		}
		return true;
	}
	
	protected void returnSelectedResult() {
		Intent rIntent = new Intent();
		// Every value of the selected row's bundle is returned to the caller.
		rIntent.putExtras(currentItem);
		setResult(RESULT_OK, rIntent);
		finish();
	}

	/** Sends an e-mail to the speakers whose ids are listed in listIds.
	 */
	private void shareEmails(String listIds, String subject, String body) {
		// Each address is prefixed with ";" and the first character is dropped at the end, so two
		// addresses a and b give "a;b" and none gives an empty string.
		StringBuilder mailList = new StringBuilder();
		Cursor cr = null;
		ScheduleDatabase db = new ScheduleDatabase(this, true);
		try {
			db.open();
			// read the speaker data to share one by one
			cr = db.getSpeakerColumn(listIds, "Email");
			if (cr != null && cr.moveToFirst()) {
				do {
					mailList.append(";");
					mailList.append(cr.getString(0));
				} while (cr.moveToNext());
			}
		} catch (Exception e) {
			utils.ErrorLogger.logError(e, this);
		} finally {
			if (cr != null)
				cr.close();
			db.close();
		}
		utils.ErrorLogger.sendEmail(this,
				mailList.length() > 0 ? mailList.substring(1) : "", subject, body);
	}

	/** Sends an SMS to the speakers whose ids are listed in listIds.
	 */
	private void sharePhones(String listIds, String body) {
		//get the speakers mobile
		StringBuilder phone = new StringBuilder();
		Cursor cr = null;
		ScheduleDatabase db = new ScheduleDatabase(this, true);
		try {
			db.open();
			// read the speaker data to share one by one
			cr = db.getSpeakerColumn(listIds, "PhoneMobile");
			if (cr != null && cr.moveToFirst()) {
				do {
					// Unlike the mail list, each number is followed by ";", so numbers 1 and 2
					// give "1;2;".
					phone.append(cr.getString(0));
					phone.append(";");
				} while (cr.moveToNext());
			}
		} catch (Exception e) {
			utils.ErrorLogger.logError(e, this);
		} finally {
			if (cr != null)
				cr.close();
			db.close();
		}
		// send SMS to all selected number
		utils.ErrorLogger.sendSms(this, phone.toString(), body);
	}

	private void applySortOption(MenuItem item) {
		// check the option and store the preference
		sortAscending = item.getIcon() != null || !item.isChecked();
		// Must be read before updateSortChecks, which resets the checks and icons this method
		// depends on.
		sortOption = item.getItemId();
		pushSortToFragment();
		SharedPreferences.Editor sortOrder = getSortPreferences().edit();
		sortOrder.putInt("IdMenuSort", sortOption);
		sortOrder.putBoolean("sortASC", sortAscending);
		sortOrder.apply();
		updateSortChecks(item);
	}
	
	private void openHelp() {
		CommonUtils.showHelp(this);
	}
	
	/**
	 * A request code of 0 opens share mode without waiting for a result; any other code starts the
	 * selection for a result.
	 */
	public static void startMultiSelection(Activity parent, int option, int requestCode) {
		Intent selectSpeakers = new Intent(parent, SpeakerListActivity.class);
		selectSpeakers.putExtra("ForMultiSelection", true);
		selectSpeakers.putExtra("Option", option);
		if (requestCode == 0) {
			selectSpeakers.putExtra("SelectToShare", true);
			parent.startActivity(selectSpeakers);
		} else
			parent.startActivityForResult(selectSpeakers, requestCode);
	}
	
	private void openMultiSelection(int option, int requestCode) {
		startMultiSelection(this, option, requestCode);
	}
	
	private void updateListFragment() {
		pushSortToFragment();
	}
	
	private void showPickerDialog(final List options, DialogInterface.OnClickListener clickHandler) {
		// Stored in the field before the dialog opens so the click handler, saved state and
		// permission retries all see the same ids.
		checkedIds = getSelectedIds();
		if (utils.StringUtils.isEmpty(checkedIds)) {
			utils.ErrorLogger.showMessage(this, R.string.no_selection);
			return;
		}
		String[] ids = checkedIds.split(",");
		int count = getSelectedCount();
		SendOptionAdapter adapter = new SendOptionAdapter(this, options);
		// The title counts checked ids against all rows, for example 3 checked of 10 rows gives
		// "... 3 / 10".
		StringBuilder title = new StringBuilder(getTitleText());
		title.append(getString(R.string.selected))
			.append(" ").append(ids.length).append(" / ").append(count);
		new AlertDialog.Builder(this).setTitle(title).setIcon(CommonUtils.getIcon(this, R.drawable.ic_export2))
			.setAdapter(adapter, clickHandler)
			.setCancelable(true).setNegativeButton(android.R.string.cancel, null).show();
	}
	private String getSelectedIds() {
		return listFragment != null ? listFragment.getCheckedIds() : null;
	}
	private int getSelectedCount() {
		return listFragment != null ? listFragment.getItemCount() : 0;
	}
	
	/** SHOW THE EXPORT MENU WHEN THE FAB IS CLICKED
	 * 
	 */
	private void showExportMenu() {
		// The option id chosen becomes lastMenuId and is routed by dispatchMenuAction; ids 101 and
		// 102 are SMS and e-mail, the others export or share ids.
		final List options = new ArrayList();
		options.add(new SendOption(getString(R.string.share_service)));
		options.add(new SendOption(101, getString(R.string.share_phone)));
		options.add(new SendOption(102, getString(R.string.share_email)));
		options.add(new SendOption(getString(R.string.export_service)));
		options.add(new SendOption(2131296620, getString(R.string.all_congregations)));
		options.add(new SendOption(2131296611, getString(R.string.programme_theme)));
		options.add(new SendOption(2131296622, getString(R.string.service_category)));
		options.add(new SendOption(2131296610, getString(R.string.plistero_file)));
		options.add(new SendOption(getString(R.string.share_data)));
		options.add(new SendOption(2131296588, getString(R.string.all_congregations)));
		options.add(new SendOption(2131296579, getString(R.string.programme_theme)));
		options.add(new SendOption(2131296590, getString(R.string.service_category)));
		options.add(new SendOption(2131296578, getString(R.string.plistero_file)));
		showPickerDialog(options, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				setLastMenuId(((SendOption) options
						.get(which)).getId());
				dispatchMenuAction();
			}
		});
	}

	/**
	 * Shows the invitations of the current speaker.
	 * 
	 * @return false when the speaker has no invitation
	 */
	protected boolean showInvitationDialog() {
		// Returns false without a dialog when the speaker has no invitations, so onItemClick opens
		// the detail instead.
		Bundle b = currentItem;
		if (b.getInt("Invitations") == 0)
			return false;
		final List options = new ArrayList();
		// In single-pane mode the dialog also offers the speaker's name and an option with id 0
		// that opens the detail; in dual pane the detail panel is already shown.
		if (!isDualPane()) {
			//show the speaker information action
			String info = b.getString("FullName");
			options.add(new SendOption(info));
			info = getString(R.string.modify_a, getString(R.string.surname));
			options.add(new SendOption(0, info));
		}
		//Open the meeting
		loadInvitations(options);
		final SendOptionAdapter adapter = new SendOptionAdapter(this, options);
		new AlertDialog.Builder(this).setTitle(R.string.meetings_schedule).setIcon(CommonUtils.getIcon(this, R.drawable.ic_schedule))
			.setAdapter(adapter, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					onInvitationChosen((SendOption) options.get(which));
				}
			})
		.setCancelable(true).setNegativeButton(android.R.string.cancel, null).show();
		return true;
	}

	/**
	 * Appends the invitation options of currentItem's speaker; failures are logged and the list
	 * keeps what was added.
	 */
	private void loadInvitations(List options) {
		ScheduleDatabase db = new ScheduleDatabase(this, true);
		Cursor cr = null;
		try {
			db.open();
			cr = db.getSpeakerInvitations(currentItem.getLong("_id"));
			InvitationListActivity.addInvitationOptions(this, options, cr, true, new CalendarDate());
		} catch (Exception e) {
			utils.ErrorLogger.logError(e, this);
		} finally {
			if (cr != null)
				cr.close();
			db.close();
		}
	}
	
	/**
	 * The option id selects the action: 0 opens the detail, a negative id confirms deleting
	 * invitation -id, a positive id without tag opens the invitation, and a positive id with a
	 * date tag opens the meeting.
	 */
	private void onInvitationChosen(SendOption option) {
		int id = option.getId();
		if (id == 0) {
			// open the speaker detail
			openSpeakerDetail();
		} else if (id < 0) {
			Object duplicate = option.getTag();
			CommonUtils.confirmDelete(this, (String) duplicate, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// The negated id is the positive invitation id; the list reloads only when the
					// update reports success.
					if (check(-id))
						clearFragmentSelection();
				}
			});
		} else if (id > 0 && option.getTag() == null) {
			InvitationListActivity.openInvitation(this, option.getId());
		} else {
			invitationId = id;
			Long date = (Long) option.getTag();
			// A tag of 0 uses the no-argument CalendarDate, any other value the given date.
			CalendarDate d = date == 0 ?
					new CalendarDate() : new CalendarDate(date);
			InvitationListActivity.openMeeting(this, invitationId, d);
		}
	}
	
	protected void openEditor() {
		Intent intent = new Intent(this, SpeakerDetailSave.class);
		intent.putExtras(currentItem);
		// Request 3500 shares the detail's result handling in onActivityResult.
		startActivityForResult(intent, 3500);
	}

	private String buildListQuery() {
		return buildQuery(this, sortOption, sortAscending);
	}
	/**
	 * Builds the ORDER BY for a sort id; case 7 adds the expression "MIN(TimeNext, TimePrev)" then
	 * each time column, and cases 4 to 7 end with the name columns as tie-breakers.
	 */
	private static String buildQuery(Context context, int sortOption, boolean ascending) {
		SqlHelper.OrderBy query = new SqlHelper.OrderBy("students", ascending);
		switch (sortOption) {
		case 3:
			query.addLastNameOrder(false);
			break;
		case 4:
			// The rating column runs opposite to the chosen direction.
			query.addSortedColumn("students", "Rating", !ascending);
			query.addNameColumns(context, false);
			break;
		case 5:
			query.addColumn(null, "Congregation");
			query.addSortedColumn(null, "GroupSort", true);
			query.addField("Status", !ascending);
			query.addNameColumns(context, false);
			break;
		case 6:
			query.addDescendingColumn(null, "Last");
			query.addNameColumns(context, false);
			break;
		case 7:
			query.addSortedColumn(null, "MIN("
					.concat("TimeNext")
					.concat(", ")
					.concat("TimePrev")
					.concat(")")
					, !ascending);
			query.addSortedColumn(null, "TimeNext", !ascending);
			query.addSortedColumn(null, "TimePrev", !ascending);
			query.addNameColumns(context, false);
			break;
			
		default:
			// Covers sort ids 2 and any unknown id.
			query.addDefaultOrder(false);
			break;
		}
		return query.toString();
	}

	private void setupDrawer(int itemId) {
		final List items = new ArrayList();
		// Entries with only a title act as group headers and empty SendOptions as separators; the
		// numeric ids reach onDrawerItemSelected and the fragment through getCurrentPosition.
		items.add(new SendOption(getString(R.string.all_congregations), true));
		items.add(new SendOption(0, getString(R.string.face_to_face)));
		items.add(new SendOption(1, getString(R.string.telephone)));
		items.add(new SendOption(2, getString(R.string.internet)));
		items.add(new SendOption(3, getString(R.string.any_appointment)));
		items.add(new SendOption(4, getString(R.string.refresher)));
		items.add(new SendOption());
		items.add(new SendOption(getString(R.string.rating_sort)));
		items.add(new SendOption(7, getString(R.string.buzy_speakers)));
		items.add(new SendOption(11, getString(R.string.not_mentioned, "A")));
		items.add(new SendOption(12, getString(R.string.not_mentioned, "B")));
		items.add(new SendOption(13, getString(R.string.not_mentioned, "C")));
		items.add(new SendOption(14, getString(R.string.not_mentioned, "D")));
		items.add(new SendOption());
		items.add(new SendOption(getString(R.string.group_sort)));
		items.add(new SendOption(8, getString(R.string.phone_and_mail)));
		items.add(new SendOption(9, getString(R.string.speakers_phone_no)));
		items.add(new SendOption(10, getString(R.string.speakers_email)));
		items.add(new SendOption());
		drawerFragment = (NavigationDrawerFragment)
				getSupportFragmentManager().findFragmentById(R.id.drawer_fragment);
		DrawerLayout drawer = findViewById(R.id.drawer);
		drawerFragment.setUp(R.id.drawer_fragment, drawer, items, itemId);
		// Symposium mode keeps the drawer locked and hidden, so its position stays at itemId.
		if (!saveItemId) {
			drawerFragment.setLocked(true);
			FragmentTransaction ftr = getSupportFragmentManager().beginTransaction();
			ftr.hide(drawerFragment);
			ftr.commit();
		}
	}
	/** Adds the sort options to the sort menu.
	 * 
	 * @param menu
	 */
	private void setupSortMenu(Menu menu) {
		setupSearch(menu, listCallbacks);
		sortMenu = menu.findItem(R.id.sort_list);
		registerSortMenu(sortMenu);
		Menu subMenu = sortMenu.getSubMenu();
		// Item ids 2 to 7 match the cases in buildQuery and onOptionsItemSelected; order 0 places
		// the next-public sort first.
		sortItemTwo = subMenu.add(Menu.NONE, 2, 1, R.string.alf_name_sort);
		sortItemThree  = subMenu.add(Menu.NONE, 3, 2, R.string.span_name_sort);
		sortItemFour  = subMenu.add(Menu.NONE, 4, 3, R.string.rating_sort);
		sortItemFive = subMenu.add(Menu.NONE, 5, 4, R.string.group_sort);
		sortItemSix = subMenu.add(Menu.NONE, 6, 5, R.string.last_symposium_sort);
		sortItemSeven = subMenu.add(Menu.NONE, 7, 0, R.string.next_public_sort);
		// Visiting mode hides group and last-symposium sorts, every other mode hides next-public,
		// and symposium mode also hides group sort.
		if (listMode == SpeakerListActivity.ListMode.visiting) {
			sortItemFive.setVisible(false);
			sortItemSix.setVisible(false);
		} else
			sortItemSeven.setVisible(false);
		if (listMode == ListMode.symposium)
			sortItemFive.setVisible(false);
		//set the items checkable
		sortItemTwo.setCheckable(true);
		sortItemThree.setCheckable(true);
		sortItemFour.setCheckable(true);
		sortItemFive.setCheckable(true);
		sortItemSix.setCheckable(true);
		sortItemSeven.setCheckable(true);
	}

	/**
	 * Leaves exactly one checked sort item and marks descending order with the arrow icon, which
	 * applySortOption reads back on the next tap.
	 */
	private void updateSortChecks(MenuItem item) {
		sortItemTwo.setChecked(false);
		sortItemThree.setChecked(false);
		sortItemFour.setChecked(false);
		sortItemFive.setChecked(false);
		sortItemSix.setChecked(false);
		sortItemSeven.setChecked(false);
		item.setChecked(true);
		//Reset all icon
		sortItemTwo.setIcon(null);
		sortItemThree.setIcon(null);
		sortItemFour.setIcon(null);
		sortItemFive.setIcon(null);
		sortItemSix.setIcon(null);
		sortItemSeven.setIcon(null);
		if (!sortAscending)
			item.setIcon(R.drawable.ic_arrow_vertical);
	}
	/**
	 * Exports or shares the whole current section, passing its title and no id list.
	 */
	private void exportOrShareFragment(ExportCallback callback, int idMenu) {
		listFragment.exportOrShare(callback, idMenu, actionHelper.getCurrentId(),
				actionHelper.getCurrentTitle(), null);
	}
	/**
	 * Exports or shares only the given ids, without a section title.
	 */
	private void runExportShare(ExportCallback callback, int idMenu, String ids) {
		listFragment.exportOrShare(callback, idMenu, actionHelper.getCurrentId(),
				null, ids);
	}
	/**
	 * The first call builds the panel for currentItem; later calls reuse it and only swap its
	 * data.
	 */
	private void showDetailPanel() {
		if (detailPanel == null) {
			// open the detail fragment
			setDetailTitle(R.string.surname);
			detailPanel = new SpeakerDetailActivity.DetailPanel(this, getDetailContainer(), currentItem);
			detailPanel.init();
			detailPanel.setToolbar(getDetailToolbar(),
					new BaseListActivity.OnSavedListener() {
						// After a save the saved id is reselected and the list reloaded.
						@Override
						public void onSaved(long result) {
							notifySpeakerSelected(result);
							clearListSelection(SpeakerListActivity.this);
						}
					});
			detailPanel.setupViews();
			detailPanel.setPosition(0);
			detailPanel.setData(currentItem);
			detailPanel
					.setMenu(inflateDetailMenu(2131558413));
		} else {
			detailPanel.setData(currentItem);
			detailPanel.refresh(currentItem);
			if (isDetailVisible())
				detailPanel.show();
		}
	}

	protected void notifySpeakerSelected(long result) {
		refreshSelection(result);
	}
	protected void refreshSelection(long id) {
		BaseListFragment lf = listFragment;
		if (lf != null)
			lf.selectItem(id);
	}
	private void confirmUnlink() {
		CommonUtils.confirmUnlink(this, currentItem.getString("FullName"),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (canUnlinkSpeaker(SpeakerListActivity.this)) {
							finishIfNeeded(SpeakerListActivity.this);
							closeDetail();
						}
					}
				});
	}

	private void confirmRemoveSpeaker() {
		CommonUtils.confirmDelete(this, currentItem.getString("FullName"),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (canDeleteSpeaker(SpeakerListActivity.this)) {
							finishIfNeeded(SpeakerListActivity.this);
							closeDetail();
						}
					}
				});
	}

	private void setResultIfNeeded() {
		// Only without a detail panel; the result carries an empty intent.
		if (detailPanel == null) {
			Intent data = new Intent();
			setResult(resultCode, data);
		}
	}

	/**
	 * Does not finish the activity: with a detail panel it reloads the panel, otherwise it reloads
	 * the list and marks the result as OK.
	 */
	private void finishOrClose() {
		if (detailPanel != null)
			detailPanel.reload();
		else {
			clearFragmentSelection();
			resultCode = RESULT_OK;
			setResultIfNeeded();
		}
	}
	
	private void clearFragmentSelection() {
		SpeakerListFragment lf = listFragment;
		if (lf != null)
			lf.reload();
	}
	
	private void restartListLoader() {
		restartLoader(0, null, loaderCallbacks);
	}

	/**
	 * Hands the fragment the rebuilt query, sort id, sort column, active option id and drawer
	 * position; getOptionId needs an active option.
	 */
	private void pushSortToFragment() {
		SpeakerListFragment lf = listFragment;
		if (lf != null)
			lf.setSort(buildListQuery(), sortOption, getSortColumn(), getOptionId(), getCurrentPosition());
	}

	/**
	 * Returns false when there is no list fragment to refresh.
	 */
	@Override
	public boolean onRefresh() {
		if (listFragment != null) {
			refreshListFragment();
			clearFragmentSelection();
			return true;
		} else
			return false;
	}

	//drawer listeners
	@Override
	public boolean onDrawerItemLongClick(SendOption item) {
		return false;
	}

	@Override
	public void onDrawerItemSelected(SendOption item) {
		// A negative id moves the selection back to drawer position 1.
		if (item.getId() < 0)
			drawerFragment.selectItem(1, true);
		updateTitle(item);
		// Drawer item 2 also resets the section list to id 0.
		if (item.getId() == 2) {
			if (actionHelper != null)
				actionHelper.selectId(0L);
		}
		pushSortToFragment();
	}
	
	/**
	 * With a section list the title goes into its header, otherwise into the action bar.
	 */
	private void updateTitle(SendOption item) {
		if (actionHelper != null)
			actionHelper.setHeaderTitle(titleFor(item));
		else 
			setTitle(titleFor(item));
	}
	
	/**
	 * The option of all congregations (id 0), and before it the fixed option, are inserted at
	 * index 0 of the loaded list itself, so they head the section list; errors are logged and the
	 * list is left as it was.
	 */
	private void setLoadedItems(List loadedItems) {
		try {
			this.loadedItems = loadedItems;
			loadedItems.add(0, new CommonUtils.Option(0, getString(R.string.all_congregations)));
			if (fixedOption != null)
				loadedItems.add(0, fixedOption);
			actionHelper.setItems(getString(R.string.all_congregations), this.loadedItems);
		} catch (Exception e) {
			utils.ErrorLogger.logError(e, this);
		}
	}
	
	//for BaseActivity
	@Override
	public void onReload() {
		restartListLoader();
	}

	@Override
	public Loader onCreateLoader(int id, Bundle args) {
		return new SpeakerListLoader(this, args);
	}

	/**
	 * Only loader 0 carries the option list.
	 */
	public void onListLoaded(Loader loader, List value) {
		if (loader.getId() == 0)
			setLoadedItems(value);
	}

	@Override
	public void onLoadFinished(Loader loader, Object data) {
		onListLoaded(loader, (List) data);
	}

	@Override
	public void onLoaderReset(Loader loader) {
		// Drops the section items once the loader's data is no longer valid.
		actionHelper.clear();
	}
	
	@Override
	public void onItemSelected(Cursor cr, View v, int position, boolean longClick) {
		SpeakerDetailActivity.DetailPanel df = detailPanel;
		if (df != null)
			df.onItemSelected(cr, longClick);
	}

	/**
	 * open the speaker detail view 
	 */
	@Override
	public void onItemClick(Cursor cr, View v, int position, boolean longClick) {
		// In dual pane a click both offers the invitation dialog and fills the detail panel; in
		// single pane multi-selection clicks are left to the list, a pick returns the row, and
		// otherwise the dialog opens or, without invitations, the detail.
		if (isDualPane()) {
			currentItem = CommonUtils.cursorToBundle(cr);
			showInvitationDialog();
			showDetailPanel();
		} else if (!multiSelection) {
			currentItem = CommonUtils.cursorToBundle(cr);
			//Open the detail fragment or return the selected item
			if (forSelection)
				returnSelectedResult();
			else 
				if (!showInvitationDialog())
					openSpeakerDetail();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent result) {
		super.onActivityResult(requestCode, resultCode, result);
		SpeakerDetailActivity.DetailPanel df = detailPanel;
		// A request the detail panel handles is not processed again here.
		if (df != null && df.onActivityResult(requestCode, resultCode, result))
			return;//the request is managed by the detail panel
		// A child asking for a restart gets its result forwarded, then this activity restarts with
		// its own intent.
		if (result != null && result.getBooleanExtra("RESTART_ACTIVITY", false)) {
			Intent intent = getIntent();
			setResult(resultCode, result);
			finish();
			startActivity(intent);
		} else {
			// Request 0 reapplies the sort and refreshes whatever the result code.
			if (requestCode == 0) {
				pushSortToFragment();
				finishOrClose();
			}
			if (resultCode == RESULT_OK) {
				// Request 3500 reselects the returned id, 4189 updates the remembered invitation,
				// and 1025 is passed to the helper before the list reloads.
				long idResult = getReturnExtraId(result);
				switch (requestCode) {
				case 3500:
					refreshSelection(idResult);
					finishOrClose();
					break;
				case 4189:
					if (check(invitationId))
						clearFragmentSelection();
					break;
				case 1025:
					GroupActivityHelper.handleActivityResult(requestCode, resultCode, result, this);
					clearFragmentSelection();
					break;
				}
			}
		}
	}

	@Override
	public void onCreateDetailContextMenu(ContextMenu menu, View v, ContextMenuInfo menuInfo) {
			SpeakerDetailActivity.DetailPanel df = detailPanel;
			if (df != null)
				df.onCreateContextMenu(menu, v, menuInfo);
	}
	

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		SpeakerDetailActivity.DetailPanel df = detailPanel;
		// The detail panel gets the first chance at the item; only unhandled ids fall to the
		// speaker actions.
		if (df != null && df.onContextItemSelected(item))
			return true;
		//check if it's the default function
		switch (item.getItemId()) {
		case CONTEXTMENU_OPEN:
			openSpeakerDetail();
			return true;
		case CONTEXTMENU_EDIT:
			openEditor();
			return true;
		case CONTEXTMENU_DELETE:
			confirmRemoveSpeaker();
			return true;
		case CONTEXTMENU_UNLINK:
			confirmUnlink();
			return true;
		}
		return super.onContextItemSelected(item);
	}
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
		// Extras are parsed before super.onCreate; IdItem 2 selects visiting mode, 0 speaker mode
		// and 30 symposium mode, each with its own default sort, while other values keep mode
		// none.
		Bundle mIntent = getIntent().getExtras();
		String folderSection = "";
		int defaultTitle = R.string.all_congregations;
		int resTitle = 0;
		boolean forSymposium = false;
		long idOption = 0;
		long idTalk = 0;
		int idItem = 0;
		if (mIntent != null) {
			selectToShare = mIntent.getBoolean("SelectToShare", false);
			sendRemind = mIntent.getBoolean("SendRemind ", false);
			pickMode = mIntent.getBoolean(ScheduleFragment.INVITATION_KEY, false);
			idItem = mIntent.getInt("IdItem", 0);
			switch (idItem) {
			case 2:
				listMode = SpeakerListActivity.ListMode.visiting;
				sortOption = 7;
				sortAscending = Boolean.TRUE;
				idTalk = mIntent.getLong("idTalk", 0);
				useLoader = false;
				defaultTitle = R.string.internet;
				resTitle = R.string.assistants;
				break;
			case 0:
				listMode = SpeakerListActivity.ListMode.speaker;
				sortOption = 6;
				sortAscending = Boolean.TRUE;
				idTalk = mIntent.getLong("idTalk", 0);
				// The option id comes from idCongregation, or becomes a fixed option named by
				// Congregation, or is taken from idOption only on a first start.
				if (mIntent.containsKey("idOption")) {
					if (mIntent.containsKey("idCongregation"))
						idOption = mIntent.getLong("idCongregation");
					else if (mIntent.containsKey("Congregation"))
						fixedOption = new CommonUtils.Option(mIntent.getLong("idOption"),
								mIntent.getString("Congregation"));
					else if (savedInstanceState == null)//load the old value when the activity is started
						idOption = mIntent.getLong("idOption");
					folderSection = "group";
				}
				break;
			case 30:
				listMode = SpeakerListActivity.ListMode.symposium;
				sortOption = 6;
				sortAscending = Boolean.TRUE;
				forSymposium = true;
				saveItemId = false;
				useLoader = false;
				resTitle = 2131755583;
				// Symposium mode then behaves as drawer item 0.
				idItem = 0;
				break;
			}
			if (idTalk != 0) {
				// A talk id is scaled by talkIdFactor to form the fixed option's id, so talk 3
				// gives 3 times that factor.
				fixedOption = new CommonUtils.Option(GroupActivityHelper.talkIdFactor * idTalk,
						utils.StringUtils.format(this, R.string.symposium_number, 
								String.valueOf(mIntent.getInt("Number", 0))));
				folderSection = "talk";
			}
			// Without a loader the assistants option replaces any fixed option set above.
			if (!useLoader)
				fixedOption = new CommonUtils.Option(0, getString(R.string.assistants));
		}
		super.onCreate(savedInstanceState);
		setContentLayouts(R.layout.microphone, R.layout.searchview_frame, defaultTitle, forSymposium);
		if (resTitle != 0)
			getSupportActionBar().setTitle(resTitle);
		
		if (useLoader) {
			actionHelper = new schedule.SectionList(this, folderSection);
			actionHelper.setOnSectionChangedListener(new schedule.SectionList.OnSectionChangedListener() {
				@Override
				public void onSectionChanged(int position, long id, boolean silent) {
					if (!silent)
						updateListFragment();
				}
			});
		}
		final CommonUtils.Option option = fixedOption;
		// fixedOption is null only when useLoader is true, so actionHelper exists here; an id of 0
		// falls back to the section list's saved id.
		if (option == null) {
			if (idOption == 0)
				idOption = actionHelper.getSavedId();
			else if (useLoader)
				actionHelper.setInitialId(idOption);
		} else if (savedInstanceState == null) {
			idOption = option.id;
			if (useLoader)
				actionHelper.setInitialId(idOption);
		}
		// After recreation the saved drawer position replaces the one from the intent.
		if (savedInstanceState != null && saveItemId)
			idItem = savedInstanceState.getInt("IdItem");
		 // retrieve the sort option from preferences
		 SharedPreferences preferences = getSortPreferences();
		 // The stored sort for this mode overrides the mode defaults set above.
		 sortOption = preferences.getInt("IdMenuSort", sortOption);
		 sortAscending = preferences.getBoolean("sortASC", sortAscending);
		 //setup the sectionned menu
		 setupDrawer(idItem);
		 // set up the list fragment
		 listFragment = (SpeakerListFragment) findListFragment();
		 // Sort and drawer must be set up first, since init uses the query, sort id and drawer
		 // position.
		 listFragment.init(buildListQuery(), sortOption, getSortColumn(), idOption,
				 idItem,
				 multiSelection, sendRemind, listMode);
		 // listMode is only set from intent extras, so mIntent is not null in these branches.
		 if (listMode == ListMode.symposium)
			 listFragment.setStudent(mIntent.getLong("idStudent", 0), mIntent.getString("StudentName", ""), new MeetingDates.CalendarDate(mIntent));
		 else if (listMode == ListMode.visiting)
			 listFragment.setDate(new MeetingDates.CalendarDate(mIntent));
		 initList();
		if (multiSelection) {
			addButton.setVisibility(View.GONE);
			// show the fab
			FloatingActionButton fab = findViewById(R.id.fab);
			fab.setVisibility(View.VISIBLE);
			fab.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// Share mode opens the export picker; plain multi-selection returns the
					// checked ids and IdParent; with sendRemind set the button does nothing.
					if (isSelectToShare())
						showExportMenu();
					else if (!isSendRemind()) {
						Intent result = new Intent();
						result.putExtra("ListIds", getListIds(SpeakerListActivity.this));
						if (mIntent != null) {
							long idParent = mIntent.getLong("IdParent");
							result.putExtra("IdParent", idParent);
						}
						setResult(RESULT_OK, result);
						finish();
					}
				}
			});
		} else if (pickMode) {
			addButton.setVisibility(View.GONE);
			// The exit button appears only when no talk was given.
			if (idTalk == 0) {
				final FloatingActionButton fab = findViewById(R.id.fab);
				fab.setVisibility(View.VISIBLE);
				fab.setIcon(R.drawable.ic_exit);
				fab.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						Intent result = new Intent();
						setResult(RESULT_OK, result);
						finish();
					}
				});
			}
		} else 
			addButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					GroupActivityHelper.addSpeaker(SpeakerListActivity.this, getListMode(),
							getActiveOptionOf(SpeakerListActivity.this).getData(), 
									3500);
				}
			});
		// Started last, once actionHelper exists, because the load result is written into it.
		if (useLoader) {
			loaderCallbacks = this;
			initLoader(0, null, this);
		}
	}
	
	/**
	 * Static accessors let the listeners and helper classes reach private members.
	 */
	static String getListIds(SpeakerListActivity activity) {
		return activity.getSelectedIds();
	}

	protected static CommonUtils.Option getActiveOptionOf(SpeakerListActivity activity) {
		return activity.getActiveOption();
	}

	protected static SpeakerListFragment getListFragment(
			SpeakerListActivity speakerListActivity) {
		return speakerListActivity.getListFragment();
	}

	protected static void finishIfNeeded(SpeakerListActivity speakerListActivity) {
		speakerListActivity.finishOrClose();
	}

	protected static boolean canDeleteSpeaker(SpeakerListActivity speakerListActivity) {
		return speakerListActivity.isSpeakerDeletable();
	}

	protected static boolean canUnlinkSpeaker(SpeakerListActivity speakerListActivity) {
		return speakerListActivity.isUnlinkable();
	}

	@Override
	public void onDestroy() {
		// The loader and section items are released before the base class tears down.
		destroyLoader(0);
		if (actionHelper != null)
			actionHelper.clear();
		super.onDestroy();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		//Get the menu inflater and fill the layout
		getMenuInflater().inflate(R.menu.list_menu, menu);
		setupSortMenu(menu);
		// Falls back to the first sort item when the saved id is not in the submenu.
		MenuItem item = sortMenu.getSubMenu().findItem(sortOption);
		updateSortChecks(item != null ? item : sortItemTwo);
		boolean inSelection = true;
		// When picking a single item, validate replaces the other actions and inSelection turns
		// false so they are hidden.
		if (forSelection) {
			menu.findItem(R.id.validate).setVisible(true);
			menu.findItem(2131296594).setVisible(false);
			inSelection = false;
		}
		if (multiSelection) {
			menu.findItem(R.id.check_all).setVisible(true);
			menu.findItem(R.id.uncheck_all).setVisible(true);
		}
		if (!inSelection) {
			menu.findItem(R.id.calendar).setVisible(false);
			menu.findItem(R.id.search).setVisible(false);
			menu.findItem(2131296599).setVisible(false);
			menu.findItem(2131296631).setVisible(false);
		}
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		// the search key opens the search item
		if (keyCode == KeyEvent.KEYCODE_SEARCH) {
			// Only a visible search item is expanded; otherwise the key goes to the base class.
			if (searchItem.isVisible()) {
				MenuItemHelper.expand(searchItem);
				return true;
			}
		}
		return super.onKeyUp(keyCode, event);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The base class handles its own items before any of these.
		if (super.onOptionsItemSelected(item))
			return true;
		if (detailPanel != null)
			detailPanel.pendingPermission = false;
		switch (item.getItemId()) {
		case R.id.check_all:
			listFragment.checkAll();
			return true;
		case R.id.uncheck_all:
			listFragment.uncheckAll();
			return true;
		case 2131296594:
			openCongregationList();
			return true;
		case android.R.id.home:
			// Home first closes an open drawer; only when none was open does the activity finish.
			if (!drawerFragment.closeDrawer()) {
				finish();
			}
			return false;
		case 2131296631:
			openHelp();
			return true;
		case R.id.validate:
			setResult(RESULT_CANCELED);
			finish();
			return true;
		case 2131296598:
			return false;
		case 2131296599:
			openMultiSelection(currentNavItem().getId(), 0);
			return true;
		// Sort ids match the items created in setupSortMenu.
		case 2:
		case 3:
		case 4:
		case 5:
		case 6:
		case 7:
			applySortOption(item);
			return true;
		}
		// Remembered so retryPending can repeat the action after a permission grant.
		lastMenuId = item.getItemId();
		if (handleMenuAction())
			return true;
		return false;
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt("ResultOk", resultCode);
		outState.putString("listIdsChecked", checkedIds);
		outState.putInt("lastIdMenu", lastMenuId);
		outState.putLong("idInvitation", invitationId);
		// Only when the drawer position may be restored, matching the check in onCreate.
		if (saveItemId)
			outState.putInt("IdItem", getCurrentPosition());
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		resultCode = savedInstanceState.getInt("ResultOk");
		lastMenuId = savedInstanceState.getInt("lastIdMenu");
		checkedIds = savedInstanceState.getString("listIdsChecked");
		invitationId = savedInstanceState.getLong("idInvitation");
		// An OK result from before recreation is set again.
		if (resultCode == RESULT_OK)
			setResultIfNeeded();
	}
	/**
	 * Share mode replays the picker action on checkedIds; otherwise a pending detail-panel request
	 * wins over the stored menu action.
	 */
	private void retryPending() {
		if (isSelectToShare())
			dispatchMenuAction();
		else {
			SpeakerDetailActivity.DetailPanel df = detailPanel;
			if (df != null && df.pendingPermission)
				df.retryPending();
			else
				handleMenuAction();
		}
	}
	
	@Override
	public void onRequestPermissionsResult(
			int requestCode, String[] permissions, int[] grantResults) {
	    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	    if (CommonUtils.isPermissionGranted(this, requestCode, grantResults)) {
		    switch (requestCode) {
		    // Either 8501 or 8502 retries the pending action after a grant, and a denied 8502 is
		    // retried as well; 24219 refreshes and shows help when granted, and reloads the list
		    // when denied.
		    case 8501:
		    case 8502:
		    	retryPending();
				break;
	    	case 24219:
	    		refreshListFragment();
	    		openHelp();
				break;
		    }
	    } else if (requestCode == 24219)
	    	clearFragmentSelection();
	    else if (requestCode == 8502)
	    	retryPending();
	}


	private void refreshListFragment() {
		SpeakerListFragment lf = getListFragment();
		if (lf != null)
			lf.refresh();
	}

}
