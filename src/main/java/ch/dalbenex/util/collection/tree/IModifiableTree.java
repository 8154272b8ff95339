package ch.dalbenex.util.collection.tree;

import java.util.NoSuchElementException;

import javax.annotation.CheckForNull;

/**
 * This interface describes an extension of {@link ITree} to modify the tree in place: e.g. removing
 * entries.
 * 
 * @param <K>
 *            key type
 * @param <V>
 *            value type
 * @param <N>
 *            node type
 */

public interface IModifiableTree<K, V, N> extends ITree<K,V,N> {
	/**
	 * Puts a new key, value pair to the current tree 
	 * @param key non-null object
	 * @param value non-null object
	 * @return previous mapped object or null
	 */
	V put(K key, V value);

	/**
	 * Remove an object by a given key.
	 * @param key
	 *          the key
	 * @return the mapped object or null if there was no object for this key.
	 */
	@CheckForNull
	V remove(K key);

	/**
	 * Removes a tree node.
	 * @param node
	 *          the node to be removed
	 * @throws NoSuchElementException
	 * 			an attempt to remove the leaf or to remove the wrong node
	 */
	void removeNode(N node) throws NoSuchElementException;

	/**
	 * Deletes the entire tree
	 */
	void clear();

}
