package com.melnevo.index.code_change;

import java.util.HashMap;
import java.util.Map;

import org.solmerio.lib.commons.collections.CounterSet;
import org.solmerio.lib.commons.digest.MD5Digest;

/**
 * Keeps (in memory) the statement hashes of unmatched old regions per pair of branches and finds, for a new region, the
 * old region whose statements are most similar: the one whose statement frequencies differ least, if the difference
 * is below half the number of distinct statements of the new region (at least 1).
 */
public class MatchRegionCloneStore {

	/** The separator of the branches in the keys. */
	private static final String KEY_SEPARATOR = "-_##-##_-";

	/** The statement hashes of the regions by qualified id, by pair of branches. */
	private final Map<String, Map<String, CounterSet<MD5Digest>>> regionsByBranches = new HashMap<>();

	/** Adds the regions (which must have content) for the pair of branches. */
	public void insertRegions(String branch, String parentBranch, Iterable<MatchRegion> regions) {
		// Regions of the same branch pair share one map, so a region inserted again under the same
		// qualified id replaces its earlier statement hashes.
		Map<String, CounterSet<MD5Digest>> stored = regionsByBranches
				.computeIfAbsent(branch + KEY_SEPARATOR + parentBranch, key -> new HashMap<>());
		for (MatchRegion region : regions) {
			stored.put(region.getQualifiedId(), region.getContent().getStatementHashes());
		}
	}

	/** Removes the region for the pair of branches. */
	public void removeRegion(String branch, String parentBranch, MatchRegion region) {
		// An unknown branch pair has no map, so there is nothing to remove.
		Map<String, CounterSet<MD5Digest>> stored = regionsByBranches.get(branch + KEY_SEPARATOR + parentBranch);
		if (stored != null) {
			stored.remove(region.getQualifiedId());
		}
	}

	/**
	 * Returns the qualified id of the stored region (among the candidates) most similar to the region (which must have
	 * content), or {@code null} if none is similar enough.
	 */
	public String getBestMatchingRegionName(String branch, String parentBranch, MatchRegion region,
			Map<String, MatchRegion> candidatesByQualifiedId) {
		Map<String, CounterSet<MD5Digest>> stored = regionsByBranches.get(branch + KEY_SEPARATOR + parentBranch);
		if (stored == null) {
			return null;
		}
		CounterSet<MD5Digest> statements = region.getContent().getStatementHashes();
		int statementCount = statements.getKeys().size();
		// A match needs a penalty strictly below this bound. With 7 distinct statements the bound
		// is 3, so only penalties 0 to 2 count. With 0 or 1 statement the bound is 1, so only a
		// penalty of 0 counts.
		int bestPenalty = Math.max(1, statementCount / 2);
		String bestName = null;
		for (Map.Entry<String, CounterSet<MD5Digest>> candidate : stored.entrySet()) {
			// Only stored regions that are still candidates are considered.
			if (!candidatesByQualifiedId.containsKey(candidate.getKey())) {
				continue;
			}
			int penalty = computePenalty(statements, candidate.getValue());
			// Strict comparison, so among equal penalties the first one found in hash map order
			// wins.
			if (penalty < bestPenalty) {
				bestPenalty = penalty;
				bestName = candidate.getKey();
			}
		}
		return bestName;
	}

	/** Returns the sum of the differences of the statement frequencies. */
	private static int computePenalty(CounterSet<MD5Digest> first, CounterSet<MD5Digest> second) {
		int penalty = 0;
		for (MD5Digest statement : first.getKeys()) {
			penalty += Math.abs(first.getValue(statement) - second.getValue(statement));
		}
		// Keys only in the second set were not counted by the first loop, so their full counts are
		// added here. For {a:2} and {a:1, c:3} the penalty is 1 + 3 = 4.
		for (MD5Digest statement : second.getKeys()) {
			if (!first.contains(statement)) {
				penalty += second.getValue(statement);
			}
		}
		return penalty;
	}
}
