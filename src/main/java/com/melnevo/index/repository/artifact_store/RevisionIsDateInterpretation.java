/*
 * Turns a revision string into a commit descriptor by parsing it with a SimpleDateFormat built
 * from a configured pattern. The factory compiles the pattern up front, so a bad format fails at
 * configuration time as a RepositoryException, while an unparseable revision later only yields an
 * empty result.
 */
package com.melnevo.index.repository.artifact_store;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Optional;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.RepositoryException;

/** Interprets the revision of an {@link com.melnevo.index.repository.artifact_store.SimpleArtifactStoreClientBase.ItemData} as a date,
 * using a configurable date format.*/
public class RevisionIsDateInterpretation implements ERevisionInterpretationFactory.IRevisionInterpretation {

	private final static Logger LOGGER = LogManager.getLogger();

	private final SimpleDateFormat dateFormat;

	private RevisionIsDateInterpretation(SimpleDateFormat dateFormat) {
		this.dateFormat = dateFormat;
	}

	@Override
	public Optional<CommitDescriptor> interpretRevision(String revision, String branch) {
		try {
			// DateFormat.parse reads from the start of the string and need not consume all of it;
			// the parsed Date's epoch milliseconds become the commit time.
			return Optional.of(new CommitDescriptor(branch, dateFormat.parse(revision).getTime()));
		} catch (ParseException e) {
			LOGGER.error("Could not parse date '" + revision + "': " + e.getMessage(), e);
			return Optional.empty();
		}
	}

	public static RevisionIsDateInterpretation create(String dateFormat) throws RepositoryException {
		try {
			// SimpleDateFormat rejects an invalid pattern with IllegalArgumentException, which is
			// rewrapped below.
			return new RevisionIsDateInterpretation(new SimpleDateFormat(dateFormat));
		} catch (IllegalArgumentException e) {
			throw new RepositoryException("Invalid date format '" + dateFormat + "': " + e.getMessage(), e);
		}
	}
}
