// Stand-in for the host engine's org.solmerio.lib.commons.xml.XMLUtils (not part of this program): only the members this program calls.
package org.solmerio.lib.commons.xml;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

/** Static helpers for DOM trees. */
public class XMLUtils {

	/** Returns the element nodes of the list, in order. */
	public static List<Element> elementNodes(NodeList nodes) {
		List<Element> result = new ArrayList<>();
		for (int i = 0; i < nodes.getLength(); i++) {
			if (nodes.item(i) instanceof Element) {
				result.add((Element) nodes.item(i));
			}
		}
		return result;
	}

	/** Returns the child elements of the element with the name, in order. */
	public static List<Element> getNamedChildren(Element element, String name) {
		List<Element> result = new ArrayList<>();
		for (Element child : elementNodes(element.getChildNodes())) {
			if (name.equals(child.getTagName())) {
				result.add(child);
			}
		}
		return result;
	}

	/** Returns the first child element with the name, or null. */
	public static Element getNamedChild(Element element, String name) {
		List<Element> children = getNamedChildren(element, name);
		if (children.isEmpty()) {
			return null;
		}
		return children.get(0);
	}

	/** Returns the last child element with the name, or null. */
	public static Element getLastNamedChild(Element element, String name) {
		List<Element> children = getNamedChildren(element, name);
		if (children.isEmpty()) {
			return null;
		}
		return children.get(children.size() - 1);
	}

	/** Returns the text content of the first child element with the name, or null if there is none. */
	public static String getNamedChildContent(Element element, String name) {
		Element child = getNamedChild(element, name);
		if (child == null) {
			return null;
		}
		return child.getTextContent();
	}

	/** Returns the first element whose child with the name has the content, or null. */
	public static Element getElementByChildContent(List<Element> elements, String childName, String content) {
		for (Element element : elements) {
			if (content.equals(getNamedChildContent(element, childName))) {
				return element;
			}
		}
		return null;
	}

	/** Returns the ancestor element the given number of levels up (1 is the parent), or null. */
	public static Element getAncestor(Element element, int levels) {
		Node node = element;
		for (int i = 0; i < levels && node != null; i++) {
			node = node.getParentNode();
		}
		if (node instanceof Element) {
			return (Element) node;
		}
		return null;
	}

	/** Removes the element from its parent. */
	public static void removeElement(Element element) {
		element.getParentNode().removeChild(element);
	}

	/** Appends a new child element with the name and returns it. */
	public static Element appendChild(Element parent, String name) {
		Element child = parent.getOwnerDocument().createElement(name);
		parent.appendChild(child);
		return child;
	}

	/** Appends a new child element with the name and text content and returns it. */
	public static Element appendChild(Element parent, String name, String textContent) {
		Element child = appendChild(parent, name);
		child.setTextContent(textContent);
		return child;
	}

	/** Returns an input source reading the XML text. */
	public static InputSource toInputSource(String xml) {
		return new InputSource(new StringReader(xml));
	}

	/** Parses the XML input into a DOM document (no external entities or DTDs are loaded). */
	public static Document parse(InputSource input) throws SAXException, IOException {
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
			factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			factory.setExpandEntityReferences(false);
			return factory.newDocumentBuilder().parse(input);
		} catch (ParserConfigurationException e) {
			throw new SAXException(e);
		}
	}

	/** Parses the XML text with the SAX handler (no external entities or DTDs are loaded). */
	public static void parseSAX(String xml, DefaultHandler handler) throws SAXException, IOException {
		parseSAX(toInputSource(xml), handler);
	}

	/**
	 * Parses the XML input with the SAX handler, namespace-aware (so the handler gets local names); no external
	 * entities or DTDs are loaded.
	 */
	public static void parseSAX(InputSource input, DefaultHandler handler) throws SAXException, IOException {
		try {
			SAXParserFactory factory = SAXParserFactory.newInstance();
			factory.setNamespaceAware(true);
			factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			factory.newSAXParser().parse(input, handler);
		} catch (ParserConfigurationException e) {
			throw new SAXException(e);
		}
	}

	/** Returns whether the XML text is valid for the DTD (given as text; the XML's own DOCTYPE is ignored). */
	public static boolean validateAgainstDTD(String xml, String dtd)
			throws ParserConfigurationException, SAXException, IOException, TransformerException {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		Document document = factory.newDocumentBuilder().parse(toInputSource(xml));

		Transformer transformer = TransformerFactory.newInstance().newTransformer();
		transformer.setOutputProperty(OutputKeys.DOCTYPE_SYSTEM, "report.dtd");
		StringWriter withDoctype = new StringWriter();
		transformer.transform(new DOMSource(document), new StreamResult(withDoctype));

		DocumentBuilderFactory validatingFactory = DocumentBuilderFactory.newInstance();
		validatingFactory.setValidating(true);
		DocumentBuilder builder = validatingFactory.newDocumentBuilder();
		builder.setEntityResolver((publicId, systemId) -> new InputSource(new StringReader(dtd)));
		boolean[] valid = { true };
		builder.setErrorHandler(new ErrorHandler() {
			@Override
			public void warning(SAXParseException exception) {
				// warnings do not make the document invalid
			}

			@Override
			public void error(SAXParseException exception) {
				valid[0] = false;
			}

			@Override
			public void fatalError(SAXParseException exception) throws SAXException {
				throw exception;
			}
		});
		builder.parse(toInputSource(withDoctype.toString()));
		return valid[0];
	}
}
