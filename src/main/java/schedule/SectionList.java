package schedule;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.service.common.CommonUtils;
import com.service.common.UiUtils;

import java.util.ArrayList;
import java.util.List;

import ui.FragmentTabsAdapter;

/**
 * The section selector of a screen's toolbar: a drop-down list of sections (groups, filters,
 * periods), with a title and subtitle. The chosen section id is kept in the screen's preferences
 * named by the key given, per page for screens with tabs. Listeners get (position, id, flag); flag
 * true means the change came from the program (restore or a silent select), and the screen need
 * not reload.
 */
public class SectionList {

    /** Told when the section changes; one method under each name the screens use. */
    public interface Listener {
        default void onSectionChanged(int position, long id, boolean flag) {
        }

        default void onSelect(int position, long id, boolean flag) {
        }

        default void onGroupChanged(int position, long id, boolean flag) {
        }

        default void onSectionSelected(int position, long id, boolean flag) {
        }

        default void onSelectionChanged(int position, long id, boolean flag) {
        }
    }

    public interface SelectionListener extends Listener {
    }

    public interface OnGroupChangedListener extends Listener {
    }

    public interface OnSectionChangedListener extends Listener {
    }

    public interface OnSectionSelectedListener extends Listener {
    }

    public interface OnSelectionListener extends Listener {
    }

    /** When false, the saved selection is not restored. */
    public boolean restoreSelection = true;

    private final Activity activity;
    private final Toolbar toolbar;
    private final FragmentTabsAdapter pager;
    private final long defaultId;
    private final String prefsKey;
    private final List<CommonUtils.GroupItem> items = new ArrayList<>();
    private Listener listener;
    private String title;
    private CharSequence subtitle;
    private int selected = -1;
    private long initialId = Long.MIN_VALUE;
    private Spinner spinner;
    private ArrayAdapter<CommonUtils.GroupItem> spinnerAdapter;
    private boolean silent;
    private boolean visible = true;

    public SectionList(Activity activity, String prefsKey) {
        this(activity, null, null, -1L, prefsKey);
    }

    public SectionList(Activity activity, FragmentTabsAdapter pager, String prefsKey) {
        this(activity, null, pager, -1L, prefsKey);
    }

    public SectionList(AppCompatActivity activity, FragmentTabsAdapter pager, long defaultId, String prefsKey) {
        this(activity, null, pager, defaultId, prefsKey);
    }

    public SectionList(Activity activity, Toolbar toolbar, FragmentTabsAdapter pager, long defaultId, String prefsKey) {
        this.activity = activity;
        this.toolbar = toolbar;
        this.pager = pager;
        this.defaultId = defaultId;
        this.prefsKey = prefsKey;
    }

    // ---- listeners ----

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public void setSelectionListener(SelectionListener listener) {
        this.listener = listener;
    }

    public void setOnGroupChangedListener(OnGroupChangedListener listener) {
        this.listener = listener;
    }

    public void setOnSectionChangedListener(OnSectionChangedListener listener) {
        this.listener = listener;
    }

    public void setOnSectionSelectedListener(OnSectionSelectedListener listener) {
        this.listener = listener;
    }

    public void setOnSelectionListener(OnSelectionListener listener) {
        this.listener = listener;
    }

    private void notifyListener(int position, long id, boolean flag) {
        if (listener != null) {
            listener.onSectionChanged(position, id, flag);
            listener.onSelect(position, id, flag);
            listener.onGroupChanged(position, id, flag);
            listener.onSectionSelected(position, id, flag);
            listener.onSelectionChanged(position, id, flag);
        }
    }

    // ---- saved selection ----

    private SharedPreferences prefs() {
        return activity.getSharedPreferences(prefsKey, 0);
    }

    private String key(int list) {
        return "Section" + list;
    }

    /** The list whose selection is saved: the current page of the tabs, or 0 without tabs. */
    private int currentList() {
        return pager == null ? 0 : Math.max(pager.getCurrentPage(), 0);
    }

    public long getSavedId() {
        return getSavedId(currentList());
    }

    public long getSavedId(int list) {
        return prefs().getLong(key(list), defaultId);
    }

    public long getDefaultGroupId() {
        return getSavedId();
    }

    public long getStoredGroupId() {
        return getSavedId();
    }

    /** The id saved for list {@code list}, or {@code def}; {@code def} when restoring is off. */
    public long restoreSelection(int list, long def) {
        return restoreSelection ? prefs().getLong(key(list), def) : def;
    }

    private void save(long id) {
        prefs().edit().putLong(key(currentList()), id).apply();
    }

    // ---- items ----

    public void load(String title, List<? extends CommonUtils.GroupItem> items, long selectedId) {
        setTitle(title);
        fill(items, selectedId);
    }

    public void setSections(String title, List<? extends CommonUtils.GroupItem> items, long selectedId) {
        load(title, items, selectedId);
    }

    public void setItems(String title, List<? extends CommonUtils.GroupItem> items) {
        setItems(title, null, items);
    }

    public void setItems(String title, CharSequence subtitle, List<? extends CommonUtils.GroupItem> items) {
        setTitle(title);
        setSubtitle(subtitle);
        long id = initialId != Long.MIN_VALUE ? initialId
                : restoreSelection ? getSavedId() : defaultId;
        fill(items, id);
    }

    /** Shows a list of options under a title and subtitle; the first is selected. */
    public void showOptions(String title, String subtitle, List<? extends CommonUtils.GroupItem> options) {
        setTitle(title);
        setSubtitle(subtitle);
        fill(options, getSavedId());
    }

    private void fill(List<? extends CommonUtils.GroupItem> list, long selectedId) {
        items.clear();
        if (list != null) {
            items.addAll(list);
        }
        int position = indexOf(selectedId);
        if (position < 0 && !items.isEmpty()) {
            position = 0;
        }
        selected = position;
        show();
        if (position >= 0) {
            notifyListener(position, items.get(position).id, true);
        }
    }

    private int indexOf(long id) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).id == id) {
                return i;
            }
        }
        return -1;
    }

    public void setInitialId(long id) {
        initialId = id;
    }

    public void notifyDataSetChanged() {
        if (spinnerAdapter != null) {
            spinnerAdapter.notifyDataSetChanged();
        }
    }

    public void clear() {
        listener = null;
        items.clear();
        if (spinner != null && spinner.getParent() instanceof ViewGroup) {
            ((ViewGroup) spinner.getParent()).removeView(spinner);
        }
        spinner = null;
        spinnerAdapter = null;
    }

    // ---- selection ----

    /** Selects the section at {@code position}; {@code notify} false tells the listener flag = true. */
    public void setSelectedPosition(int position, boolean notify) {
        if (position < 0 || position >= items.size()) {
            return;
        }
        selected = position;
        long id = items.get(position).id;
        save(id);
        if (spinner != null && spinner.getSelectedItemPosition() != position) {
            silent = true;
            spinner.setSelection(position);
        }
        notifyListener(position, id, !notify);
    }

    public void selectItem(int position) {
        setSelectedPosition(position, true);
    }

    /** Selects the section with {@code id}; {@code silent} tells the listener flag = true. */
    public void select(long id, boolean silent) {
        setSelectedPosition(indexOf(id), !silent);
    }

    public void selectGroup(long id, boolean silent) {
        select(id, silent);
    }

    public void selectId(long id) {
        select(id, false);
    }

    public void setSelectedId(long id, boolean silent) {
        select(id, silent);
    }

    public int getSelectedPosition() {
        return selected;
    }

    @SuppressWarnings("unchecked")
    public <T extends CommonUtils.GroupItem> T getSelectedItem() {
        return selected >= 0 && selected < items.size() ? (T) items.get(selected) : null;
    }

    public <T extends CommonUtils.GroupItem> T getSelectedGroup() {
        return getSelectedItem();
    }

    public <T extends CommonUtils.GroupItem> T getCurrentOption() {
        return getSelectedItem();
    }

    public long getSelectedId() {
        CommonUtils.GroupItem item = getSelectedItem();
        return item == null ? defaultId : item.id;
    }

    public long getCurrentId() {
        return getSelectedId();
    }

    public String getCurrentTitle() {
        CommonUtils.GroupItem item = getSelectedItem();
        return item == null ? null : item.title;
    }

    public CharSequence getFilterText() {
        return getCurrentTitle();
    }

    /** Id of the section chosen for the page {@code page} of the tabs (the default id at first). */
    public long getSectionId(int page) {
        return getSavedId(page);
    }

    /** Makes {@code id} the section of the page {@code page} of the tabs too. */
    public void refreshSection(int page, long id) {
        prefs().edit().putLong(key(page), id).apply();
    }

    /** The settings of the current section: its id as index. */
    public UiUtils.SettingsStore getCurrent() {
        UiUtils.SettingsStore store = new UiUtils.SettingsStore();
        store.index = getSelectedId();
        return store;
    }

    /** Ids of the checked sections, comma separated, or null when none is checked. */
    public String getCheckedIds() {
        StringBuilder sb = new StringBuilder();
        for (CommonUtils.GroupItem item : items) {
            if (item.isChecked()) {
                if (sb.length() > 0) {
                    sb.append(',');
                }
                sb.append(item.id);
            }
        }
        return sb.length() == 0 ? null : sb.toString();
    }

    /** Id of the selected section for an export, or null for all (no section or a negative id). */
    public String getExportSelection() {
        long id = getSelectedId();
        return id < 0 ? null : String.valueOf(id);
    }

    public String getSelection() {
        return getExportSelection();
    }

    /** The week type of the selected special-events period (its id, when one of the types 1 to 6), 0 for none. */
    public int getWeekType() {
        long id = getSelectedId();
        return id > 0 && id <= 6 ? (int) id : 0;
    }

    // ---- title and view ----

    public void setTitle(CharSequence title) {
        this.title = title == null ? null : title.toString();
        ActionBar bar = actionBar();
        if (toolbar != null) {
            toolbar.setTitle(title);
        } else if (bar != null) {
            bar.setTitle(title);
        }
    }

    public void setHeaderTitle(String title) {
        setTitle(title);
    }

    public String getTitle() {
        return title;
    }

    public void setSubtitle(CharSequence subtitle) {
        this.subtitle = subtitle;
        ActionBar bar = actionBar();
        if (toolbar != null) {
            toolbar.setSubtitle(subtitle);
        } else if (bar != null) {
            bar.setSubtitle(subtitle);
        }
    }

    public CharSequence getSubtitle() {
        return subtitle;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
        if (spinner != null) {
            spinner.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    private ActionBar actionBar() {
        return activity instanceof AppCompatActivity ? ((AppCompatActivity) activity).getSupportActionBar() : null;
    }

    private void show() {
        if (spinner == null) {
            ActionBar bar = actionBar();
            // the bar's own theme, so that the text reads on the bar's colour
            Context context = toolbar != null ? toolbar.getContext() : bar != null ? bar.getThemedContext() : activity;
            spinnerAdapter = new ArrayAdapter<>(context, android.R.layout.simple_spinner_item, items);
            spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spinner = new Spinner(context);
            spinner.setAdapter(spinnerAdapter);
            spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    if (silent) {
                        silent = false;
                        return;
                    }
                    if (position != selected) {
                        setSelectedPosition(position, true);
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });
            if (toolbar != null) {
                toolbar.addView(spinner);
            } else if (bar != null) {
                bar.setDisplayShowCustomEnabled(true);
                bar.setCustomView(spinner);
            }
            spinner.setVisibility(visible ? View.VISIBLE : View.GONE);
        } else {
            spinnerAdapter.notifyDataSetChanged();
        }
        if (selected >= 0 && spinner.getSelectedItemPosition() != selected) {
            silent = true;
            spinner.setSelection(selected);
        }
    }
}
