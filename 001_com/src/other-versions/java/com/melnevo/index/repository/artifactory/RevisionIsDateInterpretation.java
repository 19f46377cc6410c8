package com.melnevo.index.repository.artifactory;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Optional;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.shared.RepositoryException;

/** Interprets the revision as date using a given format @see SimpleDateFormat */
public class RevisionIsDateInterpretation implements ETimestampInterpretationFactory.ITimestampInterpretation {
	/** Logger. */
	private static final Logger LOGGER = LogManager.getLogger();

	/** The date format used to parse the revision. */
	private final SimpleDateFormat dateFormat;

	/** Constructor. */
	private RevisionIsDateInterpretation(SimpleDateFormat dateFormat) {
		this.dateFormat = dateFormat;
	}

	@Override
	public Optional<Long> interpretTimestamp(String revision, String branchName) {
		try {
			// parse reads from the start of the string and accepts trailing text, and it is
			// lenient by default, so out-of-range fields roll over instead of failing.
			// SimpleDateFormat is not thread-safe, so one instance must not parse from several
			// threads at once.
			return Optional.of(dateFormat.parse(revision).getTime());
		} catch (ParseException e) {
			LOGGER.error("Could not parse date '" + revision + "': " + e.getMessage(), e);
			return Optional.empty();
		}
	}

	/** Creates a new instance of this class or throws an exception if the parameter is invalid. */
	public static RevisionIsDateInterpretation create(String dateFormat) throws RepositoryException {
		try {
			// An invalid pattern fails here at configuration time; the default time zone and
			// locale of the JVM are used when parsing.
			return new RevisionIsDateInterpretation(new SimpleDateFormat(dateFormat));
		} catch (IllegalArgumentException e) {
			throw new RepositoryException("Invalid date format '" + dateFormat + "': " + e.getMessage(), e);
		}
	}
}
