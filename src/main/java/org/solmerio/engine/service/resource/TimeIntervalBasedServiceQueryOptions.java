package org.solmerio.engine.service.resource;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.google.common.annotations.VisibleForTesting;

import io.swagger.v3.oas.annotations.Parameter;

import jakarta.ws.rs.QueryParam;

import org.solmerio.engine.index.core.CommitDescriptorIndex;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.UnresolvedCommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.api.util.UnresolvedCommitDescriptorUtils;
import org.solmerio.lib.commons.factory.IFactory;

/**
 * Service query options for queries using a time interval.
 */
public class TimeIntervalBasedServiceQueryOptions {

	/** The name of the baseline timestamp query parameter. */
	public static final String BASELINE_TIMESTAMP_PARAMETER_NAME = "baseline";

	/** Description for the baseline timestamp query parameter. */
	public static final String BASELINE_TIMESTAMP_PARAMETER_DESC = "The " + BASELINE_TIMESTAMP_PARAMETER_NAME + " commit (inclusive). This parameter "
					+ "can be used to pass a timestamp giving the time (in milliseconds since 1970) for which the data should be provided "
					+ "or \"HEAD\" to refer to the most recent commit. This can optionally be prefixed by the name of the branch, "
					+ "followed by a colon (by default, we use the default branch). You can append a \"p1\" to resolve to "
					+ "the immediate parent of the most recent commit at the given branch/timestamp. "
					+ "p2 would resolve to the parent of the immediate parent and so on. In merge commits, the parent "
					+ "resolution considers only the first parent. "
					+ "A parameter value that uses all features would be \"master:1601637680000p1\"";

	/** The name of the end timestamp query parameter. */
	public static final String END_TIMESTAMP_PARAMETER_NAME = "end";

	/** Description for the end timestamp query parameter. */
	public static final String END_TIMESTAMP_PARAMETER_DESC = "The " + END_TIMESTAMP_PARAMETER_NAME + " commit (inclusive). This parameter "
					+ "can be used to pass a timestamp giving the time (in milliseconds since 1970) for which the data should be provided "
					+ "or \"HEAD\" to refer to the most recent commit. This can optionally be prefixed by the name of the branch, "
					+ "followed by a colon "
					+ "(by default, we use the default branch). You can append a \"p1\" to resolve to "
					+ "the immediate parent of the most recent commit at the given branch/timestamp. "
					+ "p2 would resolve to the parent of the immediate parent and so on. In merge commits, the parent "
					+ "resolution considers only the first parent. "
					+ "A parameter value that uses all features would be \"master:1601637680000p1\"";

	/** The end commit (inclusive). */
	@Parameter(description = END_TIMESTAMP_PARAMETER_DESC)
	@QueryParam(END_TIMESTAMP_PARAMETER_NAME)
	private UnresolvedCommitDescriptor endCommit;

	/** The baseline commit (inclusive). */
	@Parameter(description = BASELINE_TIMESTAMP_PARAMETER_DESC)
	@QueryParam(BASELINE_TIMESTAMP_PARAMETER_NAME)
	private UnresolvedCommitDescriptor baselineCommit;

	/**
	 * Jackson needs a no-argument constructor; the two commits stay null until the framework fills
	 * them from the query parameters.
	 */
	@JsonCreator
	// Required for jackson de/serialization
	public TimeIntervalBasedServiceQueryOptions() {
		// No-op, fields are filled by the framework
	}

	/**
	 * Lets tests set both commits directly without going through request parameter binding.
	 */
	@VisibleForTesting
	public TimeIntervalBasedServiceQueryOptions(UnresolvedCommitDescriptor endCommit,
			UnresolvedCommitDescriptor baselineCommit) {
		this.endCommit = endCommit;
		this.baselineCommit = baselineCommit;
	}

	/**
	 * Resolves {@link #endCommit}. This method should be used in favor of directly
	 * accessing {@link #endCommit}.
	 */
	public CommitDescriptor resolveEndCommit(
			IFactory<CommitDescriptorIndex, StorageException> commitDescriptorIndexFactory) throws StorageException {
		// The commit descriptor index is passed as a factory, so it is created only when
		// resolution needs it.
		return UnresolvedCommitDescriptorUtils.resolve(endCommit, commitDescriptorIndexFactory);
	}

	/**
	 * Resolves {@link #baselineCommit}. This method should be used in favor of
	 * directly accessing {@link #baselineCommit}.
	 */
	public CommitDescriptor resolveBaselineCommit(
			IFactory<CommitDescriptorIndex, StorageException> commitDescriptorIndexFactory) throws StorageException {
		// Resolved the same way as the end commit, so both parameters accept the same syntax, for
		// example "master:1601637680000p1".
		return UnresolvedCommitDescriptorUtils.resolve(baselineCommit, commitDescriptorIndexFactory);
	}

	/** Returns the unresolved end commit. */
	public UnresolvedCommitDescriptor getEndCommit() {
		// Returns the raw value exactly as bound from the request; it may be null when the
		// parameter was not given.
		return endCommit;
	}

	/** Returns the unresolved baseline commit. */
	public UnresolvedCommitDescriptor getBaselineCommit() {
		return baselineCommit;
	}

}
