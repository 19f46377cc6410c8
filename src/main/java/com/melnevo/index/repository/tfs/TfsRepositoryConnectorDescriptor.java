/*
 * Configures a TFS repository connector and checks its settings before use. It adds two advanced
 * options, a branch path suffix and branch lookup paths, to what the base class offers. It names
 * the TFS change retriever and content updater blocks, adds a TFS repository info index per
 * repository, and passes both options to the triggers. Validation connects with the configured URL
 * and credentials and requires a path suffix starting with "$/". It then checks access and that
 * path, and with branching enabled also checks the default branch and the branch path suffix
 * beneath it.
 */
package com.melnevo.index.repository.tfs;

import com.google.common.annotations.VisibleForTesting;
import com.microsoft.tfs.core.clients.versioncontrol.VersionControlClient;
import com.melnevo.core.tfs.TfsConnection;
import com.melnevo.index.repository.base.CredentialsBasedIntegerRevisionRepositoryConnectorDescriptorBase;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.index.accounts.ExternalCredentials;
import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.model.ConfigExposed;
import org.solmerio.engine.index.configuration.model.ConnectorValidationException;
import org.solmerio.engine.index.configuration.model.EConfigVisibility;
import org.solmerio.engine.index.configuration.model.ERepositoryConnector;
import org.solmerio.engine.index.configuration.project.ProjectCreationProxy;
import org.solmerio.engine.index.configuration.project.TriggerBuilder;
import org.solmerio.lib.commons.string.StringUtils;

/** Descriptor for TFS repositories. */
public class TfsRepositoryConnectorDescriptor
		extends CredentialsBasedIntegerRevisionRepositoryConnectorDescriptorBase {

	/** The suffix of the repository's branches to restrict analysis to. */
	@ConfigExposed(name = BRANCH_PATH_SUFFIX_OPTION, visibility = EConfigVisibility.ADVANCED, description = "The"
			+ " subfolder to analyze within each branch. If empty all folders beneath the branch folder are"
			+ " analyzed.")
	protected String branchPathSuffix;

	/**
	 * Sub paths (relative to the directory denoted by the path suffix) in which to
	 * look for branches.
	 */
	@ConfigExposed(name = BRANCH_LOOKUP_PATHS_OPTION, visibility = EConfigVisibility.ADVANCED, description = "Sub paths" +
			" (relative to the directory denoted by Path suffix) in which to look for branches." +
			" Values can be separated by commas or entered on separate lines. \nLines starting with '##' are ignored.", multilineText = true)
	public final List<String> branchLookupPaths = new ArrayList<>();

	/** Option key for the branch lookup paths. */
	public static final String BRANCH_LOOKUP_PATHS_OPTION = "Branch lookup paths";

	/** The option key for the branch path suffix. */
	public static final String BRANCH_PATH_SUFFIX_OPTION = "Branch path suffix";

	/** The default branch name used in the non-branched mode. */
	public static final String DEFAULT_BRANCH_NAME_FOR_NON_BRANCHED_MODE = "main";

	/** Constructor. */
	public TfsRepositoryConnectorDescriptor() {
		// In non-branched mode the default branch name is "main".
		super(ERepositoryConnector.TFS, DEFAULT_BRANCH_NAME_FOR_NON_BRANCHED_MODE);
		autoExpose();
	}

	@Override
	protected String getChangeRetrieverBlockName() {
		return TfsChangeRetriever.class.getName();
	}

	@Override
	protected String getContentUpdaterBlockName() {
		return TfsContentUpdater.class.getName();
	}

	@Override
	protected void createIndexes(ProjectCreationProxy proxy) throws ProjectConfigurationException {
		super.createIndexes(proxy);
		// The index name is the repository identifier plus "-tfs-repository-infos", for example
		// "repo1-tfs-repository-infos"; setCommonParameters renames the trigger's index to this
		// same string, so the two must change together.
		proxy.createProjectIndex(TfsRepositoryInfoIndex.class, repositoryIdentifier + "-tfs-repository-infos");
	}

	@Override
	protected void setCommonParameters(TriggerBuilder trigger, ProjectCreationProxy proxy)
			throws ProjectConfigurationException {
		// The url is checked under the label "Server" before any block parameter is added.
		checkNotEmpty(url, "Server");
		// The suffix parameter is only set when non-empty, while the lookup paths are always
		// passed, even as an empty list.
		if (!StringUtils.isEmpty(branchPathSuffix)) {
			trigger.addBlockParameter("branch-path-suffix", branchPathSuffix);
		}
		trigger.addBlockParameters("branch-lookup-path", branchLookupPaths);

		trigger.renameIndex("tfs-repository-infos", repositoryIdentifier +
				"-tfs-repository-infos");
		// The base parameters are added after the TFS-specific ones.
		super.setCommonParameters(trigger, proxy);
	}

	@Override
	public void handlePathSuffix() {
		// There is no common path format for TFS. We validate the path suffix as is.
	}

	@Override
	public String getRepositoryUrl() {
		// The path suffix is not appended to url at init, so it is appended here.
		return concatenateAllNonEmpty(url, getPathSuffix());
	}

	@Override
	protected void validateHttpConnection() throws ConnectorValidationException {
		// The connection is opened before the path suffix is checked and is closed by
		// try-with-resources on every exit; runtime failures from the connection or client are
		// wrapped at the catch below.
		try (TfsConnection connection = createConnectionForValidation(this.url, this.username, this.password)) {
			String pathSuffix = getPathSuffix();

			// For example "$/Proj/src" passes, while "Proj/src" or an empty suffix is rejected
			// with the format hint.
			if (StringUtils.isEmpty(pathSuffix) || !pathSuffix.startsWith("$/")) {
				throw new ConnectorValidationException(
						"Please enter the project path into path suffix. The format is: $/<PROJECT_NAME>/ followed by "
								+
								"a path in the project if you want to limit the analysis to a specific path.");
			}

			VersionControlClient versionControlClient = connection.getVersionControlClient();

			TfsConnection.validateAccess(versionControlClient);
			TfsConnection.validatePathSuffix(versionControlClient, pathSuffix);

			// The branch checks run only when branching is enabled, after the project path itself
			// was found.
			if (branchingEnabled) {
				validateDefaultBranch(versionControlClient, pathSuffix);
				validateBranchPathSuffix(versionControlClient, pathSuffix);
			}
		} catch (RuntimeException e) {
			throw new ConnectorValidationException(e);
		}

	}

	private void validateDefaultBranch(VersionControlClient versionControlClient, String pathSuffix)
			throws ConnectorValidationException {
		try {
			// With pathSuffix "$/Proj" and default branch "main" this checks "$/Proj/main";
			// ensureEndsWith keeps "$/Proj/" from gaining a second slash.
			TfsConnection.validatePathSuffix(versionControlClient,
					StringUtils.ensureEndsWith(pathSuffix, "/") + defaultBranchName);
		} catch (ConnectorValidationException e) {
			// The failure is rethrown with the branch name prepended, keeping the original message
			// and cause.
			throw new ConnectorValidationException(
					"Invalid default branch: " + defaultBranchName + " (" + e.getMessage() + ")", e);
		}
	}

	private void validateBranchPathSuffix(VersionControlClient versionControlClient, String pathSuffix)
			throws ConnectorValidationException {
		// An empty branch path suffix means no subfolder restriction, so nothing is checked.
		if (!StringUtils.isEmpty(branchPathSuffix)) {
			try {
				// Only the default branch is probed: "$/Proj" with "main" and suffix "src" gives
				// "$/Proj/main/src".
				TfsConnection.validatePathSuffix(versionControlClient,
						StringUtils.ensureEndsWith(pathSuffix, "/") +
								StringUtils.ensureEndsWith(defaultBranchName, "/") + branchPathSuffix);
			} catch (ConnectorValidationException e) {
				throw new ConnectorValidationException(
						"Invalid branch path suffix: " + branchPathSuffix + " (" + e.getMessage() + ")", e);
			}
		}
	}

	@VisibleForTesting
	void setBranchPathSuffixForTesting(String branchPathSuffix) {
		// Sets the field directly, with no validation.
		this.branchPathSuffix = branchPathSuffix;
	}

	/** Creates connection to the tfs server. */
	private static TfsConnection createConnectionForValidation(String url, String username, String password) {
		// The credentials are built under the fixed name "credentials" from the configured url,
		// username and password.
		return new TfsConnection(new ExternalCredentials("credentials", url, username, password));
	}

}
