package com.melnevo.index.configuration.tools.message;

import com.melnevo.index.configuration.tools.SonarLintConfiguration;

import eu.cqse.check.framework.core.registry.CheckMapping;
import eu.cqse.check.framework.scanner.ELanguage;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.lib.commons.resources.Resource;

/**
 * A singleton class that contains the check mappings for SonarLint rule IDs as
 * well as helper methods.
 */
public class SonarLintMessageManager implements IMessageManager {

	/** The message manager singleton instance */
	private static SonarLintMessageManager instance;

	/** A map that contains all available check mappings. */
	private final Map<String, CheckMapping> checkMappings;

	/** The check mappings indexed by their SonarLint rule key. */
	private final Map<String, CheckMapping> checkMappingsBySonarRuleKey = new HashMap<>();

	/** A map that contains the group to quality indicator assignments. */
	private final Map<String, String> groupToQualityIndicatorMapping = new HashMap<>();

	/** Constructor */
	private SonarLintMessageManager() {

		// Keys of this map are full Melnevo rule IDs, which end in the SonarLint key in
		// parentheses.
		this.checkMappings = CheckMapping.readMappingsFromTsv(
				Resource.of(SonarLintConfiguration.class, "message/sonarlint/check-mappings.tsv"));

		readMappingsAndDescriptions();
	}

	/** Singleton access */
	public static synchronized SonarLintMessageManager getInstance() {
		if (instance == null) {
			instance = new SonarLintMessageManager();
		}
		return instance;
	}

	/**
	 * Fills the group to quality indicator mapping and the check mappings by
	 * SonarLint rule key.
	 */
	private void readMappingsAndDescriptions() {
		for (String ruleId : checkMappings.keySet()) {
			CheckMapping mapping = checkMappings.get(ruleId);
			// Later mappings with the same group overwrite the category stored for that group.
			this.groupToQualityIndicatorMapping.put(mapping.group, mapping.category);

			// Every key must contain parentheses, otherwise getSonarRuleKey fails during
			// construction.
			checkMappingsBySonarRuleKey.put(getSonarRuleKey(ruleId), mapping);
		}
	}

	@Override
	public String getFindingCategoryName() {
		// This manager has no single finding category, so callers must handle null.
		return null;
	}

	@Override
	public String getFindingsGroupNameFor(String ruleId) {
		// Throws NullPointerException for an unknown rule ID.
		return checkMappings.get(ruleId).group;
	}

	@Override
	public String getReadableNameFor(String ruleId) {
		return checkMappings.get(ruleId).readableCheckName;
	}

	@Override
	public boolean hasRule(String ruleId) {
		return checkMappings.containsKey(ruleId);
	}

	public Collection<CheckMapping> getRules() {
		return checkMappings.values();
	}

	public Map<String, String> getGroupToQualityIndicatorMapping() {
		// Returns the mutable internal map.
		return this.groupToQualityIndicatorMapping;
	}

	/** Returns the language for the rule, e.g. java, kotlin etc. */
	public static ELanguage getRuleLanguage(String ruleId) throws ProjectConfigurationException {
		String languageAndId = getSonarRuleKey(ruleId);
		// For example, "java:S100" splits into "java" and "S100"; a key without a colon is
		// rejected below.
		String[] languageSplit = languageAndId.split(":");
		if (languageSplit.length < 2) {
			throw new ProjectConfigurationException("Invalid rule ID provided: " + ruleId);
		}

		String language = languageSplit[0];

		switch (language) {
		case "java":
			return ELanguage.JAVA;
		case "kotlin":
			return ELanguage.KOTLIN;
		case "php":
			return ELanguage.PHP;
		default:
			// A new language prefix in the mappings needs a case here, or this fails at runtime.
			throw new AssertionError("Unsupported language " + language + "! Please define the mapping above.");
		}
	}

	/**
	 * Extracts the SonarLint rule key (e.g. java:S100) from the last parentheses
	 * of a Melnevo rule ID.
	 */
	public static String getSonarRuleKey(String ruleId) {
		// Uses the last '(' so parentheses earlier in the ID are ignored; an ID without '(' makes
		// substring throw.
		String sonarRuleIdInParens = ruleId.substring(ruleId.lastIndexOf('('));
		// Removes the opening parenthesis and the final character. For example, "Name (java:S100)"
		// gives "(java:S100)" and then "java:S100".
		return sonarRuleIdInParens.substring(1, sonarRuleIdInParens.length() - 1);
	}

	/** Returns the {@link CheckMapping} using the SonarLint rule key. */
	public CheckMapping getCheckMappingBySonarRuleKey(String sonarRuleKey) {
		return checkMappingsBySonarRuleKey.get(sonarRuleKey);
	}

}
