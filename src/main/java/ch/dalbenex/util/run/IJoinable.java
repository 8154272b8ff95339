package ch.dalbenex.util.run;

import java.util.concurrent.TimeUnit;

/**
 * The objects that should be waited on.
 * <p>
 * <b>Test cases for this method should consider the case that the joined
 * object is wakened with an <code>InterruptedException</code></b>
 */
public interface IJoinable {

	/**
	 * A joinable that is already finished. Both join methods return true at once without blocking,
	 * so it can stand in where nothing needs waiting.
	 */
	public static final IJoinable FINISHED = new IJoinable() {

		@Override
		public boolean join(long timeOut, TimeUnit unit) {
			return true;
		}

		@Override
		public boolean join() {
			return true;
		}
	};

	/**
	 * Wait for another object to finish its operation.
	 * @return <code>true</code> if the event has triggered, <code>false</code> otherwise.
	 */
	boolean join();

	/**
	 * Wait for another object to finish its operation with the ability to specify a time unit.
	 * @return <code>true</code> if the event has triggered within the allotted
	 * 		time, <code>false</code> otherwise.
	 */
	boolean join(long timeOut, TimeUnit unit);

}
