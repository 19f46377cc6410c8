package com.melnevo.index.repository.artifactory;

import java.util.Optional;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.shared.RepositoryException;

/** Interprets the revision as unix timestamp with second or millisecond resolution. */
public class RevisionIsTimestampInterpretation implements ETimestampInterpretationFactory.ITimestampInterpretation {
	/** Logger. */
	private static final Logger LOGGER = LogManager.getLogger();

	/** Parameter value denoting second resolution. */
	private static final String TIMESTAMP_SECONDS = "seconds";

	/** Parameter value denoting millisecond resolution. */
	private static final String TIMESTAMP_MILLIS = "millis";

	/** The factor used for converting the timestamp to milliseconds. */
	private final long factor;

	/** Constructor. */
	private RevisionIsTimestampInterpretation(long factor) {
		this.factor = factor;
	}

	@Override
	public Optional<Long> interpretTimestamp(String revision, String branchName)
			throws RepositoryException {
		try {
			// The result is in milliseconds: with "seconds", "1700000000" becomes 1700000000000.
			// Multiplying can overflow silently for huge second values.
			return Optional.of(Long.parseLong(revision) * factor);
		} catch (NumberFormatException e) {
			LOGGER.error("Could not parse timestamp '" + revision + "': " + e.getMessage());
			return Optional.empty();
		}
	}

	/** Creates a new instance of this class or throws an exception if the parameter is invalid. */
	public static RevisionIsTimestampInterpretation create(String granularity) throws RepositoryException {
		long factor;
		// Matching is exact and case-sensitive, so only "seconds" and "millis" are accepted;
		// anything else, including "Seconds", fails at configuration time.
		switch (granularity) {
		case TIMESTAMP_SECONDS:
			factor = 1000;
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
