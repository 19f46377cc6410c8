/*
 * Sets up ABAPLint analysis of ABAP code on top of the Node.js linter base. The constructor passes
 * the base the tool, finding category, language, rule description path and check mappings file.
 * When a project is configured and at least one finding group is active, it adds a parallel,
 * expensive trigger for the ABAPLint findings synchronizer that carries the config file and
 * executable path. It then checks that the linter runs and hands on to the base. Quality
 * indicators and the two path options are registered only when ABAPLint is among the chosen tools.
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

/**
 * Configuration for ABAPLint.
 */
public class ABAPLintConfiguration extends NodeJsLinterConfiguration {

	public static final String FINDING_CATEGORY = "abaplint";
	private static final String RULES_PATH = "abaplint/descriptions";
	private static final String ABAPLINT_MAPPINGS_TSV = "abaplint/check-mappings.tsv";

	@ConfigExposed(name = "ABAPLint config file", description = "Absolute path to a custom ABAPLint settings file. "
			+ "If an abaplint.json config file exists in the project, it will be used by default. "
			+ "If no file is specified here or in the project the default abaplint config will be used.", visibility = EConfigVisibility.EXPERT)
	public String configFile;

	@ConfigExposed(name = "ABAPLint cli executable path", description = "Absolute path to the ABAPLint cli executable that is to be used.", visibility = EConfigVisibility.EXPERT)
	public String abaplintExecutablePath;

	/**
	 * Create and <b>solidify</b> the configuration. Before this object can be used
	 * the fields should be set, and finally
	 * {@link #registerQualityIndicators(ConfigurationTemplate, Set, Set)} called.
	 * 
	 * @throws ProjectConfigurationException
	 *             if the configuration cannot be created.
	 */
	public ABAPLintConfiguration() throws ProjectConfigurationException {
		super(EAnalysisTool.ABAPLINT, FINDING_CATEGORY, ELanguage.ABAP, RULES_PATH, ABAPLINT_MAPPINGS_TSV);
		autoExpose();
	}

	@Override
	public void configureProject(ProjectCreationProxy proxy) throws ProjectConfigurationException {
		// With no active finding group the method returns before creating a trigger, and it also
		// skips the base class's project configuration.
		if (getActiveFindingGroupNames().isEmpty()) {
			return;
		}

		TriggerBuilder triggerBuilder = new TriggerBuilder(ABAPLintFindingsSynchronizer.class,
				ETriggerConcurrency.PARALLEL);
		triggerBuilder.setCost(ETriggerCost.EXPENSIVE);
		addFileParameter(triggerBuilder, "config-file", configFile);
		addFileParameter(triggerBuilder, "abaplint-executable-path", abaplintExecutablePath);
		// The probe succeeds only if the process terminated normally, returned code 0 and wrote
		// nothing to stderr. It runs after the trigger parameters are set but before the trigger
		// is handed to the proxy.
		checkLinterAvailable("abaplint", abaplintExecutablePath, result -> result.isNormalTermination()
				&& result.getReturnCode() == 0 && result.getStderr().isEmpty());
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
		// Both global options are looked up by field name, so renaming either field means changing
		// these strings too.
		template.registerGlobalOption(getOptionForField("configFile"));
		template.registerGlobalOption(getOptionForField("abaplintExecutablePath"));
	}

}
