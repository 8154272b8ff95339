package ch.dalbenex.util.collection.tree;

import java.util.Comparator;

import javax.annotation.CheckForNull;

/**
 * This interface is the common interface between {@link IPersistentTree} and 
 * {@link IModifiableTree}. Only read operations on these trees are allowed.
 * 
 * @param <K>
 *            the key type
 * @param <V>
 *            the value type
 * @param <N>
 *            the node type
 */
public interface ITree<K, V, N> {
	
	V get(K key);
	
	int size();
	
	boolean isEmpty(); 
	  
	Comparator<? super K> comparator();
	
	N getRoot();
	  
	/**
	 * The min, max and key lookups may return null and must be checked.
	 */
	@CheckForNull 
	N getMinNode();
	  
	@CheckForNull 
	N getMaxNode();
	  
	@CheckForNull 
	N getNode(K key);
	  
}
