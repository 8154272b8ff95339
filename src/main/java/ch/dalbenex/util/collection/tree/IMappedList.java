/*
 * A list that can also be disposed of when no longer needed.
 */
package ch.dalbenex.util.collection.tree;

import java.util.List;

public interface IMappedList<M> extends List<M> {

	void dispose();
	
}
