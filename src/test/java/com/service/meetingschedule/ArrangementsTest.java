package com.service.meetingschedule;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.MenuItem;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.view.menu.MenuBuilder;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ArrangementsTest {

    private final Context context = RuntimeEnvironment.getApplication();

    private long insert(String table, Object... pairs) {
        ScheduleDatabase db = new ScheduleDatabase(context, false);
        db.open();
        try {
            ContentValues v = new ContentValues();
            for (int i = 0; i < pairs.length; i += 2) v.put((String) pairs[i], String.valueOf(pairs[i + 1]));
            return db.db.insert(table, null, v);
        } finally {
            db.close();
        }
    }

    private static void idle() {
        for (int i = 0; i < 20; i++) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20)); try { Thread.sleep(10); } catch (InterruptedException e) { } }
    }

    private static String rows(ListView list) {
        list.measure(480, 2000);
        list.layout(0, 0, 480, 2000);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < list.getChildCount(); i++) {
            sb.append(((TextView) list.getChildAt(i).findViewById(R.id.arrangement_row_title)).getText()).append(" @ ")
              .append(((TextView) list.getChildAt(i).findViewById(R.id.arrangement_row_location)).getText()).append(';');
        }
        return sb.toString();
    }

    @Test
    public void explore() {
        long g1 = insert("groups", "Name", "North");
        long park = insert("locations", "Name", "Park", "idGroup", g1);
        long hall = insert("locations", "Name", "Hall");
        insert("arrangements", "DayOfWeek", 6, "HourStart", "09:00", "HourEnd", "11:00", "idLocation", park, "idGroup", g1);
        insert("arrangements", "DayOfWeek", 2, "HourStart", "18:00", "HourEnd", "19:00", "idLocation", hall);
        ArrangementListActivity a = Robolectric.buildActivity(ArrangementListActivity.class).setup().get();
        idle();
        ListView list = a.findViewById(android.R.id.list);
        System.out.println("ROWS " + list.getCount() + " " + rows(list));
        MenuBuilder menu = new MenuBuilder(a);
        a.onCreateOptionsMenu(menu);
        a.onOptionsItemSelected(menu.findItem(7));
        idle();
        System.out.println("BYDATE " + rows(list));
        System.out.println("STATE " + menu.findItem(7).isChecked() + " " + menu.findItem(7).getIcon() + " " + menu.findItem(7).isCheckable());
        a.onOptionsItemSelected(menu.findItem(7));
        idle();
        System.out.println("STATE " + menu.findItem(7).isChecked() + " " + menu.findItem(7).getIcon()+ " " + context.getSharedPreferences("Arrangements", 0).getAll());
        System.out.println("BYDATE desc " + rows(list));
        a.onOptionsItemSelected(menu.findItem(R.id.miGroupAll));
        idle();
        System.out.println("NOGROUP desc " + rows(list));
        a.onOptionsItemSelected(menu.findItem(7));
        idle();
        System.out.println("NOGROUP asc " + rows(list));
        MenuItem sb = null;
        for (int i = 0; i < menu.size(); i++) if (menu.getItem(i).getActionView() instanceof androidx.appcompat.widget.SearchView) { sb = menu.getItem(i); break; }
        androidx.appcompat.widget.SearchView sv = (androidx.appcompat.widget.SearchView) sb.getActionView();
        System.out.println("SEARCHBAR " + sb.getItemId() + " " + sb.getTitle() + " " + R.id.miSort);
        sv.setQuery("par", false);
        idle();
        System.out.println("SEARCH " + rows(list));
        sv.setQuery("", false);
        idle();
        a.onOptionsItemSelected(menu.findItem(13));
        idle();
        Intent share = shadowOf(a).getNextStartedActivity();
        System.out.println("SHARE " + share + " " + (share == null ? null : ((Intent) share.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT)));
        a.onOptionsItemSelected(menu.findItem(12));
        for (int i = 0; i < 100; i++) { idle(); try { Thread.sleep(20); } catch (InterruptedException e) { } }
        System.out.println("EXPORT " + java.util.Arrays.toString(export.ExportFileHelper.getExportFolder(a).list()));
        list.performItemClick(list.getChildAt(0), 0, list.getItemIdAtPosition(0));
        Intent next = shadowOf(a).getNextStartedActivity();
        System.out.println("OPEN " + next + " " + next.getExtras());
    }
}
