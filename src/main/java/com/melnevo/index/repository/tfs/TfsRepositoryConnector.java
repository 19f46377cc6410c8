package com.melnevo.index.repository.tfs;

import com.melnevo.core.tfs.TfsConnection;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.index.accounts.ExternalCredentials;
import org.solmerio.engine.index.core.annotations.EIndexAccessMode;
import org.solmerio.engine.index.core.annotations.IndexAccess;
import org.solmerio.engine.index.core.annotations.StepParameter;
import org.solmerio.engine.index.core.step.IProfilingMonitor;
import org.solmerio.engine.index.repository.IRepositoryConnection;
import org.solmerio.engine.index.repository.base.AccountBasedRepositoryConnectorBase;
import org.solmerio.engine.index.shared.RepositoryException;

/**
 * Repository connector for TFS (Azure DevOps TFVC) repositories. The account's URI is the project collection; the
 * path suffix is the project path ({@code $/<project>/...}). With branching, the folders below the project path (or
 * below its branch lookup paths) are the branches.
 */
public class TfsRepositoryConnector extends AccountBasedRepositoryConnectorBase {

	/** The folder below each branch folder that is analyzed; empty for the whole branch. */
	@StepParameter(value = "branch-path-suffix", optional = true)
	private String branchPathSuffix;

	/** The folders (relative to the project path) in which branch folders are looked up; empty for the project path. */
	@StepParameter(value = "branch-lookup-path", optional = true)
	private final List<String> branchLookupPaths = new ArrayList<>();

	/** The information kept about the repository. */
	@IndexAccess(value = EIndexAccessMode.READ_WRITE, indexName = TfsRepositoryInfoIndex.INDEX_NAME)
	private TfsRepositoryInfoIndex repositoryInfoIndex;

	/**
	 * Opens the connection to the account's project collection; the returned connection closes it
	 * in its close().
	 */
	@Override
	protected IRepositoryConnection createConnection(IProfilingMonitor profilingMonitor) throws RepositoryException {
		ExternalCredentials externalCredentials = getExternalCredentials();
		TfsConnection connection;
		// TfsConnection reports failures as runtime exceptions; they are rethrown as
		// RepositoryException naming the URI.
		try {
			connection = new TfsConnection(externalCredentials);
		} catch (RuntimeException e) {
			throw new RepositoryException("Cannot connect to " + externalCredentials.uri + ": " + e.getMessage(), e);
		}
		// The path suffix is passed as the project path; an empty branchLookupPaths means branch
		// folders are looked up directly below it.
		return new TfsRepositoryConnection(connectionIdentifier, defaultBranchName, getCodePatternSupport(),
				getTestCodePatternSupport(), startDateOrRevision, endDateOrRevision, branchingEnabled,
				getBranchPatternSupport(), externalCredentials.uri, connection, pathSuffix, branchPathSuffix,
				branchLookupPaths, repositoryInfoIndex);
	}
}
