package ch.dalbenex.util.collection;

import ch.dalbenex.util.cache.Cache;

import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Set;

import net.jcip.annotations.NotThreadSafe;

/**
 * Class to calculate the derivation circle and process in order (topological sort by depth first search).
 */
@NotThreadSafe
public abstract class AbstractTopologySorter2<T> {

	/**
	 * Visiting schedules the parents and then the node's own ExitNode, so a node enters fResult
	 * only after all its parents have.
	 */
	public class VisitNode implements IState {
		
		private final T fNode;

		public VisitNode(T node) {
			fNode = node;
		}

		@Override
		public Iterable<IState> next() {
			// ignore if node was already visited
			if (fResult.contains(fNode)) {
				return Collections.emptySet();
			}			
			// Analyses if node will be derived as a cycle (i.e. in repeat states cycle: a=b, b=c, c=a)
			if (!fDecycle.add(fNode)) { 
				// fDecycle holds nodes entered but not yet exited, which is the current DFS path.
				// Meeting one again closes a cycle, and the node is not expanded again, so the
				// search still ends.
				fCycle = true;
				return Collections.emptySet();
			}
			LinkedList<IState> states = new LinkedList<>();
			for (T parent : getParentsCached(fNode)) {
				if (parent.equals(fNode)) continue;				
				// visit parent of fNode		
				states.addFirst(new VisitNode(parent));				
			}
			// after all parents was treat, we exit the node			
			states.addFirst(new ExitNode(fNode));
			// The list comes out as [Exit, pN, ..., p1]. The caller pushes each entry to the
			// front, so p1 is visited first and Exit runs last.
			return states;
		}
	}
	
	public class ExitNode implements IState {
		
		private final T fNode;		

		public ExitNode(T node) {
			fNode = node;
		}

		@Override
		public Iterable<IState> next() {
			// exit node -> node has finished DFS
			fDecycle.remove(fNode);
			// Result Store will guarantee fResult yields a dependency sorted order
			fResult.add(fNode);
			return Collections.emptySet();
		}
	}

	public interface IState {
		Iterable<IState> next(); 
	}

	private final OrderedSet<T> fResult = new OrderedSet<>();
	/**
	 * Set for exit state indication (also termination condition)
	 */
	private final Set<T> fDecycle = new HashSet<>();
	// If cycle is detected we add all elements without sorting
	private boolean fCycle = false;
	private final Cache<T, Iterable<T>> fParentCache 
		= new Cache<T, Iterable<T>>() { 
			@Override
			protected Iterable<T> uncachedGet(T child) {
		    	return getParents(child);
		    }
		};	

	// ************************  Methods  ***********************************************************************		
	
	private Iterable<T> getParentsCached(T child) {
		return fParentCache.get(child);
	}

	protected abstract Iterable<T> getParents(T child);
	protected abstract void addNode(T node);
	protected abstract void addAllNodes(OrderedSet<T> nodes);

	public void collectAndSort(T root) {
		LinkedList<IState> depthFirstSearch = new LinkedList<>();
		depthFirstSearch.add(new VisitNode(root));
		while (!depthFirstSearch.isEmpty()) {
			IState current = depthFirstSearch.removeFirst();
			Iterator<IState> itNextState = current.next().iterator();
			while (itNextState.hasNext()) {
				depthFirstSearch.addFirst(itNextState.next());
			}
		}
		if (!fCycle) {	            
		    for (T node : fResult) {
				addNode(node);
			}
		} else {
		    // If cycle is detected we add all elements without sorting
			addAllNodes(fResult);
		}
	}
	
	// returns true if cycle is detected
	public boolean hasCycle() {
		// Stays true once set. No field is reset, so later calls also hand over nodes collected by
		// earlier calls.
		return fCycle;
	}

	public void collectAndSortAll(Iterable<T> roots) {
		LinkedList<IState> depthFirstSearch = new LinkedList<>();
		for (T root : roots) {
			// Roots are appended, so they are searched in the given order. A root already placed
			// through an earlier root is skipped.
			depthFirstSearch.add(new VisitNode(root));
		}
		while (!depthFirstSearch.isEmpty()) {
			IState current = depthFirstSearch.removeFirst();
			Iterator<IState> itNextState = current.next().iterator();
			while (itNextState.hasNext()) {
				depthFirstSearch.addFirst(itNextState.next());
			}
		}
		if (!fCycle) {	            
		    for (T node : fResult) {
				addNode(node);
			}
		} else {
		    // If cycle is detected we add all elements without sorting
			addAllNodes(fResult);
		}
	}

}
