/*
 * Binds RepositoryChangeRetrieverBase to TFS through one TfsRepositoryConnector. It catches
 * StackOverflowError both when connecting and during the whole retrieval run. In each case it
 * trims the error's stack trace and wraps it, so the error surfaces as an ordinary exception.
 */
package com.melnevo.index.repository.tfs;

import org.solmerio.engine.index.core.annotations.StepParameterObject;
import org.solmerio.engine.index.repository.IRepositoryConnection;
import org.solmerio.engine.index.repository.RepositoryChangeRetrieverBase;
import org.solmerio.engine.index.repository.RepositoryNeedsRescheduleException;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.RepositoryException;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.error.ExceptionUtils;

/** TFS change retriever */
public class TfsChangeRetriever extends RepositoryChangeRetrieverBase {

	/**
	 * SolmeRio repository access.
	 */
	@StepParameterObject
	private final TfsRepositoryConnector connector = new TfsRepositoryConnector();

	/** {@inheritDoc} */
	@Override
	protected IRepositoryConnection createRepositoryConnection() throws RepositoryException {
		try {
			return connector.createConnection(getProfilingMonitor());
		} catch (StackOverflowError e) {
			// The trace is trimmed before wrapping, so the wrapped exception carries the shortened
			// trace.
			ExceptionUtils.trimStackOverFlowTrace(e);
			throw new RepositoryException(e.toString(), e);
		}
	}

	/** {@inheritDoc} */
	@Override
	protected CommitDescriptor executeWithCommitResult()
			throws StorageException, RepositoryNeedsRescheduleException {
		try {
			// Normal results and the declared exceptions pass through unchanged. Only
			// StackOverflowError is intercepted.
			return super.executeWithCommitResult();
		} catch (StackOverflowError e) {
			ExceptionUtils.trimStackOverFlowTrace(e);
			// RuntimeException is used because this method's throws clause declares neither
			// RepositoryException nor any other wrapper type.
			throw new RuntimeException(e.toString(), e);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected String getConnectionIdentifier() {
		// Comes from the same connector that creates the connection.
		return connector.getConnectionIdentifier();
	}
}
