/*
 * Turns every check known to the CheckRegistry singleton into finding and option descriptors once,
 * at construction. They are kept in maps keyed either by a combined "category#-#group" string or
 * by check identifier. configureProject walks the grouped findings and skips disabled ones. For
 * each remaining finding it adds a schema entry under "Code Anomalies", possibly with a
 * description recomputed by the check itself. It collects the required extraction phases and then
 * creates the check indexes and triggers. registerQualityIndicators reads the same maps to show
 * each finding, with its options, to projects whose languages it supports.
 */
package com.melnevo.index.configuration;

import com.melnevo.index.check.CheckOptionDescriptor;
import com.melnevo.index.check.CheckOptionDescriptorRegistry;
import com.melnevo.index.check.CheckPhaseInverter;
import com.melnevo.index.check.CheckPhaseProcessor;
import com.melnevo.index.check.CheckPhaseResultDependencyIndex;
import com.melnevo.index.check.CheckPhaseResultIndex;
import com.melnevo.index.check.CheckProcessor;
import com.melnevo.index.check.CheckResultInvalidationIndex;
import com.melnevo.index.check.InvertedCheckPhaseResultIndex;

import eu.cqse.check.framework.core.CheckException;
import eu.cqse.check.framework.core.CheckInfo;
import eu.cqse.check.framework.core.CheckInstance;
import eu.cqse.check.framework.core.EFindingEnablement;
import eu.cqse.check.framework.core.IFindingDescriptionModifyingCheck;
import eu.cqse.check.framework.core.option.CheckOptionWrapper;
import eu.cqse.check.framework.core.phase.IGlobalExtractionPhase;
import eu.cqse.check.framework.core.registry.CheckRegistry;
import eu.cqse.check.framework.core.util.CheckUtils;
import eu.cqse.check.framework.scanner.ELanguage;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.configuration.ConfigurationTemplate;
import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.model.AnalysisConfigurationBase;
import org.solmerio.engine.index.configuration.model.ConfigOptionDescriptorBase;
import org.solmerio.engine.index.configuration.model.ConfigurationItemBase;
import org.solmerio.engine.index.configuration.model.EAnalysisTool;
import org.solmerio.engine.index.configuration.model.FindingDescriptor;
import org.solmerio.engine.index.configuration.project.ProjectCreationProxy;
import org.solmerio.engine.index.configuration.project.TriggerBuilder;
import org.solmerio.engine.index.core.trigger.ESchedulingParameter;
import org.solmerio.engine.index.core.trigger.ETriggerConcurrency;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.ListMap;

/**
 * Configuration component for all checks.
 */
public class ChecksConfiguration extends AnalysisConfigurationBase {

	/**
	 * String used to separate the categories and groups. This needs to be there for the UI but is not meant to be
	 * displayed.
	 */
	private static final String CATEGORY_GROUP_SEPARATOR = "#-#";

	/** Logger. */
	private static final Logger LOGGER = LogManager.getLogger();

	/** Finding descriptors declared by the loaded checks, grouped by category/group name. */
	private final ListMap<String, FindingDescriptor> findingDescriptors = new ListMap<>();

	/** Exposure descriptors for check options, keyed by check identifier. */
	private final ListMap<String, ConfigOptionDescriptorBase> configOptionDescriptors = new ListMap<>();

	/**
	 * The registry containing all option descriptors for check options, used to create the option store for the
	 * checks.
	 */
	private final CheckOptionDescriptorRegistry checkOptionDescriptors = new CheckOptionDescriptorRegistry();

	/** Maps the check identifier to the phases required for that check. */
	private final ListMap<String, Class<? extends IGlobalExtractionPhase<?, ?>>> requiredPhasesByCheckIdentifier = new ListMap<>();

	/** Constructor. */
	public ChecksConfiguration() {
		// Descriptors are built once from the registry at this point. Checks registered with the
		// CheckRegistry afterwards are not seen by this instance.
		createFindingDescriptors();
	}

	/** Creates the finding descriptors. */
	private void createFindingDescriptors() {
		for (CheckInfo checkInfo : CheckRegistry.getInstance().getChecksInfos()) {

			// Each check gets one finding descriptor carrying its supported languages and default
			// enablement.
			FindingDescriptor descriptor = new FindingDescriptor(checkInfo.getId(), checkInfo.getReadableName(),
					EAnalysisTool.MELNEVO, checkInfo.getSupportedLanguages(), checkInfo.getDefaultEnablement(),
					checkInfo.getDescription());
			registerFinding(descriptor, checkInfo.getCategoryName(), checkInfo.getGroupName());

			// The identifier is built from category, group and descriptor name. configureProject
			// and registerQualityIndicators rebuild it the same way from the split key, so the
			// phase lookup depends on all three recipes matching.
			String identifier = CheckUtils.buildIdentifier(checkInfo.getCategoryName(), checkInfo.getGroupName(),
					descriptor.getName());
			requiredPhasesByCheckIdentifier.addAll(identifier, checkInfo.getRequiredPhases());
			createOptionDescriptorsForCheck(checkInfo);
		}
	}

	/** Register finding. */
	private void registerFinding(FindingDescriptor finding, String categoryName, String groupName) {
		// The descriptor is recorded twice: in the base class via addFindingDescriptor, and
		// locally under the combined category/group key.
		addFindingDescriptor(finding);
		findingDescriptors.add(buildCategoryAndGroupName(categoryName, groupName), finding);
	}

	/**
	 * Wraps the check options into config option descriptors, which are later necessary for the registration of
	 * quality indicators so that the options can be set in the Melnevo UI, and registers them.
	 */
	private void createOptionDescriptorsForCheck(CheckInfo checkInfo) {
		for (CheckOptionWrapper<?> option : checkInfo.getOptions().values()) {
			// Every option of a check is stored under the check's getIdentifier() value, both in
			// the registry and in configOptionDescriptors.
			String identifier = checkInfo.getIdentifier();
			CheckOptionDescriptor<?> checkOptionDescriptor = checkOptionDescriptors.addFromOption(identifier,
					option);

			ConfigOptionDescriptorBase configOptionDescriptor = checkOptionDescriptor
					.wrapIntoConfigOptionDescriptor();
			configOptionDescriptors.add(identifier, configOptionDescriptor);
			// addOption also hands the wrapped descriptor to the base class, so it can be
			// configured like the architecture options.
			addOption(configOptionDescriptor);
		}
	}

	@Override
	public void configureProject(ProjectCreationProxy proxy) throws ProjectConfigurationException {
		List<String> enabledChecks = new ArrayList<>();
		// A set, so a phase required by several enabled checks is collected only once.
		Set<Class<? extends IGlobalExtractionPhase<?, ?>>> requiredPhases = new HashSet<>();

		for (String categoryAndGroupName : findingDescriptors.getKeys()) {
			for (FindingDescriptor finding : findingDescriptors.getCollection(categoryAndGroupName)) {
				// A finding with OFF enablement gets no schema entry, is left out of
				// enabled-checks, and contributes no required phases.
				if (finding.getEnablement() == EFindingEnablement.OFF) {
					continue;
				}
				String identifier = CheckUtils.buildIdentifier(extractCategory(categoryAndGroupName),
						extractGroup(categoryAndGroupName), finding.getName());
				enabledChecks.add(identifier);

				// Only the local variable is replaced with the clone. The descriptor stored in
				// findingDescriptors keeps its original description for later calls.
				Optional<String> updatedFindingDescription = computeUpdatedFindingDescription(identifier);
				if (updatedFindingDescription.isPresent()) {
					finding = finding.cloneWithUpdatedFindingDescription(updatedFindingDescription.get());
				}

				// getCollectionOrEmpty lets checks with no required phases add nothing, without a
				// null check.
				requiredPhases.addAll(requiredPhasesByCheckIdentifier.getCollectionOrEmpty(identifier));

				// Every check finding goes into the fixed "Code Anomalies" group, whatever its own
				// category.
				proxy.addFindingsSchemaEntry("Code Anomalies", finding.getName(), finding);
			}
		}

		// These four indexes are created even when no check is enabled.
		proxy.createProjectIndex(CheckPhaseResultIndex.class);
		proxy.createProjectIndex(InvertedCheckPhaseResultIndex.class);
		proxy.createProjectIndex(CheckPhaseResultDependencyIndex.class);
		proxy.createProjectIndex(CheckResultInvalidationIndex.class);

		createTriggers(proxy, enabledChecks, requiredPhases);
	}

	/**
	 * Tries to modify the finding description of the check with the given identifier. Returns an empty result if it cannot
	 * be modified.
	 */
	private Optional<String> computeUpdatedFindingDescription(String checkIdentifier) {
		try {
			// Only the one identifier is instantiated. An empty result means the registry produced
			// no instance, and the description stays unchanged.
			Collection<CheckInstance> checkInstances = CheckRegistry.getInstance()
					.instantiateChecks(Collections.singletonList(checkIdentifier));
			if (checkInstances.isEmpty()) {
				return Optional.empty();
			}

			CheckInstance checkInstance = CollectionUtils.getAny(checkInstances);
			if (checkInstance.getCheckImplementation() instanceof IFindingDescriptionModifyingCheck) {
				// A fresh option store applies the current option values, and the instance is
				// initialized before the description is requested. Checks that do not implement
				// the interface are never initialized here and get an empty result.
				checkOptionDescriptors.createOptionStore().applyCheckOptions(checkInstance);
				checkInstance.initialize();
				String updatedDescription = ((IFindingDescriptionModifyingCheck) checkInstance
						.getCheckImplementation()).computeUpdatedFindingDescription();
				return Optional.of(updatedDescription);
			}
		} catch (CheckException e) {
			// A CheckException is logged, not rethrown, so one failing check falls back to its
			// unmodified description and project configuration continues.
			LOGGER.warn("Could not update finding description for check " + checkIdentifier, e);
		}
		return Optional.empty();
	}

	/** Creates the triggers for running the enabled checks and their required phases. */
	private void createTriggers(ProjectCreationProxy proxy, List<String> enabledChecks,
			Set<Class<? extends IGlobalExtractionPhase<?, ?>>> requiredPhases)
			throws ProjectConfigurationException {

		// The store comes from the registry filled in the constructor, so it holds option
		// descriptors of all loaded checks, not just the enabled ones.
		String serializedOptionStore = checkOptionDescriptors.createOptionStore().serializeAsXml();

		// The check processor trigger is created even if enabledChecks is empty.
		TriggerBuilder checksTrigger = new TriggerBuilder(CheckProcessor.class, ETriggerConcurrency.PARALLEL);
		checksTrigger.addBlockParameter("options.value", serializedOptionStore);
		checksTrigger.addBlockParameters("enabled-checks.identifier", enabledChecks);
		proxy.createTrigger(checksTrigger);

		// The phase processor and inverter exist only when at least one enabled check requires a
		// phase. Phases are passed by fully qualified class name.
		if (!requiredPhases.isEmpty()) {
			TriggerBuilder phaseProcessor = new TriggerBuilder(CheckPhaseProcessor.class,
					ETriggerConcurrency.PARALLEL);
			phaseProcessor.addBlockParameters("phase.name", CollectionUtils.map(requiredPhases, Class::getName));
			proxy.createTrigger(phaseProcessor);
			proxy.createTrigger(new TriggerBuilder(CheckPhaseInverter.class, ETriggerConcurrency.OUTPUT_ISOLATED)
					.setSchedulingParameter(ESchedulingParameter.MERGE_INPUT_DELTAS, Boolean.toString(true)));
		}
	}

	/** Adds {@link ConfigurationItemBase} options for a specific check to the given {@link List}. */
	private void addOptions(List<ConfigurationItemBase> items, String checkIdentifier) {
		// This local variable shadows the registry field of the same name. It is the list of
		// wrapped config option descriptors for one check.
		List<ConfigOptionDescriptorBase> checkOptionDescriptors = configOptionDescriptors.getCollection(checkIdentifier);

		// emptyIfNull covers a check whose key has no stored options.
		for (ConfigOptionDescriptorBase optionDescriptor : CollectionUtils.emptyIfNull(checkOptionDescriptors)) {
			items.add(optionDescriptor);
		}
	}

	@Override
	public void registerQualityIndicators(ConfigurationTemplate template, Set<ELanguage> languages,
			Set<EAnalysisTool> tools) {
		// Each finding is registered as its own item list, the finding followed by its options.
		// The group is passed as the first name and the category as the second.
		template.registerConfiguration(this);
		for (String categoryAndGroupName : findingDescriptors.getKeys()) {
			for (FindingDescriptor finding : findingDescriptors.getCollection(categoryAndGroupName)) {
				// Example: a finding supporting only {JAVA} is skipped for a project with
				// languages {CS}, because the intersection is empty.
				if (CollectionUtils.intersectionSet(finding.getLanguages(), languages).isEmpty()) {
					continue;
				}

				List<ConfigurationItemBase> items = new ArrayList<>();
				items.add(finding);
				addOptions(items, CheckUtils.buildIdentifier(extractCategory(categoryAndGroupName),
						extractGroup(categoryAndGroupName), finding.getName()));

				template.registerConfigurationItems(extractGroup(categoryAndGroupName),
						extractCategory(categoryAndGroupName), items);
			}
		}
	}

	/** Builds together the category and group names. */
	private static String buildCategoryAndGroupName(String categoryName, String groupName) {
		// Example: category "Cat" and group "Grp" give "Cat#-#Grp". A category must not contain
		// "#-#", or the split below would cut it in the wrong place.
		return categoryName + CATEGORY_GROUP_SEPARATOR + groupName;
	}

	/** Extracts the group from the CategoryAndGroupName. */
	private static String extractGroup(String categoryAndGroupName) {
		// The split takes a regex, but "#-#" has no special characters. The limit of 2 keeps any
		// later separators inside the group: "A#-#B#-#C" gives group "B#-#C".
		return categoryAndGroupName.split(CATEGORY_GROUP_SEPARATOR, 2)[1];
	}

	/** Extracts the category from the CategoryAndGroupName. */
	private static String extractCategory(String categoryAndGroupName) {
		// Index 0 is everything before the first separator, e.g. "Cat" from "Cat#-#Grp".
		return categoryAndGroupName.split(CATEGORY_GROUP_SEPARATOR, 2)[0];
	}

}
