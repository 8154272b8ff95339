package ch.dalbenex.util;

/**
 * A {@link ClassNotFoundException} that does not fill in its stack trace, since class loaders throw it often.
 */
public class FastClassNotFoundException extends ClassNotFoundException
{
   private static final long serialVersionUID = 6374925716285393114L;

   public FastClassNotFoundException(String message, Throwable cause)
   {
      super(message, cause);
   }

   @Override
   public synchronized Throwable fillInStackTrace()
   {
      return this; // Avoid creating the stack trace.
   }
}
