/*
 * Holds the index handles and the method info delta for one test info processing run, with access
 * modes declared by annotations on each field, and a constructor that sets them directly. The old
 * last-tested indexes and old partition-last-update indexes are lists with one element per parent
 * revision. Partition-to-last-update maps are read from the per-parent indexes only on first
 * request and then served from a cache keyed by parent position.
 */
package com.melnevo.index.testgap;

import com.google.common.annotations.VisibleForTesting;
import com.melnevo.index.external.update.ExternalResultsPartitionLastUpdateIndex;
import com.melnevo.index.testgap.trend.NewlyCoveredMethodsIndex;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.solmerio.engine.index.core.KeyDelta;
import org.solmerio.engine.index.core.annotations.DeltaSource;
import org.solmerio.engine.index.core.annotations.EIndexAccessMode;
import org.solmerio.engine.index.core.annotations.IndexAccess;
import org.solmerio.engine.persistence.store.StorageException;

/** Parameters object to enable passing KeyDeltas to the TestInfoProcessor. */
public class TestInfoProcessorParameters {

	/** Index to save last time a method was tested. */
	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private MethodLastTestedIndex newLastTestedIndex;

	/** Index to merge test info indexes of all parent commits. */
	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private MergedTestInfoIndex mergedTestInfoIndex;

	/** Index to store metadata about newly covered methods at all commits. */
	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private NewlyCoveredMethodsIndex newlyCoveredMethodsIndex;

	/**
	 * One entry per parent revision; position i must match position i of the partition indexes and
	 * of the parent commit list.
	 */
	@IndexAccess(EIndexAccessMode.ALL_PARENT_REVISIONS_READ_ONLY)
	private List<MethodLastTestedIndex> oldLastTestedIndexes;

	@IndexAccess(EIndexAccessMode.ALL_PARENT_REVISIONS_READ_ONLY)
	private List<ExternalResultsPartitionLastUpdateIndex> oldPartitionLastUpdateIndexes;

	/**
	 * Caches partitionToLastUpdateMaps of all parents and is lazy evaluated with
	 * {@link #getOldPartitionToLastUpdateMap(int)} to only retrieve them when necessary.
	 */
	private final Map<Integer, Map<String, Long>> oldPartitionToLastUpdateMaps = new HashMap<>();

	@IndexAccess(EIndexAccessMode.READ_ONLY)
	private MethodInfoIndex methodInfoIndex;

	@DeltaSource(MethodInfoIndex.class)
	private KeyDelta methodInfoDelta;

	/**
	 * Leaves every field unset.
	 */
	public TestInfoProcessorParameters() {
	}

	@VisibleForTesting
	public TestInfoProcessorParameters(
			MethodLastTestedIndex newLastTestedIndex,
			MethodInfoIndex methodInfoIndex,
			List<MethodLastTestedIndex> oldLastTestedIndexes,
			MergedTestInfoIndex mergedTestInfoIndex,
			NewlyCoveredMethodsIndex newlyCoveredMethodsIndex,
			List<ExternalResultsPartitionLastUpdateIndex> oldPartitionLastUpdateIndexes) throws StorageException {
		// methodInfoDelta is not set here, so getMethodInfoDelta returns null for objects built
		// with this constructor.
		this.oldPartitionLastUpdateIndexes = oldPartitionLastUpdateIndexes;
		this.methodInfoIndex = methodInfoIndex;
		this.newLastTestedIndex = newLastTestedIndex;
		this.oldLastTestedIndexes = oldLastTestedIndexes;
		this.mergedTestInfoIndex = mergedTestInfoIndex;
		this.newlyCoveredMethodsIndex = newlyCoveredMethodsIndex;
	}

	public MethodLastTestedIndex getNewLastTestedIndex() {
		return newLastTestedIndex;
	}

	public MergedTestInfoIndex getMergedTestInfoIndex() {
		return mergedTestInfoIndex;
	}

	public NewlyCoveredMethodsIndex getNewlyCoveredMethodsIndex() {
		return newlyCoveredMethodsIndex;
	}

	public List<MethodLastTestedIndex> getOldLastTestedIndexes() {
		return oldLastTestedIndexes;
	}

	public MethodInfoIndex getMethodInfoIndex() {
		return methodInfoIndex;
	}

	public KeyDelta getMethodInfoDelta() {
		return methodInfoDelta;
	}

	/**
	 * The first call for a position reads the map from that parent's index, later calls return the
	 * cached map; a position outside the index list throws IndexOutOfBoundsException.
	 */
	public Map<String, Long> getOldPartitionToLastUpdateMap(int parentIndex) throws StorageException {
		if (!oldPartitionToLastUpdateMaps.containsKey(parentIndex)) {
			oldPartitionToLastUpdateMaps.put(parentIndex,
					oldPartitionLastUpdateIndexes.get(parentIndex).getPartitionToLastUpdateMap());
		}
		return oldPartitionToLastUpdateMaps.get(parentIndex);
	}

	/**
	 * Loads and caches every parent's map, returning them in parent order so they line up with
	 * getOldLastTestedIndexes.
	 */
	public List<Map<String, Long>> getAllOldPartitionToLastUpdateMaps() throws StorageException {
		List<Map<String, Long>> maps = new ArrayList<>();
		for (int i = 0; i < oldPartitionLastUpdateIndexes.size(); i++) {
			maps.add(getOldPartitionToLastUpdateMap(i));
		}
		return maps;
	}

}
