/*
 * Sets up the SwiftLint analysis, with its mappings and descriptions read from resources under
 * message/swiftlint/. Project configuration does nothing when no finding group is active.
 * Otherwise it first requires that running swiftlint exits with code 0, then adds a parallel
 * SwiftLintRunner trigger that receives the active finding group names as its checks parameter.
 */
package com.melnevo.index.configuration.tools;

import com.melnevo.index.configuration.ToolConfigurationBase;
import com.melnevo.index.findings.swiftlint.SwiftLintRunner;

import eu.cqse.check.framework.scanner.ELanguage;

import java.util.Set;
import java.util.function.Predicate;

import org.solmerio.engine.index.configuration.ConfigurationTemplate;
import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.model.EAnalysisTool;
import org.solmerio.engine.index.configuration.project.ProjectCreationProxy;
import org.solmerio.engine.index.configuration.project.TriggerBuilder;
import org.solmerio.engine.index.core.trigger.ETriggerConcurrency;
import org.solmerio.lib.commons.io.ProcessUtils;

/**
 * {@link ToolConfigurationBase} for {@link SwiftLintRunner}.
 */
public class SwiftLintConfiguration extends ToolConfigurationBase {

	private static final String RESOURCE_BASE_PATH = "message/swiftlint/";
	private static final String SWIFTLINT_MAPPINGS_TSV = RESOURCE_BASE_PATH + "check-mappings.tsv";
	/**
	 * Resolves to message/swiftlint/descriptions, next to message/swiftlint/check-mappings.tsv.
	 */
	private static final String DESCRIPTIONS_PATH = RESOURCE_BASE_PATH + "descriptions";

	/** Constructor. */
	public SwiftLintConfiguration() throws ProjectConfigurationException {
		super(EAnalysisTool.SWIFT_LINT, "swiftlint", DESCRIPTIONS_PATH, SWIFTLINT_MAPPINGS_TSV, "");
		autoExpose();
	}

	@Override
	public void registerQualityIndicators(ConfigurationTemplate template, Set<ELanguage> languages,
			Set<EAnalysisTool> tools) {
		// The configuration registers itself on the template before the base registers the quality
		// indicators.
		template.registerConfiguration(this);
		super.registerQualityIndicators(template, languages, tools);
	}

	@Override
	public void configureProject(ProjectCreationProxy proxy) throws ProjectConfigurationException {
		// With no active groups, neither the probe, the trigger nor the base configuration runs,
		// so swiftlint only has to be present when some check is enabled.
		if (getActiveFindingGroupNames().isEmpty()) {
			return;
		}

		checkSwiftLintAvailable();

		TriggerBuilder triggerBuilder = new TriggerBuilder(SwiftLintRunner.class, ETriggerConcurrency.PARALLEL);
		// Each active finding group name is passed to the runner as one entry of the checks
		// parameter.
		triggerBuilder.addBlockParameters("checks", getActiveFindingGroupNames());
		proxy.createTrigger(triggerBuilder);
		super.configureProject(proxy);
	}

	/** Checks whether SwiftLint is available. */
	private static void checkSwiftLintAvailable() throws ProjectConfigurationException {
		// Any exit code other than 0 counts as unavailable; the null path leaves only the program
		// name swiftlint for the probe.
		Predicate<ProcessUtils.ExecutionResult> availabilityPredicate = result -> result.getReturnCode() == 0;
		AnalysisToolsConfigurationUtils.checkProgramAvailability("swiftlint", null,
				availabilityPredicate, false, false);
	}
}
