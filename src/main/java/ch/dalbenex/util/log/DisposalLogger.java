package ch.dalbenex.util.log;

import ch.dalbenex.util.Assert;
import ch.dalbenex.util.ObjectUtil;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;
import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.CheckForNull;

/**
 * This class can be useful for testing memory leaks during JUnit tests.
 * The class has to be used on the objects which has to dispose.
 * After the garbage collection a list of all missing dispose calls will be logged.
 */
public class DisposalLogger {

	/**
	 * Weak reference to a registered object. It keeps the object's identity hash and a Throwable
	 * holding the registration stack trace, so a leak can be reported after the object is gone.
	 */
	private static class WeakEntry extends WeakReference<Object> {

		private final int fHashCode;

		private final Throwable fThrowable;

		public WeakEntry(final Object referent, final String aExceptionInfo, final ReferenceQueue<Object> q) {

			super(referent, q);
			// The hash is taken now because get() returns null once the referent is cleared. It
			// must equal the hash of the probe entry that unregister builds.
			fHashCode = System.identityHashCode(referent);
			fThrowable = new Throwable(aExceptionInfo);
		}

		@Override
		public boolean equals(final Object obj) {

			if (super.equals(obj)) {

				return true;
			}

			final WeakEntry other = ObjectUtil.castOrNull(obj, WeakEntry.class);
			if (other == null) {

				return false;
			}

			// Referents are compared by identity, so equals() of the registered class is never
			// used.
			if (get() == other.get()) {

				return true;
			}

			return false;
		}

		@Override
		public int hashCode() {

			return fHashCode;
		}

		public Throwable getThrowable() {

			return fThrowable;
		}
	}

	private static ReferenceQueue<Object> sReferences = new ReferenceQueue<>();

	/**
	 * Created only if the handler is in debug mode when this class loads. A null map turns every
	 * method into a no-op, and a later setLogHandler does not change that.
	 */
	@CheckForNull
	private static ConcurrentHashMap<WeakEntry, WeakEntry> sEntries = Logger.instance().inDebugMode() ? new ConcurrentHashMap<>() : null;

	private DisposalLogger() {

		// Only static methods
	}

	/**
	 * Call this method in the constructor of you class.
	 */
	public static void register(final Object aObject) {

		register(aObject, "never disposed");
	}

	/**
	 * Call this method in the constructor of you class.
	 * The method can be call at the beginning of the constructor, but it is also at the end possible, to avoid NULL-Pointer.
	 */
	public static void register(final Object aObject, final String aExceptionInfo) {

		if (sEntries == null) {

			return;
		}

		// Reports entries the collector has already cleared before each new registration, so leaks
		// show up without an explicit call.
		printMissingDisposals(false);

		final WeakEntry newEntry = new WeakEntry(aObject, aExceptionInfo, sReferences);
		final WeakEntry oldEntry = sEntries.put(newEntry, newEntry);
		if (oldEntry != null) {

			// Registering the same object twice fails; the cause holds the first registration's
			// stack.
			throw Assert.fail(new IllegalStateException("already registered", oldEntry.getThrowable()));
		}
	}

	/**
	 * Call this method into the dispose method.
	 */
	public static void unregister(final Object aObject) {

		if (sEntries == null) {

			return;
		}

		final WeakEntry oldEntry = sEntries.remove(new WeakEntry(aObject, "", sReferences));
		Assert.assertNotNull("never registered or already removed", oldEntry);
	}

	public static void printMissingDisposals(final boolean includeNoneCollectedObject) {

		if (sEntries == null) {

			return;
		}

		final StringWriter stringWriter = new StringWriter();
		final PrintWriter printWriter = new PrintWriter(stringWriter);

		if (includeNoneCollectedObject) {

			// Scans the whole map for cleared referents, even if the queue has not delivered them
			// yet.
			final Iterator<WeakEntry> itEntries = sEntries.keySet().iterator();
			while (itEntries.hasNext()) {

				final WeakEntry entry = itEntries.next();
				final Object object = entry.get();
				if (object != null) {

					continue;
				}

				itEntries.remove();
				entry.getThrowable().printStackTrace();
				entry.getThrowable().printStackTrace(printWriter);
			}
		}
		else {

			WeakEntry entry;
			// Handles only entries the collector has already enqueued.
			while ((entry = (WeakEntry) sReferences.poll()) != null) {

				sEntries.remove(entry);
				entry.getThrowable().printStackTrace();
				entry.getThrowable().printStackTrace(printWriter);
			}
		}

		printWriter.close();
		// Nothing is logged when no entry was reported.
		if (!stringWriter.toString().isEmpty()) {

			Assert.logInfo(stringWriter.toString());
		}
	}

	public static boolean isLogging() {

		return sEntries != null;
	}
}
