package com.melnevo.index.testimpact;

import com.melnevo.service.testimpact.prioritization.PrioritizableTestCluster;

import java.util.Collections;

import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.SerializationBasedValueIndex;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.StorageIterator;

/**
 * Each job's result clusters are stored under "id;position" keys, one per cluster.
 */
@Index(name = "test-minimization-results", options = {EStorageOption.COMPRESSED, EStorageOption.NO_ROLLBACK})
public class TestMinimizationJobResultIndex extends SerializationBasedValueIndex<PrioritizableTestCluster>
        implements IProjectIndex {

    public TestMinimizationJobResultIndex(IStore store) {
        super(store);
    }

    /**
     * Clear the memory of a certain result for a certain job id.
     */
    public void clearResult(String id) throws StorageException {
        // Prefix removal matches every key beginning with the id, including those of other ids
        // that share that prefix.
        removeEntriesStartingWith(Collections.singletonList(id));
    }

    /**
     * Put a new result to a certain position for a certain job id.
     */
    public void putToResultAt(String id, int position, PrioritizableTestCluster testCluster) throws StorageException {
        setValue(formatKey(id, position), testCluster);
    }

    /**
     * Query all the results for a certain job id.
     */
    public StorageIterator<PrioritizableTestCluster> queryResults(String id) throws StorageException {
        // Iterates positions 0, 1, 2, ... until the first missing key, so a gap in positions ends
        // the iteration early.
        return new StorageIterator<PrioritizableTestCluster>() {
            private int pos = 0;
            private PrioritizableTestCluster nextTestCluster = null;

            @Override
            public boolean hasNext() throws StorageException {
                // hasNext performs the read and next only advances, so next must be preceded by
                // hasNext each time.
                nextTestCluster = getValue(formatKey(id, pos));
                return nextTestCluster != null;
            }

            @Override
            public PrioritizableTestCluster next() {
                pos++;
                return nextTestCluster;
            }

        };
    }

    /**
     * Constructed the key for a certain cluster with id for the job id.
     */
    private static String formatKey(String id, int position) {
        // Zero-padding to six digits keeps keys in numeric order for lexicographic stores, e.g.
        // "job;000012". Positions above 999999 widen and break that order.
        return String.format("%s;%06d", id, position);
    }
}
