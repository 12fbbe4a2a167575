/*
 * Checks how SliceInputStream bounds a byte array. A slice of a slice counts its start from the
 * parent's start, getPosition counts only bytes read from that slice, and a negative start throws
 * IllegalArgumentException.
 */
package app.io;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.io.InputStream;
import org.junit.Test;

public class SliceInputStreamTest {
  private static final byte[] DATA = {0, 1, 2, 3, 4, 5, 6, 7, 8, 9};

  @Test
  public void sliceOfSliceCountsFromItsOwnStartAndTracksPosition() throws Exception {
    SliceInputStream outer = (SliceInputStream) new SliceInputStream(DATA).slice(2, 8);
    assertArrayEquals(new byte[] {2, 3, 4, 5, 6, 7}, outer.readAllBytes());
    assertEquals(6, outer.getPosition());

    // The parent starts at byte 2, so start 1 here is byte 3. After that byte is read, an end of
    // -1 lets the rest run from 4 through 9.
    SliceInputStream inner = (SliceInputStream) new SliceInputStream(DATA, 2, 8).slice(1, -1);
    assertEquals(0, inner.getPosition());
    inner.read();
    assertEquals(1, inner.getPosition());
    assertArrayEquals(new byte[] {4, 5, 6, 7, 8, 9}, inner.readAllBytes());
  }

  @Test
  public void negativeStartIsRefused() {
    InputStream stream = new SliceInputStream(DATA);
    assertThrows(IllegalArgumentException.class, () -> ((SliceInputStream) stream).slice(-1, 4));
  }
}
