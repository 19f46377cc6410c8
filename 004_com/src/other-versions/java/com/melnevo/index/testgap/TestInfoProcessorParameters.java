/*
 * Holds the indexes that a test-info processor reads and writes. @IndexAccess marks each field as
 * read-write, read-only, or a list with one read-only revision per parent, and @DeltaSource ties
 * methodInfoDelta to the method info index. The no-argument constructor assigns nothing, while the
 * second constructor sets every index field except methodInfoDelta. Partition-to-last-update maps
 * are loaded lazily per parent position and cached in a map that the instance owns.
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
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * Parameter class holding parameters for processors calculating {@link AssociatedMethodTestInfo} information.
 */
public class TestInfoProcessorParameters {

	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private MethodLastTestedIndex newLastTestedIndex;

	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private MergedTestInfoIndex mergedTestInfoIndex;

	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private NewlyCoveredMethodsIndex newlyCoveredMethodsIndex;

	/**
	 * One entry per parent revision; mergeTestInfos pairs entries with parent commits by position.
	 */
	@IndexAccess(EIndexAccessMode.ALL_PARENT_REVISIONS_READ_ONLY)
	private List<MethodLastTestedIndex> oldLastTestedIndexes;

	@IndexAccess(EIndexAccessMode.ALL_PARENT_REVISIONS_READ_ONLY)
	private List<ExternalResultsPartitionLastUpdateIndex> oldPartitionLastUpdateIndexes;
	/**
	 * Cache keyed by parent position; each entry is loaded from oldPartitionLastUpdateIndexes on
	 * first request and reused afterwards.
	 */
	private final Map<Integer, Map<String, CommitDescriptor>> oldPartitionLastUpdateMaps = new HashMap<>();

	@IndexAccess(EIndexAccessMode.READ_ONLY)
	private MethodInfoIndex methodInfoIndex;

	@DeltaSource(MethodInfoIndex.class)
	private KeyDelta methodInfoDelta;

	public TestInfoProcessorParameters() {
	}

	/**
	 * Leaves methodInfoDelta null, so getMethodInfoDelta returns null for instances built here.
	 */
	@VisibleForTesting
	public TestInfoProcessorParameters(MethodLastTestedIndex newLastTestedIndex,
			MethodInfoIndex methodInfoIndex,
			List<MethodLastTestedIndex> oldLastTestedIndexes, MergedTestInfoIndex mergedTestInfoIndex,
			NewlyCoveredMethodsIndex newlyCoveredMethodsIndex,
			List<ExternalResultsPartitionLastUpdateIndex> oldPartitionLastUpdateIndexes) throws StorageException {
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
	 * The first call for a position reads the map from that parent's index. Later calls return the
	 * same cached map object, so a change to it is seen by every caller.
	 */
	public Map<String, CommitDescriptor> getOldPartitionToLastUpdateMap(int parentIndex) throws StorageException {
		if (!oldPartitionLastUpdateMaps.containsKey(parentIndex)) {
			oldPartitionLastUpdateMaps.put(parentIndex,
					oldPartitionLastUpdateIndexes.get(parentIndex).getPartitionToLastUpdateMap());
		}
		return oldPartitionLastUpdateMaps.get(parentIndex);
	}

	/**
	 * Returns the maps in parent order and loads any that are not yet cached; the list itself is
	 * new on each call.
	 */
	public List<Map<String, CommitDescriptor>> getAllOldPartitionToLastUpdateMaps() throws StorageException {
		List<Map<String, CommitDescriptor>> maps = new ArrayList<>();
		for (int i = 0; i < oldPartitionLastUpdateIndexes.size(); i++) {
			maps.add(getOldPartitionToLastUpdateMap(i));
		}
		return maps;
	}
}
