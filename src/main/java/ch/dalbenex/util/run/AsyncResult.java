package ch.dalbenex.util.run;

import ch.dalbenex.util.Assert;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicReference;

/**
 * A class that allows others to wait for a result that is set asynchronously.
 *
 * @param <V> the type of the wrapped value or object.
 */
public class AsyncResult<V> {

    private final AtomicReference<V> fResult = new AtomicReference<V>();
    /**
     * The task only hands back what fResult holds, so get() blocks until setResult runs the task
     * and then returns that value.
     */
    private final FutureTask<V> fTask = new FutureTask<V>(new Callable<V>() {

        @Override
        public V call() throws Exception {
            return fResult.get();
        }
    });

    public void setResult(V result) {
        Assert.assertFalse("result cannot be set twice", fTask.isDone());

        // The value must be stored before the task runs, or call() would complete the future with
        // the previous value.
        fResult.set(result);

        // Running the task completes the future and wakes every waiting get().
        fTask.run();
    }

    public V get() throws InterruptedException, ExecutionException {
        return fTask.get();
    }

    public V get(long timeOut, TimeUnit unit) throws InterruptedException, ExecutionException, TimeoutException {
        return fTask.get(timeOut, unit);
    }

}
