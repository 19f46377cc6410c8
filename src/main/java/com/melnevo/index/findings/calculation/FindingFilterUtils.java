/*
 * Static filters that each take a list of tracked findings and keep those passing one criterion
 * from the filter settings: category, group or type names; assessment colors; Ant-style path
 * patterns; a regex over the finding's texts; guideline rules; blacklist rationale; task
 * membership; or a qualified-name location. Each filter is independent, so callers chain them by
 * passing one result into the next. Some filters return the input list itself when their setting
 * is absent, while others always build a new list, so callers should not assume they get a fresh
 * copy.
 */
package com.melnevo.index.findings.calculation;

import com.melnevo.index.task.TaskIndex;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.solmerio.engine.commons.findings.location.ElementLocation;
import org.solmerio.engine.commons.findings.location.QualifiedNameLocation;
import org.solmerio.engine.index.findings.FindingTypeDescription;
import org.solmerio.engine.index.shared.TrackedFinding;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.shared.data.FindingBlacklistInfo;
import org.solmerio.engine.service.shared.data.Task;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.assessment.ETrafficLightColor;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.collections.SetMap;
import org.solmerio.lib.commons.filesystem.AntPatternUtils;
import org.solmerio.lib.commons.string.StringUtils;

/** Methods for filtering findings by some filter settings */
public class FindingFilterUtils {

	/** Marker for inline code in markdown, removed from messages before matching. */
	private static final String INLINE_CODE_MARKDOWN_MARKER = "`";

	/** Filters the list of {@link TrackedFinding}s by given category, group, or type filters */
	public static List<TrackedFinding> filterByCategoriesGroupsTypes(Collection<TrackedFinding> findings,
			BasicFindingsFilterSettings filterSettings) {
		// A finding matches when any filter string equals its category name, qualified group name
		// or type ID. The inversion flag decides whether matched findings are dropped or are the
		// only ones kept.
		List<String> filters = filterSettings.getCategoryGroupTypeFilters();
		boolean invertFilters = filterSettings.isInvertCategoryGroupTypeFilters();

		// With no filters, nothing can match: the plain mode keeps everything and the inverted
		// mode keeps nothing.
		if (filters == null || filters.isEmpty()) {
			if (invertFilters) {
				return new ArrayList<>();
			}

			return new ArrayList<>(findings);
		}

		ArrayList<TrackedFinding> result = new ArrayList<>();

		for (TrackedFinding finding : findings) {
			boolean excluded = false;

			for (String filter : filters) {
				if (isFilteredOut(filter, finding)) {
					excluded = true;
					break;
				}
			}

			// Keeps a finding when its match state equals the inversion flag. Example: with
			// filters ["X"], a finding of category X and invert false, excluded is true, so the
			// finding is dropped; with invert true it is kept.
			if (excluded == invertFilters) { /* XNOR operator for boolean operands */
				result.add(finding);
			}
		}

		return result;
	}

	/**
	 * Filters the list of {@link TrackedFinding}s by taking only findings whose
	 * assessment is not among the filtered assessments.
	 */
	public static List<TrackedFinding> filterByAssessment(Collection<TrackedFinding> findings,
			BasicFindingsFilterSettings filterSettings) {
		return filterByAssessment(findings, filterSettings.getAssessmentFilters());
	}

	/**
	 * Filters a list of {@link TrackedFinding} based on included/excluded path patterns.
	 */
	public static List<TrackedFinding> filterByIncludedAndExcludedPaths(Collection<TrackedFinding> findings,
			BasicFindingsFilterSettings filterSettings) {
		List<TrackedFinding> filteredResult = new ArrayList<>();

		// Ant-style patterns are converted to regexes once per call rather than once per finding.
		// A null list counts as empty.
		List<Pattern> includedPatterns = CollectionUtils.emptyIfNull(filterSettings.getIncludedPaths()).stream()
				.map(path -> AntPatternUtils.convertPattern(path, false)).collect(Collectors.toList());
		List<Pattern> excludedPatterns = CollectionUtils.emptyIfNull(filterSettings.getExcludedPaths()).stream()
				.map(path -> AntPatternUtils.convertPattern(path, false)).collect(Collectors.toList());

		for (TrackedFinding finding : findings) {
			// Skips a finding when include patterns exist and none fully matches its uniform path,
			// or when any exclude pattern matches. Exclusion therefore wins over inclusion, and an
			// empty include list admits every path.
			if (!includedPatterns.isEmpty() && includedPatterns.stream()
					.noneMatch(p -> p.matcher(finding.getLocation().getUniformPath()).matches())
					|| excludedPatterns.stream()
							.anyMatch(p -> p.matcher(finding.getLocation().getUniformPath()).matches())) {
				continue;
			}
			filteredResult.add(finding);
		}

		return filteredResult;
	}

	/**
	 * Filters a list of {@link TrackedFinding}s by a {@link Pattern}.
	 *
	 * The message, location, category, group, type name, tool name and properties
	 * of the findings are checked for the pattern.
	 */
	public static List<TrackedFinding> filterByRegex(List<TrackedFinding> findings,
			BasicFindingsFilterSettings filterSettings,
			Map<String, FindingTypeDescription> findingTypeDescriptionByTypeId) {
		// Delegates with the settings' regex and exclude flag. A null regex leaves the list
		// untouched.
		return filterByRegex(findings, filterSettings.getRegexFilter(), filterSettings.isExcludeRegexFilter(),
				findingTypeDescriptionByTypeId);
	}

	/**
	 * Filters a list of {@link TrackedFinding}s by the guideline and rule given
	 * by filter settings.
	 */
	public static List<TrackedFinding> filterByGuideline(List<TrackedFinding> findings,
			BasicFindingsFilterSettings filterSettings) {
		String guidelineFilter = filterSettings.getGuidelineFilter();

		// A null or empty guideline filter returns the input list itself, not a copy.
		if (StringUtils.isEmpty(guidelineFilter)) {
			return findings;
		}

		return CollectionUtils.filter(findings, finding -> {
			SetMap<String, String> guidelineMapping = finding.getGuidelineMapping();
			// Kept only when the finding maps the selected guideline and at least one of its
			// mapped rules is in the rules filter. An empty rules filter gives an empty
			// intersection, so no finding passes.
			return guidelineMapping.containsCollection(guidelineFilter)
					&& !CollectionUtils.intersectionSet(filterSettings.getGuidelineRulesFilter(),
							guidelineMapping.getCollection(guidelineFilter)).isEmpty();
		});
	}

	/**
	 * Uses exact, case-sensitive equality against the three names, so a filter never acts as a
	 * prefix or a pattern.
	 */
	private static boolean isFilteredOut(String filter, TrackedFinding finding) {
		return finding.getCategoryName().equals(filter) || finding.getQualifiedGroupName().equals(filter)
				|| finding.getTypeId().equals(filter);
	}

	private static List<TrackedFinding> filterByAssessment(Collection<TrackedFinding> findings,
			List<ETrafficLightColor> filteredAssessments) {
		// Null or empty assessment filters keep every finding, in a new list.
		if (filteredAssessments == null || filteredAssessments.size() == 0) {
			return new ArrayList<>(findings);
		}

		ArrayList<TrackedFinding> filteredFindings = new ArrayList<>();
		for (TrackedFinding finding : findings) {
			// The listed colors are the ones removed, not the ones kept.
			if (!filteredAssessments.contains(finding.getAssessment())) {
				filteredFindings.add(finding);
			}
		}

		return filteredFindings;
	}

	private static List<TrackedFinding> filterByRegex(List<TrackedFinding> findings, Pattern regex,
			boolean excludeMatches, Map<String, FindingTypeDescription> findingTypeDescriptionByTypeId) {
		if (regex == null) {
			return findings;
		}
		return CollectionUtils.filter(findings, finding -> {
			// Every finding's type ID must have a description in the map, because the type and
			// tool names are among the searched texts. The assertion fails otherwise.
			FindingTypeDescription findingTypeDescription = findingTypeDescriptionByTypeId.get(finding.getTypeId());
			CCSMAssert.isNotNull(findingTypeDescription, "No finding type description for " + finding.getTypeId());
			// Keeps matching findings when excludeMatches is false and non-matching ones when it
			// is true.
			return excludeMatches != isIncluded(finding, regex, findingTypeDescription);
		});
	}

	private static boolean isIncluded(TrackedFinding finding, Pattern pattern,
			FindingTypeDescription findingTypeDescription) {
		List<String> textsToMatch = getTextsToMatchRegex(finding, findingTypeDescription);
		for (String textToMatch : textsToMatch) {
			// find() succeeds on a match anywhere in the text, so the regex need not span the
			// whole string. The first matching text ends the search.
			if (pattern.matcher(textToMatch).find()) {
				return true;
			}
		}
		return false;
	}

	private static List<String> getTextsToMatchRegex(TrackedFinding finding,
			FindingTypeDescription findingTypeDescription) {
		List<String> textsToMatch = new ArrayList<>();
		String messageInMarkdown = finding.getMessage();
		// Backticks are stripped so that a regex written against the rendered message also matches
		// inline code; for example, `foo` becomes foo.
		textsToMatch.add(messageInMarkdown.replace(INLINE_CODE_MARKDOWN_MARKER, ""));
		textsToMatch.add(finding.getLocationString());
		textsToMatch.add(finding.getCategoryName());
		textsToMatch.add(finding.getGroupName());
		textsToMatch.add(findingTypeDescription.getName());
		textsToMatch.add(findingTypeDescription.getTool().getName());
		// Every property key is searched, but a value is searched only when it is a String; values
		// of other types are ignored.
		for (Map.Entry<String, Object> entry : finding.getProperties().entrySet()) {
			textsToMatch.add(entry.getKey());
			Object value = entry.getValue();
			if (value instanceof String) {
				textsToMatch.add((String) value);
			}
		}
		return textsToMatch;
	}

	/** Filters findings by the rationale of the corresponding blacklist entry. */
	public static List<TrackedFinding> filterByBlacklistRationale(List<TrackedFinding> findings, Pattern rationale,
			PairList<String, FindingBlacklistInfo> blacklist) {
		if (rationale == null) {
			return findings;
		}
		// The pair list is converted to a map once, so each finding looks up its blacklist entry
		// by ID. The rationale then needs only a partial match through find().
		Map<String, FindingBlacklistInfo> blacklistInfoByFindingId = blacklist.toMap();
		return CollectionUtils.filter(findings,
				finding -> rationale.matcher(blacklistInfoByFindingId.get(finding.getId()).getRationale()).find());
	}

	/**
	 * When the setting is enabled, drops every finding whose ID appears in any task of the index.
	 * All tasks are loaded for each call, and storage failures propagate as StorageException.
	 */
	public static List<TrackedFinding> filterTaskRelatedFindings(List<TrackedFinding> findings, TaskIndex taskIndex,
			BasicFindingsFilterSettings filterSettings) throws StorageException {

		if (!filterSettings.isFilterFindingsAddedToTasks()) {
			return findings;
		}

		// A set of IDs gives fast lookups in the loop below, and IDs shared by several tasks
		// collapse into one entry.
		Set<String> relatedFindings = new HashSet<>();

		for (Task task : taskIndex.getValues(taskIndex.getAllKeys())) {
			relatedFindings.addAll(task.getFindingIds());
		}

		ArrayList<TrackedFinding> filteredFindings = new ArrayList<>();

		for (TrackedFinding finding : findings) {
			if (!relatedFindings.contains(finding.getId())) {
				filteredFindings.add(finding);
			}
		}

		return filteredFindings;
	}

	/**
	 * Helper method that filters findings based on their qualified name. Returns the findings whose location
	 * matches the given qualified name exactly or lies in a direct sub block of it. Findings with a secondary
	 * location matching in the same way are returned as well.
	 */
	public static List<TrackedFinding> filterFindingsByQualifiedName(List<TrackedFinding> findings,
			FindingsFilterSettings findingsFilterSettings) {
		// If the settings hold no qualified name, the input list itself is returned.
		if (StringUtils.isEmpty(findingsFilterSettings.getQualifiedName())) {
			return findings;
		}

		List<TrackedFinding> selectedFindings = new ArrayList<>();
		for (TrackedFinding finding : findings) {
			if (isFindingRelevant(findingsFilterSettings.getQualifiedName(), finding)) {
				selectedFindings.add(finding);
			}
		}
		return selectedFindings;
	}

	/**
	 * Only findings whose primary location is a qualified-name location can match. Their secondary
	 * locations are checked only then, and secondary locations of other kinds are skipped.
	 */
	private static boolean isFindingRelevant(String qualifiedName, TrackedFinding finding) {
		if (finding.getLocation() instanceof QualifiedNameLocation) {
			String findingLocationQualifiedName = ((QualifiedNameLocation) finding.getLocation()).getQualifiedName();

			if (affectsDirectSubBlock(qualifiedName, findingLocationQualifiedName)
					|| qualifiedName.equals(findingLocationQualifiedName)) {
				return true;
			}

			for (ElementLocation secondaryLocation : finding.getSecondaryLocations()) {
				if (!(secondaryLocation instanceof QualifiedNameLocation)) {
					continue;
				}

				String secondaryFindingLocationQualifiedName = ((QualifiedNameLocation) secondaryLocation)
						.getQualifiedName();
				if (affectsDirectSubBlock(qualifiedName, secondaryFindingLocationQualifiedName)
						|| qualifiedName.equals(secondaryFindingLocationQualifiedName)) {
					return true;
				}
			}
		}

		return false;
	}

	/**
	 * Tells whether findingLocation lies exactly one slash-separated level below qualifiedName.
	 * Example: with qualifiedName "a/B", the location "a/B/m" leaves "/m", which has one slash, so
	 * the result is true; "a/B/m/x" leaves two slashes and yields false.
	 */
	private static boolean affectsDirectSubBlock(String qualifiedName, String findingLocation) {
		if (findingLocation.startsWith(qualifiedName)) {
			findingLocation = findingLocation.replace(qualifiedName, "");
			int numberOfSubBlocks = StringUtils.countCharacter(findingLocation, '/');
			return numberOfSubBlocks == 1;
		}
		return false;
	}
}
