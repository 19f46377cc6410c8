/*
 * Keeps, per commit key, the method locations newly covered in that commit, grouped by partition
 * and stored as one serialized value per commit. storeMethodsAsNewlyCovered reads the stored value
 * under a per-commit lock, merges in the new locations and writes the value back;
 * getNewlyCoveredMethodLocations reads it and unions the requested partitions. Serialization
 * inverts the grouping so each location is written once together with its partitions, using the
 * string-pool serializer and deserializer subclasses. performRollback removes, per branch, the
 * commits after the given timestamp.
 */
package com.melnevo.index.testgap.trend;

import com.google.common.annotations.VisibleForTesting;
import com.melnevo.index.testgap.MethodLocation;
import com.melnevo.index.utils.StringPoolDeserializer;
import com.melnevo.index.utils.StringPoolSerializer;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.locks.Lock;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.IndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.rollback.IRollbackableIndex;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.KeyCollectingCallback;
import org.solmerio.lib.commons.collections.SetMap;
import org.solmerio.lib.commons.region.OffsetBasedRegion;

/**
 * Stores the newly covered method locations for every commit. The index is a mapping ({@link CommitDescriptor} to
 * the {@link MethodLocation MethodLocations} which were newly covered in that commit). The {@link MethodLocation
 * MethodLocations} are further grouped by partition.
 */
@SuppressWarnings("restriction")
@Index(name = NewlyCoveredMethodsIndex.INDEX_NAME, options = {EStorageOption.COMPRESSED, EStorageOption.COMMIT_ISOLATED})
public class NewlyCoveredMethodsIndex extends IndexBase implements IRollbackableIndex, IProjectIndex {

	/** The name of this index. */
	public static final String INDEX_NAME = "newly-covered-methods";

	public NewlyCoveredMethodsIndex(IStore store) {
		super(store);
	}

	/** Store the new methods for this commit for the given partition. */
	@VisibleForTesting
	void storeMethodsAsNewlyCovered(CommitDescriptor commit, String partition, List<MethodLocation> newlyCoveredMethods)
			throws StorageException {
		// Wraps the single partition in a one-entry map and delegates to the per-partition
		// overload.
		storeMethodsAsNewlyCovered(commit, Collections.singletonMap(partition, newlyCoveredMethods));
	}

	/** Store the new methods for this commit per partition. */
	public void storeMethodsAsNewlyCovered(CommitDescriptor commit,
			Map<String, List<MethodLocation>> newlyCoveredMethodsByPartition) throws StorageException {
		// The lock is keyed by the commit's string form, so two stores for the same commit run
		// their read-merge-write one after the other instead of one overwriting the other's
		// additions.
		Lock lock = store.obtainLock(commit.toString());
		try {
			lock.lock();
			// A commit without a stored value deserializes to an empty map, so the first store
			// starts from nothing; later stores add to the existing partition sets.
			SetMap<String, MethodLocation> originalValue = deserialize(store.get(commit.toBranchTimestampKey()));
			for (Map.Entry<String, List<MethodLocation>> entry : newlyCoveredMethodsByPartition.entrySet()) {
				for (MethodLocation location : entry.getValue()) {
					originalValue.add(entry.getKey(), location);
				}
			}
			store.put(commit.toBranchTimestampKey(), serialize(originalValue));
		} finally {
			lock.unlock();
		}
	}

	/** Get the {@link MethodLocation MethodLocations} which were newly covered for the given commit and partitions. */
	public @NonNull Set<MethodLocation> getNewlyCoveredMethodLocations(CommitDescriptor commit,
			List<String> partitions) throws StorageException {
		// An unknown commit or a partition absent from the stored map contributes nothing, so the
		// result can be empty but is never null.
		SetMap<String, MethodLocation> result = deserialize(store.get(commit.toBranchTimestampKey()));
		Set<MethodLocation> locations = new HashSet<>();
		for (String partition : partitions) {
			locations.addAll(result.getCollectionOrEmpty(partition));
		}
		return locations;
	}

	@Override
	public void performRollback(Map<String, Long> timestampByBranch) throws StorageException {
		ArrayList<byte[]> toDelete = new ArrayList<>();
		for (Map.Entry<String, Long> branchAndTimestamp : timestampByBranch.entrySet()) {
			String branch = branchAndTimestamp.getKey();
			long timestamp = branchAndTimestamp.getValue();
			// Starting at timestamp + 1 keeps the commit exactly at the limit: with a limit of 100
			// the scan begins at 101 and runs to the latest key of that branch.
			byte[] beginKey = new CommitDescriptor(branch, timestamp + 1).toBranchTimestampKey();
			// Every branch's scan appends to the same list, so a single remove call deletes the
			// keys of all branches.
			KeyCollectingCallback callback = new KeyCollectingCallback(toDelete);
			byte[] endKey = CommitDescriptor.latestOnBranch(branch).toBranchTimestampKey();
			store.scanKeys(beginKey, endKey, callback);
		}
		store.remove(toDelete);
	}

	/** Returns all {@link CommitDescriptor CommitDescriptors} contained in the index. */
	@VisibleForTesting
	List<CommitDescriptor> getAllKeys() throws StorageException {
		List<CommitDescriptor> result = new ArrayList<>();
		// An empty prefix matches every key, so each stored commit is decoded and returned.
		store.scanKeys("", (key, value) -> result.add(CommitDescriptor.fromBranchTimestampKey(key)));
		return result;
	}

	/** Serializes a {@link SetMap} from partition names to all {@link MethodLocation MethodLocations} for each key. */
	private static byte[] serialize(SetMap<String, MethodLocation> partitionToMethodLocations) {
		StringPoolSerializer serializer = new MethodLocationSerializer(partitionToMethodLocations);
		for (String partition : partitionToMethodLocations.getKeys()) {
			serializer.addString(partition);
			partitionToMethodLocations.getCollectionOrEmpty(partition).forEach(
					methodLocation -> serializer.addString(methodLocation.getUniformPath()));
		}
		return serializer.serialize();
	}

	// Null data, returned for a commit that has never been stored, yields an empty map instead of
	// a failure.
	private static SetMap<String, MethodLocation> deserialize(byte[] data) {
		SetMap<String, MethodLocation> result = new SetMap<>();
		if (data == null) {
			return result;
		}
		new MethodLocationDeserializer(result).deserialize(data);
		return result;
	}

	private static class MethodLocationSerializer extends StringPoolSerializer {

		private final SetMap<String, MethodLocation> partitionToMethodLocations;

		private MethodLocationSerializer(SetMap<String, MethodLocation> partitionToMethodLocations) {
			this.partitionToMethodLocations = partitionToMethodLocations;
		}

		@Override
		protected void serializeData(DataOutputStream dos) throws IOException {
			// The layout is a location count, then for each location its uniform path, region
			// start, region end, partition count and partition names. The inversion writes a
			// location shared by two partitions once, with both names.
			SetMap<MethodLocation, String> methodLocationToPartitions = partitionToMethodLocations.invert();
			dos.writeInt(methodLocationToPartitions.getKeys().size());
			for (Map.Entry<MethodLocation, Set<String>> entry : methodLocationToPartitions) {
				MethodLocation methodLocation = entry.getKey();
				writeString(methodLocation.getUniformPath(), dos);
				dos.writeInt(methodLocation.getRegion().getStart());
				dos.writeInt(methodLocation.getRegion().getEnd());
				Set<String> partitions = entry.getValue();
				dos.writeInt(partitions.size());
				for (String partition : partitions) {
					writeString(partition, dos);
				}
			}
		}
	}

	private static class MethodLocationDeserializer extends StringPoolDeserializer {

		private final SetMap<String, MethodLocation> result;

		private MethodLocationDeserializer(SetMap<String, MethodLocation> result) {
			this.result = result;
		}

		@Override
		protected void deserializeData(DataInputStream din) throws IOException {
			// Reads the fields in exactly the order that serializeData wrote them.
			int locationCount = din.readInt();
			for (int i = 0; i < locationCount; i++) {
				// Java evaluates arguments left to right, so the first readInt yields the region
				// start and the second the end, matching the write order.
				MethodLocation methodLocation = new MethodLocation(readString(din),
						new OffsetBasedRegion(din.readInt(), din.readInt()));
				int partitionCount = din.readInt();
				for (int j = 0; j < partitionCount; j++) {
					// Adding the location under each of its partitions restores the original
					// partition-to-locations grouping.
					result.add(readString(din), methodLocation);
				}
			}
		}
	}
}
