package ch.dalbenex.util.collection.tree;

import ch.dalbenex.util.Assert;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.annotation.CheckForNull;

/**
 * The algorithm to manage an order-N B-Tree.
 * <p>
 * Keys are stored in inner nodes as well as in leaf nodes. Every node holds at most order - 1 keys, an inner node
 * with k keys has k + 1 children. All leaves are at the same level.
 * <p>
 * The algorithm itself holds no tree state. All the state is kept in the nodes, which are created and accessed
 * through the provided {@link IBTreeAccessor}.
 *
 * @param <K> the content type
 * @param <N> the node type
 */
public class BTreeAlgorithm<K, N> {

    public interface INodeLocation<N> {

        @CheckForNull
        INodeLocation<N> getParentLocation();

        int getIndex();

        N getNode();
    }

    public interface IInsertNodeLocation<K, N> extends INodeLocation<N> {

        void applySplitOnParent(N left, K middle, N right);
    }

    public interface IRemoveNodeLocation<K, N> extends INodeLocation<N> {

        List<N> getSiblings();

        @CheckForNull
        IRemoveNodeLocation<K, N> getLeftSiblingLocation();

        K replaceLeftSiblingMiddle(K newMiddle);

        void mergeWithLeftSibling();

        @CheckForNull
        IRemoveNodeLocation<K, N> getRightSiblingLocation();

        void mergeWithRightSibling();

        K replaceRightSiblingMiddle(K newMiddle);
    }

    public abstract class NodeLocation implements INodeLocation<N> {

        protected final N fParent;
        protected final int fIndex;

        public NodeLocation(N parent, int index) {
            fParent = parent;
            fIndex = index;
        }

        @Override
        public int getIndex() {
            return fIndex;
        }

        @Override
        public N getNode() {
            // The child is read from the parent on each call rather than cached, so it reflects
            // earlier replaceChild calls on that parent.
            return fAccessor.getChild(fParent, fIndex);
        }
    }

    public class InsertChildLocation extends NodeLocation implements IInsertNodeLocation<K, N> {

        private IInsertNodeLocation<K, N> fParentLocation;

        public InsertChildLocation(IInsertNodeLocation<K, N> parentLocation, N parent, int index) {
            super(parent, index);
            fParentLocation = parentLocation;
        }

        @Override
        @CheckForNull
        public INodeLocation<N> getParentLocation() {
            return fParentLocation;
        }

        @Override
        public void applySplitOnParent(N left, K middle, N right) {
            // if possible add the new separator as data and child of inner node
            final int maxDataSize = fOrder - 1;
            if (fAccessor.getKeyCount(fParent) < maxDataSize) {
                fAccessor.insertKey(fParentLocation, fParent, fIndex, middle);
                // Replacing first and then inserting at the same index pushes right to fIndex + 1,
                // so left is at fIndex and right at fIndex + 1. The key inserted at fIndex then
                // separates exactly these two children.
                fAccessor.replaceChild(fParentLocation, fParent, fIndex, right);
                fAccessor.insertChild(fParentLocation, fParent, fIndex, left);
                return;
            }

            // Otherwise, the parent does not have place for additional data/child so we need to split the
            // parent by dividing the data and children into two nodes and propagate the middle data up
            // and so on...
            final List<K> dataList = new ArrayList<>(fAccessor.getKeys(fParent));
            // fIndex is the index of the split child, which is also the key slot between the new
            // left and right halves.
            dataList.add(fIndex, middle);

            // Split has the middle data element removed.
            final int dataMiddleIndex = maxDataSize / 2;
            final List<K> firstData = new ArrayList<>(dataList.subList(0, dataMiddleIndex));
            // The parent was full, so dataList holds order keys. With order 5 it holds 5 keys and
            // the middle index is 2, so firstData gets indexes 0 and 1 and secondData gets 3 and
            // 4. An odd order keeps both halves equal.
            final List<K> secondData = new ArrayList<>(dataList.subList(dataMiddleIndex + 1, fOrder));

            // Extract the middle data element to be inserted in the parent later on.
            final K parentMiddle = dataList.get(dataMiddleIndex);

            final List<N> childrenList = new ArrayList<>(fAccessor.getChildren(fParent));
            // Replace the split child by the new left and right child nodes.
            childrenList.set(fIndex, right);
            // After set and add, left is at fIndex and right at fIndex + 1, the same layout as in
            // the non-full case.
            childrenList.add(fIndex, left);

            // Split children into child nodes of the next level.
            final int childrenMiddleIndex = (fOrder + 1) / 2;
            final List<N> firstChildren = new ArrayList<>(childrenList.subList(0, childrenMiddleIndex));
            final List<N> secondChildren = new ArrayList<>(childrenList.subList(childrenMiddleIndex, fOrder + 1));

            // Now the left and right child nodes are ready to be applied to the parent node of this one.
            fParentLocation.applySplitOnParent(
                    fAccessor.createInnerNode(firstData, firstChildren),
                    parentMiddle,
                    fAccessor.createInnerNode(secondData, secondChildren));
        }
    }

    public class RemoveChildLocation extends NodeLocation implements IRemoveNodeLocation<K, N> {

        private final IRemoveNodeLocation<K, N> fParentLocation;

        public RemoveChildLocation(IRemoveNodeLocation<K, N> parentLocation, N parent, int index) {
            super(parent, index);
            fParentLocation = parentLocation;
        }

        @Override
        @CheckForNull
        public INodeLocation<N> getParentLocation() {
            return fParentLocation;
        }

        @Override
        public K replaceLeftSiblingMiddle(K newMiddle) {
            // Parent key i separates children i and i + 1, so the left separator is at fIndex - 1
            // and the right one at fIndex.
            return fAccessor.replaceKey(fParentLocation, fParent, fIndex - 1, newMiddle);
        }

        @Override
        public K replaceRightSiblingMiddle(K newMiddle) {
            return fAccessor.replaceKey(fParentLocation, fParent, fIndex, newMiddle);
        }

        @Override
        public List<N> getSiblings() {
            return fAccessor.getChildren(fParent);
        }

        private int getSiblingCount() {
            return fAccessor.getChildCount(fParent);
        }

        private N getSibling(int index) {
            return fAccessor.getChild(fParent, index);
        }

        @CheckForNull
        private N getLeftSibling() {
            if (fIndex == 0) {
                return null;
            }

            return getSibling(fIndex - 1);
        }

        @Override
        public IRemoveNodeLocation<K, N> getLeftSiblingLocation() {
            // The first child has no left sibling.
            if (fIndex == 0) {
                return null;
            }

            return new RemoveChildLocation(fParentLocation, fParent, fIndex - 1);
        }

        @CheckForNull
        public N getRightSibling() {
            if (fIndex == getSiblingCount() - 1) {
                return null;
            }

            return getSibling(fIndex + 1);
        }

        @Override
        public IRemoveNodeLocation<K, N> getRightSiblingLocation() {
            // The last child has no right sibling.
            if (fIndex == getSiblingCount() - 1) {
                return null;
            }

            return new RemoveChildLocation(fParentLocation, fParent, fIndex + 1);
        }

        @Override
        public void mergeWithLeftSibling() {
            // The left sibling comes first, and the key between the two nodes is at fIndex - 1.
            mergeNodes(getLeftSibling(), getNode(), fIndex - 1);
        }

        @Override
        public void mergeWithRightSibling() {
            // This node comes first, and the key between the two nodes is at fIndex.
            mergeNodes(getNode(), getRightSibling(), fIndex);
        }

        private void mergeNodes(N left, N right, int parentKeyIndexInBetween) {
            final List<K> mergedData = mergeData(left, right, parentKeyIndexInBetween);
            final List<N> mergedChildren = mergeChildren(left, right);

            // Fill the parent level with the merged node and cleanup the parent node afterwards.
            fAccessor.removeChild(fParentLocation, fParent, parentKeyIndexInBetween);
            fAccessor.replaceChild(fParentLocation, fParent, parentKeyIndexInBetween, fAccessor.createNode(mergedData, mergedChildren));
            // The parent has lost one key and may now underflow, so rebalancing continues one
            // level up.
            cleanupNode(fParentLocation, fParent);
        }

        private List<N> mergeChildren(N left, N right) {
            Assert.assertTrue("siblings must be of the same type", fAccessor.isLeaf(left) == fAccessor.isLeaf(right));
            // All leaves are at the same level, so both siblings are leaves or neither is. Merged
            // leaves get no children.
            if (fAccessor.isLeaf(left)) {
                return Collections.emptyList();
            }

            final List<N> leftChildren = fAccessor.getChildren(left);
            final List<N> rightChildren = fAccessor.getChildren(right);
            List<N> mergedChildren = new ArrayList<>(leftChildren.size() + rightChildren.size());
            mergedChildren.addAll(leftChildren);
            mergedChildren.addAll(rightChildren);
            return mergedChildren;
        }

        private List<K> mergeData(N left, N right, int parentKeyIndexInBetween) {
            // Only a capacity hint. The separator key is not counted.
            final List<K> mergedData = new ArrayList<>(fAccessor.getKeyCount(left) + fAccessor.getKeyCount(right));
            mergedData.addAll(fAccessor.getKeys(left));
            // This takes the separator out of the parent, so mergeData must run before the
            // parent's children are changed.
            mergedData.add(fAccessor.removeKey(fParentLocation, fParent, parentKeyIndexInBetween));
            mergedData.addAll(fAccessor.getKeys(right));
            return mergedData;
        }
    }

    public static class Position<N> {

        private final N fNode;
        private final int fIndex;

        public Position(N node, int index) {
            fNode = node;
            fIndex = index;
        }

        public N getNode() {
            return fNode;
        }

        public int getIndex() {
            return fIndex;
        }
    }

    public interface IBTreeAccessor<K, N> {

        @CheckForNull
        N getRoot();

        void setRoot(@CheckForNull N root);

        N createInitialRootNode(K key);

        N createInnerNode(List<K> data, List<N> children);

        N createNode(List<K> data, List<N> children);

        int getChildCount(N node);

        List<N> getChildren(N node);

        N getChild(N node, int index);

        void insertChild(INodeLocation<N> parent, N inner, int index, N child);

        N replaceChild(INodeLocation<N> parent, N inner, int index, N child);

        N removeChild(INodeLocation<N> nodeLocation, N childNode, int index);

        boolean isLeaf(N node);

        N createLeafNode(List<K> data);

        List<K> getKeys(N node);

        int searchKeyPosition(N node, K key);

        int getKeyCount(N node);

        K getKey(N leaf, int index);

        void insertKey(INodeLocation<N> nodeLocation, N leaf, int index, K key);

        K replaceKey(INodeLocation<N> nodeLocation, N leaf, int index, K key);

        K removeKey(INodeLocation<N> nodeLocation, N leaf, int index);
    }

    private final IBTreeAccessor<K, N> fAccessor;
    private final int fOrder;

    /**
     * Creates an order-N tree.
     *
     * @param accessor to data access
     * @param order    of the tree, which must be an odd number greater than 1.
     */
    public BTreeAlgorithm(IBTreeAccessor<K, N> accessor, int order) {
        // An odd order makes a full node plus one key (order keys) split into two halves of (order
        // - 1) / 2 keys around one middle key.
        Assert.assertTrue("order must be odd and greater than 1", (order & 1) == 1 && order > 1);
        fAccessor = accessor;
        fOrder = order;
    }

    /**
     * Creates a new initial root node holding the specified key. The node is not set as root.
     *
     * @param key to be added to a newly create root node
     * @return the root node
     */
    public N createRoot(K key) {
        return fAccessor.createInitialRootNode(key);
    }

    /**
     * Find the node and position of the given key, searching from the root down to the leaves.
     *
     * @return the node and its key index where the given key is stored, or null if the key is not contained.
     */
    @CheckForNull
    public Position<N> findPosition(K key) {
        final N root = fAccessor.getRoot();
        if (root == null) {
            return null;
        }

        return findPosition(root, key);
    }

    /**
     * Find the node and position of the given key in the sub-tree of the given node.
     *
     * @return the node and its key index where the given key is stored, or null if the key is not contained.
     */
    @CheckForNull
    private Position<N> findPosition(N node, K key) {
        N current = node;
        do {
            // A non-negative result is the index of the key. A negative result encodes the
            // insertion point as -(point) - 1, which is also the index of the child to descend
            // into.
            final int position = fAccessor.searchKeyPosition(current, key);
            if (position >= 0) {
                return new Position<>(current, position);
            } else if (fAccessor.isLeaf(current)) {

                // found not position. leaf node has no child to go down.
                current = null;
            } else {

                // found not position. there is still a child to go down.
                // the position is the index where the child node is located.
                current = fAccessor.getChild(current, -position - 1);
            }
        } while (current != null);

        return null;
    }

    /**
     * Adds the key to the B-Tree. The key is inserted into a leaf; full nodes are split and their middle key is
     * propagated to the parent, creating a new root if the root itself has to be split.
     *
     * @param key to be inserted
     * @return true if the key was added, or false if it was already contained.
     */
    public boolean insert(K key) {
        final N root = fAccessor.getRoot();
        if (root == null) {
            final N initialRoot = fAccessor.createInitialRootNode(key);

            // the tree is empty, so the new node becomes the root
            fAccessor.setRoot(initialRoot);
            return true;
        } else {
            // The root has no parent, so this location turns a split of the root into a new root
            // and the tree grows by one level.
            return insert(new IInsertNodeLocation<K, N>() {

                @Override
                public void applySplitOnParent(N left, K middle, N right) {

                    // The root has been split: create a new root holding the middle key and both halves as children.
                    final N newRoot = fAccessor.createInnerNode(
                            new ArrayList<>(Collections.singletonList(middle)),
                            new ArrayList<>(Arrays.asList(left, right)));

                    fAccessor.setRoot(newRoot);
                }

                @Override
                public N getNode() {
                    return root;
                }

                @Override
                public int getIndex() {
                    // -1 marks the root, which has no index in a parent.
                    return -1;
                }

                @Override
                @CheckForNull
                public INodeLocation<N> getParentLocation() {
                    return null;
                }
            }, root, key);
        }
    }

    /**
     * Adds the key to the specified node recursively.
     *
     * @param nodeLocation to be added to its parent if the node had to be split
     * @param node         to add the key to
     * @param key          to be inserted
     * @return true if the key was added, or false if it was already contained.
     */
    private boolean insert(IInsertNodeLocation<K, N> nodeLocation, N node, K key) {
        final int position = fAccessor.searchKeyPosition(node, key);
        // Keys are only inserted into leaves. Inner nodes receive keys only through splits.
        if (position < 0) {
            // Position must be the position in the child node list at the same position where the separator key is located.
            final int insertionIndex = -position - 1;

            if (!fAccessor.isLeaf(node)) {
                // Descend recursively into the child node covering the key.
                return insert(new InsertChildLocation(nodeLocation, node, insertionIndex), fAccessor.getChild(node, insertionIndex), key);
            } else {
                // The leaf level is reached, so the key is inserted here.
                insertIntoLeaf(nodeLocation, node, insertionIndex, key);
                return true;
            }
        } else {
            // The key already exists and the tree is left unchanged.
            return false;
        }
    }

    /**
     * Insert a new key in a leaf node directly on the correct position.
     *
     * @param nodeLocation to be added to its parent if the node had to be split
     * @param leaf         to add the key to
     * @param position     to be added the key on without any check
     * @param key          to be inserted
     */
    private void insertIntoLeaf(IInsertNodeLocation<K, N> nodeLocation, N leaf, int position, K key) {

        // if possible add the element to the current node
        final int maxDataSize = fOrder - 1;
        // A leaf with fewer than order - 1 keys takes the key without a split.
        if (fAccessor.getKeyCount(leaf) < maxDataSize) {
            fAccessor.insertKey(nodeLocation, leaf, position, key);
            return;
        }

        // add the element at the correct position
        final List<K> keyList = new ArrayList<>(fAccessor.getKeys(leaf));
        keyList.add(position, key);

        // split the data list into two pieces
        final int middleIndex = maxDataSize / 2;
        final List<K> firstKeys = new ArrayList<>(keyList.subList(0, middleIndex));
        // Same split as for inner nodes. With order 3 the keys [a, b, c] become leaves [a] and
        // [c], and b moves up.
        final List<K> secondKeys = new ArrayList<>(keyList.subList(middleIndex + 1, fOrder));

        // Extract the middle element for the needed insertion in the inner node
        final K middle = keyList.get(middleIndex);

        // Now the left and right child leaf nodes are ready to be applied to the parent node of this one.
        nodeLocation.applySplitOnParent(
                fAccessor.createLeafNode(firstKeys),
                middle,
                fAccessor.createLeafNode(secondKeys));

    }

    /**
     * Attempts to remove the specified key from the tree.
     * <p>
     * A key in an inner node is swapped with its predecessor from the right most leaf of the left sub-tree and then
     * removed from that leaf. Afterwards, the tree is rebalanced bottom-up: an underflown node borrows a key from its
     * left or right sibling if that sibling has more than half the order keys, otherwise it is merged with that sibling.
     * </p>
     *
     * @param key to be removed. If this key is not contained, the method immediately returns false.
     * @return true if the B-Tree has been modified
     */
    public boolean remove(final K key) {
        final N root = fAccessor.getRoot();
        if (root == null) {

            // The tree does not contain any key at all.
            return false;
        }

        return remove(new IRemoveNodeLocation<K, N>() {

            @Override
            @CheckForNull
            public INodeLocation<N> getParentLocation() {
                return null;
            }

            @Override
            public int getIndex() {
                return -1;
            }

            @Override
            public N getNode() {
                return root;
            }

            // The root is its own only sibling.
            @Override
            public List<N> getSiblings() {
                return Collections.singletonList(getNode());
            }

            @Override
            @CheckForNull
            public IRemoveNodeLocation<K, N> getLeftSiblingLocation() {
                return null;
            }

            @Override
            public K replaceLeftSiblingMiddle(K newMiddle) {
                // Never reached, because cleanupNode returns early for the root before any sibling
                // operation.
                throw Assert.fail("unexpected call");
            }

            @Override
            public void mergeWithLeftSibling() {
                throw Assert.fail("unexpected call");
            }

            @Override
            @CheckForNull
            public IRemoveNodeLocation<K, N> getRightSiblingLocation() {
                return null;
            }

            @Override
            public K replaceRightSiblingMiddle(K newMiddle) {
                throw Assert.fail("unexpected call");
            }

            @Override
            public void mergeWithRightSibling() {
                throw Assert.fail("unexpected call");
            }
        }, root, key);
    }

    /**
     * @param nodeLocation to be removed
     * @param node         of the current level where the method descends to another level
     * @param key          which has to be removed from the tree
     * @return true if the key was contained and got removed.
     */
    private boolean remove(IRemoveNodeLocation<K, N> nodeLocation, N node, K key) {
        final int position = fAccessor.searchKeyPosition(node, key);
        if (position < 0) {
            // A leaf without the key ends the search and nothing is changed.
            if (fAccessor.isLeaf(node)) {
                // The leaf level is reached without finding the key, so the tree does not contain it.
                return false;
            }

            // recursively descend down the tree if the key is not found.
            final RemoveChildLocation childLocation = new RemoveChildLocation(nodeLocation, node, -position - 1);
            return remove(childLocation, childLocation.getNode(), key);
        } else if (fAccessor.isLeaf(node)) {

            // As the node is a leaf node, the value is at the correct place and can be removed immediately.
            removeFromLeaf(nodeLocation, node, position);
            return true;
        } else {

            // As the node is not a leaf, we need to find the next lower value, which is the last key of the right most
            // leaf in the left sub-tree. Then, we remove the value in that leaf instead.
            IRemoveNodeLocation<K, N> leftLocation = getRightMostSubNode(new RemoveChildLocation(nodeLocation, node, position));
            final N left = leftLocation.getNode();

            // We replace the current separator key with the key at the highest position of the leaf node.
            final int dataPosition = fAccessor.getKeyCount(left) - 1;

            // First swap both keys,
            fAccessor.replaceKey(nodeLocation, node, position,
                    fAccessor.replaceKey(leftLocation, left, dataPosition,
                            fAccessor.getKey(node, position)));

            // then remove the key to be deleted, which is now located in the leaf.
            removeFromLeaf(leftLocation, left, dataPosition);
            return true;
        }
    }

    /**
     * Removes the specified entry from the leaf node at the given position and rebalances the leaf node.
     */
    private void removeFromLeaf(IRemoveNodeLocation<K, N> nodeLocation, N node, int position) {
        fAccessor.removeKey(nodeLocation, node, position);
        cleanupNode(nodeLocation, node);
    }

    /**
     * Rebalance the B-Tree on a bottom-up walking from the place of removing the element.
     */
    private void cleanupNode(IRemoveNodeLocation<K, N> nodeLocation, N node) {
        final N root = fAccessor.getRoot();
        // Root identity is compared. The root is exempt from the minimum key count and never
        // borrows or merges.
        if (root == node) {

            // After a merge the root may hold no key and a single child. That child becomes the
            // root and the tree loses one level.
            if (fAccessor.getChildCount(root) == 1) {

                // Only one sub-tree left contained by the root node.
                fAccessor.setRoot(fAccessor.getChild(root, 0));
            } else if (fAccessor.getKeyCount(root) == 0) {

                // root is emptied
                fAccessor.setRoot(null);
            }

            return;
        }

        // nothing to do as long as the node holds at least half the order keys
        final int halfOrder = fOrder / 2;
        // With order 5 the minimum is 2 keys for a non-root node. A merge happens only when the
        // sibling has exactly halfOrder keys and this node has halfOrder - 1, so the result holds
        // 2 * halfOrder = order - 1 keys, which always fits.
        if (fAccessor.getKeyCount(node) >= halfOrder) {
            return;
        }

        // The left sibling is preferred. The right sibling is only used for the first child.
        final IRemoveNodeLocation<K, N> leftSiblingLocation = nodeLocation.getLeftSiblingLocation();
        if (leftSiblingLocation != null) {

            // In case there is a left sibling node and its size is bigger than half the order, we borrow from it.
            final N leftSibling = leftSiblingLocation.getNode();
            final int leftSiblingSize = fAccessor.getKeyCount(leftSibling);
            // Borrow only if the sibling keeps at least halfOrder keys after giving one away.
            if (leftSiblingSize > halfOrder) {

                // remove the last data element on the left sibling and add it as first data element to it self.
                final K newMiddle = fAccessor.removeKey(leftSiblingLocation, leftSibling, leftSiblingSize - 1);

                // the current middle still has to be prepended to the current node so it is not lost.
                final K oldMiddle = nodeLocation.replaceLeftSiblingMiddle(newMiddle);
                // The old separator is larger than every key that stayed in the left sibling and
                // smaller than all keys of this node, so it goes to the front.
                fAccessor.insertKey(nodeLocation, node, 0, oldMiddle);

                if (!fAccessor.isLeaf(node)) {

                    // in case we have a non-leaf node we also need to move the last child node of the sibling
                    // to the front of this node.
                    final N moveSubTree = fAccessor.removeChild(leftSiblingLocation, leftSibling, leftSiblingSize);
                    fAccessor.insertChild(nodeLocation, node, 0, moveSubTree);
                }
            } else {

                // in case the left copy part is not big enough, we merge the left part with the current one.
                nodeLocation.mergeWithLeftSibling();
            }

            return;
        }

        final IRemoveNodeLocation<K, N> rightSiblingLocation = nodeLocation.getRightSiblingLocation();

        // Without a left sibling, there must be a right sibling.
        Assert.assertNotNull(rightSiblingLocation);
        final N rightSibling = rightSiblingLocation.getNode();
        final int rightSiblingSize = fAccessor.getKeyCount(rightSibling);
        if (rightSiblingSize > halfOrder) {

            // remove the first data element on the right sibling and add it as last data element to it self.
            final K newMiddle = fAccessor.removeKey(rightSiblingLocation, rightSibling, 0);

            // the current middle still has to be appended to the current node so it is not lost.
            final K oldMiddle = nodeLocation.replaceRightSiblingMiddle(newMiddle);
            // The old separator is larger than all keys of this node, so it is appended.
            fAccessor.insertKey(nodeLocation, node, fAccessor.getKeyCount(node), oldMiddle);

            if (!fAccessor.isLeaf(node)) {

                // in case we have a non-leaf node we also need to move the first child node of the sibling
                // to the end of this node.
                final N moveSubTree = fAccessor.removeChild(rightSiblingLocation, rightSibling, 0);

                // insert the element as last child in the node.
                fAccessor.insertChild(nodeLocation, node, fAccessor.getChildCount(node), moveSubTree);
            }
        } else {

            // in case the right copy part is not big enough, we merge the right part with the current one.
            nodeLocation.mergeWithRightSibling();
        }
    }

    /**
     * @return the location of the right most leaf node below the given location by descending recursively down the tree.
     */
    private IRemoveNodeLocation<K, N> getRightMostSubNode(IRemoveNodeLocation<K, N> location) {
        final N node = location.getNode();
        if (fAccessor.isLeaf(node)) {
            return location;
        } else {
            // The right most child is at childCount - 1, and the descent repeats until a leaf is
            // reached.
            return getRightMostSubNode(new RemoveChildLocation(location, node, fAccessor.getChildCount(node) - 1));
        }
    }
}
