package ch.dalbenex.util.character;

/**
 * Find the first change of {@link Character#getType(char) character type}.
 */
public class NextCharTypeChangeFinder
{
  public static final NextCharTypeChangeFinder INSTANCE = new NextCharTypeChangeFinder(CharacterTypeWordBoundaryDetector.DEFAULT);

  private final IWordBoundaryDetector fWordBoundaryDetector;

  /**
   * Create {@link NextCharTypeChangeFinder} with defined {@link IWordBoundaryDetector}.
   * 
   * @param wordBoundaryDetector
   */
  public NextCharTypeChangeFinder(IWordBoundaryDetector wordBoundaryDetector)
  {
    fWordBoundaryDetector = wordBoundaryDetector;
  }

  /**
   * Find next character type change location. Thus return the start location of the next character type. It does not return it
   * before current location.
   * 
   * @param text
   *          the text to search within
   * @param currentLocation
   *          the location to begin the search.
   * @return the next {@link Character#getType(char)} change location.
   */
  public int findLocation(String text, int currentLocation)
  {
    // Location 0 is returned as is, without scanning.
    if (currentLocation == 0)
    {
      return 0;
    }
    // Locations at or past the end are clamped to the text length.
    if (currentLocation >= text.length())
    {
      return text.length();
    }
    // If the character before currentLocation is upper case, the change between it and the
    // character at currentLocation is not reported, and the scan starts one pair later.
    boolean ignoreNextUpperCase = ignoreChangeOnNextChar(text, currentLocation - 1);
    int offset = ignoreNextUpperCase ? 1 : 0;
    // Without the offset, a change exactly at currentLocation returns currentLocation itself, so
    // the result is never before it.
    for (int i = currentLocation + offset; i < text.length(); i++)
    {
      if (typeChanged(text.charAt(i - 1), text.charAt(i)))
      {
        // The returned location skips the leading whitespace after the change, as reported by
        // StringUtil.whitespacesAtStart.
        return ignoreWhiteSpaces(text, i);
      }
    }
    // No change found: the end of the text is the next boundary.
    return text.length();
  }

  private static int ignoreWhiteSpaces(String text, int i)
  {
    final String whitespaceBegin = StringUtil.whitespacesAtStart(text.substring(i), false);
    return i + whitespaceBegin.length();
  }

  /**
   * Method signals the next char should be ignored.
   * 
   * @param text
   *          the text to search within.
   * @param currentLocation
   *          the current location.
   * @return TRUE if the next char should be ignored. Otherwise FALSE.
   */
  private static boolean ignoreChangeOnNextChar(String text, int currentLocation)
  {
    return Character.isUpperCase(text.charAt(currentLocation));
  }

  private boolean typeChanged(char char1, char char2)
  {
    return !fWordBoundaryDetector.isSameType(char1, char2);
  }
}
