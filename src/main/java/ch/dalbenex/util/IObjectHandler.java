package ch.dalbenex.util;

/**
 * Handlers with nothing to return use R = NoResult and return NO_RESULT.
 */
public interface IObjectHandler<O, R>
{
   /**
    * Handler result for all handlers without any specific result.
    */
   @SuppressWarnings("hiding")
   public static final NoResult NO_RESULT = NoResult.NO_RESULT;

   public R handleObject(O object);
}
