/*
 * Configures TSLint on top of NodeJsLinterConfiguration. Project configuration builds a parallel
 * trigger for TSLintFindingsSynchronizer marked as expensive. It passes the settings file through
 * the inherited addFileParameter and the executable path only when it is non-empty. It then checks
 * that the linter responds, creates the trigger and runs the base configuration. Quality
 * indicators and the two options are registered only when TSLint is among the active tools.
 */
package com.melnevo.index.configuration.tools;

import com.melnevo.index.findings.tslint.TSLintFindingsSynchronizer;

import eu.cqse.check.framework.scanner.ELanguage;

import java.util.Set;

import org.solmerio.engine.index.configuration.ConfigurationTemplate;
import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.model.ConfigExposed;
import org.solmerio.engine.index.configuration.model.EAnalysisTool;
import org.solmerio.engine.index.configuration.model.EConfigVisibility;
import org.solmerio.engine.index.configuration.project.ProjectCreationProxy;
import org.solmerio.engine.index.configuration.project.TriggerBuilder;
import org.solmerio.engine.index.core.trigger.ETriggerConcurrency;
import org.solmerio.engine.index.core.trigger.ETriggerCost;
import org.solmerio.lib.commons.string.StringUtils;

/** {@link NodeJsLinterConfiguration} for TSLint. */
public class TSLintConfiguration extends NodeJsLinterConfiguration {

	/** Finding category */
	public static final String FINDING_CATEGORY = "TSLint";

	/** Path to the rule descriptions. */
	private static final String RULES_PATH = "tslint/descriptions";

	/** The check-mappings path */
	private static final String TSLINT_MAPPINGS_TSV = "tslint/check-mappings.tsv";

	@ConfigExposed(name = "TSLint settings file", description =
			"Absolute path to a custom TSLint settings file", visibility = EConfigVisibility.EXPERT)
	public String settingsFile;

	/**
	 * Optional: when null or empty, no "tslint-executable-path" parameter is added, though the
	 * value is still passed to the availability check.
	 */
	@ConfigExposed(name = "TSLint executable path", description = "Absolute path to the TSLint executable that is to be used.", visibility = EConfigVisibility.EXPERT)
	public String tslintExecutablePath;

	public TSLintConfiguration() throws ProjectConfigurationException {
		super(EAnalysisTool.TSLINT, FINDING_CATEGORY, RULES_PATH, TSLINT_MAPPINGS_TSV);
		autoExpose();
	}

	@Override
	public void configureProject(ProjectCreationProxy proxy) throws ProjectConfigurationException {
		TriggerBuilder triggerBuilder = new TriggerBuilder(
				TSLintFindingsSynchronizer.class,
				ETriggerConcurrency.PARALLEL
		);
		// Marks each trigger run as expensive for the trigger engine.
		triggerBuilder.setCost(ETriggerCost.EXPENSIVE);

		addFileParameter(triggerBuilder, "settings-file", settingsFile);

		if (!StringUtils.isEmpty(tslintExecutablePath)) {
			triggerBuilder.addBlockParameter("tslint-executable-path", tslintExecutablePath);
		}

		// The linter counts as available only if it ends normally with return code 0 and writes
		// nothing to stderr. A run that prints a warning to stderr therefore fails the check.
		checkLinterAvailable(
				"tslint",
				tslintExecutablePath,
				result -> result.isNormalTermination() && result.getReturnCode() == 0 && result.getStderr().isEmpty()
		);

		proxy.createTrigger(triggerBuilder);

		super.configureProject(proxy);
	}

	@Override
	public void registerQualityIndicators(ConfigurationTemplate template, Set<ELanguage> languages,
			Set<EAnalysisTool> tools) {
		// activate TSlint only if explicitly set
		if (!tools.contains(EAnalysisTool.TSLINT)) {
			// Returning before super means that, unlike the other tools, not even the base
			// indicators are registered unless TSLint is explicitly chosen.
			return;
		}

		super.registerQualityIndicators(template, languages, tools);
		// Both options are registered only on the TSLint path, after the base indicators.
		template.registerGlobalOption(getOptionForField("settingsFile"));
		template.registerGlobalOption(getOptionForField("tslintExecutablePath"));
	}
}
