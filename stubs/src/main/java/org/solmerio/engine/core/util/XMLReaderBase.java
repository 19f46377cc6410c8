// Stand-in for the host engine's org.solmerio.engine.core.util.XMLReaderBase (not part of this program): only the members this program calls.
package org.solmerio.engine.core.util;

import java.io.IOException;
import java.io.StringReader;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.lib.commons.xml.IXMLElementProcessor;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Base class of readers that visit the elements of an XML document. Elements and attributes are named by the
 * constants of enums (the constant's name is the XML name); processors work on the current element.
 *
 * @param <E>
 *            the enum of the element names.
 * @param <A>
 *            the enum of the attribute names.
 * @param <X>
 *            the exception processors may throw.
 */
public abstract class XMLReaderBase<E extends Enum<E>, A extends Enum<A>, X extends Exception> {

	/** The XML text. */
	private final String xml;

	/** The element processors work on. */
	private Element currentElement;

	/** Creates the reader of the XML text. */
	protected XMLReaderBase(String xml, Class<A> attributeClass) {
		this.xml = xml;
	}

	/** Returns a description of where the XML comes from, for messages. */
	protected abstract String getLocation();

	/** Parses the XML; the document element becomes the current element. */
	protected void parseAndWrapExceptions() throws SolmeRioException {
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
			factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			currentElement = factory.newDocumentBuilder().parse(new InputSource(new StringReader(xml)))
					.getDocumentElement();
		} catch (ParserConfigurationException | SAXException | IOException e) {
			throw new SolmeRioException("Could not parse XML of " + getLocation() + ": " + e.getMessage(), e);
		}
	}

	/** Lets the processor process each descendant of the current element with the processor's target name. */
	protected void processDecendantElements(IXMLElementProcessor<E, X> processor) throws X {
		Element parent = currentElement;
		NodeList elements = parent.getElementsByTagName(processor.getTargetElement().name());
		try {
			for (int i = 0; i < elements.getLength(); i++) {
				currentElement = (Element) elements.item(i);
				processor.process();
			}
		} finally {
			currentElement = parent;
		}
	}

	/** Lets the processor process each child of the current element with the processor's target name. */
	protected void processChildElements(IXMLElementProcessor<E, X> processor) throws X {
		Element parent = currentElement;
		String name = processor.getTargetElement().name();
		try {
			for (Node child = parent.getFirstChild(); child != null; child = child.getNextSibling()) {
				if (child instanceof Element && child.getNodeName().equals(name)) {
					currentElement = (Element) child;
					processor.process();
				}
			}
		} finally {
			currentElement = parent;
		}
	}

	/** Returns the attribute of the current element, {@code null} if it has none. */
	protected String getStringAttribute(A attribute) {
		if (!currentElement.hasAttribute(attribute.name())) {
			return null;
		}
		return currentElement.getAttribute(attribute.name());
	}

	/** Returns the attribute of the current element; fails if it has none or an empty one. */
	protected String getNonEmptyStringAttribute(A attribute) throws IOException {
		String value = getStringAttribute(attribute);
		if (value == null || value.isEmpty()) {
			throw new IOException("Missing attribute " + attribute.name() + " in " + getLocation());
		}
		return value;
	}

	/** Returns the attribute of the current element as a number, -1 if it has none or none that is a number. */
	protected int getIntAttribute(A attribute) {
		String value = getStringAttribute(attribute);
		if (value == null) {
			return -1;
		}
		try {
			return Integer.parseInt(value.trim());
		} catch (NumberFormatException e) {
			return -1;
		}
	}

	/** Returns the attribute of the current element as a constant of the enum, {@code null} if it has none. */
	protected <T extends Enum<T>> T getEnumAttribute(A attribute, Class<T> enumClass) {
		String value = getStringAttribute(attribute);
		if (value == null) {
			return null;
		}
		return Enum.valueOf(enumClass, value.trim());
	}

	/** Returns the text of the current element. */
	protected String getText() {
		return currentElement.getTextContent();
	}

	/** Returns the text of the first child element of the current element with the name, {@code null} if none. */
	protected String getChildText(E element) {
		for (Node child = currentElement.getFirstChild(); child != null; child = child.getNextSibling()) {
			if (child instanceof Element && child.getNodeName().equals(element.name())) {
				return child.getTextContent();
			}
		}
		return null;
	}
}
