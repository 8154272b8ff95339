/*
 * Contract for handlers that read extension declarations. Elements expose attributes, child
 * elements, contributor details and creation of objects named by a class attribute.
 */
package ch.dalbenex.util.extension;

import ch.dalbenex.util.ObjectCreationException;

import java.util.List;

import javax.annotation.CheckForNull;

public interface IExtensionHandler {

	public static interface IExtensionElement {

		@CheckForNull
		String getAttributeValue(String attr);

		List<IExtensionElement> getChildren(String name);

		List<IExtensionElement> getChildren();

		/**
		 * Failure to build the object surfaces as ObjectCreationException.
		 */
		Object createExecutableExtension(String bundleClass) throws ObjectCreationException;

		String getDeclaringExtensionNamespaceIdentifier();

		String getContributorName();
	}

	public boolean loadFromDesciption(IExtensionElement extension);
}
