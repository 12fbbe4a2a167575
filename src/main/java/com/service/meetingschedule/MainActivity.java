package com.service.meetingschedule;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.loader.app.LoaderManager;

import com.apache.fab.FloatingActionButton;
import com.service.common.NavigationDrawerFragment;
import com.service.common.PeriodUtils;
import com.service.common.UiUtils;
import com.service.common.security.SecureActivity;
import com.service.meetingschedule.preferences.CongregationTasksPreference;
import java.util.List;

import core.DbHandle;
import core.ScheduleMode;
import core.SectionList;
import dialogs.ChoiceDialog;
import errors.ErrorHandler;
import helper.DataHelper;
import output.ExportHelper;
import report.CursorTable;

public class MainActivity extends SecureActivity implements
    NavigationDrawerFragment.NavigationDrawerCallbacks,
    LoaderManager.LoaderCallbacks,
    ChoiceDialog.Listener,
    DbHandle.Observer,
    UiUtils.Refresher
{

    private DrawerLayout drawerLayout;
    private GroupActivityHelper.PrivilegeFlags accessSettings;
    private NavigationDrawerFragment navigationDrawer;

    protected FloatingActionButton floatingButton;

    private SectionList adapter2;

    private SchedulePagerAdapter adapter;

    private MenuItem exportItem;
    private MenuItem printItem;
    private MenuItem filterMenuItem;
    private MenuItem addMenuItem;
    private MenuItem editItem;
    private MenuItem deleteMenuItem;

    private PeriodUtils.Period midweekTaskPrevious;
    private PeriodUtils.Period bimonthlyInfo;
    private PeriodUtils.Period calendarDate;
    private PeriodUtils.Period biannualInfo;
    private PeriodUtils.Period archiveSettings;
    private PeriodUtils.Period exportSettings;

    private boolean groupBy;

    private DataHelper dataHelper;

    private ScheduleMode.ModeState bottomItem;

    private int lastSelected = -1;

    /**
     * Builds a task that exports the schedule of the given period.
     */
    private Runnable createExportTask(final ExportHelper.Format format, final Activity activity,
            final PeriodUtils.Period from, final PeriodUtils.Period to,
            final boolean show1, final boolean show2, final boolean show3, final boolean show4,
            final boolean show5, final boolean show6, final boolean show7, final boolean show8,
            final boolean show9, final boolean show10, final boolean show11, final boolean show12,
            final boolean show13, final boolean show14, final boolean show15, final boolean show16,
            final boolean show17, final List items) {
        return new Runnable() {
            @Override
            public void run() {
                // The adapter is created outside the try so the finally block can always close it,
                // even when open() or the export throws.
                MeetingDbAdapter db = new MeetingDbAdapter(activity, true);
                try {
                    db.open();
                    PeriodUtils.PeriodRange range = new PeriodUtils.PeriodRange(from, to);
                    // The period range and the seventeen show flags decide which rows the cursor
                    // returns.
                    Cursor cursor = db.getScheduleCursor(range, show1, show2, show3, show4, show5, show6,
                            show7, show8, show9, show10, show11, show12, show13, show14, show15, show16,
                            show17, items);
                    String title = activity.getString(2131755581);
                    String subtitle = PeriodUtils.describe(activity, range).toString();
                    CursorTable table = new CursorTable(activity, cursor);
                    // Only the FullName column is added, with a width weight of 3.0.
                    table.addColumn("FullName", activity.getString(2131755569), 3.0F);
                    ExportHelper.export(format, cursor, table, title, null, activity, title, subtitle,
                            GroupActivityHelper.getPeriodName(from, to), 2131230923, null,
                            GroupActivityHelper.getExportOptions(activity));
                } catch (Exception e) {
                    // Failures are shown to the user through ErrorHandler instead of leaving
                    // run().
                    ErrorHandler.show(e, activity);
                } finally {
                    db.close();
                }
            }
        };
    }

    /**
     * The menu does not toggle a checkable item by itself, so the new state is set here. It is
     * then saved under "GroupBy" and pushed to the adapter.
     */
    private void toggleGroupBy(MenuItem item) {
        item.setChecked(!item.isChecked());
        groupBy = item.isChecked();
        SharedPreferences.Editor editor = getAppPreferences().edit();
        editor.putBoolean("GroupBy", groupBy);
        editor.apply();
        adapter.setGroupBy(groupBy);
    }

    private void openMeeting(Bundle bundle) {
        long idSpecialEvent = bundle.getLong("idSpecialEvent");
        // A nonzero special event id alone is not enough; the week type must also be special.
        // Otherwise the regular meeting for _id is opened.
        if (idSpecialEvent != 0L && MeetingDbAdapter.isSpecialWeek(bundle.getInt("WeekType"))) {
            showSpecialEvent(idSpecialEvent);
        } else {
            Bundle meeting = GroupActivityHelper.loadMeeting(bundle.getLong("_id"), this);
            // With no stored meeting, the activity is started with a bundle holding only the
            // period read from the incoming bundle.
            if (meeting == null) {
                meeting = new Bundle();
                new PeriodUtils.Period(bundle).saveTo(meeting);
            }
            GroupActivityHelper.startMeetingActivity(this, meeting, 510);
        }
    }

    private UiUtils.SettingsStore getSettingsStore() {
        return adapter2.getCurrent();
    }
    /**
     * The stored index is narrowed to int to select the period type.
     */
    private int getCurrentIndex() {
        return (int)getSettingsStore().index;
    }

    private PeriodUtils.Period getCurrentOption() {
        return getOptionForType(getCurrentIndex());
    }

    /**
     * Only types 2, 3, 4, 6 and 8 have their own period. Every other type, including unknown ones,
     * shares bimonthlyInfo.
     */
    private PeriodUtils.Period getOptionForType(int type) {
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

    /**
     * The period is changed first, then updateSelection refreshes for the same index that was read
     * before the change.
     */
    private void advanceCurrentOption() {
        final int current = getCurrentIndex();
        PeriodUtils.Period option = getCurrentOption();
        PeriodUtils.advance(option, current);
        updateSelection(current);
    }
    /**
     * Same order as advanceCurrentOption: reset the period of the current type, then refresh that
     * index.
     */
    private void resetCurrentOption() {
        final int current = getCurrentIndex();
        PeriodUtils.Period option = getCurrentOption();
        PeriodUtils.reset(option, current);
        updateSelection(current);
    }

    /**
     * Creates the schedule when it does not exist yet, together with the congregation tasks.
     */
    private long ensureScheduleId(MeetingDbAdapter db, long id, PeriodUtils.Period period) {
        // A negative id means the schedule row does not exist yet. An existing id is returned
        // unchanged and no tasks are added.
        if (id < 0L) {
            id = db.insertSchedule(db.createScheduleValues(period, period.isEnabled() ? 1 : 0, ""));
            // -1 is the failed-insert result. The -1 is returned as is and no task assignments are
            // created.
            if (id != -1L) {
                for (CongregationTasksPreference.Task task : CongregationTasksPreference.getTasks(this, true)) {
                    // One assignment row is added per participant, so a task with 0 participants
                    // gets none.
                    for (int i = 1; i <= task.participants; i++) {
                        db.insertTaskAssignment(id, task.id, task.serviceGroups, 0L);
                    }
                }
            }
        }
        return id;
    }

    private String getMenuItemTitle(MenuItem item) {
        // From API 26 the title comes from the item's tooltip text. Older versions look it up by
        // the negated item id.
        if (Build.VERSION.SDK_INT >= 26) {
            return item.getTooltipText().toString();
        }
        return GroupActivityHelper.getMenuInfo(-item.getItemId(), this)
            .getString("Title");
    }

    private void showOptionsDialog() {
        final View optionsView = UiUtils.inflate(this,
                R.layout.options_dialog);
        // The +/- buttons move selectedDate, not bimonthlyInfo. The chosen value reaches the
        // listeners only through this object.
        final PeriodUtils.Period selectedDate = bimonthlyInfo.copy();
        final TextView date = optionsView.findViewById(R.id.txtDate);
        final TextView day = optionsView.findViewById(R.id.txtDay);
        // One refresher rewrites both labels after every move, so the date and count shown always
        // match selectedDate.
        final UiUtils.Refresher label = new UiUtils.Refresher() {
            @Override
            public void refresh() {
                date.setText(PeriodUtils.formatDate(MainActivity.this,
                        selectedDate.start));
                day.setText(String.valueOf(selectedDate.count));
            }
        };
        label.refresh();

        final Button minus = (Button)optionsView.findViewById(R.id.minusBtn);
        final Button add = (Button)optionsView.findViewById(R.id.addBtn);
        minus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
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

        final CheckBox cbWeeks = (CheckBox)optionsView.findViewById(R.id.cbWeeks);
        final CheckBox cbMidweekSchool = (CheckBox)optionsView.findViewById(R.id.cbMidweekSchool);
        final CheckBox cbMidweekMeeting = (CheckBox)optionsView.findViewById(R.id.cbMidWeekMeeting);
        final CheckBox cbMidweekChairman = (CheckBox)optionsView.findViewById(R.id.cbMidweekChairman);
        final CheckBox cbMidweekReader  = (CheckBox)optionsView.findViewById(R.id.cbMidweekReader);
        final CheckBox cbWeekendSpeaker = (CheckBox)optionsView.findViewById(R.id.cbWeekendSpeaker);
        final CheckBox cbWeekendChairman = (CheckBox)optionsView.findViewById(R.id.cbWeekendChairman);
        final CheckBox cbReaders = (CheckBox)optionsView.findViewById(R.id.cbReaders);
        final CheckBox cbAsSheepFirst = (CheckBox)optionsView.findViewById(R.id.cbAsSheepFirst);
        // When the section is hidden, its row checkboxes are never touched here. They are still
        // passed to the OK and Default listeners in whatever state the layout gives them.
        if (!accessSettings.midweek) {
            optionsView.findViewById(R.id.cbMidweekSchoolTitle).setVisibility(View.GONE);
        }
        else {
            final CheckBox cbMidweekAll = (CheckBox) optionsView.findViewById(R.id.cbAllMidweekRows);
            final CheckBox cbHeaders = (CheckBox)optionsView.findViewById(R.id.cbHeaders);
            final CheckBox cbInstructions = (CheckBox)optionsView.findViewById(R.id.cbInstructions);
            cbHeaders.setTextColor(UiUtils.getColor(this,
                    2131099759));
            cbInstructions.setTextColor(UiUtils.getColor(this,
                    2131099759));
            // The master checkbox sets every row of its section
            CompoundButton.OnCheckedChangeListener j = new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // Only a user-driven change, while the master is clickable, is pushed down to
                    // the rows. Sync calls from the row listener arrive while it is unclickable
                    // and are ignored here.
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
            cbMidweekAll.setOnCheckedChangeListener(j);
            // A row keeps the master checkbox in sync without triggering it
            CompoundButton.OnCheckedChangeListener j2 = new CompoundButton.
                OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (!isChecked) {
                        // Making the master unclickable is the signal its own listener checks.
                        // Without it, this uncheck would cascade and clear every other row.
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
                        // The same guard applies when checking. The master turns on only once all
                        // nine rows are on, without re-setting the rows.
                        cbMidweekAll.setClickable(false);
                        cbMidweekAll.setChecked(true);
                        cbMidweekAll.setClickable(true);
                    }
                }
            };
            cbWeeks.setOnCheckedChangeListener(j2);
            cbMidweekSchool.setOnCheckedChangeListener(j2);
            cbMidweekMeeting.setOnCheckedChangeListener(j2);
            cbMidweekChairman.setOnCheckedChangeListener(j2);
            cbMidweekReader.setOnCheckedChangeListener(j2);
            cbWeekendSpeaker.setOnCheckedChangeListener(j2);
            cbWeekendChairman.setOnCheckedChangeListener(j2);
            cbReaders.setOnCheckedChangeListener(j2);
            cbAsSheepFirst.setOnCheckedChangeListener(j2);
            CompoundButton.OnCheckedChangeListener show = new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (isChecked) {
                        // Unchecking here re-enters this listener with isChecked false, which does
                        // nothing. These two boxes therefore never stay checked, and the user sees
                        // the alert instead.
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
            // This runs after all listeners are attached, so checking the master also checks every
            // midweek row. Moving it earlier would leave the rows as the layout set them.
            cbMidweekAll.setChecked(true);
        }
        final CheckBox cbWeekendSpeakers = (CheckBox)optionsView.findViewById(R.id.cbWeekendSpeakers);
        final CheckBox cbPublicTalkCoordinator =
            (CheckBox)optionsView.findViewById(R.id.cbPublicTalkCoordinator);
        final CheckBox cbWatchtowerStudy = (CheckBox)optionsView
            .findViewById(R.id.cbWatchtowerStudy);
        boolean weekend = accessSettings.weekend;
        if (!weekend && !accessSettings.weekendPartial) {
            optionsView.findViewById(R.id.cbWeekendSpeakersTitle).setVisibility(View.GONE);
        }
        else {
            if (!weekend) {
                cbWeekendSpeakers.setVisibility(View.GONE);
                cbWatchtowerStudy.setVisibility(View.GONE);
            }
            final CheckBox cbWeekendAll = (CheckBox) optionsView.findViewById(R.id.cbAllWeekendRows);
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
            // Runs after the listeners are wired, so all three weekend rows, hidden ones included,
            // start checked.
            cbWeekendAll.setChecked(true);
        }

        final CheckBox cbOtherFirst = (CheckBox) optionsView.findViewById(2131296431);
        final CheckBox cbOtherSecond = (CheckBox) optionsView.findViewById(2131296452);
        if (!accessSettings.other) {
            optionsView.findViewById(2131297061).setVisibility(View.GONE);
        }
        else {
            final CheckBox cbOtherAll = (CheckBox) optionsView.findViewById(2131296459);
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
            // Runs after the listeners are wired, so both other rows start checked.
            cbOtherAll.setChecked(true);
        }
        // Task rows are built separately and their list goes to both button listeners with the
        // fixed rows.
        final List tasks = buildTaskCheckBoxes(optionsView);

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
        // AlertDialog only creates its buttons in show(), so getButton must come after it. Setting
        // the listener on the Button itself replaces the dialog's auto-dismiss. OK and Default
        // then stay open until their listeners close optionsDialog.
        Button btn = optionsDialog.getButton(AlertDialog.BUTTON_POSITIVE);
        Button defaultBtn = optionsDialog.getButton(
            AlertDialog.BUTTON_NEUTRAL);
        btn.setOnClickListener(new OptionsOkListener(this, selectedDate, cbWeeks,
                    cbMidweekSchool, cbMidweekMeeting, cbMidweekChairman,
                    cbWeekendChairman, cbReaders, cbAsSheepFirst, cbMidweekReader, cbWeekendSpeaker,
                    cbWeekendSpeakers, cbPublicTalkCoordinator, cbWatchtowerStudy,
                    cbOtherFirst, cbOtherSecond, tasks, optionsDialog));
        // Default gets the same controls as OK, so it can overwrite every row the dialog shows.
        defaultBtn.setOnClickListener(new OptionsDefaultListener(this, selectedDate, cbWeeks,
                    cbMidweekSchool, cbMidweekMeeting, cbMidweekChairman,
                    cbWeekendChairman, cbReaders, cbAsSheepFirst, cbMidweekReader, cbWeekendSpeaker,
                    cbWeekendSpeakers, cbPublicTalkCoordinator, cbWatchtowerStudy,
                    cbOtherFirst, cbOtherSecond, tasks, optionsDialog));
    }
}
