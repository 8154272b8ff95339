package ch.dalbenex.util.collection.persistent;

import java.util.Iterator;
import java.util.NoSuchElementException;

class PersistentMultiMapUnOrdered2CollisionBucketSubSetClosure implements Iterator {
	int index;
	final PersistentMultiMapUnOrdered2.CollisionBucketSubSet subSet;

	PersistentMultiMapUnOrdered2CollisionBucketSubSetClosure(PersistentMultiMapUnOrdered2.CollisionBucketSubSet subSet) {
		this.subSet = subSet;
		this.index = 0;
	}

	@Override
	public boolean hasNext() {
		if (this.index < this.subSet.fSize)
			return true;
		else
			return false;
	}

	@Override
	public Object next() {
		if (this.index >= this.subSet.fSize)
			throw new NoSuchElementException();
		final Object result = subSet.fBucket.getValues(this.subSet.fStartIndex + this.index);
		this.index++;
		return result;
	}

	@Override
	public void remove() {
		throw new UnsupportedOperationException();
	}
}
