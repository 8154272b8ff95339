/*
 * Finds extension elements by namespace and extension name, either returning them or handing them
 * to a handler.
 */
package ch.dalbenex.util.extension;

public interface IExtensionProvider {

	public void loadFromExtension(String extensionNamespace, String extensionName, IExtensionHandler handler);

	public Iterable<IExtensionHandler.IExtensionElement> getExtensionElements(String extensionNamespace, String extensionName);
}
