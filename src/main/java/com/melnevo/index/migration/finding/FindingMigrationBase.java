package com.melnevo.index.migration.finding;

import com.melnevo.core.migration.MigrationException;
import com.melnevo.index.migration.ConfigurationMigrationBase;

import java.util.List;

import org.solmerio.engine.index.configuration.instance.QualityIndicator;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.xml.XMLUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Helper class for migrating findings. Has the notion of two types of entries: old ones, and their replacement(s).
 *
 * The purpose of this class is to keep the mechanism of removing an outdated entry separate from the logic of creating
 * the correct new entry. This may be necessary to migrate findings that have been moved to a different quality
 * indicator, or renamed.
 *
 * @param <T> The type of information to store in this migration.
 */
public abstract class FindingMigrationBase<T> extends ConfigurationMigrationBase {

	/**
	 * Options of a finding are only moved after the old finding was found, so they land next to
	 * it; otherwise the intermediate hook only cleans them up.
	 */
	@Override
	public void migrate(Document document) throws MigrationException {
		Pair<T, Element> oldData = removeOld(document);
		// A null result means nothing is to be migrated, so no new entry is created.
		if (oldData != null) {
			intermediateActionOnOldEntriesFound(document);
			createNew(document, oldData.getFirst(), oldData.getSecond());
		} else {
			intermediateActionOnOldEntriesNotFound(document);
		}
	}

	/**
	 * Removes all occurrences of the outdated entries in the configuration, and returns whatever information was
	 * determined to carry over to the replacement entry (i.e. distilled from all existing old entries).
	 *
	 * @param document Configuration XML document
	 * @return Pair(carried over value, quality indicator element), or null if nothing has to be migrated
	 * @throws MigrationException
	 */
	public abstract Pair<T, Element> removeOld(Document document) throws MigrationException;

	/**
	 * Implementations should add entries based on the carried over value to the new element, that will
	 * replace the ones that we removed from the configuration in {@link #removeOld(Document)}. For instance, if some
	 * option was removed, this must be the one that re-adds it using the new replacement name.
	 *
	 * @param document Configuration XML document
	 * @param transientOption Value determined when calling {@link #removeOld(Document)}.
	 * @param oldQualityIndicatorElement Quality indicator element corresponding to the old group name.
	 * @throws MigrationException
	 */
	protected abstract void createNew(Document document, T transientOption, Element oldQualityIndicatorElement) throws MigrationException;

	/**
	 * Intermediate action to be executed after old entries were found in {@link #removeOld(Document)}
	 *
	 * @param document Configuration XML document
	 * @throws MigrationException
	 */
	protected void intermediateActionOnOldEntriesFound(Document document) throws MigrationException { }

	/**
	 * Intermediate action to be executed after no old entries were found in {@link #removeOld(Document)}
	 *
	 * @param document Configuration XML document
	 * @throws MigrationException
	 */
	protected void intermediateActionOnOldEntriesNotFound(Document document) throws MigrationException { }


	/**
	 * Returns the quality indicator element that the analysis group belongs to. Fails with an exception if the
	 * element is not available.
	 */
	protected Element getQualityIndicator(Element groupElement, String groupName) throws MigrationException {
		// Group elements sit two levels below their quality indicator (indicator, groups, group),
		// so the second ancestor is the indicator.
		Element qualityIndicatorElement = XMLUtils.getAncestor(groupElement, 2);
		if (qualityIndicatorElement == null) {
			throw new MigrationException("Analysis group has no ancestor quality indicator: " + groupName);
		}
		return qualityIndicatorElement;
	}

	/**
	 * Sets the given value, formatted, as the value of the group entry.
	 */

	protected void setFormattedEntryValue(Element entryElement, T value) {
		setEntryValue(entryElement, formatValue(value));
	}

	/**
	 * Returns the options element of the analysisGroup element with the given name if it exists, otherwise creates an
	 * analysisGroup element with this name in the quality indicator element and returns the newly created options
	 * element.
	 *
	 * @param document                   Configuration XML document.
	 * @param groupName                  Name of the group whose options element should be returned or created.
	 * @param qualityIndicatorElement Quality Indicator element we will use if the analysisGroup element does
	 *                                     not exist yet.
	 * @throws MigrationException Thrown when the quality indicator element is somehow invalid.
	 * @return An existing or newly created options element.
	 */
	public static Element getOrCreateAnalysisGroupOptions(Document document, String groupName, Element qualityIndicatorElement) throws MigrationException {
		// Searches the whole document by group name, not just the given indicator, so an existing
		// group with that name is reused wherever it lives.
		List<Element> analysisGroupElements = XMLUtils.elementNodes(document.getElementsByTagName(ANALYSIS_GROUP_ELEMENT_NAME));
		Element analysisGroupElement = XMLUtils.getElementByChildContent(analysisGroupElements, "name", groupName);
		if (analysisGroupElement != null) {
			// Returns whatever options child the existing group has; it is not created if missing.
			return XMLUtils.getNamedChild(analysisGroupElement, "options");
		}

		// Create a new analysis group element if it was not found.
		Element groupsElement = XMLUtils.getNamedChild(qualityIndicatorElement, "groups");
		if (groupsElement == null) {
			throw new MigrationException("Invalid analysis group element for: " + groupName);
		}

		analysisGroupElement = XMLUtils.appendChild(groupsElement, ANALYSIS_GROUP_ELEMENT_NAME);
		Element optionsElement = XMLUtils.appendChild(analysisGroupElement, "options");
		// Marks the options map as ordered, matching the format of the other options elements in
		// the configuration.
		optionsElement.setAttribute("class", "linked-hash-map");
		XMLUtils.appendChild(analysisGroupElement, "name", groupName);
		return optionsElement;
	}

	/**
	 * Converts the given value to string in a suitable format for storing in XML.
	 */
	protected String formatValue(T newValue) {
		// Requires a non-null value; subclasses override this to control the stored text.
		return newValue.toString();
	}

	/**
	 * Creates a group entry with the given name and value, with a formatted value
	 */
	protected Element createFormattedEntry(Document document, String name, T entryValue) {
		return createEntry(document, name, formatValue(entryValue));
	}

	/**
	 * Search the configuration for the quality indicator with the given name.
	 *
	 * @return If a quality indicator element exists with the specified name, it is returned. Otherwise,
	 * it creates a new element, inserts it, and returns it.
	 */
	protected static Element getOrCreateQualityIndicatorByName(Document document, String newQualityIndicatorName) {
		// Quality indicator elements are tagged with the fully qualified class name of
		// QualityIndicator.
		List<Element> allIndicatorElements = XMLUtils
				.elementNodes(document.getElementsByTagName(QualityIndicator.class.getName()));

		Element matchingIndicator = XMLUtils.getElementByChildContent(allIndicatorElements, "name",
				newQualityIndicatorName);
		if (matchingIndicator != null) {
			return matchingIndicator;
		}

		// Retrieve the qualityIndicator element that is the parent of all QualityIndicators.
		Element qualityIndicatorsElement = XMLUtils
				.elementNodes(document.getElementsByTagName("qualityIndicators")).get(0);

		// Create the quality indicator
		matchingIndicator = XMLUtils.appendChild(qualityIndicatorsElement, QualityIndicator.class.getName());
		// Creates the same child layout that getOrCreateAnalysisGroupOptions expects: options,
		// groups and name.
		Element optionsElement = XMLUtils.appendChild(matchingIndicator, "options");
		optionsElement.setAttribute("class", "linked-hash-map");
		XMLUtils.appendChild(matchingIndicator, "groups");
		XMLUtils.appendChild(matchingIndicator, "name", newQualityIndicatorName);

		return matchingIndicator;
	}

}
