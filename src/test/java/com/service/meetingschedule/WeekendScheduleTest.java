/*
 * Tests the weekend schedule page, its workbook exports and the invitations screen, using rows
 * inserted straight into the database. page builds a ScheduleFragment with its filter set the way
 * the main screen's pager does. meeting inserts confirmed assignments. exported polls the export
 * folder until the save toast names the file. cells flattens a workbook's first sheet into one
 * string for contains checks. The invitation test runs from checking a week, through the speaker
 * and talk pickers, the summary dialog and sharing, to opening the weekend editor from that week,
 * after which the invitation is gone.
 */
package com.service.meetingschedule;

import static com.service.meetingschedule.SpeakersTest.count;
import static com.service.meetingschedule.SpeakersTest.idle;
import static com.service.meetingschedule.SpeakersTest.insert;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.service.common.MeetingDates;
import com.service.common.MeetingDates.CalendarDate;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import export.ExportFileHelper;
import schedule.ScheduleMode;

/** The weekend schedule page and its exports and the invitations screen. */
@RunWith(RobolectricTestRunner.class)
public class WeekendScheduleTest {

    /** The schedule page as the main screen's pager makes it: mode, period option, date, all weeks. */
    static ScheduleFragment page(int mode, CalendarDate date) {
        // A fragment needs a host activity, and a bare AppCompatActivity supplies the support
        // fragment manager.
        AppCompatActivity host = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        ScheduleFragment page = new ScheduleFragment();
        // The filter is applied before the fragment is attached, so its first load already uses
        // the mode, the period option 4 and the date.
        page.applyFilter(new ScheduleMode.ModeState(mode, "mode"), 4, date, false);
        // commitNow attaches the fragment synchronously, so it exists when the caller starts
        // querying it.
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, page).commitNow();
        idle();
        return page;
    }

    /** Waits for the export thread's file in the export folder, written once the export says where it saved it. */
    static File exported() {
        File folder = ExportFileHelper.getExportFolder(RuntimeEnvironment.getApplication());
        // Polls up to 400 idle rounds. A file is accepted only once the latest toast names
        // files[0]'s path, not merely when a file appears.
        for (int i = 0; i < 400; i++) {
            File[] files = folder.listFiles();
            if (files != null && files.length > 0 && RuntimeEnvironment.getApplication().getString(R.string.helper_export_saved,
                    files[0].getAbsolutePath()).equals(ShadowToast.getTextOfLatestToast())) {
                // Clearing the toast keeps the next call from matching this export's message
                // again.
                ShadowToast.reset();
                return files[0];
            }
            idle();
        }
        throw new AssertionError("no file in " + folder);
    }

    /**
     * Inserts a confirmed row directly, without the editor. A null congregation makes a local
     * meeting and an id an outgoing one, and talk 0 is stored as given.
     */
    static void meeting(CalendarDate date, long speaker, long talk, Long congregation) {
        SpeakersTest.db().execSQL("INSERT INTO publictalks_assignments (Year, Month, Day, idStudent, idTalk, Confirmed, idCongregation)"
                + " VALUES (?, ?, ?, ?, ?, 1, ?)", new Object[] {date.year, date.month, date.day, speaker, talk, congregation});
    }

    /** The cells of a workbook's first sheet, each followed by "|". */
    static String cells(File file) throws Exception {
        StringBuilder cells = new StringBuilder();
        try (org.apache.poi.xssf.usermodel.XSSFWorkbook book = new org.apache.poi.xssf.usermodel.XSSFWorkbook(file)) {
            for (org.apache.poi.ss.usermodel.Row row : book.getSheetAt(0)) {
                // Cells are appended row by row, each followed by '|'. So "|Chairman|Carl Local|"
                // in the result means those two cells sit next to each other in one row.
                for (org.apache.poi.ss.usermodel.Cell cell : row) cells.append(cell.toString()).append('|');
            }
        }
        return cells.toString();
    }

    /** A meeting with a chairman and no song: its row and both sheets name the chairman, and show no song number. */
    @Test
    public void theWeekendScheduleIsListedAndExported() throws Exception {
        long[] s = SpeakersTest.speakers();
        long hope = insert("publictalks", "Number", 12, "Title", "Hope");
        CalendarDate today = MeetingDates.today();
        meeting(today, s[1], hope, null);
        // Song=0 is the meeting without a song, which the row and sheets must not show as a
        // number.
        SpeakersTest.db().execSQL("UPDATE publictalks_assignments SET idChairman=(SELECT _id FROM students WHERE FirstName='Carl'), Song=0");
        ScheduleFragment page = page(1, today);
        // Waits until the page lists the single meeting.
        SpeakersTest.settles(1, () -> page.getItemCount());
        ListView rows = (ListView) page.getAdapterView();
        android.view.View row = rows.getAdapter().getView(0, null, rows);
        assertEquals("Chairman Carl Local", ((TextView) row.findViewById(R.id.invite)).getText().toString());
        TextView song = row.findViewById(R.id.invite_number);
        // Passes when the song number view is hidden or shows no 0.
        assertTrue(song.getText().toString(), song.getVisibility() != android.view.View.VISIBLE || !song.getText().toString().contains("0"));
        page.startExport(ExportFileHelper.ExportCallback.Export);
        File schedule = exported();
        assertTrue(schedule.getName().endsWith(".xlsx"));
        String sheet = cells(schedule);
        // Both cells must be adjacent, and no cell may contain a '%'.
        assertTrue(sheet, sheet.contains("|Chairman|Carl Local|") && !sheet.contains("%"));
        // Deleting the schedule file leaves the import workbook as the only file, so exported()
        // returns files[0] for it.
        assertTrue(schedule.delete());
        // the import workbook: the meeting sheet and the speakers sheet
        page.startImport(ExportFileHelper.ExportCallback.Export);
        sheet = cells(exported());
        assertTrue(sheet, sheet.contains("|Chairman|") && sheet.contains("|Carl Local|") && sheet.contains("|Speaker|") && !sheet.contains("%"));
    }

    /** The outgoing talks sheet: a confirmed talk by its title, an unconfirmed one marked, one without a talk cancelled. */
    @Test
    public void theOutgoingSpeakersSheetIsExported() throws Exception {
        long[] s = SpeakersTest.speakers();
        long hope = insert("publictalks", "Number", 12, "Title", "Hope");
        long carl = count("SELECT _id FROM students WHERE FirstName='Carl'");
        CalendarDate today = MeetingDates.today();
        meeting(today, carl, hope, s[0]);
        // A copy of today, so addDays moves only next.
        CalendarDate next = new CalendarDate(today.year, today.month, today.day);
        next.addDays(7);
        meeting(next, carl, 0, s[0]);
        // Only the talk-0 row matches, so it becomes unconfirmed while the Hope row stays
        // confirmed.
        SpeakersTest.db().execSQL("UPDATE publictalks_assignments SET Confirmed=0 WHERE idTalk IS NULL OR idTalk=0");
        // Mode -11 is the value the main screen's drawer test uses to reach the outgoing speakers
        // view.
        ScheduleFragment page = page(-11, today);
        // Both outgoing rows must be loaded before the export starts.
        SpeakersTest.settles(2, () -> page.getItemCount());
        page.startExport(ExportFileHelper.ExportCallback.Export);
        String sheet = cells(exported());
        assertTrue(sheet, sheet.contains("Hope") && sheet.contains("North") && sheet.contains("Cancelled")
                && sheet.contains("Not confirmed") && sheet.contains("Carl Local"));
    }

    /**
     * The screen hosts its weeks as a ScheduleFragment. The first one found is returned, and the
     * test fails if there is none.
     */
    private static ScheduleFragment list(InvitationListActivity screen) {
        for (Fragment f : screen.getSupportFragmentManager().getFragments()) {
            if (f instanceof ScheduleFragment) return (ScheduleFragment) f;
        }
        throw new AssertionError();
    }

    /**
     * Clicks with the row's real view and id, as a tap would, so the list's click listener
     * receives the same arguments.
     */
    private static void click(ScheduleFragment list, int position) {
        ListView rows = (ListView) list.getAdapterView();
        rows.performItemClick(rows.getAdapter().getView(position, null, rows), position, rows.getItemIdAtPosition(position));
        idle();
    }

    @Test
    public void anInvitationIsMadeSentAndUsed() {
        long[] s = SpeakersTest.speakers();
        long hope = insert("publictalks", "Number", 12, "Title", "Hope");
        Activity main = Robolectric.buildActivity(Activity.class).setup().get();
        Intent start = new Intent(main, InvitationListActivity.class).putExtra("Option", 1).putExtra("ForMultiSelection", true);
        InvitationListActivity screen = Robolectric.buildActivity(InvitationListActivity.class, start).setup().get();
        idle();
        ScheduleFragment weeks = list(screen);
        // Waits up to 200 idle rounds for at least three weeks to load.
        for (int i = 0; i < 200 && weeks.getItemCount() < 3; i++) idle();
        assertTrue(weeks.getItemCount() > 2);
        weeks.setItemChecked(1, true);
        Cursor week = (Cursor) weeks.getAdapterView().getItemAtPosition(1);
        // The date of the checked week is read from its cursor row, to compare with the summary
        // and the stored invitation.
        CalendarDate invited = new CalendarDate(week);

        // The add button first starts the speaker picker, and the talk picker follows only after
        // that result arrives.
        screen.findViewById(R.id.add_assignment).performClick();
        Intent speakerPick = shadowOf(screen).getNextStartedActivity();
        assertEquals(SpeakerListActivity.class.getName(), speakerPick.getComponent().getClassName());
        // Stands in for the speaker picker returning Ann's _id and FullName.
        shadowOf(screen).receiveResult(speakerPick, Activity.RESULT_OK,
                new Intent().putExtra("_id", s[1]).putExtra("FullName", "Ann Lee"));
        Intent talkPick = shadowOf(screen).getNextStartedActivity();
        assertEquals(PublicTalkListActivity.class.getName(), talkPick.getComponent().getClassName());
        assertTrue(talkPick.getBooleanExtra("ForMultiSelection", false));
        // The talk picker returns its choices as ListIds, a string of ids, here just Hope's.
        shadowOf(screen).receiveResult(talkPick, Activity.RESULT_OK, new Intent().putExtra("ListIds", String.valueOf(hope)));
        AlertDialog summary = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // The summary lists the date, the speaker and the talk by its number, 12.
        assertEquals("Invitation summary\n • Date: " + invited.getDisplayText(screen) + "\n • Speaker: Ann Lee\n • Public talk: 12",
                String.valueOf(shadowOf(summary).getMessage()));
        summary.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("Invitation sent", ShadowToast.getTextOfLatestToast());
        // Saving yields one invitation joined to its date row and its talk row for Ann, the
        // invited day and Hope.
        assertEquals(1, count("SELECT COUNT(*) FROM invitations i JOIN invitations_dates d ON d.idInvitation=i._id"
                + " JOIN invitations_talks t ON t.idInvitation=i._id WHERE i.idStudent=? AND d.Day=? AND t.idTalk=?",
                s[1], invited.day, hope));

        // the send dialog: share the invitation text
        AlertDialog send = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // Share is the last entry of the send dialog, so its index is the count minus one.
        int share = send.getListView().getCount() - 1;
        assertEquals("Share", String.valueOf(send.getListView().getItemAtPosition(share)));
        shadowOf(send).clickOnItem(share);
        Intent text = shadowOf(screen).getNextStartedActivity();
        // The shared text is in the Intent wrapped under EXTRA_INTENT.
        Intent sent = text.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals("Public talk", sent.getStringExtra(Intent.EXTRA_SUBJECT));
        String body = sent.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(body, body.contains("Hope") && body.startsWith("Dear brother Ann Lee:\n")
                && body.contains("\nCan you come? Please let us know which talk you will give."));

        // the invited week: its invitation opens the weekend editor with speaker and talk, and is used up
        SpeakersTest.settles(1, () -> ((Cursor) weeks.getAdapterView().getItemAtPosition(1)).getInt(37));
        click(weeks, 1);  // checks the week, which has an invitation now
        AlertDialog choices = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("Check this week", String.valueOf(choices.getListView().getItemAtPosition(1)));
        assertEquals("Invitation: Ann Lee", String.valueOf(choices.getListView().getItemAtPosition(2)));
        shadowOf(choices).clickOnItem(3);  // header, keep checked, invitation header, "invited for"
        Intent editor = shadowOf(screen).getNextStartedActivity();
        assertEquals(WeekendAssignmentDetailSave.class.getName(), editor.getComponent().getClassName());
        // The editor Intent carries the invitation's talk and speaker as idTalk and idStudent.
        assertEquals(hope, editor.getLongExtra("idTalk", 0));
        assertEquals(s[1], editor.getLongExtra("idStudent", 0));
        shadowOf(screen).receiveResult(editor, Activity.RESULT_OK, new Intent());
        // Returning RESULT_OK from the editor uses up the invitation, leaving the invitations
        // table empty.
        assertEquals(0, count("SELECT COUNT(*) FROM invitations"));
    }
}
