package ch.dalbenex.util.character;

/**
 * Specification of a word boundary detector. A word boundary is a position
 * between two characters, which by some definition separate two words.
 */
public interface IWordBoundaryDetector {

   /**
    * @param char1
    *           the first character to compare
    * @param char2
    *           the second character to compare
    * @return true if both characters belong to the same word part
    */
   public boolean isSameType(char char1, char char2);

   /**
    * @param char1
    *           the first character to compare
    * @param char2
    *           the second character to compare
    * @return true if the first character starts a word
    */
   public boolean isAlwaysWordBeginning(final char char1, final char char2);

}
