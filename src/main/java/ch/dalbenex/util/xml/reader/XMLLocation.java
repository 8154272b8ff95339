/*
 * Holds an immutable line and column pair, and create converts a SAX locator's numbers to the
 * zero-based form IXMLLocation describes.
 */
package ch.dalbenex.util.xml.reader;

import org.xml.sax.Locator;

/**
 * Simple position in a XML file implementation.
 * 
 */
public class XMLLocation implements IXMLLocation {

	private final int fLineNumber;
	private final int fColumnNumber;
	
	public XMLLocation(final int lineNumber, final int columnNumber) {
		fLineNumber = lineNumber;
		fColumnNumber = columnNumber;
	}
	
	public static IXMLLocation create(final Locator locator) {
		return new XMLLocation(locator.getLineNumber() - 1, locator.getColumnNumber() - 1);
	}
	
	/* (non-Javadoc)
	 * @see ch.dalbenex.util.xml.reader.IXMLLocation#getColumnNumber()
	 */
	@Override
	public int getColumnNumber() {
		return fColumnNumber;
	}
	
	/* (non-Javadoc)
	 * @see ch.dalbenex.util.xml.reader.IXMLLocation#getLineNumber()
	 */
	@Override
	public int getLineNumber() {
		return fLineNumber;
	}
	
	@Override
	public String toString() {
		return "Location(" + fLineNumber + "/" + fColumnNumber + ")"; 
	}
}
