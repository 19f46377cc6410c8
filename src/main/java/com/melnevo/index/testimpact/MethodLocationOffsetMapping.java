package com.melnevo.index.testimpact;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import org.solmerio.lib.commons.region.OffsetBasedRegion;

/**
 * A mapping between method ids and the regions of the corresponding methods
 * within a single uniform path.
 */
class MethodLocationOffsetMapping implements Serializable {

	private static final long serialVersionUID = 1L;

	/** The mapping from ids to the location of the corresponding method. */
	private final Map<Integer, OffsetBasedRegion> mapping;

	/** The mapping from locations to corresponding IDs. */
	private transient Map<OffsetBasedRegion, Integer> reverseMapping;

	/** The next unused id. */
	private int nextId = Integer.MIN_VALUE;

	/** Indicates whether the associated method ids have changed. */
	private transient boolean updated = false;

	public MethodLocationOffsetMapping() {
		this.mapping = new HashMap<>();
	}

	public MethodLocationOffsetMapping(MethodLocationOffsetMapping methodLocationOffsetMapping) {
		this.mapping = new HashMap<>();
		this.mapping.putAll(methodLocationOffsetMapping.mapping);
		this.nextId = methodLocationOffsetMapping.nextId;
		// reverseMapping is not copied. The copy rebuilds it lazily from mapping.
		this.updated = methodLocationOffsetMapping.updated;
	}

	/** @return Id associated with given region. */
	public Integer getId(OffsetBasedRegion region) {
		ensureReverseMappingExists();
		return reverseMapping.get(region);
	}

	/** Gets the ID assigned to the given region, assigning a new one if there is none yet. */
	public int getOrInsertRegion(OffsetBasedRegion offsetBasedRegion) {
		ensureReverseMappingExists();
		return reverseMapping.computeIfAbsent(offsetBasedRegion, region -> {
			// Ids only go up and are never reused after removeId, because nextId is serialized
			// along with the mapping.
			int newId = nextId++;
			mapping.put(newId, region);
			updated = true;
			return newId;
		});
	}

	/** Removes region currently assigned to given ID and replaces it with given one. */
	public void changeRegion(int id, OffsetBasedRegion newRegion) {
		OffsetBasedRegion previousRegion = mapping.put(id, newRegion);
		// If the reverse mapping has not been built yet, there is nothing to update here; it will
		// be rebuilt from mapping when needed.
		if (reverseMapping != null) {
			reverseMapping.remove(previousRegion);
			reverseMapping.put(newRegion, id);
		}
		updated = true;
	}

	/** Removes the given ID and its corresponding {@link OffsetBasedRegion}. */
	public void removeId(int id) {
		OffsetBasedRegion region = mapping.remove(id);
		if (reverseMapping != null) {
			reverseMapping.remove(region);
		}
		updated = true;
	}

	/** @return {@link OffsetBasedRegion} associated with given ID. */
	public OffsetBasedRegion getLocation(int id) {
		return mapping.get(id);
	}

	/** Lazily builds the reverse mapping if it does not exist yet. */
	private void ensureReverseMappingExists() {
		if (reverseMapping != null) {
			return;
		}

		reverseMapping = new HashMap<>();
		// The lambda parameter names are swapped: the key is the id and the value is the region,
		// so this stores region to id.
		mapping.forEach((region, id) -> reverseMapping.put(id, region));
	}

	/** @return true if this Mapping is empty. */
	public boolean isEmpty() {
		return mapping.isEmpty();
	}

	/** @return true if the mapping has been updated. */
	public boolean hasBeenUpdated() {
		return updated;
	}
}
