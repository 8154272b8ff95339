/*
 * Delivers a result that may be null, or throws the declared Throwable T.
 */
package ch.dalbenex.util;

import javax.annotation.Nullable;

public interface IThrowableResult<R, T extends Throwable>
{
   @Nullable
   public R getOrThrow() throws T;

}
