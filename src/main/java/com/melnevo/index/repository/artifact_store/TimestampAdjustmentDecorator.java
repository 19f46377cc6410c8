/*
 * Wraps another revision interpretation and adds 20 to each timestamp it returns while keeping the
 * branch name; closing this decorator closes the wrapped one.
 */
package com.melnevo.index.repository.artifact_store;

import java.util.Optional;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.RepositoryException;

/**
 * Adjusts all timestamps it reads by adding a fixed offset.
 */
public class TimestampAdjustmentDecorator implements ERevisionInterpretationFactory.IRevisionInterpretation {

	private final ERevisionInterpretationFactory.IRevisionInterpretation delegate;

	public TimestampAdjustmentDecorator(ERevisionInterpretationFactory.IRevisionInterpretation delegate) {
		this.delegate = delegate;
	}

	@Override
	public Optional<CommitDescriptor> interpretRevision(String revision, String branchName) throws RepositoryException {
		// Builds a new descriptor instead of changing the delegate's. An empty result passes
		// through unchanged, and a timestamp of 1000 becomes 1020.
		return delegate.interpretRevision(revision, branchName).map(commit -> new CommitDescriptor(commit.getBranchName(),
				commit.getTimestamp() + 20));
	}

	@Override
	public void close() {
		delegate.close();
	}
}
