/*
 * Reads the Gerrit step parameters and builds a GerritRepositoryConnection from them, together
 * with the inherited base parameters, credentials, clone directory and indexes. A project name is
 * required before any connection is built. The credentials' URI is turned into a base URL ending
 * in a slash; the connection then appends the project name to it for cloning and uses the bare
 * base URL for REST calls. URI and configuration failures are both reported as
 * RepositoryException.
 */
package com.melnevo.index.repository.git.gerrit;

import com.melnevo.index.merge_request.MergeRequestIndex;
import com.melnevo.index.repository.git.GitRepositoryConnector;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.index.accounts.ExternalCredentials;
import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.model.ERestClientAuthenticationMode;
import org.solmerio.engine.index.core.annotations.EIndexAccessMode;
import org.solmerio.engine.index.core.annotations.IndexAccess;
import org.solmerio.engine.index.core.annotations.StepParameter;
import org.solmerio.engine.index.core.step.IProfilingMonitor;
import org.solmerio.engine.index.repository.IRepositoryConnection;
import org.solmerio.engine.index.shared.RepositoryException;
import org.solmerio.lib.commons.string.StringUtils;

/** Repository connector based on JGit to access Gerrit repositories. */
public class GerritRepositoryConnector extends GitRepositoryConnector {

	/** Property names. */
	public static final String MINIMUM_CREATION_DATE_OR_REVISON_PARAMETER = "minimum-creation-date-and-revision";
	public static final String GERRIT_PROJECT_PARAMETER = "gerrit-project";

	/** Step parameter/property. This is only accessible if a merge request index is configured. */
	@IndexAccess(value = EIndexAccessMode.READ_WRITE, indexName = "merge-requests")
	protected MergeRequestIndex mergeRequestIndex;

	/** Name of the project to reference. */
	@StepParameter(GERRIT_PROJECT_PARAMETER)
	private String projectName;

	/**
	 * When this is left empty, the connection applies no minimum creation filter and scans from
	 * the project start or the last persisted update.
	 */
	@StepParameter(value = MINIMUM_CREATION_DATE_OR_REVISON_PARAMETER, optional = true)
	private String minimumCreationDateOrRevision;

	/**
	 * When false, which is the default, merged changes are dropped along with abandoned ones, so
	 * only open changes are fetched; abandoned changes are dropped either way.
	 */
	@StepParameter(value = "fetch-merged-changes", optional = true)
	private boolean fetchMergedChanges;

	/**
	 * Read timeout in seconds for each Gerrit REST call; it defaults to 360.
	 */
	@StepParameter(value = "read-timeout", optional = true)
	private int readTimeoutSeconds = 360;

	@StepParameter(value = "authentication-mode", optional = true)
	private ERestClientAuthenticationMode authenticationMode = ERestClientAuthenticationMode.BASIC;

	@StepParameter(value = "cookies", optional = true)
	private final List<String> cookieStringList = new ArrayList<>();

	@Override
	public IRepositoryConnection createConnection(IProfilingMonitor monitor) throws RepositoryException {
		ExternalCredentials externalCredentials = getExternalCredentials();

		// A missing project would leave the clone URI as the bare base URL and the REST change
		// query without a project, so this stops early.
		if (StringUtils.isEmpty(projectName)) {
			throw new RepositoryException("No project given, cannot create Gerrit connection!");
		}

		try {
			return new GerritRepositoryConnection(baseParameters, getImportantBranchPatterns(),
					getRepositoryUri(externalCredentials, baseParameters.getPathSuffix()), externalCredentials.username,
					externalCredentials.password, getRepositoryCloneDirectory(), projectId, projectName, gitInfoIndex,
					postponedRollbackIndex, mergeRequestIndex, openBranchPointerIndex(), includeSubModules,
					subModuleRecursionDepth, getPrivateKeyOption(), authenticationMode, cookieStringList, readTimeoutSeconds,
					minimumCreationDateOrRevision, fetchMergedChanges);
		} catch (java.net.URISyntaxException e) {
			throw new RepositoryException("Could not create Git repository connection", e);
		}

	}

	private static URI getRepositoryUri(ExternalCredentials externalCredentials, String pathSuffix)
			throws RepositoryException {
		try {
			URI baseUrl = GitRepositoryConnector.getRepositoryUri(externalCredentials.uri, pathSuffix);

			// Ensure a trailing slash so the project name can be appended.
			String projectUrl = StringUtils.ensureEndsWith(baseUrl.toString(), "/");
			return new URI(projectUrl);
		} catch (java.net.URISyntaxException | ProjectConfigurationException e) {
			throw new RepositoryException(e);
		}
	}
}
