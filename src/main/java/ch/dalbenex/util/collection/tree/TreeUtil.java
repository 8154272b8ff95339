/*
 * Static helpers for binary trees whose empty positions are leaf nodes. They find the extreme node
 * of a subtree, the in-order neighbours of an indexed node, and call revalidate along a parent
 * chain. successor and predecessor reuse getMinNode and getMaxNode when the relevant child subtree
 * is non-empty; otherwise they climb parent links.
 */
package ch.dalbenex.util.collection.tree;

import javax.annotation.CheckForNull;

public class TreeUtil {

	private TreeUtil() {
		// util class
	}

	/**
	 * Follows right children until one is a leaf, so it returns the rightmost non-leaf node of the
	 * subtree; recursion depth equals the steps taken.
	 */
	public static <N extends ITreeNode<?, N>> N getMaxNode(N subTree) {
		if (subTree.getRight().isLeaf()) {
			return subTree;
		}
		return getMaxNode(subTree.getRight());
	}

	public static <N extends ITreeNode<?, N>> N getMinNode(N subTree) {
		if (subTree.getLeft().isLeaf()) {
			return subTree;
		}
		return getMinNode(subTree.getLeft());
	}

	@CheckForNull
	public static <V> IIndexTreeNode<V> successor(IIndexTreeNode<V> treeNode) {
		if (treeNode.isLeaf()) {
			//empty tree
			return null;
		}
		
		IIndexTreeNode<V> tRight = treeNode.getRight();
		if (!tRight.isLeaf()) {
			return getMinNode(tRight);
		} else {
			IIndexTreeNode<V> parent = treeNode.getParent();
			IIndexTreeNode<V> child = treeNode;
			// Climbs while the current node is a right child; the first ancestor reached from its
			// left side is the successor, and null means treeNode was last in order.
			while (parent != null && child == parent.getRight()) {
				child = parent;
				parent = parent.getParent();
			}

			return parent;
		}
	}

	@CheckForNull
	public static <V> IIndexTreeNode<V> predecessor(IIndexTreeNode<V> treeNode) {
		if (treeNode.isLeaf()) {
			//empty tree
			return null;
		}

		IIndexTreeNode<V> tLeft = treeNode.getLeft();
		if (!tLeft.isLeaf()) {
			return getMaxNode(tLeft);
		} else {
			IIndexTreeNode<V> parent = treeNode.getParent();
			IIndexTreeNode<V> child = treeNode;

			// Mirror of successor: null here means treeNode was first in order.
			while (parent != null && child == parent.getLeft()) {
				child = parent;
				parent = parent.getParent();
			}

			return parent;
		}
	}

	public static void revalidatePathToRoot(IIndexTreeNode<?> treeNode) {
		if (treeNode.isLeaf()) {
			throw new IllegalArgumentException("Revalidate cannot be done on leaf!");
		}

		IIndexTreeNode<?> current = treeNode;
		// Order is bottom-up, from treeNode through each ancestor to the node with no parent.
		do {
			current.revalidate();
			current = current.getParent();
		} while (current != null);
	}
}
