/*
 * Lifecycle phases in order; isDisposeCalled is true once destruction has begun or finished.
 */
package ch.dalbenex.util;

public enum LifeTimeState
{
   InConstruction,
   Created,
   InDestruction,
   Disposed;

   public boolean isDisposed()
   {
      return equals(Disposed);
   }

   public boolean isDisposeCalled()
   {
      return equals(InDestruction) || isDisposed();
   }
}
