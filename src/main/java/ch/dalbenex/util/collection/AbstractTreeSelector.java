/*
 * Walks from each initial node through getNextNodes depth first, adding each node before its next
 * nodes. Any node for which isCycle returns true is skipped, along with everything beyond it.
 */
package ch.dalbenex.util.collection;

abstract public class AbstractTreeSelector<T>{
	
	public void treeSelect(Iterable<T> initialNodes, boolean includeInitialNodes) {		
		for (T initialNode : initialNodes) {
			if (isCycle(initialNode)) {
				continue;
			}
			if (includeInitialNodes) {
				add(initialNode);
			}
			addNextNodes(initialNode);			
		}
	}
	
	private void addNextNodes(T node) {
		Iterable<T> nextNodes = getNextNodes(node);
		for (T nextNode : nextNodes) {
			if (isCycle(nextNode)) {
				continue;
			}
			add(nextNode);			
			addNextNodes(nextNode);
		}
	}
	
	
	protected abstract Iterable<T> getNextNodes(T node);
	protected abstract boolean isCycle(T node);
	protected abstract void add(T node);
}
