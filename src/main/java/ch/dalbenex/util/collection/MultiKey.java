/*
 * Composite keys built from two or three values, compared by those values in order. Equality uses
 * Arrays.equals and the hash uses Arrays.hashCode on the stored argument array. The getClass check
 * keeps a MultiKey2 from equaling a MultiKey3. Instances come only from the static create methods
 * and the nested constructors.
 */
package ch.dalbenex.util.collection;

import java.util.Arrays;

public final class MultiKey {

	public static class MultiKey2<T1, T2> extends AbstractMultiKey {
		public MultiKey2(T1 t1, T2 t2) {
			super(t1, t2);
		}
	}

	public static class MultiKey3<T1, T2, T3> extends AbstractMultiKey {
		public MultiKey3(T1 t1, T2 t2, T3 t3) {
			super(t1, t2, t3);
		}
	}

	private static abstract class AbstractMultiKey {

		private final Object[] fKeys;

		protected AbstractMultiKey(Object... keys) {
			fKeys = keys;
		}

		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			// Elements may be null: Arrays.hashCode counts them as 0.
			result = prime * result + Arrays.hashCode(fKeys);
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
			AbstractMultiKey other = (AbstractMultiKey) obj;
			if (!Arrays.equals(fKeys, other.fKeys)) {
				return false;
			}
			return true;
		}

	}

	private MultiKey() {
	}

	public static <T1, T2> MultiKey2<T1, T2> create(T1 t1, T2 t2) {
		return new MultiKey2<T1, T2>(t1, t2);
	}

	public static <T1, T2, T3> MultiKey3<T1, T2, T3> create(T1 t1, T2 t2, T3 t3) {
		return new MultiKey3<T1, T2, T3>(t1, t2, t3);
	}
}
