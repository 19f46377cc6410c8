/*
 * Configures abaplint as a Node.js-based linter. The constructor hands the category, rule
 * description folder and check mapping table to the base class. configureProject adds a parallel,
 * expensive ABAPLintFindingsSynchronizer trigger carrying the optional config file and executable
 * path, after verifying the executable. registerQualityIndicators exposes those two paths as
 * global options. Project setup happens only when at least one finding group is active.
 */
package com.melnevo.index.configuration.tools;

import com.melnevo.index.findings.abaplint.ABAPLintFindingsSynchronizer;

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

/** {@link ABAPLintFindingsSynchronizer} */
public class ABAPLintConfiguration extends NodeJsLinterConfiguration {

	/** Name of the findings category */
	public static final String FINDING_CATEGORY = "abaplint";

	/**
	 * Resource paths handed to the base constructor as the rule description folder and the check
	 * mapping table.
	 */
	private static final String RULES_PATH = "abaplint/descriptions";
	private static final String ABAPLINT_MAPPINGS_TSV = "abaplint/check-mappings.tsv";

	/** Absolute path to a custom abaplint settings file. */
	@ConfigExposed(name = "ABAPLint config file", description = "Absolute path to a custom ABAPLint settings file. " +
			"If an abaplint.json config file exists in the project, it will be used by default. " +
			"If no file is specified here or in the project the default abaplint config will be used.", visibility = EConfigVisibility.EXPERT)
	public String configFile;

	/** Absolute path to the ABAPLint cli executable */
	@ConfigExposed(name = "ABAPLint cli executable path", description = "Absolute path to the ABAPLint cli executable that is to be used.", visibility = EConfigVisibility.EXPERT)
	public String abaplintExecutablePath;

	/**
	 * Constructor.
	 */
	public ABAPLintConfiguration() throws ProjectConfigurationException {
		super(EAnalysisTool.ABAPLINT, FINDING_CATEGORY, RULES_PATH, ABAPLINT_MAPPINGS_TSV);
		autoExpose();
	}

	@Override
	public void configureProject(ProjectCreationProxy proxy) throws ProjectConfigurationException {
		// With no active finding groups the method returns before any trigger, executable check or
		// base configuration, so the tool adds nothing to the project.
		if (getActiveFindingGroupNames().isEmpty()) {
			return;
		}
		TriggerBuilder triggerBuilder = new TriggerBuilder(ABAPLintFindingsSynchronizer.class, ETriggerConcurrency.PARALLEL);
		triggerBuilder.setCost(ETriggerCost.EXPENSIVE);

		addFileParameter(triggerBuilder, "config-file", configFile);
		addFileParameter(triggerBuilder, "abaplint-executable-path", abaplintExecutablePath);

		// The check runs after the parameters are set but before createTrigger, so a missing or
		// failing executable throws ProjectConfigurationException and no trigger is created. The
		// executable counts as available only on normal termination with return code 0 and nothing
		// on stderr.
		checkLinterAvailable("abaplint", this.abaplintExecutablePath,
				result -> result.isNormalTermination() && result.getReturnCode() == 0 && result.getStderr().isEmpty());

		proxy.createTrigger(triggerBuilder);
		super.configureProject(proxy);
	}


	@Override
	public void registerQualityIndicators(ConfigurationTemplate template, Set<ELanguage> languages,
										  Set<EAnalysisTool> tools) {
		if (!tools.contains(EAnalysisTool.ABAPLINT)) {
			return;
		}

		super.registerQualityIndicators(template, languages, tools);
		// The strings are the names of the two exposed fields, so renaming a field needs the same
		// change here.
		template.registerGlobalOption(getOptionForField("configFile"));
		template.registerGlobalOption(getOptionForField("abaplintExecutablePath"));
	}
}
