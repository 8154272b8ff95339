package ch.dalbenex.util.migration;

/**
 * Class for DataVersioning errors that occur while migrating from an older to a new model version
 */
public class MigrationException extends Exception {

	private static final long serialVersionUID = 1L;

	/**
	 * Checked exception, so callers of migrate and getVersion must handle failed migrations.
	 */
	public MigrationException(final Throwable aNestedException) {

		super(aNestedException);
	}

	public MigrationException(final String aMessage, final Throwable aNestedException) {

		super(aMessage, aNestedException);
	}

	public MigrationException(final String aMessage) {

		super(aMessage);
	}
}
