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
import org.solmerio.lib.commons.collections.SetMap;

/**
 * Responsible for linking the new regions of the {@link MethodRegionMatching} to
 * its old regions based on their names and/or content.
 */
class RegionMatcher {
	private final MethodRegionMatching methodMatching;

	public RegionMatcher(MethodRegionMatching methodMatching) {
		super();
		this.methodMatching = methodMatching;
	}

	/**
	 * Performs the matching of the old and new regions: After this method, the
	 * new regions are linked to the old regions.
	 */
	public void performMatching(TemporaryCodeChangeSynchronizerDataIndex temporaryDataIndex,
			MatchRegionCloneIndex matchRegionCloneIndex, String currentBranch, String parentBranch)
			throws StorageException {
		// Order matters: every step skips regions already matched, so earlier, stricter steps take
		// precedence over looser ones.
		matchRegionsByQualifiedName();
		matchRegionsByContentHash();
		matchRegionsBySimilarity(temporaryDataIndex, matchRegionCloneIndex, currentBranch, parentBranch);

		// The likelihood that a matched old method is also "correct" is higher when it was
		// already returned by the similarity check. Thus, we check by the simple
		// qualified name at the end, hoping, that all other matches have already been
		// found. Otherwise,
		// there might be the case, that we match an old method "too early", and the
		// second is left for the move and copy detection which might again be wrong and
		// prevent us from detecting the correct "second".
		matchRegionsByQualifiedSimpleName();
	}

	/**
	 * Matches regions with the same qualified name (includes the uniform path!)
	 * ({@link MatchRegion#getQualifiedId()}).
	 */
	private void matchRegionsByQualifiedName() {
		// Only unmatched new regions go in. A later region with the same key replaces an earlier
		// one, so duplicate ids leave only the last as a candidate.
		Map<String, MatchRegion> newRegionsByQualifiedId = new HashMap<>();
		Map<String, MatchRegion> newRegionsByQualifiedOriginId = new HashMap<>();

		for (MatchRegion newRegion : methodMatching.newRegions) {
			if (newRegion.isMatched()) {
				// already matched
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
	 * Null old entries are skipped here, but the content-hash and similarity steps do not check
	 * for null.
	 */
	private static void matchOldRegion(MatchRegion oldRegion, Map<String, MatchRegion> newRegionsByQualifiedId,
			Map<String, MatchRegion> newRegionsByQualifiedOriginId) {
		if ((oldRegion == null) || oldRegion.isMatched()) {
			// already matched
			return;
		}

		if (matchRegion(newRegionsByQualifiedId, oldRegion, MatchRegion::getQualifiedId)) {
			return;
		}

		// If no match, then see whether the old region matches any new OriginId
		matchRegion(newRegionsByQualifiedOriginId, oldRegion, MatchRegion::getQualifiedId);
	}

	private static boolean matchRegion(Map<String, MatchRegion> newRegionsByProperty, MatchRegion region,
			Function<MatchRegion, String> propertyFunction) {
		MatchRegion potentialMatch = newRegionsByProperty.get(propertyFunction.apply(region));
		if (shouldMatch(region, potentialMatch)) {
			region.match(potentialMatch);
			return true;
		}
		return false;
	}

	/**
	 * Matches regions with the same qualified simple name
	 * ({@link MatchRegion#getQualifiedSimpleName()}). This takes additionally the
	 * simple class name into account like {@code Foo.execute()} and
	 * {@code Bar.execute()}, which results in the "moved method detection" if those
	 * are in different file paths.
	 */
	private void matchRegionsByQualifiedSimpleName() {
		SetMap<String, MatchRegion> newRegionsByName = new SetMap<>();

		for (MatchRegion newRegion : methodMatching.newRegions) {
			if (newRegion.isMatched()) {
				// matched previously
				continue;
			}
			newRegionsByName.add(newRegion.getQualifiedSimpleName(), newRegion);
		}

		for (MatchRegion oldRegion : methodMatching.oldRegions) {
			if ((oldRegion == null) || oldRegion.isMatched()) {
				// matched previously
				continue;
			}

			matchRegionByQualifiedSimpleName(newRegionsByName, oldRegion);
		}
	}

	private static void matchRegionByQualifiedSimpleName(SetMap<String, MatchRegion> newRegionsByQualifiedSimpleName,
			MatchRegion region) {
		// The set is built before any match in this pass, so a region matched during the loop
		// stays a candidate until shouldMatch rejects it.
		Set<MatchRegion> potentialMatches = newRegionsByQualifiedSimpleName
				.getCollectionOrEmpty(region.getQualifiedSimpleName());

		// Zero or several candidates leave the old region unmatched, so it stays free for nothing
		// else later.
		if (potentialMatches.size() != 1) {
			// we only want to match unique results
			return;
		}

		MatchRegion potentialMatch = Iterables.getOnlyElement(potentialMatches);

		if (shouldMatch(region, potentialMatch)) {
			region.match(potentialMatch);
		}
	}

	/**
	 * Matches regions with the same content hash ({@link MatchRegion#getContentHash()}).
	 */
	private void matchRegionsByContentHash() {
		Map<String, MatchRegion> newRegions = new HashMap<>();
		for (MatchRegion newRegion : methodMatching.newRegions) {
			if (newRegion.isMatched()) {
				// matched by name previously
				continue;
			}
			// Only one new region per hash survives; among identical copies, the last one listed
			// is the only candidate.
			newRegions.put(newRegion.getContentHash(), newRegion);
		}

		for (MatchRegion oldRegion : methodMatching.oldRegions) {
			if (oldRegion.isMatched()) {
				continue;
			}

			MatchRegion potentialMatch = newRegions.get(oldRegion.getContentHash());

			if (shouldMatch(oldRegion, potentialMatch)) {
				oldRegion.match(potentialMatch);
			}
		}
	}

	/**
	 * Matches unmatched new regions to unmatched old regions that are similar to them
	 * according to the code clone detection implemented in {@link MatchRegionCloneIndex}.
	 */
	private void matchRegionsBySimilarity(TemporaryCodeChangeSynchronizerDataIndex temporaryDataIndex,
			MatchRegionCloneIndex matchRegionCloneIndex, String currentBranch, String parentBranch)
			throws StorageException {

		// If every new region is already matched, the clone index is never touched.
		if (methodMatching.newRegions.stream().allMatch(MatchRegion::isMatched)) {
			return;
		}

		// Regions without content are left out, because the clone index compares by content.
		List<MatchRegion> unmatchedOldRegions = methodMatching.oldRegions.stream()
				.filter(oldRegion -> !oldRegion.isMatched() && oldRegion.hasContent()).collect(Collectors.toList());

		if (unmatchedOldRegions.isEmpty()) {
			return;
		}

		Map<String, MatchRegion> oldRegionsByQualifiedId = new HashMap<>();
		for (MatchRegion oldRegion : unmatchedOldRegions) {
			oldRegionsByQualifiedId.put(oldRegion.getQualifiedId(), oldRegion);
		}
		// The old regions are inserted before the new regions are queried; the removal at the end
		// deletes only those that got matched, so unmatched ones stay in the index.
		matchRegionCloneIndex.insertRegions(currentBranch, parentBranch, unmatchedOldRegions);

		// New regions must have their content before the clone lookup. Passing true loads them as
		// new; their old matches, if any, load as old.
		ensureRegionsHaveContent(temporaryDataIndex, currentBranch, parentBranch,
				CollectionUtils.filter(methodMatching.newRegions, region -> !region.isMatched()), true);
		for (MatchRegion newRegion : methodMatching.newRegions) {
			if (newRegion.isMatched()) {
				continue;
			}
			String oldRegionName = matchRegionCloneIndex.getBestMatchingRegionName(currentBranch, parentBranch,
					newRegion);
			if (oldRegionName == null) {
				continue;
			}

			// A name returned by the index that is not among this call's unmatched old regions
			// gives null, and shouldMatch then rejects it.
			MatchRegion potentialMatch = oldRegionsByQualifiedId.get(oldRegionName);
			if (shouldMatch(newRegion, potentialMatch)) {
				newRegion.match(potentialMatch);
			}
		}

		deleteMatchedRegionsFromIndex(matchRegionCloneIndex, currentBranch, parentBranch, unmatchedOldRegions);
	}

	/**
	 * Removes the given regions that were matched from the {@link MatchRegionCloneIndex}.
	 */
	private void deleteMatchedRegionsFromIndex(MatchRegionCloneIndex matchRegionCloneIndex, String currentBranch,
			String parentBranch, List<MatchRegion> regions) throws StorageException {
		for (MatchRegion region : regions) {
			if (region.isMatched()) {
				matchRegionCloneIndex.removeRegion(currentBranch, parentBranch, region);
			}
		}
	}

	/**
	 * Ensures that the given regions and their matched regions have their content set
	 * by loading it from the index when necessary.
	 */
	static void ensureRegionsHaveContent(TemporaryCodeChangeSynchronizerDataIndex temporaryDataIndex,
			String currentBranch, String parentBranch, List<MatchRegion> regions, boolean isNew)
			throws StorageException {

		List<MatchRegion> incompleteNewRegions = new ArrayList<>();
		List<MatchRegion> incompleteOldRegions = new ArrayList<>();

		// Old matches are queued only for new regions that lack content themselves; a new region
		// with content whose match lacks content is skipped.
		for (MatchRegion region : regions) {
			if (region.hasContent()) {
				continue;
			}

			incompleteNewRegions.add(region);
			if (region.isMatched() && !region.getMatch().hasContent()) {
				incompleteOldRegions.add(region.getMatch());
			}
		}

		loadRegionContent(temporaryDataIndex, currentBranch, parentBranch, incompleteNewRegions, isNew);
		loadRegionContent(temporaryDataIndex, currentBranch, parentBranch, incompleteOldRegions, !isNew);
	}

	private static void loadRegionContent(TemporaryCodeChangeSynchronizerDataIndex temporaryDataIndex,
			String currentBranch, String parentBranch, List<MatchRegion> incompleteRegions, boolean isNew)
			throws StorageException {
		if (incompleteRegions.isEmpty()) {
			return;
		}
		// Contents are assigned by position, so the index has to return one entry per region in
		// request order.
		List<MatchRegionContent> contents = temporaryDataIndex.getContentForRegions(currentBranch, parentBranch,
				incompleteRegions, isNew);
		for (int i = 0; i < incompleteRegions.size(); i++) {
			incompleteRegions.get(i).setContent(contents.get(i));
		}
	}

	/**
	 * Matching needs the candidate to exist and be free, the same language, and both or neither
	 * being method regions, so method and non-method regions never pair.
	 */
	private static boolean shouldMatch(MatchRegion region, MatchRegion potentialMatch) {
		return (potentialMatch != null) && !potentialMatch.isMatched()
				&& (region.getLanguage() == potentialMatch.getLanguage()) && ((region instanceof MethodMatchRegion)
						== (potentialMatch instanceof MethodMatchRegion));
	}
}
