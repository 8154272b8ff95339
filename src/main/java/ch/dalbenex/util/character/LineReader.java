package ch.dalbenex.util.character;

import java.io.Closeable;
import java.io.IOException;
import java.io.Reader;
import java.nio.CharBuffer;

import javax.annotation.CheckForNull;

/**
 * A {@link LineReader} is a convenience wrapper around a character stream (input stream) which enables developers to conveniently
 * read whole lines.
 */
public class LineReader extends Reader
{
  /**
   * Interface combining {@link Readable Readable} and {@link Closeable Closeable}. Thus it's just a combination of a java NIO
   * {@link Readable Readable} with an IO {@link Closeable Closeable}.
   */
  public interface IReader extends Readable, Closeable
  {

  }

  private final Readable fReadable;
  /**
   * The same object is kept under both types; the generic bound on the constructor guarantees it
   * is both Readable and Closeable.
   */
  private final Closeable fClosable;

  /** The line separator parser to recognize whole lines with a maximal munch strategy. */
  private final MultiSeparatorScanner fLineScanner = MultiSeparatorScanner.createLineScanner();
  /** Flag if the we got all data from the reader. */
  private boolean fEndOfStream = false;

  /**
   * Create a new {@link LineReader LineReader} as a wrapper around the specified {@link Readable Readable}. Developers should take
   * note that the LineReader might (i.e. probably will) read more than one line from the underlying {@link Readable Readable} for a
   * single buffered read.
   * 
   * @param reader
   *          The reader to wrap up.
   */
  public <T extends Readable & Closeable> LineReader(T reader)
  {
    fReadable = reader;
    fClosable = reader;
  }

  /**
   * @see java.io.Reader#read(char[], int, int)
   */
  @Override
  public int read(char[] cbuf, int off, int len) throws IOException
  {
    // Wrapping the caller's array lets the underlying Readable write straight into cbuf between
    // off and off + len.
    return read(CharBuffer.wrap(cbuf, off, len));
  }

  /**
   * @see Readable#read(java.nio.CharBuffer)
   */
  @Override
  public int read(CharBuffer target) throws IOException
  {
    // Reads directly from the underlying Readable, so characters already buffered in the line
    // scanner by readLine are not returned here.
    return fReadable.read(target);
  }

  /**
   * Reads the next complete line.
   * 
   * @return a string containing the next complete line (including the line separator) or <code>null</code> if the end of stream
   *         is reached.
   * @throws IOException
   *           If an io error occurs in the underlying {@link Readable Readable}.
   */
  @CheckForNull
  public synchronized String readLine() throws IOException
  {
    // One chunk read from the stream can hold several lines, so lines still buffered are handed
    // out before reading more.
    String line = fLineScanner.removeFullTextPart();
    if (line != null)
    {
      return line;
    }
    if (fEndOfStream)
    {
      return null;
    }
    return readFromReader();
  }

  /**
   * @return The next complete line read directly from the reader or <code>null</code> at end of stream.
   * @throws IOException
   */
  @CheckForNull
  private String readFromReader() throws IOException
  {
    // Reads in chunks of at most 1024 characters until the scanner can cut out a complete line.
    CharBuffer buffer = CharBuffer.allocate(1024);
    while (read(buffer) != -1)
    {
      // flip switches the buffer from filling to draining, and clear resets it for the next read;
      // everything read is appended, so characters after the returned line stay in the scanner.
      buffer.flip();
      fLineScanner.append(buffer);
      String line = fLineScanner.removeFullTextPart();
      if (line != null)
      {
        return line;
      }
      buffer.clear();
    }
    // Closing the scanner makes it return the trailing text that has no separator, and later
    // readLine calls stop touching the stream.
    fEndOfStream = true;
    fLineScanner.close();
    // May be null when the stream ended exactly after a separator or was empty.
    return fLineScanner.removeFullTextPart();
  }

  /**
   * Close the stream.
   * 
   * @throws IOException
   *           If an I/O error occurs
   */
  @Override
  public void close() throws IOException
  {
    fClosable.close();
  }
}
