// Stand-in for the host engine's org.solmerio.lib.commons.xml.XMLUtils (not part of this program): only the members this program calls.
package org.solmerio.lib.commons.xml;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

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
}
