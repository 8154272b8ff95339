/*
 * Decides word boundaries from Unicode character categories, delegating same-type checks to the
 * CharacterTypeComparator given at construction. Of the two shared instances, the case-sensitive
 * one also treats an uppercase letter followed by a lowercase one as a word start, while the
 * ignore-case one never does.
 */
package ch.dalbenex.util.character;

public abstract class CharacterTypeWordBoundaryDetector implements IWordBoundaryDetector {

   public static CharacterTypeWordBoundaryDetector DEFAULT = new CharacterTypeWordBoundaryDetector(CharacterTypeComparator.DEFAULT) {
      @Override
      public boolean isAlwaysWordBeginning(final char char1, final char char2) {
         if (Character.isUpperCase(char1) && Character.isLowerCase(char2)) {
            return true;
         }
         return false;
      }
   };

   public static CharacterTypeWordBoundaryDetector IGNORE_CASE = new CharacterTypeWordBoundaryDetector(CharacterTypeComparator.IGNORE_CASE) {

      @Override
      public boolean isAlwaysWordBeginning(final char char1, final char char2) {
         return false;
      }

   };

   private final CharacterTypeComparator fTypeComparator;

   private CharacterTypeWordBoundaryDetector(final CharacterTypeComparator typeComparator) {
      fTypeComparator = typeComparator;
   }

   @Override
   public boolean isSameType(final char first, final char second) {
      // Compares the Character.getType categories, so '_' and 'a' count as the same type under
      // both comparators.
      return fTypeComparator.equals(Character.getType(first), Character.getType(second));
   }

   public static CharacterTypeWordBoundaryDetector getDetector(final boolean ignoreCase) {
      return ignoreCase ? IGNORE_CASE : DEFAULT;
   }
}
