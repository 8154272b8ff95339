package ch.dalbenex.util.collection.tree;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Iterates the nodes of a tree in order, from the smallest key to the largest, and hands out what
 * {@link #extractElement(ITreeNode)} takes of each.
 */
public abstract class TreeIterator<E, N extends ITreeNode<?, N>> implements Iterator<E> {

	private final Deque<N> fPath = new ArrayDeque<N>();

	public TreeIterator(final N aRoot) {
		pushLeftPath(aRoot);
	}

	private void pushLeftPath(final N aSubTree) {
		N node = aSubTree;
		while (!node.isLeaf()) {
			fPath.push(node);
			node = node.getLeft();
		}
	}

	protected abstract E extractElement(N aNode);

	@Override
	public boolean hasNext() {
		return !fPath.isEmpty();
	}

	@Override
	public E next() {
		if (fPath.isEmpty()) {
			throw new NoSuchElementException();
		}
		final N node = fPath.pop();
		pushLeftPath(node.getRight());
		return extractElement(node);
	}
}
