/*
 * Keeps listeners in a synchronized intrusive list in which each entry is also the handle used to
 * remove it. Every add advances a revision counter shared by the list and stamps the new entry
 * with it. Each iterator captures the current revision when it is created and skips entries
 * stamped later, so listeners added during a notification pass are not called in that pass. When
 * tracking is on, each handle records an Error at creation, so handles that were never removed can
 * be printed with the stack of the call that added them.
 */
package ch.dalbenex.util.listener;

import ch.dalbenex.util.Assert;
import ch.dalbenex.util.Revision;
import ch.dalbenex.util.collection.CollectionUtil;
import ch.dalbenex.util.collection.SynchronizedIntrusiveList;
import ch.dalbenex.util.filter.MoveNextIterator;

import java.io.PrintWriter;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.annotation.CheckForNull;

import net.jcip.annotations.GuardedBy;
import net.jcip.annotations.ThreadSafe;

@ThreadSafe
public class ListenerList<T> implements Iterable<T> {

    /**
     * Turns a handle sequence into a listener sequence that leaves out handles added after the
     * captured revision.
     */
    private final class RevisionBasedHandleExtractor implements MoveNextIterator.IMoveNext<T> {

        private final MoveNextIterator.IMoveNext<Handle> fMoveNext;

        private final Revision fIterationRevision;

        public RevisionBasedHandleExtractor(Revision iterationRevision, MoveNextIterator.IMoveNext<Handle> moveNext) {
            fIterationRevision = iterationRevision;
            fMoveNext = moveNext;
        }

        @Override
        public boolean moveNext() {
            // Loops until an entry at or before the iteration revision turns up, or the underlying
            // sequence ends. For example, with revision 5 and entries stamped 3, 6 and 4, it
            // yields the listeners stamped 3 and 4.
            while (true) {
                if (!fMoveNext.moveNext()) {
                    return false;
                }
                // Skip listeners added after the iteration revision
                if (fMoveNext.current().fAddedAtRevision.compareTo(fIterationRevision) > 0) {
                    continue;
                }

                return true;
            }
        }

        @Override
        public T current() {
            Handle currentHandle = fMoveNext.current();
            return currentHandle.fListener;
        }
    }

    /**
     * Serves as both the intrusive list link and the caller's handle. Its constructor registers it
     * for tracking before add inserts it into the list.
     */
    private class Handle extends SynchronizedIntrusiveList.Link<Handle> implements IListenerHandle {

        private final Revision fAddedAtRevision;

        private final T fListener;

        public Handle(T listener, Revision addedAtRevision) {
            fAddedAtRevision = addedAtRevision;
            fListener = listener;
            ListenerList.this.register(this);
        }

        @Override
        public void remove() {
            // Removal from the list comes first, so a second remove fails the detached assertion
            // before unregister runs.
            ListenerList.this.remove(this);
            ListenerList.this.unregister(this);
        }

    }

    private final SynchronizedIntrusiveList<Handle> fListeners = new SynchronizedIntrusiveList<Handle>();

    /**
     * Null unless tracking was requested. Maps each live handle to an Error whose stack trace
     * shows where the handle was added.
     */
    @CheckForNull
    @GuardedBy("fHandleStacktraceMap")
    private final Map<Handle, Error> fHandleStacktraceMap;

    private final Object fRevisionLock = new Object();

    @GuardedBy("fRevisionLock")
    private Revision fRevision = new Revision();

    public ListenerList() {
        this(false);
    }

    public ListenerList(boolean trackHandles) {
        fHandleStacktraceMap = trackHandles ? new HashMap<>() : null;
    }

    /**
     * Advances and reads the revision under one lock, so each add receives the successor of the
     * revision left by the previous add.
     */
    private Revision updateRevision() {
        synchronized (fRevisionLock) {
            fRevision = fRevision.next();
            return fRevision;
        }
    }

    protected Revision getRevision() {
        synchronized (fRevisionLock) {
            return fRevision;
        }
    }

    public IListenerHandle add(T listener) {
        Handle handle = new Handle(listener, updateRevision());
        fListeners.insertBack(handle);
        return handle;
    }

    private void register(Handle handle) {
        if (fHandleStacktraceMap == null) {
            return;
        }

        synchronized (fHandleStacktraceMap) {
            // The Error is created here, inside the Handle constructor called from add, so its
            // stack trace records the registering call.
            fHandleStacktraceMap.put(handle, new Error());
        }
    }

    private void unregister(Handle handle) {
        if (fHandleStacktraceMap == null) {
            return;
        }

        synchronized (fHandleStacktraceMap) {
            fHandleStacktraceMap.remove(handle);
        }
    }

    /**
     * Writes the count and creation stack of each handle not yet removed. Nothing is written when
     * tracking is off or when no handles remain.
     */
    public void printRemainingHandles(PrintWriter writer) {
        if (fHandleStacktraceMap == null) {
            return;
        }
        synchronized (fHandleStacktraceMap) {
            if (fHandleStacktraceMap.isEmpty()) {
                return;
            }
            writer.println("There are " + fHandleStacktraceMap.size() + " remaining handles:");
            for (Error error : fHandleStacktraceMap.values()) {
                error.printStackTrace(writer);
            }
            writer.flush();
        }
    }

    private void remove(Handle handle) {
        Assert.assertFalse("Double removal of listener detected!", handle.isDetached());
        fListeners.remove(handle);
    }

    @Override
    public Iterator<T> iterator() {
        return iterator(getRevision());
    }

    /**
     * Iterates as of a given revision, which lets a caller holding an earlier revision leave out
     * listeners added since then.
     */
    protected Iterator<T> iterator(Revision revision) {
        return createHandleIterator(revision, fListeners.iterator());
    }

    private MoveNextIterator<T> reverseIterator() {
        return reverseIterator(getRevision());
    }

    private MoveNextIterator<T> reverseIterator(Revision revision) {
        return createHandleIterator(revision, fListeners.reverseIterator());
    }

    private MoveNextIterator<T> createHandleIterator(Revision revision, final Iterator<Handle> iterator) {
        return MoveNextIterator.create(new RevisionBasedHandleExtractor(revision,
                new MoveNextIterator.IteratorMoveNext<Handle>(iterator)));
    }

    /**
     * Each iterator call takes a fresh revision, so one Iterable can be reused across notification
     * passes.
     */
    public Iterable<T> getReverseIterable() {
        return new Iterable<T>() {

            @Override
            public Iterator<T> iterator() {
                return reverseIterator();
            }

        };
    }

    /**
     * Unlike the public variant, every iterator made here uses the fixed revision that was passed
     * in.
     */
    protected Iterable<T> getReverseIterable(final Revision revision) {
        return new Iterable<T>() {

            @Override
            public Iterator<T> iterator() {
                return reverseIterator(revision);
            }

        };
    }

    /**
     * Checks the raw list and ignores revisions, so it counts entries that an open iterator would
     * skip.
     */
    public boolean isEmpty() {
        return fListeners.isEmpty();
    }

    @Override
    public String toString() {
        return CollectionUtil.asList(this).toString();
    }
}
