package com.melnevo.index.testimpact;

import com.google.common.annotations.VisibleForTesting;
import com.melnevo.index.testgap.MethodLocation;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.IndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.engine.persistence.store.util.StringKeyCollectingCallback;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;

/**
 * An index holding information about the method ids found in a resource.
 */
@Index(name = MethodIdIndex.INDEX_NAME, options = { EStorageOption.COMPRESSED, EStorageOption.BRANCHED })
public class MethodIdIndex extends IndexBase implements IProjectIndex {

	/** The name of this index. */
	public static final String INDEX_NAME = "methods-to-ids";

	/** Constructor. */
	public MethodIdIndex(IStore store) {
		super(store);
	}

	/** @return Method id of a given method location. */
	public MethodId getMethodId(MethodLocation method) throws StorageException {
		MethodLocationOffsetMapping methodLocationOffsetMapping = getAllMappingsFor(method.getUniformPath());
		if (methodLocationOffsetMapping == null) {
			return null;
		}
		Integer id = methodLocationOffsetMapping.getId(method.getRegion());
		if (id == null) {
			return null;
		}
		// The id only means something together with its path, so the pooled MethodId combines
		// both.
		return MethodIdPool.getOrCreate(method.getUniformPath(), id);
	}

	/** @return Mappings for the given uniform paths. */
	public MethodIdMap getAllMappingsFor(List<String> uniformPaths) throws StorageException {
		List<MethodLocationOffsetMapping> methodLocationOffsetMappings = StorageUtils
				.deserializeValues(store.getWithStrings(uniformPaths));
		// zipAsMap pairs paths and values by position, so a path with no stored value maps to
		// null.
		return new MethodIdMap(CollectionUtils.zipAsMap(uniformPaths, methodLocationOffsetMappings));
	}

	/** @return Mappings for the given uniform path. */
	public MethodLocationOffsetMapping getAllMappingsFor(String uniformPath) throws StorageException {
		return StorageUtils.deserialize(store.getWithString(uniformPath));
	}

	/** @return Mappings for each method id. */
	private MethodIdMap getAllMappingsForMethodIds(Collection<MethodId> methodIds) throws StorageException {
		List<String> uniformPaths = CollectionUtils.mapDistinct(methodIds, MethodId::getUniformPath);
		return getAllMappingsFor(uniformPaths);
	}

	/** @return Method locations for the given method IDs. */
	public List<MethodLocation> getMethodLocations(Collection<MethodId> methodKeys) throws StorageException {
		MethodIdMap methodIdsMapping = getAllMappingsForMethodIds(methodKeys);
		return CollectionUtils.map(methodKeys, methodIdsMapping::getMethodLocation);
	}

	/** Updates the index to now use the given method location offset mappings. */
	public void storeUpdatedMappings(MethodIdMap methodIdMap) throws StorageException {
		PairList<String, byte[]> valuesToUpdate = new PairList<>();
		List<String> keysToRemove = new ArrayList<>();
		for (Map.Entry<String, MethodLocationOffsetMapping> entry : methodIdMap.entrySet()) {
			String uniformPath = entry.getKey();
			MethodLocationOffsetMapping methodLocationOffsetMapping = entry.getValue();
			// A null or empty mapping removes the key. An unchanged non-empty mapping is skipped
			// so it is not written again.
			if (methodLocationOffsetMapping != null && !methodLocationOffsetMapping.isEmpty()) {
				if (methodLocationOffsetMapping.hasBeenUpdated()) {
					valuesToUpdate.add(uniformPath, StorageUtils.serialize(methodLocationOffsetMapping));
				}
			} else {
				// if the new mapping is empty, it no longer maps any ids
				keysToRemove.add(uniformPath);
			}
		}
		// Writes happen before removals. The two lists never share a path, so the order does not
		// matter.
		store.putWithStrings(valuesToUpdate);
		store.removeWithStrings(keysToRemove);
	}

	/** @return All mappings for this index grouped by uniform path. */
	@VisibleForTesting
	public MethodIdMap getMappingsForAllPaths() throws StorageException {
		List<String> uniformPaths = new ArrayList<>();
		// The empty prefix matches every key in the store.
		store.scanKeys("", new StringKeyCollectingCallback(uniformPaths));
		List<MethodLocationOffsetMapping> methodLocationOffsetMappings = StorageUtils
				.deserializeValues(store.getWithStrings(uniformPaths));
		return new MethodIdMap(CollectionUtils.zipAsMap(uniformPaths, methodLocationOffsetMappings));
	}
}
