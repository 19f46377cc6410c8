/*
 * Sets up a project's analysis: which project indexes exist, which triggers run, and which metrics
 * are added to the code metric schema. configureProject runs a fixed sequence of private helpers.
 * Each helper creates indexes through the ProjectCreationProxy and registers triggers built with
 * TriggerBuilder, often with a concurrency mode, a cost or scheduling parameters. Some helpers
 * read the instance fields exposed by ConfigExposed, so those flags decide which triggers and
 * metrics are added. registerQualityIndicators exposes the same fields as global options, some
 * only for Simulink or ABAP projects.
 */
package com.melnevo.index.configuration;

import com.melnevo.index.architecture.external.ArchitectureUploadAnalysisStateIndex;
import com.melnevo.index.architecture.external.ExternalArchitectureUploadIndex;
import com.melnevo.index.audit.analysis.xclones.ExternalXCloneIndex;
import com.melnevo.index.blacklisting.BlacklistAwareMetricSynchronizer;
import com.melnevo.index.blacklisting.BranchAgnosticFindingBlacklistIndex;
import com.melnevo.index.blacklisting.FindingBlacklistChangePersister;
import com.melnevo.index.blacklisting.FindingBlacklistChangeRetriever;
import com.melnevo.index.blacklisting.FindingBlacklistIndex;
import com.melnevo.index.blacklisting.FindingBlacklistStagingIndex;
import com.melnevo.index.blacklisting.FindingsBlacklistMerger;
import com.melnevo.index.code_change.CodeChangeIndex;
import com.melnevo.index.code_change.CodeChangeIndexSynchronizer;
import com.melnevo.index.code_change.MatchRegionCloneIndex;
import com.melnevo.index.code_change.TemporaryCodeChangeSynchronizerDataIndex;
import com.melnevo.index.commit_alert.CommitAlertIndex;
import com.melnevo.index.external.ExternalAnalysisPartitionIndex;
import com.melnevo.index.external.ExternalAnalysisResultIndex;
import com.melnevo.index.external.input.ExternalAnalysisImportSessionIndex;
import com.melnevo.index.external.status.ExternalAnalysisStatusIndex;
import com.melnevo.index.external.update.ExternalAnalysisResultsChangeRetriever;
import com.melnevo.index.external.update.ExternalAnalysisResultsPersister;
import com.melnevo.index.external.update.ExternalAnalysisResultsUpdater;
import com.melnevo.index.external.update.ExternalResultsPartitionLastUpdateIndex;
import com.melnevo.index.external.update.ExternalUploadChangeRetrieverBase;
import com.melnevo.index.findings.sonarlint.SonarLintFindingCacheIndex;
import com.melnevo.index.issue_reference.IssueReferenceIndex;
import com.melnevo.index.issue_reference.RequirementCodeReferenceIndex;
import com.melnevo.index.issues.IssueIndex;
import com.melnevo.index.issues.IssueMetricIndex;
import com.melnevo.index.merge_request.MergeBaseCacheIndex;
import com.melnevo.index.models.rhapsody.RhapsodyContentSynchronizer;
import com.melnevo.index.notifications.NotificationTrigger;
import com.melnevo.index.option.ProjectOptionIndex;
import com.melnevo.index.parse_log.ParseLogIndex;
import com.melnevo.index.parse_log.ParseLogSynchronizer;
import com.melnevo.index.report.AnalysisReportIntegrator;
import com.melnevo.index.report.AnalysisReportPersister;
import com.melnevo.index.report.AnalysisReportSorter;
import com.melnevo.index.report.CompileCommandIntegrator;
import com.melnevo.index.report.ParsedReportIndex;
import com.melnevo.index.report.ReportResultByCodePathIndex;
import com.melnevo.index.repository.tfs.UniformPathCasingIndex;
import com.melnevo.index.requirements_tracing.index.RequirementsHistoryIndex;
import com.melnevo.index.requirements_tracing.index.RequirementsIndex;
import com.melnevo.index.requirements_tracing.index.RequirementsLatestRevisionCacheIndex;
import com.melnevo.index.requirements_tracing.index.RequirementsMetricIndex;
import com.melnevo.index.search.CodeSearchIndex;
import com.melnevo.index.search.CodeSearchIndexInverter;
import com.melnevo.index.search.CodeSearchSynchronizer;
import com.melnevo.index.search.InvertedCodeSearchIndex;
import com.melnevo.index.simulink.content.SimulinkFileSynchronizer;
import com.melnevo.index.simulink.tracing.DerivedTestCoverageIndex;
import com.melnevo.index.simulink.tracing.SimulinkGeneratedCodeCoverageSynchronizer;
import com.melnevo.index.simulink.tracing.SimulinkGeneratedCodeFindingsSynchronizer;
import com.melnevo.index.simulink.tracing.TracelinkAbbreviationIndex;
import com.melnevo.index.simulink.tracing.TracelinkAbbreviationIndexSynchronizer;
import com.melnevo.index.task.TaskIndex;
import com.melnevo.index.testcoverage.LineCoverageIndex;
import com.melnevo.index.testcoverage.LineCoverageUniformPathDeltaIndex;
import com.melnevo.index.testcoverage.ProbeCoverageIndex;
import com.melnevo.index.testgap.MethodInfoIndex;
import com.melnevo.index.tests.extractor.TestCaseExtractionSynchronizer;
import com.melnevo.index.tracking.FindingsTracker;
import com.melnevo.index.tracking.index.FindingChurnCountIndex;
import com.melnevo.index.tracking.index.FindingChurnListIndex;
import com.melnevo.index.tracking.index.FindingIdentificationIndex;
import com.melnevo.index.tracking.index.TrackedFindingsByIdIndex;
import com.melnevo.index.tracking.index.TrackedFindingsIndex;
import com.melnevo.index.usage.MethodUsageCountIndex;
import com.melnevo.index.user.UserRecentlyViewedBranchesIndex;

import eu.cqse.check.framework.scanner.ELanguage;

import java.util.List;
import java.util.Set;

import org.solmerio.engine.index.baseline.BaselineIndex;
import org.solmerio.engine.index.configuration.ConfigurationTemplate;
import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.model.AnalysisConfigurationBase;
import org.solmerio.engine.index.configuration.model.ConfigExposed;
import org.solmerio.engine.index.configuration.model.EAnalysisTool;
import org.solmerio.engine.index.configuration.model.EConfigVisibility;
import org.solmerio.engine.index.configuration.project.MetricSchemaProxy;
import org.solmerio.engine.index.configuration.project.ProjectCreationProxy;
import org.solmerio.engine.index.configuration.project.TriggerBuilder;
import org.solmerio.engine.index.core.trigger.ESchedulingParameter;
import org.solmerio.engine.index.core.trigger.ETriggerConcurrency;
import org.solmerio.engine.index.core.trigger.ETriggerCost;
import org.solmerio.engine.index.dependencies.ExternalDependencyIndex;
import org.solmerio.engine.index.dependencies.TypeDeltaIndex;
import org.solmerio.engine.index.dependencies.TypeIndex;
import org.solmerio.engine.index.issue.IssueHistoryIndex;
import org.solmerio.engine.index.repository.committree.CommitTreeIndex;
import org.solmerio.engine.index.resource.SimulinkDataDictionaryIndex;
import org.solmerio.engine.index.resource.SimulinkModelInfoIndex;
import org.solmerio.engine.index.resource.metrics.IndexMetricSource;
import org.solmerio.engine.index.resource.metrics.architecture.MetricsToArchitectureMetricsMappingIndex;
import org.solmerio.engine.index.run.progress.EAnalysisState;
import org.solmerio.engine.index.shared.EMetricProperty;
import org.solmerio.engine.index.shared.EMetricValueType;
import org.solmerio.engine.index.shared.MetricDirectorySchemaEntry;
import org.solmerio.lib.commons.collections.PairList;

/** The core configuration. */
public class CoreConfiguration extends AnalysisConfigurationBase {

	/** The name of the option to enable usage tracking for methods. */
	public static final String USAGE_ANALYSIS_ENABLED_OPTION_NAME = "Enable Method Usage Tracking";

	/** Whether search is enabled. */
	@ConfigExposed(name = "Enable search", description = "Enables search in source code, commits and issues.", visibility = EConfigVisibility.EXPERT)
	private boolean searchEnabled = true;

	/** Whether to tokenize all tokens, not only comments, strings, and method names. */
	@ConfigExposed(name = "Include all tokens in search", description = "Includes all source code tokens in the search. Otherwise, search will be limited to comments, string literals, and method names.", visibility = EConfigVisibility.EXPERT)
	private boolean searchAllTokens = false;

	/** Whether the Simulink tracing is enabled. */
	@ConfigExposed(name = "Enable Simulink tracing", description = "Enables support for tracing from generated code to simulink models.", visibility = EConfigVisibility.EXPERT)
	private boolean simulinkTracingEnabled = false;

	/** Whether to use usage tracking for methods. */
	@ConfigExposed(name = USAGE_ANALYSIS_ENABLED_OPTION_NAME, description = "Enables usage tracking for methods (ABAP only).", visibility = EConfigVisibility.EXPERT)
	private boolean methodUsageAnalysisEnabled = false;

	/** Identifier pattern for custom framework analysis. */
	@ConfigExposed(name = "Test identification patterns", visibility = EConfigVisibility.EXPERT, description = "This enables to analyze tests implemented in a custom test framework, where the test entities can be detected via comments above the test. "
			+ "A list of mappings from test properties to regular expressions should be provided. There must be at least one mapping for the tests name i.e. Name -> test-title: (.*). The regular expressions are matched against all comments within and above functions/methods. "
			+ "The capture group one should match the value of that field.\n"
			+ "Make sure to escape reserved characters like '(', ')' or '.' as well as commas properly with the escape character '\\'. \n"
			+ "Lines starting with '##' are ignored.", multilineText = true)
	private final PairList<String, String> testIdentifierPattern = new PairList<>();

	/** C'tor. */
	public CoreConfiguration() {
		// initialize annotated values from this class
		autoExpose();
	}

	/**
	 * Calls the helpers in this fixed order. A ProjectConfigurationException from any helper
	 * propagates unchanged, and the helpers after it are not run. The instance fields are read
	 * during this call, so their values must already be set when it starts.
	 */
	@Override
	public void configureProject(ProjectCreationProxy proxy) throws ProjectConfigurationException {
		configureDependencySupport(proxy);
		configureFindingSupport(proxy);
		configureCodeChangeSupport(proxy);
		configureCodeSearch(proxy);
		configureParseErrorLog(proxy);
		configureExternalAnalysisSupport(proxy);
		configureFindingBlacklistingSupport(proxy);
		configureCoreIndexes(proxy);
		configureAdditionalInputFormats(proxy);
		// configureSimulinkSupport may return early, but it returns normally, so the notification,
		// report, service, audit and requirement helpers below still run.
		configureSimulinkSupport(proxy);
		configureNotifications(proxy);
		configureReportSupport(proxy);
		configureServiceSupportIndices(proxy);
		configureAuditSupport(proxy);
		configureRequirementSupport(proxy);
	}

	/**
	 * Creates a single project index and registers no trigger.
	 */
	private static void configureAuditSupport(ProjectCreationProxy proxy) throws ProjectConfigurationException {
		proxy.createProjectIndex(ExternalXCloneIndex.class);
	}

	/** Configures the notification generation for live analysis states. */
	private static void configureNotifications(ProjectCreationProxy proxy) {
		// The same NotificationTrigger class is added as a post-revision trigger for both
		// LIVE_ANALYSIS and CATCHUP_LIVE_ANALYSIS, so both states produce notifications. This
		// helper adds none for any other analysis state.
		proxy.addPostRevisionAnalysisTrigger(EAnalysisState.LIVE_ANALYSIS, NotificationTrigger.class);
		proxy.addPostRevisionAnalysisTrigger(EAnalysisState.CATCHUP_LIVE_ANALYSIS, NotificationTrigger.class);
	}

	/** Configures dependency support. */
	private static void configureDependencySupport(ProjectCreationProxy proxy) throws ProjectConfigurationException {
		// Both type indexes are created for every project, with no trigger and no condition.
		proxy.createProjectIndex(TypeIndex.class);
		proxy.createProjectIndex(TypeDeltaIndex.class);
	}

	/** Configures core indexes. */
	private static void configureCoreIndexes(ProjectCreationProxy proxy) throws ProjectConfigurationException {
		// Every index here is created unconditionally. MethodUsageCountIndex is created even when
		// methodUsageAnalysisEnabled is false; that flag only changes the integrator's block
		// parameter in configureReportSupport.
		proxy.createProjectIndex(LineCoverageIndex.class);
		proxy.createProjectIndex(LineCoverageUniformPathDeltaIndex.class);
		proxy.createProjectIndex(ProbeCoverageIndex.class);
		proxy.createProjectIndex(IssueIndex.class);
		proxy.createProjectIndex(IssueHistoryIndex.class);
		proxy.createProjectIndex(IssueMetricIndex.class);
		proxy.createProjectIndex(UniformPathCasingIndex.class);
		proxy.createProjectIndex(TaskIndex.class);
		proxy.createProjectIndex(BaselineIndex.class);
		proxy.createProjectIndex(ProjectOptionIndex.class);
		proxy.createProjectIndex(CommitAlertIndex.class);
		proxy.createProjectIndex(MetricsToArchitectureMetricsMappingIndex.class);
		proxy.createProjectIndex(ExternalArchitectureUploadIndex.class);
		proxy.createProjectIndex(ArchitectureUploadAnalysisStateIndex.class);
		proxy.createProjectIndex(MethodUsageCountIndex.class);
		proxy.createProjectIndex(UserRecentlyViewedBranchesIndex.class);
	}

	/** Configures indexes for requirement traceability support. */
	private void configureRequirementSupport(ProjectCreationProxy proxy) throws ProjectConfigurationException {
		// This is an instance method rather than static because createTestExtractionTrigger reads
		// the testIdentifierPattern field.
		proxy.createProjectIndex(RequirementCodeReferenceIndex.class);
		proxy.createProjectIndex(IssueReferenceIndex.class);
		proxy.createProjectIndex(RequirementsIndex.class);
		proxy.createProjectIndex(RequirementsHistoryIndex.class);
		proxy.createProjectIndex(RequirementsMetricIndex.class);
		proxy.createProjectIndex(RequirementsLatestRevisionCacheIndex.class);

		// The test extraction trigger is added after the requirement indexes and always, whether
		// or not any test identification pattern is configured. An empty pattern list is passed on
		// as it is.
		createTestExtractionTrigger(proxy);
	}

	/**
	 * Creates one cache index and no trigger.
	 */
	private static void configureServiceSupportIndices(ProjectCreationProxy proxy) throws ProjectConfigurationException {
		proxy.createProjectIndex(MergeBaseCacheIndex.class);
	}

	/**
	 * Configures raw pipeline parse error log support.
	 */
	private static void configureParseErrorLog(ProjectCreationProxy proxy) throws ProjectConfigurationException {
		// The index is created first and then a PARALLEL synchronizer trigger, with no condition
		// on configuration fields.
		proxy.createProjectIndex(ParseLogIndex.class);

		proxy.createTrigger(new TriggerBuilder(ParseLogSynchronizer.class, ETriggerConcurrency.PARALLEL));
	}

	/**
	 * Adds code search triggers if search is enabled.
	 */
	private void configureCodeSearch(ProjectCreationProxy proxy) throws ProjectConfigurationException {
		// Both search indexes are created even when search is disabled, so they exist in every
		// project. Only the two triggers depend on searchEnabled. For example, with searchEnabled
		// false this method creates two indexes and zero triggers.
		proxy.createProjectIndex(CodeSearchIndex.class);
		proxy.createProjectIndex(InvertedCodeSearchIndex.class);

		if (searchEnabled) {
			// searchAllTokens is passed as the string "true" or "false" under the block parameter
			// "index-all-tokens". With the default false, the synchronizer receives "false".
			proxy.createTrigger(new TriggerBuilder(CodeSearchSynchronizer.class, ETriggerConcurrency.PARALLEL)
					.addBlockParameter("index-all-tokens", Boolean.toString(searchAllTokens)));

			// The inverter is OUTPUT_ISOLATED and marked EXPENSIVE, with MERGE_INPUT_DELTAS set to
			// the string "true". This is the same scheduling combination used for FindingsTracker.
			proxy.createTrigger(
					new TriggerBuilder(CodeSearchIndexInverter.class, ETriggerConcurrency.OUTPUT_ISOLATED)
							.setCost(ETriggerCost.EXPENSIVE)
							.setSchedulingParameter(ESchedulingParameter.MERGE_INPUT_DELTAS, Boolean.toString(true)));
		}
	}
	
	/**
	 * Builds the extraction trigger as OUTPUT_ISOLATED and passes the pattern list as a pair-list
	 * step parameter under "custom-framework-test-detection-patterns". The parameter is added
	 * before createTrigger, since the builder is handed to the proxy only after it is complete.
	 */
	private void createTestExtractionTrigger(ProjectCreationProxy proxy) throws ProjectConfigurationException {
		TriggerBuilder trigger = new TriggerBuilder(TestCaseExtractionSynchronizer.class,
				ETriggerConcurrency.OUTPUT_ISOLATED);
		trigger.addPairListStepParameter("custom-framework-test-detection-patterns", testIdentifierPattern);
		proxy.createTrigger(trigger);
	}

	/**
	 * Registers triggers related to Findings.
	 */
	private static void configureFindingSupport(ProjectCreationProxy proxy) throws ProjectConfigurationException {
		// Six finding-related indexes are created before the tracker trigger that is registered
		// below.
		proxy.createProjectIndex(TrackedFindingsIndex.class);
		proxy.createProjectIndex(TrackedFindingsByIdIndex.class);
		proxy.createProjectIndex(FindingChurnListIndex.class);
		proxy.createProjectIndex(FindingChurnCountIndex.class);
		proxy.createProjectIndex(FindingIdentificationIndex.class);
		proxy.createProjectIndex(SonarLintFindingCacheIndex.class);

		// The tracker is OUTPUT_ISOLATED, EXPENSIVE and merges input deltas. The builder calls are
		// chained, so their order has no effect on the result.
		proxy.createTrigger(new TriggerBuilder(FindingsTracker.class, ETriggerConcurrency.OUTPUT_ISOLATED)
				.setSchedulingParameter(ESchedulingParameter.MERGE_INPUT_DELTAS, Boolean.toString(true))
				.setCost(ETriggerCost.EXPENSIVE));
	}

	/** Registers triggers related to Code Change Analysis. */
	private static void configureCodeChangeSupport(ProjectCreationProxy proxy) throws ProjectConfigurationException {
		// Four indexes are created, followed by one OUTPUT_ISOLATED synchronizer trigger.
		proxy.createProjectIndex(CodeChangeIndex.class);
		proxy.createProjectIndex(TemporaryCodeChangeSynchronizerDataIndex.class);
		proxy.createProjectIndex(MatchRegionCloneIndex.class);
		proxy.createProjectIndex(MethodInfoIndex.class);
		proxy.createTrigger(new TriggerBuilder(CodeChangeIndexSynchronizer.class, ETriggerConcurrency.OUTPUT_ISOLATED));
	}

	/**
	 * Registers all triggers related to external analysis results.
	 */
	private static void configureExternalAnalysisSupport(ProjectCreationProxy proxy) throws ProjectConfigurationException {
		// Creates the indexes for external analysis uploads. CommitTreeIndex is created here under
		// the name "external-analysis-commit-tree". configureFindingBlacklistingSupport creates
		// the same index class again under another name, so the two are told apart only by that
		// name argument.
		proxy.createProjectIndex(ExternalAnalysisImportSessionIndex.class);
		proxy.createProjectIndex(ExternalAnalysisResultIndex.class);
		proxy.createProjectIndex(ExternalAnalysisPartitionIndex.class);
		proxy.createProjectIndex(ExternalAnalysisStatusIndex.class);
		proxy.createProjectIndex(ExternalResultsPartitionLastUpdateIndex.class);
		proxy.createProjectIndex(CommitTreeIndex.class, "external-analysis-commit-tree");

		// This retriever is registered through
		// ExternalUploadChangeRetrieverBase.createPeriodicTrigger rather than proxy.createTrigger.
		// Its builder gets no concurrency argument. The blacklist change retriever follows the
		// same pattern.
		ExternalUploadChangeRetrieverBase.createPeriodicTrigger(proxy,
				new TriggerBuilder(ExternalAnalysisResultsChangeRetriever.class));

		// ExternalDependencyIndex is created between the retriever and the persister. Its position
		// has no condition attached; it is always created.
		proxy.createProjectIndex(ExternalDependencyIndex.class);
		// The persister and the updater are both PARALLEL triggers with no extra parameters.
		proxy.createTrigger(new TriggerBuilder(ExternalAnalysisResultsPersister.class, ETriggerConcurrency.PARALLEL));

		proxy.createTrigger(new TriggerBuilder(ExternalAnalysisResultsUpdater.class, ETriggerConcurrency.PARALLEL));
	}

	/** Adds functionality required for finding blacklisting. */
	private static void configureFindingBlacklistingSupport(ProjectCreationProxy proxy) throws ProjectConfigurationException {
		// The blacklist indexes include a second CommitTreeIndex, named
		// "finding-blacklist-commit-tree". That name must stay distinct from
		// "external-analysis-commit-tree".
		proxy.createProjectIndex(FindingBlacklistIndex.class);
		proxy.createProjectIndex(FindingBlacklistStagingIndex.class);
		proxy.createProjectIndex(CommitTreeIndex.class, "finding-blacklist-commit-tree");
		proxy.createProjectIndex(BranchAgnosticFindingBlacklistIndex.class);

		// Registered as a periodic trigger through the same base-class helper used for external
		// analysis results.
		ExternalUploadChangeRetrieverBase.createPeriodicTrigger(proxy,
				new TriggerBuilder(FindingBlacklistChangeRetriever.class));

		proxy.createTrigger(new TriggerBuilder(FindingBlacklistChangePersister.class, ETriggerConcurrency.PARALLEL));

		// The merger runs PARALLEL, while the metric synchronizer below is OUTPUT_ISOLATED.
		proxy.createTrigger(new TriggerBuilder(FindingsBlacklistMerger.class, ETriggerConcurrency.PARALLEL));

		proxy.createTrigger(
				new TriggerBuilder(BlacklistAwareMetricSynchronizer.class, ETriggerConcurrency.OUTPUT_ISOLATED));
	}

	/** Configures analysis components required for using additional input formats (Rhapsody). */
	private static void configureAdditionalInputFormats(ProjectCreationProxy proxy) throws ProjectConfigurationException {
		// Registers only a PARALLEL trigger; this helper creates no index.
		proxy.createTrigger(new TriggerBuilder(RhapsodyContentSynchronizer.class, ETriggerConcurrency.PARALLEL));
	}

	/** Configures support for simulink. */
	private void configureSimulinkSupport(ProjectCreationProxy proxy) throws ProjectConfigurationException {
		// The three Simulink indexes are created before the language check, so they exist even in
		// projects that do not configure Simulink.
		proxy.createProjectIndex(SimulinkModelInfoIndex.class);
		proxy.createProjectIndex(SimulinkDataDictionaryIndex.class);
		proxy.createProjectIndex(DerivedTestCoverageIndex.class);

		// Without SIMULINK among the proxy's configured languages, the method stops here. No
		// Simulink trigger and no model coverage metric is added, even if simulinkTracingEnabled
		// is true.
		if (!proxy.getConfiguredLanguages().contains(ELanguage.SIMULINK)) {
			return;
		}

		proxy.createTrigger(new TriggerBuilder(SimulinkFileSynchronizer.class, ETriggerConcurrency.PARALLEL));

		// This is the second gate. With Simulink configured but tracing disabled, only
		// SimulinkFileSynchronizer is added beyond the three indexes.
		if (!simulinkTracingEnabled) {
			return;
		}

		// The tracing index and all three tracing triggers are created only when Simulink is
		// configured and tracing is enabled.
		proxy.createProjectIndex(TracelinkAbbreviationIndex.class);
		proxy.createTrigger(new TriggerBuilder(TracelinkAbbreviationIndexSynchronizer.class,
				ETriggerConcurrency.OUTPUT_ISOLATED));

		proxy.createTrigger(new TriggerBuilder(SimulinkGeneratedCodeFindingsSynchronizer.class,
				ETriggerConcurrency.OUTPUT_ISOLATED));

		proxy.createTrigger(
				new TriggerBuilder(SimulinkGeneratedCodeCoverageSynchronizer.class, ETriggerConcurrency.OUTPUT_ISOLATED)
						.setSchedulingParameter(ESchedulingParameter.MERGE_INPUT_DELTAS, Boolean.toString(true)));
		// Model coverage metrics enter the code metric schema only on this path, that is, with
		// Simulink configured and tracing enabled.
		addModelCoverageMetrics(proxy.getCodeMetricSchema());
	}

	/**
	 * Adds the metrics for model line coverage.
	 *
	 * @throws ProjectConfigurationException if adding the metric to the schema fails
	 */
	private static void addModelCoverageMetrics(MetricSchemaProxy schema) throws ProjectConfigurationException {
		// Both operand metrics are HIDDEN numeric values with SUM aggregation. Each is read from
		// an index metric source with the same key as the metric itself.
		schema.addMetric("model-coverable-lines", new IndexMetricSource("model-coverable-lines"),
				"Model Coverable Lines", "internal", EMetricValueType.NUMERIC,
				MetricDirectorySchemaEntry.EAggregation.SUM, EMetricProperty.HIDDEN);

		schema.addMetric("model-covered-lines", new IndexMetricSource("model-covered-lines"), "Model Covered Lines",
				"internal", EMetricValueType.NUMERIC, MetricDirectorySchemaEntry.EAggregation.SUM,
				EMetricProperty.HIDDEN);

		// The ratio is built by a division metric source with "model-covered-lines" as the
		// numerator and "model-coverable-lines" as the denominator, so these keys must match the
		// two metrics added above. 0.0 is passed as the division source's third argument. For
		// example, 30 covered of 40 coverable lines gives 0.75. The ratio uses aggregation NONE,
		// and LOW_IS_BAD marks low values as bad.
		schema.addMetric("model-line-coverage",
				schema.createDivisionMetricSource("model-covered-lines", "model-coverable-lines", 0.0),
				"Model Line Coverage",
				"The line coverage of the model determined from test coverage of generated code.",
				EMetricValueType.NUMERIC, MetricDirectorySchemaEntry.EAggregation.NONE, EMetricProperty.RATIO_METRIC,
				EMetricProperty.LOW_IS_BAD);
	}

	/** Configures indexes and trigger for support of parse reports. */
	private void configureReportSupport(ProjectCreationProxy proxy) throws ProjectConfigurationException {
		// This is an instance method because the integrator's block parameter reads
		// methodUsageAnalysisEnabled.
		proxy.createProjectIndex(ParsedReportIndex.class);
		proxy.createProjectIndex(ReportResultByCodePathIndex.class);

		TriggerBuilder integratorTrigger = new TriggerBuilder(AnalysisReportIntegrator.class,
				ETriggerConcurrency.PARALLEL);
		// The flag is passed as "true" or "false" under "integrate-usage-data"; with the default
		// false the integrator receives "false". The integrator is marked EXPENSIVE before it is
		// handed to the proxy.
		integratorTrigger.addBlockParameter("integrate-usage-data", Boolean.toString(methodUsageAnalysisEnabled));
		integratorTrigger.setCost(ETriggerCost.EXPENSIVE);
		proxy.createTrigger(integratorTrigger);

		proxy.createTrigger(new TriggerBuilder(CompileCommandIntegrator.class, ETriggerConcurrency.PARALLEL));

		// The sorter uses the TriggerBuilder constructor without a concurrency argument. Its only
		// setting is MERGE_INPUT_DELTAS with the value "true".
		proxy.createTrigger(new TriggerBuilder(AnalysisReportSorter.class)
				.setSchedulingParameter(ESchedulingParameter.MERGE_INPUT_DELTAS,
						Boolean.toString(true)));

		// The persister is the last trigger registered by this helper and runs PARALLEL.
		proxy.createTrigger(new TriggerBuilder(AnalysisReportPersister.class, ETriggerConcurrency.PARALLEL));
	}

	/**
	 * Always returns true.
	 */
	@Override
	public boolean isCoreConfiguration() {
		return true;
	}

	@Override
	public List<Class<? extends AnalysisConfigurationBase>> getRequiredConfigurations() {
		// The engine's CoreConfiguration shares this class's simple name, so it is written fully
		// qualified. An import would clash with this class. The method returns an immutable
		// one-element list.
		return List.of(org.solmerio.engine.index.configuration.analyses.CoreConfiguration.class);
	}

	/**
	 * First registers this configuration on the template, then its options. getOptionForField is
	 * given field names as string literals that match the fields declared above, so renaming a
	 * field means changing its literal here too.
	 */
	@Override
	public void registerQualityIndicators(ConfigurationTemplate template, Set<ELanguage> languages, Set<EAnalysisTool> tools) {
		template.registerConfiguration(this);

		// Search, all-tokens and test identification pattern options are registered for every
		// language set.
		template.registerGlobalOption(getOptionForField("searchEnabled"));
		template.registerGlobalOption(getOptionForField("searchAllTokens"));
		template.registerGlobalOption(getOptionForField("testIdentifierPattern"));

		// This condition uses the languages argument, whereas configureSimulinkSupport checks
		// proxy.getConfiguredLanguages(). The tracing option therefore appears only when this set
		// contains SIMULINK.
		if (languages.contains(ELanguage.SIMULINK)) {
			template.registerGlobalOption(getOptionForField("simulinkTracingEnabled"));
		}

		// The method usage option is offered only when ABAP is in the language set. The field's
		// default of false still applies otherwise.
		if (languages.contains(ELanguage.ABAP)) {
			template.registerGlobalOption(getOptionForField("methodUsageAnalysisEnabled"));
		}
	}
}
