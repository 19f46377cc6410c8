/*
 * Corrects three misspelled analysis group names, replacing "Combatibility" with "Compatibility"
 * for the Python 2, Python 3 and Python 2 and 3 groups. Every AnalysisGroup element in the
 * document is visited. A name is rewritten only when its text matches one of the three exactly.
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
 * Fix typo in python compatibility group to have proper titles.
 */
public class PythonCompatibilityGroupMigration implements IXmlMigration {

	/** Simple XPath path to all AnalysisGroups. */
	private static final String GROUP_PATH =
			"//org.solmerio.engine.index.configuration.instance.AnalysisGroup";

	/** {@inheritDoc} */
	@Override
	public void migrate(Document document) throws MigrationException {
		XPath xPath = XPathFactory.newInstance().newXPath();
		try {
			// The leading // in the path matches groups at any depth of the document.
			NodeList analysisGroups = (NodeList) xPath.evaluate(GROUP_PATH, document, XPathConstants.NODESET);
			for (int i = 0; i < analysisGroups.getLength(); i++) {
				Element group = (Element) analysisGroups.item(i);
				Element name = XMLUtils.getNamedChild(group, "name");
				// Comparisons are exact and case-sensitive, so a name such as "python 2
				// Combatibility", or one with surrounding whitespace, stays unchanged.
				if ("Python 2 Combatibility".equals(name.getTextContent())) {
					name.setTextContent("Python 2 Compatibility");
				} else if ("Python 3 Combatibility".equals(name.getTextContent())) {
					name.setTextContent("Python 3 Compatibility");
				} else if ("Python 2 and 3 Combatibility".equals(name.getTextContent())) {
					name.setTextContent("Python 2 and 3 Compatibility");
				}
			}
		} catch (XPathExpressionException e) {
			// XPath failures are wrapped so that callers see only MigrationException.
			throw new MigrationException(e);
		}
	}
}
