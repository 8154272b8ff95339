/*
 * Minimal stack contract: inspect the top without removing, query size, clear.
 */
package ch.dalbenex.util.collection;

import javax.annotation.CheckForNull;

public interface IStack<E> {

	@CheckForNull E peek();

	boolean isEmpty();

	int size();

	void clear();

	
}
