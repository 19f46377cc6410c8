/*
 * Connector settings for the multi-version file system repository. The base directory comes from
 * the "input-directory" step parameter, and the server option index is injected for read-only
 * access. The branch, code and test patterns, revision range and branching flag come from the base
 * class, and createConnection passes all of them to a new connection.
 */
package com.melnevo.index.repository.filesystem.multiversion;

import java.io.File;

import org.solmerio.engine.index.core.annotations.EIndexAccessMode;
import org.solmerio.engine.index.core.annotations.GlobalIndexAccess;
import org.solmerio.engine.index.core.annotations.StepParameter;
import org.solmerio.engine.index.core.step.IProfilingMonitor;
import org.solmerio.engine.index.option.ServerOptionIndex;
import org.solmerio.engine.index.repository.IRepositoryConnection;
import org.solmerio.engine.index.repository.base.RepositoryConnectorBase;
import org.solmerio.engine.index.shared.RepositoryException;

/**
 * A specialized {@link RepositoryConnectorBase} for {@link MultiVersionFileSystemRepositoryConnection}s with only
 * connection creation code, as the rest is in {@link RepositoryConnectorBase}.
 */
public class MultiVersionFileSystemRepositoryConnector extends RepositoryConnectorBase {

	/** Base directory. */
	@StepParameter("input-directory")
	private File baseDirectory;

	/** Reference to the {@link ServerOptionIndex}. */
	@GlobalIndexAccess(EIndexAccessMode.READ_ONLY)
	private ServerOptionIndex serverOptionIndex;

	/** {@inheritDoc} */
	@Override
	protected IRepositoryConnection createConnection(IProfilingMonitor profilingMonitor)
			throws RepositoryException {

		// The connection constructor scans the revision subdirectories and reads their optional
		// commit messages at once, so failing to resolve the canonical base path surfaces here as
		// a RepositoryException.
		return new MultiVersionFileSystemRepositoryConnection(connectionIdentifier, defaultBranchName, baseDirectory,
				getCodePatternSupport(), getTestCodePatternSupport(), startDateOrRevision, endDateOrRevision,
				branchingEnabled, getBranchPatternSupport(), serverOptionIndex);
	}
}
