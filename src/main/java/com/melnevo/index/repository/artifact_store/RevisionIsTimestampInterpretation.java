/*
 * Interprets a numeric revision as an epoch timestamp, scaling it to milliseconds by a factor
 * fixed at creation from the granularity name, "seconds" or "millis". Any other name fails
 * creation with a RepositoryException, and a non-numeric revision yields an empty result.
 */
package com.melnevo.index.repository.artifact_store;

import java.util.Optional;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.RepositoryException;

/** Interprets the revision of an {@link com.melnevo.index.repository.artifact_store.SimpleArtifactStoreClientBase.ItemData} as a timestamp in seconds or milliseconds.*/
public class RevisionIsTimestampInterpretation implements ERevisionInterpretationFactory.IRevisionInterpretation {

	private final static Logger LOGGER = LogManager.getLogger();
	private static final String TIMESTAMP_SECONDS = "seconds";
	private static final String TIMESTAMP_MILLIS = "millis";

	/**
	 * Multiplier to milliseconds: 1000 for seconds, 1 for millis.
	 */
	private final long factor;

	private RevisionIsTimestampInterpretation(long factor) {
		this.factor = factor;
	}

	@Override
	public Optional<CommitDescriptor> interpretRevision(String revision, String branch) throws RepositoryException {
		try {
			// Example: revision "1500" gives 1500000 ms with seconds and 1500 with millis;
			// decimals, blanks and signs other than a leading minus or plus make parseLong fail
			// into the catch.
			return Optional.of(new CommitDescriptor(branch, Long.parseLong(revision) * factor));
		} catch (NumberFormatException e) {
			LOGGER.error("Could not parse timestamp '" + revision + "': " + e.getMessage());
			return Optional.empty();
		}
	}

	public static RevisionIsTimestampInterpretation create(String granularity) throws RepositoryException {
		long factor;
		// The switch on the string matches case-sensitively, so "Seconds" falls to the default
		// branch.
		switch (granularity) {
			case TIMESTAMP_SECONDS:
				factor = 1000L;
				break;
			case TIMESTAMP_MILLIS:
				factor = 1;
				break;
			default:
				throw new RepositoryException("Invalid timestamp parameter '" + granularity + "'.");
		}
		return new RevisionIsTimestampInterpretation(factor);
	}
}
