package com.melnevo.index.migration.finding;

import com.melnevo.core.migration.MigrationException;
import com.melnevo.index.migration.ConfigurationMigrationBase;

import java.util.List;

import org.solmerio.lib.commons.xml.XMLUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Removes the entry of a finding from its analysis group. A group left without entries is removed as well.
 */
public class FindingDeletion extends ConfigurationMigrationBase {

	/** The name of the entry to remove. */
	private final String name;

	/** The name of the analysis group holding the entry. */
	private final String group;

	/** Creates the migration that removes the entry with the name from the analysis group. */
	public FindingDeletion(String name, String group) {
		this.name = name;
		this.group = group;
	}

	@Override
	public void migrate(Document document) throws MigrationException {
		List<Element> analysisGroupElements = XMLUtils
				.elementNodes(document.getElementsByTagName(ANALYSIS_GROUP_ELEMENT_NAME));
		Element groupElement = XMLUtils.getElementByChildContent(analysisGroupElements, NAME_ELEMENT_NAME, group);
		// A profile without the group or the entry is left unchanged.
		if (groupElement == null) {
			return;
		}
		Element optionsElement = getOptionsElement(groupElement, group);
		Element entryElement = getEntryElement(optionsElement, name);
		if (entryElement == null) {
			return;
		}
		XMLUtils.removeElement(entryElement);
		// The group is removed only once its options hold no entry element at all.
		if (XMLUtils.getNamedChild(optionsElement, ENTRY_ELEMENT_NAME) == null) {
			// This removes the whole group element, including its name and options.
			XMLUtils.removeElement(groupElement);
		}
	}
}
