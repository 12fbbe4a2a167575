/*
 * Robolectric tests that start the people screens with the intents and extras the app uses, then
 * check results, dialogs, started intents, files and database rows. @Before turns on the midweek
 * and weekend flags and inserts three people: Cy has no phone. It also inserts one assignment
 * dated today, with Ann as student and Bob as assistant. Screens load on worker threads, so
 * openList() and openAvailability() call settle(), and tests call it again after each action that
 * reloads. Picker, share and assignments modes are chosen only by intent extras, and each mode's
 * result is read from the activity's shadow.
 */
package com.service.meetingschedule;

import static org.junit.Assert.*;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.service.common.MeetingDates;
import com.service.common.MeetingDates.CalendarDate;
import com.service.common.widgets.EditTextDate;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.Shadows;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import lists.BaseListFragment;

/** The people screens run as the app starts them: the list, its pickers and sends, a person, an availability. */
@RunWith(RobolectricTestRunner.class)
public class PeopleScreensTest {
    /**
     * The application context, used for the database, preferences, strings and intents in every
     * test.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    private long ann, bob, cy;

    /**
     * Each person is stored with status 2 and an e-mail made from the lowercased first name. The
     * phone may be null. Saving with id 0L inserts a row and returns its id.
     */
    private long person(ScheduleDatabase db, String first, String last, String phone) {
        ContentValues v = new ContentValues();
        v.put("FirstName", first);
        v.put("LastName", last);
        v.put("Status", 2);
        v.put("Email", first.toLowerCase() + "@example.org");
        v.put("PhoneMobile", phone);
        return GroupActivityHelper.saveRow(db, "students", 0L, v);
    }

    @Before
    public void seed() {
        // The flags are saved before any screen opens, so the list and the send options read them
        // on start.
        GroupActivityHelper.PrivilegeFlags flags = new GroupActivityHelper.PrivilegeFlags(context);
        flags.showMidweek = true;
        flags.showWeekend = true;
        flags.save(context);
        ScheduleDatabase db = new ScheduleDatabase(context, false);
        db.open();
        ann = person(db, "Ann", "Lee", "5551");
        bob = person(db, "Bob", "Kay", "5552");
        cy = person(db, "Cy", "Moe", null);
        ContentValues part = new ContentValues();
        // The part is dated today, which puts it in the week that weekArgs() also sends.
        MeetingDates.today().putValues(part);
        part.put("idStudent", ann);
        part.put("idAssistant", bob);
        part.put("Assignment", 10);
        GroupActivityHelper.saveRow(db, "assignments", 0L, part);
        db.close();
    }

    /** Lets the loaders' threads finish and the main looper run what they posted. */
    private static void settle() {
        // Runs 15 rounds of a 40 ms sleep and a main-looper idle, about 0.6 s in all. An
        // interruption is recorded again on the thread rather than swallowed.
        for (int i = 0; i < 15; i++) {
            try {
                Thread.sleep(40);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            ShadowLooper.idleMainLooper();
        }
    }

    private StudentListActivity openList(Bundle extras) {
        Intent intent = new Intent(context, StudentListActivity.class);
        // An empty bundle is not attached, so the screen starts as the plain list.
        if (!extras.isEmpty()) {
            intent.putExtras(extras);
        }
        StudentListActivity activity = Robolectric.buildActivity(StudentListActivity.class, intent).setup().get();
        settle();
        return activity;
    }

    private static ListView shownList(StudentListActivity activity) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            // The shown page is the list fragment that is both resumed and visible to the user. If
            // none is, the method returns null.
            if (f instanceof BaseListFragment && f.isResumed() && f.getUserVisibleHint()) {
                return (ListView) ((BaseListFragment) f).getAdapterView();
            }
        }
        return null;
    }

    private static String names(ListView list) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < list.getCount(); i++) {
            Cursor c = (Cursor) list.getItemAtPosition(i);
            // Names are joined with commas and have no leading separator.
            sb.append(sb.length() > 0 ? "," : "").append(c.getString(c.getColumnIndexOrThrow("FullName")));
        }
        return sb.toString();
    }

    private static AlertDialog latestDialog() {
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Picks the entry of the send options dialog with this id. */
    private static void chooseOption(AlertDialog dialog, int id) {
        ListView options = dialog.getListView();
        for (int i = 0; i < options.getCount(); i++) {
            if (((SendOptionAdapter.SendOption) options.getItemAtPosition(i)).getId() == id) {
                // The entry is clicked by position through the dialog's shadow. The test fails if
                // no entry has the id.
                Shadows.shadowOf(dialog).clickOnItem(i);
                ShadowLooper.idleMainLooper();
                return;
            }
        }
        fail("no option " + id);
    }

    private Bundle weekArgs() {
        Bundle args = new Bundle();
        // Today's date plus Option 0 are the arguments that openAssignmentsSend() passes under
        // "Assistant".
        MeetingDates.today().putInBundle(args);
        args.putInt("Option", 0);
        return args;
    }

    // ---- browse ----

    @Test
    public void peopleListShowsEveryoneAndTheSearchNarrowsIt() {
        StudentListActivity activity = openList(new Bundle());
        ListView list = shownList(activity);
        assertEquals("Ann Lee,Bob Kay,Cy Moe", names(list));

        // Calling the listener directly runs the search without a search view.
        new SearchListener(activity).onQueryChanged("bo");
        settle();
        assertEquals("Bob Kay", names(list));
    }

    @Test
    public void aDrawerEntryNarrowsTheListToItsPeople() {
        ScheduleDatabase db = new ScheduleDatabase(context, false);
        db.open();
        // Ann and Cy get BibleReading set to 1, so drawer entry -50 lists just those two.
        db.setFlag("BibleReading", 1, ann + "," + cy);
        db.close();
        StudentListActivity activity = openList(new Bundle());
        // The drawer fragment's ListView is found by walking its view tree.
        ListView entries = findList(activity.getSupportFragmentManager().findFragmentById(R.id.navigation_drawer).getView());
        for (int i = 0; i < entries.getCount(); i++) {
            Object entry = entries.getItemAtPosition(i);
            if (entry instanceof SendOptionAdapter.SendOption && ((SendOptionAdapter.SendOption) entry).getId() == -50) {
                entries.performItemClick(null, i, i);
            }
        }
        settle();
        assertEquals("Ann Lee,Cy Moe", names(shownList(activity)));
    }

    /** The titles of the context menu of Ann's row, each followed by ";". */
    private String contextTitles(StudentListActivity activity) {
        // A bare View stands for the row. Its tag Bundle carries the _id and FullName that
        // onCreateListContextMenu reads.
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        android.view.View row = new android.view.View(activity);
        Bundle ann = new Bundle();
        ann.putLong("_id", this.ann);
        ann.putString("FullName", "Ann Lee");
        row.setTag(ann);
        activity.onCreateListContextMenu(menu, row, new android.widget.AdapterView.AdapterContextMenuInfo(row, 0, this.ann));
        StringBuilder sb = new StringBuilder();
        // Each item is written as "id title;", so the ids and titles are checked together.
        for (int i = 0; i < menu.size(); i++) sb.append(menu.getItem(i).getItemId()).append(' ').append(menu.getItem(i).getTitle()).append(';');
        return sb.toString();
    }

    private static android.widget.Spinner findSpinner(android.view.View view) {
        if (view instanceof android.widget.Spinner) return (android.widget.Spinner) view;
        android.widget.Spinner found = null;
        // Depth-first search: the loop stops at the first Spinner found.
        for (int i = 0; view instanceof android.view.ViewGroup && found == null && i < ((android.view.ViewGroup) view).getChildCount(); i++) {
            found = findSpinner(((android.view.ViewGroup) view).getChildAt(i));
        }
        return found;
    }

    /** A row's menu deletes a person for good (14) or, under an active status entry, takes them off the list (12); the absences sort by date. */
    @Test
    public void theRowMenuAndTheSortsSayWhatTheyDo() {
        StudentListActivity activity = openList(new Bundle());
        // With no status entry active, the menu offers delete (14). After the first active entry
        // is selected, it offers remove (12) instead.
        assertEquals("10 View student;11 Edit student;14 Delete student;", contextTitles(activity));
        android.widget.Spinner status = findSpinner(activity.getWindow().getDecorView());
        for (int i = 0; i < status.getCount(); i++) {
            if (((com.service.common.CommonUtils.FilterItem) status.getItemAtPosition(i)).isActive()) {
                status.setSelection(i);
                break;
            }
        }
        settle();
        assertEquals("10 View student;11 Edit student;12 Remove student;", contextTitles(activity));
        // Option 31 is titled Date.
        android.view.Menu options = Shadows.shadowOf(activity).getOptionsMenu();
        assertEquals("Date", String.valueOf(options.findItem(31).getTitle()));
    }

    private static ListView findList(android.view.View view) {
        if (view instanceof ListView) {
            return (ListView) view;
        }
        ListView found = null;
        for (int i = 0; view instanceof android.view.ViewGroup && found == null && i < ((android.view.ViewGroup) view).getChildCount(); i++) {
            found = findList(((android.view.ViewGroup) view).getChildAt(i));
        }
        return found;
    }

    @Test
    @Config(qualifiers = "sw600dp-w1024dp-h768dp")
    public void onALargeScreenTheTappedPersonShowsBesideTheList() {
        StudentListActivity activity = openList(new Bundle());
        ListView list = shownList(activity);
        // Tapping position 1 shows Bob. Tapping position 2 changes the same TextView to Cy, so the
        // pane is updated in place.
        list.performItemClick(list.getChildAt(1), 1, list.getItemIdAtPosition(1));
        settle();
        assertTrue(activity.isDetailShown());
        TextView firstName = activity.getDetailView().findViewById(R.id.firstNameText);
        assertEquals("Bob", firstName.getText().toString());

        list.performItemClick(list.getChildAt(2), 2, list.getItemIdAtPosition(2));
        settle();
        assertEquals("Cy", firstName.getText().toString());
    }

    // ---- pickers ----

    @Test
    public void pickerReturnsTheTappedPersonAndMultiPickerTheCheckedIds() {
        Bundle extras = new Bundle();
        // In single-pick mode a tap finishes the screen with result -1 (RESULT_OK), carrying the
        // tapped row's _id and FullName.
        extras.putBoolean("ForSelection", true);
        StudentListActivity picker = openList(extras);
        ListView list = shownList(picker);
        list.performItemClick(list.getChildAt(1), 1, list.getItemIdAtPosition(1));
        assertTrue(picker.isFinishing());
        assertEquals(-1, Shadows.shadowOf(picker).getResultCode());
        assertEquals(bob, Shadows.shadowOf(picker).getResultIntent().getLongExtra("_id", 0));
        assertEquals("Bob Kay", Shadows.shadowOf(picker).getResultIntent().getStringExtra("FullName"));

        // The same extras are reused, with multi-selection added. Checking positions 0 and 2
        // returns Ann's and Cy's ids joined by a comma, and IdParent is passed back unchanged.
        extras.putBoolean("ForMultiSelection", true);
        extras.putInt("IdTab", 0);
        extras.putLong("IdParent", 7L);
        StudentListActivity multi = openList(extras);
        list = shownList(multi);
        list.setItemChecked(0, true);
        list.setItemChecked(2, true);
        multi.findViewById(R.id.selection_fab).performClick();
        Intent result = Shadows.shadowOf(multi).getResultIntent();
        assertEquals(ann + "," + cy, result.getStringExtra("ListIds"));
        assertEquals(7L, result.getLongExtra("IdParent", 0));
    }

    // ---- the share-mode selection's send options ----

    private StudentListActivity openShareSelection() {
        Bundle extras = new Bundle();
        extras.putBoolean("ForMultiSelection", true);
        // SelectToShare makes the selection button open the send options instead of returning ids.
        extras.putBoolean("SelectToShare", true);
        extras.putInt("IdTab", 0);
        return openList(extras);
    }

    @Test
    public void bulkAssignSetsTheRoleOfTheCheckedPeopleOnceConfirmed() {
        StudentListActivity activity = openShareSelection();
        ListView list = shownList(activity);
        list.setItemChecked(0, true);
        list.setItemChecked(1, true);
        activity.findViewById(R.id.selection_fab).performClick();
        // The dialog title ends with the checked count over the row count: 2 of the 3 people.
        assertTrue(Shadows.shadowOf(latestDialog()).getTitle().toString().endsWith("2 / 3"));
        // Picking entry -50 only asks for confirmation. Nothing is written until the positive
        // button is pressed.
        chooseOption(latestDialog(), -50);
        assertEquals(0, GroupActivityHelper.loadPerson(ann, context).getInt("BibleReading"));

        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(1, GroupActivityHelper.loadPerson(ann, context).getInt("BibleReading"));
        assertEquals(1, GroupActivityHelper.loadPerson(bob, context).getInt("BibleReading"));
        // Cy was not checked, so his value stays 0.
        assertEquals(0, GroupActivityHelper.loadPerson(cy, context).getInt("BibleReading"));
        assertEquals(context.getString(R.string.changes_saved), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void sendOptionsNeedACheckedPerson() {
        StudentListActivity activity = openShareSelection();
        // The last dialog is recorded first, so the check below proves that no new dialog opened.
        Dialog before = ShadowDialog.getLatestDialog();
        activity.findViewById(R.id.selection_fab).performClick();
        assertSame(before, ShadowDialog.getLatestDialog());
        assertEquals(context.getString(R.string.nothing_selected), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void smsGoesToTheNumbersOfTheCheckedPeople() {
        StudentListActivity activity = openShareSelection();
        ListView list = shownList(activity);
        list.setItemChecked(0, true);
        list.setItemChecked(1, true);
        activity.findViewById(R.id.selection_fab).performClick();
        // Option 101 starts an SENDTO intent whose address joins the checked numbers with ';' in
        // row order: Ann's 5551, then Bob's 5552.
        chooseOption(latestDialog(), 101);
        Intent sms = Shadows.shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        assertEquals("5551;5552", sms.getData().getSchemeSpecificPart());
    }

    // ---- the assignments send ----

    private StudentListActivity openAssignmentsSend() {
        Bundle extras = new Bundle();
        extras.putBoolean("ForMultiSelection", true);
        // Both selection flags, plus SelectToAssignments and this week's arguments under
        // "Assistant", make the screen send assignments.
        extras.putBoolean("ForSelection", true);
        extras.putBoolean("SelectToAssignments", true);
        extras.putBundle("Assistant", weekArgs());
        return openList(extras);
    }

    @Test
    public void assignmentsSendMailsEachCheckedPersonTheirPartsOfTheWeek() {
        StudentListActivity activity = openAssignmentsSend();
        ListView list = shownList(activity);
        // All three rows are checked, but only people with a part this week get mail.
        for (int i = 0; i < list.getCount(); i++) {
            list.setItemChecked(i, true);
        }
        activity.findViewById(R.id.selection_fab).performClick();
        settle();
        StringBuilder mails = new StringBuilder();
        Intent chooser;
        // Every started intent is drained. Each one is a chooser that wraps a mail intent under
        // EXTRA_INTENT.
        while ((chooser = Shadows.shadowOf(activity).getNextStartedActivity()) != null) {
            Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
            // Newlines become '|', so each mail fits on one line, and sortLines makes the order of
            // the mails irrelevant.
            mails.append(mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]).append(" ")
                    .append(mail.getCharSequenceExtra(Intent.EXTRA_TEXT).toString().replace('\n', '|')).append(";");
        }
        String day = MeetingDates.today().format(context);
        // Cy has no part this week: no mail for him.
        assertEquals("ann@example.org Ann Lee|" + day + ": " + context.getString(R.string.part_reading) + "|;"
                + "bob@example.org Bob Kay|" + day + ": " + context.getString(R.string.assistant_label) + "|;",
                sortLines(mails.toString()));
        // No fragment tagged appfile_fragment is left behind once the send ends.
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("appfile_fragment"));
    }

    @Test
    public void aRowsShareButtonMailsThatPersonTheirParts() throws Exception {
        StudentListActivity activity = openAssignmentsSend();
        // The first ImageButton in the first row is its share button. The dialog it opens is
        // titled with that person's name.
        shareButton(shownList(activity).getChildAt(0)).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("Ann Lee", Shadows.shadowOf(latestDialog()).getTitle().toString());
        SpeakersTest.forgetSharedFolders();
        chooseOption(latestDialog(), 102);
        Intent mail = Shadows.shadowOf(activity).getNextStartedActivity();
        Intent inner = mail.getParcelableExtra(Intent.EXTRA_INTENT);
        // The attachment may sit on the wrapped intent or on the outer one, so both are tried.
        android.net.Uri attached = (inner != null ? inner : mail).getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", attached.getScheme()); // readable by the mail app
        String name;
        // The content URI is queried for its display name. The file with that name is then read
        // from the cache directory.
        try (android.database.Cursor file = activity.getContentResolver().query(attached, null, null, null, null)) {
            file.moveToFirst();
            name = file.getString(file.getColumnIndex(android.provider.OpenableColumns.DISPLAY_NAME));
        }
        String text = new String(java.nio.file.Files.readAllBytes(new File(activity.getCacheDir(), name).toPath()), "UTF-8");
        assertTrue(text, text.contains(context.getString(R.string.part_reading)));
    }

    private static android.widget.ImageButton shareButton(android.view.View view) {
        if (view instanceof android.widget.ImageButton) {
            return (android.widget.ImageButton) view;
        }
        android.widget.ImageButton found = null;
        for (int i = 0; view instanceof android.view.ViewGroup && found == null && i < ((android.view.ViewGroup) view).getChildCount(); i++) {
            found = shareButton(((android.view.ViewGroup) view).getChildAt(i));
        }
        return found;
    }

    private static String sortLines(String joined) {
        // String.split drops the empty piece after the trailing ';'. The sorted parts are joined
        // again and one ';' is appended.
        String[] parts = joined.split(";");
        java.util.Arrays.sort(parts);
        return String.join(";", parts) + ";";
    }

    @Test
    public void sendInTheBackgroundShowsANotificationWhoseStopActionCancelsTheSend() {
        StudentListActivity activity = openAssignmentsSend();
        // The positive button of the progress dialog moves the send to the background, which posts
        // a notification on the GMAIL channel.
        activity.onSendStarted();
        ShadowLooper.idleMainLooper();
        AlertDialog progress = (AlertDialog) ShadowDialog.getLatestDialog();
        progress.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification shown = Shadows.shadowOf(manager).getAllNotifications().get(0);
        assertEquals("GMAIL", shown.getChannelId());

        // A second send is refused while this one runs.
        activity.findViewById(R.id.selection_fab).performClick();
        assertEquals(context.getString(R.string.sending_in_background), ShadowToast.getTextOfLatestToast());

        // The static flag is reset first, so only the broadcast from the notification's first
        // action can set it.
        AppFileFragment.cancelled = false;
        Intent stop = Shadows.shadowOf(shown.actions[0].actionIntent).getSavedIntent();
        context.sendBroadcast(stop);
        ShadowLooper.idleMainLooper();
        assertTrue(AppFileFragment.cancelled);
    }

    // ---- exports ----

    @Test
    public void exportWritesThePeopleListSpreadsheet() {
        StudentListActivity activity = openList(new Bundle());
        Shadows.shadowOf(activity).clickMenuItem(R.id.export_publishers);
        // The sheet is written on a thread that says so when done.
        for (int i = 0; i < 20 && ShadowToast.getTextOfLatestToast() == null; i++) {
            settle();
        }
        // The file name is the tab_students string with .xlsx, inside Export/ under the app's
        // external files directory.
        File sheet = new File(context.getExternalFilesDir(null), "Export/" + activity.getString(R.string.tab_students) + ".xlsx");
        assertTrue(sheet.length() > 0);
    }

    // ---- remove / delete ----

    @Test
    public void contextMenuDeletesThePersonPermanentlyOnceConfirmed() {
        StudentListActivity activity = openList(new Bundle());
        ListView list = shownList(activity);
        // Position 1 is Bob. His name is the menu header, and item 14 deletes him once the dialog
        // is confirmed.
        assertTrue(list.showContextMenuForChild(list.getChildAt(1)));
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        list.createContextMenu(menu);
        assertEquals("Bob Kay", menu.getHeaderTitle().toString());
        activity.onContextItemSelected(menu.findItem(14));
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        // After the delete, loadPerson returns null for Bob's id.
        assertNull(GroupActivityHelper.loadPerson(bob, context));
        assertEquals("Ann Lee,Cy Moe", names(list));
    }

    // ---- a person ----

    @Test
    public void personScreenTogglesTheFavouriteAndReportsIt() {
        // The person's loaded row becomes the intent extras, with Favorite set to 0. The toggle
        // then stores 1 and returns it in the result.
        Intent intent = new Intent(context, StudentDetailActivity.class).putExtras(GroupActivityHelper.loadPerson(ann, context))
                .putExtra("Favorite", 0);
        StudentDetailActivity activity = Robolectric.buildActivity(StudentDetailActivity.class, intent).setup().get();
        settle();
        assertEquals("Ann", ((TextView) activity.findViewById(R.id.firstNameText)).getText().toString());

        activity.onOptionsItemSelected(new RoboMenuItem(R.id.menu_action_favorite));
        assertEquals(1, GroupActivityHelper.loadPerson(ann, context).getInt("Favorite"));
        Intent result = Shadows.shadowOf(activity).getResultIntent();
        assertEquals(-1, Shadows.shadowOf(activity).getResultCode());
        assertEquals(1, result.getIntExtra("Favorite", 0));
        assertEquals(ann, result.getLongExtra("_id", 0));
    }

    private static String rowTitles(ListView list) {
        // Reads text2 of each child view the list has laid out.
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < list.getChildCount(); i++) {
            sb.append(sb.length() > 0 ? "," : "").append(((TextView) list.getChildAt(i).findViewById(android.R.id.text2)).getText());
        }
        return sb.toString();
    }

    @Test
    public void personPagesListTheirAvailabilityAndParts() {
        ScheduleDatabase db = new ScheduleDatabase(context, false);
        db.open();
        // Bob gets an availability that ended in February 2020 and one that started in March 2020
        // with an empty end date. Their notes, "past" and "open", show as row titles.
        ContentValues past = db.buildValues(bob, new CalendarDate(2020, 1, 1), new CalendarDate(2020, 2, 1), 1, "past");
        GroupActivityHelper.saveRow(db, "publishers_schedules", 0L, past);
        ContentValues open = db.buildValues(bob, new CalendarDate(2020, 3, 1), new CalendarDate(), 0, "open");
        GroupActivityHelper.saveRow(db, "publishers_schedules", 0L, open);
        db.close();
        Intent intent = new Intent(context, StudentDetailActivity.class).putExtras(GroupActivityHelper.loadPerson(bob, context))
                .putExtra("Favorite", 0);
        StudentDetailActivity activity = Robolectric.buildActivity(StudentDetailActivity.class, intent).setup().get();
        androidx.viewpager.widget.ViewPager pager = activity.findViewById(R.id.pager);
        // Page 1 holds the schedules list. Only the open-ended availability is listed there.
        pager.setCurrentItem(1);
        settle();
        ListView schedules = null, parts = null;
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f instanceof AssignmentListFragment) {
                parts = (ListView) ((BaseListFragment) f).getAdapterView();
            } else if (f instanceof ScheduleListFragment) {
                schedules = (ListView) ((BaseListFragment) f).getAdapterView();
            }
        }
        // The upcoming section: an availability with no end date, not one that ended.
        assertEquals("open", rowTitles(schedules));
        // Page 2 holds the parts list. The toggle below hides the parts where Bob is only the
        // assistant.
        pager.setCurrentItem(2);
        settle();
        // Bob assists Ann this week: all parts, then none once the assistant's parts are hidden.
        assertEquals("Ann Lee / Bob Kay", rowTitles(parts));
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.menu_action_assitant_toggle));
        settle();
        assertEquals("", rowTitles(parts));
    }

    // ---- an availability ----

    private PublisherScheduleDetailSave openAvailability(Intent extras) {
        // The editor is built from the given extras and settled before use.
        Intent intent = new Intent(context, PublisherScheduleDetailSave.class).putExtras(extras);
        PublisherScheduleDetailSave activity = Robolectric.buildActivity(PublisherScheduleDetailSave.class, intent).setup().get();
        settle();
        return activity;
    }

    /** Fills the slot dialog (day position of the Monday-first list, hours) and presses OK. */
    private static AlertDialog enterSlot(PublisherScheduleDetailSave activity, int dayPosition, String start, String end) {
        // The dialog is returned so the caller can check whether OK left it open.
        activity.findViewById(R.id.btnAddSlot).performClick();
        AlertDialog dialog = latestDialog();
        ((Spinner) dialog.findViewById(R.id.cmbDayOfWeek)).setSelection(dayPosition);
        ((EditText) dialog.findViewById(R.id.edtIniHour)).setText(start);
        ((EditText) dialog.findViewById(R.id.edtEndHour)).setText(end);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        return dialog;
    }

    @Test
    public void availabilityIsSavedWithItsSlotAndReopensOnTheSameDay() {
        // A new availability for Ann starts on 1 Dec 2026 and has one slot at list position 0,
        // from 10:00 to 12:00. Saving returns the new row's _id.
        PublisherScheduleDetailSave editor = openAvailability(new Intent().putExtra("idPublisher", ann).putExtra("PublisherName", "Ann Lee"));
        ((EditTextDate) editor.findViewById(R.id.txtIni)).setDate(new CalendarDate(2026, 12, 1));
        enterSlot(editor, 0, "10:00", "12:00");
        editor.onOptionsItemSelected(new RoboMenuItem(R.id.menu_save));
        assertTrue(editor.isFinishing());
        long id = Shadows.shadowOf(editor).getResultIntent().getLongExtra("_id", 0);
        Bundle row = GroupActivityHelper.loadSchedule(id, context);
        assertEquals(ann, row.getLong("idPublisher"));
        assertEquals(1, row.getInt("availability"));

        // Reopening from the saved row shows one slot. Position 0 of the Monday-first list reads
        // back as day 1.
        PublisherScheduleDetailSave reopened = openAvailability(new Intent().putExtras(row));
        LinearLayout slots = reopened.findViewById(R.id.slotContainer);
        assertEquals(1, slots.getChildCount());
        assertEquals(MeetingDates.getDayName(context, 1), ((TextView) slots.getChildAt(0).findViewById(R.id.dayText)).getText().toString());
    }

    @Test
    public void availabilityChecksItsDatesAndSlots() {
        PublisherScheduleDetailSave editor = openAvailability(new Intent().putExtra("idPublisher", ann).putExtra("PublisherName", "Ann Lee"));
        ((EditTextDate) editor.findViewById(R.id.txtIni)).setDate(new CalendarDate(2026, 12, 1));
        ((EditTextDate) editor.findViewById(R.id.txtEnd)).setDate(new CalendarDate(2026, 11, 1));
        editor.onOptionsItemSelected(new RoboMenuItem(R.id.menu_save));
        assertNotNull(((TextView) editor.findViewById(R.id.txtEnd)).getError());

        ((EditTextDate) editor.findViewById(R.id.txtEnd)).setDate(new CalendarDate(2027, 1, 31));
        editor.onOptionsItemSelected(new RoboMenuItem(R.id.menu_save));
        assertNotNull(((Button) editor.findViewById(R.id.btnAddSlot)).getError());
        assertFalse(editor.isFinishing());

        // A slot whose end is not after its start stays in its dialog.
        AlertDialog dialog = enterSlot(editor, 6, "10:00", "09:00");
        assertTrue(dialog.isShowing());
        assertEquals(0, ((LinearLayout) editor.findViewById(R.id.slotContainer)).getChildCount());
    }

    @Test
    public void typedLettersOfANameSuggestThePeople() {
        // The editor starts with no person. Of the three seeded names, only "Ann Lee" contains
        // "Le", and the loop settles until a suggestion loads.
        PublisherScheduleDetailSave editor = openAvailability(new Intent());
        com.service.common.widgets.EditTextAutoComplete name = editor.findViewById(R.id.txtName);
        name.requestFocus();
        name.setText("Le");
        for (int i = 0; i < 20 && name.getAdapter().getCount() == 0; i++) settle();
        assertEquals(1, name.getAdapter().getCount());
        Cursor suggestion = (Cursor) name.getAdapter().getItem(0);
        assertEquals("Ann Lee", suggestion.getString(suggestion.getColumnIndexOrThrow("FullName")));
    }
}
