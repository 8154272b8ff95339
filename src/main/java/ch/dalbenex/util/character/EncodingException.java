/*
 * Checked exception for invalid encoded data, carrying either a message or a cause.
 */
package ch.dalbenex.util.character;

public class EncodingException extends Exception {

   private static final long serialVersionUID = 1L;

   public EncodingException(String message) {
      super(message);
   }

   public EncodingException(final Exception e) {
      super(e);
   }

}
