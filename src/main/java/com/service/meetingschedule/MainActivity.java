/*
 * Runs the main schedule screen, which shows up to four list pages, a drawer of filter entries for
 * each page, a section bar of period types and dates, and a side menu of shortcuts. Taps on menus,
 * drawer entries, rows and buttons either start an editor activity for a result or go through
 * SchedulePagerAdapter. That adapter hands the mode, type, date and sort to the page fragments
 * that exist and marks the missing ones for a refresh. ContactsLoader builds the drawer off the UI
 * thread and records where each drawer section starts and ends; onLoadFinished then installs the
 * list and selects the saved modes again. The options dialog fills or clears assignments from a
 * chosen date onward, and the export dialog runs its export on a worker thread.
 */
package com.service.meetingschedule;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.SparseArray;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.viewpager.widget.ViewPager;

import com.getbase.floatingactionbutton.FloatingActionButton;
import com.service.common.CommonUtils;
import com.service.common.MeetingDates;
import com.service.common.MeetingDates.CalendarDate;
import com.service.common.NavigationDrawerFragment;
import com.service.common.UiUtils;
import com.service.common.preferences.ImportPreferenceBase;
import com.service.common.preferences.LocalBDPreference;
import com.service.common.security.SecureActivity;
import com.service.common.widgets.ButtonContact;
import com.service.common.widgets.EditTextDate;
import com.service.meetingschedule.preferences.CongregationTasksPreference;
import com.service.meetingschedule.preferences.GeneralPreference;
import com.service.meetingschedule.preferences.ImportPreference;
import com.service.meetingschedule.preferences.LocalCongregationPreference;

import java.util.ArrayList;
import java.util.List;

import alarms.AlarmPrompt;
import analytics.AnalyticsTracker;
import base.DataLoader;
import export.ExportFileHelper;
import lists.BaseListFragment;
import menu.MenuEntry;
import report.ColumnLayout;
import schedule.ContextHelper;
import schedule.ScheduleMode;
import schedule.SectionList;
import schedule.WeekUtils;
import ui.FragmentTabsAdapter;
import utils.ErrorLogger;
import utils.StringUtils;

/**
 * Main screen: hosts the schedule pager and its section list, the side menu, and the export and
 * import flows. Most actions go through the adapter and then restart the list loader.
 * Main activity with a navigation drawer.
 * Main schedule screen. Tab 0 is the midweek meeting, 1 the weekend meeting, 2 field service and 3
 * tasks.
 */
public class MainActivity extends SecureActivity implements NavigationDrawerFragment.NavigationDrawerCallbacks,
        LoaderManager.LoaderCallbacks, BaseListFragment.Callbacks, CommonUtils.OnChangeListener, CommonUtils.Callback,
        OptionsOkListener.Host {

    /**
     * Looked up in setupNavigation; side menu entry 100 opens contentView inside it.
     */
    private DrawerLayout drawerLayout;
    /**
     * Privilege flags read in loadSettings. They decide which dialog sections, pages and drawer
     * entries appear. onCreate keeps the same object under the name privileges, and onCreateLoader
     * passes it to ContactsLoader.
     */
    private GroupActivityHelper.PrivilegeFlags accessSettings;
    private NavigationDrawerFragment navigationDrawer;

    /**
     * The same button as fab. updateFabVisibility shows it on page 2 always, and on page 1 only
     * while that page's mode is -11.
     */
    protected FloatingActionButton floatingButton;

    /**
     * The section bar. It is the same SectionList as sectionAdapter and is assigned at the end of
     * that object's setup in onCreate. Its current entry's index is the period type that
     * getCurrentIndex returns.
     */
    private SectionList adapter2;

    /**
     * The pager adapter. Nearly every refresh in this class goes through it, and it queues
     * refreshes for fragments that do not exist yet.
     */
    private SchedulePagerAdapter adapter;

    private MenuItem exportItem;
    private MenuItem printItem;
    private MenuItem editItem;
    private MenuItem deleteMenuItem;

    /**
     * One date for each period type, chosen by getOptionForType: 6 gives midweekTaskPrevious, 2
     * biannualInfo, 3 archiveSettings, 4 exportSettings, 8 calendarDate, and every other type (1,
     * -10) gives bimonthlyInfo. onSaveInstanceState writes them under Weekly, Month, Quartely,
     * Bianual, Year and Bimonthly respectively, and onCreate reads them back under the same keys.
     */
    private MeetingDates.CalendarDate midweekTaskPrevious;
    private MeetingDates.CalendarDate bimonthlyInfo;
    private MeetingDates.CalendarDate calendarDate;
    private MeetingDates.CalendarDate biannualInfo;
    private MeetingDates.CalendarDate archiveSettings;
    private MeetingDates.CalendarDate exportSettings;


    /**
     * The side menu view created in setupNavigation. Its entries are addressed by the numeric ids
     * given to addItem, for example 21 and 22 in setMenuVisibility.
     */
    private AnalyticsTracker drawerMenu;

    /**
     * Page 3's current mode, stored under "Attendants". setSelectedTab compares by id, so choosing
     * the current entry again changes nothing.
     */
    private ScheduleMode.ModeState bottomItem;

    private int lastSelected = -1;

    /**
     * Builds a task that exports the schedule of the given period.
     */
    private Runnable createExportTask(final ExportFileHelper.ExportCallback format, final Activity activity,
            final MeetingDates.CalendarDate from, final MeetingDates.CalendarDate to,
            final boolean show1, final boolean show2, final boolean show3, final boolean show4,
            final boolean show5, final boolean show6, final boolean show7, final boolean show8,
            final boolean show9, final boolean show10, final boolean show11, final boolean show12,
            final boolean show13, final boolean show14, final boolean show15, final boolean show16,
            final boolean show17, final boolean show18, final List items) {
        // The Runnable is started on a new Thread by the export dialog's OK, so the database
        // reading and the export both run off the UI thread. It opens its own MeetingDbAdapter for
        // that reason.
        return new Runnable() {
            @Override
            public void run() {
                // Closed in finally even when open or the query throws, so a failed export does
                // not leave the adapter open.
                MeetingDbAdapter db = new MeetingDbAdapter(activity, true);
                Cursor cursor = null;
                try {
                    db.open();
                    // from and to come from the dialog's two date fields at the moment OK was
                    // pressed. Later edits to those fields have no effect on this task.
                    MeetingDates.DateRange range = new MeetingDates.DateRange(from, to);
                    // The period range and the eighteen show flags decide which rows the cursor
                    // returns.
                    cursor = db.getScheduleCursor(range, show1, show2, show3, show4, show5, show6,
                            show7, show8, show9, show10, show11, show12, show13, show14, show15, show16,
                            show17, show18, items);
                    // The same string serves as the report title and as the file title passed
                    // further on.
                    String title = activity.getString(2131755581);
                    String subtitle = MeetingDates.describe(activity, range).toString();
                    // A single column is laid out: the cursor's FullName column with a weight of
                    // 3.0.
                    ColumnLayout table = new ColumnLayout(activity, cursor);
                    table.addColumn("FullName", activity.getString(2131755569), 3.0F);
                    ExportFileHelper.export(format, cursor, table, title, null, activity, title, subtitle,
                            GroupActivityHelper.getPeriodName(from, to), 2131230923, null,
                            GroupActivityHelper.getExportOptions(activity));
                } catch (Exception e) {
                    // Failures are shown to the user through ErrorLogger instead of leaving
                    // run().
                    ErrorLogger.show(e, activity);
                } finally {
                    // The cursor is still null when open or the query failed, hence the check;
                    // db.close runs in both cases.
                    if (cursor != null)
                        cursor.close();
                    db.close();
                }
            }
        };
    }

    /**
     * Toggles the checkable item, saves the new state under "GroupBy" and passes it to the page-2
     * fragment as its initial flag before refreshing that page together with its adapters.
     * onCreate and onCreateOptionsMenu read the same key.
     */
    private void toggleGroupBy(MenuItem item) {
        // The item is toggled first and then read back, so groupBy always matches the check mark
        // that is shown.
        item.setChecked(!item.isChecked());
        groupBy = item.isChecked();
        SharedPreferences.Editor editor = getMeetingPreferences().edit();
        editor.putBoolean("GroupBy", groupBy);
        editor.apply();
        adapter.setInitialAndRefresh(groupBy);
    }

    /**
     * Opens the editor of a midweek list row. A row on a special week with a stored event id opens
     * that event. Otherwise the stored meeting is loaded by _id, and if none is found a fresh
     * bundle holding only the row's date is used. The editor runs with request 510, and its OK
     * result refreshes every page and the drawer.
     */
    private void openMeeting(Bundle bundle) {
        long idSpecialEvent = bundle.getLong("idSpecialEvent");
        // Both tests are needed: an idSpecialEvent of 0 means there is no event to open, even on a
        // special week.
        if (idSpecialEvent != 0L && MeetingDbAdapter.isSpecialWeek(bundle.getInt("WeekType"))) {
            openSpecialEvent(idSpecialEvent);
        } else {
            Bundle meeting = GroupActivityHelper.loadMeeting(bundle.getLong("_id"), this);
            if (meeting == null) {
                meeting = new Bundle();
                // The row's date is copied into the new bundle, so the editor opens on the week
                // that was clicked.
                new MeetingDates.CalendarDate(bundle).saveTo(meeting);
            }
            GroupActivityHelper.startMeetingActivity(this, meeting, 510);
        }
    }

    private UiUtils.SettingsStore getSettingsStore() {
        return adapter2.getCurrent();
    }
    /**
     * The period type of the section bar's current entry, narrowed from its index. It picks both
     * the date (getOptionForType) and the range length used for titles and exports.
     */
    private int getCurrentIndex() {
        return (int)getSettingsStore().index;
    }

    private MeetingDates.CalendarDate getCurrentOption() {
        return getOptionForType(getCurrentIndex());
    }

    /**
     * Returns the field itself, not a copy. Callers that set its year, month or day, such as
     * switchPageWithState and LoaderHelper.resetAndSelect, therefore change the stored period date
     * directly.
     */
    private MeetingDates.CalendarDate getOptionForType(int type) {
        switch (type) {
            case 2:
                return biannualInfo;
            case 3:
                return archiveSettings;
            case 4:
                return exportSettings;
            case 6:
                return midweekTaskPrevious;
            case 8:
                return calendarDate;
            default:
                return bimonthlyInfo;
        }
    }

    private void advanceCurrentOption() {
        final int current = getCurrentIndex();
        MeetingDates.CalendarDate option = getCurrentOption();
        MeetingDates.advance(option, current);
        updateSelection(current);
    }
    private void resetCurrentOption() {
        final int current = getCurrentIndex();
        MeetingDates.CalendarDate option = getCurrentOption();
        MeetingDates.reset(option, current);
        updateSelection(current);
    }

    /**
     * Creates the schedule when it does not exist yet, together with the congregation tasks.
     */
    private long ensureScheduleId(MeetingDbAdapter db, long id, MeetingDates.CalendarDate period) {
        // A negative id means the week has no schedule row yet. When the insert yields -1, no task
        // rows are created and -1 goes back to the caller.
        if (id < 0L) {
            id = db.insertSchedule(db.createScheduleValues(period, period.isEnabled() ? 1 : 0, ""));
            if (id != -1L) {
                // The task list is read again on each call, so a task added in the settings gets
                // its slots the next time a week is created.
                for (CongregationTasksPreference.Task task : CongregationTasksPreference.getTasks(this, true)) {
                    for (int i = 1; i <= task.participants; i++) {
                        // One row per participant slot, each with person 0. For example, a task
                        // with participants 3 adds three rows.
                        db.insertTaskAssignment(id, task.id, task.serviceGroups, 0L);
                    }
                }
            }
        }
        return id;
    }

    /**
     * Items with a negative group are the talk entries that onCreateListContextMenu adds on page
     * 1, with the talk title as their tooltip. From API 26 that tooltip is read back. Earlier
     * versions have no tooltip (setTooltip skips them), so the title is looked up again by the
     * positive id.
     */
    private String getMenuItemTitle(MenuItem item) {
        if (Build.VERSION.SDK_INT >= 26) {
            return item.getTooltipText().toString();
        }
        return GroupActivityHelper.getMenuInfo(-item.getItemId(), this)
            .getString("Title");
    }

    /**
     * Builds the batch dialog used both for filling and for clearing assignments; the clearing
     * flag decides which one OK runs. Sections appear according to the privilege flags. Each
     * section has an "all" box kept in step with its rows, and one box per congregation task is
     * added at the end.
     */
    private void showOptionsDialog() {
        final View optionsView = UiUtils.inflate(this,
                R.layout.options_dialog);
        // A copy, so the minus and plus buttons move only the dialog's date. The section bar's
        // period stays as it is, and OK passes selectedDate on.
        final MeetingDates.CalendarDate selectedDate = bimonthlyInfo.copy();
        final TextView date = optionsView.findViewById(R.id.txtDate);
        final TextView day = optionsView.findViewById(R.id.txtDay);
        // Redraws the date and the count labels from the copy. It is called once at the start and
        // again after every step.
        final UiUtils.Refresher label = new UiUtils.Refresher() {
            @Override
            public void refresh() {
                date.setText(MeetingDates.formatDate(MainActivity.this,
                        selectedDate.start));
                day.setText(String.valueOf(selectedDate.count));
            }
        };
        label.refresh();

        final Button minus = optionsView.findViewById(R.id.minusBtn);
        final Button add = optionsView.findViewById(R.id.addBtn);
        minus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each press moves the copy one step in the given direction and then redraws both
                // labels.
                selectedDate.move(-1);
                label.refresh();
            }
        });
        add.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectedDate.move(1);
                label.refresh();
            }
        });

        final CheckBox cbWeeks = optionsView.findViewById(R.id.cbWeeks);
        final CheckBox cbMidweekSchool = optionsView.findViewById(R.id.cbMidweekSchool);
        final CheckBox cbMidweekMeeting = optionsView.findViewById(R.id.cbMidWeekMeeting);
        final CheckBox cbMidweekChairman = optionsView.findViewById(R.id.cbMidweekChairman);
        final CheckBox cbMidweekReader  = optionsView.findViewById(R.id.cbMidweekReader);
        final CheckBox cbWeekendSpeaker = optionsView.findViewById(R.id.cbWeekendSpeaker);
        final CheckBox cbWeekendChairman = optionsView.findViewById(R.id.cbWeekendChairman);
        final CheckBox cbReaders = optionsView.findViewById(R.id.cbReaders);
        final CheckBox cbAsSheepFirst = optionsView.findViewById(R.id.cbAsSheepFirst);
        // Without the midweek privilege the whole midweek section title is hidden and the master
        // box and its listeners are never set up. The row boxes keep whatever state the layout
        // gives them.
        if (!accessSettings.midweek) {
            optionsView.findViewById(R.id.cbMidweekSchoolTitle).setVisibility(View.GONE);
        }
        else {
            final CheckBox cbMidweekAll = optionsView.findViewById(R.id.cbAllMidweekRows);
            final CheckBox cbHeaders = optionsView.findViewById(R.id.cbHeaders);
            final CheckBox cbInstructions = optionsView.findViewById(R.id.cbInstructions);
            // Headers and instructions are shown in a different text colour from the other rows.
            // Their listener below keeps them from being turned on.
            cbHeaders.setTextColor(UiUtils.getColor(this,
                    2131099759));
            cbInstructions.setTextColor(UiUtils.getColor(this,
                    2131099759));
            // The master checkbox sets every row of its section
            CompoundButton.OnCheckedChangeListener masterListener = new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // isClickable works as a flag here. The row listener makes the master
                    // unclickable while it sets it, so the cascade runs only for a user tap or for
                    // the initial setChecked(true) below.
                    if (cbMidweekAll.isClickable()) {
                        cbWeeks.setChecked(isChecked);
                        cbMidweekSchool.setChecked(isChecked);
                        cbMidweekMeeting.setChecked(isChecked);
                        cbMidweekChairman.setChecked(isChecked);
                        cbMidweekReader.setChecked(isChecked);
                        cbWeekendSpeaker.setChecked(isChecked);
                        cbWeekendChairman.setChecked(isChecked);
                        cbReaders.setChecked(isChecked);
                        cbAsSheepFirst.setChecked(isChecked);
                    }
                }
            };
            cbMidweekAll.setOnCheckedChangeListener(masterListener);
            // A row keeps the master checkbox in sync without triggering it
            CompoundButton.OnCheckedChangeListener rowListener = new CompoundButton.
                OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // Unchecking any row also unchecks the master without changing the other rows.
                    // Checking a row checks the master again only when all nine rows are checked.
                    if (!isChecked) {
                        cbMidweekAll.setClickable(false);
                        cbMidweekAll.setChecked(false);
                        cbMidweekAll.setClickable(true);
                    }
                    else if (cbWeeks.isChecked() &&
                        cbMidweekSchool.isChecked() &&
                        cbMidweekMeeting.isChecked() &&
                        cbMidweekChairman.isChecked() &&
                        cbMidweekReader.isChecked() &&
                        cbWeekendSpeaker.isChecked() &&
                        cbWeekendChairman.isChecked() &&
                        cbReaders.isChecked() &&
                        cbAsSheepFirst.isChecked()) {
                        cbMidweekAll.setClickable(false);
                        cbMidweekAll.setChecked(true);
                        cbMidweekAll.setClickable(true);
                    }
                }
            };
            cbWeeks.setOnCheckedChangeListener(rowListener);
            cbMidweekSchool.setOnCheckedChangeListener(rowListener);
            cbMidweekMeeting.setOnCheckedChangeListener(rowListener);
            cbMidweekChairman.setOnCheckedChangeListener(rowListener);
            cbMidweekReader.setOnCheckedChangeListener(rowListener);
            cbWeekendSpeaker.setOnCheckedChangeListener(rowListener);
            cbWeekendChairman.setOnCheckedChangeListener(rowListener);
            cbReaders.setOnCheckedChangeListener(rowListener);
            cbAsSheepFirst.setOnCheckedChangeListener(rowListener);
            // Checking headers or instructions is undone at once, and an alert explains why. Both
            // boxes therefore always stay unchecked.
            CompoundButton.OnCheckedChangeListener show = new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (isChecked) {
                        buttonView.setChecked(false);
                        new AlertDialog.Builder(MainActivity.this)
                            .setIcon(UiUtils.getAlertIcon(MainActivity.this))
                            .setTitle(buttonView.getText())
                            .setMessage(R.string.must_be_congreg)
                            .setCancelable(false)
                            .setPositiveButton(android.R.string.ok, null)
                            .show();
                    }
                }
            };
            cbHeaders.setOnCheckedChangeListener(show);
            cbInstructions.setOnCheckedChangeListener(show);
            // The master is still clickable at this point, so this call runs the cascade and every
            // midweek row starts checked.
            cbMidweekAll.setChecked(true);
        }
        final CheckBox cbWeekendSpeakers = optionsView.findViewById(R.id.cbWeekendSpeakers);
        final CheckBox cbPublicTalkCoordinator =
            (CheckBox)optionsView.findViewById(R.id.cbPublicTalkCoordinator);
        final CheckBox cbWatchtowerStudy = (CheckBox)optionsView
            .findViewById(R.id.cbWatchtowerStudy);
        // With partial weekend access the section is shown, but the speakers and study rows are
        // hidden. The all box's cascade still checks those hidden rows, so they reach OK as
        // checked.
        boolean weekend = accessSettings.weekend;
        if (!weekend && !accessSettings.weekendPartial) {
            optionsView.findViewById(R.id.cbWeekendSpeakersTitle).setVisibility(View.GONE);
        }
        else {
            if (!weekend) {
                cbWeekendSpeakers.setVisibility(View.GONE);
                cbWatchtowerStudy.setVisibility(View.GONE);
            }
            final CheckBox cbWeekendAll = optionsView.findViewById(R.id.cbAllWeekendRows);
            // Same master-and-row pattern as the midweek section, with three rows.
            cbWeekendAll.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (cbWeekendAll.isClickable()) {
                        cbWeekendSpeakers.setChecked(isChecked);
                        cbPublicTalkCoordinator.setChecked(isChecked);
                        cbWatchtowerStudy.setChecked(isChecked);
                    }
                }
            });
            CompoundButton.OnCheckedChangeListener listener = new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (!isChecked) {
                        cbWeekendAll.setClickable(false);
                        cbWeekendAll.setChecked(false);
                        cbWeekendAll.setClickable(true);
                    } else if (cbWeekendSpeakers.isChecked() &&
                            cbPublicTalkCoordinator.isChecked() &&
                            cbWatchtowerStudy.isChecked()) {
                        cbWeekendAll.setClickable(false);
                        cbWeekendAll.setChecked(true);
                        cbWeekendAll.setClickable(true);
                    }
                }
            };
            cbWeekendSpeakers.setOnCheckedChangeListener(listener);
            cbPublicTalkCoordinator.setOnCheckedChangeListener(listener);
            cbWatchtowerStudy.setOnCheckedChangeListener(listener);
            cbWeekendAll.setChecked(true);
        }

        // The section for other assignments uses the same pattern with two rows and is shown only
        // with the other privilege.
        final CheckBox cbOtherFirst = optionsView.findViewById(2131296431);
        final CheckBox cbOtherSecond = optionsView.findViewById(2131296452);
        if (!accessSettings.other) {
            optionsView.findViewById(2131297061).setVisibility(View.GONE);
        }
        else {
            final CheckBox cbOtherAll = optionsView.findViewById(2131296459);
            cbOtherAll.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (cbOtherAll.isClickable()) {
                        cbOtherFirst.setChecked(isChecked);
                        cbOtherSecond.setChecked(isChecked);
                    }
                }
            });
            CompoundButton.OnCheckedChangeListener otherListener = new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (!isChecked) {
                        cbOtherAll.setClickable(false);
                        cbOtherAll.setChecked(false);
                        cbOtherAll.setClickable(true);
                    } else if (cbOtherFirst.isChecked() && cbOtherSecond.isChecked()) {
                        cbOtherAll.setClickable(false);
                        cbOtherAll.setChecked(true);
                        cbOtherAll.setClickable(true);
                    }
                }
            };
            cbOtherFirst.setOnCheckedChangeListener(otherListener);
            cbOtherSecond.setOnCheckedChangeListener(otherListener);
            cbOtherAll.setChecked(true);
        }
        // Task boxes are added to the dialog's scrolled list and start checked; each box carries
        // its Task as a tag.
        final List tasks = buildTaskCheckBoxes(optionsView);

        // The buttons get null listeners here because their real listeners are set after show().
        AlertDialog optionsDialog = new AlertDialog.Builder(this)
            .setIcon(UiUtils.getIcon(this,
                    R.drawable.ic_action_tune))
            .setTitle(R.string.options_item)
            .setView(optionsView)
            .setCancelable(false)
            .setPositiveButton(android.R.string.ok, null)
            .setNegativeButton(android.R.string.cancel, null)
            .setNeutralButton(R.string.default_item, null)
            .create();
        optionsDialog.show();
        // getButton returns the buttons only after show(). Listeners set this way replace the
        // dialog's automatic dismissal, so OptionsOkListener and OptionsDefaultListener decide
        // whether the dialog closes.
        Button btn = optionsDialog.getButton(AlertDialog.BUTTON_POSITIVE);
        Button defaultBtn = optionsDialog.getButton(
            AlertDialog.BUTTON_NEUTRAL);
        // this is passed as the listener's Host. MainActivity implements OptionsOkListener.Host
        // and receives the listener back in onOptionsAccepted, where the box states are turned
        // into the steps.
        btn.setOnClickListener(new OptionsOkListener(this, selectedDate, cbWeeks,
                    cbMidweekSchool, cbMidweekMeeting, cbMidweekChairman,
                    cbWeekendChairman, cbReaders, cbAsSheepFirst, cbMidweekReader, cbWeekendSpeaker,
                    cbWeekendSpeakers, cbPublicTalkCoordinator, cbWatchtowerStudy,
                    cbOtherFirst, cbOtherSecond, tasks, optionsDialog));
        defaultBtn.setOnClickListener(new OptionsDefaultListener(this, selectedDate, cbWeeks,
                    cbMidweekSchool, cbMidweekMeeting, cbMidweekChairman,
                    cbWeekendChairman, cbReaders, cbAsSheepFirst, cbMidweekReader, cbWeekendSpeaker,
                    cbWeekendSpeakers, cbPublicTalkCoordinator, cbWatchtowerStudy,
                    cbOtherFirst, cbOtherSecond, tasks, optionsDialog));
    }

    /**
     * The grouping flag for page 2's list. It defaults to false and is replaced in onCreate by the
     * value saved under "GroupBy".
     */
    private boolean groupBy = false;



    private MenuItem menuItem;

    /**
     * The row bundle of the last long-pressed row. onCreateListContextMenu sets it, and
     * onContextItemSelected and the no-argument openAssignmentDetail read it.
     */
    private Bundle contextBundle;

    /**
     * The current drawer modes. hallItem and currentItem hold page 0's view (-2, -3 or -4), and
     * fieldServiceItem holds page 2's mode (-15 to -17).
     */
    private ScheduleMode.ModeState hallItem;
    private ScheduleMode.ModeState fieldServiceItem;
    private ScheduleMode.ModeState currentItem;


    private View contentView;

    /**
     * The menu or context id waiting for dispatchPendingAction. It stays stored so that a
     * permission result (8501 or 8502) can run it later.
     */
    private int pendingAction = -1;
    /**
     * The list position of the last long-pressed row. It survives rotation and feeds the default
     * branch of dispatchPendingAction.
     */
    private int lastPosition = -1;


    /**
     * Items offered by a pending import. They are filled from the launching intent or rebuilt from
     * the saved state, and onCreate copies the reference into importItems.
     */
    private List importList;

    /**
     * Set to this in onCreate. restartListLoader passes it so that every reload of loader 0 ends
     * in onLoadFinished.
     */
    private LoaderManager.LoaderCallbacks loaderCallbacks;

    /**
     * Builds the export dialog. It has two date fields preset to the bounds of the current period,
     * three sections of row boxes shown according to the privileges, and the task boxes. OK turns
     * the checked states into the eighteen show flags and the task list, then runs
     * createExportTask on a new thread.
     */
    private void showExportOptionsDialog(final ExportFileHelper.ExportCallback callback) {
        View OptionView = CommonUtils.inflateView(this, 2131492896);
        final EditTextDate DateFrom = OptionView.findViewById(2131296830);
        final EditTextDate DateTo = OptionView.findViewById(2131296828);

        // The range is built from the current date and type, so the fields start at the first and
        // last day of the period the section bar shows.
        MeetingDates.DateRange dateRange = new MeetingDates.DateRange(getCurrentOption(), getCurrentIndex());

        DateFrom.setDate(MeetingDates.startOf(dateRange));
        DateTo.setDate(MeetingDates.endOf(dateRange));

        final CheckBox checkBWERange = OptionView.findViewById(2131296448);
        final CheckBox checkBWERange2 = OptionView.findViewById(2131296419);
        final CheckBox checkBWSERange = OptionView.findViewById(2131296467);
        final CheckBox checkBWSERange2 = OptionView.findViewById(2131296432);
        final CheckBox checkServiceMonthly = OptionView.findViewById(2131296417);
        final CheckBox checkServiceWeekly = OptionView.findViewById(2131296425);
        final CheckBox checkService = OptionView.findViewById(2131296423);
        final CheckBox checkBCPrivilege = OptionView.findViewById(2131296422);
        final CheckBox checkMoreService = OptionView.findViewById(2131296454);
        final CheckBox checkMWWeek = OptionView.findViewById(2131296461);
        final CheckBox checkMWPoint = OptionView.findViewById(2131296413);
        final CheckBox checkMWAssignment = OptionView.findViewById(2131296436);

        // When this section is hidden, its twelve boxes are never wired and keep the state the
        // layout gives them, yet they are still read on OK.
        if (!accessSettings.firstSection) {
            OptionView.findViewById(2131297024).setVisibility(View.GONE);
        } else {
            final CheckBox checkSB = OptionView.findViewById(2131296442);
            CompoundButton.OnCheckedChangeListener sbListener = new CompoundButton.OnCheckedChangeListener() {

                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // The cascade runs only while checkSB is clickable, meaning a user tap or the
                    // initial setChecked(true) further down.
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
                    // Any unchecked row clears the all box. A checked row sets it again only when
                    // all twelve rows are checked.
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
            // checkMWPoint is made visible here, so it appears only when the first section is
            // shown.
            checkMWPoint.setVisibility(View.VISIBLE);
            checkMWAssignment.setOnCheckedChangeListener(sbChangeListener);

            checkSB.setChecked(true);
        }

        final CheckBox checkMWCBS = OptionView.findViewById(2131296449);
        final CheckBox checkCBSReader = OptionView.findViewById(2131296420);
        final CheckBox checkDiscussion = OptionView.findViewById(2131296451);
        final CheckBox checkCBSConductor = OptionView.findViewById(2131296455);
        // checkDiscussion is shown whatever the privileges, unlike the other rows of its section.
        checkDiscussion.setVisibility(View.VISIBLE);

        // The section is shown when either second-section flag is set. Without the full flag,
        // checkMWCBS and checkCBSConductor are hidden, but the all box's cascade still checks
        // them.
        if (!accessSettings.fullSecondSection && !accessSettings.secondSection) {
            OptionView.findViewById(2131297025).setVisibility(View.GONE);
        } else {
            if (!accessSettings.fullSecondSection) {
                checkMWCBS.setVisibility(View.GONE);
                checkCBSConductor.setVisibility(View.GONE);
            }

            final CheckBox checkMW = OptionView.findViewById(2131296443);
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

            checkMW.setChecked(true);
        }

        // The same two view ids as the options dialog's other section, inflated in this dialog's
        // own layout.
        final CheckBox checkPRA = OptionView.findViewById(2131296431);
        final CheckBox checkCBRSREurope = OptionView.findViewById(2131296452);

        // The third section follows the same pattern, keyed on the thirdSection flag.
        if (!accessSettings.thirdSection) {
            OptionView.findViewById(2131297061).setVisibility(View.GONE);
        } else {
            final CheckBox checkAS = OptionView.findViewById(2131296459);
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

        // These boxes are read inside createExportTask's cursor query as the items list. Each box
        // is tagged with its Task.
        final List taskCheckBoxes = buildTaskCheckBoxes(OptionView);

        DialogInterface.OnClickListener posButtonListener = new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The box states are read when OK is pressed and captured as final values in the
                // Runnable, so the dialog can close while the export runs.
                Runnable runnable = createExportTask(callback,
                        MainActivity.this, DateFrom.getDate(), DateTo.getDate(),
                        checkBWERange.isChecked(), checkBWERange2.isChecked(), checkBWSERange.isChecked(), checkBWSERange2.isChecked(),
                        checkService.isChecked(), checkServiceMonthly.isChecked(), checkServiceWeekly.isChecked(),
                        checkMWWeek.isChecked(), checkMWPoint.isChecked(), checkMWAssignment.isChecked(),
                        checkBCPrivilege.isChecked(), checkMoreService.isChecked(),
                        checkMWCBS.isChecked(), checkCBSReader.isChecked(), checkCBSConductor.isChecked(),
                        checkPRA.isChecked(), checkCBRSREurope.isChecked(), checkDiscussion.isChecked(),
                        taskCheckBoxes);
                // A plain Thread with nothing waiting for it; createExportTask reports its own
                // failures.
                new Thread(runnable).start();
            }

        };

        new AlertDialog.Builder(this)
                .setIcon(CommonUtils.getAppIcon(this))
                .setTitle(2131755581)
                .setView(OptionView)
                .setCancelable(false)
                .setPositiveButton(android.R.string.ok, posButtonListener)
                .setNegativeButton(android.R.string.cancel, null).show();
    }

    /**
     * Page 2's title: a fixed resource string for mode -15, otherwise the mode's own label.
     */
    private String getItemLabel(ScheduleMode.ModeState item) {
        if (item.getCode() == -15)
            return getString(2131755474);
        else
            return item.getLabel();
    }

    /**
     * Static relays used by listeners and the side menu. Each one only forwards to the instance
     * method in its body, whatever its name suggests.
     */
    static void refreshMainView(MainActivity activity) {
        activity.handleFabAction();
    }

    /**
     * Runs the id stored in pendingAction. The sixteen raw ids form two groups that call the same
     * operations, one with the Share callback and one with Export. Id 16 exports the long-pressed
     * row's parts, and any other id goes to AssignmentDetailSave.handleMode with the bundle of the
     * last long-pressed position.
     */
    private void dispatchPendingAction() {
        switch (pendingAction) {
            case 2131296605:
                adapter.showConvertDialog(ExportFileHelper.ExportCallback.Share);
                break;
            case 2131296606:
                adapter.shareSchedule(ExportFileHelper.ExportCallback.Share);
                break;
            case 2131296613:
                adapter.printSchedule(ExportFileHelper.ExportCallback.Share);
                break;
            case 2131296615:
                adapter.sendToThirdFragment(ExportFileHelper.ExportCallback.Share);
                break;
            case 2131296617:
                adapter.printThirdFragment(ExportFileHelper.ExportCallback.Share);
                break;
            case 2131296619:
                adapter.updateCurrentFragment(ExportFileHelper.ExportCallback.Share);
                break;
            case 2131296621:
                showExportOptionsDialog(ExportFileHelper.ExportCallback.Share);
                break;
            case 2131296623:
                adapter.applyToCurrentFragment(ExportFileHelper.ExportCallback.Share);
                break;
            case 2131296573:
                adapter.showConvertDialog(ExportFileHelper.ExportCallback.Export);
                break;
            case 2131296574:
                adapter.shareSchedule(ExportFileHelper.ExportCallback.Export);
                break;
            case 2131296581:
                adapter.printSchedule(ExportFileHelper.ExportCallback.Export);
                break;
            case 2131296583:
                adapter.sendToThirdFragment(ExportFileHelper.ExportCallback.Export);
                break;
            case 2131296585:
                adapter.printThirdFragment(ExportFileHelper.ExportCallback.Export);
                break;
            case 2131296587:
                adapter.updateCurrentFragment(ExportFileHelper.ExportCallback.Export);
                break;
            case 2131296589:
                showExportOptionsDialog(ExportFileHelper.ExportCallback.Export);
                break;
            case 2131296591:
                adapter.applyToCurrentFragment(ExportFileHelper.ExportCallback.Export);
                break;
            // Id 16 is the context item that onCreateListContextMenu adds in page 0's students
            // view.
            case 16:
                openAssignmentDetail();
                break;
            default:
                // When no row was ever long-pressed, lastPosition is still -1 and that value is
                // passed to the current page's fragment as is.
                AssignmentDetailSave.handleMode(this, adapter.getStateBundle(lastPosition), pendingAction);
                break;
        }
    }

    /**
     * A snapshot taken by switchPageWithState before it jumps. Its values are copied into
     * stateLoader at once, and that copy is the one the back key and the saved state use.
     */
    private final LoaderHelper backNavigation = new LoaderHelper();

    /**
     * Only pairedItem decides the result: hall mode -5 gets a fixed resource string, and any other
     * mode gets its own label.
     */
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
     * The id is stored first, so that when the export status is Asked nothing runs yet and
     * onRequestPermissionsResult can dispatch it later for request 8501 or 8502.
     */
    private void setPendingActionAndRun(int code) {
        pendingAction = code;

        if (ExportFileHelper.getStatus(this) != ExportFileHelper.ExportStatus.Asked)
            dispatchPendingAction();
    }

    /**
     * Page 3's title: a fixed string for mode -18, otherwise the mode's label.
     */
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
     * Context item 16 of the students view. It exports the parts of the long-pressed week and
     * hall, titled with a formatted string that holds the week's label, plus the name of the hall.
     */
    private void openAssignmentDetail() {
        MeetingDates.CalendarDate week = new MeetingDates.CalendarDate(contextBundle, "Week");
        int itemType = contextBundle.getInt("Hall");

        AssignmentDetailSave.exportS89x4(this, contextBundle,
                StringUtils.format(this, 2131755526,
                        week.getLabel(this)), MeetingPartsFragment.getHallLabel(this, itemType));
    }

    /**
     * Page 1's title: a fixed string for mode -9, otherwise the mode's label.
     */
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

    /**
     * Opens the people list for multiple selection. The current period's date, type and section
     * title travel in an "Assistant" bundle, and the list is started without waiting for a result.
     */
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

    /**
     * Every choice this screen keeps across launches lives in the private "meeting" preferences
     * file: modes, sort, grouping, last tab, and the flags read by loadSettings.
     */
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

    /**
     * Reloads every page (adapters too when saveBackup is true), then restarts loader 0 so the
     * drawer's people and group entries are rebuilt after an edit.
     */
    private void refreshAfterSave(boolean saveBackup) {
        adapter.refreshAll(saveBackup);
        restartListLoader();
    }

    /**
     * Moves the section bar to type item on the given date and records where it came from, so the
     * back key (onKeyUp) can return. For example, HallClickHandler passes type 6 with the row's
     * week: the current type and its date are copied into the back state, the type-6 date takes
     * the week's year, month and day, and section position 0 is selected.
     */
    private void switchPageWithState(MeetingDates.CalendarDate date, int item, int selectedWeek, int midweekPosition) {
        int currentPosition = getCurrentIndex();

        backNavigation.active = true;
        backNavigation.previousDate = getOptionForType(currentPosition);
        backNavigation.previousOption = currentPosition;
        backNavigation.selectedWeek = selectedWeek;
        backNavigation.midweekPosition = midweekPosition;
        stateLoader.lastChanged = backNavigation.active;
        // A copy, because when item equals the current type the same field is changed just below.
        stateLoader.lastDate = backNavigation.previousDate.copy();
        stateLoader.option = backNavigation.previousOption;
        stateLoader.hall = backNavigation.selectedWeek;
        stateLoader.midweek = backNavigation.midweekPosition;

        int sectionPosition;
        MeetingDates.CalendarDate targetDate = getOptionForType(item);
        // The year is always copied. Month and day are copied only as the cases below set them:
        // types 8, 1, 2 and 3 take the month, type 4 takes neither, and -10 and the default take
        // both.
        targetDate.year = date.year;

        // The positions follow the order of showScheduleOptions: 6, 1, 8, 2, 3, 4, -10 map to
        // positions 0 to 6.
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

        // If that section is already selected, only the pages are reloaded, since the date field
        // was changed in place. Otherwise the bar moves to it and updateSelection pushes the new
        // title, subtitle and date to the pages.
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

    /**
     * Result of request 535 (arrangement and location screens): only page 2 is reloaded.
     */
    private void cancelPendingAction() {
        adapter.refreshThirdFragmentOnly();
    }

    /**
     * The "today" menu entry. Type 6 maps to section position 0, and both month and day are taken
     * from the given date.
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
     * Returns true whenever the intent is an import intent, even when no file can be taken from
     * it. Only when a file is found does the import check run with a new importList. Exceptions
     * are logged and count as no import.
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

    /**
     * saveBackup chooses between setHallAndDate followed by a full refresh with adapters, and
     * updateHallAndDate, which changes only the fragments that exist and queues nothing. The
     * section listener and the back key use the first; updateSelection uses the second.
     */
    private void applySelection(int item, boolean saveBackup) {
        MeetingDates.CalendarDate date = getOptionForType(item);

        adapter2.setTitle(getPeriodTitle(date, item));
        adapter2.setSubtitle(getRoleLabel(date, item));

        if (saveBackup) {
            adapter.setHallAndDate(item, date);
            adapter.refreshAll(true);
        } else
            adapter.updateHallAndDate(item, date);
    }

    /**
     * Returns true only on a fresh start whose intent brings an import or a database restore;
     * onCreate then skips opening another section and the reminder. After a rotation, the pending
     * import list is rebuilt from the saved count and false is returned.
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

            // The same as RestoringFile || LocalBDPreference.RestoringFile(...). Because of
            // short-circuiting, the restore check runs only when the intent is not an import.
            return ((!(RestoringFile)) && (!(LocalBDPreference.RestoringFile(this, getIntent())))) ?
                    false : true;
        }
    }

    static void showAboutPage(MainActivity activity) {
        activity.openStudentList();
    }

    /**
     * Result of request 515: page 0 reloads without its adapters, then the drawer reloads.
     */
    private void saveAndRefresh() {
        adapter.refreshFirstFragmentOnly();
        restartListLoader();
    }


    /**
     * Runs only on a fresh start. It creates the six period dates and lets fillRanges set them,
     * from the full range when the first-section flag is set and from the default range otherwise.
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

    /**
     * Loader 0 is the drawer loader. Restarting it runs ContactsLoader again and ends in
     * onLoadFinished.
     */
    private void restartListLoader() {
        restartLoader(0, null, loaderCallbacks);
    }

    /**
     * Every element must be a CheckBox. An empty list counts as all checked.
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

    /**
     * Result of request 525: all pages reload with their adapters, then the drawer reloads.
     */
    private void resetAndRefresh() {
        adapter.refreshAll(true);
        restartListLoader();
    }

    private boolean isPlaceholderItem() {
        int code = hallItem.getCode();
        return (code == -3 || code == -2);
    }

    static void applyOption(MainActivity activity, int item) {
        activity.updateFabVisibility(item);
    }

    /**
     * Changes page 2's mode. Only when setFieldServiceItem reports a change does the page reload
     * (when scrollToTop is true) and take the new mode's label as its title.
     */
    private void showItemMessage(ScheduleMode.ModeState item, boolean scrollToTop) {
        if (item != null && setFieldServiceItem(item)) {
            if (scrollToTop)
                adapter.refreshThirdFragment(true);
            adapter.showMessage(getItemLabel(item), 2);
        }
    }

    /**
     * Builds the side menu, an AnalyticsTracker view added to the menu container, and maps its
     * entry ids to the static relays. Entry 100, which opens the drawer, is added only when the
     * separator resource flag is off and the isSmallTablet resource flag is on.
     */
    private void setupNavigation() {
        drawerLayout = findViewById(2131296506);
        contentView = findViewById(2131296636);

        drawerMenu = new AnalyticsTracker(this, null);
        FrameLayout menuContainer = findViewById(2131296999);
        menuContainer.addView(drawerMenu);
        menuContainer.setVisibility(View.VISIBLE);

        if (drawerMenu != null) {
            drawerMenu.setOnMenuItemSelectedListener(new AnalyticsTracker.OnMenuItemSelectedListener() {
                @Override
                public void onMenuItemSelected(MenuEntry item) {
                    // Entry ids go to their targets: 19 schedule screen, 9 invitation list, 29
                    // arrangement list, 20 student list, 10 speaker list, 11 public talk list, 21
                    // openS89List, 31 location list and 50 special events. Entry 22 runs action
                    // 2131296573 at once, which dispatchPendingAction maps to showConvertDialog
                    // with Export.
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
                            drawerLayout.openDrawer(contentView);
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
                            runPendingAction(MainActivity.this, 2131296573);
                            break;
                    }
                }
            });

            // The same separator flag decides whether separators frame the list both before and
            // after the entries.
            boolean showSeparator = getResources().getBoolean(2131034124);

            if (showSeparator)
                drawerMenu.addSeparator();

            else {
                boolean isSmallTablet = getResources().getBoolean(2131034130);

                if (isSmallTablet)
                    drawerMenu.addItem(100, 2131755741, 2131230962);
            }

            drawerMenu.addItem(19, 2131755773, 2131230925);
            drawerMenu.addItem(9, 2131755694, 2131230937);
            drawerMenu.addItem(29, 2131755417, 2131230923);
            drawerMenu.addItem(20, 2131755628, 2131230960);
            drawerMenu.addItem(10, 2131755575, 2131230918);
            drawerMenu.addItem(11, 2131755558, 2131230941);
            drawerMenu.addItem(21, 2131755526, 2131230939);
            drawerMenu.addItem(22, 2131755523, 2131230939);
            drawerMenu.addItem(31, 2131755724, 2131230950);
            drawerMenu.addItem(50, 2131755472, 2131230926);

            if (showSeparator)
                drawerMenu.addSeparator();

            // Entries 21 and 22 start enabled or disabled for the page shown. hallItem is already
            // set by onCreate before this call.
            setMenuVisibility(adapter.getCurrentPage());
        }
    }

    static void applyPeriod(MainActivity activity, int period) {
        activity.updateMenuVisibility(period);
    }

    /**
     * The same pattern for page 0's hall mode: setWeekendItem reports a change, page 0 reloads
     * without adapters when asked, and the title comes from the new hall mode.
     */
    private void showPairedItemMessage(ScheduleMode.ModeState item, boolean scrollToTop) {
        if (item != null && setWeekendItem(item)) {
            if (scrollToTop)
                adapter.refreshFirstFragmentOnly();
            adapter.showMessage(getPairedItemLabel(hallItem, item), 0);
        }
    }

    static void selectTab(MainActivity activity, int item) {
        activity.setMenuVisibility(item);
    }

    /**
     * Same as above but gated by selectMidweekSchedule, and labelled from weekendItem.
     */
    private void showOtherItemMessage(ScheduleMode.ModeState item, boolean scrollToTop) {
        if (item != null && selectMidweekSchedule(item)) {
            if (scrollToTop)
                adapter.refreshFirstFragmentOnly();
            // The title depends only on weekendItem, so changing the midweek view keeps the hall
            // mode's title.
            adapter.showMessage(getPairedItemLabel(item, weekendItem), 0);
        }
    }

    /**
     * Request 0: on return every page reloads with its adapters and the drawer is rebuilt,
     * whatever the result code.
     */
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
     * Page 2's mode from the drawer. It warns when page 2 is hidden, unchecks the previous entry
     * and then applies the new mode. Picking the current mode again does nothing.
     */
    private void switchItem(ScheduleMode.ModeState item, boolean scrollToTop) {
        if (item.getCode() != fieldServiceItem.getCode()) {
            showErrorMessage(item);
            navigationDrawer.setItemChecked(fieldServiceItem.getCode(), false);
            showItemMessage(item, scrollToTop);
        }
    }

    /**
     * Request 535: an OK result reloads page 2 only.
     */
    private void openLocationList() {
        Intent InvitationIntent = new Intent(this, LocationListActivity.class);

        startActivityForResult(InvitationIntent, 535);
    }

    private void openImportPicker() {
        GroupActivityHelper.startForResult(this, 535);
    }

    private ScheduleMode.ModeState dateList;






    private boolean changed = false;
    private int lastIndex = -1;

    /**
     * Selects a hall entry by drawer position and applies it as page 0's hall mode without
     * reloading the page. A position of -1 (entry not listed) does nothing.
     */
    private void selectDrawerItem(int position) {
        if (position != -1) {
            navigationDrawer.selectItem(position, true);
            ScheduleMode.ModeState dateItem = navigationDrawer
                    .getItem(position);
            switchToItem(dateItem, false);
        }
    }

    /**
     * Handles the context entries that are not fixed actions; their id is a negated person, event
     * or talk id. A negative group is a talk, group 2 a special event, and any other group a
     * person whose group is its favourite value. Order 1 (page 1's student and symposium entries)
     * opens through openPrimaryItem, and other orders through openSecondaryItem.
     */
    private void handleMenuItem(MenuItem item) {
        int id = item.getItemId(), type = item.getGroupId();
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
        GroupActivityHelper.openSpecialOption(this, dateList.getId()
                == -11, 525);
    }

    /**
     * Page 0's hall mode from the drawer, with the same steps as switchItem: warn, uncheck the old
     * entry, apply the new one.
     */
    private void switchToItem(ScheduleMode.ModeState dateItem,
                              final boolean automatic) {
        ScheduleMode.ModeState option = dateItem;
        if (option.getId() != weekendItem.getId()) {
            showErrorMessage(option);
            navigationDrawer.updateItem(weekendItem.getId(),
                    false);
            showPairedItemMessage(option, automatic);
        }
    }

    /**
     * Dialog for the four privilege flags. OK stays disabled while no box is checked. A flag is
     * saved only when it changed, and then the activity restarts so pages, drawer and menus are
     * rebuilt with the new flags.
     */
    private void showChoiceDialog() {
        GroupActivityHelper.PrivilegeFlags prefs = accessSettings;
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
                boolean save = false;
                if (accessSettings.first
                        != listView.isItemChecked(0)) {
                    accessSettings.first = listView
                            .isItemChecked(0);
                    save = true;
                }
                if (accessSettings.second
                        != listView.isItemChecked(1)) {
                    accessSettings.second = listView
                            .isItemChecked(1);
                    save = true;
                }
                if (accessSettings.third
                        != listView.isItemChecked(2)) {
                    accessSettings.third = listView
                            .isItemChecked(2);
                    save = true;
                }
                if (accessSettings.fourth
                        != listView.isItemChecked(3)) {
                    accessSettings.fourth = listView
                            .isItemChecked(3);
                    save = true;
                }
                if (save) {
                    accessSettings
                            .save(MainActivity.this);
                    // A relay to restartActivity: the current intent is finished and started
                    // again.
                    printCurrentItem(MainActivity.this);
                }
            }
        })
        .setNegativeButton(android.R.string.cancel, null).setCancelable(false);
        b.show();
    }

    /**
     * OK of the options dialog: its rows, in the dialog's order, are the steps of saveAssignments,
     * or of clearAssignments when the dialog was opened to clear.
     */
    @Override
    public void onOptionsAccepted(OptionsOkListener o) {
        if (clearing)
            clearAssignments(o.period, o.weeks, o.midweekSchool, o.midweekMeeting, o.midweekChairman, o.midweekReader,
                    o.weekendSpeaker, o.weekendChairman, o.readers, o.asSheepFirst, o.weekendSpeakers,
                    o.publicTalkCoordinator, o.watchtowerStudy, o.otherFirst, o.otherSecond, o.taskCheckBoxes);
        else saveAssignments(o.period, o.weeks, o.midweekSchool, o.midweekMeeting, o.midweekChairman, o.midweekReader,
                o.weekendSpeaker, o.weekendChairman, o.readers, o.asSheepFirst, o.weekendSpeakers,
                o.publicTalkCoordinator, o.watchtowerStudy, o.otherFirst, o.otherSecond, o.taskCheckBoxes);
    }

    /**
     * Fills empty assignments from the period dt onward. Each step runs only when one of its boxes
     * is checked, except the task step, which always runs and reads each task box itself. Every
     * step catches its own errors, so one failing step does not stop the others, and the list
     * refreshes in finally even when open fails.
     */
    void saveAssignments(final CalendarDate dt, final boolean schedule1Prayer,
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
            // The task step runs even when no task box is checked; it then loops over the weeks
            // without filling anything.
            applyTaskAssignments(db, dt, selectedList3);
            // The message is shown only when open and every step returned normally.
            ErrorLogger.showMessage(this, R.string.msg_assignments_saved);
        } catch (Exception e) {
            ErrorLogger.logException(e, this);
        } finally {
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

    /**
     * For every midweek meeting from dt onward, reads the person in each part and fills only the
     * empty parts with the first brother of that role's picker list who is not excluded. The whole
     * row is then written back. Each pick excludes people already in certain other parts of the
     * same meeting, and later picks see the results of earlier ones.
     */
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
            // The call passes the same -5, 1, true and false arguments as the other steps' queries
            // of the same database class.
            c = db.getMeetings(-5, dt, 1, true, false, false, false, false);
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
                        // From here on, -1 stands for an empty column, both in the checks and in
                        // the exclusion lists.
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
                            // Role -260 excludes both counselors and the study conductor, so the
                            // picked chairman cannot already hold one of those parts in that
                            // meeting.
                            chairman = queryMidweekAssignmentId(db, date, id, -260, counselor1, counselor2, wtBS);
                        }

                        if (schedule1Counselors) {
                            // Counselor 1 needs at least one hall and counselor 2 at least two.
                            // Each one excludes the chairman and the other counselor, including a
                            // counselor picked just above.
                            if (halls >= 1 && counselor1 == -1L) {
                                counselor1 = queryMidweekAssignmentId(db, date, id, -290, chairman, counselor2);
                            }
                            if (halls >= 2 && counselor2 == -1L) {
                                counselor2 = queryMidweekAssignmentId(db, date, id, -290, chairman, counselor1);
                            }
                        }

                        // The study conductor excludes the chairman, treasures and reader; the
                        // reader, picked next, excludes that conductor.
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
                            // Opening and closing prayers share role -250 and exclude each other,
                            // so this step never gives both prayers to the same brother.
                            if (prayerO == -1L) {
                                prayerO = queryMidweekAssignmentId(db, date, id, -250, prayerC);
                            }
                            if (prayerC == -1L) {
                                prayerC = queryMidweekAssignmentId(db, date, id, -250, prayerO);
                            }
                        }

                        // Gems is picked here, inside the values call and after treasures, which
                        // it excludes.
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
            if (c != null)
                c.close();
        }
    }

    /**
     * Page 0's midweek view from the drawer. After the change, side menu entry 21 is enabled
     * outside the students view (-3) and entry 22 only inside it, both judged from the new
     * hallItem.
     */
    private void switchToSecondary(ScheduleMode.ModeState dateItem,
                                   final boolean automatic) {
        ScheduleMode.ModeState option = dateItem;
        if (option.getId() != hallItem.getId()) {
            showErrorMessage(option);
            navigationDrawer.updateItem(hallItem.getId(),
                    false);
            showOtherItemMessage(option, automatic);
            drawerMenu.setEnabled(21,
                    hallItem.getId() != -3);
            drawerMenu.setEnabled(22,
                    hallItem.getId() == -3);
        }
    }

    /**
     * Opens S89ListActivity for multiple selection with the current period, type, sort order and
     * page 0's hall mode. Request 0 reloads everything on return.
     */
    private void openS89List() {
        Intent intent = new Intent(this, S89ListActivity.class);
        intent.putExtra("Option", getCurrentIndex());
        getCurrentOption().putExtras(intent);
        intent.putExtra(GroupActivityHelper.FLAG_LIST_SORT_ASCENDING,
                sortAscending);
        weekendItem.addToIntent(intent);
        intent.putExtra("ForMultiSelection", true);
        startActivityForResult(intent, 0);
    }

    /**
     * Fills field service arrangements from date onward. Rows of group 1 get a conductor, and the
     * other rows get publishers for each free place of each shift.
     */
    private void saveConductorAssignments(MeetingDatabase db, CalendarDate date,
            boolean conductorForMidweek,
            boolean conductorForWeekend) {
        // Both flags give mode -15, only conductorForMidweek gives -16, and anything else gives
        // -17. The caller skips this method when both flags are false.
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
                int    colIxYear = c.getColumnIndex("Year");
                int    colIxMonth = c.getColumnIndex("Month");
                int    colIxDay = c.getColumnIndex("Day");
                int    colIxHourStart = c.getColumnIndex("HourStart");
                int    colIxHourEnd = c.getColumnIndex("HourEnd");
                int    colIxLocation = c.getColumnIndex("idLocation");
                int    colIxGroup = c.getColumnIndex("idGroup");
                int    colIxConductor = c.getColumnIndex("idConductor");
                int    colIxPublishers = c.getColumnIndex("publishers");
                int    colIxShifts = c.getColumnIndex("shifts");

                do {
                    long slotId = c.getLong(colIxId);
                    CalendarDate slotDate = new CalendarDate(c, colIxYear, colIxMonth, colIxDay);
                    int locationId = c.getInt(colIxLocation);
                    int groupId = c.getInt(colIxGroup);
                    String hourStart = c.getString(colIxHourStart);
                    String hourEnd = c.getString(colIxHourEnd);
                    // groupId 1 rows take a conductor; every other group is filled with
                    // publishers.
                    if (groupId != 1) {
                        // Fill the free publisher places of every shift
                        long location = locationId;
                        // Arrangements that clash with this one's place and hours. They are only
                        // used to mark conflicts on shifts that already hold people.
                        List conflictItems = ServiceAssignmentDetailSave
                                .loadConflictItems(db, location, slotDate, hourStart, hourEnd);
                        int shiftCount = c.getInt(colIxShifts);
                        int crowdSize = c.getInt(colIxPublishers);
                        List slots;
                        // Without a fixed shift count, the shifts stored for the row are read
                        // back. Otherwise the hours are split into shiftCount slots.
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
                            if (item.publishers == null)
                                item.publishers = new GroupActivityHelper.AssignmentText();
                            // Places already taken are counted from the comma-separated ids. For
                            // example, with crowdSize 3 and ids "12,40", start is 3 and only the
                            // third place is looked for.
                            int start;
                            if (!item.publishers.hasIds()) {
                                start = 1;
                            } else {
                                start = item.publishers.ids.split(",").length + 1;
                                if (!conflictItems.isEmpty()) {
                                    ServiceAssignmentDetailSave.markConflicts(db, conflictItems, item);
                                }
                            }
                            for (int ii = start; ii <= crowdSize; ii++) {
                                String startTime = item.startHour;
                                String endTime = item.endHour;
                                // The last argument is the number of places still open, counting
                                // this one: 3 on the first pass when start is 1 and crowdSize is
                                // 3.
                                long r = queryMatchingAssignmentId(db, location, slotDate, slotId,
                                        startTime, endTime, slots, conflictItems, crowdSize - ii + 1);
                                // Only a positive id counts as found; pickPerson returns -1 when
                                // no candidate is left, and that place stays empty.
                                if (r > 0L) {
                                    if (item.publishers.hasIds()) {
                                        item.publishers.ids = item.publishers.ids.concat(",").concat(String.valueOf(r));
                                    } else
                                        item.publishers.ids = String.valueOf(r);
                                    setChanged = true;
                                }
                            }
                        }
                        // Saving happens only when something was picked. A negative slotId means
                        // the arrangement is not stored yet, so it is inserted first and the new
                        // id is used to save the shifts.
                        if (setChanged) {
                            // Create the row first unless it already exists
                            if (slotId < 0L) {
                                slotId = db.insertServiceMeeting(db.serviceMeetingValues(location, groupId, slotDate,
                                        hourStart, hourEnd, c.getInt(colIxPublishers), 0L, null));
                            }
                            db.saveShifts(slotId, slots, true);
                        }
                    } else {
                        // Look for a conductor only where none is assigned
                        long conductorId = !c.isNull(colIxConductor) ? c.getLong(colIxConductor) : -1L;
                        // The conductor is looked for only when the row has none. The whole cursor
                        // row goes into the AssignmentState used to build the picker's arguments.
                        if (conductorId == -1L) {
                            Bundle conductorIds = CommonUtils.cursorToBundle(c);
                            conductorId = findConductorId(db, slotDate, slotId, conductorId, hourStart,
                                    new ServiceAssignmentDetailSave.AssignmentState(conductorIds));
                        }
                        if (conductorId != -1L) {
                            // A new arrangement row is inserted with zero publishers and the
                            // conductor; a stored row only gets its idConductor updated.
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

    /**
     * Request codes. onActivityResult reloads everything for 0 whatever the result, and on
     * RESULT_OK refreshes pages and drawer for 510, reloads page 0 for 515 and reloads page 2 for
     * 535.
     */
    private static final int ACTIVITY_STUDENT_LIST = 0;
    private static final int ACTIVITY_WEEKEND_SCHEDULE = 510;
    private static final int ACTIVITY_MIDWEEK_SCHEDULE = 515;
    private static final int ACTIVITY_WEEKEND_ARRANGEMENTS = 535;

    /**
     * Preference keys. onCreate reads the same keys written out as literal strings.
     */
    private static final String KEY_MENU_SORT_FLAG = "sortASC";
    private final static String KEY_MENU_SORT_POS = "IdMenuSort";
    private final static String KEY_LAST_TAB = "LastTab";

    private final static int DEFAULT_SORT_POS = 6;



    /**
     * The id of the last chosen sort item, set by onSortOptionSelected and saved under
     * KEY_MENU_SORT_POS.
     */
    private int currentPage = DEFAULT_SORT_POS;
    private Boolean sortAscending = Boolean.TRUE;

    /**
     * Sets page 3's mode. It returns false when the id is unchanged; otherwise it saves the mode
     * under "Attendants", hands it to the page-3 fragment and returns true so the caller reloads
     * and renames the page.
     */
    private boolean setSelectedTab(ScheduleMode.ModeState item) {
        if (bottomItem != null && bottomItem.getId() == item.getId())
            return false;

        bottomItem = item;

        SharedPreferences prefs = getMeetingPreferences();
        bottomItem.save(prefs, "Attendants");

        adapter.setFifthList(bottomItem);

        return true;

    }

    /**
     * Page 3's mode from the drawer: warn if page 3 is hidden, uncheck the old entry, then apply
     * the new mode.
     */
    private void selectCurrentTab(ScheduleMode.ModeState item, boolean showMessage) {
        if (item.getId() != bottomItem.getId()) {
            showErrorMessage(item);
            // des-selecciona el elemento actual del panel de navegacion
            navigationDrawer.selectItem((long) bottomItem.getId(), false);

            displayTab(item, showMessage);
        }
    }

    private void displayTab(ScheduleMode.ModeState item, boolean showMessage) {
        if (item != null && setSelectedTab(item)) {
            if (showMessage) {
                adapter.refreshFourthFragment(true);
            }

            adapter.showMessage(getFallbackLabel(item), 3);
        }
    }

    /**
     * Called after the drawer is rebuilt. It selects page 1's saved mode, and when that entry is
     * gone it falls back to -9 if showMidweek is set and to -10 otherwise.
     */
    private void ensureThirdTab() {
        // si no se puede seleccionar el elemento actual, selecciona el predeterminado
        if (!navigationDrawer.selectItem((long) dateList.getId(), true)) {
            long item = accessSettings.showMidweek ? -9L : -10L;
            navigationDrawer.selectItem(item, true);
        }
    }

    private void ensureMainTab() {
        // si no se puede seleccionar el elemento actual, selecciona el predeterminado
        if (!navigationDrawer.selectItem((long) weekendItem.getId(), true)) {
            // ContactsLoader lists -5 for every hall count, so this fallback is present whenever
            // the loader got that far.
            navigationDrawer.selectItem(-5L, true);
        }
    }

    private void ensureFourthTab() {
        // si no se puede seleccionar el elemento actual, selecciona el predeterminado
        if (!navigationDrawer.selectItem((long) fieldServiceItem.getId(), true)) {
            // -15 is listed by ContactsLoader whatever the flags.
            navigationDrawer.selectItem(-15L, true);
        }
    }

    private void ensureSecondTab() {
        // si no se puede seleccionar el elemento actual, selecciona el predeterminado
        if (!navigationDrawer.selectItem((long) currentItem.getId(), true)) {
            // -2 is listed only with groupAccess, so without it neither the saved view nor the
            // fallback may be found.
            navigationDrawer.selectItem(-2L, true);
        }
    }

    private void selectThirdTab(ScheduleMode.ModeState item, boolean showMessage) {
        if (item.getId() != dateList.getId()) {
            showErrorMessage(item);
            // des-selecciona el elemento actual del panel de navegacion
            navigationDrawer.selectItem((long) dateList.getId(), false);

            displayAlternateTab(item, showMessage);
        }
    }

    /**
     * Sets page 1's mode. After a change the FAB is checked again, because on page 1 it appears
     * only in the -11 view.
     */
    private void displayAlternateTab(ScheduleMode.ModeState item, boolean showMessage) {
        if (item != null && selectWeekendSchedule(item)) {
            if (showMessage)
                SchedulePagerAdapter.refreshSecond(adapter, true);
            updateFabVisibility(adapter.getCurrentPage());

            adapter.showMessage(getStatusLabel(item), 1);
        }
    }

    /**
     * On first run, with nothing configured, the four show flags are turned on and saved before
     * the dialog opens, so cancelling the dialog still leaves a working setup.
     */
    private void loadSettings(SharedPreferences prefs) {
        accessSettings = new GroupActivityHelper.PrivilegeFlags(prefs, false);
        if (!accessSettings.isConfigured()) {
            accessSettings.showMidweek = true;
            accessSettings.showWeekend = true;
            accessSettings.showTasks = true;
            accessSettings.showAttendants = true;

            accessSettings.save(MainActivity.this);

            showChoiceDialog();
        }
    }

    /**
     * Request 515: an OK result reloads page 0 and the drawer.
     */
    private void openScheduleActivity() {
        Intent intent = new Intent(this, ScheduleActivity.class);
        getCurrentOption().putExtras(intent);
        startActivityForResult(intent, ACTIVITY_MIDWEEK_SCHEDULE);
    }

    /**
     * Fills empty student parts from today onward for the chosen kinds: 10 when fillSaturday is
     * set, 5 when fillThursday is set. Each empty part gets the first student of the picker list,
     * and the student is marked present (Absent 0).
     */
    private void fillMissingStudents(ScheduleDatabase db, MeetingDates.CalendarDate today, boolean fillSaturday, boolean fillThursday) {
        // Estudiante predeterminado si el campo esta vacio
        Cursor c = null;
        try {
            List<Integer> days = new ArrayList<>();
            if (fillSaturday)
                days.add(10);
            if (fillThursday)
                days.add(5);

            c = db.getEmptyAssignments(today, days);
            if (c != null && c.moveToFirst()) {
                int idxId = c.getColumnIndex("_id");
                int idxStudent = c.getColumnIndex("idStudent");
                int idxAssignment = c.getColumnIndex("Assignment");
                int iYear = c.getColumnIndex("Year");
                int iMonth = c.getColumnIndex("Month");
                int iDay = c.getColumnIndex("Day");

                do {
                    // si la asignacion no tiene estudiante, asignarlo
                    if (c.isNull(idxStudent)) {
                        long idAssignment = c.getLong(idxId);
                        int assignment = c.getInt(idxAssignment);
                        MeetingDates.CalendarDate week = new MeetingDates.CalendarDate(c, iYear, iMonth, iDay);

                        long idStudent;
                        // Only kinds 5 and 10 are picked. A row of any other kind that the cursor
                        // returns stays empty.
                        switch (assignment) {
                            case 5:
                            case 10:
                                idStudent = queryStudentAssignmentId(db, week, idAssignment, assignment);
                                break;

                            default:
                                idStudent = -1;
                                break;
                        }

                        if (idStudent != -1) {
                            ContentValues values = new ContentValues();
                            values.put("idStudent", idStudent);
                            values.put("Absent", 0);
                            db.updateAssignment(idAssignment, values);
                        }
                    }
                } while (c.moveToNext());
            }
        } catch (final Exception e) {
            ErrorLogger.log(e, this);
        } finally {
            if (c != null)
                c.close();
        }
    }

    /**
     * Weekend step. For each weekend from today onward that has a meeting, empty chairman, reader
     * and closing prayer columns get the first brother of the picker list who is not excluded.
     * Weeks already stored are updated, and weeks without a row (negative id) are inserted.
     */
    private void fillPrayerAssignments(ScheduleDatabase db, MeetingDates.CalendarDate today, boolean fillOpeningPrayer, boolean fillChairman, boolean fillReader) {
        Cursor c = null;
        try {
            c = db.getWeekendMeetings(today, 1, true, false);
            if (c != null && c.moveToFirst()) {
                int idxId = c.getColumnIndex("_id");
                int idxYear = c.getColumnIndex("Year");
                int idxMonth = c.getColumnIndex("Month");
                int idxDay = c.getColumnIndex("Day");
                int idxIdStudent = c.getColumnIndex("idStudent");
                int idxIdChair = c.getColumnIndex("idChairman");
                int idxIdReader = c.getColumnIndex("idReader");
                int idxIdPrayer = c.getColumnIndex("idPrayerC");
                int idxPrayer = c.getColumnIndex("Prayer");
                c.getColumnIndex("Confirmed");
                int idxIdEvent = c.getColumnIndex("idSpecialEvent");
                int idxWeekType = c.getColumnIndex("WeekType");

                do {
                    // Rows are skipped only when they have a special event and their week type
                    // means no meeting; a week with an event but a meeting is still filled.
                    if (c.isNull(idxIdEvent) || !ScheduleDatabase.isNoMeetingWeek(c.getInt(idxWeekType))) {
                        long idAssignment = c.getLong(idxId);
                        if (idAssignment != 0) {
                            idAssignment = c.getLong(idxId);
                            MeetingDates.CalendarDate week = new MeetingDates.CalendarDate(c, idxYear, idxMonth, idxDay);
                            int prayer = c.getInt(idxPrayer);

                            long idStudent = (c.isNull(idxIdStudent))? -1 : c.getLong(idxIdStudent);
                            long idChair = (c.isNull(idxIdChair))? -1 : c.getLong(idxIdChair);
                            long idReader = (c.isNull(idxIdReader))? -1 : c.getLong(idxIdReader);
                            long idPrayer = (c.isNull(idxIdPrayer))? -1 : c.getLong(idxIdPrayer);

                            // asigna los participantes predeterminados a los campos vacios
                            if (fillChairman && idChair == -1)
                                idChair = queryWeekendAssignmentId(db, week, idAssignment, idStudent, -430, idStudent, idReader);
                            if (fillReader && idReader == -1)
                                idReader = queryWeekendAssignmentId(db, week, idAssignment, idStudent, -440, idStudent, idChair);
                            // The prayer is filled only when the row's Prayer column is 0; it
                            // excludes the chairman.
                            if (fillOpeningPrayer && idPrayer == -1 && prayer == 0) {
                                idPrayer = queryWeekendAssignmentId(db, week, idAssignment, idStudent, -250, idChair);
                            }

                            // Only found ids are written. A column still at -1 is not put, so an
                            // update keeps whatever is stored in it.
                            ContentValues values = new ContentValues();
                            if (idChair != -1) values.put("idChairman", idChair);
                            if (idPrayer != -1) values.put("idPrayerC", idPrayer);
                            if (idReader != -1) values.put("idReader", idReader);

                            // A negative id means the week is not stored. It is inserted with its
                            // date and a "Week" value set to the start of that week.
                            if (idAssignment < 0) {
                                // registro nuevo: se inserta con la fecha de la semana
                                week.putValues(values);
                                MeetingDates.CalendarDate weekend = week.copy();
                                weekend.moveToWeekStart();
                                weekend.putValue(values, "Week");

                                db.insertWeekend(values);
                            }
                            else {
                                db.updateWeekend(idAssignment, values);
                            }
                        }
                    }
                } while (c.moveToNext());
            }
        } catch (Exception e) {
            ErrorLogger.log(e, this);
        } finally {
            if (c != null)
                c.close();
        }
    }

    /**
     * Task step. For every task week from today onward that is not a special-event week, it makes
     * sure the week's schedule row exists, then fills each checked task's missing places with
     * random picks, service groups or brothers as the task says. Within one week nobody is picked
     * twice, because earlier picks are passed as exclusions.
     */
    private void applyTaskAssignments(ScheduleDatabase db, MeetingDates.CalendarDate today, List finishedMeetings) {
        Cursor c = null;
        try {
            c = db.getTaskWeeks(-18, today, 1, true, false);
            if (c != null && c.moveToFirst()) {
                boolean hasSchedule = CongregationTasksPreference.isTasksScheduleWeekly(this);

                do {
                    // Columns are read by position here: 0 is the id, 1 the week type, and 6 to 8
                    // the year, month and day. continue still moves the cursor through the while
                    // test.
                    if (ScheduleDatabase.isSpecialEventWeek(c.getInt(1)))
                        continue;

                    MeetingDates.CalendarDate meetingDate = new MeetingDates.CalendarDate(c, 6, 7, 8);
                    // A negative id creates the row and its empty task slots through
                    // ensureScheduleId and returns the new id.
                    long studentId = ensureTaskRecord(db, c.getLong(0), meetingDate);

                    List<Long> brothersList = new ArrayList<>();
                    List<Long> groupsList = new ArrayList<>();

                    for (Object e : finishedMeetings) {
                        CheckBox cb = (CheckBox) e;
                        if (!cb.isChecked()) continue;

                        CongregationTasksPreference.Task tag = (CongregationTasksPreference.Task) cb.getTag();
                        int currentPart = db.countTaskParticipants(studentId, tag.id);
                        // Full tasks are skipped. For example, with participants 2 and one
                        // counted, the loop below runs once for i = 2.
                        if (currentPart >= tag.participants) continue;

                        // prepara para llenar el campo
                        boolean position = meetingDate.isWeekend();
                        Bundle args = TaskAssignmentDetailSave.buildArguments(studentId, meetingDate, tag.id, hasSchedule, position);

                        for (int i = currentPart + 1; i <= tag.participants; ++i) {
                            long participantId;
                            if (tag.serviceGroups) {
                                // selecciona a un grupo al azar
                                participantId = queryTaskId(db, args, CommonUtils.toLongArray(groupsList));
                                if (participantId > 0) groupsList.add(participantId);
                            } else {
                                // selecciona a un hermano al azar
                                participantId = queryBrotherId(db, args, CommonUtils.toLongArray(brothersList));
                                if (participantId > 0) brothersList.add(participantId);
                            }

                            // A pick of -1 (no candidate left) leaves that place empty, and the
                            // loop goes on with the next place.
                            if (participantId > 0) {
                                db.addTaskParticipant(studentId, tag.id, tag.serviceGroups, participantId);
                            }
                        }
                    }
                } while (c.moveToNext());

            }
        } catch (Exception e) {
            ErrorLogger.log(e, this);
        } finally {
            if (c != null)
                c.close();
        }
    }

    /**
     * Saves the pager position under "LastTab"; onCreate reads it back only when more than one
     * page is shown.
     */
    private void saveLastTab() {
        try {
            SharedPreferences prefs = getMeetingPreferences();
            prefs.edit()
                    .putInt(KEY_LAST_TAB, adapter.getCurrentPosition())
                    .apply();
        } catch (Exception e) {
            ErrorLogger.log(e, this);
        }
    }

    private void showNotificationDialog() {
        AlarmPrompt alarm = new AlarmPrompt(this, this);
        alarm.show();
    }

    /**
     * IdTab tells the list which tab to open: 2 for page 0 in the students view (-3), 1 for page
     * 2. Page 3 also puts 2 and then falls into the empty default.
     */
    private void openStudentList() {
        Intent intent = new Intent(this, StudentListActivity.class);

        // Envio el indice del tipo de la hoja actual, al activity
        switch (adapter.getCurrentPage()) {
            case 0:
                if (currentItem.getId() == -3)
                    intent.putExtra("IdTab", 2);
                break;

            case 2:
                intent.putExtra("IdTab", 1);
                break;

            case 3:
                intent.putExtra("IdTab", 2);

            default:
                break;
        }

        startActivityForResult(intent, ACTIVITY_STUDENT_LIST);
    }

    private void openMeetingDetail(Bundle args) {
        GroupActivityHelper.openMeetingEditor(this, args, ACTIVITY_WEEKEND_SCHEDULE);
    }

    /**
     * Fills the section bar with the seven period types. Their order gives the positions that
     * switchPageWithState assumes: 6, 1, 8, 2, 3, 4, -10 become positions 0 to 6. Entries 8 and
     * -10 are created with the extra flag set to true.
     */
    private void showScheduleOptions(int type) {
        List<CommonUtils.MenuOption> options = new ArrayList<>();
        options.add(new CommonUtils.MenuOption(6L, getString(2131755298)));
        options.add(new CommonUtils.MenuOption(1L, getString(2131755296)));
        options.add(new CommonUtils.MenuOption(8L, getString(2131755295), true));
        options.add(new CommonUtils.MenuOption(2L, getString(2131755297)));
        options.add(new CommonUtils.MenuOption(3L, getString(2131755294)));
        options.add(new CommonUtils.MenuOption(4L, getString(2131755299)));
        options.add(new CommonUtils.MenuOption(-10L, getString(2131755649), true));

        MeetingDates.CalendarDate option = getOptionForType(type);
        adapter2.showOptions(getRoleLabel(option, type), getPeriodTitle(option, type), options);
    }

    private void openSpeakerList() {
        startActivityForResult(new Intent(this, SpeakerListActivity.class), ACTIVITY_WEEKEND_SCHEDULE);
    }

    private void openSpecialEventsList() {
        startActivityForResult(new Intent(this, SpecialEventsListActivity.class), ACTIVITY_WEEKEND_SCHEDULE);
    }

    private void openArrangementList() {
        startActivityForResult(new Intent(this, ArrangementListActivity.class), ACTIVITY_WEEKEND_ARRANGEMENTS);
    }

    /**
     * Opens the weekend editor of a page-1 row. A row with no stored id on a special-event week
     * opens that event. Otherwise the stored weekend is loaded, but only for a positive id, and
     * when none is found a new bundle is built from the row's date and its "Meeting" value.
     */
    private void openAssignmentDetail(Bundle args) {
        if (args == null) {
            return;
        }
        long dbId = args.getLong("_id");
        if (dbId < 0 && ScheduleDatabase.isSpecialEventWeek
                (args.getInt("WeekType"))) {
            long idEvent = args.getLong("idSpecialEvent");
            openSpecialEvent(idEvent);
        } else {
            Bundle bundle = (dbId > 0) ? GroupActivityHelper.getWeekendArguments(args.getLong("_id"), this) : null;
            if (bundle == null) {
                bundle = new Bundle();
                // copia la fecha recibida
                MeetingDates.CalendarDate date = new MeetingDates.CalendarDate(args);
                date.saveTo(bundle);

                int meeting = args.getInt("Meeting");
                bundle.putInt("Meeting", meeting);
            }
            GroupActivityHelper.openWeekendEditor(MainActivity.this, bundle, ACTIVITY_WEEKEND_SCHEDULE);
        }
    }

    private void openEditFromBundle(Bundle args) {
        if (args == null) {
            return;
        }

        int type = args.getInt("WeekType");
        if (type == 0) {
            GroupActivityHelper.openWeekendSchedule(this, args, ACTIVITY_WEEKEND_SCHEDULE);
        }
        else {
            long dbId = -args.getLong("_id");
            openSpecialEvent(dbId);
        }
    }

    /**
     * Loads the event's arguments by id and opens its editor with request 510, whose OK result
     * refreshes the list.
     */
    private void openSpecialEvent(long dbId) {
        Bundle args = GroupActivityHelper.getSpecialEventArguments(dbId, this);
        GroupActivityHelper.openSpecialEventEditor(MainActivity.this, args, ACTIVITY_WEEKEND_SCHEDULE);
    }

    /**
     * Page 0 hall views. A negative Assignment marks a row without a part: with no event id the
     * row is offered for deletion, and with one the event opens. Other rows open the assignment
     * editor with request 515.
     */
    private void openAssignment(Bundle args) {
        int assignment = args.getInt("Assignment");
        if (assignment < 0) {
            long idEvent = args.getLong("idSpecialEvent");
            if (idEvent == 0) {
                confirmDelete(args);
            }
            else {
                openSpecialEvent(idEvent);
            }
        } else {
            GroupActivityHelper.openAssignmentEditor(MainActivity.this, args, ACTIVITY_MIDWEEK_SCHEDULE);
        }
    }

    /**
     * A linear scan. An empty array keeps every id, as in queryStudentAssignmentId, which passes
     * no exclusions.
     */
    private boolean notInArray(long id, long... array) {
        for (long element : array) {
            if (element == id) {
                return false;
            }
        }
        return true;
    }

    /**
     * Finishes and starts the same intent again, so onCreate rebuilds the pages, drawer and menus
     * from the current flags.
     */
    private void restartActivity() {
        Intent intent = getIntent();
        finish();
        startActivity(intent);
    }

    private void ensureSelectedTab() {
        // si no se puede seleccionar el elemento actual, selecciona el predeterminado
        if (!navigationDrawer.selectItem((long) bottomItem.getId(), true)) {
            navigationDrawer.selectItem(-18L, true);
        }
    }

    /**
     * Order 2 sends these entries to openSecondaryItem in handleMenuItem.
     */
    private static void addContextMenuItem(ContextMenu menu, Bundle args,
                                           String keyId, String keyInfo, String keyColor) {
        addContextMenuEntry(menu, args, keyId, keyInfo, keyColor, 2);
    }

    /**
     * Adds a person entry whose item id is the negated person id and whose group is the row's
     * favourite value. A missing or zero id adds nothing, because Bundle.getLong returns 0 for a
     * missing key. A person who already has an entry, such as the same brother as chairman and
     * reader, is added only once.
     */
    private static void addContextMenuEntry(ContextMenu menu, Bundle args,
                                            String keyId, String keyInfo, String keyColor, int pos) {
        long itemId = -args.getLong(keyId);
        if (itemId != 0) {
            // verifica que no exista una entrada con el mismo id
            boolean addRequired = true;
            for (int i = 0; i < menu.size(); ++i) {
                if (menu.getItem(i).getItemId() == itemId) {
                    addRequired = false;
                    break;
                }
            }

            if (addRequired)
                menu.add(args.getInt(keyColor), (int) itemId, pos, args.getString(keyInfo));
        }
    }

    /**
     * Choosing the checked item again reverses the order. A checked item without an icon gives
     * descending, an unchecked one ascending, and an item with an icon is always ascending. The id
     * and order are saved, pushed to every page as showAll, and the check marks are then redrawn.
     */
    private void onSortOptionSelected(MenuItem item) {
        sortAscending = item.getIcon() != null || !item.isChecked();
        currentPage = item.getItemId();
        adapter.setMidweekAndRefresh(sortAscending);

        SharedPreferences prefs = getMeetingPreferences();
        SharedPreferences.Editor edit = prefs.edit();
        edit.putInt(KEY_MENU_SORT_POS, currentPage);
        edit.putBoolean(KEY_MENU_SORT_FLAG, sortAscending);
        edit.apply();

        selectMenuItem(item);
    }

    private LayoutState layoutState;
    private ScheduleMode.ModeState weekendItem;
    private ScheduleMode.ModeState extraItem;
    private MenuItem deleteItem;
    private MenuItem groupTitleItem;
    private MenuItem groupTitleItemAlt;
    private MenuItem menuOptionP;
    private MenuItem menuShareItem;
    private MenuItem menuYItem;
    private boolean initialized = false;
    private int pendingRequest = -1;

    /**
     * Drawer layout built by ContactsLoader. items holds the entries, and the int fields are
     * positions in that list where sections begin or end, with each end one past the section's
     * separator. updateCheckedRanges shows hallCount to firstPosition and hallsHeader to
     * fourthCount on page 0, midweekStart to fieldServiceCount on page 1, monthStart to monthEnd
     * on page 2, and extraStart to extraEnd on page 3.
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
        List entries;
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

    /**
     * The clearing counterpart of saveAssignments. Each step sets the chosen columns to null for
     * every row from date onward and is skipped when none of its boxes is checked. The task step
     * always runs and clears only the checked tasks. The steps catch their own errors, and the
     * list refreshes in finally.
     */
    void clearAssignments(CalendarDate date, boolean clearPrayers, boolean clearChairman, boolean clearTreasures,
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
     * Shared by the FAB and the Add menu entry. Page 0 opens a new item with request 515, page 1 a
     * new weekend assignment, and page 2 a new field service meeting; page 3 does nothing.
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
     * Page 2 always shows the button, page 1 only in the -11 view, and any other page hides it.
     * INVISIBLE keeps its space in the layout.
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
     * A single update for all midweek meetings from date onward. Only the chosen columns are put
     * as null, so the other parts keep their people.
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
     * Shown only when the reminder is enabled and due. It returns whether the dialog was shown;
     * its positive button opens the public talks screen.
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
     * Sets page 2's mode. It returns false when the id is unchanged; otherwise it saves the mode
     * under "FieldService" and hands it to the page-2 fragment.
     */
    private boolean setFieldServiceItem(ScheduleMode.ModeState item) {
        if (fieldServiceItem != null) {
            if (fieldServiceItem.getId() == item.getId()) {
                return false;
            }
        }

        fieldServiceItem = item;
        fieldServiceItem.savePreference(getMeetingPreferences(), "FieldService");

        adapter.setFourthList(fieldServiceItem);

        return true;
    }

    /**
     * Conductors and publishers are cleared through separate updates, each on its own
     * ContentValues holding a single null column.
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
     * A suppressed reminder is never shown, whatever showPublicTalkReminder would decide.
     */
    private boolean checkPublicTalkReminder() {
        if (CommonUtils.isReminderSuppressed(this)) {
            return false;
        }

        return showPublicTalkReminder();
    }

    /**
     * Sets page 0's hall mode. It is saved as the default preference and handed to the fragment
     * together with the current midweek view.
     */
    private boolean setWeekendItem(ScheduleMode.ModeState item) {
        if (weekendItem != null) {
            if (weekendItem.getId() == item.getId()) {
                return false;
            }
        }

        weekendItem = item;
        weekendItem.saveDefaultPreference(getMeetingPreferences());

        adapter.setFirstAndSecondLists(currentItem, weekendItem);

        return true;
    }

    /**
     * Kinds 10 and 5 are the same ones fillMissingStudents fills; with both flags set, one update
     * covers both kinds.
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
        return db.query(MeetingListFragment.buildQuery(this, 8, true, -2000, false, MeetingListFragment.ListMode.Publishers, active), null, -2L, -2000, false, bundle);
    }

    /**
     * Tooltips exist from API 26. On earlier versions nothing is set, and getMenuItemTitle fetches
     * the title another way.
     */
    private void setTooltip(MenuItem item, String text) {
        if (Build.VERSION.SDK_INT >= 26) {
            item.setTooltipText(text);
        }
    }

    /**
     * One update per checked task box, each setting idAssigned to null for that task's rows from
     * date onward. The box's tag is the Task set in buildTaskCheckBoxes.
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
     * Context menu for page 0's other views. It returns the row bundle, or null when there is
     * none, and the caller keeps it as contextBundle. Rows without a part offer item 12 (new
     * event) when they have no event and item 11 otherwise. Part rows offer 11 and 15 plus their
     * student and assistant, skipping a person equal to roomId.
     */
    public static Bundle buildContextMenu(Context context, ContextMenu menu, ContextMenu.ContextMenuInfo menuInfo, long roomId) {
        Bundle roles = GroupActivityHelper.getContextMenuBundle(menuInfo, context);

        if (roles != null) {
            menu.setHeaderTitle(new CalendarDate(roles).getDisplayText(context));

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
     * Shows each page's own menu items. Page 0 keeps removeAllMenuItem, filterMenuItem and
     * optionMenuItem; page 1 exportAllMenuItem; page 2 exportMenuItem, reloadMenuItem,
     * helpMenuItem, importMenuItem, shareMenuItem and printMenuItem. Page 3 and unknown pages show
     * none of them. The null checks matter because the page listener can run before
     * onCreateOptionsMenu, which calls this method itself.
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
            // Both page-title items get the same formatted title, which is empty for an unknown
            // page.
            groupTitleItem.setTitle(title);
        }

        if (groupTitleItemAlt != null) {
            groupTitleItemAlt.setTitle(title);
        }
    }

    /**
     * Click on a hall of a page-0 row. In a hall view the drawer first switches to the assignments
     * view (-4), remembering the previous view, and the hall comes from the clicked button;
     * otherwise it comes from the row. The hall entry is then selected and the bar jumps to type 6
     * on the row's week.
     */
    public void HallClickHandler(View v) {
        if (adapter.getCurrentTab() == 0) {
            Bundle assignment = adapter.getStateBundleForView(v);

            int previousId = -1;
            int hall;

            if (isHallMode()) {
                int hallPosition = navigationDrawer.findPosition(-4L);

                if (hallPosition != -1) {
                    previousId = currentItem.getId();

                    selectSecondaryItem(hallPosition);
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

            // Read before selectDrawerItem changes it, so the back key can return to the hall mode
            // that was active.
            int modeId = weekendItem.getId();
            int index = layoutState.firstHall + hall;

            // hallsEnd - 1 is the separator after the hall entries. For example, with no local
            // halls the only hall entry -5 is at firstHall, so hall 1 would land on the separator
            // and is not selected.
            if (index < (layoutState.hallsEnd - 1)) {
                selectDrawerItem(index);
            }

            // Both previous ids go into the back state; -1 means there is nothing to restore.
            switchPageWithState(new CalendarDate(assignment, "Week"), 6, modeId, previousId);
        }
    }

    /**
     * Click on a section header. Pages 1 and 3 jump to type 1 on the header's date, page 2 to type
     * 6 on the normalised date, and page 0 to type 1 or 6 on the header's week depending on the
     * WeekView setting.
     */
    public void HeaderClickHandler(View v) {
        Bundle assignment = adapter.getStateBundleForView(v);
        int index = adapter.getCurrentTab();

        switch (index) {
            case 1:
            case 3: {
                switchPage(new CalendarDate(assignment), 1);
                break;
            }

            case 2: {
                CalendarDate date = new CalendarDate(assignment);

                date.normalize();

                switchPage(date, 6);
                break;
            }

            default: {
                if (useWeekView()) {
                    switchPage(new CalendarDate(assignment, "Week"), 1);
                } else {
                    switchPage(new CalendarDate(assignment, "Week"), 6);
                }

                break;
            }
        }
    }

    @Override
    public void onDrawerItemSelected(ScheduleMode.ModeState item) {
        // Ids -20 to -23 are actions, not filters, so their entry is unchecked again before they
        // run. -18 is page 3, -15 to -17 page 2, -9 to -11 page 1, and -5 to -8 and -2 to -4 are
        // page 0's hall modes and views. Any other id is a person or a group.
        switch (item.getId()) {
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
                selectCurrentTab(item, true);
                break;

            case -17:
            case -16:
            case -15:
                switchItem(item, true);
                break;

            case -11: {
                // If -11 is picked while the section bar shows the -10 type, the bar first moves
                // to type 1 using the type-6 date.
                if (getCurrentIndex() == -10) {
                    switchPage(midweekTaskPrevious, 1);
                }

                selectThirdTab(item, true);
                break;
            }

            case -10:
            case -9:
                selectThirdTab(item, true);
                break;

            case -8:
            case -7:
            case -6:
            case -5:
                switchToItem(item, true);
                break;

            case -4:
            case -3:
            case -2:
                switchToSecondary(item, true);
                break;

            default: {
                int currentPosition = navigationDrawer.getCheckedPosition();

                navigationDrawer.checkItemAtPosition(currentPosition, false);

                // A person is told from a group by the checked position: inside personsStart to
                // personsEnd it is a person. Both open with request 510.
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
                    openAssignment(bundle);
                }
                else if (WeekUtils.isSpecialWeek(bundle.getLong("_id"))) {
                    if (useWeekView()) {
                        switchPage(new CalendarDate(bundle, "Week"), 1);
                    }
                    else {
                        switchPage(new CalendarDate(bundle, "Week"), 6);
                    }
                }
                else if (useWeekView()) {
                    openWeekAssignments(new CalendarDate(bundle, "Week"));
                }
                else {
                    openMeeting(bundle);
                }

                break;
            }

            case 1: {
                int modeId = dateList.getId();
                Bundle bundle;

                // In the -10 and -11 views the stored weekend is loaded by id. A row that is not
                // stored yet becomes a bundle holding only its date.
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

                openAssignmentDetail(bundle);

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
        adapter.refreshAll(false);
    }

    /**
     * Installs the new drawer list and selects the saved modes again, with each ensure call
     * falling back to a default when its entry is gone. It then applies every checked mode to its
     * page without reloading, and reloads each affected page once at the end.
     */
    public void onLoadFinished(Loader loader, LayoutState data) {
        if (loader.getId() == 0) {
            layoutState = data;

            DrawerLayout drawerLayout = findViewById(R.id.main_content);

            navigationDrawer.clearItems();

            navigationDrawer.setUp(R.id.navigation_drawer, drawerLayout, data.items);

            navigationDrawer.checkItemAtPosition(0, false);

            // changed is true only after the drawer has been opened once, see onDrawerOpened.
            navigationDrawer.selectPosition(data.selectedPosition, changed);

            // Hides the drawer sections of the other pages without redrawing, since setUp has just
            // drawn the list.
            updateCheckedRanges(adapter.getCurrentTab(), false);

            // Without a drawer layout every page's mode is selected again. With one, only the
            // groups that have none of their ids listed.
            if (navigationDrawer.getDrawerLayout() == null) {
                ensureSecondTab();
                ensureMainTab();
                ensureThirdTab();
                ensureFourthTab();
                ensureSelectedTab();
            }
            else {
                if (!navigationDrawer.containsId(-2L) && !navigationDrawer.containsId(-3L) && !navigationDrawer.containsId(-4L)) {
                    ensureSecondTab();
                }

                if (!navigationDrawer.containsId(-5L) && !navigationDrawer.containsId(-6L) && !navigationDrawer.containsId(-7L) && !navigationDrawer.containsId(-8L)) {
                    ensureMainTab();
                }

                if (!navigationDrawer.containsId(-9L) && !navigationDrawer.containsId(-10L) && !navigationDrawer.containsId(-11L)) {
                    ensureThirdTab();
                }

                if (!navigationDrawer.containsId(-15L) && !navigationDrawer.containsId(-16L) && !navigationDrawer.containsId(-17L)) {
                    ensureFourthTab();
                }

                if (!navigationDrawer.containsId(-18L)) {
                    ensureSelectedTab();
                }
            }

            boolean applyMeeting = false;
            boolean applyWeekend = false;
            boolean applyFieldService = false;
            boolean applyTasks = false;

            // The apply flags batch the reloads, so a page with several checked entries reloads
            // only once.
            for (long id : navigationDrawer.getCheckedIds()) {
                switch ((int)id) {
                    case -18:
                        displayTab(navigationDrawer.getItemById(id), false);

                        applyTasks = true;

                        break;

                    case -17:
                    case -16:
                    case -15:
                        showItemMessage(navigationDrawer.getItemById(id), false);

                        applyFieldService = true;

                        break;

                    case -11:
                    case -10:
                    case -9:
                        displayAlternateTab(navigationDrawer.getItemById(id), false);

                        applyWeekend = true;

                        break;

                    case -8:
                    case -7:
                    case -6:
                    case -5:
                        showPairedItemMessage(navigationDrawer.getItemById(id), false);

                        applyMeeting = true;

                        break;

                    case -4:
                    case -3:
                    case -2:
                        showOtherItemMessage(navigationDrawer.getItemById(id), false);

                        applyMeeting = true;

                        break;

                    default: {
                        break;
                    }
                }
            }

            if (applyMeeting) {
                adapter.refreshFirstFragmentOnly();
            }

            if (applyWeekend) {
                adapter.refreshSecondFragmentOnly();
            }

            if (applyFieldService) {
                adapter.refreshThirdFragmentOnly();
            }

            if (applyTasks) {
                adapter.refreshFourthFragmentOnly();
            }

            // The same resource flag as isSmallTablet in setupNavigation. When it is set, the
            // action bar's home button is turned off.
            if (getResources().getBoolean(2131034130)) {
                ActionBar actionBar = getSupportActionBar();

                if (actionBar != null) {
                    actionBar.setDisplayHomeAsUpEnabled(false);
                    actionBar.setHomeButtonEnabled(false);
                }
            }
        }
    }

    @Override
    public void onLoaderReset(Loader loader) {
        // items and entries are the same list, so clearing it here empties what the drawer was
        // given.
        if (layoutState != null) {
            layoutState.items.clear();
        }
    }

    @Override
    public void onDrawerOpened() {
        // From now on, onLoadFinished passes true when it selects the saved position.
        changed = true;

        if (layoutState != null) {
            navigationDrawer.selectPosition(layoutState.selectedPosition, true);
            navigationDrawer.refresh();
        }
    }

    @Override
    public Loader onCreateLoader(int id, Bundle args) {
        // Every loader id gets a ContactsLoader with the current flags; this class uses only id 0.
        return new ContactsLoader(this, accessSettings);
    }

    @Override
    public void onRefreshRequested() {
        refreshList();
    }

    /**
     * A long press edits the entry. A person or group that can no longer be loaded returns false,
     * so the press is not consumed.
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

        // A child screen asking for a restart passes its result on and restarts this screen before
        // any request code is handled.
        if (data != null) {
            if (data.getBooleanExtra("RESTART_ACTIVITY", false)) {
                setResult(resultCode, data);

                restartActivity();

                return;
            }
        }

        switch (requestCode) {
            default: {
                break;
            }

            case 0: {
                refreshAfterSave(true);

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
                    saveAndRefresh();
                }

                break;
            }

            case 525: {
                if (resultCode == RESULT_OK) {
                    resetAndRefresh();
                }

                break;
            }

            case 535: {
                if (resultCode == RESULT_OK) {
                    cancelPendingAction();
                }

                break;
            }

            case 9243: {
                CommonUtils.handleExternalResult(this, resultCode);

                break;
            }
        }
    }

    /**
     * The same item id means different things on each page. Ids not listed fall to handleMenuItem,
     * which opens the person, talk and event entries.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int index = adapter.getCurrentTab();

        switch (index) {
            case 0: {
                switch (item.getItemId()) {
                    case 11: {
                        if (isHallMode()) {
                            openAssignment(contextBundle);
                        }
                        else {
                            openMeeting(contextBundle);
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
                        setPendingActionAndRun(item.getItemId());
                        return true;

                    default:
                        handleMenuItem(item);
                        return true;
                }
            }

            case 1: {
                switch (item.getItemId()) {
                    case 11: {
                        openAssignmentDetail(contextBundle);
                        return true;
                    }

                    case 15: {
                        WeekendAssignmentDetailSave.start(this, contextBundle);
                        return true;
                    }

                    default:
                        handleMenuItem(item);
                        return true;
                }
            }

            case 2: {
                if (item.getItemId() == 11) {
                    openFieldServiceMeeting(contextBundle);
                    return true;
                }

                handleMenuItem(item);
                return true;
            }

            case 3: {
                if (item.getItemId() == 11) {
                    openTaskAssignment(contextBundle);
                    return true;
                }

                handleMenuItem(item);
                return true;
            }
        }

        return false;
    }

    private DrawerLayout mDrawerLayout;
    private View content;

    /**
     * The starting modes built in onCreate from the saved preferences. The working selections
     * (hallItem, weekendItem, dateList and so on) start as these same objects.
     */
    private ScheduleMode.ModeState midweekMode, hallMode, weekendMode, fieldServiceMode, attendantMode;

    /**
     * The same six period dates under the names of the saved state keys. onSaveInstanceState and
     * onCreate copy between the two sets.
     */
    private MeetingDates.CalendarDate weeklyDate, monthDate, bimonthlyDate;
    private MeetingDates.CalendarDate quarterlyDate, biannualDate, yearDate;
    private GroupActivityHelper.PrivilegeFlags privileges;
    private List importItems;
    private SectionList sectionAdapter;
    private AnalyticsTracker tracker;

    protected FloatingActionButton fab;
    private MenuItem addMenuItem, editMenuItem, groupByMenuItem,
            exportMenuItem, exportSettingsMenuItem, printMenuItem, importMenuItem, reloadMenuItem,
            filterMenuItem, optionMenuItem, shareMenuItem, helpMenuItem,
            exportAllMenuItem, removeAllMenuItem;
    private MenuItem defaultSortMenuItem, sortMenuItem;
    private int sortMenuId = 6;
    /**
     * The back-navigation state that survives rotation through saveState and restoreState.
     */
    private final LoaderHelper stateLoader = new LoaderHelper();
    private boolean dataChanged = false;
    private int lastMenuId = -1;

    /**
     * Called when the activity is first created.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        SharedPreferences preferences;

        super.onCreate(savedInstanceState);

        preferences = this.getMeetingPreferences();

        // Must run first, because the flags decide the pages, the dialogs and the drawer. On first
        // run it also opens the privilege dialog.
        loadSettings(preferences);
        privileges = accessSettings;

        // Pages shown: midweek (0), weekend (1), field service (2), attendants (3)
        boolean showMidweek = privileges.service;
        boolean showWeekend = privileges.archive || privileges.territory;
        boolean showFieldService = privileges.publicTalk;
        boolean showAttendants = privileges.archive;

        // Counts the pages shown. For example, with only the service and publicTalk flags set,
        // pageCount is 2.
        int pageCount = showMidweek ? 1 : 0;
        if (showWeekend)
            pageCount++;

        if (showFieldService)
            pageCount++;

        if (showAttendants)
            pageCount++;

        CommonUtils.setupActivity(this, R.layout.list_content, 2131755605, true);

        // The reminder is checked only on a normal start: not when the intent restores a file, and
        // not when tryOpenSection opens another section.
        if (!restoreInstanceState(savedInstanceState) &&
                !CommonUtils.tryOpenSection(this, savedInstanceState, false,
                        CommonUtils.APP.ServiceReports, CommonUtils.APP.Territory,
                        CommonUtils.APP.Secretary, CommonUtils.APP.Toolmaps, CommonUtils.APP.WaterMeter)) {

            checkPublicTalkReminder();

        }
        importItems = importList;

        if (savedInstanceState != null) {
            // After rotation the six dates come from the saved state and replace the working
            // fields; a fresh start fills them in initializeStates.
            weeklyDate = new MeetingDates.CalendarDate(savedInstanceState, "Weekly");
            monthDate = new MeetingDates.CalendarDate(savedInstanceState, "Month");
            bimonthlyDate = new MeetingDates.CalendarDate(savedInstanceState, "Bimonthly");
            quarterlyDate = new MeetingDates.CalendarDate(savedInstanceState, "Quartely");
            biannualDate =
                    new MeetingDates.CalendarDate(savedInstanceState, "Bianual");
            yearDate = new MeetingDates.CalendarDate(savedInstanceState, "Year");
            midweekTaskPrevious = weeklyDate;
            bimonthlyInfo = monthDate;
            calendarDate = bimonthlyDate;
            biannualInfo = quarterlyDate;
            archiveSettings = biannualDate;
            exportSettings = yearDate;

            lastMenuId = savedInstanceState.getInt("lastIdMenu");

            lastPosition = savedInstanceState.getInt("lastPosition");

            stateLoader.restoreState(savedInstanceState);

            AssignmentDetailSave.restoreSendState(savedInstanceState);

        } else
            this.initializeStates();

        fab = super.findViewById(R.id.timelocal_fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MainActivity.refreshMainView(MainActivity.this);
            }
        });
        floatingButton = fab;

        // Each mode is created with a default id and then replaced by the one saved in the meeting
        // preferences under its key, falling back to that default. setOptions lists the drawer ids
        // the mode may take.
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

        // One local hall allows -5 to -7, two halls allow -5 to -8, and any other count allows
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

        // Without the archive flag the weekend mode is forced to -10 unless it already is.
        if (!this.privileges.archive && weekendMode.getValue() != -10)
            weekendMode = new ScheduleMode.ModeState(-10, this.getString(R.string.toolbar_filter_archive));
        hallItem = midweekMode;
        currentItem = midweekMode;
        weekendItem = hallMode;
        dateList = weekendMode;
        fieldServiceItem = fieldServiceMode;
        bottomItem = attendantMode;

        final ViewPager mViewPager = findViewById(R.id.pager);

        // The adapter takes the modes in its own constructor order: midweek becomes its hallItem,
        // hall its bottomItem, weekend its thirdList, field service its mode and attendants its
        // dateList.
        adapter = new SchedulePagerAdapter(this, mViewPager, midweekMode, hallMode, weekendMode, fieldServiceMode, attendantMode);

        // Pages are added by id, so the pager positions follow only the pages that are shown,
        // while titles stay tied to their id.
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
            public void onSectionChanged(int position, long id, boolean silent) {

                // If the -10 type is chosen while page 1 shows -11, page 1 switches to -10.
                if (id == -10L && dateList.getValue() == -11) {
                    navigationDrawer.setItemChecked(-10L, true);
                    selectThirdTab(navigationDrawer.
                            findState(-10L), silent);
                }

                // A silent change only moves the bar. Otherwise the pages get the new type and
                // date, and each section of the other pages is refreshed for the new id.
                if (!silent) {
                    applySelection((int) id, true);

                    // Refresh the pages other than the current one
                    switch (adapter.getCurrentPage()) {
                        case 0:
                            sectionAdapter.refreshSection(1, id);
                            sectionAdapter.refreshSection(2, id);
                            sectionAdapter.refreshSection(3, id);
                            break;
                        case 1:
                            sectionAdapter.refreshSection(0, id);
                            sectionAdapter.refreshSection(2, id);
                            sectionAdapter.refreshSection(3, id);
                            break;
                        case 2:
                            sectionAdapter.refreshSection(1, id);
                            sectionAdapter.refreshSection(0, id);
                            sectionAdapter.refreshSection(3, id);
                            break;
                        case 3:
                            sectionAdapter.refreshSection(1, id);
                            sectionAdapter.refreshSection(0, id);
                            sectionAdapter.refreshSection(2, id);
                            break;
                    }

                }

                // Add and edit are hidden only for section -10. Every other section shows them
                // again. The first section is chosen before the options menu exists.
                if (addMenuItem != null) {
                    addMenuItem.setVisible(id != -10L);
                    editMenuItem.setVisible(id != -10L);
                }

            }
        });
        adapter2 = sectionAdapter;

        // The saved sort item, order and grouping replace the defaults before the fragments are
        // created.
        sortMenuId = preferences.getInt("IdMenuSort", sortMenuId);
        sortAscending = preferences.getBoolean("sortASC", sortAscending);
        groupBy = preferences.getBoolean("GroupBy", groupBy);

        int page = 0;
        // The saved tab is the pager position. It is only read when more than one page is shown.
        // The next check resets it to 0 when it points past the pages that exist (a saved 3 after
        // the privileges left two pages).
        if (pageCount > 1)
            page = preferences.getInt("LastTab", 0);
        if (pageCount <= page)
            page = 0;

        // The starting type is the section id stored for the starting page's item id, or 0 when no
        // page is shown. The adapter fields hold the type, date and sort so that fragments created
        // later start with them.
        adapter.selectedId = (int) sectionAdapter.getSectionId(pageCount > 0 ? (int) adapter.getItemId(page) : 0);
        adapter.selectedDate = this.getOptionForType(adapter.selectedId);
        adapter.sortAscending = sortAscending;
        adapter.hall = adapter.selectedId;
        adapter.date = adapter.selectedDate;
        adapter.midweek = adapter.sortAscending;
        SchedulePagerAdapter.setInitial(adapter, groupBy);

        adapter.setup(page, true);
        this.updateFabVisibility(adapter.getCurrentPage());

        // Must follow the adapter setup, because setupNavigation reads adapter.getCurrentPage.
        this.setupNavigation();

        // On a page change the menus, the drawer sections (redrawn at once) and the FAB follow the
        // new page.
        adapter.setPageChangeListener(new FragmentTabsAdapter.PageListener() {
            @Override
            public void onPageSelected(int pos1, int pos2, boolean just_delete, boolean tmp) {

                MainActivity.selectTab(MainActivity.this, pos2);

                MainActivity.applyPeriod(MainActivity.this, pos2);

                MainActivity.applyFlag(MainActivity.this, pos2, true);

                MainActivity.applyOption(MainActivity.this, pos2);

            }
        });

        // Looked up after the listeners are set; they use navigationDrawer only when they fire.
        navigationDrawer = (NavigationDrawerFragment) this.getSupportFragmentManager()
                .findFragmentById(R.id.scrollPanel);
        if (navigationDrawer != null)
            navigationDrawer.syncState();

        this.showScheduleOptions(adapter.selectedId);

        // The loader starts last, so onLoadFinished finds the adapter, the drawer and the modes
        // ready.
        this.loaderCallbacks = this;
        this.initLoader(0, null, this);

    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Several items are cached under two names, for example removeAllMenuItem also as
        // deleteMenuItem; updateMenuVisibility uses the second names.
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
        printItem = printMenuItem;
        menuShareItem = shareMenuItem;
        menuOptionP = optionMenuItem;
        deleteMenuItem = removeAllMenuItem;
        exportItem = exportAllMenuItem;
        deleteItem = reloadMenuItem;
        groupTitleItem = menu.findItem(R.id.menuFilterForPage);
        groupTitleItemAlt = menu.findItem(R.id.menuClearFilter);

        String caption = StringUtils.formatTitle(this, R.string.title_meeting_activity, R.string.local_dnd_start);
        shareMenuItem.setTitle(caption);
        helpMenuItem.setTitle(caption);

        caption = StringUtils.formatTitle(this, R.string.title_meeting_activity, R.string.title_duplicate);
        exportAllMenuItem.setTitle(caption);
        removeAllMenuItem.setTitle(caption);

        // Counts three of the flags onCreate uses for pages, leaving out the attendants page. With
        // fewer than two, the page-title items are hidden.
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

        // Id 6 matches DEFAULT_SORT_POS and the initial sortMenuId, so it is the fallback when the
        // saved id is not in the submenu.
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

        // Loader 0 is destroyed before the section list and the adapter are released.
        this.destroyLoader(0);

        if (sectionAdapter != null)
            sectionAdapter.clear();

        if (adapter != null)
            adapter.destroy();

        super.onDestroy();

    }

    /**
     * Back after a jump made by switchPageWithState undoes the jump instead of leaving. The drawer
     * positions of the saved midweek view and hall mode are selected again, then the previous type
     * and date come back. A plain back saves the last tab and leaves the rest to the superclass.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {

        // lastChanged is set only by switchPageWithState and cleared by resetAndSelect, so the
        // second back press leaves the screen.
        if (keyCode == KeyEvent.KEYCODE_BACK && this.stateLoader.lastChanged) {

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

        // The superclass gets the item first; only items it does not handle reach the switch
        // below.
        if (super.onOptionsItemSelected(item))
            return true;

        switch (item.getItemId()) {
            // 6 and 7 are sort items; the "all groups" entry added in onCreateOptionsMenu has id
            // 6.
            case 6:
            case 7:
                onSortOptionSelected(item);
                return true;
            case android.R.id.home:
                // Home finishes the screen only while the drawer is closed, saving the last tab
                // first.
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
                switchToDefaultPage(MeetingDates.today());
                return true;
            // These ids go through setPendingActionAndRun. Ids that dispatchPendingAction does not
            // list reach its default branch.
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

        // On a grant, 21 (contacts, requested by ContactsLoader) reloads the drawer so photos
        // appear, 2874 continues the import, and 8501 and 8502 run the pending action. Otherwise
        // 8502 still runs it, and 1928 turns off the public talk reminder.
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

    /**
     * Copies the six period dates into the saved-state fields and writes each non-null one under
     * its key. The pending import, back state, last row and send state go along, and the last tab
     * is saved to the preferences as well.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {

        super.onSaveInstanceState(outState);
        weeklyDate = midweekTaskPrevious;
        monthDate = bimonthlyInfo;
        bimonthlyDate = calendarDate;
        quarterlyDate = biannualInfo;
        biannualDate = archiveSettings;
        yearDate = exportSettings;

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

        this.saveLastTab();
    }

    /**
     * Builds the long-press menu for the current page and keeps the row bundle in contextBundle
     * and its position in lastPosition for onContextItemSelected. An exception is logged and
     * leaves whatever part of the menu was already built.
     */
    @Override
    public void onCreateListContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {

        try {
            int i;
            long id;

            this.lastPosition = ((AdapterView.AdapterContextMenuInfo) menuInfo).position;

            switch (adapter.getCurrentPage()) {
                case 0: {

                    if (ContextHelper.isHeader(menuInfo))
                        return;

                    if (isMidweekView()) {
                        this.contextBundle = this.adapter.getStateBundle(this.lastPosition);

                        if (this.contextBundle == null)
                            return;

                        MeetingDates.CalendarDate d = new MeetingDates.CalendarDate(this.contextBundle, "Week");

                        menu.setHeaderTitle(d.getTitle(this));

                        i = this.contextBundle.getInt("WeekType");

                        // Editing is offered only for weeks that MeetingDatabase reports as
                        // editable for that type and date.
                        if (MeetingDatabase.isEditableWeek(i, d))
                            menu.add(0, 11, 0, this.getString(
                                    R.string.menu_edit,
                                    this.getString(R.string.title_meeting_activity)
                                            .toLowerCase()));

                        // Each part adds its person once, because addContextMenuItem skips an id
                        // already in the menu.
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

                        // A positive week type adds the special-event entry in group 2 with order
                        // 3; handleMenuItem opens it as an event.
                        if (i > 0)
                            menu.add(
                                    2,
                                    (int) -this.contextBundle
                                            .getLong("idSpecialEvent"),
                                    3, WeekListFragment.getWeekTypeName(this, i));

                    } else if (isStudentsView()) {
                        this.contextBundle = this.adapter.getStateBundle(this.lastPosition);

                        if (this.contextBundle == null)
                            return;

                        MeetingDates.CalendarDate d = new MeetingDates.CalendarDate(this.contextBundle, "Week");

                        int hall = this.contextBundle.getInt("Hall");

                        menu.setHeaderTitle(d.getTitle(this));

                        // Item 16 exports this week's parts (dispatchPendingAction), and item 13
                        // below opens the clear dialog.
                        menu.add(0, 16, 0, this.getString(R.string.time_re_string));

                        Cursor mCursor = null;

                        // Reads the week's parts for that hall and lists each student and
                        // assistant as a person entry, without the repeat check of
                        // addContextMenuEntry.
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
                            if (mCursor != null)
                                mCursor.close();

                            mDbHelper2.close();
                        }

                        menu.add(0, 13, 0, this.getString(R.string.time_select_string, this.getString(R.string.choose_student_title)));

                    } else
                        this.contextBundle = buildContextMenu(this, menu,
                                menuInfo, 0L);
                    break;
                }
                case 1: {

                    this.contextBundle = this.adapter.getStateBundle(this.lastPosition);

                    if (this.contextBundle == null)
                        return;

                    menu.setHeaderTitle(new MeetingDates.CalendarDate(this.contextBundle).getTitle(this));

                    menu.add(0, 11, 0, this.getString(R.string.menu_edit,
                            this.getString(R.string.title_publication)
                                    .toLowerCase()));

                    menu.add(0, 15, 0, this.getString(R.string.menu_select_talk));

                    // The talk entry uses minus the talk number as its group, which makes
                    // handleMenuItem treat it as a talk, and carries the title as its tooltip.
                    id = this.contextBundle.getLong("idTalk");

                    if (id != 0L) {
                        setTooltip(menu.add(-this.contextBundle.getInt("Number"),
                                (int) -id, 0, StringUtils.format(this.getString(R.string.format_talk),
                                        String.valueOf(this.contextBundle.getInt("Number")))),
                                this.contextBundle.getString("Title"));
                    }

                    // Order 1 sends the student and symposium entries to openPrimaryItem.
                    addContextMenuEntry(menu, contextBundle, "idStudent",
                            "StudentName", "StudentFavorite", 1);
                    addContextMenuEntry(menu, contextBundle,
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
                                WeekListFragment.getWeekTypeName(this, i));

                    break;
                }
                case 2: {

                    contextBundle = adapter.getStateBundle(lastPosition);

                    if (contextBundle == null)
                        return;

                    menu.setHeaderTitle(new MeetingDates.CalendarDate(contextBundle).getTitle(this));

                    menu.add(0, 11, 0,
                            this.getString(R.string.menu_edit,
                                    this.getString(R.string.title_speaker)
                                            .toLowerCase()));

                    id = contextBundle.getLong("idConductor");
                    if (id != 0L)
                        menu.add(contextBundle.getInt("ConductorFavorite"), (int) -id, 0,
                                contextBundle.getString("ConductorName"));

                    // Attendants are added from the row's comma-joined id list.
                    GroupActivityHelper.addAttendantItems(this, menu, contextBundle.getString("PublisherListIds"));

                    break;
                }
                case 3: {

                    contextBundle = adapter.getStateBundle(lastPosition);

                    if (contextBundle == null)
                        return;

                    menu.setHeaderTitle(new MeetingDates.CalendarDate(contextBundle).getTitle(this));

                    i = contextBundle.getInt("WeekType");

                    // Weeks that MeetingDatabase reports as empty get neither the edit entry nor
                    // attendants.
                    if (!MeetingDatabase.isEmptyWeek(i)) {
                        menu.add(0, 11, 0, this.getString(R.string.menu_edit,
                                this.getString(R.string.group_mate)
                                        .toLowerCase()));
                        GroupActivityHelper.addAttendantItems(this, menu, contextBundle.getString("AttendantListIds"));
                    }

                    // Order 100 places the special-event entry after the others.
                    if (i > 0) {
                        menu.add(2, (int) -contextBundle.getLong("idSpecialEvent"),
                                100,
                                WeekListFragment.getWeekTypeName(this, i));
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
        onLoadFinished(loader, (LayoutState) data);
    }

    /**
     * Runs the action at once. Unlike setPendingActionAndRun, the export status is not checked.
     */
    static void runPendingAction(MainActivity activity, int code) {
        activity.pendingAction = code;
        activity.dispatchPendingAction();
    }

    /**
     * Title of the section bar: the first and last day of the period of this type that holds date.
     * The -10 section (every year) has no bounds and shows its name.
     */
    private String getPeriodTitle(CalendarDate date, int type) {
        if (type == -10)
            return getRoleLabel(date, type);
        // For example, a type-1 date gives the start label and end label of its range joined by "
        // - ".
        MeetingDates.DateRange range = new MeetingDates.DateRange(date, type);
        return MeetingDates.startOf(range).getLabel(this) + " - " + MeetingDates.endOf(range).getLabel(this);
    }

    /**
     * Name of the period type, with the labels of the section options (showScheduleOptions).
     */
    private String getRoleLabel(CalendarDate date, int type) {
        switch (type) {
            case 1:
                return getString(2131755296);
            case 8:
                return getString(2131755295);
            case 2:
                return getString(2131755297);
            case 3:
                return getString(2131755294);
            case 4:
                return getString(2131755299);
            case -10:
                return getString(2131755649);
            default:
                return getString(2131755298);
        }
    }

    /**
     * The backup or export file that the intent hands to the app.
     */
    /**
     * The file that the intent hands over (its data or stream Uri); a content Uri is first copied
     * into the import folder.
     */
    private ExportFileHelper.ExportSession getIntentTarget() {
        // The data Uri wins over EXTRA_STREAM. With neither, null is returned and no import
        // starts.
        Uri uri = getIntent().getData() != null ? getIntent().getData()
                : (Uri) getIntent().getParcelableExtra(Intent.EXTRA_STREAM);
        if (uri == null)
            return null;
        // A file Uri is used in place without copying.
        if ("file".equals(uri.getScheme()))
            return new ExportFileHelper.ImportTarget(new java.io.File(uri.getPath()));
        ExportFileHelper.ImportTarget folder = ExportFileHelper.getImportTarget(this);
        // The copy is named after the Uri's last path segment, or "null" when it has none
        // (String.valueOf).
        java.io.File file = folder.fileFor(String.valueOf(uri.getLastPathSegment()), "");
        try (java.io.InputStream in = getContentResolver().openInputStream(uri)) {
            folder.getFolder().mkdirs();
            // A failed copy is logged, and the target is still returned, whatever was written.
            LocalBDPreference.copy(in, file);
        } catch (Exception e) {
            ErrorLogger.logError(e, this);
        }
        return new ExportFileHelper.ImportTarget(file);
    }

    /**
     * One checked box per congregation task at the end of the dialog's scrolled list, tagged with
     * its Task.
     */
    private List buildTaskCheckBoxes(View view) {
        List boxes = new ArrayList();
        // The dialog view's first child is the LinearLayout of rows, so the boxes are placed after
        // the sections.
        LinearLayout list = (LinearLayout) ((ViewGroup) view).getChildAt(0);
        for (CongregationTasksPreference.Task task : CongregationTasksPreference.getTasks(this, true)) {
            CheckBox box = new CheckBox(this);
            box.setText(task.name);
            box.setTag(task);
            box.setChecked(true);
            list.addView(box);
            boxes.add(box);
        }
        return boxes;
    }

    /**
     * Tells that a filter was chosen for a page the privileges do not show.
     */
    private void showErrorMessage(ScheduleMode.ModeState item) {
        // Id ranges map to the pages as in onCreate. -8 and above, including positive ids, need
        // service; -9 to -11 need archive or territory; -12 to -17 need publicTalk; lower ids need
        // archive. For example, -16 falls to the third test and needs publicTalk.
        int id = item.getId();
        boolean shown = id >= -8 ? accessSettings.service : id >= -11 ? accessSettings.archive || accessSettings.territory
                : id >= -17 ? accessSettings.publicTalk : accessSettings.archive;
        if (!shown)
            ErrorLogger.showToast(this, R.string.msg_page_hidden);
    }

    /**
     * The S-89 entries of the side menu belong to the midweek page: 21 for the lists, 22 for the
     * students view (-3).
     */
    private void setMenuVisibility(int tab) {
        drawerMenu.setEnabled(21, tab == 0 && hallItem.getId() != -3);
        drawerMenu.setEnabled(22, tab == 0 && hallItem.getId() == -3);
    }

    /**
     * Shows in the drawer only the filter sections of this page (midweek and halls for 0, weekend
     * for 1, field service for 2, tasks for 3); checked redraws the drawer at once.
     */
    private void updateCheckedRanges(int tab, boolean checked) {
        // Nothing is done until the loader has delivered a layout.
        if (layoutState == null || navigationDrawer == null)
            return;
        LayoutState s = layoutState;
        // Each triple holds a first position, an exclusive end and the page that shows that range.
        // Page 0 has two ranges. For example, on page 2 only monthStart to monthEnd - 1 stay
        // visible.
        int[][] ranges = {{s.hallCount, s.firstPosition, 0}, {s.hallsHeader, s.fourthCount, 0},
                {s.midweekStart, s.fieldServiceCount, 1}, {s.monthStart, s.monthEnd, 2}, {s.extraStart, s.extraEnd, 3}};
        for (int[] range : ranges)
            for (int position = range[0]; position < range[1]; position++)
                navigationDrawer.setPositionVisible(position, range[2] == tab);
        if (checked)
            navigationDrawer.refresh();
    }

    /**
     * Checks the chosen sort item while its order is ascending, so that choosing it again
     * reverses the order (onSortOptionSelected); the other sort items are unchecked.
     */
    private void selectMenuItem(MenuItem item) {
        // All sort items are unchecked before the chosen one is made checkable and checked to
        // match sortAscending.
        for (int i = 0; i < sortMenuItem.getSubMenu().size(); i++)
            sortMenuItem.getSubMenu().getItem(i).setChecked(false);
        item.setCheckable(true);
        item.setChecked(sortAscending);
        sortMenuId = item.getItemId();
    }

    /**
     * Same as setFieldServiceItem for the midweek mode (saved under "Midweek").
     */
    private boolean selectMidweekSchedule(ScheduleMode.ModeState item) {
        // Sets page 0's midweek view. hallItem and currentItem both take the new mode, which is
        // saved under "Midweek" and sent to the fragment with the current hall mode.
        if (hallItem != null && hallItem.getId() == item.getId())
            return false;
        hallItem = item;
        currentItem = item;
        hallItem.save(getMeetingPreferences(), "Midweek");
        adapter.setFirstAndSecondLists(hallItem, weekendItem);
        return true;
    }

    /**
     * Same as setFieldServiceItem for the weekend mode (saved under "Weekend").
     */
    private boolean selectWeekendSchedule(ScheduleMode.ModeState item) {
        // Sets page 1's mode. It is saved under "Weekend" and sent to the page-1 fragment.
        if (dateList != null && dateList.getId() == item.getId())
            return false;
        dateList = item;
        dateList.save(getMeetingPreferences(), "Weekend");
        adapter.setThirdList(dateList);
        return true;
    }

    /**
     * A week of the midweek page opens on its month (and its week screen) when "WeekView" is set,
     * on its week otherwise. The general settings screen sets it.
     */
    private boolean useWeekView() {
        return PreferenceManager.getDefaultSharedPreferences(this).getBoolean("WeekView", false);
    }

    /**
     * The students (-3) and assignments (-4) views list the parts of each hall.
     */
    private boolean isHallMode() {
        // Returns true for every view except the -2 list, meaning -3 and -4 and any other id.
        return hallItem.getId() != -2;
    }

    private boolean isMidweekView() {
        return hallItem.getId() == -2;
    }

    private boolean isStudentsView() {
        return hallItem.getId() == -3;
    }

    /**
     * The task week is written through the tables of MeetingDbAdapter.
     */
    private long ensureTaskRecord(ScheduleDatabase db, long id, CalendarDate date) {
        // Opens a separate MeetingDbAdapter, because ensureScheduleId writes through that class,
        // and closes it even when the insert throws.
        MeetingDbAdapter tasks = new MeetingDbAdapter(this, false);
        try {
            tasks.open();
            return ensureScheduleId(tasks, id, date);
        } finally {
            tasks.close();
        }
    }

    /**
     * The first person of the picker list that is not excluded (a random one when random is set),
     * or -1 when there is none. The cursor is closed.
     */
    private long pickPerson(Cursor c, boolean random, long... excluded) {
        // c may be null, and a non-null cursor is closed here in every case. With random set, the
        // pick is uniform among the remaining ids; for example, with 4 left, nextInt(4) chooses
        // one.
        List<Long> ids = new ArrayList<>();
        try {
            while (c != null && c.moveToNext()) {
                long id = c.getLong(c.getColumnIndex("_id"));
                if (notInArray(id, excluded))
                    ids.add(id);
            }
        } finally {
            if (c != null)
                c.close();
        }
        if (ids.isEmpty())
            return -1L;
        return ids.get(random ? new java.util.Random().nextInt(ids.size()) : 0);
    }

    /** The picker list's order; with lastFirst the least recently assigned come first, those never assigned before them. */
    private String pickerOrder(MeetingListFragment.ListMode mode, boolean lastFirst) {
        return (lastFirst ? "TimeLast IS NULL DESC, " : "") + MeetingListFragment.buildQuery(this, 8, true, -2000, false, mode, lastFirst);
    }

    /**
     * Brothers for a midweek role in the never-or-least-recently-assigned order. The first one not
     * excluded is taken, with no randomness.
     */
    private long queryMidweekAssignmentId(ScheduleDatabase db, CalendarDate date, long meetingId, int role, long... excluded) {
        Bundle args = MidweekAssignmentDetailSave.buildOptionBundle(date, role, meetingId);
        return pickPerson(db.queryBrothers(null, pickerOrder(MeetingListFragment.ListMode.Brothers, true), -2L, -2000, false, args), false, excluded);
    }

    /**
     * The same for weekend roles; studentId, the speaker, also goes into the selection arguments.
     */
    private long queryWeekendAssignmentId(ScheduleDatabase db, CalendarDate date, long id, long studentId, int role, long... excluded) {
        Bundle args = WeekendAssignmentDetailSave.getSelectionArgs(date, role, id, studentId);
        return pickPerson(db.queryBrothers(null, pickerOrder(MeetingListFragment.ListMode.Brothers, true), -2L, -2000, false, args), false, excluded);
    }

    /**
     * Students for one part kind, with nobody excluded; the first of the list is taken.
     */
    private long queryStudentAssignmentId(ScheduleDatabase db, CalendarDate date, long id, int assignment) {
        Bundle args = AssignmentDetailSave.buildArgs(date, id, assignment, true);
        return pickPerson(db.queryStudents(null, pickerOrder(MeetingListFragment.ListMode.Students, true), -2L, -2000, false, args), false);
    }

    /**
     * A random service group from getServiceGroups that is not in excluded.
     */
    private long queryTaskId(ScheduleDatabase db, Bundle args, long[] excluded) {
        return pickPerson(db.getServiceGroups(), true, excluded);
    }

    /**
     * A random brother, unlike the midweek and weekend picks, which take the first of the list.
     */
    private long queryBrotherId(ScheduleDatabase db, Bundle args, long[] excluded) {
        return pickPerson(db.queryBrothers(null, pickerOrder(MeetingListFragment.ListMode.Brothers, true), -2L, -2000, false, args), true, excluded);
    }

    /**
     * A publisher for one free place of a shift; those already in the shifts are left out.
     */
    private long queryMatchingAssignmentId(ScheduleDatabase db, long location, CalendarDate date, long slotId, String start,
            String end, List slots, List conflicts, int open) {
        // Everyone already listed in any shift of the arrangement is excluded, so this step gives
        // a publisher at most one shift per arrangement. Ids are parsed from the comma lists after
        // trimming spaces.
        Bundle args = ServiceAssignmentDetailSave.buildSlotArgs(location, date, slotId, start, end, slots);
        List<Long> taken = new ArrayList<>();
        for (Object slot : slots)
            if (((ServiceAssignmentDetailSave.TimeSlot) slot).publishers != null && ((ServiceAssignmentDetailSave.TimeSlot) slot).publishers.hasIds())
                for (String id : ((ServiceAssignmentDetailSave.TimeSlot) slot).publishers.ids.split(","))
                    taken.add(Long.parseLong(id.trim()));
        return pickPerson(db.queryPublishers(null, pickerOrder(MeetingListFragment.ListMode.Publishers, false), -2L, -2000, false, args), false,
                CommonUtils.toLongArray(taken));
    }

    private long findConductorId(ScheduleDatabase db, CalendarDate date, long slotId, long conductorId, String start,
            ServiceAssignmentDetailSave.AssignmentState state) {
        Bundle args = ServiceAssignmentDetailSave.buildSaveArgs(date, slotId, conductorId, start, state);
        // The first publisher of the list for a conductor slot; nobody is excluded.
        return pickPerson(db.queryPublishers(null, pickerOrder(MeetingListFragment.ListMode.Publishers, true), -2L, -2000, false, args), false);
    }

    /**
     * The weekend step of the clear family: the chosen columns of every weekend from date on.
     */
    private void clearWeekendFields(ScheduleDatabase db, CalendarDate date, boolean clearChairman, boolean clearReader,
            boolean clearPrayers) {
        Cursor c = null;
        try {
            ContentValues values = new ContentValues();
            if (clearChairman)
                values.putNull("idChairman");
            if (clearReader)
                values.putNull("idReader");
            if (clearPrayers)
                values.putNull("idPrayerC");
            c = db.getWeekendMeetings(date, 1, true, false);
            while (c != null && c.moveToNext())
                if (c.getLong(c.getColumnIndex("_id")) > 0)
                    db.updateWeekend(c.getLong(c.getColumnIndex("_id")), values);
        } catch (Exception e) {
            ErrorLogger.logError(e, this);
        } finally {
            if (c != null)
                c.close();
        }
    }

    /**
     * A part without student and without special event is offered for deletion.
     */
    private void confirmDelete(final Bundle args) {
        // The part is deleted by its _id only after OK. Errors are logged, and the list refreshes
        // in finally either way.
        new AlertDialog.Builder(this).setIcon(CommonUtils.getAlertIcon(this))
                .setTitle(new CalendarDate(args).getDisplayText(this))
                .setMessage(R.string.msg_delete_assignment)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ScheduleDatabase db = new ScheduleDatabase(MainActivity.this, false);
                        try {
                            db.open();
                            db.db.delete("assignments", "_id = ?", new String[] {String.valueOf(args.getLong("_id"))});
                        } catch (Exception e) {
                            ErrorLogger.logError(e, MainActivity.this);
                        } finally {
                            db.close();
                            refreshList();
                        }
                    }
                })
                .setNegativeButton(android.R.string.cancel, null).show();
    }

    /**
     * A new special event on the week of the row.
     */
    private void createSpecialEvent(Bundle row) {
        Bundle args = new Bundle();
        // Only the row's date is copied, so the editor opens a new event on that week with request
        // 510.
        new CalendarDate(row).saveTo(args);
        GroupActivityHelper.openSpecialEventEditor(this, args, ACTIVITY_WEEKEND_SCHEDULE);
    }

    /** True while the options dialog was opened to clear assignments (context item 13). */
    private boolean clearing;

    /**
     * Context item 13 of the students view: the options dialog, whose OK clears the checked rows.
     */
    private void showClearDialog() {
        // Sets the flag before opening the shared dialog; onOptionsAccepted reads it when OK is
        // pressed.
        clearing = true;
        showOptionsDialog();
    }

    /**
     * Add on the weekend page (menu, or the FAB of the -11 view): a new assignment on the weekend
     * meeting day of the current period's first week, as the page's rows have it. In -11 it is an
     * outgoing one: a non-zero idCongregation opens the editor's congregation mode, and -1 presets
     * no congregation.
     */
    private void addWeekendMeeting() {
        Bundle args = new Bundle();
        CalendarDate day = getCurrentOption().copy();
        day.moveToWeekStart();
        CalendarDate sunday = day.copy();
        sunday.addDays(6);
        ScheduleDatabase db = new ScheduleDatabase(this, true);
        try {
            db.open();
            // For example, ordinal 0 gives 6 days after the week start, and ordinal 1 gives 0.
            day.addDays((db.getWeekday(sunday).ordinal() + 6) % 7);
        } finally {
            db.close();
        }
        day.saveTo(args);
        // Only the -11 view sets idCongregation, to -1.
        if (dateList.getId() == -11)
            args.putLong("idCongregation", -1L);
        GroupActivityHelper.openWeekendEditor(this, args, ACTIVITY_WEEKEND_SCHEDULE);
    }

    /**
     * The FAB of the field service page: a new meeting for field service in the current period.
     */
    private void addFieldServiceMeeting() {
        Bundle args = new Bundle();
        // Only the current period's date goes into the bundle; the editor starts empty for that
        // date.
        getCurrentOption().saveTo(args);
        openFieldServiceMeeting(args);
    }

    /**
     * The arrangement editor of a field service row; its result (535) reloads that page.
     */
    private void openFieldServiceMeeting(Bundle row) {
        GroupActivityHelper.launchArrangementEditor(this, row, ACTIVITY_WEEKEND_ARRANGEMENTS);
    }

    /**
     * The task editor of a week of the tasks page.
     */
    private void openTaskAssignment(Bundle row) {
        // Request 510: an OK result refreshes the pages and the drawer.
        startActivityForResult(new Intent(this, TaskAssignmentDetailSave.class).putExtras(row), ACTIVITY_WEEKEND_SCHEDULE);
    }

    /**
     * The week screen of the parts of that week.
     */
    private void openWeekAssignments(CalendarDate week) {
        // Request 515: an OK result reloads page 0 and the drawer.
        Intent intent = new Intent(this, ScheduleActivity.class);
        week.putExtras(intent);
        startActivityForResult(intent, ACTIVITY_MIDWEEK_SCHEDULE);
    }

    /**
     * Drawer entry -21, listed only when help is available.
     */
    private void showStudentProgress() {
        CommonUtils.openHelp(this);
    }

    /**
     * Drawer entry -23: the reminders of the assignments.
     */
    private void showMeetingAttendance() {
        showNotificationDialog();
    }

    private void onMenuAdd() {
        handleFabAction();
    }

    private void onMenuEdit() {
        // Cleared, so that OK in the shared dialog fills assignments instead of clearing them.
        clearing = false;
        showOptionsDialog();
    }

    private void onMenuPrint() {
        adapter.printThirdFragment(ExportFileHelper.ExportCallback.Export);
    }

    private void onMenuExportSettings() {
        showExportOptionsDialog(ExportFileHelper.ExportCallback.Export);
    }

    /** The share entry: the people list where each checked student is sent their parts of the period shown. */
    private void onMenuShare() {
        openStudentPicker();
    }

    private void openPreferences() {
        CommonUtils.openPreference(this, null);
    }

    /**
     * Holds two groups of fields. active, previousDate, previousOption, selectedWeek and
     * midweekPosition are written by switchPageWithState only as the source of the other group.
     * lastChanged, lastDate, option, hall and midweek are what the back key and the saved state
     * use.
     */
    private class LoaderHelper {
        public boolean lastChanged = false;
        public CalendarDate lastDate;
        public int option;
        public int hall;
        public int midweek;
        public boolean active;
        public CalendarDate previousDate;
        public int previousOption;
        public int selectedWeek;
        public int midweekPosition;

        public void restoreState(Bundle savedInstanceState) {
            lastChanged = savedInstanceState.getBoolean("lastChanged", false);
            // A missing "Option" defaults to 6, the type at section position 0.
            option = savedInstanceState.getInt("Option", 6);
            lastDate = new CalendarDate(savedInstanceState, "lastDate");
            hall = savedInstanceState.getInt("Hall");
            midweek = savedInstanceState.getInt("Midweek");
        }

        public void saveState(Bundle outState) {
            outState.putBoolean("lastChanged", lastChanged);
            if (lastDate != null)
                lastDate.saveToBundle(outState, "lastDate");
            outState.putInt("Option", option);
            outState.putInt("Hall", hall);
            outState.putInt("Midweek", midweek);
        }

        /**
         * Copies the saved lastDate back into the given date, so lastDate must be non-null here.
         * hall and midweek go to -1 before the current option is reselected and applied.
         */
        public void resetAndSelect(SectionList adapter, CalendarDate toDate) {
            lastChanged = false;
            toDate.year = lastDate.year;
            toDate.month = lastDate.month;
            toDate.day = lastDate.day;
            hall = -1;
            midweek = -1;
            // applySelection here is the outer activity's method, called with true so that every
            // page reloads with its adapters.
            adapter.selectId(option);
            applySelection(option, true);
        }
    }


    /**
     * Builds the drawer on the loader's background thread. It adds headers and fixed filter
     * entries for each page, hall entries for the local hall count, the people sections and
     * service groups from the database, and the action entries. Positions are recorded as the list
     * grows, so each start is the header's position and each end is the size after the section's
     * separator.
     */
    public static final class ContactsLoader extends DataLoader {

        private Activity activity;
        private GroupActivityHelper.PrivilegeFlags options;

        public ContactsLoader(Activity activity, GroupActivityHelper.PrivilegeFlags options) {
            super(activity);
            this.activity = activity;
            this.options = options;
        }

        @Override
        public LayoutState loadInBackground() {
            LayoutState s = new LayoutState();

            s.entries = new ArrayList<>();

            // Defaults for the people sections that may stay empty: starts at 0 and ends at -1.
            s.approvedStart = 0;
            s.approvedEnd = -1;

            s.groupStart = 0;
            s.fourthId = -1;

            s.chairmanStart = 0;
            s.chairmanEnd = -1;

            s.participantStart = 0;
            s.fourthFlag = -1;

            ScheduleDatabase dbHelper = new ScheduleDatabase(activity, true);

            try {
                dbHelper.open();

                s.entries.add(new ScheduleMode.ModeState(activity.getString(2131755605), true));
                // The position of entry -20, which becomes selectedPosition and is selected again
                // after each load.
                s.drawerPosition = s.entries.size();
                s.entries.add(new ScheduleMode.ModeState(-20, activity.getString(2131755168),
                        activity.getResources().getDrawable(2131230849)));
                s.midweekStart = s.entries.size();
                s.entries.add(new ScheduleMode.ModeState(activity.getString(2131755594)));

                // -9 is listed only with midweekAccess; ensureThirdTab then falls back to -10.
                if (options.midweekAccess)
                    s.entries.add(new ScheduleMode.ModeState(-9,
                            activity.getString(2131755789),
                            activity.getString(2131755793),
                            2131230949));

                s.entries.add(new ScheduleMode.ModeState(-10,
                        activity.getString(2131755775),
                        activity.getString(2131755631),
                        2131230953));
                s.entries.add(new ScheduleMode.ModeState(-11,
                        activity.getString(2131755574),
                        activity.getString(2131755442),
                        2131230952));
                s.entries.add(new ScheduleMode.ModeState());

                // Both fields mark the end of page 1's section, one past its separator.
                s.fieldServiceCount = s.entries.size();
                s.hallCount = s.entries.size();

                // The -2 to -4 views of page 0 are listed only with groupAccess.
                if (options.groupAccess) {
                    s.entries.add(new ScheduleMode.ModeState(activity.getString(2131755485)));
                    s.entries.add(new ScheduleMode.ModeState(-2,
                            activity.getString(2131755789),
                            activity.getString(2131755793),
                            2131230949));
                    s.entries.add(new ScheduleMode.ModeState(-3,
                            activity.getString(2131755442),
                            activity.getString(2131755608),
                            2131230919));
                    s.entries.add(new ScheduleMode.ModeState(-4,
                            activity.getString(2131755442),
                            activity.getString(2131755580),
                            2131230961));
                }

                s.entries.add(new ScheduleMode.ModeState());
                s.firstPosition = s.entries.size();

                s.monthStart = s.entries.size();
                s.entries.add(new ScheduleMode.ModeState(activity.getString(2131755474)));
                s.entries.add(new ScheduleMode.ModeState(-15,
                        activity.getString(2131755789),
                        activity.getString(2131755793),
                        2131230949));
                s.entries.add(new ScheduleMode.ModeState(-16,
                        activity.getString(2131755475),
                        activity.getString(2131755476),
                        2131230922));
                s.entries.add(new ScheduleMode.ModeState(-17,
                        activity.getString(2131755496),
                        activity.getString(2131755442),
                        2131230920));
                s.entries.add(new ScheduleMode.ModeState());
                s.monthEnd = s.entries.size();

                s.extraStart = s.entries.size();
                s.entries.add(new ScheduleMode.ModeState(activity.getString(2131755585)));
                s.entries.add(new ScheduleMode.ModeState(-18,
                        activity.getString(2131755789),
                        activity.getString(2131755793),
                        2131230949));
                s.entries.add(new ScheduleMode.ModeState());
                s.extraEnd = s.entries.size();

                int localHalls = LocalCongregationPreference.getHalls(activity);
                s.hallsHeader = s.entries.size();
                s.entries.add(new ScheduleMode.ModeState(activity.getString(2131755684)));

                // With no local halls only -5 is listed, and it is the first hall. With one or two
                // halls, -5 comes first and the first hall is -6, so hall 0 in HallClickHandler
                // selects -6.
                if (localHalls == 0) {
                    s.hallOffset = s.entries.size();
                    s.entries.add(new ScheduleMode.ModeState(-5,
                            activity.getString(2131755678),
                            2131230970));
                } else {
                    s.entries.add(new ScheduleMode.ModeState(-5,
                            activity.getString(2131755683),
                            2131230949));
                    s.hallOffset = s.entries.size();
                    s.entries.add(new ScheduleMode.ModeState(-6,
                            activity.getString(2131755678),
                            2131230970));
                    s.entries.add(new ScheduleMode.ModeState(-7,
                            activity.getString(2131755679),
                            2131230948));

                    if (localHalls == 2)
                        s.entries.add(new ScheduleMode.ModeState(-8,
                                activity.getString(2131755681),
                                2131230948));
                }

                s.entries.add(new ScheduleMode.ModeState());

                s.fourthCount = s.entries.size();

                fillSections(s, dbHelper);
                // The person sections end where the service groups begin; positive ids past them are groups.
                s.personsEnd = s.entries.size();
                if (options.groupAccess)
                    fillGroups(s, dbHelper);

                if (CommonUtils.isHelpAvailable(activity))
                    s.entries.add(new ScheduleMode.ModeState(-21,
                            activity.getString(2131755128),
                            2131230879));
                s.entries.add(new ScheduleMode.ModeState(-23,
                        activity.getString(2131755768),
                        2131230910));
                s.entries.add(new ScheduleMode.ModeState(-22,
                        activity.getString(2131755266),
                        2131230874));
            } catch (Exception e) {
                ErrorLogger.handleException(e, activity);
            } finally {
                dbHelper.close();
            }
            // items and entries are the same list object.
            s.items = s.entries;
            s.selectedPosition = s.drawerPosition;
            s.hallHeader = s.hallsHeader;
            s.firstHall = s.hallOffset;
            s.hallsEnd = s.fourthCount;
            // personsStart is the first people section's start, or 0 when that section is empty.
            // In that case every position before personsEnd counts as a person.
            s.personsStart = s.groupStart;

            return s;
        }

        /** The service groups: a header, one entry a group (its id and name) and a separator. */
        private void fillGroups(LayoutState s, ScheduleDatabase dbHelper) {
            // The section is added only when the cursor has rows. Ids are read from column 0 and
            // names from column 1.
            Cursor cursor = dbHelper.getGroups();

            try {
                if (cursor.moveToFirst()) {
                    s.groupsStart = s.entries.size();
                    s.entries.add(new ScheduleMode.ModeState(activity.getString(2131755885)));
                    do {
                        s.entries.add(new ScheduleMode.ModeState((int) cursor.getLong(0), cursor.getString(1), 2131230874));
                    } while (cursor.moveToNext());
                    s.entries.add(new ScheduleMode.ModeState());
                    s.groupsEnd = s.entries.size();
                }
            } finally {
                cursor.close();
            }
        }

        /**
         * A person can appear in up to four sections. Local people (no idCongregation) go to the
         * first one. The approved section takes people from another congregation plus local ones
         * with Approved 1. Local people with Status of at least 1 go to the chairman section, and
         * those with Participants set go to the participants section. The first section that lists
         * a person gets the original entry and later ones get a clone, so no entry object appears
         * twice.
         */
        private void fillSections(LayoutState s, ScheduleDatabase dbHelper) {
            Cursor cursor = null;

            try {
                cursor = dbHelper.getPersonsCursor();

                if (cursor != null && cursor.moveToFirst()) {
                    List gp = new ArrayList<>();
                    List app = new ArrayList<>();
                    List chair = new ArrayList<>();
                    List part = new ArrayList<>();

                    int idIdx = cursor.getColumnIndex("_id");
                    int fnIdx = cursor.getColumnIndex("FullName");
                    int uriIdx = cursor.getColumnIndex("thumbnailUri");
                    int appIdx = cursor.getColumnIndex("Approved");
                    int gpIdx = cursor.getColumnIndex("idCongregation");
                    int chairIdx = cursor.getColumnIndex("Status");
                    int partIdx = cursor.getColumnIndex("Participants");
                    // -1: not checked yet, 0: denied, 1: granted
                    int hasContactsPermission = -1;

                    do {
                        ScheduleMode.ModeState member = new ScheduleMode.ModeState((int) cursor.getLong(idIdx),
                                cursor.getString(fnIdx),
                                2131230914);

                        if (!cursor.isNull(uriIdx)) {
                            // The permission is checked once and only when a photo exists; the
                            // answer is kept for the later rows.
                            if (hasContactsPermission == -1)
                                hasContactsPermission = CommonUtils.hasPermission(activity,
                                        "android.permission.READ_CONTACTS") ? 1 : 0;

                            if (hasContactsPermission == 1)
                                member.setImage(ButtonContact.loadPhoto(activity,
                                        Uri.parse(cursor.getString(uriIdx))));
                        }

                        boolean inCongregation = cursor.isNull(gpIdx);
                        boolean appr = !cursor.isNull(gpIdx) || cursor.getInt(appIdx) == 1;
                        boolean p = cursor.isNull(gpIdx) && cursor.getInt(chairIdx) >= 1;
                        boolean par = cursor.isNull(gpIdx) && !cursor.isNull(partIdx);

                        if (inCongregation) gp.add(member);

                        if (appr) {
                            if (inCongregation) app.add(member.clone());
                            else app.add(member);
                        }

                        if (p) chair.add(member.clone());
                        if (par) part.add(member.clone());
                    } while (cursor.moveToNext());

                    if (!gp.isEmpty()) {
                        s.groupStart = s.entries.size();
                        s.entries.add(new ScheduleMode.ModeState(activity.getString(2131755628)));
                        s.entries.addAll(gp);
                        s.entries.add(new ScheduleMode.ModeState());
                        s.fourthId = s.entries.size();
                    }

                    if (!app.isEmpty()) {
                        s.approvedStart = s.entries.size();
                        s.entries.add(new ScheduleMode.ModeState(activity.getString(2131755575)));
                        s.entries.addAll(app);
                        s.entries.add(new ScheduleMode.ModeState());
                        s.approvedEnd = s.entries.size();
                    }

                    if (!chair.isEmpty()) {
                        s.chairmanStart = s.entries.size();
                        s.entries.add(new ScheduleMode.ModeState(activity.getString(2131755883)));
                        s.entries.addAll(chair);
                        s.entries.add(new ScheduleMode.ModeState());
                        s.chairmanEnd = s.entries.size();
                    }

                    if (!part.isEmpty()) {
                        s.participantStart = s.entries.size();
                        s.entries.add(new ScheduleMode.ModeState(activity.getString(2131755753)));
                        s.entries.addAll(part);
                        s.entries.add(new ScheduleMode.ModeState());
                        s.fourthFlag = s.entries.size();
                    }

                    // A denied permission is requested once after the loop with request 21. When
                    // it is granted, the drawer reloads.
                    if (hasContactsPermission == 0)
                        CommonUtils.requestPermission(activity, 21, "android.permission.READ_CONTACTS");
                }
            } catch (Exception e) {
                ErrorLogger.handleException(e, activity);
            } finally {
                if (cursor != null)
                    cursor.close();
            }
        }
    }

    /**
     * Owns the four page fragments and the state every new fragment starts with: the type in hall,
     * the date, the sort in midweek, and the modes. A call aimed at a fragment that does not exist
     * yet sets its pending flag, and restoreFragment reloads the fragment when it is attached and
     * its view is ready.
     */
    public static class SchedulePagerAdapter extends FragmentTabsAdapter {
        /**
         * Set from the section bar's type, its date and the sort order, in onCreate and by the set
         * methods below.
         */
        public int hall;
        public CalendarDate date;
        public boolean midweek;
        public int selectedId;
        public CalendarDate selectedDate;
        public boolean sortAscending;
        private final SparseArray<String> titles = new SparseArray<>();
        private ScheduleFragment secondFragment = null;
        private MeetingPartsFragment firstFragment = null;
        private WeekendFragment thirdFragment = null;
        private ReportFragment fourthFragment = null;
        private boolean initialFlag = true;
        // Refreshes requested before a fragment exists are remembered and run once it is attached
        private boolean firstRefreshPending = false;
        private boolean secondRefreshPending = false;
        private boolean thirdRefreshPending = false;
        private boolean fourthRefreshPending = false;
        private ScheduleMode.ModeState hallItem;
        private ScheduleMode.ModeState bottomItem;
        private ScheduleMode.ModeState thirdList;
        private ScheduleMode.ModeState mode;
        private ScheduleMode.ModeState dateList;

        public SchedulePagerAdapter(AppCompatActivity activity,
                                    ViewPager pager,
                                    ScheduleMode.ModeState hallItem,
                                    ScheduleMode.ModeState bottomItem,
                                    ScheduleMode.ModeState thirdList,
                                    ScheduleMode.ModeState mode,
                                    ScheduleMode.ModeState dateList) {
            super(activity, pager);

            this.hallItem = hallItem;
            this.bottomItem = bottomItem;
            this.thirdList = thirdList;
            this.mode = mode;
            this.dateList = dateList;
        }

        static void setInitial(SchedulePagerAdapter adapter, boolean initial) {
            adapter.initialFlag = initial;
        }

        static void refreshSecond(SchedulePagerAdapter adapter, boolean includingAdapters) {
            adapter.refreshSecondFragment(includingAdapters);
        }

        private void refreshSecondFragment(boolean includingAdapters) {
            if (secondFragment != null) {
                secondFragment.reloadData();

                if (includingAdapters)
                    secondFragment.reloadAdapter();
            }
            else
                secondRefreshPending = true;
        }

        @Override
        public Fragment getFragment(int position) {
            // Each new fragment starts from the adapter's current modes, type, date and sort. Page
            // 2 also gets the grouping flag.
            switch (position) {
                case 0:
                    firstFragment = new MeetingPartsFragment();
                    firstFragment.initialize(hallItem, bottomItem,
                            hall, date, midweek);
                    return firstFragment;
                case 1:
                    secondFragment = new ScheduleFragment();
                    secondFragment.applyFilter(thirdList, hall,
                            date, midweek);
                    return secondFragment;
                case 2:
                    thirdFragment = new WeekendFragment();
                    thirdFragment.initialize(mode,
                            hall, date, midweek,
                            initialFlag);
                    return thirdFragment;
                case 3:
                    fourthFragment = new ReportFragment();
                    fourthFragment.initialize(dateList,
                            hall, date, midweek);
                    return fourthFragment;
                default:
                    return new Fragment();
            }
        }

        @Override
        public void restoreFragment(Fragment fragment, int position) {
            switch (position) {
                case 0:
                    firstFragment = (MeetingPartsFragment) fragment;
                    firstFragment.initialize(hallItem, bottomItem,
                            hall, date, midweek);
                    if (firstRefreshPending) {
                        if (firstFragment.isViewReady())
                            firstFragment.reloadAll();

                        firstRefreshPending = false;
                    }
                    break;
                case 1:
                    secondFragment = (ScheduleFragment) fragment;
                    secondFragment.applyFilter(thirdList, hall,
                            date, midweek);
                    if (secondRefreshPending) {
                        if (secondFragment.isViewReady())
                            secondFragment.reloadAll();

                        secondRefreshPending = false;
                    }
                    break;
                case 2:
                    thirdFragment = (WeekendFragment) fragment;
                    thirdFragment.initialize(mode,
                            hall, date, midweek,
                            initialFlag);
                    if (thirdRefreshPending) {
                        if (thirdFragment.isViewReady())
                            thirdFragment.reloadAll();

                        thirdRefreshPending = false;
                    }
                    break;
                case 3:
                    fourthFragment = (ReportFragment) fragment;
                    fourthFragment.initialize(dateList,
                            hall, date, midweek);
                    if (fourthRefreshPending) {
                        if (fourthFragment.isViewReady())
                            fourthFragment.reloadAll();

                        fourthRefreshPending = false;
                    }
                    break;
            }
        }

        public void applyToCurrentFragment(ExportFileHelper.ExportCallback callback) {
            // Export and import go to the fragment of the current page. Nothing happens when that
            // fragment does not exist.
            switch (getCurrentPage()) {
                case 0:
                    if (firstFragment != null)
                        firstFragment.startExport(callback);
                    break;
                case 1:
                    if (secondFragment != null)
                        secondFragment.startExport(callback);
                    break;
                case 2:
                    if (thirdFragment != null)
                        thirdFragment.startExport(callback);
                    break;
                case 3:
                    if (fourthFragment != null)
                        fourthFragment.startExport(callback);
                    break;
            }
        }

        public void shareSchedule(ExportFileHelper.ExportCallback callback) {
            MeetingPartsFragment.shareSchedule(callback, activity,
                    date, hall);
        }

        public void printSchedule(ExportFileHelper.ExportCallback callback) {
            MeetingPartsFragment.printSchedule(callback, activity,
                    hallItem, bottomItem, date,
                    hall, midweek);
        }

        public void updateCurrentFragment(ExportFileHelper.ExportCallback callback) {
            switch (getCurrentPage()) {
                case 0:
                    if (firstFragment != null)
                        firstFragment.startImport(callback);
                    break;
                case 1:
                    if (secondFragment != null)
                        secondFragment.startImport(callback);
                    break;
                case 2:
                    if (thirdFragment != null)
                        thirdFragment.startImport(callback);
                    break;
                case 3:
                    if (fourthFragment != null)
                        fourthFragment.startImport(callback);
                    break;
            }
        }

        public void sendToThirdFragment(ExportFileHelper.ExportCallback callback) {
            if (thirdFragment != null)
                thirdFragment.sendSchedule(callback, activity);
        }

        public void printThirdFragment(ExportFileHelper.ExportCallback callback) {
            if (thirdFragment != null)
                thirdFragment.printSchedule(callback, activity);
        }

        /**
         * Converts page 0's schedule at once when the "convertPDF" preference is set. Otherwise a
         * message view that can set that preference is shown first: OK converts, and the neutral
         * button opens an outside app by its package name.
         */
        public void showConvertDialog(ExportFileHelper.ExportCallback callback) {
            SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(activity);

            if (sharedPrefs.getBoolean("convertPDF", false))
                MeetingPartsFragment.convertSchedule(callback, activity, date, hall);
            else {
                FragmentActivity context = activity;
                View view = CommonUtils.createMessageView(context,
                        StringUtils.join(StringUtils.joinResources(context, 2131755855, 2131755856, 2131755857),
                                activity.getString(2131755179)),
                        sharedPrefs, "convertPDF");
                new AlertDialog.Builder(activity)
                        .setTitle(2131755523)
                        .setIcon(CommonUtils.getDialogIcon(activity))
                        .setView(view)
                        .setCancelable(false)
                        .setPositiveButton(android.R.string.ok,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        MeetingPartsFragment.convertSchedule(callback, activity,
                                                date, hall);
                                    }
                                })
                        .setNegativeButton(android.R.string.cancel, null)
                        .setNeutralButton("Microsoft Excel",
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        CommonUtils.openApp(activity, "com.microsoft.office.excel");
                                    }
                                })
                        .show();
            }
        }

        /**
         * Unlike updateHallAndDate, a fragment not yet created gets a pending reload here.
         */
        public void setHallAndDate(int hall, CalendarDate date) {
            this.hall = hall;
            this.date = date;

            if (firstFragment != null)
                firstFragment.changeOption(hall, date);
            else
                firstRefreshPending = true;

            if (secondFragment != null)
                secondFragment.changeOption(hall, date);
            else
                secondRefreshPending = true;

            if (thirdFragment != null)
                thirdFragment.changeOption(hall, date);
            else
                thirdRefreshPending = true;

            if (fourthFragment != null)
                fourthFragment.changeOption(hall, date);
            else
                fourthRefreshPending = true;
        }

        public void refreshAll(boolean includingAdapters) {
            refreshFirstFragment(includingAdapters);
            refreshSecondFragment(includingAdapters);
            refreshThirdFragment(includingAdapters);
            refreshFourthFragment(includingAdapters);
        }

        public void refreshFourthFragmentOnly() {
            refreshFourthFragment(false);
        }

        public void refreshFourthFragment(boolean includingAdapters) {
            if (fourthFragment != null) {
                fourthFragment.reloadData();

                if (includingAdapters)
                    fourthFragment.reloadAdapter();
            }
            else
                fourthRefreshPending = true;
        }

        public void refreshThirdFragmentOnly() {
            refreshThirdFragment(false);
        }

        public void refreshThirdFragment(boolean includingAdapters) {
            if (thirdFragment != null) {
                thirdFragment.reloadData();

                if (includingAdapters)
                    thirdFragment.reloadAdapter();
            }
            else
                thirdRefreshPending = true;
        }

        /**
         * The flag is stored for fragments created later and set on the existing page-2 fragment,
         * which then reloads with its adapters.
         */
        public void setInitialAndRefresh(boolean initial) {
            initialFlag = initial;

            if (thirdFragment != null) {
                thirdFragment.initial = initial;
            }

            refreshThirdFragment(true);
        }

        public void refreshFirstFragmentOnly() {
            refreshFirstFragment(false);
        }

        public void refreshFirstFragment(boolean includingAdapters) {
            if (firstFragment != null) {
                firstFragment.reloadData();

                if (includingAdapters)
                    firstFragment.reloadAdapter();
            }
            else
                firstRefreshPending = true;
        }

        /**
         * The sort order becomes every fragment's showAll, and all pages reload without their
         * adapters.
         */
        public void setMidweekAndRefresh(boolean midweek) {
            this.midweek = midweek;

            if (secondFragment != null) {
                secondFragment.showAll = midweek;
            }

            if (firstFragment != null) {
                firstFragment.showAll = midweek;
            }

            if (thirdFragment != null) {
                thirdFragment.showAll = midweek;
            }

            if (fourthFragment != null) {
                fourthFragment.showAll = midweek;
            }

            refreshAll(false);
        }

        public void refreshSecondFragmentOnly() {
            refreshSecondFragment(false);
        }

        /**
         * The row bundle at a list position of the current page. It is null when that page's
         * fragment does not exist.
         */
        public Bundle getStateBundle(int viewId) {
            switch (getCurrentPage()) {
                case 0:
                    if (firstFragment != null)
                        return firstFragment.getItemBundle(viewId);
                    break;
                case 1:
                    if (secondFragment != null)
                        return secondFragment.getItemBundle(viewId);
                    break;
                case 2:
                    if (thirdFragment != null)
                        return thirdFragment.getItemBundle(viewId);
                    break;
                case 3:
                    if (fourthFragment != null)
                        return fourthFragment.getItemBundle(viewId);
                    break;
            }

            return null;
        }

        public Bundle getStateBundleForView(View clickedView) {
            return getStateBundle(getPositionForView(clickedView));
        }

        /**
         * -1 when the current page's fragment does not exist.
         */
        public int getPositionForView(View clickedView) {
            switch (getCurrentPage()) {
                case 0:
                    if (firstFragment != null)
                        return firstFragment.getItemPosition(clickedView);
                    break;
                case 1:
                    if (secondFragment != null)
                        return secondFragment.getItemPosition(clickedView);
                    break;
                case 2:
                    if (thirdFragment != null)
                        return thirdFragment.getItemPosition(clickedView);
                    break;
                case 3:
                    if (fourthFragment != null)
                        return fourthFragment.getItemPosition(clickedView);
                    break;
            }

            return -1;
        }

        /**
         * The names are offset from the pages: setFifthList feeds page 3, setFourthList page 2,
         * setThirdList page 1 and setFirstAndSecondLists page 0.
         */
        public void setFifthList(ScheduleMode.ModeState fifthList) {
            this.dateList = fifthList;

            if (fourthFragment != null)
                fourthFragment.setMode(fifthList);
        }

        public void setFourthList(ScheduleMode.ModeState fourthList) {
            this.mode = fourthList;

            if (thirdFragment != null)
                thirdFragment.setMode(fourthList);
        }

        public void setFirstAndSecondLists(ScheduleMode.ModeState firstList,
                                           ScheduleMode.ModeState secondList) {
            this.hallItem = firstList;
            this.bottomItem = secondList;

            if (firstFragment != null)
                firstFragment.setModes(firstList, secondList);
        }

        public void updateHallAndDate(int hall, CalendarDate date) {
            this.hall = hall;
            this.date = date;

            if (firstFragment != null)
                firstFragment.setOption(hall, date);

            if (secondFragment != null)
                secondFragment.setOption(hall, date);

            if (thirdFragment != null)
                thirdFragment.setOption(hall, date);

            if (fourthFragment != null)
                fourthFragment.setOption(hall, date);
        }

        public void setThirdList(ScheduleMode.ModeState thirdList) {
            this.thirdList = thirdList;

            if (secondFragment != null)
                secondFragment.setMode(thirdList);
        }

        /**
         * Shows the label of the new list mode as the title of page pageId.
         */
        public void showMessage(String title, int pageId) {
            titles.put(pageId, title);
            // notifyDataSetChanged makes the pager read the titles again through getPageTitle.
            notifyDataSetChanged();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Titles are keyed by the page's item id, not its position, so each stays with its
            // page when some pages are hidden. With no title stored, the base title is used.
            String title = titles.get((int) getItemId(position));
            return title != null ? title : super.getPageTitle(position);
        }
    }
}
