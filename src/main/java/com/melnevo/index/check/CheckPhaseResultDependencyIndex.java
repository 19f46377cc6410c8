package com.melnevo.index.check;

import eu.cqse.check.framework.core.phase.IGlobalExtractionPhase;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.IndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Records which phase results the custom checks of a file read: the uniform paths and the plain values whose phase
 * results they accessed. When such a result changes, the checks of the file must run again.
 */
@Index(name = CheckPhaseResultDependencyIndex.INDEX_NAME, options = { EStorageOption.COMPRESSED, EStorageOption.BRANCHED })
public class CheckPhaseResultDependencyIndex extends IndexBase implements IProjectIndex {

	/** The name of the index. */
	public static final String INDEX_NAME = "check-phase-result-dependencies";

	/** Separator of the parts of keys (not part of paths or values). */
	private static final String SEPARATOR = "\u0000";

	/** Prefix of the keys of accessed uniform paths: phase, accessed path, dependent path. */
	private static final String PATH_PREFIX = "p" + SEPARATOR;

	/** Prefix of the keys of accessed values: phase, accessed value, dependent path. */
	private static final String VALUE_PREFIX = "v" + SEPARATOR;

	/** Prefix of the keys listing the dependency keys of a dependent path. */
	private static final String DEPENDENT_PREFIX = "d" + SEPARATOR;

	/** Creates the index on the store. */
	public CheckPhaseResultDependencyIndex(IStore store) {
		super(store);
	}

	/** Replaces the dependencies of the path by the accessed paths and values (by phase). */
	public void updateDependencies(String uniformPath,
			Map<Class<? extends IGlobalExtractionPhase<?, ?>>, Set<String>> accessedUniformPaths,
			Map<Class<? extends IGlobalExtractionPhase<?, ?>>, Set<String>> accessedValues) throws StorageException {
		removeDependenciesOfFiles(List.of(uniformPath));
		ArrayList<String> keys = new ArrayList<>();
		addKeys(keys, PATH_PREFIX, accessedUniformPaths, uniformPath);
		addKeys(keys, VALUE_PREFIX, accessedValues, uniformPath);
		for (String key : keys) {
			store.putWithString(key, new byte[0]);
		}
		if (!keys.isEmpty()) {
			store.putWithString(DEPENDENT_PREFIX + uniformPath, StorageUtils.serialize(keys));
		}
	}

	/** Returns the paths whose checks accessed one of the values of the phase (by class name). */
	public Collection<String> getPathsForAccessedValues(String phase, Collection<String> values)
			throws StorageException {
		return getDependentPaths(VALUE_PREFIX, phase, values);
	}

	/** Returns the paths whose checks accessed results of the phase (by class name) for one of the paths. */
	public Collection<String> getPathsForAccessedUniformPaths(String phase, Collection<String> uniformPaths)
			throws StorageException {
		return getDependentPaths(PATH_PREFIX, phase, uniformPaths);
	}

	/** Removes the dependencies of the paths. */
	public void removeDependenciesOfFiles(List<String> uniformPaths) throws StorageException {
		for (String uniformPath : uniformPaths) {
			List<String> keys = StorageUtils.deserialize(store.getWithString(DEPENDENT_PREFIX + uniformPath));
			if (keys != null) {
				store.removeWithStrings(keys);
				store.removeWithString(DEPENDENT_PREFIX + uniformPath);
			}
		}
	}

	/** Adds the keys of the accessed paths or values of each phase. */
	private static void addKeys(List<String> keys, String prefix,
			Map<Class<? extends IGlobalExtractionPhase<?, ?>>, Set<String>> accessed, String dependentPath) {
		for (Map.Entry<Class<? extends IGlobalExtractionPhase<?, ?>>, Set<String>> entry : accessed.entrySet()) {
			for (String pathOrValue : entry.getValue()) {
				keys.add(prefix + entry.getKey().getName() + SEPARATOR + pathOrValue + SEPARATOR + dependentPath);
			}
		}
	}

	/** Returns the dependent paths stored under the prefix for the phase and each of the paths or values. */
	private Set<String> getDependentPaths(String prefix, String phase, Collection<String> pathsOrValues)
			throws StorageException {
		Set<String> dependentPaths = new HashSet<>();
		for (String pathOrValue : pathsOrValues) {
			String keyPrefix = prefix + phase + SEPARATOR + pathOrValue + SEPARATOR;
			store.scanKeys(keyPrefix, (key, value) -> dependentPaths
					.add(StringUtils.bytesToString(key).substring(keyPrefix.length())));
		}
		return dependentPaths;
	}
}
