/*
 * Static helpers that forward log calls to Logger.instance() and check conditions, turning a
 * failed check into a call to fail. Each fail overload hands Logger.fail an AssertionFailure and
 * then throws a RuntimeException of its own, so fail never returns normally. Its RuntimeException
 * return type lets a caller write "throw Assert.fail(...)", as assertNotNull does, so the compiler
 * sees that the path ends. The checks differ only in how they compare and how they build the
 * message passed to fail.
 */
package ch.dalbenex.util;

import ch.dalbenex.util.log.Logger;

import java.util.Arrays;
import java.util.IllegalFormatException;

import javax.annotation.CheckForNull;

@SuppressWarnings("all")
/**
 * Logger shortcuts<br>
 * It can be used staticly
 */
public final class Assert {
  private Assert() {
  }

  /**
   * message.toString() runs before anything is logged, so a null message throws
   * NullPointerException instead of reporting the failure.
   */
  public static RuntimeException fail(Object message) {
    Logger.instance().fail(new AssertionFailure(message.toString()));
    // Logger.fail is expected to throw; if it returns, this exception still stops the caller.
    throw new RuntimeException("Logger.fail(Throwable) wrong implemented");
  }

  /**
   * String.format runs only when a check has already failed. A pattern that does not fit its
   * arguments falls back to plain concatenation: fail("%d items", "x") reports "%d items[x]".
   */
  public static RuntimeException fail(String messageFormat, Object... messageArguments) {
    String formattedMessage;
    try {
      formattedMessage = String.format(messageFormat, messageArguments);
    } catch (IllegalFormatException e) {
      formattedMessage = messageFormat + Arrays.toString(messageArguments);
    }
    return fail(formattedMessage);
  }

  /**
   * The throwable is wrapped as the cause of an AssertionFailure, keeping its stack trace in what
   * Logger.fail receives.
   */
  public static RuntimeException fail(Throwable t) {
    Logger.instance().fail(new AssertionFailure(t));
    throw new RuntimeException("Logger.fail(Throwable) wrong implemented");
  }

  public static void logError(String message) {
    Logger.instance().logError(message);
  }

  public static void logError(Throwable t) {
    Logger.instance().logError(t);
  }

  /**
   * Wrapping message and cause in one AssertionFailure sends both to the logger as a single
   * Throwable. The logInfo, logWarning and logVerbose pairs below follow the same rule, while the
   * one-argument forms pass through unchanged.
   */
  public static void logError(String message, Throwable t) {
    Logger.instance().logError(new AssertionFailure(message, t));
  }

  public static void logInfo(String message) {
    Logger.instance().logInfo(message);
  }

  public static void logInfo(Throwable t) {
    Logger.instance().logInfo(t);
  }

  public static void logInfo(String message, Throwable t) {
    Logger.instance().logInfo(new AssertionFailure(message, t));
  }

  public static void logWarning(String message) {
    Logger.instance().logWarning(message);
  }

  public static void logWarning(Throwable t) {
    Logger.instance().logWarning(t);
  }

  public static void logWarning(String message, Throwable t) {
    Logger.instance().logWarning(new AssertionFailure(message, t));
  }

  public static void logVerbose(String message) {
    Logger.instance().logVerbose(message);
  }

  public static void logVerbose(Throwable t) {
    Logger.instance().logVerbose(t);
  }

  public static void logVerbose(String message, Throwable t) {
    Logger.instance().logVerbose(new AssertionFailure(message, t));
  }

  /**
   * Compares with equals, not identity; a null obj1 throws NullPointerException rather than
   * failing with the message.
   */
  public static void assertEquals(Object message, Object obj1, Object obj2) {
    if (!obj1.equals(obj2)) {
      Assert.fail(message);
    }
  }

  public static void assertEquals(Object message, byte byte1, byte byte2) {
    if (byte1 != byte2) {
      Assert.fail(message);
    }
  }

  public static void assertEquals(Object message, short short1, short short2) {
    if (short1 != short2) {
      Assert.fail(message);
    }
  }

  public static void assertEquals(Object message, int int1, int int2) {
    if (int1 != int2) {
      Assert.fail(message);
    }
  }

  public static void assertEquals(Object message, long long1, long long2) {
    if (long1 != long2) {
      Assert.fail(message);
    }
  }

  /**
   * With != on floats, NaN never equals NaN, so it fails, while 0.0f and -0.0f count as equal.
   */
  public static void assertEquals(Object message, float float1, float float2) {
    if (float1 != float2) {
      Assert.fail(message);
    }
  }

  public static void assertEquals(Object message, double double1, double double2) {
    if (double1 != double2) {
      Assert.fail(message);
    }
  }

  public static void assertEquals(Object message, boolean boolean1, boolean boolean2) {
    if (boolean1 != boolean2) {
      Assert.fail(message);
    }
  }

  public static void assertEquals(Object message, char char1, char char2) {
    if (char1 != char2) {
      Assert.fail(message);
    }
  }

  /**
   * The message is built from both values, and obj1 must not be null.
   */
  public static void assertEquals(Object obj1, Object obj2) {
    if (!obj1.equals(obj2)) {
      Assert.fail(obj1 + " not equals " + obj2);
    }
  }

  /**
   * Builds e.g. "3 not equals 4"; the StringBuilder is created only on mismatch.
   */
  public static void assertEquals(byte byte1, byte byte2) {
    if (byte1 != byte2) {
      Assert.fail(new StringBuilder().append(byte1).append(" not equals ").append(byte2).toString());
    }
  }

  public static void assertEquals(short short1, short short2) {
    if (short1 != short2) {
      Assert.fail(new StringBuilder().append(short1).append(" not equals ").append(short2).toString());
    }
  }

  public static void assertEquals(int int1, int int2) {
    if (int1 != int2) {
      Assert.fail(new StringBuilder().append(int1).append(" not equals ").append(int2).toString());
    }
  }

  public static void assertEquals(long long1, long long2) {
    if (long1 != long2) {
      Assert.fail(new StringBuilder().append(long1).append(" not equals ").append(long2).toString());
    }
  }

  public static void assertEquals(float float1, float float2) {
    if (float1 != float2) {
      Assert.fail(new StringBuilder().append(float1).append(" not equals ").append(float2).toString());
    }
  }

  public static void assertEquals(double double1, double double2) {
    if (double1 != double2) {
      Assert.fail(new StringBuilder().append(double1).append(" not equals ").append(double2).toString());
    }
  }

  public static void assertEquals(boolean boolean1, boolean boolean2) {
    if (boolean1 != boolean2) {
      Assert.fail(new StringBuilder().append(boolean1).append(" not equals ").append(boolean2).toString());
    }
  }

  public static void assertEquals(char char1, char char2) {
    if (char1 != char2) {
      Assert.fail(new StringBuilder().append(char1).append(" not equals ").append(char2).toString());
    }
  }

  /**
   * Class.isInstance(null) is false, so null always fails: (null, String.class) reports "null(non)
   * not instance of java.lang.String", and (5, String.class) reports "5(class java.lang.Integer)
   * not instance of java.lang.String".
   */
  public static void assertInstanceOf(@CheckForNull Object object, Class<?> klass) {
    if (klass.isInstance(object)) {
      return;
    }
    Assert.fail(object + "(" + (object == null ? "non" : object.getClass())
      + ") not instance of " + klass.getName());
  }

  /**
   * object == true => error
   */
  public static void assertFalse(Object message, boolean bool) {
    if (bool) {
      Assert.fail(message);
    }
  }

  /**
   * Arguments are formatted only when the condition is true, so a passing check costs no
   * String.format.
   */
  public static void assertFalse(boolean condition, String messageFormat, Object... messageArguments) {
    if (condition) {
      Assert.fail(messageFormat, messageArguments);
    }
  }

  /**
   * object == null => error
   */
  public static <T> void assertNotNull(Object message, @CheckForNull T obj) {
    if (obj == null) {
      throw Assert.fail(message);
    }
  }

  public static <T> void assertNotNull(@CheckForNull T obj) {
    // Uses the fixed message "param was null".
    assertNotNull("param was null", obj);
  }

  /**
   * object != true => error
   */
  public static void assertTrue(Object message, boolean bool) {
    if (!bool) {
      Assert.fail(message);
    }
  }

  public static void assertTrue(boolean condition, String messageFormat, Object... messageArguments) {
    if (!condition) {
      Assert.fail(messageFormat, messageArguments);
    }
  }

  /**
   * Checks identity with ==; two equal but distinct objects fail.
   */
  public static void assertSame(Object message, Object obj1, Object obj2) {
    if (obj1 != obj2) {
      Assert.fail(message);
    }
  }

  public static void assertNotSame(Object message, Object obj1, Object obj2) {
    // Inverse of assertSame, sending a true identity test through assertTrue.
    assertTrue(message, !(obj1 == obj2));
  }

  /**
   * error if object != null
   */
  public static void assertNull(Object message, @CheckForNull Object obj) {
    if (obj != null) {
      Assert.fail(message);
    }
  }
}
