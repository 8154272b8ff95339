/*
 * Writes XML text through a PrintWriter in a chosen charset, driven by a small state machine: each
 * public call is passed to the current IState, which returns the next state. A start tag is held
 * back in PendingStartTagState so that an endTag with the same name right after it yields a
 * self-closing tag; any other call first writes the held tag. fTab tracks nesting depth for tab
 * indentation, raised when a start tag is written and lowered by a written end tag. Only the
 * initial state accepts printXMLVersion.
 */
package ch.dalbenex.util.xml.writer;

import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.charset.Charset;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.annotation.CheckForNull;

/**
 An XMLWriter writes XML tags and text directly to an output stream.
*/
public class XMLWriter {

	/**
	 * Writes directly; it serves as the shared state after the first call and as the base whose
	 * methods the other states reuse.
	 */
	private class DefaultState implements IState {

		protected void printTag(String name, @CheckForNull Map<String, ?> attributes, boolean shouldTab, boolean newLine) {
			StringBuffer sb = new StringBuffer();
			printOpenTag(name, attributes, sb);
			printCloseTag(shouldTab, newLine, sb);
		}

		protected void printOpenTag(String name, @CheckForNull Map<String, ?> attributes,
				StringBuffer sb) {
			sb.append("<");
			sb.append(name);
			if (attributes != null) {
				for (Map.Entry<String, ?> entry : attributes.entrySet()) {
					sb.append(" ");
					sb.append(entry.getKey());
					sb.append("=\"");
					appendEscaped(sb, String.valueOf(entry.getValue()));
					sb.append("\"");
				}
			}
		}

		protected void printCloseTag(boolean shouldTab, boolean newLine,
				StringBuffer sb) {
			sb.append(">");
			// Tabs go straight to the PrintWriter before the buffered tag is printed, so they
			// precede the tag.
			if (shouldTab) {
				printTabulation();
			}
			if (newLine) {
				fWriter.println(sb.toString());
			} else {
				fWriter.print(sb.toString());
			}
		}

		public void printTabulation() {
			for (int i = 0; i < fTab; i++) {
					fWriter.print('\t');
			}
		}

		@Override
		public IState printXMLVersion() {
			throw new IllegalStateException("must be the first call");
		}

		@Override
		public IState startTag(String name, @CheckForNull Map<String, ?> attributes, boolean shouldTab, boolean newLine) {
			return new PendingStartTagState(name, attributes, shouldTab, newLine);
		}
		
		@Override
		public IState endTag(String name, boolean shouldTab, boolean newLine) {
			// Decremented before printing so the end tag gets the same tab count as its start tag:
			// root at 0 tabs raises fTab to 1, child at 1 tab raises it to 2, child's end tag
			// drops it back to 1 tab.
			fTab = fTab - 1;
			printTag("/" + name, null, shouldTab,newLine);
			return fDefaultState;
		}

		@Override
		public IState print(char c) {
			fWriter.print(c);
			return fDefaultState;
		}


		@Override
		public IState print(String text) {
			fWriter.print(text);
			return fDefaultState;
		}


		@Override
		public void close() {
		}

	}

	/**
	 * Each method returns the state to use for the next call; the caller stores it in fState.
	 */
	private interface IState {
		IState printXMLVersion();

		IState startTag(String name, @CheckForNull Map<String, ?> attributes, boolean shouldTab, boolean newLine);

		IState endTag(String name, boolean shouldTab, boolean newLine);
		void close();
		IState print(String string);
		IState print(char c);

	}

	/**
	 * Differs from DefaultState only in accepting printXMLVersion, which is therefore valid only
	 * as the very first call.
	 */
	private class InitialState extends DefaultState {

		@Override
		public IState printXMLVersion() {
			String version = "1.0";
			// Charset's string form is its canonical name, so "UTF8" is declared as "UTF-8";
			// println puts a newline after the declaration.
			fWriter.println("<?xml version=\"" + version + "\" encoding=\""
					+ fEncoding + "\"?>");
			return fDefaultState;
		}

	}

	private class PendingStartTagState extends DefaultState {

		private final String fName;
		@CheckForNull
		private final Map<String, ?> fAttributes;
		private final boolean fShouldTab;
		private final boolean fNewLine;

		public PendingStartTagState(String name, @CheckForNull Map<String, ?> attributes, boolean shouldTab,
				boolean newLine) {
			fName = name;
			// Copied so the caller may clear or reuse its map before the held tag is written.
			fAttributes = createLinkedHashMap(attributes);
			fShouldTab = shouldTab;
			fNewLine = newLine;
		}

		@CheckForNull
		private <V> Map<String, V> createLinkedHashMap(@CheckForNull Map<String, V> attributes) {
			if (attributes == null) {
				return null;
			}
			return new LinkedHashMap<>(attributes);
		}


		@Override
		public void close() {
			// Writes the held start tag so an open element is not lost when the writer closes.
			lastStartTag();
			super.close();
		}

		private void lastStartTag() {
			printTag(fName, fAttributes, fShouldTab, fNewLine);
			// Raised only when the start tag is really written; the self-closing path never
			// touches fTab.
			fTab = fTab + 1;
		}


		@Override
		public IState endTag(String name, boolean shouldTab, boolean newLine) {
			// Same name: emits e.g. <a x="1"/>, using the end call's tab and newline flags; fTab
			// stays as it was.
			if (name.equals(fName)) {
				StringBuffer sb = new StringBuffer();
				printOpenTag(name, fAttributes, sb);
				sb.append('/');
				printCloseTag(shouldTab, newLine, sb);
				return fDefaultState;
			}
			// Different name: the held tag is written as a normal start tag, then the end tag
			// follows, each adjusting fTab.
			lastStartTag();
			return super.endTag(name, shouldTab, newLine);
		}

		@Override
		public IState printXMLVersion() {
			lastStartTag();
			return super.printXMLVersion();
		}

		@Override
		public IState startTag(String name, Map<String, ?> attributes, boolean shouldTab, boolean newLine) {
			lastStartTag();
			return super.startTag(name, attributes, shouldTab, newLine);
		}

		@Override
		public IState print(char c) {
			lastStartTag();
			return super.print(c);
		}


		@Override
		public IState print(String text) {
			lastStartTag();
			return super.print(text);
		}


	}


	private final Charset fEncoding;
	private final PrintWriter fWriter;
	/**
	 * One instance shared by every transition that returns to plain writing.
	 */
	private final DefaultState fDefaultState = new DefaultState();

	private int fTab;
	private IState fState;

	/**
	 Display a valid xml with default encoding (UTF8).
	*/

	public XMLWriter(OutputStream output){
		this(output,Charset.forName("UTF8"));
	}
	
	/**
	 Display a valid xml with a specfic encoding.
	*/
	public XMLWriter(OutputStream output, Charset encoding) {
		fWriter = new PrintWriter(new OutputStreamWriter(output, encoding));
		fEncoding = encoding;
		fTab = 0;
		fState = new InitialState();
		
	}

	/**
	 Display version and encoding.
	*/
	public void printXMLVersion() {
		fState = fState.printXMLVersion();
	}
	

	public void endTag(String name) {
		endTag(name,true,true);
	}
	
	public void endTag(String name,boolean shouldTab, boolean newLine) {
		fState =fState.endTag(name, shouldTab, newLine);
	}

	public void printSimpleTag(String name,@CheckForNull  Object value) {
		// A null value writes nothing; otherwise e.g. at depth 1 it writes a tab, <name>escaped
		// value</name> and a newline.
		if(value!=null){
			startTag(name, null, true, false);
			fState = fState.print(getEscaped(String.valueOf(value)));
			endTag(name, false, true);
		}
	}
	
	public void printTabulation() {
		for (int i = 0; i < fTab; i++) {
				// Goes through the state, so a held start tag is written first and raises fTab
				// before the tabs are counted.
				fState = fState.print('\t');
		}
	}
	

	public void startTag(String name, @CheckForNull  Map<String, ?> attributes) {
		startTag(name,attributes,true,true);
	}
	
	public void startTag(String name, @CheckForNull Map<String, ?> attributes, boolean shouldTab, boolean newLine) {
		fState =fState.startTag(name, attributes, shouldTab, newLine);
	}


	private static void appendEscapedChar(StringBuffer result, char ch) {
		String s = getReplacement(ch);
		if (s != null) {
			result.append(s);
		} else {
			result.append(ch);
		}
	}


	/**
	 * Escapes '<', '>', '&', '"', and '\''.
	 */
	public static String getEscaped(String content) {
		StringBuffer sb = new StringBuffer(content.length() + 10);
		appendEscaped(sb, content);
		return sb.toString();
	}

	public static void appendEscaped(StringBuffer result,String append) {
		for (int i = 0; i < append.length(); i++) {
			appendEscapedChar(result, append.charAt(i));
		}
	}

	/**
	 * Returns null for every character that needs no entity, so appendEscapedChar copies it
	 * unchanged.
	 */
	@CheckForNull
	private static String getReplacement(char ch) {
		switch (ch) {
		case '<': {
			return "&lt;";
		}
		case '>': {
			return "&gt;";
		}
		case '&': {
			return "&amp;";
		}
		case '"': {
			return "&quot;";
		}
		case '\'': {
			return "&apos;";
		}
		}
		return null;
	}


	public void printCharacters(String value) {
		// Only &, < and > are escaped; & is replaced first so the ampersands of the added entities
		// are not escaped again.
		fState = fState.print(value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;"));
	}
	
	/**
	 Terminate the writer.
	*/

	public void close() {
		// The state is closed before the PrintWriter so a held start tag is flushed to the stream.
		this.fState.close();
		fWriter.close();
	}

}
