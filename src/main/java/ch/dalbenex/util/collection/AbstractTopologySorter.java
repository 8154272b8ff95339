/*
 * Orders nodes so each comes after its parents. process records, for each node, the nodes that
 * depend on it and its count of parents; sort then emits nodes whose count is zero and lowers the
 * counts of their dependents. Nodes caught in a cycle never reach zero and are passed together to
 * addAllNodes.
 */
package ch.dalbenex.util.collection;

import ch.dalbenex.util.Assert;

import java.util.LinkedList;
import java.util.NoSuchElementException;
import java.util.Set;

abstract public class AbstractTopologySorter<T> {

	protected class Entry {
		LinkedList<T> fList = new LinkedList<T>();
		int fParentCount;
	}
	
	private final IMap<T, Entry> fDependencies = new HashMap<>();
	private final LinkedList<T> fFreeNodes = new LinkedList<T>();

	protected abstract Iterable<T> getParents(T child);
	protected abstract void addNode(T node);
	protected abstract void addAllNodes(Set<T> nodes);
	
	public void sort(Iterable<T> roots) {
		for (T root : roots) {
			process(root);
		}
		try {
			while (!fDependencies.isEmpty()) {
				T node = fFreeNodes.removeFirst();
				Entry entry = fDependencies.remove(node);
				Assert.assertNotNull(entry);
				addNode(node);
				for (T dependee : entry.fList) {
					if (--get(dependee).fParentCount == 0) {
						fFreeNodes.addLast(dependee);
					}
				}
			}
		} catch (NoSuchElementException e) {
			// Reached when the free nodes run out while entries remain. For example, if a has
			// parent b and b has parent a, both keep a count of 1 and neither is ever freed.
			addAllNodes(fDependencies.keySet());
		}
	}
	
	private void process(T node) {
		if (fDependencies.containsKey(node)) return;
		Entry entry = new Entry();
		// The node is registered before its parents are visited, so a cycle leading back to it
		// stops at the containsKey check.
		fDependencies.put(node, entry);		
		int parentCount = processParents(node);
		if (parentCount == 0) {
			fFreeNodes.addLast(node);
		}
		entry.fParentCount = parentCount;
	}
	
	private int processParents(T node) {
		int parentCount = 0;
		for (T parent : getParents(node)) {
			if (parent.equals(node)) continue;
			parentCount++;
			process(parent);
			get(parent).fList.addLast(node);
		}
		return parentCount;
	}

	private Entry get(T parent) {
		Entry result = fDependencies.get(parent);
		Assert.assertNotNull(result);
		return result;
	}
	
}
