/*
 * Splits the analysis group named "Simulink Metrics" into one group per metric. The XPath finds
 * the group's name element, and that element's parent is the group. Each entry inside the group
 * moves into a new sibling group named after the entry's string content, whose options hold only
 * that entry. The emptied original group is then removed; without a matching group the document
 * stays unchanged.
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
 * Migrates the Simulink metrics to the new structure of metric configuration
 * groups.
 */
public class MigrateVersion30SimulinkMetrics implements IXmlMigration {

	/** XPath implementation. */
	private static final XPath XPATH = XPathFactory.newInstance().newXPath();

	/** Simple XPath path to the Simulink Metrics AnalysisGroup. */
	private static final String GROUP_PATH = "//org.solmerio.engine.index.configuration.instance.AnalysisGroup/"
			+ "name[text()='" + "Simulink Metrics" + "']";

	/** {@inheritDoc} */
	@Override
	public void migrate(Document document) throws MigrationException {
		try {
			// The path selects name elements, not groups, which is why the parent is taken below.
			NodeList analysisGroups = (NodeList) XPATH.evaluate(GROUP_PATH, document, XPathConstants.NODESET);

			if (analysisGroups.getLength() == 0) {
				return;
			}

			// Only the first matching group is split; any further group with the same name is left
			// as it is.
			Element simulinkMetricsAnalysisGroup = (Element) analysisGroups.item(0).getParentNode();
			// getElementsByTagName finds entry elements at any depth below the group, not only its
			// direct children.
			for (Element entry : XMLUtils.elementNodes(simulinkMetricsAnalysisGroup.getElementsByTagName("entry"))) {
				// For example, an entry whose string child reads "Lines of code" produces a new
				// group named "Lines of code".
				String metricName = XMLUtils.getNamedChildContent(entry, "string");

				Element newGroup = document
						.createElement("org.solmerio.engine.index.configuration.instance.AnalysisGroup");
				simulinkMetricsAnalysisGroup.getParentNode().appendChild(newGroup);

				Element newName = document.createElement("name");
				newName.setTextContent(metricName);
				newGroup.appendChild(newName);

				Element newOptions = document.createElement("options");
				newGroup.appendChild(newOptions);
				// The entry is detached from the old group before it is appended to the new
				// options element.
				entry.getParentNode().removeChild(entry);
				newOptions.appendChild(entry);
			}

			// Runs after the loop, once every entry has been moved out of the group.
			simulinkMetricsAnalysisGroup.getParentNode().removeChild(simulinkMetricsAnalysisGroup);
		} catch (XPathExpressionException e) {
			throw new MigrationException(e);
		}
	}
}
