/*
 * Tests for the cache utilities. Most tests subclass a cache or lazy holder anonymously and
 * override `uncachedGet`, `create`, `disposeValue` or `internalDispose` so that each computation
 * or disposal is recorded in a local list or counter. The test then drives the public methods and
 * checks that record to see what was computed, reused or evicted. The topics are compute-once
 * caching (including cached failures), concurrent `SafeCache` use, LRU and ClockPro eviction, a
 * look-up racing an eviction, lazily created values, and overflow-checked arithmetic. No test
 * shares state with another.
 */
package ch.dalbenex.util.cache;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;

class CacheTest {

  // K1
  @Test
  void cachesComputeOnceAndCacheAFailureToo() {
    // Records every context that reaches `uncachedGet`, in call order, so recomputation shows up
    // as a repeated entry. The `SimpleCache` below appends to the same list.
    List<String> computed = new ArrayList<>();
    Cache<String, Integer> cache = new Cache<String, Integer>() {
      @Override
      protected Integer uncachedGet(String context) {
        computed.add(context);
        // The empty key makes the computation throw, which checks that a failure is stored and
        // replayed like a value.
        if (context.isEmpty()) {
          throw new IllegalArgumentException("empty");
        }
        return context.length();
      }
    };
    assertEquals(3, cache.get("abc"));
    assertEquals(3, cache.get("abc"));
    IllegalArgumentException failure = assertThrows(IllegalArgumentException.class, () -> cache.get(""));
    // `assertSame` proves the second `get` rethrows the stored exception instance. The list check
    // that follows shows that `""` was computed only once.
    assertSame(failure, assertThrows(IllegalArgumentException.class, () -> cache.get("")));
    assertTrue(cache.hasValue(""));
    assertEquals(List.of("abc", ""), computed);
    // `clear(key)` drops only that entry, so the next `get("abc")` computes again and `"abc"`
    // appears twice in the list.
    cache.clear("abc");
    assertFalse(cache.hasValue("abc"));
    assertEquals(3, cache.get("abc"));
    assertEquals(List.of("abc", "", "abc"), computed);

    SimpleCache<String, String> simple = new SimpleCache<String, String>(true) {
      @Override
      protected String uncachedGet(String context) {
        computed.add("simple " + context);
        return context.toUpperCase();
      }
    };
    // The same instance is passed to both gets, so the result holds whether the cache compares
    // keys by equality or by identity.
    String key = new String("k");
    assertEquals("K", simple.get(key));
    assertEquals("K", simple.get(key));
    simple.clear();
    assertFalse(simple.hasValue(key));
    // A count of 1 in the shared list proves the second `get` was served from the cache.
    assertEquals(1, Collections.frequency(computed, "simple k"));
  }

  // K2
  @Test
  void safeCacheComputesEachKeyOnceUnderConcurrentGets() throws Exception {
    // A concurrent map of atomic counters, because `uncachedGet` runs on eight pool threads at
    // once. `computeIfAbsent` plus `incrementAndGet` loses no counts.
    Map<Integer, AtomicInteger> computations = new ConcurrentHashMap<>();
    SafeCache<Integer, String> cache = new SafeCache<Integer, String>() {
      @Override
      protected String uncachedGet(Integer context) {
        computations.computeIfAbsent(context, k -> new AtomicInteger()).incrementAndGet();
        if (context < 0) {
          throw new IllegalStateException("negative");
        }
        return "v" + context;
      }
    };
    ExecutorService threads = Executors.newFixedThreadPool(8);
    try {
      // The latch holds every task until all eight are submitted, so they request the same keys at
      // the same moment.
      CountDownLatch start = new CountDownLatch(1);
      List<Future<?>> results = new ArrayList<>();
      for (int t = 0; t < 8; t++) {
        results.add(threads.submit(() -> {
          start.await();
          for (int key = 0; key < 200; key++) {
            assertEquals("v" + key, cache.get(key));
          }
          return null;
        }));
      }
      start.countDown();
      for (Future<?> result : results) {
        // `get` with a timeout rethrows an assertion failure from a worker as an
        // `ExecutionException`, and it bounds a hang to 10 seconds.
        result.get(10, TimeUnit.SECONDS);
      }
    } finally {
      threads.shutdownNow();
    }
    // 8 threads × 200 keys is 1600 gets, yet each of the 200 keys must have been computed exactly
    // once.
    assertEquals(200, computations.size());
    computations.values().forEach(count -> assertEquals(1, count.get()));
    assertEquals("v3", cache.getIfPresent(3));
    // `getIfPresent` never computes: key 500 was never requested, so it yields null.
    assertNull(cache.getIfPresent(500));
    assertThrows(IllegalStateException.class, () -> cache.get(-1));
    assertThrows(IllegalStateException.class, () -> cache.get(-1));
    // Unlike `Cache`, `SafeCache` does not keep the failure: two failing gets reach `uncachedGet`
    // twice.
    assertEquals(2, computations.get(-1).get());

    SafeWeakReferenceCache<String, Object> weak = new SafeWeakReferenceCache<String, Object>() {
      @Override
      protected Object uncachedGet(String context) {
        return new StringBuilder(context);
      }
    };
    Object value = weak.get("a");
    assertSame(value, weak.get("a"));
    // `putIfNotPresent` hands back the value already there and leaves `"other"` unused.
    assertSame(value, weak.putIfNotPresent("a", "other"));
    weak.clear("a");
    assertNull(weak.getIfPresent("a"));
  }

  // K3
  @Test
  void fixedSizeLruCacheEvictsTheLeastRecentlyUsed() {
    List<String> disposed = new ArrayList<>();
    FixedSizeLruCache<String, String> lru = new FixedSizeLruCache<String, String>(2) {
      @Override
      protected void disposeValue(String value) {
        disposed.add(value);
      }
    };
    assertTrue(lru.putIfAbsent("a", "A"));
    assertTrue(lru.putIfAbsent("b", "B"));
    assertFalse(lru.putIfAbsent("a", "other"));
    // Looking up `"b"` and then `"a"` makes `"a"` the most recent, so `"b"` is the least recently
    // used entry when `"c"` arrives and is disposed.
    assertEquals("B", lru.lookUp("b"));
    assertEquals("A", lru.lookUp("a"));
    assertTrue(lru.putIfAbsent("c", "C"));
    assertEquals(List.of("B"), disposed);
    assertFalse(lru.containsKey("b"));
    assertEquals(2, lru.size());
    // Reads without changing recency. `"c"` is already the most recent since its insertion, so
    // `"d"` evicts `"A"`, giving `[B, A]`.
    assertEquals("C", lru.lookUpNoMove("c"));
    assertTrue(lru.putIfAbsent("d", "D"));
    assertEquals(List.of("B", "A"), disposed);
    // `remove(key, value)` removes only when the stored value matches, so `"not C"` leaves the
    // entry in place.
    lru.remove("c", "not C");
    assertTrue(lru.containsKey("c"));
    lru.remove("c", "C");
    assertEquals(1, lru.size());
    lru.clear();
    assertTrue(lru.isEmpty());
  }

  @Test
  void clockProCacheKeepsItsMaximumSizeAndEmptiesWhenAllIsRemoved() {
    List<Integer> disposed = new ArrayList<>();
    ClockProCache<Integer, Integer> cache = new ClockProCache<Integer, Integer>(10) {
      @Override
      protected void disposeValue(Integer value) {
        disposed.add(value);
      }
    };
    for (int i = 0; i < 10; i++) {
      assertTrue(cache.putIfAbsent(i, i));
    }
    // The look-up marks 0 as used, and the test expects the next insertion to evict 1 instead of
    // 0.
    assertEquals(0, cache.lookUp(0));
    assertFalse(cache.putIfAbsent(0, 0));
    cache.putIfAbsent(10, 10);
    assertEquals(List.of(1), disposed);
    assertTrue(cache.containsKey(0));
    // 29 more inserts, each evicting one entry: 1 + 29 = 30 disposals while the size stays at 10.
    for (int i = 11; i < 40; i++) {
      cache.putIfAbsent(i, i);
      assertTrue(cache.size() <= 10);
    }
    assertEquals(10, cache.size());
    assertEquals(30, disposed.size());
    assertTrue(cache.containsKey(39));
    for (int i = 0; i < 40; i++) {
      // `lookUpNoMove` finds the survivors without touching their usage state, and supplies the
      // current value that `remove(key, value)` requires.
      Integer value = cache.lookUpNoMove(i);
      if (value != null) {
        cache.remove(i, value);
      }
    }
    assertEquals(0, cache.size());
    assertTrue(cache.isEmpty());

    ClockProCacheImpl<Integer, Integer> shrinking = new ClockProCacheImpl<>(10);
    for (int i = 0; i < 5; i++) {
      shrinking.set(i, i);
    }
    // Runs in a separate thread and fails after 10 seconds if shrinking 5 entries to a size of 3
    // does not finish.
    assertTimeoutPreemptively(Duration.ofSeconds(10), () -> shrinking.set_size(3));
    assertTrue(shrinking.size() < 3);
  }

  @Test
  void anLruElementEvictedWhileItIsLookedUpStaysOut() throws Exception {
    FixedSizeLruCache<String, String> lru = new FixedSizeLruCache<>(2);
    lru.putIfAbsent("a", "A");
    lru.putIfAbsent("b", "B");
    Thread lookUp = new Thread(() -> lru.lookUp("a"));
    // Holding the list's monitor blocks the look-up thread on it. While it is blocked, `"c"` is
    // inserted and evicts `"a"`, the oldest entry.
    synchronized (lru.fLruList) {
      lookUp.start();
      // the look-up has found "a" in the map and waits for the list
      long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(10);
      // Spins until the thread is blocked or 10 seconds pass. After the deadline the test
      // continues either way.
      while (lookUp.getState() != Thread.State.BLOCKED && System.nanoTime() < deadline) {
        Thread.onSpinWait();
      }
      lru.putIfAbsent("c", "C");
    }
    lookUp.join(TimeUnit.SECONDS.toMillis(10));
    // After the look-up resumes, `"a"` must not come back: `"b"` and `"c"` remain and the size is
    // still 2.
    assertTrue(lru.containsKey("b"));
    assertTrue(lru.containsKey("c"));
    assertEquals(2, lru.size());
  }

  // K4
  @Test
  void lazilyCreatedValues() {
    // Shared by both holders below, which is why the final count is 3.
    AtomicInteger created = new AtomicInteger();
    List<String> disposed = new ArrayList<>();
    LazyCreated<String> lazy = new LazyCreated<String>() {
      @Override
      protected String create() {
        return "v" + created.incrementAndGet();
      }

      @Override
      protected void internalDispose(String value) {
        disposed.add(value);
      }
    };
    assertFalse(lazy.isInitialized());
    assertEquals("v1", lazy.get());
    assertEquals("v1", lazy.get());
    // `clear` passes the current value to `internalDispose` and resets the holder, so the next
    // `get` creates `"v2"`.
    lazy.clear();
    assertEquals(List.of("v1"), disposed);
    assertEquals("v2", lazy.get());
    assertEquals("s", LazyCreated.createStatic("s").get());
    assertTrue(DefaultLazyCreated.create(ArrayList.class).get().isEmpty());

    RecreatableWeakReference<Object> recreatable = new RecreatableWeakReference<Object>() {
      @Override
      protected Object create() {
        created.incrementAndGet();
        return new Object();
      }
    };
    // The local `first` keeps the value strongly reachable, so the weak reference cannot lose it
    // between the two gets.
    Object first = recreatable.get();
    assertSame(first, recreatable.get());
    recreatable.clear();
    assertFalse(recreatable.isInitialized());
    // 3 = `"v1"` + `"v2"` + one creation by `recreatable`, showing its second `get` did not create
    // again.
    assertEquals(3, created.get());
  }

  // K5
  @Test
  void overflowCheckedArithmetic() {
    assertEquals(5, ArithmeticUtil.addAndCheck(2, 3));
    assertThrows(ArithmeticException.class, () -> ArithmeticUtil.addAndCheck(Integer.MAX_VALUE, 1));
    assertThrows(ArithmeticException.class, () -> ArithmeticUtil.addAndCheck(Long.MIN_VALUE, -1L));
    // 32767 + 1 fits in an int but not in a short, and the short overload still throws.
    assertThrows(ArithmeticException.class, () -> ArithmeticUtil.addAndCheck((short) 32767, (short) 1));
    // -1 + -127 is exactly `Byte.MIN_VALUE`, so no overflow.
    assertEquals((byte) -128, ArithmeticUtil.addAndCheck((byte) -1, (byte) -127));
    assertEquals(-1, ArithmeticUtil.subtractAndCheck(2, 3));
    assertThrows(ArithmeticException.class, () -> ArithmeticUtil.subtractAndCheck(Integer.MIN_VALUE, 1));
    // 2_000_000_000 and -2_000_000_000 are 4_000_000_000 apart directly, but 2^32 − 4_000_000_000
    // = 294_967_296 apart across the int wrap-around. The test expects the latter.
    assertEquals(294_967_296, ArithmeticUtil.shortedDistance(2_000_000_000, -2_000_000_000));
  }

  @Test
  void subtractingMinValueOverflowsExactlyWhenTheResultIsTooLarge() {
    // x − MIN_VALUE equals x + MAX_VALUE + 1, so it overflows exactly when x ≥ 0. For 0 the result
    // is MAX_VALUE + 1 and throws; for −1 it is MAX_VALUE exactly. Each width is checked the same
    // way.
    assertThrows(ArithmeticException.class, () -> ArithmeticUtil.subtractAndCheck(0, Integer.MIN_VALUE));
    assertEquals(Integer.MAX_VALUE, ArithmeticUtil.subtractAndCheck(-1, Integer.MIN_VALUE));
    assertThrows(ArithmeticException.class, () -> ArithmeticUtil.subtractAndCheck(0L, Long.MIN_VALUE));
    assertEquals(Long.MAX_VALUE, ArithmeticUtil.subtractAndCheck(-1L, Long.MIN_VALUE));
    assertThrows(ArithmeticException.class, () -> ArithmeticUtil.subtractAndCheck((short) 0, Short.MIN_VALUE));
    assertEquals(Short.MAX_VALUE, ArithmeticUtil.subtractAndCheck((short) -1, Short.MIN_VALUE));
    assertThrows(ArithmeticException.class, () -> ArithmeticUtil.subtractAndCheck((byte) 0, Byte.MIN_VALUE));
    assertEquals(Byte.MAX_VALUE, ArithmeticUtil.subtractAndCheck((byte) -1, Byte.MIN_VALUE));
  }
}
