package ch.dalbenex.util.collection.tree;

/**
 * Computes the index of a node in its tree from the counts of the subtrees to its left.
 */
public abstract class TreeNodeIndexCalculator<T> {

	protected abstract int getSubTreeCount(IIndexTreeNode<? extends T> aSubTree);

	protected abstract int getLocalCount(IIndexTreeNode<? extends T> aNode);

	public int getIndex(final IIndexTreeNode<? extends T> aNode) {
		int index = getSubTreeCount(aNode.getLeft());
		IIndexTreeNode<? extends T> child = aNode;
		IIndexTreeNode<? extends T> parent = aNode.getParent();
		while (parent != null) {
			if (child == parent.getRight()) {
				index += getSubTreeCount(parent.getLeft()) + getLocalCount(parent);
			}
			child = parent;
			parent = parent.getParent();
		}
		return index;
	}
}
