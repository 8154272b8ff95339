/*
 * Stores the source and target versions of a migrator and returns them through final getters,
 * leaving only migrate for subclasses to implement.
 */
package ch.dalbenex.util.migration;

public abstract class AbstractVersionMigrator<V, H> implements IVersionMigrator<V, H> {

	private final V fSourceVersion;

	private final V fTargetVersion;

	public AbstractVersionMigrator(final V aSourceVersion, final V aTargetVersion) {

		fSourceVersion = aSourceVersion;
		fTargetVersion = aTargetVersion;
	}

	@Override
	public final V getSourceVersion() {

		return fSourceVersion;
	}

	@Override
	public final V getTargetVersion() {

		return fTargetVersion;
	}
}
