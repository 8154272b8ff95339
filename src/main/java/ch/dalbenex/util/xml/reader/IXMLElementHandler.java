/*
 * Callbacks a handler gets for its own element, with createSubElementHandler supplying the handler
 * used for each child element; XMLDocumentHandler sends each SAX event to the handler of the
 * innermost open element.
 */
package ch.dalbenex.util.xml.reader;

import org.xml.sax.Attributes;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;

/**
 * Interface for the element parsing that is used by {@link XMLDocumentHandler}.
 * 
 */
public interface IXMLElementHandler {

	void startElement(String uri, String localName, String name, Attributes attributes, Locator locator)
			throws SAXException;

	void endElement(String uri, String localName, String name) throws SAXException;

	void characters(char[] ch, int start, int length) throws SAXException;

	IXMLElementHandler createSubElementHandler(String qName) throws SAXException;

}
