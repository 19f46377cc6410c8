/*
 * Adds architecture analysis to a project. configureProject first creates the dependency, type,
 * module, assessment, reference and external-upload indexes, then the synchronizer, analysis and
 * cleanup triggers, then the architecture metric triggers, and last adds two finding types to the
 * findings schema under "Architecture Conformance". The three exposed boolean options are read
 * only when triggers are built and are handed on as string block parameters. The C/C++ and ABAP
 * options are passed only when that language is configured, while the third-party option is always
 * passed. registerQualityIndicators always registers the configuration, but offers its findings
 * and options only when a supported language is present.
 */
package com.melnevo.index.configuration;

import com.melnevo.index.architecture.ArchitectureAssessmentIndex;
import com.melnevo.index.architecture.ArchitectureFindingsCleaner;
import com.melnevo.index.architecture.ArchitectureMetricsMappingIndexSynchronizer;
import com.melnevo.index.architecture.ArchitectureReferenceContentSynchronizer;
import com.melnevo.index.architecture.ArchitectureReferenceDependenciesSynchronizer;
import com.melnevo.index.architecture.ArchitectureReferenceIndex;
import com.melnevo.index.architecture.IndexBasedArchitectureAnalysis;
import com.melnevo.index.architecture.external.ArchitectureUploadStateCleanupTrigger;
import com.melnevo.index.architecture.external.ExternalArchitectureUploadChangeRetriever;
import com.melnevo.index.architecture.external.ExternalArchitectureUploadPersister;
import com.melnevo.index.external.update.ExternalUploadChangeRetrieverBase;

import eu.cqse.check.framework.core.EFindingEnablement;
import eu.cqse.check.framework.scanner.ELanguage;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

import org.solmerio.engine.index.configuration.ConfigurationTemplate;
import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.model.AnalysisConfigurationBase;
import org.solmerio.engine.index.configuration.model.ConfigExposed;
import org.solmerio.engine.index.configuration.model.ConfigurationItemBase;
import org.solmerio.engine.index.configuration.model.EAnalysisTool;
import org.solmerio.engine.index.configuration.model.FindingDescriptor;
import org.solmerio.engine.index.configuration.project.ProjectCreationProxy;
import org.solmerio.engine.index.configuration.project.TriggerBuilder;
import org.solmerio.engine.index.core.trigger.ETriggerConcurrency;
import org.solmerio.engine.index.dependencies.DependencyListIndex;
import org.solmerio.engine.index.dependencies.DependencySynchronizer;
import org.solmerio.engine.index.dependencies.ProjectModuleIndex;
import org.solmerio.engine.index.dependencies.ProjectModuleIndexSynchronizer;
import org.solmerio.engine.index.dependencies.TypeDependencyIndex;
import org.solmerio.engine.index.dependencies.TypeIndexSynchronizer;
import org.solmerio.engine.index.dependencies.UnresolvedDependenciesIndex;
import org.solmerio.engine.index.dependencies.VariableWriteDependencyIndex;
import org.solmerio.engine.index.dependencies.abap.AbapThirdPartyPathsIndex;
import org.solmerio.engine.index.dependencies.abap.AbapThirdPartyPathsSynchronizer;
import org.solmerio.engine.index.dependencies.javascript.TsConfigPathsIndex;
import org.solmerio.engine.index.dependencies.javascript.TsConfigPathsSynchronizer;
import org.solmerio.engine.index.repository.RepositoryChangeIndex;
import org.solmerio.engine.index.repository.committree.CommitTreeIndex;
import org.solmerio.engine.index.resource.metrics.architecture.ArchitectureMetricsIndexSynchronizer;
import org.solmerio.engine.index.run.progress.EAnalysisState;
import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * Configures the architecture analysis. It is responsible to compute and persist dependencies between types, and to
 * utilize them to assess the architecture.
 */
public class ArchitectureAnalysisConfiguration extends AnalysisConfigurationBase {

	/**
	 * Instance name used in createIndexes for the RepositoryChangeIndex that holds external
	 * architecture upload changes, so the instance can be looked up by this string.
	 */
	public static final String EXTERNAL_ARCHITECTURE_UPLOAD_CHANGES_INDEX = "external-architecture-upload-changes";

	/**
	 * Instance name used in createIndexes for the CommitTreeIndex that belongs to the external
	 * architecture uploads.
	 */
	public static final String EXTERNAL_ARCHITECTURE_COMMIT_TREE_INDEX = "external-architecture-commit-tree";

	/**
	 * The languages for which the architecture assessment is supported.
	 */
	public static final EnumSet<ELanguage> SUPPORTED_LANGUAGES = EnumSet.of(ELanguage.JAVA, ELanguage.CS, ELanguage.ABAP,
			ELanguage.ABAP_DDIC, ELanguage.XML, ELanguage.CPP, ELanguage.JAVASCRIPT, ELanguage.MATLAB, ELanguage.PHP,
			ELanguage.HANA_VIEW, ELanguage.IEC61131, ELanguage.PYTHON, ELanguage.SIMULINK, ELanguage.GOSU, ELanguage.KOTLIN);

	/**
	 * Sent to the DependencySynchronizer trigger as "include-third-party-dependencies" for every
	 * project, whatever its languages; it is off by default.
	 */
	@ConfigExposed(name = "Include 3rd-party dependencies", description = "Whether to consider dependencies to 3rd-party code for which the content "
			+ "is not available in Melnevo. The extracted dependencies will always be type-based.")
	private boolean includeThirdPartyDependencies = false;

	/**
	 * Sent to both the TypeIndexSynchronizer and the DependencySynchronizer triggers, so both
	 * resolve headers the same way, but only when CPP is a configured language.
	 */
	@ConfigExposed(name = "Header resolution is case sensitive (only C/C++)", description = "Whether the "
			+ "resolution of header files to types is done case-sensitive. Builds on Windows systems require "
			+ "case-insensitive resolution, but this can lead to false dependencies on unix builds.")
	private boolean performCaseSensitiveHeaderResolution = false;

	/**
	 * Sent to the DependencySynchronizer trigger only when ABAP is configured, and offered in the
	 * UI only when ABAP is among the languages.
	 */
	@ConfigExposed(name = "Include intermediary types in call chain (only ABAP)", description = ""
			+ "Whether to  interpret intermediary types in a call chain as dependencies. An "
			+ "intermediary type is, for example, the return type of m in this call: DATA(x) = l_y=>m()->f().")
	private boolean includeIntermediaryTypesInCallChain = false;

	/**
	 * Enabled as RED by default; it is added to the findings schema and offered as a configuration
	 * item under "Architecture Conformance".
	 */
	private final FindingDescriptor policyViolationFinding = new FindingDescriptor("Architecture violation",
			EAnalysisTool.MELNEVO, SUPPORTED_LANGUAGES, EFindingEnablement.RED,
			"A violation of a dependency policy in the architecture definition.");

	/**
	 * Enabled as YELLOW by default; it is registered next to the policy violation finding under
	 * the same group.
	 */
	private final FindingDescriptor unmatchedTypesFinding = new FindingDescriptor("Unmatched Types",
			EAnalysisTool.MELNEVO, SUPPORTED_LANGUAGES, EFindingEnablement.YELLOW,
			"Types that could not be mapped to an architecture component");

	/** Constructor */
	public ArchitectureAnalysisConfiguration() {
		super();
		// registerQualityIndicators later fetches the exposed options through getOptionForField by
		// field-name strings, so renaming one of the three option fields also means changing those
		// literals.
		autoExpose();
	}

	/** {@inheritDoc} */
	@Override
	public void configureProject(ProjectCreationProxy proxy) throws ProjectConfigurationException {

		// Indexes come before triggers; createTriggers also adds the external upload triggers and
		// the ABAP trigger, and the metric triggers are added last.
		createIndexes(proxy);

		createTriggers(proxy);

		createArchitectureMetricTriggers(proxy);

		// Both findings share the group "Architecture Conformance" and are keyed by their own
		// descriptor names.
		proxy.addFindingsSchemaEntry("Architecture Conformance", policyViolationFinding.getName(),
				policyViolationFinding);
		proxy.addFindingsSchemaEntry("Architecture Conformance", unmatchedTypesFinding.getName(), unmatchedTypesFinding);
	}

	/** Create project indices */
	private static void createIndexes(ProjectCreationProxy proxy) throws ProjectConfigurationException {

		// Two instances of the same index class are told apart only by the names "dependencies"
		// and "inverse-dependencies".
		proxy.createProjectIndex(DependencyListIndex.class, "dependencies");
		proxy.createProjectIndex(DependencyListIndex.class, "inverse-dependencies");
		proxy.createProjectIndex(TypeDependencyIndex.class);
		proxy.createProjectIndex(UnresolvedDependenciesIndex.class);
		proxy.createProjectIndex(ArchitectureAssessmentIndex.class);
		proxy.createProjectIndex(ArchitectureReferenceIndex.class);
		proxy.createProjectIndex(ProjectModuleIndex.class);
		// These two named instances back the external architecture upload triggers created in
		// createExternalArchitectureUploadTriggers.
		proxy.createProjectIndex(RepositoryChangeIndex.class, EXTERNAL_ARCHITECTURE_UPLOAD_CHANGES_INDEX);
		proxy.createProjectIndex(CommitTreeIndex.class, EXTERNAL_ARCHITECTURE_COMMIT_TREE_INDEX);
		proxy.createProjectIndex(VariableWriteDependencyIndex.class);
		// The ABAP and TypeScript path indexes are created for every project, but their
		// synchronizer triggers are added only when ABAP or JavaScript is configured.
		proxy.createProjectIndex(AbapThirdPartyPathsIndex.class);
		proxy.createProjectIndex(TsConfigPathsIndex.class);
	}

	/** Create triggers */
	private void createTriggers(ProjectCreationProxy proxy) throws ProjectConfigurationException {

		// The type, module and dependency synchronizers run OUTPUT_ISOLATED, while the analysis
		// and the findings cleaner below run PARALLEL.
		createTriggerForTypeIndexSynchronizer(proxy);
		proxy.createTrigger(new TriggerBuilder(ProjectModuleIndexSynchronizer.class, ETriggerConcurrency.OUTPUT_ISOLATED));
		createTriggerForDependencySynchronizer(proxy);

		proxy.createTrigger(new TriggerBuilder(IndexBasedArchitectureAnalysis.class, ETriggerConcurrency.PARALLEL));
		proxy.createTrigger(new TriggerBuilder(ArchitectureFindingsCleaner.class, ETriggerConcurrency.PARALLEL));
		proxy.createTrigger(new TriggerBuilder(ArchitectureReferenceContentSynchronizer.class,
				ETriggerConcurrency.OUTPUT_ISOLATED));
		proxy.createTrigger(new TriggerBuilder(ArchitectureReferenceDependenciesSynchronizer.class,
				ETriggerConcurrency.OUTPUT_ISOLATED));

		// Registering the cleanup for every EAnalysisState value makes it run after revision
		// analysis whatever state the analysis ends in.
		for (EAnalysisState state : EAnalysisState.values()) {
			proxy.addPostRevisionAnalysisTrigger(state, ArchitectureUploadStateCleanupTrigger.class);
		}

		createExternalArchitectureUploadTriggers(proxy);

		configureAbapSupport(proxy);
	}

	private static void configureAbapSupport(ProjectCreationProxy proxy) throws ProjectConfigurationException {
		// Only ELanguage.ABAP counts here; a project configured with ABAP_DDIC alone gets no
		// AbapThirdPartyPathsSynchronizer trigger.
		if (!proxy.getConfiguredLanguages().contains(ELanguage.ABAP)) {
			return;
		}
		proxy.createTrigger(
				new TriggerBuilder(AbapThirdPartyPathsSynchronizer.class, ETriggerConcurrency.PARALLEL));
	}

	/**
	 * Adds the TypeIndexSynchronizer under OUTPUT_ISOLATED.
	 */
	private void createTriggerForTypeIndexSynchronizer(ProjectCreationProxy proxy)
			throws ProjectConfigurationException {
		TriggerBuilder triggerBuilder = new TriggerBuilder(TypeIndexSynchronizer.class,
				ETriggerConcurrency.OUTPUT_ISOLATED);
		if (proxy.getConfiguredLanguages().contains(ELanguage.CPP)) {
			// Boolean is sent as "true" or "false"; when CPP is not configured the parameter is
			// left out entirely.
			triggerBuilder.addBlockParameter("perform-case-sensitive-header-resolution",
					String.valueOf(performCaseSensitiveHeaderResolution));
		}
		proxy.createTrigger(triggerBuilder);
	}

	/**
	 * Creates the trigger for the DependencySynchronizer.
	 */
	private void createTriggerForDependencySynchronizer(ProjectCreationProxy proxy)
			throws ProjectConfigurationException {
		TriggerBuilder triggerBuilder = new TriggerBuilder(DependencySynchronizer.class,
				ETriggerConcurrency.OUTPUT_ISOLATED);

		// This is the one option parameter added unconditionally.
		triggerBuilder.addBlockParameter("include-third-party-dependencies",
				String.valueOf(includeThirdPartyDependencies));
		if (proxy.getConfiguredLanguages().contains(ELanguage.CPP)) {
			triggerBuilder.addBlockParameter("perform-case-sensitive-header-resolution",
					String.valueOf(performCaseSensitiveHeaderResolution));
		}
		if (proxy.getConfiguredLanguages().contains(ELanguage.ABAP)) {
			triggerBuilder.addBlockParameter("include-intermediary-types-in-call-chain",
					String.valueOf(includeIntermediaryTypesInCallChain));
		}
		// When JavaScript is configured, the TsConfigPathsSynchronizer trigger is created here,
		// before the DependencySynchronizer trigger it sits next to.
		if (proxy.getConfiguredLanguages().contains(ELanguage.JAVASCRIPT)) {
			proxy.createTrigger(new TriggerBuilder(TsConfigPathsSynchronizer.class, ETriggerConcurrency.PARALLEL));
		}
		proxy.createTrigger(triggerBuilder);
	}

	private static void createExternalArchitectureUploadTriggers(ProjectCreationProxy proxy)
			throws ProjectConfigurationException {
		// The retriever is added through createPeriodicTrigger with a builder given no concurrency
		// mode, not through proxy.createTrigger like the other triggers.
		ExternalUploadChangeRetrieverBase
				.createPeriodicTrigger(proxy, new TriggerBuilder(ExternalArchitectureUploadChangeRetriever.class));
		proxy.createTrigger(
				new TriggerBuilder(ExternalArchitectureUploadPersister.class, ETriggerConcurrency.PARALLEL));
	}

	private static void createArchitectureMetricTriggers(ProjectCreationProxy proxy)
			throws ProjectConfigurationException {

		// The mapping synchronizer runs PARALLEL while the metrics index synchronizer runs
		// OUTPUT_ISOLATED.
		proxy.createTrigger(
				new TriggerBuilder(ArchitectureMetricsMappingIndexSynchronizer.class, ETriggerConcurrency.PARALLEL));
		proxy.createTrigger(
				new TriggerBuilder(ArchitectureMetricsIndexSynchronizer.class, ETriggerConcurrency.OUTPUT_ISOLATED));
	}

	/** {@inheritDoc} */
	@Override
	public void registerQualityIndicators(ConfigurationTemplate template, Set<ELanguage> languages,
			Set<EAnalysisTool> tools) {
		// Registration happens before the language check, so the configuration is known to the
		// template even for projects with no supported language.
		template.registerConfiguration(this);

		// Example: languages {JAVA, CPP} overlap SUPPORTED_LANGUAGES, so items gets the two
		// findings, the third-party option and the header option (four items); with no overlap
		// nothing is registered.
		if (CollectionUtils.intersectionSet(languages, SUPPORTED_LANGUAGES).isEmpty()) {
			return;
		}

		// The list is copied into an ArrayList because the list from Arrays.asList has a fixed
		// size and the add calls below would throw.
		List<ConfigurationItemBase> items = new ArrayList<>(
				Arrays.asList(policyViolationFinding, unmatchedTypesFinding, getOptionForField("includeThirdPartyDependencies")));
		if (languages.contains(ELanguage.ABAP)) {
			items.add(getOptionForField("includeIntermediaryTypesInCallChain"));
		}
		if (languages.contains(ELanguage.CPP)) {
			items.add(getOptionForField("performCaseSensitiveHeaderResolution"));
		}
		template.registerConfigurationItems("Architecture Conformance", "Architecture", items);
	}

	@Override
	public boolean isCoreConfiguration() {
		// Returns true unconditionally, whatever the configured languages.
		return true;
	}
}
