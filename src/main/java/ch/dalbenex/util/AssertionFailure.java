package ch.dalbenex.util;

/**
 * Thrown by {@link Assert} when an assertion fails. It is an {@link Error}, so it needs no throws clause and is not caught as a
 * {@link RuntimeException}.
 */
public class AssertionFailure extends AssertionError
{
   private static final long serialVersionUID = -3127958842418466271L;

   public AssertionFailure(String message)
   {
      super(message);
   }

   public AssertionFailure(Throwable cause)
   {
      super(cause);
   }

   public AssertionFailure(String message, Throwable cause)
   {
      super(message, cause);
   }
}
