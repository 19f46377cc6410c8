package com.melnevo.index.migration;

import com.melnevo.core.migration.IXmlMigration;
import com.melnevo.core.migration.MigrationException;

import java.util.List;
import java.util.stream.Stream;

import org.solmerio.engine.index.configuration.instance.AnalysisGroup;
import org.solmerio.lib.commons.xml.XMLUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Convenience base class for profile migrators.
 */
public abstract class ConfigurationMigrationBase implements IXmlMigration {

	/** The tag name for profile's analysis groups. */
	protected static final String ANALYSIS_GROUP_ELEMENT_NAME = AnalysisGroup.class.getName();

	/** The tag name for analysis group options. */
	protected static final String OPTIONS_ELEMENT_NAME = "options";

	/** The tag name for Strings. */
	protected static final String STRING_ELEMENT_NAME = "string";

	/** The tag name for name elements. */
	protected static final String NAME_ELEMENT_NAME = "name";

	/** The tag name for internal map entry elements. */
	protected static final String ENTRY_ELEMENT_NAME = "entry";

	/** The tag name for groups element. */
	protected static final String GROUPS_ELEMENT_NAME = "groups";

	/** The tag name for quality indicators element. */
	protected static final String QUALITY_INDICATORS_ELEMENT_NAME = "qualityIndicators";
	
	/** The name of the attribute that contains the class name. */
	protected static final String CLASS_ATTRIBUTE_NAME = "class";
	
	/** The class name of the LinkedHashMap-Entity. */
	protected static final String LINKED_HASH_MAP_VALUE = "linked-hash-map";

	/**
	 * Checks whether source option options include files with a certain file ending.
	 */
	protected static boolean includesSourceFiles(Element optionsElement, String fileEnding) {

		// Only the "Included file names" entry is inspected; without it the options are treated as
		// including no such files.
		Element entryElement = getEntryElement(optionsElement, "Included file names");
		if (entryElement == null) {
			return false;
		}

		String value = getEntryValue(entryElement);
		// Splits on commas and whitespace, so "a.abap, b.java\nc.xml" yields three patterns and a
		// match on ".abap" succeeds.
		return Stream.of(value.split("[,\\s\\n]+")).anyMatch(s -> s.endsWith(fileEnding));
	}

	/**
	 * Returns the options element for a parent or throw an exception otherwise.
	 */
	protected Element getOptionsElement(Element parentElement, String parentName) throws MigrationException {
		// Unlike the other helpers, this throws instead of returning null, so callers get a
		// non-null element or an exception.
		Element optionsElement = XMLUtils.getNamedChild(parentElement, OPTIONS_ELEMENT_NAME);
		if (optionsElement == null) {
			throw new MigrationException("Invalid options element for: " + parentName);
		}
		return optionsElement;
	}

	/**
	 * Gets a map entry element for a value.
	 */
	protected static Element getEntryElement(Element optionsElement, String name) {

		// Linear search over all entries.
		List<Element> entryElements = XMLUtils.getNamedChildren(optionsElement, ENTRY_ELEMENT_NAME);
		// The first entry with a matching name wins; duplicate names after it are never seen.
		for (Element entryElement : entryElements) {
			// The first string child of an entry holds its name and the last holds its value.
			Element nameElement = XMLUtils.getNamedChild(entryElement, STRING_ELEMENT_NAME);
			if (nameElement != null && nameElement.getTextContent().equals(name)) {
				return entryElement;
			}
		}

		// Null signals that no entry of that name exists; callers must check before use.
		return null;
	}

	/**
	 * Gets the value of a map entry element.
	 */
	protected static String getEntryValue(Element entryElement) {
		// Returns null when the entry has no string child at all.
		Element valueElement = getValueElement(entryElement);
		if (valueElement != null) {
			return valueElement.getTextContent();
		}

		return null;
	}

	/**
	 * Gets the value element, i.e. the last string child of the entry.
	 */
	protected static Element getValueElement(Element entryElement) {
		return XMLUtils.getLastNamedChild(entryElement, STRING_ELEMENT_NAME);
	}

	/**
	 * Sets an entry's value.
	 */
	protected void setEntryValue(Element entryElement, String value) {
		// Entries without a string child are left unchanged rather than extended.
		Element valueElement = getValueElement(entryElement);
		if (valueElement != null) {
			valueElement.setTextContent(value);
		}
	}

	/**
	 * Sets an entry's name.
	 */
	protected void renameEntry(Element entryElement, String newName) {
		// With a single string child, name and value are the same element, so this also changes
		// the value.
		Element nameElement = XMLUtils.getNamedChild(entryElement, STRING_ELEMENT_NAME);
		if (nameElement != null) {
			nameElement.setTextContent(newName);
		}
	}

	/**
	 * Creates an new entry.
	 */
	protected Element createEntry(Document document, String name, String value) {
		// The name string is appended before the value, matching the first-name, last-value layout
		// the getters rely on.
		Element entryElement = document.createElement(ENTRY_ELEMENT_NAME);
		appendStringElement(entryElement, name);
		appendStringElement(entryElement, value);
		return entryElement;
	}

	/** Appends a new string element to a parent node. */
	private static void appendStringElement(Element parent, String content) {
		XMLUtils.appendChild(parent, STRING_ELEMENT_NAME, content);
	}
}
