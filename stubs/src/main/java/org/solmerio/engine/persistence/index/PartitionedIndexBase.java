// Stand-in for the host engine's org.solmerio.engine.persistence.index.PartitionedIndexBase (not part of this program): only the members this program calls.
package org.solmerio.engine.persistence.index;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/**
 * Base class of indexes that keep a (serialized) value per partition and uniform path, under the key
 * {@code partition#!#path}.
 *
 * @param <T>
 *            the type of the values (serializable).
 */
public abstract class PartitionedIndexBase<T> extends PartitionIndexBase {

	/** Creates the index on the store. */
	protected PartitionedIndexBase(IStore store) {
		super(store);
	}

	/** Returns the value of the path in the partition, {@code null} if there is none. */
	protected T getValue(String partition, String uniformPath) throws StorageException {
		return StorageUtils.deserialize(store.getWithString(makeKey(partition, uniformPath)));
	}

	/** Returns the values of the paths in the partition ({@code null} where a path has none). */
	protected List<T> getValues(String partition, List<String> uniformPaths) throws StorageException {
		List<String> keys = new ArrayList<>(uniformPaths.size());
		for (String uniformPath : uniformPaths) {
			keys.add(makeKey(partition, uniformPath));
		}
		return StorageUtils.deserializeValues(store.getWithStrings(keys));
	}

	/** Returns the values of the paths by partition and path (paths without a value are left out). */
	protected Map<String, Map<String, T>> getValues(List<String> partitions, List<String> uniformPaths)
			throws StorageException {
		Map<String, Map<String, T>> result = new LinkedHashMap<>();
		for (String partition : partitions) {
			List<T> values = getValues(partition, uniformPaths);
			Map<String, T> byPath = new LinkedHashMap<>();
			for (int i = 0; i < uniformPaths.size(); i++) {
				if (values.get(i) != null) {
					byPath.put(uniformPaths.get(i), values.get(i));
				}
			}
			result.put(partition, byPath);
		}
		return result;
	}

	/** Returns the values of the path in the partitions that have one. */
	protected List<T> getValues(List<String> partitions, UniformPath uniformPath) throws StorageException {
		List<T> result = new ArrayList<>();
		for (String partition : partitions) {
			T value = getValue(partition, uniformPath.toString());
			if (value != null) {
				result.add(value);
			}
		}
		return result;
	}

	/** Sets the value of the path in the partition. */
	protected void setValue(String partition, String uniformPath, T value) throws StorageException {
		store.putWithString(makeKey(partition, uniformPath), StorageUtils.serialize((Serializable) value));
	}

	/** Sets the values of the paths in the partition. */
	protected void setValues(String partition, PairList<String, T> uniformPathsAndValues) throws StorageException {
		PairList<String, byte[]> raw = new PairList<>(uniformPathsAndValues.size());
		for (int i = 0; i < uniformPathsAndValues.size(); i++) {
			raw.add(makeKey(partition, uniformPathsAndValues.getFirst(i)),
					StorageUtils.serialize((Serializable) uniformPathsAndValues.getSecond(i)));
		}
		store.putWithStrings(raw);
	}

	/** Sets the values by partition and path. */
	protected void setValues(Map<String, Map<String, T>> valuesByPartitionAndPath) throws StorageException {
		for (Map.Entry<String, Map<String, T>> entry : valuesByPartitionAndPath.entrySet()) {
			PairList<String, T> values = new PairList<>();
			entry.getValue().forEach(values::add);
			setValues(entry.getKey(), values);
		}
	}

	/** Removes the values of the paths in the partition. */
	protected void removeValues(String partition, List<String> uniformPaths) throws StorageException {
		List<String> keys = new ArrayList<>(uniformPaths.size());
		for (String uniformPath : uniformPaths) {
			keys.add(makeKey(partition, uniformPath));
		}
		store.removeWithStrings(keys);
	}

	/** Removes the values of the partitions and paths. */
	protected void removeValues(Collection<PartitionAndPath> partitionAndPaths) throws StorageException {
		store.removeWithStrings(getRawKeys(partitionAndPaths));
	}

	/** Returns the keys of the partitions and paths. */
	protected static List<String> getRawKeys(Collection<PartitionAndPath> partitionAndPaths) {
		List<String> keys = new ArrayList<>(partitionAndPaths.size());
		for (PartitionAndPath partitionAndPath : partitionAndPaths) {
			keys.add(makeKey(partitionAndPath.getPartition(), partitionAndPath.getUniformPath()));
		}
		return keys;
	}
}
