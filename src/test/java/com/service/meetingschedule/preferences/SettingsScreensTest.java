/*
 * Opens the settings screens the way the app does: MainActivity's settings item fires
 * ACTION_APPLICATION_PREFERENCES, SettingsActivity shows the list, and clicking a position starts
 * another SettingsActivity for that screen. The helpers click preference rows by key, find the
 * first view of a type in a dialog's view tree, and type into the latest dialog. Each click idles
 * the main looper so that dialogs and popups exist before they are read. The tests check that
 * entered values reach the getters, and that the weekend meeting day chosen here moves the dates
 * on the weekend schedule page.
 */
package com.service.meetingschedule.preferences;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Spinner;

import androidx.appcompat.app.AppCompatActivity;

import com.service.common.MeetingDates;
import com.service.common.MeetingDates.CalendarDate;
import com.service.common.widgets.EditTextDate;

import com.service.meetingschedule.MainActivity;
import com.service.meetingschedule.R;
import com.service.meetingschedule.ScheduleFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import schedule.ScheduleMode;

/** The settings screens as the app opens them: from the main screen's menu through ACTION_APPLICATION_PREFERENCES and its list. */
@RunWith(RobolectricTestRunner.class)
@SuppressWarnings("deprecation")
public class SettingsScreensTest {

    private final Context context = RuntimeEnvironment.getApplication();

    /** Opens the settings list from the main screen's menu item, then the screen at position. */
    private SettingsActivity openScreen(int position) {
        MainActivity main = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();
        assertTrue(shadowOf(main).clickMenuItem(R.id.item_settings));
        Intent open = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_APPLICATION_PREFERENCES, open.getAction());
        // The action must resolve to an activity through the package manager, or the menu item
        // would have nothing to open.
        assertNotNull(context.getPackageManager().resolveActivity(open, 0));
        SettingsActivity list = Robolectric.buildActivity(SettingsActivity.class, open).setup().get();
        click(list, position);
        Intent screen = shadowOf(list).getNextStartedActivity();
        // The screen opens as a second SettingsActivity built from the Intent the list started.
        return Robolectric.buildActivity(SettingsActivity.class, screen).setup().get();
    }

    private static void click(PreferenceActivity activity, int position) {
        ListView list = activity.getListView();
        // The list handles the click by position, so a null view and id 0 are enough.
        list.performItemClick(null, position, 0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Finds a row by its preference key, so the tests do not depend on where the row sits on the
     * screen.
     */
    private static int positionOf(PreferenceActivity activity, String key) {
        ListAdapter adapter = activity.getListView().getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (key.equals(((Preference) adapter.getItem(i)).getKey())) return i;
        }
        throw new AssertionError(key);
    }

    /**
     * Depth-first search returning the first view of the type, or null when the tree has none.
     */
    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) return type.cast(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    private static void typeAndOk(String text) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        find(dialog.getWindow().getDecorView(), EditText.class).setText(text);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void theLocalCongregationScreenSavesNameAndHalls() {
        SettingsActivity local = openScreen(0);
        // Before anything is set, the hall count is HALLS_ONE.
        assertEquals(LocalCongregationPreference.HALLS_ONE, LocalCongregationPreference.getHalls(context));

        click(local, positionOf(local, "prefLocalCongregationName"));
        assertEquals("Congregation", String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle()));
        typeAndOk("North");
        assertEquals("North", LocalCongregationPreference.getCongregationName(context));
        assertEquals("North", local.findPreference("prefLocalCongregationName").getSummary().toString());

        click(local, positionOf(local, "prefLocalHalls"));
        // The halls preference shows a popup list, and the constant HALLS_TWO is also the position
        // clicked in it.
        ListView menu = find(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView(), ListView.class);
        menu.performItemClick(null, LocalCongregationPreference.HALLS_TWO, 0);
        assertEquals(LocalCongregationPreference.HALLS_TWO, LocalCongregationPreference.getHalls(context));

        // the service groups: the list's button and its dialog offer a new group
        click(local, positionOf(local, "prefConfServiceGroups"));
        AlertDialog groups = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Service groups", String.valueOf(shadowOf(groups).getTitle()));
        // The service groups dialog's neutral button offers a new group and opens its own dialog.
        Button add = groups.getButton(DialogInterface.BUTTON_NEUTRAL);
        assertEquals("New service group", add.getText().toString());
        add.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("New service group", String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle()));
    }

    @Test
    public void aMessageTextScreenSavesWhatTheInvitationsRead() {
        // Position 3 of the settings list opens the message texts screen.
        SettingsActivity texts = openScreen(3);
        click(texts, positionOf(texts, "prefPredefinedText13"));
        EditTextPreference text = (EditTextPreference) texts.findPreference("prefPredefinedText13");
        // The text goes into the preference's own EditText before its dialog's OK is pressed.
        text.getEditText().setText("See you there");
        ((AlertDialog) text.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("See you there", PredefinedTextsPreference.getPredefinedText13(context));
    }

    @Test
    public void theWeekendMeetingDaySetOnTheLocalScreenMovesTheWeekendPageDates() throws Exception {
        SettingsActivity local = openScreen(0);
        click(local, positionOf(local, "prefLocalCongregationMeetingTimesWeekend"));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditTextDate) dialog.findViewById(R.id.date_input)).setDate(MeetingDates.today());
        ((Spinner) dialog.findViewById(R.id.meeting_day_spinner)).setSelection(6); // Sunday, not the Saturday offered
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The same preference is clicked again after saving.
        click(local, positionOf(local, "prefLocalCongregationMeetingTimesWeekend"));  // now the list of the times
        AlertDialog times = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Meeting times", String.valueOf(shadowOf(times).getTitle()));
        // Exactly one meeting time is stored.
        assertEquals(1, times.getListView().getCount());

        // This week on the weekend schedule page, as the main screen's pager makes it.
        ScheduleFragment page = new ScheduleFragment();
        // A one-week period starting today, as the pager passes it, with the last flag true.
        page.applyFilter(new ScheduleMode.ModeState(1, "mode"), MeetingDates.WEEK, MeetingDates.today(), true);
        Robolectric.buildActivity(AppCompatActivity.class).setup().get().getSupportFragmentManager().beginTransaction()
                .add(android.R.id.content, page).commitNow();
        // Loading is asynchronous, so the loop sleeps 10 ms between idles, up to 500 rounds, until
        // a row appears.
        for (int i = 0; i < 500 && page.getItemCount() == 0; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        CalendarDate sunday = MeetingDates.today();
        // today set to Sunday by setWeekday must equal the first row's date, that is, the page
        // follows the day chosen above.
        sunday.setWeekday(CalendarDate.Weekday.sunday);
        assertEquals(sunday.getDateValue(), new CalendarDate((Cursor) page.getAdapterView().getItemAtPosition(0)).getDateValue());
    }
}
