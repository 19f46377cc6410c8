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
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.collections.UnmodifiableSet;
import org.solmerio.lib.commons.resources.Resource;
import org.solmerio.lib.commons.resources.ResourceException;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * A base class for all non-SolmeRio tool configurations, that not parse, but
 * register issues manually.
 */
public abstract class ToolConfigurationBase extends AnalysisConfigurationBase {

	/** Corresponding tool enum. */
	protected final EAnalysisTool tool;

	/** Category name for all finding descriptors. */
	private final String categoryName;

	/**
	 * The text appended to analysis group names. It is stripped from a group
	 * name before the quality indicator of the group is determined.
	 */
	private final String analysisGroupSuffix;

	/** Map from internal finding id to finding descriptor. */
	private final Map<String, FindingDescriptor> findingDescriptors = new HashMap<>();
	/** Map from analysis group to configuration items. */
	private final ListMap<String, ConfigurationItemBase> configurationItems = new ListMap<>();
	/** Map from configuration group name to quality indicator name. */
	private final Map<String, String> groupToQualityIndicator = new HashMap<>();

	/**
	 * Create a tool configuration from a tool and category. A non-empty analysis
	 * group suffix is stored in parentheses, preceded by a space.
	 */
	protected ToolConfigurationBase(EAnalysisTool tool, String categoryName, String analysisGroupSuffix) {
		this.tool = tool;
		this.categoryName = categoryName;
		if (StringUtils.isEmpty(analysisGroupSuffix)) {
			this.analysisGroupSuffix = "";
		} else {
			// For example, a suffix "Foo" yields " (Foo)", so getGroup("Style") returns "Style
			// (Foo)".
			this.analysisGroupSuffix = " (" + analysisGroupSuffix + ")";
		}
	}

	/**
	 * Create a tool configuration from a tool and category without an analysis
	 * group suffix.
	 */
	protected ToolConfigurationBase(EAnalysisTool tool, String categoryName) {
		this(tool, categoryName, null);
	}

	/**
	 * Create a tool configuration from a tool and category and parse the text
	 * file providing mapping of rules to groups and quality indicators. The
	 * analysis group suffix is stored as given.
	 */
	protected ToolConfigurationBase(EAnalysisTool tool, String categoryName, String descriptionsPath,
			String mappingsFile, String analysisGroupSuffix)
			throws ProjectConfigurationException {
		this.tool = tool;
		this.categoryName = categoryName;
		// Unlike the other constructors, the suffix is not wrapped in " (...)" here, so callers
		// must pass the exact text to append, or an empty string; null would make getGroup append
		// "null".
		this.analysisGroupSuffix = analysisGroupSuffix;
		try {
			// A failure to read the mapping resource is rethrown as a configuration error, so
			// construction of the subclass fails rather than leaving an empty configuration.
			readMappingsAndDescriptions(mappingsFile, descriptionsPath);
		} catch (ResourceException e) {
			throw new ProjectConfigurationException(e);
		}
	}

	/**
	 * Register the given finding descriptor.
	 * 
	 * @param analysisGroupName
	 *            the analysis group name the finding is added to.
	 * @param findingsGroupName
	 *            the findings group name.
	 */
	protected void registerFinding(FindingDescriptor finding, String analysisGroupName, String findingsGroupName) {
		addFindingDescriptor(finding);
		configurationItems.add(analysisGroupName, finding);
		// The descriptor map is keyed by findings group name, so a second registration under the
		// same name replaces the earlier descriptor in the findings schema, while the group list
		// keeps both.
		findingDescriptors.put(findingsGroupName, finding);
	}

	/**
	 * Register the given config option descriptor in the given group
	 */
	protected void registerOption(ConfigOptionDescriptorBase option, String group) {
		// A null option is silently ignored, so subclasses may pass optional options
		// unconditionally.
		configurationItems.addIfNotNull(group, option);
	}

	/**
	 * Name of the group for this tool. This corresponds to the given group name
	 * plus the analysis group suffix.
	 */
	protected String getGroup(String groupName) {
		return groupName + analysisGroupSuffix;
	}

	/**
	 * Configures the project to add necessary findings schema entries
	 */
	@Override
	public void configureProject(ProjectCreationProxy proxy) throws ProjectConfigurationException {
		for (Map.Entry<String, FindingDescriptor> entry : findingDescriptors.entrySet()) {
			proxy.addFindingsSchemaEntry(categoryName, entry.getKey(), entry.getValue());
		}
	}

	/**
	 * Registers the quality indicators based on the registered categories and
	 * findings
	 */
	@Override
	public void registerQualityIndicators(ConfigurationTemplate template, Set<ELanguage> languages,
			Set<EAnalysisTool> tools) {
		// Nothing is registered unless this tool is among the selected tools.
		if (!tools.contains(tool)) {
			return;
		}
		for (String group : configurationItems.getKeys()) {
			List<ConfigurationItemBase> items = configurationItems.getCollectionOrEmpty(group);
			// This filters the list obtained from the map in place, so filtered-out findings may
			// also be dropped from the stored group for later calls.
			reduceToRelevantChecks(items, languages);
			// Groups whose every finding targets an unselected language are skipped entirely
			// rather than registered empty.
			if (items.isEmpty()) {
				continue;
			}

			// The suffix is stripped because the indicator mapping is keyed by the plain group
			// name read from the mapping file.
			String indicator = determineQualityIndicator(StringUtils.stripSuffix(group, analysisGroupSuffix));
			template.registerConfigurationItems(group, indicator, items);
		}
	}

	/**
	 * Takes a list of FindingDescriptors and filters out any checks that are
	 * unsupported for the currently registered languages
	 */
	private static void reduceToRelevantChecks(List<ConfigurationItemBase> items, Set<ELanguage> languages) {
		// Removals are collected first because removing while iterating the same list would throw
		// a ConcurrentModificationException.
		List<ConfigurationItemBase> itemsToRemove = new ArrayList<>();
		for (ConfigurationItemBase item : items) {
			// Only finding descriptors are filtered; config options always stay in their group.
			if (item instanceof FindingDescriptor findingDescriptor) {
				if (CollectionUtils.intersectionSet(languages, findingDescriptor.getLanguages()).isEmpty()) {
					itemsToRemove.add(findingDescriptor);
				}
			}
		}
		items.removeAll(itemsToRemove);
	}

	/** Adds a file path parameter if a name is given. */
	protected static void addFileParameter(TriggerBuilder triggerBuilder, String parameterName, String fileName)
			throws ProjectConfigurationException {
		if (!StringUtils.isEmpty(fileName)) {
			// The file must exist when the project is configured; an empty or null name adds no
			// parameter at all.
			if (!new File(fileName).exists()) {
				throw new ProjectConfigurationException("Specified file could not be found: " + fileName);
			}
			triggerBuilder.addBlockParameter(parameterName, fileName);
		}
	}

	/**
	 * Determine the name of the quality indicator for a group. If no
	 * corresponding indicator name in the mapping file could be found the
	 * "Comprehensibility" indicator is used.
	 */
	protected String determineQualityIndicator(String groupName) {
		String qualityIndicatorName = groupToQualityIndicator.get(groupName);
		if (qualityIndicatorName != null) {
			return qualityIndicatorName;
		}
		return "Comprehensibility";
	}

	/**
	 * Returns the names of all active findings groups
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
	 * Reads a text mapping file and registers all groups and quality indicators
	 * from it.
	 * 
	 * @throws ResourceException
	 *             if the mapping could not be read
	 */
	private void readMappingsAndDescriptions(String mappingsFilePath, String descriptionPath) {
		Resource mappingsFile = Resource.of(getClass(), mappingsFilePath);
		Map<String, CheckMapping> mappingMap = CheckMapping.readMappingsFromTsv(mappingsFile);
		for (String rule : mappingMap.keySet()) {
			CheckMapping mapping = mappingMap.get(rule);
			// Rules without a default enablement in the mapping file get no finding descriptor and
			// do not contribute to the group-to-indicator mapping.
			if (mapping.defaultEnablement == null) {
				continue;
			}
			// Validation runs before the put so that a group mapped to two different categories
			// can be detected against the entries read so far.
			CheckMapping.validateGroupToCategoryMapping(mapping.group, mapping.category, groupToQualityIndicator);
			groupToQualityIndicator.put(mapping.group, mapping.category);
			// The description lookup uses the map key, while the descriptor is registered under
			// the mapping's check id.
			createFindingType(mapping.checkId, mapping.readableCheckName, getDescription(rule, descriptionPath),
					mapping.group, mapping.defaultEnablement);
		}
	}

	/** Creates and stores a new finding descriptor. */
	private void createFindingType(String ruleId, String readableCheckName, String description, String group,
			EFindingEnablement defaultEnablement) {
		FindingDescriptor finding = new FindingDescriptor(ruleId, readableCheckName, tool,
				EnumSet.of(determineLanguage(ruleId)), defaultEnablement, description);
		registerFinding(finding, group, ruleId);
	}

	/**
	 * Returns the description, given a rule id and a relative resource path
	 * 
	 * @param ruleId
	 *            of the finding, for which the description is being looked up.
	 * @param descriptionPath
	 *            where all description files are located. The filename is
	 *            given by {@link #getDescriptionFileName(String)}.
	 * @return the description as stored in the description file or an empty
	 *         string if the file was not found.
	 */
	protected String getDescription(String ruleId, String descriptionPath) {
		Optional<Resource> descriptionFile = Resource.asOptional(getClass(), descriptionPath + "/"
				+ getDescriptionFileName(ruleId));
		if (descriptionFile.isEmpty()) {
			// A missing description is logged as an error but does not stop the configuration from
			// being built.
			logMissingDescription(ruleId);
			return "";
		}
		return descriptionFile.get().getContent();
	}

	/**
	 * Returns the name of the file in which the description content for the
	 * given ruleId is stored. Can be overridden by sub classes to change the
	 * convention for description filenames.
	 */
	protected String getDescriptionFileName(String ruleId) {
		return ruleId + ".md";
	}

	private void logMissingDescription(String ruleId) {
		LogManager.getLogger().error("No description file found for rule " + ruleId + " from tool " + tool.getName()
				+ ".");
	}

	/**
	 * Returns the language supported for a particular finding. This is pretty
	 * simple for single language tools, but will need to be overridden for
	 * multi-language tools.
	 */
	protected ELanguage determineLanguage(String ruleId) {
		UnmodifiableSet<ELanguage> supportedLanguages = tool.getSupportedLanguages();
		// With more than one supported language the single language cannot be picked, so
		// multi-language tools must override this method.
		CCSMAssert.isTrue(supportedLanguages.size() == 1, "determineLanguage must be overridden in " + getClass()
				+ " for multi-language tool " + tool);
		return CollectionUtils.getAny(supportedLanguages);
	}
}
