/*
 * Wraps another IXMLStreamWriter and writes a newline plus two spaces per nesting level before
 * each start tag, and before end tags of elements that already had content. A stack holds one flag
 * per open element saying whether indentation applies; an xml:space="preserve" attribute clears it
 * for that element and its descendants. Whether an element had content is learned by asking the
 * wrapped writer to finish its start tag just before the end tag.
 */
package ch.dalbenex.util.xml.writer;

import java.io.IOException;
import java.util.Stack;

public class IndentingStreamWriter implements IXMLStreamWriter {
	
	private static final String sIndentPerLevel = "  ";

	private final IXMLStreamWriter fWriter;
	/**
	 * Starts as a bare newline, so the root start tag follows a line break; for example, inside
	 * two open elements it is "\n    ".
	 */
	private final StringBuilder fIndention = new StringBuilder("\n");
	private final Stack<Boolean> fEnableIndent = new Stack<>();

	public IndentingStreamWriter(IXMLStreamWriter writer) {
		fWriter = writer;
	}

	@Override
	public void close() throws IOException {
		fWriter.close();
	}

	@Override
	public void writeAttribute(String localName, String value) throws IOException {
		checkXMLSpace(localName, value);
		fWriter.writeAttribute(localName, value);
	}

	private void checkXMLSpace(String localName, String value) {
		// Replaces the top flag, so it must follow writeStartElement; on an empty stack pop
		// throws. A cleared flag stays cleared here and is inherited by children through indent.
		fEnableIndent.push(fEnableIndent.pop() && !(localName.equals("xml:space") && value.equals("preserve")));
	}

	@Override
	public void writeCharacters(String string) throws IOException {
		fWriter.writeCharacters(string);
	}

	@Override
	public void writeEndDocument() throws IOException {
		fWriter.writeEndDocument();
	}

	@Override
	public void writeEndElement() throws IOException {
		// True means the start tag was still pending, so the element is empty and gets no line
		// break before its end.
		boolean wasFinished = fWriter.finishStartElement();
		// Shrinks first so the end tag lines up with its start tag, e.g. "\n    " becomes "\n  ".
		fIndention.delete(fIndention.length() - sIndentPerLevel.length(), fIndention.length());
		if (fEnableIndent.pop() && (!wasFinished)) {
			fWriter.writeCharacters(fIndention.toString());
		}
		fWriter.writeEndElement();
	}


	@Override
	public boolean finishStartElement() throws IOException {
		return fWriter.finishStartElement();
	}

	@Override
	public void writeStartDocument() throws IOException {
		fWriter.writeStartDocument();
	}

	@Override
	public void writeStartElement(String localName) throws IOException {
		indent();
		fWriter.writeStartElement(localName);
	}

	private void indent() throws IOException {
		// The root defaults to indenting; nested elements copy their parent's flag.
		fEnableIndent.push(fEnableIndent.isEmpty() ? true : fEnableIndent.peek());
		if (fEnableIndent.peek()) {
			fWriter.writeCharacters(fIndention.toString());
		}
		fIndention.append(sIndentPerLevel);
	}

}
