/*
 * Weak reference that also holds a key and the referent's hash code, taken when the reference is
 * built. Hashing therefore stays stable after the referent is collected, and the static getKey
 * casts a reference polled from the queue back to this type to read its key.
 */
package ch.dalbenex.util;

import java.lang.ref.Reference;
import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;

public class WeakReferenceWithKey <K , V> extends WeakReference<V> {
	
	public WeakReferenceWithKey(K key, V referent, ReferenceQueue<V> queue) {
		super(referent, queue);
		fKey = key;
		// Taken now because get() may later return null; referent must not be null here.
		fValueHashCode = referent.hashCode();
	}

	public K getKey() {
		return fKey;
	}
	
	public int getValueHashCode() {
		return fValueHashCode;
	}
	
	public static <K> K getKey(Reference<?> ref, Class<K> keyType) {
		WeakReferenceWithKey<?, ?> weakRef = ObjectUtil.cast(ref, WeakReferenceWithKey.class);
		return ObjectUtil.cast(weakRef.getKey(), keyType);
	}
	
	
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = fValueHashCode;
		result = prime * result + fKey.hashCode();
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		if (getClass() != obj.getClass()) {
			return false;
		}

		WeakReferenceWithKey<?, ?> other = ( WeakReferenceWithKey<?, ?> ) obj;

		if (!fKey.equals(other.fKey)) {
			return false;
		}

		// After collection get() returns null, so the result then depends on how
		// ObjectUtil.objectEquals treats null.
		if (!ObjectUtil.objectEquals(get(), other.get())) {
			return false;
		}

		return true;
	}

	
	
	private final K fKey;
	private final int fValueHashCode;

}
