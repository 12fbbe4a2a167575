/*
 * Drives the speaker list, the speaker editor, the talk list and the talk editor through
 * Robolectric. It also supplies helpers that other tests import statically: idle pumps the main
 * looper in short steps until loaders finish, db, insert and count reach the schedule database
 * directly, and settles repeats idle until a loader's result matches. speakers seeds the common
 * fixture of two speakers from another congregation and one local publisher. Each test starts an
 * activity from the intent the app would send, then checks list counts, order, result intents and
 * the rows written.
 */
package com.service.meetingschedule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.widget.ListView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

/** The public speakers list and the public talks, started as the app starts them. */
@RunWith(RobolectricTestRunner.class)
public class SpeakersTest {

    /** Runs the main looper until the loaders' background work has come back. */
    static void idle() {
        // Twenty rounds of 20 ms looper time, each followed by a 5 ms real sleep. The sleep lets
        // background threads post their results, and the next round delivers them: about 400 ms of
        // looper time and 100 ms of wall time per call.
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                // The interrupt becomes an unchecked exception so callers need not declare it.
                throw new IllegalStateException(e);
            }
        }
    }

    /**
     * FileProvider keeps each authority's folders in a static map, which outlives a test, and each test has folders of
     * its own: a test that hands a file on empties it first.
     */
    static void forgetSharedFolders() throws ReflectiveOperationException {
        // The cache is a private static field reached by reflection. getDeclaredField throws if
        // the FileProvider on the classpath names it differently.
        java.lang.reflect.Field folders = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
        folders.setAccessible(true);
        ((java.util.Map<?, ?>) folders.get(null)).clear();
    }

    static SQLiteDatabase db() {
        // Every call builds a new ScheduleOpenHelper and asks it for a writable database.
        return new ScheduleOpenHelper(RuntimeEnvironment.getApplication()).getWritableDatabase();
    }

    static long insert(String table, Object... pairs) {
        ContentValues v = new ContentValues();
        // Names and values alternate, e.g. insert("groups", "Name", "North"). Each value is stored
        // as its String.valueOf text, so 6 goes in as "6" and relies on SQLite column affinity. An
        // odd count throws on the missing last value. The result is the new row id.
        for (int i = 0; i < pairs.length; i += 2) v.put((String) pairs[i], String.valueOf(pairs[i + 1]));
        return db().insert(table, null, v);
    }

    /** A row written through the app's own ScheduleDatabase. */
    static long insert(String table, ContentValues v) {
        // Unlike the pairs form, this goes through ScheduleDatabase.insert, and the database is
        // closed in finally even when the insert throws.
        ScheduleDatabase db = new ScheduleDatabase(RuntimeEnvironment.getApplication(), false);
        db.open();
        try {
            return db.insert(table, v);
        } finally {
            db.close();
        }
    }

    static long count(String sql, Object... args) {
        String[] a = new String[args.length];
        // Each argument is bound as text to a ? placeholder. Only the first column of the first
        // row is read, so the query must return a row, as COUNT(*) always does.
        for (int i = 0; i < args.length; i++) a[i] = String.valueOf(args[i]);
        try (Cursor c = db().rawQuery(sql, a)) {
            c.moveToFirst();
            return c.getLong(0);
        }
    }

    /** Waits (up to ten seconds) for a loader's result to show {@code expected}, then asserts it. */
    static <T> void settles(T expected, java.util.function.Supplier<T> actual) {
        // Ten seconds in nanoseconds. The loop stops once the value matches or time runs out, and
        // the assert reads the value once more, so a timeout reports the latest value.
        long end = System.nanoTime() + 10_000_000_000L;
        while (!expected.equals(actual.get()) && System.nanoTime() < end) idle();
        assertEquals(expected, actual.get());
    }

    /** Two speakers of another congregation and a publisher who gives no talks. */
    static long[] speakers() {
        // Returns {congregation id, Ann's id, Bob's id}. Carl has no congregation, so the speakers
        // list shows two rows.
        long north = insert("congregation", "Name", "North");
        long ann = insert("students", "FirstName", "Ann", "LastName", "Lee", "idCongregation", north, "PhoneMobile", "555", "Email", "ann@x.org");
        long bob = insert("students", "FirstName", "Bob", "LastName", "Ray", "idCongregation", north, "PhoneMobile", "777");
        insert("students", "FirstName", "Carl", "LastName", "Local");
        return new long[] {north, ann, bob};
    }

    private static SpeakerListActivity open(Intent intent) {
        SpeakerListActivity list = Robolectric.buildActivity(SpeakerListActivity.class, intent).setup().get();
        idle();
        return list;
    }

    private static ListView rows(SpeakerListActivity list) {
        return (ListView) list.getListFragment().getAdapterView();
    }

    private static void click(SpeakerListActivity list, int position) {
        ListView rows = rows(list);
        // A fresh row view from the adapter is passed in, so the item click listener receives the
        // position and id as a real tap would give them.
        rows.performItemClick(rows.getAdapter().getView(position, null, rows), position, rows.getItemIdAtPosition(position));
        idle();
    }

    @Test
    public void speakersAreListedSearchedAndPicked() {
        long[] ids = speakers();
        // A plain started Activity serves as the sender of the intents.
        Activity main = Robolectric.buildActivity(Activity.class).setup().get();
        SpeakerListActivity list = open(new Intent(main, SpeakerListActivity.class));
        settles(2, () -> rows(list).getCount());
        // The search listener is built on the list and given the query directly, as the search box
        // would. "Ray" leaves only Bob.
        new SpeakerSearchListener(list).onQueryChanged("Ray");
        idle();
        settles(1, () -> rows(list).getCount());

        // Opened as a picker (ForSelection): a row click finishes the list with the chosen row in
        // its result.
        SpeakerListActivity picker = open(new Intent(main, SpeakerListActivity.class).putExtra("ForSelection", true).putExtra("IdItem", 0));
        settles(2, () -> rows(picker).getCount());
        // Row 0 is Ann, whose id and full name come back in the result.
        click(picker, 0);
        assertTrue(picker.isFinishing());
        Intent result = shadowOf(picker).getResultIntent();
        assertEquals(ids[1], result.getLongExtra("_id", 0));
        assertEquals("Ann Lee", result.getStringExtra("FullName"));
    }

    @Test
    public void aSpeakerIsDeletedOrUnlinkedFromItsMenu() {
        long[] ids = speakers();
        SpeakerListActivity list = open(new Intent(RuntimeEnvironment.getApplication(), SpeakerListActivity.class));
        settles(2, () -> rows(list).getCount());
        click(list, 0);  // Ann: no invitation, so her detail opens
        Intent detail = shadowOf(list).getNextStartedActivity();
        assertEquals(SpeakerDetailActivity.class.getName(), detail.getComponent().getClassName());
        // Context item 12 on the clicked row. Confirming the dialog deletes Ann's row from
        // students, and the list drops to one row.
        list.onContextItemSelected(new RoboMenuItem(12));
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(0, count("SELECT COUNT(*) FROM students WHERE _id=?", ids[1]));
        settles(1, () -> rows(list).getCount());

        click(list, 0);  // Bob
        // Context item 14 on Bob keeps his row but clears its congregation. With no congregation
        // he leaves the list, which becomes empty.
        list.onContextItemSelected(new RoboMenuItem(14));
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(1, count("SELECT COUNT(*) FROM students WHERE _id=? AND idCongregation IS NULL", ids[2]));
        settles(0, () -> rows(list).getCount());
    }

    @Test
    public void checkedSpeakersGetAnSmsOrAnEmail() {
        speakers();
        // With ForMultiSelection and SelectToShare, the fab shares the checked speakers.
        Intent share = new Intent(RuntimeEnvironment.getApplication(), SpeakerListActivity.class)
                .putExtra("ForMultiSelection", true).putExtra("SelectToShare", true);
        SpeakerListActivity list = open(share);
        settles(2, () -> rows(list).getCount());
        list.onOptionsItemSelected(new RoboMenuItem(R.id.check_all));
        list.findViewById(R.id.fab).performClick();
        AlertDialog picker = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        shadowOf(picker).clickOnItem(1);  // SMS
        Intent sms = shadowOf(list).getNextStartedActivity();
        // Both mobile numbers are joined with ';', which the URI encodes as %3B: "555;777" becomes
        // smsto:555%3B777.
        assertEquals("smsto:555%3B777", sms.getDataString());
        list.findViewById(R.id.fab).performClick();
        shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).clickOnItem(2);  // e-mail
        Intent mail = shadowOf(list).getNextStartedActivity();
        // Only the start of some intent is checked here; Bob has no e-mail address.
        assertNotNull(mail);
    }

    @Test
    public void withNoSpeakerCheckedNothingIsShared() {
        speakers();
        SpeakerListActivity list = open(new Intent(RuntimeEnvironment.getApplication(), SpeakerListActivity.class)
                .putExtra("ForMultiSelection", true).putExtra("SelectToShare", true));
        // The fab is pressed with nothing checked, and no activity may be started.
        list.findViewById(R.id.fab).performClick();
        idle();
        assertEquals(null, shadowOf(list).getNextStartedActivity());
    }

    /** The edit fields of a screen, in the order they show. */
    static java.util.List<android.widget.EditText> fields(android.view.View view, java.util.List<android.widget.EditText> out) {
        // Walks the tree depth-first in child order, so the list follows the layout order. The
        // caller passes in the list to fill and gets it back.
        if (view instanceof android.widget.EditText) out.add((android.widget.EditText) view);
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) fields(((android.view.ViewGroup) view).getChildAt(i), out);
        }
        return out;
    }

    /** The list's add button: the button that is not the layout's own. */
    static android.view.View addButton(android.view.View view) {
        // Returns the first floating button found depth-first whose id differs from R.id.fab, or
        // null when there is none.
        if (view instanceof com.getbase.floatingactionbutton.FloatingActionButton && view.getId() != R.id.fab) return view;
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                android.view.View found = addButton(((android.view.ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    @Test
    public void aSpeakerAddedFromATalksListGivesThatTalk() {
        long talk = insert("publictalks", "Number", 12, "Title", "Hope");
        SpeakerListActivity list = open(new Intent(RuntimeEnvironment.getApplication(), SpeakerListActivity.class)
                .putExtra("IdItem", 0).putExtra("idTalk", talk).putExtra("Number", 12));
        settles(0, () -> rows(list).getCount());
        addButton(list.findViewById(android.R.id.content)).performClick();
        Intent editorIntent = shadowOf(list).getNextStartedActivity();
        SpeakerDetailSave editor = Robolectric.buildActivity(SpeakerDetailSave.class, editorIntent).setup().get();
        editor.save();  // no name: refused
        assertEquals(0, count("SELECT COUNT(*) FROM students"));
        // f.get(0), the first edit field in layout order, takes the name.
        java.util.List<android.widget.EditText> f = fields(editor.findViewById(android.R.id.content), new java.util.ArrayList<>());
        f.get(0).setText("Dan");
        editor.save();
        long id = shadowOf(editor).getResultIntent().getLongExtra("_id", 0);
        // Saving links the new speaker to the talk in students_talks.
        assertEquals(1, count("SELECT COUNT(*) FROM students_talks WHERE idStudent=? AND idTalk=?", id, talk));
        // The editor's result is handed to the list by hand, since the two activities were built
        // separately. The list then reloads to one row.
        shadowOf(list).receiveResult(editorIntent, Activity.RESULT_OK, shadowOf(editor).getResultIntent());
        idle();
        settles(1, () -> rows(list).getCount());
    }

    @Test
    public void aTalkIsPickedAndShownByItsNumber() {
        long talk = insert("publictalks", "Number", 12, "Title", "Hope");
        insert("publictalks", "Number", 3, "Title", "Faith");
        Intent pick = new Intent(RuntimeEnvironment.getApplication(), PublicTalkListActivity.class).putExtra("ForSelection", true);
        PublicTalkListActivity talks = Robolectric.buildActivity(PublicTalkListActivity.class, pick).setup().get();
        ListView rows = (ListView) ((android.view.ViewGroup) talks.findViewById(android.R.id.content)).getChildAt(0);
        // Position 1 is Hope (number 12), which means the list is ordered by number, with Faith
        // (3) first.
        rows.performItemClick(null, 1, rows.getItemIdAtPosition(1));
        assertEquals(talk, shadowOf(talks).getResultIntent().getLongExtra("idTalk", 0));
        assertEquals(12, shadowOf(talks).getResultIntent().getIntExtra("Number", 0));

        PublicTalkDetailActivity.Launcher.show(talks, 12);
        Intent show = shadowOf(talks).getNextStartedActivity();
        PublicTalkDetailActivity detail = Robolectric.buildActivity(PublicTalkDetailActivity.class, show).setup().get();
        java.util.List<android.widget.EditText> f = fields(detail.findViewById(android.R.id.content), new java.util.ArrayList<>());
        // Field 1 holds the title; field 0, filled when adding a talk, holds the number.
        assertEquals("Hope", f.get(1).getText().toString());
        f.get(1).setText("");
        detail.save();  // a title is required
        // After the refused save the stored title is still Hope.
        assertEquals(1, count("SELECT COUNT(*) FROM publictalks WHERE Title='Hope'"));
        f.get(1).setText("Hope today");
        detail.save();
        assertEquals(1, count("SELECT COUNT(*) FROM publictalks WHERE _id=? AND Title='Hope today'", talk));
    }

    private static String names(SpeakerListActivity list) {
        StringBuilder sb = new StringBuilder();
        ListView rows = rows(list);
        for (int i = 0; i < rows.getCount(); i++) {
            // Column 1 of each cursor row holds the full name.
            sb.append(((Cursor) rows.getItemAtPosition(i)).getString(1)).append(';');
        }
        return sb.toString();
    }

    @Test
    public void theSpeakersSheetIsExported() {
        speakers();
        SpeakerListActivity list = open(new Intent(RuntimeEnvironment.getApplication(), SpeakerListActivity.class));
        settles(2, () -> rows(list).getCount());
        androidx.appcompat.view.menu.MenuBuilder menu = new androidx.appcompat.view.menu.MenuBuilder(list);
        list.onCreateOptionsMenu(menu);
        list.onOptionsItemSelected(menu.findItem(R.id.export_all_congregations));
        // The latest export must be an .xlsx workbook.
        assertTrue(WeekendScheduleTest.exported().getName().endsWith(".xlsx"));
    }

    @Test
    public void sortsDrawerFiltersAndTheVisitingList() {
        long[] ids = speakers();
        // Ann gets rating 2 and Bob rating 1; the rating sort and the rating A filter below depend
        // on these values.
        db().execSQL("UPDATE students SET Rating=2 WHERE _id=" + ids[1]);
        db().execSQL("UPDATE students SET Rating=1 WHERE _id=" + ids[2]);
        SpeakerListActivity list = open(new Intent(RuntimeEnvironment.getApplication(), SpeakerListActivity.class));
        androidx.appcompat.view.menu.MenuBuilder menu = new androidx.appcompat.view.menu.MenuBuilder(list);
        list.onCreateOptionsMenu(menu);
        android.view.SubMenu sorts = menu.findItem(R.id.sort_list).getSubMenu();
        assertEquals("By name, By last name", sorts.findItem(2).getTitle() + ", " + sorts.findItem(3).getTitle());
        // Each sort item is chosen once, ending on 4, and every sort must keep both rows.
        for (int sort : new int[] {2, 3, 5, 6, 4}) {
            list.onOptionsItemSelected(sorts.findItem(sort));
            idle();
            settles(2, () -> rows(list).getCount());
        }
        settles("Ann Lee;Bob Ray;", () -> names(list));  // rating, best (highest) first
        list.onOptionsItemSelected(sorts.findItem(4));
        idle();
        settles("Bob Ray;Ann Lee;", () -> names(list));  // the same item again turns the order round

        com.service.common.NavigationDrawerFragment drawer = (com.service.common.NavigationDrawerFragment)
                list.getSupportFragmentManager().findFragmentById(R.id.drawer_fragment);
        drawer.selectItem(11L, true);  // rating A
        list.onDrawerItemSelected(drawer.getSelectedItem());
        idle();
        settles("Bob Ray;", () -> names(list));
        drawer.selectItem(10L, true);  // with an e-mail address
        list.onDrawerItemSelected(drawer.getSelectedItem());
        idle();
        settles("Ann Lee;", () -> names(list));
        // Ann's assignment is in 2020 and Bob's in 2030, so only Bob has a talk to come.
        insert("publictalks_assignments", "Year", 2020, "Month", 1, "Day", 4, "idStudent", ids[1]);
        insert("publictalks_assignments", "Year", 2030, "Month", 1, "Day", 5, "idStudent", ids[2]);
        drawer.selectItem(7L, true);  // with a talk to come
        list.onDrawerItemSelected(drawer.getSelectedItem());
        idle();
        settles("Bob Ray;", () -> names(list));

        // the visiting list: the speakers invited for the week of the date
        com.service.common.MeetingDates.CalendarDate saturday = new com.service.common.MeetingDates.CalendarDate(2026, 2, 14);
        // Bob is invited for 2026-2-14. The visiting list (IdItem 2) carries that date in its
        // extras and must show only him.
        long invitation = insert("invitations", "idStudent", ids[2]);
        insert("invitations_dates", "idInvitation", invitation, "Year", 2026, "Month", 2, "Day", 14);
        Intent visiting = new Intent(RuntimeEnvironment.getApplication(), SpeakerListActivity.class).putExtra("IdItem", 2);
        saturday.putExtras(visiting);
        SpeakerListActivity visitors = open(visiting);
        settles("Bob Ray;", () -> names(visitors));
    }

    @Test
    public void theListStartsOnAllCongregationsAndASortKeepsTheChosenOne() {
        speakers();
        // A third speaker, from a second congregation named South.
        insert("students", "FirstName", "Dan", "LastName", "South", "idCongregation", insert("congregation", "Name", "South"));
        SpeakerListActivity list = open(new Intent(RuntimeEnvironment.getApplication(), SpeakerListActivity.class));
        settles(3, () -> rows(list).getCount());
        android.widget.Spinner congregations = (android.widget.Spinner) list.getSupportActionBar().getCustomView();
        // The action bar's spinner starts on the all-congregations entry.
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.all_congregations), congregations.getSelectedItem().toString());
        androidx.appcompat.view.menu.MenuBuilder menu = new androidx.appcompat.view.menu.MenuBuilder(list);
        list.onCreateOptionsMenu(menu);
        list.onOptionsItemSelected(menu.findItem(R.id.sort_list).getSubMenu().findItem(2));
        idle();
        settles("Ann Lee;Bob Ray;Dan South;", () -> names(list));

        congregations.setSelection(2); // South, after all and North
        idle();
        settles("Dan South;", () -> names(list));
        // Choosing another sort keeps South selected, so the list still shows only Dan.
        list.onOptionsItemSelected(menu.findItem(R.id.sort_list).getSubMenu().findItem(3));
        idle();
        settles("Dan South;", () -> names(list));
        // Going back to all congregations brings back all three rows.
        congregations.setSelection(0);
        idle();
        settles(3, () -> rows(list).getCount());
    }

    @Test
    public void theTalksListOfTheSideMenuEditsAndAddsTalks() {
        insert("publictalks", "Number", 12, "Title", "Hope");
        MainActivity main = MainScreenTest.start();
        ((android.view.ViewGroup) ((android.view.ViewGroup) main.findViewById(R.id.menu_container)).getChildAt(0)).getChildAt(5).performClick();
        org.robolectric.android.controller.ActivityController<PublicTalkListActivity> controller =
                Robolectric.buildActivity(PublicTalkListActivity.class, shadowOf(main).getNextStartedActivity()).setup();
        PublicTalkListActivity talks = controller.get();
        ListView rows = (ListView) ((android.view.ViewGroup) talks.findViewById(android.R.id.content)).getChildAt(0);
        // Position 0 is the only talk. Clicking it starts the detail screen to edit that talk.
        rows.performItemClick(null, 0, rows.getItemIdAtPosition(0));
        Intent edit = shadowOf(talks).getNextStartedActivity();
        PublicTalkDetailActivity detail = Robolectric.buildActivity(PublicTalkDetailActivity.class, edit).setup().get();
        java.util.List<android.widget.EditText> f = fields(detail.findViewById(android.R.id.content), new java.util.ArrayList<>());
        assertEquals("Hope", f.get(1).getText().toString());
        f.get(1).setText("Hope today");
        detail.save();
        // Once the result is handed back, the row shows the number and the new title joined by " -
        // ".
        shadowOf(talks).receiveResult(edit, Activity.RESULT_OK, shadowOf(detail).getResultIntent());
        assertEquals("12 - Hope today", ((android.widget.TextView) rows.getAdapter().getView(0, null, rows)).getText().toString());

        // The add item of the talk list's menu starts an empty detail screen.
        assertTrue(shadowOf(talks).clickMenuItem(R.id.addBtn));
        Intent add = shadowOf(talks).getNextStartedActivity();
        detail = Robolectric.buildActivity(PublicTalkDetailActivity.class, add).setup().get();
        f = fields(detail.findViewById(android.R.id.content), new java.util.ArrayList<>());
        f.get(0).setText("3");
        f.get(1).setText("Faith");
        detail.save();
        shadowOf(talks).receiveResult(add, Activity.RESULT_OK, shadowOf(detail).getResultIntent());
        assertEquals(2, rows.getCount());
        // Talk 3 sorts before 12, so it becomes row 0.
        assertEquals("3 - Faith", ((android.widget.TextView) rows.getAdapter().getView(0, null, rows)).getText().toString());
        // After these changes the talk list has set RESULT_OK for its own caller.
        assertEquals(Activity.RESULT_OK, shadowOf(talks).getResultCode());
    }
}
