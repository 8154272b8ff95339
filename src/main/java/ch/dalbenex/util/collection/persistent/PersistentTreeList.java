package ch.dalbenex.util.collection.persistent;

import ch.dalbenex.util.Assert;

import java.util.Comparator;
import java.util.NoSuchElementException;

import javax.annotation.CheckForNull;

public class PersistentTreeList<E> extends AbstractPersistentTreeMap<Integer, E, PersistentTreeList.ISizedTree<E>> {
	private static final long serialVersionUID = 1;

	private static class EmptyTree<V> implements ISizedTree<V> {
		private static final long serialVersionUID = 1;

		@Override
		public boolean contains(Comparator<? super Integer> comparator, Integer aKey) {
			return false;
		}

		@Override
		@CheckForNull
		public Integer find(Comparator<? super Integer> comparator, Integer aKey) {
			return null;
		}

		@Override
		@CheckForNull
		public V get(Comparator<? super Integer> comparator, Integer aKey) {
			return null;
		}

		@Override
		public ISizedTree<V> put(ITreeManager<? super Integer, V, ISizedTree<V>> comparator, Integer key,
				V value) {
			return comparator.createSubTree(this, this, key, value);
		}

		@Override
		@CheckForNull
		public ISizedTree<V> remove(ITreeManager<? super Integer, V, ISizedTree<V>> comparator, Integer aKey) {
			return null;
		}

		@Override
		public V getValue() {
			throw Assert.fail("unexpected call");
		}

		@Override
		public Integer getKey() {
			throw Assert.fail("unexpected call");
		}

		@Override
		public ISizedTree<V> getMin() throws NoSuchElementException {
			throw new NoSuchElementException();
		}

		@Override
		public ISizedTree<V> getMax() throws NoSuchElementException {
			throw new NoSuchElementException();
		}

		@Override
		public int height() {
			return 0;
		}

		@Override
		public int getBalance() {
			return 0;
		}

		@Override
		public int checkInvariants(Comparator<? super Integer> comparator) {
			return 0;
		}

		@Override
		public ISizedTree<V> getLeft() {
			throw Assert.fail("unexpected call");
		}

		@Override
		public ISizedTree<V> getRight() {
			throw Assert.fail("unexpected call");
		}

		@Override
		public boolean isLeaf() {
			return true;
		}

		@Override
		public int size() {
			return 0;
		}
	}

	protected static interface ISizedTree<E> extends ISubTree<Integer, E, ISizedTree<E>> {
		public int size();
	}

	private static class SizedTreeManager<E> implements ITreeManager<Integer, E, ISizedTree<E>> {
		@Override
		public int compare(Integer object1, Integer object2) {
			return object1.compareTo(object2);
		}

		@Override
		public boolean equals(Integer object1, Integer object2) {
			return object1.equals(object2);
		}

		@Override
		public int hashCode(Integer object1) {
			return object1.hashCode();
		}

		@Override
		public ISizedTree<E> createEmptyTree() {
			return new EmptyTree<E>();
		}

		@Override
		public ISizedTree<E> createSubTree(ISizedTree<E> left, ISizedTree<E> right, Integer key, E value) {
			return null;
		}
	}

	public static <E> PersistentTreeList<E> emptyList() {
		return new PersistentTreeList<E>(new EmptyTree<E>(), 0, new SizedTreeManager<E>());
	}

	protected PersistentTreeList(ISizedTree<E> root, int size,
			ITreeManager<? super Integer, E, ISizedTree<E>> treeManager) {
		super(root, size, treeManager);
	}

	@Override
	protected IPersistentMap<Integer, E> createTree(ISizedTree<E> root, int size) {
		return new PersistentTreeList<E>(root, size, (ITreeManager) getKeyIdentificator());
	}
}
