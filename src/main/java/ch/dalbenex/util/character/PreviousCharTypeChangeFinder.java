package ch.dalbenex.util.character;

/**
 * Find the last change of {@link Character#getType(char) character type} before a certain location.
 */
public class PreviousCharTypeChangeFinder
{
  public static final PreviousCharTypeChangeFinder INSTANCE = new PreviousCharTypeChangeFinder(CharacterTypeWordBoundaryDetector.DEFAULT);

  private final IWordBoundaryDetector fWordBoundaryDetector;

  /**
   * Create {@link PreviousCharTypeChangeFinder} with defined {@link IWordBoundaryDetector}.
   * 
   * @param wordBoundaryDetector
   */
  public PreviousCharTypeChangeFinder(IWordBoundaryDetector wordBoundaryDetector)
  {
    fWordBoundaryDetector = wordBoundaryDetector;
  }

  /**
   * Find previous character type change location.
   * 
   * @param text
   *          the text to search within.
   * @param currentLocation
   *          the location to begin searching.
   * @return the location of the previous character type change.
   */
  public int findLocation(String text, int currentLocation)
  {
    if (currentLocation == 0)
    {
      return 0;
    }
    // currentLocation must lie between 0 and the text length; the end is returned unchanged.
    if (currentLocation == text.length())
    {
      return currentLocation;
    }
    // If the character at currentLocation always begins a word before the next one, the location
    // itself is the boundary. The bound check keeps currentLocation + 1 inside the text.
    if (currentLocation < text.length() - 1 && includePreviousCharacter(text, currentLocation + 1))
    {
      return currentLocation;
    }
    // Walks backwards and stops at i = 1, so index 0 is never paired with a character before it.
    for (int i = currentLocation; i > 0; i--)
    {
      if (typeChanged(text.charAt(i - 1), text.charAt(i)))
      {
        final boolean includePreviousCharacter = includePreviousCharacter(text, i);
        // Steps back one more when the character before the change always begins a word, so it is
        // counted as part of the following word.
        return i - (includePreviousCharacter ? 1 : 0);
      }
    }
    return 0;
  }

  /**
   * Method signals the previous character should be included for the given location.
   * 
   * @param text
   *          the text to search within.
   * @param currentLocation
   *          the current location.
   * @return TRUE if the previous character should included, otherwise false.
   */
  private boolean includePreviousCharacter(String text, int currentLocation)
  {
    return fWordBoundaryDetector.isAlwaysWordBeginning(text.charAt(currentLocation - 1), text.charAt(currentLocation));
  }

  private boolean typeChanged(char char1, char char2)
  {
    // A change into whitespace never counts as a boundary.
    if (Character.isWhitespace(char2))
    {
      return false;
    }
    return !fWordBoundaryDetector.isSameType(char1, char2);
  }
}
