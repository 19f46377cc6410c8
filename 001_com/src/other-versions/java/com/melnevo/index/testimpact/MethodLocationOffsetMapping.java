package com.melnevo.index.testimpact;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import org.solmerio.lib.commons.region.OffsetBasedRegion;

/** Stores a mapping between {@link MethodLocation}s and their corresponding {@link MethodId#id}s */
class MethodLocationOffsetMapping implements Serializable {
	private static final long serialVersionUID = 1L;
	/**
	 * Only the id to region map is serialized; the reverse map is rebuilt on demand.
	 */
	private final Map<Long, OffsetBasedRegion> mapping = new HashMap<>();
	private transient Map<OffsetBasedRegion, Long> reverseMapping;

	/**
	 * Ids start at 1 and only grow, so removed ids are never reused.
	 */
	private long nextId = 1;
	/**
	 * Transient, so a deserialized mapping always starts as not updated.
	 */
	private transient boolean updated = false;

	/** Creates a new empty mapping */
	public MethodLocationOffsetMapping() {
	}

	/** Copies an existing {@link MethodLocationOffsetMapping} into a new one */
	public MethodLocationOffsetMapping(MethodLocationOffsetMapping methodLocationOffsetMapping) {
		// The reverse map is not copied; it is rebuilt lazily on first lookup.
		mapping.putAll(methodLocationOffsetMapping.mapping);
		nextId = methodLocationOffsetMapping.nextId;
		updated = methodLocationOffsetMapping.updated;
	}

	/** Returns the mapped {@link MethodId#id} for a given {@link OffsetBasedRegion} or {@code null} if none */
	public Long getId(OffsetBasedRegion region) {
		ensureReverseMappingExists();
		return reverseMapping.get(region);
	}

	/**
	 * Returns the {@link MethodId#id} of the {@link OffsetBasedRegion} and adds a new one to the mapping if no id exists
	 * already
	 */
	public long getOrInsertRegion(OffsetBasedRegion offsetBasedRegion) {
		ensureReverseMappingExists();
		return reverseMapping.computeIfAbsent(offsetBasedRegion, region -> {
			long newId = nextId++;
			mapping.put(newId, region);
			updated = true;
			return newId;
		});
	}

	/** Updates the {@link OffsetBasedRegion} for the given {@link MethodId#id} */
	public void changeRegion(long id, OffsetBasedRegion newRegion) {
		OffsetBasedRegion previousRegion = mapping.put(id, newRegion);
		// If the reverse map was never built, it is rebuilt later from the already updated forward
		// map.
		if (reverseMapping != null) {
			reverseMapping.remove(previousRegion);
			reverseMapping.put(newRegion, id);
		}
		updated = true;
	}

	/** Removes the mapping for the given {@link MethodId#id} */
	public void removeId(long id) {
		OffsetBasedRegion region = mapping.remove(id);
		if (reverseMapping != null) {
			reverseMapping.remove(region);
		}
		updated = true;
	}

	/** Returns the {@link OffsetBasedRegion} for the given {@link MethodId#id} */
	public OffsetBasedRegion getLocation(long id) {
		return mapping.get(id);
	}

	private void ensureReverseMappingExists() {
		if (reverseMapping != null) {
			return;
		}
		reverseMapping = new HashMap<>();
		// Lambda parameters are misnamed: the first is the id, the second the region.
		mapping.forEach((region, id) -> reverseMapping.put(id, region));
	}

	/** Returns true if no {@link MethodLocation} to {@link MethodId} mappings exist */
	public boolean isEmpty() {
		return mapping.isEmpty();
	}

	/** Returns true if mappings have been added, changed or removed */
	public boolean hasBeenUpdated() {
		return updated;
	}
}
