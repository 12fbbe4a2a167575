/*
 * Checks GroupActivityHelper's nested types and static lookups and the S-89 layout classes against
 * a real ScheduleDatabase and SharedPreferences. PrivilegeFlags is saved and read back to see
 * which page flags follow from the stored choices. AssignmentText keeps paired id and name lists
 * in step. The lookups find people by name and privilege. The last test checks the intents built
 * for the student editor and the picker.
 */
package com.service.meetingschedule;

import static org.junit.Assert.*;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GroupActivityHelperTest {

    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Fresh preferences are not configured. Setting only showMidweek and showWeekend and saving
     * gives the flags listed below. Clearing second afterwards turns off the weekend meeting and
     * the archive but keeps service.
     */
    @Test
    public void privilegeFlagsFollowTheFourSavedChoices() {
        SharedPreferences prefs = context.getSharedPreferences("meeting", Context.MODE_PRIVATE);
        GroupActivityHelper.PrivilegeFlags flags = new GroupActivityHelper.PrivilegeFlags(prefs, false);
        assertFalse(flags.isConfigured());
        assertFalse(flags.midweekMeeting);

        flags.showMidweek = true;
        flags.showWeekend = true;
        flags.save(context);
        GroupActivityHelper.PrivilegeFlags saved = new GroupActivityHelper.PrivilegeFlags(context);
        assertTrue(saved.isConfigured());
        // The main screen's pages: midweek follows service, weekend archive, field service publicTalk.
        assertTrue(saved.hasFullRole && saved.first && saved.service && saved.archive && saved.enabled);
        assertFalse(saved.tasksEnabled || saved.publicTalk || saved.serviceGroups || saved.weekendPartial);

        // The dialog's name of a choice wins over its show name when both are set.
        saved.second = false;
        saved.save(context);
        GroupActivityHelper.PrivilegeFlags midweekOnly = new GroupActivityHelper.PrivilegeFlags(context);
        assertFalse(midweekOnly.weekendMeeting || midweekOnly.archive);
        assertTrue(midweekOnly.service);
        assertTrue(midweekOnly.weekendPartial);
    }

    @Test
    public void assignmentTextRemovesOneEntryAndKnowsWhenItChanged() {
        GroupActivityHelper.AssignmentText text = new GroupActivityHelper.AssignmentText("3,7,9", "Ann; Bob; Cy");
        assertFalse(text.isChanged());
        text.removeAt(1);
        assertEquals("3,9", text.ids);
        assertEquals("Ann; Cy", text.names);
        assertTrue(text.isChanged());

        Bundle state = new Bundle();
        text.saveToBundle(state, "_0");
        GroupActivityHelper.AssignmentText restored = new GroupActivityHelper.AssignmentText(state, "_0");
        assertEquals("3,9", restored.ids);
        assertTrue(restored.isChanged());
        restored.clear();
        assertFalse(restored.hasIds() || restored.hasName());
    }

    private long addPerson(ScheduleDatabase db, String first, String last, int fieldService) {
        ContentValues values = new ContentValues();
        values.put("FirstName", first);
        values.put("LastName", last);
        values.put("FieldServiceMeeting", fieldService);
        // An id of 0L makes saveRow insert; the new row id is returned.
        return GroupActivityHelper.saveRow(db, "students", 0L, values);
    }

    /**
     * findStudentId also requires the named privilege column, so Ann, stored with 0 there, gives
     * 0L. findIdByName matches despite the leading space. loadPublishers drops the unknown id 99
     * and keeps the given order.
     */
    @Test
    public void peopleAreFoundByNameAndPrivilegeAndListedInTheGivenOrder() {
        ScheduleDatabase db = new ScheduleDatabase(context, false);
        db.open();
        long ann = addPerson(db, "Ann", "Lee", 0);
        long bob = addPerson(db, "Bob", "Ray", 1);
        db.close();

        assertEquals(bob, GroupActivityHelper.findStudentId(context, "Bob Ray", "FieldServiceMeeting"));
        assertEquals(0L, GroupActivityHelper.findStudentId(context, "Ann Lee", "FieldServiceMeeting"));
        assertEquals(ann, GroupActivityHelper.findIdByName(context, " Ann Lee"));

        GroupActivityHelper.AssignmentText text = GroupActivityHelper.loadPublishers(context, bob + ",99," + ann);
        assertEquals(bob + "," + ann, text.ids);
        assertEquals("Bob Ray; Ann Lee", text.names);
        assertEquals("Ann Lee", GroupActivityHelper.loadPerson(ann, context).getString("FullName"));
    }

    /**
     * A layout from plain field names without study-point cells reads as the 2019 form. The
     * template-less four-slip PDF reads as the 2023 form, whose fields end in _1 to _4, so slot
     * index 3 gives "Hall1_4". A list holding only two names is an error.
     */
    @Test
    public void s89FieldsAreFoundByNameAndTheBoxlessFormIs2023() {
        S89Layout old = new S89Layout(context, Arrays.asList("Name", "Assistant", "Date", "Check 10", "Hall_1"));
        assertFalse(old.hasError());
        assertEquals(FormVersion.v2019, old.formVersion);
        assertEquals("Check 10", old.getAssignment10Mark());
        assertEquals("Hall_1", old.getHall1Mark());
        assertNull(old.getStudyPointCell());

        // Without a template the PDF filler makes its plain four-slip form; the layout reads it.
        com.service.pdf.PdfDocument doc = new com.service.pdf.PdfDocument(context);
        assertTrue(doc.openSession(new export.ExportFileHelper.ExportSession(null), false));
        S89MultiLayout multi = new S89MultiLayout(context, doc);
        doc.close();
        assertFalse(multi.hasError());
        assertEquals(FormVersion.v2023, multi.formVersion);
        assertEquals("Date_1", multi.getDateCell(0));
        assertEquals("Hall1_4", multi.getHall1Mark(3));
        assertTrue(new S89MultiLayout(context, Arrays.asList("Name_1", "Name_2")).hasError());
    }

    /**
     * With an existing id, openSearch sends the student's id and full name under the given request
     * code. With 0L it sends no _id and sets the privilege column to 1. openPicker asks for
     * selection, passes Option as IdItem and forwards the whole bundle as Assistant.
     */
    @Test
    public void editorsAndPickersStartWithTheExtrasTheyRead() {
        ScheduleDatabase db = new ScheduleDatabase(context, false);
        db.open();
        long ann = addPerson(db, "Ann", "Lee", 1);
        db.close();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ShadowActivity shadow = Shadows.shadowOf(activity);

        GroupActivityHelper.openSearch(activity, ann, 2, "FieldServiceMeeting", 7);
        ShadowActivity.IntentForResult edit = shadow.getNextStartedActivityForResult();
        assertEquals(7, edit.requestCode);
        assertEquals("com.service.meetingschedule.StudentDetailSaveActivity", edit.intent.getComponent().getClassName());
        assertEquals(ann, edit.intent.getLongExtra("_id", 0));
        assertEquals("Ann Lee", edit.intent.getStringExtra("FullName"));

        GroupActivityHelper.openSearch(activity, 0L, 2, "FieldServiceMeeting", 8);
        Intent added = shadow.getNextStartedActivityForResult().intent;
        assertFalse(added.hasExtra("_id"));
        assertEquals(1, added.getIntExtra("FieldServiceMeeting", 0));

        Bundle picker = new Bundle();
        picker.putInt("Option", -260);
        GroupActivityHelper.openPicker(activity, picker, 1);
        Intent pick = shadow.getNextStartedActivityForResult().intent;
        assertTrue(pick.getBooleanExtra("ForSelection", false));
        assertEquals(-260, pick.getIntExtra("IdItem", 0));
        assertEquals(-260, pick.getBundleExtra("Assistant").getInt("Option"));
    }
}
