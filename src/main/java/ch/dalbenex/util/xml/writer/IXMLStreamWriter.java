/*
 * Declares a streaming XML output contract: open and close the document and elements, add
 * attributes, write text, and flush a pending start tag through finishStartElement.
 */
package ch.dalbenex.util.xml.writer;

import java.io.IOException;

public interface IXMLStreamWriter {

	void writeStartDocument() throws IOException;
	void writeEndDocument() throws IOException;
	void writeStartElement(String localName) throws IOException;
	void writeAttribute(String localName, String value) throws IOException;
	boolean finishStartElement() throws IOException;
	void writeEndElement() throws IOException;
	void close() throws IOException;
	void writeCharacters(String text) throws IOException ;

}
