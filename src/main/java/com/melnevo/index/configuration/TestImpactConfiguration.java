/*
 * Sets up the Test-Impact analysis for a project by creating five project indices and four
 * triggers on the proxy. It reports itself as a core configuration and registers itself with the
 * template whatever languages or tools the project uses.
 */
package com.melnevo.index.configuration;

import com.melnevo.index.testimpact.ImpactedTestsIndex;
import com.melnevo.index.testimpact.MethodIdIndex;
import com.melnevo.index.testimpact.TestDetailsIndex;
import com.melnevo.index.testimpact.TestDetailsSynchronizer;
import com.melnevo.index.testimpact.TestExecutionMerger;
import com.melnevo.index.testimpact.TestImpactSynchronizer;
import com.melnevo.index.testimpact.TestMetricsAndContentSynchronizer;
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
 * Creates the indices for the Test-Impact analysis.
 */
public class TestImpactConfiguration extends AnalysisConfigurationBase {

	/**
	 * Indices are created before the triggers in this method.
	 */
	@Override
	public void configureProject(ProjectCreationProxy proxy) throws ProjectConfigurationException {
		proxy.createProjectIndex(MethodIdIndex.class);
		proxy.createProjectIndex(TestsToMethodsMapIndex.class);
		proxy.createProjectIndex(ImpactedTestsIndex.class);
		proxy.createProjectIndex(TestDetailsIndex.class);
		proxy.createProjectIndex(TestwiseCoverageChangeIndex.class);

		// All four synchronizer and merger triggers are built with OUTPUT_ISOLATED concurrency.
		proxy.createTrigger(
				new TriggerBuilder(TestMetricsAndContentSynchronizer.class, ETriggerConcurrency.OUTPUT_ISOLATED));
		proxy.createTrigger(new TriggerBuilder(TestExecutionMerger.class, ETriggerConcurrency.OUTPUT_ISOLATED));
		proxy.createTrigger(new TriggerBuilder(TestImpactSynchronizer.class, ETriggerConcurrency.OUTPUT_ISOLATED));
		proxy.createTrigger(new TriggerBuilder(TestDetailsSynchronizer.class, ETriggerConcurrency.OUTPUT_ISOLATED));
	}

	/**
	 * Always true, so the answer never depends on project settings.
	 */
	@Override
	public boolean isCoreConfiguration() {
		return true;
	}

	/**
	 * The languages and tools arguments are ignored; the whole configuration is registered as one
	 * unit rather than as separate quality indicator items.
	 */
	@Override
	public void registerQualityIndicators(ConfigurationTemplate template, Set<ELanguage> languages,
			Set<EAnalysisTool> tools) {
		template.registerConfiguration(this);
	}
}
