package com.melnevo.index.testgap;

import com.melnevo.index.utils.StringPoolDeserializer;
import com.melnevo.index.utils.StringPoolSerializer;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.IndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.rollback.IRollbackableIndex;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.io.ByteArrayUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Stores merged test information per branch&commit and method id.
 * The information includes in which commit the test method or its relevant dependencies were modified for the last time. 
 */
@Index(name = MergedTestInfoIndex.INDEX_NAME, options = { EStorageOption.COMPRESSED, EStorageOption.COMMIT_ISOLATED })
public class MergedTestInfoIndex extends IndexBase implements IProjectIndex, IRollbackableIndex {

	/** Index name */
	public static final String INDEX_NAME = "merged-test-info";

	/**
	 * @param store initialized store of index.
	 */
	public MergedTestInfoIndex(IStore store) {
		super(store);
	}

	/**
	 * Stores for each method/test id in this commit in which commit it was modified or any of its dependencies were modified.
	 */
	public void setTestOriginsForCommit(CommitDescriptor targetCommit,
			Map<String, CommitDescriptor> methodKeyToTestOrigin) throws StorageException {
		// One value per commit holds the whole map, so each call replaces all origins stored for
		// that commit.
		store.put(targetCommit.toBranchTimestampKeyWithSeparator(), serialize(methodKeyToTestOrigin));
	}

	/**
	 * Returns for a given method/test id the commit in which it was modified or any of its dependencies for the given commit.
	 */
	public CommitDescriptor getTestOriginForCommit(CommitDescriptor key, String methodKey) throws StorageException {
		// A commit with nothing stored yields an empty map, so the result is null rather than an
		// error.
		Map<String, CommitDescriptor> result = deserialize(store.get(key.toBranchTimestampKeyWithSeparator()));
		return result.get(methodKey);
	}

	/** Serialize index data into a single byte array. */
	private static byte[] serialize(Map<String, CommitDescriptor> methodKeyToTestOrigin) {
		// The write order here, count, then key, branch and timestamp per entry, must match the
		// read order in deserialize.
		StringPoolSerializer serializer = new StringPoolSerializer() {
			@Override
			protected void serializeData(DataOutputStream dos) throws IOException {
				dos.writeInt(methodKeyToTestOrigin.size());
				for (String methodKey : methodKeyToTestOrigin.keySet()) {
					writeString(methodKey, dos);
					CommitDescriptor testOriginCommit = methodKeyToTestOrigin.get(methodKey);
					writeString(testOriginCommit.getBranchName(), dos);
					dos.writeLong(testOriginCommit.getTimestamp());
				}
			}
		};

		// Every string written through writeString must be added to the pool first, so this loop
		// has to cover keys and branch names alike.
		for (Map.Entry<String, CommitDescriptor> entry : methodKeyToTestOrigin.entrySet()) {
			serializer.addString(entry.getKey());
			serializer.addString(entry.getValue().getBranchName());
		}

		return serializer.serialize();
	}

	/** Deserializes data */
	private static Map<String, CommitDescriptor> deserialize(byte[] data) {
		Map<String, CommitDescriptor> result = new HashMap<String, CommitDescriptor>();
		if (data == null) {
			return result;
		}
		new StringPoolDeserializer() {
			/** {@inheritDoc} */
			@Override
			protected void deserializeData(DataInputStream din) throws IOException {

				int entryCount = din.readInt();
				for (int i = 0; i < entryCount; i++) {
					// Arguments are evaluated left to right, so the branch name is read before the
					// timestamp, as written.
					result.put(readString(din), new CommitDescriptor(readString(din), din.readLong()));
				}
			}
		}.deserialize(data);

		return result;
	}

	/** {@inheritDoc} */
	@Override
	public String getName() {
		return INDEX_NAME;
	}

	/** {@inheritDoc} */
	@Override
	public void performRollback(Map<String, Long> timestampByBranch) throws StorageException {
		List<byte[]> keysToDelete = new ArrayList<>();

		for (Map.Entry<String, Long> branchAndTimestamp : timestampByBranch.entrySet()) {
			String branch = branchAndTimestamp.getKey();
			long timestamp = branchAndTimestamp.getValue();

			// The prefix includes the separator so branch "a" does not also match keys of branch
			// "ab".
			store.scan(ByteArrayUtils.concat(StringUtils.stringToBytes(branch), CommitDescriptor.SEPARATOR),
					(key, b) -> {
						CommitDescriptor keyCommit;
						keyCommit = CommitDescriptor.fromBranchTimestampKeyWithSeparator(key);
						// Strictly later only: the commit at exactly the rollback timestamp is
						// kept.
						if (keyCommit.getTimestamp() > timestamp) {
							keysToDelete.add(key);
						}
					});
		}

		// Removal happens after all scans so the store is not changed while it is being scanned.
		store.remove(keysToDelete);
	}
}
