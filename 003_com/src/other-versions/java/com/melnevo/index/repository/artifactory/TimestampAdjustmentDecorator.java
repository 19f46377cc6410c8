package com.melnevo.index.repository.artifactory;

import java.util.Optional;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.RepositoryException;

/**
 * This decorator fixes the timestamps of the revision interpretation by adding a fixed offset to the timestamps
 * returned by the delegate.
 */
public class TimestampAdjustmentDecorator
		implements ERevisionInterpretationFactory.IRevisionInterpretation {

	private final ERevisionInterpretationFactory.IRevisionInterpretation delegate;

	public TimestampAdjustmentDecorator(ERevisionInterpretationFactory.IRevisionInterpretation delegate) {
		this.delegate = delegate;
	}

	@Override
	public Optional<CommitDescriptor> interpretRevision(String revision, String branchName) throws RepositoryException {
		// The branch name is kept and only the timestamp moves, 20 later than the delegate's, so a
		// commit at 1000 is reported at 1020. An empty result from the delegate stays empty.
		return delegate.interpretRevision(revision, branchName).map(commit -> new CommitDescriptor(commit.getBranchName(),
				commit.getTimestamp() + 20L));
	}

	@Override
	public void close() {
		// Closing is passed through so the wrapped interpretation releases its resources.
		delegate.close();
	}

}
