package ch.dalbenex.util.character;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Pattern;

import javax.annotation.CheckForNull;

/**
 * String helpers for general use cases.
 */
public final class StringUtil
{
  public static final String PLATFORM_LINESEPARATOR = System.lineSeparator();

  private static final Pattern NEW_LINE_PATTERN = Pattern.compile("\r\n|\n|\r");

  /**
   * The kinds of line break; {@link #toString()} gives the break itself.
   */
  public enum LineBreakType
  {
    CRLF("\r\n"), LF("\n"), CR("\r");

    private final String fLineBreak;

    private LineBreakType(String lineBreak)
    {
      fLineBreak = lineBreak;
    }

    @Override
    public String toString()
    {
      return fLineBreak;
    }
  }

  private StringUtil()
  {
  }

  public static String repeat(String text, int count)
  {
    return repeat(text, "", count);
  }

  public static String repeat(String text, String separator, int count)
  {
    StringBuilder result = new StringBuilder();
    for (int i = 0; i < count; i++)
    {
      if (i != 0)
      {
        result.append(separator);
      }
      result.append(text);
    }
    return result.toString();
  }

  /** @return the pattern which matches one line break (<code>\r\n</code>, <code>\n</code> or <code>\r</code>). */
  public static Pattern getNewLinePattern()
  {
    return NEW_LINE_PATTERN;
  }

  public static boolean endsWithLineBreak(String text)
  {
    return text.endsWith("\n") || text.endsWith("\r");
  }

  /** @return the text without one trailing line break; <code>\r\n</code> counts as one. */
  public static String notEndWithLineBreak(String text)
  {
    if (text.endsWith(LineBreakType.CRLF.toString()))
    {
      return text.substring(0, text.length() - 2);
    }
    return endsWithLineBreak(text) ? text.substring(0, text.length() - 1) : text;
  }

  /**
   * @param includeLineBreaks
   *          whether line breaks count as white space too; otherwise the white space ends before the first line break.
   * @return the white space at the start of the text.
   */
  public static String whitespacesAtStart(String text, boolean includeLineBreaks)
  {
    int end = 0;
    while (end < text.length() && Character.isWhitespace(text.charAt(end))
      && (includeLineBreaks || (text.charAt(end) != '\n' && text.charAt(end) != '\r')))
    {
      end++;
    }
    return text.substring(0, end);
  }

  /**
   * @param wildcardExpression
   *          <code>*</code> stands for any run of characters, <code>?</code> for one character, all else is literal.
   * @param ignoreCase
   *          whether the pattern matches regardless of the case.
   */
  public static Pattern createWildcardPattern(String wildcardExpression, boolean ignoreCase)
  {
    StringBuilder regex = new StringBuilder();
    StringBuilder literal = new StringBuilder();
    for (char c : wildcardExpression.toCharArray())
    {
      if (c == '*' || c == '?')
      {
        if (literal.length() != 0)
        {
          regex.append(Pattern.quote(literal.toString()));
          literal.setLength(0);
        }
        regex.append(c == '*' ? ".*" : ".");
      }
      else
      {
        literal.append(c);
      }
    }
    if (literal.length() != 0)
    {
      regex.append(Pattern.quote(literal.toString()));
    }
    int flags = Pattern.DOTALL | (ignoreCase ? Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE : 0);
    return Pattern.compile(regex.toString(), flags);
  }

  /** @return the text cut wherever the {@link Character#getType(char) character type} changes. */
  public static Iterator<String> splitByCharacterType(String text)
  {
    List<String> parts = new ArrayList<String>();
    int start = 0;
    for (int i = 1; i <= text.length(); i++)
    {
      if (i == text.length() || Character.getType(text.charAt(i - 1)) != Character.getType(text.charAt(i)))
      {
        parts.add(text.substring(start, i));
        start = i;
      }
    }
    return parts.iterator();
  }

  /** @return head and tail joined with exactly one separator; an empty side gives the other. */
  public static String concat(String head, String tail, String separator)
  {
    if (head.isEmpty())
    {
      return tail;
    }
    if (tail.isEmpty())
    {
      return head;
    }
    return endWith(head, separator) + notStartWith(tail, separator);
  }

  public static String startWith(String text, String prefix)
  {
    return text.startsWith(prefix) ? text : prefix + text;
  }

  public static String notStartWith(String text, String prefix)
  {
    return text.startsWith(prefix) ? text.substring(prefix.length()) : text;
  }

  public static String endWith(String text, String suffix)
  {
    return text.endsWith(suffix) ? text : text + suffix;
  }

  public static String notEndWith(String text, String suffix)
  {
    return text.endsWith(suffix) ? text.substring(0, text.length() - suffix.length()) : text;
  }

  public static String nullToEmptyString(@CheckForNull String text)
  {
    return text == null ? "" : text;
  }

  public static String join(Iterable<?> items, String separator)
  {
    StringBuilder result = new StringBuilder();
    String nextSeparator = "";
    for (Object item : items)
    {
      result.append(nextSeparator).append(item);
      nextSeparator = separator;
    }
    return result.toString();
  }

  /** @return the text up to and including the last separator, or <code>""</code> if there is none. */
  public static String removeLastSegment(String text, String separator)
  {
    int index = text.lastIndexOf(separator);
    return index == -1 ? "" : text.substring(0, index + separator.length());
  }

  public static String encodeForSerialization(byte[] data)
  {
    return new String(Base64.encode(data), StandardCharsets.US_ASCII);
  }

  public static byte[] decodeFromSerialization(String text) throws IOException
  {
    try
    {
      return Base64.decode(text.getBytes(StandardCharsets.US_ASCII));
    }
    catch (EncodingException e)
    {
      throw new IOException(e);
    }
  }
}
