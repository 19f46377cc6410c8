package com.melnevo.index.configuration.tools.message;

import com.melnevo.index.configuration.tools.SonarLintCsConfiguration;

import eu.cqse.check.framework.core.registry.CheckMapping;
import eu.cqse.check.framework.scanner.ELanguage;

import java.util.HashMap;
import java.util.Map;

import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.lib.commons.resources.Resource;

/** Manager for mapping Sonar rules to analysis content. */
public class SonarLintMessageManager extends TsvMessageManagerBase {

	private static SonarLintMessageManager instance;

	private final Map<String, CheckMapping> checkMappingsBySonarRuleKey = new HashMap<>();
	private final Map<String, String> groupToQualityIndicatorMapping = new HashMap<>();

	private SonarLintMessageManager() {
		// Loaded relative to the SonarLintCsConfiguration class, so the TSV path is resolved from
		// that class's package.
		super(Resource.of(SonarLintCsConfiguration.class, "message/sonarlint/check-mappings.tsv"));

		// Runs after the base constructor has filled checkMappings, which the derived maps are
		// built from.
		readMappingsAndDescriptions();
	}

	/**
	 * Returns the singleton instance of this class.
	 */
	public static synchronized SonarLintMessageManager getInstance() {
		if (instance == null) {
			instance = new SonarLintMessageManager();
		}
		return instance;
	}

	private void readMappingsAndDescriptions() {
		for (String ruleId : checkMappings.keySet()) {
			CheckMapping mapping = checkMappings.get(ruleId);
			// If several rules share a group, the last one read decides the quality indicator for
			// that group.
			groupToQualityIndicatorMapping.put(mapping.group, mapping.category);

			// The key is the text in the last parentheses, so every mapped rule ID must contain
			// it, or getSonarRuleKey throws.
			checkMappingsBySonarRuleKey.put(getSonarRuleKey(ruleId), mapping);
		}
	}

	@Override
	public String getFindingCategoryName() {
		// This manager reports no finding category of its own.
		return null;
	}

	/**
	 * Returns the mapping from finding group to quality indicator.
	 */
	public Map<String, String> getGroupToQualityIndicatorMapping() {
		return groupToQualityIndicatorMapping;
	}

	/**
	 * Returns the {@link ELanguage} specified in the rule id in parentheses (e.g. <tt>Sonar-java rule (java:S1234)</tt>).
	 */
	public static ELanguage getRuleLanguage(String ruleId) throws ProjectConfigurationException {
		String languageAndId = getSonarRuleKey(ruleId);
		// "java:S1234" splits into "java" and "S1234"; a key without a colon is rejected.
		String[] languageSplit = languageAndId.split(":");
		if (languageSplit.length < 2) {
			throw new ProjectConfigurationException("Invalid rule ID provided: " + ruleId);
		}

		String language = languageSplit[0];
		ELanguage eLanguage;
		switch (language) {
			case "java":
				eLanguage = ELanguage.JAVA;
				break;
			case "kotlin":
				eLanguage = ELanguage.KOTLIN;
				break;
			case "php":
				eLanguage = ELanguage.PHP;
				break;
			default:
				// Languages other than java, kotlin and php are treated as a programming error,
				// not as a configuration error.
				throw new AssertionError("Unsupported language " + language + "! Please define the mapping above.");
		}
		return eLanguage;
	}

	/** Returns the <tt>java:S1234</tt> from the full rule ID (e.g. <tt>Sonar-java rule (java:S1234)</tt>) */
	public static String getSonarRuleKey(String ruleId) {
		// lastIndexOf is used so that parentheses earlier in the name are skipped; without any '('
		// the index is -1 and substring throws.
		String sonarRuleIdInParens = ruleId.substring(ruleId.lastIndexOf('('));
		// Drops the enclosing parentheses: "(java:S1234)" becomes "java:S1234".
		return sonarRuleIdInParens.substring(1, sonarRuleIdInParens.length() - 1);
	}

	/** Returns the {@link CheckMapping} for the given SonarLint rule ID */
	public CheckMapping getCheckMappingBySonarRuleKey(String sonarRuleKey) {
		// Returns null for unknown keys.
		return checkMappingsBySonarRuleKey.get(sonarRuleKey);
	}
}
