package com.melnevo.index.code_change;

import com.google.common.base.Preconditions;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.lib.commons.collections.ByteArrayWrapper;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.CounterSet;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.digest.MD5Digest;
import org.solmerio.lib.commons.io.ByteArrayUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Index of existing {@link MatchRegion}s and their contents based on {@link MatchRegion#getContent()}. Allows efficient
 * insertion and identical clone detection for a given region with a such computed content. Changes require locking the
 * index. This index can classify changed regions as renamed. For this classification it suffices to keep the regions
 * using the <branch>:newPaths key of the temporary code change index innquired up to date.
 */
@Index(name = MatchRegionCloneIndex.INDEX_NAME, options = {EStorageOption.COMPRESSED})
public class MatchRegionCloneIndex extends TemporaryCodeChangeIndexBase<MatchRegion> {

	public static final String INDEX_NAME = "match-region-clones";

	/** Maximum difference in penalty for which two regions are still considered clones. */
	private static final int MAX_DISTANCE_THRESHOLD = 4;

	public MatchRegionCloneIndex(IStore store) {
		super(store);
	}

	/**
	 * Adds a match region to the index. The region must have content and an independent remove() must be called for
	 * each added region, even if there are multiple regions with same content.
	 */
	public void insertRegion(String branch, String parentBranch, MatchRegion region) throws StorageException {
		Preconditions.checkState(region.hasContent(), "Region must have content!");
		// The key layout is branch prefix plus statement hash; each key holds the sorted list of
		// regions that contain that statement, with the count of its occurrences.
		new IndexAccessor(branch, parentBranch, region).insert();
	}

	/**
	 * Adds a list of match regions to the index. The regions must have content set and an independent remove() must be
	 * called for each added region, even if there are multiple regions with same content.
	 */
	public void insertRegions(String branch, String parentBranch, List<MatchRegion> regions) throws StorageException {
		Preconditions.checkState(regions.stream().allMatch(MatchRegion::hasContent),
				"All added regions must have content!");

		List<IndexAccessor> indexAccessors = CollectionUtils.map(regions,
				region -> new IndexAccessor(branch, parentBranch, region));

		// Keys are deduplicated so shared statements are loaded once; the cache is then updated in
		// place so later regions in the same batch see the entries added by earlier ones.
		List<byte[]> keys = indexAccessors.stream().flatMap(accessor -> accessor.keysToLoad.stream()).distinct()
				.collect(Collectors.toList());
		// Reading and writing both happen under the lock, so no concurrent writer can interleave.
		runLocked(makeKey(branch, parentBranch), () -> {
			Map<ByteArrayWrapper, ArrayList<RegionWithFrequency>> regionFrequencyCache = loadValuesAsMap(keys);

			PairList<byte[], byte[]> allKeysAndValues = new PairList<>();
			for (IndexAccessor indexAccessor : indexAccessors) {
				allKeysAndValues.addAll(indexAccessor.extendFrequencyCache(regionFrequencyCache));
			}
			store.put(allKeysAndValues);
		});

	}

	/** Loads a list of values to their respective keys. */
	private List<ArrayList<RegionWithFrequency>> loadValues(List<byte[]> keysToLoad) throws StorageException {
		return CollectionUtils.mapWithException(store.get(keysToLoad),
				serializedValue -> StorageUtils.<ArrayList<RegionWithFrequency>> deserialize(serializedValue));
	}

	/** Loads a list of values as a map of keys to values. */
	private Map<ByteArrayWrapper, ArrayList<RegionWithFrequency>> loadValuesAsMap(List<byte[]> keysToLoad)
			throws StorageException {
		List<ArrayList<RegionWithFrequency>> regionsWithFrequencies = loadValues(keysToLoad);

		return CollectionUtils.zipAsMap(CollectionUtils.map(keysToLoad, ByteArrayWrapper::new), regionsWithFrequencies);
	}

	/**
	 * Removes a match region from the index. The region must have content. Must only be called once for each added
	 * region, even if there are multiple regions with same content.
	 */
	public void removeRegion(String branch, String parentBranch, MatchRegion region) throws StorageException {
		Preconditions.checkState(region.hasContent(), "Region must have content!");
		new IndexAccessor(branch, parentBranch, region).remove();
	}

	/**
	 * Returns the name of the best matching existing region based on the penalty calculation. Can return null in case
	 * no region is similar enough to be considered a match.
	 */
	public String getBestMatchingRegionName(String branch, String parentBranch, MatchRegion region)
			throws StorageException {
		Preconditions.checkState(region.hasContent(), "Region must have content!");
		return new IndexAccessor(branch, parentBranch, region).getBestMatchingRegionName();
	}

	private class IndexAccessor {

		private final String branch;
		private final String parentBranch;
		private final CounterSet<MD5Digest> statementHashFrequencies;
		private final List<MD5Digest> statementHashes;
		private final List<byte[]> keysToLoad;
		private final String qualifiedId;

		private IndexAccessor(String branch, String parentBranch, MatchRegion region) {
			this.branch = branch;
			this.parentBranch = parentBranch;
			statementHashFrequencies = region.getContent().getStatementHashes();
			statementHashes = new ArrayList<>(statementHashFrequencies.getKeys());
			keysToLoad = getKeysToLoad(branch, parentBranch, statementHashes);
			qualifiedId = region.getQualifiedId();
		}

		/**
		 * Adds a {@link RegionWithFrequency} to {@code regionsWithFrequencies}. If a corresponding object is already
		 * present, we will override it with the new one and return whether its frequency differed from the old one or
		 * not.
		 */
		private boolean setRegionWithFrequency(RegionWithFrequency newRegionWithFrequency,
				ArrayList<RegionWithFrequency> regionsWithFrequencies) {
			// binarySearch needs the list sorted by qualifiedRegionId; inserting at the insertion
			// point keeps that order. A region appears at most once per statement.
			int index = Collections.binarySearch(regionsWithFrequencies, newRegionWithFrequency);
			if (index >= 0) {
				RegionWithFrequency oldRegionWithFrequency = regionsWithFrequencies.set(index, newRegionWithFrequency);
				// Reports false only when an identical entry was already stored, so unchanged keys
				// are not written again.
				return newRegionWithFrequency.statementFrequency != oldRegionWithFrequency.statementFrequency;
			} else {
				int insertionPoint = -index - 1;
				regionsWithFrequencies.add(insertionPoint, newRegionWithFrequency);
				return true;
			}
		}

		/** Builds the prefix that is shared between all keys of this index. */
		private byte[] buildBranchPrefix(String branch, String parentBranch) {
			return StringUtils.stringToBytes(makeKey(branch, parentBranch));
		}

		/** Returns the keys the given statement hashes can be loaded. */
		private List<byte[]> getKeysToLoad(String branch, String parentBranch, List<MD5Digest> statementHashes) {
			byte[] branchPrefix = buildBranchPrefix(branch, parentBranch);
			return CollectionUtils.map(statementHashes,
					statementHash -> ByteArrayUtils.concat(branchPrefix, statementHash.getBytes()));
		}

		/**
		 * Extends a for LOCAL modification prepared frequency cache with the inserted region.
		 */
		private PairList<byte[], byte[]> extendFrequencyCache(
				Map<ByteArrayWrapper, ArrayList<RegionWithFrequency>> regionFrequencyCache) throws StorageException {
			// Only keys whose lists changed are returned for writing.
			PairList<byte[], byte[]> newKeysAndValues = new PairList<>(keysToLoad.size());
			List<ArrayList<RegionWithFrequency>> values = CollectionUtils.map(keysToLoad,
					keyToLoad -> regionFrequencyCache.get(new ByteArrayWrapper(keyToLoad)));
			for (int i = 0; i < statementHashes.size(); i++) {
				MD5Digest statementHash = statementHashes.get(i);
				byte[] key = keysToLoad.get(i);
				int statementFrequency = statementHashFrequencies.getValue(statementHash);
				ArrayList<RegionWithFrequency> regionsWithFrequencies = values.get(i);
				if (regionsWithFrequencies == null) {
					regionsWithFrequencies = new ArrayList<>();
				}
				RegionWithFrequency regionWithFrequency = new RegionWithFrequency(qualifiedId, statementFrequency);
				if (setRegionWithFrequency(regionWithFrequency, regionsWithFrequencies)) {
					newKeysAndValues.add(key, StorageUtils.serialize(regionsWithFrequencies));
					regionFrequencyCache.put(new ByteArrayWrapper(key), regionsWithFrequencies);
				}
			}
			return newKeysAndValues;
		}

		/**
		 * Adds a match region to the index. The region must have content and an independent remove() must be called for
		 * each added region, even if there are multiple regions with same content.
		 */
		private void insert() throws StorageException {
			runLocked(makeKey(branch, parentBranch), () -> {
				PairList<byte[], byte[]> newKeysAndValues = extendFrequencyCache(loadValuesAsMap(keysToLoad));
				store.put(newKeysAndValues);
			});
		}

		/**
		 * Removes a match region from the index. The region must have content. Must only be called once for each added
		 * region, even if there are multiple regions with same content.
		 */
		private void remove() throws StorageException {
			List<byte[]> keysToRemove = new ArrayList<>();
			PairList<byte[], byte[]> newKeysAndValues = new PairList<>(keysToLoad.size());
			runLocked(makeKey(branch, parentBranch), () -> {
				List<ArrayList<RegionWithFrequency>> values = loadValues(keysToLoad);
				for (int i = 0; i < statementHashes.size(); i++) {
					ArrayList<RegionWithFrequency> newRegionsWithFrequencies = values.get(i);
					if (newRegionsWithFrequencies == null) {
						// A statement with no stored list has nothing to remove; the key stays
						// absent.
						continue;
					}

					byte[] key = keysToLoad.get(i);
					int index = Collections.binarySearch(newRegionsWithFrequencies,
							new RegionWithFrequency(qualifiedId, 0));
					if (index >= 0) {
						newRegionsWithFrequencies.remove(index);
						if (newRegionsWithFrequencies.isEmpty()) {
							// Emptied lists are deleted instead of stored empty, so a missing key
							// and an empty list mean the same.
							keysToRemove.add(key);
						} else {
							newKeysAndValues.add(key, StorageUtils.serialize(newRegionsWithFrequencies));
						}
					}

				}
				store.put(newKeysAndValues);
				store.remove(keysToRemove);
			});
		}

		/**
		 * Returns the name of the best matching existing region based on the penalty calculation. Can return null in
		 * case no region is similar enough to be considered a match.
		 */
		private String getBestMatchingRegionName() throws StorageException {
			List<ArrayList<RegionWithFrequency>> values = loadValues(
					getKeysToLoad(branch, parentBranch, statementHashes));
			PenaltyCalculator penaltyCalculator = new PenaltyCalculator();
			int accumulatedPenalty = 0;
			for (int i = 0; i < statementHashes.size(); i++) {
				MD5Digest statementHashKey = statementHashes.get(i);
				int expectedFrequency = statementHashFrequencies.getValue(statementHashKey);
				// accumulatedPenalty is the total frequency of all earlier statements, so a
				// candidate first seen at statement i starts with the cost of every statement it
				// lacked. For frequencies 2 and 3, a candidate first seen at the second one with
				// frequency 3 starts at penalty 2.
				penaltyCalculator.setParameters(expectedFrequency, accumulatedPenalty);
				accumulatedPenalty += expectedFrequency;

				ArrayList<RegionWithFrequency> newRegionsWithFrequencies = values.get(i);
				if (newRegionsWithFrequencies != null) {
					newRegionsWithFrequencies.forEach(penaltyCalculator::consume);
				}
				penaltyCalculator.updatePenaltiesAndReset();
			}
			// Absences after a candidate's last occurrence are still pending and must be added
			// before choosing.
			penaltyCalculator.incrementPenalties();
			return penaltyCalculator.getBestValidMatch(statementHashFrequencies.getKeys().size());
		}
	}

	private static class RegionWithFrequency implements Serializable, Comparable<RegionWithFrequency> {
		private static final long serialVersionUID = 1L;

		private final String qualifiedRegionId;
		private final int statementFrequency;

		private RegionWithFrequency(String qualifiedRegionId, int statementFrequency) {
			this.qualifiedRegionId = qualifiedRegionId;
			this.statementFrequency = statementFrequency;
		}

		@Override
		public int compareTo(RegionWithFrequency other) {
			// Ordering and lookup depend only on the id, which the sorted lists per key rely on.
			return qualifiedRegionId.compareTo(other.qualifiedRegionId);
		}
	}

	/**
	 * Accumulates penalties on a per-clone candidate basis. consume(object) observes the penalties and
	 * getBestValidMatch() returns the most promising clone candidate for the changed region.
	 */
	private static class PenaltyCalculator {

		/** Penalties per clone candidate are accumulated using a counter. */
		private final CounterSet<String> penalty = new CounterSet<>();
		/** Expected frequency of the current statement. */
		private int expectedFrequency;
		/** Penalty accumulated by the statements before the current one. */
		private int accumulatedPenalty;
		/** Penalty accumulated per clone candidate for statements in which it did not occur. */
		private final Map<String, Integer> accumulatedPenaltyPerCloneCandidate = new HashMap<>();
		/** Whether each clone candidate occurred for the current statement. */
		private final Map<String, Boolean> callFlagPerCloneCandidate = new HashMap<>();

		/** Set penalty calculation parameters. Must always be called before consume(). */
		public void setParameters(int expectedFrequency, int accumulatedPenalty) {
			this.expectedFrequency = expectedFrequency;
			this.accumulatedPenalty = accumulatedPenalty;
		}

		public void consume(RegionWithFrequency regionWithFrequency) {
			String name = regionWithFrequency.qualifiedRegionId;
			int error = Math.abs(regionWithFrequency.statementFrequency - expectedFrequency);
			if (penalty.contains(name)) {
				// A known candidate pays its pending absence penalty and its frequency
				// difference for this statement.
				penalty.inc(name, accumulatedPenaltyPerCloneCandidate.get(name) + error);
				accumulatedPenaltyPerCloneCandidate.put(name, 0);
				callFlagPerCloneCandidate.put(name, true);
			} else {
				error += accumulatedPenalty;
				// New candidates whose entry cost exceeds the threshold are dropped and are never
				// tracked later.
				if (error <= MAX_DISTANCE_THRESHOLD) {
					penalty.inc(name, error);
					accumulatedPenaltyPerCloneCandidate.put(name, 0);
					callFlagPerCloneCandidate.put(name, true);
				}
			}
		}

		/**
		 * Get best match from candidates in penalty counters.
		 */
		public String getBestValidMatch(int regionStatementCount) {
			String bestName = null;
			// The result must be strictly below half the statement count, with a minimum limit of
			// 1: 10 statements need a penalty under 5, and 1 statement needs a penalty of 0.
			int bestPenalty = regionStatementCount < 2 ? 1 : regionStatementCount / 2;
			for (String key : penalty.getKeys()) {
				int value = penalty.getValue(key);
				if (value < bestPenalty) {
					bestPenalty = value;
					bestName = key;
				}
			}
			return bestName;
		}

		/**
		 * Adds the remaining accumulated penalty of each clone candidate to its penalty.
		 */
		public void incrementPenalties() {
			accumulatedPenaltyPerCloneCandidate.keySet().forEach(
					cloneCandidate -> penalty.inc(cloneCandidate, accumulatedPenaltyPerCloneCandidate.get(cloneCandidate))
			);
		}

		/**
		 * Accumulates the expected frequency as penalty for candidates not found for the current statement and resets
		 * the flags.
		 */
		public void updatePenaltiesAndReset() {
			callFlagPerCloneCandidate.entrySet().forEach(entry -> {
				if (!entry.getValue()) {
					// A candidate absent from the current statement pays its expected frequency,
					// which is only applied if the candidate occurs again or in
					// incrementPenalties.
					accumulatedPenaltyPerCloneCandidate.put(entry.getKey(), accumulatedPenaltyPerCloneCandidate.get(entry.getKey()) + expectedFrequency);
				}
				entry.setValue(false);
			});
		}
	}
}
