package com.melnevo.index.repository.sap.abapsystem;

import com.melnevo.core.authenticate.index.AccessTokenIndex;
import com.melnevo.index.repository.git.GitPrivateKeyOption;
import com.melnevo.index.repository.git.GitRepositoryConnection;
import com.melnevo.index.repository.git.GitRepositoryConnector;
import com.melnevo.index.repository.git.GitRepositoryInfoIndex;

import java.net.URI;
import java.util.Optional;

import org.solmerio.engine.core.pattern.PatternList;
import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.core.annotations.EIndexAccessMode;
import org.solmerio.engine.index.core.annotations.GlobalIndexAccess;
import org.solmerio.engine.index.core.annotations.IndexAccess;
import org.solmerio.engine.index.core.annotations.StepParameter;
import org.solmerio.engine.index.core.step.IProfilingMonitor;
import org.solmerio.engine.index.option.ServerOptionIndex;
import org.solmerio.engine.index.option.MelnevoWorkingDirectoryOption;
import org.solmerio.engine.index.repository.IRepositoryConnection;
import org.solmerio.engine.index.repository.base.RepositoryConnectorBase;
import org.solmerio.engine.index.shared.RepositoryException;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * The ABAP repository connector which supports the retrieval and update of contents stored in an ABAP SAP system via Git.
 */
public class AbapRepositoryConnector extends RepositoryConnectorBase {

	/** Parameter for providing a project identifier to which the connection instance belongs. */
	public static final String PROJECT_ID_PARAMETER = "project-id";

	/** Parameter for providing an SAP connection identifier. */
	public static final String SAP_CONNECTION_IDENTIFIER_PARAMETER = "sap-connection-identifier";

	/**
	 * The {@link ServerOptionIndex}.
	 */
	@GlobalIndexAccess(EIndexAccessMode.READ_ONLY)
	protected ServerOptionIndex optionIndex;

	/**
	 * The access token index.
	 */
	@GlobalIndexAccess(EIndexAccessMode.READ_WRITE)
	protected AccessTokenIndex accessTokenIndex;

	/** The git repository index which stores Git related information for a connection instance. */
	@IndexAccess(value = EIndexAccessMode.READ_WRITE, indexName = "git-repository-infos")
	protected GitRepositoryInfoIndex gitInfoIndex;

	/** The identifier of the project to which the connection belongs. */
	@StepParameter(value = PROJECT_ID_PARAMETER, optional = true)
	protected String projectId = null;

	/** The identifier of the SAP connection. */
	@StepParameter(value = SAP_CONNECTION_IDENTIFIER_PARAMETER, optional = true)
	protected String sapConnectionIdentifier = null;

	/**
	 * Fields like branch patterns, credentials and submodules are fixed here rather than taken
	 * from step parameters.
	 */
	@Override
	public IRepositoryConnection createConnection(IProfilingMonitor profilingMonitor) throws RepositoryException {
		// The following settings are fixed for ABAP connections

		/** An empty list of branch patterns. */
		PatternList importantBranchPatterns = new PatternList();

		/** The user name used to connect to the ABAP Git. */
		String userName = "";

		/** The password used to connect to the ABAP Git. */
		String password = "";

		/** The depth up to which submodules are processed. */
		int subModuleRecursionDepth = 0;

		/** No private key is used. */
		Optional<GitPrivateKeyOption> privateKeyOption = Optional.empty();
		try {
			// The URI is resolved on every connection creation, so a changed SAP connection
			// setting takes effect on the next run.
			return new GitRepositoryConnection(connectionIdentifier, defaultBranchName, getCodePatternSupport(),
					getTestCodePatternSupport(), startDateOrRevision, endDateOrRevision, branchingEnabled,
					getBranchPatternSupport(), importantBranchPatterns,
					getRepositoryUri(sapConnectionIdentifier, optionIndex), userName, password,
					MelnevoWorkingDirectoryOption.getWorkingDirectory(optionIndex), projectId,
					gitInfoIndex, /*cloneLfsObjects*/ false, subModuleRecursionDepth, privateKeyOption);
		} catch (StorageException | ProjectConfigurationException e) {
			// Storage and configuration failures are both surfaced as repository errors to the
			// indexing step.
			throw new RepositoryException(e);
		}
	}

	/** Get the git repository URI for a connection with respect to its SAP system identifier. */
	public static URI getRepositoryUri(String sapConnectionIdentifier, ServerOptionIndex optionIndex)
			throws ProjectConfigurationException {
		try {
			// The Git URL is derived from the SAP connection settings stored in the server
			// options.
			String combinedUri = AbapRepositoryConnectorDescriptor.getConcatenatedUrl(sapConnectionIdentifier, optionIndex);
			// An empty path suffix is passed because the concatenated URL already points at the
			// repository.
			return GitRepositoryConnector.getRepositoryUri(combinedUri, "");
		} catch (StorageException e) {
			throw new ProjectConfigurationException(e);
		}
	}
}
