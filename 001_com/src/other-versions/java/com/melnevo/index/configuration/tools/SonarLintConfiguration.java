/*
 * Sorts SonarLint rule groups into quality indicators and, when any groups are active, schedules
 * the SonarLint run for a project. A static map, filled once at class load, links each group name
 * to its indicator, and determineQualityIndicator reads it with a fixed fallback label.
 * configureProject hands the active group names to a parallel SonarLintRunner trigger and then
 * lets the base class finish the setup. Each rule's language comes straight from its language
 * string.
 */
package com.melnevo.index.configuration.tools;

import com.melnevo.index.configuration.tools.message.SonarLintMessageManager;
import com.melnevo.index.findings.sonarlint.SonarLintRunner;

import eu.cqse.check.framework.scanner.ELanguage;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.model.EAnalysisTool;
import org.solmerio.engine.index.configuration.project.ProjectCreationProxy;
import org.solmerio.engine.index.configuration.project.TriggerBuilder;
import org.solmerio.engine.index.core.trigger.ETriggerConcurrency;

/**
 * Configuration for SonarLint.
 */
public class SonarLintConfiguration extends RuleBasedToolConfigurationBase {

	/** {@link Finding#getCategory()} used by this tool */
	public static final String FINDING_CATEGORY = "sonarlint";

	/**
	 * Maps SonarLint groups to quality indicator names.
	 */
	public static final Map<String, String> GROUP_TO_QUALITY_INDICATOR_MAPPING = new HashMap<>();

	static {
		// Each call links every group name after the first argument to that first argument, so
		// "Naming" resolves to "Comprehensibility".
		insertGroupMappings("Comprehensibility", "Bad Practice", "Modernization", "Test Smells", "Formatting",
				"Member Ordering", "Naming", "Design Flaws", "Unused Code");
		insertGroupMappings("Testability", "Hard-coded Configuration");
		insertGroupMappings("Efficiency", "Memory Performance", "Runtime Performance");
		insertGroupMappings("Redundancy", "Redundant Literals", "Code Duplication/Clones");
		insertGroupMappings("Documentation", "Comment Quality", "Commented-out Code", "Licensing Headers",
				"Comment Completeness", "Task tags", "Malformed Comments");
		insertGroupMappings("Correctness", "Deprecated/Critical APIs", "Name Shadowing", "Discouraged APIs",
				"Concurrency", "Disabled Tests", "Possible Bugs", "Error-prone Practices", "Compatibility",
				"Performance", "Resource Leaks", "API Misuse");
		insertGroupMappings("Error Handling", "Logging", "Exception Design", "Imprecise Handling",
				"Imprecise Signalling", "Assertions");
		insertGroupMappings("Structure", "Excessive Parameters", "File Length", "Method/Function Length",
				"Module Length", "Excessive Members", "Nesting Depth", "Complexity");
		insertGroupMappings("Security", "Insufficient Authority Checks", "Critical and Suspicious Statements",
				"Hard-coded Credentials", "External Entities", "Unsanitized User Input", "Directory Traversal",
				"Weak Cryptography", "Potential Injection", "Automated Code Manipulation", "Cross-Client Access");
	}

	/**
	 * Map.put overwrites, so a group named in two calls keeps the indicator of the later call.
	 */
	private static void insertGroupMappings(String qualityIndicator, String... groupNames) {
		for (String group : groupNames) {
			GROUP_TO_QUALITY_INDICATOR_MAPPING.put(group, qualityIndicator);
		}
	}

	@Override
	protected ELanguage getSupportedLanguage(Rule rule) {
		// Enum.valueOf needs an exact, case-sensitive constant name: an unknown string throws
		// IllegalArgumentException and a null language throws NullPointerException.
		return ELanguage.valueOf(rule.language);
	}

	@Override
	protected String determineQualityIndicator(String groupName) {
		// A group missing from the map yields null and falls back to the fixed label, so "Naming"
		// gives "Comprehensibility" while an unlisted group gives "Uncategorized SonarLint
		// Checks".
		String qualityIndicatorName = GROUP_TO_QUALITY_INDICATOR_MAPPING.get(groupName);
		if (qualityIndicatorName == null) {
			return "Uncategorized SonarLint Checks";
		}
		return qualityIndicatorName;
	}

	/**
	 * Creates.
	 */
	public SonarLintConfiguration() throws ProjectConfigurationException {
		super(
				SonarLintMessageManager.getInstance(),
				EAnalysisTool.SONAR_LINT,
				// no settings file
				null);
	}

	@Override
	public void configureProject(ProjectCreationProxy proxy) throws ProjectConfigurationException {
		List<String> selectedChecks = getActiveFindingGroupNames();
		// With no active groups the method returns before the trigger is created and before
		// super.configureProject, so the base-class setup is skipped as well.
		if (selectedChecks.isEmpty()) {
			return;
		}

		TriggerBuilder triggerBuilder = new TriggerBuilder(SonarLintRunner.class,
				ETriggerConcurrency.PARALLEL);
		// The active group names, not single rule keys, become the "checks" block parameter the
		// runner receives.
		triggerBuilder.addBlockParameters("checks", selectedChecks);
		proxy.createTrigger(triggerBuilder);
		// The base-class setup runs only after the SonarLint trigger has been created.
		super.configureProject(proxy);
	}

}
