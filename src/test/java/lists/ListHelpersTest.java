/*
 * Robolectric tests of the list helpers. They cover adapters that decide per row whether a group
 * header shows, a list fragment that holds checked ids until its rows load, the DataLoader cache,
 * the tab pager adapter's page ids, and a list screen's search and add button. Each test builds
 * its own activity. The only shared piece is people(), which makes a fresh cursor on every call.
 */
package lists;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;
import android.database.MatrixCursor;
import android.os.Bundle;
import android.content.Intent;
import android.os.Looper;
import android.view.Menu;
import android.widget.PopupMenu;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.cursoradapter.widget.SimpleCursorAdapter;
import androidx.fragment.app.Fragment;
import androidx.loader.content.Loader;
import androidx.viewpager.widget.ViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import base.BaseListActivity;
import base.DataLoader;
import data.ListAdapterBase;
import ui.FragmentTabsAdapter;

/** The rules of the list helpers: grouped rows, kept checks, the loader cache, pager page ids. */
@RunWith(RobolectricTestRunner.class)
public class ListHelpersTest {

    /**
     * Three rows, the first two in North and the last in South, so headers belong at rows 0 and 2;
     * the ids 5, 7 and 9 are reused by the checked-id test.
     */
    private static MatrixCursor people() {
        MatrixCursor c = new MatrixCursor(new String[] {"_id", "FullName", "GroupDesc"});
        c.addRow(new Object[] {5L, "Ann", "North"});
        c.addRow(new Object[] {7L, "Bob", "North"});
        c.addRow(new Object[] {9L, "Cy", "South"});
        return c;
    }

    @Test
    public void groupedRowsShowTheirGroupHeaderOnlyWhereTheGroupChanges() {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        // The grouped adapter reads its rows through SectionCursor rather than the bare cursor.
        BaseListFragment.SectionCursor cursor = new BaseListFragment.SectionCursor(people());
        ListAdapterBase adapter = new ListAdapterBase.GroupedListAdapter(activity, android.R.layout.simple_list_item_1,
                android.R.layout.preference_category, cursor, Arrays.asList("FullName", "GroupDesc"),
                Arrays.asList(android.R.id.text1, android.R.id.title));

        // A header row comes back as a LinearLayout holding both the group title and the row text.
        View first = adapter.getView(0, null, null);
        assertTrue(first instanceof LinearLayout);
        assertEquals("North", ((TextView) first.findViewById(android.R.id.title)).getText().toString());
        assertEquals("Ann", ((TextView) first.findViewById(android.R.id.text1)).getText().toString());
        View second = adapter.getView(1, null, null);
        // Row 1 is in the same group as row 0, so its view has no title.
        assertEquals(null, second.findViewById(android.R.id.title));
        assertEquals("Bob", ((TextView) second.findViewById(android.R.id.text1)).getText().toString());
        // Row 2 starts the South group, so it takes the header view type 1.
        assertEquals(1, adapter.getItemViewType(2));
        cursor.close();

        MatrixCursor plain = people();
        ListAdapterBase months = new ListAdapterBase.ScheduleAdapter(activity, android.R.layout.simple_list_item_1,
                android.R.layout.preference_category, plain, Arrays.asList("FullName", "GroupDesc"),
                Arrays.asList(android.R.id.text1, android.R.id.title));
        // ScheduleAdapter gives the same 1, 0, 1 pattern straight from a plain cursor.
        assertEquals(Arrays.asList(1, 0, 1),
                Arrays.asList(months.getItemViewType(0), months.getItemViewType(1), months.getItemViewType(2)));
        plain.close();
    }

    /** A list whose rows are handed in directly, as its loader would. */
    public static class PeopleList extends BaseListFragment {
        /**
         * Throwing here proves that nothing in the test starts a loader; the rows reach the list
         * only through onLoadFinished.
         */
        @Override
        public Loader<Cursor> onCreateLoader(int id, Bundle args) {
            throw new UnsupportedOperationException();
        }
    }

    @Test
    public void checkedIdsAreRestoredOnceTheRowsArriveAndSavedUnderListIds() {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        PeopleList list = new PeopleList();
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, list).commitNow();
        list.setAdapter(new SimpleCursorAdapter(activity, android.R.layout.simple_list_item_1, null,
                new String[] {"FullName"}, new int[] {android.R.id.text1}, 0));

        // With no rows yet, the ids are held back, so getCheckedIds is still empty.
        list.restoreCheckedIds(new long[] {7L, 9L});
        assertEquals("", list.getCheckedIds());
        MatrixCursor rows = people();
        // Delivering the rows applies the pending ids 7 and 9, both present in the cursor.
        list.onLoadFinished(null, rows);
        assertEquals("7,9", list.getCheckedIds());

        // Unchecks id 9, which sits at position 2, the third row.
        list.setItemChecked(9L, 2, false);
        Bundle saved = new Bundle();
        // Only the ids still checked are saved under "ListIds", here just 7.
        list.prepareBundle(saved);
        assertEquals(7L, saved.getLongArray("ListIds")[0]);
        assertEquals(1, saved.getLongArray("ListIds").length);
        rows.close();
    }

    /**
     * Counts the background loads, so the test can tell a cached delivery from a new load.
     */
    private static class CountingLoader extends DataLoader<String> {
        final AtomicInteger loads = new AtomicInteger();

        CountingLoader(AppCompatActivity activity) {
            super(activity);
        }

        @Override
        public String loadInBackground() {
            return "load " + loads.incrementAndGet();
        }
    }

    /**
     * Polls up to 500 times at 10 ms each, about five seconds, and idles the main looper every
     * time so results posted to it get delivered. It returns quietly if the count is never
     * reached, leaving the asserts that follow to fail.
     */
    private static void awaitResults(List<String> results, int count) throws InterruptedException {
        for (int i = 0; i < 500 && results.size() < count; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void loaderHandsBackItsCachedResultAndLoadsAgainOnlyWhenTheContentChanged() throws Exception {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        CountingLoader loader = new CountingLoader(activity);
        final List<String> results = new ArrayList<>();
        // Listener id 0 appends each delivered result in order.
        loader.registerListener(0, (l, data) -> results.add(data));

        loader.startLoading();
        awaitResults(results, 1);
        loader.stopLoading();
        // Restarting after stop hands back the cached "load 1" before the assert, without waiting
        // and without a second loadInBackground, as the counter staying at 1 shows.
        loader.startLoading();
        assertEquals(Arrays.asList("load 1", "load 1"), results);
        assertEquals(1, loader.loads.get());

        // A content change starts a fresh background load, whose "load 2" becomes the third
        // delivery.
        loader.onContentChanged();
        awaitResults(results, 3);
        assertEquals("load 2", results.get(2));
    }

    @Test
    public void pagerHooksAndListenersGetPageIdsWhenEarlierPagesAreLeftOut() {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        ViewPager pager = new ViewPager(activity);
        pager.setId(View.generateViewId());
        activity.setContentView(pager);
        final List<Integer> created = new ArrayList<>();
        final List<String> heard = new ArrayList<>();
        // createFragment records every page id it is asked for, so the test sees which pages were
        // built.
        FragmentTabsAdapter adapter = new FragmentTabsAdapter.TabPagerAdapter(activity, pager) {
            @Override
            public Fragment createFragment(int pageId) {
                created.add(pageId);
                return new Fragment();
            }
        };
        // Page ids 1 and 3 are added but 2 never is, so page id 3 sits at position 1.
        adapter.addTab(android.R.string.ok, 1);
        adapter.addNamedTab("Third", 3);
        adapter.setOnTabChangedListener(new FragmentTabsAdapter.OnTabChangedListener() {
            @Override
            public void onTabChanged(int position, int pageId, boolean byUser, boolean first) {
                heard.add(position + ":" + pageId + ":" + first);
            }
        });

        // getTabPosition maps page id 3 to position 1, and setup starts the pager there.
        adapter.setup(adapter.getTabPosition(3), true);
        assertEquals(3, adapter.getCurrentTab());
        assertEquals("Third", adapter.getCurrentTitle());
        // getItem takes a position: position 1 builds the fragment for page id 3, not for 1.
        adapter.getItem(1);
        assertEquals(Arrays.asList(3), created);
        pager.setCurrentItem(0);
        // The listener gets position, page id and the first flag, which is true for the setup
        // selection and false for the later move to position 0.
        assertEquals(Arrays.asList("1:3:true", "0:1:false"), heard);
    }

    /** A list screen on the app's list layout. */
    public static class PeopleScreen extends BaseListActivity {
        /**
         * The layouts and search hint are set up before finishCreate is called.
         */
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setupLayout(com.service.meetingschedule.R.layout.item_list_layout,
                    com.service.meetingschedule.R.layout.item_browser_layout, android.R.string.search_go, false);
            finishCreate();
        }

        /**
         * Exposes the inherited addButton's visibility to the test.
         */
        int addButtonVisibility() {
            return addButton.getVisibility();
        }
    }

    @Test
    public void listScreenSendsItsSearchTextAndHidesTheAddButtonWhilePicking() {
        PeopleScreen screen = Robolectric.buildActivity(PeopleScreen.class).setup().get();
        assertEquals(View.VISIBLE, screen.addButtonVisibility());
        final List<String> heard = new ArrayList<>();
        Menu menu = new PopupMenu(screen, new View(screen)).getMenu();
        // SearchListener is an inner class of the screen, so it is created on an instance.
        screen.setupSearch(menu, screen.new SearchListener() {
            @Override
            public void onQueryChanged(String text) {
                heard.add("changed " + text);
            }

            @Override
            public void onSearch(String text) {
                heard.add("search " + text);
            }
        });
        ((SearchView) menu.getItem(0).getActionView()).setQuery("ann", true);
        // Setting the query with submit true triggers the change callback first and then the
        // search callback.
        assertEquals(Arrays.asList("changed ann", "search ann"), heard);

        // With "ForMultiSelection" set, the screen starts in picking mode and hides the add
        // button.
        Intent picking = new Intent().putExtra("ForMultiSelection", true);
        PeopleScreen picker = Robolectric.buildActivity(PeopleScreen.class, picking).setup().get();
        assertEquals(View.GONE, picker.addButtonVisibility());
    }
}
