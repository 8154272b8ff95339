package ch.dalbenex.util.xml.reader;

/**
 * Interface for identification position in a XML file.
 * 
 */
public interface IXMLLocation {

	/**
	 * @return The column number starting at 0.
	 */
	int getColumnNumber();

	/**
	 * @return The line number starting at 0.
	 */
	int getLineNumber();

}
