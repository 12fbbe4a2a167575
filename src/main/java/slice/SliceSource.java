package slice;

import java.io.InputStream;

/** A source of bytes that hands out sub-ranges of itself as streams and tells its read position. */
public interface SliceSource
{
  InputStream slice(long offset, long length);

  long getPosition();
}
