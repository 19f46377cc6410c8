package com.melnevo.index.configuration;

import com.melnevo.core.migration.MigrationException;
import com.melnevo.core.migration.MelnevoVersionContainer;

import eu.cqse.check.framework.core.EFindingEnablement;
import eu.cqse.check.framework.scanner.ELanguage;

import jakarta.ws.rs.InternalServerErrorException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.apache.logging.log4j.Logger;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.solmerio.engine.index.IndexLayer;
import org.solmerio.engine.index.base.IndexBasedAnalysisConstants;
import org.solmerio.engine.index.configuration.ConfigRegistry;
import org.solmerio.engine.index.configuration.ConfigurationTemplate;
import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.indexes.AnalysisProfileIndex;
import org.solmerio.engine.index.configuration.instance.AnalysisGroup;
import org.solmerio.engine.index.configuration.instance.AnalysisProfile;
import org.solmerio.engine.index.configuration.instance.ConfigurableObjectBase;
import org.solmerio.engine.index.configuration.instance.ProjectConfiguration;
import org.solmerio.engine.index.configuration.instance.QualityIndicator;
import org.solmerio.engine.index.configuration.model.AnalysisGroupDescriptor;
import org.solmerio.engine.index.configuration.model.ConfigOptionDescriptorBase;
import org.solmerio.engine.index.configuration.model.ConfigurationItemBase;
import org.solmerio.engine.index.configuration.model.EAnalysisTool;
import org.solmerio.engine.index.configuration.model.FindingDescriptor;
import org.solmerio.engine.index.configuration.model.MetricDescriptor;
import org.solmerio.engine.index.configuration.model.QualityIndicatorTemplate;
import org.solmerio.engine.index.license.LicenseManager;
import org.solmerio.engine.index.shared.ProjectInfo;
import org.solmerio.engine.persistence.index.MetaIndex;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.permissions.PermissionIndex;
import org.solmerio.engine.service.permissions.RoleChange;
import org.solmerio.engine.service.permissions.roles.EBasicPermissionScope;
import org.solmerio.engine.service.permissions.roles.EBasicRole;
import org.solmerio.engine.service.shared.data.UserGroup;
import org.solmerio.engine.service.user.UserGroupUtils;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.resources.Resource;

/** Utilities for dealing with analysis profiles. */
public class AnalysisProfileUtils {

	/** The name of the default profile view user group */
	private static final String DEFAULT_PROFILE_VIEW_GROUP_NAME = "Default Profile Viewers";

	/** Suffix for the name of default analysis profiles. */
	private static final String DEFAULT_ANALYSIS_PROFILE_SUFFIX = " (default)";

	/** Create global options from a configuration template */
	public static void createGlobalOptions(AnalysisProfile analysisProfile, ConfigurationTemplate template) {
		List<ConfigOptionDescriptorBase> globalOptions = template.getGlobalOptions();
		for (ConfigOptionDescriptorBase option : globalOptions) {
			analysisProfile.setOptionValue(option.getName(), getItemValue(option));
		}
	}

	/** Create quality indicator from a configuration template */
	public static void createQualityIndicators(AnalysisProfile analysisProfile, ConfigurationTemplate template) {
		for (QualityIndicatorTemplate templateQI : template.getQualityIndicators()) {
			QualityIndicator qualityIndicator = new QualityIndicator(templateQI.getName());
			for (String groupName : templateQI.getGroupNames()) {
				// Assumes every group name listed by the indicator template resolves to a
				// descriptor in the same template; a missing one fails on the next line.
				AnalysisGroupDescriptor groupDescriptor = template.getAnalysisGroup(groupName);
				AnalysisGroup group = new AnalysisGroup(groupDescriptor.getName());
				for (ConfigurationItemBase descriptor : groupDescriptor.getConfigurationItems()) {
					group.setOptionValue(descriptor.getName(), getItemValue(descriptor));
				}
				/* Only add non empty groups */
				if (!group.getOptionNames().isEmpty()) {
					qualityIndicator.addGroup(group);
				}
			}
			if (!qualityIndicator.getGroups().isEmpty()) {
				analysisProfile.addQualityIndicator(qualityIndicator);
			}
		}
	}

	/** Return the value of a configuration item as a String */
	public static String getItemValue(ConfigurationItemBase item) {
		// Findings are stored by enablement name, metrics as "true"/"false", options as their
		// string form; any other item kind yields null.
		if (item instanceof FindingDescriptor) {
			return ((FindingDescriptor) item).getEnablement().name();
		} else if (item instanceof MetricDescriptor) {
			return String.valueOf(((MetricDescriptor) item).isMetricEnabled());
		} else if (item instanceof ConfigOptionDescriptorBase) {
			return ((ConfigOptionDescriptorBase) item).retrieveValueAsString();
		}
		return null;
	}

	/** Insert default analysis profiles for all languages */
	public static void insertDefaultAnalysisProfiles(SchemaAwareStorageSystem schemaAwareGlobalPartition, Logger logger)
			throws StorageException {
		AnalysisProfileIndex profileIndex = schemaAwareGlobalPartition
				.openGlobalIndex(AnalysisProfileIndex.class);
		// Only the suffix is checked, so a single existing default profile, or any imported
		// profile whose name ends in the suffix, suppresses creation for every language.
		if (profileIndex.getAllKeys().stream().anyMatch(name -> name.endsWith(DEFAULT_ANALYSIS_PROFILE_SUFFIX))) {
			/* Only create analysis profiles if no previous exist. */
			/* This implies that we will not add default profiles for */
			/* additionally activated languages after the initial launch. */
			return;
		}

		PermissionIndex permissionIndex = schemaAwareGlobalPartition
				.openGlobalIndex(PermissionIndex.class);
		UserGroup viewGroup = UserGroupUtils.getOrCreateUserGroup(schemaAwareGlobalPartition,
				DEFAULT_PROFILE_VIEW_GROUP_NAME);
		for (ELanguage language : getLicensedLanguages()) {
			String profileName = language.getReadableName() + DEFAULT_ANALYSIS_PROFILE_SUFFIX;
			Set<ELanguage> activeLanguage = CollectionUtils.asHashSet(language);
			Set<EAnalysisTool> tools = AnalysisProfileUtils.collectInternalTools(language);
			AnalysisProfile profile = new AnalysisProfile(profileName, activeLanguage, tools);

			try {
				ConfigurationTemplate template = ConfigRegistry.getInstance()
						.createConfigurationTemplate(activeLanguage, tools, schemaAwareGlobalPartition);

				AnalysisProfileUtils.createQualityIndicators(profile, template);
				AnalysisProfileUtils.createGlobalOptions(profile, template);
			} catch (ProjectConfigurationException exception) {
				logger.fatal("Error creating analysis profile for " + language.getReadableName(), exception);
			}

			// The profile is stored even when template creation failed above; it then has no
			// quality indicators or global options but still exists under its default name.
			profileIndex.setValue(profileName, profile);
			// Every default profile is made viewable by the shared view group, which is fetched or
			// created once before the loop.
			permissionIndex.changeBasicRoleAssignments(EBasicPermissionScope.ANALYSIS_PROFILES,
					profileName, new RoleChange(viewGroup, EBasicRole.VIEWER.getReadableName()));
		}
	}

	/** Imports additional analysis profiles from the given resources */
	public static void importAdditionalAnalysisProfiles(SchemaAwareStorageSystem schemaAwareGlobalPartition,
			Logger logger, List<Resource> profiles) throws StorageException, MigrationException {
		// An empty list is logged as an error and nothing is opened or written.
		if (profiles.isEmpty()) {
			logger.error("No analysis profile for import were found.");
			return;
		}
		// Markdown resources sit beside the profile files but are not profiles, so they are
		// dropped before deserialization. This mutates the caller's list, so it must be
		// modifiable.
		profiles.removeIf(resource -> resource.hasExtension("md"));
		AnalysisProfileIndex profileIndex = schemaAwareGlobalPartition
				.openGlobalIndex(AnalysisProfileIndex.class);

		for (Resource analysisProfile : profiles) {
			try {
				AnalysisProfile profile = deserializeAnalysisProfile(analysisProfile.getContent());
				// Existing profiles win: an imported profile with an already used name is skipped,
				// so re-running the import never overwrites user edits.
				if (profileIndex.getValue(profile.getName()) == null) {
					profileIndex.setValue(profile.getName(), profile);
				}
			} catch (InternalServerErrorException e) {
				logger.error("Failed to load analysis profile from " + analysisProfile.getName(), e);
			}
		}
	}

	/** Collect the internal tools for a given subject language. */
	/* package */ static Set<EAnalysisTool> collectInternalTools(ELanguage language) {
		Set<EAnalysisTool> tools = new HashSet<>();
		for (EAnalysisTool tool : EAnalysisTool.getAllToolsFor(language)) {
			if (tool.isEnabledByDefault()) {
				tools.add(tool);
			}
		}
		return tools;
	}

	/** Check whether a metric is enabled in a given analysis profile */
	public static boolean isMetricEnabledInProfile(AnalysisProfile profile, String analysisGroup,
			String metricName) {
		String option = getOptionValue(profile, analysisGroup, metricName);
		if (option == null) {
			return false;
		}
		// Surrounding whitespace is ignored, but the comparison is case sensitive, so only exactly
		// "true" after trimming counts as enabled.
		return option.trim().equals(Boolean.TRUE.toString());
	}

	/** Returns the option value from the given analysis profile */
	public static String getOptionValue(AnalysisProfile profile, String analysisGroupName, String optionName) {
		AnalysisGroup group = getAnalysisGroup(profile, analysisGroupName);
		if (group != null) {
			return group.getOptionValue(optionName);
		}
		return null;
	}

	/** Checks if the analysis group with the given name is activated in the analysis profile. */
	public static boolean isAnalysisGroupEnabled(AnalysisProfile profile, String groupName) {
		return getAnalysisGroup(profile, groupName) != null;
	}

	/** Returns the analysis group with the given name from the analysis profile. */
	public static AnalysisGroup getAnalysisGroup(AnalysisProfile profile, String groupName) {
		// Group names are expected to be unique across indicators; if not, findAny may return any
		// match.
		return profile.getQualityIndicators().stream()
				.flatMap(indicator -> indicator.getGroups().stream())
				.filter(group -> group.getName().equals(groupName))
				.findAny().orElse(null);
	}

	/** Validate and insert an analysis profile. */
	private static void validateAndInsertAnalysisProfile(AnalysisProfileIndex analysisProfileIndex,
			SchemaAwareStorageSystem globalStorageSystem, AnalysisProfile analysisProfile)
			throws StorageException {
		ProjectValidationUtils.validateAnalysisProfile(analysisProfile, globalStorageSystem);
		analysisProfileIndex.setValue(analysisProfile.getName(), analysisProfile);
	}

	/** Converts the byte stream into an analysis profile. */
	public static AnalysisProfile deserializeAnalysisProfile(byte[] data) throws MigrationException {
		return MelnevoVersionContainer.fromJson(data, AnalysisProfile.class,
				EAnalysisProfileVersion.CURRENT_VERSION, "analysis profile");
	}

	/** Converts the string into an analysis profile. */
	private static AnalysisProfile deserializeAnalysisProfile(String profileContent) throws MigrationException {
		return MelnevoVersionContainer.fromJson(profileContent, AnalysisProfile.class,
				EAnalysisProfileVersion.CURRENT_VERSION, "analysis profile");
	}

	/** Create an analysis profile and add it to the given index. */
	public static AnalysisProfile createAnalysisProfile(byte[] data, AnalysisProfileIndex analysisProfileIndex,
			SchemaAwareStorageSystem globalStorageSystem) throws MigrationException, StorageException {
		AnalysisProfile analysisProfile = deserializeAnalysisProfile(data);
		// No validation or insert takes place when deserialization yields null; null is then
		// returned.
		if (analysisProfile != null) {
			validateAndInsertAnalysisProfile(analysisProfileIndex, globalStorageSystem,
					analysisProfile);
		}
		return analysisProfile;
	}

	/**
	 * Returns all languages that are supported by the index even if these languages were not licensed by this
	 * running index though.
	 */
	public static List<ELanguage> getSupportedLanguages() {
		// Copied before sorting so the shared constant is not reordered; sorting uses the enum's
		// declaration order.
		List<ELanguage> languages = new ArrayList<>(IndexBasedAnalysisConstants.SUPPORTED_LANGUAGES);
		Collections.sort(languages);
		return languages;
	}

	/**
	 * Returns all languages that are supported by the index and licensed by this running index.
	 */
	public static List<ELanguage> getLicensedLanguages() {
		List<ELanguage> languages = new ArrayList<>();
		for (ELanguage language : IndexBasedAnalysisConstants.SUPPORTED_LANGUAGES) {
			// License state is read on every call, so the result can change when the license
			// changes.
			if (LicenseManager.getInstance().isLicensed(language)) {
				languages.add(language);
			}
		}
		Collections.sort(languages);
		return languages;
	}

	/**
	 * Synchronizes changes to an analysis profile to a given project by replacing the embedded profile of the
	 * project with the current version from the profile index. Assumes the profile is already validated.
	 */
	public static AnalysisProfile updateAnalysisProfile(AnalysisProfileIndex analysisProfileIndex,
			SchemaAwareStorageSystem projectStorageSystem) throws StorageException {
		MetaIndex projectMetaIndex = projectStorageSystem.openProjectIndex(MetaIndex.class,
				null);
		ProjectConfiguration projectConfiguration = projectMetaIndex
				.getValue(ProjectConfiguration.class);
		AnalysisProfile oldProjectAnalysisProfile = projectConfiguration.getEmbeddedProfile();
		// A project without an embedded profile cannot be synchronized and is reported as a server
		// error.
		if (oldProjectAnalysisProfile == null) {
			throw new InternalServerErrorException(
					"No analysis profile stored in project meta index for project: "
							+ projectConfiguration.getInternalId());
		}

		AnalysisProfile currentProfile = analysisProfileIndex.getValue(
				oldProjectAnalysisProfile.getName());
		if (currentProfile == null) {
			throw new InternalServerErrorException("No analysis profile with the name '"
					+ oldProjectAnalysisProfile.getName() + "' exists. Can't update.");
		}

		// The project keeps a full copy keyed by name; the index version replaces it and the
		// configuration is written back.
		projectConfiguration.setEmbeddedProfile(currentProfile);
		projectMetaIndex.setValue(projectConfiguration, ProjectConfiguration.class);
		return currentProfile;
	}

	/** Synchronize the analysis groups of the profile with the given configuration template. */
	public static Set<String> synchronizeAnalysisGroups(ConfigurationTemplate template, AnalysisProfile analysisProfile,
			SchemaAwareStorageSystem globalStorageSystem) throws ProjectConfigurationException {
		// The previous template is built from the profile's stored languages and tools, so it
		// reflects what the profile was configured against before the given template changed.
		ConfigurationTemplate previousTemplate = getTemplateForProfile(analysisProfile,
				globalStorageSystem);

		Map<String, AnalysisGroup> analysisGroups = getAnalysisGroups(analysisProfile);

		Set<String> unusedAnalysisGroups = new HashSet<>();
		for (AnalysisGroupDescriptor analysisGroupDescriptor : template.getAnalysisGroups()) {
			AnalysisGroup analysisGroup = analysisGroups.get(analysisGroupDescriptor.getName());
			// A group present in the profile is synchronized; a group missing from the profile but
			// known to the previous template was removed by the user and is reported as unused.
			if (analysisGroup != null) {
				synchronizeAnalysisGroup(template, analysisProfile, analysisGroupDescriptor, analysisGroup);
			} else if (previousTemplate.getAnalysisGroup(analysisGroupDescriptor.getName()) != null) {
				/*
				 * Only schedule groups for removal that are configured in the previous configuration template,
				 * otherwise we already initialized the group but it just was not added to the profile yet.
				 */
				unusedAnalysisGroups.add(analysisGroupDescriptor.getName());
			}
		}
		return unusedAnalysisGroups;
	}

	/** Get the configuration template for an analysis profile */
	public static ConfigurationTemplate getTemplateForProfile(AnalysisProfile analysisProfile,
			SchemaAwareStorageSystem globalStorageSystem) throws ProjectConfigurationException {
		return ConfigRegistry.getInstance()
				.createConfigurationTemplate(analysisProfile.getLanguages(), analysisProfile.getTools(),
						globalStorageSystem);
	}

	/** Return all analysis groups of the given analysis profile */
	private static Map<String, AnalysisGroup> getAnalysisGroups(AnalysisProfile analysisProfile) {
		Map<String, AnalysisGroup> result = new HashMap<>();
		for (QualityIndicator qualityIndicator : analysisProfile.getQualityIndicators()) {
			for (AnalysisGroup group : qualityIndicator.getGroups()) {
				result.put(group.getName(), group);
			}
		}
		return result;
	}

	/** Initialize the analysis group and synchronize the quality indicators */
	private static void synchronizeAnalysisGroup(ConfigurationTemplate template, AnalysisProfile analysisProfile,
			AnalysisGroupDescriptor analysisGroupDescriptor, AnalysisGroup analysisGroup)
			throws ProjectConfigurationException {
		initDefaults(analysisGroupDescriptor, analysisGroup, analysisProfile);

		// The group came from this profile's indicators, so the lookup cannot legitimately fail;
		// requireNonNull turns a disabled assertion into an immediate failure.
		QualityIndicator qualityIndicator = Objects.requireNonNull(
				getQualityIndicator(analysisProfile, analysisGroup));
		QualityIndicatorTemplate qualityIndicatorTemplate = getQualityIndicatorTemplate(template,
				analysisGroupDescriptor);
		// If the template places the group under a different indicator than the profile does, the
		// group is moved so the template follows the profile's assignment.
		if (qualityIndicatorTemplate == null || !qualityIndicator.getName().equals(qualityIndicatorTemplate.getName())) {
			if (qualityIndicatorTemplate != null) {
				qualityIndicatorTemplate.removeGroups(Collections.singleton(analysisGroup.getName()));
			}
			template.getOrCreateQualityIndicatorTemplate(qualityIndicator.getName())
					.addGroup(analysisGroupDescriptor);
		}
	}

	/** Returns the quality indicator containing the given analysis group */
	private static QualityIndicatorTemplate getQualityIndicatorTemplate(ConfigurationTemplate template,
			AnalysisGroupDescriptor analysisGroupDescriptor) {
		for (QualityIndicatorTemplate qualityIndicator : template.getQualityIndicators()) {
			if (qualityIndicator.getGroupNames().contains(analysisGroupDescriptor.getName())) {
				return qualityIndicator;
			}
		}
		return null;
	}

	/** Returns the quality indicator from the profile containing the given group */
	private static QualityIndicator getQualityIndicator(AnalysisProfile profile, AnalysisGroup analysisGroup) {
		for (QualityIndicator qualityIndicator : profile.getQualityIndicators()) {
			if (qualityIndicator.getGroups().contains(analysisGroup)) {
				return qualityIndicator;
			}
		}

		// With assertions disabled execution continues and null is returned, which the caller
		// rejects.
		CCSMAssert.fail("Did not find quality indicator for " + analysisGroup);
		return null;
	}

	/** Configures the default values for the analysis group */
	public static void initDefaults(AnalysisGroupDescriptor analysisGroupDescriptor, AnalysisGroup analysisGroup,
			AnalysisProfile analysisProfile) throws ProjectConfigurationException {
		for (ConfigurationItemBase configurationItem : analysisGroupDescriptor.getConfigurationItems()) {
			adoptValue(analysisGroup, configurationItem, analysisGroupDescriptor, analysisProfile);
		}
	}

	/** Adopt the given configuration item value */
	private static void adoptValue(ConfigurableObjectBase configurableObject,
			ConfigurationItemBase configurationItem, AnalysisGroupDescriptor analysisGroupDescriptor,
			AnalysisProfile analysisProfile) throws ProjectConfigurationException {
		String optionValue = configurableObject.getOptionValue(configurationItem.getName());
		// A stored value overrides the descriptor; for options it also becomes the default so the
		// template reports it as the baseline.
		if (optionValue != null) {
			configurationItem.setValue(optionValue);
			if (configurationItem instanceof ConfigOptionDescriptorBase) {
				((ConfigOptionDescriptorBase) configurationItem).setValueAndDefaultValue(optionValue);
			}
		} else if (configurationItem instanceof FindingDescriptor) {
			FindingDescriptor findingDescriptor = (FindingDescriptor) configurationItem;
			// A check of an active tool with no stored value is new since the profile was saved;
			// it is switched off and recorded as unconfigured rather than silently enabled.
			if (analysisProfile.getTools().contains(findingDescriptor.getTool())) {
				findingDescriptor.setValue(EFindingEnablement.OFF.toString());
				// Null for quality indicator and global options, which have no group to record
				// unconfigured checks on.
				if (analysisGroupDescriptor != null) {
					analysisGroupDescriptor.addUnconfiguredCheck(findingDescriptor.getName(),
							findingDescriptor.getReadableName());
				}
			}
		}
	}

	/** Initialize the configuration from the analysis profile */
	public static void initDefaultsFromProfile(ConfigurationTemplate template, AnalysisProfile analysisProfile,
			SchemaAwareStorageSystem globalStorageSystem) throws ProjectConfigurationException {
		// Order matters: group synchronization yields the unused groups that indicator
		// synchronization then strips from the templates.
		Set<String> unusedAnalysisGroups = synchronizeAnalysisGroups(template,
				analysisProfile, globalStorageSystem);
		synchronizeQualityIndicators(template, analysisProfile, unusedAnalysisGroups);
		initGlobalOptions(template, analysisProfile);
	}

	/**
	 * Synchronize the quality indicators with the configuration template
	 *
	 * @param template              the configuration template.
	 * @param analysisProfile       the analysis profile.
	 * @param unusedAnalysisGroups  unused groups that will be removed
	 */
	private static void synchronizeQualityIndicators(ConfigurationTemplate template,
			AnalysisProfile analysisProfile, Set<String> unusedAnalysisGroups)
			throws ProjectConfigurationException {
		// Indicators that exist only in the profile get templates first, so the loop below also
		// adopts their values.
		addAdditionalQualityIndicators(template, analysisProfile);
		Map<String, QualityIndicator> qualityIndicatorsByName = new HashMap<>();
		for (QualityIndicator qualityIndicator : analysisProfile.getQualityIndicators()) {
			qualityIndicatorsByName.put(qualityIndicator.getName(), qualityIndicator);
		}

		Collection<String> emptyQualityIndicatorTemplates = new HashSet<>();
		for (QualityIndicatorTemplate qualityIndicatorTemplate : template.getQualityIndicators()) {
			QualityIndicator qualityIndicator = qualityIndicatorsByName.get(qualityIndicatorTemplate.getName());
			if (qualityIndicator != null) {
				adoptAdditionalAnalysisGroups(template, qualityIndicatorTemplate, qualityIndicator, analysisProfile);

				for (ConfigOptionDescriptorBase option : qualityIndicatorTemplate.getOptions()) {
					adoptValue(qualityIndicator, option, null, analysisProfile);
				}
			}

			// Unused groups are removed from every indicator template, including ones with no
			// matching profile indicator.
			qualityIndicatorTemplate.removeGroups(unusedAnalysisGroups);
			if (qualityIndicatorTemplate.getGroupNames().isEmpty()) {
				emptyQualityIndicatorTemplates.add(qualityIndicatorTemplate.getName());
			}
		}

		/* Make sure we do not add a quality indicator for which group configuration is not visible. */
		template.removeQualityIndicatorTemplates(emptyQualityIndicatorTemplates);
	}

	/**
	 * During the previous synchronization of the analysis groups we might have configured additional analysis groups.
	 * These groups might not yet be part of the template so we need to add them to the template.
	 */
	private static void adoptAdditionalAnalysisGroups(ConfigurationTemplate template, QualityIndicatorTemplate qualityIndicatorTemplate,
			QualityIndicator qualityIndicator, AnalysisProfile analysisProfile) throws ProjectConfigurationException {
		for (AnalysisGroup analysisGroup : qualityIndicator.getGroups()) {
			if (qualityIndicatorTemplate.getGroupNames().contains(analysisGroup.getName())) {
				continue;
			}

			// Groups unknown to the current template, for example of a deactivated tool or
			// language, are skipped.
			AnalysisGroupDescriptor analysisGroupDescriptor = template.getAnalysisGroup(analysisGroup.getName());
			if (analysisGroupDescriptor == null) {
				continue;
			}
			qualityIndicatorTemplate.addGroup(analysisGroupDescriptor);
			initDefaults(analysisGroupDescriptor, analysisGroup, analysisProfile);
		}
	}

	/** Make sure we support all quality indicators contained in the analysis profile */
	private static void addAdditionalQualityIndicators(ConfigurationTemplate template, AnalysisProfile analysisProfile) {
		for (QualityIndicator qualityIndicator : analysisProfile.getQualityIndicators()) {
			if (template.getQualityIndicator(qualityIndicator.getName()) != null) {
				continue;
			}

			List<AnalysisGroup> analysisGroups = qualityIndicator.getGroups();
			QualityIndicatorTemplate qualityIndicatorTemplate = new QualityIndicatorTemplate(
					qualityIndicator.getName(), new AnalysisGroupDescriptor[0]);
			for (AnalysisGroup analysisGroup : analysisGroups) {
				AnalysisGroupDescriptor analysisGroupDescriptor = template.getAnalysisGroup(
						analysisGroup.getName());
				if (analysisGroupDescriptor != null) {
					qualityIndicatorTemplate.addGroup(analysisGroupDescriptor);
				}
			}

			template.registerQualityIndicatorTemplate(qualityIndicatorTemplate);
		}
	}

	/** Init the global options from the configuration */
	private static void initGlobalOptions(ConfigurationTemplate template, AnalysisProfile analysisProfile)
			throws ProjectConfigurationException {
		List<ConfigOptionDescriptorBase> globalOptions = template.getGlobalOptions();
		for (ConfigOptionDescriptorBase globalOption : globalOptions) {
			adoptValue(analysisProfile, globalOption, null, analysisProfile);
		}
	}

	/** Returns the findings configuration item descriptors of the analysis group */
	public static List<FindingDescriptor> getFindingsDescriptors(AnalysisGroup group,
			ConfigurationTemplate template) {
		AnalysisGroupDescriptor groupDescriptor = template.getAnalysisGroup(group.getName());
		// Assumes the group is known to the template; an unknown group name fails on the null
		// descriptor.
		return CollectionUtils.filterAndMap(groupDescriptor.getConfigurationItems(),
				FindingDescriptor.class::isInstance, FindingDescriptor.class::cast);
	}

	/** Get the analysis tool for the given group */
	public static EAnalysisTool getAnalysisTool(AnalysisGroup group, ConfigurationTemplate template) {
		List<FindingDescriptor> findingsDescriptors = getFindingsDescriptors(group, template);
		if (CollectionUtils.isNullOrEmpty(findingsDescriptors)) {
			/* Groups without finding descriptors are attributed to Melnevo itself */
			return EAnalysisTool.MELNEVO;
		}
		// The first finding descriptor decides the tool, so groups are assumed to contain checks
		// of a single tool.
		return findingsDescriptors.get(0).getTool();
	}

	/** Get a set of all the languages supported by the project embedded analysis profile of a project. */
	public static Set<ELanguage> getSupportedLanguages(MetaIndex projectMetaIndex) throws StorageException {
		ProjectConfiguration configuration = projectMetaIndex.getValue(ProjectConfiguration.class);
		AnalysisProfile profile = configuration.getEmbeddedProfile();
		// Projects without an embedded profile report no languages instead of failing.
		if (profile == null) {
			// no embedded profile, so no languages
			return Collections.emptySet();
		}
		return profile.getLanguages();
	}

	/** Get the embedded analysis profile for a project */
	public static @NonNull AnalysisProfile getEmbeddedAnalysisProfile(SchemaAwareStorageSystem projectStorageSystem) throws StorageException {
		MetaIndex projectMetaIndex = projectStorageSystem.openProjectIndex(MetaIndex.class, null);
		ProjectConfiguration projectConfiguration = projectMetaIndex.getValue(ProjectConfiguration.class);
		AnalysisProfile analysisProfile = projectConfiguration.getEmbeddedProfile();
		// Unlike the lookup above, a missing embedded profile is treated as a broken invariant and
		// throws.
		return Objects.requireNonNull(analysisProfile);
	}

	/** Get the embedded analysis profile for a project */
	public static @NonNull AnalysisProfile getEmbeddedAnalysisProfile(IndexLayer indexLayer, ProjectInfo projectInfo)
			throws StorageException {
		SchemaAwareStorageSystem projectStorageSystem = indexLayer
				.openProjectStorageSystem(projectInfo.getPrimaryPublicId());
		return getEmbeddedAnalysisProfile(projectStorageSystem);
	}

}
