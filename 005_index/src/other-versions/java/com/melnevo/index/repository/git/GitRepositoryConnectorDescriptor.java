package com.melnevo.index.repository.git;

import com.melnevo.index.repository.base.CredentialsBasedRepositoryConnectorDescriptorBase;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.solmerio.engine.index.GitBranchRefInfo;
import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.model.ConfigExposed;
import org.solmerio.engine.index.configuration.model.ConfigurationInitializationContext;
import org.solmerio.engine.index.configuration.model.ConnectorValidationException;
import org.solmerio.engine.index.configuration.model.EConfigVisibility;
import org.solmerio.engine.index.configuration.model.ERepositoryConnector;
import org.solmerio.engine.index.configuration.project.ProjectCreationProxy;
import org.solmerio.engine.index.configuration.project.TriggerBuilder;
import org.solmerio.engine.index.option.ServerOptionIndex;
import org.solmerio.engine.index.option.ServerOptionRegistry;
import org.solmerio.engine.index.shared.EGitProtocol;
import org.solmerio.engine.index.shared.GitUtils;
import org.solmerio.engine.index.shared.GitUtils.MelnevoGitCredentialsProvider;
import org.solmerio.engine.index.shared.RepositoryException;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.net.UrlUtils;
import org.solmerio.lib.commons.string.StringUtils;
import org.eclipse.jgit.api.LsRemoteCommand;
import org.eclipse.jgit.api.errors.GitAPIException;
import org.eclipse.jgit.lib.Ref;
import org.eclipse.jgit.lib.Repository;

/**
 * A connector that queries an arbitrary URL for a git repository, the connector is capable of determining all the branches that are part of
 * the project.
 */
public class GitRepositoryConnectorDescriptor extends CredentialsBasedRepositoryConnectorDescriptorBase {

	/** A pattern to match private keys in their respective formats */
	private static final Pattern PRIVATE_KEY_FORMAT = Pattern
			.compile("-----BEGIN ((OPENSSH|RSA|ENCRYPTED) )?PRIVATE KEY-----");

	/** Whether submodules are included. */
	@ConfigExposed(name = "Include Submodules", description = "Whether to transparently analyze submodules.", visibility = EConfigVisibility.ADVANCED)
	private boolean includeSubModules = false;

	/** The maximum recursive depth of submodules */
	@ConfigExposed(name = "Submodule recursion depth", description = "The maximum recursion depth when analyzing submodules.", visibility = EConfigVisibility.ADVANCED)
	private int subModuleRecursionDepth = 10;

	/**
	 * The private key ID to be used for cloning this git
	 * repository.
	 */
	@ConfigExposed(name = "SSH Private Key ID", description = "The ID of the SSH private key to use when connecting to the server. Must match the ID of a Git Private Key configured under Admin > Settings > Git.", visibility = EConfigVisibility.ADVANCED)
	private String privateKeyId;

	/**
	 * Stores an option with the secret for the private key used for cloning this
	 * git repo.
	 */
	private GitPrivateKeyOption privateKeyOption;

	/** Name of the SSH private key ID option */
	public static final String SSH_PRIVATE_KEY_ID_OPTION = "SSH Private Key ID";

	/** Name of the include submodules option */
	public static final String INCLUDE_SUBMODULES_OPTION = "Include Submodules";

	/** Name of the submodule recursion depth option */
	public static final String SUBMODULE_RECURSION_DEPTH_OPTION = "Submodule recursion depth";

	@Override
	public void init(ConfigurationInitializationContext context) throws ProjectConfigurationException {
		super.init(context);

		if (!StringUtils.isEmpty(privateKeyId)) {
			try {
				privateKeyOption = ServerOptionRegistry.getInstance().getServerMultiOption("git.privatekey", privateKeyId,
						GitPrivateKeyOption.class, (ServerOptionIndex) context.getGlobalStorageSystem()
								.openGlobalIndex(ServerOptionIndex.class, null));
			} catch (StorageException e) {
				throw new ProjectConfigurationException("Could not find private key for id '" + privateKeyId + "'.", e);
			}
		}
		// Rewrite ssh-based (SCP-like) URLs git@<host>:<path> to ssh://git@<host>/<path>
		url = GitUtils.rewriteGitAtUrl(url);
	}

	/**
	 * Initializes the git repository connector with default branch master and
	 * the branch exclude pattern "_anon.*".
	 */
	public GitRepositoryConnectorDescriptor() {
		this(ERepositoryConnector.GIT);
		autoExpose();
	}
    
	protected GitRepositoryConnectorDescriptor(ERepositoryConnector type) {
		super(type, "master");
    	
		branchExcludePatterns.add("_anon.*");
	}

	@Override
	public void configureProject(ProjectCreationProxy proxy) throws ProjectConfigurationException {

		checkNotEmpty(url, "URL");

		super.configureProject(proxy);
	}

	@Override
	protected void createIndexes(ProjectCreationProxy proxy) throws ProjectConfigurationException {
		super.createIndexes(proxy);

		proxy.createProjectIndex(GitRepositoryInfoIndex.class, GitRepositoryInfoIndex.createIndexName(repositoryIdentifier));
	}

	@Override
	protected void setCommonParameters(TriggerBuilder trigger) throws ProjectConfigurationException {
		trigger.addBlockParameter("project-id", getProjectId());
		trigger.addBlockParameter("include-sub-modules", Boolean.toString(includeSubModules));
		trigger.addBlockParameter("sub-module-recursion-depth", Integer.toString(subModuleRecursionDepth));
		trigger.addBlockParameter("git-ssh-private-key", privateKeyId);

		trigger.renameIndex(GitRepositoryInfoIndex.BASE_NAME, GitRepositoryInfoIndex.createIndexName(repositoryIdentifier));

		super.setCommonParameters(trigger);
	}

	/** {@inheritDoc} */
	@Override
	protected String getChangeRetrieverBlockName() {
		return GitChangeRetriever.class.getName();
	}

	/** {@inheritDoc} */
	@Override
	protected String getContentUpdaterBlockName() {
		return GitContentUpdater.class.getName();
	}

	@Override
	public void validate() throws ConnectorValidationException {
		super.validate();

		validateUrl();

		try {
			switch (GitUtils.getProtocolFromUrl(url)) {
			case FILE:
				validateLocalRepository();
				break;
			case SSH:
			case HTTP:
				validateRemoteRepository(true);
				break;
			case HTTPS:
				validateRemoteRepository(false);
				break;
			default:
				CCSMAssert.fail("Unsupported protocol!");
			}
		} catch (Exception e) {
			String message = e.getMessage();
			if (message.contains("invalid advertisement of <!DOCTYPE html>")) {
				message = String.format("'%s' must be the root of a Git repository.", url);
			}
			if (message.contains("git-upload-pack not found")) {
				message = ("URL does not seem to point to a valid Git repository: " + e.getMessage());
			}
			throw new ConnectorValidationException(message, e);
		}
	}

	@Override
	protected void validateDefaultBranchName() {
		// The default branch name is validated against the repository's refs in
		// validate().
	}

	/**
	 * Verify that a local repository exists at the specified path and all values
	 * are initialized correctly.
	 */
	private void validateLocalRepository() throws RepositoryException, URISyntaxException {
		URI uri = UrlUtils.convertUriFromUrl(url);
		try (Repository repository = GitUtils.getExistingRepository(uri)) {

			Path repositoryPath = Paths.get(repository.getDirectory().toURI());

			if (repositoryPath.getFileName().equals(Paths.get(".git"))) {
				repositoryPath = repositoryPath.getParent();
			}

			Path configuredPath = Paths.get(uri);

			if (!Files.isSameFile(repositoryPath, configuredPath)) {
				throw new RepositoryException("URL '" + configuredPath
						+ "' does not point to the root of the Git repository at '" + repositoryPath
						+ "'. Please note that sub-paths of a repository aren't supported.");
			}

			validateDefaultBranchName(GitBranchRefInfo.create(repository.getRefDatabase().getRefs()));
		} catch (IOException e) {
			throw new RepositoryException("Error occurred during validating Git repository: " + e.getMessage(), e);
		}
	}

	/**
	 * Validate that the revision matches a Git commit hash or is a head ref such as "HEAD~42".
	 */
	@Override
	protected boolean validateRevision(String revision) {
		return GitUtils.isCommitHashOrHeadRef(revision);
	}

	/**
	 * Verify that a remote repository exists at {@link #url} and that the
	 * credentials and SSH configuration allow access.
	 *
	 * @param createLocalDummy
	 *            {@code true} if a local dummy repository should be created,
	 *            {@code false} otherwise.
	 */
	private void validateRemoteRepository(boolean createLocalDummy) throws Exception {
		try (LsRemoteGitProxy proxy = new LsRemoteGitProxy(repositoryIdentifier, createLocalDummy)) {
			validateRemoteRepository(url, proxy);
		}
	}

	/**
	 * Verifies that a remote repository exists at the specified url and that the
	 * credentials and SSH configuration allow access.
	 */
	protected void validateRemoteRepository(String url, LsRemoteGitProxy proxy) throws GitAPIException, IOException, URISyntaxException, RepositoryException,
			ConnectorValidationException {
		String privateKey = null;
		if (privateKeyOption != null) {
			privateKey = privateKeyOption.privateKey;

			if (!PRIVATE_KEY_FORMAT.matcher(privateKey).find()) {
				throw new ConnectorValidationException(
						"Selected key is not a valid private key.");
			}
		}

		MelnevoGitCredentialsProvider createCredentialsProvider = GitUtils.createCredentialsProvider(username, password, privateKey);
		GitBranchRefInfo gitBranchRefInfo = getGitBranchRefInfo(url, proxy, createCredentialsProvider);
		validateDefaultBranchName(gitBranchRefInfo);
	}

	/** Retrieves the branch ref info of the remote repository at the given url. */
	private static GitBranchRefInfo getGitBranchRefInfo(String url, LsRemoteGitProxy proxy, MelnevoGitCredentialsProvider createCredentialsProvider) throws GitAPIException, IOException, URISyntaxException {
		LsRemoteCommand lsRemote = proxy.lsRemote();

		GitUtils.configureCommand(new URI(url), createCredentialsProvider, lsRemote);

		Collection<Ref> refs = lsRemote.setCredentialsProvider(createCredentialsProvider).setRemote(url).call();
		return GitBranchRefInfo.create(refs);
	}

	/** Checks whether the {@link #defaultBranchName} is a valid ref in the repository. */
	private void validateDefaultBranchName(GitBranchRefInfo gitBranchRefInfo) throws RepositoryException {
		if (StringUtils.isEmpty(defaultBranchName)) {
			throw new RepositoryException("Default branch name may not be empty! " + createDefaultBranchSuggestionMessage(gitBranchRefInfo));
		}
		if (!gitBranchRefInfo.containsRefForBranchName(defaultBranchName)) {
			throw new RepositoryException(String.format(
					"The branch '%s' does not exist in the repository '%s'. %s",
					defaultBranchName, url,
					createDefaultBranchSuggestionMessage(gitBranchRefInfo)));
		}
	}

	private static String createDefaultBranchSuggestionMessage(GitBranchRefInfo gitBranchRefInfo) {
		List<String> branchNamesForHeadRef = gitBranchRefInfo.getBranchNamesMatchingHeadRef();
		if (branchNamesForHeadRef.isEmpty()) {
			return "Melnevo is unable to determine suggestions for the default branch. "
					+ "Git repository HEAD ref seems to be in an inconsistent state. "
					+ "When using a manually cloned Git please use the --mirror flag.";
		} else {
			return "Consider using one of these default branches which match the HEAD ref of the repository: "
					+ StringUtils.concat(branchNamesForHeadRef, ", ");
		}
	}

	/**
	 * Validates the URL. A trailing slash is removed. If no protocol is given, the
	 * URL is treated as a local directory and the file protocol prefix is prepended.
	 */
	private void validateUrl() throws ConnectorValidationException {
		if (StringUtils.isEmpty(url)) {
			throw new ConnectorValidationException("Please enter a valid URI!");
		}

		// Remove trailing slash.
		url = StringUtils.stripSuffix(url, "/");

		Optional<EGitProtocol> protocol = EGitProtocol.fromUrl(url);

		if (protocol.isEmpty()) {
			// Nonempty url without the git protocol will be interpreted as a local file
			// path.
			ensureExistingDirectory(new File(url));
			url = EGitProtocol.FILE.getUrlPrefix() + url;
			return;
		}

		EGitProtocol actualProtocol = protocol.get();
		String path = (actualProtocol.stripUrlPrefix(url));
		if (StringUtils.isEmpty(path)) {
			throw new ConnectorValidationException(String.format(
					"No path given after '%1$s'! Format: %1$s//<PATH TO GIT REPOSITORY>",
					url));
		}

		if (actualProtocol == EGitProtocol.FILE) {
			try {
				ensureExistingDirectory(new File(UrlUtils.convertUriFromUrl(url)));
			} catch (URISyntaxException e) {
				throw new ConnectorValidationException("File URI invalid: " + e.getMessage(), e);
			}
		}
	}

	/**
	 * Checks whether the given {@link File} exists, is a directory and is readable.
	 */
	private static void ensureExistingDirectory(File file) throws ConnectorValidationException {
		if (file == null || !file.exists() || !file.isDirectory()) {
			String path = "<empty>";
			if (file != null) {
				path = file.getAbsolutePath();
			}
			throw new ConnectorValidationException(
					"The specified directory path " + path + " does not exist or is not a directory. "
							+ "Please either enter a valid absolute path to a directory or a Git URL starting with one of "
							+ StringUtils.concat(Arrays.stream(EGitProtocol.values()).map(EGitProtocol::getUrlPrefix).collect(Collectors.toList()), ", "));
		}
		if (!file.canRead()) {
			throw new ConnectorValidationException("Can't read directory: " + file.toString());
		}
	}

	/** @see #includeSubModules */
	public boolean isIncludeSubModules() {
		return includeSubModules;
	}

	/**
	 * @see #privateKeyId
	 */
	public String getPrivateKeyId() {
		return privateKeyId;
	}

	/**
	 * @see #subModuleRecursionDepth
	 */
	public int getSubModuleRecursionDepth() {
		return subModuleRecursionDepth;
	}

}
