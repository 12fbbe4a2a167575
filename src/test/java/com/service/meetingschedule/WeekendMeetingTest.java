/*
 * Drives the weekend meeting editor under Robolectric, opening it through the same helper and
 * Intent the schedule uses, and checks what lands in publictalks_assignments. Most tests first
 * call data() to seed speakers, a chairman and two talks. They then open an editor with a Bundle
 * from on(), fill its autocomplete fields with pick and save with done. yes accepts whatever alert
 * dialog came up last. Database reads and main-looper idling come from SpeakersTest's static
 * helpers, so every UI step is followed by idle before the database is queried. Other tests enter
 * through MainActivity and cover the outgoing-speaker, mail and SMS paths.
 */
package com.service.meetingschedule;

import static com.service.meetingschedule.SpeakersTest.count;
import static com.service.meetingschedule.SpeakersTest.idle;
import static com.service.meetingschedule.SpeakersTest.insert;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.widget.CheckBox;

import com.service.common.MeetingDates.CalendarDate;
import com.service.common.widgets.EditTextAutoComplete;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

/** The weekend meeting editor, started as the schedule starts it. */
@RunWith(RobolectricTestRunner.class)
public class WeekendMeetingTest {
    /** A Saturday and the Saturday after it (months are 0-based). */
    static final CalendarDate FIRST = new CalendarDate(2026, 2, 14);
    /**
     * Seven days after FIRST, so a second meeting can sit on its own date and later be moved onto
     * FIRST in the swap test.
     */
    static final CalendarDate SECOND = new CalendarDate(2026, 2, 21);

    /**
     * Row ids filled by data(): north is passed as a congregation, ann and bob as speakers, carl
     * as chairman, reader and prayer, and hope and faith as talks numbered 12 and 3.
     */
    long north, ann, bob, carl, hope, faith;

    /**
     * Must run before any editor opens, since the editors' pickers and the assertions refer to
     * these ids.
     */
    void data() {
        long[] s = SpeakersTest.speakers();
        north = s[0];
        ann = s[1];
        bob = s[2];
        // count reads the first column as a long, so besides COUNT(*) it serves here to fetch
        // Carl's _id by first name.
        carl = count("SELECT _id FROM students WHERE FirstName='Carl'");
        // Carl's Chairman column is set to 1 before any editor is built, so the chairman field
        // already sees the flag when it loads.
        SpeakersTest.db().execSQL("UPDATE students SET Chairman=1 WHERE _id=" + carl);
        // insert takes alternating column names and values and returns the new row's id, which
        // pick later binds to the talk field.
        hope = insert("publictalks", "Number", 12, "Title", "Hope");
        faith = insert("publictalks", "Number", 3, "Title", "Faith");
    }

    /**
     * Builds the Intent through GroupActivityHelper.openWeekendEditor on a bare activity, then
     * launches the editor from that captured Intent, so the editor receives exactly the extras the
     * helper puts in.
     */
    static WeekendAssignmentDetailSave open(Bundle args) {
        Activity schedule = Robolectric.buildActivity(Activity.class).setup().get();
        GroupActivityHelper.openWeekendEditor(schedule, args, 510);
        Intent intent = shadowOf(schedule).getNextStartedActivity();
        WeekendAssignmentDetailSave editor = Robolectric.buildActivity(WeekendAssignmentDetailSave.class, intent).setup().get();
        // Lets queued main-looper work in the new editor finish before a test reads or fills its
        // fields.
        idle();
        return editor;
    }

    /**
     * Stores the date with CalendarDate.saveState, the form the editor's arguments carry; callers
     * add _id, idTalk or idCongregation to the same Bundle.
     */
    static Bundle on(CalendarDate date) {
        Bundle b = new Bundle();
        date.saveState(b);
        return b;
    }

    /**
     * Sets the shown text and then binds the row id, as a chosen suggestion would; the tests pass
     * id 0 with empty text for a field left without a row.
     */
    static void pick(Activity editor, int field, String text, long id) {
        EditTextAutoComplete f = editor.findViewById(field);
        f.setText(text, false);
        f.selectRowId(id);
    }

    /**
     * Triggers the done menu item; when the editor refuses to save it stays open, so a test can
     * change fields on the same editor and call done again.
     */
    static void done(Activity editor) {
        editor.onOptionsItemSelected(new RoboMenuItem(R.id.menu_done));
        idle();
    }

    /**
     * Clicks the positive button of the most recent AlertDialog, so it must follow directly the
     * action that showed the swap or delete prompt.
     */
    static void yes() {
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /**
     * Returns an editor with talk, speaker and Confirmed ticked but not yet saved, leaving
     * chairman and other fields for the test to fill before done.
     */
    WeekendAssignmentDetailSave meeting(CalendarDate date, long speaker, String name, long talk, String title) {
        WeekendAssignmentDetailSave editor = open(on(date));
        pick(editor, R.id.talkSelect, title, talk);
        pick(editor, R.id.studentSelect, name, speaker);
        ((CheckBox) editor.findViewById(R.id.confirmedCheckBox)).setChecked(true);
        return editor;
    }

    @Test
    public void aWeekendMeetingIsSaved() {
        data();
        WeekendAssignmentDetailSave editor = meeting(FIRST, ann, "Ann Lee", hope, "Hope");
        pick(editor, R.id.chairmanSelect, "Carl Local", carl);
        done(editor);
        // A successful save finishes the editor and reports RESULT_OK.
        assertTrue(editor.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
        // Month=2 matches FIRST because CalendarDate months are 0-based, as its field comment
        // says, and the row stores that value unchanged.
        assertEquals(1, count("SELECT COUNT(*) FROM publictalks_assignments WHERE Year=2026 AND Month=2 AND Day=14"
                + " AND idStudent=? AND idTalk=? AND idChairman=? AND Confirmed=1", ann, hope, carl));
        // opened again with its row, as the weekend page opens it: the talk is labelled by its number
        Bundle row = on(FIRST);
        // This test saved exactly one assignment, so the bare _id query returns that row's id.
        row.putLong("_id", count("SELECT _id FROM publictalks_assignments"));
        row.putLong("idTalk", hope);
        row.putInt("Number", 12);
        row.putString("Title", "Hope");
        // With idTalk, Number and Title in the arguments, the label shows the talk's number from
        // the Bundle, giving "Public talk: 12" rather than the title.
        assertEquals("Public talk: 12", ((android.widget.TextView) open(row).findViewById(R.id.songNumberLabel)).getText().toString());
    }

    @Test
    public void theEditorsChecksSwapAndDelete() {
        data();
        // confirmed without a speaker: refused
        WeekendAssignmentDetailSave editor = meeting(FIRST, 0, "", hope, "Hope");
        done(editor);
        // The refusal shows as an error on the speaker field, and nothing is written.
        assertNotNull(((EditTextAutoComplete) editor.findViewById(R.id.studentSelect)).getError());
        // the speaker is also the chairman: refused
        pick(editor, R.id.studentSelect, "Carl Local", carl);
        pick(editor, R.id.chairmanSelect, "Carl Local", carl);
        done(editor);
        // Still no rows: one person as both speaker and chairman is rejected.
        assertEquals(0, count("SELECT COUNT(*) FROM publictalks_assignments"));
        // Replacing only the speaker while Carl stays chairman lets the same open editor save.
        pick(editor, R.id.studentSelect, "Ann Lee", ann);
        done(editor);
        assertEquals(1, count("SELECT COUNT(*) FROM publictalks_assignments"));

        WeekendAssignmentDetailSave other = meeting(SECOND, bob, "Bob Ray", faith, "Faith");
        done(other);
        // Bob speaks only at the meeting on SECOND, so this lookup returns that row's id for the
        // move below.
        long second = count("SELECT _id FROM publictalks_assignments WHERE idStudent=?", bob);
        // a new meeting on a date that has one: refused
        WeekendAssignmentDetailSave twice = meeting(FIRST, bob, "Bob Ray", faith, "Faith");
        done(twice);
        // A new editor on a taken date is refused with a toast and no third row. An existing row
        // moved onto a taken date gets a swap prompt instead.
        assertEquals(2, count("SELECT COUNT(*) FROM publictalks_assignments"));
        assertEquals("This date already has a weekend meeting", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());

        // the second meeting moved onto the first one's date: the two swap their speakers and talks
        Bundle args = on(SECOND);
        // Passing _id makes this an edit of the existing row, which is what turns the date clash
        // into a swap offer instead of a refusal.
        args.putLong("_id", second);
        WeekendAssignmentDetailSave move = open(args);
        pick(move, R.id.talkSelect, "Faith", faith);
        pick(move, R.id.studentSelect, "Bob Ray", bob);
        ((CheckBox) move.findViewById(R.id.confirmedCheckBox)).setChecked(true);
        ((com.service.common.widgets.EditTextDate) move.findViewById(R.id.dateValue)).setDate(FIRST);
        done(move);
        // The prompt describes the meeting already on FIRST: Ann as speaker and her talk as title
        // with number, "Hope (12)".
        assertEquals("This date already has a weekend meeting\n • Ann Lee\n • Hope (12)\nSwap the two meetings?",
                String.valueOf(shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).getMessage()));
        yes();
        // After the swap each speaker has the other's day: Bob on day 14 and Ann on day 21.
        assertEquals(1, count("SELECT COUNT(*) FROM publictalks_assignments WHERE Day=14 AND idStudent=?", bob));
        assertEquals(1, count("SELECT COUNT(*) FROM publictalks_assignments WHERE Day=21 AND idStudent=?", ann));

        // delete
        WeekendAssignmentDetailSave delete = open(args);
        delete.onOptionsItemSelected(new RoboMenuItem(R.id.menu_delete));
        yes();
        assertEquals(0, count("SELECT COUNT(*) FROM publictalks_assignments WHERE _id=?", second));
    }

    @Test
    public void anOutgoingSpeakersAssignmentIsRecorded() {
        data();
        Bundle args = on(FIRST);
        // An idCongregation argument opens the editor for an outgoing assignment, which shows the
        // congregation field checked next.
        args.putLong("idCongregation", north);
        WeekendAssignmentDetailSave editor = open(args);
        assertNotNull(editor.findViewById(R.id.congregationSelect));
        pick(editor, R.id.studentSelect, "Carl Local", carl);
        pick(editor, R.id.congregationSelect, "North", north);
        ((CheckBox) editor.findViewById(R.id.confirmedCheckBox)).setChecked(true);
        done(editor);  // confirmed without a talk: refused
        assertEquals(0, count("SELECT COUNT(*) FROM publictalks_assignments"));
        pick(editor, R.id.talkSelect, "Hope", hope);
        done(editor);
        // The row stores the congregation along with speaker and talk once a talk has been picked.
        assertEquals(1, count("SELECT COUNT(*) FROM publictalks_assignments WHERE idCongregation=? AND idStudent=? AND idTalk=?",
                north, carl, hope));
    }

    /** The editor that the main screen's weekend page starts. */
    static WeekendAssignmentDetailSave started(MainActivity main) {
        Intent intent = shadowOf(main).getNextStartedActivity();
        WeekendAssignmentDetailSave editor = Robolectric.buildActivity(WeekendAssignmentDetailSave.class, intent).setup().get();
        idle();
        return editor;
    }

    @Test
    public void aMeetingAddedOnTheWeekendPageIsOnItsWeeksMeetingDayWithThePickedSpeaker() {
        data();
        MainActivity main = MainScreenTest.start();
        // Page 1 is the weekend page, whose add menu item starts the editor.
        MainScreenTest.page(main, 1);
        assertTrue(shadowOf(main).clickMenuItem(R.id.menuAdd));
        WeekendAssignmentDetailSave editor = started(main);
        CalendarDate day = ((com.service.common.widgets.EditTextDate) editor.findViewById(R.id.dateValue)).getDate();
        // The date the editor proposes falls on a Saturday, the meeting day this setup uses.
        assertEquals(java.util.Calendar.SATURDAY, day.date.get(java.util.Calendar.DAY_OF_WEEK));
        pick(editor, R.id.studentSelect, "Ann Lee", ann);
        ((EditTextAutoComplete) editor.findViewById(R.id.studentSelect)).performValidation(); // as leaving the field does
        // Only a speaker is given and Confirmed is left unticked, and the meeting still saves.
        done(editor);
        // The query uses the date read back from the field, so the test holds whichever week it
        // runs in.
        assertEquals(1, count("SELECT COUNT(*) FROM publictalks_assignments WHERE Year=? AND Month=? AND Day=? AND idStudent=?",
                day.year, day.month, day.day, ann));
    }

    @Test
    public void theOutgoingSpeakersViewAddsAnOutgoingAssignment() {
        // Runs without data(), because only the editor's fields are checked, not stored rows.
        MainActivity main = MainScreenTest.start();
        MainScreenTest.page(main, 1);
        MainScreenTest.drawer(main, -11);
        android.view.View add = main.findViewById(R.id.timelocal_fab);
        // The floating add button must be visible on this view before it is clicked.
        assertEquals(android.view.View.VISIBLE, add.getVisibility());
        add.performClick();
        // The editor it starts has a congregation field, that is, it is the outgoing-assignment
        // form.
        assertNotNull(started(main).findViewById(R.id.congregationSelect));
    }

    /** The subject of the mail that menu item {@code item}'s e-mail entry starts, after its dialog's title is checked. */
    static String mailSubject(Activity editor, int item) {
        editor.onOptionsItemSelected(new RoboMenuItem(item));
        AlertDialog options = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("Public talk", String.valueOf(shadowOf(options).getTitle()));
        shadowOf(options).clickOnItem(1);  // e-mail
        idle();
        Intent mail = shadowOf(editor).getNextStartedActivity();
        assertNotNull(mail);
        // The started Intent wraps the mail Intent under EXTRA_INTENT, so the subject is read from
        // the inner Intent.
        return mail.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class).getStringExtra(Intent.EXTRA_SUBJECT);
    }

    /** Its text thanks him for accepting; the reminder reminds him; the subjects name the talk or the date. */
    @Test
    public void theSpeakerGetsHisInvitationByMailOrSms() {
        data();
        WeekendAssignmentDetailSave editor = meeting(FIRST, ann, "Ann Lee", hope, "Hope");
        // Menu item 6 leads to the confirmation message; below, item 5 gives the reminder and item
        // 4 a subject naming the date.
        editor.onOptionsItemSelected(new RoboMenuItem(6));
        AlertDialog options = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        shadowOf(options).clickOnItem(2);  // SMS to 555
        Intent sms = shadowOf(editor).getNextStartedActivity();
        // The SMS Intent uses the smsto scheme with the number 555 and carries its text in the
        // sms_body extra.
        assertEquals("smsto:555", sms.getDataString());
        String body = sms.getStringExtra("sms_body");
        assertTrue(body, body.contains("Hope") && body.startsWith("Dear brother Ann Lee:")
                && body.contains("Thank you for accepting to give the public talk in our congregation."));
        assertEquals("Confirmation: Public talk", mailSubject(editor, 6));
        editor.onOptionsItemSelected(new RoboMenuItem(5));
        shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).clickOnItem(2);  // the reminder by SMS
        body = shadowOf(editor).getNextStartedActivity().getStringExtra("sms_body");
        assertTrue(body, body.contains("This is a reminder of your public talk."));
        assertEquals("Reminder: Public talk", mailSubject(editor, 5));
        // Item 4's mail subject ends with FIRST formatted by CalendarDate.format using the editor
        // as context.
        assertEquals("Public talk: " + FIRST.format(editor), mailSubject(editor, 4));
    }

    @Test
    public void typedNamesAreSuggestedWithTheirRowsAndPicked() {
        data();
        // Carl also gets the ReaderW and Prayers flags, so the reader and prayer fields can
        // suggest him alongside the chairman field.
        SpeakersTest.db().execSQL("UPDATE students SET ReaderW=1, Prayers=1 WHERE _id=" + carl);
        WeekendAssignmentDetailSave editor = meeting(FIRST, ann, "Ann Lee", hope, "Hope");
        for (int field : new int[] {R.id.chairmanSelect, R.id.readerSelect, R.id.prayerSelect}) {
            EditTextAutoComplete f = editor.findViewById(field);
            // Types the prefix "Ca" without binding a row, so the field's adapter must filter on
            // it.
            f.setText("Ca");
            // Waits until the adapter holds one suggestion before its row view is built and read.
            SpeakersTest.settles(1, () -> f.getAdapter().getCount());
            android.view.View row = f.getAdapter().getView(0, null, (android.view.ViewGroup) f.getParent());
            assertTrue(PeopleListTest.texts(row), PeopleListTest.texts(row).contains("Carl Local"));
            // Sets the text the adapter's filter converts the first suggestion to, as picking it
            // from the list would; the field then resolves Carl's row id.
            f.setText(((android.widget.Filterable) f.getAdapter()).getFilter().convertResultToString(f.getAdapter().getItem(0))); // picked
            assertEquals(carl, f.getRowId());
        }
        done(editor);
        // One saved row has Carl in all three roles, so each field's choice reached the database.
        assertEquals(1, count("SELECT COUNT(*) FROM publictalks_assignments WHERE idChairman=? AND idReader=? AND idPrayerC=?",
                carl, carl, carl));
    }
}
