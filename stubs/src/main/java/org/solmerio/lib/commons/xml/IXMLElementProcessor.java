// Stand-in for the host engine's org.solmerio.lib.commons.xml.IXMLElementProcessor (not part of this program): only the members this program calls.
package org.solmerio.lib.commons.xml;

/**
 * Processes the XML elements of one kind, while an XML reader visits them.
 *
 * @param <E>
 *            the enum of the element names.
 * @param <X>
 *            the exception processing may throw.
 */
public interface IXMLElementProcessor<E, X extends Exception> {

	/** Returns the element processed. */
	E getTargetElement();

	/** Processes the current element. */
	void process() throws X;
}
