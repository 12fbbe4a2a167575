/*
 * Checks that the StringUtils join helpers drop an empty part together with its separator, and
 * that the hour range check compares times rather than text.
 */
package utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StringUtilsTest {

    @Test
    public void joinsLeaveOutEmptyPartsAndTheirSeparators() {
        // When the first part is empty, append removes the leading separator from the second part.
        assertEquals("B", StringUtils.append("", " • B"));
        assertEquals("A • B", StringUtils.append("A", " • B"));
        assertEquals("A", StringUtils.join("A", " / ", null));
        assertEquals("B", StringUtils.join("", " / ", "B"));
        assertEquals("A / B", StringUtils.join("A", " / ", "B"));
        // combine puts the second part in parentheses and leaves them off when it is empty.
        assertEquals("Name (Contact)", StringUtils.combine("Name", "Contact"));
        assertEquals("Name", StringUtils.combine("Name", ""));
    }

    @Test
    public void hourRangesCompareAsTimesAndAcceptAnEmptyEnd() {
        // The first argument is the end: the range is valid when the end is later than the start,
        // or when the end is empty.
        assertTrue(StringUtils.isHourRangeValid("10:30", "09:00"));
        assertFalse(StringUtils.isHourRangeValid("09:00", "10:30"));
        assertTrue(StringUtils.isHourRangeValid("", "10:30"));
    }
}
