/*
 * Adapts XMLWriter to IXMLStreamWriter. A start element's name and attributes are buffered until
 * the next call other than writeAttribute hands them to XMLWriter.startTag; a stack of open names
 * lets writeEndElement pass the matching name to endTag. Tags are written without tabs or
 * newlines.
 */
package ch.dalbenex.util.xml.writer;

import ch.dalbenex.util.Assert;

import java.io.IOException;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Stack;

import javax.annotation.CheckForNull;

public class XMLWriterStreamWriter implements IXMLStreamWriter {

	private final XMLWriter fWriter;
	private final Stack<String> fElements = new Stack<String>();
	@CheckForNull
	private String fPendingStartTagElement;
	private final HashMap<String, String> fAttributes = new HashMap<String, String>();

	public XMLWriterStreamWriter(OutputStream stream) {
		fWriter = new XMLWriter(stream);
	}

	@Override
	public void close() {
		fWriter.close();

	}

	@Override
	public void writeAttribute(String name, String value) {
		// Attributes are accepted only while a start tag is still pending.
		Assert.assertNotNull("attribute must be set before any nested elements or text is appended",
				fPendingStartTagElement);
		fAttributes.put(name, value);
	}

	@Override
	public void writeCharacters(String value) {
		writeLastElementStart();
		fWriter.printCharacters(value);
	}

	@Override
	public void writeEndElement() {
		writeLastElementStart();
		// If the start tag was only just handed over, XMLWriter sees an end with the same name
		// next and writes a self-closing tag.
		fWriter.endTag(fElements.pop(), false, false);

	}

	@Override
	public void writeStartDocument() {
		fWriter.printXMLVersion();
	}

	@Override
	public void writeStartElement(String element) {
		fElements.push(element);
		// The previous element's start tag is handed over before the new one becomes pending.
		writeLastElementStart();
		fPendingStartTagElement = element;
	}


	@Override
	public boolean finishStartElement()  {
		return writeLastElementStart();
	}


	/**
	 * True only when a pending start tag was handed over; clearing the map here is allowed because
	 * XMLWriter keeps its own copy.
	 */
	private boolean writeLastElementStart() {
		if (fPendingStartTagElement == null) {
			return false;
		} else {
			fWriter.startTag(fPendingStartTagElement, fAttributes, false, false);
			fAttributes.clear();
			fPendingStartTagElement = null;
			return true;
		}
	}


	@Override
	public void writeEndDocument() throws IOException {
		// Only checks that every element was closed; nothing is written.
		Assert.assertTrue("last element not closed", fElements.isEmpty());
	}

}
