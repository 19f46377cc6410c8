/*
 * Treats an item's creation timestamp as its revision, so resolveRevisionAndTimestamp turns the
 * number into decimal text and resolveTimestamp parses that text back into the same long; no state
 * is kept.
 */
package com.melnevo.index.repository.artifactory;

import java.util.Optional;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.lib.commons.collections.Pair;

/**
 * Uses an item's creation timestamp as both its revision and its timestamp.
 */
public class RevisionFromItemCreationTimestampResolver implements IArtifactoryTimestampResolver {

	/** Logger. */
	private static final Logger LOGGER = LogManager.getLogger();

	@Override
	public Optional<Pair<String, Long>> resolveRevisionAndTimestamp(SimpleArtifactoryClient.ItemData item, String branchName) {
		long timestamp = item.getCreationTimestamp();
		// Plain decimal text round-trips through resolveTimestamp: 1234 becomes "1234" and parses
		// back to 1234.
		String revision = Long.toString(timestamp);
		return Optional.of(Pair.createPair(revision, timestamp));
	}

	@Override
	public Optional<Long> resolveTimestamp(String revision, String branchName) {
		try {
			return Optional.of(Long.parseLong(revision));
		} catch (NumberFormatException e) {
			// Non-numeric or overflowing text is logged and yields empty rather than an exception.
			LOGGER.error(
					"Unable to interpret simple timestamp from value {}. Please check if timestamp interpretation is correctly configured.",
					revision);
			return Optional.empty();
		}
	}

	@Override
	public void close() {
		// Do nothing
	}

}
