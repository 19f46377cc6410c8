// Stand-in for the host engine's com.melnevo.core.migration.MigrationUtils (not part of this program): only the members this program calls.
package com.melnevo.core.migration;

import java.util.HashSet;
import java.util.Set;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/** Helpers for migrations. */
public final class MigrationUtils {

	private MigrationUtils() {
		// static helpers only
	}

	/**
	 * Returns the names of the languages listed in the {@code languages} elements of the document: the text of each
	 * child element, or the whitespace-separated words of an element without children.
	 */
	public static Set<String> getLanguages(Document document) {
		Set<String> result = new HashSet<>();
		NodeList languageElements = document.getElementsByTagName("languages");
		for (int i = 0; i < languageElements.getLength(); i++) {
			Element languagesElement = (Element) languageElements.item(i);
			boolean hasChildElements = false;
			for (Node child = languagesElement.getFirstChild(); child != null; child = child.getNextSibling()) {
				if (child.getNodeType() == Node.ELEMENT_NODE) {
					hasChildElements = true;
					result.add(child.getTextContent().trim());
				}
			}
			if (!hasChildElements) {
				for (String word : languagesElement.getTextContent().trim().split("[\\s,]+")) {
					if (!word.isEmpty()) {
						result.add(word);
					}
				}
			}
		}
		return result;
	}
}
