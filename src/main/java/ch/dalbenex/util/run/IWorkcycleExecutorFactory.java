/*
 * Declares running an IWorkcycleRunnable, optionally with a given name.
 */
package ch.dalbenex.util.run;

public interface IWorkcycleExecutorFactory {

	void execute(IWorkcycleRunnable workcycle);

	void execute(String name, IWorkcycleRunnable workcycle);

}
