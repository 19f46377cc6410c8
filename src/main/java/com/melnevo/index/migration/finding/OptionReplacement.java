package com.melnevo.index.migration.finding;

import com.melnevo.core.migration.MigrationException;

import java.util.List;

import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.xml.XMLUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * An expansion of older migrations that allows adding entries to other findings. Use with care for small-scale
 * migrations of single findings/options to a new finding/option only!
 */
public class OptionReplacement extends FindingMigrationBase<String> {


	private final String oldName;
	private final String oldGroup;
	private final String newName;
	private final String newGroup;
	private final String newValue;

	/** Simple constructor. */
	public OptionReplacement(String oldName, String oldGroup, String newName, String newGroup) {
		// A null fixed value means the old option's value is carried over unchanged.
		this(oldName, oldGroup, newName, newGroup, null);
	}

	private OptionReplacement(String oldName, String oldGroup, String newName, String newGroup, String newValue) {
		this.oldName = oldName;
		this.oldGroup = oldGroup;
		this.newName = newName;
		this.newGroup = newGroup;
		this.newValue = newValue;
	}

	@Override
	public Pair<String, Element> removeOld(Document document) throws MigrationException {
		List<Element> analysisGroupElements = XMLUtils.elementNodes(document.getElementsByTagName(ANALYSIS_GROUP_ELEMENT_NAME));
		Element oldGroupElement = XMLUtils.getElementByChildContent(analysisGroupElements, "name", oldGroup);
		if (oldGroupElement == null) {
			return null;
		}
		// Only the first group with the old name is checked.
		Element oldOptionsElement = getOptionsElement(oldGroupElement, oldGroup);

		Element oldElement = getEntryElement(oldOptionsElement, oldName);
		if (oldElement == null) {
			return null;
		}
		String oldValue = getEntryValue(oldElement);
		Element newQualityIndicatorElement = getQualityIndicator(oldGroupElement, oldGroup);

		XMLUtils.removeElement(oldElement);

		if (XMLUtils.getNamedChild(oldOptionsElement, "entry") == null) {
			// remove empty groups
			XMLUtils.removeElement(oldGroupElement);
		}
		// The old value may be null if the entry had no value; createNew then stores it as given.
		return new Pair<>(oldValue, newQualityIndicatorElement);
	}

	@Override
	protected void createNew(Document document, String oldValue, Element newQualityIndicatorElement) throws MigrationException {
		Element optionsElement = getOrCreateAnalysisGroupOptions(document, newGroup, newQualityIndicatorElement);
		Element newElement = getEntryElement(optionsElement, newName);

		// A fixed replacement value takes precedence over the value that was removed.
		String valueToMigrate = newValue == null ? oldValue : newValue;

		if (newElement == null) {
			// no new element yet, copy the new value from the old element
			newElement = createFormattedEntry(document, newName, valueToMigrate);
			optionsElement.appendChild(newElement);
		} else {
			// new element exists with another value, overwrite it
			setFormattedEntryValue(newElement, valueToMigrate);
		}
	}
}
