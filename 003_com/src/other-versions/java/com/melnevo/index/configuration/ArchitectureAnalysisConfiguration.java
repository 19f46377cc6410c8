/*
 * Sets up architecture analysis for a project. Through the proxy it creates the dependency,
 * architecture and external-upload indexes, then the triggers that fill and evaluate them, then
 * two finding types in the "Architecture Conformance" group. Three exposed boolean fields are
 * passed to the synchronizer triggers as string block parameters, but only when the project's
 * configured languages include the one each option applies to. registerQualityIndicators shows the
 * same options in the template with the same language filtering, and shows nothing when no
 * supported language is present.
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
import org.solmerio.engine.index.core.trigger.ESchedulingParameter;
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

/** Configuration component for the generation of architecture related artifacts */
public class ArchitectureAnalysisConfiguration extends AnalysisConfigurationBase {
	/**
	 * Location of the internal repository content representation of architecture assessments uploaded via commit or
	 * external upload.
	 */
	public static final String EXTERNAL_ARCHITECTURE_UPLOAD_CHANGES_INDEX = "external-architecture-upload-changes";

	/** Repository content for the commit tree of external architecture uploads. */
	public static final String EXTERNAL_ARCHITECTURE_COMMIT_TREE_INDEX = "external-architecture-commit-tree";

	/** Name of the result category that holds the assessments for architecture rules. */
	public static final String ARCHITECTURE_CONFORMANCE_GROUP = "Architecture Conformance";

	/**
	 * List of all languages for which {@link ArchitectureAnalysisConfiguration} can be enabled.
	 * 
	 * @see ELanguage
	 */
	public static final EnumSet<ELanguage> SUPPORTED_LANGUAGES = EnumSet.of(ELanguage.JAVA, ELanguage.CS,
			ELanguage.ABAP, ELanguage.ABAP_DDIC, ELanguage.XML, ELanguage.CPP, ELanguage.JAVASCRIPT, ELanguage.MATLAB,
			ELanguage.PHP, ELanguage.HANA_VIEW, ELanguage.IEC61131, ELanguage.PYTHON, ELanguage.SIMULINK,
			ELanguage.GOSU, ELanguage.KOTLIN);

	/**
	 * Defaults to false. It is always forwarded to the DependencySynchronizer trigger as "true" or
	 * "false". The field name is also used as a string in registerQualityIndicators, so a rename
	 * must update that literal too.
	 */
	@ConfigExposed(name = "Include 3rd-party dependencies",
			description = "Whether to consider dependencies to 3rd-party code for which "
					+ "the content is not available in Melnevo. The extracted dependencies will always "
					+ "be type-based.")
	private boolean includeThirdPartyDependencies = false;

	/**
	 * Defaults to false. It is forwarded to both the TypeIndexSynchronizer and
	 * DependencySynchronizer triggers, and listed as a quality-indicator option, only for projects
	 * whose languages include CPP.
	 */
	@ConfigExposed(name = "Header resolution is case sensitive (only C/C++)",
			description = "Whether the resolution of header files to types is done case-sensitive. Builds on Windows "
					+ "systems require case-insensitive resolution, but this can lead to false dependencies on"
					+ " unix builds.")
	private boolean performCaseSensitiveHeaderResolution = false;

	/**
	 * Defaults to false. It is forwarded to the DependencySynchronizer and offered in the UI only
	 * when ABAP is among the languages.
	 */
	@ConfigExposed(name = "Include intermediary types in call chain (only ABAP)",
			description = "Whether to " + " interpret intermediary types in a call chain as dependencies."
					+ " An intermediary type is, for example, the return type of m in this call: DATA(x) = "
					+ "l_y=>m()->f().")
	private boolean includeIntermediaryTypesInCallChain = false;

	/**
	 * Red default enablement and the full SUPPORTED_LANGUAGES set. configureProject adds it to the
	 * findings schema keyed by its own name.
	 */
	private final FindingDescriptor policyViolationFinding = new FindingDescriptor("Architecture violation",
			EAnalysisTool.MELNEVO, SUPPORTED_LANGUAGES, EFindingEnablement.RED,
			"A violation of a dependency policy in the architecture definition.");

	/**
	 * Same languages as the policy violation finding, but with yellow default enablement.
	 */
	private final FindingDescriptor unmatchedTypesFinding = new FindingDescriptor("Unmatched Types",
			EAnalysisTool.MELNEVO, SUPPORTED_LANGUAGES, EFindingEnablement.YELLOW,
			"Types that could not be mapped to an architecture component");

	/** Constructor. */
	public ArchitectureAnalysisConfiguration() {
		// This runs in the constructor so the @ConfigExposed fields can later be fetched with
		// getOptionForField.
		autoExpose();
	}

	/**
	 * Indexes are created first, then the regular triggers, then the metric triggers. The two
	 * finding descriptors are added last, under ARCHITECTURE_CONFORMANCE_GROUP.
	 */
	@Override
	public void configureProject(ProjectCreationProxy proxy) throws ProjectConfigurationException {
		createIndexes(proxy);
		createTriggers(proxy);
		createArchitectureMetricTriggers(proxy);
		proxy.addFindingsSchemaEntry(ARCHITECTURE_CONFORMANCE_GROUP, policyViolationFinding.getName(),
				policyViolationFinding);
		proxy.addFindingsSchemaEntry(ARCHITECTURE_CONFORMANCE_GROUP, unmatchedTypesFinding.getName(),
				unmatchedTypesFinding);
	}

	/** Create the indexes. */
	private static void createIndexes(ProjectCreationProxy proxy) throws ProjectConfigurationException {
		// Both lists use the same index class and differ only by name, so the two string literals
		// are what keep them apart.
		proxy.createProjectIndex(DependencyListIndex.class, "dependencies");
		proxy.createProjectIndex(DependencyListIndex.class, "inverse-dependencies");
		// Index types passed without a name use the proxy's default naming.
		proxy.createProjectIndex(TypeDependencyIndex.class);

		proxy.createProjectIndex(UnresolvedDependenciesIndex.class);
		proxy.createProjectIndex(ArchitectureAssessmentIndex.class);
		proxy.createProjectIndex(ArchitectureReferenceIndex.class);

		proxy.createProjectIndex(ProjectModuleIndex.class);

		// The names come from the public constants, so other code can reach these upload indexes
		// by the same strings.
		proxy.createProjectIndex(RepositoryChangeIndex.class, EXTERNAL_ARCHITECTURE_UPLOAD_CHANGES_INDEX);
		proxy.createProjectIndex(CommitTreeIndex.class, EXTERNAL_ARCHITECTURE_COMMIT_TREE_INDEX);

		proxy.createProjectIndex(VariableWriteDependencyIndex.class);

		proxy.createProjectIndex(AbapThirdPartyPathsIndex.class);
		proxy.createProjectIndex(TsConfigPathsIndex.class);
	}

	/**
	 * The type index trigger is created first, then the module and dependency synchronizers, then
	 * analysis, cleaning, reference, cleanup, upload and ABAP triggers, in that order.
	 */
	private void createTriggers(ProjectCreationProxy proxy) throws ProjectConfigurationException {
		createTriggerForTypeIndexSynchronizer(proxy);

		proxy.createTrigger(new TriggerBuilder(ProjectModuleIndexSynchronizer.class, ETriggerConcurrency.OUTPUT_ISOLATED));

		createTriggerForDependencySynchronizer(proxy);

		proxy.createTrigger(
				new TriggerBuilder(IndexBasedArchitectureAnalysis.class, ETriggerConcurrency.PARALLEL));
		proxy.createTrigger(
				new TriggerBuilder(ArchitectureFindingsCleaner.class, ETriggerConcurrency.PARALLEL));
		// Both reference synchronizers share the same two scheduling parameters with identical
		// values. MERGE_INPUT_DELTAS is given as the string "true".
		proxy.createTrigger(
				new TriggerBuilder(ArchitectureReferenceContentSynchronizer.class, ETriggerConcurrency.OUTPUT_ISOLATED)
						.setSchedulingParameter(ESchedulingParameter.MAX_DELTA_SIZE_PER_STORE,
								"architecture-references:1")
						.setSchedulingParameter(ESchedulingParameter.MERGE_INPUT_DELTAS, String.valueOf(true)));

		proxy.createTrigger(new TriggerBuilder(ArchitectureReferenceDependenciesSynchronizer.class,
				ETriggerConcurrency.OUTPUT_ISOLATED)
						.setSchedulingParameter(ESchedulingParameter.MAX_DELTA_SIZE_PER_STORE,
								"architecture-references:1")
						.setSchedulingParameter(ESchedulingParameter.MERGE_INPUT_DELTAS, String.valueOf(true)));

		// One cleanup trigger is registered per EAnalysisState constant, so every state, including
		// any added later, gets the same post-revision trigger.
		for (EAnalysisState state : EAnalysisState.values()) {
			proxy.addPostRevisionAnalysisTrigger(state, ArchitectureUploadStateCleanupTrigger.class);
		}

		createExternalArchitectureUploadTriggers(proxy);

		configureAbapSupport(proxy);
	}

	/**
	 * Without CPP the builder gets no header-resolution parameter at all, so the synchronizer sees
	 * no value for it rather than "false".
	 */
	private void createTriggerForTypeIndexSynchronizer(ProjectCreationProxy proxy)
			throws ProjectConfigurationException {
		TriggerBuilder triggerBuilder = new TriggerBuilder(TypeIndexSynchronizer.class,
				ETriggerConcurrency.OUTPUT_ISOLATED);
		if (proxy.getConfiguredLanguages().contains(ELanguage.CPP)) {
			// this is needed to make CPP include resolution case-insensitive on windows systems
			triggerBuilder.addBlockParameter("perform-case-sensitive-header-resolution",
					String.valueOf(performCaseSensitiveHeaderResolution));
		}
		proxy.createTrigger(triggerBuilder);
	}

	private void createTriggerForDependencySynchronizer(ProjectCreationProxy proxy)
			throws ProjectConfigurationException {
		// A builder for the dependency synchronizer collects block parameters step by step and is
		// only submitted at the end of the method.
		TriggerBuilder triggerBuilder = new TriggerBuilder(DependencySynchronizer.class,
				ETriggerConcurrency.OUTPUT_ISOLATED);
		// This parameter is added for every language set, unlike the CPP and ABAP ones below.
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
		// For JavaScript projects the TsConfigPathsSynchronizer trigger is created here, before
		// the dependency synchronizer's trigger is submitted below.
		if (proxy.getConfiguredLanguages().contains(ELanguage.JAVASCRIPT)) {
			proxy.createTrigger(
					new TriggerBuilder(TsConfigPathsSynchronizer.class, ETriggerConcurrency.PARALLEL));
		}
		proxy.createTrigger(triggerBuilder);
	}

	/**
	 * Returns early for projects without ABAP, so no ABAP third-party path trigger is created for
	 * them. AbapThirdPartyPathsIndex itself is created for every project in createIndexes.
	 */
	private static void configureAbapSupport(ProjectCreationProxy proxy) throws ProjectConfigurationException {
		if (!proxy.getConfiguredLanguages().contains(ELanguage.ABAP)) {
			return;
		}
		proxy.createTrigger(new TriggerBuilder(AbapThirdPartyPathsSynchronizer.class,
				ETriggerConcurrency.PARALLEL));
	}

	private static void createExternalArchitectureUploadTriggers(ProjectCreationProxy proxy)
			throws ProjectConfigurationException {
		// The retriever builder is given no concurrency. The periodic scheduling is left to the
		// shared helper in ExternalUploadChangeRetrieverBase.
		ExternalUploadChangeRetrieverBase.createPeriodicTrigger(proxy,
				new TriggerBuilder(ExternalArchitectureUploadChangeRetriever.class));

		proxy.createTrigger(new TriggerBuilder(ExternalArchitectureUploadPersister.class,
				ETriggerConcurrency.PARALLEL));
	}

	private static void createArchitectureMetricTriggers(ProjectCreationProxy proxy)
			throws ProjectConfigurationException {
		// The mapping synchronizer runs in parallel. The metrics synchronizer is output-isolated
		// and merges its input deltas.
		proxy.createTrigger(new TriggerBuilder(ArchitectureMetricsMappingIndexSynchronizer.class,
				ETriggerConcurrency.PARALLEL));

		proxy.createTrigger(
				new TriggerBuilder(ArchitectureMetricsIndexSynchronizer.class, ETriggerConcurrency.OUTPUT_ISOLATED)
						.setSchedulingParameter(ESchedulingParameter.MERGE_INPUT_DELTAS, Boolean.toString(true)));
	}

	/**
	 * The configuration is registered with the template for every language set, even when the
	 * early return below adds no items. Example: languages {JAVA, ABAP} give the two findings, the
	 * third-party option and the intermediary-types option, and no header option.
	 */
	@Override
	public void registerQualityIndicators(ConfigurationTemplate template, Set<ELanguage> languages,
			Set<EAnalysisTool> tools) {
		template.registerConfiguration(this);

		// If none of the project's languages is in SUPPORTED_LANGUAGES, no architecture items
		// appear in the "Architecture" section.
		if (CollectionUtils.intersectionSet(languages, SUPPORTED_LANGUAGES).isEmpty()) {
			return;
		}

		// Arrays.asList returns a fixed-size list. It is copied into an ArrayList so the
		// language-specific options can be appended.
		List<ConfigurationItemBase> items = new ArrayList<>(Arrays.asList(policyViolationFinding, unmatchedTypesFinding,
				getOptionForField("includeThirdPartyDependencies")));

		if (languages.contains(ELanguage.ABAP)) {
			items.add(getOptionForField("includeIntermediaryTypesInCallChain"));
		}
		if (languages.contains(ELanguage.CPP)) {
			items.add(getOptionForField("performCaseSensitiveHeaderResolution"));
		}

		template.registerConfigurationItems(ARCHITECTURE_CONFORMANCE_GROUP, "Architecture", items);
	}

	/**
	 * This is unconditional: the component reports itself as core whatever its settings.
	 */
	@Override
	public boolean isCoreConfiguration() {
		return true;
	}
}
