/*
 * Counts nodes for index calculation: a subtree contributes its stored size, and each single node
 * counts one.
 */
package ch.dalbenex.util.collection.tree;

public class IndexTreeNodeIndexCalculator extends TreeNodeIndexCalculator<Object> {

	@Override
	protected int getSubTreeCount(IIndexTreeNode<? extends Object> subtree) {
		return subtree.getSubTreeSize();
	}

	@Override
	protected int getLocalCount(IIndexTreeNode< ? extends Object> node) {
		return 1;
	}

}
