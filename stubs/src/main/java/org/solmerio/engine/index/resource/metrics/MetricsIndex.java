// Stand-in for the host engine's org.solmerio.engine.index.resource.metrics.MetricsIndex (not part of this program): only the members this program calls.
package org.solmerio.engine.index.resource.metrics;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.IndexBase;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/**
 * The index of the metric values of a project: one value per uniform path and partition (a metric or a group of
 * values, e.g. "count"). Keys are the uniform path, a 0 byte and the partition; values use Java serialization.
 */
@Index(name = "metrics")
public class MetricsIndex extends IndexBase implements IProjectIndex {

	/** Separates uniform path and partition in a key. */
	private static final char KEY_SEPARATOR = '\0';

	/** Creates the index on the given store. */
	public MetricsIndex(IStore store) {
		super(store);
	}

	/** Stores the values (by uniform path) of the partition. */
	public <T> void setValues(PairList<String, T> valuesByPath, String partition) throws StorageException {
		PairList<String, byte[]> entries = new PairList<>(valuesByPath.size());
		for (int i = 0; i < valuesByPath.size(); i++) {
			entries.add(makeKey(valuesByPath.getFirst(i), partition),
					StorageUtils.serialize((Serializable) valuesByPath.getSecond(i)));
		}
		store.putWithStrings(entries);
	}

	/** Stores the values of each partition; the lists are parallel. */
	public <T> void setValues(List<PairList<String, T>> valuesByPathPerPartition, List<String> partitions)
			throws StorageException {
		for (int i = 0; i < partitions.size(); i++) {
			setValues(valuesByPathPerPartition.get(i), partitions.get(i));
		}
	}

	/** Stores the values (by uniform path) of the partition. */
	public <T> void setValuesForUniformPaths(PairList<UniformPath, T> valuesByPath, String partition)
			throws StorageException {
		PairList<String, T> valuesByStringPath = new PairList<>(valuesByPath.size());
		for (int i = 0; i < valuesByPath.size(); i++) {
			valuesByStringPath.add(valuesByPath.getFirst(i).toString(), valuesByPath.getSecond(i));
		}
		setValues(valuesByStringPath, partition);
	}

	/** Removes the values of the uniform paths in the partitions. */
	public void removeEntries(Collection<String> uniformPaths, Collection<String> partitions) throws StorageException {
		List<String> keys = new ArrayList<>();
		for (String uniformPath : uniformPaths) {
			for (String partition : partitions) {
				keys.add(makeKey(uniformPath, partition));
			}
		}
		store.removeWithStrings(keys);
	}

	/** Removes the values of the uniform paths in the partitions. */
	public void removeEntries(Collection<String> uniformPaths, String... partitions) throws StorageException {
		removeEntries(uniformPaths, Arrays.asList(partitions));
	}

	/** Removes the values of the uniform paths in the partitions. */
	public void removeEntriesForUniformPaths(Collection<UniformPath> uniformPaths, Collection<String> partitions)
			throws StorageException {
		List<String> paths = new ArrayList<>();
		for (UniformPath uniformPath : uniformPaths) {
			paths.add(uniformPath.toString());
		}
		removeEntries(paths, partitions);
	}

	private static String makeKey(String uniformPath, String partition) {
		return uniformPath + KEY_SEPARATOR + partition;
	}
}
