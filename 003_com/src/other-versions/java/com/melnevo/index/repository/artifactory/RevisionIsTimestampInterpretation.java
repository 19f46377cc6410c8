package com.melnevo.index.repository.artifactory;

import com.melnevo.index.repository.artifactory.ERevisionInterpretationFactory.IRevisionInterpretation;

import java.util.Optional;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.RepositoryException;

/**
 * Interpretation of revision as timestamp.
 * See more info about the timestamp units in {@link ERevisionInterpretationFactory},
 * which creates this interpretation.
 */
public class RevisionIsTimestampInterpretation implements IRevisionInterpretation {
	private static final Logger LOGGER = LogManager.getLogger();
	private static final String TIMESTAMP_SECONDS = "seconds";
	private static final String TIMESTAMP_MILLIS = "millis";
	private final long factor;

	private RevisionIsTimestampInterpretation(long factor) {
		this.factor = factor;
	}

	@Override
	public Optional<CommitDescriptor> interpretRevision(String revision, String branchName)
			throws RepositoryException {
		try {
			// For example, with seconds the revision 1521128400 gives 1521128400000. The
			// multiplication is unchecked for overflow.
			return Optional.of(new CommitDescriptor(branchName, Long.parseLong(revision) * this.factor));
		} catch (NumberFormatException e) {
			LOGGER.error("Could not parse timestamp '" + revision + "': " + e.getMessage());
			return Optional.empty();
		}
	}

	/** Creates {@link RevisionIsTimestampInterpretation}.
	 *
	 * @param granularity in which time unit will the revision is defined.
	 * @throws RepositoryException if granularity is invalid time unit. */
	public static RevisionIsTimestampInterpretation create(String granularity) throws RepositoryException {
		long factor;
		// The unit names are case-sensitive, unlike the interpretation name.
		switch (granularity) {
			case TIMESTAMP_MILLIS:
				factor = 1L;
				break;
			case TIMESTAMP_SECONDS:
				factor = 1000L;
				break;
			default:
				throw new RepositoryException("Invalid timestamp parameter '" + granularity + "'.");
		}
		return new RevisionIsTimestampInterpretation(factor);
	}
}
