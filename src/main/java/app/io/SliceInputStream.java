package app.io;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

import slice.SliceSource;

public class SliceInputStream extends ByteArrayInputStream implements SliceSource
{
  protected int offset;

  public SliceInputStream(byte[] buf)
  {
    super(buf);
    offset = 0;
  }

  public SliceInputStream(byte[] buf, int offset, int length)
  {
    super(buf, offset, length);
    // The superclass starts pos at offset, so keeping it lets positions count from this slice's
    // start.
    this.offset = offset;
  }

  /**
   * Returns a stream over the same buffer from {@code offset} up to the end position {@code length},
   * both relative to this stream's start; an end of -1 means up to this stream's end.
   */
  @Override
  public InputStream slice(long offset, long length)
  {
    if (offset < 0) {
      throw new IllegalArgumentException("start < 0");
    }
    if (length == -1) {
      // count is an absolute buffer index; subtracting the start makes it relative.
      length = this.count - this.offset;
    }
    // length is an end position, so slice(2, 10) yields 8 bytes.
    return new SliceInputStream(buf, this.offset + (int)offset, (int) (length - offset));
  }

  @Override
  public long getPosition()
  {
    return pos - offset;
  }
}
