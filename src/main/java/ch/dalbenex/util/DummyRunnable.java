/*
 * Shared Runnable whose run does nothing; the private constructor makes INSTANCE the only
 * instance.
 */
package ch.dalbenex.util;

public class DummyRunnable implements Runnable {
  private DummyRunnable() {
  }

  public static final Runnable INSTANCE = new DummyRunnable();

  public void run() {
  }
}
