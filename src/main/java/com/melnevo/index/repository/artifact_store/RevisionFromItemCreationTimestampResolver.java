/*
 * Uses the item's creation time, in epoch milliseconds, as both the revision label and the commit
 * time, so resolveTimestamp can reverse the mapping by parsing the label back into a number.
 */
package com.melnevo.index.repository.artifact_store;

import java.util.Optional;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.lib.commons.collections.Pair;

/** This class handles the timestamp resolving of {@link com.melnevo.index.repository.artifact_store.SimpleArtifactStoreClientBase.ItemData}. */
public class RevisionFromItemCreationTimestampResolver implements IArtifactStoreTimestampResolver {

	private static final Logger LOGGER = LogManager.getLogger();

	@Override
	public Optional<Pair<String, CommitDescriptor>> resolveRevisionAndTimestamp(SimpleArtifactStoreClientBase.ItemData item, String branch) {
		// Items built without a 'created' value hold -1 here, giving revision "-1".
		long timestamp = item.getCreationTimestamp();
		String revision = Long.toString(timestamp);
		return Optional.of(Pair.createPair(revision, new CommitDescriptor(branch, timestamp)));
	}

	@Override
	public Optional<CommitDescriptor> resolveTimestamp(String revision, String branch) {
		try {
			// Example: revision "1234" gives a descriptor at epoch millisecond 1234; a non-numeric
			// label is logged and yields empty.
			return Optional.of(new CommitDescriptor(branch, Long.parseLong(revision)));
		} catch (NumberFormatException e) {
			LOGGER.error("Unable to interpret simple timestamp from value {}. Please check if timestamp interpretation is correctly configured.", revision);
		}
		return Optional.empty();
	}

	/**
	 * Holds no resources, so there is nothing to release.
	 */
	@Override
	public void close() {

	}
}
