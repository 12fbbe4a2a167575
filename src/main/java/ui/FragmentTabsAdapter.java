package ui;

import android.os.Bundle;
import android.util.SparseArray;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;
import java.util.List;

import lists.BaseListFragment;

/**
 * A pager of fragment pages, each added with a title and a page id. The factory and restore hooks
 * receive the page id, so a page keeps its id when pages before it are left out. The page
 * listener hears of every page change as (position, page id, by user, first selection).
 */
public abstract class FragmentTabsAdapter extends FragmentPagerAdapter implements ViewPager.OnPageChangeListener {

    public final AppCompatActivity activity;
    protected final ViewPager pager;
    public Bundle args;
    public Bundle extras;

    private final List<CharSequence> titles = new ArrayList<>();
    private final List<Integer> pageIds = new ArrayList<>();
    private final SparseArray<Fragment> pages = new SparseArray<>();
    private final SparseArray<String> subtitles = new SparseArray<>();
    private PageListener pageListener;
    private boolean settingPage;

    public FragmentTabsAdapter(AppCompatActivity activity, ViewPager pager) {
        super(activity.getSupportFragmentManager(), BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        this.activity = activity;
        this.pager = pager;
        pager.setAdapter(this);
        pager.addOnPageChangeListener(this);
    }

    // ---- pages ----

    public void addTab(int title, int pageId) {
        addPage(activity.getString(title), pageId);
    }

    public void addNamedTab(String title, int pageId) {
        addPage(title, pageId);
    }

    public void addPage(String title, int pageId) {
        titles.add(title);
        pageIds.add(pageId);
        notifyDataSetChanged();
    }

    /** Shows the pages and selects the one at {@code position}. */
    public void setup(int position) {
        notifyDataSetChanged();
        settingPage = true;
        pager.setCurrentItem(position, false);
        settingPage = false;
        firePageSelected(pager.getCurrentItem(), false, true);
    }

    /** As {@link #setup(int)}; {@code showTabs}: the pager shows its tab strip (when it has one). */
    public void setup(int position, boolean showTabs) {
        setup(position);
    }

    public void initTabs(int position) {
        setup(position);
    }

    /** Selects the page at {@code position}; with {@code notify} the page listener hears of it. */
    public void selectPage(int position, boolean notify) {
        settingPage = true;
        pager.setCurrentItem(position, false);
        settingPage = false;
        if (notify) {
            firePageSelected(pager.getCurrentItem(), false, true);
        }
    }

    /** Shows {@code subtitle} after the title of the page with this id ("" or null: none). */
    public void setTabSubtitle(String subtitle, int pageId) {
        int position = pageIds.indexOf(pageId);
        if (position >= 0) {
            subtitles.put(position, subtitle);
            notifyDataSetChanged();
        }
    }

    public void setArgs(Bundle args) {
        this.args = args;
    }

    public void setExtras(Bundle extras) {
        this.extras = extras;
    }

    public void setCurrentItem(int position) {
        pager.setCurrentItem(position);
    }

    public int getCurrentPosition() {
        return pager.getCurrentItem();
    }

    /** The page id of the current page (-1 when there are no pages). */
    public int getCurrentPage() {
        int position = pager.getCurrentItem();
        return position < pageIds.size() ? pageIds.get(position) : -1;
    }

    public int getCurrentTab() {
        return getCurrentPage();
    }

    /** The title of the current page (without its subtitle). */
    public CharSequence getCurrentTitle() {
        int position = pager.getCurrentItem();
        return position < titles.size() ? titles.get(position) : null;
    }

    /** The position of the page with this id, or 0 when it is not shown. */
    public int getTabPosition(int pageId) {
        int position = pageIds.indexOf(pageId);
        return Math.max(position, 0);
    }

    /** Sends the search text to every list page. */
    public void filter(String text) {
        for (int i = 0; i < pages.size(); i++) {
            if (pages.valueAt(i) instanceof BaseListFragment) {
                ((BaseListFragment) pages.valueAt(i)).setSearchText(text == null ? "" : text);
            }
        }
    }

    /** Stops listening to the pager and drops the page listener. */
    public void destroy() {
        pager.removeOnPageChangeListener(this);
        pageListener = null;
        pages.clear();
    }

    public void release() {
        destroy();
    }

    @Override
    public int getCount() {
        return pageIds.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        if (position >= titles.size()) {
            return null;
        }
        String subtitle = subtitles.get(position);
        return subtitle == null || subtitle.isEmpty() ? titles.get(position) : titles.get(position) + " – " + subtitle;
    }

    @Override
    public long getItemId(int position) {
        return pageIds.get(position);
    }

    // ---- page fragments ----

    @Override
    public Fragment getItem(int position) {
        return getFragment(pageIds.get(position));
    }

    /** Creates the fragment of the page with this id. */
    public Fragment getFragment(int pageId) {
        return createFragment(pageId);
    }

    public Fragment createFragment(int pageId) {
        throw new IllegalStateException("No fragment for page " + pageId);
    }

    /** The fragment manager gave back the fragment of page {@code pageId} after a recreation. */
    public void restoreFragment(Fragment fragment, int pageId) {
        restoreItem(fragment, pageId);
    }

    public void restoreItem(Fragment fragment, int pageId) {
        onFragmentRestored(fragment, pageId);
    }

    public void onFragmentRestored(Fragment fragment, int pageId) {
        setFragment(fragment, pageId);
    }

    public void setFragment(Fragment fragment, int pageId) {
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        FragmentManager manager = activity.getSupportFragmentManager();
        Fragment existing = manager.findFragmentByTag("android:switcher:" + container.getId() + ":" + getItemId(position));
        Fragment fragment = (Fragment) super.instantiateItem(container, position);
        pages.put(position, fragment);
        if (existing != null) {
            restoreFragment(fragment, pageIds.get(position));
        }
        return fragment;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        pages.remove(position);
        super.destroyItem(container, position, object);
    }

    // ---- page changes ----

    public void setPageChangeListener(PageListener listener) {
        pageListener = listener;
    }

    public void setOnTabChangeListener(PageListener listener) {
        setPageChangeListener(listener);
    }

    public void setOnTabChangedListener(PageListener listener) {
        setPageChangeListener(listener);
    }

    public void setOnPageChangedListener(PageListener listener) {
        setPageChangeListener(listener);
    }

    @Override
    public void onPageSelected(int position) {
        if (!settingPage) {
            firePageSelected(position, true, false);
        }
    }

    private void firePageSelected(int position, boolean byUser, boolean first) {
        if (pageListener != null && position < pageIds.size()) {
            pageListener.onPageSelected(position, pageIds.get(position), byUser, first);
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    /**
     * Hears of page changes: (position, page id, by user, first selection after setup). A call
     * goes down the chain of names, so the listener overrides whichever one it uses.
     */
    public interface PageListener {
        default void onPageSelected(int position, int pageId, boolean byUser, boolean first) {
            onTabChanged(position, pageId, byUser, first);
        }

        default void onTabChanged(int position, int pageId, boolean byUser, boolean first) {
            onPageChanged(position, pageId, byUser, first);
        }

        default void onPageChanged(int position, int pageId, boolean byUser, boolean first) {
        }
    }

    public interface OnTabChangeListener extends PageListener {
    }

    public interface OnTabChangedListener extends PageListener {
    }

    public interface OnPageChangedListener extends PageListener {
    }

    public abstract static class TabsAdapter extends FragmentTabsAdapter {
        public TabsAdapter(AppCompatActivity activity, ViewPager pager) {
            super(activity, pager);
        }
    }

    public abstract static class TabPagerAdapter extends FragmentTabsAdapter {
        public TabPagerAdapter(AppCompatActivity activity, ViewPager pager) {
            super(activity, pager);
        }
    }

    public abstract static class TabsPager extends FragmentTabsAdapter {
        public TabsPager(AppCompatActivity activity, ViewPager pager) {
            super(activity, pager);
        }
    }
}
