package lists;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.CursorWrapper;
import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.cursoradapter.widget.SimpleCursorAdapter;
import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Base of the app's cursor lists: a ListView above an empty text and below an optional header,
 * fed by loader 0 through a SimpleCursorAdapter. Rows are checkable; clicks, check toggles (long
 * click when {@link #selectionEnabled}) and context menus go to the host activity when it
 * implements {@link Callbacks}. Subclasses create the loader, set the adapter in
 * {@link #populateList()} / {@link #initializeList()} and keep their state through
 * {@link #fillArguments(Bundle)} and {@link #readArguments(Bundle)}.
 */
public abstract class BaseListFragment extends Fragment implements LoaderManager.LoaderCallbacks,
        AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {

    public static final String SEARCH_KEY = "SearchText";
    public static final String SORT_KEY = "SortOrder";
    public static final String ENTITY_KEY = "idEntity";
    private static final String CHECKED_IDS_KEY = "ListIds";
    private static final int LOADER_ID = 0;

    public Context context;
    protected ListView listView;
    /** Text shown when the list has no rows (0 = none). */
    protected int emptyTextRes;
    protected long entityId;
    protected boolean extraFlag;
    protected boolean fixedSort;
    protected boolean hasMenu;
    protected boolean isLoaded;
    protected boolean loadComplete;
    protected String searchText = "";
    protected String searchQuery = "";
    protected boolean selectionEnabled = true;
    protected String sortColumn;
    protected String sortOrder;

    private TextView headerView;
    private TextView emptyView;
    private SimpleCursorAdapter adapter;
    private Cursor data;
    private final Set<Long> pendingCheckedIds = new HashSet<>();
    private int pendingPosition = -1;
    private boolean twoPane;

    // ---- hooks ----

    /** Adds the subclass's keys to the loader arguments and to the saved state. */
    public void fillArguments(Bundle outState) {
    }

    /** Reads back what {@link #fillArguments(Bundle)} wrote, when the fragment is recreated. */
    public void readArguments(Bundle savedState) {
    }

    /** Restores the subclass's own saved fields. */
    public void restoreInstanceState(Bundle savedInstanceState) {
    }

    /** Sets the adapter and starts the loader; called when the list view exists. */
    public void populateList() {
        initializeList();
    }

    public void initializeList() {
    }

    @Override
    public abstract Loader<Cursor> onCreateLoader(int id, Bundle args);

    // ---- lifecycle ----

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = getActivity();
        if (savedInstanceState != null) {
            restoreInstanceState(savedInstanceState);
            readArguments(savedInstanceState);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Context c = inflater.getContext();
        LinearLayout root = new LinearLayout(c);
        root.setOrientation(LinearLayout.VERTICAL);
        headerView = new TextView(c);
        int pad = (int) (8 * c.getResources().getDisplayMetrics().density);
        headerView.setPadding(pad, pad, pad, pad);
        headerView.setVisibility(View.GONE);
        root.addView(headerView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        FrameLayout frame = new FrameLayout(c);
        listView = new ListView(c);
        listView.setId(android.R.id.list);
        emptyView = new TextView(c);
        emptyView.setId(android.R.id.empty);
        emptyView.setPadding(pad, pad, pad, pad);
        frame.addView(listView);
        frame.addView(emptyView);
        root.addView(frame, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
        return root;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        listView.setOnItemClickListener(this);
        listView.setOnItemLongClickListener(this);
        listView.setFastScrollEnabled(true);
        registerForContextMenu(listView);
        if (adapter != null) {
            listView.setAdapter(adapter);
        }
        listView.setEmptyView(emptyView);
    }

    /**
     * The host has finished its onCreate, so a fragment of its layout is configured by now: the
     * list is populated here.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (emptyTextRes != 0) {
            emptyView.setText(emptyTextRes);
        }
        setHasOptionsMenu(hasMenu);
        restoreListIds(savedInstanceState);
        populateList();
    }

    @Override
    public void onDestroyView() {
        listView = null;
        headerView = null;
        emptyView = null;
        super.onDestroyView();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        long[] ids = getCheckedItemIds();
        if (ids.length > 0) {
            outState.putLongArray(CHECKED_IDS_KEY, ids);
        }
        fillArguments(outState);
    }

    // ---- loader ----

    public LoaderManager loaderManager() {
        return LoaderManager.getInstance(this);
    }

    /**
     * The loader arguments: the list's state as {@link #onSaveInstanceState(Bundle)} writes it
     * (with the subclass's keys), then the search text, the sort order when set and the owning
     * entity.
     */
    public Bundle getLoaderArgs() {
        Bundle args = new Bundle();
        onSaveInstanceState(args);
        searchQuery = searchText;
        args.putString(SEARCH_KEY, searchText);
        if (sortOrder != null) {
            args.putString(SORT_KEY, sortOrder);
        }
        args.putLong(ENTITY_KEY, entityId);
        return args;
    }

    public void initLoader(Bundle args) {
        loaderManager().initLoader(LOADER_ID, args, this);
    }

    /** Starts loader 0 on {@code manager} with the current arguments. */
    public void setLoaderHost(LoaderManager manager) {
        manager.initLoader(LOADER_ID, getLoaderArgs(), this);
    }

    /** Restarts loader 0 with the current arguments; the checks are cleared when {@code resetChecks}. */
    public void startLoader(boolean resetChecks, LoaderManager manager) {
        reloadLoader(resetChecks, false, getLoaderArgs());
    }

    public void restartLoader(boolean resetChecks, Bundle args) {
        reloadLoader(resetChecks, false, args);
    }

    /** Restarts loader 0; the checks are cleared when asked, the scroll position kept when asked. */
    public void reloadLoader(boolean resetChecks, boolean keepPosition, Bundle args) {
        if (listView != null) {
            if (resetChecks) {
                listView.clearChoices();
                pendingCheckedIds.clear();
            } else {
                for (long id : getCheckedItemIds()) {
                    pendingCheckedIds.add(id);
                }
            }
            pendingPosition = keepPosition ? listView.getFirstVisiblePosition() : -1;
        }
        loaderManager().restartLoader(LOADER_ID, args, this);
    }

    @Override
    public void onLoadFinished(Loader loader, Object result) {
        data = (Cursor) result;
        if (adapter != null) {
            adapter.swapCursor(data);
        }
        isLoaded = true;
        loadComplete = true;
        applyPendingState();
    }

    @Override
    public void onLoaderReset(Loader loader) {
        data = null;
        if (adapter != null) {
            adapter.swapCursor(null);
        }
    }

    // ---- adapter and view ----

    /** Sets the list's adapter (null detaches it); it gets the rows loaded so far. */
    public void setAdapter(SimpleCursorAdapter newAdapter) {
        adapter = newAdapter;
        if (adapter != null && data != null && !data.isClosed()) {
            adapter.swapCursor(data);
        }
        if (listView != null) {
            listView.setAdapter(adapter);
            applyPendingState();
        }
    }

    public boolean isViewReady() {
        return listView != null && isAdded();
    }

    public boolean isHeaderVisible() {
        return headerView != null;
    }

    public void showHeader(boolean show, CharSequence text) {
        if (headerView != null) {
            headerView.setText(text);
            headerView.setVisibility(show ? View.VISIBLE : View.GONE);
        }
    }

    /** Filters the rows by {@code text}: the loader restarts when it changed. */
    public void setSearchText(String text) {
        if (!searchText.equals(text)) {
            searchText = text;
            if (isAdded()) {
                restartLoader(false, getLoaderArgs());
            }
        }
    }

    public Activity getHostActivity() {
        return getActivity();
    }

    public AdapterView<?> getAdapterView() {
        return listView;
    }

    public int getItemCount() {
        return adapter == null ? 0 : adapter.getCount();
    }

    /** Reloads the rows with the current arguments, keeping checks and scroll position. */
    public void refresh() {
        if (isAdded()) {
            reloadLoader(false, true, getLoaderArgs());
        }
    }

    // ---- checked rows ----

    public SparseBooleanArray getCheckedItems() {
        return listView == null ? new SparseBooleanArray() : listView.getCheckedItemPositions();
    }

    public boolean isItemChecked(int position) {
        return listView != null && listView.isItemChecked(position);
    }

    public void setItemChecked(int position, boolean checked) {
        if (listView != null) {
            listView.setItemChecked(position, checked);
        }
    }

    public void setItemChecked(long id, int position, boolean checked) {
        if (!checked) {
            pendingCheckedIds.remove(id);
        }
        setItemChecked(position, checked);
    }

    public void selectAll() {
        for (int i = 0; i < getItemCount(); i++) {
            setItemChecked(i, true);
        }
    }

    public void selectNone() {
        if (listView != null) {
            listView.clearChoices();
            listView.requestLayout();
        }
        pendingCheckedIds.clear();
    }

    public int getCheckedCount() {
        return listView == null ? 0 : listView.getCheckedItemCount();
    }

    /** The _id of the checked rows, in list order and separated by commas ("" when none). */
    public String getCheckedIds() {
        StringBuilder sb = new StringBuilder();
        for (long id : getCheckedItemIds()) {
            sb.append(sb.length() > 0 ? "," : "").append(id);
        }
        return sb.toString();
    }

    private long[] getCheckedItemIds() {
        if (listView == null || adapter == null) {
            return new long[0];
        }
        SparseBooleanArray checked = listView.getCheckedItemPositions();
        List<Long> ids = new ArrayList<>();
        for (int i = 0; i < checked.size(); i++) {
            int position = checked.keyAt(i);
            if (checked.valueAt(i) && position < adapter.getCount()) {
                ids.add(adapter.getItemId(position));
            }
        }
        long[] result = new long[ids.size()];
        for (int i = 0; i < result.length; i++) {
            result[i] = ids.get(i);
        }
        return result;
    }

    /** Puts the checked rows' ids under "ListIds" in {@code bundle}, so a saved selection survives. */
    public void prepareBundle(Bundle bundle) {
        long[] ids = getCheckedItemIds();
        if (ids.length > 0) {
            bundle.putLongArray(CHECKED_IDS_KEY, ids);
        }
    }

    /** Checks the rows whose _id is in {@code ids} as soon as they are shown. */
    public void restoreCheckedIds(long[] ids) {
        if (ids != null) {
            for (long id : ids) {
                pendingCheckedIds.add(id);
            }
            applyPendingState();
        }
    }

    /** Restores the checked rows saved in {@code savedInstanceState} (null: nothing saved). */
    public void restoreListIds(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            restoreCheckedIds(savedInstanceState.getLongArray(CHECKED_IDS_KEY));
        }
    }

    public void selectId(long id) {
        selectItem(id);
    }

    /** The row of a list view that holds {@code view} (a row or a button in it), as a Bundle; null when none. */
    public Bundle getBundle(View view) {
        int position = listView == null ? AdapterView.INVALID_POSITION : listView.getPositionForView(view);
        Object row = position == AdapterView.INVALID_POSITION ? null : listView.getItemAtPosition(position);
        return row instanceof Cursor ? com.service.common.CommonUtils.cursorToBundle((Cursor) row) : null;
    }

    /** In two panes the clicked row stays checked: it is the one the detail pane shows. */
    public void setTwoPane(boolean twoPane) {
        this.twoPane = twoPane;
    }

    /** Checks the row with this _id and scrolls to it. */
    public void selectItem(long id) {
        pendingCheckedIds.add(id);
        pendingPosition = -2;
        applyPendingState();
    }

    private void applyPendingState() {
        if (listView == null || adapter == null || adapter.getCursor() == null) {
            return;
        }
        int count = adapter.getCount();
        if (!pendingCheckedIds.isEmpty()) {
            for (int i = 0; i < count; i++) {
                long id = adapter.getItemId(i);
                if (pendingCheckedIds.remove(id)) {
                    listView.setItemChecked(i, true);
                    if (pendingPosition == -2) {
                        listView.setSelection(i);
                    }
                }
            }
        }
        if (pendingPosition >= 0 && pendingPosition < count) {
            listView.setSelection(pendingPosition);
        }
        pendingPosition = -1;
    }

    // ---- row events ----

    private Callbacks host() {
        Activity activity = getActivity();
        return activity instanceof Callbacks ? (Callbacks) activity : null;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (twoPane) {
            listView.setItemChecked(position, true);
        }
        Callbacks host = host();
        Object row = parent.getItemAtPosition(position);
        if (host != null && row instanceof Cursor) {
            host.onItemClick((Cursor) row, view, position, listView.isItemChecked(position));
        }
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        if (!selectionEnabled) {
            return false;
        }
        boolean checked = !listView.isItemChecked(position);
        listView.setItemChecked(position, checked);
        Callbacks host = host();
        Object row = parent.getItemAtPosition(position);
        if (host != null && row instanceof Cursor) {
            host.onItemSelected((Cursor) row, view, position, checked);
        }
        // Not consumed: the list goes on to the row's context menu, which the host fills.
        return false;
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, view, menuInfo);
        Callbacks host = host();
        if (host != null) {
            host.onCreateItemContextMenu(menu, view, menuInfo);
        }
    }

    // ---- nested types ----

    /**
     * The host's row callbacks. Each role has several names; a call goes down the chain of names
     * of its role, so the host overrides whichever one it uses.
     */
    public interface Callbacks {
        default void onItemClick(Cursor cursor, View view, int position, boolean checked) {
            onListItemClick(cursor, view, position, checked);
        }

        default void onListItemClick(Cursor cursor, View view, int position, boolean checked) {
            onItemClicked(cursor, view, position, checked);
        }

        default void onItemClicked(Cursor cursor, View view, int position, boolean checked) {
        }

        default void onItemSelected(Cursor cursor, View view, int position, boolean checked) {
            onListItemChecked(cursor, view, position, checked);
        }

        default void onListItemChecked(Cursor cursor, View view, int position, boolean checked) {
        }

        default void onCreateItemContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
            onCreateListContextMenu(menu, view, menuInfo);
        }

        default void onCreateListContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
        }

        default void onCreateDetailContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
        }
    }

    public interface Listener extends Callbacks {
    }

    /** Holder of the row listener type under the name MainActivity uses. */
    public interface ListHelper {
        interface ItemListener extends Callbacks {
        }
    }

    public interface CursorListHelper {
        interface ItemClickListener extends Callbacks {
        }
    }

    /** Holder of the detail-pane change listener under the name the detail pager uses. */
    public interface ListHost {
        interface OnItemChangedListener extends base.BaseListActivity.OnItemChangedListener {
        }
    }

    /**
     * A cursor whose rows are grouped by their "GroupDesc" value: the first row of each group
     * starts a section, above which the grouped adapters show the group header.
     */
    public static class SectionCursor extends CursorWrapper {
        private final Set<Integer> sectionStarts = new HashSet<>();

        public SectionCursor(Cursor cursor) {
            super(cursor);
            int column = cursor.getColumnIndex("GroupDesc");
            if (column >= 0 && cursor.moveToFirst()) {
                String previous = null;
                do {
                    String group = cursor.getString(column);
                    if (cursor.getPosition() == 0 || !java.util.Objects.equals(previous, group)) {
                        sectionStarts.add(cursor.getPosition());
                    }
                    previous = group;
                } while (cursor.moveToNext());
            }
            cursor.moveToPosition(-1);
        }

        public boolean isSectionStart(int position) {
            return sectionStarts.contains(position);
        }
    }

    /** Picks a row layout by what the list can show. */
    public static final class LayoutResolver {
        private LayoutResolver() {
        }

        /**
         * {@code withPhoto} when contact photos can be read, else {@code compact} while the list
         * selects several rows, else {@code withoutPhoto}.
         */
        public static int resolveGroupLayout(Context context, BaseListFragment fragment, int withPhoto,
                                             int withoutPhoto, int compact) {
            if (canShowPhotos(context)) {
                return withPhoto;
            }
            return fragment != null && fragment.extraFlag ? compact : withoutPhoto;
        }

        public static int resolveLayout(Context context, BaseListFragment fragment, int withPhoto, int withoutPhoto) {
            return canShowPhotos(context) ? withPhoto : withoutPhoto;
        }

        private static boolean canShowPhotos(Context context) {
            return ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CONTACTS)
                    == PackageManager.PERMISSION_GRANTED;
        }
    }

    /** The list base under the names of the people and week lists, with their own field names. */
    public abstract static class ListFragmentBase extends BaseListFragment {
        public static final String KEY_QUERY = "Query";
        public static final String KEY_FILTER = "Filter";
        public static final String KEY_CLASS_ID = "idClass";

        protected long classId;
        protected String filter = "";
        protected String query;
        protected boolean hasOptionsMenu;
        protected boolean menuInvalidated;

        public void saveState(Bundle outState) {
        }

        public void readState(Bundle savedState) {
        }

        public void setupList() {
        }

        @Override
        public void fillArguments(Bundle outState) {
            saveState(outState);
        }

        @Override
        public void readArguments(Bundle savedState) {
            readState(savedState);
        }

        @Override
        public void initializeList() {
            setupList();
        }

        /** The search text filters these lists through {@link #filter}. */
        @Override
        public void setSearchText(String text) {
            if (!filter.equals(text)) {
                filter = text;
                if (isAdded()) {
                    restartLoader(false, getLoaderArgs());
                }
            }
        }

        public void setListAdapter(SimpleCursorAdapter adapter) {
            setAdapter(adapter);
        }

        @Override
        public Bundle getLoaderArgs() {
            Bundle args = new Bundle();
            args.putString(KEY_QUERY, query);
            args.putString(KEY_FILTER, filter);
            args.putLong(KEY_CLASS_ID, classId);
            args.putString(SORT_KEY, sortOrder);
            saveState(args);
            return args;
        }

        @Override
        public void onResume() {
            super.onResume();
            if (menuInvalidated) {
                menuInvalidated = false;
                setHasOptionsMenu(hasOptionsMenu);
            }
        }
    }

    public abstract static class CursorListFragment extends BaseListFragment {
    }

    public abstract static class ScheduleListFragment extends BaseListFragment {
    }
}
