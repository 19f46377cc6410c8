package com.melnevo.index.repository.artifactory;

import java.util.Optional;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.lib.commons.collections.Pair;

/**
 * Implementation that uses the creation timestamp of an {@link SimpleArtifactoryClient.ItemData} as both the
 * timestamp and the pseudo-revision in Melnevo. If timestamps are resolved by only the revision, the revision
 * string will be parsed to a long timestamp.
 */
public class RevisionFromItemCreationTimestampResolver implements IArtifactoryTimestampResolver {

	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * Takes the creation timestamp of the item both as revision (String) and as timestamp.
	 * Creates a {@link CommitDescriptor} out of them.
	 */
	@Override
	public Optional<Pair<String, CommitDescriptor>> resolveRevisionAndTimestamp(SimpleArtifactoryClient.ItemData item,
																				String branchName) {
		long timestamp = item.getCreationTimestamp();
		// must be a String as revision
		String revision = Long.toString(timestamp);
		return Optional.of(Pair.createPair(revision, new CommitDescriptor(branchName, timestamp)));
	}

	/**
	 * This resolver does not assign an explicit timestamp. The returned timestamp will parse the provided revision
	 * string
	 * to a timestamp-long via {@link Long}. If a parsing error arises, it logs a message for the user. The resolver
	 * will return {@link Optional#empty()} and analysis will skip the commit.
	 */
	@Override
	public Optional<CommitDescriptor> resolveTimestamp(String revision, String branchName) {
		try {
			// This is the inverse of resolveRevisionAndTimestamp; the value is taken as
			// milliseconds.
			return Optional.of(new CommitDescriptor(branchName, Long.parseLong(revision)));
		} catch (NumberFormatException e) {
			LOGGER.error(
					"Unable to interpret simple timestamp from value {}. Please check if timestamp interpretation is correctly configured.",
					revision);
			return Optional.empty();
		}
	}

	/**
	 * Holds no resources.
	 */
	@Override
	public void close() {
	}
}
