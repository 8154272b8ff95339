/*
 * Collects every node reachable from a root through getParents into an ordered set, with parents
 * placed ahead of the nodes that reach them and the root placed last. The result set is instance
 * state that each getDependencies call replaces.
 */
package ch.dalbenex.util.collection;

import ch.dalbenex.util.collection.persistent.IPersistentOrderedSet;
import ch.dalbenex.util.collection.persistent.PersistentCollections;

import java.util.HashSet;
import java.util.Set;

import net.jcip.annotations.NotThreadSafe;

@NotThreadSafe
abstract public class AbstractDependencyCollector<T> {
	
	private OrderedSet<T> fResultSet = new OrderedSet<T>();

	/**
	 * Implement your dependency logic
	 */
	protected abstract Iterable<T> getParents(T child);
	
	public IPersistentOrderedSet<T> getDependencies(T root) {		
		fResultSet = new OrderedSet<T>();
		Set<T> nodeSet = new HashSet<>();
		nodeSet.add(root);
		buildTree(nodeSet, root);
		fResultSet.add(root);
		return PersistentCollections.persist(fResultSet);
	}
	
	public T buildTree(Set<T> nodeSet, T rootNode) {
		for (T child : getParents(rootNode)) {
			// nodeSet holds every node already entered, so shared parents and cycles are walked
			// only once.
			if (nodeSet.contains(child)) continue;
			nodeSet.add(child);
			child = buildTree(nodeSet, child);			
			fResultSet.add(child);
		}
		return rootNode;		
	}
	
}
