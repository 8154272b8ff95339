package ch.dalbenex.util.character;

import java.io.IOException;
import java.io.Writer;
import java.nio.CharBuffer;

/**
 * A wrapper for an underlying writer which only writes out complete lines. After closing it flushes all content into
 * the wrapped {@link Writer writer}. This could result in writing out an incomplete line when no <code>&#92;n</code> was in the string
 * or no <code>&#92;n</code> is at the end.
 * <p>
 * This allows batch processing of writer contents for example when line processing is required (e.g. write a source code file).
 * </p>
 * <p>
 * All methods written in the appendable are thread safe.
 * </p>
 */
public class WholeLineWriter extends Writer
{
  /** The line separator parser to recognize whole lines with a maximal munch strategy. */
  private final MultiSeparatorScanner fLineSeparatorParser = MultiSeparatorScanner.createLineScanner();
  /* The wrapped Writer. */
  private final Writer fWriter;
  /** Flush incomplete lines in the stream flush. */
  private final boolean fFlushIncompleteLines;

  /**
   * Creates a new {@link WholeLineWriter WholeLineWriter} which wraps a {@link Writer}.
   *
   * @param writer
   *          The wrapped {@link Writer}.
   */
  public WholeLineWriter(Writer writer)
  {
    this(writer, false);
  }

  /**
   * Creates a new {@link WholeLineWriter WholeLineWriter} which wraps a {@link Writer}.
   *
   * @param writer
   *          The wrapped {@link Writer}.
   * @param flushIncompleteLines
   *          If set, {@link #flush()} also writes out an incomplete line.
   */
  public WholeLineWriter(Writer writer, boolean flushIncompleteLines)
  {
    fWriter = writer;
    fFlushIncompleteLines = flushIncompleteLines;
  }

  /**
   * Writes the specified number of character from the given copy.
   *
   * @throws IOException
   * @see java.io.Writer#write(char[], int, int)
   */
  @Override
  public synchronized void write(char[] cbuf, int off, int len) throws IOException
  {
    // Appendable.append takes an end index rather than a length, hence off + len.
    fLineSeparatorParser.append(CharBuffer.wrap(cbuf), off, off + len);
    String line;
    // Only complete lines reach the wrapped writer; a partial line, or a trailing separator that
    // could still grow into a longer one, stays buffered.
    while ((line = fLineSeparatorParser.removeFullTextPart()) != null)
    {
      fWriter.write(line);
    }
  }

  /**
   * Flushes the {@link #fWriter wrapped writer}. Note that only lines till the latest line break are flushed into the stream unless
   * incomplete lines are flushed as well.
   *
   * @see Writer#flush()
   */
  @Override
  public synchronized void flush() throws IOException
  {
    if (fFlushIncompleteLines)
    {
      // Pending partial text is written now, so a line split across flushes reaches the target in
      // pieces.
      flushIncompleteLine();
    }
    fWriter.flush();
  }

  /** Ensure the incomplete line is flushed */
  private void flushIncompleteLine() throws IOException
  {
    String lines = fLineSeparatorParser.removeAll();
    if (lines != null)
    {
      fWriter.write(lines);
    }
  }

  /**
   * Flushes all data and closes the stream.
   */
  @Override
  public synchronized void close() throws IOException
  {
    // Everything still buffered is written out, terminated or not, before the wrapped writer is
    // closed.
    flushIncompleteLine();
    fWriter.close();
  }
}
