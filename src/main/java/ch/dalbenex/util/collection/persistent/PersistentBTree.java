package ch.dalbenex.util.collection.persistent;

import ch.dalbenex.util.Assert;
import ch.dalbenex.util.Revision;
import ch.dalbenex.util.collection.CollectionUtil;
import ch.dalbenex.util.collection.tree.BTree.INode;
import ch.dalbenex.util.collection.tree.BTreeAlgorithm;
import ch.dalbenex.util.collection.tree.BTreeAlgorithm.IBTreeAccessor;
import ch.dalbenex.util.collection.tree.BTreeAlgorithm.INodeLocation;
import ch.dalbenex.util.collection.tree.BTreeAlgorithm.Position;
import ch.dalbenex.util.convert.ConvertingList;
import ch.dalbenex.util.convert.IConverter;

import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.CheckForNull;
import javax.annotation.Nullable;

import net.jcip.annotations.Immutable;

/**
 * Persistent BTree implementation.
 * <p>
 * The current implementation uses the revisions to maintain old revisions of a
 * manipulated BTree.
 * <p>
 * Every time a update to the tree is applied, a new Revision is generated. The
 * method {@link PersistentBTreeNodeAccessor#setRoot(NodeHandle)}
 * is called to provide the tree with a new Handle to its root node.
 *<p>The current implementation is not synchronized, external synchronization is required. 
 */
public class PersistentBTree<T> {
	private final BTreeAlgorithm<T, NodeHandle<T>> fAlgorithm;
	private final PersistentBTreeNodeAccessor<T> fAccessor;

	/**
	 * BTree accessor to access the nodes of the tree.
	 */
	public static class PersistentBTreeNodeAccessor<T> implements IBTreeAccessor<T, NodeHandle<T>> {
		private final int fMaxRevisions;
		private final Comparator<T> fComparator;
		/**
		 * fCurrentRevision is the last committed revision. fLastModification equals it while the
		 * running operation has changed nothing, and is the pending revision otherwise.
		 */
		private Revision fCurrentRevision;
		private Revision fLastModification;
		@CheckForNull
		private IRevisionNode<T> fRoot;
		/**
		 * Maps nodes to their handles for the running operation only.
		 */
		private Map<IRevisionNode<T>, NodeHandle<T>> fHandleMap;

		/**
		 * Creates a new accessor instance with the given number of revisions.
		 * Revisions beyond that are removed.
		 * 
		 * @param maxRevisions
		 *            The number of revisions.
		 * @param comparator
		 *            The comparator to order the keys.
		 */
		public PersistentBTreeNodeAccessor(final int maxRevisions, final Comparator<T> comparator) {
			this.fMaxRevisions = maxRevisions;
			this.fComparator = comparator;
			fCurrentRevision = new Revision();
			fLastModification = this.fCurrentRevision;
			fHandleMap = new HashMap<IRevisionNode<T>, NodeHandle<T>>();
		}

		@Override
		public NodeHandle<T> getRoot() {
			// An empty tree has no root node, so no handle is created.
			if (fRoot == null) {
				return null;
			}
			return createHandle(fRoot);
		}

		@Override
		public void setRoot(final NodeHandle<T> root) {
			// Null empties the tree. Otherwise only the node is stored, because handles are
			// dropped after each operation.
			if (root == null) {
				fRoot = null;
			} else {
				fRoot = root.getNode();
			}
		}

		@Override
		public NodeHandle<T> createInitialRootNode(final T key) {
			return createHandle(new SingleRevisionNode<T>(key));
		}

		@Override
		public NodeHandle<T> createInnerNode(final List<T> keys, final List<NodeHandle<T>> children) {
			return createHandle(
					new SingleRevisionNode<T>((T[]) keys.toArray(), CollectionUtil.asArray(unwrap(children), IRevisionNode.class)));
		}

		private static <T> List<IRevisionNode<T>> unwrap(final List<NodeHandle<T>> children) {
			return new ConvertingList<NodeHandle<T>, IRevisionNode<T>>(children,
					new IConverter<NodeHandle<T>, IRevisionNode<T>>() {
						@Override
						@Nullable
						public IRevisionNode<T> convert(final NodeHandle<T> from) {
							return from.getNode();
						}
					});
		}

		@Override
		public NodeHandle<T> createNode(final List<T> keys, final List<NodeHandle<T>> children) {
			return createHandle(new SingleRevisionNode<T>((T[]) keys.toArray(), CollectionUtil.asArray(unwrap(children), IRevisionNode.class)));
		}

		/**
		 * Reads go through the pending revision, so during an operation the algorithm sees its own
		 * changes. Before the first change this is the current revision.
		 */
		private SingleRevisionNode<T> resolve(final NodeHandle<T> node) {
			return node.getNode().resolve(fLastModification);
		}

		@Override
		public int getChildCount(final NodeHandle<T> parent) {
			return resolve(parent).getChildCount();
		}

		@Override
		public List<NodeHandle<T>> getChildren(final NodeHandle<T> parent) {
			return wrap(resolve(parent).getChildrenList());
		}

		private List<NodeHandle<T>> wrap(final List<IRevisionNode<T>> children) {
			return new ConvertingList<IRevisionNode<T>, NodeHandle<T>>(children,
					new IConverter<IRevisionNode<T>, NodeHandle<T>>() {
						@Override
						@Nullable
						public NodeHandle<T> convert(final IRevisionNode<T> from) {
							return createHandle(from);
						}
					});
		}

		@Override
		public NodeHandle<T> getChild(final NodeHandle<T> parent, final int index) {
			return createHandle(resolve(parent).getChild(index));
		}

		private void updateParentNode(final INodeLocation<NodeHandle<T>> nodeLocation, final SingleRevisionNode<T> newNode) {
			// The first change after finished() opens one new pending revision, and later changes
			// in the same operation reuse it, so a whole insert or remove becomes a single
			// revision.
			if (fLastModification == fCurrentRevision) {
				fLastModification = fCurrentRevision.next();
			}
			INodeLocation<NodeHandle<T>> childLocation = nodeLocation;
			INodeLocation<NodeHandle<T>> parentLocation = childLocation.getParentLocation();
			SingleRevisionNode<T> newChild = newNode;
			// Walks from the changed node up to the root. Each parent either keeps the new child
			// version itself (null result, so no ancestor changes and the walk stops) or is
			// copied, and the copy moves up as the next changed child.
			while (parentLocation != null) {
				final NodeHandle<T> oldParentNode = parentLocation.getNode();
				final SingleRevisionNode<T> newParentNode = oldParentNode.getNode()
						.applyNewChildRevision(new ApplyRevisionContext<T>(fCurrentRevision, fLastModification, fMaxRevisions),
								childLocation.getIndex(), newChild);
				if (newParentNode == null) {
					return;
				}
				// Moves the parent's handle to the copy so later steps of the same operation see
				// it.
				oldParentNode.update(newParentNode);
				childLocation = parentLocation;
				parentLocation = childLocation.getParentLocation();
				newChild = newParentNode;
			}
			// Reached only when every ancestor was copied. childLocation now denotes the root and
			// newChild is its new version. A null result means the root stored that version in
			// place.
			final IRevisionNode<T> newRoot = fRoot.applyNewRevision(
					new ApplyRevisionContext<T>(fCurrentRevision, fLastModification, fMaxRevisions), newChild);
			if (newRoot != null) {
				fRoot = newRoot;
			}
			// The root handle must end on fRoot, which may be a multi-revision node, so resolve()
			// can pick the version for the revision being read.
			childLocation.getNode().update(fRoot);
		}

		@Override
		public void insertChild(final INodeLocation<NodeHandle<T>> parentLocation, final NodeHandle<T> parent, final int index,
				final NodeHandle<T> child) {
			final SingleRevisionNode<T> newParent = resolve(parent).insertChild(index, child.getNode());
			// The handle is moved before the ancestors are walked, so every holder of this handle
			// already sees the new node.
			parent.update(newParent);
			updateParentNode(parentLocation, newParent);
		}

		@Override
		public NodeHandle<T> replaceChild(final INodeLocation<NodeHandle<T>> parentLocation, final NodeHandle<T> parent,
				final int index, final NodeHandle<T> child) {
			final SingleRevisionNode<T> resolved = resolve(parent);
			final IRevisionNode<T> oldChild = resolved.getChild(index);
			final SingleRevisionNode<T> newParent = resolved.replaceChild(index, child.getNode());
			parent.update(newParent);
			updateParentNode(parentLocation, newParent);
			return createHandle(oldChild);
		}

		@Override
		public NodeHandle<T> removeChild(final INodeLocation<NodeHandle<T>> parentLocation, final NodeHandle<T> parent,
				final int index) {
			final SingleRevisionNode<T> resolved = resolve(parent);
			final IRevisionNode<T> oldChild = resolved.getChild(index);
			final SingleRevisionNode<T> newParent = resolved.removeChild(index);
			parent.update(newParent);
			updateParentNode(parentLocation, newParent);
			return createHandle(oldChild);
		}

		@Override
		public boolean isLeaf(final NodeHandle<T> node) {
			return resolve(node).isLeaf();
		}

		@Override
		public NodeHandle<T> createLeafNode(final List<T> keys) {
			return createHandle(new SingleRevisionNode<T>((T[]) keys.toArray()));
		}

		final NodeHandle<T> createHandle(final IRevisionNode<T> node) {
			// Within one operation the same node always yields the same handle, so update() on it
			// is visible to every holder. The map is cleared in finished().
			return NodeHandle.create(fHandleMap, node);
		}

		@Override
		public List<T> getKeys(final NodeHandle<T> node) {
			return resolve(node).getDataList();
		}

		@Override
		public int searchKeyPosition(final NodeHandle<T> node, final T key) {
			// Keys must be sorted by fComparator. An absent key yields -(insertion point) - 1; for
			// example, keys [10, 20] and key 15 give -2.
			return Collections.binarySearch(getKeys(node), key, fComparator);
		}

		@Override
		public int getKeyCount(final NodeHandle<T> node) {
			return resolve(node).getDataCount();
		}

		@Override
		public T getKey(final NodeHandle<T> node, final int index) {
			return resolve(node).getData(index);
		}

		@Override
		public void insertKey(final INodeLocation<NodeHandle<T>> nodeLocation, final NodeHandle<T> node, final int index,
				final T key) {
			final SingleRevisionNode<T> newNode = resolve(node).insertData(index, key);
			node.update(newNode);
			updateParentNode(nodeLocation, newNode);
		}

		@Override
		public T replaceKey(final INodeLocation<NodeHandle<T>> nodeLocation, final NodeHandle<T> node, final int index,
				final T key) {
			final SingleRevisionNode<T> resolved = resolve(node);
			final T oldKey = resolved.getData(index);
			final SingleRevisionNode<T> newNode = resolved.replaceData(index, key);
			node.update(newNode);
			updateParentNode(nodeLocation, newNode);
			return oldKey;
		}

		@Override
		public T removeKey(final INodeLocation<NodeHandle<T>> nodeLocation, final NodeHandle<T> node, final int index) {
			final SingleRevisionNode<T> resolved = resolve(node);
			final T removedKey = resolved.getData(index);
			final SingleRevisionNode<T> newNode = resolved.removeData(index);
			node.update(newNode);
			updateParentNode(nodeLocation, newNode);
			return removedKey;
		}

		/**
		 * Called to release data structure used to maintain mappings of nodes
		 * to handles.
		 */
		public void finished() {
			// Commits the pending revision. If nothing changed, both fields are already equal and
			// the revision stays. Clearing the map drops all handles, which must not be used after
			// the operation.
			fCurrentRevision = fLastModification;
			fHandleMap.clear();
		}

		/**
		 * @return The current revision of the BTree.
		 */
		public Revision getCurrentRevision() {
			return fCurrentRevision;
		}

		/**
		 * Used to get a BNode adapter for the tree. This is used for tests that
		 * the necessary tree invariants are always fulfilled.
		 * 
		 * @return The BNode adapter of the root node or <code>null</code> if the
		 *         tree is empty.
		 */
		@CheckForNull
		public INode<T> getRootBNodeAdapter() {
			if (fRoot == null) {
				return null;
			}
			// Reads the committed revision, so changes pending in an unfinished operation are not
			// shown.
			return getRootBNodeAdapter(fRoot, fCurrentRevision);
		}

		/**
		 * Every child is adapted against the same revision, so the whole view shows one consistent
		 * tree.
		 */
		static <T> INode<T> getRootBNodeAdapter(final IRevisionNode<T> node, final Revision currentRevision) {
			final SingleRevisionNode<T> resolved = node.resolve(currentRevision);
			return new INode() {
				@Override
				public List getKeys() {
					return resolved.getDataList();
				}

				@Override
				public List getChildren() {
					return new ConvertingList<IRevisionNode<T>, INode<T>>(resolved.getChildrenList(),
							new IConverter<IRevisionNode<T>, INode<T>>() {
								@Override
								@Nullable
								public INode<T> convert(final IRevisionNode<T> from) {
									return getRootBNodeAdapter(from, currentRevision);
								}
							});
				}

				@Override
				public boolean isLeaf() {
					return resolved.isLeaf();
				}
			};
		}
	}

	/**
	 * Handle to maintain a references to a BTree node.
	 * <p>
	 * This is necessary to maintain the revision history, as the most recent
	 * node instance has to be resolved.
	 * 
	 * @param <T>
	 *            the type of the BTree.
	 */
	public static class NodeHandle<T> {
		private final Map<IRevisionNode<T>, NodeHandle<T>> fMap;
		private IRevisionNode<T> fNode;

		/**
		 * Creates a new handle for the given node.
		 * 
		 * @param node
		 *            The node and may not be <code>null</code>.
		 */
		public NodeHandle(final Map<IRevisionNode<T>, NodeHandle<T>> map, final IRevisionNode<T> node) {
			super();
			Assert.assertNotNull(node);
			this.fMap = map;
			this.fNode = node;
		}

		/**
		 * Updates the node. This method sets the new node and also update the
		 * map of the owning structure to use the new key.
		 * 
		 * @param newNode
		 *            The newNode and may not be <code>null</code>.
		 */
		public void update(final IRevisionNode<T> newNode) {
			Assert.assertNotNull(newNode);
			// The old key must be removed before fNode changes. Otherwise the removal would look
			// up the new node and leave the stale entry mapped to this handle.
			fMap.remove(fNode);
			this.fNode = newNode;
			fMap.put(fNode, this);
		}

		/**
		 * Returns the node for the handle
		 * 
		 * @return the node
		 */
		public IRevisionNode<T> getNode() {
			return fNode;
		}

		/**
		 * Creates handle or used an exiting one in the owning structure.
		 * 
		 * @param <T>
		 *            The type of data stored in the tree
		 * @param map
		 *            The map used to maintain the handles and may not be
		 *            <code>null</code>.
		 * @param node
		 *            The node to create a handle for and may not be
		 *            <code>null</code>.
		 * @return The previous or newly created handle and never
		 *         <code>null</code>.
		 */
		public static <T> NodeHandle<T> create(final Map<IRevisionNode<T>, NodeHandle<T>> map, final IRevisionNode<T> node) {
			NodeHandle<T> nodeHandle = map.get(node);
			if (nodeHandle == null) {
				nodeHandle = new NodeHandle<T>(map, node);
				map.put(node, nodeHandle);
			}
			return nodeHandle;
		}
	}

	/**
	 * The context of a revision update to a node.
	 */
	public static class ApplyRevisionContext<T> {
		private final Revision fCurrentRevision;
		private final Revision fLastModification;
		private final int fMaxRevisions;

		/**
		 * @param currentRevision
		 *            The current revision of the tree.
		 * @param lastModification
		 *            The last modification of the tree.
		 * @param maxRevisions
		 *            The maximum number of revisions kept for each node.
		 */
		public ApplyRevisionContext(final Revision currentRevision, final Revision lastModification, final int maxRevisions) {
			fCurrentRevision = currentRevision;
			fLastModification = lastModification;
			fMaxRevisions = maxRevisions;
		}

		/**
		 * @return the currentRevision from this instance.
		 */
		public Revision getCurrentRevision() {
			return fCurrentRevision;
		}

		/**
		 * @return the lastModification from this instance.
		 */
		public Revision getLastModification() {
			return fLastModification;
		}

		/**
		 * @return the maximum number of revisions per node
		 */
		public int getMaxNumberOfRevisions() {
			return fMaxRevisions;
		}
	}

	/**
	 * Creates a new BTree.
	 * 
	 * @param order
	 *            The order of the BTree.
	 * @param comparator
	 *            The comparator used to order the elements.
	 */
	public PersistentBTree(final int order, final Comparator<T> comparator) {
		// Keeps two revisions per node: the committed one and the pending one.
		this(order, new PersistentBTreeNodeAccessor<T>(2, comparator));
	}

	/**
	 * Creates a new persistent BTree with the given order and node accessor
	 * 
	 * @param order
	 *            The order of the BTree
	 * @param accessor
	 *            The accessor for the BTree nodes.
	 */
	public PersistentBTree(final int order, final PersistentBTreeNodeAccessor<T> accessor) {
		this(new BTreeAlgorithm<T, NodeHandle<T>>(accessor, order), accessor);
	}

	private PersistentBTree(final BTreeAlgorithm<T, NodeHandle<T>> algorithm, final PersistentBTreeNodeAccessor<T> accessor) {
		this.fAlgorithm = algorithm;
		this.fAccessor = accessor;
	}

	/**
	 * Finds a position for the given data.
	 * 
	 * @param data
	 *            The data to find a position for and may not be
	 *            <code>null</code>.
	 * @return The position for the given data
	 */
	@CheckForNull
	public Position<NodeHandle<T>> findPosition(final T data) {
		try {
			return fAlgorithm.findPosition(data);
		} finally {
			// Runs even when the algorithm throws, so changes applied so far become the current
			// revision.
			fAccessor.finished();
		}
	}

	/**
	 * Adds the data the tree.
	 * 
	 * @param data
	 *            The data to add to the tree and may not be <code>null</code>.
	 * @return <code>true</code> if the data was added.
	 */
	public boolean add(final T data) {
		try {
			return fAlgorithm.insert(data);
		} finally {
			fAccessor.finished();
		}
	}

	/**
	 * Removes the data from the tree.
	 * 
	 * @param data
	 *            The data to remove from the tree and may not be <code>null</code>.
	 * @return <code>true</code> if the data was removed.
	 */
	public boolean remove(final T data) {
		try {
			return fAlgorithm.remove(data);
		} finally {
			fAccessor.finished();
		}
	}

	/**
	 * A BTree Node with support for different revisions.
	 * 
	 * @param <T>
	 *            The type of data stored in a node
	 */
	public static interface IRevisionNode<T> {
		/**
		 * Resolves the revision of the node that is contained in the given
		 * revision.
		 * 
		 * @param revision
		 *            The revision and may not be <code>null</code>.
		 * @return The node for the given revision and never null.
		 */
		SingleRevisionNode<T> resolve(final Revision revision);

		/**
		 * Applies a update to the child node of this node. If this node had to
		 * be cloned to be modified according to the revision rules, the cloned
		 * node is returned a result. In case of no modifications
		 * <code>null</code> is returned as result.
		 * 
		 * @param context
		 *            The context for the modification.
		 * @param childIndex
		 *            The position of the modified node.
		 * @param child
		 *            The modified node.
		 * @return If modifications are applied a new node instance is returned
		 *         otherwise null is returned.
		 */
		@CheckForNull
		SingleRevisionNode<T> applyNewChildRevision(ApplyRevisionContext<T> context, int childIndex, SingleRevisionNode<T> child);

		/**
		 * Apply a modification to the node. If this node had to be the cloned,
		 * the cloned node is returned. For instance if the number of revisions
		 * maintained in the node is greater than the maximum number of revisions
		 * kept.
		 * 
		 * @param context
		 *            The modification context
		 * @param modifiedNode
		 *            The modified node
		 * @return The node instance with all modification applied or null if no
		 *         cloning or modification was necessary
		 */
		@CheckForNull
		IRevisionNode<T> applyNewRevision(ApplyRevisionContext<T> context, SingleRevisionNode<T> modifiedNode);
	}

	/**
	 * Nodes with multiple versions for different revisions.
	 * <p>
	 * New revisions are appended in place as long as the maximum number of
	 * revisions given by the {@link ApplyRevisionContext} is not reached.
	 * 
	 * @param <T>
	 */
	public static class MultiRevisionNode<T> implements IRevisionNode<T> {
		private Revision[] fRevisions;
		private SingleRevisionNode<T>[] fSingleRevisionNodes;

		/**
		 * Creates a node with the given revisions and values.
		 * 
		 * @param revisions
		 * @param nodes
		 */
		public MultiRevisionNode(final Revision[] revisions, final SingleRevisionNode<T>[] nodes) {
			// The arrays are stored as given and later written in place by applyNewRevision, so
			// callers must not keep using them.
			this.fRevisions = revisions;
			this.fSingleRevisionNodes = nodes;
		}

		@Override
		@CheckForNull
		public SingleRevisionNode<T> applyNewRevision(final ApplyRevisionContext<T> info, final SingleRevisionNode<T> node) {
			// Identity check: the newest slot already belongs to the pending revision, so a
			// further change in the same operation overwrites that slot instead of adding one.
			if (CollectionUtil.lastOrNull(fRevisions) == info.getLastModification()) {
				fSingleRevisionNodes[fRevisions.length - 1] = node;
				return null;
			}
			// Example with maxRevisions 2: a node holding [r0, r1] gets no slot for r2. The plain
			// node is returned and replaces this one, so the r0 and r1 versions are no longer
			// reachable through it.
			if (fRevisions.length < info.getMaxNumberOfRevisions()) {
				fRevisions = CollectionUtil.appendArrayElement(fRevisions, info.getLastModification());
				fSingleRevisionNodes = CollectionUtil.appendArrayElement(fSingleRevisionNodes, node);
				return null;
			} else {
				return node;
			}
		}

		@Override
		@CheckForNull
		public SingleRevisionNode<T> applyNewChildRevision(final ApplyRevisionContext<T> info, final int index,
				final SingleRevisionNode<T> node) {
			// Works on the pending version, so changes from earlier steps of the same operation
			// are kept.
			final SingleRevisionNode<T> oldRevision = resolve(info.getLastModification());
			final SingleRevisionNode<T> newRevision = oldRevision.applyNewChildRevision(info, index, node);
			if (newRevision == null) {
				return null;
			} else {
				return applyNewRevision(info, newRevision);
			}
		}

		@Override
		public SingleRevisionNode<T> resolve(final Revision revision) {
			// Needs Revision to be Comparable and fRevisions to be non-empty and ascending.
			// Appending keeps that order only if each new last modification sorts after the
			// earlier ones.
			int index = Arrays.binarySearch(fRevisions, revision);
			if (index < 0) {
				index = -index - 1;
				// A revision past the newest one clamps to the newest. For example, [r0, r1]
				// resolved with r5 gives insertion point 2, which is reduced to 1.
				if (index == fRevisions.length) {
					index--;
				}
			}
			return fSingleRevisionNodes[index];
		}
	}

	/**
	 * A node holding a single revision of its data and children.
	 * <p>
	 * Instances of this class are always immutable; modifications return new
	 * instances.
	 * 
	 * @param <T>
	 *            The type of stored data.
	 */
	@Immutable
	public static class SingleRevisionNode<T> implements IRevisionNode<T> {
		private static final IRevisionNode<?>[] EMPTY_CHILDREN = new IRevisionNode[0];
		private final T[] fData;
		private final IRevisionNode<T>[] fChildren;

		/**
		 * Creates a node to be used for a leaf node. Only the data elements are
		 * set.
		 * 
		 * @param data
		 *            The data elements for the node
		 */
		@SafeVarargs
		public SingleRevisionNode(final T... data) {
			this(data, SingleRevisionNode.<T> emptyChildren());
		}

		/**
		 * Create a node with the given data and child elements.
		 * 
		 * @param data
		 *            The data element contained by this instance.
		 * @param children
		 *            The children of this instance.
		 */
		public SingleRevisionNode(final T[] data, final IRevisionNode<T>[] children) {
			this.fData = data;
			this.fChildren = children;
		}

		@SuppressWarnings("unchecked")
		private static <T> IRevisionNode<T>[] emptyChildren() {
			// Save since EMPTY_CHILDREN does not have any element,
			// therfore any assignment is save.
			return (IRevisionNode<T>[]) EMPTY_CHILDREN;
		}

		/**
		 * Returns the number of children
		 * 
		 * @return the number of children
		 */
		public int getChildCount() {
			return fChildren.length;
		}

		/**
		 * Returns the child at the given index.
		 * 
		 * @param index
		 *            The index of the child node.
		 * @return The child at the index of never <code>null</code>.
		 */
		public IRevisionNode<T> getChild(final int index) {
			return fChildren[index];
		}

		/**
		 * Returns all children as a List.
		 * 
		 * @return the children as a List with any <code>null</code> element in
		 *         the Array.
		 */
		public List<IRevisionNode<T>> getChildrenList() {
			return Arrays.asList(fChildren);
		}

		/**
		 * Returns if the node is a leaf node or not.
		 * 
		 * @return <code>true</code> if the node is a leaf node.
		 */
		public boolean isLeaf() {
			// A node without children is a leaf, whatever number of keys it holds.
			if (getChildCount() == 0) {
				return true;
			}
			return false;
		}

		/**
		 * Returns the number of data entries in the node.
		 * 
		 * @return the number of data entries
		 */
		public int getDataCount() {
			return fData.length;
		}

		/**
		 * Returns all data elements as a List.
		 * 
		 * @return the data elements
		 */
		public List<T> getDataList() {
			return Arrays.asList(fData);
		}

		/**
		 * Returns the data element at the given index
		 * 
		 * @param index
		 *            The index of the data element.
		 * @return The data element at the index.
		 */
		public T getData(final int index) {
			return fData[index];
		}

		/**
		 * Insert a new child node
		 * 
		 * @param index
		 *            The child index
		 * @param newChild
		 *            The new child
		 * @return The new node instance
		 */
		public SingleRevisionNode<T> insertChild(final int index, final IRevisionNode<T> newChild) {
			return updateChildren(CollectionUtil.insertArrayElement(this.fChildren, index, newChild));
		}

		/**
		 * Removes the child at the given index.
		 * 
		 * @param index
		 *            The child index
		 * @return The new node instance
		 */
		public SingleRevisionNode<T> removeChild(final int index) {
			return updateChildren(CollectionUtil.removeArrayElement(this.fChildren, index));
		}

		/**
		 * Replaces the child at the given index.
		 * 
		 * @param index
		 *            The index of the child
		 * @param child
		 *            The new child
		 * @return The new node instance
		 */
		public SingleRevisionNode<T> replaceChild(final int index, final IRevisionNode<T> child) {
			return updateChildren(CollectionUtil.replaceArrayElementOnCopy(this.fChildren, index, child));
		}

		/**
		 * The new node shares fData with this one. Nodes are treated as immutable, so neither
		 * array may be written after construction.
		 */
		private SingleRevisionNode<T> updateChildren(final IRevisionNode<T>[] children) {
			return new SingleRevisionNode<T>(fData, children);
		}

		/**
		 * Inserts the data at the given index and returns a new instance
		 * holding the new data.
		 * 
		 * @param index
		 *            The index to insert the data at.
		 * @param data
		 *            The data to insert and may not be <code>null</code>.
		 * @return Returns a new instance of this class.
		 */
		public SingleRevisionNode<T> insertData(final int index, final T data) {
			return updateData(CollectionUtil.insertArrayElement(this.fData, index, data));
		}

		/**
		 * Replace the given data object at the given index.
		 * 
		 * @param index
		 *            The index to replace and may not be outside of the array.
		 * @param data
		 *            The new data instance, this instance may be equal to the
		 *            old instance.
		 * @return A new instance with the data at the index replaced.
		 */
		public SingleRevisionNode<T> replaceData(final int index, final T data) {
			return updateData(CollectionUtil.replaceArrayElementOnCopy(this.fData, index, data));
		}

		/**
		 * Removes the data at the given location
		 * 
		 * @param index
		 *            The index to remove the data and may be not outside of the
		 *            array.
		 * @return A new instance of this class.
		 */
		public SingleRevisionNode<T> removeData(final int index) {
			return updateData(CollectionUtil.removeArrayElement(this.fData, index));
		}

		/**
		 * The new node shares fChildren with this one, so the children array must never be
		 * written.
		 */
		private SingleRevisionNode<T> updateData(final T[] data) {
			return new SingleRevisionNode<T>(data, fChildren);
		}

		@Override
		public SingleRevisionNode<T> resolve(final Revision revision) {
			return this;
		}

		@Override
		@CheckForNull
		public SingleRevisionNode<T> applyNewChildRevision(final ApplyRevisionContext<T> context, final int index,
				final SingleRevisionNode<T> child) {
			final IRevisionNode<T> oldChild = fChildren[index];
			final IRevisionNode<T> newChild = oldChild.applyNewRevision(context, child);
			// A null result means the child kept the new version itself, so this node needs no
			// copy.
			if (newChild == null) {
				return null;
			} else {
				// The copy points to the new child, while this unchanged node still points to the
				// old one for readers of earlier revisions.
				return updateChildren(CollectionUtil.replaceArrayElementOnCopy(fChildren, index, child));
			}
		}

		@Override
		@CheckForNull
		public MultiRevisionNode<T> applyNewRevision(final ApplyRevisionContext<T> context, final SingleRevisionNode<T> child) {
			// Turns a plain node into a two-slot history: this committed version under the current
			// revision, and the changed one under the pending revision. Never returns null.
			return new MultiRevisionNode<T>(new Revision[] { context.getCurrentRevision(), context.getLastModification() },
					new SingleRevisionNode[] { this, child });
		}
	}
}
