/*
 * Routes SAX events through a stack of element handlers that mirrors the open elements. The
 * constructor pushes the document handler; each start asks the top handler for a child handler and
 * pushes it, character data goes to the top handler, and each end pops and notifies it. Runtime
 * failures are rethrown with the locator's line and column so errors point into the input.
 */
package ch.dalbenex.util.xml.reader;

import ch.dalbenex.util.Assert;

import java.util.Stack;

import javax.annotation.CheckForNull;

import org.xml.sax.Attributes;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * XML document reader implemenation using the {@link DefaultHandler} infrastructure and calling sub element reader
 * implementations that must implement {@link IXMLElementHandler} to parse a XML file.
 */
public class XMLDocumentHandler extends DefaultHandler {

	@CheckForNull
	private Locator fLocator = null;
	/**
	 * The top entry handles the innermost open element; the document handler sits at the bottom.
	 */
	private final Stack<IXMLElementHandler> fElementParsers = new Stack<>();

	public XMLDocumentHandler(final IXMLElementHandler documentParser) {
		fElementParsers.push(documentParser);
	}

	@Override
	public void setDocumentLocator(final Locator locator) {
		fLocator = locator;
	}
	
	public Locator getDocumentLocator() {
		return fLocator;
	}

	@Override
	public void processingInstruction(final String target, final String data) throws SAXException {
		super.processingInstruction(target, data);
	}

	@Override
	public void characters(final char[] ch, final int start, final int length) throws SAXException {
		try {
			fElementParsers.peek().characters(ch, start, length);
		} catch (final RuntimeException e) {
			throw new RuntimeException("at " + getLocation(), e);
		}
	}

	@Override
	public void startElement(final String uri, final String localName, final String qName, final Attributes attributes) throws SAXException {
		try {
			super.startElement(uri, localName, qName, attributes);
			final IXMLElementHandler elementParser = fElementParsers.peek().createSubElementHandler(qName);
			fElementParsers.push(elementParser);
			// The child is pushed before its startElement runs, so the characters and children
			// that follow reach it.
			elementParser.startElement(uri, localName, qName, attributes, fLocator);
		} catch (final RuntimeException e) {
			throw new SAXException("at " + getLocation(), e);
		}
	}

	@Override
	public void endElement(final String uri, final String localName, final String qName) throws SAXException {
		try {
			super.endElement(uri, localName, qName);
			fElementParsers.pop().endElement(uri, localName, qName);
			// An empty stack means the document handler itself was popped by an end event; this is
			// raised through Assert.fail.
			if (fElementParsers.isEmpty()) {
				throw Assert.fail("further elements after root");
			}
		} catch (final RuntimeException e) {
			throw new RuntimeException("at " + getLocation(), e);
		}
	}

	public String getLocation() {
		if (fLocator == null)
			return "unkown location";
		return fLocator.getLineNumber() + "/" + fLocator.getColumnNumber();
	}

}
