package ch.dalbenex.util.run;

/**
 * Implementors should consume only limited time for processing in a run cycle.
 */
public interface IWorkcycleRunnable {

	/**
	 * The work is done in short cycles; run returns false once finished.
	 */
	void init();

	/**
	 * implement the workcycle
	 * @return true if workcycle not finished
	 */
	boolean run();

}
