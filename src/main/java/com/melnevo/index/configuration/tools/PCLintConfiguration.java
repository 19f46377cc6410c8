package com.melnevo.index.configuration.tools;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.index.configuration.ToolConfigurationBase;

import eu.cqse.check.framework.core.EFindingEnablement;
import eu.cqse.check.framework.scanner.ELanguage;

import java.util.EnumSet;
import java.util.Set;

import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.configuration.ConfigurationTemplate;
import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.model.EAnalysisTool;
import org.solmerio.engine.index.configuration.model.FindingDescriptor;
import org.solmerio.lib.commons.resources.Resource;
import org.solmerio.lib.commons.resources.ResourceException;
import org.solmerio.lib.commons.system.SystemUtils;

/**
 * Generates configuration for PC-lint reports<br>
 * Groups and colors are set according to the ranges of the rule IDs.
 */
public class PCLintConfiguration extends ToolConfigurationBase {
	/** Group Name */
	public static final String CATEGORY_NAME = "pclint";

	/** Rule IDs in C++ are offset by this value */
	private static final int COLOR_SWITCH_OFFSET = 1000;

	/** Json file containing the description for all rules */
	private static final String PC_LINT_RULES_FILE = "pc-lint/msg.json";

	/**
	 * Creates the configuration and registers all PC-lint rules as findings.
	 */
	public PCLintConfiguration() throws ProjectConfigurationException {
		super(EAnalysisTool.PC_LINT, CATEGORY_NAME);

		try {
			for (PCLintRule rule : loadRules()) {
				registerRuleAsFinding(rule);
			}
		} catch (ResourceException | SolmeRioException e) {
			throw new ProjectConfigurationException(e);
		} catch (NumberFormatException e) {
			throw new ProjectConfigurationException("Invalid (non-numeric) rule ID!", e);
		}

		autoExpose();
	}

	/**
	 * Registers the given rule as finding.
	 */
	private void registerRuleAsFinding(PCLintRule rule) {
		// A non-numeric ID throws NumberFormatException, which the constructor turns into a
		// configuration error.
		int ruleId = Integer.parseInt(rule.id);

		// replace multiple spaces with single spaces
		rule.text = rule.text.replaceAll(" +", " ");

		String findingName = "Rule " + ruleId + ": " + rule.text;
		String findingDescription = rule.commentary + " (PC-lint rule " + ruleId + ")";
		FindingDescriptor finding = new FindingDescriptor(findingName, EAnalysisTool.PC_LINT,
				EnumSet.of(ELanguage.CPP), determineColor(ruleId), findingDescription);
		finding.setPropertyDescription("Rule ID", "The PC-lint rule ID");
		// The raw ID string, not the parsed number, is the findings group name, so leading zeros
		// in the JSON are kept there.
		registerFinding(finding, getGroup(determineGroupName(ruleId)), rule.id);
	}

	/**
	 * Determines the group name according to the lint rule id
	 */
	private static String determineGroupName(int ruleId) {
		String language = " (C)";
		if (isCppRule(ruleId)) {
			// C++ IDs are shifted into the C range before the thresholds apply; for example 1550
			// becomes 550, a "PC-lint warnings (C++)" rule.
			ruleId -= COLOR_SWITCH_OFFSET;
			language = " (C++)";
		}

		// The ranges are upper-exclusive: below 200 syntax, 200-299 internal, 300-399 fatal,
		// 400-699 warnings, 700-899 informational, and everything from 900 notes.
		if (ruleId < 200) {
			return "PC-lint syntax errors" + language;
		} else if (ruleId < 300) {
			return "PC-lint internal errors" + language;
		} else if (ruleId < 400) {
			return "PC-lint fatal errors" + language;
		} else if (ruleId < 700) {
			return "PC-lint warnings" + language;
		} else if (ruleId < 900) {
			return "PC-lint informational" + language;
		} else {
			return "PC-lint notes" + language;
		}
	}

	/**
	 * Determines the color in the Findings Report according to the given PC-lint rule id. C++ has a different numbering
	 * scheme.
	 */
	private static EFindingEnablement determineColor(int ruleId) {
		if (isCppRule(ruleId)) {
			ruleId -= COLOR_SWITCH_OFFSET;
		}

		// Below 400 (syntax, internal, fatal errors) is red, warnings 400-699 are yellow, and the
		// rest is off; for example, C++ rule 1401 becomes 401 and is yellow.
		if (ruleId < 400) {
			return EFindingEnablement.RED;
		} else if (ruleId < 700) {
			return EFindingEnablement.YELLOW;
		} else {
			return EFindingEnablement.OFF;
		}
	}

	/** Returns true if the given rule id corresponds to a C++ rule ID. */
	private static boolean isCppRule(int ruleId) {
		// The bounds are exclusive, so 1000 and 2000 themselves are treated as C rules; 1000 falls
		// into notes and is off.
		return ruleId > COLOR_SWITCH_OFFSET && ruleId < 2 * COLOR_SWITCH_OFFSET;
	}

	/** Only errors and warnings are put into a quality indicator */
	@Override
	protected String determineQualityIndicator(String groupName) {
		// Groups are matched on substrings of their name, so informational and notes groups get no
		// indicator.
		if (!groupName.contains("error") && !groupName.contains("warn")) {
			return null;
		}
		return super.determineQualityIndicator(groupName);
	}

	/** Register quality indicators (only if C++ and PC-lint are enabled) */
	@Override
	public void registerQualityIndicators(ConfigurationTemplate template, Set<ELanguage> languages,
										  Set<EAnalysisTool> tools) {
		// Both C++ and PC-lint must be selected; otherwise no indicators are registered at all.
		if (!languages.contains(ELanguage.CPP) || !tools.contains(EAnalysisTool.PC_LINT)) {
			return;
		}

		super.registerQualityIndicators(template, languages, tools);
	}

	/** Returns the fallback PC-lint executable name (Operating system depending) */
	public static String getFallbackPCLintExecutable() {
		if (SystemUtils.isWindows()) {
			return "lint-nt.exe";
		} else {
			return "gcclint";
		}
	}

	/** Loads the findings from the Json Resource file */
	private static PCLintRule[] loadRules() throws SolmeRioException {
		String content = Resource.of(PCLintConfiguration.class, PC_LINT_RULES_FILE).getContent();
		return JsonUtils.deserializeFromJsonWithNullCheck(content, PCLintRule[].class);
	}

	/** A json representation of PC-lint rules for deserialization */
	private final static class PCLintRule {
		/** The text shown in the Findings report */
		@JsonProperty("TEXT")
		public String text;

		/** A numerical ID */
		@JsonProperty("ID")
		public String id;

		/** A long description */
		@JsonProperty("COMMENTARY")
		public String commentary;
	}

}
