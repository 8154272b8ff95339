/*
 * Routes logging through one shared Logger, reached via instance(), which forwards each call to a
 * replaceable ILogHandler. The default handler prints errors and warnings to System.err and info
 * to System.out, and its fail rethrows the given AssertionFailure. Verbose output goes out as info
 * only when the dalbenex.verbose system property is true or the handler reports debug mode. A
 * counter in fDisableLogError tracks nested disable and enable calls for error logging.
 */
package ch.dalbenex.util.log;

import ch.dalbenex.util.Assert;
import ch.dalbenex.util.AssertionFailure;
import ch.dalbenex.util.GCThreadLocal;

public class Logger {

	private static final String DALBENEX_VERBOSE_LOG = "dalbenex.verbose";

	/**
	 * Default handler, used until setLogHandler replaces it; it never reports debug mode, so
	 * verbose output then depends on the system property alone.
	 */
	private static final class LogHandler implements ILogHandler {

		protected LogHandler() {
		}

		@Override
		public void fail(final AssertionFailure e) {

			throw e;
		}

		@Override
		public void logError(final String aMessage) {

			// The message alone carries no location, so the stack trace of a freshly created Error
			// is printed after it to show the caller.
			System.err.println(aMessage);
			(new Error()).printStackTrace(System.err);
		}

		@Override
		public void logError(final Throwable t) {

			t.printStackTrace(System.err);
		}

		@Override
		public boolean inDebugMode() {

			return false;
		}

		@Override
		public void logWarning(final String aMessage) {

			System.err.print("warning: ");
			System.err.println(aMessage);
		}

		@Override
		public void logWarning(final Throwable aThrowable) {

			System.err.print("warning: ");
			aThrowable.printStackTrace(System.err);

		}

		@Override
		public void logInfo(final String aMessage) {

			System.out.println(aMessage);
		}

		@Override
		public void logInfo(final Throwable aThrowable) {

			aThrowable.printStackTrace(System.out);
		}
	}

	private static Logger sLog = new Logger();

	private ILogHandler fHandler = new LogHandler();

	/**
	 * Read once when the singleton is built, so setting the property later has no effect.
	 */
	private final boolean fForceVerboseMode = Boolean.getBoolean(DALBENEX_VERBOSE_LOG);

	public static Logger instance() {

		return sLog;
	}

	/**
	 * Nesting depth of disableErrorLogging calls; null rather than zero means logging is not
	 * disabled.
	 */
	private final GCThreadLocal<Integer> fDisableLogError = new GCThreadLocal<>();

	public void disableErrorLogging(final Object aspectImpl) {

		// Objects whose class lies under the ch.dalbenex. packages leave the counter unchanged, so
		// their disable calls are ignored.
		if (aspectImpl.getClass().getName().startsWith("ch.dalbenex.")) {

			return;
		}

		Integer integer = fDisableLogError.get();

		if (integer == null) {

			integer = 1;
		}
		else {

			integer = integer + 1;
		}

		fDisableLogError.set(integer);
	}

	public void enableErrorLogging() {

		final Integer integer = fDisableLogError.get();
		// Example: two disables store 2, the first enable stores 1 and the second removes the
		// value; an enable without any disable is ignored.
		if (integer == null) {

			// no disable methods called
			return;
		}
		else if (integer == 1) {

			fDisableLogError.remove();
		}
		else {

			fDisableLogError.set(integer - 1);
		}
	}

	public boolean isErrorLoggingDisabled() {

		return fDisableLogError.get() != null;
	}

	private boolean inVerboseMode() {

		if (fForceVerboseMode || inDebugMode()) {

			return true;
		}

		return false;
	}

	public void fail(final AssertionFailure e) {

		fHandler.fail(e);
	}

	public void logError(final String aMessage) {

		fHandler.logError(aMessage);
	}

	public void logError(final Throwable aThrowable) {

		fHandler.logError(aThrowable);
	}

	public void logInfo(final Throwable aThrowable) {

		fHandler.logInfo(aThrowable);
	}

	public void logInfo(final String aMessage) {

		fHandler.logInfo(aMessage);
	}

	public void logWarning(final Throwable aThrowable) {

		fHandler.logWarning(aThrowable);
	}

	public void logWarning(final String aMessage) {

		fHandler.logWarning(aMessage);
	}

	public void logVerbose(final Throwable aThrowable) {

		if (inVerboseMode()) {

			fHandler.logInfo(aThrowable);
		}
	}

	public void logVerbose(final String aMessage) {

		if (inVerboseMode()) {

			fHandler.logInfo(aMessage);
		}
	}

	/**
	 * Returns the previous handler so the caller can put it back afterwards.
	 */
	public ILogHandler setLogHandler(final ILogHandler aLogHandler) {

		Assert.assertNotNull(aLogHandler);
		final ILogHandler oldHandler = fHandler;
		fHandler = aLogHandler;
		return oldHandler;
	}

	public boolean inDebugMode() {

		return fHandler.inDebugMode();
	}

	/**
	 * this method could be used to distinguish between development mode and debug
	 */
	public boolean inDevelopmentMode() {

		return fHandler.inDebugMode();
	}
}
