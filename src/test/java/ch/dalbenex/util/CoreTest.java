/*
 * JUnit tests of the core helpers: assertions and logging through a swapped-in log handler, object
 * and math helpers, comparators and identificators, class loaders and caches, weak and per-thread
 * holders, result holders, the service repository, console streams and a program that prints a
 * number. Tests that change global state (the logger's handler, System.out and System.err) put the
 * old value back in a finally block, so tests that run later do not see the changes.
 */
package ch.dalbenex.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ch.dalbenex.util.collection.persistent.PersistentHashMap;
import ch.dalbenex.util.convert.ConvertingComparator;
import ch.dalbenex.util.io.ClassloaderObjectInputStream;
import ch.dalbenex.util.log.DisposalLogger;
import ch.dalbenex.util.log.ILogHandler;
import ch.dalbenex.util.log.Logger;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.jupiter.api.Test;

class CoreTest {

  /** Records what is logged, and fails as the default handler does. */
  static class RecordingLogHandler implements ILogHandler {
    /**
     * Each message is stored with its level word in front, so logWarning("careful") becomes
     * "warning careful"; C1 compares the whole list against the log calls it made.
     */
    final List<String> fMessages = new ArrayList<>();
    private final boolean fDebugMode;

    RecordingLogHandler(boolean debugMode) {
      fDebugMode = debugMode;
    }

    /**
     * Rethrowing turns every failed Assert call into an AssertionFailure, which is what
     * assertThrows checks for; fail adds nothing to fMessages.
     */
    @Override public void fail(AssertionFailure e) { throw e; }
    @Override public void logError(String aMessage) { fMessages.add("error " + aMessage); }
    @Override public void logError(Throwable aThrowable) { fMessages.add("error " + aThrowable.getMessage()); }
    @Override public void logWarning(String aMessage) { fMessages.add("warning " + aMessage); }
    @Override public void logWarning(Throwable aThrowable) { fMessages.add("warning " + aThrowable.getMessage()); }
    @Override public void logInfo(String aMessage) { fMessages.add("info " + aMessage); }
    @Override public void logInfo(Throwable aThrowable) { fMessages.add("info " + aThrowable.getMessage()); }
    /**
     * C1 builds the handler with true, and expects logVerbose to be recorded as an info message
     * under that setting.
     */
    @Override public boolean inDebugMode() { return fDebugMode; }
  }

  // C1
  @Test
  void assertionsAndLoggingGoThroughTheLogHandler() {
    RecordingLogHandler handler = new RecordingLogHandler(true);
    // setLogHandler returns the handler it replaced, which is kept so that the finally block can
    // restore it.
    ILogHandler old = Logger.instance().setLogHandler(handler);
    try {
      // The message is formatted from the pattern and its arguments: "%d apples" with 3 gives "3
      // apples".
      AssertionFailure failure = assertThrows(AssertionFailure.class, () -> Assert.fail("%d apples", 3));
      assertEquals("3 apples", failure.getMessage());
      assertThrows(AssertionFailure.class, () -> Assert.assertEquals(1, 2));
      Assert.assertTrue("holds", true);
      Assert.logError("broken");
      Assert.logWarning("careful");
      Assert.logVerbose("chatty");
      // Only the three log calls appear here: the passing assertTrue logs nothing, and the two
      // failed assertions went to fail, which throws without recording anything.
      assertEquals(Arrays.asList("error broken", "warning careful", "info chatty"), handler.fMessages);

      Object tracked = new Object();
      // Registering the same object twice, or unregistering it twice, is expected to fail with
      // AssertionFailure.
      DisposalLogger.register(tracked);
      assertTrue(DisposalLogger.isLogging());
      assertThrows(AssertionFailure.class, () -> DisposalLogger.register(tracked));
      DisposalLogger.unregister(tracked);
      assertThrows(AssertionFailure.class, () -> DisposalLogger.unregister(tracked));
    } finally {
      Logger.instance().setLogHandler(old);
    }
  }

  // C2
  @Test
  void objectHelpersAndSmallValues() {
    assertTrue(ObjectUtil.objectEquals(null, null));
    assertFalse(ObjectUtil.objectEquals("a", null));
    assertNull(ObjectUtil.castOrNull("a", Integer.class));
    // 9 lies above the range 0 to 5, so it is clipped to the upper bound, 5.
    assertEquals(5, ObjectUtil.clip(9, 0, 5));
    assertNull(ObjectUtil.unwrapNull(ObjectUtil.wrapNull(null)));
    assertEquals("x", Reference.create("x").get());
    assertTrue(Reference.create().isNull());
    // A range built from the single number 3 is expected to be empty, while the range from 3 to 4
    // is not.
    assertTrue(new Range(3).isEmpty());
    assertFalse(new Range(3, 4).isEmpty());
    assertEquals(new Range(1, 4), new Range(1, 4));
    assertEquals(3, Round.UP.divide(5, 2));
    assertEquals(2, Round.DOWN.divide(5, 2));
    // DOWN rounds toward negative infinity: -5 / 2 = -2.5 gives -3, whereas Java's integer
    // division truncates toward zero and gives -2.
    assertEquals(-3, Round.DOWN.divide(-5, 2));
    assertEquals(3, Round.UP.round(2.1));
    // 9 lies between 8 and 16, so it rounds up to 16.
    assertEquals(16, MathUtil.roundToNextPowerOfTwo(9));
    Revision first = new Revision();
    Revision second = first.next();
    assertTrue(first.compareTo(second) < 0);
    assertTrue(LifeTimeState.InDestruction.isDisposeCalled());
    assertFalse(LifeTimeState.Created.isDisposeCalled());
    Timer timer = new Timer();
    timer.sample();
    assertTrue(timer.stop() >= 0);
  }

  @Test
  void addLimitedClampsOnlyRealOverflows() {
    // Sums that do not overflow pass through unchanged, negative operands included: 0 + -2 gives
    // -2 and -1 + 5 gives 4.
    assertEquals(-2, MathUtil.addLimited(0, -2));
    assertEquals(4, MathUtil.addLimited(-1, 5));
    assertEquals(2, MathUtil.distance(-1, -3));
    // The exact distance from Long.MIN_VALUE to 0 is 2^63, one more than Long.MAX_VALUE, so the
    // result is expected to be clamped to Long.MAX_VALUE; the same holds for the full span from
    // MAX to MIN.
    assertEquals(Long.MAX_VALUE, MathUtil.distance(Long.MIN_VALUE, 0));
    assertEquals(Long.MAX_VALUE, MathUtil.distance(Long.MAX_VALUE, Long.MIN_VALUE));
    // Overflow past either end is expected to stick at that end, not wrap around.
    assertEquals(Long.MAX_VALUE, MathUtil.addLimited(Long.MAX_VALUE, 1));
    assertEquals(Long.MIN_VALUE, MathUtil.addLimited(Long.MIN_VALUE, -1));
  }

  // C3
  @Test
  void comparatorsAndIdentificators() {
    List<String> values = new ArrayList<>(Arrays.asList("b", null, "a"));
    Comparator<String> natural = DefaultComparator.instance();
    values.sort(natural);
    // The default comparator is expected to put null first; the wrapping comparator moves null to
    // the end and keeps "a" before "b".
    assertEquals(Arrays.asList(null, "a", "b"), values);
    values.sort(new InverseNullPositionComparator<>(natural));
    assertEquals(Arrays.asList("a", "b", null), values);
    // This comparator treats any two values as equal.
    assertEquals(0, NullComparator.instance().compare("a", "b"));

    IIdentificator<String> byValue = DefaultIdentificator.instance();
    // new String gives a distinct object, so the check relies on value equality and not on
    // identity.
    assertTrue(byValue.equals("a", new String("a")));
    IIdentificator<String> ignoringCase = new ComparatorIdentificator<>(String.CASE_INSENSITIVE_ORDER);
    assertTrue(ignoringCase.equals("A", "a"));
    // The map uses the case-insensitive identificator for its keys, so asking for "a" finds the
    // value that was put under "A".
    assertEquals(Integer.valueOf(1), PersistentHashMap.<String, Integer> empty(ignoringCase).put("A", 1).put("b", 2).get("a"));

    Comparator<String> byLength = ConvertingComparator.create(Comparator.<Integer> naturalOrder(), String::length);
    // The comparison is made on lengths: "zz" has length 2 and "aaa" has length 3, so "zz" sorts
    // first, although it comes later alphabetically.
    assertTrue(byLength.compare("zz", "aaa") < 0);
  }

  // C4
  @Test
  void classLoadingThroughCompoundAndCachingLoaders() throws Exception {
    // The compound loader gets no parent and only the test's loader as a delegate; it should find
    // Range and throw for an unknown name.
    ClassLoader compound = CompoundClassLoader.create(null, Collections.singletonList(getClass().getClassLoader()));
    assertSame(Range.class, compound.loadClass(Range.class.getName()));
    assertThrows(ClassNotFoundException.class, () -> compound.loadClass("ch.dalbenex.util.Missing"));

    ClassCache cache = new ClassCache();
    CachingClassLoader caching = new CachingClassLoader(getClass().getClassLoader(), cache);
    assertSame(Range.class, caching.loadClass(Range.class.getName()));
    // The cache key pairs the loading class loader with the class name.
    assertSame(Range.class, cache.lookUp(new ClassCache.ClassKey(caching, Range.class.getName())));
    ClassNotFoundException missing = assertThrows(ClassNotFoundException.class, () -> caching.loadClass("a.Missing"));
    // The second failed load is expected to throw the very same exception object as the first one.
    assertSame(missing, assertThrows(ClassNotFoundException.class, () -> caching.loadClass("a.Missing")));

    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
      out.writeObject(new Range(1, 2));
    }
    // Reading the serialized Range back through the compound loader is expected to give an equal
    // Range.
    try (ClassloaderObjectInputStream in = new ClassloaderObjectInputStream(new ByteArrayInputStream(bytes.toByteArray()), compound)) {
      assertEquals(new Range(1, 2), in.readObject());
    }
  }

  // C5
  @Test
  void weakAndPerThreadHolders() throws Exception {
    GCThreadLocal<String> local = new GCThreadLocal<>();
    local.set("main");
    AtomicReference<String> seenByOtherThread = new AtomicReference<>("unset");
    // The other thread should see null, since the value set here belongs to the main thread only.
    Thread thread = new Thread(() -> seenByOtherThread.set(local.get()));
    thread.start();
    // The join waits at most ten seconds, so a thread that hangs cannot block the test forever.
    thread.join(10_000);
    assertNull(seenByOtherThread.get());
    // remove is expected to return the value it clears.
    assertEquals("main", local.remove());
    assertNull(local.get());

    ReentrancyThreadLocal<String> reentrancy = new ReentrancyThreadLocal<>();
    // Each set returns a state that sees the previous value; closing that state restores the
    // previous value, and once the outer state is closed no value is left.
    try (ReentrancyThreadLocal.IState<String> outer = reentrancy.set("outer")) {
      try (ReentrancyThreadLocal.IState<String> inner = reentrancy.set("inner")) {
        assertEquals("outer", inner.getOldValueOrNull());
        assertEquals("inner", reentrancy.getOrNull());
      }
      assertEquals("outer", reentrancy.getOrNull());
    }
    assertNull(reentrancy.getOrNull());

    ConcurrentWeakHashMap<Object, String> map = new ConcurrentWeakHashMap<>();
    Object key = new Object();
    assertNull(map.putIfAbsent(key, "v"));
    // When the key is already present, putIfAbsent keeps the existing value and returns it.
    assertEquals("v", map.putIfAbsent(key, "w"));
    assertTrue(map.containsKey(key));
    assertEquals("v", map.remove(key));

    WeakReferenceWithKey<String, Object> ref = new WeakReferenceWithKey<>("k", key, null);
    // Two references with equal keys and the same referent are expected to be equal.
    assertEquals(ref, new WeakReferenceWithKey<>("k", key, null));
    assertEquals("k", WeakReferenceWithKey.getKey(ref, String.class));

    ReferenceCleanup cleanup = new ReferenceCleanup();
    AtomicReference<Boolean> removed = new AtomicReference<>(false);
    class Removable extends java.lang.ref.WeakReference<Object> implements ReferenceCleanup.ICleanupRemovable {
      Removable(Object referent) {
        super(referent, cleanup.getReferenceQueue());
      }

      @Override
      public void remove() {
        removed.set(true);
      }
    }
    Removable removable = new Removable(new Object());
    // enqueue puts the reference on the cleanup's queue at once, so cleanupAll has an entry to
    // process without waiting for garbage collection.
    removable.enqueue();
    cleanup.cleanupAll();
    assertTrue(removed.get());
  }

  // C6
  @Test
  void callbackAndResultHolders() throws Exception {
    CatchValueHandler<String> catcher = CatchValueHandler.create();
    // The first value is caught and NO_RESULT is returned; a second value is expected to fail.
    assertSame(NoResult.NO_RESULT, catcher.handleObject("v"));
    assertEquals("v", catcher.getValue());
    assertThrows(AssertionFailure.class, () -> catcher.handleObject("w"));

    List<String> collected = new ArrayList<>();
    CollectionHandler.create(collected).handleObject("x");
    assertEquals(Collections.singletonList("x"), collected);

    ResultRunnable<Integer> runnable = new ResultRunnable<Integer>() {
      @Override
      protected Integer resultRun() {
        return 42;
      }
    };
    assertEquals(42, runnable.runAndGetResult());
    // After runAndGetResult has run, calling getResult is expected to fail with AssertionFailure.
    assertThrows(AssertionFailure.class, runnable::getResult);

    assertEquals("r", ExecutionResult.<String, IOException> create("r").getOrThrow());
    IOException failure = new IOException("no");
    // getOrThrow is expected to rethrow the stored exception object itself, not a wrapper around
    // it.
    assertSame(failure, assertThrows(IOException.class, () -> ThrowableResult.<String, IOException> create(failure).getOrThrow()));
    assertEquals("s", IObjectProvider.Singleton.create("s").getObject("any id"));
  }

  /**
   * A one-method service type, implemented by lambdas in C7.
   */
  interface IGreeter {
    String greet();
  }

  // C7
  @Test
  void serviceRepositoryRegistersFindsAndListsServices() {
    ServiceRepository repository = new ServiceRepository();
    assertNull(repository.getServiceOrNull(IGreeter.class));
    // With no service registered, the OrNull lookup gives null, while getService throws.
    assertThrows(NoSuchElementException.class, () -> repository.getService(IGreeter.class));
    IGreeter hello = () -> "hello";
    IGreeter hi = () -> "hi";
    repository.registerService(IGreeter.class, hello);
    assertSame(hello, repository.getService(IGreeter.class));
    repository.registerService(IGreeter.class, hi);
    // A second registration under the same type adds to the services already there instead of
    // replacing them.
    assertEquals(2, repository.getAllServices(IGreeter.class).size());
    assertTrue(repository.getAllServices(IGreeter.class).contains(hi));
    assertThrows(AssertionFailure.class, () -> repository.registerService(Range.class, new Range(1)));
    assertNotSame(repository, ServiceRepository.getDefault());
  }

  // C24
  @Test
  void consoleStreamsStaySynchronizedAndWorking() {
    PrintStream out = System.out;
    PrintStream err = System.err;
    try {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      System.setOut(new PrintStream(bytes, true));
      System.setErr(new PrintStream(bytes, true));
      // Both streams write to one buffer; after they are synchronized, the output is expected in
      // call order, "out err".
      ConsoleUtil.synchronizeErrAndOut();
      System.out.print("out ");
      System.err.print("err");
      System.out.flush();
      System.err.flush();
      assertEquals("out err", bytes.toString());
    } finally {
      System.setOut(out);
      System.setErr(err);
    }
  }

  // P1
  @Test
  void printRandomNumberPrintsOneInt() {
    PrintStream out = System.out;
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    try {
      System.setOut(new PrintStream(bytes, true));
      PrintRandomNumber.main(new String[0]);
    } finally {
      System.setOut(out);
    }
    // parseInt throws NumberFormatException unless the trimmed output is one int, and that
    // exception fails the test.
    Integer.parseInt(bytes.toString().trim());
  }
}
