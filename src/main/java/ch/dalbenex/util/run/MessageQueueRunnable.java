package ch.dalbenex.util.run;

import ch.dalbenex.util.Assert;

import java.util.concurrent.BlockingQueue;

/**
 * The runnable guards the dispatcher of a queue.
 */
public abstract class MessageQueueRunnable<E> implements Runnable {

	protected final BlockingQueue<E> fMessageQueue;
	private final E fStopMessage;
	/**
	 * Once set, take returns the stop message without touching the queue, so later calls never
	 * block.
	 */
	private volatile boolean fStopped = false;

	/**
	 * The runnable guards the dispatcher of a queue until <code>fStopMessage</code> is taken.
	 * <p>
	 * <b>Note</b>: <code>fStopMessage</code> must be queued to stop the <code>Runnable.run</code> method.
	 * 
	 * @param messageQueue
	 *            the blocking queue
	 * @param stopMessage
	 *            the stop message
	 */
	public MessageQueueRunnable(BlockingQueue<E> messageQueue, E stopMessage) {
		fMessageQueue = messageQueue;
		this.fStopMessage = stopMessage;
	}

	/**
	 * Get the object that stops the <code>MessageQueueRunnable</code> when it is handed to it.
	 * 
	 * @return The stop message.
	 */
	public E getStopMessage() {
		return this.fStopMessage;
	}

	/**
	 * Call to signal the queue handler that it will be stopped. The stop takes effect once the stop
	 * message is taken from the queue.
	 */
	public void stop() {
		fMessageQueue.offer(getStopMessage());
	}

	/**
	 * @return <code>true</code> once the stop message is taken: no message is dispatched from the queue any more.
	 */
	protected boolean isStopped() {
		return fStopped;
	}

	/**
	 * Runs the queue dispatcher that dispatches all messages until <code>fStopMessage</code> is taken.
	 */
	@Override
	public void run() {
		E message;
		// Compared by identity: only the stop object itself ends the loop, not an equal message.
		while ((message = take()) != fStopMessage) {
			saveDispatchMessage(message);
		}
	}

	/**
	 * Dispatches a message if one is available.
	 * <p>
	 * Note: This operation doesn't dispatch the stop message
	 * 
	 * @return <code>true</code> if an object has been found and dispatched, <code>false</code> otherwise.
	 */
	public boolean dispatch() throws InterruptedException {
		// Returns false without blocking when nothing is queued.
		if (fMessageQueue.isEmpty()) {
			return false;
		}

		awaitAndDispatch();

		return true;
	}

	/**
	 * Dispatches a message, waiting for one to be available.
	 * 
	 * @throws InterruptedException
	 *             if the stop message is taken instead of a message
	 */
	public void awaitAndDispatch() throws InterruptedException {
		final E message = take();

		if (message == fStopMessage) {
			// After the stop message every further call throws at once, because fStopped is set.
			throw new InterruptedException();
		}

		saveDispatchMessage(message);
	}

	protected void saveDispatchMessage(E message) {
		try {
			dispatchMessage(message);
		} catch (Throwable t) {
			handleDispatchMessageException(t);
		}
	}

	protected void handleDispatchMessageException(Throwable t) {
		Assert.logError(t);
	}

	private E take() {
		if (fStopped) {
			return fStopMessage;
		}
		
		E message;
		
		try {
			message = fMessageQueue.take();
		} catch (final InterruptedException e) {
			message = fStopMessage;
		}

		if (message == fStopMessage) {
			fStopped = true;
		}
		
		return message;
	}
	
	/**
	 * The implementor dispatches messages.
	 * 
	 * @param message
	 *            the dispatched message.
	 */
	protected abstract void dispatchMessage(E message);
}
