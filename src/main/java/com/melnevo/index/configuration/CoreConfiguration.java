/*
 * Sets up the indexes, analysis triggers and metrics for each new project. configureProject runs
 * fourteen configure steps in a fixed sequence, and each step registers project indexes and
 * triggers with the ProjectCreationProxy. Most steps are static. The instance steps read the
 * option fields to decide which triggers to add or which parameters to pass. The same option
 * fields are offered as global options through registerQualityIndicators, two of them only when
 * Simulink or ABAP is among the languages. The engine's own core configuration is declared as
 * required.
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
import com.melnevo.index.external.ExternalAnalysisDeletionIndex;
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
import com.melnevo.index.issue_reference.SpecItemCodeReferenceIndex;
import com.melnevo.index.issues.IssueIndex;
import com.melnevo.index.issues.IssueQueryIndex;
import com.melnevo.index.merge_request.MergeBaseCacheIndex;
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
import com.melnevo.index.requirements_tracing.index.SpecItemHistoryIndex;
import com.melnevo.index.requirements_tracing.index.SpecItemIndex;
import com.melnevo.index.requirements_tracing.index.SpecItemLatestRevisionCacheIndex;
import com.melnevo.index.requirements_tracing.index.SpecItemQueryIndex;
import com.melnevo.index.requirements_tracing.index.SpecItemUnmanagedKeysHistoryIndex;
import com.melnevo.index.search.CodeSearchIndex;
import com.melnevo.index.search.CodeSearchIndexInverter;
import com.melnevo.index.search.CodeSearchSynchronizer;
import com.melnevo.index.search.InvertedCodeSearchIndex;
import com.melnevo.index.simulink.content.SimulinkFileSynchronizer;
import com.melnevo.index.simulink.signal_type.SimulinkOutputDataTypeExtractionStep;
import com.melnevo.index.simulink.signal_type.SimulinkOutputDataTypeIndex;
import com.melnevo.index.simulink.signal_type.dimensions.SimulinkDimensionalityIndex;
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
import com.melnevo.index.tests.TestQueryIndex;
import com.melnevo.index.tests.extractor.TestCaseExtractionSynchronizer;
import com.melnevo.index.tests.extractor.TestPathLookupIndex;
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
import org.solmerio.engine.index.resource.ExternalAnalysisReportArchiveIndex;
import org.solmerio.engine.index.resource.SimulinkDataDictionaryIndex;
import org.solmerio.engine.index.resource.SimulinkModelInfoIndex;
import org.solmerio.engine.index.resource.metrics.IndexMetricSource;
import org.solmerio.engine.index.resource.metrics.architecture.MetricsToArchitectureMetricsMappingIndex;
import org.solmerio.engine.index.run.progress.EAnalysisState;
import org.solmerio.engine.index.shared.EMetricProperty;
import org.solmerio.engine.index.shared.EMetricValueType;
import org.solmerio.engine.index.shared.MetricDirectorySchemaEntry;
import org.solmerio.lib.commons.collections.PairList;

/**
 * This configuration defines the core index set for Melnevo.
 */
public class CoreConfiguration extends AnalysisConfigurationBase {

	public static final String USAGE_ANALYSIS_ENABLED_OPTION_NAME = "Enable Method Usage Tracking";

	/**
	 * When false, configureCodeSearch still creates both search indexes but adds neither of the
	 * triggers that work on them.
	 */
	@ConfigExposed(name = "Enable search", description = "Enables search in source code, commits and issues.", visibility = EConfigVisibility.EXPERT)
	private boolean searchEnabled = true;

	/**
	 * Only read when searchEnabled is true. It is passed to the search synchronizer as the text
	 * "true" or "false".
	 */
	@ConfigExposed(name = "Include all tokens in search", description = "Includes all source code tokens in the search. Otherwise, search will be limited to comments, string literals, and method names.", visibility = EConfigVisibility.EXPERT)
	private boolean searchAllTokens = false;

	/**
	 * Has effect only for projects whose configured languages include Simulink, because
	 * configureSimulinkSupport returns before reading it otherwise. registerQualityIndicators
	 * likewise offers it only then.
	 */
	@ConfigExposed(name = "Enable Simulink tracing", description = "Enables support for tracing from generated code to simulink models.", visibility = EConfigVisibility.EXPERT)
	private boolean simulinkTracingEnabled = false;

	/**
	 * Forwarded to the report integrator trigger as its integrate-usage-data parameter. It is
	 * offered as a global option only when ABAP is among the languages.
	 */
	@ConfigExposed(name = "Enable Method Usage Tracking", description = "Enables usage tracking for methods (ABAP only).", visibility = EConfigVisibility.EXPERT)
	private boolean methodUsageAnalysisEnabled = false;

	/**
	 * Final and starting empty, so the reference never changes. Its entries are handed to the test
	 * case extraction trigger as a pair list step parameter, even when there are none.
	 */
	@ConfigExposed(name = "Test identification patterns", description = "This enables to analyze tests implemented in a custom test framework, where " +
			"the test entities can be detected via regular expressions in the code. A list of mappings from test properties to regular expressions should be " +
			"provided. There must be at least one mapping for the test's name i.e. `Name -> @test: ID-(.*)`. The regular expressions are matched against the raw " +
			"content of the file. The nearest function to the matched name is picked as the corresponding code entity. " +
			"The left side of the mappings specifies the name of a test's property. The first capture group in the regular expression should match the value of " +
			"the corresponding field.\nMake sure to escape reserved characters like '(', ')' or '.' as well as commas properly with the escape character '\\'. " +
			"\nLines starting with '##' are ignored.", multilineText = true, visibility = EConfigVisibility.EXPERT)
	private final PairList<String, String> testIdentifierPattern = new PairList<>();

	@Override
	public boolean isCoreConfiguration() {
		return true;
	}

	/**
	 * The engine's configuration shares this class's simple name, so it is written fully
	 * qualified. A plain CoreConfiguration.class here would refer to this class itself.
	 */
	@Override
	public List<Class<? extends AnalysisConfigurationBase>> getRequiredConfigurations() {
		return List.of(org.solmerio.engine.index.configuration.analyses.CoreConfiguration.class);
	}

	/**
	 * Construct this configuration object.
	 */
	public CoreConfiguration() {
		// Runs after the field initializers above, so the option defaults are already set when
		// autoExpose is called.
		autoExpose();
	}

	/**
	 * Runs the configure steps in the order below. Any step may throw
	 * ProjectConfigurationException, which propagates out and skips every step after it.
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
		configureSimulinkSupport(proxy);
		configureNotifications(proxy);
		configureReportSupport(proxy);
		configureServiceSupportIndices(proxy);
		configureAuditSupport(proxy);
		configureSpecItemSupport(proxy);
	}

	/**
	 * Adds one index and no trigger.
	 */
	private static void configureAuditSupport(ProjectCreationProxy proxy) throws ProjectConfigurationException {
		proxy.createProjectIndex(ExternalXCloneIndex.class);
	}

	/**
	 * Adds no indexes. It only hooks the notification trigger into the post-revision analysis.
	 */
	private static void configureNotifications(ProjectCreationProxy proxy) {
		// Registered for both the live and the catch-up live state, so the trigger runs after
		// revisions in either state. Other analysis states get no notification trigger from here.
		proxy.addPostRevisionAnalysisTrigger(EAnalysisState.LIVE_ANALYSIS, NotificationTrigger.class);
		proxy.addPostRevisionAnalysisTrigger(EAnalysisState.CATCHUP_LIVE_ANALYSIS, NotificationTrigger.class);
	}

	/**
	 * Adds the type and type delta indexes, with no trigger.
	 */
	private static void configureDependencySupport(ProjectCreationProxy proxy) throws ProjectConfigurationException {
		proxy.createProjectIndex(TypeIndex.class);
		proxy.createProjectIndex(TypeDeltaIndex.class);
	}

	/**
	 * Creates indexes only. This method adds no trigger.
	 */
	private static void configureCoreIndexes(ProjectCreationProxy proxy) throws ProjectConfigurationException {
		proxy.createProjectIndex(LineCoverageIndex.class);
		proxy.createProjectIndex(LineCoverageUniformPathDeltaIndex.class);
		proxy.createProjectIndex(ProbeCoverageIndex.class);
		proxy.createProjectIndex(IssueIndex.class);
		proxy.createProjectIndex(IssueHistoryIndex.class);
		proxy.createProjectIndex(IssueQueryIndex.class);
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
		proxy.createProjectIndex(TestPathLookupIndex.class);
		proxy.createProjectIndex(SimulinkOutputDataTypeIndex.class);
		proxy.createProjectIndex(SimulinkDimensionalityIndex.class);
		proxy.createProjectIndex(SimulinkDataDictionaryIndex.class);
		proxy.createProjectIndex(TestQueryIndex.class);
	}

	/**
	 * An instance method only because createTestExtractionTrigger reads the testIdentifierPattern
	 * field.
	 */
	private void configureSpecItemSupport(ProjectCreationProxy proxy) throws ProjectConfigurationException {
		proxy.createProjectIndex(SpecItemCodeReferenceIndex.class);
		proxy.createProjectIndex(IssueReferenceIndex.class);
		proxy.createProjectIndex(SpecItemIndex.class);
		proxy.createProjectIndex(SpecItemHistoryIndex.class);
		proxy.createProjectIndex(SpecItemUnmanagedKeysHistoryIndex.class);
		proxy.createProjectIndex(SpecItemQueryIndex.class);
		proxy.createProjectIndex(SpecItemLatestRevisionCacheIndex.class);
		// The test extraction trigger is added after all spec item indexes have been created.
		createTestExtractionTrigger(proxy);
	}

	/**
	 * Adds one index and no trigger.
	 */
	private static void configureServiceSupportIndices(ProjectCreationProxy proxy) throws ProjectConfigurationException {
		proxy.createProjectIndex(MergeBaseCacheIndex.class);
	}

	private static void configureParseErrorLog(ProjectCreationProxy proxy) throws ProjectConfigurationException {
		proxy.createProjectIndex(ParseLogIndex.class);
		// The parse log synchronizer runs in parallel mode. Its index is created just before it.
		proxy.createTrigger(new TriggerBuilder(ParseLogSynchronizer.class, ETriggerConcurrency.PARALLEL));
	}

	/**
	 * The two indexes are created whether or not search is enabled. Only the two triggers depend
	 * on searchEnabled.
	 */
	private void configureCodeSearch(ProjectCreationProxy proxy) throws ProjectConfigurationException {
		proxy.createProjectIndex(CodeSearchIndex.class);
		proxy.createProjectIndex(InvertedCodeSearchIndex.class);
		if (searchEnabled) {
			// The synchronizer receives searchAllTokens as a block parameter. For example, the
			// default false becomes the string "false".
			proxy.createTrigger(new TriggerBuilder(CodeSearchSynchronizer.class, ETriggerConcurrency.PARALLEL)
					.addBlockParameter("index-all-tokens", Boolean.toString(searchAllTokens)));

			// The inverter is flagged expensive, runs output-isolated and is set to merge input
			// deltas. The flag is passed as the string "true".
			proxy.createTrigger(new TriggerBuilder(CodeSearchIndexInverter.class, ETriggerConcurrency.OUTPUT_ISOLATED)
					.setCost(ETriggerCost.EXPENSIVE)
					.setSchedulingParameter(ESchedulingParameter.MERGE_INPUT_DELTAS, Boolean.toString(true)));
		}
	}

	/**
	 * Builds the test extraction trigger in output-isolated mode and attaches the custom framework
	 * patterns under a fixed parameter key.
	 */
	private void createTestExtractionTrigger(ProjectCreationProxy proxy) throws ProjectConfigurationException {
		TriggerBuilder trigger = new TriggerBuilder(TestCaseExtractionSynchronizer.class,
				ETriggerConcurrency.OUTPUT_ISOLATED);
		trigger.addPairListStepParameter("custom-framework-test-detection-patterns", testIdentifierPattern);
		proxy.createTrigger(trigger);
	}

	/**
	 * A static method, so it reads no option field. It adds six indexes and one trigger.
	 */
	private static void configureFindingSupport(ProjectCreationProxy proxy) throws ProjectConfigurationException {
		proxy.createProjectIndex(TrackedFindingsIndex.class);
		proxy.createProjectIndex(TrackedFindingsByIdIndex.class);
		proxy.createProjectIndex(FindingChurnListIndex.class);
		proxy.createProjectIndex(FindingChurnCountIndex.class);
		proxy.createProjectIndex(FindingIdentificationIndex.class);
		proxy.createProjectIndex(SonarLintFindingCacheIndex.class);

		// The findings tracker uses the same settings as the code search inverter:
		// output-isolated, merged input deltas, and expensive cost.
		proxy.createTrigger(new TriggerBuilder(FindingsTracker.class, ETriggerConcurrency.OUTPUT_ISOLATED)
				.setSchedulingParameter(ESchedulingParameter.MERGE_INPUT_DELTAS, Boolean.toString(true))
				.setCost(ETriggerCost.EXPENSIVE));
	}

	/**
	 * Adds four indexes plus one output-isolated synchronizer.
	 */
	private static void configureCodeChangeSupport(ProjectCreationProxy proxy) throws ProjectConfigurationException {
		proxy.createProjectIndex(CodeChangeIndex.class);
		proxy.createProjectIndex(TemporaryCodeChangeSynchronizerDataIndex.class);
		proxy.createProjectIndex(MatchRegionCloneIndex.class);
		proxy.createProjectIndex(MethodInfoIndex.class);

		proxy.createTrigger(new TriggerBuilder(CodeChangeIndexSynchronizer.class, ETriggerConcurrency.OUTPUT_ISOLATED));
	}

	private static void configureExternalAnalysisSupport(ProjectCreationProxy proxy)
			throws ProjectConfigurationException {
		proxy.createProjectIndex(ExternalAnalysisImportSessionIndex.class);
		proxy.createProjectIndex(ExternalAnalysisResultIndex.class);
		proxy.createProjectIndex(ExternalAnalysisPartitionIndex.class);
		proxy.createProjectIndex(ExternalAnalysisDeletionIndex.class);
		proxy.createProjectIndex(ExternalAnalysisStatusIndex.class);
		proxy.createProjectIndex(ExternalAnalysisReportArchiveIndex.class);
		proxy.createProjectIndex(ExternalResultsPartitionLastUpdateIndex.class);
		// CommitTreeIndex is also created in configureFindingBlacklistingSupport. The name
		// argument gives this instance its own name, different from
		// "finding-blacklist-commit-tree".
		proxy.createProjectIndex(CommitTreeIndex.class, "external-analysis-commit-tree");

		// The retriever trigger is built without a concurrency mode. It is passed, together with
		// the proxy, to the shared createPeriodicTrigger helper instead of to proxy.createTrigger.
		ExternalUploadChangeRetrieverBase
				.createPeriodicTrigger(proxy, new TriggerBuilder(ExternalAnalysisResultsChangeRetriever.class));

		proxy.createProjectIndex(ExternalDependencyIndex.class);

		// The persister and the updater both run in parallel mode.
		proxy.createTrigger(new TriggerBuilder(ExternalAnalysisResultsPersister.class, ETriggerConcurrency.PARALLEL));
		proxy.createTrigger(new TriggerBuilder(ExternalAnalysisResultsUpdater.class, ETriggerConcurrency.PARALLEL));
	}

	private static void configureFindingBlacklistingSupport(ProjectCreationProxy proxy)
			throws ProjectConfigurationException {
		proxy.createProjectIndex(FindingBlacklistIndex.class);
		proxy.createProjectIndex(FindingBlacklistStagingIndex.class);
		// This is the second named CommitTreeIndex. Its name differs from
		// "external-analysis-commit-tree", created in configureExternalAnalysisSupport.
		proxy.createProjectIndex(CommitTreeIndex.class, "finding-blacklist-commit-tree");
		proxy.createProjectIndex(BranchAgnosticFindingBlacklistIndex.class);
		// Uses the same periodic helper as the external analysis results retriever.
		ExternalUploadChangeRetrieverBase
				.createPeriodicTrigger(proxy, new TriggerBuilder(FindingBlacklistChangeRetriever.class));
		proxy.createTrigger(new TriggerBuilder(FindingBlacklistChangePersister.class, ETriggerConcurrency.PARALLEL));
		proxy.createTrigger(new TriggerBuilder(FindingsBlacklistMerger.class, ETriggerConcurrency.PARALLEL));
		// The only trigger in this group that runs output-isolated; the others run in parallel
		// mode.
		proxy.createTrigger(new TriggerBuilder(BlacklistAwareMetricSynchronizer.class,
				ETriggerConcurrency.OUTPUT_ISOLATED));
	}

	/**
	 * An instance method because it reads simulinkTracingEnabled.
	 */
	private void configureSimulinkSupport(ProjectCreationProxy proxy) throws ProjectConfigurationException {
		// These three indexes are created for every project, before the language check.
		proxy.createProjectIndex(SimulinkModelInfoIndex.class);
		proxy.createProjectIndex(SimulinkDataDictionaryIndex.class);
		proxy.createProjectIndex(DerivedTestCoverageIndex.class);

		// Projects without Simulink among their configured languages stop here. For them, this
		// method adds no Simulink trigger, no tracing setup and no output data type step.
		if (!proxy.getConfiguredLanguages().contains(ELanguage.SIMULINK)) {
			return;
		}

		proxy.createTrigger(new TriggerBuilder(SimulinkFileSynchronizer.class, ETriggerConcurrency.PARALLEL));

		// Tracing adds one index, three output-isolated triggers and the model coverage metrics.
		// With tracing off, none of these are added.
		if (simulinkTracingEnabled) {
			proxy.createProjectIndex(TracelinkAbbreviationIndex.class);
			proxy.createTrigger(new TriggerBuilder(TracelinkAbbreviationIndexSynchronizer.class,
					ETriggerConcurrency.OUTPUT_ISOLATED));
			proxy.createTrigger(new TriggerBuilder(SimulinkGeneratedCodeFindingsSynchronizer.class,
					ETriggerConcurrency.OUTPUT_ISOLATED));
			proxy.createTrigger(new TriggerBuilder(SimulinkGeneratedCodeCoverageSynchronizer.class,
					ETriggerConcurrency.OUTPUT_ISOLATED)
							.setSchedulingParameter(ESchedulingParameter.MERGE_INPUT_DELTAS, Boolean.toString(true)));
			// The metrics go into the code metric schema of the project being created.
			addModelCoverageMetrics(proxy.getCodeMetricSchema());
		}

		// Runs for every Simulink project, whatever the tracing option is.
		proxy.createProjectIndex(SimulinkOutputDataTypeIndex.class);
		proxy.createProjectIndex(SimulinkDimensionalityIndex.class);
		// This step is built without a concurrency mode.
		proxy.createTrigger(new TriggerBuilder(SimulinkOutputDataTypeExtractionStep.class));
	}

	/**
	 * The two count metrics are hidden and aggregated by SUM. The visible ratio divides covered
	 * lines by coverable lines; for example, 30 covered of 40 coverable lines gives 0.75.
	 */
	private static void addModelCoverageMetrics(MetricSchemaProxy schema) throws ProjectConfigurationException {
		schema.addMetric("model-coverable-lines", new IndexMetricSource("model-coverable-lines"),
				"Model Coverable Lines", "internal", EMetricValueType.NUMERIC,
				MetricDirectorySchemaEntry.EAggregation.SUM, EMetricProperty.HIDDEN);
		schema.addMetric("model-covered-lines", new IndexMetricSource("model-covered-lines"), "Model Covered Lines",
				"internal", EMetricValueType.NUMERIC, MetricDirectorySchemaEntry.EAggregation.SUM,
				EMetricProperty.HIDDEN);
		// Uses aggregation NONE instead of SUM, because adding ratios such as 0.75 and 0.5 would
		// give 1.25, which is not a coverage value. It is marked as a ratio metric where low
		// values are bad.
		schema.addMetric("model-line-coverage",
				schema.createDivisionMetricSource("model-covered-lines", "model-coverable-lines", 0d),
				"Model Line Coverage",
				"The line coverage of the model determined from test coverage of generated code.",
				EMetricValueType.NUMERIC, MetricDirectorySchemaEntry.EAggregation.NONE, EMetricProperty.RATIO_METRIC,
				EMetricProperty.LOW_IS_BAD);
	}

	/**
	 * An instance method because it reads methodUsageAnalysisEnabled.
	 */
	private void configureReportSupport(ProjectCreationProxy proxy) throws ProjectConfigurationException {
		proxy.createProjectIndex(ParsedReportIndex.class);
		proxy.createProjectIndex(ReportResultByCodePathIndex.class);
		TriggerBuilder integratorTrigger = new TriggerBuilder(AnalysisReportIntegrator.class,
				ETriggerConcurrency.PARALLEL);
		// The option reaches the integrator as the string "true" or "false". The integrator
		// trigger is also flagged expensive before it is registered.
		integratorTrigger.addBlockParameter("integrate-usage-data", Boolean.toString(methodUsageAnalysisEnabled));
		integratorTrigger.setCost(ETriggerCost.EXPENSIVE);
		proxy.createTrigger(integratorTrigger);
		proxy.createTrigger(new TriggerBuilder(CompileCommandIntegrator.class, ETriggerConcurrency.PARALLEL));
		// The sorter is the only trigger here built without a concurrency mode. It is set to merge
		// its input deltas.
		proxy.createTrigger(new TriggerBuilder(AnalysisReportSorter.class)
				.setSchedulingParameter(ESchedulingParameter.MERGE_INPUT_DELTAS, Boolean.toString(true)));
		proxy.createTrigger(new TriggerBuilder(AnalysisReportPersister.class, ETriggerConcurrency.PARALLEL));
	}

	/**
	 * Registers this configuration first, then its options as global options. Options are looked
	 * up by field name as a string, so renaming a field means changing the matching string here
	 * too.
	 */
	@Override
	public void registerQualityIndicators(ConfigurationTemplate template, Set<ELanguage> languages,
			Set<EAnalysisTool> tools) {
		template.registerConfiguration(this);
		template.registerGlobalOption(getOptionForField("searchEnabled"));
		template.registerGlobalOption(getOptionForField("searchAllTokens"));
		template.registerGlobalOption(getOptionForField("testIdentifierPattern"));
		// Simulink tracing is offered only when Simulink is among the languages, matching the
		// language check in configureSimulinkSupport.
		if (languages.contains(ELanguage.SIMULINK)) {
			template.registerGlobalOption(getOptionForField("simulinkTracingEnabled"));
		}
		// Method usage tracking is offered only for ABAP, in line with its option description.
		if (languages.contains(ELanguage.ABAP)) {
			template.registerGlobalOption(getOptionForField("methodUsageAnalysisEnabled"));
		}
	}
}
