/*
 * Receives everything Logger forwards, as messages or throwables, and reports debug mode, which
 * also turns on Logger's verbose output.
 */
package ch.dalbenex.util.log;

import ch.dalbenex.util.AssertionFailure;

public interface ILogHandler {

	void fail(AssertionFailure e);

	void logError(String aMessage);

	void logError(Throwable aThrowable);

	void logWarning(String aMessage);

	void logWarning(Throwable aThrowable);

	void logInfo(String aMessage);

	void logInfo(Throwable aThrowable);

	boolean inDebugMode();
}
