package org.solmerio.engine.service.resource;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.google.common.annotations.VisibleForTesting;

import io.swagger.v3.oas.annotations.Parameter;

import javax.ws.rs.QueryParam;

import org.solmerio.engine.index.core.CommitDescriptorIndex;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.UnresolvedCommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.api.util.UnresolvedCommitDescriptorUtils;
import org.solmerio.lib.commons.factory.IFactory;

/** Common query options for service endpoints operating on commit time ranges. */
public class TimeIntervalBasedServiceQueryOptions {

	/**
	 * Both fields stay null unless the framework fills them from the query string or the test
	 * constructor sets them.
	 */
	@QueryParam(BASELINE_TIMESTAMP_PARAMETER_NAME)
	@Parameter(description = BASELINE_TIMESTAMP_PARAMETER_DESC)
	private UnresolvedCommitDescriptor baselineCommit;

	@QueryParam(END_TIMESTAMP_PARAMETER_NAME)
	@Parameter(description = END_TIMESTAMP_PARAMETER_DESC)
	private UnresolvedCommitDescriptor endCommit;

	/** Default constructor for deserialization. */
	@JsonCreator
	public TimeIntervalBasedServiceQueryOptions() {
	}

	/** Version used for testing. */
	@VisibleForTesting
	public TimeIntervalBasedServiceQueryOptions(
			UnresolvedCommitDescriptor endCommit,
			UnresolvedCommitDescriptor baselineCommit) {
		// The argument order is end before baseline, the reverse of the field order.
		this.endCommit = endCommit;
		this.baselineCommit = baselineCommit;
	}

	/**
	 * Resolves the end commit.
	 *
	 * @param commitDescriptorIndexFactory A factory object to create a commit descriptor index to be
	 *                                     used for timestamp resolution.
	 */
	public CommitDescriptor resolveEndCommit(
			IFactory<CommitDescriptorIndex, StorageException> commitDescriptorIndexFactory) throws StorageException {
		// A null end commit is passed straight to the resolver; this class adds no default of its
		// own.
		return UnresolvedCommitDescriptorUtils.resolve(endCommit, commitDescriptorIndexFactory);
	}

	/**
	 * Resolves the baseline commit.
	 *
	 * @param commitDescriptorIndexFactory A factory object to create a commit descriptor index to be
	 *                                     used for timestamp resolution.
	 */
	public CommitDescriptor resolveBaselineCommit(
			IFactory<CommitDescriptorIndex, StorageException> commitDescriptorIndexFactory) throws StorageException {
		return UnresolvedCommitDescriptorUtils.resolve(baselineCommit, commitDescriptorIndexFactory);
	}

	/** Returns the end commit possibly including branch and previous suffix */
	public UnresolvedCommitDescriptor getEndCommit() {
		return endCommit;
	}

	/** Returns the baseline commit possibly including branch and previous suffix. */
	public UnresolvedCommitDescriptor getBaselineCommit() {
		return baselineCommit;
	}

	/**
	 * The name and description are constants so the annotations above can use them as compile-time
	 * values.
	 */
	public static final String BASELINE_TIMESTAMP_PARAMETER_NAME = "baseline";
	/**
	 * The format is an optional "branch:" prefix, then a millisecond timestamp or HEAD, then an
	 * optional "pN" suffix that walks N first parents back.
	 */
	public static final String BASELINE_TIMESTAMP_PARAMETER_DESC =
			"The baseline commit (inclusive). " +
					"This parameter can be used to pass a timestamp giving the time (in milliseconds since " +
					"1970) for which the data should be provided or \"HEAD\" to refer to the most recent commit. " +
					"This can optionally be prefixed by the name of the branch, followed by a colon (by default, we use the" +
					" default branch). " +
					"You can append a \"p1\" to resolve to the immediate parent of the most recent commit at" +
					" the given branch/timestamp. " +
					"p2 would resolve to the parent of the immediate parent and so on. " +
					"In merge commits, the parent resolution considers only the first parent. A parameter " +
					"value that uses all features would be \"master:1601637680000p1\"";
	/**
	 * The end text describes the same format as the baseline text; keep the two in step when
	 * either one changes.
	 */
	public static final String END_TIMESTAMP_PARAMETER_NAME = "end";
	public static final String END_TIMESTAMP_PARAMETER_DESC =
			"The end commit (inclusive). " +
					"This parameter can be used to pass a timestamp giving the time (in milliseconds since " +
					"1970) for which the data should be provided or \"HEAD\" to refer to the most recent commit. " +
					"This can optionally be prefixed by the name of the branch, followed by a colon (by default, we use the " +
					"default branch). " +
					"You can append a \"p1\" to resolve to the immediate parent of the most recent commit at " +
					"the given branch/timestamp. " +
					"p2 would resolve to the parent of the immediate parent and so on. " +
					"In merge commits, the parent resolution considers only the first parent. A parameter " +
					"value that uses all features would be \"master:1601637680000p1\"";

}
