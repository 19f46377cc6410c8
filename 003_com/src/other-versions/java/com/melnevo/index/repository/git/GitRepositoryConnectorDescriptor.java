package com.melnevo.index.repository.git;

import com.melnevo.index.repository.base.CredentialsBasedRepositoryConnectorDescriptorBase;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.solmerio.engine.commons.util.CommonUtils;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.core.pattern.PatternList;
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
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.net.UrlUtils;
import org.solmerio.lib.commons.string.StringUtils;
import org.eclipse.jgit.api.LsRemoteCommand;
import org.eclipse.jgit.api.errors.GitAPIException;
import org.eclipse.jgit.lib.Ref;
import org.eclipse.jgit.lib.Repository;

/**
 * The Global Configuration type of Git repository connectors.
 */
public class GitRepositoryConnectorDescriptor extends CredentialsBasedRepositoryConnectorDescriptorBase {

	/**
	 * The format of private keys that we can read in. This is tested manually just
	 * before the key is used.
	 */
	private static final Pattern PRIVATE_KEY_FORMAT = Pattern
			.compile("-----BEGIN ((OPENSSH|RSA|ENCRYPTED) )?PRIVATE KEY-----");

	/** Important Branches */
	@ConfigExposed(name = IMPORTANT_BRANCHES, description = "Important branches are preferred in addition to the default branch when assigning commits to branches."
			+ " List of regular expressions with decreasing priority, e.g. "
			+ "develop, release/.*", visibility = EConfigVisibility.ADVANCED, multilineText = true)
	public List<String> importantBranchPatterns = new ArrayList<>();

	/** Include submodules */
	@ConfigExposed(name = INCLUDE_SUBMODULES_OPTION, description = "Whether to transparently analyze submodules.", visibility = EConfigVisibility.ADVANCED)
	private boolean includeSubModules = false;

	/** Submodule recursion depth */
	@ConfigExposed(name = SUBMODULE_RECURSION_DEPTH_OPTION, description = "The maximum recursion depth when analyzing submodules.", visibility = EConfigVisibility.ADVANCED)
	private int subModuleRecursionDepth = 10;

	/** The ID of the private key option. */
	@ConfigExposed(name = SSH_PRIVATE_KEY_ID_OPTION, description = "The ID of the SSH private key to use when connecting to the server. "
			+ "Must match the ID of a Git Private Key configured under Admin > Settings > Git.", visibility = EConfigVisibility.ADVANCED)
	private String privateKeyId;

	/** The private key option. */
	private GitPrivateKeyOption privateKeyOption;

	/** Option name */
	public static final String IMPORTANT_BRANCHES = "Important Branches";

	/** Option name */
	public static final String SSH_PRIVATE_KEY_ID_OPTION = "SSH Private Key ID";

	/** Option name */
	public static final String INCLUDE_SUBMODULES_OPTION = "Include Submodules";

	/** Option name */
	public static final String SUBMODULE_RECURSION_DEPTH_OPTION = "Submodule recursion depth";

	@Override
	public void init(ConfigurationInitializationContext context) throws ProjectConfigurationException {
		super.init(context);
		// Without a key ID no lookup happens, privateKeyOption stays null, and remote validation
		// passes no key to the credentials provider.
		if (!StringUtils.isEmpty(this.privateKeyId)) {
			try {
				privateKeyOption = ServerOptionRegistry.getInstance()
						.getServerMultiOption("git.privatekey", this.privateKeyId,
								GitPrivateKeyOption.class, context.getGlobalStorageSystem()
										.openGlobalIndex(ServerOptionIndex.class, null));
			} catch (StorageException e) {
				// A storage failure is reported with the key ID so the user can tell which
				// configured key could not be resolved.
				throw new ProjectConfigurationException(
						"Could not find private key for id '" + privateKeyId + "'.", e);
			}
		}

		// Runs on every init, after the superclass has set the URL, so validation and the trigger
		// parameters both see the form produced by GitUtils.rewriteGitAtUrl rather than the raw
		// configured value.
		url = GitUtils.rewriteGitAtUrl(url);
	}

	/** Creates a descriptor with default values for all parameters. */
	public GitRepositoryConnectorDescriptor() {
		this(ERepositoryConnector.GIT);
		// Only the public constructor auto-exposes; subclasses going through the protected
		// constructor do not get this call.
		autoExpose();
	}

	/** Creates a descriptor of the given connector type. */
	protected GitRepositoryConnectorDescriptor(ERepositoryConnector type) {
		// "master" is the default branch name, and branches matching "_anon.*" are excluded unless
		// the configuration changes the list.
		super(type, "master");
		branchExcludePatterns.add("_anon.*");
	}

	@Override
	public void configureProject(ProjectCreationProxy proxy) throws ProjectConfigurationException {
		// Checked before the superclass creates anything, so a missing URL fails before any
		// project setup.
		checkNotEmpty(url, "URL");
		super.configureProject(proxy);
	}

	@Override
	protected void createIndexes(ProjectCreationProxy proxy) throws ProjectConfigurationException {
		super.createIndexes(proxy);

		// The index name is derived from repositoryIdentifier and must match the name the
		// "git-repository-infos" index is renamed to in setCommonParameters.
		proxy.createProjectIndex(GitRepositoryInfoIndex.class,
				GitRepositoryInfoIndex.createIndexName(repositoryIdentifier));
	}

	@Override
	protected void setCommonParameters(TriggerBuilder trigger) throws ProjectConfigurationException {
		trigger.addBlockParameter("project-id", getProjectId());
		trigger.addBlockParameter("include-sub-modules",
				Boolean.toString(includeSubModules));
		trigger.addBlockParameter("sub-module-recursion-depth",
				Integer.toString(subModuleRecursionDepth));
		// May be null when no private key is configured.
		trigger.addBlockParameter("git-ssh-private-key", privateKeyId);
		// One parameter per pattern, in list order, which is the priority order of the important
		// branches.
		trigger.addBlockParameters("important-branch-pattern",
				importantBranchPatterns);

		// rename project indexes from generic names
		trigger.renameIndex("git-repository-infos",
				GitRepositoryInfoIndex.createIndexName(repositoryIdentifier));

		super.setCommonParameters(trigger);
	}

	@Override
	protected String getChangeRetrieverBlockName() {
		return GitChangeRetriever.class.getName();
	}

	@Override
	protected String getContentUpdaterBlockName() {
		return GitContentUpdater.class.getName();
	}

	@Override
	public void validate() throws ConnectorValidationException {
		super.validate();
		// Must run before the protocol switch below: it strips a trailing '/' and prefixes bare
		// local paths with the file protocol, so a plain path like "/srv/repo" reaches
		// getProtocolFromUrl as a FILE URL.
		validateUrl();

		// The compiled list is discarded; this only rejects invalid expressions early.
		compileImportantBranchPatterns(importantBranchPatterns);

		try {
			switch (GitUtils.getProtocolFromUrl(url)) {
			case FILE:
				validateLocalRepository();
				break;
			case HTTP:
			// HTTP and SSH are listed with a local dummy repository for ls-remote, while HTTPS is
			// not.
			case SSH:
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
				message = "URL does not seem to point to a valid Git repository: " + e.getMessage();
			}
			throw new ConnectorValidationException(message, e);
		}

	}

	/**
	 * Tries to compile the given patterns and throws an exception on the first
	 * invalid pattern.
	 *
	 * @return a list of all successfully compiled patterns.
	 */
	public static PatternList compileImportantBranchPatterns(List<String> importantBranchPatterns)
			throws ConnectorValidationException {
		// The first pattern that fails to compile aborts the whole list; an empty list yields an
		// empty PatternList.
		try {
			return new PatternList(
					CollectionUtils.mapWithException(importantBranchPatterns, CommonUtils::compilePattern));
		} catch (SolmeRioException e) {
			throw new ConnectorValidationException("Invalid regular expression in " + IMPORTANT_BRANCHES + " : "
					+ e.getMessage(), e);
		}
	}

	/**
	 * Intentionally empty so the name is checked against the repository's refs instead, see
	 * validateDefaultBranchName(GitBranchRefInfo).
	 */
	@Override
	protected void validateDefaultBranchName() {
		// validation happens when local/remote repository is checked
	}

	/**
	 * Validates a local Git repository on the given path. Throws an exception if no
	 * valid Git repository was found. In addition, the defaultBranchName is checked
	 * to exist in that repository.
	 */
	private void validateLocalRepository() throws RepositoryException, URISyntaxException {
		URI uri = UrlUtils.convertUriFromUrl(url);
		try (Repository repository = GitUtils.getExistingRepository(uri)) {
			// For a non-bare repository getDirectory() is the ".git" folder inside the working
			// tree, so it is lifted to its parent before comparing; a bare repository's directory
			// already is the root.
			Path repositoryPath = Paths.get(repository.getDirectory().toURI());

			// in this case, repositoryPath points to <URL>/.git
			if (repositoryPath.getFileName().equals(Paths.get(('.' + "git"))))
				repositoryPath = repositoryPath.getParent();

			Path configuredPath = Paths.get(uri);
			// isSameFile compares the actual files, so differently spelled paths to the same
			// directory pass; a sub-path of the repository fails here. Its IOException is wrapped
			// below.
			if (!Files.isSameFile(repositoryPath, configuredPath)) {
				throw new RepositoryException(
						"URL '" + configuredPath + "' does not point to the root of the Git repository at '"
								+ repositoryPath + "'. Please note that sub-paths of a repository aren't supported.");
			}

			// Refs come from the local ref database, so the default branch must exist locally.
			validateDefaultBranchName(GitBranchRefInfo.create(repository.getRefDatabase().getRefs()));
		} catch (IOException e) {
			throw new RepositoryException("Error occurred during validating Git repository: " + e.getMessage(), e);
		}
	}

	@Override
	protected boolean validateRevision(String revision) {
		return GitUtils.isCommitHashOrHeadRef(revision);
	}

	/**
	 * Validates that the given remote Git repository can be accessed with the
	 * credentials provided in this connector descriptor.
	 *
	 * @param createLocalDummy
	 *            whether a local dummy Git repository should be created
	 */
	private void validateRemoteRepository(boolean createLocalDummy) throws Exception {
		// The proxy is closed when validation ends, whether it succeeds or throws.
		try (LsRemoteGitProxy proxy = new LsRemoteGitProxy(repositoryIdentifier, createLocalDummy)) {
			validateRemoteRepository(url, proxy);
		}
	}

	/** Like {@link #validateRemoteRepository(boolean)} but for the given URL and proxy. */
	protected void validateRemoteRepository(String url, LsRemoteGitProxy proxy)
			throws GitAPIException, IOException, URISyntaxException, RepositoryException, ConnectorValidationException {
		String privateKey = null;

		if (privateKeyOption != null) {
			privateKey = privateKeyOption.privateKey;
			// find() rather than matches(), so the header may sit anywhere in the stored text;
			// only the header line is checked, not the key body.
			Matcher keyMatcher = PRIVATE_KEY_FORMAT.matcher(privateKey);
			if (!keyMatcher.find()) {
				throw new ConnectorValidationException("Selected key is not a valid private key.");
			}
		}

		// privateKey is null when no key was selected; username and password are passed either
		// way.
		MelnevoGitCredentialsProvider createCredentialsProvider = GitUtils.createCredentialsProvider(username,
				password, privateKey);

		GitBranchRefInfo gitBranchRefInfo = getGitBranchRefInfo(url, proxy, createCredentialsProvider);
		validateDefaultBranchName(gitBranchRefInfo);
	}

	/**
	 * Returns the {@link GitBranchRefInfo} information extracted from the {@link Ref}s of the remote repository at
	 * given {@code url} retrieved through the given {@code lsRemoteProxy}.
	 */
	private static GitBranchRefInfo getGitBranchRefInfo(String url, LsRemoteGitProxy lsRemoteProxy,
			MelnevoGitCredentialsProvider credentialsProvider)
			throws GitAPIException, IOException, URISyntaxException {
		LsRemoteCommand lsRemote = lsRemoteProxy.lsRemote();
		// The command is configured for the URI's protocol first; the same provider is then set
		// explicitly on it.
		GitUtils.configureCommand(new URI(url), credentialsProvider, lsRemote);
		Collection<Ref> refs = lsRemote.setCredentialsProvider(credentialsProvider) //
				.setRemote(url) //
				.call();
		return GitBranchRefInfo.create(refs);
	}

	/**
	 * Checks whether the configured default branch name is valid according to the
	 * list of branches found in from the Git repository.
	 *
	 * @param gitBranchRefInfo
	 *            the {@link GitBranchRefInfo} instance with information about the
	 *            branches in the repository
	 */
	private void validateDefaultBranchName(GitBranchRefInfo gitBranchRefInfo) throws RepositoryException {
		// An empty name is rejected before the ref lookup, but still with branch suggestions.
		if (StringUtils.isEmpty(defaultBranchName)) {
			throw new RepositoryException(
					"Default branch name may not be empty! " + createDefaultBranchSuggestionMessage(gitBranchRefInfo));
		} else if (!gitBranchRefInfo.containsRefForBranchName(defaultBranchName)) {
			throw new RepositoryException(
					String.format("The branch '%s' does not exist in the repository '%s'. %s", defaultBranchName, url,
							createDefaultBranchSuggestionMessage(gitBranchRefInfo)));
		}
	}

	/**
	 * Creates a message suggesting the branch names retrieved from the remote
	 * matching the HEAD ref as candidates for the default branch name.
	 *
	 * @param gitBranchRefInfo
	 *            The {@link GitBranchRefInfo} instance with information about the
	 *            branches in the repository
	 */
	private static String createDefaultBranchSuggestionMessage(GitBranchRefInfo gitBranchRefInfo) {
		List<String> branchNamesForHeadRef = gitBranchRefInfo.getBranchNamesMatchingHeadRef();

		// Empty when no branch points at the same commit as HEAD, so there is nothing to suggest.
		if (branchNamesForHeadRef.isEmpty()) {
			return "Melnevo is unable to determine suggestions for the default branch. "
					+ "Git repository HEAD ref seems to be in an inconsistent state. When using a "
					+ "manually cloned Git please use the --mirror flag.";
		}

		return "Consider using one of these default branches which match the HEAD ref of "
				+ "the repository: " + StringUtils.concat(branchNamesForHeadRef, ", ");
	}

	/**
	 * Checks if the given URL is valid. URLs without a known protocol prefix must
	 * be existing directories and get the file protocol prefix. Empty paths after
	 * the protocol prefix are invalid.
	 */
	private void validateUrl() throws ConnectorValidationException {
		if (StringUtils.isEmpty(url)) {
			throw new ConnectorValidationException("Please enter a valid URI!");
		}

		url = StringUtils.stripSuffix(url, "/");

		Optional<EGitProtocol> protocol = EGitProtocol.fromUrl(url);
		// Without a known protocol prefix the URL is taken as a local path, which must be an
		// existing directory before it gets the file prefix.
		if (protocol.isEmpty()) {
			// default to file://
			ensureExistingDirectory(new File(url));
			url = EGitProtocol.FILE.getUrlPrefix() + url;
			return;
		}

		EGitProtocol actualProtocol = protocol.get();
		String path = actualProtocol.stripUrlPrefix(url);
		// Rejects a URL that is only a protocol prefix, since nothing remains after stripping it.
		if (StringUtils.isEmpty(path)) {
			throw new ConnectorValidationException(
					String.format("No path given after '%1$s'! Format: %1$s//<PATH TO GIT REPOSITORY>", url));
		}

		if (actualProtocol == EGitProtocol.FILE) {
			try {
				File file = new File(UrlUtils.convertUriFromUrl(url));
				ensureExistingDirectory(file);
			} catch (URISyntaxException e) {
				throw new ConnectorValidationException("File URI invalid: " + e.getMessage(), e);
			}
		}
	}

	/**
	 * Check whether the given file is an existing, readable directory. If yes this
	 * method does nothing, otherwise a {@link ConnectorValidationException} is thrown.
	 */
	private static void ensureExistingDirectory(File file) throws ConnectorValidationException {
		// A null file is reported as "<empty>" instead of an absolute path.
		if (file == null || !file.exists() || !file.isDirectory()) {
			String path = "<empty>";
			if (file != null) {
				path = file.getAbsolutePath();
			}
			throw new ConnectorValidationException(
					"The specified directory path " + path + " does not exist or is not a directory. "
							+ "Please either enter a valid absolute path to a directory or a Git URL starting with one of "
							+ StringUtils.concat(
									Arrays.stream(EGitProtocol.values()).map(EGitProtocol::getUrlPrefix)
											.collect(Collectors.toList()),
									", "));
		}
		// Readability is checked only after existence and directory type are confirmed, so this
		// message is specific to permission problems.
		if (!file.canRead()) {
			throw new ConnectorValidationException("Can't read directory: " + file.toString());
		}
	}

	/**
	 * Whether to transparently analyze submodules.
	 */
	public boolean isIncludeSubModules() {
		return includeSubModules;
	}

	/**
	 * Returns the ID of the private key to use or null if no specific key should be
	 * used.
	 */
	public String getPrivateKeyId() {
		return privateKeyId;
	}

	/**
	 * The maximum recursion depth when analyzing submodules.
	 */
	public int getSubModuleRecursionDepth() {
		return subModuleRecursionDepth;
	}

}
