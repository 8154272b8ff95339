package ch.dalbenex.util.collection;

import ch.dalbenex.util.Assert;

import java.util.ConcurrentModificationException;
import java.util.Iterator;
import java.util.NoSuchElementException;

import javax.annotation.CheckForNull;
import javax.annotation.Nullable;

import net.jcip.annotations.NotThreadSafe;

/**
 * This implementation is not thread safe. You have to synchronize by yourself.
 *
 * @param <L> Type of link
 */
@NotThreadSafe
public class IntrusiveList<L extends IntrusiveList.Link<L>> extends AbstractOrderedCollection<L> {

	/**
	 * Walks the circular list from the sentinel's neighbour until it comes back to the sentinel.
	 * getNext and getPrevious choose the direction, and fNext holds the link that next() will
	 * return.
	 */
	private static abstract class AbstractListIterator<L extends Link<L>> implements Iterator<L> {

		private final IntrusiveList<L> fList;

		private L fNext;
		private boolean fRemovable = false;

		public AbstractListIterator(IntrusiveList<L> list) {
			fList = list;
			// On an empty list the sentinel points to itself, so fNext starts as the sentinel and
			// hasNext() is false.
			fNext = getNext(fList.fSentinel);
		}

		protected abstract L getNext(L link);

		protected abstract L getPrevious(L link);

		@Override
		public boolean hasNext() {
			if (fNext != fList.fSentinel)
				return true;
			else
				return false;
		}

		@Override
		public L next() {
			if (!hasNext())
				throw new NoSuchElementException();

			// A detached link was removed after the iterator moved past its predecessor. Its fNext
			// is null, so stepping on would break.
			if (fNext.isDetached())
				throw new ConcurrentModificationException();

			L current = fNext;
			fNext = getNext(fNext);
			fRemovable = true;

			return current;
		}

		@Override
		public void remove() {
			// The link to remove is whatever now comes before fNext in the iteration direction. If
			// fNext was detached this is null, and that check comes before the state check.
			L previous = getPrevious(fNext);
			if (previous == null)
				throw new ConcurrentModificationException();
			if (!fRemovable)
				throw new IllegalStateException();
			fRemovable = false;
			fList.remove(previous);
		}

	}

	/**
	 * createCollection hands over the list built so far and forgets it. Later adds start a new
	 * list and don't change the one returned.
	 */
	public static class Builder<L extends Link<L>> extends AbstractCollectionBuilder<L, IntrusiveList<L>> {

		@CheckForNull
		private IntrusiveList<L> fList = null;

		@Override
		public boolean add(L element) {
			if (fList == null) {
				fList = new IntrusiveList<L>();
			}
			fList.insertBack(element);
			return true;
		}

		@Override
		public IntrusiveList<L> createCollection() {
			if (fList == null) {
				return new IntrusiveList<L>();
			} else {
				IntrusiveList<L> result = fList;
				fList = null;
				return result;
			}
		}

	}

	/**
	 * Link element for the {@link IntrusiveList}
	 * 
	 * @param <L> Type of link element. This class must be subclassed. Using
	 *            generics allows a more type safe structure.
	 */
	public static class Link<L extends Link<L>> implements Cloneable {

		/**
		 * Only fPrevious decides isDetached(). Both fields are null exactly when the link is in no
		 * list.
		 */
		@Nullable
		protected L fNext = null;
		@Nullable
		protected L fPrevious = null;

		protected final void attach(L previous, L self, L next) {
			Assert.assertTrue("Link element already part of a list!", isDetached());

			// previous and next must be adjacent, or the links between them would be lost.
			Assert.assertTrue("Invalid previous/next", previous.fNext == next);

			internalAttach(previous, self, next);
		}

		/**
		 * This method should not be used in user code. Normally the self
		 * parameter is not required.
		 * 
		 * @param previous
		 * @param self
		 * @param next
		 */
		@SuppressWarnings("null")
		protected void internalAttach(L previous, L self, L next) {
			// In an empty list previous and next are both the sentinel, so the last two
			// assignments both update it. That gives sentinel <-> self <-> sentinel.
			self.fPrevious = previous;
			self.fNext = next;

			previous.fNext = self;
			next.fPrevious = self;
		}

		protected final void detach() {
			Assert.assertFalse("Link element not part of a list!", isDetached());

			internalDetach();
		}

		/**
		 * This method should not be used in user code.
		 */
		@SuppressWarnings("null")
		protected void internalDetach() {
			// Splice the neighbours together first, then clear both fields. This makes
			// isDetached() true, so a second detach fails the assertion.
			fNext.fPrevious = fPrevious;
			fPrevious.fNext = fNext;

			fNext = null;
			fPrevious = null;
		}

		/**
		 * Check if this link is not part of an {@link IntrusiveList}
		 */
		public boolean isDetached() {
			if (fPrevious == null)
				return true;
			else
				return false;
		}

		// Superclass methods

		@SuppressWarnings("unchecked")
		@Override
		public Link<L> clone() throws CloneNotSupportedException {
			Link<L> result = (Link<L>) super.clone();
			// The copy shares no neighbours, so it starts detached and can be inserted anywhere.
			result.fNext = null;
			result.fPrevious = null;
			return result;
		}

	}

	private static class ListIterator<L extends Link<L>> extends AbstractListIterator<L> {

		public ListIterator(IntrusiveList<L> list) {
			super(list);
		}

		@Override
		protected L getNext(L current) {
			return current.fNext;
		}

		@Override
		protected L getPrevious(L current) {
			return current.fPrevious;
		}

	}

	/**
	 * Same walk as ListIterator with the directions swapped: next goes through fPrevious.
	 */
	private static class ReverseListIterator<L extends Link<L>> extends AbstractListIterator<L> {

		public ReverseListIterator(IntrusiveList<L> list) {
			super(list);
		}

		@Override
		protected L getNext(L current) {
			return current.fPrevious;
		}

		@Override
		protected L getPrevious(L current) {
			return current.fNext;
		}

	}

	/**
	 * The list is circular through this dummy link. fSentinel.fNext is the head and
	 * fSentinel.fPrevious is the tail.
	 */
	protected final L fSentinel;
	/**
	 * Kept by the insert and remove methods only; size() never walks the links.
	 */
	private int fSize = 0;

	/**
	 * Create an empty {@link IntrusiveList} with its own sentinel. The its own
	 * sentinel requires that you have a subclass of the {@link Link} with the
	 * same generic type. This allows you to have more type safety in your code.
	 */
	@SuppressWarnings("unchecked")
	public IntrusiveList() {
		// The cast is unchecked and erased, so the plain Link sentinel must never reach code that
		// expects a real L.
		this((L) new Link<L>());
	}

	/**
	 * Create an empty {@link IntrusiveList}
	 * 
	 * @param sentinel Sentinel (dummy element)
	 */
	public IntrusiveList(L sentinel) {
		super();

		fSentinel = sentinel;
		// The self-loop means insert and remove never see a null neighbour.
		fSentinel.fNext = fSentinel;
		fSentinel.fPrevious = fSentinel;
	}

	public void insertFront(L link) {
		link.attach(fSentinel, link, fSentinel.fNext);
		fSize++;
	}

	public void insertBack(L link) {
		link.attach(fSentinel.fPrevious, link, fSentinel);
		fSize++;
	}

	public L removeHead() {
		Assert.assertFalse("Cannot remove element of empty list!", isEmpty());

		L removed = fSentinel.fNext;
		removed.detach();
		fSize--;

		return removed;
	}

	public L removeTail() {
		Assert.assertFalse("Cannot remove element of empty list!", isEmpty());

		L removed = fSentinel.fPrevious;
		removed.detach();
		fSize--;

		return removed;
	}

	/**
	 * Does nothing for a detached link. The element must belong to this list, because detach works
	 * on any list but only this list's fSize is decremented.
	 */
	public void remove(L element) {
		if (element.isDetached()) {
			return;
		} else {
			element.detach();
			fSize--;
		}
	}

	@Override
	public boolean isEmpty() {
		if (fSentinel.fNext == fSentinel )
			return true;
		else
			return false;
	}

	@Override
	public Iterator<L> iterator() {
		return new ListIterator<L>(this);
	}

	/**
	 * The link must already be in this list, because fSize is left unchanged. internalAttach skips
	 * the attach checks, which already held after detach.
	 */
	public void moveToFront(L link) {
		link.detach();
		link.internalAttach(fSentinel, link, fSentinel.fNext);
	}

	/**
	 * Each link is detached, so it can be inserted again later.
	 */
	public void clear() {
		while (!isEmpty()) {
			removeHead();
		}
	}

	@Override
	public int size() {
		return fSize;
	}

	@Override
	public Iterator<L> reverseIterator() {
		return new ReverseListIterator<L>(this);
	}

	@Override
	public L getFirstOrNull() {
		// The empty check keeps the sentinel from being returned.
		if (isEmpty())
			return null;
		else
			return fSentinel.fNext;
	}

	@Override
	public L getLastOrNull() {
		if (isEmpty())
			return null;
		else
			return fSentinel.fPrevious;
	}

	public static <L extends Link<L>> Builder<L> builder() {
		return new Builder<L>();
	}

}
