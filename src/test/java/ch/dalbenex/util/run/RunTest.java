/*
 * Tests the concurrency helpers: bounded worker executors with and without per-thread contexts, a
 * message-loop runnable that runs posted runnables on its thread, delayed and merged updates,
 * joinable completion objects, and a thread that repeats a work cycle. Tests that need worker
 * threads create a cached thread pool and shut it down in finally. Every wait goes through
 * latches, joins or deadlines bounded by TIMEOUT seconds, so a broken helper fails the test
 * instead of hanging it. Several tests force a particular interleaving, such as a task queued
 * while another blocks or a worker finding an empty queue, by blocking on latches or spinning.
 */
package ch.dalbenex.util.run;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;

class RunTest {

  /**
   * In seconds; the bound for every await, join and get in this class.
   */
  private static final long TIMEOUT = 10;

  // X1
  @Test
  void workerPoolsRunEveryTaskWithBoundedConcurrency() throws Exception {
    ExecutorService threads = Executors.newCachedThreadPool();
    try {
      // At most 2 tasks may run at a time, on threads taken from the cached pool.
      MultiThreadedExecutor executor = new MultiThreadedExecutor(threads, 2);
      AtomicInteger running = new AtomicInteger();
      AtomicInteger maxRunning = new AtomicInteger();
      List<Future<Integer>> results = new ArrayList<>();
      for (int i = 0; i < 20; i++) {
        int value = i;
        results.add(executor.submit(() -> {
          // Tracks the peak number of tasks running at once: incrementAndGet gives the count
          // including this task, and accumulateAndGet keeps the larger of it and the earlier peak.
          maxRunning.accumulateAndGet(running.incrementAndGet(), Math::max);
          // Yielding widens the window in which another task could overlap this one, so a breach
          // of the limit is more likely to show.
          Thread.yield();
          running.decrementAndGet();
          return value;
        }));
      }
      for (int i = 0; i < 20; i++) {
        // Each future yields the index it was submitted with, so every result is matched to its
        // own task whatever the completion order.
        assertEquals(i, results.get(i).get(TIMEOUT, TimeUnit.SECONDS));
      }
      // The peak may be below 2 if tasks never overlapped; only the limit is checked.
      assertTrue(maxRunning.get() <= 2);

      List<String> contexts = Collections.synchronizedList(new ArrayList<>());
      ContextawareMultiThreadedExecutor<String> contextaware = new ContextawareMultiThreadedExecutor<>(threads, 1,
          new ContextawareMultiThreadedExecutor.IThreadContextFactory<String>() {
            @Override public String createContext() { return "context"; }
            @Override public void disposeContext(String context) { contexts.add("disposed " + context); }
          });
      CountDownLatch done = new CountDownLatch(1);
      // The first task throws; the second must still run on the single worker and receive the
      // created context.
      contextaware.execute(context -> { throw new IllegalStateException("fails"); });
      contextaware.execute(context -> {
        contexts.add(context);
        done.countDown();
      });
      assertTrue(done.await(TIMEOUT, TimeUnit.SECONDS));
      // The list may also hold the factory's dispose entries, so only membership is checked.
      assertTrue(contexts.contains("context"));
    } finally {
      threads.shutdownNow();
    }
  }

  @Test
  void aTaskQueuedWhileAnotherRunsGetsItsOwnWorker() throws Exception {
    ExecutorService threads = Executors.newCachedThreadPool();
    CountDownLatch release = new CountDownLatch(1);
    try {
      // Both executor kinds, each limited to 2 workers, run the same scenario on the shared pool.
      for (ExecutorService executor : List.of(new MultiThreadedExecutor(threads, 2), new ContextawareMultiThreadedExecutor<>(threads, 2,
          new ContextawareMultiThreadedExecutor.IThreadContextFactory<String>() {
            @Override public String createContext() { return "context"; }
            @Override public void disposeContext(String context) { }
          }))) {
        CountDownLatch longTaskStarted = new CountDownLatch(1);
        executor.execute(() -> {
          longTaskStarted.countDown();
          try {
            release.await(TIMEOUT, TimeUnit.SECONDS);
          } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
          }
        });
        // Once the long task is blocked inside a worker, the next task must go to another worker;
        // queued behind the long task, its await would time out.
        assertTrue(longTaskStarted.await(TIMEOUT, TimeUnit.SECONDS));
        CountDownLatch second = new CountDownLatch(1);
        executor.execute(second::countDown);
        assertTrue(second.await(TIMEOUT, TimeUnit.SECONDS));
      }
    } finally {
      // Releases the blocked tasks before shutdown, so no pool thread is left waiting on the
      // latch.
      release.countDown();
      threads.shutdownNow();
    }
  }

  @Test
  void aContextThatFailsToBeCreatedFreesItsWorker() throws Exception {
    ExecutorService threads = Executors.newCachedThreadPool();
    try {
      AtomicInteger created = new AtomicInteger();
      ContextawareMultiThreadedExecutor<String> executor = new ContextawareMultiThreadedExecutor<>(threads, 1,
          new ContextawareMultiThreadedExecutor.IThreadContextFactory<String>() {
            @Override
            public String createContext() {
              // getAndIncrement returns 0 only on the first call, so only the first context
              // creation fails.
              if (created.getAndIncrement() == 0) {
                throw new IllegalStateException("expected in this test");
              }
              return "context";
            }

            @Override public void disposeContext(String context) { }
          });
      // A count of 2 means the task submitted while context creation failed must still run later,
      // not be dropped.
      CountDownLatch ran = new CountDownLatch(2);
      executor.execute(context -> ran.countDown());
      long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(TIMEOUT);
      // Waits until the failed worker has given up its slot; with a limit of 1, a slot still held
      // would block every further task.
      while (executor.getActiveWorkers() != 0 && System.nanoTime() < deadline) {
        Thread.onSpinWait();
      }
      executor.execute(context -> ran.countDown());
      assertTrue(ran.await(TIMEOUT, TimeUnit.SECONDS));
    } finally {
      threads.shutdownNow();
    }
  }

  @Test
  void aWorkerThatFindsTheQueueEmptyLosesNoTask() throws Exception {
    ExecutorService threads = Executors.newCachedThreadPool();
    try {
      MultiThreadedExecutor executor = new MultiThreadedExecutor(threads, 1);
      AtomicInteger ran = new AtomicInteger();
      // 20,000 rounds make it likely that in some round the next task arrives just as the worker
      // has found the queue empty.
      for (int i = 0; i < 20_000; i++) {
        executor.execute(ran::incrementAndGet);
        // spin, so that the next task comes while the worker looks at the empty queue
        long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(TIMEOUT);
        while (ran.get() == i && System.nanoTime() < deadline) {
          Thread.onSpinWait();
        }
        // A task lost in that window leaves the count at i, and the message names the round.
        assertEquals(i + 1, ran.get(), "task " + i + " never ran");
      }
    } finally {
      threads.shutdownNow();
    }
  }

  @Test
  void aFailingTaskDoesNotStopLaterTasks() throws Exception {
    ExecutorService threads = Executors.newCachedThreadPool();
    try {
      MultiThreadedExecutor executor = new MultiThreadedExecutor(threads, 1);
      // The failure must not take the only worker slot with it; the next task must still run.
      executor.execute(() -> { throw new IllegalStateException("expected in this test"); });
      CountDownLatch ran = new CountDownLatch(1);
      executor.execute(ran::countDown);
      assertTrue(ran.await(TIMEOUT, TimeUnit.SECONDS));
    } finally {
      threads.shutdownNow();
    }
  }

  // X2
  @Test
  void messageLoopThreadRunsRunnablesInOrder() throws Exception {
    RunnableMessageQueueRunnable loop = new RunnableMessageQueueRunnable();
    Thread dispatcher = new Thread(loop, "dispatcher");
    dispatcher.start();
    try {
      CountDownLatch started = new CountDownLatch(1);
      // Waits until the loop has run a first runnable, so it is known to be processing.
      loop.asyncExec(started::countDown);
      assertTrue(started.await(TIMEOUT, TimeUnit.SECONDS));
      List<String> order = Collections.synchronizedList(new ArrayList<>());
      // Five async runnables and then a sync one must run in submission order, and syncExec
      // returns only after its runnable ran, so the list is complete when checked.
      OrderedRunnableList ordered = new OrderedRunnableList(loop);
      for (int i = 0; i < 5; i++) {
        String name = "r" + i;
        ordered.asyncExec(() -> order.add(name));
      }
      ordered.syncExec(() -> order.add("sync"));
      assertEquals(List.of("r0", "r1", "r2", "r3", "r4", "sync"), order);
      List<Thread> syncThread = new ArrayList<>();
      // syncExec runs its runnable on the dispatcher thread, not on the caller's.
      loop.syncExec(() -> syncThread.add(Thread.currentThread()));
      assertSame(dispatcher, syncThread.get(0));
    } finally {
      loop.stop();
      dispatcher.join(TimeUnit.SECONDS.toMillis(TIMEOUT));
    }
    assertFalse(dispatcher.isAlive());
    CountDownLatch afterStop = new CountDownLatch(1);
    // After stop and the end of the dispatcher, syncExec must neither hang nor skip the runnable;
    // the latch at zero shows it still ran.
    assertTimeoutPreemptively(Duration.ofSeconds(TIMEOUT), () -> loop.syncExec(afterStop::countDown));
    assertEquals(0, afterStop.getCount());

    // a failing runnable does not take the rest of its batch with it
    List<String> ran = new ArrayList<>();
    // This loop is never given a thread, so the batch runs only because syncExecNow runs it before
    // returning.
    OrderedRunnableList batch = new OrderedRunnableList(new RunnableMessageQueueRunnable());
    batch.asyncExec(() -> { throw new IllegalStateException("expected in this test"); });
    batch.asyncExec(() -> ran.add("after the failing one"));
    batch.syncExecNow();
    assertEquals(List.of("after the failing one"), ran);
  }

  // X3
  @Test
  void delayedUpdatesAreMergedIntoOneRunAndCanBeCancelled() throws Exception {
    RunnableMessageQueueRunnable loop = new RunnableMessageQueueRunnable();
    Thread dispatcher = new Thread(loop, "dispatcher");
    dispatcher.start();
    // Updates requested within a delay of 300 are gathered and run together on the loop.
    DelayedRunnableExecutor updater = new DelayedRunnableExecutor(loop, 300);
    try {
      List<String> events = Collections.synchronizedList(new ArrayList<>());
      // A one-element holder, so the listener counts down whichever latch the current phase has
      // put in.
      CountDownLatch[] ended = { new CountDownLatch(1) };
      updater.addUpdateListener(new IDelayedUpdater.IUpdateListener() {
        @Override public void beginUpdate() { events.add("begin"); }
        @Override public void endUpdate() { events.add("end"); ended[0].countDown(); }
      });
      Runnable a = () -> events.add("a");
      Runnable b = () -> events.add("b");
      // Three requests within the delay merge into one run: queuing a again moves it behind b, so
      // the run is b then a, each once, between begin and end.
      updater.delayUpdate(a);
      updater.delayUpdate(b);
      updater.delayUpdate(a);
      assertTrue(ended[0].await(TIMEOUT, TimeUnit.SECONDS));
      assertEquals(List.of("begin", "b", "a", "end"), events);

      events.clear();
      ended[0] = new CountDownLatch(1);
      updater.delayUpdate(a);
      // cancelUpdates drops the pending a; only b, requested afterwards, runs.
      updater.cancelUpdates();
      updater.delayUpdate(b);
      assertTrue(ended[0].await(TIMEOUT, TimeUnit.SECONDS));
      assertEquals(List.of("begin", "b", "end"), events);

      events.clear();
      ended[0] = new CountDownLatch(1);
      updater.delayUpdate(a);
      // updateNow triggers the pending a, still wrapped in begin and end.
      updater.updateNow();
      assertTrue(ended[0].await(TIMEOUT, TimeUnit.SECONDS));
      assertEquals(List.of("begin", "a", "end"), events);
    } finally {
      updater.dispose();
      loop.stop();
      dispatcher.join(TimeUnit.SECONDS.toMillis(TIMEOUT));
    }

    // ImmediateUpdater runs the update inside delayUpdate itself, so the events are complete when
    // the call returns, with no loop or thread.
    ImmediateUpdater immediate = new ImmediateUpdater();
    List<String> events = new ArrayList<>();
    immediate.addUpdateListener(new IDelayedUpdater.IUpdateListener() {
      @Override public void beginUpdate() { events.add("begin"); }
      @Override public void endUpdate() { events.add("end"); }
    });
    immediate.delayUpdate(() -> events.add("run"));
    assertEquals(List.of("begin", "run", "end"), events);
  }

  @Test
  void anUpdateThreadDisposedWhileItRunsEnds() throws Exception {
    CountDownLatch running = new CountDownLatch(1);
    CountDownLatch release = new CountDownLatch(1);
    // The factory receives a cancel status and returns the runnable to run; this one blocks until
    // released.
    UpdateThread thread = new UpdateThread("update", cancelStatus -> () -> {
      running.countDown();
      try {
        release.await(TIMEOUT, TimeUnit.SECONDS);
      } catch (InterruptedException e) {
        Thread.currentThread().interrupt();
      }
    });
    // A daemon thread cannot keep the JVM alive if it fails to end.
    thread.setDaemon(true);
    thread.schedule(0);
    assertTrue(running.await(TIMEOUT, TimeUnit.SECONDS));
    // Disposed while its runnable is still blocked; once released, the thread must finish the run
    // and exit rather than wait for more work.
    thread.dispose();
    release.countDown();
    thread.join(TimeUnit.SECONDS.toMillis(TIMEOUT));
    assertFalse(thread.isAlive());
  }

  // X4
  @Test
  void waitingForCompletion() throws Exception {
    JoinableLatch succeeded = new JoinableLatch();
    JoinableLatch canceled = new JoinableLatch();
    succeeded.succeeded();
    canceled.canceled();
    // A succeeded latch joins true; a canceled one joins false, also with a time-out.
    assertTrue(succeeded.join());
    assertFalse(canceled.join(1, TimeUnit.SECONDS));
    // A compound joins true only when every part succeeded, so a single canceled part makes it
    // false.
    assertTrue(new CompoundJoinable(succeeded, IJoinable.FINISHED).join(1, TimeUnit.SECONDS));
    assertFalse(new CompoundJoinable(succeeded, canceled).join());
    // A latch that is never completed gives up after 10 ms and returns false.
    assertFalse(new JoinableLatch().join(10, TimeUnit.MILLISECONDS));

    JoinableProxy proxy = new JoinableProxy();
    JoinableLatch later = new JoinableLatch();
    // The proxy may be joined before its target is set; join must wait for the target and report
    // its success.
    Thread setter = new Thread(() -> {
      proxy.set(later);
      later.succeeded();
    });
    setter.start();
    assertTrue(proxy.join(TIMEOUT, TimeUnit.SECONDS));
    setter.join(TimeUnit.SECONDS.toMillis(TIMEOUT));

    AsyncResult<String> result = new AsyncResult<>();
    // get with a time-out throws TimeoutException while no result is set; after setResult, get
    // returns the value.
    assertThrows(TimeoutException.class, () -> result.get(10, TimeUnit.MILLISECONDS));
    result.setResult("done");
    assertEquals("done", result.get());
  }

  @Test
  void joiningAProxyThatIsNeverSetTimesOut() {
    JoinableProxy proxy = new JoinableProxy();
    // A proxy that never gets a target must give up after 50 ms with false;
    // assertTimeoutPreemptively fails the test if join blocks beyond TIMEOUT.
    assertFalse(assertTimeoutPreemptively(Duration.ofSeconds(TIMEOUT), () -> proxy.join(50, TimeUnit.MILLISECONDS)));
    // no time left: the compound hands on 0, which the proxy must not take for "no time-out"
    assertFalse(assertTimeoutPreemptively(Duration.ofSeconds(TIMEOUT), () -> new CompoundJoinable(proxy).join(0, TimeUnit.MILLISECONDS)));
  }

  // X5
  @Test
  void workCycleThreadRunsUntilTheCycleSaysStop() throws Exception {
    AtomicInteger cycles = new AtomicInteger();
    CountDownLatch stopped = new CountDownLatch(1);
    List<Thread> threads = new ArrayList<>();
    List<String> events = Collections.synchronizedList(new ArrayList<>());
    // Runs on a new thread named cycles that calls init once and then run for as long as it
    // returns true.
    ThreadExecutorFactory.INSTANCE.execute("cycles", new IWorkcycleRunnable() {
      @Override
      public void init() {
        events.add("init");
      }

      @Override
      public boolean run() {
        events.add("cycle");
        threads.add(Thread.currentThread());
        // True for the first two cycles and false on the third, so run is called exactly three
        // times.
        if (cycles.incrementAndGet() < 3) {
          return true;
        }
        stopped.countDown();
        return false;
      }
    });
    assertTrue(stopped.await(TIMEOUT, TimeUnit.SECONDS));
    assertEquals(List.of("init", "cycle", "cycle", "cycle"), events);
    // The name given to execute becomes the thread's name, and the cycles do not run on the test
    // thread.
    assertEquals("cycles", threads.get(0).getName());
    assertNotSame(Thread.currentThread(), threads.get(0));
  }
}
