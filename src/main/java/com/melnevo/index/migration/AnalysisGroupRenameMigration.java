/*
 * Moves the options of the analysis group named oldGroup into the group named newGroup, then
 * deletes the old group. FindingMigrationBase fetches or creates the target group's options
 * element under the element two levels above the old group. Documents without the old group, or
 * whose old group has no options element, are left unchanged.
 */
package com.melnevo.index.migration;

import com.melnevo.core.migration.MigrationException;
import com.melnevo.index.migration.finding.FindingMigrationBase;

import java.util.List;

import org.solmerio.lib.commons.xml.XMLUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/** Renames an analysis group. */
public class AnalysisGroupRenameMigration extends ConfigurationMigrationBase {

	/** The old group name. */
	private final String oldGroup;
	/** The new group name. */
	private final String newGroup;

	/**
	 * Constructor.
	 */
	public AnalysisGroupRenameMigration(String oldGroup, String newGroup) {
		this.oldGroup = oldGroup;
		this.newGroup = newGroup;
	}

	/** {@inheritDoc} */
	@Override
	public void migrate(Document document) throws MigrationException {
		List<Element> groupElements = XMLUtils.elementNodes(document.getElementsByTagName(ANALYSIS_GROUP_ELEMENT_NAME));

		Element oldGroupElement = XMLUtils.getElementByChildContent(groupElements, NAME_ELEMENT_NAME, oldGroup);

		if (oldGroupElement == null) {
			return;
		}

		Element oldGroupOptionsElement = XMLUtils.getNamedChild(oldGroupElement, OPTIONS_ELEMENT_NAME);
		if (oldGroupOptionsElement == null) {
			return;
		}

		// Create or re-use new group and copy over existing entries.
		Element qualityIndicatorElement = XMLUtils.getAncestor(oldGroupElement, 2);
		// The element two levels above the old group is the parent in which the new group is
		// looked up or created.
		Element newGroupOptionsElement = FindingMigrationBase.getOrCreateAnalysisGroupOptions(document, newGroup,
				qualityIndicatorElement);

		// appendChild moves each child out of the old options because a DOM node has only one
		// parent; entries already in the new group stay, and the moved ones follow them.
		for (Element child : XMLUtils.elementNodes(oldGroupOptionsElement.getChildNodes())) {
			newGroupOptionsElement.appendChild(child);
		}

		// Remove renamed group.
		XMLUtils.removeElement(oldGroupElement);
	}
}
