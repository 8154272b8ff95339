package ch.dalbenex.util.character;

import java.util.HashSet;
import java.util.Set;

import javax.annotation.CheckForNull;
import javax.annotation.Nullable;

/**
 * The {@link MultiSeparatorScanner} is a parser and splitter for any substrings which are denoted by any of multiple specified
 * separator {@link String strings}. It supports a very straight forward and easy to use append API.
 * <p>
 * The algorithm supports a <i>maximum munch</i> policy, which means that the separators are always parsed in maximal length.
 * </p>
 * <p>
 * This class is mutable.
 * </p>
 * 
 * @pattern Strategy
 */
public class MultiSeparatorScanner implements Appendable
{
  /**
   * Index -1 with an empty separator means nothing has been found.
   */
  public static class DetectionResult
  {
    private String fSeparator = "";
    private int fIndex = -1;

    public void setResult(String separator, int index)
    {
      fSeparator = separator;
      fIndex = index;
    }

    public void reset()
    {
      fSeparator = "";
      fIndex = -1;
    }

    public String getSeparator()
    {
      return fSeparator;
    }

    public int getIndex()
    {
      return fIndex;
    }
  }

  /**
   * Detector which detects the {@link String} placeholder for a detection of a separator.
   */
  public interface ISeparatorDetector
  {
    /**
     * Detect a separator in the current text. If a separator is found it is stored with the location within the given text in the
     * result.
     * 
     * @param text
     *          The buffer to detect the next separator.
     * @param noMoreData
     *          Flag indicates that this is the last request of detection and the text {@link StringBuilder} is final. This usually
     *          not a case in a streaming use case.
     * @param result
     *          The result of a given detection.
     * @return <code>true</code> if a separator was found, otherwise <code>false</code>.
     */
    boolean findSeperator(StringBuilder text, boolean noMoreData, DetectionResult result);
  }

  /**
   * Simple implementation of a {@link ISeparatorDetector ISeparatorDetector} where all separator {@link String Strings} are
   * immutable and just defined by constructor.
   * <p>
   * This separator detector works with a streaming scenario. Thus it waits to detect a separator to assume the separator when the
   * buffer string is at least as long as the longest separator.
   */
  public static class SimpleSeparatorDetector implements ISeparatorDetector
  {
    private final Set<String> fSeparators;
    private final int fMaxSeparatorLength;

    public SimpleSeparatorDetector(Set<String> separators)
    {
      // The separators are copied into a new set, and the longest length is kept to decide how
      // long to wait for more data.
      fSeparators = new HashSet<String>(separators.size());
      int maxSeparatorLength = 0;
      for (String separator : separators)
      {
        fSeparators.add(separator);
        maxSeparatorLength = Math.max(maxSeparatorLength, separator.length());
      }
      fMaxSeparatorLength = maxSeparatorLength;
    }

    @Override
    public boolean findSeperator(StringBuilder text, boolean noMoreData, DetectionResult result)
    {
      result.reset();
      String matchingSeparator = "";
      // While more data can arrive, no decision is made until the buffer is at least as long as
      // the longest separator.
      if (!noMoreData && text.length() < fMaxSeparatorLength)
      {
        // minimum not reached.
        return false;
      }
      // Picks the earliest separator; on a tie at the same index the longer one wins (maximal
      // munch), e.g. in "Test\r\n" both "\r" and "\r\n" sit at index 4 and "\r\n" is taken.
      int minIndex = Integer.MAX_VALUE;
      for (String separator : fSeparators)
      {
        int index = text.indexOf(separator);
        if (index != -1)
        {
          if (index < minIndex)
          {
            minIndex = index;
            matchingSeparator = separator;
          }
          else if (minIndex == index)
          {
            if (matchingSeparator.length() < separator.length())
            {
              matchingSeparator = separator;
            }
          }
        }
      }

      if (minIndex == Integer.MAX_VALUE)
      {
        return false;
      }

      // Example with separators "\n" and "\n\r": in "Test\n" the match is at index 4, and 5 - 4 =
      // 1 < 2, so it waits.
      if (!noMoreData && text.length() - minIndex < fMaxSeparatorLength)
      {
        // might match a separator when more data is available.
        // For example ("\n","\n\r"). "Test\n" will match now "Test\n", but later "Test\n\r".
        // So the scanner waits as long as there are enough characters to cover the largest separator.
        return false;
      }
      result.setResult(matchingSeparator, minIndex);
      return true;
    }
  }

  /** The detector interface. No other separators are detected. */
  private final ISeparatorDetector fSeparatorDetector;

  /**
   * Reference reset on completion. {@link StringBuilder} is used to provide a minimal overhead in regular scenario when append
   * DataParts and just read out of {@link #removeFullTextPart()}.
   */
  @Nullable
  private StringBuilder fBuilder = new StringBuilder();
  /** Flag is set when {@link #close()} was called. */
  private boolean fClosed = false;

  /**
   * Consturct a custum scaner with custom separator detection capability.
   * 
   * @param separatorDetector
   *          The separator detector
   */
  public MultiSeparatorScanner(final ISeparatorDetector separatorDetector)
  {
    fSeparatorDetector = separatorDetector;
  }

  @Override
  public Appendable append(char c)
  {
    // fBuilder becomes null once a closed scanner has been drained; appending after close always
    // throws.
    if (fBuilder == null || fClosed)
    {
      throw new IllegalStateException("closed");
    }
    fBuilder.append(c);
    return this;
  }

  @Override
  public Appendable append(CharSequence csq)
  {
    if (fBuilder == null || fClosed)
    {
      throw new IllegalStateException("closed");
    }
    fBuilder.append(csq);
    return this;
  }

  @Override
  public Appendable append(CharSequence csq, int start, int end)
  {
    if (fBuilder == null || fClosed)
    {
      throw new IllegalStateException("closed");
    }
    fBuilder.append(csq, start, end);
    return this;
  }

  /**
   * Closes this line scanner. This causes by calling {@link #removeFullTextPart()} to return the leftover text until the buffer is
   * empty.
   */
  public void close()
  {
    fClosed = true;
  }

  /**
   * Gets the line of text. A line is part which was terminated by a line break. Usually similar to {@link BufferedReader
   * BufferedReader}{@link BufferedReader#readLine() .readLine()}.
   * 
   * @return The line or <code>null</code> if a single line cannot be derived yet (not enough data) or if the reader has closed
   *         (final) and fBuilder is empty.
   */
  @CheckForNull
  public String removeFullTextPart()
  {
    // Returns null on an empty buffer whether or not the scanner is closed.
    if (fBuilder == null || fBuilder.length() == 0)
    {
      return null;
    }
    DetectionResult result = new DetectionResult();
    // fClosed is passed as noMoreData so that after close a separator at the very end is accepted
    // without waiting for more characters.
    boolean searchResult = fSeparatorDetector.findSeperator(fBuilder, fClosed, result);
    if (!searchResult)
    {
      // Closed with no separator left, the rest is the final unterminated part; dropping the
      // builder makes all further calls return null.
      if (fClosed)
      {
        String text = fBuilder.toString();
        fBuilder = null;
        return text;
      }
      else
      {
        return null;
      }
    }
    return removeTextPartFromBuilder(fBuilder, result);
  }

  /**
   * Gets the string out of the builder up to and incl. the separator as separated string and removes it from the {@link StringBuilder
   * builder}.
   * 
   * @param builder
   *          The input {@link StringBuilder}. Note that after the call it removes the text from the builder!
   * @param result
   *          The result object.
   * @return The substring till the separator (incl.) and fBuilder will now remove the separator and all before from the
   *         {@link StringBuilder}. The separator could be any of the separators.
   */
  private static String removeTextPartFromBuilder(StringBuilder builder, DetectionResult result)
  {
    // Example: index 4 and separator "\r\n" give 6, so "Test\r\nNext" yields "Test\r\n" and leaves
    // "Next".
    int textLengthIncludingSeparator = result.getIndex() + result.getSeparator().length();
    String line = builder.substring(0, textLengthIncludingSeparator);
    builder.delete(0, textLengthIncludingSeparator);
    return line;
  }

  /**
   * Gets the whole text as separated string. Note: if no more input comes and the last line has no trailing
   * <code>&#92;n</code> it will still be returned by this method.
   * 
   * @return The whole text or <code>null</code> if the closed scanner has no more data
   */
  @CheckForNull
  public String removeAll()
  {
    if (fBuilder == null || fBuilder.length() == 0)
    {
      return null;
    }
    String lines = fBuilder.toString();
    // Ignores separators and takes everything pending; an open scanner keeps its empty builder for
    // further appends, while a closed one releases it.
    fBuilder.delete(0, fBuilder.length());
    if (fClosed)
    {
      fBuilder = null;
    }
    return lines;
  }

  /**
   * Create a line scanner based on {@link StringUtil.LineBreakType LineBreakType}.
   * 
   * @return Get a {@link MultiSeparatorScanner} which reads line break based lines.
   */
  public static MultiSeparatorScanner createLineScanner()
  {
    // One separator for each LineBreakType constant, taken from its toString().
    StringUtil.LineBreakType[] linebreakTypes = StringUtil.LineBreakType.values();
    Set<String> separators = new HashSet<String>(linebreakTypes.length);
    for (StringUtil.LineBreakType linebreakType : linebreakTypes)
    {
      separators.add(linebreakType.toString());
    }
    return new MultiSeparatorScanner(new SimpleSeparatorDetector(separators));
  }
}
