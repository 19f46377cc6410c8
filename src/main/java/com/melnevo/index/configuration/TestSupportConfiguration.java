/*
 * Turns on test-wise coverage and test impact support by creating six project indexes and four
 * output-isolated triggers. It reports itself as a core configuration and, unlike the coverage
 * options, registers itself as a whole with the template.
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
import org.solmerio.engine.index.core.trigger.ESchedulingParameter;
import org.solmerio.engine.index.core.trigger.ETriggerConcurrency;

/**
 * This configuration enables test-wise coverage support and assessment.
 */
public class TestSupportConfiguration extends AnalysisConfigurationBase {

	@Override
	public void configureProject(ProjectCreationProxy proxy) throws ProjectConfigurationException {
		proxy.createProjectIndex(MethodIdIndex.class);
		proxy.createProjectIndex(TestsToMethodsMapIndex.class);
		proxy.createProjectIndex(ImpactedTestsIndex.class);
		proxy.createProjectIndex(TestIndex.class);
		proxy.createProjectIndex(TestwiseCoverageChangeIndex.class);
		proxy.createProjectIndex(CodeToTestPathsMapIndex.class);

		// Only this trigger sets MERGE_INPUT_DELTAS. The literal "true" is the same string
		// Boolean.toString(true) produces elsewhere.
		proxy.createTrigger(new TriggerBuilder(TestMetricsAndContentSynchronizer.class, ETriggerConcurrency.OUTPUT_ISOLATED)
				.setSchedulingParameter(ESchedulingParameter.MERGE_INPUT_DELTAS, "true"));
		proxy.createTrigger(new TriggerBuilder(TestExecutionMerger.class, ETriggerConcurrency.OUTPUT_ISOLATED));
		proxy.createTrigger(new TriggerBuilder(TestImpactSynchronizer.class, ETriggerConcurrency.OUTPUT_ISOLATED));
		proxy.createTrigger(new TriggerBuilder(TestsMerger.class, ETriggerConcurrency.OUTPUT_ISOLATED));
	}

	/** {@inheritDoc} */
	@Override
	public boolean isCoreConfiguration() {
		return true;
	}

	@Override
	public void registerQualityIndicators(ConfigurationTemplate template, Set<ELanguage> languages,
										  Set<EAnalysisTool> tools) {
		// Registers this whole configuration, ignoring the given languages and tools, so nothing
		// here depends on the tools in use.
		template.registerConfiguration(this);
	}
}
