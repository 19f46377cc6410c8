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

/** Service class for setting up a project configuration for a specific tool. */
public abstract class ToolConfigurationBase extends AnalysisConfigurationBase {

	/** Analysis tool. */
	protected final EAnalysisTool tool;

	/**
	 * The xpath _category to use in the advanced view for findings from this schema
	 */
	private final String categoryName;

	/** Suffix added to all analysis groups, can be {@code null}. */
	private final String analysisGroupSuffix;

	/** Stores all finding descriptors read from the schema. */
	private final Map<String, FindingDescriptor> findingDescriptors = new HashMap<>();

	/**
	 * Holds all {@link ConfigurationItemBase}s that need to be included in the
	 * analysis section of the configuration.
	 */
	private final ListMap<String, ConfigurationItemBase> configurationItems = new ListMap<>();

	/** Holds all mappings from groups to quality indicators. */
	private final Map<String, String> groupToQualityIndicator = new HashMap<>();

	/**
	 * Constructor.
	 */
	protected ToolConfigurationBase(EAnalysisTool tool, String categoryName, String analysisGroupSuffix) {
		this.tool = tool;
		this.categoryName = categoryName;
		// An empty or null suffix becomes "" so getGroup and stripSuffix work without null checks;
		// otherwise the stored form is " (X)", e.g. "Bugs" with suffix "C#" yields "Bugs (C#)".
		if(StringUtils.isEmpty(analysisGroupSuffix)) {
			this.analysisGroupSuffix = "";
		} else {
			this.analysisGroupSuffix = " (" + analysisGroupSuffix + ")";
		}
	}

	/**
	 * Constructor.
	 */
	protected ToolConfigurationBase(EAnalysisTool tool, String categoryName) {
		this(tool, categoryName, null);
	}

	/**
	 * Constructor that automatically reads groups and findings using a
	 * check-mappings TSV file and rule description files.
	 */
	protected ToolConfigurationBase(EAnalysisTool tool, String categoryName, String descriptionsPath,
			String mappingsFile, String analysisGroupSuffix) throws ProjectConfigurationException {
		this.tool = tool;
		this.categoryName = categoryName;
		// This constructor stores the suffix as given, without the " (...)" wrapping or the
		// null-to-empty step of the other constructor.
		this.analysisGroupSuffix = analysisGroupSuffix;
		try {
			// Runs inside the constructor, so subclass fields are not yet assigned when
			// overridable methods such as getDescription, getDescriptionFileName or
			// determineLanguage are called from here.
			readMappingsAndDescriptions(mappingsFile, descriptionsPath);
		} catch (ResourceException e) {
			throw new ProjectConfigurationException(e);
		}
	}

	/** Registers a finding that is part of the {@link #tool}. */
	protected void registerFinding(FindingDescriptor finding, String analysisGroupName, String findingsGroupName) {
		// The same descriptor goes into three places: the base class registry, the analysis group
		// list and the schema map keyed by findings group name.
		addFindingDescriptor(finding);
		configurationItems.add(analysisGroupName, finding);
		// A second finding with the same findings group name replaces the earlier one in the
		// schema map, though both stay in the analysis group list.
		findingDescriptors.put(findingsGroupName, finding);
	}

	/** Register an option that is part of the {@link #tool}. */
	protected void registerOption(ConfigOptionDescriptorBase option, String group) {
		// A null option is dropped instead of being stored under the group.
		configurationItems.addIfNotNull(group, option);
	}

	/**
	 * @return add appropriate suffix to the group name
	 */
	protected String getGroup(String groupName) {
		return groupName + analysisGroupSuffix;
	}

	/** {@inheritDoc} */
	@Override
	public void configureProject(ProjectCreationProxy proxy) throws ProjectConfigurationException {
		for (java.util.Map.Entry<String, FindingDescriptor> entry : findingDescriptors.entrySet()) {
			proxy.addFindingsSchemaEntry(categoryName, entry.getKey(), entry.getValue());
		}
	}

	/**
	 * Registers all finding descriptors with the given template for the provided
	 * set of tools and programming languages.
	 * <p>
	 * Should only be called after the configuration is completely initialized,
	 * i.e. all findings are registered.
	 */
	public void registerQualityIndicators(ConfigurationTemplate template, Set<ELanguage> languages,
			Set<EAnalysisTool> tools) {
		// Tools not selected for this template contribute nothing.
		if (!tools.contains(tool)) {
			return;
		}
		for (String group : configurationItems.getKeys()) {
			// The list is pruned in place, so language filtering changes the stored configuration
			// items for later calls too.
			List<ConfigurationItemBase> items = configurationItems.getCollectionOrEmpty(group);
			reduceToRelevantChecks(items, languages);
			// Groups left with no item after filtering are not registered at all.
			if (items.isEmpty()) {
				continue;
			}
			// Indicators are keyed by the bare group name, so the suffix is stripped before the
			// lookup.
			String indicator = determineQualityIndicator(StringUtils.stripSuffix(group, analysisGroupSuffix));
			template.registerConfigurationItems(group, indicator, items);
		}
	}

	/**
	 * Reduces the set of checks to only those used in the given set of
	 * {@link ELanguage}s.
	 */
	private static void reduceToRelevantChecks(List<ConfigurationItemBase> items, Set<ELanguage> languages) {
		List<ConfigurationItemBase> itemsToRemove = new ArrayList<>();
		// Only finding descriptors are filtered by language; options always remain.
		for (ConfigurationItemBase item : items) {
			if (item instanceof FindingDescriptor) {
				FindingDescriptor findingDescriptor = (FindingDescriptor) item;
				if (CollectionUtils.intersectionSet(languages, findingDescriptor.getLanguages()).isEmpty()) {
					itemsToRemove.add(findingDescriptor);
				}
			}
		}
		// Removal is collected first and applied afterwards to avoid changing the list while
		// iterating it.
		items.removeAll(itemsToRemove);
	}

	/**
	 * Adds a file parameter to the given {@link TriggerBuilder}, if the name is not
	 * {@code null} or empty.
	 */
	protected static void addFileParameter(TriggerBuilder triggerBuilder, String parameterName, String fileName)
			throws ProjectConfigurationException {
		// A null or empty file name adds no parameter; a non-empty name must exist on disk or
		// configuration fails.
		if (!StringUtils.isEmpty(fileName)) {
			if (!new File(fileName).exists()) {
				throw new ProjectConfigurationException("Specified file could not be found: " + fileName);
			}
			triggerBuilder.addBlockParameter(parameterName, fileName);
		}
	}

	/**
	 * Determines the quality indicator for the given analysis group.
	 */
	protected String determineQualityIndicator(String groupName) {
		String qualityIndicatorName = groupToQualityIndicator.get(groupName);
		if (qualityIndicatorName != null) {
			return qualityIndicatorName;
		}
		// Groups with no mapping read from the TSV fall back to this indicator.
		return "Code Anomalies";
	}

	/**
	 * Get the names of all finding groups which are configured to run in this
	 * Melnevo project.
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
	 * Reads findings and groups from the given TSV mapping file and the rule
	 * description files.
	 */
	private void readMappingsAndDescriptions(String mappingsFilePath, String descriptionPath) {
		Resource mappingsFile = Resource.of(getClass(), mappingsFilePath);
		Map<String, CheckMapping> mappingMap = CheckMapping.readMappingsFromTsv(mappingsFile);

		for (String rule : mappingMap.keySet()) {
			CheckMapping mapping = mappingMap.get(rule);

			// Rules without a default enablement are skipped
			if (mapping.defaultEnablement != null) {

				// Validation runs against the mappings seen so far, before the current group is
				// stored, so a conflicting category for an already known group can be detected.
				CheckMapping.validateGroupToCategoryMapping(mapping.group, mapping.category,
						groupToQualityIndicator);

				groupToQualityIndicator.put(mapping.group, mapping.category);
				// The check id serves both as the finding id and as the findings group key, while
				// the description is looked up by the TSV rule key.
				createFindingType(mapping.checkId, mapping.readableCheckName, getDescription(rule, descriptionPath),
						mapping.group, mapping.defaultEnablement);
			}
		}
	}

	/**
	 * Creates a finding.
	 *
	 * @param ruleId            the rule name of the finding
	 * @param readableCheckName the readable name of the check
	 * @param description       the description of the finding
	 * @param group             the group, where the finding is situated
	 * @param defaultEnablement the default enablement of the finding
	 */
	private void createFindingType(String ruleId,
			String readableCheckName,
			String description, String group, EFindingEnablement defaultEnablement) {

		FindingDescriptor finding = new FindingDescriptor(ruleId, readableCheckName, tool,
				EnumSet.of(determineLanguage(ruleId)), defaultEnablement, description);
		registerFinding(finding, group, ruleId);
	}

	/**
	 * Returns the description for the given rule, read from the description file
	 * named after the rule in the given folder.
	 *
	 * @param ruleId          of the description to be read
	 * @param descriptionPath folder where the descriptions are stored
	 * @return an empty String, iff there is no description file found.
	 */
	protected String getDescription(String ruleId, String descriptionPath) {
		Optional<Resource> descriptionFile = Resource.asOptional(getClass(), descriptionPath
				+ "/" + getDescriptionFileName(ruleId));
		// A missing description file is logged as an error but does not fail configuration; the
		// finding gets an empty description.
		if (descriptionFile.isEmpty()) {
			logMissingDescription(ruleId);
			return "";
		} else {
			return descriptionFile.get().getContent();
		}
	}

	/**
	 * Defines naming scheme of the rules description files.
	 *
	 * @return the name of the corresponding description file.
	 */
	protected String getDescriptionFileName(String ruleId) {
		return ruleId + ".md";
	}

	private void logMissingDescription(String ruleId) {
		LogManager.getLogger().error("No description file found for rule " + ruleId + " from tool " + tool.getName()
				+ ".");
	}

	/**
	 * Determines the programming language of the given rule. By default, this is
	 * the only language supported by the tool; multi-language tools must override
	 * this.
	 *
	 * @return single language, which reflects the tool.
	 */
	protected ELanguage determineLanguage(String ruleId) {
		UnmodifiableSet<ELanguage> supportedLanguages = tool.getSupportedLanguages();
		// The default only works when the tool supports exactly one language; otherwise the
		// assertion fails and subclasses must decide per rule.
		CCSMAssert.isTrue(supportedLanguages.size() == 1, "determineLanguage must be overridden in "
				+ getClass() + " for multi-language tool "
				+ tool);
		return CollectionUtils.getAny(supportedLanguages);
	}
}
