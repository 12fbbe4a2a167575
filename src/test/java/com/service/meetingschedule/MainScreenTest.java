/*
 * Robolectric tests that drive MainActivity the way a user would: each test first seeds rows
 * through SpeakersTest.insert, then calls start(), then clicks menu items, drawer rows, side-menu
 * rows or list rows. They check the intents started, the dialogs shown, the preferences written
 * and the database rows afterwards. The static helpers start, twoWeeks, page, find, findList,
 * drawer and getString are also used by MainScreenTextsTest and MidweekMeetingTest. Because
 * getNextStartedActivity removes the intent it returns, each click is followed by exactly one
 * read, so every check sees the activity that its own click started.
 */
package com.service.meetingschedule;

import static com.service.meetingschedule.SpeakersTest.count;
import static com.service.meetingschedule.SpeakersTest.idle;
import static com.service.meetingschedule.SpeakersTest.insert;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.view.ContextMenu;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.robolectric.RuntimeEnvironment;

import androidx.viewpager.widget.ViewPager;

import com.service.common.MeetingDates;
import com.service.common.MeetingDates.CalendarDate;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** The main screen as the launcher starts it. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    /**
     * Launches the activity with an ACTION_MAIN intent, as the launcher does, and runs it through
     * setup so that it is created, started and resumed. idle() then lets queued work finish, so
     * lists and dialogs exist before the caller inspects them.
     */
    static MainActivity start() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();
        idle();
        return activity;
    }

    /** Two midweek meetings, on the 1st of this month and a week later: in the month that the pages show at start. */
    static CalendarDate twoWeeks() {
        // Example: if today is 2030-02-14, first is 2030-02-01 and next becomes 2030-02-08. Both
        // fall in the month the pages show at start, so the first weeks listed carry meetings.
        CalendarDate today = MeetingDates.today(), first = new CalendarDate(today.year, today.month, 1);
        // addDays changes the date it is called on, so next is a copy; without the copy, first
        // would move on by a week as well.
        CalendarDate next = first.copy();
        next.addDays(7);
        // One meetings row per date with halls set to 1. The returned first date lets callers
        // locate the same week again, for example by moving it to its week start.
        for (CalendarDate d : new CalendarDate[] {first, next})
            insert("meetings", "Year", d.year, "Month", d.month, "Day", d.day, "halls", 1);
        return first;
    }

    @Test
    public void startUpAsksForThePrivilegesAndListsTheWeeksOnFourPages() {
        twoWeeks();
        MainActivity a = start();
        boolean asked = false;
        // Every shown dialog is checked and the results are OR-ed, so the privilege dialog may sit
        // anywhere among the dialogs shown at start.
        for (android.app.Dialog d : ShadowAlertDialog.getShownDialogs())
            asked |= getString(R.string.dlg_title_option_privilege).equals(String.valueOf(shadowOf((AlertDialog) d).getTitle()));
        assertTrue(asked);
        ViewPager pager = a.findViewById(R.id.pager);
        assertEquals(4, pager.getAdapter().getCount());
        ListView weeks = pager.findViewById(android.R.id.list); // every week of the month, the first two with their meeting
        assertTrue(weeks.getCount() > 2 && weeks.getItemIdAtPosition(0) > 0 && weeks.getItemIdAtPosition(1) > 0);
    }

    @Test
    public void aConfiguredStartAsksNothingAndReopensTheLastTab() {
        // All four privilege flags and the last tab are written to the "meeting" preferences with
        // commit, which writes synchronously, before start() so that the activity reads them while
        // it is created.
        RuntimeEnvironment.getApplication().getSharedPreferences("meeting", 0).edit().putBoolean("PrivilegeMidweek", true)
                .putBoolean("PrivilegeWeekend", true).putBoolean("PrivilegeTasks", true)
                .putBoolean("PrivilegeAttendants", true).putInt("LastTab", 2).commit();
        MainActivity a = start();
        for (android.app.Dialog d : ShadowAlertDialog.getShownDialogs())
            assertTrue(!getString(R.string.dlg_title_option_privilege).equals(String.valueOf(shadowOf((AlertDialog) d).getTitle())));
        // Tab 2 comes from the LastTab value stored above rather than from the default first page.
        assertEquals(2, ((ViewPager) a.findViewById(R.id.pager)).getCurrentItem());
    }

    @Test
    public void exportAllWritesTheScheduleFile() {
        twoWeeks();
        MainActivity a = start();
        // clickMenuItem reports whether the menu item was handled, so a missing or ignored export
        // entry fails here before the file is checked.
        assertTrue(shadowOf(a).clickMenuItem(R.id.menuExportAll));
        assertTrue(WeekendScheduleTest.exported().length() > 0);
    }

    @Test
    public void theOptionsDialogFillsTheAssignments() {
        twoWeeks();
        MainActivity a = start();
        assertTrue(shadowOf(a).clickMenuItem(R.id.menuEdit));
        AlertDialog options = ShadowAlertDialog.getLatestAlertDialog();
        options.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The positive button only starts the work; idle lets the assignments be written and the
        // toast be shown before either is checked.
        idle();
        // The weekend rows the weeks lacked are written for their chairman, reader and prayer.
        assertTrue(count("SELECT COUNT(*) FROM publictalks_assignments") >= 2);
        assertEquals(getString(R.string.msg_assignments_saved), org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theShareEntrySendsTheCheckedStudentsTheirParts() {
        CalendarDate today = MeetingDates.today();
        // The inner insert runs first and returns the new student's id, which becomes the
        // assignment's idStudent. The assignment is dated today.
        insert("assignments", "Year", today.year, "Month", today.month, "Day", today.day, "Assignment", 10,
                "idStudent", insert("students", "FirstName", "Ann", "LastName", "Lee", "Email", "ann@example.org"));
        MainActivity a = start();
        assertTrue(shadowOf(a).clickMenuItem(R.id.item_share_options));
        // The share entry starts the student list in selection mode; the test then builds that
        // activity from the very intent that was started.
        Intent picker = shadowOf(a).getNextStartedActivity();
        assertTrue(picker.getBooleanExtra("SelectToAssignments", false));
        StudentListActivity list = Robolectric.buildActivity(StudentListActivity.class, picker).setup().get();
        idle();
        // The list sits inside a fragment, so it is found by walking the window's views instead of
        // by an id.
        ListView people = findList(list.getWindow().getDecorView());
        people.setItemChecked(0, true);
        list.findViewById(R.id.selection_fab).performClick();
        idle();
        // The started intent carries the mail intent in EXTRA_INTENT, as a chooser does, so the
        // test unwraps it before reading the address and the body.
        Intent mail = shadowOf(list).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("ann@example.org", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertTrue(mail.getCharSequenceExtra(Intent.EXTRA_TEXT).toString().contains(getString(R.string.part_reading)));
    }

    /**
     * Depth-first search that returns the first ListView that is shown, skipping hidden lists such
     * as those on other pages. It returns null when none is found. Views that are not ViewGroups
     * fail the loop condition at once and are never cast.
     */
    static ListView findList(android.view.View view) {
        if (view instanceof ListView && view.isShown())
            return (ListView) view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            ListView found = findList(((ViewGroup) view).getChildAt(i));
            if (found != null)
                return found;
        }
        return null;
    }

    @Test
    public void sideMenuEntriesOpenTheirScreens() {
        MainActivity a = start();
        // The side menu is the first child of menu_container. Its rows are clicked in order, so
        // the expected list also fixes the order of the rows.
        ViewGroup side = (ViewGroup) ((ViewGroup) a.findViewById(R.id.menu_container)).getChildAt(0);
        List<String> opened = new ArrayList<>();
        for (int i = 0; i < side.getChildCount(); i++) {
            side.getChildAt(i).performClick();
            Intent next = shadowOf(a).getNextStartedActivity();
            // Rows whose click starts no activity add nothing, which is why the expected list can
            // be shorter than the number of rows.
            if (next != null)
                opened.add(next.getComponent().getShortClassName());
        }
        assertEquals(Arrays.asList(".ScheduleActivity", ".InvitationListActivity", ".ArrangementListActivity",
                ".StudentListActivity", ".SpeakerListActivity", ".PublicTalkListActivity", ".S89ListActivity",
                ".LocationListActivity", ".SpecialEventsListActivity"), opened);
    }

    /** Picks the drawer entry of this id. */
    static void drawer(MainActivity a, long id) {
        // The drawer fragment's root view is itself the ListView. Every row whose id matches is
        // clicked; the action entries use negative ids, while group and person rows use the
        // database ids returned by insert.
        ListView drawer = (ListView) a.getSupportFragmentManager().findFragmentById(R.id.scrollPanel).getView();
        for (int i = 0; i < drawer.getCount(); i++)
            if (drawer.getItemIdAtPosition(i) == id)
                drawer.performItemClick(null, i, id);
        idle();
    }

    @Test
    public void drawerActionEntriesOpenTheSuiteAppsHelpAndReminders() {
        // The resolve info is registered for this exact intent, so a package-manager lookup for
        // the help link finds an activity and the help entry has something to open.
        Intent help = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.service.meetingschedule"));
        android.content.pm.ResolveInfo store = new android.content.pm.ResolveInfo();
        store.activityInfo = new android.content.pm.ActivityInfo();
        store.activityInfo.packageName = store.activityInfo.name = "store";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(help, store);
        MainActivity a = start();
        List<String> opened = new ArrayList<>();
        // The entries -20, -21 and -22 each start a view intent, and their data strings are
        // collected in this order; entry -23 opens a dialog instead, which is checked after the
        // loop.
        for (long id : new long[] {-20, -21, -22}) {
            drawer(a, id);
            opened.add(shadowOf(a).getNextStartedActivity().getDataString());
        }
        assertEquals(Arrays.asList("market://search?q=Territory", help.getDataString(), "market://search?q=ServiceReports"), opened);
        drawer(a, -23);
        assertEquals(getString(R.string.helper_reminders_title), String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle()));
    }

    @Test
    public void aLongPressedPersonOpensThePersonEditor() {
        insert("students", "FirstName", "Ann", "LastName", "Lee");
        long bob = insert("students", "FirstName", "Bob", "LastName", "Ray");
        MainActivity a = start();
        // Only after a mode entry is chosen does the drawer list the people whose rows are
        // searched below.
        drawer(a, -3); // a mode entry is checked
        ListView drawer = (ListView) a.getSupportFragmentManager().findFragmentById(R.id.scrollPanel).getView();
        for (int i = 0; i < drawer.getCount(); i++)
            if (drawer.getItemIdAtPosition(i) == bob)
                drawer.getOnItemLongClickListener().onItemLongClick(drawer, null, i, bob);
        Intent editor = shadowOf(a).getNextStartedActivity();
        assertEquals(".StudentDetailSaveActivity", editor.getComponent().getShortClassName());
        assertEquals("Bob Ray", editor.getStringExtra("FullName"));
        // The _id extra is read through Number, so the check passes whether it was put as an int
        // or as a long.
        assertEquals(bob, ((Number) editor.getExtras().get("_id")).longValue());
    }

    @Test
    public void aTappedServiceGroupOpensThePeopleListOnItsMembers() {
        // Two students belong to the first group, and one student has no group, so the list must
        // show exactly the group's two members. The second group exists only to be left out.
        long north = insert("groups", "Name", "North");
        insert("groups", "Name", "South");
        insert("students", "FirstName", "Ann", "LastName", "Lee", "idGroup", north);
        insert("students", "FirstName", "Bob", "LastName", "Ray", "idGroup", north);
        insert("students", "FirstName", "Cy", "LastName", "Moe");
        MainActivity a = start();
        // Group rows in the drawer use the group's id, so the inserted id selects it.
        drawer(a, north);
        Intent people = shadowOf(a).getNextStartedActivity();
        assertEquals(".StudentListActivity", people.getComponent().getShortClassName());
        StudentListActivity list = Robolectric.buildActivity(StudentListActivity.class, people).setup().get();
        SpeakersTest.settles("Ann Lee,Bob Ray", () -> {
            for (androidx.fragment.app.Fragment f : list.getSupportFragmentManager().getFragments())
                if (f instanceof lists.BaseListFragment && f.isResumed() && f.getUserVisibleHint()) {
                    ListView rows = (ListView) ((lists.BaseListFragment) f).getAdapterView();
                    StringBuilder names = new StringBuilder();
                    for (int i = 0; i < rows.getCount(); i++) {
                        android.database.Cursor row = (android.database.Cursor) rows.getItemAtPosition(i);
                        names.append(i > 0 ? "," : "").append(row.getString(row.getColumnIndexOrThrow("FullName")));
                    }
                    return names.toString();
                }
            return null;
        });
    }

    @Test
    public void theSectionBarsLastOptionListsEveryWeekOfAHundredYearsOnEveryPage() {
        CalendarDate first = twoWeeks();
        insert("arrangements", "DayOfWeek", 6, "HourStart", "09:00"); // field service every Saturday
        MainActivity a = start();
        // The first Spinner in the window is the section bar. Its last option lies past the
        // periods checked in MainScreenTextsTest, and it is selected by calling its listener
        // directly.
        android.widget.Spinner bar = find(a.getWindow().getDecorView(), android.widget.Spinner.class);
        int last = bar.getCount() - 1;
        bar.getOnItemSelectedListener().onItemSelected(bar, null, last, bar.getItemIdAtPosition(last));
        idle();
        for (int tab = 3; tab >= 0; tab--) { // some 5,200 weeks, past one cursor window, without "database is not open"
            // The loop variable changes each turn, so it is copied into an effectively final
            // variable for the lambda.
            int shown = tab;
            SpeakersTest.settles(true, () -> {
                ListView rows = page(a, shown);
                android.database.Cursor end = (android.database.Cursor) rows.getItemAtPosition(rows.getCount() - 1);
                // Each page has loaded far enough once its last row is dated at least 99 years on;
                // for example, with first.year = 2030 the last row must be 2129 or later.
                return end != null && end.getInt(end.getColumnIndexOrThrow("Year")) >= first.year + 99;
            });
        }
        ListView weekend = page(a, 1); // headed by year: the first week of next year starts its section
        int next = 0;
        // Column 1 is compared with the year, and rows are assumed to ascend, so next stops at the
        // first row of the following year.
        while (((android.database.Cursor) weekend.getItemAtPosition(next)).getInt(1) == first.year)
            next++;
        android.view.View row = weekend.getAdapter().getView(next, null, weekend);
        // The view built for that row must head its section with the new year, for example "2031"
        // when first.year is 2030.
        assertEquals(String.valueOf(first.year + 1), ((android.widget.TextView) row.findViewById(R.id.schedule_text1)).getText().toString());
    }

    /**
     * Generic depth-first search that returns the first view, the given one included, that is an
     * instance of the type, or null if there is none.
     */
    static <T> T find(android.view.View view, Class<T> type) {
        if (type.isInstance(view))
            return type.cast(view);
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null)
                return found;
        }
        return null;
    }

    @Test
    public void theWeekScreenSetInTheGeneralSettingsOpensAWeeksRow() {
        CalendarDate monday = twoWeeks();
        // The expected date is the start of the seeded week, which can fall in the month before
        // the 1st.
        monday.moveToWeekStart();
        MainActivity a = start();
        assertTrue(shadowOf(a).clickMenuItem(R.id.item_settings));
        android.preference.PreferenceActivity settings = Robolectric.buildActivity(
                com.service.meetingschedule.preferences.SettingsActivity.class, shadowOf(a).getNextStartedActivity()).setup().get();
        // The header list is clicked, and it starts a second settings screen; that screen is built
        // from the intent it started.
        settings.getListView().performItemClick(null, 1, 0); // General
        settings = Robolectric.buildActivity(com.service.meetingschedule.preferences.SettingsActivity.class,
                shadowOf(settings).getNextStartedActivity()).setup().get();
        ListView general = settings.getListView();
        for (int i = 0; i < general.getCount(); i++)
            if ("WeekView".equals(((android.preference.Preference) general.getItemAtPosition(i)).getKey()))
                general.performItemClick(null, i, 0);
        ListView list = page(a, 0);
        list.performItemClick(list.getChildAt(0), 0, list.getItemIdAtPosition(0));
        Intent week = shadowOf(a).getNextStartedActivity();
        assertEquals(".ScheduleActivity", week.getComponent().getShortClassName());
        // Month and day are packed as month*100+day, so both must match; for example, 2 and 1 give
        // 201.
        assertEquals(monday.month * 100 + monday.day, week.getIntExtra("Month", -1) * 100 + week.getIntExtra("Day", -1));
    }

    static ListView page(MainActivity a, int tab) {
        ViewPager pager = a.findViewById(R.id.pager);
        // Selecting the tab and idling makes the pager create that page's fragment before it is
        // looked up.
        pager.setCurrentItem(tab);
        idle();
        // The fragment is found under the tag FragmentPagerAdapter gives its pages,
        // "android:switcher:" plus the pager id and the item id, and its android.R.id.list is
        // returned.
        return (ListView) a.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":"
                + ((androidx.fragment.app.FragmentPagerAdapter) pager.getAdapter()).getItemId(tab)).getView().findViewById(android.R.id.list);
    }

    @Test
    public void drawerRowsAndFabOpenTheMidweekEditors() {
        CalendarDate today = twoWeeks();
        insert("assignments", "Year", today.year, "Month", today.month, "Day", today.day, "Assignment", 10);
        MainActivity a = start();
        ListView list = page(a, 0);
        list.performItemClick(list.getChildAt(0), 0, list.getItemIdAtPosition(0));
        Intent editor = shadowOf(a).getNextStartedActivity(); // the stored week in the meeting editor
        assertEquals(".MidweekAssignmentDetailSave", editor.getComponent().getShortClassName());
        // The editor receives the id of the stored week that was clicked, not a new meeting.
        assertEquals(list.getItemIdAtPosition(0), ((Number) editor.getExtras().get("_id")).longValue());
        a.findViewById(R.id.timelocal_fab).performClick();
        assertEquals(".MidweekAssignmentDetailSave", shadowOf(a).getNextStartedActivity().getComponent().getShortClassName());
        drawer(a, -4); // the parts of each hall
        // Drawer entry -4 is stored as the Midweek preference, and that stored value changes what
        // a row click opens next.
        assertEquals(-4, a.getSharedPreferences("meeting", 0).getInt("Midweek", 0));
        list = page(a, 0);
        list.performItemClick(list.getChildAt(0), 0, list.getItemIdAtPosition(0));
        assertEquals(".AssignmentDetailSave", shadowOf(a).getNextStartedActivity().getComponent().getShortClassName());
    }

    @Test
    public void theStudentsContextMenuClearsTheCheckedAssignments() {
        // twoWeeks returns the 1st of the month, so "today" here is the date of the first seeded
        // meeting, not the current day.
        CalendarDate today = twoWeeks();
        insert("assignments", "Year", today.year, "Month", today.month, "Day", today.day, "Assignment", 10);
        // Both seeded meetings get chairman 7, so the final count shows that only the row clicked
        // was cleared, while the other week keeps its chairman.
        SpeakersTest.db().execSQL("UPDATE meetings SET idChairmanLAMM = 7");
        MainActivity a = start();
        drawer(a, -3);
        ListView list = page(a, 0);
        ContextMenu menu = new com.android.internal.view.menu.ContextMenuBuilder(a);
        // The context menu is filled through the activity's own method, with the menu info of row
        // 0, and item 13 is then picked and confirmed.
        a.onCreateListContextMenu(menu, list, new AdapterView.AdapterContextMenuInfo(list.getChildAt(0), 0, list.getItemIdAtPosition(0)));
        assertTrue(a.onContextItemSelected(menu.findItem(13)));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(1, count("SELECT COUNT(*) FROM meetings WHERE idChairmanLAMM IS NULL AND Year = ? AND Month = ? AND Day = ?",
                today.year, today.month, today.day));
    }

    /**
     * Resolves string resources through the application, so expected texts follow the resources
     * instead of fixed English words.
     */
    static String getString(int id) {
        return org.robolectric.RuntimeEnvironment.getApplication().getString(id);
    }
}
