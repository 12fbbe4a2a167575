package base;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.PagerTabStrip;
import androidx.viewpager.widget.ViewPager;

import com.getbase.floatingactionbutton.FloatingActionButton;
import com.service.common.security.SecureActivity;
import com.service.meetingschedule.R;

import lists.BaseListFragment;

/**
 * Base of the list screens: the list (a {@link BaseListFragment} in the content layout) with an
 * add button, a search action, a sort menu and, on large screens, a detail pane beside the list.
 * It is started for picking ("ForSelection") or for checking several rows ("ForMultiSelection"),
 * and receives the list's row callbacks, which it hands to the overridable hooks.
 */
public abstract class BaseListActivity extends SecureActivity implements BaseListFragment.Callbacks {

    private static final String CURRENT_ITEM_KEY = "BaseListActivity.currentItem";

    /** The add button, shown at the bottom of the list. */
    protected FloatingActionButton addButton;
    protected FloatingActionButton fabAdd;
    /** The row the user works on (its columns), or null. */
    protected Bundle currentItem;
    protected Bundle currentRecord;
    protected boolean multiSelection;
    protected boolean forSelection;
    protected boolean pickMode;
    protected boolean returnSelection;
    protected MenuItem searchItem;

    private boolean twoPane;
    private MenuItem sortMenu;
    private LinearLayout detailPane;
    private Toolbar detailToolbar;
    private FrameLayout detailHeader;
    private ViewPager detailContainer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Bundle extras = getIntent() != null ? getIntent().getExtras() : null;
        if (extras != null) {
            multiSelection = extras.getBoolean("ForMultiSelection", false);
            forSelection = extras.getBoolean("ForSelection", false);
            pickMode = forSelection;
            returnSelection = forSelection;
        }
        onSelectionModeRead();
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            setListItemState(savedInstanceState.getBundle(CURRENT_ITEM_KEY));
        }
    }

    /** Called once the selection flags are read from the intent. */
    protected void onSelectionModeRead() {
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        Bundle item = listItemState();
        if (item != null) {
            outState.putBundle(CURRENT_ITEM_KEY, item);
        }
    }

    protected Bundle listItemState() {
        return currentItem != null ? currentItem : currentRecord;
    }

    protected void setListItemState(Bundle item) {
        currentItem = item;
        currentRecord = item;
    }

    // ---- layout ----

    /**
     * Shows {@code listLayout} with the activity title {@code title}, adds the add button and, on a
     * screen of at least 600dp, a detail pane (built on {@code detailLayout}) beside the list.
     * {@code tabs}: the list's pager shows a tab strip.
     */
    public void setupLayout(int listLayout, int detailLayout, int title, boolean tabs) {
        twoPane = getResources().getConfiguration().smallestScreenWidthDp >= 600;
        View content = getLayoutInflater().inflate(listLayout, null);
        FrameLayout listFrame = new FrameLayout(this);
        listFrame.addView(content);
        if (twoPane) {
            LinearLayout root = new LinearLayout(this);
            root.setOrientation(LinearLayout.HORIZONTAL);
            // The panes are measured at their share of the width only (a drawer needs exact sizes).
            root.setBaselineAligned(false);
            root.addView(listFrame, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 2f));
            root.addView(buildDetailPane(detailLayout),
                    new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 3f));
            setContentView(root);
        } else {
            setContentView(listFrame);
        }
        Toolbar toolbar = findView(content, Toolbar.class);
        if (toolbar != null && getSupportActionBar() == null) {
            setSupportActionBar(toolbar);
        }
        if (title != 0) {
            setTitle(title);
        }
        addButton = new FloatingActionButton(this);
        addButton.setIcon(android.R.drawable.ic_input_add);
        int margin = (int) (16 * getResources().getDisplayMetrics().density);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.END);
        params.setMargins(margin, margin, margin, margin);
        addButtonHost(content, listFrame).addView(addButton, params);
        fabAdd = addButton;
        if (tabs) {
            setupTabs();
        }
    }

    /** The frame holding the list (its container or pager), so the button stays inside a drawer's content. */
    private static ViewGroup addButtonHost(View content, FrameLayout listFrame) {
        View list = content.findViewById(R.id.list_container);
        if (list == null) {
            list = findView(content, ViewPager.class);
        }
        return list != null && list.getParent() instanceof FrameLayout ? (ViewGroup) list.getParent() : listFrame;
    }

    public void setContentLayouts(int listLayout, int detailLayout, int title, boolean tabs) {
        setupLayout(listLayout, detailLayout, title, tabs);
    }

    private View buildDetailPane(int detailLayout) {
        detailPane = new LinearLayout(this);
        detailPane.setOrientation(LinearLayout.VERTICAL);
        detailPane.setVisibility(View.GONE);
        detailToolbar = new Toolbar(this);
        detailPane.addView(detailToolbar);
        detailHeader = new FrameLayout(this);
        if (detailLayout != 0) {
            getLayoutInflater().inflate(detailLayout, detailHeader, true);
        }
        detailPane.addView(detailHeader);
        detailContainer = new ViewPager(this);
        detailContainer.setId(R.id.detail_pager);
        detailPane.addView(detailContainer, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
        registerForContextMenu(detailContainer);
        return detailPane;
    }

    /** Shows a tab strip on the list's pager. */
    public void setupTabs() {
        ViewPager pager = findView(findViewById(android.R.id.content), ViewPager.class);
        if (pager != null && pager != detailContainer && findView(pager, PagerTabStrip.class) == null) {
            ViewPager.LayoutParams params = new ViewPager.LayoutParams();
            params.width = ViewGroup.LayoutParams.MATCH_PARENT;
            params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            params.gravity = Gravity.TOP;
            pager.addView(new PagerTabStrip(this), params);
        }
    }

    /** Puts {@code fragment} as the list in the list container. */
    public void setContentFragment(Fragment fragment) {
        int container = findViewById(R.id.list_container) != null ? R.id.list_container : android.R.id.content;
        getSupportFragmentManager().beginTransaction().replace(container, fragment).commitNow();
    }

    static <T extends View> T findView(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                T found = findView(group.getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Ends onCreate: the add button is hidden while rows are checked for a selection. */
    public void finishCreate() {
        if (addButton != null && multiSelection) {
            addButton.setVisibility(View.GONE);
        }
    }

    public void initList() {
        finishCreate();
    }

    // ---- list ----

    /** The screen's list: the first {@link BaseListFragment} of the fragment manager. */
    public Fragment findListFragment() {
        for (Fragment fragment : getSupportFragmentManager().getFragments()) {
            if (fragment instanceof BaseListFragment) {
                return fragment;
            }
        }
        return null;
    }

    protected Fragment getListFragment() {
        return findListFragment();
    }

    /** The number of rows listed by the screen's list fragments: what a selection is taken from. */
    public int countSelectedItems() {
        int count = 0;
        for (Fragment fragment : getSupportFragmentManager().getFragments()) {
            if (fragment instanceof BaseListFragment && fragment.isAdded()) {
                count += ((BaseListFragment) fragment).getItemCount();
            }
        }
        return count;
    }

    /** Restarts the list's loader. */
    public void reload() {
        Fragment fragment = getListFragment();
        if (fragment instanceof BaseListFragment) {
            ((BaseListFragment) fragment).refresh();
        }
    }

    /** Reloads the screen's data (a screen with loaders of its own restarts them). */
    public void onReload() {
        reload();
    }

    /** Refreshes the list; false when the screen has none. */
    public boolean onRefresh() {
        reload();
        return getListFragment() != null;
    }

    /** The current item was deleted: it is dropped, the detail pane closed and the list reloaded. */
    public void onItemRemoved() {
        setListItemState(null);
        closeDetail();
        reload();
    }

    /** Shows the number of rows as the action bar's subtitle. */
    public void updateTitle() {
        Fragment fragment = getListFragment();
        if (getSupportActionBar() != null && fragment instanceof BaseListFragment) {
            int count = ((BaseListFragment) fragment).getItemCount();
            getSupportActionBar().setSubtitle(count > 0 ? String.valueOf(count) : null);
        }
    }

    /** The "_id" a child activity returned (0 when none). */
    public long getReturnExtraId(Intent data) {
        return data == null ? 0 : data.getLongExtra("_id", 0);
    }

    // ---- detail pane ----

    public boolean isTwoPane() {
        return twoPane;
    }

    public boolean isDualPane() {
        return twoPane;
    }

    public ViewPager getDetailContainer() {
        return detailContainer;
    }

    public View getDetailHeader() {
        return detailHeader;
    }

    public Toolbar getDetailToolbar() {
        return detailToolbar;
    }

    public View getDetailView() {
        return detailPane;
    }

    /** Shows the detail pane with the title {@code title}. */
    public void initDetailPane(int title) {
        setDetailTitle(title);
    }

    public void setDetailTitle(int title) {
        if (detailPane != null) {
            detailToolbar.setTitle(title);
            detailPane.setVisibility(View.VISIBLE);
        }
    }

    public boolean isDetailShown() {
        return detailPane != null && detailPane.getVisibility() == View.VISIBLE;
    }

    public boolean isDetailVisible() {
        return isDetailShown();
    }

    public void closeDetail() {
        if (detailPane != null) {
            detailPane.setVisibility(View.GONE);
        }
    }

    /** Puts the menu {@code menuRes} on the detail pane's toolbar and returns it. */
    public Menu inflateDetailMenu(int menuRes) {
        if (detailToolbar == null) {
            return null;
        }
        Menu menu = detailToolbar.getMenu();
        menu.clear();
        new MenuInflater(this).inflate(menuRes, menu);
        return menu;
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, view, menuInfo);
        for (View v = view; v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null) {
            if (v == detailPane) {
                onCreateDetailContextMenu(menu, view, menuInfo);
                break;
            }
        }
    }

    // ---- search and sort ----

    /**
     * Finds the menu's search action (adding one when the menu has none) and sends its text to
     * {@code listener}: every change to onQueryChanged, a submit to onSearch.
     */
    public void setupSearch(Menu menu, final SearchListener listener) {
        searchItem = null;
        for (int i = 0; i < menu.size() && searchItem == null; i++) {
            View view = menu.getItem(i).getActionView();
            if (view instanceof SearchView || view instanceof android.widget.SearchView) {
                searchItem = menu.getItem(i);
            }
        }
        if (searchItem == null) {
            searchItem = menu.add(Menu.NONE, Menu.NONE, Menu.NONE, android.R.string.search_go);
            searchItem.setIcon(android.R.drawable.ic_menu_search);
            searchItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
            searchItem.setActionView(new SearchView(getSupportActionBar() != null
                    ? getSupportActionBar().getThemedContext() : this));
        }
        View view = searchItem.getActionView();
        if (view instanceof SearchView) {
            ((SearchView) view).setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextSubmit(String query) {
                    listener.onSearch(query);
                    return true;
                }

                @Override
                public boolean onQueryTextChange(String newText) {
                    listener.onQueryChanged(newText);
                    return true;
                }
            });
        } else {
            ((android.widget.SearchView) view).setOnQueryTextListener(new android.widget.SearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextSubmit(String query) {
                    listener.onSearch(query);
                    return true;
                }

                @Override
                public boolean onQueryTextChange(String newText) {
                    listener.onQueryChanged(newText);
                    return true;
                }
            });
        }
    }

    public void addSearchMenu(Menu menu, SearchListener listener) {
        setupSearch(menu, listener);
    }

    /** Remembers the sort action: its submenu's options are checked one at a time. */
    public void registerSortMenu(MenuItem item) {
        sortMenu = item;
    }

    public void setupSortMenu(MenuItem item) {
        registerSortMenu(item);
    }

    public void setupSortMenuItem(MenuItem item) {
        registerSortMenu(item);
    }

    /**
     * A sort option was chosen: the other options of its group are unchecked. The chosen one is
     * left as it was, since the screen reads its check (and icon) for the direction, then checks it.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (sortMenu != null && sortMenu.hasSubMenu() && item.isCheckable()) {
            SubMenu options = sortMenu.getSubMenu();
            if (options.findItem(item.getItemId()) == item) {
                for (int i = 0; i < options.size(); i++) {
                    MenuItem option = options.getItem(i);
                    if (option.isCheckable() && option.getGroupId() == item.getGroupId() && option != item) {
                        option.setChecked(false);
                    }
                }
            }
        }
        return super.onOptionsItemSelected(item);
    }

    // ---- row hooks (from the list fragment) ----
    // Declared here so that the hooks win over same-named defaults of other listener interfaces
    // a screen implements; each passes on down its role's chain of names, as in Callbacks.

    @Override
    public void onItemClick(Cursor cursor, View view, int position, boolean checked) {
        onListItemClick(cursor, view, position, checked);
    }

    @Override
    public void onListItemClick(Cursor cursor, View view, int position, boolean checked) {
        onItemClicked(cursor, view, position, checked);
    }

    @Override
    public void onItemClicked(Cursor cursor, View view, int position, boolean checked) {
    }

    @Override
    public void onItemSelected(Cursor cursor, View view, int position, boolean checked) {
        onListItemChecked(cursor, view, position, checked);
    }

    @Override
    public void onListItemChecked(Cursor cursor, View view, int position, boolean checked) {
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
        onCreateListContextMenu(menu, view, menuInfo);
    }

    @Override
    public void onCreateListContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
    }

    @Override
    public void onCreateDetailContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
    }

    // ---- nested types ----

    /** Receives the search text of {@link #setupSearch(Menu, SearchListener)}. */
    public abstract class SearchListener {
        /** The search text changed (also to ""). */
        public void onQueryChanged(String text) {
        }

        /** The search was submitted. */
        public void onSearch(String text) {
        }
    }

    public abstract class SearchCallback extends SearchListener {
    }

    public abstract class QueryListener extends SearchListener {
    }

    public abstract class QueryTextListener extends SearchListener {
    }

    /**
     * The detail pane saved the item with this id. A call goes down the chain of names, so the
     * listener overrides whichever one it uses.
     */
    public interface OnItemChangedListener {
        default void onItemChanged(long id) {
            onRecordChanged(id);
        }

        default void onRecordChanged(long id) {
            onSaved(id);
        }

        default void onSaved(long id) {
        }
    }

    /** Also a {@link BaseListFragment.ListHost.OnItemChangedListener}, the type the detail pager keeps. */
    public interface OnRecordChangedListener extends BaseListFragment.ListHost.OnItemChangedListener {
    }

    public interface OnSavedListener extends BaseListFragment.ListHost.OnItemChangedListener {
    }

    /** The list screen under the name the search listener of the people list uses. */
    public abstract static class SearchableActivity extends BaseListActivity {
    }

    /**
     * The list screen of the field-service arrangements, with its own names for the selection
     * flags, the current row and the row hooks.
     */
    public abstract static class ScheduleBaseActivity extends BaseListActivity {
        protected boolean isMultiSelect;
        protected boolean isPicker;
        protected MenuItem searchBar;
        protected Bundle selectedArgs;

        @Override
        protected void onSelectionModeRead() {
            isMultiSelect = multiSelection;
            isPicker = returnSelection;
        }

        @Override
        protected Bundle listItemState() {
            return selectedArgs;
        }

        @Override
        protected void setListItemState(Bundle item) {
            selectedArgs = item;
        }

        @Override
        public void setupSearch(Menu menu, SearchListener listener) {
            super.setupSearch(menu, listener);
            searchBar = searchItem;
        }

        public void bindMenuItem(MenuItem item) {
            registerSortMenu(item);
        }

        /** A row's check was toggled (long click). */
        public void onRowBound(Cursor cursor, View view, int position, boolean checked) {
        }

        /** A row was clicked. */
        public void onRowChanged(Cursor cursor, View view, int position, boolean checked) {
        }

        public void onRowCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
        }

        /** Called right after {@link #onRowCreateContextMenu}, to adjust the items. */
        public void onRowPrepareContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
        }

        @Override
        public void onItemClick(Cursor cursor, View view, int position, boolean checked) {
            onRowChanged(cursor, view, position, checked);
        }

        @Override
        public void onItemSelected(Cursor cursor, View view, int position, boolean checked) {
            onRowBound(cursor, view, position, checked);
        }

        @Override
        public void onCreateItemContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
            onRowCreateContextMenu(menu, view, menuInfo);
            onRowPrepareContextMenu(menu, view, menuInfo);
        }
    }
}
