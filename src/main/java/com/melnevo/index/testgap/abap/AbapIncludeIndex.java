/*
 * Stores a file's include relation in both directions under two key prefixes: the outbound key of
 * a path holds the files it includes, and the inbound key holds the files that include it.
 * storeIncludes and removeIncludes update both sides together so each entry has a mirror entry
 * under the other key. Transitive queries walk one of the two directions. No stored set is ever
 * empty, because emptied sets are deleted and missing keys read as empty sets.
 */
package com.melnevo.index.testgap.abap;

import java.util.HashSet;
import java.util.Optional;
import java.util.Set;
import java.util.Stack;

import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.PartitionedIndexBase;
import org.solmerio.engine.persistence.index.SerializationBasedValueIndex;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;

/** Keeps track of which abap file contains (i.e. includes) which other files. */
@Index(name = AbapIncludeIndex.INDEX_NAME, options = { EStorageOption.BRANCHED, EStorageOption.COMPRESSED })
public class AbapIncludeIndex extends SerializationBasedValueIndex<HashSet<String>> implements IProjectIndex {

	/** Index name */
	public static final String INDEX_NAME = "abap-includes";

	/** Key prefix for the files that include a path. */
	public static final String DIRECTION_INBOUND = "i";

	/** Key prefix for the files included by a path. */
	public static final String DIRECTION_OUTBOUND = "o";

	/** Constructor. */
	public AbapIncludeIndex(IStore store) {
		super(store);
	}

	/** Stores the includes of the given path. */
	public void storeIncludes(String uniformPath, Set<String> includes) throws StorageException {
		// The old outbound set is needed to change only the inbound entries that differ from the
		// new set.
		Set<String> oldOutbound = replace(PartitionedIndexBase.makeKey(DIRECTION_OUTBOUND, uniformPath), includes);

		// For example, old {A, B} and new {B, C} remove the path from A's inbound set and add it
		// to C's, leaving B untouched.
		for (String orphaned : CollectionUtils.differenceSet(oldOutbound, includes)) {
			removeFromValueSet(PartitionedIndexBase.makeKey(DIRECTION_INBOUND, orphaned), uniformPath);
		}
		for (String adopted : CollectionUtils.differenceSet(includes, oldOutbound)) {
			addToValueSet(PartitionedIndexBase.makeKey(DIRECTION_INBOUND, adopted), uniformPath);
		}
	}

	/** Removes all includes of the given path. */
	public void removeIncludes(String uniformPath) throws StorageException {
		// The inbound set lists files that include this path, so the path is taken out of their
		// outbound sets; the outbound loop below mirrors this.
		for (String included : getInbound(uniformPath)) {
			removeFromValueSet(PartitionedIndexBase.makeKey(DIRECTION_OUTBOUND, included), uniformPath);
		}
		for (String includedBy : getOutbound(uniformPath)) {
			removeFromValueSet(PartitionedIndexBase.makeKey(DIRECTION_INBOUND, includedBy), uniformPath);
		}

		// Both own keys are deleted last, after their contents were used to clean the mirror
		// entries.
		removeValue(PartitionedIndexBase.makeKey(DIRECTION_INBOUND, uniformPath));
		removeValue(PartitionedIndexBase.makeKey(DIRECTION_OUTBOUND, uniformPath));
	}

	/**
	 * Returns all abap files that transitively include the given path, including
	 * indirect includes
	 */
	public Set<String> getInboundTransitive(String uniformPath) throws StorageException {
		return getTransitive(uniformPath, this::getInbound);
	}

	/**
	 * Returns all abap files that are transitively included by the given path,
	 * including indirect includes
	 */
	public Set<String> getOutboundTransitive(String uniformPath) throws StorageException {
		return getTransitive(uniformPath, this::getOutbound);
	}

	private static Set<String> getTransitive(String uniformPath,
			CollectionUtils.FunctionWithException<String, Set<String>, StorageException> dependentsGetter)
			throws StorageException {
		// Depth-first walk over a stack; paths already visited are not pushed again, so include
		// cycles terminate.
		Set<String> visited = new HashSet<>();
		Set<String> result = new HashSet<>();
		Stack<String> unvisitedInbound = new Stack<>();
		unvisitedInbound.push(uniformPath);
		while (!unvisitedInbound.isEmpty()) {
			String currentPath = unvisitedInbound.pop();
			// The start path enters the result only if a cycle leads back to it.
			visited.add(currentPath);
			Set<String> inbound = dependentsGetter.apply(currentPath);
			result.addAll(inbound);
			// The difference is taken against visited paths only, so a path reached by two routes
			// may be pushed and expanded twice.
			unvisitedInbound.addAll(CollectionUtils.differenceSet(inbound, visited));
		}
		return result;
	}

	private Set<String> getOutbound(String uniformPath) throws StorageException {
		return getNullSafe(PartitionedIndexBase.makeKey(DIRECTION_OUTBOUND, uniformPath));
	}

	private Set<String> getInbound(String uniformPath) throws StorageException {
		return getNullSafe(PartitionedIndexBase.makeKey(DIRECTION_INBOUND, uniformPath));
	}

	// A missing key starts a new set.
	private void addToValueSet(String key, String value) throws StorageException {
		HashSet<String> set = getNullSafe(key);
		set.add(value);
		setValue(key, set);
	}

	private void removeFromValueSet(String key, String value) throws StorageException {
		HashSet<String> values = getValue(key);
		if (values == null) {
			return;
		}
		values.remove(value);
		// An emptied set is deleted rather than stored, so absence and emptiness mean the same.
		if (values.isEmpty()) {
			removeValue(key);
		} else {
			setValue(key, values);
		}
	}

	// Returns the previous set, or an empty one, so callers can compute what was added and
	// removed.
	private Set<String> replace(String key, Set<String> newValues) throws StorageException {
		HashSet<String> oldValues = getNullSafe(key);
		if (newValues.isEmpty()) {
			removeValue(key);
		} else {
			// The value type is HashSet, so any given Set is copied into one before storing.
			setValue(key, new HashSet<>(newValues));
		}
		return oldValues;
	}

	private HashSet<String> getNullSafe(String key) throws StorageException {
		return Optional.ofNullable(getValue(key)).orElseGet(HashSet::new);
	}
}
