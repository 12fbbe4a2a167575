/*
 * Checks that ScheduleMode.ModeState keeps its value through SharedPreferences and through a
 * Bundle, and that it drops a value no longer among its options. It also checks that SectionList
 * saves the selected group and passes each selection to its listener with a flag. Both tests get
 * their preferences from a Robolectric activity.
 */
package schedule;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.service.common.CommonUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ScheduleModeTest {

    @Test
    public void modeValueIsSavedRestoredAndKeptAmongItsOptions() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        SharedPreferences prefs = activity.getSharedPreferences("meeting", 0);
        // Id -9 with options -9, -10 and -11; the value chosen is -11.
        ScheduleMode.ModeState weekend = new ScheduleMode.ModeState(-9, "Weekend");
        weekend.setOptions(-9, -10, -11);
        weekend.setValue(-11);
        weekend.save(prefs, "Weekend");

        // The third argument is the fallback state, yet the id -9 and the saved value -11 come
        // back from the preferences.
        ScheduleMode.ModeState loaded = new ScheduleMode.ModeState(prefs, "Weekend",
                new ScheduleMode.ModeState(-9, "Weekend"));
        assertEquals(-9, loaded.getId());
        assertEquals(-11, loaded.getValue());
        // Once -11 is no longer an option, the value falls back to -9, which is both the id and
        // the first option.
        loaded.setOptions(-9, -10);
        assertEquals(-9, loaded.getValue());

        Bundle state = new Bundle();
        weekend.saveState(state);
        // Saving to and restoring from a Bundle keeps the value as well.
        assertEquals(-11, new ScheduleMode.ModeState(state).getValue());
    }

    @Test
    public void sectionSelectionIsSavedAndTellsWhetherTheUserMadeIt() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        final List<String> calls = new ArrayList<>();
        SectionList sections = new SectionList(activity, "locations");
        sections.setOnGroupChangedListener(new SectionList.OnGroupChangedListener() {
            @Override
            public void onGroupChanged(int position, long id, boolean flag) {
                calls.add(position + ":" + id + ":" + flag);
            }
        });
        // Loading with saved id 7 selects position 1 and reports it with flag true; selectGroup
        // then reports position 0 with the false it was given.
        sections.load("Groups", Arrays.asList(new CommonUtils.GroupItem(-2, "All"),
                new CommonUtils.GroupItem(7, "North")), 7);
        sections.selectGroup(-2, false);
        assertEquals(Arrays.asList("1:7:true", "0:-2:false"), calls);
        // A new SectionList on the same key reads -2, so the selection was saved.
        assertEquals(-2, new SectionList(activity, "locations").getSavedId());
        assertEquals("All", sections.getCurrentTitle());
    }
}
