/*
 * Registers each rule supplied by the RAËX message manager as a C# finding, through the base class
 * constructor, and exposes the executable path as a configurable field. When a project is
 * configured, a parallel trigger for the RAËX findings synchronizer is built carrying that path.
 * The executable is probed before the trigger is handed to the proxy, and the base configuration
 * then runs. The same path field is also offered as a global option when quality indicators are
 * registered.
 */
package com.melnevo.index.configuration.tools;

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

/** Roslyn Analyzer EXecutor analysis tool configuration. */
public class RaexConfiguration extends RuleBasedToolConfigurationBase {

	/** Raex executable name */
	public static final String RAEX_EXECUTABLE_NAME = "raex.exe";

	/** Path to Raex */
	@ConfigExposed(
			name = "RAËX executable path",
			description = "Absolute path to the RAËX (Roslyn Analyzer Executor) executable.")
	public String raexExePath;

	/** Constructor. */
	public RaexConfiguration() throws ProjectConfigurationException {
		super(RaexMessageManager.getInstance(), EAnalysisTool.RAEX, null);
		// Runs after the base constructor, which has already registered every rule's finding.
		autoExpose();
	}

	@Override
	public void configureProject(ProjectCreationProxy proxy) throws ProjectConfigurationException {
		TriggerBuilder triggerBuilder = new TriggerBuilder(RaexFindingsSynchronizer.class,
				ETriggerConcurrency.PARALLEL);
		// The parameter receives the field value exactly as configured, so the synchronizer sees
		// the same path that is probed below.
		triggerBuilder.addBlockParameter("raex-executable", raexExePath);
		// Raex is expected to print its usage info to stderr with an exit code of 1 if no argument is given
		AnalysisToolsConfigurationUtils.checkProgramAvailability(RAEX_EXECUTABLE_NAME, raexExePath,
				result -> result.isNormalTermination() && result.getReturnCode() == 1 &&
						result.getStderr().contains("raex"),
				false, true);
		// The trigger is created only after the availability probe has run.
		proxy.createTrigger(triggerBuilder);

		super.configureProject(proxy);
	}

	@Override
	public void registerQualityIndicators(ConfigurationTemplate template, Set<ELanguage> languages,
										  Set<EAnalysisTool> tools) {
		super.registerQualityIndicators(template, languages, tools);
		// The string must stay equal to the field name raexExePath, since the option is looked up
		// by that name.
		template.registerGlobalOption(getOptionForField("raexExePath"));
	}

	@Override
	protected ELanguage getSupportedLanguage(Rule rule) {
		// Every rule maps to C#; the rule itself is not inspected.
		return ELanguage.CS;
	}
}
