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
import org.solmerio.engine.index.shared.FindingsSummaryGuidelineInfo;
import org.solmerio.engine.index.shared.FindingsSummaryGuidelineRuleInfo;
import org.solmerio.engine.index.shared.FindingsSummaryInfo;
import org.solmerio.engine.index.shared.FindingsSummaryTypeIdInfo;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.index.shared.TrackedFinding;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.core.IMelnevoServiceInfo;
import org.solmerio.lib.commons.assessment.ETrafficLightColor;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.CounterSet;
import org.solmerio.lib.commons.collections.TwoDimHashMap;
import org.solmerio.lib.commons.collections.UnmodifiableList;

/**
 * Computes findings counters for findings in a dimension. It gets a list of findings 
 * and computes the aggregation/number of findings for a guideline, quality indicator 
 * and finding group.
 */
public class FindingsSummaryCalculator {

	/**
	 * Logger for invalid assessments and for analysis groups that the configuration template does
	 * not know.
	 */
	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * The name of the category is stored as first key while name of the findings
	 * group is stored as second key.
	 */
	private final TwoDimHashMap<String, String, CounterSet<ETrafficLightColor>> findingGroupCounts = new TwoDimHashMap<>();

	/**
	 * The name of the findings group is stored as first key while type id of
	 * the finding is stored as second key.
	 */
	private final TwoDimHashMap<String, String, CounterSet<ETrafficLightColor>> findingTypeIdCounts = new TwoDimHashMap<>();

	/**
	 * Represents guideline and number of findings
	 */
	private final CounterSet<String> findingGuidelineCounts = new CounterSet<>();

	/**
	 * Represents guideline rule and number of findings for a guideline
	 */
	private final Map<String, CounterSet<String>> findingGuidelineRuleCounts = new HashMap<>();

	/**
	 * Set of all type ids over all groups.
	 */
	private final Set<String> allTypeIds = new HashSet<>();

	/**
	 * Computes a {@link FindingsSummaryInfo} for the given list of {@link TrackedFinding}. 
	 * The reportCategoriesWithoutFindings flag specifies whether to include 
	 * quality indicator/analysis groups irrespective of whether we have findings matching 
	 * a quality indicator.
	 */
	public static FindingsSummaryInfo createFindingsSummary(List<TrackedFinding> findings, 
			boolean reportCategoriesWithoutFindings, IMelnevoServiceInfo serviceInfo) throws StorageException {
		return createFindingsSummary(findings, reportCategoriesWithoutFindings, new FindingsCalculationInfo(serviceInfo));
	}

	/**
	 * Computes a {@link FindingsSummaryInfo} for the given list of {@link TrackedFinding}. 
	 * The reportCategoriesWithoutFindings flag specifies whether to include 
	 * quality indicator/analysis groups irrespective of whether we have findings matching 
	 * a quality indicator.
	 */
	public static FindingsSummaryInfo createFindingsSummary(List<TrackedFinding> findings, 
			boolean reportCategoriesWithoutFindings, FindingsCalculationInfo calculationInfo) throws StorageException {
		// A fresh calculator is created per call, because its counters gather state and must not
		// be shared between summaries.
		FindingsSummaryCalculator calculator = new FindingsSummaryCalculator();
		for (TrackedFinding finding : findings) {
			calculator.computeFindingCounts(finding);
		}
		// Configured groups are added only after all findings are counted, and they are added only
		// when missing, so existing counts are never reset to zero.
		if (reportCategoriesWithoutFindings) {
			calculator.addAdditionalConfiguredQualityIndicators(calculationInfo);
		}
		return calculator.createFindingsSummary(calculationInfo);
	}

	/** Computes findings counts for each findings group and each finding 
	 * type in each findings group.
	 */
	private void computeFindingCounts(TrackedFinding finding) {
		String category = finding.getCategoryName();
		String group = finding.getGroupName();
		String typeId = finding.getTypeId();
		// Counters are created lazily, so every category/group and group/type pair that is present
		// holds at least one counted finding.
		if (!findingGroupCounts.containsKey(category, group)) {
			findingGroupCounts.putValue(category, group, new CounterSet<>());
		}
		allTypeIds.add(typeId);
		// Type counts are keyed by group name only, without the category, so two categories that
		// share a group name also share its type counters.
		if (!findingTypeIdCounts.containsKey(group, typeId)) {
			findingTypeIdCounts.putValue(group, typeId, new CounterSet<>());
		}
		CounterSet<ETrafficLightColor> groupCount = findingGroupCounts.getValue(category, group);
		CounterSet<ETrafficLightColor> typeIdCount = findingTypeIdCounts.getValue(group, typeId);
		ETrafficLightColor assessment = finding.getAssessment();
		// Assessments other than RED or YELLOW are logged but still counted, so they add to the
		// totals without adding to the red counts.
		if (assessment != ETrafficLightColor.RED && assessment != ETrafficLightColor.YELLOW) {
			LOGGER.error("Found invalid assessment '" + assessment + "', only YELLOW and RED are supported.");
		}
		groupCount.inc(assessment);
		typeIdCount.inc(assessment);
		// computes number of findings in particular guideline
		for (Map.Entry<String, Set<String>> guidelineMapping : finding.getGuidelineMapping().entrySet()) {
			findingGuidelineCounts.inc(guidelineMapping.getKey());
			findingGuidelineRuleCounts.computeIfAbsent(guidelineMapping.getKey(), k -> new CounterSet<>())
					.incAll(guidelineMapping.getValue());
		}
	}

	/**
	 * Populates analysis group of the analysis profile with zero in
	 * {@link #findingGroupCounts} if the analysis group is present in the analysis
	 * profile but no findings are present for this analysis group.
	 * <p>
	 * This method is only called when {@code reportCategoriesWithoutFindings}
	 * is true.
	 */
	private void addAdditionalConfiguredQualityIndicators(FindingsCalculationInfo calculationInfo)
			throws StorageException {
		PublicProjectId projectId = calculationInfo.getProjectId();
		IndexLayer indexLayer = calculationInfo.getIndexLayer();
		try {
			AnalysisProfileIndex analysisProfileIndex = indexLayer.openAnalysisProfileIndex();
			ProjectConfiguration projectConfiguration = ProjectConfigurationUtils.getProjectConfiguration(projectId,
					indexLayer);
			// The analysis profile is needed only to pick the configuration template that
			// describes the groups.
			AnalysisProfile analysisProfile = analysisProfileIndex.getValue(projectConfiguration.getAnalysisProfileName());
			ConfigurationTemplate configurationTemplate = AnalysisProfileUtils.getTemplateForProfile(
					analysisProfile, indexLayer.openGlobalStorageSystem());
			List<QualityIndicator> qualityIndicators = AnalysisProfileConfigurationUtils.getConfiguredQualityIndicators(
					indexLayer, ProjectConfigurationUtils.getAnalysisProfileNameForProject(projectId, indexLayer));
			populateConfiguredQualityIndicatorToFindingsSummary(qualityIndicators, configurationTemplate);
		} catch (ProjectConfigurationException e) {
			// Configuration errors are wrapped so that callers only have to handle
			// StorageException.
			throw new StorageException(e);
		}
	}

	/**
	 * This method populates the {@link #findingGroupCounts} with empty
	 * {@link CounterSet}s for AnalysisGroups with FindingDescriptors contained in
	 * the analysis profile, so that groups without any findings are reported as
	 * well.
	 */
	private void populateConfiguredQualityIndicatorToFindingsSummary(Collection<QualityIndicator> qualityIndicators,
			ConfigurationTemplate configurationTemplate) {
		for (QualityIndicator qualityIndicator : qualityIndicators) {
			String category = qualityIndicator.getName();
			UnmodifiableList<AnalysisGroup> groups = qualityIndicator.getGroups();
			for (AnalysisGroup analysisGroup : groups) {
				String groupName = analysisGroup.getName();
				AnalysisGroupDescriptor group = configurationTemplate.getAnalysisGroup(groupName);
				// Groups that the template does not know are skipped after logging, so one
				// inconsistent profile entry does not abort the summary.
				if (group == null) {
					LOGGER.error("Analysis group " + groupName
							+ " found in analysis profile but not available in configuration template");
					continue;
				}
				// Only groups that define findings get an empty counter; groups without any
				// FindingDescriptor never produce findings and are left out.
				if (hasFindingDescriptor(group)) {
					if (!findingGroupCounts.containsKey(category, groupName)) {
						findingGroupCounts.putValue(category, groupName, new CounterSet<>());
					}
				}
			}
		}
	}

	private static boolean hasFindingDescriptor(AnalysisGroupDescriptor analysisGroupDescriptor) {
		List<ConfigurationItemBase> configurationItems = analysisGroupDescriptor.getConfigurationItems();
		for (ConfigurationItemBase configurationItemBase : configurationItems) {
			if (configurationItemBase instanceof FindingDescriptor) {
				return true;
			}
		}
		return false;
	}

	/** Create a {@link FindingsSummaryInfo} from collected findings counts. */
	private FindingsSummaryInfo createFindingsSummary(FindingsCalculationInfo calculationInfo) throws StorageException {
		List<FindingsSummaryCategoryInfo> categoryInfos = new ArrayList<>();
		FindingsSchemaIndex findingsSchemaIndex = calculationInfo.getProjectStorageSystem()
				.openProjectIndex(FindingsSchemaIndex.class, null);
		Map<String, String> typeIdToName = new HashMap<>();
		List<String> typeIds = new ArrayList<>(allTypeIds);
		// The index returns descriptions in the order of the requested ids, which the index-based
		// loop relies on; ids without a description keep the raw type id as their display name.
		List<FindingTypeDescription> findingTypeDescriptions = findingsSchemaIndex.getValues(typeIds);
		for (int i = 0; i < typeIds.size(); i++) {
			String typeName = typeIds.get(i);
			if (findingTypeDescriptions.get(i) != null) {
				typeName = findingTypeDescriptions.get(i).getName();
			}
			typeIdToName.put(typeIds.get(i), typeName);
		}
		addCategoryInfos(categoryInfos, typeIdToName);
		List<FindingsSummaryGuidelineInfo> guidelineInfos = getGuidelineInfos();
		return new FindingsSummaryInfo(categoryInfos, guidelineInfos);
	}

	private List<FindingsSummaryGuidelineInfo> getGuidelineInfos() {
		List<FindingsSummaryGuidelineInfo> guidelineInfos = new ArrayList<>();
		for (String guideline : findingGuidelineCounts.getKeys()) {
			List<FindingsSummaryGuidelineRuleInfo> guidelineRuleInfos = new ArrayList<>();
			// Every guideline key was counted together with a rule counter in
			// computeFindingCounts, so the lookup here always finds an entry.
			for (String guidelineRule : findingGuidelineRuleCounts.get(guideline).getKeys()) {
				guidelineRuleInfos.add(new FindingsSummaryGuidelineRuleInfo(guidelineRule));
			}
			FindingsSummaryGuidelineInfo guidelineInfo = new FindingsSummaryGuidelineInfo(guideline, guidelineRuleInfos);
			guidelineInfos.add(guidelineInfo);
		}
		return guidelineInfos;
	}

	/** Adds a {@link FindingsSummaryCategoryInfo} for each collected summary category. */
	private void addCategoryInfos(List<FindingsSummaryCategoryInfo> categoryInfos,
			Map<String, String> typeIdToName) {
		// Categories, groups and type ids are sorted so that the summary order does not depend on
		// hash map iteration.
		for (String categoryName : CollectionUtils.sort(findingGroupCounts.getFirstKeys())) {
			FindingsSummaryCategoryInfo categoryInfo = new FindingsSummaryCategoryInfo(categoryName);
			for (String group : CollectionUtils.sort(findingGroupCounts.getSecondKeys(categoryName))) {
				CounterSet<ETrafficLightColor> detailedCounter = findingGroupCounts.getValue(categoryName, group);
				// The group total counts all assessments; red is reported separately, so for 3 red
				// and 2 yellow findings the total is 5 and red is 3.
				FindingsSummaryGroupInfo groupInfo = new FindingsSummaryGroupInfo(group, detailedCounter.getTotal(),
						detailedCounter.getValue(ETrafficLightColor.RED));
				for (String typeId : CollectionUtils.sort(findingTypeIdCounts.getSecondKeys(group))) {
					CounterSet<ETrafficLightColor> detailedTypesCounter = findingTypeIdCounts.getValue(group, typeId);
					FindingsSummaryTypeIdInfo typeIdInfo = new FindingsSummaryTypeIdInfo(typeIdToName.get(typeId),
							typeId, detailedTypesCounter.getTotal(),
							detailedTypesCounter.getValue(ETrafficLightColor.RED));
					groupInfo.addTypeIdInfo(typeIdInfo);
				}
				categoryInfo.addGroupInfo(groupInfo);
			}
			categoryInfos.add(categoryInfo);
		}
	}

}
