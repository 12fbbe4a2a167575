/*
 * Checks the custom input widgets: EditTextHour's parsing and required check, EditTextDate's
 * change listener, validation and Bundle state, and EditTextAutoComplete's row id, modified flag
 * and validity rules. Each widget is built on a themed context with a null attribute set.
 */
package com.service.common.widgets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Bundle;

import androidx.appcompat.view.ContextThemeWrapper;

import com.service.common.MeetingDates.CalendarDate;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FieldWidgetsTest {

	/**
	 * AppCompat widgets need an AppCompat theme, so the application context is wrapped in one.
	 */
	private final Context context = new ContextThemeWrapper(RuntimeEnvironment.getApplication(),
		androidx.appcompat.R.style.Theme_AppCompat_Light);

	/** Times are kept as zero-padded 24 h "HH:mm", whatever form they were given in. */
	@Test
	public void hourFieldKeepsTwentyFourHourValue() {
		// 12-hour input is converted, so 12:15 am gives 00:15. An out-of-range hour or non-time
		// text gives an empty string.
		assertEquals("07:05", EditTextHour.parse("7:05"));
		assertEquals("19:30", EditTextHour.parse("7:30 PM"));
		assertEquals("00:15", EditTextHour.parse("12:15 am"));
		assertEquals("", EditTextHour.parse("25:00"));
		assertEquals("", EditTextHour.parse("soon"));

		EditTextHour hour = new EditTextHour(context, null);
		// An empty hour fails and shows an error; after valid text is set it passes and the error
		// goes.
		assertFalse(hour.validate(false, true));
		assertNotNull(hour.getError());
		hour.setText("9:00");
		assertEquals("09:00", hour.getHour());
		assertTrue(hour.validate(false, true));
		assertNull(hour.getError());
	}

	/** The date field reports each change, never returns null, and saves its value under a suffix. */
	@Test
	public void dateFieldSavesAndValidatesItsValue() {
		EditTextDate date = new EditTextDate(context, null);
		assertTrue(date.getDate().isEmpty());
		// An empty date fails when the second argument is true and passes when it is false.
		assertFalse(date.validate(false, true));
		assertTrue(date.validate(false, false));

		int[] changes = {0};
		// setDate fires the listener exactly once, and toString returns the text shown in the
		// field.
		date.setOnChangedListener(view -> changes[0]++);
		date.setDate(new CalendarDate(2024, 0, 8));
		assertEquals(1, changes[0]);
		assertEquals(date.getText().toString(), date.toString());
		assertFalse(date.toString().isEmpty());

		Bundle state = new Bundle();
		// The month is saved zero-based under the suffixed key, so January is 0 in MonthIni.
		date.saveState(state, "Ini");
		assertEquals(0, state.getInt("MonthIni"));
		EditTextDate restored = new EditTextDate(context, null);
		restored.restoreState(state, "Ini");
		assertEquals(8, restored.getDate().day);
		assertEquals(2024, restored.getDate().year);
		// Disabling the field makes isLocked return true.
		restored.setEnabled(false);
		assertTrue(restored.isLocked());
	}

	/** Only the user's choices mark the field modified; typed text without an id is not a known name. */
	@Test
	public void autoCompleteTracksRowIdAndValidity() {
		EditTextAutoComplete name = new EditTextAutoComplete(context, null);
		// setRowId, and selecting the same id again, leave modified false; selecting a different
		// id sets it.
		name.setRowId(12);
		assertFalse(name.modified);
		name.selectRowId(12);
		assertFalse(name.modified);
		name.selectRowId(15);
		assertTrue(name.modified);

		// Empty text is valid but fails the required check. Text with no row id is not valid, yet
		// it passes the optional and text checks. validateId fails for 0 and passes for 3.
		name.clearText();
		assertTrue(name.checkValid(false));
		assertFalse(name.checkRequired(false));
		name.setText("Someone new", false);
		name.clearRowId();
		assertFalse(name.checkValid(false));
		assertTrue(name.checkOptional(false));
		assertTrue(name.checkText(false));
		assertFalse(name.validateId(false, 0));
		assertTrue(name.validateId(false, 3));

		// The state is saved and read back with both fields under id 7. The restored field gets
		// back the row id, the text and the modified flag.
		name.setId(7);
		name.selectRowId(44);
		Bundle state = new Bundle();
		name.saveState(state);
		EditTextAutoComplete restored = new EditTextAutoComplete(context, null);
		restored.setId(7);
		restored.restoreState(state);
		assertEquals(44, restored.getRowId());
		assertEquals("Someone new", restored.getText().toString());
		assertTrue(restored.modified);
	}
}
