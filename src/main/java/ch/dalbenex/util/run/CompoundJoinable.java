/*
 * Joins several IJoinables one after another and succeeds only if each of them succeeds; the timed
 * variant spreads one time budget over the whole sequence.
 */
package ch.dalbenex.util.run;

import ch.dalbenex.util.collection.CollectionUtil;

import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class CompoundJoinable implements IJoinable {

	private final List<IJoinable> fJoinables;

	public CompoundJoinable(IJoinable... joinables) {
		this(Arrays.asList(joinables));
	}

	public CompoundJoinable(List<? extends IJoinable> joinables) {
		fJoinables = CollectionUtil.asList(joinables);
	}

	@Override
	public boolean join() {
		for (IJoinable joinable : fJoinables) {
			// Stops at the first failure, so the joinables after it are not waited on.
			if (!joinable.join()) {
				return false;
			}
		}

		return true;
	}

	@Override
	public boolean join(long timeOut, TimeUnit unit) {
		final long start = System.currentTimeMillis();

		final long millis = unit.toMillis(timeOut);

		for (IJoinable joinable : fJoinables) {
			// compute time
			final long timeElapsed = System.currentTimeMillis() - start;

			// Each joinable gets whatever is left of the shared budget, floored at zero; e.g. 100
			// ms total and a first join taking 70 ms leaves 30 ms for the second.
			final long remaining = Math.max(0, millis - timeElapsed);

			if (!joinable.join(remaining, TimeUnit.MILLISECONDS)) {
				return false;
			}
		}

		return true;
	}
}
