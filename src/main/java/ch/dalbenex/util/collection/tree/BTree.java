/*
 * B-tree set of keys whose search, insertion and removal all run in BTreeAlgorithm; this class
 * only builds that algorithm and forwards calls to it. The algorithm reaches nodes through
 * BTreeNodeStrategy, which keeps the root and maps each key and child operation onto the lists
 * inside a Node. Keys in each node stay sorted by the comparator, which the binary search in
 * searchKeyPosition depends on.
 */
package ch.dalbenex.util.collection.tree;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javax.annotation.CheckForNull;

public class BTree<T> {

	/**
	 * Holds all tree state through its accessor and is set once, in the constructor.
	 */
	private BTreeAlgorithm<T, Node<T>> fAlgorithm;

	/**
	 * Accessor callbacks for BTreeAlgorithm that edit Node lists in place, so a change made
	 * through a key or child list is seen by everything holding that node.
	 */
	public static class BTreeNodeStrategy<T> implements BTreeAlgorithm.IBTreeAccessor<T, Node<T>> {

		private final Comparator<T> fComparator;

		/**
		 * Null until the algorithm first stores a root through setRoot.
		 */
		@CheckForNull
		private Node<T> fRoot = null;

		public BTreeNodeStrategy(final Comparator<T> aComparator) {
			fComparator = aComparator;
		}

		/**
		 * @see ch.dalbenex.util.collection.tree.BTreeAlgorithm.IBTreeAccessor#getRoot()
		 */
		@Override
		public Node<T> getRoot() {
			return fRoot;
		}

		/**
		 * @see ch.dalbenex.util.collection.tree.BTreeAlgorithm.IBTreeAccessor#setRoot(java.lang.Object)
		 */
		@Override
		public void setRoot(final Node<T> aNewRoot) {
			fRoot = aNewRoot;
		}

		/**
		 * @see
		 *      ch.dalbenex.util.collection.tree.BTreeAlgorithm.IBTreeAccessor#createInitialRootNode(java.lang.Object)
		 */
		@Override
		public Node<T> createInitialRootNode(final T aKey) {
			// The key is copied into an ArrayList because Collections.singletonList is fixed-size,
			// and later insertKey calls add to this list.
			return createLeafNode(new ArrayList<>(Collections.singletonList(aKey)));
		}

		@Override
		public Node<T> createInnerNode(final List<T> aKeys, final List<Node<T>> aChildren) {
			return new Node<>(aKeys, aChildren);
		}

		/**
		 * @see ch.dalbenex.util.collection.tree.BTreeAlgorithm.IBTreeAccessor#createNode(java.util.List,
		 *      java.util.List)
		 */
		@Override
		public Node<T> createNode(final List<T> aEntries, final List<Node<T>> aSubTrees) {
			return new Node<>(aEntries, aSubTrees);
		}

		/**
		 * @see ch.dalbenex.util.collection.tree.BTreeAlgorithm.IBTreeAccessor#getChildCount(java.lang.Object)
		 */
		@Override
		public int getChildCount(final Node<T> aNode) {
			// A leaf reports 0 here because its child list is empty.
			return aNode.getChildren().size();
		}

		/**
		 * @see ch.dalbenex.util.collection.tree.BTreeAlgorithm.IBTreeAccessor#getChildren(java.lang.Object)
		 */
		@Override
		public List<Node<T>> getChildren(final Node<T> aNode) {
			return aNode.getChildren();
		}

		/**
		 * @see ch.dalbenex.util.collection.tree.BTreeAlgorithm.IBTreeAccessor#getChild(java.lang.Object, int)
		 */
		@Override
		public Node<T> getChild(final Node<T> aNode, final int aIndex) {
			return aNode.getChildren().get(aIndex);
		}

		/**
		 * @see ch.dalbenex.util.collection.tree.BTreeAlgorithm.IBTreeAccessor#insertChild(ch.dalbenex.util.collection.tree.BTreeAlgorithm.INodeLocation,
		 *      java.lang.Object, int, java.lang.Object)
		 */
		@Override
		public void insertChild(final BTreeAlgorithm.INodeLocation<Node<T>> aInsertLocation, final Node<T> aTreeNode,
				final int aIndex, final Node<T> aNodeToAdd) {
			// Shifts the children from aIndex on one place right. The list must allow additions,
			// which the empty list given to leaves does not.
			aTreeNode.getChildren().add(aIndex, aNodeToAdd);
		}

		/**
		 * @see ch.dalbenex.util.collection.tree.BTreeAlgorithm.IBTreeAccessor#replaceChild(ch.dalbenex.util.collection.tree.BTreeAlgorithm.INodeLocation,
		 *      java.lang.Object, int, java.lang.Object)
		 */
		@Override
		public Node<T> replaceChild(final BTreeAlgorithm.INodeLocation<Node<T>> aInsertLocation, final Node<T> aTreeNode,
				final int aIndex, final Node<T> aNewNode) {
			// Returns the child that was replaced, as List.set does.
			return aTreeNode.getChildren().set(aIndex, aNewNode);
		}

		/**
		 * @see ch.dalbenex.util.collection.tree.BTreeAlgorithm.IBTreeAccessor#removeChild(ch.dalbenex.util.collection.tree.BTreeAlgorithm.INodeLocation,
		 *      java.lang.Object, int)
		 */
		@Override
		public Node<T> removeChild(final BTreeAlgorithm.INodeLocation<Node<T>> aInsertLocation, final Node<T> aTreeNode,
				final int aIndex) {
			return aTreeNode.getChildren().remove(aIndex);
		}

		/**
		 * @see ch.dalbenex.util.collection.tree.BTreeAlgorithm.IBTreeAccessor#isLeaf(java.lang.Object)
		 */
		@Override
		public boolean isLeaf(final Node<T> aNode) {
			return aNode.isLeaf();
		}

		/**
		 * @see ch.dalbenex.util.collection.tree.BTreeAlgorithm.IBTreeAccessor#createLeafNode(java.util.List)
		 */
		@Override
		public Node<T> createLeafNode(final List<T> aEntries) {
			return new Node<>(aEntries);
		}

		/**
		 * @see ch.dalbenex.util.collection.tree.BTreeAlgorithm.IBTreeAccessor#getKeys(java.lang.Object)
		 */
		@Override
		public List<T> getKeys(final Node<T> aNode) {
			return aNode.getKeys();
		}

		/**
		 * @see ch.dalbenex.util.collection.tree.BTreeAlgorithm.IBTreeAccessor#searchKeyPosition(java.lang.Object,
		 *      java.lang.Object)
		 */
		@Override
		public int searchKeyPosition(final Node<T> aNode, final T aKey) {
			// Returns the key's index when present, otherwise -(insertion point) - 1. For keys
			// [10, 20, 30], searching 25 gives -3, which points between 20 and 30.
			return Collections.binarySearch(aNode.getKeys(), aKey, fComparator);
		}

		/**
		 * @see ch.dalbenex.util.collection.tree.BTreeAlgorithm.IBTreeAccessor#getKeyCount(java.lang.Object)
		 */
		@Override
		public int getKeyCount(final Node<T> aNode) {
			return aNode.getKeys().size();
		}

		/**
		 * @see ch.dalbenex.util.collection.tree.BTreeAlgorithm.IBTreeAccessor#getKey(java.lang.Object, int)
		 */
		@Override
		public T getKey(final Node<T> aNode, final int aIndex) {
			return aNode.getKeys().get(aIndex);
		}

		/**
		 * @see ch.dalbenex.util.collection.tree.BTreeAlgorithm.IBTreeAccessor#insertKey(ch.dalbenex.util.collection.tree.BTreeAlgorithm.INodeLocation,
		 *      java.lang.Object, int, java.lang.Object)
		 */
		@Override
		public void insertKey(final BTreeAlgorithm.INodeLocation<Node<T>> aInsertLocation, final Node<T> aTreeNode,
				final int aIndex, final T aKey) {
			// Later keys shift right; the caller must pick an index that keeps the list sorted,
			// such as one derived from searchKeyPosition.
			aTreeNode.getKeys().add(aIndex, aKey);
		}

		/**
		 * @see ch.dalbenex.util.collection.tree.BTreeAlgorithm.IBTreeAccessor#replaceKey(ch.dalbenex.util.collection.tree.BTreeAlgorithm.INodeLocation,
		 *      java.lang.Object, int, java.lang.Object)
		 */
		@Override
		public T replaceKey(final BTreeAlgorithm.INodeLocation<Node<T>> aInsertLocation, final Node<T> aTreeNode,
				final int aIndex, final T aNewKey) {
			// Returns the key that was overwritten.
			return aTreeNode.getKeys().set(aIndex, aNewKey);
		}

		/**
		 * @see ch.dalbenex.util.collection.tree.BTreeAlgorithm.IBTreeAccessor#removeKey(ch.dalbenex.util.collection.tree.BTreeAlgorithm.INodeLocation,
		 *      java.lang.Object, int)
		 */
		@Override
		public T removeKey(final BTreeAlgorithm.INodeLocation<Node<T>> aInsertLocation, final Node<T> aTreeNode,
				final int aIndex) {
			// Returns the removed key; later keys shift one place left.
			return aTreeNode.getKeys().remove(aIndex);
		}

	}

	/**
	 * Read view of a node: its sorted keys and its children, where an empty child list means a
	 * leaf.
	 */
	public interface INode<T> {

		List<T> getKeys();

		List<? extends INode<T>> getChildren();

		boolean isLeaf();

	}

	public static class Node<T> implements INode<T> {

		/**
		 * This is the very list passed in, so key edits made through the strategy change it
		 * directly.
		 */
		private final List<T> fKeys;

		/**
		 * An empty list marks a leaf, and isLeaf depends on that.
		 */
		private final List<Node<T>> fChildren;

		public Node() {
			this(new ArrayList<T>());
		}

		public Node(final List<T> aData) {
			fKeys = aData;
			// Leaves share the immutable empty list, so no child can be added to this node; an
			// inner node is built with its own child list instead.
			fChildren = Collections.emptyList();
		}

		public Node(final List<T> aKeys, final List<Node<T>> aChildren) {
			fKeys = aKeys;
			fChildren = aChildren;
		}

		@Override
		public boolean isLeaf() {
			return fChildren.isEmpty();
		}

		/**
		 * @see ch.dalbenex.util.collection.tree.BTree.INode#getChildren()
		 */
		@Override
		public List<Node<T>> getChildren() {
			return fChildren;
		}

		/**
		 * @see ch.dalbenex.util.collection.tree.BTree.INode#getKeys()
		 */
		@Override
		public List<T> getKeys() {
			return fKeys;
		}

	}

	/**
	 * The comparator feeds a new strategy, which builds the algorithm together with the order.
	 */
	public BTree(final int aOrder, final Comparator<T> aComparator) {
		this(aOrder, new BTreeNodeStrategy<T>(aComparator));
	}

	public BTree(final int aOrder, final BTreeNodeStrategy<T> aTreeStrategy) {
		this(new BTreeAlgorithm<T, Node<T>>(aTreeStrategy, aOrder));
	}

	public BTree(final BTreeAlgorithm<T, Node<T>> aAlgorithm) {
		fAlgorithm = aAlgorithm;
	}

	@CheckForNull
	public BTreeAlgorithm.Position<Node<T>> findPosition(final T aKey) {
		return fAlgorithm.findPosition(aKey);
	}

	public boolean add(final T aKey) {
		return fAlgorithm.insert(aKey);
	}

	public boolean remove(final T aKey) {
		return fAlgorithm.remove(aKey);
	}

}
