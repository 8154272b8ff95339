package ch.dalbenex.util.run;

import ch.dalbenex.util.Assert;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;

import javax.annotation.CheckForNull;

/**
 * {@link Runnable} based {@link MessageQueueRunnable} implementations. Adds methods for sync and
 * async {@link Runnable} execution.
 * 
 */
public class RunnableMessageQueueRunnable extends MessageQueueRunnable<Runnable> implements ISyncAsyncRunnableExecutor {

    /**
     * Sentinel handed to the superclass as the stop message; it must stay a distinct instance, so
     * an ordinary no-op runnable is never taken for it.
     */
    public final static Runnable STOP_MESSAGE = new Runnable() {
        @Override
        public void run() {
        }
    };

    /**
     * Constructs a {@link RunnableMessageQueueRunnable} using a {@link LinkedBlockingQueue} message queue.
     */
    public RunnableMessageQueueRunnable() {
        this(new LinkedBlockingQueue<Runnable>());
    }

    /**
     * Constructs a {@link RunnableMessageQueueRunnable}.
     * 
     * @param messageQueue
     *            The message queue implementation to be used for this {@link RunnableMessageQueueRunnable} instance.
     */
    public RunnableMessageQueueRunnable(final BlockingQueue<Runnable> messageQueue) {
        super(messageQueue, STOP_MESSAGE);
    }

    /**
     * The thread that executed after a {@link RunnableMessageQueueRunnable#run()} method call. 
     */
    @CheckForNull
    private volatile Thread fDispatcherThread;

    @Override
    public void run() {
        // Recorded before the loop starts, so a syncExec issued from inside a dispatched message
        // takes the direct path instead of waiting on its own queue.
        fDispatcherThread = Thread.currentThread();
        super.run();
    }

    @Override
    protected void dispatchMessage(final Runnable message) {
        message.run();
    }

    /**
     * Queues a message {@link Runnable} at the end of the message queue. The method blocks until the message is
     * dispatched.
     * 
     * @param message
     *            The message to be executed.
     */
    @Override
    public void syncExec(final Runnable message) {
        // Without a live dispatcher the message is handled on the calling thread, because a queued
        // message would never complete and the caller would block forever.
        if (Thread.currentThread() == fDispatcherThread || fDispatcherThread == null || isStopped()) {
            // From here on, later syncExec calls from this thread also take the direct path.
            fDispatcherThread = Thread.currentThread();
            saveDispatchMessage(message);
        } else {
            // Wrapping the message lets the caller wait for completion; an exception from the
            // message arrives as ExecutionException and is logged, not rethrown.
            final FutureTask<Void> future = new FutureTask<>(message, null);
            fMessageQueue.offer(future);
            try {
                future.get();
            } catch (InterruptedException | ExecutionException e) {
                Assert.logError(e);
            }
        }
    }

    /**
     * Queues a message {@link Runnable} at the end of the message queue. The method does not block and returns
     * directly.
     * 
     * @param message
     *            The message to be executed.
     */
    @Override
    public void asyncExec(final Runnable message) {
        fMessageQueue.offer(message);
    }

    /**
     * Blocks on the {@link CountDownLatch}. During the wait new messages are dispatched.
     * 
     * @param latch
     *            The count down latch that must be waited on.
     */
    @Override
    public void awaitAndDispatch(final CountDownLatch latch) {
        // The helper thread posts a no-op once the latch opens or its wait is interrupted, so a
        // dispatch pass waiting for messages has one to process and the count is checked again.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    latch.await();
                } catch (InterruptedException e) {
                }
                // Resume waiting....
                asyncExec(new Runnable() {
                    @Override
                    public void run() {
                    }
                });
            }
        }).start();
        // The loop runs as a sync message on the dispatcher thread, so other messages keep being
        // dispatched while this caller stays blocked.
        syncExec(new Runnable() {
            @Override
            public void run() {
                while (latch.getCount() > 0) {
                    try {
                        RunnableMessageQueueRunnable.this.awaitAndDispatch();
                    } catch (InterruptedException e) {
                        // An interrupt ends the wait even while the count is still above zero.
                        return;
                    }
                }
            }
        });
    }

}
