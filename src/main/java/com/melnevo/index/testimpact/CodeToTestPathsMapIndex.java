package com.melnevo.index.testimpact;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.IUniformPathKeyIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.SerializationBasedValueIndex;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Stores a ValueIndex from the uniform path of melnevo to the uniform test path which test the code partition.
 */
@Index(name = CodeToTestPathsMapIndex.INDEX_NAME, options = { EStorageOption.COMPRESSED, EStorageOption.BRANCHED })
public class CodeToTestPathsMapIndex extends SerializationBasedValueIndex<HashSet<String>>
		implements IProjectIndex, IUniformPathKeyIndex<HashSet<String>> {

	/** The internal name of this index. */
	public static final String INDEX_NAME = "code-paths-to-tests";

	/**
	 * Constructor
	 */
	public CodeToTestPathsMapIndex(IStore store) {
		super(store);
	}

	/** Returns a flat list of all test paths contained in the index for the indexed code paths */
	public List<String> getFlatListOfContainedTestPaths(List<String> codeUniformPaths) throws StorageException {
		List<String> results = new ArrayList<>();
		// Code paths without a stored entry come back as null and are skipped. A test path mapped
		// from several code paths appears once per code path, so the result may hold duplicates.
		getValues(codeUniformPaths).stream()
				.filter(Objects::nonNull)
				.forEach(results::addAll);
		return results;
	}

	/**
	 * Updates the Code to Test path mapping with the provided changes.
	 */
	public void setCodeToTestPathMappings(PairList<String, HashSet<String>> codeToTestPathMappings)
			throws StorageException {
		
		// Pairs with the same code path are folded into one set by union, so a key given twice
		// keeps every test path of both pairs instead of the last one winning.
		Map<String, HashSet<String>> mergedCodeToTestPathMappings = codeToTestPathMappings
		        .toMap((existingSet, addedSet) -> CollectionUtils.unionSet(existingSet, addedSet));
		
		// The merged sets replace the stored values for their keys; test paths already stored
		// under a key but missing from its new set are not kept.
		setValues(new PairList<>(mergedCodeToTestPathMappings));
	}
	
	// Removes the whole test-path set of each given code path.
	public void removeCodeToTestPathsMappings(List<String> codeUniformPaths) throws StorageException {
		removeValues(codeUniformPaths);
	}
}
