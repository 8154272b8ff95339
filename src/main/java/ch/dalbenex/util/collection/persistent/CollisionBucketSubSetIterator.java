/*
 * Iterates one sub-set of a collision bucket: it reads fSize of the bucket's values in order,
 * starting at fStartIndex, and does not support removal.
 */
package ch.dalbenex.util.collection.persistent;

import java.util.Iterator;
import java.util.NoSuchElementException;

class CollisionBucketSubSetIterator<V> implements Iterator<V> {
	private int fIndex;
	private final PersistentMultiMapUnOrdered2.CollisionBucketSubSet<?, V> fSubSet;

	CollisionBucketSubSetIterator(PersistentMultiMapUnOrdered2.CollisionBucketSubSet<?, V> subSet) {
		fSubSet = subSet;
		fIndex = 0;
	}

	@Override
	public boolean hasNext() {
		return fIndex < fSubSet.fSize;
	}

	@Override
	public V next() {
		if (fIndex >= fSubSet.fSize)
			throw new NoSuchElementException();
		// With a start index of 4 and a size of 2, this reads the bucket's values 4 and then 5.
		final V result = fSubSet.fBucket.getValue(fSubSet.fStartIndex + fIndex);
		fIndex++;
		return result;
	}

	@Override
	public void remove() {
		throw new UnsupportedOperationException();
	}
}
