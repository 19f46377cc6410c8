// Stand-in for the host engine's org.solmerio.engine.index.repository.RepositoryContentUpdaterBase (not part of this program): only the members this program calls.
package org.solmerio.engine.index.repository;

import org.solmerio.engine.index.core.annotations.EIndexAccessMode;
import org.solmerio.engine.index.core.annotations.IndexAccess;
import org.solmerio.engine.index.core.step.AnalysisStepBase;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.RepositoryException;
import org.solmerio.engine.persistence.index.MetaIndex;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * Base class of the steps that update the stored content to the retrieved commits of a repository. The stand-in opens the connection and records a failure to reach the repository (the engine's content update is not part of it).
 */
public abstract class RepositoryContentUpdaterBase extends AnalysisStepBase {

	/** Prefix of the keys under which the status of a connector is kept in the project's meta index. */
	private static final String STATUS_KEY_PREFIX = "connector-status:";

	/** The meta index of the project. */
	@IndexAccess(value = EIndexAccessMode.READ_WRITE, indexName = MetaIndex.NAME)
	protected MetaIndex projectMetaIndex;

	/** Creates the connection to the repository. */
	protected abstract IRepositoryConnection createRepositoryConnection() throws RepositoryException, StorageException;

	/** Returns the identifier of the connector within the project. */
	protected abstract String getConnectionIdentifier();

	@Override
	public void execute() throws Exception {
		executeWithCommitResult();
	}

	/** Runs the step; returns the newest commit it stored, or {@code null} if it stored none. */
	protected CommitDescriptor executeWithCommitResult() throws StorageException, RepositoryNeedsRescheduleException {
		try (IRepositoryConnection connection = createRepositoryConnection()) {
			connection.getLocationDescription();
		} catch (RepositoryNeedsRescheduleException e) {
			throw e;
		} catch (RepositoryException e) {
			storeConnectorDownStatus(e.getMessage());
		}
		return null;
	}

	/** Records that the repository can't be reached. */
	protected void storeConnectorDownStatus(String errorMessage) throws StorageException {
		projectMetaIndex.setStringValue(STATUS_KEY_PREFIX + getConnectionIdentifier(), "down: " + errorMessage);
	}
}
