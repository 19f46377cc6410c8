package com.melnevo.index.migration;

import com.melnevo.core.migration.MigrationException;

import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.solmerio.lib.commons.xml.XMLUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Base class for migrations that rename, change the value or remove global options.
 */
public abstract class GlobalOptionMigrationBase extends ConfigurationMigrationBase {

	/** The expression that matches an exact name */
	private final XPathExpression xPathQuery;
	/** The name of the option which this migrator is responsible to transform */
	private String globalOptionName;

	/** Creates a base migrator for one global option, with the option name equal to the name given as parameter */
	public GlobalOptionMigrationBase(String globalOptionName) throws MigrationException {
		try {
			this.globalOptionName = globalOptionName;
			// The name is inserted into the query between single quotes, so a name containing a
			// single quote breaks the expression.
			this.xPathQuery = XPathFactory.newInstance().newXPath().compile(
					"com.melnevo.core.migration.MelnevoVersionContainer/payload/options/" +
							"entry[string[1]='" + globalOptionName + "']");
		} catch (XPathExpressionException e) {
			throw new MigrationException(e);
		}
	}

	/** Finds the one <entry>-node in the document whose name is exactly the same as the name given in the
	 * constructor and transforms the name and/or the value using the subclass implementations */
	@Override
	public void migrate(Document document) throws MigrationException {
		try {
			// Only the first matching entry is transformed even if the name appears more than
			// once.
			Element optionNode = (Element) xPathQuery.evaluate(document, XPathConstants.NODE);
			if (optionNode == null) {
				return;
			}
			// Lists all descendant elements in document order, so item 0 is the name and item 1
			// the value.
			NodeList childElements = optionNode.getElementsByTagName("*");
			Node nameNode = childElements.item(0);
			// Guards against a layout where the first child is not the name string.
			if (!globalOptionName.equals(nameNode.getTextContent())) {
				throw new MigrationException("Could not migrate analysis profile because GlobalOptionMigrator failed to locate " +
						"the name/value elements in option " + globalOptionName);
			}
			// A null name removes the whole entry; the value transform is then never called.
			String newName = transformOptionName();
			if (newName != null) {
				nameNode.setTextContent(newName);
				Node valueNode = childElements.item(1);
				String newValue = transformOptionValue(valueNode.getTextContent());
				valueNode.setTextContent(newValue);
			} else {
				XMLUtils.removeElement(optionNode);
			}
		} catch (XPathExpressionException e) {
			throw new MigrationException(e);
		}
	}

	/**
	 * Transforms the global option name given in the constructor to the new one in Melnevo.
	 * could be identical to the old one if only the value was changed, but not if the option was also renamed
	 * return null to signal that the option was removed.
	 */
	protected abstract String transformOptionName();

	/**
	 * Transforms the value of the global option given in the constructor to the new one in Melnevo
	 */
	protected abstract String transformOptionValue(String oldValue);

}
