package com.melnevo.index.repository.git.gerrit;

import com.melnevo.index.repository.git.GitRepositoryConnector;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.index.accounts.ExternalCredentials;
import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.model.ERestClientAuthenticationMode;
import org.solmerio.engine.index.core.annotations.StepParameter;
import org.solmerio.engine.index.core.step.IProfilingMonitor;
import org.solmerio.engine.index.repository.IRepositoryConnection;
import org.solmerio.engine.index.shared.RepositoryException;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Connector for Git repositories hosted on Gerrit with the Gerrit REST API.
 */
public class GerritRepositoryConnector extends GitRepositoryConnector {

	/** The name of the {@link #minimumCreationDateOrRevision} parameter. */
	public static final String MINIMUM_CREATION_DATE_OR_REVISON_PARAMETER = "minimum-creation-date-and-revision";

	/** The name of the {@link #projectName} parameter. */
	public static final String GERRIT_PROJECT_PARAMETER = "gerrit-project";

	/**
	 * The project to indicate which gerrit source to use. This is necessary for to
	 * connect to the Gerrit API.
	 */
	@StepParameter(GERRIT_PROJECT_PARAMETER)
	private String projectName;

	/**
	 * Optional lower bound for the creation date or revision of the changes that
	 * are synchronized from Gerrit.
	 */
	@StepParameter(value = MINIMUM_CREATION_DATE_OR_REVISON_PARAMETER, optional = true)
	private String minimumCreationDateOrRevision;

	/** The number of seconds until we cancel a REST call. */
	@StepParameter(value = "read-timeout", optional = true)
	private int readTimeoutSeconds = 360;

	/** The mode to authenticate against Gerrit. */
	@StepParameter(value = "authentication-mode", optional = true)
	private ERestClientAuthenticationMode authenticationMode = ERestClientAuthenticationMode.BASIC;

	/** Cookie string, can be used to use other authentication modes directly. */
	@StepParameter(value = "cookies", optional = true)
	private final List<String> cookieStringList = new ArrayList<>();

	/** {@inheritDoc} */
	@Override
	public IRepositoryConnection createConnection(IProfilingMonitor profilingMonitor)
			throws RepositoryException {
		ExternalCredentials externalCredentials = getExternalCredentials();

		// Checked before building the connection because the project name is appended to the
		// repository URI and used for REST lookups.
		if (StringUtils.isEmpty(projectName)) {
			throw new RepositoryException("No project given, cannot create Gerrit connection!");
		}

		try {
			return new GerritRepositoryConnection(connectionIdentifier, defaultBranchName, getCodePatternSupport(),
					getTestCodePatternSupport(), startDateOrRevision, endDateOrRevision, branchingEnabled,
					getBranchPatternSupport(), getImportantBranchPatterns(),
					getRepositoryUri(externalCredentials, pathSuffix), externalCredentials.username,
					externalCredentials.password, getWorkingDirectory(), projectId, projectName, gitInfoIndex,
					includeSubModules, subModuleRecursionDepth, getPrivateKeyOption(), authenticationMode,
					cookieStringList, readTimeoutSeconds, minimumCreationDateOrRevision);
		} catch (URISyntaxException e) {
			// Wraps URI errors from appending the project name in the connection constructor.
			throw new RepositoryException("Could not create Git repository connection", e);
		}
	}

	/**
	 * Compute a (non-authenticated) URI of the repository from the given credentials and the path suffix.
	 * The URI always ends with a slash, so the project name can be appended.
	 */
	private static URI getRepositoryUri(ExternalCredentials externalCredentials, String pathSuffix)
			throws RepositoryException {
		try {
			URI baseUrl = GitRepositoryConnector.getRepositoryUri(externalCredentials.uri, pathSuffix);
			String projectUrl = StringUtils.ensureEndsWith(baseUrl.toString(),"/");
			return new URI(projectUrl);
		} catch (URISyntaxException | ProjectConfigurationException e) {
			// Both a malformed URI and a configuration error surface as the same
			// RepositoryException.
			throw new RepositoryException(e);
		}
	}

}
