// Stand-in for the host engine's org.solmerio.engine.persistence.index.IUniformPathKeyIndex (not part of this program): only the members this program calls.
package org.solmerio.engine.persistence.index;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BinaryOperator;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/**
 * A value index whose keys are uniform paths: access by {@link UniformPath} on top of the string keyed access (which
 * value indexes provide).
 *
 * @param <T>
 *            the type of the values.
 */
public interface IUniformPathKeyIndex<T> {

	/** Returns the value stored under the key, or {@code null}. */
	T getValue(String key) throws StorageException;

	/** Returns the values stored under the keys ({@code null} where a key has none). */
	List<T> getValues(List<String> keys) throws StorageException;

	/** Stores all key-value pairs. */
	void setValues(PairList<String, T> keysValues) throws StorageException;

	/** Removes the values stored under the keys. */
	void removeValues(List<String> keys) throws StorageException;

	/** Returns the value of the path, or {@code null}. */
	default T getValue(UniformPath uniformPath) throws StorageException {
		return getValue(uniformPath.toString());
	}

	/** Returns the values of the paths ({@code null} where a path has none). */
	default List<T> getValuesForUniformPaths(List<UniformPath> uniformPaths) throws StorageException {
		return getValues(toKeys(uniformPaths));
	}

	/** Stores the values of the paths. */
	default void setValuesForUniformPaths(PairList<UniformPath, T> uniformPathsAndValues) throws StorageException {
		PairList<String, T> keysValues = new PairList<>(uniformPathsAndValues.size());
		for (int i = 0; i < uniformPathsAndValues.size(); i++) {
			keysValues.add(uniformPathsAndValues.getFirst(i).toString(), uniformPathsAndValues.getSecond(i));
		}
		setValues(keysValues);
	}

	/** Stores the values of the paths, merged with the stored values (if any) by the merge function. */
	default void setOrMergeValuesForUniformPaths(PairList<UniformPath, T> uniformPathsAndValues,
			BinaryOperator<T> merge) throws StorageException {
		List<T> storedValues = getValuesForUniformPaths(uniformPathsAndValues.extractFirstList());
		PairList<UniformPath, T> merged = new PairList<>(uniformPathsAndValues.size());
		for (int i = 0; i < uniformPathsAndValues.size(); i++) {
			T stored = storedValues.get(i);
			T value = uniformPathsAndValues.getSecond(i);
			merged.add(uniformPathsAndValues.getFirst(i), stored == null ? value : merge.apply(stored, value));
		}
		setValuesForUniformPaths(merged);
	}

	/** Removes the values of the paths. */
	default void removeValuesForUniformPaths(List<UniformPath> uniformPaths) throws StorageException {
		removeValues(toKeys(uniformPaths));
	}

	/** Returns the keys of the paths. */
	private static List<String> toKeys(List<UniformPath> uniformPaths) {
		List<String> keys = new ArrayList<>(uniformPaths.size());
		for (UniformPath uniformPath : uniformPaths) {
			keys.add(uniformPath.toString());
		}
		return keys;
	}
}
