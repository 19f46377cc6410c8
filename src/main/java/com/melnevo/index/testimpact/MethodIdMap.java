package com.melnevo.index.testimpact;

import com.google.common.base.Preconditions;
import com.melnevo.index.testgap.MethodLocation;

import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.solmerio.lib.commons.region.OffsetBasedRegion;

/**
 * Maps from uniform paths to {@link MethodLocationOffsetMapping}s.
 */
public class MethodIdMap {

	private final Map<String, MethodLocationOffsetMapping> methodLocationOffsetMappings;

	/** Constructor. */
	public MethodIdMap(Map<String, MethodLocationOffsetMapping> methodLocationOffsetMappings) {
		this.methodLocationOffsetMappings = methodLocationOffsetMappings;
	}

	/** Copy constructor. */
	public MethodIdMap(MethodIdMap methodIdMap) {
		// Null entries are dropped and each mapping is deep-copied, so changes to the copy do not
		// affect the source map.
		methodLocationOffsetMappings = methodIdMap.methodLocationOffsetMappings.entrySet().stream()
				.filter(entry -> entry.getValue() != null)
				.collect(Collectors.toMap(Map.Entry::getKey, entry -> new MethodLocationOffsetMapping(entry.getValue())));
	}

	/** @return Method location for the given method id. */
	public MethodLocation getMethodLocation(MethodId methodId) {
		MethodLocationOffsetMapping methodLocationOffsetMapping = methodLocationOffsetMappings.get(methodId.getUniformPath());
		if (methodLocationOffsetMapping == null) {
			return null;
		}
		OffsetBasedRegion region = methodLocationOffsetMapping.getLocation(methodId.getId());
		if (region == null) {
			return null;
		}
		return new MethodLocation(methodId.getUniformPath(), region);
	}

	/** @return All entries in this map. */
	public Iterable<? extends Map.Entry<String, MethodLocationOffsetMapping>> entrySet() {
		return methodLocationOffsetMappings.entrySet();
	}

	public Set<String> getUniformPaths() {
		return methodLocationOffsetMappings.keySet();
	}

	/** @return Method id of a given method location. */
	public MethodId getMethodId(MethodLocation method) {
		MethodLocationOffsetMapping methodLocationOffsetMapping = methodLocationOffsetMappings
				.get(method.getUniformPath());
		if (methodLocationOffsetMapping == null) {
			return null;
		}
		Integer id = methodLocationOffsetMapping.getId(method.getRegion());
		if (id == null) {
			return null;
		}
		return MethodIdPool.getOrCreate(method.getUniformPath(), id);
	}

	/**
	 * Returns MethodId for a given MethodLocation even if the given location is not
	 * present in the map.
	 */
	public MethodId getOrInsertMethodLocation(MethodLocation methodLocation) {
		// A mapping is created for an unknown path, and an id is assigned to an unknown region.
		int id = methodLocationOffsetMappings
				.computeIfAbsent(methodLocation.getUniformPath(), key -> new MethodLocationOffsetMapping())
				.getOrInsertRegion(methodLocation.getRegion());
		return MethodIdPool.getOrCreate(methodLocation.getUniformPath(), id);
	}

	/** Adjust region of a methodId if region has changed. */
	public void changeRegion(MethodId parentMethodId, MethodLocation parentMethodLocation,
			MethodLocation childMethodLocation) {
		Preconditions
				.checkArgument(parentMethodLocation.getUniformPath().equals(childMethodLocation.getUniformPath()));
		// An unchanged region is skipped so the mapping is not marked as updated.
		if (parentMethodLocation.getRegion().equals(childMethodLocation.getRegion())) {
			return;
		}
		// This throws if the path has no mapping. The parent id is kept and only its region moves.
		methodLocationOffsetMappings.get(parentMethodLocation.getUniformPath())
				.changeRegion(parentMethodId.getId(), childMethodLocation.getRegion());
	}

	/** Removes the given method id. */
	public void removeMethodId(MethodId methodId) {
		// This throws if the path has no mapping.
		methodLocationOffsetMappings.get(methodId.getUniformPath()).removeId(methodId.getId());
	}

	/** Inserts the given mapping for the given uniform path. */
	public void insert(String uniformPath, MethodLocationOffsetMapping methodLocationOffsetMapping) {
		methodLocationOffsetMappings.put(uniformPath, methodLocationOffsetMapping);
	}

	/** Adds all mappings in the given MethodIdMap to the current instance. */
	public void insertAll(MethodIdMap allMappingsFor) {
		// Entries share their mapping instances with the given map, and existing paths are
		// overwritten.
		methodLocationOffsetMappings.putAll(allMappingsFor.methodLocationOffsetMappings);
	}
}
