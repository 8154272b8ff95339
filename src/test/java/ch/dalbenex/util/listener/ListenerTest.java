/*
 * Exercises the listener containers through their public behaviour: a plain listener list, a keyed
 * listener map with snapshots, switches that combine or pass on their state, and a list silenced
 * by switches. Each test builds its own objects, so no state is shared between tests. Within a
 * test the assertions depend on the order of the calls before them, such as adding before removing
 * or taking a snapshot before further adds. The switch test starts two threads and spins until
 * each reaches a given thread state, so the interleaving it checks is forced rather than left to
 * chance.
 */
package ch.dalbenex.util.listener;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ch.dalbenex.util.AssertionFailure;
import ch.dalbenex.util.collection.CollectionUtil;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

class ListenerTest {

  // N1
  @Test
  void listenerListNotifiesInOrderAndHandlesCanBeRemovedOrCompounded() {
    // Built with the flag set to true; the later printRemainingHandles check expects it to report
    // all three live handles.
    ListenerList<String> list = new ListenerList<>(true);
    IListenerHandle a = list.add("a");
    IListenerHandle b = list.add("b");
    IListenerHandle c = list.add("c");
    // Iteration follows insertion order, and getReverseIterable must give the exact reverse, c-b-a
    // for a-b-c.
    assertEquals(List.of("a", "b", "c"), CollectionUtil.asList(list));
    assertEquals(List.of("c", "b", "a"), CollectionUtil.asList(list.getReverseIterable()));
    StringWriter remaining = new StringWriter();
    list.printRemainingHandles(new PrintWriter(remaining));
    // Only the leading count is checked, so whatever detail follows the first sentence can change
    // without breaking the test.
    assertTrue(remaining.toString().startsWith("There are 3 remaining handles"));

    b.remove();
    // A handle may be removed only once; a second remove is expected to fail with AssertionFailure
    // rather than be ignored.
    assertThrows(AssertionFailure.class, b::remove);
    // The compound handle removes each handle it holds, so after a and c go the list must be
    // empty.
    new CompoundListenerHandle(a, c).remove();
    assertTrue(list.isEmpty());
    // The DUMMY handle must accept remove without throwing, although it belongs to no list.
    IListenerHandle.DUMMY.remove();
  }

  @Test
  void listenersRemovedOrAddedDuringNotification() {
    ListenerList<Runnable> list = new ListenerList<>();
    List<String> notified = new ArrayList<>();
    // An array, so the first lambda can reach handles that are assigned after it is created; all
    // three are set before any listener runs.
    IListenerHandle[] handles = new IListenerHandle[3];
    handles[0] = list.add(() -> {
      notified.add("first removes itself and the third, adds a fourth");
      handles[0].remove();
      handles[2].remove();
      list.add(() -> notified.add("fourth"));
    });
    handles[1] = list.add(() -> notified.add("second"));
    handles[2] = list.add(() -> notified.add("third"));
    // The first listener removes itself and the third and adds a fourth while this loop runs; the
    // iterator is expected to skip the removed third and not reach the new fourth, so only first
    // and second run.
    for (Runnable listener : list) {
      listener.run();
    }
    assertEquals(List.of("first removes itself and the third, adds a fourth", "second"), notified);
    notified.clear();
    // A fresh pass after the changes sees the surviving second listener and then the fourth, in
    // insertion order.
    list.forEach(Runnable::run);
    assertEquals(List.of("second", "fourth"), notified);
  }

  // N2
  @Test
  void listenerMapKeysListenersAndItsSnapshotsStayUnchanged() {
    ListenerMap<String, String> map = new ListenerMap<>();
    IListenerHandle a1 = map.add("a", "a1");
    map.add("b", "b1");
    // Taken while only a1 is under a and b1 under b; the later adds to the map must not show up in
    // it.
    ListenerMap.ListenerMapSnapshot<String, String> snapshot = map.snapshot();
    map.add("a", "a2");
    map.add("c", "c1");
    assertEquals(List.of("a1"), CollectionUtil.asList(snapshot.getListeners("a")));
    // Key c was added after the snapshot, so the snapshot yields no listeners for it.
    assertTrue(CollectionUtil.asList(snapshot.getListeners("c")).isEmpty());
    assertEquals(Set.of("a1", "b1"), new HashSet<>(CollectionUtil.asList(snapshot.getAllListeners())));
    // Only keys a and b existed at snapshot time, hence 2.
    assertEquals(2, snapshot.keyCount());

    assertEquals(List.of("a1", "a2"), CollectionUtil.asList(map.getListeners("a")));
    assertEquals(Set.of("a1", "a2", "b1", "c1"), new HashSet<>(CollectionUtil.asList(map.getAllListeners())));
    assertEquals(3, map.keyCount());
    // Removing a1 leaves a2 under key a, so the key count stays at 3; removing the same handle
    // again is expected to fail.
    a1.remove();
    assertThrows(AssertionFailure.class, a1::remove);
    assertEquals(3, map.keyCount());
    // The first lookup of the unknown key is discarded; the second checks that asking for a
    // missing key still yields nothing and leaves the map non-empty.
    map.getListeners("x");
    assertTrue(CollectionUtil.asList(map.getListeners("x")).isEmpty());
    assertFalse(map.isEmpty());
  }

  // N3
  @Test
  void switchesAndSilencedListenerLists() throws Exception {
    List<Boolean> changes = new ArrayList<>();
    Switch base = new Switch() {
      @Override
      protected void stateChanged(boolean newState) {
        changes.add(newState);
      }
    };
    // Enables are counted: two setEnabled(true) and one setEnabled(false) leave it on, and only
    // the second false turns it off, so the base sees one change each way, giving [true, false].
    CombinationSwitch combination = new CombinationSwitch(base);
    combination.setEnabled(true);
    combination.setEnabled(true);
    combination.setEnabled(false);
    assertTrue(combination.isEnabled());
    combination.setEnabled(false);
    assertFalse(combination.isEnabled());
    assertEquals(List.of(true, false), changes);

    // the base switch is slow to enable: a disable meanwhile must come after it
    CountDownLatch release = new CountDownLatch(1);
    // Enabling blocks on the latch for up to 10 seconds before the state is set; disabling goes
    // straight through.
    Switch slow = new Switch() {
      @Override
      public void setEnabled(boolean state) {
        if (state) {
          try {
            release.await(10, TimeUnit.SECONDS);
          } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
          }
        }
        super.setEnabled(state);
      }
    };
    CombinationSwitch counted = new CombinationSwitch(slow);
    Thread enabler = new Thread(() -> counted.setEnabled(true));
    enabler.start();
    // TIMED_WAITING is the state of a thread in CountDownLatch.await with a time-out, so the
    // enabler is now inside the slow enable.
    while (enabler.getState() != Thread.State.TIMED_WAITING) {
      Thread.onSpinWait();
    }
    Thread disabler = new Thread(() -> counted.setEnabled(false));
    disabler.start();
    // Waits until the disabler is blocked on a monitor or has already ended; only then is the
    // enabler released.
    while (disabler.getState() != Thread.State.BLOCKED && disabler.getState() != Thread.State.TERMINATED) {
      Thread.onSpinWait();
    }
    release.countDown();
    enabler.join(10_000);
    disabler.join(10_000);
    // With the disable ordered after the slow enable the base ends up off; had the disable run
    // first, the enable would have left it on.
    assertFalse(slow.isEnabled());

    Switch parent = new Switch();
    ChildSwitch child = new ChildSwitch(parent);
    // Enabling the child is expected to turn its parent on too.
    child.setEnabled(true);
    assertTrue(parent.isEnabled());
    Switch member = new Switch();
    GroupSwitch group = new GroupSwitch(List.<ISwitch> of(member, child));
    // Disabling the group is expected to reach each member, and through the child its parent as
    // well.
    group.setEnabled(false);
    assertFalse(member.isEnabled());
    assertFalse(parent.isEnabled());

    ControlledListenerList<String> controlled = new ControlledListenerList<>();
    controlled.add("listener");
    // Each call gives a separate switch; while either is enabled the list reports inactive and
    // appears empty to isEmpty and iteration, though the listener stays stored.
    ISwitch disabler1 = controlled.getDisabler();
    ISwitch disabler2 = controlled.getDisabler();
    disabler1.setEnabled(true);
    disabler2.setEnabled(true);
    assertFalse(controlled.isActive());
    assertTrue(controlled.isEmpty());
    assertFalse(controlled.iterator().hasNext());
    // Turning off one of the two disablers is not enough; the list becomes active again only after
    // both are off, and the listener reappears.
    disabler1.setEnabled(false);
    assertFalse(controlled.isActive());
    disabler2.setEnabled(false);
    assertEquals(List.of("listener"), CollectionUtil.asList(controlled));
  }
}
