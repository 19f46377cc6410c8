package com.melnevo.index.usage;

import com.melnevo.index.testgap.MethodLocation;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.LongIndex;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Counts how often each method was used in production (from usage data reports). Keyed by the index key of the
 * method's location ({@link MethodLocation#toIndexKey()}).
 */
@Index(name = MethodUsageCountIndex.INDEX_NAME, options = EStorageOption.BRANCHED)
public class MethodUsageCountIndex extends LongIndex implements IProjectIndex {

	/** The name of the index. */
	public static final String INDEX_NAME = "method-usage-count";

	/** Constructor. */
	public MethodUsageCountIndex(IStore store) {
		super(store);
	}

	/** Adds the deltas to the usage counts of the methods (a method without count starts at 0). */
	public void addUsageCountDeltas(PairList<MethodLocation, Long> locationsAndDeltas) throws StorageException {
		List<String> keys = new ArrayList<>();
		for (MethodLocation location : locationsAndDeltas.getFirstList()) {
			keys.add(location.toIndexKey());
		}
		Map<String, Long> counts = getValuesByKeys(keys);
		for (int i = 0; i < keys.size(); i++) {
			// merge inserts the delta for a key without a stored count, matching a start at 0. A
			// location listed twice gets both deltas: stored 5 with deltas 2 and 3 gives 10.
			counts.merge(keys.get(i), locationsAndDeltas.getSecond(i), Long::sum);
		}
		PairList<String, Long> values = new PairList<>();
		counts.forEach(values::add);
		setValues(values);
	}

	/**
	 * Moves the usage counts of methods whose location changed: each old location key maps to the new key of the
	 * method, or to {@code null} if the method was removed, in which case its count is dropped. A count moved onto a
	 * location that already has one is added to it. A {@code null} old location (the dummy predecessor's key of a
	 * method new at this commit) has no count to move.
	 */
	public void applyMethodLocationChanges(Map<String, String> oldToNewLocations) throws StorageException {
		List<String> oldKeys = new ArrayList<>(oldToNewLocations.keySet());
		// A map has at most one null key, so removing the first null is enough.
		oldKeys.remove(null);
		Map<String, Long> oldCounts = getValuesByKeys(oldKeys);
		// The old entries are removed before the new ones are written, so a moved count is not
		// kept under both keys.
		removeValues(oldKeys);

		PairList<String, Long> moved = new PairList<>();
		for (Map.Entry<String, Long> oldCount : oldCounts.entrySet()) {
			String newKey = oldToNewLocations.get(oldCount.getKey());
			if (newKey != null) {
				moved.add(newKey, oldCount.getValue());
			}
		}
		Map<String, Long> existing = getValuesByKeys(moved.getFirstList());
		PairList<String, Long> values = new PairList<>();
		for (int i = 0; i < moved.size(); i++) {
			// merge also updates existing, so several old keys moved onto one new key add up.
			// Counts 4 and 6 moved onto a key holding 1 give 5 and then 11, and the later pair
			// carries the total.
			Long sum = existing.merge(moved.getFirst(i), moved.getSecond(i), Long::sum);
			values.add(moved.getFirst(i), sum);
		}
		setValues(values);
	}
}
