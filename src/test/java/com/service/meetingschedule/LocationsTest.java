/*
 * Robolectric tests of the location list and the location editor. Each test writes rows straight
 * into the schedule database, starts the activity, and runs the main looper with short real sleeps
 * until loaders, exports and dialogs settle. It then checks list counts, the exported CSV and
 * vCard files, the editor's result intent or the stored row.
 */
package com.service.meetingschedule;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;

/** The locations list (search, export as CSV or vCard, delete) and the location editor. */
@RunWith(RobolectricTestRunner.class)
public class LocationsTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Opens its own database for one insert into locations and returns the new row id; finally
     * closes it even when the insert throws, so no call leaves a handle open.
     */
    private long location(String name, String street, String city) {
        ContentValues v = new ContentValues();
        v.put("Name", name);
        v.put("Street", street);
        v.put("City", city);
        ScheduleDatabase db = new ScheduleDatabase(context, false);
        db.open();
        try {
            return db.insert("locations", v);
        } finally {
            db.close();
        }
    }

    /**
     * Five rounds of draining the main looper, each followed by 30 ms of real time, so results
     * posted from work off the main thread are picked up on a later round.
     */
    private static void idle() {
        for (int i = 0; i < 5; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(30);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    private static ListView list(Activity activity) {
        ListView list = activity.findViewById(android.R.id.list);
        // A fixed 480 by 800 layout makes the list create its row views; without it getChildAt in
        // the tests would find no rows.
        list.layout(0, 0, 480, 800);
        return list;
    }

    /**
     * Polls up to 100 times, 50 ms apart, for about 5 s, and returns the first file with the
     * suffix that already has content, since an empty file may still be being written. It returns
     * null on timeout, which the callers' assertNotNull reports.
     */
    private static File waitForFile(File folder, String suffix) throws InterruptedException {
        for (int i = 0; i < 100; i++) {
            File[] files = folder.listFiles();
            if (files != null)
                for (File f : files)
                    if (f.getName().endsWith(suffix) && f.length() > 0)
                        return f;
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return null;
    }

    @Test
    public void listShowsSearchesAndExportsTheLocations() throws Exception {
        location("Park", "Main St 1", "Springfield");
        location("Station", "Rail Rd 2", "Shelbyville");
        LocationListActivity activity = Robolectric.buildActivity(LocationListActivity.class).setup().get();
        idle();
        ListView list = list(activity);
        assertEquals(2, list.getCount());

        LocationListFragment fragment = (LocationListFragment) activity.getSupportFragmentManager().findFragmentById(R.id.location_list);
        // The match ignores case: "shelby" keeps only Station, whose city is Shelbyville.
        fragment.filter("shelby");
        idle();
        assertEquals(1, list.getCount());
        // Cleared again, so the exports below cover both rows.
        fragment.filter("");
        idle();

        // The item with id 11 must lead to a .csv file in the export folder, as the wait below
        // expects.
        activity.onOptionsItemSelected(new RoboMenuItem(11));
        File csv = waitForFile(export.ExportFileHelper.getExportFolder(activity), ".csv");
        assertNotNull(csv);
        String text = new String(Files.readAllBytes(csv.toPath()), "UTF-8");
        // Every field is quoted, in the order Name, Street, City.
        assertTrue(text, text.contains("\"Park\",\"Main St 1\",\"Springfield\"") && text.contains("\"Station\""));

        activity.onOptionsItemSelected(new RoboMenuItem(12));
        File card = waitForFile(export.ExportFileHelper.getExportFolder(activity), ".vcf");
        assertNotNull(card);
        String cards = new String(Files.readAllBytes(card.toPath()), "UTF-8");
        // Card lines end in CRLF, and ADR puts the street and city in their slots among its seven
        // parts. Splitting on BEGIN:VCARD gives one piece before the first card plus one per card,
        // so 3 means exactly two cards.
        assertTrue(cards, cards.contains("FN:Park\r\nADR:;;Main St 1;Springfield;;;\r\n") && cards.split("BEGIN:VCARD").length == 3);
    }

    @Test
    public void editorSavesANewLocationAndRequiresItsName() {
        Intent intent = new Intent(context, LocationDetailActivity.class).putExtra("idGroup", 1L);
        LocationDetailActivity editor = Robolectric.buildActivity(LocationDetailActivity.class, intent).setup().get();
        // With the name still empty, saving must keep the editor open and set an error on the name
        // field.
        editor.onOptionsItemSelected(new RoboMenuItem(1));
        assertFalse(editor.isFinishing());
        assertNotNull(((EditText) editor.findViewById(R.id.locationName)).getError());

        ((EditText) editor.findViewById(R.id.locationName)).setText("Library");
        ((EditText) editor.findViewById(R.id.locationCity)).setText("Ogdenville");
        // The checked transport box is stored as Transport = 1, as the row check at the end shows.
        editor.findViewById(R.id.transportCheck).performClick();
        editor.onOptionsItemSelected(new RoboMenuItem(1));
        assertTrue(editor.isFinishing());
        Intent result = shadowOf(editor).getResultIntent();
        // 0 is the default when no id was returned, so id > 0 shows that a row was inserted.
        long id = result.getLongExtra("_id", 0);
        assertTrue(id > 0);
        assertEquals("Library", result.getStringExtra("Name"));
        Bundle row = GroupActivityHelper.getLocationInfo(id, context);
        assertEquals(1, row.getInt("Transport"));
        // The idGroup extra given to the editor is saved on the new row.
        assertEquals(1L, row.getLong("idGroup"));
    }

    /**
     * The sw600dp-w960dp-h720dp qualifiers select the wide layout, so a tapped row must show its
     * detail beside the list without finishing the activity.
     */
    @Test
    @org.robolectric.annotation.Config(qualifiers = "sw600dp-w960dp-h720dp")
    public void wideScreenShowsTheTappedLocationBesideTheList() {
        location("Park", "Main St 1", "Springfield");
        LocationListActivity activity = Robolectric.buildActivity(LocationListActivity.class).setup().get();
        idle();
        ListView list = list(activity);
        // performItemClick needs the row view that the layout in list() created, and the row id
        // taken from the adapter.
        list.performItemClick(list.getChildAt(0), 0, list.getItemIdAtPosition(0));
        idle();
        assertTrue(activity.isDetailShown());
        android.widget.TextView name = activity.getDetailContainer().findViewById(R.id.locationName);
        assertEquals("Park", name.getText().toString());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void contextMenuRemovesTheLocation() {
        long park = location("Park", "Main St 1", "Springfield");
        location("Station", "Rail Rd 2", "Shelbyville");
        LocationListActivity activity = Robolectric.buildActivity(LocationListActivity.class).setup().get();
        idle();
        ListView list = list(activity);
        android.view.View row = list.getChildAt(0);
        // The context menu is built here and filled by the activity; its menu info carries the
        // Park row's id as the row to act on.
        com.android.internal.view.menu.ContextMenuBuilder menu = new com.android.internal.view.menu.ContextMenuBuilder(activity);
        activity.onCreateItemContextMenu(menu, row, new android.widget.AdapterView.AdapterContextMenuInfo(row, 0, park));
        // The test relies on the remove entry being the last one in the menu.
        android.view.MenuItem last = menu.getItem(menu.size() - 1);
        activity.onContextItemSelected(last);
        // One idle lets the confirm dialog appear before its positive button is clicked.
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // Once the row is deleted, getLocationInfo must return null for its id.
        assertNull(GroupActivityHelper.getLocationInfo(park, context));
        // list() is called again so the reloaded list is laid out; only Station is left.
        assertEquals(1, list(activity).getCount());
    }
}
