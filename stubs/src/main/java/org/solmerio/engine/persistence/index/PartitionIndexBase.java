// Stand-in for the host engine's org.solmerio.engine.persistence.index.PartitionIndexBase (not part of this program): only the members this program calls.
package org.solmerio.engine.persistence.index;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.solmerio.engine.persistence.store.IStore;

/** Base class of indexes whose keys are made of a partition and a uniform path, {@code partition#!#path}. */
public abstract class PartitionIndexBase extends IndexBase {

	/** Separates partition and uniform path in the keys. */
	public static final String KEY_SEPARATOR = "#!#";

	/** Pattern matching {@link #KEY_SEPARATOR}. */
	public static final Pattern KEY_SEPARATOR_PATTERN = Pattern.compile(Pattern.quote(KEY_SEPARATOR));

	/** Creates the index on the store. */
	protected PartitionIndexBase(IStore store) {
		super(store);
	}

	/** Returns the key of the uniform path in the partition. */
	public static String makeKey(String partition, String uniformPath) {
		return partition + KEY_SEPARATOR + uniformPath;
	}

	/** Returns the partitions of all keys of the index, sorted. */
	public List<String> getPartitions() throws org.solmerio.engine.persistence.store.StorageException {
		java.util.TreeSet<String> partitions = new java.util.TreeSet<>();
		store.scanKeys("", (key, value) -> {
			String text = new String(key, java.nio.charset.StandardCharsets.UTF_8);
			int separator = text.indexOf(KEY_SEPARATOR);
			if (separator >= 0) {
				partitions.add(text.substring(0, separator));
			}
		});
		return new ArrayList<>(partitions);
	}

	/** Splits a key into partition and uniform path (at the first separator). */
	public static PartitionAndPath splitKey(String key) {
		String[] parts = KEY_SEPARATOR_PATTERN.split(key, 2);
		if (parts.length < 2) {
			throw new IllegalArgumentException("Not a partition key: " + key);
		}
		return new PartitionAndPath(parts[0], parts[1]);
	}

	/** Splits each of the keys into partition and uniform path; keys without separator are left out. */
	public static List<PartitionAndPath> getPartitionAndPaths(List<String> keys) {
		List<PartitionAndPath> result = new ArrayList<>(keys.size());
		for (String key : keys) {
			if (key.contains(KEY_SEPARATOR)) {
				result.add(splitKey(key));
			}
		}
		return result;
	}
}
