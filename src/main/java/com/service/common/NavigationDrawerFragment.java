package com.service.common;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import com.service.meetingschedule.R;
import com.service.meetingschedule.SendOptionAdapter.SendOption;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import schedule.ScheduleMode.ModeState;

/**
 * The navigation drawer of a list screen: a list of the screen's entries (ScheduleMode.ModeState in
 * MainActivity, SendOptionAdapter.SendOption in the speaker and student lists) in a DrawerLayout,
 * opened by the action bar's drawer toggle. An entry made from a title alone is a header, an empty
 * one a separator; both can't be chosen. A tap on an entry checks it, closes the drawer and is
 * reported to the host activity through the callback interface it implements; a long press is
 * reported too.
 * <p>
 * Checked entries: MainActivity (a NavigationDrawerCallbacks host) keeps one checked filter per
 * section and unchecks the previous one itself, so its list is multiple choice; the other hosts
 * have one chosen entry, so checking an entry unchecks the others there. The "current" entry is the
 * one last checked.
 * <p>
 * Positions are indexes of the list given to setUp; hidden entries keep their index. An int given
 * to selectItem is a position for MainActivity and the speaker list, which pass positions, and an
 * entry id for a Callbacks host (the student list), which passes its int entry ids; a negative int
 * is always an id, as no position is negative.
 */
public class NavigationDrawerFragment extends Fragment {

	/** Host of a ModeState drawer (MainActivity). */
	public interface NavigationDrawerCallbacks {
		default void onDrawerItemSelected(ModeState item) {
		}

		default boolean onDrawerItemLongClick(ModeState item) {
			return false;
		}

		default void onDrawerOpened() {
		}

		default void onRefreshRequested() {
		}
	}

	/** Host of a SendOption drawer (the speaker list). */
	public interface DrawerCallbacks {
		default void onDrawerItemSelected(SendOption item) {
		}

		default boolean onDrawerItemLongClick(SendOption item) {
			return false;
		}

		/** The screen reloads its list; true when it did. */
		default boolean onRefresh() {
			return false;
		}
	}

	/** Host of a SendOption drawer (the student list). */
	public interface Callbacks {
		default void onNavigationItemSelected(SendOption item) {
		}

		default boolean onNavigationItemLongClick(SendOption item) {
			return false;
		}

		default void onGroupsChanged() {
		}

		default boolean onRefreshRequested() {
			return false;
		}
	}

	/** Marker of a host that listens to the drawer without a typed callback. */
	public interface OnDrawerSelectedListener {
	}

	private static final String PREF_USER_LEARNED_DRAWER = "navigation_drawer_learned";
	private static final String STATE_CHECKED_IDS = "NavigationDrawerCheckedIds";
	private static final String STATE_CURRENT = "NavigationDrawerCurrent";

	private Object host;
	private ListView listView;
	private DrawerLayout drawerLayout;
	private View drawerView;
	private ActionBarDrawerToggle drawerToggle;
	private final DrawerAdapter adapter = new DrawerAdapter();

	private List items = new ArrayList();
	private final Set<Long> checkedIds = new LinkedHashSet<>();
	private final Set<Object> hidden = Collections.newSetFromMap(new IdentityHashMap<Object, Boolean>());
	private int currentPosition = -1;
	private boolean locked;
	private boolean closedOnStart;
	private boolean fromSavedState;

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		host = context;
	}

	@Override
	public void onDetach() {
		super.onDetach();
		host = null;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
		if (savedInstanceState != null) {
			fromSavedState = true;
			long[] ids = savedInstanceState.getLongArray(STATE_CHECKED_IDS);
			if (ids != null) {
				for (long id : ids) {
					checkedIds.add(id);
				}
			}
			currentPosition = savedInstanceState.getInt(STATE_CURRENT, -1);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		listView = new ListView(inflater.getContext());
		listView.setBackgroundColor(Color.WHITE);
		listView.setChoiceMode(AbsListView.CHOICE_MODE_NONE);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener((parent, view, position, id) -> onItemClick(position));
		listView.setOnItemLongClickListener((parent, view, position, id) -> onItemLongClick(position));
		return listView;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putLongArray(STATE_CHECKED_IDS, getCheckedIds());
		outState.putInt(STATE_CURRENT, currentPosition);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (drawerToggle != null && !locked && drawerToggle.onOptionsItemSelected(item)) {
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onConfigurationChanged(android.content.res.Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		if (drawerToggle != null) {
			drawerToggle.onConfigurationChanged(newConfig);
		}
	}

	// ----- set up -----

	/** Shows the entries and joins the drawer layout (null on a layout without a drawer). */
	public void setUp(int fragmentId, DrawerLayout drawer, List entries) {
		Activity activity = getActivity();
		items = entries == null ? new ArrayList() : entries;
		hidden.clear();
		if (currentPosition >= items.size()) {
			currentPosition = -1;
		}
		adapter.notifyDataSetChanged();
		if (drawer == drawerLayout) {
			return;
		}
		if (drawerLayout != null && drawerToggle != null) {
			drawerLayout.removeDrawerListener(drawerToggle);
		}
		drawerLayout = drawer;
		drawerToggle = null;
		drawerView = null;
		if (drawer == null || activity == null) {
			return;
		}
		drawerView = drawerChild(activity.findViewById(fragmentId), drawer);
		if (activity instanceof AppCompatActivity) {
			ActionBar actionBar = ((AppCompatActivity) activity).getSupportActionBar();
			if (actionBar != null) {
				actionBar.setDisplayHomeAsUpEnabled(true);
				actionBar.setHomeButtonEnabled(true);
			}
		}
		drawerToggle = new ActionBarDrawerToggle(activity, drawer, R.string.common_drawer_open, R.string.common_drawer_close) {
			@Override
			public void onDrawerOpened(View drawerView) {
				super.onDrawerOpened(drawerView);
				if (!isAdded()) {
					return;
				}
				getPreferences().edit().putBoolean(PREF_USER_LEARNED_DRAWER, true).apply();
				if (host instanceof NavigationDrawerCallbacks) {
					((NavigationDrawerCallbacks) host).onDrawerOpened();
				}
				getActivity().invalidateOptionsMenu();
			}

			@Override
			public void onDrawerClosed(View drawerView) {
				super.onDrawerClosed(drawerView);
				if (isAdded()) {
					getActivity().invalidateOptionsMenu();
				}
			}
		};
		drawer.addDrawerListener(drawerToggle);
		// A first start opens the drawer once to show it, unless the screen asks otherwise
		// (setClosedOnStart right after setUp), or the drawer is locked.
		drawer.post(() -> {
			if (drawerToggle != null) {
				drawerToggle.syncState();
			}
			if (!closedOnStart && !locked && !fromSavedState && drawerView != null && isAdded()
					&& !getPreferences().getBoolean(PREF_USER_LEARNED_DRAWER, false)) {
				drawerLayout.openDrawer(drawerView);
			}
		});
	}

	/** As setUp, then makes the entry with this id the checked one. */
	public void setUp(int fragmentId, DrawerLayout drawer, List entries, long selectedId) {
		setUp(fragmentId, drawer, entries);
		selectItem(selectedId, true);
	}

	/** The child of the drawer layout that holds the view (the sliding drawer itself). */
	private static View drawerChild(View view, DrawerLayout drawer) {
		View child = view;
		while (child != null) {
			ViewParent parent = child.getParent();
			if (parent == drawer) {
				return child;
			}
			child = parent instanceof View ? (View) parent : null;
		}
		return view;
	}

	private SharedPreferences getPreferences() {
		return PreferenceManager.getDefaultSharedPreferences(requireContext());
	}

	public void syncState() {
		if (drawerToggle != null) {
			drawerToggle.syncState();
		}
	}

	public boolean isDrawerOpen() {
		return drawerLayout != null && drawerView != null && drawerLayout.isDrawerOpen(drawerView);
	}

	/** Closes the drawer; true when it was open. */
	public boolean closeDrawer() {
		if (!isDrawerOpen()) {
			return false;
		}
		drawerLayout.closeDrawer(drawerView);
		return true;
	}

	public DrawerLayout getDrawerLayout() {
		return drawerLayout;
	}

	/** A locked drawer stays closed and its toggle is hidden. */
	public void setLocked(boolean locked) {
		this.locked = locked;
		if (drawerLayout != null) {
			drawerLayout.setDrawerLockMode(locked ? DrawerLayout.LOCK_MODE_LOCKED_CLOSED : DrawerLayout.LOCK_MODE_UNLOCKED);
		}
		if (drawerToggle != null) {
			drawerToggle.setDrawerIndicatorEnabled(!locked);
		}
	}

	/** Keeps the drawer closed at the start, even on the first start. */
	public void setClosedOnStart(boolean closed) {
		closedOnStart = closed;
	}

	// ----- entries -----

	public void refresh() {
		adapter.notifyDataSetChanged();
	}

	/** Empties the drawer (the list given to setUp is left as it is). */
	public void clearItems() {
		items = new ArrayList();
		hidden.clear();
		currentPosition = -1;
		adapter.notifyDataSetChanged();
	}

	/** The live list of entries: changes to it show after refresh(). */
	public List getItems() {
		return items;
	}

	@SuppressWarnings("unchecked")
	public <T> T getItem(int position) {
		return position >= 0 && position < items.size() ? (T) items.get(position) : null;
	}

	/** The entry with this id, or null. */
	public <T> T getItemById(long id) {
		return getItem(findPosition(id));
	}

	public <T> T findState(long id) {
		return getItemById(id);
	}

	/** The current (last checked) entry, or null. */
	public <T> T getSelectedItem() {
		return getItem(currentPosition);
	}

	/** The header of the section that holds the entry with this id, or null. */
	public <T> T getSectionOf(long id) {
		for (int position = findPosition(id); position >= 0; position--) {
			Object item = items.get(position);
			if (isHeader(item)) {
				return getItem(position);
			}
		}
		return null;
	}

	/** The current entry's id; -1 when there is none. */
	public long getSelectedId() {
		Object item = getItem(currentPosition);
		return item == null ? -1 : idOf(item);
	}

	public int getSelectedPosition() {
		return currentPosition;
	}

	public int getCheckedPosition() {
		return currentPosition;
	}

	/** Ids of the checked entries present in the list, in list order. */
	public long[] getCheckedIds() {
		List<Long> ids = new ArrayList<>();
		for (Object item : items) {
			long id = idOf(item);
			if (isSelectable(item) && checkedIds.contains(id) && !ids.contains(id)) {
				ids.add(id);
			}
		}
		long[] result = new long[ids.size()];
		for (int i = 0; i < result.length; i++) {
			result[i] = ids.get(i);
		}
		return result;
	}

	public boolean containsId(long id) {
		return findPosition(id) != -1;
	}

	/** Position of the entry (not a header or separator) with this id, -1 if absent. */
	public int findPosition(long id) {
		for (int i = 0; i < items.size(); i++) {
			Object item = items.get(i);
			if (isSelectable(item) && idOf(item) == id) {
				return i;
			}
		}
		return -1;
	}

	/** The stored position if it is still a shown entry of the list, else -1. */
	public int mapPosition(int position) {
		if (position < 0 || position >= items.size()) {
			return -1;
		}
		Object item = items.get(position);
		return isSelectable(item) && !hidden.contains(item) ? position : -1;
	}

	// ----- selection -----

	/**
	 * Checks (or unchecks) an entry, given by position or, for a Callbacks host and for negative
	 * values, by id (see the class comment). False when there is no such entry.
	 */
	public boolean selectItem(int positionOrId, boolean checked) {
		if (positionOrId < 0 || host instanceof Callbacks) {
			return selectItem((long) positionOrId, checked);
		}
		return check(positionOrId, checked);
	}

	/** Checks (or unchecks) the entry with this id; false when it is absent. */
	public boolean selectItem(long id, boolean checked) {
		return check(findPosition(id), checked);
	}

	public void selectPosition(int position, boolean checked) {
		check(position, checked);
	}

	public void checkItemAtPosition(int position, boolean checked) {
		check(position, checked);
	}

	public void checkItemById(long id, boolean checked) {
		check(findPosition(id), checked);
	}

	public void setItemChecked(long id, boolean checked) {
		check(findPosition(id), checked);
	}

	public void updateItem(long id, boolean checked) {
		check(findPosition(id), checked);
	}

	private boolean check(int position, boolean checked) {
		if (position < 0 || position >= items.size() || !isSelectable(items.get(position))) {
			return false;
		}
		long id = idOf(items.get(position));
		if (checked) {
			if (!(host instanceof NavigationDrawerCallbacks)) {
				checkedIds.clear();
			}
			checkedIds.add(id);
			currentPosition = position;
		} else {
			checkedIds.remove(id);
			if (position == currentPosition) {
				currentPosition = -1;
			}
		}
		adapter.notifyDataSetChanged();
		return true;
	}

	public void setItemVisible(long id, boolean visible) {
		for (Object item : items) {
			if (idOf(item) == id && isSelectable(item)) {
				setVisible(item, visible);
			}
		}
		adapter.notifyDataSetChanged();
	}

	public void setPositionVisible(int position, boolean visible) {
		if (position >= 0 && position < items.size()) {
			setVisible(items.get(position), visible);
			adapter.notifyDataSetChanged();
		}
	}

	private void setVisible(Object item, boolean visible) {
		if (visible) {
			hidden.remove(item);
		} else {
			hidden.add(item);
		}
	}

	private void onItemClick(int position) {
		if (!check(position, true)) {
			return;
		}
		if (drawerLayout != null && drawerView != null) {
			drawerLayout.closeDrawer(drawerView);
		}
		Object item = items.get(position);
		if (host instanceof NavigationDrawerCallbacks && item instanceof ModeState) {
			((NavigationDrawerCallbacks) host).onDrawerItemSelected((ModeState) item);
		} else if (host instanceof DrawerCallbacks && item instanceof SendOption) {
			((DrawerCallbacks) host).onDrawerItemSelected((SendOption) item);
		} else if (host instanceof Callbacks && item instanceof SendOption) {
			((Callbacks) host).onNavigationItemSelected((SendOption) item);
		}
	}

	/** The long-pressed entry becomes the current one (hosts read its position), then the host is told. */
	private boolean onItemLongClick(int position) {
		if (position < 0 || position >= items.size() || !isSelectable(items.get(position))) {
			return false;
		}
		currentPosition = position;
		Object item = items.get(position);
		if (host instanceof NavigationDrawerCallbacks && item instanceof ModeState) {
			return ((NavigationDrawerCallbacks) host).onDrawerItemLongClick((ModeState) item);
		} else if (host instanceof DrawerCallbacks && item instanceof SendOption) {
			return ((DrawerCallbacks) host).onDrawerItemLongClick((SendOption) item);
		} else if (host instanceof Callbacks && item instanceof SendOption) {
			return ((Callbacks) host).onNavigationItemLongClick((SendOption) item);
		}
		return false;
	}

	// ----- the two entry types -----

	private static long idOf(Object item) {
		if (item instanceof ModeState) {
			return ((ModeState) item).getId();
		}
		return item instanceof SendOption ? ((SendOption) item).getId() : 0;
	}

	private static String titleOf(Object item) {
		if (item instanceof ModeState) {
			return ((ModeState) item).getTitle();
		}
		return item instanceof SendOption ? ((SendOption) item).getTitle() : null;
	}

	private static boolean isHeader(Object item) {
		if (item instanceof ModeState) {
			return ((ModeState) item).isHeader();
		}
		return item instanceof SendOption && ((SendOption) item).isHeader() && ((SendOption) item).getTitle() != null;
	}

	private static boolean isSeparator(Object item) {
		if (item instanceof ModeState) {
			return ((ModeState) item).isSeparator();
		}
		return !(item instanceof SendOption) || ((SendOption) item).getTitle() == null;
	}

	private static boolean isSelectable(Object item) {
		return !isHeader(item) && !isSeparator(item);
	}

	/** Rows made in code: separator line, bold header, or icon + title (+ subtitle). */
	private class DrawerAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public Object getItem(int position) {
			return items.get(position);
		}

		@Override
		public long getItemId(int position) {
			return idOf(items.get(position));
		}

		@Override
		public boolean areAllItemsEnabled() {
			return false;
		}

		@Override
		public boolean isEnabled(int position) {
			Object item = items.get(position);
			return isSelectable(item) && !hidden.contains(item);
		}

		@Override
		public int getViewTypeCount() {
			return 1;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Context context = parent.getContext();
			Object item = items.get(position);
			LinearLayout row = new LinearLayout(context);
			row.setOrientation(LinearLayout.HORIZONTAL);
			row.setGravity(Gravity.CENTER_VERTICAL);
			if (hidden.contains(item)) {
				row.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1));
				return row;
			}
			if (isSeparator(item)) {
				View line = new View(context);
				line.setBackgroundColor(Color.LTGRAY);
				row.addView(line, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(context, 1)));
				row.setPadding(0, dp(context, 4), 0, dp(context, 4));
				return row;
			}
			row.setMinimumHeight(dp(context, isHeader(item) ? 32 : 48));
			row.setPadding(dp(context, 16), dp(context, 4), dp(context, 16), dp(context, 4));
			if (item instanceof ModeState && (((ModeState) item).getImage() != null || ((ModeState) item).getIconRes() != 0)) {
				ImageView icon = new ImageView(context);
				if (((ModeState) item).getImage() != null) {
					icon.setImageDrawable(((ModeState) item).getImage());
				} else {
					icon.setImageResource(((ModeState) item).getIconRes());
				}
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(dp(context, 24), dp(context, 24));
				params.rightMargin = dp(context, 16);
				row.addView(icon, params);
			}
			LinearLayout texts = new LinearLayout(context);
			texts.setOrientation(LinearLayout.VERTICAL);
			TextView title = new TextView(context);
			title.setText(titleOf(item));
			title.setTextColor(Color.BLACK);
			title.setTextSize(TypedValue.COMPLEX_UNIT_SP, isHeader(item) ? 14 : 16);
			if (isHeader(item)) {
				title.setTypeface(Typeface.DEFAULT_BOLD);
				title.setTextColor(Color.DKGRAY);
			}
			texts.addView(title);
			if (item instanceof ModeState && ((ModeState) item).getSubtitle() != null) {
				TextView subtitle = new TextView(context);
				subtitle.setText(((ModeState) item).getSubtitle());
				subtitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
				texts.addView(subtitle);
			}
			row.addView(texts, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
			if (isSelectable(item)) {
				StateListDrawable background = new StateListDrawable();
				background.addState(new int[]{android.R.attr.state_pressed}, new ColorDrawable(0xFFE0E0E0));
				background.addState(new int[0], new ColorDrawable(checkedIds.contains(idOf(item)) ? 0xFFBBDEFB : Color.TRANSPARENT));
				row.setBackground(background);
			}
			return row;
		}
	}

	private static int dp(Context context, int value) {
		return Math.round(value * context.getResources().getDisplayMetrics().density);
	}
}
