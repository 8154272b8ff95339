package ch.dalbenex.util.collection;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

import javax.annotation.CheckForNull;

import net.jcip.annotations.ThreadSafe;

/**
 * The thread-safe {@link IntrusiveList}. Its iterators run over the links that were in the list when they were created, skipping
 * those removed before they are reached; so a link may be removed while the list is iterated.
 *
 * @param <L> Type of link
 */
@ThreadSafe
public class SynchronizedIntrusiveList<L extends IntrusiveList.Link<L>> extends IntrusiveList<L> {

	private final class SnapshotIterator implements Iterator<L> {

		private final Iterator<L> fLinks;

		@CheckForNull
		private L fNext = null;

		public SnapshotIterator(Iterator<L> links) {
			List<L> snapshot = new ArrayList<L>();
			while (links.hasNext()) {
				snapshot.add(links.next());
			}
			fLinks = snapshot.iterator();
		}

		@Override
		public boolean hasNext() {
			synchronized (SynchronizedIntrusiveList.this) {
				while (fNext == null && fLinks.hasNext()) {
					L link = fLinks.next();
					if (!link.isDetached()) {
						fNext = link;
					}
				}
				return fNext != null;
			}
		}

		@Override
		public L next() {
			if (!hasNext()) {
				throw new NoSuchElementException();
			}
			L result = fNext;
			fNext = null;
			return result;
		}

	}

	@Override
	public synchronized void insertFront(L link) {
		super.insertFront(link);
	}

	@Override
	public synchronized void insertBack(L link) {
		super.insertBack(link);
	}

	@Override
	public synchronized void remove(L element) {
		super.remove(element);
	}

	@Override
	public synchronized void clear() {
		super.clear();
	}

	@Override
	public synchronized boolean isEmpty() {
		return super.isEmpty();
	}

	@Override
	public synchronized int size() {
		return super.size();
	}

	@Override
	public synchronized Iterator<L> iterator() {
		return new SnapshotIterator(super.iterator());
	}

	@Override
	public synchronized Iterator<L> reverseIterator() {
		return new SnapshotIterator(super.reverseIterator());
	}

}
