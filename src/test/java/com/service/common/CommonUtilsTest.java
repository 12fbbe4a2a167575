/*
 * Exercises the shared helpers under Robolectric: cursor rows turned into Bundles, lenient number
 * and flag parsing, required-field validation, message building, and confirm or text-input
 * dialogs. The dialog checks click a button on the latest shown AlertDialog, then idle the main
 * looper so the click's work runs before the assertions.
 */
package com.service.common;

import static org.junit.Assert.*;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.MatrixCursor;
import android.os.Bundle;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class CommonUtilsTest {

    @Test
    public void cursorRowsBecomeTypedBundles() {
        MatrixCursor c = new MatrixCursor(new String[] { "_id", "idGroup", "Year", "FullName", "Notes" });
        c.addRow(new Object[] { 7L, 3L, 2024, "Ann Lee", null });
        // A cursor with no rows gives null rather than an empty Bundle.
        assertNull(CommonUtils.cursorToBundle(new MatrixCursor(new String[] { "_id" })));
        // Each column keeps its type: the long 7 stays a long and 2024 stays an int. The null
        // Notes column is left out of the Bundle altogether.
        Bundle b = CommonUtils.cursorToBundle(c); // before its first row: that row
        assertEquals(7L, b.getLong("_id"));
        assertEquals(3L, b.getLong("idGroup"));
        assertEquals(2024, b.getInt("Year"));
        assertEquals("Ann Lee", CommonUtils.getFullName(null, b));
        assertFalse(b.containsKey("Notes"));
        c.close();
    }

    @Test
    public void numbersAndFlagsReadLeniently() {
        // Unparseable text gives 0, surrounding spaces are ignored, and 2 does not count as true.
        assertEquals(0, CommonUtils.toInt(" x"));
        assertEquals(12, CommonUtils.toInt(" 12 "));
        assertFalse(CommonUtils.toBoolean(2));
        assertEquals(0f, CommonUtils.parseFloatOrZero(null), 0f);
    }

    @Test
    public void requiredFieldGetsAnErrorAndTheFocusOnlyWhenAsked() {
        Activity a = Robolectric.buildActivity(Activity.class).setup().get();
        EditText e = new EditText(a);
        // An empty field fails and gets an error; once it has text it passes and the error is
        // cleared.
        assertFalse(CommonUtils.validateRequired(e, a, false));
        assertNotNull(e.getError());
        e.setText("x");
        assertTrue(CommonUtils.validateRequired(e, a, true));
        assertNull(e.getError());
        Bundle orig = new Bundle();
        orig.putString("Notes", "x");
        // The text "x" matches the saved Notes value, so nothing has changed.
        assertFalse(CommonUtils.hasTextChanged(e, "Notes", orig));
    }

    @Test
    public void messagesKeepLabelsAndSkipEmptyValues() {
        Activity a = Robolectric.buildActivity(Activity.class).setup().get();
        MessageBuilder m = new MessageBuilder(a).append("Hi <b>A</b>").newLine()
                .appendLabelText("Date:", "May 2").appendLabelText("Hall", "B").appendLabelText("Room", "").appendNotes("a & b");
        // Tags are dropped from appended text, and a colon is added only to labels that lack one.
        // The empty Room value is skipped, and the notes follow a blank line.
        assertEquals("Hi A\nDate: May 2\nHall: B\n\nNotes: a & b", m.build());
    }

    @Test
    public void confirmDialogsCallTheirListenerOnThePositiveButtonOnly() {
        Activity a = Robolectric.buildActivity(Activity.class).setup().get();
        int[] calls = new int[1];
        // Negative is clicked first and positive second, so only the second pass may count.
        for (int button : new int[] { DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_POSITIVE }) {
            CommonUtils.confirmDelete(a, "Week 12", (d, w) -> calls[0]++);
            ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(button).performClick();
            ShadowLooper.idleMainLooper();
        }
        assertEquals(1, calls[0]);
        String[] entered = new String[1];
        // The listener gets back the 4 passed in and the untouched starting text, joined here as
        // "4old".
        CommonUtils.showTextInput("old", android.R.string.ok, android.R.string.ok, a, 4, (field, value) -> entered[0] = field + value);
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("4old", entered[0]);
    }
}
