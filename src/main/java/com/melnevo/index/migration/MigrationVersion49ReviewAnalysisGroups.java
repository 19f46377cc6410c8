/*
 * Deletes the analysis group named "Reviews" and renames the group named "Manual Inspection" to
 * "Code review". Both XPath expressions select a group's name element. For the first the parent
 * group is removed, and for the second only the text is replaced. Each step is skipped when its
 * group is absent, and XPath failures are reported as MigrationException.
 */
package com.melnevo.index.migration;

import com.melnevo.core.migration.IXmlMigration;
import com.melnevo.core.migration.MigrationException;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.solmerio.lib.commons.xml.XMLUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Removes the legacy "Reviews" analysis group and renames the "Manual Inspection" analysis group to "Code review".
 */
public class MigrationVersion49ReviewAnalysisGroups implements IXmlMigration {

	/**
	 * Selects name elements whose text is exactly "Reviews"; the group to delete is the parent of
	 * the match.
	 */
	private static final String CRUCIBLE_REVIEWS_GROUP_PATH =
			"//org.solmerio.engine.index.configuration.instance.AnalysisGroup/" + "name[text()='" + "Reviews" + "']";

	/**
	 * Selects name elements whose text is exactly "Manual Inspection"; the match itself is
	 * renamed.
	 */
	private static final String REVIEWS_GROUP_PATH =
			"//org.solmerio.engine.index.configuration.instance.AnalysisGroup/" + "name[text()='" +
					"Manual Inspection" + "']";

	@Override
	public void migrate(Document document) throws MigrationException {
		XPath xPath = XPathFactory.newInstance().newXPath();
		try {
			NodeList crucibleGroups = (NodeList) xPath.evaluate(CRUCIBLE_REVIEWS_GROUP_PATH, document,
					XPathConstants.NODESET);
			// Only the first match is handled, and its parent, the whole group element, is
			// removed.
			if (crucibleGroups.getLength() > 0) {
				Element crucibleGroup = (Element) crucibleGroups.item(0);
				XMLUtils.removeElement(((Element) crucibleGroup.getParentNode()));
			}

			// Rename the other group
			NodeList inspectionGroups = (NodeList) xPath.evaluate(REVIEWS_GROUP_PATH, document,
					XPathConstants.NODESET);
			if (inspectionGroups.getLength() > 0) {
				Element inspectionGroup = (Element) inspectionGroups.item(0);
				// Only the name text changes; the group's options stay as they were.
				inspectionGroup.setTextContent("Code review");
			}

		} catch (XPathExpressionException e) {
			throw new MigrationException(e);
		}
	}
}
