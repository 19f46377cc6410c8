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
 * Descriptor base class that provides convenience methods for configuring checks of findings implemented by a
 * {@link EAnalysisTool}.
 * <p>
 * The resulting configuration consists by default of all quality indicators and configuration options that are
 * implemented by the respective tool.
 */
public abstract class ToolConfigurationBase extends AnalysisConfigurationBase {
	/**
	 * The tool for which this configuration was created.
	 */
	protected final EAnalysisTool tool;

	/**
	 * The finding category name used in the underlying schema.
	 */
	private final String categoryName;

	/**
	 * The analysis group suffix that will be added to the group names
	 */
	private final String analysisGroupSuffix;

	/**
	 * The language of this configuration or <code>null</code> to indicate that the configuration is not bound to
	 * a specific language.
	 */
	private final ELanguage language;

	/**
	 * The current set of findings descriptors registered in this indicator.
	 */
	private final Map<String, FindingDescriptor> findingDescriptors = new HashMap<>();

	/**
	 * The collection of configuration items for each quality indicator.
	 */
	private final ListMap<String, ConfigurationItemBase> configurationItems = new ListMap<>();

	/**
	 * Maps the group names of the findings to the matching quality indicator names (if they differ).
	 */
	private final Map<String, String> groupToQualityIndicator = new HashMap<>();

	/**
	 * Constructor without associated language.
	 */
	protected ToolConfigurationBase(EAnalysisTool tool, String categoryName, String analysisGroupSuffix) {
		this.tool = tool;
		this.categoryName = categoryName;
		language = null;
		// An empty or null suffix leaves group names unchanged; otherwise "Java" turns group
		// "Naming" into "Naming (Java)".
		if (StringUtils.isEmpty(analysisGroupSuffix)) {
			this.analysisGroupSuffix = "";
		} else {
			this.analysisGroupSuffix = " (" + analysisGroupSuffix + ")";
		}
	}

	/**
	 * Constructor without associated language.
	 */
	protected ToolConfigurationBase(EAnalysisTool tool, String categoryName) {
		this(tool, categoryName, null);
	}

	/**
	 * Constructor for findings that are requested by a tool on multiple language analyses.
	 */
	protected ToolConfigurationBase(EAnalysisTool tool, String categoryName, ELanguage language,
									String descriptionsPath, String mappingsFile)
			throws ProjectConfigurationException {
		// This constructor keeps the suffix empty, so group names read from the mappings are used
		// as they stand.
		this.tool = tool;
		this.categoryName = categoryName;
		this.language = language;
		analysisGroupSuffix = "";
		try {
			// Reads mappings right in the constructor, so the finding descriptors exist before any
			// configure call; resource failures surface as configuration errors.
			readMappingsAndDescriptions(mappingsFile, descriptionsPath);
		} catch (ResourceException e) {
			throw new ProjectConfigurationException(e);
		}
	}

	/**
	 * Register a new finding in the descriptor.
	 * <p>
	 * @param finding
	 * 		the finding to register.
	 * @param analysisGroupName
	 * 		the name of the group of this finding
	 * @param findingsGroupName
	 * 		the name under which the finding class group is registered.
	 */
	protected void registerFinding(FindingDescriptor finding, String analysisGroupName, String findingsGroupName) {
		// The finding is stored twice: under its analysis group for quality indicator
		// registration, and under its findings group name for the findings schema. A repeated
		// findings group name replaces the earlier descriptor in the schema map but leaves both in
		// the item list.
		addFindingDescriptor(finding);
		configurationItems.add(analysisGroupName, finding);
		findingDescriptors.put(findingsGroupName, finding);
	}

	/**
	 * Registers a configuration option under the given group.
	 */
	protected void registerOption(ConfigOptionDescriptorBase option, String group) {
		// A null option is dropped, so callers may pass options that are only sometimes available.
		configurationItems.addIfNotNull(group, option);
	}

	/**
	 * Modify a configuration group name by adding the analysisGroupSuffix
	 *
	 * @param groupName
	 * 		the group name that should be modified
	 * @return the modified group name
	 */
	protected String getGroup(String groupName) {
		return groupName + analysisGroupSuffix;
	}

	@Override
	public void configureProject(ProjectCreationProxy proxy) throws ProjectConfigurationException {

		// Each registered finding becomes one schema entry under this tool's category, keyed by
		// its findings group name.
		for (Map.Entry<String, FindingDescriptor> entry : findingDescriptors.entrySet()) {
			proxy.addFindingsSchemaEntry(categoryName, entry.getKey(), entry.getValue());
		}

	}

	@Override
	public void registerQualityIndicators(ConfigurationTemplate template, Set<ELanguage> languages,
										  Set<EAnalysisTool> tools) {
		// Tools not selected for the project contribute nothing.
		if (!tools.contains(tool)) {
			return;
		}
		for (String group : configurationItems.getKeys()) {
			List<ConfigurationItemBase> items = configurationItems.getCollectionOrEmpty(group);
			// This filters the list obtained from the map in place, so items for other languages
			// are dropped before registration.
			reduceToRelevantChecks(items, languages);
			// Groups left without items are not registered at all.
			if (!items.isEmpty()) {
				// The suffix is stripped first because the group-to-indicator map is keyed by
				// plain group names.
				String indicator = determineQualityIndicator(StringUtils.stripSuffix(group, analysisGroupSuffix));
				template.registerConfigurationItems(group, indicator, items);
			}
		}
	}

	/**
	 * Removes all {@link FindingDescriptor} objects from the list that are not relevant to the project's
	 * languages.
	 */
	private static void reduceToRelevantChecks(List<ConfigurationItemBase> items, Set<ELanguage> languages) {

		List<ConfigurationItemBase> itemsToRemove = new ArrayList<>();

		for (ConfigurationItemBase item : items) {
			if (item instanceof FindingDescriptor) {
				FindingDescriptor findingDescriptor = (FindingDescriptor) item;
				// A finding is kept when it shares at least one language with the project; option
				// items are never removed.
				if (CollectionUtils.intersectionSet(languages, findingDescriptor.getLanguages()).isEmpty()) {
					itemsToRemove.add(findingDescriptor);
				}
			}
		}

		// Removal is collected first and applied afterwards to avoid changing the list while
		// iterating over it.
		items.removeAll(itemsToRemove);
	}

	/**
	 * A convenience method for adding a file parameter to a configuration descriptor. An empty file name is
	 * ignored.
	 *
	 * @param triggerBuilder the trigger builder
	 * @param parameterName the name to which to add the file
	 * @param fileName the file name
	 * @throws ProjectConfigurationException if the file name is not empty, but the file does not exist
	 */
	protected static void addFileParameter(TriggerBuilder triggerBuilder, String parameterName, String fileName)
			throws ProjectConfigurationException {
		// An empty or null file name adds no parameter and raises no error.
		if (!StringUtils.isEmpty(fileName)) {
			if (!new File(fileName).exists()) {
				throw new ProjectConfigurationException("Specified file could not be found: " + fileName);
			}
			triggerBuilder.addBlockParameter(parameterName, fileName);
		}
	}

	/**
	 * Determines the quality indicator name for the given finding group.
	 */
	protected String determineQualityIndicator(String groupName) {
		String qualityIndicatorName = groupToQualityIndicator.get(groupName);
		if (qualityIndicatorName != null) {
			return qualityIndicatorName;
		}
		// Groups without a mapped indicator fall back to "Code Anomalies".
		return "Code Anomalies";
	}

	/**
	 * Returns the group names of all active findings.
	 */
	protected List<String> getActiveFindingGroupNames() {
		List<String> names = new ArrayList<>();
		findingDescriptors.forEach((findingGroupName, finding) -> {
			if (finding.isActive()) {
				names.add(findingGroupName);
			}
		});
		return names;
	}

	/**
	 * This method reads the group mapping for a given mapping file and saves them in this configuration. It will
	 * also create the given findings requested by the tool, add descriptions to them, put them in the
	 * configuration and generate their findings descriptor groups.
	 *
	 * @param mappingsLocation the location of the mappings file
	 * @param descriptionsLocation the location of the descriptions to add to the findings
	 */
	protected void readMappingsAndDescriptions(String mappingsLocation, String descriptionsLocation) {
		// The mappings file is resolved relative to the concrete subclass, so each tool finds its
		// own resources.
		Resource mappingsFile = Resource.of(getClass(), mappingsLocation);
		Map<String, CheckMapping> mappingMap = CheckMapping.readMappingsFromTsv(mappingsFile);
		for (String rule : mappingMap.keySet()) {
			CheckMapping mapping = mappingMap.get(rule);
			// Rules without a default enablement are skipped, so they get neither a finding nor an
			// indicator mapping.
			if (mapping.defaultEnablement != null) {
				// Validation runs against the mappings collected so far, before the new group is
				// recorded.
				CheckMapping.validateGroupToCategoryMapping(mapping.group, mapping.category, groupToQualityIndicator);
				groupToQualityIndicator.put(mapping.group, mapping.category);
				createFindingType(rule, getDescription(rule, descriptionsLocation), mapping.group, mapping.defaultEnablement);
			}
		}
	}

	private void createFindingType(String ruleId, String description, String group,
								   EFindingEnablement defaultEnablement) {
		FindingDescriptor finding =
				new FindingDescriptor(ruleId, tool, EnumSet.of(language), defaultEnablement, description);
		// The rule ID also serves as the findings group name, so each rule has its own schema
		// entry.
		registerFinding(finding, group, ruleId);
	}

	/**
	 * Reads a rule description file and returns its content.
	 *
	 * @param ruleId the rule ID
	 * @param descriptionsLocation the location of the rule description
	 * @return the rule description
	 */
	protected String getDescription(String ruleId, String descriptionsLocation) {
		// Descriptions are expected at "<location>/<ruleId>.md", e.g. "descriptions/R1.md".
		Optional<Resource> descriptionFile =
				Resource.asOptional(getClass(), descriptionsLocation + "/" + ruleId + ".md");
		// A missing description is logged as an error but does not fail; the finding gets an empty
		// description.
		if (descriptionFile.isEmpty()) {
			logMissingDescription(ruleId);
			return "";
		}
		return descriptionFile.get().getContent();
	}

	private void logMissingDescription(String ruleId) {
		LogManager.getLogger().error("No description file found for rule " + ruleId + " from tool " + tool.getName() + ".");
	}
}
