package com.service.meetingschedule;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.loader.app.LoaderManager;
import com.service.common.MeetingDates;
import com.service.common.CommonUtils;
import com.service.common.NavigationDrawerFragment;
import com.service.common.preferences.ImportPreferenceBase;
import com.service.common.preferences.LocalBDPreference;
import com.service.common.security.SecureActivity;
import com.service.common.widgets.EditTextDate;
import com.service.meetingschedule.preferences.ImportPreference;
import utils.ErrorLogger;
import utils.StringUtils;
import lists.ListHelper;
import export.ExportFileHelper;
import data.DbHandle;
import data.ScheduleMode;
import data.SectionList;
import menu.AnalyticsTracker;
import menu.MenuEntry;

import java.util.ArrayList;
import java.util.List;

/**
 * Main screen: hosts the schedule pager and its section list, the side menu, and the export and
 * import flows. Most actions go through the adapter and then restart the list loader.
 */
public class MainActivity extends SecureActivity implements
		NavigationDrawerFragment.OnDrawerSelectedListener, LoaderManager.LoaderCallbacks, ListHelper.ItemListener,
		DbHandle.DataListener, CommonUtils.ProgressListener {

	private NavigationDrawerFragment navigationDrawer;
	private boolean groupBy = false;

	private SectionList adapter2;
	private SchedulePagerAdapter adapter;

	private AnalyticsTracker dataHelper;

	private MenuItem menuItem;

	private Bundle contextBundle;

	private ScheduleMode.ModeState hallItem;
	private ScheduleMode.ModeState bottomItem;
	private ScheduleMode.ModeState fieldServiceItem;
	private ScheduleMode.ModeState currentItem;

	private DrawerLayout drawerLayout;

	private View contentView;

	/**
	 * -1 means no action has been requested yet; dispatchPendingAction passes any code it does not
	 * recognise to AssignmentDetailSave.handleMode.
	 */
	private int pendingAction = -1;
	private int lastPosition = -1;

	private GroupActivityHelper.PrivilegeFlags accessSettings;

	private List importList;

	private LoaderManager.LoaderCallbacks loaderCallbacks;

	/**
	 * The date fields start from the range of the current option and index. Each section's master
	 * box is set only after all its listeners are attached, so the dialog opens with every box in
	 * a visible section checked.
	 */
	private void showExportOptionsDialog(final ExportFileHelper.ExportCallback callback) {
		View OptionView = CommonUtils.inflateView(this, 2131492896);
		final EditTextDate DateFrom = (EditTextDate) OptionView.findViewById(2131296830);
		final EditTextDate DateTo = (EditTextDate) OptionView.findViewById(2131296828);

		MeetingDates.DateRange dateRange = new MeetingDates.DateRange(getCurrentOption(), getCurrentIndex());

		DateFrom.setDate(MeetingDates.startOf(dateRange));
		DateTo.setDate(MeetingDates.endOf(dateRange));

		final CheckBox checkBWERange = (CheckBox) OptionView.findViewById(2131296448);
		final CheckBox checkBWERange2 = (CheckBox) OptionView.findViewById(2131296419);
		final CheckBox checkBWSERange = (CheckBox) OptionView.findViewById(2131296467);
		final CheckBox checkBWSERange2 = (CheckBox) OptionView.findViewById(2131296432);
		final CheckBox checkServiceMonthly = (CheckBox) OptionView.findViewById(2131296417);
		final CheckBox checkServiceWeekly = (CheckBox) OptionView.findViewById(2131296425);
		final CheckBox checkService = (CheckBox) OptionView.findViewById(2131296423);
		final CheckBox checkBCPrivilege = (CheckBox) OptionView.findViewById(2131296422);
		final CheckBox checkMoreService = (CheckBox) OptionView.findViewById(2131296454);
		final CheckBox checkMWWeek = (CheckBox) OptionView.findViewById(2131296461);
		final CheckBox checkMWPoint = (CheckBox) OptionView.findViewById(2131296413);
		final CheckBox checkMWAssignment = (CheckBox) OptionView.findViewById(2131296436);

		if (!accessSettings.firstSection) {
			OptionView.findViewById(2131297024).setVisibility(View.GONE);
		} else {
			final CheckBox checkSB = (CheckBox) OptionView.findViewById(2131296442);
			CompoundButton.OnCheckedChangeListener sbListener = new CompoundButton.OnCheckedChangeListener() {

				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					// Runs only for real user clicks; the child listener turns this box
					// unclickable while it re-syncs it, so those syncs do not push back onto the
					// children.
					if (checkSB.isClickable()) {
						checkBWERange.setChecked(isChecked);
						checkBWERange2.setChecked(isChecked);
						checkBWSERange.setChecked(isChecked);
						checkBWSERange2.setChecked(isChecked);
						checkServiceMonthly.setChecked(isChecked);
						checkServiceWeekly.setChecked(isChecked);
						checkService.setChecked(isChecked);
						checkBCPrivilege.setChecked(isChecked);
						checkMoreService.setChecked(isChecked);
						checkMWWeek.setChecked(isChecked);
						checkMWPoint.setChecked(isChecked);
						checkMWAssignment.setChecked(isChecked);
					}
				}
			};

			checkSB.setOnCheckedChangeListener(sbListener);

			// The "all" box is made unclickable while it is updated, so its own listener leaves the group alone
			CompoundButton.OnCheckedChangeListener sbChangeListener = new CompoundButton.OnCheckedChangeListener() {

				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					// Unchecking any child clears only the master box and leaves the other
					// children as they are. The master turns on again only when all twelve are
					// checked.
					if (!isChecked) {
						checkSB.setClickable(false);
						checkSB.setChecked(false);
						checkSB.setClickable(true);
					} else {
						if (checkBWERange.isChecked()
								&& checkBWERange2.isChecked()
								&& checkBWSERange.isChecked()
								&& checkBWSERange2.isChecked()
								&& checkServiceMonthly.isChecked()
								&& checkServiceWeekly.isChecked()
								&& checkService.isChecked()
								&& checkBCPrivilege.isChecked()
								&& checkMoreService.isChecked()
								&& checkMWWeek.isChecked()
								&& checkMWPoint.isChecked()
								&& checkMWAssignment.isChecked()) {
							checkSB.setClickable(false);
							checkSB.setChecked(true);
							checkSB.setClickable(true);
						}
					}
				}
			};
			checkBWERange.setOnCheckedChangeListener(sbChangeListener);
			checkBWERange2.setOnCheckedChangeListener(sbChangeListener);
			checkBWSERange.setOnCheckedChangeListener(sbChangeListener);
			checkBWSERange2.setOnCheckedChangeListener(sbChangeListener);
			checkServiceMonthly.setOnCheckedChangeListener(sbChangeListener);
			checkServiceWeekly.setOnCheckedChangeListener(sbChangeListener);
			checkService.setOnCheckedChangeListener(sbChangeListener);
			checkBCPrivilege.setOnCheckedChangeListener(sbChangeListener);
			checkMoreService.setOnCheckedChangeListener(sbChangeListener);
			checkMWWeek.setOnCheckedChangeListener(sbChangeListener);
			checkMWPoint.setOnCheckedChangeListener(sbChangeListener);
			checkMWPoint.setVisibility(View.VISIBLE);
			checkMWAssignment.setOnCheckedChangeListener(sbChangeListener);

			// Must come after the listeners above: the change fires sbListener, which checks all
			// twelve children. Called any earlier, the children would keep their layout state.
			checkSB.setChecked(true);
		}

		final CheckBox checkMWCBS = (CheckBox) OptionView.findViewById(2131296449);
		final CheckBox checkCBSReader = (CheckBox) OptionView.findViewById(2131296420);
		final CheckBox checkDiscussion = (CheckBox) OptionView.findViewById(2131296451);
		final CheckBox checkCBSConductor = (CheckBox) OptionView.findViewById(2131296455);
		checkDiscussion.setVisibility(View.VISIBLE);

		if (!accessSettings.fullSecondSection && !accessSettings.secondSection) {
			OptionView.findViewById(2131297025).setVisibility(View.GONE);
		} else {
			// With only secondSection, these two boxes are hidden but are still checked by checkMW
			// at the end of this block, and their state is still sent to the export.
			if (!accessSettings.fullSecondSection) {
				checkMWCBS.setVisibility(View.GONE);
				checkCBSConductor.setVisibility(View.GONE);
			}

			final CheckBox checkMW = (CheckBox) OptionView.findViewById(2131296443);
			CompoundButton.OnCheckedChangeListener mwListener = new CompoundButton.OnCheckedChangeListener() {

				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					if (checkMW.isClickable()) {
						checkMWCBS.setChecked(isChecked);
						checkCBSReader.setChecked(isChecked);
						checkDiscussion.setChecked(isChecked);
						checkCBSConductor.setChecked(isChecked);
					}
				}
			};

			checkMW.setOnCheckedChangeListener(mwListener);

			// Same pattern as the first section, over four children instead of twelve.
			CompoundButton.OnCheckedChangeListener mwChangeListener = new CompoundButton.OnCheckedChangeListener() {

				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					if (!isChecked) {
						checkMW.setClickable(false);
						checkMW.setChecked(false);
						checkMW.setClickable(true);
					} else {
						if (checkMWCBS.isChecked()
								&& checkCBSReader.isChecked()
								&& checkDiscussion.isChecked()
								&& checkCBSConductor.isChecked()) {
							checkMW.setClickable(false);
							checkMW.setChecked(true);
							checkMW.setClickable(true);
						}
					}
				}
			};

			checkMWCBS.setOnCheckedChangeListener(mwChangeListener);
			checkCBSReader.setOnCheckedChangeListener(mwChangeListener);
			checkDiscussion.setOnCheckedChangeListener(mwChangeListener);
			checkCBSConductor.setOnCheckedChangeListener(mwChangeListener);

			// Checks all four children, hidden ones included.
			checkMW.setChecked(true);
		}

		final CheckBox checkPRA = (CheckBox) OptionView.findViewById(2131296431);
		final CheckBox checkCBRSREurope = (CheckBox) OptionView.findViewById(2131296452);

		if (!accessSettings.thirdSection) {
			OptionView.findViewById(2131297061).setVisibility(View.GONE);
		} else {
			final CheckBox checkAS = (CheckBox) OptionView.findViewById(2131296459);
			CompoundButton.OnCheckedChangeListener allListener = new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					if (checkAS.isClickable()) {
						checkPRA.setChecked(isChecked);
						checkCBRSREurope.setChecked(isChecked);
					}
				}
			};
			checkAS.setOnCheckedChangeListener(allListener);

			// Same pattern over two children: unchecking either clears checkAS; checking both sets
			// it again.
			CompoundButton.OnCheckedChangeListener allChangeListener = new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					if (!isChecked) {
						checkAS.setClickable(false);
						checkAS.setChecked(false);
						checkAS.setClickable(true);
					} else {
						if (checkPRA.isChecked() && checkCBRSREurope.isChecked()) {
							checkAS.setClickable(false);
							checkAS.setChecked(true);
							checkAS.setClickable(true);
						}
					}
				}
			};

			checkPRA.setOnCheckedChangeListener(allChangeListener);
			checkCBRSREurope.setOnCheckedChangeListener(allChangeListener);

			checkAS.setChecked(true);
		}

		final List taskCheckBoxes = buildTaskCheckBoxes(OptionView);

		DialogInterface.OnClickListener posButtonListener = new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Each box's state is read once at click time and passed as a fixed value. Boxes
				// in hidden sections still pass whatever state they have.
				Runnable runnable = newCursorRunnable(MainActivity.this, callback,
						MainActivity.this, DateFrom.getDate(), DateTo.getDate(),
						checkBWERange.isChecked(), checkBWERange2.isChecked(), checkBWSERange.isChecked(), checkBWSERange2.isChecked(),
						checkService.isChecked(), checkServiceMonthly.isChecked(), checkServiceWeekly.isChecked(),
						checkMWWeek.isChecked(), checkMWPoint.isChecked(), checkMWAssignment.isChecked(),
						checkBCPrivilege.isChecked(), checkMoreService.isChecked(),
						checkMWCBS.isChecked(), checkCBSReader.isChecked(), checkCBSConductor.isChecked(),
						checkPRA.isChecked(), checkCBRSREurope.isChecked(),
						taskCheckBoxes);
				// The export runs on a plain worker thread, not the UI thread.
				new Thread(runnable).start();
			}

		};

		// Not cancelable, so only the two buttons close it; Cancel has no listener and just
		// dismisses.
		new AlertDialog.Builder(this)
				.setIcon(CommonUtils.getAppIcon(this))
				.setTitle(2131755581)
				.setView(OptionView)
				.setCancelable(false)
				.setPositiveButton(android.R.string.ok, posButtonListener)
				.setNegativeButton(android.R.string.cancel, null).show();
	}

	private String getItemLabel(ScheduleMode.ModeState item) {
		if (item.getCode() == -15)
			return getString(2131755474);
		else
			return item.getLabel();
	}

	static void refreshMainView(MainActivity activity) {
		activity.handleFabAction();
	}

	/**
	 * Each export has a Share code and an Export code that call the same adapter method with a
	 * different callback. 16 opens the assignment detail. Anything else, including -1, goes to
	 * handleMode with the item at lastPosition.
	 */
	private void dispatchPendingAction() {
		switch (pendingAction) {
			case 2131296605:
				adapter.exportSchedule(ExportFileHelper.ExportCallback.Share);
				break;
			case 2131296606:
				adapter.exportSelection(ExportFileHelper.ExportCallback.Share);
				break;
			case 2131296613:
				adapter.exportBlankByWeek(ExportFileHelper.ExportCallback.Share);
				break;
			case 2131296615:
				adapter.exportReportByWeek(ExportFileHelper.ExportCallback.Share);
				break;
			case 2131296617:
				adapter.exportReportByDate(ExportFileHelper.ExportCallback.Share);
				break;
			case 2131296619:
				adapter.exportOtherDatabase(ExportFileHelper.ExportCallback.Share);
				break;
			case 2131296621:
				showExportOptionsDialog(ExportFileHelper.ExportCallback.Share);
				break;
			case 2131296623:
				adapter.exportAll(ExportFileHelper.ExportCallback.Share);
				break;
			case 2131296573:
				adapter.exportSchedule(ExportFileHelper.ExportCallback.Export);
				break;
			case 2131296574:
				adapter.exportSelection(ExportFileHelper.ExportCallback.Export);
				break;
			case 2131296581:
				adapter.exportBlankByWeek(ExportFileHelper.ExportCallback.Export);
				break;
			case 2131296583:
				adapter.exportReportByWeek(ExportFileHelper.ExportCallback.Export);
				break;
			case 2131296585:
				adapter.exportReportByDate(ExportFileHelper.ExportCallback.Export);
				break;
			case 2131296587:
				adapter.exportOtherDatabase(ExportFileHelper.ExportCallback.Export);
				break;
			case 2131296589:
				showExportOptionsDialog(ExportFileHelper.ExportCallback.Export);
				break;
			case 2131296591:
				adapter.exportAll(ExportFileHelper.ExportCallback.Export);
				break;
			case 16:
				openAssignmentDetail();
				break;
			default:
				AssignmentDetailSave.handleMode(this, adapter.getItem(lastPosition), pendingAction);
				break;
		}
	}

	private final LoaderHelper backNavigation = new LoaderHelper();

	private String getPairedItemLabel(ScheduleMode.ModeState item, ScheduleMode.ModeState pairedItem) {
		int code = pairedItem.getCode();

		if (code == -5)
			return getString(2131755485);
		else {
			return pairedItem.getLabel();
		}
	}

	static boolean isAllChecked(MainActivity activity, List list) {
		return activity.allChecked(list);
	}

	/**
	 * The code is stored first. If the export status is Asked nothing runs here, and the code
	 * waits in pendingAction.
	 */
	private void setPendingActionAndRun(int code) {
		pendingAction = code;

		if (ExportFileHelper.getStatus(this) != ExportFileHelper.ExportStatus.Asked)
			dispatchPendingAction();
	}

	private String getFallbackLabel(ScheduleMode.ModeState item) {
		int code = item.getCode();

		if (code == -18)
			return getString(2131755585);
		else
			return item.getLabel();
	}

	static void launchInvitationList(MainActivity activity) {
		activity.openInvitationList();
	}

	/**
	 * Expects contextBundle to hold "Week" and "Hall". A missing "Hall" reads as 0, the Bundle
	 * default.
	 */
	private void openAssignmentDetail() {
		MeetingDates.CalendarDate week = new MeetingDates.CalendarDate(contextBundle, "Week");
		int itemType = contextBundle.getInt("Hall");

		AssignmentDetailSave.exportS89x4(this, contextBundle,
				StringUtils.format(this, 2131755526,
						week.getLabel(this)), MeetingPartsFragment.getHallLabel(this, itemType));
	}

	private String getStatusLabel(ScheduleMode.ModeState item) {
		int code = item.getCode();

		if (code == -9)
			return getString(2131755594);
		else
			return item.getLabel();
	}

	static void launchLocationList(MainActivity activity) {
		activity.openLocationList();
	}

	private void openStudentPicker() {
		Intent InvitationIntent = new Intent(this, StudentListActivity.class);

		InvitationIntent.putExtra("ForMultiSelection", true);
		InvitationIntent.putExtra("ForSelection", true);
		InvitationIntent.putExtra("SelectToAssignments", true);

		Bundle bundle = new Bundle();

		getCurrentOption().putInBundle(bundle);
		bundle.putInt("Option", getCurrentIndex());
		bundle.putString("Title", (String) adapter2.getTitle());

		InvitationIntent.putExtra("Assistant", bundle);
		startActivity(InvitationIntent);
	}

	private SharedPreferences getMeetingPreferences() {
		return getSharedPreferences("meeting", Context.MODE_PRIVATE);
	}

	static void reloadImportState(MainActivity activity) {
		activity.openPublicTalkList();
	}

	private void refreshList() {
		refreshAfterSave(false);
	}

	private void switchPage(MeetingDates.CalendarDate date, int item) {
		switchPageWithState(date, item, -1, -1);
	}

	static void resetSelection(MainActivity activity) {
		activity.openS89List();
	}

	private void refreshAfterSave(boolean saveBackup) {
		adapter.refreshAll(saveBackup);
		restartListLoader();
	}

	/**
	 * Saves the current option and date in backNavigation before switching, so the previous page
	 * can be restored. The target date always takes the year of date. How much more it copies
	 * depends on item: for example item 8 copies the month, keeps the target's own day and selects
	 * section 2. Item 4 copies only the year.
	 */
	private void switchPageWithState(MeetingDates.CalendarDate date, int item, int selectedWeek, int midweekPosition) {
		int currentPosition = getCurrentIndex();

		backNavigation.active = true;
		backNavigation.previousDate = getOptionForType(currentPosition);
		backNavigation.previousOption = currentPosition;
		backNavigation.selectedWeek = selectedWeek;
		backNavigation.midweekPosition = midweekPosition;

		int sectionPosition;
		MeetingDates.CalendarDate targetDate = getOptionForType(item);
		targetDate.year = date.year;

		switch (item) {
			case -10:
				targetDate.month = date.month;
				targetDate.day = date.day;
				sectionPosition = 6;
				break;
			case 8:
				targetDate.month = date.month;
				sectionPosition = 2;
				break;
			case 1:
				targetDate.month = date.month;
				sectionPosition = 1;
				break;
			case 2:
				targetDate.month = date.month;
				sectionPosition = 3;
				break;
			case 3:
				targetDate.month = date.month;
				sectionPosition = 4;
				break;
			case 4:
				sectionPosition = 5;
				break;
			default:
				targetDate.month = date.month;
				targetDate.day = date.day;
				sectionPosition = 0;
				break;
		}

		// When the section is already selected, only a refresh is needed. Otherwise the section
		// changes and the hall and date are updated without a backup refresh.
		if (adapter2.getSelectedPosition() == sectionPosition)
			adapter.refreshAll(false);
		else {
			adapter2.setSelectedPosition(sectionPosition, true);
			updateSelection(item);
		}
	}

	static void updateSection2(MainActivity activity) {
		activity.openScheduleActivity();
	}

	private void cancelPendingAction() {
		adapter.refreshThirdFragmentOnly();
	}

	/**
	 * 6 is not a listed case, so the full date is copied and section 0 is selected.
	 */
	private void switchToDefaultPage(MeetingDates.CalendarDate date) {
		switchPage(date, 6);
	}

	static void showReport(MainActivity activity) {
		activity.openSpeakerList();
	}

	private void updateSelection(int item) {
		applySelection(item, false);
	}

	/**
	 * Returns true for any import intent, even when no session is found and nothing is imported.
	 * An exception is logged and gives false.
	 */
	private boolean importFromIntent() {
		try {
			if (ExportFileHelper.isImportIntent(getIntent())) {
				ExportFileHelper.ExportSession session = getIntentTarget();

				if (session != null) {
					importList = new ArrayList();
					ImportPreferenceBase.CheckReadyToImport(this, importList, session, ImportPreference.getItemsToImportBase(),
							ImportPreference.GetImportListenerBase(this), true);
				}

				return true;
			}
		} catch (Exception e) {
			ErrorLogger.logError(e, this);
		}

		return false;
	}

	static void showSummary(MainActivity activity) {
		activity.openSpecialEventsList();
	}

	private void applySelection(int item, boolean saveBackup) {
		MeetingDates.CalendarDate date = getOptionForType(item);

		adapter2.setTitle(getPeriodTitle(date, item));
		adapter2.setSubtitle(getRoleLabel(date, item));

		// true stores the hall and date and refreshes every fragment with backup; false only
		// updates them.
		if (saveBackup) {
			adapter.setHallAndDate(item, date);
			adapter.refreshAll(true);
		} else
			adapter.updateHallAndDate(item, date);
	}

	/**
	 * With saved state it rebuilds the pending import list (only when "itemsDialogSize" is above
	 * 0) and always returns false. On a fresh start it returns true if the intent led to an import
	 * or LocalBDPreference.RestoringFile reports a restore.
	 */
	private boolean restoreInstanceState(Bundle savedInstanceState) {
		if (savedInstanceState != null) {
			int itemsDialogSize = savedInstanceState.getInt("itemsDialogSize", 0);

			if (itemsDialogSize > 0) {
				importList = new ArrayList();
				ImportPreferenceBase.RestoreInstanceState(savedInstanceState, itemsDialogSize, importList);
			}

			return false;
		} else {
			boolean RestoringFile = importFromIntent();

			return ((!(RestoringFile)) && (!(LocalBDPreference.RestoringFile(this, getIntent())))) ?
					false : true;
		}
	}

	static void showAboutPage(MainActivity activity) {
		activity.openStudentList();
	}

	private void saveAndRefresh() {
		adapter.refreshFirstFragmentOnly();
		restartListLoader();
	}

	private MeetingDates.CalendarDate bimonthlyInfo;
	private MeetingDates.CalendarDate biannualInfo;
	private MeetingDates.CalendarDate calendarDate;
	private MeetingDates.CalendarDate exportSettings;
	private MeetingDates.CalendarDate midweekTaskPrevious;
	private MeetingDates.CalendarDate archiveSettings;

	/**
	 * accessSettings must be set before this runs. firstSection selects the full range, otherwise
	 * the default range, for all six dates.
	 */
	private void initializeStates() {
		bimonthlyInfo = new MeetingDates.CalendarDate();
		biannualInfo = new MeetingDates.CalendarDate();
		calendarDate = new MeetingDates.CalendarDate();
		exportSettings = new MeetingDates.CalendarDate();
		midweekTaskPrevious = new MeetingDates.CalendarDate();
		archiveSettings = new MeetingDates.CalendarDate();

		MeetingDates.fillRanges(accessSettings.firstSection ? MeetingDates.getFullRange() :
				MeetingDates.getDefaultRange(), bimonthlyInfo, biannualInfo, calendarDate, exportSettings,
				midweekTaskPrevious, archiveSettings);
	}

	static void shareCurrentItem(MainActivity activity) {
		activity.openArrangementList();
	}

	private void restartListLoader() {
		restartLoader(0, null, loaderCallbacks);
	}

	/**
	 * An empty list counts as all checked. Every element must be a CheckBox, or the cast throws.
	 */
	private boolean allChecked(List list) {
		for (Object o : list) {
			CheckBox cb = (CheckBox) o;
			if (!cb.isChecked())
				return false;
		}

		return true;
	}

	static void printCurrentItem(MainActivity activity) {
		activity.restartActivity();
	}

	private void resetAndRefresh() {
		adapter.resetAll();
		restartListLoader();
	}

	/**
	 * hallItem must not be null.
	 */
	private boolean isPlaceholderItem() {
		int code = hallItem.getCode();
		return (code == -3 || code == -2);
	}

	static void applyOption(MainActivity activity, int item) {
		activity.updateFabVisibility(item);
	}

	private void showItemMessage(ScheduleMode.ModeState item, boolean scrollToTop) {
		if (item != null && setFieldServiceItem(item)) {
			if (scrollToTop)
				adapter.refreshSecondFragment(true);
			adapter.showMessage(getItemLabel(item), 2);
		}
	}

	/**
	 * The menu item ids (9, 10, 11, 19, 20, 21, 22, 29, 31, 50, 100) must match the cases in the
	 * listener below. adapter must exist before this runs, for the final setMenuVisibility.
	 */
	private void setupNavigation() {
		drawerLayout = (DrawerLayout) findViewById(2131296506);
		contentView = findViewById(2131296636);

		dataHelper = new AnalyticsTracker(this, null);
		FrameLayout menuContainer = (FrameLayout) findViewById(2131296999);
		menuContainer.addView(dataHelper);
		menuContainer.setVisibility(View.VISIBLE);

		if (dataHelper != null) {
			dataHelper.setOnMenuItemSelectedListener(new AnalyticsTracker.OnMenuItemSelectedListener() {
				@Override
				public void onMenuItemSelected(MenuEntry item) {
					switch (item.getId()) {
						case 29:
							shareCurrentItem(MainActivity.this);
							break;
						case 31:
							launchLocationList(MainActivity.this);
							break;
						case 50:
							showSummary(MainActivity.this);
							break;
						case 100:
							getDrawerLayout(MainActivity.this).M(getMainView(MainActivity.this));
							break;
						case 9:
							launchInvitationList(MainActivity.this);
							break;
						case 10:
							showReport(MainActivity.this);
							break;
						case 11:
							reloadImportState(MainActivity.this);
							break;
						case 19:
							updateSection2(MainActivity.this);
							break;
						case 20:
							showAboutPage(MainActivity.this);
							break;
						case 21:
							resetSelection(MainActivity.this);
							break;
						case 22:
							// Same as the Export code that dispatchPendingAction sends to
							// exportSchedule, but this skips the pending-action status check.
							runPendingAction(MainActivity.this, 2131296573);
							break;
					}
				}
			});

			// On layouts with a separator, separators frame the list. Without one, item 100 is
			// added first, and only when the second boolean resource is true.
			boolean showSeparator = getResources().getBoolean(2131034124);

			if (showSeparator)
				dataHelper.addSeparator();

			else {
				boolean isSmallTablet = getResources().getBoolean(2131034130);

				if (isSmallTablet)
					dataHelper.addItem(100, 2131755741, 2131230962);
			}

			dataHelper.addItem(19, 2131755773, 2131230925);
			dataHelper.addItem(9, 2131755694, 2131230937);
			dataHelper.addItem(29, 2131755417, 2131230923);
			dataHelper.addItem(20, 2131755628, 2131230960);
			dataHelper.addItem(10, 2131755575, 2131230918);
			dataHelper.addItem(11, 2131755558, 2131230941);
			dataHelper.addItem(21, 2131755526, 2131230939);
			dataHelper.addItem(22, 2131755523, 2131230939);
			dataHelper.addItem(31, 2131755724, 2131230950);
			dataHelper.addItem(50, 2131755472, 2131230926);

			if (showSeparator)
				dataHelper.addSeparator();

			setMenuVisibility(adapter.getCurrentIndex());
		}
	}

	static void applyPeriod(MainActivity activity, int period) {
		activity.updateMenuVisibility(period);
	}

	/**
	 * The message shows only when setWeekItem accepts the item. scrollToTop refreshes the first
	 * fragment before the message.
	 */
	private void showPairedItemMessage(ScheduleMode.ModeState item, boolean scrollToTop) {
		if (item != null && setWeekItem(item)) {
			if (scrollToTop)
				adapter.refreshFirstFragmentOnly();
			adapter.showMessage(getPairedItemLabel(hallItem, item), 0);
		}
	}

	static void selectTab(MainActivity activity, int item) {
		activity.setMenuVisibility(item);
	}

	/**
	 * Same as above but gated by selectMidweekSchedule, and labelled from bottomItem.
	 */
	private void showOtherItemMessage(ScheduleMode.ModeState item, boolean scrollToTop) {
		if (item != null && selectMidweekSchedule(item)) {
			if (scrollToTop)
				adapter.refreshFirstFragmentOnly();
			adapter.showMessage(getPairedItemLabel(item, bottomItem), 0);
		}
	}

	private void openInvitationList() {
		Intent InvitationIntent = new Intent(this, InvitationListActivity.class);

		InvitationIntent.putExtra("Option", getCurrentIndex());
		getCurrentOption().putInIntent(InvitationIntent);

		InvitationIntent.putExtra("ForMultiSelection", true);

		startActivityForResult(InvitationIntent, 0);
	}

	static void applyFlag(MainActivity activity, int itemId, boolean checked) {
		activity.updateCheckedRanges(itemId, checked);
	}

	/**
	 * Does nothing when the item already matches fieldServiceItem. Otherwise the old code is
	 * unchecked in the drawer before the new item is applied.
	 */
	private void switchItem(ScheduleMode.ModeState item, boolean scrollToTop) {
		if (item.getCode() != fieldServiceItem.getCode()) {
			showErrorMessage(item);
			navigationDrawer.setItemChecked(fieldServiceItem.getCode(), false);
			showItemMessage(item, scrollToTop);
		}
	}

	private void openLocationList() {
		Intent InvitationIntent = new Intent(this, LocationListActivity.class);

		// Uses request code 535, the same as openImportPicker, so results from both arrive with
		// the same code.
		startActivityForResult(InvitationIntent, 535);
	}

	private void openImportPicker() {
		GroupActivityHelper.startForResult(this, 535);
	}

}
