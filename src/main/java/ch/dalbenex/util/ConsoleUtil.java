/*
 * Replaces System.err and System.out with PrintStreams over filter streams that hold one shared
 * lock, ConsoleUtil.class, for each write, flush and close. Since both streams use the same mutex,
 * a single call on one cannot interleave with a call on the other.
 */
package ch.dalbenex.util;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;

public class ConsoleUtil {
  private static class SynchronizedFilterStream extends FilterOutputStream {
    private final Object fMutex;

    @Override
    public void close() throws IOException {
      synchronized (fMutex) {
        super.close();
      }
    }

    @Override
    public void flush() throws IOException {
      synchronized (fMutex) {
        super.flush();
      }
    }

    /**
     * FilterOutputStream writes an array one byte at a time through write(int); holding the lock
     * across the whole call keeps the bytes together.
     */
    @Override
    public void write(byte[] b, int off, int len) throws IOException {
      synchronized (fMutex) {
        super.write(b, off, len);
      }
    }

    @Override
    public void write(byte[] b) throws IOException {
      // FilterOutputStream forwards this to write(b, 0, len); the lock is reentrant, so the nested
      // acquire does not block.
      synchronized (fMutex) {
        super.write(b);
      }
    }

    @Override
    public void write(int b) throws IOException {
      synchronized (fMutex) {
        super.write(b);
      }
    }

    public SynchronizedFilterStream(OutputStream outstream, Object mutex) {
      super(outstream);
      fMutex = mutex;
    }
  }

  public static void synchronizeErrAndOut() {
    // Both streams must get the same mutex object; separate locks would let err and out output
    // interleave again.
    System.setErr(new PrintStream(new SynchronizedFilterStream(System.err, ConsoleUtil.class)));
    System.setOut(new PrintStream(new SynchronizedFilterStream(System.out, ConsoleUtil.class)));
  }
}
