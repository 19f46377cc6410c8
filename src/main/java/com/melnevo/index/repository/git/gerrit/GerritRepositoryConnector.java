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

/**
 * Repository connector for gerrit project.
 */
public class GerritRepositoryConnector extends GitRepositoryConnector {

	/**
	 * The parameter value reads "date-and-revision" although it takes either a date or a revision;
	 * configurations must use this exact string.
	 */
	public static final String MINIMUM_CREATION_DATE_OR_REVISON_PARAMETER =
			"minimum-creation-date-and-revision";

	/**
	 * Step parameter name of the gerrit project.
	 */
	public static final String GERRIT_PROJECT_PARAMETER = "gerrit-project";

	/**
	 * How to Find the merge request the revision corresponds to
	 */
	@IndexAccess(
			value = EIndexAccessMode.READ_WRITE,
			indexName = "merge-requests")
	protected MergeRequestIndex mergeRequestIndex;

	/**
	 * The name of the gerrit project. Must not be empty.
	 */
	@StepParameter(value = GERRIT_PROJECT_PARAMETER)
	private String projectName;

	/**
	 * If true fetches merged changes in addition to open changes.
	 */
	@StepParameter(value = "fetch-merged-changes", optional = true)
	private boolean fetchMergedChanges;

	/**
	 * Parameter passed to
	 * {@link GerritRepositoryConnection#GerritRepositoryConnection(String, String, IncludeExcludeAntPatternSupport, IncludeExcludeAntPatternSupport, String, String, boolean, IncludeExcludeRegexSupport, PatternList, URI, String, String, String, InternalProjectId, String, GitRepositoryInfoIndex, PostponedRollbackIndex, MergeRequestIndex, boolean, int, Optional, ERestClientAuthenticationMode, List, int, String, boolean)}
	 */
	@StepParameter(value = "read-timeout", optional = true)
	private int readTimeoutSeconds = 6 * 60;

	/**
	 * @see ERestClientAuthenticationMode
	 */
	@StepParameter(value = "authentication-mode", optional = true)
	private ERestClientAuthenticationMode authenticationMode = ERestClientAuthenticationMode.BASIC;

	/**
	 * Cookie string, can be used to use other authentication modes directly. The connection passes it to the REST
	 * client.
	 */
	@StepParameter(value = "cookies", optional = true)
	private final List<String> cookieStringList = new ArrayList<>();

	@StepParameter(value = MINIMUM_CREATION_DATE_OR_REVISON_PARAMETER, optional = true)
	private String minimumCreationDateOrRevision;

	/** {@inheritDoc} */
	@Override
	public IRepositoryConnection createConnection(IProfilingMonitor profilingMonitor) throws RepositoryException {
		// Credentials are read before the project check, so problems with them are reported first.
		ExternalCredentials externalCredentials = getExternalCredentials();

		// An empty or missing project name fails here rather than producing an invalid URI in the
		// connection constructor.
		if (StringUtils.isEmpty(projectName)) {
			throw new RepositoryException("No project given, cannot create Gerrit connection!");
		}

		try {
			return new GerritRepositoryConnection(baseParameters.getConnectionIdentifier(),
					baseParameters.getDefaultBranchName(), baseParameters.getCodePatternSupport(),
					baseParameters.getTestCodePatternSupport(), baseParameters.getStartDateOrRevision(),
					baseParameters.getEndDateOrRevision(), baseParameters.isBranchingEnabled(),
					baseParameters.getBranchPatternSupport(), gitParameters.getImportantBranchPatterns(),
					getRepositoryUri(externalCredentials, baseParameters.getPathSuffix()), externalCredentials.username,
					externalCredentials.password, getRepositoryCloneDirectory().toString(), gitParameters.getProjectId(),
					projectName, gitParameters.getInfoIndex(), gitParameters.getPostponedRollbackIndex(),
					mergeRequestIndex, gitParameters.isIncludeSubModules(), gitParameters.getSubModuleRecursionDepth(),
					getPrivateKeyOption(), authenticationMode, cookieStringList, readTimeoutSeconds,
					minimumCreationDateOrRevision, fetchMergedChanges);
		} catch (URISyntaxException e) {
			throw new RepositoryException("Could not create Git repository connection", e);
		}
	}

	/**
	 * Builds the repository URI from the credentials' URI and the path suffix, ending with a slash.
	 */
	private static URI getRepositoryUri(ExternalCredentials externalCredentials, String pathSuffix)
			throws RepositoryException {
		try {
			URI baseUrl = GitRepositoryConnector.getRepositoryUri(externalCredentials.uri, pathSuffix);

			// The trailing slash is ensured here, and the connection constructor ensures it again
			// before appending the project name.
			String projectUrl = StringUtils.ensureEndsWith(baseUrl.toString(), "/");
			return new URI(projectUrl);
		} catch (URISyntaxException | ProjectConfigurationException e) {
			throw new RepositoryException(e);
		}
	}
}
