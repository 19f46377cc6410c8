package com.melnevo.index.repository.artifactory;

import com.melnevo.index.repository.artifactory.ERevisionInterpretationFactory.IRevisionInterpretation;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Optional;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.RepositoryException;

/**
 * Interpretation of revision as date.
 * See more info about date format in {@link ERevisionInterpretationFactory},
 * which creates this interpretation.
 */
public class RevisionIsDateInterpretation implements IRevisionInterpretation {
	private static final Logger LOGGER = LogManager.getLogger();
	/**
	 * SimpleDateFormat is not thread-safe, so concurrent calls sharing this instance need outside
	 * coordination.
	 */
	private final SimpleDateFormat dateFormat;

	private RevisionIsDateInterpretation(SimpleDateFormat dateFormat) {
		this.dateFormat = dateFormat;
	}

	@Override
	public Optional<CommitDescriptor> interpretRevision(String revision, String branchName) {

		try {
			// Parsing uses the JVM default time zone. parse may stop before the end of the string,
			// so trailing text is accepted.
			return Optional.of(new CommitDescriptor(branchName, this.dateFormat.parse(revision).getTime()));
		} catch (ParseException e) {
			LOGGER.error("Could not parse date '" + revision + "': " + e.getMessage(), e);
			return Optional.empty();
		}
	}

	/** Creates {@link RevisionIsDateInterpretation}.
	 *
	 * @param dateFormat date format in which revision is interpreted.
	 * @throws RepositoryException if dateFormat is malformed. */
	public static RevisionIsDateInterpretation create(String dateFormat) throws RepositoryException {
		try {
			// SimpleDateFormat throws IllegalArgumentException on a bad pattern, which is turned
			// into a RepositoryException here.
			return new RevisionIsDateInterpretation(new SimpleDateFormat(dateFormat));
		} catch (IllegalArgumentException e) {
			throw new RepositoryException("Invalid date format '" + dateFormat + "': " + e.getMessage(), e);
		}
	}
}
