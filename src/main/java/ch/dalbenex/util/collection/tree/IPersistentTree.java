package ch.dalbenex.util.collection.tree;

import javax.annotation.CheckForNull;

/**
 * Interface for a persistent tree.
 * 
 * <p>The mutators {@link #put(Object, Object)} and {@link #remove(Object)} leave this instance unchanged, instead
 * a new instance of the tree is constructed and returned. Consistency among multiple instances of search trees
 *  will be maintained. In particular, no tearing of any search tree object will occur.
 * 
 *  @param K
 *    key type
 *  @param V
 *    value type
 *  @param N
 *  	node type
 */
public interface IPersistentTree<K, V, N> extends ITree<K,V,N> {

	public IPersistentTree<K, V, N> put(K aKey, V aValue);

	/**
	 * The result may be null and must be checked before use.
	 */
	@CheckForNull
	public IPersistentTree<K, V, N> remove(K aKey);

}
