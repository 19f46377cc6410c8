package com.melnevo.index.migration.finding;

import com.melnevo.core.migration.MigrationException;
import com.melnevo.core.migration.MigrationUtils;

import eu.cqse.check.framework.core.EFindingEnablement;
import eu.cqse.check.framework.scanner.ELanguage;

import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.solmerio.engine.index.configuration.instance.QualityIndicator;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.xml.XMLUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * A migration that moves a finding which has been enabled from one analysis group to another. As this finding can
 * potentially be used in different languages, one must pass the affected languages and the finding is moved only if
 * all languages of the configuration are among them.
 */
public class FindingRelocation extends FindingReplacement {


	/**
	 * Null keeps the quality indicator of the old group.
	 */
	private final String newGroupQualityIndicator;
	private final Set<String> affectedLanguages;

	/** Simple constructor. */
	public FindingRelocation(String oldFindingName, String oldFindingGroup, String newFindingGroup, String newGroupQualityIndicator,
							 EnumSet<ELanguage> affectedLanguages) {
		// The finding keeps its name and only changes group.
		this(List.of(new FindingMigrationDescription(oldFindingName, oldFindingGroup)),
				List.of(new FindingMigrationDescription(oldFindingName, newFindingGroup)),
				newGroupQualityIndicator, affectedLanguages);
	}

	private FindingRelocation(List<FindingMigrationDescription> oldFinding, List<FindingMigrationDescription> newFinding,
							 String newGroupQualityIndicator, EnumSet<ELanguage> affectedLanguages) {

		super(oldFinding, newFinding);

		this.newGroupQualityIndicator = newGroupQualityIndicator;
		// Stored as enum names so they can be compared with the language strings read from the
		// document.
		this.affectedLanguages = new HashSet<>(CollectionUtils.map(affectedLanguages, Enum::name));
	}


	@Override
	public Pair<EFindingEnablement, Element> removeOld(Document document) throws MigrationException {
		// Only run for the languages that we specified, to avoid converting e.g. "off" values for languages in which the
		// finding is not supported.
		Set<String> languages = MigrationUtils.getLanguages(document);
		// If any configured language is outside the affected set, nothing is moved and the old entries stay.
		if (!this.affectedLanguages.containsAll(languages)) {
			return null;
		}

		Pair<EFindingEnablement, Element> enablementElementPair = super.removeOld(document);
		if (enablementElementPair == null) {
			// Old finding not present or set to off
			return null;
		}

		if (newGroupQualityIndicator != null) {
			NodeList qualityIndicatorElements = document.getElementsByTagName(QualityIndicator.class.getName());
			for (int i = 0; i < qualityIndicatorElements.getLength(); ++i) {
				Element qualityIndicatorElement = (Element) qualityIndicatorElements.item(i);
				String qualityIndicatorName = XMLUtils.getNamedChildContent(qualityIndicatorElement, "name");
				// If several indicators share the name, the last one found wins; if none match,
				// the old group's indicator is kept.
				if (qualityIndicatorName.equals(newGroupQualityIndicator)) {
					// Signal that we want to migrate the findings into the new quality indicator.
					enablementElementPair.setSecond(qualityIndicatorElement);
				}
			}
		}

		return enablementElementPair;
	}
}
