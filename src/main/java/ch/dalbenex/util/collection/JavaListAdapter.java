/*
 * Presents a java.util.List as the library's IList, forwarding size, indexed lookup and forward
 * iteration to it. Reverse iteration is handed to ReverseList over this adapter. The Builder
 * collects elements into an ArrayList that is created on the first add.
 */
package ch.dalbenex.util.collection;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import javax.annotation.CheckForNull;

public class JavaListAdapter<E> extends AbstractOrderedCollection<E> implements IList<E> {

	public static class Builder<E> extends AbstractCollectionBuilder<E, IList<E>> {

		@CheckForNull
		private ArrayList<E> fList = null;

		@Override
		public boolean add(E element) {
			if (fList == null) {
				fList = new ArrayList<>();
			}
			return fList.add(element);
		}

		@Override
		public IList<E> createCollection() {
			// If nothing was added, the result wraps Collections.emptyList(), which cannot be
			// modified.
			if (fList == null) {
				return new JavaListAdapter<>(Collections.emptyList());
			} else {
				// Trimming drops spare capacity. Clearing fList hands the list over to the
				// adapter, so a later add starts a fresh list instead of changing the collection
				// already returned.
				fList.trimToSize();
				ArrayList<E> list = fList;
				fList = null;
				return new JavaListAdapter<>(list);
			}
		}

	}

	private final List<E> fList;

	public JavaListAdapter(List<E> list) {
		super();
		fList = list;
	}

	@Override
	public int size() {
		return fList.size();
	}

	@Override
	public boolean isEmpty() {
		return fList.isEmpty();
	}

	@Override
	public E getFirstOrNull() {
		if (fList.isEmpty())
			return null;
		else
			return fList.get(0);
	}

	@Override
	public E getLastOrNull() {
		if (fList.isEmpty())
			return null;
		else
			return fList.get(fList.size()-1);
	}

	@Override
	public Iterator<E> iterator() {
		return fList.iterator();
	}

	@Override
	public Iterator<E> reverseIterator() {
		return ReverseList.iterator(this);
	}

	@Override
	public E get(int index) {
		return fList.get(index);
	}

	public static <E> Builder<E> builder() {
		return new Builder<>();
	}

}
