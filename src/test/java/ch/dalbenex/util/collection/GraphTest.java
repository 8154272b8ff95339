/*
 * Tests the graph helpers in this package against two small string graphs: PARENTS, where a is the
 * root and d is reached through b and c, and CYCLE, whose two nodes need each other. Each helper
 * is subclassed inline, with its parent lookup reading one of the maps and its output callbacks
 * collecting into lists. The tests then check the order the helpers report nodes in, and how
 * cyclic nodes are handed back.
 */
package ch.dalbenex.util.collection;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

class GraphTest {

  /** d needs b and c, which both need a. */
  private static final Map<String, List<String>> PARENTS = Map.of("a", List.of(), "b", List.of("a"), "c", List.of("a", "c"), "d", List.of("b", "c"));

  /**
   * x and y are each other's only parent, so neither can be placed before the other and a sorter
   * must report both as cyclic.
   */
  private static final Map<String, List<String>> CYCLE = Map.of("x", List.of("y"), "y", List.of("x"));

  /**
   * A node with no map entry gets an empty parent list, so it is treated as a root rather than
   * causing an error.
   */
  private static Iterable<String> parents(Map<String, List<String>> graph, String node) {
    return graph.getOrDefault(node, Collections.emptyList());
  }

  /**
   * Only the ends are pinned: b and c both depend on a alone, so either order between them is a
   * valid result.
   */
  private static void assertDependencyOrder(List<String> sorted) {
    assertEquals(4, sorted.size());
    assertEquals("a", sorted.get(0));
    assertEquals("d", sorted.get(3));
  }

  // L9
  @Test
  void topologySortersPutParentsFirst() {
    List<String> sorted = new ArrayList<>();
    List<String> unsorted = new ArrayList<>();
    AbstractTopologySorter<String> sorter = new AbstractTopologySorter<String>() {
      @Override protected Iterable<String> getParents(String child) { return parents(PARENTS, child); }
      @Override protected void addNode(String node) { sorted.add(node); }
      @Override protected void addAllNodes(Set<String> nodes) { unsorted.addAll(nodes); }
    };
    sorter.sort(Arrays.asList("d"));
    assertDependencyOrder(sorted);
    // c lists itself among its parents, yet addAllNodes receives nothing, so a self-reference does
    // not make this sorter report a cycle.
    assertTrue(unsorted.isEmpty());

    List<String> cyclic = new ArrayList<>();
    new AbstractTopologySorter<String>() {
      @Override protected Iterable<String> getParents(String child) { return parents(CYCLE, child); }
      @Override protected void addNode(String node) { cyclic.add("sorted " + node); }
      @Override protected void addAllNodes(Set<String> nodes) { cyclic.addAll(new java.util.TreeSet<>(nodes)); }
    }.sort(Arrays.asList("x"));
    // The result holds no "sorted " prefix, so neither x nor y reached addNode; both came through
    // addAllNodes, and the TreeSet copy makes their order x, y repeatable.
    assertEquals(Arrays.asList("x", "y"), cyclic);

    // A named local class keeps the collected lists as fields, so they can be read after sorting.
    class Sorter2 extends AbstractTopologySorter2<String> {
      final Map<String, List<String>> fGraph;
      final List<String> fSorted = new ArrayList<>();
      final List<String> fUnsorted = new ArrayList<>();
      Sorter2(Map<String, List<String>> graph) { fGraph = graph; }
      @Override protected Iterable<String> getParents(String child) { return parents(fGraph, child); }
      @Override protected void addNode(String node) { fSorted.add(node); }
      @Override protected void addAllNodes(OrderedSet<String> nodes) { nodes.forEach(fUnsorted::add); }
    }
    Sorter2 sorter2 = new Sorter2(PARENTS);
    sorter2.collectAndSort("d");
    assertDependencyOrder(sorter2.fSorted);
    assertFalse(sorter2.hasCycle());
    Sorter2 cyclic2 = new Sorter2(CYCLE);
    cyclic2.collectAndSortAll(Arrays.asList("x"));
    assertTrue(cyclic2.hasCycle());
    // The unsorted nodes are compared as a set because the test does not fix their order inside
    // the OrderedSet.
    assertEquals(Set.of("x", "y"), new HashSet<>(cyclic2.fUnsorted));
  }

  @Test
  void dependencyCollectorAndTreeSelectorWalkTheGraph() {
    AbstractDependencyCollector<String> collector = new AbstractDependencyCollector<String>() {
      @Override protected Iterable<String> getParents(String child) { return parents(PARENTS, child); }
    };
    // The start node is part of the result: asking for d yields all four nodes, with d last.
    List<String> dependencies = CollectionUtil.asList(collector.getDependencies("d"));
    assertDependencyOrder(dependencies);
    assertEquals(Arrays.asList("a", "b"), CollectionUtil.asList(collector.getDependencies("b")));

    List<String> selected = new ArrayList<>();
    Set<String> visited = new HashSet<>();
    new AbstractTreeSelector<String>() {
      @Override protected Iterable<String> getNextNodes(String node) { return parents(PARENTS, node); }
      @Override protected boolean isCycle(String node) { return !visited.add(node); }
      @Override protected void add(String node) { selected.add(node); }
    }.treeSelect(Arrays.asList("d"), false);
    // d itself is not selected. Its parents are walked depth first: b, then b's parent a, then c.
    // When c's parents a and c come up, both are already in visited, so isCycle rejects them and
    // nothing more is added.
    assertEquals(Arrays.asList("b", "a", "c"), selected);
  }
}
