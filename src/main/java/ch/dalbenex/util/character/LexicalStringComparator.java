package ch.dalbenex.util.character;

import java.math.BigInteger;
import java.text.Collator;
import java.util.Comparator;
import java.util.Iterator;

/**
 * Compares two {@link String String}s in the preferred order of human beings (natural order):
 * <ul>
 * <li><code>"1" &lt; "2" &lt; "5" &lt; "10"</code></li>
 * <li><code>"Element 1" &lt; "Element 2" &lt; "Element 5" &lt; "Element 10" &lt; "Element 20"</code></li>
 * </ul>
 */
public class LexicalStringComparator implements Comparator<String>
{
  /**
   * Shared instance built with the default-locale collator; it is the only way to get the built-in
   * comparators, because the no-argument constructor is private.
   */
  public static final LexicalStringComparator DEFAULT = new LexicalStringComparator();

  private final Comparator<String> fTextComparator;
  private final Comparator<String> fNumberComparator;

  /**
   * Construct {@link LexicalStringComparator} which compares the digits as {@link BigInteger} (falling back to
   * {@link String#compareTo(String)} for equal values) and uses a collation compare for all other characters based on the default
   * locale after splitting the string by character type.
   */
  private LexicalStringComparator()
  {
    this(new Comparator<String>() {
      // One collator per comparator instance, created from the default locale at construction
      // time, so later locale changes do not affect it.
      private final Collator fCollator = Collator.getInstance();

      @Override
      public int compare(String o1, String o2)
      {
        return fCollator.compare(o1, o2);
      }
    }, new Comparator<String>() {

      @Override
      public int compare(String o1, String o2)
      {
        // BigInteger lets digit runs of any length compare by value without overflowing an int or
        // long.
        int result = new BigInteger(o1).compareTo(new BigInteger(o2));
        if (result != 0)
        {
          return result;
        }
        // Equal values with different spelling are ordered by plain string order so that the
        // result is still decisive, e.g. "007" against "7" gives '0' < '7', so "007" comes first.
        return o1.compareTo(o2);
      }
    });
  }

  /**
   * Construct {@link LexicalStringComparator} which uses a number comparator for the digits and a string comparator for all other
   * characters. Note that the {@link String}s are splitted by character type for the comparison.
   * 
   * @param textComparator
   *          The comparator used to compare all text lexically.
   * @param numberComparator
   *          The comparator used to compare all number values (digits). Note that the {@link Comparator#compare(Object, Object)} has
   *          to produce the same result for the representation of a number with or without leading zeros, thus e.g.
   *          <code>assertTrue(numberComparator.compare("00123", "123") == 0</code>
   */
  public LexicalStringComparator(Comparator<String> textComparator, Comparator<String> numberComparator)
  {
    fTextComparator = textComparator;
    fNumberComparator = numberComparator;
  }

  /**
   * Compares two strings lexicographically by splitting them in its components and dealing with the digits.
   * 
   * @param o1
   *          The first string
   * @param o2
   *          The second string
   * @return a negative (resp. positive) integer as the first argument is lexicographically less (resp. greater) than the second
   *         argument, or <code>zero</code> if they're equal.
   */
  @Override
  public int compare(String o1, String o2)
  {
    Iterator<String> blocks1 = StringUtil.splitByCharacterType(o1);
    Iterator<String> blocks2 = StringUtil.splitByCharacterType(o2);
    while (blocks1.hasNext() && blocks2.hasNext())
    {
      String block1 = blocks1.next();
      String block2 = blocks2.next();
      // The number comparator is used only when both blocks start with a digit; a digit block
      // against a text block goes to the text comparator.
      if (Character.isDigit(block1.charAt(0)) && Character.isDigit(block2.charAt(0)))
      {
        int result = fNumberComparator.compare(block1, block2);
        if (result != 0)
        {
          return result;
        }
      }
      else
      {
        int result = fTextComparator.compare(block1, block2);
        if (result != 0)
        {
          return result;
        }
      }
    }
    // When all shared blocks are equal, the string with more blocks sorts after, e.g. "Element" <
    // "Element 1".
    return blocks1.hasNext() ? 1 : blocks2.hasNext() ? -1 : 0;
  }

  @Override
  public int hashCode()
  {
    final int prime = 31;
    // Includes the runtime class, matching the getClass() check in equals, so a subclass never
    // equals or hashes like this class.
    int result = getClass().hashCode();
    result = prime * result + fNumberComparator.hashCode();
    result = prime * result + fTextComparator.hashCode();
    return result;
  }

  @Override
  public boolean equals(Object obj)
  {
    if (this == obj)
    {
      return true;
    }
    if (obj == null)
    {
      return false;
    }
    if (getClass() != obj.getClass())
    {
      return false;
    }
    LexicalStringComparator other = (LexicalStringComparator) obj;
    if (!fNumberComparator.equals(other.fNumberComparator))
    {
      return false;
    }
    if (!fTextComparator.equals(other.fTextComparator))
    {
      return false;
    }
    return true;
  }
}
