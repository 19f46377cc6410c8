/*
 * Sets up the RAËX analysis tool for a project, exposing a single executable-path option. When a
 * project is configured, it builds a parallel trigger that runs RaexFindingsSynchronizer with that
 * path, verifies the program can be called, registers the trigger and then runs the base
 * configuration. Rule descriptions are fetched by rule id from the RaexMessageManager singleton
 * through the getDescription override. The path option is registered globally.
 */
package com.melnevo.index.configuration.tools;

import com.melnevo.index.configuration.ToolConfigurationBase;
import com.melnevo.index.configuration.tools.message.RaexMessageManager;
import com.melnevo.index.findings.RaexFindingsSynchronizer;

import eu.cqse.check.framework.scanner.ELanguage;

import java.util.Set;

import org.solmerio.engine.index.configuration.ConfigurationTemplate;
import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.model.ConfigExposed;
import org.solmerio.engine.index.configuration.model.EAnalysisTool;
import org.solmerio.engine.index.configuration.project.ProjectCreationProxy;
import org.solmerio.engine.index.configuration.project.TriggerBuilder;
import org.solmerio.engine.index.core.trigger.ETriggerConcurrency;

/** {@link ToolConfigurationBase} for RAËX. */
public class RaexConfiguration extends ToolConfigurationBase {

	/** Name of the RAËX executable. */
	public static final String RAEX_EXECUTABLE_NAME = "raex.exe";

	@ConfigExposed(name = "RAËX executable path", description = "Absolute path to the RAËX (Roslyn Analyzer Executor) executable.")
	public String raexExePath;

	public RaexConfiguration() throws ProjectConfigurationException {
		super(EAnalysisTool.RAEX, "RAËX", null, "raex/check-mappings.tsv", "");
		autoExpose();
	}

	@Override
	public void configureProject(ProjectCreationProxy proxy) throws ProjectConfigurationException {
		TriggerBuilder triggerBuilder = new TriggerBuilder(
				RaexFindingsSynchronizer.class,
				ETriggerConcurrency.PARALLEL
		);

		// The path is added even when it is null or empty, unlike the optional parameters of the
		// other tools.
		triggerBuilder.addBlockParameter("raex-executable", raexExePath);

		// The program counts as available only if it ends normally with return code 1 and stderr
		// mentions "raex". A run that exits with 0 therefore fails this check.
		AnalysisToolsConfigurationUtils
				.checkProgramAvailability(RAEX_EXECUTABLE_NAME, raexExePath, result -> result.isNormalTermination()
								&& result.getReturnCode() == 1 && result.getStderr().contains("raex"),
						false,
						true);

		proxy.createTrigger(triggerBuilder);

		super.configureProject(proxy);
	}

	@Override
	protected String getDescription(String ruleId, String descriptionPath) {
		try {
			return RaexMessageManager.getInstance().getDescription(ruleId);
		} catch (ProjectConfigurationException e) {
			// The overridden signature allows no checked exception, so a failed lookup becomes an
			// unchecked AssertionError that names the rule id.
			throw new AssertionError("Error retrieving description for " + ruleId + ": " + e.getMessage(), e);
		}
	}

	@Override
	public void registerQualityIndicators(ConfigurationTemplate template, Set<ELanguage> languages,
			Set<EAnalysisTool> tools) {
		super.registerQualityIndicators(template, languages, tools);
		// Registered whatever languages and tools are passed, unlike SonarLint's Java-only option.
		template.registerGlobalOption(getOptionForField("raexExePath"));
	}
}
