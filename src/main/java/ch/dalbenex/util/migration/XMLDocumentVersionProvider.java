/*
 * Reads the version of a JDOM document from an attribute of a child element of its root, by
 * default the version attribute of a Format element, and converts the attribute text with the
 * given converter. It returns null when the element or the attribute is missing, which
 * MigrationList treats as the first version.
 */
package ch.dalbenex.util.migration;

import ch.dalbenex.util.convert.IConverter;

import javax.annotation.CheckForNull;

import org.jdom.Attribute;
import org.jdom.Document;
import org.jdom.Element;

public class XMLDocumentVersionProvider<V> implements IVersionProvider<V, Document> {

	public static final String XML_VERSION_ELEMENT = "Format";

	public static final String XML_VERSION_ATTRIBUTE = "version";

	private final String fVersionElement;

	private final String fVersionAttribute;

	private final IConverter<String, V> fVersionConverter;

	public XMLDocumentVersionProvider(final IConverter<String, V> aVersionConverter) {

		this(XML_VERSION_ELEMENT, XML_VERSION_ATTRIBUTE, aVersionConverter);
	}

	public XMLDocumentVersionProvider(final String aVersionElement, final String aVersionAttribute, final IConverter<String, V> aVersionConverter) {

		fVersionElement = aVersionElement;
		fVersionAttribute = aVersionAttribute;
		fVersionConverter = aVersionConverter;
	}

	@CheckForNull
	@Override
	public V getVersion(final Document aDocument) {

		// Only the first direct child of the root with this name is looked at; deeper elements are
		// not found.
		final Element versionElement = aDocument.getRootElement().getChild(fVersionElement);
		if (versionElement == null) {

			return null;
		}

		final Attribute versionAttribute = versionElement.getAttribute(fVersionAttribute);
		if (versionAttribute == null) {

			return null;
		}

		return fVersionConverter.convert(versionAttribute.getValue());
	}
}
