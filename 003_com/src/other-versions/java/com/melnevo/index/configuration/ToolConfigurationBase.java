package com.melnevo.index.configuration;

import eu.cqse.check.framework.core.EFindingEnablement;
import eu.cqse.check.framework.core.registry.CheckMapping;
import eu.cqse.check.framework.scanner.ELanguage;

import java.io.File;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.solmerio.engine.index.configuration.ConfigurationTemplate;
import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.model.AnalysisConfigurationBase;
import org.solmerio.engine.index.configuration.model.ConfigOptionDescriptorBase;
import org.solmerio.engine.index.configuration.model.ConfigurationItemBase;
import org.solmerio.engine.index.configuration.model.EAnalysisTool;
import org.solmerio.engine.index.configuration.model.FindingDescriptor;
import org.solmerio.engine.index.configuration.project.ProjectCreationProxy;
import org.solmerio.engine.index.configuration.project.TriggerBuilder;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.resources.Resource;
import org.solmerio.lib.commons.resources.ResourceException;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Allows to easily register findings and options for a tool with a fixed set of
 * supported languages and a quality indicator to which the tool belongs.
 * <p>
 * For this, derive from this class and register the findings or options by
 * calling the appropriate methods.
 */
public abstract class ToolConfigurationBase extends AnalysisConfigurationBase {

	/** The analysis tool this configuration belongs to */
	protected final EAnalysisTool tool;

	/**
	 * The category under which the finding-groups will be added to the findings
	 * schema.
	 */
	private final String categoryName;

	/** The language this configuration is for */
	private final ELanguage language;

	/**
	 * The suffix appended to the names of the groups under which options and
	 * findings are added.
	 */
	private final String analysisGroupSuffix;
	/**
	 * The map of finding group names to their descriptors to be added to the
	 * findings schema.
	 */
	private final Map<String, FindingDescriptor> findingDescriptors = new HashMap<>();

	/**
	 * Map of group names to list of {@link ConfigurationItemBase}s to be
	 * registered for the group.
	 */
	private final ListMap<String, ConfigurationItemBase> configurationItems = new ListMap<>();

	/**
	 * Maps a finding group name, without the analysis group suffix, to its quality indicator. It
	 * is filled only from the mappings file in the language-specific constructor.
	 */
	private final Map<String, String> groupToQualityIndicator = new HashMap<>();

	/**
	 * A blank or null suffix yields no suffix at all. Otherwise the suffix is wrapped, so "Java"
	 * gives " (Java)" and getGroup("Style") gives "Style (Java)".
	 */
	protected ToolConfigurationBase(EAnalysisTool tool, String categoryName, String analysisGroupSuffix) {
		this.tool = tool;
		this.categoryName = categoryName;
		// A configuration built this way has no language, so createFindingType must not be reached
		// through it, because EnumSet.of rejects null.
		language = null;
		if (StringUtils.isEmpty(analysisGroupSuffix)) {
			this.analysisGroupSuffix = "";
		} else {
			this.analysisGroupSuffix = " (" + analysisGroupSuffix + ")";
		}
	}

	protected ToolConfigurationBase(EAnalysisTool tool, String categoryName) {
		this(tool, categoryName, null);
	}

	/**
	 * Creates a ToolConfig specific to the given language.
	 */
	protected ToolConfigurationBase(EAnalysisTool tool,
									String categoryName,
									ELanguage language,
									String descriptionsPath,
									String mappingsFile,
									String analysisGroupSuffix) throws ProjectConfigurationException {
		this.tool = tool;
		this.categoryName = categoryName;
		this.language = language;
		// Unlike the other constructor, the suffix is stored as given, with no parentheses added.
		// Null is not turned into "".
		this.analysisGroupSuffix = analysisGroupSuffix;

		// The language must be assigned before this call because every finding created from the
		// mappings uses it.
		try {
			readMappingsAndDescriptions(mappingsFile, descriptionsPath);
		} catch (ResourceException e) {
			throw new ProjectConfigurationException(e);
		}
	}

	/**
	 * Registers the finding group for the given unique identifier.
	 *
	 * @param finding            the finding descriptor
	 * @param analysisGroupName  the analysis group to register the finding under
	 * @param findingsGroupName the name that the user has to use to refer to the finding, i.e a rule name
	 */
	protected void registerFinding(FindingDescriptor finding, String analysisGroupName, String findingsGroupName) {
		// The descriptor goes into three places: the base class, the analysis group's item list,
		// and the schema map keyed by the findings group name. A second finding with the same
		// findings group name replaces the first in the schema map only.
		addFindingDescriptor(finding);
		configurationItems.add(analysisGroupName, finding);
		this.findingDescriptors.put(findingsGroupName, finding);
	}

	/**
	 * Registers an option group under the given analysis group.
	 *
	 * @param option    the option descriptor
	 * @param group     the analysis group to register the option under
	 */
	protected void registerOption(ConfigOptionDescriptorBase option, String group) {
		// A null option is ignored rather than stored.
		this.configurationItems.addIfNotNull(group, option);
	}

	/**
	 * Returns the group name to map the configuration options to, i.e. the given
	 * name with the analysis group suffix appended.
	 */
	protected String getGroup(String groupName) {
		return groupName + analysisGroupSuffix;
	}

	@Override
	public void configureProject(ProjectCreationProxy project) throws ProjectConfigurationException {
		// Every registered finding is put in the schema under this configuration's single
		// category, whether or not the tool is in use.
		for (Map.Entry<String, FindingDescriptor> descriptor : findingDescriptors.entrySet()) {
			project.addFindingsSchemaEntry(this.categoryName, descriptor.getKey(), descriptor.getValue());
		}
	}

	/**
	 * Registers the quality indicators for this tool.
	 */
	@Override
	public void registerQualityIndicators(ConfigurationTemplate template, Set<ELanguage> languages,
			Set<EAnalysisTool> toolIds) {
		// Nothing is registered for tools that are not selected.
		if (!toolIds.contains(tool)) {
			return;
		}

		for (String group : configurationItems.getKeys()) {
			List<ConfigurationItemBase> items = configurationItems.getCollectionOrEmpty(group);
			// The relevant checks are filtered in place inside the ListMap's own list, so the
			// filtering is permanent. Later calls see only what was left by earlier ones.
			reduceToRelevantChecks(items, languages);

			if (!items.isEmpty()) {
				// The suffix is removed first because groupToQualityIndicator is keyed by the
				// group names without the suffix.
				String indicatorName = determineQualityIndicator(StringUtils.stripSuffix(group,
						analysisGroupSuffix));
				template.registerConfigurationItems(group, indicatorName, items);
			}
		}
	}

	/**
	 * Removes all finding descriptors that support none of the given
	 * languages.
	 */
	private static void reduceToRelevantChecks(List<ConfigurationItemBase> items, Set<ELanguage> languages) {
		List<ConfigurationItemBase> itemsToRemove = new ArrayList<>();
		for (ConfigurationItemBase item : items) {
			if (item instanceof FindingDescriptor) {
				FindingDescriptor finding = (FindingDescriptor) item;
				// A finding is dropped only when none of its languages is among the requested
				// ones. Options are always kept.
				if (CollectionUtils.intersectionSet(languages, finding.getLanguages()).isEmpty()) {
					itemsToRemove.add(finding);
				}
			}
		}
		items.removeAll(itemsToRemove);
	}

	/**
	 * Registers the optional file parameter with the given name and file on the
	 * given trigger builder. If the file doesn't exist, this throws an
	 * {@link ProjectConfigurationException}.
	 */
	protected static void addFileParameter(TriggerBuilder triggerBuilder, String parameterName, String fileName)
			throws ProjectConfigurationException {
		// An empty or null file name means the parameter is not set, which is not an error.
		if (StringUtils.isEmpty(fileName)) {
			return;
		}
		// The path is checked against the server's file system at configuration time. A missing
		// file stops project configuration.
		if (!new File(fileName).exists()) {
			throw new ProjectConfigurationException("Specified file could not be found: " + fileName);
		}
		triggerBuilder.addBlockParameter(parameterName, fileName);
	}

	/**
	 * Returns the name of the quality indicator the given group belongs to.
	 * Uses "Code Anomalies" if the group name is not recognized.
	 */
	protected String determineQualityIndicator(String groupName) {
		String qualityIndicatorName = groupToQualityIndicator.get(groupName);

		if (qualityIndicatorName != null) {
			return qualityIndicatorName;
		} else {
			// Used for every group that has no mapping, including all groups of configurations
			// built without a mappings file.
			return "Code Anomalies";
		}
	}

	/**
	 * Returns all finding group names that are enabled by default.
	 */
	protected List<String> getActiveFindingGroupNames() {
		List<String> activeFindingGroups = new ArrayList<>();
		this.findingDescriptors.forEach((name, descriptor) -> {
			if (descriptor.isActive()) {
				activeFindingGroups.add(name);
			}
		});
		return activeFindingGroups;
	}

	/**
	 * Reads every rule with its category, group and default enablement from the
	 * mappings file and registers a finding type for it. The rule description
	 * is read from a separate file.
	 */
	private void readMappingsAndDescriptions(String mappingsFilePath, String descriptionPath) {
		Resource mappingsFile = Resource.of(getClass(), mappingsFilePath);
		// Rules with a null default enablement are skipped, so they get no finding type and no
		// group-to-indicator entry.
		Map<String, CheckMapping> mappingMap = CheckMapping.readMappingsFromTsv(mappingsFile);

		for (String rule : mappingMap.keySet()) {
			CheckMapping mapping = mappingMap.get(rule);
			// Skip checks without a default enablement.
			if (mapping.defaultEnablement != null) {
				// The rule is validated against the existing entries before it is added, so two
				// rules that map one group to different categories are caught.
				CheckMapping.validateGroupToCategoryMapping(mapping.group, mapping.category, groupToQualityIndicator);
				groupToQualityIndicator.put(mapping.group, mapping.category);
				createFindingType(
						mapping.checkId,
						mapping.readableCheckName,
						getDescription(rule, descriptionPath),
						mapping.group,
						mapping.defaultEnablement
				);
			}
		}
	}

	/**
	 * Takes all the necessary fields from a rule and creates a new finding type
	 * of them.
	 */
	private void createFindingType(
			String ruleId,
			String readableCheckName,
			String description,
			String group,
			EFindingEnablement defaultEnablement
	) {
		FindingDescriptor finding = new FindingDescriptor(
				ruleId,
				readableCheckName,
				tool,
				EnumSet.of(language),
				defaultEnablement,
				description
		);

		registerFinding(finding, group, ruleId);
	}

	/**
	 * Reads the description from a resource identified by rule id. If a
	 * description cannot be read, an empty string is returned.
	 */
	protected String getDescription(String ruleId, String descriptionPath) {
		// Looks for the file descriptionPath/ruleId.md, for example
		// "model-advisor/descriptions/X.md" for rule X.
		Optional<Resource> descriptionFile = Resource.asOptional(getClass(),
				descriptionPath + "/" + ruleId + ".md");

		// A missing description is logged as an error but does not stop configuration. The finding
		// gets an empty description.
		if (descriptionFile.isEmpty()) {
			logMissingDescription(ruleId);
			return "";
		} else {
			return descriptionFile.get().getContent();
		}
	}

	private void logMissingDescription(String ruleId) {
		LogManager.getLogger()
				.error("No description file found for rule " + ruleId + " from tool " + tool.getName() + ".");
	}

}
