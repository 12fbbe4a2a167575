package com.service.meetingschedule;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.AbsListView;
import androidx.loader.app.LoaderManager;
import com.service.common.CommonUtils;
import com.service.common.NavigationDrawerFragment;
import com.service.common.dates.CalendarDate;
import com.service.common.security.SecureActivity;
import com.service.meetingschedule.preferences.LocalCongregationPreference;
import analytics.AnalyticsTracker;
import chooser.Chooser;
import logging.ErrorLogger;
import schedule.ScheduleMode;
import schedule.ScheduleView;
import schedule.SectionList;

import java.util.ArrayList;
import java.util.List;

/**
 * Main activity with a navigation drawer.
 */
public class MainActivity extends SecureActivity implements NavigationDrawerFragment.NavigationDrawerCallbacks,
        LoaderManager.LoaderCallbacks, Chooser.Listener, ScheduleView.Listener,
		CommonUtils.Callback {

	private ScheduleMode.ModeState hallItem;
	private ScheduleMode.ModeState currentItem;
	private ScheduleMode.ModeState dateList;

	private CalendarDate calendarDate;

	private GroupActivityHelper.PrivilegeFlags accessSettings;

	private SchedulePagerAdapter adapter;

	private SectionList adapter2;
	private AnalyticsTracker dataHelper;

	private NavigationDrawerFragment navigationDrawer;

	private Boolean sortAscending = true;
	private boolean changed = false;
	private int lastIndex = -1;

	private void selectDrawerItem(int position) {
		// -1 means no drawer position and is ignored.
		if (position != -1) {
			navigationDrawer.selectItem(position, true);
			ScheduleMode.ModeState dateItem = navigationDrawer
					.getItem(position);
			switchToItem(dateItem, false);
		}
	}

	private void handleMenuItem(MenuItem item) {
		int id = item.getItemId(), type = item.getGroupId();
		// A negative group id opens a group item, group 2 opens a special event, and order 1 picks
		// the primary item. Menu ids are stored negated and are flipped back here.
		if (type < 0) {
			GroupActivityHelper.openGroupItem(this, -id, -type, getMenuItemTitle(item), 525);
		} else if (type == 2) {
			openSpecialEvent(-id);
		} else {
			if (item.getOrder() == 1) {
				GroupActivityHelper.openPrimaryItem(this, -id, item.getTitle().toString(), item.getGroupId(), 510);
			} else {
				GroupActivityHelper.openSecondaryItem(this, -id, item.getTitle().toString(), item.getGroupId(), 510);
			}
		}
	}

	private void startSpecialOption() {
		// Passes whether the date list is the -11 mode.
		GroupActivityHelper.openSpecialOption(this, dateList.getId()
				== -11, 525);
	}

	private void switchToItem(ScheduleMode.ModeState dateItem,
                              final boolean automatic) {
		ScheduleMode.ModeState option = dateItem;
		// Selecting the item already shown does nothing.
		if (option.getId() != currentItem.getId()) {
			showErrorMessage(option);
			navigationDrawer.updateItem(currentItem.getId(),
					false);
			showPairedItemMessage(option, automatic);
		}
	}

	private void showChoiceDialog() {
		GroupActivityHelper.PrivilegeFlags prefs = accessSettings;
		// The order must match the privileges_weekend array: items 0 to 3 map to first to fourth.
		final boolean[] checked = new boolean[]{prefs.first, prefs.second,
				prefs.third, prefs.fourth};
		final DialogInterface.OnMultiChoiceClickListener listener = new DialogInterface.OnMultiChoiceClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int position, boolean which) {
				final AlertDialog dlg = (AlertDialog) dialog;
				// At least one item has to stay checked
				dlg.getButton(DialogInterface.BUTTON_POSITIVE)
						.setEnabled(dlg.getListView().getCheckedItemCount() > 0);
			}
		};
		AlertDialog.Builder b = new AlertDialog.Builder(this)
		.setIcon(CommonUtils.loadDrawable(this, R.drawable.ic_dialog_access_settings))
		.setTitle(R.string.dlg_title_option_privilege)
		.setMultiChoiceItems(R.array.privileges_weekend, checked,
				listener)
		.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int position) {
				final AbsListView listView = ((AlertDialog) dialog).getListView();
				// Preferences are saved and the item reprinted only when at least one flag
				// actually changed.
				boolean save = false;
				if (getTaskPreference(MainActivity.this).first
						!= listView.isItemChecked(0)) {
					getTaskPreference(MainActivity.this).first = listView
							.isItemChecked(0);
					save = true;
				}
				if (getTaskPreference(MainActivity.this).second
						!= listView.isItemChecked(1)) {
					getTaskPreference(MainActivity.this).second = listView
							.isItemChecked(1);
					save = true;
				}
				if (getTaskPreference(MainActivity.this).third
						!= listView.isItemChecked(2)) {
					getTaskPreference(MainActivity.this).third = listView
							.isItemChecked(2);
					save = true;
				}
				if (getTaskPreference(MainActivity.this).fourth
						!= listView.isItemChecked(3)) {
					getTaskPreference(MainActivity.this).fourth = listView
							.isItemChecked(3);
					save = true;
				}
				if (save) {
					getTaskPreference(MainActivity.this)
							.save(MainActivity.this);
					printCurrentItem(MainActivity.this);
				}
			}
		})
		.setNegativeButton(android.R.string.cancel, null).setCancelable(false);
		b.show();
	}

	private void saveAssignments(final CalendarDate dt, final boolean schedule1Prayer,
			final boolean schedule1LAMM,
			final boolean schedule1Treasures,
			final boolean schedule1Gems,
			final boolean schedule1Counselors,
			final boolean schedule1BS,
			final boolean schedule1Reader,
			final boolean schedule1Students,
			final boolean schedule2Students,
			final boolean schedule2Prayer1,
			final boolean schedule2Prayer2,
			final boolean schedule2Prayer3,
			final boolean checkMidweek3,
			final boolean checkWeekend3,
			final List selectedList3) {
		MeetingDatabase db = new MeetingDatabase(this, false);
		try {
			db.open();
			// Each fill step runs only when one of its flags is set; task assignments always run.
			if (schedule1Prayer || schedule1LAMM || schedule1Treasures
					|| schedule1Gems || schedule1Counselors || schedule1BS || schedule1Reader)
				fillMissingIds(db, dt,
						schedule1Prayer, schedule1LAMM,
						schedule1Treasures, schedule1Gems,
						schedule1Counselors, schedule1BS, schedule1Reader);
			if (schedule1Students || schedule2Students)
				fillMissingStudents(db, dt, schedule1Students, schedule2Students);
			if (schedule2Prayer1 || schedule2Prayer2 || schedule2Prayer3)
				fillPrayerAssignments(db, dt, schedule2Prayer1, schedule2Prayer2, schedule2Prayer3);
			if (checkMidweek3 || checkWeekend3)
				saveConductorAssignments(db, dt, checkMidweek3, checkWeekend3);
			applyTaskAssignments(db, dt, selectedList3);
			ErrorLogger.showMessage(this, R.string.msg_assignments_saved);
		} catch (Exception e) {
			ErrorLogger.logException(e, this);
		} finally {
			// The database is closed and the list refreshed even after a failure.
			db.close();
			refreshList();
		}
	}

	private void selectSecondaryItem(int position) {
		if (position != -1) {
			navigationDrawer.selectItem(position, true);
			ScheduleMode.ModeState option = navigationDrawer
					.getItem(position);
			switchToSecondary(option, false);
		}
	}

	private void openPublicTalkList() {
		startActivityForResult(new Intent(this,
				PublicTalkListActivity.class),
				525);
	}

	private void fillMissingIds(MeetingDatabase db,
			CalendarDate dt,
			boolean schedule1Prayer,
			boolean schedule1LAMM,
			boolean schedule1Treasures,
			boolean schedule1Gems,
			boolean schedule1Counselors,
			boolean schedule1BS,
			boolean schedule1Reader) {
		Cursor c = null;
		try {
			c = db.getMeetings(-5, dt, 1, true, false, false, false, false);
			// An empty or null cursor leaves every meeting unchanged.
			if (c != null && c.moveToFirst()) {
				int colIxId = c.getColumnIndex("_id");
				int colIxYear = c.getColumnIndex("Year");
				int colIxMonth = c.getColumnIndex("Month");
				int colIxDay = c.getColumnIndex("Day");
				int colIxSpecial = c.getColumnIndex("idSpecialEvent");
				int colIxWeekType = c.getColumnIndex("WeekType");
				int colIxChairman = c.getColumnIndex("idChairmanLAMM");
				int colIxPrayerO = c.getColumnIndex("idPrayerO");
				int colIxTreasures = c.getColumnIndex("idTreasures");
				int colIxGems = c.getColumnIndex("idGems");
				int colIxHalls = c.getColumnIndex("halls");
				int colIxCounselor1 = c.getColumnIndex("idCounselor1");
				int colIxCounselor2 = c.getColumnIndex("idCounselor2");
				int colIxWtBS = c.getColumnIndex("idCongregationBS");
				int colIxReader = c.getColumnIndex("idReaderBS");
				int colIxPrayerC = c.getColumnIndex("idPrayerC");
				LocalCongregationPreference.getHalls(this);

				do {
					// Skip special events on weeks without a meeting and rows without an id
					if ((c.isNull(colIxSpecial) || !MeetingDatabase.isNoMeetingWeek(c.getInt(colIxWeekType)))
							&& c.getLong(colIxId) != 0L) {
						long id = c.getLong(colIxId);
						CalendarDate date = new CalendarDate(
								c, colIxYear, colIxMonth, colIxDay);
						int halls = c.getInt(colIxHalls);
						// A NULL column becomes -1, which the fill steps below treat as empty.
						long chairman = (!c.isNull(colIxChairman)) ?
								c.getLong(colIxChairman) : -1L;
						long prayerO = (!c.isNull(colIxPrayerO)) ?
								c.getLong(colIxPrayerO) : -1L;
						long treasures = (!c.isNull(colIxTreasures)) ?
								c.getLong(colIxTreasures) : -1L;
						long gems = (!c.isNull(colIxGems)) ?
								c.getLong(colIxGems) : -1L;
						long counselor1 = (!c.isNull(colIxCounselor1)) ?
								c.getLong(colIxCounselor1) : -1L;
						long counselor2 = (!c.isNull(colIxCounselor2)) ?
								c.getLong(colIxCounselor2) : -1L;
						long wtBS = (!c.isNull(colIxWtBS)) ?
								c.getLong(colIxWtBS) : -1L;
						long reader = (!c.isNull(colIxReader)) ?
								c.getLong(colIxReader) : -1L;
						long prayerC = (!c.isNull(colIxPrayerC)) ?
								c.getLong(colIxPrayerC) : -1L;

						// Fill only the empty assignments; the ids passed last are excluded
						if (schedule1LAMM && chairman == -1L) {
							chairman = queryMidweekAssignmentId(db, date, id, -260, counselor1, counselor2, wtBS);
						}

						if (schedule1Counselors) {
							// Each hall needs its own counselor: the first needs at least one
							// hall, the second at least two.
							if (halls >= 1 && counselor1 == -1L) {
								counselor1 = queryMidweekAssignmentId(db, date, id, -290, chairman, counselor2);
							}
							if (halls >= 2 && counselor2 == -1L) {
								counselor2 = queryMidweekAssignmentId(db, date, id, -290, chairman, counselor1);
							}
						}

						if (schedule1BS && wtBS == -1L) {
							wtBS = queryMidweekAssignmentId(db, date, id, -410, chairman, treasures, reader);
						}

						if (schedule1Reader && reader == -1L) {
							reader = queryMidweekAssignmentId(db, date, id, -420, wtBS);
						}

						if (schedule1Treasures && treasures == -1L) {
							treasures = queryMidweekAssignmentId(db, date, id, -270, wtBS, gems);
						}

						if (schedule1Prayer) {
							if (prayerO == -1L) {
								prayerO = queryMidweekAssignmentId(db, date, id, -250, prayerC);
							}
							// The closing prayer excludes the opening one, so one person is not
							// picked for both.
							if (prayerC == -1L) {
								prayerC = queryMidweekAssignmentId(db, date, id, -250, prayerO);
							}
						}

						// Gems is filled inline here, after treasures, so it can exclude the
						// treasures id.
						db.updateMeeting(id, db
								.meetingValues(date, chairman, prayerO, treasures,
										schedule1Gems && gems == -1L
												? queryMidweekAssignmentId(db, date, id, -280, treasures) : gems,
										counselor1, counselor2, -1L, -1L, -1L, wtBS, reader, prayerC));
					}
				} while (c.moveToNext());
			}
		} catch (Exception e) {
			ErrorLogger.logException(e, this);
		} finally {
			// The cursor is closed on every path, including when the query returned null.
			if (c != null)
				c.close();
		}
	}

	private void switchToSecondary(ScheduleMode.ModeState dateItem,
                                   final boolean automatic) {
		ScheduleMode.ModeState option = dateItem;
		if (option.getId() != hallItem.getId()) {
			showErrorMessage(option);
			navigationDrawer.updateItem(hallItem.getId(),
					false);
			showOtherItemMessage(option, automatic);
			// Exactly one of features 21 and 22 is enabled, depending on whether the hall item is
			// -3.
			dataHelper.setEnabled(21,
					hallItem.getId() != -3);
			dataHelper.setEnabled(22,
					hallItem.getId() == -3);
		}
	}

	private void openS89List() {
		Intent intent = new Intent(this, S89ListActivity.class);
		intent.putExtra("Option", getCurrentIndex());
		getCurrentOption().putInto(intent);
		intent.putExtra(GroupActivityHelper.FLAG_LIST_SORT_ASCENDING,
				sortAscending);
		currentItem.addToIntent(intent);
		// Opens the list in multi-selection mode, sorted by the current sort order.
		intent.putExtra("ForMultiSelection", true);
		startActivityForResult(intent, 0);
	}

	private void saveConductorAssignments(MeetingDatabase db, CalendarDate date,
			boolean conductorForMidweek,
			boolean conductorForWeekend) {
		// Both flags pick -15, midweek alone -16, otherwise -17. The caller only gets here when at
		// least one flag is set.
		final int option = conductorForMidweek && conductorForWeekend ?
				-15
				: (conductorForMidweek ?
				-16 : -17);
		Cursor c = null;
		try {
			c = db.getServiceMeetings(new ScheduleMode
					.ModeState(option, ""), date, 1, true, false, false, false, false);
			if (c != null && c.moveToFirst()) {
				int colIxId = c.getColumnIndex("_id");
				int	colIxYear = c.getColumnIndex("Year");
				int	colIxMonth = c.getColumnIndex("Month");
				int	colIxDay = c.getColumnIndex("Day");
				int	colIxHourStart = c.getColumnIndex("HourStart");
				int	colIxHourEnd = c.getColumnIndex("HourEnd");
				int	colIxLocation = c.getColumnIndex("idLocation");
				int	colIxGroup = c.getColumnIndex("idGroup");
				int	colIxConductor = c.getColumnIndex("idConductor");
				int	colIxPublishers = c.getColumnIndex("publishers");
				int	colIxShifts = c.getColumnIndex("shifts");

				do {
					long slotId = c.getLong(colIxId);
					CalendarDate slotDate = new CalendarDate(c, colIxYear, colIxMonth, colIxDay);
					int locationId = c.getInt(colIxLocation);
					int groupId = c.getInt(colIxGroup);
					String hourStart = c.getString(colIxHourStart);
					String hourEnd = c.getString(colIxHourEnd);
					// Group 1 rows only get a conductor; every other group gets publishers filled
					// into its shifts.
					if (groupId != 1) {
						// Fill the free publisher places of every shift
						long location = locationId;
						List conflictItems = ServiceAssignmentDetailSave
								.loadConflictItems(db, location, slotDate, hourStart, hourEnd);
						int shiftCount = c.getInt(colIxShifts);
						int crowdSize = c.getInt(colIxPublishers);
						List slots;
						// With no shift count, the stored shifts are loaded. Otherwise the time
						// range is split into shiftCount equal slots.
						if (shiftCount <= 0) {
							slots = ServiceAssignmentDetailSave.parseSlotsFromCursor(db.getShifts(slotId));
						} else {
							slots = new ArrayList<>();
							ServiceAssignmentDetailSave
									.splitTimeRange(shiftCount, hourStart, hourEnd, slots);
						}
						boolean setChanged = false;
						for (Object slot : slots) {
							ServiceAssignmentDetailSave.TimeSlot item = (ServiceAssignmentDetailSave.TimeSlot) slot;
							// A missing assignment is created so ids can be appended to it.
							if (item.assignment == null)
								item.assignment = new GroupActivityHelper.AssignmentText();
							int start;
							if (!item.assignment.hasIds()) {
								start = 1;
							} else {
								// The next free place follows the ids already stored. For example,
								// ids "4,9" give start 3, so with four publishers only places 3
								// and 4 are filled.
								start = item.assignment.ids.split(",").length + 1;
								// Conflicts are marked only on slots that already hold ids, and
								// only when any were loaded.
								if (!conflictItems.isEmpty()) {
									ServiceAssignmentDetailSave.markConflicts(db, conflictItems, item);
								}
							}
							for (int ii = start; ii <= crowdSize; ii++) {
								String startTime = item.startTime;
								String endTime = item.endTime;
								// The last argument is how many places are still open, counting
								// this one. For example, crowdSize 4 and ii 3 give 2.
								long r = queryMatchingAssignmentId(db, location, slotDate, slotId,
										startTime, endTime, slots, conflictItems, crowdSize - ii + 1);
								// Only a positive id is appended; otherwise the place stays empty
								// and the loop moves on.
								if (r > 0L) {
									if (item.assignment.hasIds()) {
										// Ids are kept comma separated, so "4,9" plus 12 becomes
										// "4,9,12".
										item.assignment.ids = item.assignment.ids.concat(",").concat(String.valueOf(r));
									} else
										item.assignment.ids = String.valueOf(r);
									setChanged = true;
								}
							}
						}
						if (setChanged) {
							// Create the row first unless it already exists
							if (slotId < 0L) {
								// The new row gets the row's publisher count and conductor 0.
								slotId = db.insertServiceMeeting(db.serviceMeetingValues(location, groupId, slotDate,
										hourStart, hourEnd, c.getInt(colIxPublishers), 0L, null));
							}
							db.saveShifts(slotId, slots, true);
						}
					} else {
						// Look for a conductor only where none is assigned
						long conductorId = !c.isNull(colIxConductor) ? c.getLong(colIxConductor) : -1L;
						// -1 stands for a missing conductor; a stored conductor is never replaced.
						if (conductorId == -1L) {
							// The whole row is handed over as a bundle to build the assignment
							// state for the search.
							Bundle conductorIds = CommonUtils.cursorToBundle(c);
							conductorId = findConductorId(db, slotDate, slotId, conductorId, hourStart,
									new ServiceAssignmentDetailSave.AssignmentState(conductorIds));
						}
						// Nothing is written when no conductor was found.
						if (conductorId != -1L) {
							if (slotId < 0L) {
								long location = locationId;
								long group = groupId;
								db.insertServiceMeeting(db.serviceMeetingValues(location, group, slotDate,
										hourStart, hourEnd, 0, conductorId, null));
							} else {
								final ContentValues updateRowValues = new ContentValues();
								updateRowValues.put("idConductor", Long.valueOf(conductorId));
								db.updateServiceMeeting(slotId, updateRowValues);
							}
						}
					}
				} while (c.moveToNext());
			}
		} catch (Exception e) {
			ErrorLogger.logException(e, this);
		} finally {
			if (c != null)
				c.close();
		}
	}
}
