package com.melnevo.index.testgap;

import com.melnevo.index.external.update.ExternalResultsPartitionLastUpdateIndex;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.solmerio.engine.index.core.KeyDelta;
import org.solmerio.engine.index.core.annotations.DeltaSource;
import org.solmerio.engine.index.core.annotations.EIndexAccessMode;
import org.solmerio.engine.index.core.annotations.IndexAccess;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * Parameters of the {@link TestInfoIncrementalProcessor}.
 */
public class TestInfoProcessorParameters {

	/** The output index. */
	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private MethodLastTestedIndex newLastTestedIndex;

	/** Index to access the test gap origin time. */
	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private MergedTestInfoIndex mergedTestInfoIndex;

	/** Method last tested indexes of the parent commits. */
	@IndexAccess(EIndexAccessMode.ALL_PARENT_REVISIONS_READ_ONLY)
	private List<MethodLastTestedIndex> oldLastTestedIndexes;

	/** Indexes used to determine the last tested timestamps. */
	@IndexAccess(EIndexAccessMode.ALL_PARENT_REVISIONS_READ_ONLY)
	private List<ExternalResultsPartitionLastUpdateIndex> oldPartitionLastUpdateIndexes;

	/** Cache for partition to timestamp maps. */
	private final Map<Integer, Map<String, Long>> oldPartitionLastUpdateMaps = new HashMap<>();

	/** Current {@link MethodInfoIndex}. */
	@IndexAccess(EIndexAccessMode.READ_ONLY)
	private MethodInfoIndex methodInfoIndex;

	/** Changes of the {@link #methodInfoIndex}. */
	@DeltaSource(MethodInfoIndex.class)
	private KeyDelta methodInfoDelta;

	public MethodLastTestedIndex getNewLastTestedIndex() {
		return newLastTestedIndex;
	}

	public MergedTestInfoIndex getMergedTestInfoIndex() {
		return mergedTestInfoIndex;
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

	/** Gets the {@link ExternalResultsPartitionLastUpdateIndex} of the parent as {@link Map Map&lt;String,Long&gt;}. */
	public Map<String, Long> getOldPartitionToLastUpdateMap(int parentIndex) throws StorageException {
		// Each parent's map is read from storage once and cached by parent index; later calls
		// return the same map instance.
		if (!oldPartitionLastUpdateMaps.containsKey(parentIndex)) {
			oldPartitionLastUpdateMaps.put(parentIndex,
					oldPartitionLastUpdateIndexes.get(parentIndex).getPartitionToLastUpdateMap());
		}
		return oldPartitionLastUpdateMaps.get(parentIndex);
	}

	/**
	 * Gets all Old Partition to Last Update maps.
	 */
	public List<Map<String, Long>> getAllOldPartitionToLastUpdateMaps() throws StorageException {
		List<Map<String, Long>> maps = new ArrayList<>();
		// The resulting list is ordered by parent index, matching the order of the other
		// per-parent lists.
		for (int i = 0; i < oldPartitionLastUpdateIndexes.size(); i++) {
			maps.add(getOldPartitionToLastUpdateMap(i));
		}

		return maps;
	}

}
