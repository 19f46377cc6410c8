/*
 * Sets up TSLint as a Node.js linter for the JAVASCRIPT language, with its rule descriptions and
 * check-name mappings loaded from bundled resource paths. configureProject builds an expensive,
 * parallel trigger for the TSLint findings synchronizer, adds the optional settings file and
 * executable path, and checks that the linter runs before it registers the trigger and then calls
 * the base setup. Quality indicators and the two exposed options are registered only when TSLint
 * is among the selected tools.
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

/**
 * Configuration for TSLint.
 */
public class TSLintConfiguration extends NodeJsLinterConfiguration {

	/** {@link Finding#getCategory()} used by this tool */
	public static final String FINDING_CATEGORY = "TSLint";

	/** The path to the TSLint finding descriptions. */
	private static final String RULES_PATH = "tslint/descriptions";

	/**
	 * Path to tsv file containing the TSLint check name mappings.
	 */
	private static final String TSLINT_MAPPINGS_TSV = "tslint/check-mappings.tsv";

	/** The custom settings file. */
	@ConfigExposed(name = "TSLint settings file", description = "Absolute path to a custom TSLint settings file", visibility = EConfigVisibility.EXPERT)
	public String settingsFile;

	/** The absolute path to the tslint executable. */
	@ConfigExposed(name = "TSLint executable path", description = "Absolute path to the TSLint executable that is to be used.", visibility = EConfigVisibility.EXPERT)
	public String tslintExecutablePath;

	/**
	 * Creates.
	 */
	public TSLintConfiguration() throws ProjectConfigurationException {
		// The category is passed as the literal "TSLint", which matches FINDING_CATEGORY.
		super(EAnalysisTool.TSLINT, "TSLint", ELanguage.JAVASCRIPT, RULES_PATH, TSLINT_MAPPINGS_TSV);
		autoExpose();
	}

	@Override
	public void configureProject(ProjectCreationProxy proxy) throws ProjectConfigurationException {
		TriggerBuilder triggerBuilder = new TriggerBuilder(TSLintFindingsSynchronizer.class,
				ETriggerConcurrency.PARALLEL);
		// The trigger is marked EXPENSIVE in addition to being allowed to run in parallel.
		triggerBuilder.setCost(ETriggerCost.EXPENSIVE);

		addFileParameter(triggerBuilder, "settings-file", settingsFile);
		// The executable path becomes a parameter only when it is non-empty.
		if (!StringUtils.isEmpty(tslintExecutablePath)) {
			triggerBuilder.addBlockParameter("tslint-executable-path", tslintExecutablePath);
		}

		// A run counts as available only if it ends normally, returns 0 and writes nothing to
		// stderr, so even a warning on stderr counts as failure; if this check throws, no trigger
		// is created.
		checkLinterAvailable("tslint", tslintExecutablePath,
				result -> result.isNormalTermination() && result.getReturnCode() == 0 && result.getStderr().isEmpty());

		proxy.createTrigger(triggerBuilder);

		super.configureProject(proxy);
	}

	@Override
	public void registerQualityIndicators(ConfigurationTemplate template, Set<ELanguage> languages,
			Set<EAnalysisTool> tools) {
		// When TSLint is not selected the method returns before the base registration, so neither
		// the indicators nor the two options are added.
		if (!tools.contains(EAnalysisTool.TSLINT)) {
			return;
		}

		super.registerQualityIndicators(template, languages, tools);
		// Both options are found by field-name strings, so these must stay in step with the field
		// names.
		template.registerGlobalOption(getOptionForField("settingsFile"));
		template.registerGlobalOption(getOptionForField("tslintExecutablePath"));
	}

}
