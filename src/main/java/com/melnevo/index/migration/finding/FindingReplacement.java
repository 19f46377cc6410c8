/*
 * Replaces one or more finding entries in the analysis groups of a configuration XML with one or
 * more new entries, carrying over the strongest enablement found. The inherited migrate first
 * calls removeOld, which deletes each old entry and any group it leaves empty. If some old entry
 * ranked above off, the option replacements run in full and createNew writes the new findings;
 * otherwise only the old options are stripped. New entries go under the quality indicator of the
 * last old group that held an entry.
 */
package com.melnevo.index.migration.finding;

import com.melnevo.core.migration.MigrationException;

import eu.cqse.check.framework.core.EFindingEnablement;

import java.util.Arrays;
import java.util.List;

import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.enums.EnumUtils;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.xml.XMLUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * A more complex replacement of a (potentially multiple) findings using a (potentially multiple) new ones.
 */
public class FindingReplacement extends FindingMigrationBase<EFindingEnablement> {


	private final List<FindingMigrationDescription> oldFindings;
	private final List<FindingMigrationDescription> newFindings;

	/**
	 * Options moved alongside the finding; they are driven by the intermediate actions rather than
	 * by migrate itself.
	 */
	private final List<OptionReplacement> optionReplacements;



	/** Migration to replace a single finding by a single new one. */
	public FindingReplacement(String oldFindingName, String oldFindingGroup, String newFindingName, String newFindingGroup, OptionReplacement... optionReplacements) {
		this(Arrays.asList(new FindingMigrationDescription[] { new FindingMigrationDescription(oldFindingName, oldFindingGroup) }), Arrays.asList(new FindingMigrationDescription[] { new FindingMigrationDescription(newFindingName, newFindingGroup) }), optionReplacements);
	}

	/** Migration to replace a single finding by a single new one. */
	public FindingReplacement(FindingMigrationDescription oldFinding, FindingMigrationDescription newFinding, OptionReplacement... optionReplacements) {
		this(Arrays.asList(new FindingMigrationDescription[] { oldFinding }), Arrays.asList(new FindingMigrationDescription[] { newFinding }), optionReplacements);
	}

	/** Migration to replace arbitrary many findings by arbitrary many new ones. */
	public FindingReplacement(List<FindingMigrationDescription> oldFindings, List<FindingMigrationDescription> newFindings, OptionReplacement... optionReplacements) {
		this.oldFindings = oldFindings;
		this.newFindings = newFindings;
		// With no option replacements passed, this list is empty and both intermediate actions do
		// nothing.
		this.optionReplacements = Arrays.asList(optionReplacements);
	}

	@Override
	protected void intermediateActionOnOldEntriesFound(Document document) throws MigrationException {
		for (OptionReplacement optionReplacement : optionReplacements) {
			optionReplacement.migrate(document);
		}
	}

	@Override
	protected void intermediateActionOnOldEntriesNotFound(Document document) throws MigrationException {
		// Old option entries are deleted without being recreated, since no new finding is written
		// here.
		for (OptionReplacement optionReplacement : optionReplacements) {
			optionReplacement.removeOld(document);
		}
	}

	@Override
	public Pair<EFindingEnablement, Element> removeOld(Document document) throws MigrationException {
		EFindingEnablement newEnablement = EFindingEnablement.OFF;
		Element newQualityIndicatorElement = null;

		// Groups are looked up once, before any old entry or empty group is removed in the loop.
		List<Element> analysisGroupElements = XMLUtils.elementNodes(document.getElementsByTagName(ANALYSIS_GROUP_ELEMENT_NAME));

		for (FindingMigrationDescription oldFinding : oldFindings) {
			Element oldGroupElement = XMLUtils.getElementByChildContent(analysisGroupElements, "name", oldFinding.getGroup());
			if (oldGroupElement == null) {
				continue;
			}

			Element oldOptionsElement = getOptionsElement(oldGroupElement, oldFinding.getGroup());

			Element oldElement = getEntryElement(oldOptionsElement, oldFinding.getName());
			if (oldElement == null) {
				continue;
			}

			// Enablements accumulate across all old findings, so the highest-ranked one wins
			// regardless of list order.
			newEnablement = determineNewEnablement(newEnablement, oldElement);

			// Read quality indicator from old element
			newQualityIndicatorElement = getQualityIndicator(oldGroupElement, oldFinding.getGroup());

			XMLUtils.removeElement(oldElement);

			// A group whose options hold no entry element after the removal is deleted entirely.
			if (XMLUtils.getNamedChild(oldOptionsElement, "entry") == null) {
				// remove empty groups
				XMLUtils.removeElement(oldGroupElement);
			}
		}

		// Null is also returned when old entries existed but all were off, which sends the base
		// class down the not-found path.
		if (newEnablement == EFindingEnablement.OFF) {
			// Old finding not present or set to off -- do nothing
			return null;
		}

		return new Pair<>(newEnablement, newQualityIndicatorElement);
	}

	private static EFindingEnablement determineNewEnablement(EFindingEnablement newEnablement, Element oldElement) {
		EFindingEnablement oldEnablement = getFindingEnablement(oldElement);
		// A negative result means the old value outranks the current one; on a tie the current
		// value is kept.
		if (EnablementPriorityComparator.INSTANCE.compare(newEnablement, oldEnablement) < 0) {
			// previous element has higher priority, so take that
			return oldEnablement;
		}
		return newEnablement;
	}

	@Override
	protected void createNew(Document document, EFindingEnablement newEnablement, Element newQualityIndicatorElement) throws MigrationException {
		for (FindingMigrationDescription newFinding : newFindings) {
			// The quality indicator comes from removeOld and is used only when the target group
			// must be created.
			Element optionsElement = getOrCreateAnalysisGroupOptions(document, newFinding.getGroup(), newQualityIndicatorElement);

			Element newElement = getEntryElement(optionsElement, newFinding.getName());
			// A missing entry gets the carried enablement as is; an existing one may only be
			// raised, never lowered.
			if (newElement == null) {
				// no new element yet, copy the new value from the old element
				newElement = createFormattedEntry(document, newFinding.getName(), newEnablement);
				optionsElement.appendChild(newElement);
			} else {
				// new element exists with another value, and will have higher enablement possibly
				enableFindingIfHigherPriority(newElement, newEnablement);
			}

		}
	}

	private void enableFindingIfHigherPriority(Element findingElement, EFindingEnablement newEnablement) {
		int comparisonResult = EnablementPriorityComparator.INSTANCE.compare(newEnablement, getFindingEnablement(findingElement));
		// A positive comparison means the carried value outranks the stored one, so equal or lower
		// stored values stay untouched.
		if (comparisonResult > 0 /* newEnablement is higher */) {
			setFormattedEntryValue(findingElement, newEnablement);
		}
	}

	/**
	 * A missing value or text that matches no constant, ignoring case, counts as off.
	 */
	private static EFindingEnablement getFindingEnablement(Element element) {
		String newValueRaw = getEntryValue(element);
		if (newValueRaw != null) {
			EFindingEnablement newValue = EnumUtils.valueOfIgnoreCase(EFindingEnablement.class, newValueRaw);
			if (newValue != null) {
				return newValue;
			}
		}
		return EFindingEnablement.OFF;
	}

	/**
	 * The XML stores values capitalized, so a constant whose string form is OFF is written as Off.
	 */
	@Override
	protected String formatValue(EFindingEnablement newValue) {
		// convert to Capitalized style
		return StringUtils.capitalize(newValue.toString().toLowerCase());
	}

}
