package com.melnevo.index.testimpact;

import com.google.common.base.Preconditions;
import com.melnevo.index.testgap.MethodLocation;

import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.solmerio.lib.commons.region.OffsetBasedRegion;

/** Maps file paths to mappings from {@link MethodLocation}s to {@link MethodId}s. */
public class MethodIdMap {

	/**
	 * Keys are uniform paths; values may be null where a path was looked up and nothing was
	 * stored, so callers must check before use.
	 */
	private final Map<String, MethodLocationOffsetMapping> methodLocationOffsetMappings;

	/** Creates a map backed by the given mappings. */
	public MethodIdMap(Map<String, MethodLocationOffsetMapping> methodLocationOffsetMappings) {
		this.methodLocationOffsetMappings = methodLocationOffsetMappings;
	}

	/** Copies an existing map. */
	public MethodIdMap(MethodIdMap methodIdMap) {
		// Null values are dropped and each remaining mapping is copied, so changes to the copy
		// never reach the source map's mappings.
		methodLocationOffsetMappings = methodIdMap.methodLocationOffsetMappings.entrySet()
				.stream()
				.filter(entry -> entry.getValue() != null)
				.collect(Collectors.toMap(Map.Entry::getKey, entry -> new MethodLocationOffsetMapping(entry.getValue()))
		);
	}

	/** Returns the {@link MethodLocation} for the given {@link MethodId} or {@code null} if none could be found. */
	public MethodLocation getMethodLocation(MethodId methodId) {
		MethodLocationOffsetMapping methodLocationOffsetMapping =
				methodLocationOffsetMappings.get(methodId.getUniformPath());
		if (methodLocationOffsetMapping == null) {
			return null;
		}
		// A null region means the id was removed or never assigned in this file's mapping.
		OffsetBasedRegion region = methodLocationOffsetMapping.getLocation(methodId.getId());
		if (region == null) {
			return null;
		}
		return new MethodLocation(methodId.getUniformPath(), region);
	}

	/** Maps a uniformPath to its {@link MethodLocationOffsetMapping} */
	public Iterable<? extends Map.Entry<String, MethodLocationOffsetMapping>> entrySet() {
		return methodLocationOffsetMappings.entrySet();
	}

	/**
	 * Returns the live key set, so it reflects later inserts and removals.
	 */
	public Set<String> getUniformPaths() {
		return methodLocationOffsetMappings.keySet();
	}

	/** Returns the {@link MethodId} for the given {@link MethodLocation} or {@code null} if none could be found. */
	public MethodId getMethodId(MethodLocation method) {
		MethodLocationOffsetMapping methodLocationOffsetMapping =
				methodLocationOffsetMappings.get(method.getUniformPath());
		if (methodLocationOffsetMapping == null) {
			return null;
		}
		Long id = methodLocationOffsetMapping.getId(method.getRegion());
		if (id == null) {
			return null;
		}
		// Goes through the pool so equal path and id pairs share one instance.
		return MethodIdPool.getOrCreate(method.getUniformPath(), id);
	}

	/** Returns the {@link MethodId} for the given {@link MethodLocation} and generates a new one if it doesn't exist. */
	public MethodId getOrInsertMethodLocation(MethodLocation methodLocation) {
		// An unseen path gets a fresh mapping whose ids start at 1; an unseen region in a known
		// path gets that mapping's next id.
		long id = methodLocationOffsetMappings
				.computeIfAbsent(methodLocation.getUniformPath(), key -> new MethodLocationOffsetMapping())
				.getOrInsertRegion(methodLocation.getRegion());
		return MethodIdPool.getOrCreate(methodLocation.getUniformPath(), id);
	}

	/** Changes the {@link OffsetBasedRegion} for the given {@link MethodId} */
	public void changeRegion(MethodId parentMethodId, MethodLocation parentMethodLocation,
			MethodLocation childMethodLocation) {
		// Changing a region across files is not supported; moves must be handled by removing and
		// inserting instead.
		Preconditions.checkArgument(parentMethodLocation.getUniformPath().equals(childMethodLocation.getUniformPath()));
		// Equal regions need no update, which also keeps the mapping's updated flag untouched.
		if (parentMethodLocation.getRegion().equals(childMethodLocation.getRegion())) {
			return;
		}
		// Assumes the path already has a non-null mapping; otherwise this throws a
		// NullPointerException.
		methodLocationOffsetMappings.get(parentMethodLocation.getUniformPath())
				.changeRegion(parentMethodId.getId(), childMethodLocation.getRegion());
	}

	/** Removes the {@link MethodId} */
	public void removeMethodId(MethodId methodId) {
		// Same precondition as changeRegion: the path must already be mapped.
		methodLocationOffsetMappings.get(methodId.getUniformPath()).removeId(methodId.getId());
	}

	/** Insert a {@link MethodLocationOffsetMapping} for a uniformPath. */
	public void insert(String uniformPath, MethodLocationOffsetMapping methodLocationOffsetMapping) {
		methodLocationOffsetMappings.put(uniformPath, methodLocationOffsetMapping);
	}

	/** Insert a {@link MethodIdMap} for multiple uniformPaths */
	public void insertAll(MethodIdMap allMappingsFor) {
		// Existing entries for the same paths are replaced, not merged.
		methodLocationOffsetMappings.putAll(allMappingsFor.methodLocationOffsetMappings);
	}
}
