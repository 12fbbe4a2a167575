/*
 * Walks a phone-sized screen by touch events alone: the main screen, its tab strip, the side menu,
 * the arrangements list and then the arrangement editor. tap and swipeFromLeftEdge build
 * MotionEvent gestures and send them to the window's root view, so a control that is hidden,
 * zero-sized or off screen fails the way a finger would. Each gesture ends with idle so the work
 * it triggered settles. allControlsShow checks each screen reached for shown controls that lack a
 * size or run past the screen's width. next turns the intent the last screen started into the next
 * activity.
 */
package com.service.meetingschedule;

import static com.service.meetingschedule.SpeakersTest.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.viewpager.widget.PagerTabStrip;
import androidx.viewpager.widget.ViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** The screens within three touches of the start, on a phone of 360 by 740 dp, reached by touches alone. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h740dp-xhdpi")
public class PhoneScreenWalkTest {

    /** Touches the middle of the view, which must have a size and lie on its window. */
    private static void tap(View view) {
        // Events go to the root view, not to the target, so the window's own hit-testing decides
        // which view receives the touch, as with a real finger.
        View root = view.getRootView();
        int[] at = new int[2];
        view.getLocationInWindow(at);
        // Centre point in window coordinates: a view at (100, 40) that is 200 by 48 px is touched
        // at (200, 64).
        float x = at[0] + view.getWidth() / 2f, y = at[1] + view.getHeight() / 2f;
        // Both asserts run before dispatch, so a hidden or clipped view fails with its name
        // instead of the touch landing on some other view.
        assertTrue(name(view) + " is 0 px", view.getWidth() > 0 && view.getHeight() > 0);
        assertTrue(name(view) + " is off the screen", x >= 0 && y >= 0 && x < root.getWidth() && y < root.getHeight());
        // Down and up share one down time, which makes them a single gesture. The up follows 50 ms
        // later.
        long now = SystemClock.uptimeMillis();
        root.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        root.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        // Runs the looper so that click handlers, and any activity start they record, have
        // happened before the caller checks them.
        idle();
    }

    /** Drags a finger from the view's left edge across the screen, as a side menu opens. */
    private static void swipeFromLeftEdge(View view) {
        View root = view.getRootView();
        int[] at = new int[2];
        view.getLocationInWindow(at);
        float y = at[1] + view.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        // The down lands at x = 2, right at the left edge where an edge drag begins, level with
        // the given view's vertical centre.
        root.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 2, y, 0));
        // Moves in 20 px steps to 20 px short of the right edge. On a 720 px root (360 dp at
        // xhdpi) that is 35 moves, from x=20 to x=700, each stamped 50 + x ms after the down, so
        // time grows with distance.
        for (int x = 20; x <= root.getWidth() - 20; x += 20)
            root.dispatchTouchEvent(MotionEvent.obtain(now, now + 50 + x, MotionEvent.ACTION_MOVE, x, y, 0));
        // The up comes 1000 ms after the down, later than the last move (now+750 on a 720 px
        // root), so the events stay in time order.
        root.dispatchTouchEvent(MotionEvent.obtain(now, now + 1000, MotionEvent.ACTION_UP, root.getWidth() - 20, y, 0));
        idle();
    }

    /**
     * Labels a view in failure messages. Text views, including buttons and edit fields, show their
     * quoted text; any other view shows its toString.
     */
    private static String name(View view) {
        return view instanceof TextView ? "'" + ((TextView) view).getText() + "'" : view.toString();
    }

    /** Every shown field, button and text with words has a size and lies across the screen's width. */
    private static void allControlsShow(View view, int width) {
        // Returning here also skips the whole subtree. isShown is false when any ancestor is
        // hidden.
        if (!view.isShown() || view instanceof PagerTabStrip) // the strip slides its titles off by design
            return;
        // Pager pages sit side by side. Only the child whose left edge equals the pager's scroll
        // offset is on screen, so the other pages are skipped along with their children.
        if (view.getParent() instanceof ViewPager && view.getLeft() != ((ViewPager) view.getParent()).getScrollX())
            return; // a page beside the shown one
        if (view instanceof TextView && view.getParent() instanceof androidx.appcompat.widget.Toolbar
                && MainScreenTest.find((View) view.getParent(), android.widget.Spinner.class) != null)
            return; // the section list stands in the title's place, as a list navigation does
        // && binds tighter than ||, so fields and buttons count even when empty, while other text
        // views count only when they hold text. An empty label may therefore be zero-sized without
        // failing.
        boolean control = view instanceof EditText || view instanceof Button
                || view instanceof TextView && ((TextView) view).getText().length() > 0;
        if (control) {
            int[] at = new int[2];
            // Screen coordinates are checked against the width passed in: both the left and the
            // right edge must lie within 0..width. Height and vertical position are not checked
            // here.
            view.getLocationOnScreen(at);
            assertTrue(name(view) + " is 0 px", view.getWidth() > 0 && view.getHeight() > 0);
            assertTrue(name(view) + " is off the screen", at[0] >= 0 && at[0] + view.getWidth() <= width);
        }
        // The instanceof test sits in the loop condition, so for a view that is not a group the
        // loop ends at once.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
            allControlsShow(((ViewGroup) view).getChildAt(i), width);
    }

    /**
     * Searches only the direct children of the menu and matches text exactly. A missing entry
     * fails the test and names the text.
     */
    private static TextView entry(ViewGroup menu, String text) {
        for (int i = 0; i < menu.getChildCount(); i++)
            if (menu.getChildAt(i) instanceof TextView && text.equals(((TextView) menu.getChildAt(i)).getText().toString()))
                return (TextView) menu.getChildAt(i);
        throw new AssertionError(text + " is not in the drawer");
    }

    /**
     * Checks the target class by name, then builds that activity from the same intent with setup
     * (create, start, resume, visible), so the extras sent by the previous screen reach the new
     * one.
     */
    private static <T extends Activity> T next(Activity from, Class<T> type) {
        // Takes the next recorded started intent and removes it, so each call advances one screen.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull("nothing started", intent);
        assertEquals(type.getName(), intent.getComponent().getClassName());
        T screen = Robolectric.buildActivity(type, intent).setup().get();
        idle();
        return screen;
    }

    @Test
    public void theDrawerTabsAndTheArrangementEditorAreReachedByTouch() {
        MainScreenTest.twoWeeks();
        // One arrangement on day 6 from 09:00 to 11:00, at a location named Park, so the
        // arrangements list has a row to tap. The inner insert returns the location's row id,
        // which is used as idLocation.
        SpeakersTest.insert("arrangements", "DayOfWeek", 6, "HourStart", "09:00", "HourEnd", "11:00",
                "idLocation", SpeakersTest.insert("locations", "Name", "Park"));
        // The four privilege flags are written with commit, which is synchronous, before the main
        // screen starts.
        RuntimeEnvironment.getApplication().getSharedPreferences("meeting", 0).edit().putBoolean("PrivilegeMidweek", true)
                .putBoolean("PrivilegeWeekend", true).putBoolean("PrivilegeTasks", true)
                .putBoolean("PrivilegeAttendants", true).commit();
        MainActivity main = MainScreenTest.start();
        // The decor width serves as the screen width for every screen reached later, since all of
        // them run on the same device config.
        int width = main.getWindow().getDecorView().getWidth();
        allControlsShow(main.getWindow().getDecorView(), width);

        // the tab strip's next title turns the page
        ViewPager pager = main.findViewById(R.id.pager);
        PagerTabStrip tabs = MainScreenTest.find(pager, PagerTabStrip.class);
        assertNotNull("the pages have no titles", tabs);
        // Taps the first title whose left edge is past the strip's middle. From page 0 that title
        // belongs to the next page, so the pager should move to page 1.
        for (int i = 0; i < tabs.getChildCount(); i++)
            if (tabs.getChildAt(i).getLeft() > tabs.getWidth() / 2) {
                tap(tabs.getChildAt(i));
                break;
            }
        assertEquals(1, pager.getCurrentItem());

        // every entry of the side menu shows; the first page's drawer is the longest
        MainScreenTest.page(main, 0);
        View drawer = main.findViewById(R.id.navigation_drawer);
        // The swipe is aimed at the main content's vertical centre, because the drawer has no
        // position on screen until it opens.
        swipeFromLeftEdge(main.findViewById(R.id.main_content));
        ViewGroup menu = (ViewGroup) ((ViewGroup) main.findViewById(R.id.menu_container)).getChildAt(0);
        // Unlike allControlsShow, this check is vertical: each entry must have a height and end
        // above the bottom of the window.
        for (int i = 0; i < menu.getChildCount(); i++) {
            View item = menu.getChildAt(i);
            int[] at = new int[2];
            item.getLocationInWindow(at);
            assertTrue(name(item) + " is off the screen", item.getHeight() > 0 && at[1] + item.getHeight() <= drawer.getRootView().getHeight());
        }
        tap(entry(menu, main.getString(R.string.drawer_arrangements)));
        ArrangementListActivity arrangements = next(main, ArrangementListActivity.class);
        allControlsShow(arrangements.getWindow().getDecorView(), width);

        android.widget.ListView rows = MainScreenTest.find(arrangements.getWindow().getDecorView(), android.widget.ListView.class);
        // Child i of the list shows adapter position firstVisible + i. Only a row with a positive
        // id is tapped, so rows without a stored id are passed over.
        for (int i = 0; i < rows.getChildCount(); i++)
            if (rows.getItemIdAtPosition(rows.getFirstVisiblePosition() + i) > 0) {
                tap(rows.getChildAt(i));
                break;
            }
        ServiceAssignmentDetailSave editor = next(arrangements, ServiceAssignmentDetailSave.class);
        allControlsShow(editor.getWindow().getDecorView(), width);
        // The date field must be sized and on screen to be tapped; what the tap opens is not
        // asserted.
        tap(editor.findViewById(R.id.date_input));
    }
}
