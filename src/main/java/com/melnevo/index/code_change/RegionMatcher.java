package com.melnevo.index.code_change;

import com.google.common.collect.Iterables;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.collections.SetMap;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Matches regions of method changes for similarities to create the full line change history of each region. This is
 * done by comparing regions on the current and the parent branch for similarities and persisting the regions from the
 * parent branch with their history
 */
class RegionMatcher {

	/** Method region candidates for the matching process. */
	private final MethodRegionMatching methodMatching;

	/** Loads regions' content. */
	@FunctionalInterface
	public interface RegionContentLoader {

		/**
		 * Loads the region contents for the passed {@link MatchRegion}s which reference regions on the passed branches.
		 */
		List<MatchRegionContent> getContentForRegions(String currentBranch, String parentBranch,
				List<MatchRegion> regions, Boolean isCurrent);
	}

	public RegionMatcher(MethodRegionMatching methodMatching) {
		this.methodMatching = methodMatching;
	}

	/**
	 * Performs the matching of the methods of the current branch to the methods of the parent branch, determining the
	 * matching by looking for exact matches, refactorings, changes, or rewrites during the commit.
	 */
	public void performMatching(MatchRegionCloneStore matchRegionCloneStore, String currentBranch,
			String parentBranch, RegionContentLoader regionContentLoader) throws StorageException {
		// The order of the following matching steps is significant.
		matchRegionsByQualifiedName();
		// Runs after name matching so a region kept under its name is not taken by another region
		// that merely has the same content hash; every step skips regions that are already
		// matched.
		matchRegionsByContentHash();
		// The similarity step loads content and touches the clone store, so it runs only on what
		// the cheaper name and hash steps left unmatched.
		matchRegionsBySimilarity(matchRegionCloneStore, currentBranch, parentBranch, regionContentLoader);
		// Simple-name matching is the loosest rule, so it comes last and only sees regions no
		// stricter step could pair.
		matchRegionsByQualifiedSimpleName();
	}

	/** Matches regions for which both the ids and the (code) language are the same. */
	private void matchRegionsByQualifiedName() {
		// Unmatched new regions only; on a duplicate key the later region in the list replaces the
		// earlier one.
		Map<String, MatchRegion> newRegionsByQualifiedId = new HashMap<>();
		Map<String, MatchRegion> newRegionsByQualifiedOriginId = new HashMap<>();
		for (MatchRegion newRegion : methodMatching.newRegions) {
			if (newRegion.isMatched()) {
				continue;
			}
			newRegionsByQualifiedId.put(newRegion.getQualifiedId(), newRegion);
			if (newRegion.hasOriginInformation()) {
				newRegionsByQualifiedOriginId.put(newRegion.getOriginQualifiedId(), newRegion);
			}
		}

		for (MatchRegion oldRegion : methodMatching.oldRegions) {
			matchOldRegion(oldRegion, newRegionsByQualifiedId, newRegionsByQualifiedOriginId);
		}
	}

	/**
	 * Matches the passed {@linkplain MatchRegion} by id against the passed mappings of the new regions and their
	 * origin's name. If a different name should be considered for the matching this must be adapted.
	 */
	private static void matchOldRegion(MatchRegion oldRegion, Map<String, MatchRegion> newRegionsByQualifiedId,
			Map<String, MatchRegion> newRegionsByQualifiedOriginId) {
		if (oldRegion == null || oldRegion.isMatched()) {
			return;
		}
		if (matchRegion(newRegionsByQualifiedId, oldRegion, MatchRegion::getQualifiedId)) {
			return;
		}
		// The old region's current qualified id is looked up among the origin ids of the new
		// regions, which pairs a region with a new region that records it as its origin.
		matchRegion(newRegionsByQualifiedOriginId, oldRegion, MatchRegion::getQualifiedId);
	}

	/**
	 * Tries to find a match for the given {@link MatchRegion} {@code region} in the passed collection
	 * {@code newRegionsByProperty} via the return value of the given {@link Function} {@code propertyFunction}.
	 */
	private static boolean matchRegion(Map<String, MatchRegion> newRegionsByProperty, MatchRegion region,
			Function<MatchRegion, String> propertyFunction) {
		// A missing key gives null, which shouldMatch rejects.
		MatchRegion potentialMatch = newRegionsByProperty.get(propertyFunction.apply(region));
		if (shouldMatch(region, potentialMatch)) {
			region.match(potentialMatch);
			return true;
		}
		return false;
	}

	/** Matches regions whose full names differ, but whose simple names do not. */
	private void matchRegionsByQualifiedSimpleName() {
		SetMap<String, MatchRegion> newRegionsByName = new SetMap<>();
		for (MatchRegion newRegion : methodMatching.newRegions) {
			if (newRegion.isMatched()) {
				continue;
			}
			newRegionsByName.add(newRegion.getQualifiedSimpleName(), newRegion);
		}

		for (MatchRegion oldRegion : methodMatching.oldRegions) {
			if (oldRegion == null || oldRegion.isMatched()) {
				continue;
			}
			matchRegionByQualifiedSimpleName(newRegionsByName, oldRegion);
		}
	}

	/**
	 * The actual matching is the same as in
	 * {@link #matchRegion(Map, MatchRegion, Function)}, except we ensure that there is exactly one
	 * region with the same simple id.
	 */
	private static void matchRegionByQualifiedSimpleName(SetMap<String, MatchRegion> newRegionsByQualifiedSimpleName,
			MatchRegion region) {
		Set<MatchRegion> potentialMatches = newRegionsByQualifiedSimpleName
				.getCollectionOrEmpty(region.getQualifiedSimpleName());
		// Zero candidates means no match, and two or more are ambiguous, so only a unique simple
		// name is matched.
		if (potentialMatches.size() != 1) {
			return;
		}
		MatchRegion potentialMatch = Iterables.getOnlyElement(potentialMatches);
		if (shouldMatch(region, potentialMatch)) {
			region.match(potentialMatch);
		}
	}

	/**
	 * Matches regions for which the contents are unchanged, irrespective of their names. If several new regions
	 * have the same content, the one with the most similar id is chosen.
	 */
	private void matchRegionsByContentHash() {
		ListMap<String, MatchRegion> newRegionsByContentHash = new ListMap<>();
		for (MatchRegion newRegion : methodMatching.newRegions) {
			if (newRegion.isMatched()) {
				continue;
			}
			newRegionsByContentHash.add(newRegion.getContentHash(), newRegion);
		}

		for (MatchRegion oldRegion : methodMatching.oldRegions) {
			// Unlike the other steps this loop does not skip null entries in the old regions.
			if (oldRegion.isMatched()) {
				continue;
			}
			List<MatchRegion> potentialMatches = newRegionsByContentHash.getCollection(oldRegion.getContentHash());
			if (potentialMatches == null) {
				continue;
			}

			MatchRegion potentialMatch;
			// With several equal-content candidates, e.g. ids "foo" and "fooBar" for old id "foo",
			// the distances are 0 and 3, so "foo" is chosen.
			if (potentialMatches.size() == 1) {
				potentialMatch = potentialMatches.iterator().next();
			} else {
				potentialMatch = determineBestMatchByIdEditDistance(oldRegion, potentialMatches);
			}
			// A candidate picked here may already have been matched earlier in this loop;
			// shouldMatch rejects it then.
			if (shouldMatch(oldRegion, potentialMatch)) {
				oldRegion.match(potentialMatch);
			}
		}
	}

	/**
	 * Determines the best matching candidate from the list of potential matches based on the edit distance between
	 * their {@link MatchRegion#getId()}s.
	 */
	private static MatchRegion determineBestMatchByIdEditDistance(MatchRegion oldRegion,
			List<MatchRegion> potentialMatches) {
		MatchRegion potentialMatch = null;
		int bestDistance = Integer.MAX_VALUE;
		for (MatchRegion newRegion : potentialMatches) {
			int editDistance = StringUtils.editDistance(oldRegion.getId(), newRegion.getId());
			// Strict comparison keeps the first candidate on a tie.
			if (editDistance < bestDistance) {
				potentialMatch = newRegion;
				bestDistance = editDistance;
			}
		}
		return potentialMatch;
	}

	private void matchRegionsBySimilarity(MatchRegionCloneStore matchRegionCloneStore, String currentBranch,
			String parentBranch, RegionContentLoader regionContentLoader) {
		// Skips the clone store work when every new region is already matched.
		if (methodMatching.newRegions.stream().allMatch(MatchRegion::isMatched)) {
			return;
		}

		List<MatchRegion> unmatchedOldRegions = methodMatching.oldRegions.stream()
				.filter(r -> !r.isMatched() && r.hasContent()).collect(Collectors.toList());
		if (unmatchedOldRegions.isEmpty()) {
			return;
		}
		Map<String, MatchRegion> oldRegionsByQualifiedId = new HashMap<>();
		for (MatchRegion region : unmatchedOldRegions) {
			// Lets a region name returned by the clone store be resolved back to the old region
			// object.
			oldRegionsByQualifiedId.put(region.getQualifiedId(), region);
		}

		// Old regions must be in the store before new regions are compared against them, and are
		// removed again afterwards.
		matchRegionCloneStore.insertRegions(currentBranch, parentBranch, unmatchedOldRegions);
		ensureRegionsHaveContent(currentBranch, parentBranch,
				CollectionUtils.filter(methodMatching.newRegions, r -> !r.isMatched()), true, regionContentLoader);
		processNewRegions(matchRegionCloneStore, currentBranch, parentBranch, oldRegionsByQualifiedId);
		// Only matched old regions are removed; unmatched ones stay in the store.
		deleteMatchedRegions(matchRegionCloneStore, currentBranch, parentBranch, unmatchedOldRegions);
	}

	private void processNewRegions(MatchRegionCloneStore matchRegionCloneStore, String currentBranch,
			String parentBranch, Map<String, MatchRegion> oldRegionsByQualifiedId) {
		for (MatchRegion newRegion : methodMatching.newRegions) {
			if (newRegion.isMatched()) {
				continue;
			}
			String oldRegionName = matchRegionCloneStore.getBestMatchingRegionName(currentBranch, parentBranch,
					newRegion, oldRegionsByQualifiedId);
			if (oldRegionName == null) {
				// No reasonable match found.
				continue;
			}
			// The returned name may not be among the map keys; the lookup then gives null and
			// shouldMatch rejects it.
			MatchRegion potentialMatch = oldRegionsByQualifiedId.get(oldRegionName);

			if (shouldMatch(newRegion, potentialMatch)) {
				newRegion.match(potentialMatch);
			}
		}
	}

	private static void deleteMatchedRegions(MatchRegionCloneStore matchRegionCloneStore, String currentBranch,
			String parentBranch, List<MatchRegion> regions) {
		for (MatchRegion region : regions) {
			if (region.isMatched()) {
				matchRegionCloneStore.removeRegion(currentBranch, parentBranch, region);
			}
		}
	}

	/** Ensures that the content of the passed regions is loaded, resolving their matches if necessary. */
	static void ensureRegionsHaveContent(String currentBranch, String parentBranch, List<MatchRegion> regions,
			boolean isNew, RegionContentLoader regionContentLoader) {
		List<MatchRegion> newRegionsToLoadContentFor = new ArrayList<>();
		List<MatchRegion> oldRegionsToLoadContentFor = new ArrayList<>();
		for (MatchRegion region : regions) {
			if (region.hasContent()) {
				continue;
			}
			newRegionsToLoadContentFor.add(region);
			// Also load the content of the match if it is missing.
			if (region.isMatched() && !region.getMatch().hasContent()) {
				oldRegionsToLoadContentFor.add(region.getMatch());
			}
		}

		loadRegionContent(currentBranch, parentBranch, newRegionsToLoadContentFor, isNew, regionContentLoader);
		// Matches sit on the opposite side from the regions passed in, so the flag is inverted.
		loadRegionContent(currentBranch, parentBranch, oldRegionsToLoadContentFor, !isNew, regionContentLoader);
	}

	private static void loadRegionContent(String currentBranch, String parentBranch,
			List<MatchRegion> regionsToLoadContentFor, boolean isNew, RegionContentLoader regionContentLoader) {
		if (regionsToLoadContentFor.isEmpty()) {
			return;
		}
		List<MatchRegionContent> contents = regionContentLoader
				.getContentForRegions(currentBranch, parentBranch, regionsToLoadContentFor, isNew);
		// Relies on the loader returning contents in the same order as the requested regions and
		// at least as many.
		for (int i = 0; i < regionsToLoadContentFor.size(); i++) {
			regionsToLoadContentFor.get(i).setContent(contents.get(i));
		}
	}

	/** Determines whether to match the two given regions. */
	private static boolean shouldMatch(MatchRegion region, MatchRegion potentialMatch) {
		// Besides being unmatched, both regions must have the same language, and either both or
		// neither must be method regions.
		return potentialMatch != null && !potentialMatch.isMatched() && region.getLanguage() == potentialMatch
				.getLanguage() && region instanceof MethodMatchRegion == potentialMatch instanceof MethodMatchRegion;
	}
}
