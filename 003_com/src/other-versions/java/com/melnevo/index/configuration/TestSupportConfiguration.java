/*
 * Sets up test-support analysis for a project: configureProject creates six project indexes and
 * registers four triggers, all with output-isolated concurrency. The class reports itself as a
 * core configuration. Its quality-indicator hook registers the configuration object itself with
 * the template, whatever languages and tools are passed in.
 */
package com.melnevo.index.configuration;

import com.melnevo.index.testimpact.CodeToTestPathsMapIndex;
import com.melnevo.index.testimpact.ImpactedTestsIndex;
import com.melnevo.index.testimpact.MethodIdIndex;
import com.melnevo.index.testimpact.TestExecutionMerger;
import com.melnevo.index.testimpact.TestImpactSynchronizer;
import com.melnevo.index.testimpact.TestIndex;
import com.melnevo.index.testimpact.TestMetricsAndContentSynchronizer;
import com.melnevo.index.testimpact.TestsMerger;
import com.melnevo.index.testimpact.TestsToMethodsMapIndex;
import com.melnevo.index.testimpact.TestwiseCoverageChangeIndex;

import eu.cqse.check.framework.scanner.ELanguage;

import java.util.Set;

import org.solmerio.engine.index.configuration.ConfigurationTemplate;
import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.model.AnalysisConfigurationBase;
import org.solmerio.engine.index.configuration.model.EAnalysisTool;
import org.solmerio.engine.index.configuration.project.ProjectCreationProxy;
import org.solmerio.engine.index.configuration.project.TriggerBuilder;
import org.solmerio.engine.index.core.trigger.ETriggerConcurrency;

/**
 * Configuration for a Melnevo project. Adds the index needed for test support
 * as well as required triggers.
 */
public class TestSupportConfiguration extends AnalysisConfigurationBase {

	@Override
	public void configureProject(ProjectCreationProxy project) throws ProjectConfigurationException {
		// Each index is created from its class alone, with no parameters, and all six are created
		// before any trigger is registered.
		project.createProjectIndex(MethodIdIndex.class);
		project.createProjectIndex(TestsToMethodsMapIndex.class);
		project.createProjectIndex(ImpactedTestsIndex.class);
		project.createProjectIndex(TestIndex.class);
		project.createProjectIndex(TestwiseCoverageChangeIndex.class);
		project.createProjectIndex(CodeToTestPathsMapIndex.class);

		// Each trigger gets a fresh TriggerBuilder with no block parameters, so only its class and
		// its OUTPUT_ISOLATED concurrency mode are set.
		project.createTrigger(
				new TriggerBuilder(TestMetricsAndContentSynchronizer.class, ETriggerConcurrency.OUTPUT_ISOLATED));
		project.createTrigger(
				new TriggerBuilder(TestExecutionMerger.class, ETriggerConcurrency.OUTPUT_ISOLATED));
		project.createTrigger(
				new TriggerBuilder(TestImpactSynchronizer.class, ETriggerConcurrency.OUTPUT_ISOLATED));
		project.createTrigger(
				new TriggerBuilder(TestsMerger.class, ETriggerConcurrency.OUTPUT_ISOLATED));
	}

	@Override
	public boolean isCoreConfiguration() {
		// The value is a constant, so it does not depend on the project's languages or tools.
		return true;
	}

	@Override
	public void registerQualityIndicators(ConfigurationTemplate template, Set<ELanguage> languages,
			Set<EAnalysisTool> toolIds) {
		// The languages and toolIds arguments are not read, so the registration happens for every
		// language and tool combination, including empty sets.
		template.registerConfiguration(this);
	}

}
