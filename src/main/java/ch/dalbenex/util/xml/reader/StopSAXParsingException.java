package ch.dalbenex.util.xml.reader;

import org.xml.sax.SAXException;

/**
 * A {@link StopSAXParsingException} is thrown to stop the parsing for a {@link XMLElementReader} instance.
 *
 */
public class StopSAXParsingException extends SAXException {

	private static final long serialVersionUID = -2430572892348243456L;

	@Override
	public synchronized Throwable fillInStackTrace() {
		// Skipping stack capture keeps this exception cheap, since it only signals that parsing
		// should end.
		return this; // Avoid creating the stack trace.
	}
	
}
