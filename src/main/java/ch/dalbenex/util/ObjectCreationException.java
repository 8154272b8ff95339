/*
 * Checked exception for failed object creation, offering constructors for a message, a cause, or
 * both together.
 */
package ch.dalbenex.util;

public class ObjectCreationException extends Exception
{
   private static final long serialVersionUID = 4298725030219153669L;

   public ObjectCreationException(String message, Throwable e)
   {
      super(message, e);
   }

   public ObjectCreationException(Throwable e)
   {
      super(e);
   }

   public ObjectCreationException(String message)
   {
      super(message);
   }
}
