/*
 * Sets up the project indexes and triggers behind the test gap view. registerQualityIndicators
 * derives four flags from the project's languages and tools and registers this configuration.
 * configureProject always creates a base set of indexes and the TestGapSynchronizer and
 * MethodIssueSynchronizer triggers, and adds the .NET, ABAP, JavaScript and PL/SQL mapping parts
 * only when the matching flag is set. The flags are written only in registerQualityIndicators, so
 * it must run before configureProject; otherwise all four stay false and no optional part is
 * created.
 */
package com.melnevo.index.configuration;

import com.melnevo.index.testgap.ExecutedMethodIndex;
import com.melnevo.index.testgap.MergedTestInfoIndex;
import com.melnevo.index.testgap.MethodIssueIndex;
import com.melnevo.index.testgap.MethodIssueSynchronizer;
import com.melnevo.index.testgap.MethodLastTestedIndex;
import com.melnevo.index.testgap.TestGapSynchronizer;
import com.melnevo.index.testgap.abap.AbapIncludeIndex;
import com.melnevo.index.testgap.abap.AbapIncludeSynchronizer;
import com.melnevo.index.testgap.abap.AbapMethodMappingSynchronizer;
import com.melnevo.index.testgap.abap.AbapMethodMovementSynchronizer;
import com.melnevo.index.testgap.abap.AbapScovMethodMappingIndex;
import com.melnevo.index.testgap.dotnet.DotNetMethodMappingIndex;
import com.melnevo.index.testgap.dotnet.DotNetVersionIndex;
import com.melnevo.index.testgap.javascript.JavaScriptSourceMapVersionIndex;
import com.melnevo.index.testgap.javascript.JavaScriptSourceMappingIndex;
import com.melnevo.index.testgap.plsql.HProfMethodMappingIndex;
import com.melnevo.index.testgap.plsql.HProfMethodMappingSynchronizer;
import com.melnevo.index.testgap.trend.NewlyCoveredMethodsIndex;
import com.melnevo.index.testgap.trend.TestCoverageDeltaIndex;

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

/** Basic configuration for support of the "test gap" view. */
public class TestGapConfiguration extends AnalysisConfigurationBase {

	/**
	 * All four flags default to false and are set only from the language and tool sets.
	 */
	private boolean enableDotNetMethodMapping;
	private boolean enableAbapMethodMapping;
	private boolean enableJavaScriptSourceMapping;
	private boolean enablePlSqlMethodMapping;

	@Override
	public void configureProject(ProjectCreationProxy proxy) throws ProjectConfigurationException {
		// These indexes are created for every project, whatever the flags say.
		proxy.createProjectIndex(MethodLastTestedIndex.class);

		proxy.createProjectIndex(MergedTestInfoIndex.class);
		proxy.createProjectIndex(NewlyCoveredMethodsIndex.class);
		proxy.createProjectIndex(TestCoverageDeltaIndex.class);

		proxy.createProjectIndex(ExecutedMethodIndex.class);

		proxy.createProjectIndex(MethodIssueIndex.class);

		// The ABAP SCOV mapping index is created regardless of enableAbapMethodMapping, unlike the
		// other ABAP parts.
		proxy.createProjectIndex(AbapScovMethodMappingIndex.class);

		// .NET mapping needs both the mapping index and the version index.
		if (enableDotNetMethodMapping) {
			proxy.createProjectIndex(DotNetMethodMappingIndex.class);
			proxy.createProjectIndex(DotNetVersionIndex.class);
		}

		if (enableAbapMethodMapping) {
			createAbapMethodMappingInfrastructure(proxy);
		}

		if (enableJavaScriptSourceMapping) {
			proxy.createProjectIndex(JavaScriptSourceMappingIndex.class);
			proxy.createProjectIndex(JavaScriptSourceMapVersionIndex.class);
		}

		if (enablePlSqlMethodMapping) {
			createPlSqlMethodMappingInfrastructure(proxy);
		}

		// Like the mapping synchronizers, the test gap trigger runs output-isolated and merges
		// input deltas.
		proxy.createTrigger(
				new TriggerBuilder(TestGapSynchronizer.class,
						ETriggerConcurrency.OUTPUT_ISOLATED).setSchedulingParameter(
								ESchedulingParameter.MERGE_INPUT_DELTAS, Boolean.toString(true)));

		proxy.createTrigger(
				new TriggerBuilder(MethodIssueSynchronizer.class,
						ETriggerConcurrency.OUTPUT_ISOLATED));
	}

	/** Adds infrastructure for tracking PL/SQL method identities */
	private static void createPlSqlMethodMappingInfrastructure(ProjectCreationProxy proxy)
			throws ProjectConfigurationException {
		// The PL/SQL mapping index is created first; its synchronizer trigger merges input deltas.
		proxy.createProjectIndex(HProfMethodMappingIndex.class);

		TriggerBuilder trigger = new TriggerBuilder(HProfMethodMappingSynchronizer.class,
				ETriggerConcurrency.OUTPUT_ISOLATED);
		trigger.setSchedulingParameter(ESchedulingParameter.MERGE_INPUT_DELTAS, Boolean.toString(true));
		proxy.createTrigger(trigger);
	}

	/** Adds infrastructure for tracking ABAP method identities */
	private static void createAbapMethodMappingInfrastructure(ProjectCreationProxy proxy)
			throws ProjectConfigurationException {
		// The ABAP part adds one index and three triggers; only the method-mapping trigger merges
		// input deltas.
		proxy.createProjectIndex(AbapIncludeIndex.class);

		proxy.createTrigger(
				new TriggerBuilder(AbapIncludeSynchronizer.class,
						ETriggerConcurrency.OUTPUT_ISOLATED));
		proxy.createTrigger(
				new TriggerBuilder(AbapMethodMovementSynchronizer.class,
						ETriggerConcurrency.OUTPUT_ISOLATED));

		TriggerBuilder trigger = new TriggerBuilder(AbapMethodMappingSynchronizer.class,
				ETriggerConcurrency.OUTPUT_ISOLATED);
		trigger.setSchedulingParameter(ESchedulingParameter.MERGE_INPUT_DELTAS, Boolean.toString(true));
		proxy.createTrigger(trigger);
	}

	@Override
	public void registerQualityIndicators(ConfigurationTemplate template, Set<ELanguage> languages, Set<EAnalysisTool> tools) {
		// Example: languages {CS} with no tools turns on only .NET mapping. JavaScript mapping
		// needs both the JavaScript language and the profiler coverage tool.
		enableAbapMethodMapping = languages.contains(ELanguage.ABAP);
		enablePlSqlMethodMapping = tools.contains(EAnalysisTool.PLSQL_HPROF);
		enableDotNetMethodMapping = languages.contains(ELanguage.CS) || languages.contains(ELanguage.VB);
		enableJavaScriptSourceMapping = languages.contains(ELanguage.JAVASCRIPT)
				&& tools.contains(EAnalysisTool.PROFILER_COVERAGE);

		// Unlike TestCoverageConfiguration, this registers the whole configuration rather than
		// individual options.
		template.registerConfiguration(this);
	}

	@Override
	public boolean isCoreConfiguration() {
		// Always true for this configuration.
		return true;
	}

}
