package com.service.meetingschedule;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.MenuItem;
import android.view.View;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.loader.app.LoaderManager;
import androidx.viewpager.widget.ViewPager;

import com.apache.fab.FloatingActionButton;
import com.service.common.CommonUtils;
import com.service.common.NavigationDrawerFragment;
import com.service.common.dates.CalendarDate;
import com.service.common.security.SecurityActivity;
import com.service.common.widgets.ButtonContact;
import com.service.meetingschedule.preferences.LocalCongregationPreference;

import java.util.ArrayList;
import java.util.List;

import analytics.AnalyticsTracker;
import export.ExportTask;
import lists.BaseListFragment;
import ui.FragmentTabsAdapter;
import ui.ScheduleMode;
import ui.SectionList;
import ui.SelectionDialog;
import util.ErrorLogger;
import util.StringUtils;

public class MainActivity extends SecurityActivity
        implements NavigationDrawerFragment.NavigationDrawerCallbacks, LoaderManager.LoaderCallbacks,
        BaseListFragment.Callbacks, SelectionDialog.Listener, CommonUtils.Callback {

    private SchedulePagerAdapter adapter;
    private NavigationDrawerFragment navigationDrawer;
    private AnalyticsTracker dataHelper;
    private MenuItem editItem;
    private MenuItem deleteMenuItem;
    protected FloatingActionButton floatingButton;
    private GroupActivityHelper.PrivilegeFlags accessSettings;
    private ScheduleMode.ModeState hallItem;
    private ScheduleMode.ModeState bottomItem;
    private ScheduleMode.ModeState dateList;
    private CalendarDate midweekTaskPrevious;
    private CalendarDate calendarDate;
    private boolean changed = false;
    private List importList;

    private class LoaderHelper {
        public boolean lastChanged = false;
        public CalendarDate lastDate;
        public int option;
        public int hall;
        public int midweek;

        /**
         * When a key is absent, option falls back to 6, and hall and midweek fall back to 0.
         * resetAndSelect uses -1 for hall and midweek instead.
         */
        public void restoreState(Bundle savedInstanceState) {
            lastChanged = savedInstanceState.getBoolean("lastChanged", false);
            option = savedInstanceState.getInt("Option", 6);
            lastDate = new CalendarDate(savedInstanceState, "lastDate");
            hall = savedInstanceState.getInt("Hall");
            midweek = savedInstanceState.getInt("Midweek");
        }

        public void saveState(Bundle outState) {
            outState.putBoolean("lastChanged", lastChanged);
            // lastDate is written only when set, yet restoreState always builds a CalendarDate
            // from the same key.
            if (lastDate != null)
                lastDate.saveToBundle(outState, "lastDate");
            outState.putInt("Option", option);
            outState.putInt("Hall", hall);
            outState.putInt("Midweek", midweek);
        }

        /**
         * Copies the date into the existing lastDate instead of replacing it, so lastDate must be
         * non-null here. hall and midweek go to -1 before the current option is reselected and
         * applied.
         */
        public void resetAndSelect(SectionList adapter, CalendarDate toDate) {
            lastChanged = false;
            lastDate.year = toDate.year;
            lastDate.month = toDate.month;
            lastDate.day = toDate.day;
            hall = -1;
            midweek = -1;
            adapter.selectItem(option);
            applySelectionState(MainActivity.this, option, true);
        }
    }

    /**
     * Holds the drawer entries together with index markers into them. The loader computes both in
     * one pass, so the indices are only valid for this entries list.
     */
    public static class LayoutState {
        int drawerPosition;
        int midweekStart;
        int fieldServiceCount;
        int hallCount;
        int firstPosition;
        int monthStart;
        int monthEnd;
        int extraStart;
        int extraEnd;
        int hallsHeader;
        int hallOffset;
        int fourthCount;
        int approvedStart;
        int approvedEnd;
        int groupStart;
        int fourthId;
        int chairmanStart;
        int chairmanEnd;
        int participantStart;
        int fourthFlag;
        List entries;
    }

    public static final class ContactsLoader extends AsyncLoaders.DataLoader {

        private Activity activity;
        private GroupActivityHelper.PrivilegeFlags options;

        public ContactsLoader(Activity activity, GroupActivityHelper.PrivilegeFlags options) {
            super(activity);
            this.activity = activity;
            this.options = options;
        }

        /**
         * Builds the whole drawer list in order: fixed sections, hall choices, person sections
         * read from the database, then the trailing entries.
         */
        @Override
        public LayoutState loadInBackground() {
            LayoutState s = new LayoutState();

            s.entries = new ArrayList<>();

            // Each person section is tracked as a start and an end index into entries. A start of
            // 0 with an end of -1 marks a section that was never filled, because the end is below
            // the start. fillSections overwrites a pair only when its list is non-empty.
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
                // Indices are taken from entries.size() before the item is added, so each records
                // where the next item lands. drawerPosition is 1, right after the header, and
                // midweekStart is 2.
                s.drawerPosition = s.entries.size();
                s.entries.add(new ScheduleMode.ModeState(-20, activity.getString(2131755168),
                        activity.getResources().getDrawable(2131230849)));
                s.midweekStart = s.entries.size();
                s.entries.add(new ScheduleMode.ModeState(activity.getString(2131755594)));

                // The -9 entry exists only with midweekAccess, so every index recorded after this
                // point shifts by one depending on that flag.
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

                // Both counts hold the position just past the first separator. That is 7 with
                // midweekAccess (header, -20, header, -9, -10, -11, separator) and 6 without it.
                s.fieldServiceCount = s.entries.size();
                s.hallCount = s.entries.size();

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
                // firstPosition and monthStart are the same position, the month section header.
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
                // End indices are taken after the trailing separator. A section therefore spans
                // [start, end), including its header and separator.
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

                // With no local halls, a single entry is listed and hallOffset points at it.
                // Otherwise hallOffset points one past the -5 entry, at -6. localHalls == 2 adds a
                // fourth entry; any other non-zero value gives three.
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

                // fourthCount marks where the person sections begin. The help, -23 and -22 entries
                // always come after them.
                s.fourthCount = s.entries.size();

                fillSections(s, dbHelper);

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

            return s;
        }

        private void fillSections(LayoutState s, ScheduleDatabase dbHelper) {
            Cursor cursor = null;

            try {
                cursor = dbHelper.getPersonsCursor();

                // A null or empty cursor leaves all person sections at their defaults and requests
                // no permission.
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
                        // The row id is narrowed from long to int.
                        ScheduleMode.ModeState member = new ScheduleMode.ModeState((int) cursor.getLong(idIdx),
                                cursor.getString(fnIdx),
                                2131230914);

                        if (!cursor.isNull(uriIdx)) {
                            // The permission is looked up at most once per load, and only when
                            // some row has a thumbnail URI. Without READ_CONTACTS the member keeps
                            // the default icon.
                            if (hasContactsPermission == -1)
                                hasContactsPermission = CommonUtils.hasPermission(activity,
                                        "android.permission.READ_CONTACTS") ? 1 : 0;

                            if (hasContactsPermission == 1)
                                member.setImage(ButtonContact.loadPhoto(activity,
                                        Uri.parse(cursor.getString(uriIdx))));
                        }

                        // A row with no idCongregation is treated as a member. p and par also
                        // require that, so the chairman and participant lists only ever hold rows
                        // that are already in gp.
                        boolean inCongregation = cursor.isNull(gpIdx);
                        // Every row with an idCongregation counts as approved whatever Approved
                        // holds. A row without one needs Approved == 1.
                        boolean appr = !cursor.isNull(gpIdx) || cursor.getInt(appIdx) == 1;
                        boolean p = cursor.isNull(gpIdx) && cursor.getInt(chairIdx) >= 1;
                        boolean par = cursor.isNull(gpIdx) && !cursor.isNull(partIdx);

                        if (inCongregation) gp.add(member);

                        // No instance sits in two lists. gp keeps the original and every other
                        // list gets a clone. A row without idCongregation goes into app uncloned,
                        // because gp did not take it.
                        if (appr) {
                            if (inCongregation) app.add(member.clone());
                            else app.add(member);
                        }

                        if (p) chair.add(member.clone());
                        if (par) part.add(member.clone());
                    } while (cursor.moveToNext());

                    // Each non-empty list becomes a header, its members, and an empty separator.
                    // fourthId and fourthFlag are the end indices of the gp and participant
                    // sections.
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

                    // The request is made after the loop, so a denial prompts once per load rather
                    // than once per row. The request code is 21.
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
     * Pages by position: 0 MeetingPartsFragment, 1 ScheduleFragment, 2 WeekendFragment, 3
     * ReportFragment. Hall, date, midweek and the list modes are kept here so a fragment created
     * or restored later is initialized with the current values.
     */
    public static class SchedulePagerAdapter extends FragmentTabsAdapter {
        public int hall;
        public CalendarDate date;
        public boolean midweek;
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

        /**
         * Only stores the flag. Unlike setInitialAndRefresh, it neither passes the flag to an
         * existing third fragment nor refreshes.
         */
        static void setInitial(SchedulePagerAdapter adapter, boolean initial) {
            adapter.initialFlag = initial;
        }

        static void refreshSecond(SchedulePagerAdapter adapter, boolean includingAdapters) {
            adapter.refreshSecondFragment(includingAdapters);
        }

        /**
         * A refresh asked for before the fragment exists is deferred. includingAdapters is not
         * remembered; restoreFragment runs reloadAll instead.
         */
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
            switch (position) {
                case 0:
                    firstFragment = new MeetingPartsFragment();
                    firstFragment.initialize(hallItem, bottomItem,
                            hall, date, midweek);
                    return firstFragment;
                case 1:
                    secondFragment = new ScheduleFragment();
                    secondFragment.initialize(thirdList, hall,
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
                    // The pending refresh runs only if the fragment reports ready, but the flag is
                    // cleared either way. A refresh deferred while the fragment was not ready is
                    // therefore not retried.
                    if (firstRefreshPending) {
                        if (firstFragment.isReady())
                            firstFragment.reloadAll();

                        firstRefreshPending = false;
                    }
                    break;
                case 1:
                    secondFragment = (ScheduleFragment) fragment;
                    secondFragment.initialize(thirdList, hall,
                            date, midweek);
                    if (secondRefreshPending) {
                        if (secondFragment.isReady())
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
                        if (thirdFragment.isReady())
                            thirdFragment.reloadAll();

                        thirdRefreshPending = false;
                    }
                    break;
                case 3:
                    fourthFragment = (ReportFragment) fragment;
                    fourthFragment.initialize(dateList,
                            hall, date, midweek);
                    if (fourthRefreshPending) {
                        if (fourthFragment.isReady())
                            fourthFragment.reloadAll();

                        fourthRefreshPending = false;
                    }
                    break;
            }
        }

        /**
         * Acts only on the visible page, and does nothing if that page's fragment has not been
         * created yet.
         */
        public void applyToCurrentFragment(ExportTask.ExportCallback callback) {
            switch (getCurrentPosition()) {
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

        public void shareSchedule(ExportTask.ExportCallback callback) {
            MeetingPartsFragment.shareSchedule(callback, activity,
                    date, hall);
        }

        public void printSchedule(ExportTask.ExportCallback callback) {
            MeetingPartsFragment.printSchedule(callback, activity,
                    hallItem, bottomItem, date,
                    hall, midweek);
        }

        public void updateCurrentFragment(ExportTask.ExportCallback callback) {
            switch (getCurrentPosition()) {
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

        public void sendToThirdFragment(ExportTask.ExportCallback callback) {
            if (thirdFragment != null)
                thirdFragment.sendSchedule(callback, activity);
        }

        public void printThirdFragment(ExportTask.ExportCallback callback) {
            if (thirdFragment != null)
                thirdFragment.printSchedule(callback, activity);
        }

        public void showConvertDialog(ExportTask.ExportCallback callback) {
            SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(activity);

            // With convertPDF set, conversion starts at once with no dialog. The message view
            // below is handed the same preference key.
            if (sharedPrefs.getBoolean("convertPDF", false))
                MeetingPartsFragment.convertSchedule(callback, activity, date, hall);
            else {
                FragmentActivity context = activity;
                View view = CommonUtils.createMessageView(context,
                        StringUtils.join(StringUtils.joinResources(context, 2131755855, 2131755856, 2131755857),
                                activity.getString(2131755179)),
                        sharedPrefs, "convertPDF");
                // The dialog cannot be cancelled, so it ends only through one of its three
                // buttons. Only OK converts; the neutral button opens the Excel app by package
                // name and converts nothing.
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
         * Unlike updateHallAndDate, a fragment not yet created gets a pending refresh flag here.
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
         * initialFlag is stored first so that a third fragment created later is initialized with
         * it.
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
         * showAll is set on every existing fragment before refreshAll, so the reload sees the new
         * value. Fragments created later receive it through midweek in initialize.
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

        public Bundle getStateBundle(int viewId) {
            switch (getCurrentPosition()) {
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

            // null here, like -1 below, means the current page's fragment has not been created
            // yet.
            return null;
        }

        public Bundle getStateBundleForView(View clickedView) {
            return getStateBundle(getPositionForView(clickedView));
        }

        public int getPositionForView(View clickedView) {
            switch (getCurrentPosition()) {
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
         * The fifth list goes to the report fragment at position 3. The field is updated even when
         * that fragment is missing, so a later initialize uses it.
         */
        public void setFifthList(ScheduleMode.ModeState fifthList) {
            this.dateList = fifthList;

            if (fourthFragment != null)
                fourthFragment.setMode(fifthList);
        }

        /**
         * The fourth list is stored in mode and goes to the weekend fragment at position 2.
         */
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

        /**
         * Sets the option on existing fragments only. A missing fragment is not flagged; it picks
         * up the stored values when initialize runs.
         */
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
    }
}
