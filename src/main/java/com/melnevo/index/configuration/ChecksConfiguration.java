/*
 * Reads every check from CheckRegistry once, in the constructor, and builds a finding descriptor,
 * option descriptors and the list of required global extraction phases for each one.
 * configureProject walks the descriptors and skips those switched OFF. For each enabled check it
 * takes the identifier, its phases, a possibly check-computed description and a findings schema
 * entry, then creates four check-result indexes and the processing triggers. The CheckProcessor
 * trigger receives the serialized option store and the enabled identifiers, and the phase
 * processor and inverter triggers are added only when some enabled check needs a phase.
 * registerQualityIndicators groups each language-relevant finding with its options. The check
 * identifier is rebuilt with CheckUtils.buildIdentifier in every method, so map lookups across
 * methods rely on that formula being the same.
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
import org.solmerio.engine.index.core.trigger.ETriggerConcurrency;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Configures the indexes and triggers which collect and store check analysis
 * results.
 */
public class ChecksConfiguration extends AnalysisConfigurationBase {

	/**
	 * Used only to warn when a check-specific finding description cannot be computed.
	 */
	private static final Logger LOGGER = LogManager.getLogger();

	/** The finding descriptors of the configuration. */
	private final PairList<FindingDescriptor, CheckInfo> findingDescriptors = new PairList<>();

	/**
	 * Mapping of the configuration option descriptors for each check. Is
	 * generated from the {@link CheckOptionDescriptor}s found in the retrieved
	 * {@link CheckInfo}s.
	 */
	private final ListMap<String, ConfigOptionDescriptorBase> configOptionDescriptors = new ListMap<>();

	/** The check options of the registered checks. */
	private final CheckOptionDescriptorRegistry checkOptionDescriptors = new CheckOptionDescriptorRegistry();

	/**
	 * The global extraction phases required by each check, keyed by check
	 * identifier.
	 */
	private final ListMap<String, Class<? extends IGlobalExtractionPhase<?, ?>>> requiredPhasesByCheckIdentifier = new ListMap<>();

	/** Constructor */
	public ChecksConfiguration() {
		super();
		// Every later method reads the fields filled here, so the registry contents at
		// construction time fix which checks this configuration knows.
		createFindingDescriptors();
	}

	/**
	 * For each CheckInfo of the registered checks, create {@link FindingDescriptor}s as well as the
	 * {@link ConfigOptionDescriptorBase}s for each option of the checks.
	 */
	private void createFindingDescriptors() {
		for (CheckInfo checkInfo : CheckRegistry.getInstance().getChecksInfos()) {
			FindingDescriptor findingDescriptor = new FindingDescriptor(checkInfo.getId(), checkInfo.getReadableName(),
					EAnalysisTool.MELNEVO, checkInfo.getSupportedLanguages(), checkInfo.getDefaultEnablement(),
					checkInfo.getDescription());
			registerFinding(findingDescriptor, checkInfo);
			// Key for requiredPhasesByCheckIdentifier; configureProject builds it again with the
			// same three parts so the phase lookup there matches.
			String checkIdentifier = CheckUtils.buildIdentifier(checkInfo.getCategoryName(), checkInfo.getGroupName(),
					findingDescriptor.getName());
			requiredPhasesByCheckIdentifier.addAll(checkIdentifier, checkInfo.getRequiredPhases());
			createOptionDescriptorsForCheck(checkInfo);
		}
	}

	private void registerFinding(FindingDescriptor finding, CheckInfo checkInfo) {
		addFindingDescriptor(finding);
		findingDescriptors.add(finding, checkInfo);
	}

	/** Add configuration option descriptors for each option of the given check */
	private void createOptionDescriptorsForCheck(CheckInfo checkInfo) {
		for (CheckOptionWrapper<?> option : checkInfo.getOptions().values()) {
			// Options are keyed by CheckInfo.getIdentifier(), while addOptions looks them up with
			// the buildIdentifier form, so the two must give the same string for options to
			// appear.
			String checkIdentifier = checkInfo.getIdentifier();
			// The option is kept in the registry so that createOptionStore can later apply it to
			// check instances and serialize it for the CheckProcessor trigger.
			CheckOptionDescriptor<?> checkOptionDescriptor = checkOptionDescriptors.addFromOption(checkIdentifier,
					option);

			ConfigOptionDescriptorBase configOptionDescriptor = checkOptionDescriptor
					.wrapIntoConfigOptionDescriptor();
			this.configOptionDescriptors.add(checkIdentifier, configOptionDescriptor);
			// Also registers the wrapped option on this configuration itself, besides the
			// per-check map used by addOptions.
			addOption(configOptionDescriptor);
		}
	}

	/** {@inheritDoc} */
	@Override
	public void configureProject(ProjectCreationProxy proxy) throws ProjectConfigurationException {
		List<String> enabledChecks = new ArrayList<>();
		Set<Class<? extends IGlobalExtractionPhase<?, ?>>> requiredPhases = new HashSet<>();

		// Indexed access keeps each descriptor paired with the CheckInfo it was built from.
		for (int i = 0; i < findingDescriptors.size(); i++) {
			FindingDescriptor findingDescriptor = findingDescriptors.getFirst(i);
			CheckInfo checkInfo = findingDescriptors.getSecond(i);
			// An OFF check adds nothing: no identifier in the trigger, no required phases and no
			// findings schema entry.
			if (findingDescriptor.getEnablement() == EFindingEnablement.OFF) {
				continue;
			}
			String checkIdentifier = CheckUtils.buildIdentifier(checkInfo.getCategoryName(), checkInfo.getGroupName(),
					findingDescriptor.getName());
			enabledChecks.add(checkIdentifier);

			Optional<String> updatedFindingDescription = computeUpdatedFindingDescription(checkIdentifier);
			if (updatedFindingDescription.isPresent()) {
				// Only the local variable is replaced by a clone, so the stored descriptor keeps
				// its registered description for later calls.
				findingDescriptor = findingDescriptor.cloneWithUpdatedFindingDescription(updatedFindingDescription.get());
			}

			// The HashSet removes duplicates; two enabled checks that both need phase P give a
			// single P entry.
			requiredPhases.addAll(requiredPhasesByCheckIdentifier.getCollectionOrEmpty(checkIdentifier));
			proxy.addFindingsSchemaEntry(checkInfo.getGroupName(), findingDescriptor.getName(), findingDescriptor);
		}

		// These four indexes are created even when no check is enabled.
		proxy.createProjectIndex(CheckPhaseResultIndex.class);
		proxy.createProjectIndex(InvertedCheckPhaseResultIndex.class);
		proxy.createProjectIndex(CheckPhaseResultDependencyIndex.class);
		proxy.createProjectIndex(CheckResultInvalidationIndex.class);

		createTriggers(proxy, enabledChecks, requiredPhases);
	}

	private Optional<String> computeUpdatedFindingDescription(String checkIdentifier) {
		try {
			// Options are applied before initialize, so the computed description reflects the
			// configured option values; checks not implementing IFindingDescriptionModifyingCheck
			// are instantiated but neither configured nor initialized.
			CheckInstance checkInstance = CheckRegistry.getInstance().instantiateCheck(checkIdentifier);
			if (checkInstance.getCheckImplementation() instanceof IFindingDescriptionModifyingCheck) {
				checkOptionDescriptors.createOptionStore().applyCheckOptions(checkInstance);
				checkInstance.initialize();
				String updatedDescription = ((IFindingDescriptionModifyingCheck) checkInstance.getCheckImplementation())
						.computeUpdatedFindingDescription();
				return Optional.of(updatedDescription);
			}
		} catch (CheckException e) {
			// A failing check only logs a warning and keeps its registered description; project
			// configuration goes on.
			LOGGER.warn("Could not update finding description for check " + checkIdentifier, e);
		}
		return Optional.empty();
	}

	/**
	 * Adds {@link CheckProcessor} and {@link CheckPhaseProcessor} trigger to the
	 * project.
	 */
	private void createTriggers(ProjectCreationProxy proxy, List<String> enabledChecks,
			Set<Class<? extends IGlobalExtractionPhase<?, ?>>> requiredPhases)
			throws ProjectConfigurationException {
		// All option values of all checks travel as one Base64 string in the "options.value"
		// parameter.
		String serializedOptionStore = checkOptionDescriptors.createOptionStore().serializeToBase64String();

		TriggerBuilder checksTrigger = new TriggerBuilder(CheckProcessor.class, ETriggerConcurrency.PARALLEL);
		checksTrigger.addBlockParameter("options.value", serializedOptionStore);
		// Adds one "enabled-checks.identifier" value per enabled check; the list may be empty.
		checksTrigger.addBlockParameters("enabled-checks.identifier", enabledChecks);
		proxy.createTrigger(checksTrigger);

		// With no required phases, neither the CheckPhaseProcessor nor the CheckPhaseInverter
		// trigger is created.
		if (!requiredPhases.isEmpty()) {
			TriggerBuilder phaseProcessor = new TriggerBuilder(CheckPhaseProcessor.class,
					ETriggerConcurrency.PARALLEL);
			// Phases are passed by fully qualified class name.
			phaseProcessor.addBlockParameters("phase.name",
					CollectionUtils.map(requiredPhases, Class::getName));
			proxy.createTrigger(phaseProcessor);

			proxy.createTrigger(
					new TriggerBuilder(CheckPhaseInverter.class, ETriggerConcurrency.OUTPUT_ISOLATED));
		}
	}

	private void addOptions(List<ConfigurationItemBase> items, String checkIdentifier) {
		// getCollection can give null for a check without options, which emptyIfNull turns into
		// nothing added.
		List<ConfigOptionDescriptorBase> checkOptionDescriptors = this.configOptionDescriptors
				.getCollection(checkIdentifier);
		items.addAll(CollectionUtils.emptyIfNull(checkOptionDescriptors));
	}

	/** {@inheritDoc} */
	@Override
	public void registerQualityIndicators(ConfigurationTemplate template, Set<ELanguage> languages,
			Set<EAnalysisTool> tools) {

		// Register this configuration instance first; the config items are
		// assigned to their indicators below.
		template.registerConfiguration(this);

		for (int i = 0; i < findingDescriptors.size(); i++) {
			FindingDescriptor findingDescriptor = findingDescriptors.getFirst(i);
			CheckInfo checkInfo = findingDescriptors.getSecond(i);
			// Descriptors sharing no language with the project are left out, together with their
			// options.
			if (CollectionUtils.intersectionSet(findingDescriptor.getLanguages(), languages).isEmpty()) {
				continue;
			}
			String checkIdentifier = CheckUtils.buildIdentifier(checkInfo.getCategoryName(), checkInfo.getGroupName(),
					findingDescriptor.getName());
			List<ConfigurationItemBase> items = new ArrayList<>();
			items.add(findingDescriptor);
			addOptions(items, checkIdentifier);
			// Group name goes in the first position and category name in the second, matching the
			// argument order used for the architecture items.
			template.registerConfigurationItems(checkInfo.getGroupName(), checkInfo.getCategoryName(), items);
		}
	}
}
