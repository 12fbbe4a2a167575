/*
 * Drives NavigationDrawerFragment with two kinds of host activity. A drawer set up with ModeState
 * items takes positions or negative mode ids, keeps several filter rows checked and reports taps
 * to the host's onDrawerItemSelected. A drawer set up with SendOption items and a starting id
 * takes entry ids and keeps one entry chosen. In both, title-only and empty rows are refused.
 */
package com.service.common;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import androidx.fragment.app.FragmentActivity;

import com.service.meetingschedule.SendOptionAdapter.SendOption;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import schedule.ScheduleMode.ModeState;

@RunWith(RobolectricTestRunner.class)
public class NavigationDrawerFragmentTest {

	/**
	 * Records every item the drawer reports, in the order it reports them.
	 */
	public static class ModeHost extends FragmentActivity implements NavigationDrawerFragment.NavigationDrawerCallbacks {
		final List<ModeState> selected = new ArrayList<>();

		@Override
		public void onDrawerItemSelected(ModeState item) {
			selected.add(item);
		}
	}

	public static class OptionHost extends FragmentActivity implements NavigationDrawerFragment.Callbacks {
	}

	private static NavigationDrawerFragment attach(FragmentActivity activity) {
		NavigationDrawerFragment drawer = new NavigationDrawerFragment();
		// commitNow adds the fragment synchronously, so its list view exists before setUp and
		// getView are called.
		activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, drawer).commitNow();
		return drawer;
	}

	/**
	 * MainActivity passes positions (and negative mode ids) as ints and keeps several filters
	 * checked; a tap checks the row and reaches the host.
	 */
	@Test
	public void modeDrawerTakesPositionsAndKeepsSeveralChecked() {
		ModeHost host = Robolectric.buildActivity(ModeHost.class).setup().get();
		NavigationDrawerFragment drawer = attach(host);
		// Positions 0 to 5 are a title-only row, ids -2 and -3, an empty row, id 1 and id -9.
		List<ModeState> items = new ArrayList<>(Arrays.asList(new ModeState("Halls"), new ModeState(-2, "All"),
			new ModeState(-3, "Main"), new ModeState(), new ModeState(1, "Ana"), new ModeState(-9, "Weeks")));
		drawer.setUp(0, null, items);

		// Position 1 is All (id -2), and -9 checks Weeks as well, so both ids stay checked.
		// Position 0 and the empty row at 3 are refused. A long -2 with false unchecks All by id.
		assertTrue(drawer.selectItem(1, true));
		assertEquals(1, drawer.getCheckedPosition());
		assertTrue(drawer.selectItem(-9, true));
		assertArrayEquals(new long[]{-2, -9}, drawer.getCheckedIds());
		assertFalse(drawer.selectItem(0, true));
		assertFalse(drawer.selectItem(3, true));
		assertTrue(drawer.selectItem(-2L, false));
		assertArrayEquals(new long[]{-9}, drawer.getCheckedIds());

		// No item has id 0, so findPosition gives -1. Hiding id -3 makes position 2 map to -1,
		// while 4 still maps to 4.
		assertEquals(-1, drawer.findPosition(0));
		assertTrue(drawer.containsId(-3));
		drawer.setItemVisible(-3, false);
		assertEquals(-1, drawer.mapPosition(2));
		assertEquals(4, drawer.mapPosition(4));

		// A click at position 4 reaches the host with Ana and checks that row.
		android.widget.ListView list = (android.widget.ListView) drawer.getView();
		list.performItemClick(null, 4, 1);
		assertEquals("Ana", host.selected.get(0).getTitle());
		assertEquals(4, drawer.getCheckedPosition());
	}

	/** The student list passes its int entry ids; one entry is chosen at a time. */
	@Test
	public void optionDrawerTakesIdsAndKeepsOneChosen() {
		OptionHost host = Robolectric.buildActivity(OptionHost.class).setup().get();
		NavigationDrawerFragment drawer = attach(host);
		// Positions 0 to 6 are a header, id 0, id -10, an empty row, a header, id 2 and id 1, and
		// -10 starts selected.
		List<SendOption> items = new ArrayList<>(Arrays.asList(new SendOption("People", true), new SendOption(0, "All"),
			new SendOption(-10, "Others"), new SendOption(), new SendOption("Groups"), new SendOption(2, "Group B"),
			new SendOption(1, "Group A")));
		drawer.setUp(0, null, items, -10);
		assertEquals(-10, drawer.getSelectedId());

		// Id 1 is Group A at position 6 and is the only checked id; choosing id 0 then replaces it
		// with All. Id 2 sits under the Groups header, and no item has id 7.
		assertTrue(drawer.selectItem(1, true));
		assertEquals(6, drawer.getSelectedPosition());
		assertArrayEquals(new long[]{1}, drawer.getCheckedIds());
		assertTrue(drawer.selectItem(0, true));
		assertEquals("All", drawer.<SendOption>getSelectedItem().getTitle());
		assertEquals("Groups", drawer.<SendOption>getSectionOf(2).getTitle());
		assertNull(drawer.getItemById(7));
	}
}
