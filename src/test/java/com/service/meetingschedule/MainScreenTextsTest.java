/*
 * Checks that the main screen's visible texts name what the code shows or does. These are the page
 * titles, the period spinner, drawer entries with their section headers and the side-menu rows.
 * They also include the Share and Export submenus on each page, a row's context menu, and the cell
 * text of exported workbooks read with Apache POI. startWithEveryPage grants all four privileges
 * before start(), so every page is present and no privilege dialog appears.
 */
package com.service.meetingschedule;

import static com.service.meetingschedule.MainScreenTest.start;
import static com.service.meetingschedule.SpeakersTest.idle;
import static com.service.meetingschedule.SpeakersTest.insert;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.service.common.MeetingDates;
import com.service.common.MeetingDates.CalendarDate;
import com.service.common.NavigationDrawerFragment;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import schedule.ScheduleMode;

/** The main screen's labels name what the code shows or does there. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTextsTest {

    private static MainActivity startWithEveryPage() {
        // All four privilege flags are committed before the activity reads them; with them set,
        // MainScreenTest expects no privilege dialog at start.
        RuntimeEnvironment.getApplication().getSharedPreferences("meeting", 0).edit().putBoolean("PrivilegeMidweek", true)
                .putBoolean("PrivilegeWeekend", true).putBoolean("PrivilegeTasks", true)
                .putBoolean("PrivilegeAttendants", true).commit();
        return start();
    }

    /** Per id: the header of the entry's section, then the entry's label and subtitle. */
    private static List<String> drawerEntries(MainActivity a, long... ids) {
        // For each requested id, the whole entry list is walked once. An entry with id 0 and a
        // label is a section header and is remembered, so each match is prefixed with the nearest
        // header above it; a match before any header gets "null".
        List<String> labels = new ArrayList<>();
        List<?> entries = ((NavigationDrawerFragment) a.getSupportFragmentManager().findFragmentById(R.id.scrollPanel)).getItems();
        for (long id : ids) {
            String header = null;
            for (Object o : entries) {
                ScheduleMode.ModeState entry = (ScheduleMode.ModeState) o;
                if (entry.getId() == 0 && entry.getLabel() != null)
                    header = entry.getLabel();
                else if (entry.getId() == id)
                    labels.add(header + ": " + entry.getLabel() + " (" + entry.getSubtitle() + ")");
            }
        }
        return labels;
    }

    /** The titles of the visible entries of the Share or Export submenu on this page. */
    private static List<String> submenu(MainActivity a, int page, int submenu) {
        ((ViewPager) a.findViewById(R.id.pager)).setCurrentItem(page);
        // The submenus depend on the current page, so the pager change is left to settle before
        // the options menu is read.
        idle();
        List<String> titles = new ArrayList<>();
        Menu menu = shadowOf(a).getOptionsMenu().findItem(submenu).getSubMenu();
        for (int i = 0; i < menu.size(); i++)
            if (menu.getItem(i).isVisible())
                titles.add(String.valueOf(menu.getItem(i).getTitle()));
        return titles;
    }

    private static MenuItem entry(MainActivity a, int submenu, String title) {
        // Only a visible entry with exactly this title counts. If none exists, the AssertionError
        // carries the missing title, so the failure names the entry.
        Menu menu = shadowOf(a).getOptionsMenu().findItem(submenu).getSubMenu();
        for (int i = 0; i < menu.size(); i++)
            if (title.equals(String.valueOf(menu.getItem(i).getTitle())) && menu.getItem(i).isVisible())
                return menu.getItem(i);
        throw new AssertionError(title);
    }

    private static String cells(File file) throws Exception {
        StringBuilder text = new StringBuilder();
        // try-with-resources closes the workbook. Only the first sheet is read, and every cell's
        // text is joined with '|', so a name found anywhere in the sheet is matched.
        try (XSSFWorkbook book = new XSSFWorkbook(file)) {
            for (Row row : book.getSheetAt(0))
                for (Cell cell : row)
                    text.append(cell.toString()).append('|');
        }
        return text.toString();
    }

    @Test
    public void pagesPeriodsDrawerAndSideMenuReadWhatTheyShow() {
        MainActivity a = startWithEveryPage();
        ViewPager pager = a.findViewById(R.id.pager);
        List<String> tabs = new ArrayList<>();
        for (int i = 0; i < pager.getAdapter().getCount(); i++)
            tabs.add(String.valueOf(pager.getAdapter().getPageTitle(i)));
        assertEquals(Arrays.asList("Midweek meeting", "Weekend meeting", "Field service", "Other"), tabs);
        // the section bar names the period it lists: this month
        assertEquals("Month", String.valueOf(a.getSupportActionBar().getTitle()));
        Spinner periods = (Spinner) a.getSupportActionBar().getCustomView();
        List<String> options = new ArrayList<>();
        // The last option is left out; it is the long listing checked in MainScreenTest.
        for (int i = 0; i < periods.getCount() - 1; i++)
            options.add(String.valueOf(periods.getItemAtPosition(i)));
        assertEquals(Arrays.asList("Week", "Month", "Two months", "Quarter", "Half year", "Year"), options);
        assertEquals(Arrays.asList("Weekend meeting: Outgoing speakers (Assignments)",
                "Midweek meeting: Assignments (Assignment list)", "Midweek meeting: Assignments (Students)"),
                drawerEntries(a, -11, -3, -4));
        ViewGroup side = (ViewGroup) ((ViewGroup) a.findViewById(R.id.menu_container)).getChildAt(0);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < side.getChildCount(); i++)
            if (side.getChildAt(i) instanceof TextView)
                rows.add(String.valueOf(((TextView) side.getChildAt(i)).getText()));
        // in the order of the screens they open (MainScreenTest.sideMenuEntriesOpenTheirScreens)
        assertEquals(Arrays.asList("Week view", "Invitations", "Field service arrangements", "Congregation", "Speakers",
                "Public talks", "Assignment slips", "Export schedule", "Locations", "Special events"), rows);
    }

    @Test
    public void eachPageSharesAndExportsWhatItsEntriesName() throws Exception {
        // Both rows are dated the 10th of this month, a day inside the period shown at start. One
        // student gets a public-talk assignment and the other conducts a field-service
        // arrangement, so each export can be told apart by the names it contains.
        CalendarDate today = MeetingDates.today(), day = new CalendarDate(today.year, today.month, 10);
        long bob = insert("students", "FirstName", "Bob", "LastName", "Ray", "SexMF", 1);
        insert("publictalks_assignments", "Year", day.year, "Month", day.month, "Day", day.day, "idStudent", bob);
        long ann = insert("students", "FirstName", "Ann", "LastName", "Lee", "SexMF", 1);
        insert("arrangements", "Year", day.year, "Month", day.month, "Day", day.day, "HourStart", "09:00", "idConductor", ann);
        MainActivity a = startWithEveryPage();
        assertEquals(Arrays.asList("Midweek meetings", "Midweek page as shown", "Schedule: Midweek meeting",
                "Midweek schedule for PDF", "With options…", "Meeting: For import"), submenu(a, 0, R.id.share_menu));
        // Choosing the PDF entry opens the export dialog rather than writing a file.
        a.onOptionsItemSelected(entry(a, R.id.share_menu, "Midweek schedule for PDF"));
        assertEquals("Export schedule", String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle()));
        assertEquals(Arrays.asList("Midweek meetings", "Midweek page as shown", "Schedule: Weekend meeting", "With options…",
                "Meeting: For import"), submenu(a, 1, R.id.export_menu));
        ContextMenu row = new ContextMenuBuilder(a);
        // The menu info has no view, position 0 and id 1; after submenu(a, 1, ...) the weekend
        // page is current, so item 11 must name the weekend editor.
        a.onCreateListContextMenu(row, null, new AdapterView.AdapterContextMenuInfo(null, 0, 1));
        assertEquals("Edit weekend meeting", String.valueOf(row.findItem(11).getTitle()));
        a.onOptionsItemSelected(entry(a, R.id.export_menu, "Schedule: Weekend meeting"));
        File file = WeekendScheduleTest.exported();
        String weekend = cells(file);
        assertTrue(file.delete());
        // The weekend export must hold the talk assignment's student and not the field-service
        // conductor.
        assertTrue(weekend, weekend.contains("Bob Ray") && !weekend.contains("Ann Lee"));
        assertEquals(Arrays.asList("Meeting: Field service meetings", "Midweek meetings", "Midweek page as shown",
                "Schedule: Field service", "Field service meetings by email", "With options…"), submenu(a, 2, R.id.export_menu));
        a.onOptionsItemSelected(entry(a, R.id.export_menu, "Meeting: Field service meetings"));
        String service = cells(WeekendScheduleTest.exported());
        // The field-service export must include the conductor; this export is read from a new call
        // to exported().
        assertTrue(service, service.contains("Ann Lee"));
    }
}
