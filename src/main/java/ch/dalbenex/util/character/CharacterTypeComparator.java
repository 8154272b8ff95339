package ch.dalbenex.util.character;

/**
 * Defines comparison behavior of character types as returned by
 * {@link Character#getType(int)}. Thus, a pair of types may be treated equal,
 * even if the comparison of the types itself is not equals..
 */
public abstract class CharacterTypeComparator {

   /**
    * Stateless shared instances. getComparator picks one by the ignoreCase flag.
    */
   public static final CharacterTypeComparator DEFAULT = new DefaultCharacterTypeComparator();

   public static final CharacterTypeComparator IGNORE_CASE = new IgnoreCaseCharacterTypeComparator();

   /**
    * Tests if two types are equal in the context of this comparator, which may
    * differ from their pure reference characteristics. This means that this
    * method is symmetrical, but in general not transitive.
    * 
    * @param type1
    *           the first type to compare
    * @param type2
    *           the second type to compare
    * @return true to tell comparing or matching routines that both types are
    *         equal
    */
   public abstract boolean equals(int type1, int type2);

   public static CharacterTypeComparator getComparator(final boolean ignoreCase) {
      return ignoreCase ? IGNORE_CASE : DEFAULT;
   }

   public static class DefaultCharacterTypeComparator extends CharacterTypeComparator {

      @Override
      public boolean equals(final int type1, final int type2) {
         // Connector punctuation is checked before plain equality. It matches itself or a
         // lowercase letter on either side, e.g. the types of '_' and 'a'.
         if (type1 == Character.CONNECTOR_PUNCTUATION) {
            return matchesToConnectorPunctuationFromLeft(type2);
         }
         if (type2 == Character.CONNECTOR_PUNCTUATION) {
            return matchesToConnectorPunctuationFromRight(type1);
         }
         // Apart from connector punctuation, types must be identical, so uppercase and lowercase
         // letters differ here.
         if (type1 == type2) {
            return true;
         }
         return false;
      }

      private static boolean matchesToConnectorPunctuationFromLeft(final int type) {
         if (type == Character.CONNECTOR_PUNCTUATION || type == Character.LOWERCASE_LETTER) {
            return true;
         }
         return false;
      }

      private static boolean matchesToConnectorPunctuationFromRight(final int type) {
         if (type == Character.CONNECTOR_PUNCTUATION || type == Character.LOWERCASE_LETTER) {
            return true;
         }
         return false;
      }

   }

   public static class IgnoreCaseCharacterTypeComparator extends CharacterTypeComparator {

      @Override
      public boolean equals(final int type1, final int type2) {
         if (substitute(type1) == substitute(type2)) {
            return true;
         }
         return false;
      }

      private static int substitute(final int type) {
         // Uppercase, connector punctuation and decimal digits all map to lowercase, so these four
         // types compare equal to each other. Other types match only themselves.
         if (type == Character.UPPERCASE_LETTER || type == Character.CONNECTOR_PUNCTUATION || type == Character.DECIMAL_DIGIT_NUMBER) {
            return Character.LOWERCASE_LETTER;
         }
         return type;
      }
   }

}
