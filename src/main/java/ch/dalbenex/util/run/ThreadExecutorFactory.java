package ch.dalbenex.util.run;

/**
 * {@link IWorkcycleExecutorFactory} implementation using a {@link Thread} for each workcycle {@link Runnable} instance.
 * 
 */
public class ThreadExecutorFactory implements IWorkcycleExecutorFactory {
	
	/**
	 * The shared instance of the {@link ThreadExecutorFactory}.
	 */
	public static IWorkcycleExecutorFactory INSTANCE = new ThreadExecutorFactory();
	
	/**
	 * Each runnable gets its own thread, which ends as soon as run returns false.
	 */
	private static class WorkcycleExecutorThread extends Thread {
		
		private final IWorkcycleRunnable fRunnable;
		
		public WorkcycleExecutorThread(final IWorkcycleRunnable runnable) {
			fRunnable = runnable;
		}

		public WorkcycleExecutorThread(final IWorkcycleRunnable runnable, final String name) {
			super(name);
			fRunnable = runnable;
		}

		@Override
		public void run() {
			// init runs once on the new thread before the first work cycle.
			fRunnable.init();
			while (fRunnable.run());
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see ch.dalbenex.util.run.IWorkcycleExecutorFactory#execute(ch.dalbenex.util.run.IWorkcycleRunnable)
	 */
	@Override
	public void execute(final IWorkcycleRunnable runnable) {
		// Without a name the thread gets the default name that Thread assigns.
		new WorkcycleExecutorThread(runnable).start();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see ch.dalbenex.util.run.IWorkcycleExecutorFactory#execute(java.lang.String,
	 * ch.dalbenex.util.run.IWorkcycleRunnable)
	 */
	@Override
	public void execute(final String name, final IWorkcycleRunnable runnable) {
		new WorkcycleExecutorThread(runnable, name).start();
	}
}
