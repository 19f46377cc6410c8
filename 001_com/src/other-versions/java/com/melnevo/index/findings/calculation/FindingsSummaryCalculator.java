package com.melnevo.index.findings.calculation;

import com.melnevo.index.configuration.AnalysisProfileUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.IndexLayer;
import org.solmerio.engine.index.configuration.ConfigurationTemplate;
import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.analyses.AnalysisProfileConfigurationUtils;
import org.solmerio.engine.index.configuration.indexes.AnalysisProfileIndex;
import org.solmerio.engine.index.configuration.instance.AnalysisGroup;
import org.solmerio.engine.index.configuration.instance.AnalysisProfile;
import org.solmerio.engine.index.configuration.instance.ProjectConfiguration;
import org.solmerio.engine.index.configuration.instance.QualityIndicator;
import org.solmerio.engine.index.configuration.model.AnalysisGroupDescriptor;
import org.solmerio.engine.index.configuration.model.ConfigurationItemBase;
import org.solmerio.engine.index.configuration.model.FindingDescriptor;
import org.solmerio.engine.index.configuration.project.ProjectConfigurationUtils;
import org.solmerio.engine.index.findings.FindingTypeDescription;
import org.solmerio.engine.index.findings.FindingsSchemaIndex;
import org.solmerio.engine.index.shared.FindingsSummaryCategoryInfo;
import org.solmerio.engine.index.shared.FindingsSummaryGroupInfo;
import org.solmerio.engine.index.shared.FindingsSummaryTypeIdInfo;
import org.solmerio.engine.index.shared.TrackedFinding;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.core.ISolmeRioServiceInfo;
import org.solmerio.lib.commons.assessment.ETrafficLightColor;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.CounterSet;
import org.solmerio.lib.commons.collections.TwoDimHashMap;
import org.solmerio.lib.commons.collections.UnmodifiableList;

/**
 * Calculator for creating finding summary objects from a list of {@link TrackedFinding}s.
 */
public class FindingsSummaryCalculator {

	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * Counts per category and group, keyed first by category name and then by group name. Each
	 * counter holds one entry per assessment color.
	 */
	private final TwoDimHashMap<String, String, CounterSet<ETrafficLightColor>> findingGroupCounts;

	/**
	 * Counts per group and type ID, keyed by group name first, so the same type ID is counted
	 * separately in each group it appears in.
	 */
	private final TwoDimHashMap<String, String, CounterSet<ETrafficLightColor>> findingTypeIdCounts;

	/** All {@link TrackedFinding#getTypeId() type IDs} from the list of {@link TrackedFinding}s. */
	private final Set<String> allTypeIds;

	/**
	 * Creates an empty calculator. A calculator accumulates counts, so a new one is needed for
	 * each summary.
	 */
	public FindingsSummaryCalculator() {
		this.findingGroupCounts = new TwoDimHashMap<>();
		this.findingTypeIdCounts = new TwoDimHashMap<>();
		this.allTypeIds = new HashSet<>();
	}

	/**
	 * Create finding summary from a list of {@link TrackedFinding}s. Uses the latest finding data and quality indicators to determine which groups have
	 * no findings. These groups are set to 0 findings.
	 */
	public static List<FindingsSummaryCategoryInfo> createFindingsSummary(List<TrackedFinding> findings,
			boolean reportCategoriesWithoutFindings, ISolmeRioServiceInfo serviceInfo) throws StorageException {
		// Wraps the service info so both overloads share one computation.
		return createFindingsSummary(findings, reportCategoriesWithoutFindings, new FindingsCalculationInfo(serviceInfo));
	}

	/**
	 * Create finding summary from a list of {@link TrackedFinding}s. Uses the latest finding data and quality indicators to determine which groups have
	 * no findings. These groups are set to 0 findings.
	 */
	public static List<FindingsSummaryCategoryInfo> createFindingsSummary(List<TrackedFinding> findings,
			boolean reportCategoriesWithoutFindings, FindingsCalculationInfo calculationInfo) throws StorageException {
		// Counting must finish before the configured groups are added, because a group that
		// already has counts keeps them and only absent groups get an empty counter.
		FindingsSummaryCalculator calculator = new FindingsSummaryCalculator();
		for (TrackedFinding finding : findings) {
			calculator.computeFindingCounts(finding);
		}
		// Without this flag only groups with at least one finding appear in the result.
		if (reportCategoriesWithoutFindings) {
			calculator.addAdditionalConfiguredQualityIndicators(calculationInfo);
		}
		return calculator.createFindingsSummaryList(calculationInfo);
	}

	/** Computes the finding counts per group and per type ID (total and red). */
	private void computeFindingCounts(TrackedFinding finding) {
		String category = finding.getCategoryName();
		String group = finding.getGroupName();
		String typeId = finding.getTypeId();

		// Creates the counter on first sight, so the lookups below never return null.
		if (!findingGroupCounts.containsKey(category, group)) {
			findingGroupCounts.putValue(category, group, new CounterSet<>());
		}
		allTypeIds.add(typeId);
		if (!findingTypeIdCounts.containsKey(group, typeId)) {
			findingTypeIdCounts.putValue(group, typeId, new CounterSet<>());
		}
		CounterSet<ETrafficLightColor> groupCount = findingGroupCounts.getValue(category, group);
		CounterSet<ETrafficLightColor> typeIdCount = findingTypeIdCounts.getValue(group, typeId);
		ETrafficLightColor assessment = finding.getAssessment();
		// Other assessments are logged but still counted. They add to the total but never to the
		// red count.
		if (assessment != ETrafficLightColor.RED && assessment != ETrafficLightColor.YELLOW) {
			LOGGER.error("Found invalid assessment '" + assessment + "', only YELLOW and RED are supported.");
		}

		groupCount.inc(assessment);
		typeIdCount.inc(assessment);
	}

	/**
	 * Adds empty entries for configured groups that produced no findings. A configuration
	 * exception is rethrown as a storage exception so callers handle a single exception type.
	 */
	private void addAdditionalConfiguredQualityIndicators(FindingsCalculationInfo calculationInfo) throws StorageException {
		String projectName = calculationInfo.getProjectName();
		IndexLayer indexLayer = calculationInfo.getIndexLayer();
		try {
			AnalysisProfileIndex analysisProfileIndex = indexLayer.openAnalysisProfileIndex();

			ProjectConfiguration projectConfiguration = ProjectConfigurationUtils
					.getProjectConfiguration(projectName, indexLayer);
			// The template resolves group names from the profile into descriptors, which tell
			// whether a group can produce findings at all.
			AnalysisProfile analysisProfile = analysisProfileIndex.getValue(projectConfiguration.getAnalysisProfileName());
			ConfigurationTemplate configurationTemplate = AnalysisProfileUtils.getTemplateForProfile(analysisProfile,
					indexLayer.openGlobalStorageSystem());
			List<QualityIndicator> qualityIndicators = AnalysisProfileConfigurationUtils
					.getConfiguredQualityIndicators(
							indexLayer, ProjectConfigurationUtils.getAnalysisProfileNameForProject(projectName,
									indexLayer));
			populateConfiguredQualityIndicatorToFindingsSummary(qualityIndicators, configurationTemplate);
		} catch (ProjectConfigurationException e) {
			throw new StorageException(e);
		}
	}

	/**
	 * Collects configured {@link QualityIndicator}s and adds their {@link AnalysisGroup}s to the finding summary. If a group has a
	 * {@link FindingDescriptor} but was not added yet, it's counts are initialized to 0.
	 */
	private void populateConfiguredQualityIndicatorToFindingsSummary(
			Collection<QualityIndicator> qualityIndicators, ConfigurationTemplate configurationTemplate) {
		for (QualityIndicator qualityIndicator : qualityIndicators) {
			String category = qualityIndicator.getName();
			// retrieve groups for the category
			UnmodifiableList<AnalysisGroup> groups = qualityIndicator.getGroups();
			for (AnalysisGroup analysisGroup : groups) {
				String groupName = analysisGroup.getName();
				AnalysisGroupDescriptor group = configurationTemplate.getAnalysisGroup(groupName);
				if (group == null) {
					// This case should not happen because there should be no group in the findings that is not in the configuration
					// template in the first place.
					LOGGER.error("Analysis group " + groupName + " found in analysis profile but not available in " +
							"configuration template");
					continue;
				}
				// Existing counts are never overwritten, and groups without a finding descriptor
				// are left out because they can never hold findings.
				if (!hasFindingDescriptor(group) || findingGroupCounts.containsKey(category, groupName)) {
					// Quality indicator has child group without finding descriptor or a findings summary count
					continue;
				}
				// An empty counter makes the summary report 0 total and 0 red for this group.
				findingGroupCounts.putValue(category, groupName, new CounterSet<>());
			}
		}
	}

	/** Checks whether a {@link FindingDescriptor} is contained within the {@link ConfigurationItemBase}s of an {@link AnalysisGroupDescriptor}. */
	private static boolean hasFindingDescriptor(AnalysisGroupDescriptor analysisGroupDescriptor) {
		// Returns true at the first finding descriptor. An empty item list yields false.
		List<ConfigurationItemBase> configurationItems = analysisGroupDescriptor.getConfigurationItems();
		for (ConfigurationItemBase configurationItemBase : configurationItems) {
			if (configurationItemBase instanceof FindingDescriptor) {
				return true;
			}
		}
		return false;
	}

	/** Combines the counts obtained from all {@link TrackedFinding}s into a {@link FindingsSummaryCategoryInfo} list. */
	private List<FindingsSummaryCategoryInfo> createFindingsSummaryList(FindingsCalculationInfo calculationInfo)
			throws StorageException {
		// The output is sorted by category, then group, then type ID, so it is stable across runs
		// despite the hash-based maps.
		List<FindingsSummaryCategoryInfo> result = new ArrayList<>();

		FindingsSchemaIndex findingsSchemaIndex = calculationInfo.getProjectStorageSystem()
				.openProjectIndex(FindingsSchemaIndex.class, null);
		Map<String, String> typeIdToName = new HashMap<>();

		// Copying the set to a list fixes the order, so index i of the result of getValues lines
		// up with typeIds.get(i).
		List<String> typeIds = new ArrayList<>(allTypeIds);
		List<FindingTypeDescription> findingTypeDescriptions = findingsSchemaIndex.getValues(typeIds);
		for (int i = 0; i < typeIds.size(); i++) {
			String typeName = typeIds.get(i);
			// If the schema has no description for a type, its ID is used as the display name.
			if (findingTypeDescriptions.get(i) != null) {
				typeName = findingTypeDescriptions.get(i).getName();
			}
			typeIdToName.put(typeIds.get(i), typeName);
		}

		for (String categoryName : CollectionUtils.sort(findingGroupCounts.getFirstKeys())) {
			FindingsSummaryCategoryInfo categoryInfo = new FindingsSummaryCategoryInfo(categoryName);
			for (String group : CollectionUtils.sort(findingGroupCounts.getSecondKeys(categoryName))) {
				CounterSet<ETrafficLightColor> detailedCounter = findingGroupCounts.getValue(categoryName, group);
				// The red count is reported next to the total. For example, 3 yellow and 2 red
				// findings give a total of 5 and a red count of 2.
				FindingsSummaryGroupInfo groupInfo = new FindingsSummaryGroupInfo(group, detailedCounter.getTotal(),
						detailedCounter.getValue(ETrafficLightColor.RED));
				// Type IDs are looked up by group only, not by category. A group name shared by
				// two categories therefore lists the same type IDs under both.
				for (String typeId : CollectionUtils.sort(findingTypeIdCounts.getSecondKeys(group))) {
					CounterSet<ETrafficLightColor> detailedTypesCounter = findingTypeIdCounts.getValue(group, typeId);
					FindingsSummaryTypeIdInfo typeIdInfo = new FindingsSummaryTypeIdInfo(typeIdToName.get(typeId),
							typeId, detailedTypesCounter.getTotal(),
							detailedTypesCounter.getValue(ETrafficLightColor.RED));
					groupInfo.addTypeIdInfo(typeIdInfo);
				}
				categoryInfo.addGroupInfo(groupInfo);
			}
			result.add(categoryInfo);
		}
		return result;
	}

}
